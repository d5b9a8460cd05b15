package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * A pure-Java class that is designed to store configuration parameters indicating that a follower
 * VELMA parameter should always match the value of the indicated leader parameter.
 * <p>
 * <strong>CSV Format</strong>
 * <p>
 * The record type identifier text, here defined by the constant {@link #RECORD_ID},
 * is followed by the fields listed in {@link Field}.
 */
public class CalibratorVelmaParameterFollow implements ICalibratorConfigurationRecord
{

    // Constants ------------------------------------------------------------------------------------------------------

    /**
     * The default separator text string between default parameter items in the default value list.
     */
    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";

    // Classes --------------------------------------------------------------------------------------------------------

    /**
     * Enumeration of the parameter fields that are used to specify a follower/leader relationship
     * between two different calibrator parameter records. These get listed first and are used
     * for positional indexing for each record of that parameter type.
     * <p>
     * These correspond to column indices in a comma-separated value (CSV) parameter configuration
     * record, so they each have a positive integer value and map to the zero-indexed array positions.
     */
    public enum Field
    {
        /**
         * Only these four positions are read; any further fields in the row are ignored.
         */
        RECORD_ID(0),

        ACTIVE(1),

        FOLLOWER_VELMA_KEYNAME(2),

        LEADER_VELMA_KEYNAME(3);

        // Private instance variables -----------------------------------------------------------

        /**
         * Index of the column in a record list of fields that corresponds to this field.
         */
        private int columnIndex;

        // Constructors -------------------------------------------------------------------------

        Field(int columnIndex)
        {
            this.columnIndex = columnIndex;
        }

        // Getters ------------------------------------------------------------------------------

        /**
         * Returns the index ({@link #columnIndex}) of the column within
         * which this parameter field begins.
         * @return The corresponding index within the CSV record line list of fields.
         */
        public int getColumnIndex()
        {
            return this.columnIndex;
        }

    }



    // Constants ------------------------------------------------------------------------------------------------------

    /**
     * The identifier expected to be in the first field of a list of comma-separated
     * values (CSV) for this type of record.
     */
    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_PARAMETER_FOLLOW;

    // Private instance variables -------------------------------------------------------------------------------------

    protected boolean isActive = false;

    /**
     * The VELMA key name of the follower parameter.
     */
    protected String followerVelmaKeyText = "";

    /**
     * The VELMA key name of the leader parameter.
     */
    protected String leaderVelmaKeyText = "";

    // Private methods ------------------------------------------------------------------------------------------------

    /**
     * Reads in the indicated CSV record text string to the internal properties for this
     * parameter.
     * @param csvRowText CSV-formatted record string.
     */
    @Override
    public void parseCsvRowText(String csvRowText)
    {
        // A row with fewer than four fields throws IndexOutOfBoundsException from List.get.
        List<String> csvFields = Utils.getCsvFields(csvRowText);

        // The first field (for the record identifier) is the zero-th element in the array;
        // we already expect this to match the current class type, so we don't check it here.

        double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        // Any nonzero number counts as active; non-numeric text throws NumberFormatException.
        this.isActive = (dActive != 0.0);

        // Key names are kept trimmed, exactly as written. They are not matched against any
        // parameter record here.
        this.followerVelmaKeyText = csvFields.get(Field.FOLLOWER_VELMA_KEYNAME.getColumnIndex()).trim();

        this.leaderVelmaKeyText = csvFields.get(Field.LEADER_VELMA_KEYNAME.getColumnIndex()).trim();
    }





    /**
     * Returns the flag denoting whether or not this record is active.
     * @return {@code true} if this record is active, and {@code false} if not.
     */
    @Override
    public boolean isActive()
    {
        return this.isActive;
    }


    /**
     * Returns a CSV-style text string representing the header for this parameter configuration,
     * starting with the record type ID text for the class.
     * @return The header text for this parameter, for a CSV-style file.
     */
    @Override
    public String getCsvHeaderText()
    {
        // The column order must match getCsvRowText and the Field indices so a written row parses
        // back into the same fields.
        StringBuilder sb = new StringBuilder(String.format("%1$s", Field.RECORD_ID));
        sb.append(String.format(",%1$s", Field.ACTIVE));
        sb.append(String.format(",%1$s", Field.FOLLOWER_VELMA_KEYNAME));
        sb.append(String.format(",%1$s", Field.LEADER_VELMA_KEYNAME));

        return sb.toString();
    }


    /**
     * Returns a CSV-style text string representing the all the information and parameters for this
     * parameter configuration record, starting with the record type ID text for the class.
     * @return The string that would define all the record parameter properties for
     *    this parameter, in a CSV-format line.
     */
    @Override
    public String getCsvRowText()
    {
        // The first field is the RECORD_ID constant, the identifier this record type is expected
        // to carry.
        StringBuilder sb = new StringBuilder(RECORD_ID.toString());
        // Written as "1" or "0", which parseCsvRowText reads back through its nonzero test.
        sb.append(String.format(",%1$s", (this.isActive ? "1" : "0")));
        sb.append(String.format(",%1$s", this.followerVelmaKeyText));
        sb.append(String.format(",%1$s", this.leaderVelmaKeyText));

        return sb.toString();
    }



    // Getters --------------------------------------------------------------------------------------------------------

    /**
     * Returns the key text that specifies the name or label that should be used for the
     * follower parameter in the VELMA configuration.
     * @return The VELMA configuration key text string for the follower parameter.
     */
    public String getFollowerVelmaKeyName()
    {
        return this.followerVelmaKeyText;
    }


    /**
     * Returns the key text that specifies the name or label that should be used for the
     * leader parameter in the VELMA configuration.
     * @return The VELMA configuration key text string for the leader parameter.
     */
    public String getLeaderVelmaKeyName()
    {
        return this.leaderVelmaKeyText;
    }

}
