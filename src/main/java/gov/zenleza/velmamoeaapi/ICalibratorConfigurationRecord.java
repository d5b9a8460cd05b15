package gov.zenleza.velmamoeaapi;

/**
 * The implementation for a record in the calibrator configuration file.  The configuration file will have a number of 
 * different record types, so a common interface simplifies the processing.
 *
 */
public interface ICalibratorConfigurationRecord
{
    /**
     * Applies the CSV row text to the internal field data.
     *
     * @param csvRowText the CSV row text applied
     */
    void parseCsvRowText (String csvRowText);
    
    /**
     * Gets the active state of this record.
     * 
     * @return true if this configuration record is set for actively modeling; and false if set for skipping
     */
    boolean isActive ();
    
    /**
     * Gets the CSV row text header for this configuration record type.
     * 
     * @return row text
     */
    String getCsvHeaderText();
    
    /**
     * Gets the CSV row text for the internal field data.
     * 
     * @return the CSV row text value
     */
    String getCsvRowText();
}
