/*
 * Builds daily per-cell air temperature, rain, snow, snow melt and snow depth by inverse-distance
 * weighting of several point weather stations. After initialize sets the calibration fields,
 * initializeForRun reads the station CSV, checks and loads each station's driver file into time
 * series, and builds one weighter per sid cell. Once per step, updateForSimulationStepStart blends
 * temperature and precipitation for each weighted cell, sends all precipitation to either rain or
 * snow, and carries snow depth forward in a pool. The getters then read those pools, apart from
 * air temperature for a step other than the current one.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.MultipleLocationWeatherModel.WeatherLocationRecord;
import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Station values are blended per cell with weights 1/d^p, where d is the distance from the cell to
 * the station and p is distanceExponent; a cell that holds a station copies that station exactly.
 */
public class MultipleWeightedLocationWeatherModel extends BaseWeatherModel
{
    /**
     * Filled once by the static block; initializeForRun creates one spatial pool for each entry,
     * in this order.
     */
    protected static List<IWeatherModel.SpatialPool> weatherPoolKeys;

    /**
     * Resolved through gS.getInputFullName and parsed by
     * MultipleLocationWeatherModel.loadWeatherLocationsData; the empty default only works if a
     * property sets it.
     */
    @Description({"The name of the comma-separated-values (.csv) file containing coordinates and driver-file names",
            "for each weather driver that this Multiple-Location Weather Model will use.",
            "Unless the filename is a fully-specified path + name, it is assumed to reside in the directory",
            "specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters.",
            "The row format for each line of the weather locations data file must be:",
            "x-coordinate,y-coordinate,uniqueName,driverDataFileName"})
    @Calibration
    protected String weatherLocationsDataFileName = "";

    /**
     * With 2.0, a station 3 cells away weighs 1/9 and one 1 cell away weighs 1, so nearer stations
     * dominate quickly; larger values sharpen this.
     */
    @Description({"The exponent applied to the linear distance value between a cell and a given weather station value.",
            "The default value is 2.0"})
    @InitializationDefault("2.0")
    @Calibration
    protected double distanceExponent = 2;

    // Snow model snow formation temperature: if temperature > Tsn, rain, else snow
    @Description("Snow model snow formation temperature: if temperature > Tsn, rain, else snow.")
    @InitializationDefault("-1.0")
    @Calibration
    protected float snowFormationTemperature = -1.0f;

    // Snow model melt temperature: if temperature > Tmlt, snow melts
    @Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
    @InitializationDefault("2.0")
    @Calibration
    protected float snowMeltTemperature = 2.0f;

    // Snow model melt rate, in mm of water per degree C above the melt temperature
    @Description("Snow model melt rate in mm of water per degree C above snow melt temperature.")
    @InitializationDefault("5.0")
    @Calibration
    protected float snowMeltRate = 5.0f;

    // Snow model rain-on-snow effect on snow melt (unitless)
    @Description("Snow model rain-on-snow effect on snow melt (unitless).")
    @InitializationDefault("0.5")
    @Calibration
    protected float rainOnSnowEffect = 0.5f;

    /**
     * Null until initializeForRun, so every getter and updateForSimulationStepStart needs that
     * call first.
     */
    protected SpatialPoolManager poolManager;
    protected GlobalState gS;

    /**
     * Copied from GlobalState in initializeForRun; -1 until then.
     */
    protected int gridCols = -1;
    protected int gridRows = -1;

