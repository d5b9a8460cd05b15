/*
 * Collects one daily value per configured result source while a VELMA simulation runs, then serves
 * those values by observed-key name and date or writes them out as CSV rows.
 * initializeResultSources picks the keys, initForSimulation gives each key an empty list and a
 * clock of its own copied from the engine, and updateResults, called once per simulated day,
 * appends values and records which list position belongs to that date. The three fields
 * resultsData, resultsCalendar and resultsClock are shared by every method, so initForSimulation
 * must run before updateResults or the queries. Lookups by observed name use the first matching
 * key in HashMap iteration order.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.IVelmaSimulatorResultsCollector;
import gov.zenleza.velmasimulator.SimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;
import gov.zenleza.velmasimulator.TemporalData;
import gov.zenleza.velmasimulator.VelmaSimulatorEngine;
import gov.zenleza.velmautils.ObservedDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements a general collector of VelmaSimulation model results
 */
public class VelmaCalibratorResults implements IVelmaSimulatorResultsCollector {

    /**
     * Results data map is keyed by CalibratorVelmaResult so that values can be derived
     * from GlobalState data; data values list contain a double value for each
     * simulated day;
     */
    protected Map<CalibratorVelmaResult, List<Double>> resultsData;
    /**
     * The resultsCalendar is constructed from the dates of the results clock;
     * values are indexes within the daily results data value lists
     */
    protected Map<Integer, Integer> resultsCalendar;
    /**
     * The results clock is used to move daily through the loops for data collection
     */
    protected SimulatorClock resultsClock;
    /**
     * The grid cell size
     */
    protected double cellSize;

    /**
     * Constructs a empty data collector that can be initialized by calling
     * initializeResultSources(...)
     */
    public VelmaCalibratorResults() {
        super();
        // Sets empty maps, a null clock and cellSize -1, so the getters return their -1 or false
        // sentinels until initForSimulation runs.
        this.resetToUninitializedState();
    }

    public VelmaCalibratorResults(List<? extends ICalibratorConfigurationRecord> resultsRecords) {
        this();
        // Only picks the sources; initForSimulation is still needed before any updateResults call.
        this.initializeResultSources(resultsRecords);
    }

    public void initializeResultSources(CalibratorConfiguration calConfig) {
        // Only records filed under VELMA_RESULT reach the list overload.
        this.initializeResultSources(calConfig.getRecords(CalibratorConfiguration.RecordId.VELMA_RESULT));
    }

    public void initializeResultSources(List<? extends ICalibratorConfigurationRecord> resultsRecords) {

        // reset result data and calendar; these will be configured during initForSimulation(...)
        resultsData.clear();
        // Each kept key maps to null here and gets its list only in initForSimulation, so
        // updateResults must not run in between.
        resultsCalendar.clear();

        // iterate config records and create a clean copy of active results records
        // for maintaining results data;
        for (ICalibratorConfigurationRecord icr : resultsRecords) {
            // Inactive records and records of other types are skipped; the key is a new
            // CalibratorVelmaResult built from the record, and records that compare equal end up
            // sharing one map entry.
            if (icr.isActive() && (icr instanceof CalibratorVelmaResult)) {
                CalibratorVelmaResult cvr = new CalibratorVelmaResult((CalibratorVelmaResult) icr);
                resultsData.put(cvr, null);
            }
        }

    }

    @Override
    public void initForSimulation(VelmaSimulatorEngine simEngine) {
        GlobalState gS = simEngine.getGlobalState();

        // clone the main sim clock from the 'current simulation step'
        // this ensures matching start date and len of loop
        ISimulatorClock simClock = gS.getClock();
        // The cast needs the engine clock to be a SimulatorClock; this separate clock is the one
        // updateResults advances and reads dates from.
        resultsClock = new SimulatorClock((SimulatorClock) simClock);

        // make sure the clock was at the 0 start
        if (resultsClock.getStep() != 0) {
            // A clock already past step zero would put dates and list positions out of line with
            // the simulation.
            throw new RuntimeException("FAILED VelmaCalibratorResults Initialization: clock not started at zero.");
        }

        // reset data; leave index intact for any prior configs
        resultsCalendar.clear();
        // Replacing a value for an existing key is not a structural change, so this is allowed
        // while iterating keySet; values from an earlier run are dropped and the keys are kept.
        for (CalibratorVelmaResult cvr : resultsData.keySet()) {
            resultsData.put(cvr, new ArrayList<Double>());
        }

        // get the cell size
        cellSize = gS.getCellSize();
    }

