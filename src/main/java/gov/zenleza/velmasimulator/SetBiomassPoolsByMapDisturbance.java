package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialDataArrayLineLoader;

import java.io.File;
import java.util.Calendar;

/**
 * Disturbance that sets the biomass Nitrogen pools
 * from the values of a spatial-data map.
 * 
 */
public class SetBiomassPoolsByMapDisturbance implements IDisturbance {

    /**
     * The date of this disturbance.
     */
    protected Calendar when;
    /**
     * specifies the fully qualified name of the
     * spatial-data map file to read.
     */
    private String spatialDataFileFullName;
    /**
     * specifies the data type of the spatial-data map.
     * True specifies Carbon, false specifies Nitrogen
     */
    private boolean isCarbonData;
    /**
     * Specifies the fraction, [0.0 - 1.0],
     * of any data value from the spatial data map
     * that should be placed into the leaf biomass pool.
     */
    private float biomassLeafFraction;
    /**
     * Specifies the fraction, [0.0 - 1.0],
     * of any data value from the spatial data map
     * that should be placed into the root biomass pool.
     */
    private float biomassRootFraction;
    /**
     * Specifies the fraction, [0.0 - 1.0],
     * of the stem amount of any data value from the spatial data map
     * that should be placed in the above-ground 
     * stem biomass pool.
     * The remainder of the stem stem is placed 
     * into the below-ground stem biomass pool.
     * (The stem amount itself is the remainder 
     * of the total amount of any spatial data map value
     * after leaf and root amounts are removed from it.)
     */
    private float biomassAgStemFraction;
    
    /**
     * Initializes the new SetBiomassPoolsByMapDisturbance to the
     * specified Disturbance date and fractions.
     * @param when the Disturbance date. Time-of-day ignored.
     * @param spatialDataFileFullName specifies the file name of the
     * spatial-data. The data specifies the cell-by-cell
     * total biomass amount.
     * @param isCarbonData specifies whether the spatial-data contains Carbon or Nitrogen values.
     * True specifies Carbon, and false specifies Nitrogen.
     * @param biomassLeafFraction Specifies the fraction of the
     * Disturbance value that is placed in the Leaf Biomass pool.
     * @param biomassRootFraction Specifies the fraction of the
     * Disturbance value that is placed in the Root Biomass pool, distributed over the layers
     * by the root values of the applicable CoverSpecies.
     * @param biomassAgStemFraction Specifies the fraction of the
     * remainder Disturbance value (after subtracting the Leaf and Root biomass amounts)
     * that is placed in the aboveground stem biomass pool; the rest goes to the belowground stem biomass pool.
     */
    public
    SetBiomassPoolsByMapDisturbance (Calendar when, String spatialDataFileFullName,
      boolean isCarbonData, float biomassLeafFraction, float biomassRootFraction, float biomassAgStemFraction)
    {
        // A null date is rejected here because getDetailsText and isSameDate both read it.
        if (when == null) {
            throw new IllegalArgumentException ("Calendar argument is null.");
        }
        // set the when date
        int year = when.get(Calendar.YEAR);
        int month = when.get(Calendar.MONTH); // Calendar months are zero based
        int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
        // The new Calendar copies only year, month and day from the argument. Its time-of-day
        // fields keep the current time, which isSameDate ignores.
        this.when = Calendar.getInstance ();
        this.when.set (year, month, dayOfMonth);

        this.spatialDataFileFullName = spatialDataFileFullName;
        this.isCarbonData = isCarbonData;
        this.biomassLeafFraction = biomassLeafFraction;
        this.biomassRootFraction = biomassRootFraction;
        this.biomassAgStemFraction = biomassAgStemFraction;
    }
    
    public String getDisturbanceNameText()
    {
        return "Set Biomass Pools By Map Disturbance";
    }

    @Override
    public String getDetailsText()
    {
        StringBuilder sb = new StringBuilder();
        sb.append (getDisturbanceNameText());
        sb.append (String.format (" at: %1$tY-%1$tm-%1$td", when));
        sb.append(String.format(" with fractions: Leaf=%1$s", biomassLeafFraction));
        sb.append(String.format(" Root=%1$s", biomassRootFraction));
        sb.append(String.format(" AgStem=%1$s", biomassAgStemFraction));
        sb.append(String.format(" using map file: \"%1$s\"", this.spatialDataFileFullName));
        return sb.toString();
    }

