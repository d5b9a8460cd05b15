package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pure-Java class that is used to hold the base dataset for defining a parameter calibration
 * for VELMA calibration and uncertainty analysis.
 * <br><br>
 * Each configuration record for a VELMA parameter includes an additional set of values
 * that describe how any particular VELMA parameter item selected for calibration may vary;
 * these are parsed by the subclasses.
 * <p>
 * <strong>CSV Format</strong>
 * <p>
 * The common fields are listed in {@link Field}, followed by the varying item fields of the
 * concrete parameter type.
 */
public abstract class CalibratorVelmaParameterBase implements ICalibratorConfigurationRecord
{

    // Constants ------------------------------------------------------------------------------------------------------

    /**
     * The default separator text string between default parameter items in the default value list.
     */
    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";

    // Classes --------------------------------------------------------------------------------------------------------

    /**
     * Enumeration of the parameter fields that are common among each of the parameter calibration
     * types. These get listed first and are used
     * for positional indexing for each record of that parameter type.
     * <p>
     * These correspond to column indices in a comma-separated value (CSV) parameter configuration
     * record, so they each have a positive integer value and map to the zero-indexed array positions.
     */
    public enum Field
    {
        /**
         * Indices must stay contiguous from zero. parseCsvRowText starts the varying items at
         * Field.values().length, so adding a constant also shifts every varying field in the file
         * layout.
         */
        RECORD_ID(0),
        
        ACTIVE(1),
        
        OBSERVED_KEYNAME(2),
        
        VELMA_KEYNAME(3),
        
        DEFAULT_VALUE(4),
        
        VELMA_FORMAT(5);        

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


    /**
     * Enumeration of the possible data format for a text line to be sent to VELMA
     * that represents the configuration value for this calibrator item.
     * The value is actually a list of items with the same format type.
     * @see CalibratorVelmaParameterBase
     */
    public enum VelmaFormat
    {
        BOOLEAN,

        INTEGER,

        REAL,

        STRING
    }


    // Private instance variables -------------------------------------------------------------------------------------

    protected boolean isActive = false;
    /**
     * These start non-null and are only replaced by trimmed field text, so the getters never
     * return null.
     */
    protected String observedKeyText = "";
    protected String velmaKeyText = "";
    protected VelmaFormat vFormat = VelmaFormat.REAL;

    /**
     * List of text strings representing default values for calibrated items used for this parameter.
     * There may be more than one item used for calibration for any particular parameter.
     */
    protected List<String> defaultItemTexts;

    /**
     * Separator placed between default items when the default value text is rebuilt.
     */
    protected String defaultItemsSeparator = DEFAULT_ITEM_SEP_TEXT;

    // Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Class default constructor, which sets up a list for storing default items if needed.
     */
    public CalibratorVelmaParameterBase()
    {
        // Starts empty, so before any row is parsed getDefaultValue returns "" and the item count
        // is 0.
        this.defaultItemTexts = new ArrayList<String>();
    }

    // Protected class methods ----------------------------------------------------------------------------------------

    /**
     * Parses the indicated text string to extract the applicable VELMA format type for this
     * calibrator parameter. Examples of this would be B/b/bool/boolean, I/i/int/integer,
     * R/r/real, S/s/str/string. Anything else, including an empty text, gives the real format.
     * @param velmaFormatText String representing the formal type of the VELMA configuration item
     *   for this calibrator parameter.
     * @return Parsed value representing the applicable format of the data.
     */
    protected static VelmaFormat parseVelmaFormat(String velmaFormatText)
    {
        // Only the first letter after trimming counts, in any case. "bool" and "Bogus" both give
        // BOOLEAN, while "R", "double" and "" all give REAL.
        VelmaFormat vFormat = VelmaFormat.REAL;
        String vftAllCaps;

        if (!Utils.isNullOrEmpty(velmaFormatText))
        {
            vftAllCaps = velmaFormatText.trim().toUpperCase();

            if (vftAllCaps.startsWith("B"))
            {
                vFormat = VelmaFormat.BOOLEAN;
            }
            else if (vftAllCaps.startsWith("I"))
            {
                vFormat = VelmaFormat.INTEGER;
            }
            else if (vftAllCaps.startsWith("S"))
            {
                vFormat = VelmaFormat.STRING;
            }
        }

        return vFormat;
    }


    /**
     * Parses the indicated default value item text into a text string list containing the individual
     * default items, regardless of whether they are delimited by commas or whitespace in the
     * original string.
     * @param defaultItemText String containing the default value text that was originally read in.
     * @return List of default item texts, with each entry in the text as one list item; empty if
     *   the text is null or empty.
     */
    protected static List<String> parseDefaultItemText(String defaultItemText)
    {
        List<String> defaultItems = new ArrayList<String>();

        if (!Utils.isNullOrEmpty(defaultItemText))
        {
            // Commas become spaces so either delimiter works. Trimming before the split keeps
            // leading whitespace from producing an empty first item. "1, 2,,3" gives [1, 2, 3]. A
            // text of only commas trims to "" and gives a single empty item.
            String[] itemTexts = defaultItemText.replace(',', ' ').trim().split("\\s+");

            defaultItems.addAll(Arrays.asList(itemTexts));
        }

        return defaultItems;
    }