    @Override
    public void updateResults(VelmaSimulatorEngine simEngine) {
        GlobalState gS = simEngine.getGlobalState();
        // The first key visited is taken as the reference column; its list size after today's
        // append gives today's row index.
        CalibratorVelmaResult cvrLatched = null;

        // iterate the list of configured results sources, getting data from 
        // each and adding to data list
        for (CalibratorVelmaResult cvr : resultsData.keySet()) {

            // latch a single results key as the 'dates index' for this date
            if (cvrLatched == null) {
                cvrLatched = cvr;
            }

            // get temporal data if its flagged as temporal
            if (cvr.getResultSource() == CalibratorVelmaResult.ResultSource.TEMPORAL) {
                // The day comes from resultsClock, which stays in step with the engine only
                // because initForSimulation checked step zero and each call advances it once.
                int iDay = resultsClock.getZeroBasedDayOfYear();
                TemporalData data = gS.getDailyData(cvr.getVelmaResultKeyName());
                // With a layer index one layer is read; without one the layers are summed.
                double dataVal = (cvr.hasLayerIndex())
                        ? data.getValueDbl(iDay, cvr.getLayerIndex())
                        : data.getLayeredSumDbl(iDay);
                resultsData.get(cvr).add(dataVal);

                // get spatial data if its flagged as spatial
            } else if (cvr.getResultSource() == CalibratorVelmaResult.ResultSource.SPATIAL
                    && (cvr.hasCellIndex() || (cvr.hasCellXindex() && cvr.hasCellYindex()))) {
                // Grid x and y are turned into a cell index by GlobalState; otherwise the stored
                // cell index is used directly.
                int iCell = (cvr.isXyCellIndexed())
                        ? gS.getCellIndex(cvr.getCellXindex(), cvr.getCellYindex())
                        : cvr.getCellIndex();
                SpatialData data = gS.getSpatialDataPool(cvr.getVelmaResultKeyName());
                double dataVal = (cvr.hasLayerIndex())
                        ? data.getValueDbl(iCell, cvr.getLayerIndex())
                        : data.getLayeredSumDbl(iCell);
                resultsData.get(cvr).add(dataVal);

            } else if (cvr.getResultSource() == CalibratorVelmaResult.ResultSource.COVER_SUM
                    && cvr.hasCoverId()) {
                // NaN is recorded when the cover id is not found, so the list still grows by one
                // for the day.
                double dataVal = Double.NaN;
                int uniqueId = cvr.getCoverId();
                CoverSpecies cover = gS.getCover(uniqueId);
                if (cover != null) {
                    int iDay = resultsClock.getZeroBasedDayOfYear();
                    TemporalData data = cover.getDailyData(cvr.getVelmaResultKeyName());
                    dataVal = (cvr.hasLayerIndex())
                            ? data.getValueDbl(iDay, cvr.getLayerIndex())
                            : data.getLayeredSumDbl(iDay);
                }
                resultsData.get(cvr).add(dataVal);

            } else if (cvr.getResultSource() == CalibratorVelmaResult.ResultSource.COVER_AVERAGE
                    && cvr.hasCoverId()) {
                double dataVal = Double.NaN;
                int uniqueId = cvr.getCoverId();
                CoverSpecies cover = gS.getCover(uniqueId);
                if (cover != null) {
                    int iDay = resultsClock.getZeroBasedDayOfYear();
                    TemporalData data = cover.getDailyData(cvr.getVelmaResultKeyName());
                    dataVal = (cvr.hasLayerIndex())
                            ? data.getValueDbl(iDay, cvr.getLayerIndex())
                            : data.getLayeredSumDbl(iDay);

                    // get count of grid cells w/ this cover and divide dataval by
                    // this value to get the average per grid cell
                    double coverCellCount = gS.getCoverCellCount(uniqueId);
                    // The cover total is spread over the cells holding that cover; for example
                    // 12.0 over 4 cells gives 3.0, and a zero count gives 0 instead of a division.
                    dataVal = (coverCellCount > 0) ? (dataVal / coverCellCount) : 0;
                }
                resultsData.get(cvr).add(dataVal);

            } else if (cvr.getResultSource() == CalibratorVelmaResult.ResultSource.COVER_WATERSHED_AVERAGE
                    && cvr.hasCoverId()) {
                double dataVal = Double.NaN;
                int uniqueId = cvr.getCoverId();
                CoverSpecies cover = gS.getCover(uniqueId);
                if (cover != null) {
                    int iDay = resultsClock.getZeroBasedDayOfYear();
                    TemporalData data = cover.getDailyData(cvr.getVelmaResultKeyName());
                    dataVal = (cvr.hasLayerIndex())
                            ? data.getValueDbl(iDay, cvr.getLayerIndex())
                            : data.getLayeredSumDbl(iDay);

                    // we can compute sums only for covers referenced in inputs
                    double cellCount = (gS.isCoverReferenced(uniqueId)) ? gS.getSidCount() : 0;
                    dataVal = (cellCount > 0) ? (dataVal / cellCount) : 0;

                }
                resultsData.get(cvr).add(dataVal);
            }
        }

        // if latch is closed, put a row in the date index
        if (cvrLatched != null) {
            // The key is built from year and one-based day of year; if a later step yields the
            // same key, HashMap.put replaces the entry, so lookups get the latest step's index.
            resultsCalendar.put(ObservedDataSource.createKey(resultsClock.getYear(), resultsClock.getDayOfYear()),
                    resultsData.get(cvrLatched).size() - 1);
        }

        // increment the clock and reset for the next loop
        resultsClock.incrementDay();
        if (resultsClock.isAtLoopStart()) {
            resultsClock.resetCalendar();
        }
    }