    static
    {
        weatherPoolKeys = new ArrayList<IWeatherModel.SpatialPool>();
        weatherPoolKeys.add(IWeatherModel.SpatialPool.AIR_TEMPERATURE);
        weatherPoolKeys.add(IWeatherModel.SpatialPool.RAIN);
        weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW);
        weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_MELT);
        weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_DEPTH);
    }

    /**
     * Station drivers in CSV row order; each weighter keeps its own copy of this list.
     */
    protected List<WeatherLocationDriverData> weatherDrivers;
    /**
     * Keyed by grid cell index, holding only the cells listed as sids; other cells have no entry.
     */
    protected Map<Integer, WeatherWeighterDriverData> weatherWeighters;

    public MultipleWeightedLocationWeatherModel()
    {
        weatherDrivers = null;
        weatherWeighters = null;
        poolManager = null;
        gS = null;
    }

    /**
     * Initializes the calibration parameters of this model from the given properties.
     */
    public boolean initialize(Properties weatherProps)
    {
        // Any failure while assigning the calibration fields is logged and reported as false
        // instead of being thrown.
        boolean okInit = true;
        try
        {
            // Fills the @Calibration fields from the properties, with @InitializationDefault
            // values as the defaults.
            Utils.initializeObjectProperties(this,
                    Calibration.class,
                    InitializationDefault.class,
                    weatherProps);
        }
        catch (Exception e)
        {
            okInit = false;
            GlobalState.anonLogger.severe("Weather Initialization FAILED");
            GlobalState.anonLogger.severe("Please check the status of file.");
            GlobalState.anonLogger.severe("Exception was:");
            GlobalState.anonLogger.severe(e.getMessage());
        }
        return okInit;
    }

    @Override
    public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
    {
        // The properties key joins the weather-model group key with subKeyText, so several weather
        // setups can live in one configuration.
        String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
        Properties weatherProps = simConfig.getProperties(propsKeyText);
        return initialize(weatherProps);
    }

    @Override
    public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception
    {
        // Grid size and GlobalState are captured here; the weighter constructors and cell-index
        // checks below depend on them.
        gS = simEngine.getGlobalState();
        gridCols = gS.getColCount();
        gridRows = gS.getRowCount();

        // Make and initializePool(s)
        poolManager = new SpatialPoolManager(gridCols, gridRows, gS.getLayerCount());
        for (IWeatherModel.SpatialPool poolInfo: weatherPoolKeys) {
            poolManager.createSpatialDataPool(
                    poolInfo.getKeyText(),
                    poolInfo.isLayered(),
                    poolInfo.getColumnText(),
                    poolInfo.getUnitsText(),
                    poolInfo.getAvailabilityContext());
        }

        // ProcessWeatherData files
        List<WeatherLocationRecord> weatherLocations = loadWeatherLocationsData(gS);
        weatherDrivers = new ArrayList<WeatherLocationDriverData>(weatherLocations.size());
        // The empty loop leaves locationUniqueId one past uniqueId, or at 1 when uniqueId is below
        // 1; it falls below 1 only if the increment overflows, which the check inside the next
        // loop turns into an exception.
        int locationUniqueId;
        for (locationUniqueId = 1;
             locationUniqueId <= uniqueId && locationUniqueId > 0;
             ++ locationUniqueId) {}
        // Cell indices already taken, so two stations cannot share a grid cell.
        Set<Integer> registeredLocations = new HashSet<Integer>(weatherLocations.size());
        for (WeatherLocationRecord weatherLocation: weatherLocations)
        {
            if (locationUniqueId < 1)
            {
                String exMsg = "Cannot allocate a uniqueId for weather location.";
                throw new RuntimeException(exMsg);
            }
            // A coordinate pair outside the grid gives -1, which is rejected just below.
            int iWeather = GridUtils.getCellIndex(weatherLocation.xLocation, weatherLocation.yLocation, gridCols, gridRows);
            // The driver path is resolved before the checks so each error message can name the
            // file.
            File driverFile = new File(gS.getInputFullName(weatherLocation.driverFileName));
            if (iWeather == -1)
            {
                String exMsg = String.format("Invalid Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
                        iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
                throw new RuntimeException(exMsg);
            }
            if (registeredLocations.contains(iWeather))
            {
                String exMsg = String.format("Duplicate Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
                        iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
                throw new RuntimeException(exMsg);
            }
            // findDriverByUniqueName only scans stations added so far, so a repeated name is
            // caught at its second row.
            if (findDriverByUniqueName(weatherLocation.uniqueName) != null)
            {
                String exMsg = String.format("Duplicate uniqueName=\"%1$s\" in file=\"%2$s\"", weatherLocation.uniqueName, driverFile.getPath());
                throw new RuntimeException(exMsg);
            }
            if (!driverFile.exists() || !driverFile.isFile())
            {
                String exMsg = String.format("Invalid or Missing file=\"%2$s\"", weatherLocation.uniqueName, driverFile.getPath());
                throw new RuntimeException(exMsg);
            }
            WeatherLocationDriverData weatherDriver = new WeatherLocationDriverData(weatherLocation.uniqueName,
                    weatherLocation.xLocation, weatherLocation.yLocation);

            // Load the data from the file
            weatherDriver.initializeForRun(gS, driverFile);
            registeredLocations.add(iWeather);
            weatherDrivers.add(weatherDriver);
        }
        // An empty station file is rejected, because a weighter with no stations would divide by a
        // zero weight sum.
        if (weatherDrivers.size() < 1)
        {
            String exMsg = "No WeatherLocationDriverData available.";
            throw new RuntimeException(exMsg);
        }
        // Make a map of weatherWeighters, one per cell
        weatherWeighters = new HashMap<Integer, WeatherWeighterDriverData>(gS.getCellCount());
        // Only sid cells get a weighter; getAirTemperature returns NaN for other cells on a step
        // other than the current one.
        for (int iSid = 0; iSid < gS.getSidCount(); ++ iSid) {
            int iCell = gS.getSidAt(iSid);
            weatherWeighters.put(iCell, new WeatherWeighterDriverData(iCell, distanceExponent, weatherDrivers, gS));
        }
    }

    @Override
    public void updateForSimulationStepStart(ISimulatorClock clock)
    {
        // The five pool handles are looked up once per step rather than once per cell.
        SpatialData airtPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText());
        SpatialData rainPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.RAIN.getKeyText());
        SpatialData snowPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW.getKeyText());
        SpatialData snowMeltPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText());
        SpatialData snowDepthPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText());

        // Each cell is updated only from its own pool values, so the HashMap's iteration order
        // does not change the results.
        for (WeatherWeighterDriverData weatherWeighter: weatherWeighters.values()) {
            int iCell = weatherWeighter.getCellIndex();

            double airT = weatherWeighter.getAirTemperature(clock);
            airtPool.setValue(iCell, 0, airT);

            // Determine snow vs. rain and re-package rain
            double precipitation = weatherWeighter.getRain(clock);
            double rainAmount = 0;
            double snowAmount = 0;
            if (isSnowing(airT, snowFormationTemperature)) {
                snowAmount = precipitation;
            } else {
                rainAmount = precipitation;
            }
            rainPool.setValue(iCell, 0, rainAmount);
            snowPool.setValue(iCell, 0, snowAmount);

            // Update snow accounting
            double newSnowDepth = snowDepthPool.getValueDbl(iCell, 0) + snowAmount;
            // rainAmount is passed so rainOnSnowEffect can add melt; it is zero whenever this
            // step's precipitation fell as snow.
            double newSnowMelt = computeSnowMelt(airT, snowMeltTemperature, snowMeltRate, rainOnSnowEffect, rainAmount);
            // Melt is capped at the snow on hand: with depth 10 plus 0 new snow and a computed
            // melt of 15, melt becomes 10 and depth 0.
            if (newSnowMelt > newSnowDepth) {
                newSnowMelt = newSnowDepth;
            }
            newSnowDepth -= newSnowMelt;
            snowDepthPool.setValue(iCell, 0, newSnowDepth);
            snowMeltPool.setValue(iCell, 0, newSnowMelt);
        }
    }

    @Override
    public float getAirTemperature(int iCell, ISimulatorClock clock)
    {
        // Steps other than the current one are computed directly from the weighted drivers
        if (clock.getStep() != gS.getClock().getStep()) {
            WeatherWeighterDriverData weighter = weatherWeighters.get(iCell);
            return weighter == null
                    ? Float.NaN
                    : (float) weighter.getAirTemperature(clock);
        } else {
            return poolManager.getValueAt(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText(), iCell, 0);
        }
    }

    @Override
    public float getRain(int iCell, ISimulatorClock clock)
    {
        // The clock is not consulted; this is the rain left after snow was split off in the last
        // updateForSimulationStepStart.
        return poolManager.getValueAt(IWeatherModel.SpatialPool.RAIN.getKeyText(), iCell, 0);
    }

    @Override
    public float getSnow(int iCell, ISimulatorClock clock)
    {
        // As with getRain, the value is whatever the latest step wrote, whatever the clock says.
        return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW.getKeyText(), iCell, 0);
    }

    @Override
    public float getSnowDepth(int iCell, ISimulatorClock clock)
    {
        // Snow depth after this step's snowfall and melt.
        return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText(), iCell, 0);
    }

    @Override
    public float getSnowMelt(int iCell, ISimulatorClock clock)
    {
        // Melt already capped at the available snow depth.
        return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText(), iCell, 0);
    }

    /**
     * Loads the weather locations data file named by weatherLocationsDataFileName.
     *
     * @throws Exception Throws exception.
     */
    protected List<WeatherLocationRecord> loadWeatherLocationsData(GlobalState gS) throws Exception
    {
        // Relative names are resolved through gS.getInputFullName; the opened stream is handed to
        // the shared CSV parser.
        File weatherLocationsDataFile = new File(gS.getInputFullName(weatherLocationsDataFileName));
        FileInputStream infsData = new FileInputStream(weatherLocationsDataFile);
        return MultipleLocationWeatherModel.loadWeatherLocationsData(infsData);
    }

    /**
     * Linear scan returning the first driver whose name matches, or null; Objects.equals lets a
     * null name match a null name.
     */
    protected WeatherLocationDriverData findDriverByUniqueName(String uniqueName)
    {
        WeatherLocationDriverData foundDriver = null;
        for (WeatherLocationDriverData weatherDriver: weatherDrivers) {
            if (Objects.equals(weatherDriver.getUniqueName(), uniqueName)) {
                foundDriver = weatherDriver;
                break;
            }
        }
        return foundDriver;
    }

    /**
     * One station: its grid position, its unique name, and two single-column series, air
     * temperature and rain, filled from its driver file.
     */
    protected static class WeatherLocationDriverData
    {
        private String uniqueName;
        private int xLocation;
        private int yLocation;
        private TemporalData airtDriver = null;
        private TemporalData rainDriver = null;
        /**
         * Step count and number of data rows to skip, copied from GlobalState in initializeForRun;
         * the file loader depends on both.
         */
        private int oStep = 0;
        private int startDayOffSet = 0;

        public WeatherLocationDriverData(String uniqueName, int xLocation, int yLocation)
        {
            this.uniqueName = uniqueName;
            this.xLocation = xLocation;
            this.yLocation = yLocation;
        }

        /**
         * Must run before getAirTemperature or getRain, because both series stay null until here.
         */
        public void initializeForRun(GlobalState gS, File driverDataFile) throws Exception
        {
            oStep = gS.getOstep();
            startDayOffSet = gS.getStartDayOffset();

            // Allocate the driver TemporlData instances:
            GlobalState.Driver driverVal;
            driverVal = GlobalState.Driver.AIR_TEMPERATURE;
            // Both series are sized from oStep with one column, so at most oStep rows of the file
            // are kept.
            airtDriver = new TemporalData(
                    oStep, 1,
                    driverVal.getKeyText(),
                    driverVal.getColumnText(),
                    driverVal.getUnitsText(),
                    driverVal.getValueContext(),
                    driverVal.getAvailabilityContext(),
                    GlobalState.anonLogger);

            driverVal = GlobalState.Driver.RAIN;
            rainDriver = new TemporalData(
                    oStep, 1,
                    driverVal.getKeyText(),
                    driverVal.getColumnText(),
                    driverVal.getUnitsText(),
                    driverVal.getValueContext(),
                    driverVal.getAvailabilityContext(),
                    GlobalState.anonLogger);

            // Then start loading up data:
            initializeWeatherDriversFromFile(driverDataFile.getPath());
        }

        public String getUniqueName() { return uniqueName; }
        public int getXlocation() { return xLocation; }
        public int getYlocation() { return yLocation; }

        /**
         * Get the measured air temperature at the clock's loop step.
         */
        public float getAirTemperature(ISimulatorClock clock) {
            // The loop step indexes the stored rows directly: loop step 0 is the first row at or
            // after the start-day offset.
            int iNow = clock.getLoopStep();
            return airtDriver.getValueFlt(iNow, 0);
        }

        /**
         * Gets the measured rain at the clock's loop step.
         */
        public float getRain(ISimulatorClock clock) {
            int iNow = clock.getLoopStep();
            return rainDriver.getValueFlt(iNow, 0);
        }

        /**
         * Copies the weather driver data file into the local storage matrix.
         *
         * @param weatherDriverFileFullName Full name of the weather driver data file.
         * @throws Exception
         */
        protected void initializeWeatherDriversFromFile(String weatherDriverFileFullName) throws Exception {
            // The stream is closed by the overload's finally block, which closes the reader
            // wrapping it.
            FileInputStream ifsDriver = new FileInputStream(weatherDriverFileFullName);
            initializeWeatherDriversFromFile(ifsDriver);
        }

        /**
         * Copies a weather driver data stream into the local storage matrix.
         * Leading non-numeric lines are treated as headers; only rows from the start-day offset
         * onward are stored, up to the step count.
         *
         * @throws Exception
         */
        protected void initializeWeatherDriversFromFile(InputStream insDriver) throws Exception {
            BufferedReader rdrDriver = null;
            String driverLine = null;
            int headerOffset = 0;
            int iLine = 0;
            int iDay = 0;

            try {
                rdrDriver = new BufferedReader(new InputStreamReader(insDriver));
                while ((driverLine = rdrDriver.readLine()) != null) {
                    // The header line does not increment iLine, so every leading line not starting
                    // with a digit is skipped, and startDayOffSet counts data rows only.
                    if ((iLine == 0) && !driverLine.matches("^[0-9].*")) {
                        // Assumed to be a header column label line.
                        headerOffset = 1;
                        continue;
                    } else if ((iLine < startDayOffSet) || (iDay >= oStep)) {
                        ; // Outside the simulation range: skipped.
                    } else {
                        // Expected columns: year, month-day, rain, air temperature; a row with
                        // fewer than four fields or a non-numeric field throws, and the catch logs
                        // and rethrows it.
                        String[] driverTokens = driverLine.trim().split(",");
                        int yrObs = Integer.parseInt(driverTokens[0].trim());
                        int moDayObs = Integer.parseInt(driverTokens[1].trim());
                        float rainVal = Float.parseFloat(driverTokens[2].trim());
                        float airT = Float.parseFloat(driverTokens[3].trim());
                        airtDriver.setValue(iDay, 0, airT);
                        rainDriver.setValue(iDay, 0, rainVal);
                        iDay ++;
                    }
                    iLine ++;
                }
            }
            catch (Exception ex) {
                StringBuilder sb;
                sb = new StringBuilder("FATAL: MultipleLocationPooledWeatherModel.WeatherLocationDriverData: ");
                sb.append(new StringBuilder(" startDayOffset=").append(startDayOffSet).toString());
                // Adding headerOffset makes the logged count include the header line.
                sb.append(new StringBuilder(" Last iLine=").append(iLine + headerOffset).toString());
                sb.append(new StringBuilder(" Last iDay=").append(iDay).toString());
                sb.append(new StringBuilder(" Exception: ").append(ex.toString()).toString());
                GlobalState.anonLogger.severe(sb.toString());
                throw ex;
            } finally {
                // Runs on success and on failure, so the driver file is closed either way.
                if (rdrDriver != null) {
                    rdrDriver.close();
                }
            }
        }
    }

    /**
     * Inverse-distance weights from one cell to every station, computed once in the constructor
     * and reused at every step.
     */
    protected static class WeatherWeighterDriverData
    {
        private int iCell = -1;
        private List<WeatherLocationDriverData> weatherDrivers = null;
        /**
         * Each station's distance raised to the exponent, kept in the same order as weatherDrivers
         * so index i pairs a station with its weight.
         */
        private List<Double> powDistances = null;
        /**
         * Set when the cell holds a station; then the lists are null and only this station is
         * read.
         */
        private WeatherLocationDriverData soleDriver = null;
        private double sumInversePowDistances = 0.0;

        public WeatherWeighterDriverData(int iCell, double distanceExponent, List<WeatherLocationDriverData> weatherDrivers, GlobalState gS)
        {
            // A private copy, so later changes to the caller's list leave this weighter unchanged.
            this.weatherDrivers = new ArrayList<WeatherLocationDriverData>(weatherDrivers);
            powDistances = new ArrayList<Double>(this.weatherDrivers.size());
            int gridCols = gS.getColCount();
            int gridRows = gS.getRowCount();
            this.iCell = iCell;
            // Cell position in grid units, with DEM elevation as the third coordinate, so the
            // distances include height difference.
            double xCell = GridUtils.getColIndex(iCell, gridCols, gridRows);
            double yCell = GridUtils.getRowIndex(iCell, gridCols, gridRows);
            double zCell = gS.getDemAt(iCell);
            sumInversePowDistances = 0.0;
            for (int i = 0; i < this.weatherDrivers.size(); ++ i)
            {
                WeatherLocationDriverData weatherDriver = this.weatherDrivers.get(i);
                double xWeather = weatherDriver.getXlocation();
                double yWeather = weatherDriver.getYlocation();
                int iWeather = GridUtils.getCellIndex((int) xWeather, (int) yWeather, gridCols, gridRows);
                // A station in this cell would give distance 0 and an infinite weight, so that
                // station is used alone instead.
                if (iCell == iWeather)
                {
                    // The cell holds a weather location: use that driver alone
                    soleDriver = weatherDriver;
                    this.weatherDrivers = null;
                    powDistances = null;
                    return;
                }
                else
                {
                    double zWeather = gS.getDemAt(iWeather);
                    double distance = GridUtils.getLinearDistance(xCell, yCell, zCell, xWeather, yWeather, zWeather);
                    // Example with exponent 2: distances 1 and 2 give 1 and 4, and the inverse sum
                    // is 1 + 0.25 = 1.25.
                    double powDistance = Math.pow(distance, distanceExponent);
                    powDistances.add(powDistance);
                    sumInversePowDistances += (1 / powDistance);
                }
            }
            soleDriver = null;
        }

        public int getCellIndex() { return iCell; }

        public boolean isSoleDriverMode()
        {
            if (soleDriver != null) { return true; }
            return false;
        }

        /**
         * Weighted mean: stations at distances 1 and 2 reading 10 and 20 give (10/1 + 20/4) / 1.25
         * = 12.
         */
        public double getAirTemperature(ISimulatorClock clock)
        {
            if (isSoleDriverMode()) { return soleDriver.getAirTemperature(clock); }
            double sumAirTElements = 0.0;
            for (int i = 0; i < weatherDrivers.size(); ++ i)
            {
                double rawAirT = weatherDrivers.get(i).getAirTemperature(clock);
                sumAirTElements += (rawAirT / powDistances.get(i));
            }
            return sumAirTElements / sumInversePowDistances;
        }

        /**
         * Rain uses the same weights as air temperature.
         */
        public double getRain(ISimulatorClock clock)
        {
            if (isSoleDriverMode()) { return soleDriver.getRain(clock); }
            double sumRainElements = 0.0;
            for (int i = 0; i < weatherDrivers.size(); ++ i)
            {
                double rawRain = weatherDrivers.get(i).getRain(clock);
                sumRainElements += (rawRain / powDistances.get(i));
            }
            return sumRainElements / sumInversePowDistances;
        }
    }
}
