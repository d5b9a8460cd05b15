package gov.zenleza.velmamoeaapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A pure-Java class that is used to hold calibrator configuration records for VELMA parameter items.
 * In the configuration file, these begin with the record identifier text given by {@link #RECORD_ID}.
 * Each configuration line for a VELMA parameter represents a VELMA key and a text string containing
 * a list of items representing the calibrated value of each enabled VELMA parameter item.
 * <br><br>
 * Each configuration record for a VELMA parameter includes an additional set of values
 * that specify the minimum and maximum values for any particular VELMA parameter item that is
 * selected for calibration, listed after the item index fields (idx1, idx2, ...) in the
 * configuration file line for the parameter record.
 */
public class CalibratorVelmaParameter extends CalibratorVelmaParameterBase 
{

    // Constants ------------------------------------------------------------------------------------------------------

    /**
     * The default separator text string between default parameter items in the default value list.
     */
    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";

    // Classes -----------------------------------------------------------------------------------

    /**
     * Enumeration of the parameter fields that can have a calibrated range, to be used as index
     * positions in a parameter configuration record.
     * These correspond to column indices in a comma-separated value (CSV) parameter configuration
     * record, so they each have a positive integer value and map to the zero-indexed array positions.
     */
    public enum VaryingField
    {
        /**
         * Item to vary
         */
        ITEM_TO_VARY(0),
        /**
         * Offsets count from the start of each three-field group, and groups begin right after the
         * six common fields. Item k's group starts at 6 + 3k, so the second item's MAX_VALUE is at
         * 6 + 3 + 2 = 11.
         */
        MIN_VALUE(1),
        MAX_VALUE(2);

        // Private instance variables -----------------------------------------------------------

        /**
         * Corresponding array position for a CSV-style column index
         */
        private int columnOffset;

        // Constructors -------------------------------------------------------------------------

        VaryingField(int columnOffset)
        {
            this.columnOffset = columnOffset;
        }

        // Getters ------------------------------------------------------------------------------

        /**
         * Returns the corresponding offset from the first (starting) position to the indicated
         * position for the parameter record type (not the general zero-based record type).
         * @return The corresponding positional offset within the CSV field list that corresponds to
         *   the indicated field.
         */
        public int getPositionOffset()
        {
            return columnOffset;
        }

    }

    // Constants ----------------------------------------------------------------------------------

    /**
     * The identifier expected to be in the first field of a list of comma-separated
     * values (CSV) for this type of record.
     */
    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_PARAMETER;

    // Classes -------------------------------------------------------------------------------

    protected class ItemRangeState
    {
        // Private instance variables -------------------------------------------------------

        private double minValue = 0.0;
        private double maxValue = 0.0;

        // Constructors ---------------------------------------------------------------------

        public ItemRangeState(double minValue, double maxValue)
        {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        // Getters --------------------------------------------------------------------------

        /**
         * Returns the assigned minimum value for this calibrated item.
         * @return Current minimum value.
         */
        public double getMinValue()
        {
            return this.minValue;
        }

        /**
         * Returns the assigned maximum value for this calibrated item.
         * @return Current maximum value.
         */
        public double getMaxValue()
        {
            return this.maxValue;
        }

    }


    /**
     * A map of item indices and corresponding minimum/maximum values available to be varied for a parameter
     * to be calibrated. The minimum and maximum values for each item are stored in an ItemRangeState object.
     */
    protected Map<Integer, ItemRangeState> itemRanges = new TreeMap<>();

    // Private methods ----------------------------------------------------------------------------

    @Override
    protected void parseVaryingItems(int varyingStartPos, List<String> csvFields)
    {
        int iPos = varyingStartPos;

        // Indices are one-based in the file and zero-based in the map. The text is parsed as a
        // double, so "3" and "3.0" both give key 2, and "2.7" truncates to 2 before the decrement,
        // giving 1. This first group is always read, so a record needs at least three fields after
        // the common ones or List.get throws.
        int itemIndex = (int) Double.parseDouble(csvFields.get(iPos++).trim());
        itemIndex--;
        double minVal = Double.parseDouble(csvFields.get(iPos++).trim());
        double maxVal = Double.parseDouble(csvFields.get(iPos++).trim());
        // A repeated index overwrites the earlier entry, so the last range given for an item is
        // the one kept.
        itemRanges.put(itemIndex, new ItemRangeState(minVal, maxVal));

        // The record may contain multiple varying items;
        // these are set up in groups of three for each varying item:
        //     idx1,min1,max1,idx2,min2,max2, ... , idxN,minN,maxN
        while (iPos + 2 < csvFields.size())
        {
            // The loop runs only while a full group of three fields remains, so one or two
            // trailing fields are ignored.
            itemIndex = (int) Double.parseDouble(csvFields.get(iPos++).trim());
            itemIndex--;
            minVal = Double.parseDouble(csvFields.get(iPos++).trim());
            maxVal = Double.parseDouble(csvFields.get(iPos++).trim());
            itemRanges.put(itemIndex, new ItemRangeState(minVal, maxVal));
        }

    }


    /**
     * Returns a text string representing all the column headers corresponding to all varying items
     * attached to this parameter record. This string gets saved to a CSV header and is used to create
     * the overall header text for the parameter record data.
     * @return A string containing record (column) headers for all varying items in this record for a
     *   CSV-style record.
     */
    @Override
    protected String getVaryingItemsCsvHeaderText()
    {
        StringBuilder sb = new StringBuilder();

        // One group is always written, matching parseVaryingItems, which always reads one group.
        // Columns use the enum constant names, e.g. ",ITEM_TO_VARY,MIN_VALUE,MAX_VALUE".
        sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.ITEM_TO_VARY));
        sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.MIN_VALUE));
        sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.MAX_VALUE));

        // Starts at 1 because the first group was written above, so two items give six varying
        // columns, matching the row text.
        for (int i = 1; i < this.getVaryingItemCount(); i++)
        {
            sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.ITEM_TO_VARY));
            sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.MIN_VALUE));
            sb.append(String.format(",%1$s", CalibratorVelmaParameter.VaryingField.MAX_VALUE));
        }

        return sb.toString();
    }

    /**
     * Returns a text string containing the record identifier text that is used as the first field
     * for a CSV-style string containing information for this parameter (minus the header line).
     * @return The string that identifies this parameter type in a text record.
     */
    @Override
    protected String getRecordIdText()
    {
        return CalibratorVelmaParameter.RECORD_ID.toString();
    }


    /**
     * Returns a text string representing all the values in the record that corresponds to all varying
     * items attached to this parameter record. This string gets saved to a CSV row definition record
     * and is used to create the formatted text for saving a CSV-format of the parameter configuration
     * record information.
     * @return A string containing record row text for all varying items in this parameter.
     */
    @Override
    protected String getVaryingItemsCsvRowText()
    {
        StringBuilder sb = new StringBuilder();

        for (int i : this.getVaryingItemIndices())
        {
            // Adds 1 back to the zero-based key so the written index matches the one-based form
            // that parseVaryingItems reads.
            sb.append(String.format(",%1$s", i + 1));
            // Bounds are written in Double.toString form, e.g. 0.0001 as "1.0E-4", which
            // Double.parseDouble reads back unchanged.
            sb.append(String.format(",%1$s", this.getVaryingMinValue(i)));
            sb.append(String.format(",%1$s", this.getVaryingMaxValue(i)));
        }

        return sb.toString();
    }

    // Getters ------------------------------------------------------------------------------------

    /**
     * Returns the number of items in the range map, which corresponds to the number of varying items
     * in this parameter.
     * @return Count of the number of items available for calibration.
     */
    public int getVaryingItemCount() { return this.itemRanges.size(); }

    /**
     * Returns a list of integers denoting the indices of the items in the parameter item range map.
     * @return An integer list of indices for the parameter items whose minimum and maximum values are
     *   used for calibration.
     */
    public List<Integer> getVaryingItemIndices()
    {
        // A new list is built on each call, so callers can change it without touching itemRanges.
        // TreeMap keys already come out in ascending order.
        List<Integer> iItems = new ArrayList<>(this.itemRanges.keySet());

        Collections.sort(iItems);

        return iItems;
    }

    /**
     * Returns the minimum value stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The minimum value for the indexed item.
     */
    public double getVaryingMinValue(int itemIndex) { return this.itemRanges.get(itemIndex).getMinValue(); }

    /**
     * Returns the maximum value stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The maximum value for the indexed item.
     */
    public double getVaryingMaxValue(int itemIndex) { return this.itemRanges.get(itemIndex).getMaxValue(); }

    // Getters (deprecated) -----------------------------------------------------------------------

    /**
     * Returns a list of integers denoting the indices of the items in the parameter item range map.
     * @return An integer list of indices for the parameter items whose minimum and maximum values are
     *   used for calibration.
     * @deprecated See {@link #getVaryingItemIndices()} instead.
     */
    @Deprecated()
    public List<Integer> getItemIndices() { return this.getVaryingItemIndices(); }

    /**
     * Returns the minimum value stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The minimum value for the indexed item.
     * @deprecated See {@link #getVaryingMinValue(int)} instead.
     */
    @Deprecated()
    public double getMinValue(int itemIndex) { return this.getVaryingMinValue(itemIndex); }

    /**
     * Returns the maximum value stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The maximum value for the indexed item.
     * @deprecated See {@link #getVaryingMaxValue(int)} instead.
     */
    @Deprecated()
    public double getMaxValue(int itemIndex) { return this.getVaryingMaxValue(itemIndex); }
}
