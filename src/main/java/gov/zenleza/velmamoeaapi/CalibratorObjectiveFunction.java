/*
 * Holds one objective function row of the calibrator configuration: the objective and observed
 * keys it pairs, the chosen objective, and an optional year range and optional base and peak
 * thresholds. parseCsvRowText reads the columns that Field names, and getCsvHeaderText and
 * getCsvRowText write them back in the same order. Callers check the matching has... method before
 * trusting an optional getter, since absent years are held as -1 and absent thresholds as NaN.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * Configuration record of an objective function
 */
public class CalibratorObjectiveFunction implements ICalibratorConfigurationRecord
{

    public static enum Field
    {
        RECORD_ID(0), ACTIVE(1), OBJECTIVE_KEYNAME(2), OBSERVED_KEYNAME(3), OBJECTIVE_CHOICE(4), START_YEAR(5), END_YEAR(6),
        BASE_THRESHOLD(7), PEAK_THRESHOLD(8);

        private int columnIndex;
        Field(int columnIndex){this.columnIndex = columnIndex;}
        public int getColumnIndex(){return this.columnIndex;}
    }

    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";
    /**
     * Marker for an absent year; hasStartYear and hasEndYear compare against it, so a stored year
     * of -1 reads as missing.
     */
    public static final int MISSING_YEAR_VALUE = -1;
    /**
     * NaN marks an absent threshold, which leaves every finite value, 0 included, usable as a real
     * threshold.
     */
    public static final double MISSING_THRESHOLD_VALUE = Double.NaN;

    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.OBJECTIVE_FUNCTION;

    protected boolean isActive = false;
    protected String objectiveKeyText = "";
    protected String observedKeyText = "";
    protected String objectiveChoiceText = "";
    protected int startYear = MISSING_YEAR_VALUE;
    protected int endYear = MISSING_YEAR_VALUE;
    protected double baseThreshold = MISSING_THRESHOLD_VALUE;
    protected double peakThreshold = MISSING_THRESHOLD_VALUE;

    @Override
    public void parseCsvRowText(String csvRowText)
    {
        // Get the separated text by converting file-text to array of separated fields groups per CSV format.
        List<String> csvFields = Utils.getCsvFields(csvRowText);

        // Non-zero means active, e.g. "1" or "0.5"; text that is not a number makes parseDouble
        // throw. The first five columns are required, and a row shorter than that fails on
        // List.get.
        double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        this.isActive = (dActive != 0);

        this.objectiveKeyText = csvFields.get(Field.OBJECTIVE_KEYNAME.getColumnIndex()).trim();
        this.observedKeyText = csvFields.get(Field.OBSERVED_KEYNAME.getColumnIndex()).trim();
        this.objectiveChoiceText = csvFields.get(Field.OBJECTIVE_CHOICE.getColumnIndex()).trim();

        // Optional field; not all files include it.
        this.startYear = MISSING_YEAR_VALUE;
        if (Field.START_YEAR.getColumnIndex() < csvFields.size())
        {
            // The missing marker is passed to tryParse as its fallback value.
            this.startYear = Utils.tryParse(csvFields.get(Field.START_YEAR.getColumnIndex()).trim(), MISSING_YEAR_VALUE);
        }

        // Optional field; not all files include it.
        this.endYear = MISSING_YEAR_VALUE;
        if (Field.END_YEAR.getColumnIndex() < csvFields.size())
        {
            this.endYear = Utils.tryParse(csvFields.get(Field.END_YEAR.getColumnIndex()).trim(), MISSING_YEAR_VALUE);
        }

        // Optional field; not all files include it.
        this.baseThreshold = MISSING_THRESHOLD_VALUE;
        if (Field.BASE_THRESHOLD.getColumnIndex() < csvFields.size())
        {
            this.baseThreshold = Utils.tryParse(csvFields.get(Field.BASE_THRESHOLD.getColumnIndex()).trim(), MISSING_THRESHOLD_VALUE);
        }

        // Optional field; not all files include it.
        this.peakThreshold = MISSING_THRESHOLD_VALUE;
        if (Field.PEAK_THRESHOLD.getColumnIndex() < csvFields.size())
        {
            this.peakThreshold = Utils.tryParse(csvFields.get(Field.PEAK_THRESHOLD.getColumnIndex()).trim(), MISSING_THRESHOLD_VALUE);
        }
    }

