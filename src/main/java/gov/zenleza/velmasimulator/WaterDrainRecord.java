/*
 * Holds one parsed drain line: an inlet cell, the fraction of water to remove, and an ordered list
 * of outlets, each with an optional cell index and a share of the removed water; parseRecord
 * checks the field count and value ranges and throws a RuntimeException on the first bad value.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WaterDrainRecord {
    //
    // Input fields
    //
    protected static int INLET_COLUMN_INDEX = 0;
    protected static int TOTAL_WATER_REMOVED_COLUMN_INDEX = 1;
    protected static int NUMBER_OF_OUTLETS_COLUMN_INDEX = 2;
    //
    // Classes
    //
    protected class WaterDrainOutlet {
        private int outlet;
        private double fraction;
        public WaterDrainOutlet(int outlet, double fraction) {
            this.outlet = outlet;
            this.fraction = fraction;
        }
        /**
         * A negative index, which parseRecord stores for a blank outlet field, marks an outlet
         * whose water leaves the simulation.
         */
        public boolean hasOutletIndex() {
            return (outlet >= 0);
        }
        public int getOutletIndex() {
            return outlet;
        }
        public double getOutletFraction() {
            return fraction;
        }
    }
    //
    // Instance vars
    //
    protected int iInlet = -1;
    protected double totalWaterRemovedFraction = 0.0;
    /**
     * parseRecord appends to this list and does not clear it, so one record is parsed only once;
     * the loader creates a new record for every line.
     */
    List<WaterDrainOutlet> outlets = new ArrayList<>();
    
    // 
    // Methods
    //
    public void parseRecord(String recordText) {
        //
        // Simple parsing with comma delimiters
        //
        List<String> csvFields = Utils.getCsvFields(recordText);
        //
        // Detect and handle *almost* fatal errors by the
        // traditional method of throwing exceptions. 
        //
        iInlet = Integer.parseInt(csvFields.get(INLET_COLUMN_INDEX).trim());
        totalWaterRemovedFraction = Double.parseDouble(csvFields.get(TOTAL_WATER_REMOVED_COLUMN_INDEX).trim());
        if (totalWaterRemovedFraction < 0.0 || totalWaterRemovedFraction > 1.0) {
            String failMsg = String.format("FAIL! Fraction outside required range [0.0, 1.0]: totalWaterRemovedFraction=%1$s",
                    totalWaterRemovedFraction);
            throw new RuntimeException(failMsg);            
        }
        int outletPairsCount = Integer.parseInt(csvFields.get(NUMBER_OF_OUTLETS_COLUMN_INDEX).trim());
        //-----------------------------------------------
        // Get the *remaining* column indices
        //-----------------------------------------------
        int outletsIndexOffset = NUMBER_OF_OUTLETS_COLUMN_INDEX + 1;
        // Example: "12,0.5,2,40,0.7,,0.3" has 7 fields; after the 3 leading columns, 4 fields
        // remain, an even count that gives the 2 pairs declared.
        int outletFieldsCount = csvFields.size() - outletsIndexOffset;
        if (outletFieldsCount % 2 != 0 || outletPairsCount != outletFieldsCount / 2) {
            String failMsg = String.format("FAIL! Incorrect number of outlets: outletPairsCount=%1$s outletFieldsCount=%2$s",
                    outletPairsCount, outletFieldsCount);
            throw new RuntimeException(failMsg);
        }
        //
        // Make pairs and check that they are not the inlet and 
        // they have fractions between 0 and 1.
        //
        for (int i=0; i<outletFieldsCount; i+=2) {
            int iOutlet = outletsIndexOffset + i;
            int iFraction = iOutlet + 1;
            // A blank outlet field becomes -1, giving an outlet with no cell index.
            int outletVal = Utils.isNullOrEmpty(csvFields.get(iOutlet)) ? -1 : Integer.parseInt(csvFields.get(iOutlet).trim());
            double fractionVal = Double.parseDouble(csvFields.get(iFraction).trim());
            // An outlet may not be the inlet, and each fraction must lie in [0.0, 1.0]; the
            // fractions are not required to add up to 1.
            if (outletVal == iInlet) {
                String failMsg = String.format("FAIL! i=%1$s : iOutlet == iInlet", i);
                throw new RuntimeException(failMsg);
            }
            if (fractionVal < 0.0 || fractionVal > 1.0) {
                String failMsg = String.format("FAIL! i==%1$s : outlet=%2$s fraction=%3$s is outside range [0.0, 1.0]",
                          i, outletVal, fractionVal);
                throw new RuntimeException(failMsg);
            }
            
            outlets.add(new WaterDrainOutlet(outletVal, fractionVal));
        }
    }  
        
    //---------------------------------------------------
    // Instance Accessors
    //---------------------------------------------------
    public int getInlet() {
        return iInlet;
    }

    public double getTotalWaterRemovedFraction() {
        return totalWaterRemovedFraction;
    }

    public int getNumberOfOutlets() {
        return outlets.size();
    }
    
    public WaterDrainOutlet getOutlet(int outletIndex) {
        return outlets.get(outletIndex);
    }

}
