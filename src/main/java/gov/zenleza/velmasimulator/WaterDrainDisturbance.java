/*
 * Models one dated water-drain event. When applied, each drain record pulls a share of standing
 * water from its inlet cell and a share of the surface lateral outflow from higher neighbours in
 * the same catchment, then splits that total among its outlets. Outlets with a cell index receive
 * the water in the vertical water addition pool, while outlets without one take it out of the
 * simulation. Dissolved surface chemicals and organic contaminants at the inlet follow the water
 * in proportion to each pool's solubility, capped by what the inlet holds. Records run in list
 * order, so a later record whose cells overlap an earlier one sees pools already reduced in place.
 */
package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Water drains used to pull water and chemicals out of a system.
 */
public class WaterDrainDisturbance implements IDisturbance {
    //
    // member vars & accessors
    //
    protected Calendar when;
    /**
     * Holds the constructor's own copy of the list, so adding to or removing from the caller's
     * list later has no effect here; the WaterDrainRecord objects themselves are shared with the
     * caller.
     */
    protected List<WaterDrainRecord> drainRecords;

    //
    // constructors
    //
    public WaterDrainDisturbance(Calendar when, List<WaterDrainRecord> where) {
        // A null date is rejected up front; a null record list fails further down, when the
        // ArrayList copy is made, with a NullPointerException.
        if (when == null) {
            throw new IllegalArgumentException("Calendar argument is null.");
        }
        //
        // Keep only the date part of the "when" arg
        //
        int year = when.get(Calendar.YEAR);
        int month = when.get(Calendar.MONTH);
        int dayOfMonth  = when.get(Calendar.DAY_OF_MONTH);
        //
        // Make & store a clean "when" calendar object
        //
        this.when = Calendar.getInstance();
        // Only year, month and day are copied from the argument into a new calendar, so the stored
        // date does not change if the caller's calendar is changed later.
        this.when.set(year, month, dayOfMonth);
        //
        // Make & store a clean "where" arraylist
        //
        drainRecords = new ArrayList<>(where);
    }