    // Private methods ------------------------------------------------------------------------------------------------

    /**
     * Reads in the indicated CSV record text string to the internal properties for this
     * parameter.
     * @param csvRowText CSV-formatted record string.
     */
    @Override
    public void parseCsvRowText(String csvRowText)
    {
        // Fields are read by fixed position, so a row shorter than the six common fields throws
        // IndexOutOfBoundsException from List.get.
        List<String> csvFields = Utils.getCsvFields(csvRowText);

        // The first field (for the record identifier) is the zero-th element in the array;
        // we already expect this to match the current class type, so we don't check it here.

        double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        // Any nonzero number counts as active, e.g. "1", "2" or "-0.5". "0" and "0.0" do not, and
        // non-numeric text throws NumberFormatException.
        this.isActive = (dActive != 0.0);

        this.observedKeyText = csvFields.get(Field.OBSERVED_KEYNAME.getColumnIndex()).trim();

        this.velmaKeyText = csvFields.get(Field.VELMA_KEYNAME.getColumnIndex()).trim();

        // Parse for the VELMA format of the parameter value. Options include:
        //   (b)ool[ean]
        //   (i)nt[eger]
        //   (r)eal
        //   (s)tr[ing]
        String vFormatText = csvFields.get(Field.VELMA_FORMAT.getColumnIndex()).trim();
        // The format is parsed before the default value because it decides whether the default
        // text is lower-cased.
        this.vFormat = CalibratorVelmaParameterBase.parseVelmaFormat(vFormatText);

        // Check the format for the default item text. If the item has commas, then we use a comma delimiter
        // when rebuilding the text; otherwise items are separated by a single space.
        String defaultItemText = csvFields.get(Field.DEFAULT_VALUE.getColumnIndex()).trim();
        if (this.vFormat == VelmaFormat.BOOLEAN)
        {
            // BOOLEAN defaults are lower-cased, so "TRUE, False" is stored as the items "true" and
            // "false".
            defaultItemText = defaultItemText.toLowerCase();
        }
        // The separator is chosen from the whole text before splitting. Any comma makes every item
        // use ", ", so "1,2 3" rebuilds as "1, 2, 3". Without a comma, "1   2" rebuilds as "1 2".
        this.defaultItemsSeparator = (defaultItemText.indexOf(',') >= 0) ?
                CalibratorVelmaParameterBase.DEFAULT_ITEM_SEP_TEXT :
                " ";

        this.defaultItemTexts = CalibratorVelmaParameterBase.parseDefaultItemText(defaultItemText);

        // Varying items begin right after the common fields, at index 6.
        int iPos = Field.values().length;

        this.parseVaryingItems(iPos, csvFields);

    }


    /**
     * Parses the varying item fields that follow the common fields of the record.
     * @param varyingStartPos Position of the first varying item field in the field list.
     * @param csvFields List of all fields of the CSV record.
     */
    protected abstract void parseVaryingItems(int varyingStartPos, List<String> csvFields);



    /**
     * Returns a CSV-style text string representing the header for this parameter configuration,
     * starting with the record type ID text for the class.
     * @return The header text for this parameter, for a CSV-style file.
     */
    @Override
    public String getCsvHeaderText()
    {
        // This order must match getCsvRowText and the Field indices. The names are the enum
        // constant names, e.g. "RECORD_ID,ACTIVE,OBSERVED_KEYNAME,...".
        StringBuilder sb = new StringBuilder(String.format("%1$s", Field.RECORD_ID));
        sb.append(String.format(",%1$s", Field.ACTIVE));
        sb.append(String.format(",%1$s", Field.OBSERVED_KEYNAME));
        sb.append(String.format(",%1$s", Field.VELMA_KEYNAME));
        sb.append(String.format(",%1$s", Field.DEFAULT_VALUE));
        sb.append(String.format(",%1$s", Field.VELMA_FORMAT));

        sb.append(this.getVaryingItemsCsvHeaderText());

        return sb.toString();
    }


    /**
     * Returns a text string representing all the column headers corresponding to all varying items
     * attached to this parameter record. This string gets saved to a CSV header and is used to create
     * the overall header text for the parameter record data.
     * @return A string containing record (column) headers for all varying items in this record for a
     *   CSV-style record.
     */
    protected abstract String getVaryingItemsCsvHeaderText();