    /**
     * Also used by the no-argument constructor; discards all keys, values and the clock.
     */
    public void resetToUninitializedState() {
        resultsData = new HashMap<>();
        resultsCalendar = new HashMap<>();
        resultsClock = null;
        cellSize = -1;
    }

    public int getStartYear() {
        // The year getters, loop count and step count all return -1 until initForSimulation has
        // set resultsClock.
        return (resultsClock == null) ? -1 : resultsClock.getStartYear();
    }

    public int getEndYear() {
        return (resultsClock == null) ? -1 : resultsClock.getEndYear();
    }

    public int getNumberOfLoops() {
        return (resultsClock == null) ? -1 : resultsClock.getNumberOfLoops();
    }

    public int getTotalNumberOfSteps() {
        return (resultsClock == null) ? -1 : resultsClock.getTotalDayCount();
    }

    public int getLastCompletedStep() {
        // This is the results clock's current step, which updateResults advances once after each
        // recorded day.
        return (resultsClock == null) ? -1 : resultsClock.getStep();
    }

    public boolean isAllLoopsDone() {
        return (resultsClock == null)
                ? false
                : resultsClock.isAllLoopsDone();
    }

    public double getCellSize() {
        return cellSize;
    }

    public double getCellArea() {
        // A cell size of 30.0 gives an area of 900.0; an unset size of -1 gives -1.0 rather than
        // 1.0.
        return (cellSize < 0) ? -1.0 : cellSize * cellSize;
    }

    public boolean hasResultsData(CalibratorVelmaResult cvr) {
        return resultsData.containsKey(cvr);
    }

    /**
     * Returns the stored list itself, so changes by the caller change the collected data; null for
     * an unknown key, and also for a known key before initForSimulation.
     */
    public List<Double> getResultsData(CalibratorVelmaResult cvr) {
        if (resultsData.containsKey(cvr)) {
            return resultsData.get(cvr);
        } else {
            return null;
        }
    }

    public List<CalibratorVelmaResult> getAvailableResultsKeys() {
        return getAvailableResultsKeys(null);
    }

    /**
     * A null name returns every key; otherwise only keys whose observedKeyText matches exactly,
     * each as a new CalibratorVelmaResult.
     */
    public List<CalibratorVelmaResult> getAvailableResultsKeys(String targetObservedKeyName) {
        List<CalibratorVelmaResult> cvrKeys =  new ArrayList<>();
        for (CalibratorVelmaResult cvr : resultsData.keySet()) {
            if (targetObservedKeyName != null && ! cvr.observedKeyText.equals(targetObservedKeyName))
                continue;
            cvrKeys.add(new CalibratorVelmaResult(cvr));
        }
        return cvrKeys;
    }

    public List<String> getAvailableObservedKeyNames() {
        // The set drops repeated names; the returned order is not fixed.
        Set<String> cvrKeys =  new HashSet<>();
        for (CalibratorVelmaResult cvr : resultsData.keySet()) {
            cvrKeys.add(cvr.getObservedKeyName());
        }
        return new ArrayList<>(cvrKeys);
    }