    @Override
    public boolean isActive()
    {
        return this.isActive;
    }

    @Override
    public String getCsvHeaderText() {
        // Columns are listed one by one and must stay in the same order as the Field indexes and
        // as getCsvRowText writes them.
        StringBuilder sb = new StringBuilder(Field.RECORD_ID.toString());

        sb.append(new StringBuilder(",").append(Field.ACTIVE).toString());

        sb.append(new StringBuilder(",").append(Field.OBJECTIVE_KEYNAME).toString());

        sb.append(new StringBuilder(",").append(Field.OBSERVED_KEYNAME).toString());

        sb.append(new StringBuilder(",").append(Field.OBJECTIVE_CHOICE).toString());

        sb.append(new StringBuilder(",").append(Field.START_YEAR).toString());

        sb.append(new StringBuilder(",").append(Field.END_YEAR).toString());

        sb.append(new StringBuilder(",").append(Field.BASE_THRESHOLD).toString());

        sb.append(new StringBuilder(",").append(Field.PEAK_THRESHOLD).toString());

        return sb.toString();
    }

    @Override
    public String getCsvRowText()
    {
        StringBuilder sb = new StringBuilder(RECORD_ID.toString());

        sb.append(new StringBuilder(",").append((this.isActive ? "1" : "0")).toString());

        sb.append(new StringBuilder(",").append(this.objectiveKeyText).toString());

        sb.append(new StringBuilder(",").append(this.observedKeyText).toString());

        sb.append(new StringBuilder(",").append(this.objectiveChoiceText).toString());

        // An absent optional value is written as an empty cell, so the row always has nine
        // columns. Thresholds go through String.valueOf(double), so a threshold of 3 comes out as
        // "3.0".
        String startYearText = (this.hasStartYear() ? String.valueOf(this.startYear) : "");
        sb.append(new StringBuilder(",").append(startYearText).toString());

        String endYearText = (this.hasEndYear() ? String.valueOf(this.endYear) : "");
        sb.append(new StringBuilder(",").append(endYearText).toString());

        String baseThresholdText = (this.hasBaseThreshold() ? String.valueOf(this.baseThreshold) : "");
        sb.append(new StringBuilder(",").append(baseThresholdText).toString());

        String peakThresholdText = (this.hasPeakThreshold() ? String.valueOf(this.peakThreshold) : "");
        sb.append(new StringBuilder(",").append(peakThresholdText).toString());

        return sb.toString();
    }

    public String getObjectiveKeyName() { return this.objectiveKeyText; }

    public String getObservedKeyName() { return this.observedKeyText; }

    public String getObjectiveChoice() { return this.objectiveChoiceText; }

    public boolean hasStartYear()
    {
        if (this.startYear != MISSING_YEAR_VALUE) {return true;}
        return false;
    }

    public int getStartYear() {return this.startYear;}

    public boolean hasEndYear()
    {
        if (this.endYear != MISSING_YEAR_VALUE) {return true;}
        return false;
    }

    public int getEndYear() {return this.endYear;}

    public boolean hasBaseThreshold()
    {
        // Comparing against MISSING_THRESHOLD_VALUE with == would never be true, since NaN never
        // equals NaN.
        if (Double.isNaN(this.baseThreshold)) {return false;}
        return true;
    }

    public double getBaseThreshold() {return this.baseThreshold;}

    public boolean hasPeakThreshold()
    {
        if (Double.isNaN(this.peakThreshold)) {return false;}
        return true;
    }

    public double getPeakThreshold() {return this.peakThreshold;}

}