    /**
     * Returns a CSV-style text string representing the all the information and parameters for this
     * parameter configuration record, starting with the record type ID text for the class.
     * @return The string that would define all the record parameter and range properties for
     *    this parameter, in a CSV-format line.
     */
    @Override
    public String getCsvRowText()
    {
        StringBuilder sb = new StringBuilder(this.getRecordIdText());
        // Written as "1" or "0", which parseCsvRowText reads back through its nonzero test.
        sb.append(String.format(",%1$s", (this.isActive ? "1" : "0")));
        sb.append(String.format(",%1$s", this.observedKeyText));
        sb.append(String.format(",%1$s", this.velmaKeyText));
        // Quoted because the rebuilt default may contain the ", " separator between items.
        sb.append(String.format(",\"%1$s\"", this.getDefaultValue()));
        // Written as the enum name, e.g. "INTEGER", which parseVelmaFormat reads back by its first
        // letter.
        sb.append(String.format(",%1$s", this.vFormat));

        sb.append(this.getVaryingItemsCsvRowText());

        return sb.toString();
    }


    /**
     * Returns a text string containing the record identifier text that is used as the first field
     * for a CSV-style string containing information for this parameter (minus the header line).
     * @return The string that identifies this parameter type in a text record.
     */
    protected abstract String getRecordIdText();


    /**
     * Returns a text string representing all the values in the record that corresponds to all varying
     * items attached to this parameter record. This string gets saved to a CSV row definition record
     * and is used to create the formatted text for saving a CSV-format of the parameter configuration
     * record information.
     * @return A string containing record row text for all varying items in this parameter.
     */
    protected abstract String getVaryingItemsCsvRowText();



    // Getters --------------------------------------------------------------------------------------------------------

    /**
     * Returns the flag denoting whether or not this parameter is active (to be calibrated). It is
     * {@code true} if this parameter should be calibrated and is active, and {@code false} if not.
     * @return {@code true} if this parameter should be calibrated and is active, and
     *   {@code false} if not.
     */
    @Override
    public boolean isActive()
    {
        return this.isActive;
    }


    /**
     * Returns the key text of the observed data that corresponds to this parameter.
     * @return The observed key text string.
     */
    public String getObservedKeyName()
    {
        return this.observedKeyText;
    }


    /**
     * Returns the key text that specifies the name or label that should be used for this parameter
     * in the VELMA configuration.
     * @return The VELMA configuration key text string.
     */
    public String getVelmaKeyName()
    {
        return this.velmaKeyText;
    }


    /**
     * Returns the count of the number of default parameter items parsed from the default text string.
     * @return The number of default parameter items indicated for the parameter.
     */
    public int getDefaultValueItemCount()
    {
        return this.defaultItemTexts.size();
    }


    /**
     * Returns a list of the text strings representing default parameter items for the set of data
     * indicated for calibration. These are as indicated in the configuration record, and they may
     * not be in numerical order.
     * <p>
     * <remark>
     * A copy of the list is returned so as to not expose the internal list, keeping the external
     * caller from clearing the list without changing the default text value.
     * </remark>
     * @return New list of parsed default text string items.
     */
    public List<String> getDefaultValueItemTexts()
    {
        return new ArrayList<String>(this.defaultItemTexts);
    }


    /**
     * Returns a formatted text string representing the default parameter items, joined by
     * the separator chosen when the default text was parsed.
     * @return String of reconstructed default value text.
     */
    public String getDefaultValue()
    {
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;

        // An empty list gives "". The separator goes only between items, so ["1", "2"] with ", "
        // gives "1, 2".
        for (String itemText : this.defaultItemTexts)
        {
            if (!firstItem)
            {
                sb.append(this.defaultItemsSeparator);
            }
            sb.append(itemText);
            firstItem = false;
        }

        return sb.toString();
    }


    /**
     * Returns the VELMA format type for this calibrator parameter.
     * @return The VELMA format type (Boolean, integer, real, string) for the parameter value.
     */
    public VelmaFormat getVelmaFormat()
    {
        return this.vFormat;
    }


    /**
     * Returns a string representing the parameter's value formatted as needed for the
     * configuration file as applicable to the parameter's VELMA format type.
     * @param value Double value to be converted to a string format to be saved as a part of the VELMA
     *   configuration file.
     * @return Formatted string representing the value, as needed in the VELMA configuration file.
     */
    public String getFormattedText(double value)
    {
        String resultStr;

        if (this.vFormat == VelmaFormat.BOOLEAN)
        {
            // Any nonzero value, including NaN, is written as "true". Both 0.0 and -0.0 are
            // written as "false".
            resultStr = String.format("%1$s", (value != 0.0));
        }
        else if (this.vFormat == VelmaFormat.INTEGER)
        {
            // The cast truncates toward zero, so 2.9 gives "2" and -2.9 gives "-2". NaN gives "0",
            // and values beyond the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
            resultStr = String.format("%1$s", (int) value);
        }
        else
        {
            // Double.toString form, so 5 is written as "5.0" and 0.0001 as "1.0E-4".
            resultStr = String.format("%1$s", (double) value);
        }

        return resultStr;
    }

}