    @Override
    public void apply (ISimulatorClock clock, VelmaSimulatorEngine simEngine,
      CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr)
    {
        // Any exception is printed and rethrown, so a failed load or pool update stops the
        // simulation.
        try {
            GlobalState gS = simEngine.getGlobalState();
            
            // load the spatialData File in to a temp array
            // first see if the file exists as named
            File spatialDataFile = new File(spatialDataFileFullName);
            // if it doesn't, then assume it is in the input data location directory
            if (! spatialDataFile.exists()) {
                // A name that does not exist as given is retried under the input data location.
                // This lets both absolute names and names relative to that directory work.
                spatialDataFile = new File(gS.getInputDataLocationDir(), spatialDataFileFullName);
            }
            int cellCount = gS.getCellCount();
            // The array has one row per cell, and the loader writes each cell's scalar value into
            // column 0.
            float[][] spatialData = new float[cellCount][1]; // scalar
            SpatialDataArrayLineLoader sdLoader = new SpatialDataArrayLineLoader(spatialData, 0);
            IoUtils.loadSpatialArray(spatialDataFile, sdLoader);

            // get the biomass Nitrogen pools to set
            SpatialData biomassLeafNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
            SpatialData biomassAgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
            SpatialData biomassBgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
            SpatialData biomassRootNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
            
            for(int iCell = 0; iCell < cellCount; iCell++) {
                CoverSpecies curCover = gS.getCoverAt(iCell);
                SoilParameters soil = gS.getSoilAt(iCell);
                double totalBiomass = spatialData[iCell][0];
                double newBiomassLeaf;
                double newBiomassRoot;
                double newBiomassStem;
                double newBiomassAgStem;
                double newBiomassBgStem;
                
                // calculate the new values for the various biomass tyeps
                newBiomassLeaf = totalBiomass * biomassLeafFraction;
                newBiomassRoot = totalBiomass * biomassRootFraction;
                // Stem is what remains after leaf and root. For example, total 100 with leaf 0.2
                // and root 0.3 gives leaf 20, root 30 and stem 50. AgStem 0.6 then puts 30 above
                // ground and 20 below.
                newBiomassStem = totalBiomass - newBiomassLeaf - newBiomassRoot;
                newBiomassAgStem = newBiomassStem * biomassAgStemFraction;
                newBiomassBgStem = newBiomassStem - newBiomassAgStem;
                
                // convert Carbon to Nitrogen when necessary
                if(isCarbonData) {
                    // Each amount is divided by the cover's C:N ratio for its own pool, so 20
                    // carbon at a ratio of 40 becomes 0.5 nitrogen.
                    newBiomassLeaf /= curCover.biomassLeafCtoN;
                    newBiomassAgStem /= curCover.biomassAgStemCtoN;
                    newBiomassBgStem /= curCover.biomassBgStemCtoN;
                    // the root value is distributed over the layers below
                    newBiomassRoot /= curCover.biomassRootCtoN;
                }
                // set biomassLeaf and biomassStem pool values
                biomassLeafNpool.setValue(iCell, 0, newBiomassLeaf);
                // Only layer 0 of the leaf and stem pools is written.
                biomassAgStemNpool.setValue(iCell, 0, newBiomassAgStem);
                biomassBgStemNpool.setValue(iCell, 0, newBiomassBgStem);
                // proportionally set the new biomass root value in each layer of the root spatialDataPool
                for(int iLayer = 0; iLayer < gS.getLayerCount(); ++iLayer) {
                    // The root amount is split by the cover's root value for each layer and the
                    // cell's soil. Every layer of the root pool is overwritten.
                    double newBiomassLayerRoot = newBiomassRoot * curCover.getRootValue(iLayer, soil);
                    biomassRootNpool.setValue(iCell, iLayer, newBiomassLayerRoot);
                }
            }
            
        } catch (Exception e) {
            System.out.println (getDisturbanceNameText() + " FAILED with exception " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(getDisturbanceNameText() + " FAILED: " + getDetailsText(), e);
        }
    }

    @Override
    public boolean isSameDate (Calendar other)
    {
        // Starts as false, so a null argument is reported as not the same date.
        boolean sameDate = false;
        
        // Only year, month and day of month are compared, so two dates on the same day at
        // different times match.
        if (other != null)
        {
            // get specified elements of the two dates
            int year = when.get(Calendar.YEAR);
            int otherYear = other.get(Calendar.YEAR);
            int month = when.get(Calendar.MONTH);
            int otherMonth = other.get(Calendar.MONTH);
            int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
            int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);

            // test each element for sameness without regard to time
            sameDate = year == otherYear && 
                       month == otherMonth && 
                       dayOfMonth == otherDayOfMonth;
        }
        
        return sameDate;
    }

    @Override
    public Calendar getWhen ()
    {
        return when;
    }
    
}
