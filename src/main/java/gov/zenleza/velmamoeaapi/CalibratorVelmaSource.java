/*
 * Holds the calibration record naming the simulator configuration file: parseCsvRowText reads the
 * active flag and file name from a CSV row, and getCsvRowText writes them back behind the record
 * id.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * The simulator configuration (.xml) file a calibration runs.
 */
public class CalibratorVelmaSource implements ICalibratorConfigurationRecord
{
    /**
     * Column positions within a row, in column order.
     */
    public static enum Field
    {
        RECORD_ID(0), ACTIVE(1), FULL_FILE_NAME(2);

        private int columnIndex;
        Field(int columnIndex){this.columnIndex = columnIndex;}
        public int getColumnIndex(){return this.columnIndex;}
    }

    public final static CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_SOURCE;

    protected boolean isActive = false;
    protected String fullFileName = "";

    @Override
    public void parseCsvRowText(String csvRowText)
    {
        List<String> csvFields = Utils.getCsvFields(csvRowText);
        // Any number other than zero counts as active, so "1" and "2.5" are active and "0.0" is
        // not; text that isn't a number throws NumberFormatException. Column 0, the record id, is
        // never read or checked here.
        this.isActive = (Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim()) != 0);
        this.fullFileName = csvFields.get(Field.FULL_FILE_NAME.getColumnIndex()).trim();
    }

    @Override
    public String getCsvHeaderText()
    {
        StringBuilder sb = new StringBuilder();
        for(Field aField: Field.values())
        {
            // The commas go only between names, giving RECORD_ID,ACTIVE,FULL_FILE_NAME in
            // declaration order.
            if (sb.length() > 0) { sb.append(","); }
            sb.append(aField);
        }
        return sb.toString();
    }

    @Override
    public String getCsvRowText()
    {
        return RECORD_ID + "," + (this.isActive ? "1" : "0") + "," + this.fullFileName;
    }

    @Override
    public boolean isActive()
    {
        return this.isActive;
    }

    public String getFullFileName()
    {
        return this.fullFileName;
    }
}