    /**
     * True when the date was recorded and any key carries the name; the length of that key's list
     * is not checked.
     */
    public boolean hasDataValue(String observedKeyName, int year, int jday) {
        boolean hasData = false;
        int dateKey = ObservedDataSource.createKey(year, jday);
        if (this.resultsCalendar.containsKey(dateKey)) {
            CalibratorVelmaResult cvr;
            for (Iterator iterator = resultsData.keySet().iterator(); iterator.hasNext();) {
                cvr = (CalibratorVelmaResult) iterator.next();
                if (cvr.getObservedKeyName().equals(observedKeyName)) {
                    hasData = true;
                    break;
                }
            }
        }
        return hasData;
    }

    /**
     * Returns NaN when the date or the name is absent; when several keys share the name, the first
     * one in iteration order supplies the value.
     */
    public double getDataValue (String observedKeyName, int year, int jday) {
        double dVal = Double.NaN;
        int dateKey = ObservedDataSource.createKey(year, jday);
        if (this.resultsCalendar.containsKey(dateKey)) {
            CalibratorVelmaResult cvr;
            for (Iterator iterator = resultsData.keySet().iterator(); iterator.hasNext();) {
                cvr = (CalibratorVelmaResult) iterator.next();
                if (cvr.getObservedKeyName().equals(observedKeyName)) {
                    int dateIndex = this.resultsCalendar.get(dateKey);
                    dVal = this.resultsData.get(cvr).get(dateIndex);
                    break;
                }
            }
        }

        return dVal;
    }

    /**
     * Layers are shown one-based, so a TEMPORAL key with layer index 0 gives "TEMPORAL name
     * Layer=1"; a cell appears only for a direct cell index, not for x and y indexes.
     */
    public static String getColumnHeaderText (CalibratorVelmaResult cvr) {
        String sep = " ";
        StringBuilder sb = new StringBuilder();
        sb.append(cvr.getResultSource().toString());
        sb.append(new StringBuilder(sep).append(cvr.getVelmaResultKeyName()).toString());
        if (cvr.hasLayerIndex())
            sb.append(new StringBuilder(sep).append("Layer=").append(cvr.getLayerIndex() + 1).toString());
        if (cvr.hasCellIndex())
            sb.append(new StringBuilder(sep).append("Cell=").append(cvr.getCellIndex()).toString());
        return sb.toString();
    }

    /**
     * Output is a summary header, its value row, a column header row, then one row per list
     * position; header and data rows iterate the same unchanged map, so columns stay aligned.
     */
    public List<String> getResultsAsCsvTable() {
        List<String> rows = new ArrayList<>();

        // add header row - loop/day info
        StringBuilder sb = new StringBuilder();
        sb.append("NUMBER OF LOOPS");
        sb.append(",START YEAR");
        sb.append(",END YEAR");
        sb.append(",NUMBER OF STEPS");
        sb.append(",LAST STEP COMPLETED");
        rows.add(sb.toString());

        // loop/day info detail
        sb = new StringBuilder();
        sb.append(this.getNumberOfLoops());
        sb.append(new StringBuilder(",").append(this.getStartYear()).toString());
        sb.append(new StringBuilder(",").append(this.getEndYear()).toString());
        sb.append(new StringBuilder(",").append(this.getTotalNumberOfSteps()).toString());
        sb.append(new StringBuilder(",").append(this.getLastCompletedStep()).toString());
        rows.add(sb.toString());

        // header row for tabular results data columns
        sb = new StringBuilder();
        // The longest column sets the row count; shorter columns are padded with empty fields
        // below.
        int maxRows = 0;
        boolean firstCol = true;
        for (CalibratorVelmaResult cvr : resultsData.keySet()) {
            if (!firstCol) {
                sb.append(",");
            }
            int colRows = resultsData.get(cvr).size();
            if (maxRows < colRows) {
                maxRows = colRows;
            }
            sb.append(getColumnHeaderText(cvr));
            firstCol = false;
        }
        rows.add(sb.toString());

        // now the data lines
        for (int iRow = 0; iRow < maxRows; iRow++) {
            sb = new StringBuilder();
            firstCol = true;
            for (CalibratorVelmaResult cvr : resultsData.keySet()) {

                if (!firstCol) {
                    sb.append(",");
                }
                int colRows = resultsData.get(cvr).size();
                String colText = (iRow < colRows)
                        ? String.valueOf(resultsData.get(cvr).get(iRow))
                        : "";

                sb.append(colText);
                firstCol = false;
            }

            rows.add(sb.toString());
        }
        return rows;
    }

}