    public String getDisturbanceNameText() {
        return "Water Drain Disturbance";
    }

    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDisturbanceNameText());
        // Every %1$t conversion reuses the single calendar argument, giving text such as "Water
        // Drain Disturbance at: 2003-07-15".
        sb.append(String.format(" at: %1$tY-%1$tm-%1$td", this.when));
        return sb.toString();
    }

    @Override
    public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager) {
        GlobalState gS = simEngine.getGlobalState();

        // The pools are fetched once per call and modified in place, so every record in the loop
        // sees the reductions made by the records before it.
        SpatialData surfaceWaterPool = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);
        SpatialData surfaceWaterLateralOutPool = gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW);
        SpatialData addWaterPool = gS.getSpatialDataPool(GlobalState.SpatialPool.VERTICAL_WATER_ADDITION);
        
        double totalWaterTransferredSim = 0.0;
        double totalWaterRemovedFromSim = 0.0;
        //
        // Perform water drainage. 
        //
        for (WaterDrainRecord drainer : this.drainRecords) {
            //----------------------------------------------
            // Calculate the total surface water removed at
            // the inlet cell and connected adjacent cells. 
            //----------------------------------------------
            int iInlet = drainer.getInlet();
            // The same fraction is used for the inlet's standing water and for each neighbour's
            // contribution.
            double totalWaterRemovedFraction = drainer.getTotalWaterRemovedFraction();
            double totalWaterToRemove = 0.0;
            //--------------------------------------------- 
            // Process standing water at the inlet *cell*
            //--------------------------------------------- 
            double inletWaterT1 = surfaceWaterPool.getValueDbl(iInlet, 0);
            // Standing water is sampled before anything is removed; this value is also what the
            // trace reports as the starting amount.
            if (inletWaterT1 > 0.0) {
                //----------------------------------------------
                // The amount removed is based on standing water
                // at the inlet.
                //----------------------------------------------
                double inletExpectWater = inletWaterT1 * totalWaterRemovedFraction;
                // The amount reduceValue reports as removed, not the amount requested, is credited
                // to the cell transfer total and to the running total. Example: 10 units of
                // standing water at fraction 0.5 requests 5.
                double inletActualWater = SpatialData.reduceValue(iInlet, 0, surfaceWaterPool, inletExpectWater);
                gS.addToCellWaterTransferTotal(iInlet, inletActualWater);
                totalWaterToRemove += inletActualWater;
            } 
            //--------------------------------------------- 
            // Process surface lateral water at *connected*
            // adjacent cells.
            //--------------------------------------------- 
            Map<Integer, Double> iAdjAndWater = getAvailableAdjacentWater(iInlet, surfaceWaterLateralOutPool, gS);
            for (int iAdjacent : iAdjAndWater.keySet()) {
                double adjWater = iAdjAndWater.get(iAdjacent);
                if (adjWater > 0.0) {
                    //----------------------------------------------
                    // The amount of water is reduced based on the
                    // estimated amount at the adjacent cell. 
                    //----------------------------------------------
                    double expectWater = adjWater * totalWaterRemovedFraction;
                    // Each neighbour's lateral outflow pool is reduced by its share; unlike the
                    // inlet, these amounts are not added to the cell transfer total. Example: a
                    // neighbour offering 2 units at fraction 0.5 adds 1, so with the inlet example
                    // the total becomes 6.
                    double actualWater = SpatialData.reduceValue(iAdjacent, 0, surfaceWaterLateralOutPool, expectWater);
                    totalWaterToRemove += actualWater;
                }
            }
            //
            // Allocate the combined inlet cell and adjacent cell water totals 
            // to the respective outlet fractions. 
            //
            double[] outletAmounts = new double[drainer.getNumberOfOutlets()];
            for (int i=0; i<drainer.getNumberOfOutlets(); i++) {
                WaterDrainRecord.WaterDrainOutlet wdo = drainer.getOutlet(i);
                double outletAmount = totalWaterToRemove * wdo.getOutletFraction();
                outletAmounts[i] = outletAmount;
                // Water for an outlet with a cell index is added to that cell's vertical water
                // addition pool, not to its standing water.
                if (wdo.hasOutletIndex()) {
                    addWaterPool.addToValue(wdo.getOutletIndex(), 0, outletAmount);
                    totalWaterTransferredSim += outletAmount;
                } else {
                    // Outlet without a cell index: water leaves the simulation.
                    totalWaterRemovedFromSim += outletAmount;
                }
            }
            //
            // Only transfer chemicals if some water was reduced
            //
            if (totalWaterToRemove > 0.0) {
                //
                // Get chemicals and go
                //
                Map<SpatialData, Double> chemAndSolubility = getSurfaceChemicalData(iInlet, simEngine);
                for (Map.Entry<SpatialData, Double> kv: chemAndSolubility.entrySet()) {
                    SpatialData surfacePool = kv.getKey();
                    double solubilityCoefficient = kv.getValue();
                    double totalChemAmount = surfacePool.getValueDbl(iInlet, 0);
                    // The chemical amount moved is the water volume times the pool's solubility
                    // coefficient, capped at what the inlet cell holds. Example: 6 units of water
                    // at coefficient 0.1 asks for 0.6; if only 0.4 is present, 0.4 is moved.
                    double totalChemTransferAmount = Math.min((totalWaterToRemove * solubilityCoefficient), totalChemAmount);
                    if (totalChemTransferAmount > 0.0) {
                        for (int i=0; i<drainer.getNumberOfOutlets(); i++) {
                            WaterDrainRecord.WaterDrainOutlet wdo = drainer.getOutlet(i);
                            double actualChemReduction = 0.0;
                            // Outlets that received no water take no chemical; for the others the
                            // inlet pool is reduced by the outlet's share, e.g. 0.7 of 0.4 gives
                            // 0.28.
                            if (outletAmounts[i] > 0.0) {
                                double expectChemReduction = totalChemTransferAmount * wdo.getOutletFraction();
                                actualChemReduction = SpatialData.reduceValue(iInlet, 0, surfacePool, expectChemReduction);
                            }
                            // Chemical removed for an outlet without a cell index is added
                            // nowhere, so it leaves the simulation with the water; an indexed
                            // outlet receives it in the same surface pool at the outlet cell.
                            if (wdo.hasOutletIndex() && actualChemReduction>0.0) {
                                surfacePool.addToValue(wdo.getOutletIndex(), 0, actualChemReduction);
                                if (gS.collectCalibrationData()) {
                                    // Calibration line fields, in order: step, inlet, outlet, pool
                                    // key, inlet amount before, capped transfer amount, actual
                                    // reduction, then the inlet and outlet amounts after the
                                    // transfer.
                                    StringBuilder sb = new StringBuilder("Drain_Transfer");
                                    sb.append(new StringBuilder(",").append(clock.getStep()).toString());
                                    sb.append(new StringBuilder(",").append(iInlet).toString());
                                    sb.append(new StringBuilder(",").append(wdo.getOutletIndex()).toString());
                                    sb.append(new StringBuilder(",").append(surfacePool.getKeyText()).toString());
                                    sb.append(new StringBuilder(",").append(totalChemAmount).toString());
                                    sb.append(new StringBuilder(",").append(totalChemTransferAmount).toString());
                                    sb.append(new StringBuilder(",").append(actualChemReduction).toString());
                                    sb.append(new StringBuilder(",").append(surfacePool.getValueDbl(iInlet, 0)).toString());
                                    sb.append(new StringBuilder(",").append(surfacePool.getValueDbl(wdo.getOutletIndex(), 0)).toString());
                                    GlobalState.anonLogger.finest(sb.toString());
                                }
                            }
                        }
                    }
                }
            }
            //
            // Output tracing data as configured...
            //
            if (gS.collectCalibrationData()) {
                // Standing water is read again after all removals for this record, as a float, and
                // traced with the pre-removal value and each outlet's water share.
                float inletWaterT2 = surfaceWaterPool.getValueFlt(iInlet, 0);
                GlobalState.anonLogger.finest(getTracingString(clock, drainer, inletWaterT1, inletWaterT2, outletAmounts));
            }

        }
    }

    @Override
    public boolean isSameDate(Calendar other) {
        // Date comparison is delegated to BasicDisturbance, using the date stored by the
        // constructor.
        return BasicDisturbance.isSameDate(when, other);
    }

    @Override
    public Calendar getWhen() {
        return when;
    }

    //----------------------------------------------------
    // Static Local Utilities
    //----------------------------------------------------
    
    private static String getTracingString(ISimulatorClock clock, WaterDrainRecord drainer, double initialAmount, 
            double remainderAmount, double[] reductionAmounts) {
        // Builds one comma-separated trace line: loop, step, year, day of year, inlet, standing
        // water before and after, then for each outlet its cell index or OFF_SIM followed by its
        // water share.
        StringBuilder sb = new StringBuilder();
        sb.append(clock.getLoop());
        sb.append(new StringBuilder(",").append(clock.getStep()).toString());
        sb.append(new StringBuilder(",").append(clock.getYear()).toString());
        sb.append(new StringBuilder(",").append(clock.getDayOfYear()).toString());
        sb.append(new StringBuilder(",").append(drainer.getInlet()).toString());
        sb.append(new StringBuilder(",").append(initialAmount).toString());
        sb.append(new StringBuilder(",").append(remainderAmount).toString());
        for (int i=0; i<drainer.getNumberOfOutlets(); i++) {
            WaterDrainRecord.WaterDrainOutlet wdo = drainer.getOutlet(i);
            sb.append(new StringBuilder(",").append(wdo.hasOutletIndex() ? wdo.getOutletIndex() : "OFF_SIM").toString());
            sb.append(new StringBuilder(",").append(reductionAmounts[i]).toString());
        }
        return sb.toString();
    }
    
    /**
     * For each of the eight neighbour directions k, works out how much of a neighbour's surface
     * lateral outflow is counted as running into iCell. A neighbour counts only if it exists
     * (index not -1), is higher on the DEM and is in the same catchment. Only positive amounts are
     * put in the map.
     */
    private static Map<Integer, Double> getAvailableAdjacentWater(int iCell, SpatialData lateralSurfaceOutflowPool, GlobalState gS) {
        Map<Integer, Double> iAdjWater = new HashMap<>();
        for (int k = 1; k <= 8; k++) {
            int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
            if (iAdjacent != -1 
                    && gS.getDemAt(iAdjacent) > gS.getDemAt(iCell) 
                    && gS.areCellsInSameCatchment(iCell, iAdjacent, k)) {
                // hg is the elevation difference divided by gS.dd(k), and wwRatio divides hg by
                // the neighbour's ww value; a ratio above 1 stops the run. Example: DEM values 101
                // and 100, dd 1 and ww 2 give 0.5, so 4 units of outflow contribute 2.
                double hg = (gS.getDemAt(iAdjacent) - gS.getDemAt(iCell)) / gS.dd(k);
                double ww2 = gS.getWwAt(iAdjacent);
                // Neighbours whose ww value is not above zero are skipped, which also keeps the
                // division from dividing by zero.
                if (ww2 > 0.0) {
                    double wwRatio = hg / ww2;
                    if (wwRatio > 1.0) {
                        String failMsg = String.format("Fail: iStep=%1$s, wwRatio=%2$s is > 1.0, iCell=%3$s iAdjacent=%4$s", 
                                gS.getClock().getStep(), wwRatio, iCell, iAdjacent);
                        throw new IllegalStateException(failMsg);
                    }
                    double qsout = lateralSurfaceOutflowPool.getValueDbl(iAdjacent, 0);
                    double qsin = wwRatio * qsout;
                    if (qsin > 0.0) {
                        iAdjWater.put(iAdjacent, qsin);
                    }
                }
            }
        }
        return iAdjWater;
    }
        
    
    /**
     * Pairs each surface chemical pool with its solubility coefficient: first the NH4, NO3, DON
     * and DOC pools, then one surface pool for each contaminant. As a HashMap, it has no fixed
     * iteration order in apply.
     */
    private static Map<SpatialData, Double> getSurfaceChemicalData(int iInlet, VelmaSimulatorEngine simEngine) {
        Map<SpatialData, Double> chemData = new HashMap<>();
        GlobalState gS = simEngine.getGlobalState();
        //
        // Main DWC section
        //
        chemData.put(gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NH4), gS.getNh4SolubilityCoefficient()); 
        chemData.put(gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NO3), gS.getNo3SolubilityCoefficient());
        chemData.put(gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_DON), gS.getDonSolubilityCoefficient()); 
        chemData.put(gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_DOC), gS.getDocSolubilityCoefficient()); 
        // 
        // Contaminants (also in DWC)
        //
        for (IContaminantModel contaminant : simEngine.getContaminants()) {
            // Only organic contaminant models are handled; any other contaminant type stops the
            // run because its surface pool and solubility cannot be found.
            if (!(contaminant instanceof OrganicContaminantModel)) {
                String failMsg = String.format("FAIL! Cannot determine surface pool and solubility "
                        + "for contaminant type=%1$s name=%2$s", contaminant.getClass().getName(), contaminant.getUniqueName());
                throw new IllegalStateException(failMsg);
            }
            OrganicContaminantModel ocm = (OrganicContaminantModel)contaminant;
            // The contaminant's solubility is looked up for the inlet cell, so its coefficient can
            // differ from one drain to the next.
            chemData.put(ocm.getSpatialDataPool(ocm.getSurfacePoolKeyText()), ocm.solubility.getValue(iInlet, gS));
        }
        return chemData;
    }

}
