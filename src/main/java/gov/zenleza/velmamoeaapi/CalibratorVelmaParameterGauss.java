package gov.zenleza.velmamoeaapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A pure-Java class that is used to hold calibrator configuration records for VELMA parameters
 * that use a gaussian distribution for sampling. In the configuration file, these begin with
 * the record identifier text given by {@link #RECORD_ID}.
 * Each configuration line for a VELMA parameter represents a VELMA key and a text string containing
 * a list of items representing the calibrated value of each enabled VELMA parameter item.
 * <br><br>
 * Each configuration record includes an additional set of values that specify the minimum and
 * maximum mean and standard deviation of the distribution for any particular VELMA parameter
 * item that is selected for calibration.
 */
public class CalibratorVelmaParameterGauss extends CalibratorVelmaParameterBase
{

    // Constants ------------------------------------------------------------------------------------------------------

    /**
     * The default separator text string between default parameter items in the default value list.
     */
    public static final String DEFAULT_ITEM_SEP_TEXT = ", ";


    // Classes ------------------------------------------------------------------------------------------------------

    /**
     * Enumeration of the parameter fields that can have a calibrated range, to be used as index
     * positions in a parameter configuration record for gaussian VELMA parameter records.
     * These correspond to column indices in a comma-separated value (CSV) parameter configuration
     * record, so they each have a positive integer value and map to the zero-indexed array positions.
     */
    public enum VaryingField
    {
        /**
         * Offsets count from the start of each five-field group, and groups begin right after the
         * six common fields. Item k's group starts at 6 + 5k, so the second item's SDEV_MAX is at
         * 6 + 5 + 4 = 15.
         */
        ITEM_TO_VARY(0),

        MEAN_MIN(1),

        MEAN_MAX(2),

        SDEV_MIN(3),

        SDEV_MAX(4);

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
         * position for the Gaussian parameter record type (not the general zero-based record type).
         * @return The corresponding positional offset within the CSV field list that corresponds to
         * the indicated field.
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
    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_PARAMETER_GAUSS;

    // Classes -------------------------------------------------------------------------------

    protected class ItemRangeState
    {
        // Private instance variables -------------------------------------------------------

        private double meanMinValue = 0.0;
        private double meanMaxValue = 0.0;
        private double sdevMinValue = 0.0;
        private double sdevMaxValue = 0.0;

        // Constructors ---------------------------------------------------------------------

        public ItemRangeState(double meanMinValue, double meanMaxValue, double sdevMinValue, double sdevMaxValue)
        {
            this.meanMinValue = meanMinValue;
            this.meanMaxValue = meanMaxValue;
            this.sdevMinValue = sdevMinValue;
            this.sdevMaxValue = sdevMaxValue;
        }

        // Getters --------------------------------------------------------------------------

        /**
         * Returns the assigned minimum mean value of the distribution for this calibrated item.
         * @return Current minimum mean value.
         */
        public double getMeanMinValue()
        {
            return this.meanMinValue;
        }

        /**
         * Returns the assigned maximum mean value of the distribution for this calibrated item.
         * @return Current maximum mean value.
         */
        public double getMeanMaxValue()
        {
            return this.meanMaxValue;
        }

        /**
         * Returns the assigned minimum standard deviation value of the distribution for
         * this calibrated item.
         * @return Current minimum standard deviation value.
         */
        public double getSdevMinValue()
        {
            return this.sdevMinValue;
        }

        /**
         * Returns the assigned maximum standard deviation value of the distribution for
         * this calibrated item.
         * @return Current maximum standard deviation value.
         */
        public double getSdevMaxValue()
        {
            return this.sdevMaxValue;
        }

    }


    /**
     * A map of item indices and corresponding mean/standard deviation ranges available to be varied for a
     * parameter to be calibrated. The ranges for each item are stored in an ItemRangeState object.
     */
    protected Map<Integer, ItemRangeState> itemRanges = new TreeMap<>();

    // Private methods ------------------------------------------------------------------------------------------------

    @Override
    protected void parseVaryingItems(int varyingStartPos, List<String> csvFields)
    {
        int iPos = varyingStartPos;
        int itemIndex;
        double meanMinVal;
        double meanMaxVal;
        double sdevMinVal;
        double sdevMaxVal;

        // The record may contain multiple varying items;
        // these are set up in groups of five for each varying item:
        //     idx1,mean_min1,mean_max1,sdev_min1,sdev_max1,idx2,mean_min2,mean_max2,sdev_min2,sdev_max2,
        //     ... , idxN,mean_minN,mean_maxN,sdev_minN,sdev_maxN, for N count of items to vary
        itemIndex = (int) Double.parseDouble(csvFields.get(iPos++).trim());
        // Indices are one-based in the file and zero-based in the map. "1" or "1.0" gives key 0,
        // and a fraction truncates before the decrement.
        itemIndex--;
        // This first group is always read, so a record needs at least five fields after the common
        // ones or List.get throws.
        meanMinVal = Double.parseDouble(csvFields.get(iPos++).trim());
        meanMaxVal = Double.parseDouble(csvFields.get(iPos++).trim());
        sdevMinVal = Double.parseDouble(csvFields.get(iPos++).trim());
        sdevMaxVal = Double.parseDouble(csvFields.get(iPos++).trim());
        // A repeated index overwrites the earlier entry, so the last ranges given for an item are
        // the ones kept.
        itemRanges.put(itemIndex, new ItemRangeState(meanMinVal, meanMaxVal, sdevMinVal, sdevMaxVal));

        while (iPos + 2 < csvFields.size())
        {
            itemIndex = (int) Double.parseDouble(csvFields.get(iPos++).trim());
            itemIndex--;
            meanMinVal = Double.parseDouble(csvFields.get(iPos++).trim());
            meanMaxVal = Double.parseDouble(csvFields.get(iPos++).trim());
            sdevMinVal = Double.parseDouble(csvFields.get(iPos++).trim());
            sdevMaxVal = Double.parseDouble(csvFields.get(iPos++).trim());
            itemRanges.put(itemIndex, new ItemRangeState(meanMinVal, meanMaxVal, sdevMinVal, sdevMaxVal));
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
        // Columns use the enum constant names, e.g.
        // ",ITEM_TO_VARY,MEAN_MIN,MEAN_MAX,SDEV_MIN,SDEV_MAX".
        sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.ITEM_TO_VARY));
        sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.MEAN_MIN));
        sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.MEAN_MAX));
        sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.SDEV_MIN));
        sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.SDEV_MAX));

        // Starts at 1 because the first group was written above, so two items give ten varying
        // columns.
        for (int i = 1; i < this.getVaryingItemCount(); i++)
        {
            sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.ITEM_TO_VARY));
            sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.MEAN_MIN));
            sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.MEAN_MAX));
            sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.SDEV_MIN));
            sb.append(String.format(",%1$s", CalibratorVelmaParameterGauss.VaryingField.SDEV_MAX));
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
        return CalibratorVelmaParameterGauss.RECORD_ID.toString();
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
            // Bounds go through getFormattedText, so they follow the parameter's format. For
            // INTEGER a mean of 2.9 is written as "2"; for BOOLEAN any nonzero bound is written as
            // "true"; for REAL 0.0001 is written as "1.0E-4".
            sb.append(String.format(",%1$s", this.getFormattedText(this.getVaryingMeanMin(i))));
            sb.append(String.format(",%1$s", this.getFormattedText(this.getVaryingMeanMax(i))));
            sb.append(String.format(",%1$s", this.getFormattedText(this.getVaryingSdevMin(i))));
            sb.append(String.format(",%1$s", this.getFormattedText(this.getVaryingSdevMax(i))));
        }

        return sb.toString();
    }


    // Getters --------------------------------------------------------------------------------------------------------

    /**
     * Returns the number of items in the range map, which corresponds to the number of varying items
     * in this parameter.
     * @return Count of the number of items available for calibration.
     */
    public int getVaryingItemCount() { return this.itemRanges.size(); }

    /**
     * Returns a list of integers denoting the indices of the items in the parameter item range map.
     * @return An integer list of indices for the parameter items whose distribution ranges are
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
     * Returns the minimum mean value of the distribution stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The minimum mean value of the distribution for the indexed item.
     */
    public double getVaryingMeanMin(int itemIndex) { return this.itemRanges.get(itemIndex).getMeanMinValue(); }

    /**
     * Returns the maximum mean value of the distribution stored for the indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The maximum mean value of the distribution for the indexed item.
     */
    public double getVaryingMeanMax(int itemIndex) { return this.itemRanges.get(itemIndex).getMeanMaxValue(); }

    /**
     * Returns the minimum standard deviation value of the distribution stored for the
     * indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The minimum standard deviation value of the distribution for the indexed item.
     */
    public double getVaryingSdevMin(int itemIndex) { return this.itemRanges.get(itemIndex).getSdevMinValue(); }

    /**
     * Returns the maximum standard deviation value of the distribution stored for the
     * indicated item.
     * @param itemIndex Index of the item in the default item text list. Note that default item
     *   indices begin with a value of zero.
     * @return The maximum standard deviation value of the distribution for the indexed item.
     */
    public double getVaryingSdevMax(int itemIndex) { return this.itemRanges.get(itemIndex).getSdevMaxValue(); }

}
