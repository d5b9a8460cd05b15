/*
 * Holds the single configuration row that says where MOEA output goes: whether it is active and
 * the full location name. parseCsvRowText fills both values from a CSV row, and getCsvHeaderText
 * and getCsvRowText write the same columns back out in the order the Field indexes give.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * Single source for MOEA output file location
 */
public class CalibratorMoeaOutputLocation implements ICalibratorConfigurationRecord
{
    public static enum Field
    {
        /**
         * Column indexes must match declaration order, because getCsvHeaderText names the columns
         * by walking values() in that order.
         */
        RECORD_ID(0), ACTIVE                    (1), FULL_LOCATION_NAME(2);

        private int columnIndex;
        Field(int columnIndex){this.columnIndex = columnIndex;}
        public int getColumnIndex(){return this.columnIndex;}
    }

    public final static CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.MOEA_OUTPUT_LOCATION;

    protected boolean isActive = false;
    protected String fullLocationName = "";

    @Override
    public void parseCsvRowText(String csvRowText)
    {
        // Get the separated text by converting file-text to array of separated fields groups per CSV format.
        List<String> csvFields = Utils.getCsvFields(csvRowText);

        // Any non-zero number means active, so "1", "2" or "1.0" all count and "0" or "0.0" do
        // not; non-numeric text makes parseDouble throw NumberFormatException.
        double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        this.isActive = (dActive != 0);
        this.fullLocationName = csvFields.get(Field.FULL_LOCATION_NAME.getColumnIndex()).trim();
    }

    @Override
    public String getCsvHeaderText()
    {
        StringBuilder sb = new StringBuilder();
        boolean firstField = true;
        for(Field aField: Field.values())
        {
            if (!firstField) { sb.append(","); }
            sb.append(aField);
            firstField = false;
        }
        return sb.toString();
    }

    @Override
    public String getCsvRowText()
    {
        StringBuilder sb = new StringBuilder(RECORD_ID.toString());

        // Active is written back as "1" or "0" whatever number was read, and the location follows
        // without quoting.
        sb.append(new StringBuilder(",").append((this.isActive ? "1" : "0")).toString());

        sb.append(new StringBuilder(",").append(this.fullLocationName).toString());

        return sb.toString();
    }

    @Override
    public boolean isActive()
    {
        return this.isActive;
    }

    public String getFullLocationName()
    {
        return this.fullLocationName;
    }

}
