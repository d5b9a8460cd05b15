package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SimulationDataFltLineLoader;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Spatial implementation of an IWeatherModel.
 * <p>
 * In this implementation, driver data for precipitation (rain/snow) and air
 * temperature, recorded at a primary cell, are spatially interpolated using
 * per-month expected-value models.
 * <p>
 * This paradigm differs from the more typical lapse rate approach by adding factors
 * for drainage area (flow accumulation) and heat load (heat index).
 * <p>
 * Coefficients for the model are provided as comma-separated value (.csv) text files
 * with a header line and an integer month index in the first column.
 * <p>
 * Other, constant-in-time, spatial data (e.g. elevation) are obtained from the
 * <code>GlobalState</code> object.
 */
public class SpatialWeatherModel extends BaseWeatherModel
{
	/**
	 * Header text of the month column within the coefficients *.csv data files.
	 */
	private static final String COEFFS_TABLE_MONTH_NAME = "month";
	
	/**
	 * Enumeration identifying the coefficients used in air temperature computations.
	 * <p>
	 * Column headers in the coefficients *.csv files are matched to these constants by name (case-insensitive).
	 */
	public enum AirTemperatureCoefficient {
		/**
		 * X is the elevation threshold that selects between the B-E and G-J coefficient sets.
		 * Header names must match these constant names, ignoring case.
		 */
		B, C, D, E, G, H, I, J, X;
	}

	/**
	 * Enumeration identifying the coefficients used in rain/snow computations.
	 * <p>
	 * Column headers in the coefficients *.csv files are matched to these constants by name (case-insensitive).
	 */
	public enum RainCoefficient {
		/**
		 * A is the constant term of the expected-rain formula. Header names must match these
		 * constant names, ignoring case.
		 */
		A, B, C, D, E;
	}

	
	/**
	 * The platform line separator is used as the row terminator in the table text output.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * List of driver keys used by this model.
	 */
	protected static List<GlobalState.Driver> weatherDriverKeys = new ArrayList<GlobalState.Driver>();
	
	/**
	 * List of spatial data pools used by this model.
	 */
	protected static List<IWeatherModel.SpatialPool> weatherPoolKeys = null;
	
	// This static initialization must be after weatherPoolKeys = null
	static {
		// List of drivers used by this model
		weatherDriverKeys.add(GlobalState.Driver.AIR_TEMPERATURE);
		// initializeForRun creates one driver series per key, and the file loader looks up both of
		// these keys.
		weatherDriverKeys.add(GlobalState.Driver.RAIN);

		// List of pooled data used by this model
		weatherPoolKeys = new ArrayList<IWeatherModel.SpatialPool>();
		// Every pool in this list is created in initializeForRun, and heat index must be among
		// them for the map to load.
		weatherPoolKeys.add(IWeatherModel.SpatialPool.HEAT_INDEX);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.AIR_TEMPERATURE);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.RAIN);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_MELT);
		weatherPoolKeys.add(IWeatherModel.SpatialPool.SNOW_DEPTH);
	}

	// Parameter: rainDriverDataFileName ---------------------
	@Description({"Specifies the model's precipitation (rain/snow) driver data.",
		"The parameter value may be a full, or partial path + file name, or only a file name.",
		"If a partial path, or a only a file name is provided, the file location is assumed",
		"relative to the inputDataLocationRootName/inputDataLocationDirName parameters.",
		"File Format:",
		"One precipitation value (in mm) per line in file.",
		"One file line per simulation day for every day in [forcing_start, forcing_end] year range.",
		"Each line may contain either the precipication value alone, or comma-separated values",
		"for the Year,JulianDay,PrecipitationValue -- although the year and jday are ignored."
	})
	@Calibration
	public String rainDriverDataFileName = "";

	// Parameter: airTemperatureDriverDataFileName ---------------------
	@Description({"Specifies the model's air temperature driver data.",
		"The parameter value may be a full, or partial path + file name, or only a file name.",
		"If a partial path, or a only a file name is provided, the file location is assumed",
		"relative to the inputDataLocationRootName/inputDataLocationDirName parameters.",
		"File Format:",
		"One air temperature value (in degrees C) per line in file.",
		"One file line per simulation day for every day in [forcing_start, forcing_end] year range.",
		"Each line may contain either the air temperature value alone, or comma-separated values",
		"for the Year,JulianDay,AirTemperatureValue -- although the year and jday are ignored."
	})
	@Calibration
	public String airTemperatureDriverDataFileName = "";

	// Parameter: snowFormationTemperature ---------------------
	@Description("Snow model snow formation temperature: if temperature > Tsn, precip is rain, else it's snow.")
	@InitializationDefault("-1.0")
	@Calibration
	protected float snowFormationTemperature = -1.0f;

	// Parameter: snowMeltTemperature ---------------------
	@Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
	@InitializationDefault("2.0")
	@Calibration
	protected float snowMeltTemperature = 2.0f;

	// Parameter: snowMeltRate ---------------------
	@Description("Snow model melt rate in mm of water per degree C above snow melt temperature.")
	@InitializationDefault("5.0")
	@Calibration
	protected float snowMeltRate = 5.0f;
	
	// Parameter: rainOnSnowEffect ---------------------
	@Description("Snow model rain-on-snow effect on snow melt (unitless).")
	@InitializationDefault("0.5")
	@Calibration
	protected float rainOnSnowEffect = 0.5f;
	
	// Parameter: initialSnowDepthFileName ---------------------
	@Description({"The name of an (optional) ASCII Grid (\".asc\") file containing cell-specific snow depth (mm) amounts.",
		"The name specified may be fully-qualified path + file name, partially-qualified file name, or file name.",
		"Fully-qualified names are used as-provided, all others are assumed relative to the input location specified",
		"by the simulation's inputDataLocationRootName/inputDataLocationDirName parameters.",
		"Leave this parameter blank (the default) if you do not want snow depth initialization to occur.",
		"It is an error to provide an .asc file with different dimensions than simulation's DEM grid.",
		"It is an error to provide the name of an file that does not exist or is not accessible."
	})
	@Calibration
	protected String initialSnowDepthFileName = "";
	
	
	// Parameter: xPrimeCell ---------------------
	@Description("X-coordinate of the primary driver data cell.  I.e. the cell where air temperature and rain daily drivers were recorded.")
	@Calibration
	protected int xPrimeCell;

	// Parameter: yPrimeCell ---------------------
	@Description("Y-coordinate of the primary driver data cell.  I.e. the cell where air temperature and rain daily drivers were recorded.")
	@Calibration
	protected int yPrimeCell;

	// Parameter: airTemperatureCoefficientsDataFileName ---------------------
	@Description({
		"Specifies the comma-separated (.csv) file containing air temperature coefficient values.",
		"The values in this file form the per-month coefficients applied to the air temperature",
		"model equations and driver data.",
		"The name specified may be fully-qualified path + file name, partially-qualified file name, or file name.",
		"Fully-qualified names are used as-provided, all others are assumed relative to the input location specified",
		"by the simulation's inputDataLocationRootName/inputDataLocationDirName parameters.",
		"File Format:",
		"Comma-separated data values, an initial header line, and an integer month index in the first column.",
		"Excluding the header line, twelve lines of data (one per month), ten columns per row, for the values:",
		COEFFS_TABLE_MONTH_NAME + ", b, c, d, e, g, h, i, j, x",
		"The month column values must parse to integer, all other values must parse to floating-point.",
		"Month column values must be in the range [1, 12]",
		"Any variation (e.g. missing header row) will cause a failure in this method."
	})
	@Calibration
	protected String airTemperatureCoefficientsDataFileName = "";

	// Parameter: rainCoefficientDataFileName ---------------------
	@Description({
		"Specifies the comma-separated (.csv) file containing precipitation coefficient values.",
		"The values in this file form the per-month coefficients applied to the precipitation",
		"model equations and driver data.",
		"The name specified may be fully-qualified path + file name, partially-qualified file name, or file name.",
		"Fully-qualified names are used as-provided, all others are assumed relative to the input location specified",
		"by the simulation's inputDataLocationRootName/inputDataLocationDirName parameters.",
		"File Format:",
		"Comma-separated data values, an initial header line, and an integer month index in the first column.",
		"Excluding the header line, twelve lines of data (one per month), ten columns per row, for the values:",
		COEFFS_TABLE_MONTH_NAME + ", a, b, c, d, e",
		"The month column values must parse to integer, all other values must parse to floating-point.",
		"Month column values must be in the range [1, 12]",
		"Any variation (e.g. missing header row, missing month column) will cause a failure in this method."
	})
	@Calibration
	protected String rainCoefficientDataFileName = "";

	// Parameter: heatIndexMapFileName ---------------------
	@Description({
		"Specifies the ASCII Grid (\\\".asc\\\") map file containing heat load index values.",
		"The values in this file specify the heat-index at every cell in the DEM map.",
		"The name specified may be fully-qualified path + file name, partially-qualified file name, or file name.",
		"Fully-qualified names are used as-provided, all others are assumed relative to the input location specified",
		"by the simulation's inputDataLocationRootName/inputDataLocationDirName parameters.",
		"It is an error to provide an .asc file with different dimensions than simulation's DEM grid.",
		"It is an error to provide the name of an file that does not exist or is not accessible."
	})
	@Calibration
	protected String heatIndexMapFileName = "";
	
	
	/**
	 * Table of per-month air-temperature coefficients.
	 * <p>
	 * Month (1-12) rows, columns as per <code>AirTemperatureCoefficient</code> enum.
	 */
	protected Map<Integer, Map<AirTemperatureCoefficient, Double>> airtCoeffs;
	
	/**
	 * Table of per-month precipitation coefficients.
	 * <p>
	 * Month (1-12) rows, column (A-E) as per <code>RainCoefficient</code> enum.
	 */
	protected Map<Integer, Map<RainCoefficient, Double>> rainCoeffs;
	
	/**
	 * The index location (in terms of "cell" index) of the primary cell used to adjust spatially-interpolated weather drivers.
	 */
	protected int iPrimeCell;
	
	/**
	 * Elevation at the primary cell (<code>iPrimeCell</code>).
	 */
	protected double primeCellElevation;

	/**
	 * Heat Index at the primary cell (<code>iPrimeCell</code>).
	 */
	protected double primeCellHeatIndex;

	/**
	 * Flow Accumulation at the primary cell (<code>iPrimeCell</code>).
	 */
	protected double primeCellFlowAccumulation;

	/**
	 * Data manager of temporal driver data.
	 */
	private TemporalDataManager driverDataManager = new TemporalDataManager();
	
	/**
	 * Pool manager of spatially distributed environmental data.
	 */
	private SpatialPoolManager poolManager;
	
	/**
	 * Global state object.
	 */
	private GlobalState gS;
	
	/**
	 * Number of run days to be simulated.
	 */
	protected int oStep;
	
	/**
	 * Day offset into input data file within which to begin simulation (and thus first day of data to process).
	 */
	protected int startDayOffset;
	
	/**
	 * Creates an initially invalid object.
	 * <p>
	 * Use of this instance <b>must</b> include a 
	 * call to <code>initialize(ISimulatorConfiguration simConfig, String subKeyText)</code>.
	 */
	public SpatialWeatherModel()
	{
		// The tables are keyed by month in TreeMaps, so text output lists months in ascending
		// order.
		airtCoeffs = new TreeMap<Integer, Map<AirTemperatureCoefficient, Double>>();
		rainCoeffs = new TreeMap<Integer, Map<RainCoefficient, Double>>();
		// The pool manager stays null until initializeForRun creates it.
		poolManager = null;
	}


	/**
	 * Initializes the state of this object using the weather model configuration
	 * parameters found in the specified simulation configuration under the specified sub-key.
	 * 
	 * @param simConfig the simulation configuration object
	 * @param subKeyText the sub-key text for configuration parameters to be used for this object.
	 * @return true if the state was initialized without error
	 * 
	 */
	@Override
	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
	{
		// The property set is found under the weather-model group key combined with the given
		// sub-key.
		String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
		Properties weatherProps = simConfig.getProperties(propsKeyText);
		
		return initialize(weatherProps);
	}
	

	/**
	 * Initializes the state of this object using the specified <code>Properties</code>
	 * object for configuration parameters.
	 * 
	 * @param weatherProps the <code>Properties</code>  object for configuration parameters.
	 * @return true if the state was initialized without error
	 */
	public boolean initialize(Properties weatherProps)
	{
		boolean okInit = true;
		
		try {
			// Fields marked @Calibration are filled from the properties by reflection. Any
			// exception is logged and turned into a false result instead of being thrown.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, weatherProps);
		}
		catch (Exception e) {
			okInit = false;
			GlobalState.anonLogger.severe("Weather Initialization FAILED");
			GlobalState.anonLogger.severe("Please check the status of file.");
			GlobalState.anonLogger.severe("Exception was:");
			GlobalState.anonLogger.severe(e.getMessage());
		}
		
		return okInit;
	}
	
	
	/**
	 * Performs initialization and/or setup specific to the specified simulation engine.
	 * <p>
	 * It is not required for a concrete implementation of the interface to store the
	 * reference to the engine. Only information required for the implementation is 
	 * needed.
	 * <p>
	 * This implementation requires that the simulation engine's 
	 * <i>GlobalState</i> state object already be initialized.
	 * 
	 * @param simEngine simulation engine for which initialization occurs.
	 * 
	 * @throws Exception if something goes wrong during initialization (e.g. file I/O error)
	 */
	@Override
	public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception
	{
		GlobalState gS = simEngine.getGlobalState();
		// oStep and startDayOffset must be set before the driver series are created and the files
		// are read. Both of those use them.
		this.oStep = gS.getOstep();
		this.startDayOffset = gS.getStartDayOffset();

		// -----------------------
		// Create all the data items.
		for (GlobalState.Driver driverVal : weatherDriverKeys) {
			// Each driver series has oStep rows and one column. The series must exist before
			// initializeWeatherDriversFromFiles looks them up by key.
			TemporalData dataItem = new TemporalData(oStep, 1, 
					driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(),
					GlobalState.anonLogger);
			driverDataManager.put(dataItem.getKeyText(), dataItem);
		}

		rainDriverDataFileName = gS.getInputFullName(rainDriverDataFileName);
		airTemperatureDriverDataFileName = gS.getInputFullName(airTemperatureDriverDataFileName);

		// Attempt to initialize the data from input files
		initializeWeatherDriversFromFiles(rainDriverDataFileName, airTemperatureDriverDataFileName);

		// -----------------------
		// Create and initialize the pool data.
		poolManager = new SpatialPoolManager(gS.getColCount(), gS.getRowCount(), gS.getLayerCount());
		// The pools must be created before the heat index, the snow depth and
		// getHeatIndex(iPrimeCell) are read, because all three fetch pools by key.
		for (IWeatherModel.SpatialPool poolInfo : weatherPoolKeys) {
			poolManager.createSpatialDataPool(poolInfo.getKeyText(), poolInfo.isLayered(), poolInfo.getColumnText(), poolInfo.getUnitsText(), poolInfo.getAvailabilityContext());
		}

		// -----------------------
		// Read and store the coefficients tables
		airTemperatureCoefficientsDataFileName = gS.getInputFullName(airTemperatureCoefficientsDataFileName);
		rainCoefficientDataFileName = gS.getInputFullName(rainCoefficientDataFileName);

		heatIndexMapFileName = gS.getInputFullName(heatIndexMapFileName);
		
		loadAirTemperatureCoefficients(airTemperatureCoefficientsDataFileName);
		loadRainCoefficients(rainCoefficientDataFileName);
		
		// The heat-index map must load before the prime-cell heat index is taken further down.
		loadHeatIndexMapData(heatIndexMapFileName);
		
		// -----------------------
		// Initialize the snow depth data
		if (Utils.isNullOrEmpty(initialSnowDepthFileName)) {
			// The default action is to initialize to zero
			poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText()).setAllValues(0f);
		}
		else {
			// A non-empty name is resolved against the input location, then loaded into layer 0 of
			// the snow depth pool.
			File spatialDataFile = new File(gS.getInputFullName(initialSnowDepthFileName));
			// NOTE: setting of data is done using the data pool manager as it has validation that (most, if not all) other set methods don't have.
			poolManager.loadSpatialData(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText(), 0, spatialDataFile);
		}
		
		// -----------------------
		// Get the values used in spatial interpolation of driver values.

		// The position (in terms of "cell" index) of the primary cell is used in interpolation of driver values.
		iPrimeCell = gS.getCellIndex(xPrimeCell, yPrimeCell);
		// DEM, heat index and flow accumulation are constant in time, so the prime cell's values
		// are cached once per run.
		primeCellElevation = gS.getDemAt(iPrimeCell);
		primeCellHeatIndex = getHeatIndex(iPrimeCell);
		primeCellFlowAccumulation = gS.getFaccAt(iPrimeCell);
		
		// gS is stored here, and the update and getter methods dereference it. Those methods
		// therefore need initializeForRun to have completed first.
		this.gS = gS;
	}
	
	
	/**
	 * Updates the weather model at the start of a simulation step.
	 * <p>
	 * Computes the spatially-interpolated air temperature and precipitation for
	 * every cell, splits precipitation into rain or snow, and updates snow depth and melt.
	 * 
	 * @param clock the simulation clock being queried by the client 
	 */
	@Override
	public void updateForSimulationStepStart(ISimulatorClock clock)
	{
		SpatialData airtPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText());
		SpatialData rainPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.RAIN.getKeyText());
		SpatialData snowPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW.getKeyText());
		SpatialData snowMeltPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText());
		SpatialData snowDepthPool = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText());
		
		// Only cells listed by getSidAt(0 .. getSidCount()-1) are updated. All other cells keep
		// their previous pool values.
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);

			// --------------------------
			// Air Temperature
			// Store the spatially-interpolated air temperature of the cell for the simulation day 
			double airT = getSpatialAirTemperature(iCell, clock);
			// Air temperature is stored first because the rain/snow split and the melt below both
			// depend on it.
			airtPool.setValue(iCell, 0, airT);
			
			// --------------------------
			// Rain (and Snow)
			double precipitation = getSpatialRain(iCell, clock);
			double rainAmount = 0;
			double snowAmount = 0;
			// Precipitation goes wholly to snow or wholly to rain and is never split between them.
			if (isSnowing(airT, snowFormationTemperature))
				snowAmount = precipitation;
			else
				rainAmount = precipitation;
			
			rainPool.setValue(iCell, 0, rainAmount);
			snowPool.setValue(iCell, 0, snowAmount);
			
			// --------------------------
			// Snow depth and melt
			double newSnowDepth = snowDepthPool.getValueDbl(iCell, 0) + snowAmount;

			double newSnowMelt = computeSnowMelt(airT, snowMeltTemperature, snowMeltRate, rainOnSnowEffect, rainAmount);
			// Melt is capped at the snow available, so melt can never take depth below zero.
			// Example: a depth of 10 with computed melt 15 gives melt 10 and depth 0.
			if (newSnowMelt > newSnowDepth)
				newSnowMelt = newSnowDepth;
			
			newSnowDepth -= newSnowMelt;
			snowDepthPool.setValue(iCell, 0, newSnowDepth);
			snowMeltPool.setValue(iCell, 0, newSnowMelt);
		}
	}
	
	
	/**
	 * Returns the current air temperature for the specified cell.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * 
	 * @param iCell indicates the cell for which the air temperature is requested
	 * @param clock the simulation clock being queried by the client 
	 * @return the air temperature value (in degrees C) for the specified cell
	 */
	@Override
	public float getAirTemperature(int iCell, ISimulatorClock clock)
	{
		// For the current simulation step the pooled value is used; for any other
		// step the value is computed for the time specified by the clock.

		if (clock.getStep() != gS.getClock().getStep())
			return getSpatialAirTemperature(iCell, clock);
		else
			return poolManager.getValueAt(IWeatherModel.SpatialPool.AIR_TEMPERATURE.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Returns the current level/amount for rain for the specified cell.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * <p>
	 * Note that the returned value will be 0 if the current temperature can
	 * support snow, according to the snow model's value to distinguish
	 * rain from snow.
	 * 
	 * @param iCell indicates the cell for which the rain level/amount is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the rain level 
	 * @return the rain level (in mm of precipitation) for the specified cell
	 */
	@Override
	public float getRain(int iCell, ISimulatorClock clock)
	{
		// The clock is not consulted, so this always returns the value pooled by the latest
		// updateForSimulationStepStart.
		return poolManager.getValueAt(IWeatherModel.SpatialPool.RAIN.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Returns the current rate/amount for snow for the specified cell.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * <p>
	 * Note that the returned precipitation value will be 0 if the current 
	 * temperature cannot support snow, according to the snow model's value 
	 * to distinguish	rain from snow.
	 * 
	 * @param iCell indicates the cell for which the snow rate/amount is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the snow melt amount 
	 * @return the snow (produced) amount (in mm of snow water equivalent) for the specified cell
	 */
	@Override
	public float getSnow(int iCell, ISimulatorClock clock)
	{
		// Like getRain, this returns the pooled value of the latest step whatever clock is passed.
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Returns the current snow depth for the specified cell.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * 
	 * @param iCell indicates the cell for which the snow depth is requested
	 * @param clock the clock that specifies the simulation time
	 * @return the snow depth (in mm) for the specified cell
	 */
	@Override
	public float getSnowDepth(int iCell, ISimulatorClock clock)
	{
		// The value is the depth left after the latest step's snowfall and melt.
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_DEPTH.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Returns the current level/amount for snow melt for the specified cell.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * 
	 * @param iCell indicates the cell for which the snow melt level/amount is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the snow melt amount 
	 * @return the snow melt level (in mm of melt) for the specified cell
	 */
	@Override
	public float getSnowMelt(int iCell, ISimulatorClock clock)
	{
		// The value is melt already capped at the available snow depth for the latest step.
		return poolManager.getValueAt(IWeatherModel.SpatialPool.SNOW_MELT.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Returns the current air temperature estimate for the cell with specified index
	 * using a "spatial interpolation" approach that augments the cell-specific
	 * expected value
	 * with the delta between the expected value and the observed
	 * value at the primary cell.
	 * 
	 * @param iCell indicates the cell for which the air temperature is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the air temperature value
	 * @return the spatially-interpolated air temperature value for the specified cell
	 */
	private float getSpatialAirTemperature(int iCell, ISimulatorClock clock)
	{
		int iMonth = clock.getMonth();
		
		double primeCellObservedAirT = getDriverAirTemperature(iPrimeCell, clock);
		double primeCellExpectedAirT = getExpectedAirTemperature(iMonth, primeCellElevation, primeCellHeatIndex, primeCellFlowAccumulation);
		// The delta is the primary cell's observed value minus its model expectation. Adding that
		// delta to each cell's expectation carries the day's departure from the model across the
		// grid.
		double deltaAirT = primeCellObservedAirT - primeCellExpectedAirT;
		
		// Example: the primary cell is observed at 10 and expected at 12, so the delta is -2. A
		// cell expected at 8 then gets 6.
		double actualAirT = getExpectedAirTemperature(iMonth, iCell) + deltaAirT;
		
		return (float)actualAirT;
	}
	
	
	/**
	 * Returns the observed air temperature (as recorded by the driver data)
	 * for the loop step of the specified clock.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * 
	 * @param iCell indicates the cell for which the air temperature is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the driver value 
	 * @return the driver's observed air temperature (in degrees C)
	 */
	private double getDriverAirTemperature(int iCell, ISimulatorClock clock)
	{
		// The driver series is indexed by the clock's loop step, which is the same index space as
		// iDay used when the files were loaded.
		int iNow = clock.getLoopStep();
		return driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
	}
	
	
	/**
	 * Returns the expected air temperature value for the cell with specified index,
	 * according to the expected-value model formulation.
	 * 
	 * @param iMonth the month (1-12) for which the expected value is obtained
	 * @param iCell indicates the cell for which the expected value is requested
	 * @return the expected value of air temperature (deg C)
	 */
	private double getExpectedAirTemperature(int iMonth, int iCell)
	{
		double elevation = gS.getDemAt(iCell);
		double heatIndex = getHeatIndex(iCell);
		double flowAccumulation = gS.getFaccAt(iCell);
		
		return getExpectedAirTemperature(iMonth, elevation, heatIndex, flowAccumulation);
	}
	
	
	/**
	 * Returns the expected air temperature value for the specified elevation,
	 * heat-index, and flow-accumulation, according to the expected-value model formulation.
	 * 
	 * @param iMonth the month (1-12) for which the expected value is obtained
	 * @param elevation elevation value (meters) for which the expected value is computed
	 * @param heatIndex heat-index value for which the expected value is computed
	 * @param flowAccumulation flow accumulation value for which the expected value is computed
	 * @return the expected value of air temperature (deg C)
	 */
	private double getExpectedAirTemperature(int iMonth, double elevation, double heatIndex, double flowAccumulation)
	{
		/**
		 * If (elevation < X) then use B, C, D, E, X coefficient values. Expected value is:
		 * <p>
		 * &emsp;	Elevation*b + heatIndex*c + AccFlow*d + e
		 * <p>
		 * If (elevation >= X) then use G, H, I, J, X coefficient values. Expected value is:
		 * <p>
		 * &emsp;	Elevation*g + heatIndex*h + AccFlow*i + j
		 */
		double x = getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.X);
		double elevCoeff = (elevation < x) ? getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.B) : getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.G);
		double heatCoeff = (elevation < x) ? getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.C) : getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.H);
		double faccCoeff = (elevation < x) ? getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.D) : getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.I);
		double constCoeff = (elevation < x) ? getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.E) : getAirTemperatureCoefficientValue(iMonth, AirTemperatureCoefficient.J);
		
		// Worked example: b=-0.006, elevation 500, c=2, heatIndex 0.8, d=0.0001, facc 100, e=15.
		// This gives -3 + 1.6 + 0.01 + 15 = 13.61 deg C.
		double expectedAirT = (elevCoeff * elevation) + (heatCoeff * heatIndex) + (faccCoeff * flowAccumulation) + constCoeff;
		
		return expectedAirT;
	}
	
	
	/**
	 * Returns the current precipitation (rain or snow) level interpolated for the cell with specified index.
	 * <p>
	 * The observed value at the primary cell is adjusted by the difference between the
	 * cell's and the primary cell's expected monthly values, each divided by the number
	 * of days in the clock's month. Negative results are set to zero.
	 * 
	 * @param iCell indicates the cell for which the driver value is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the rain value
	 * @return the spatially-interpolated precipitation value for the specified cell
	 */
	private float getSpatialRain(int iCell, ISimulatorClock clock)
	{
		int iMonth = clock.getMonth();
		double daysInMonth = clock.getDaysInMonth();
		
		double primeCellObservedRain = getDriverRain(iPrimeCell, clock);
		// Expected rain is a monthly amount, so it is divided by the days in the clock's month to
		// compare with the daily observation. Example: 93 mm expected over 31 days is 3 mm per
		// day.
		double primeCellExpectedRain = getExpectedRain(iMonth, primeCellElevation, primeCellHeatIndex, primeCellFlowAccumulation) / daysInMonth;
		double deltaRain = primeCellObservedRain - primeCellExpectedRain;
		
		// Example: the observed value is 5, so the delta is 5 - 3 = 2. A cell expecting 62 mm in a
		// 31-day month gets 2 + 2 = 4 mm.
		double actualRain = (getExpectedRain(iMonth, iCell) / daysInMonth) + deltaRain;
		// A negative amount is clamped to zero. A NaN is not less than zero, so it passes through
		// unchanged.
		if (actualRain < 0)
			actualRain = 0;

		return (float)actualRain;
	}
	
	
	/**
	 * Returns the observed precipitation (rain) level (as recorded by the driver data)
	 * for the loop step of the specified clock.
	 * <p>
	 * The clock passed as a parameter indicates the "simulation time"
	 * for the requested value, which may have a short time-division
	 * (e.g. hourly or minute) then the daily step occurring within 
	 * the simulation loop.
	 * 
	 * @param iCell indicates the cell for which the precipitation (rain) level is requested
	 * @param clock the clock that specifies the simulation time, along with any implied time-support for the driver value 
	 * @return the driver's observed precipitation (rain) amount
	 */
	private double getDriverRain(int iCell, ISimulatorClock clock)
	{
		int iNow = clock.getLoopStep();
		return driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
	}
	
	
	/**
	 * Returns the expected precipitation (rain) level for the cell with specified index,
	 * according to the expected-value model formulation.
	 * 
	 * @param iMonth the month (1-12) for which the expected value is obtained
	 * @param iCell indicates the cell for which the expected value is requested
	 * @return the expected value of precipitation (rain) level (presumes monthly time support)
	 */
	private double getExpectedRain(int iMonth, int iCell)
	{
		double elevation = gS.getDemAt(iCell);
		double heatIndex = getHeatIndex(iCell);
		double flowAccumulation = gS.getFaccAt(iCell);
		
		return getExpectedRain(iMonth, elevation, heatIndex, flowAccumulation);
	}
	
	
	/**
	 * Returns the expected precipitation (rain) level for the specified elevation,
	 * heat-index, and flow-accumulation, according to the expected-value model formulation.
	 * 
	 * @param iMonth the month (1-12) for which the expected value is obtained
	 * @param elevation elevation value (meters) for which the expected value is computed
	 * @param heatIndex heat-index value for which the expected value is computed
	 * @param flowAccumulation flow accumulation value for which the expected value is computed
	 * @return the expected value of precipitation (rain) level (presumes monthly time support)
	 */
	private double getExpectedRain(int iMonth, double elevation, double heatIndex, double flowAccumulation)
	{
		// Expected Rain = a + b*Elevation + c*Elevation^2 + d*HeatLoad + e*LOG10(FlowAccumulation)
		
		double aCoeff = getRainCoefficientValue(iMonth, RainCoefficient.A);
		double bCoeff = getRainCoefficientValue(iMonth, RainCoefficient.B);
		double cCoeff = getRainCoefficientValue(iMonth, RainCoefficient.C);
		double dCoeff = getRainCoefficientValue(iMonth, RainCoefficient.D);
		double eCoeff = getRainCoefficientValue(iMonth, RainCoefficient.E);
		
		// Math.log10 of a flow accumulation of 0 gives negative infinity, and of a negative value
		// gives NaN. Either result carries into the expected rain.
		double expectedRain = aCoeff + (bCoeff * elevation) + (cCoeff * (elevation * elevation)) + (dCoeff * heatIndex) + (eCoeff * Math.log10(flowAccumulation));
		
		return expectedRain;
	}
	
	
	/**
	 * Loads the Heat-Index map data from the specified data file.
	 * <p>
	 * The data file must be an Arc ASCII Grid (*.asc) file with the same
	 * dimensions as the simulation's DEM map data.
	 * 
	 * @param fileFullName the fully-qualified name of the data file.
	 * @throws Exception if the file data cannot be read or is the wrong dimensions.
	 */
	protected void loadHeatIndexMapData(String fileFullName) throws Exception
	{
		SpatialData heatData = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.HEAT_INDEX.getKeyText());
		
		SimulationDataFltLineLoader sdLoader = new SimulationDataFltLineLoader(heatData, 0);
		// The loader writes the grid into layer 0 of the heat-index pool.
		IoUtils.loadSpatialArray(fileFullName, sdLoader);
	}


	/**
	 * Returns the heat-index value of the cell with the specified index.
	 * 
	 * @param iCell the cell index
	 * @return the heat-index value
	 */
	protected double getHeatIndex(int iCell)
	{
		// The heat index is stored as a float in the pool and widened to double for the
		// expected-value formulas.
		float heatIndex = poolManager.getSpatialDataPool(IWeatherModel.SpatialPool.HEAT_INDEX.getKeyText()).getValueFlt(iCell, 0);
		return heatIndex;
	}
	
	
	/**
	 * Initializes the driver data using data read from specified precipitation (rain) and air temperature driver data files.
	 * 
	 * @param rainFileFullName fully-qualified path + file name containing precipitation drivers
	 * @param airtFileFullName fully-qualified path + file name containing air temperature drivers
	 * @throws Exception if the file data cannot be read 
	 */
	protected void initializeWeatherDriversFromFiles(String rainFileFullName, String airtFileFullName) throws Exception
	{
		FileInputStream ifsRain = new FileInputStream(rainFileFullName);
		FileInputStream ifsAirt;
		try {
			ifsAirt = new FileInputStream(airtFileFullName);
		}
		catch (Exception ex) {
			ifsRain.close();
			throw ex;
		}
		initializeWeatherDriversFromFiles(ifsRain, ifsAirt);
	}
	
	
	/**
	 * Initializes the driver data using data read from specified precipitation (rain) and air temperature driver data streams.
	 * 
	 * @param inRain precipitation (rain) data stream
	 * @param inAirT air temperature data stream
	 * @throws Exception if the file data cannot be read 
	 */
	protected void initializeWeatherDriversFromFiles(InputStream inRain, InputStream inAirT) throws Exception
	{
		TemporalData airTDriver = driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
		TemporalData rainDriver = driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText());
		
		BufferedReader rdrRain = null;
		BufferedReader rdrAirT = null;
		String rainLine = null;
		String airtLine = null;
		int startDay = startDayOffset;
		
		int iLine = 0;
		int iDay = 0;
		try {
			// Set up readers for the rain and air temperature driver data
			rdrRain = new BufferedReader(new InputStreamReader(inRain));
			rdrAirT = new BufferedReader(new InputStreamReader(inAirT));
			// Read and parse the files. NOTE terminates at min file length
			GlobalState.anonLogger.config("Per-day moisture Start Day=" + startDay);
			// The loop stops as soon as either file runs out, so the shorter file limits how many
			// days are loaded. The rain line is read before the air temperature line, and both are
			// read in lockstep, so line N of one file always pairs with line N of the other.
			while (((rainLine = rdrRain.readLine()) != null) && ((airtLine = rdrAirT.readLine()) != null)) {
				// iLine counts every file line, including the skipped ones. iDay is the 0-based
				// index into the driver series. Lines before startDayOffset are skipped, and lines
				// after oStep days are read but ignored. For example, with startDayOffset 365 and
				// oStep 730, file lines 365 to 1094 become days 0 to 729.
				if ((iLine >= startDay) && (iDay < oStep)) {
					// The split pattern absorbs spaces around each comma, so "2001 , 15 ,3.2"
					// splits the same as "2001,15,3.2".
					String airtTokens[] = airtLine.trim().split("\\s*,\\s*");
					String rainTokens[] = rainLine.trim().split("\\s*,\\s*");
					// A line holding a single value uses token 0. A Year,JulianDay,Value line uses
					// token 2, and its year and day are never checked. For example, "2001, 15,
					// 3.2" gives the value 3.2.
					int airtValueIndex = (airtTokens.length < 2) ? 0 : 2;
					int rainValueIndex = (rainTokens.length < 2) ? 0 : 2;

					float airT = Float.parseFloat(airtTokens[airtValueIndex].trim());
					float rain = Float.parseFloat(rainTokens[rainValueIndex].trim());

					airTDriver.setValue(iDay, 0, airT);
					rainDriver.setValue(iDay, 0, rain);
					iDay++;
				}
				iLine++;
			}
		}
		catch (Exception ex) {
			StringBuilder sb = new StringBuilder("FAIL: cannot read spatial weather drivers");
			sb.append(" iDay=" + iDay);
			sb.append(" iLine=" + iLine);
			
			GlobalState.anonLogger.severe(sb.toString());
			System.out.println(sb.toString());
			
			// The original exception is rethrown after the iDay/iLine position is logged, so the
			// caller still sees the real cause. The finally block still closes both readers.
			throw(ex);
		}
		finally {
			// Closing each BufferedReader also closes the stream it wraps, including the
			// FileInputStreams opened by the file-name overload.
			if (rdrRain != null) rdrRain.close();
			if (rdrAirT != null) rdrAirT.close();
		}
	}
	
	
	
	/**
	 * Loads the per-month air temperature coefficients from the specified file.
	 * <p>
	 * The specified file must be the fully-qualified path + file name, and must be
	 * of comma-separated value (.csv) format with a header line and a month column first.
	 * 
	 * @param fileFullName the fully-qualified name of the data file.
	 * @throws Exception if the file data cannot be read or parsed
	 */
	protected void loadAirTemperatureCoefficients(String fileFullName) throws Exception
	{
		FileInputStream ifsAirtCoeffs = new FileInputStream(fileFullName);
		loadAirTemperatureCoefficients(ifsAirtCoeffs);
	}
	
	
	/**
	 * Loads the per-month air temperature coefficients from the specified input stream.
	 * <p>
	 * The specified input stream must be configured to read a comma-separated value (.csv) data
	 * stream with a header line and a month column first.
	 * 
	 * @param inAirtCoeffs the input stream from which coefficients are read.
	 * @throws Exception if the file data cannot be read or parsed
	 */
	protected void loadAirTemperatureCoefficients(InputStream inAirtCoeffs) throws Exception
	{
		loadCoefficients(inAirtCoeffs, AirTemperatureCoefficient.class, airtCoeffs);
	}
	
	
	/**
	 * Loads the per-month precipitation coefficients from the specified file.
	 * <p>
	 * The specified file must be the fully-qualified path + file name, and must be
	 * of comma-separated value (.csv) format with a header line and a month column first.
	 * 
	 * @param fileFullName the fully-qualified name of the data file.
	 * @throws Exception if the file data cannot be read or parsed
	 */
	protected void loadRainCoefficients(String fileFullName) throws Exception
	{
		FileInputStream ifsRainCoeffs = new FileInputStream(fileFullName);
		loadRainCoefficients(ifsRainCoeffs);
	}
	
	
	/**
	 * Loads the per-month precipitation coefficients from the specified input stream.
	 * <p>
	 * The specified input stream must be configured to read a comma-separated value (.csv) data
	 * stream with a header line and a month column first.
	 * 
	 * @param inRainCoeffs the input stream from which coefficients are read.
	 * @throws Exception if the file data cannot be read or parsed
	 */
	protected void loadRainCoefficients(InputStream inRainCoeffs) throws Exception
	{
		loadCoefficients(inRainCoeffs, RainCoefficient.class, rainCoeffs);
	}


	/**
	 * Loads the per-month coefficients from the specified input stream.
	 * <p>
	 * The stream must provide comma-separated value (.csv) data with a header line
	 * whose first column is the month. The stream is closed on return.
	 * 
	 * @param inCoeffs the input stream from which coefficients are read.
	 * @param coeffsEnum the class describing the enum type of coefficients in the data
	 * @param coeffsTable the <i>month,coefficient</i> coefficients table to be populated
	 * @throws Exception if the file data cannot be read or parsed
	 */
	protected <E extends Enum<E>> void loadCoefficients(InputStream inCoeffs, Class<E> coeffsEnum, Map<Integer, Map<E, Double>> coeffsTable) throws Exception
	{
		// A null table is rejected before any reading takes place.
		if (coeffsTable == null)
			throw new RuntimeException("Coefficients map table is NULL");
		
		// The table is emptied before the load. After a failed load it holds only the rows read
		// before the error.
		coeffsTable.clear();
		
		BufferedReader rdrTable = null;
		String rowText = null;
		
		try {
			rdrTable = new BufferedReader(new InputStreamReader(inCoeffs));
			
			Set<Integer> pendingMonths = new HashSet<Integer>();
			for (int i = 1; i < 13; i++)
				pendingMonths.add(i);
			
			Map<Integer, E> colToCoeff = new HashMap<Integer, E>();
			
			boolean headerProcessed = false;
			
			while ((rowText = rdrTable.readLine()) != null) {
				// String.split drops trailing empty fields. A row ending in empty cells therefore
				// comes out shorter and fails as missing coefficients. Quoted fields are not
				// handled.
				String fieldTokens[] = rowText.split(",");
				
				if (!headerProcessed) {
					// The month header is matched case-insensitively and must be in the first
					// column. Any other first header throws, including a missing header row where
					// the first line is data.
					String monthText = fieldTokens[0].trim().toLowerCase();
					if (!monthText.equals(COEFFS_TABLE_MONTH_NAME))
						throw new RuntimeException("Coefficients csv file: first column header text expected=\"" + COEFFS_TABLE_MONTH_NAME + "\" actual=\"" + monthText + "\"");
					
					// Build map of column to coefficient enumeration constant
					Set<E> pendingCoeffs = new HashSet<E>(Arrays.asList(coeffsEnum.getEnumConstants()));
					for (int iCol = 1; iCol < fieldTokens.length; iCol++) {
						// Headers are upper-cased because Enum.valueOf matches constant names
						// exactly. For example, "b" and " B " both map to B.
						String coeffText = fieldTokens[iCol].trim().toUpperCase();
						try {
							// A header that names no constant, including an empty one, throws
							// IllegalArgumentException. That column is then ignored.
							E colCoeff = (E)Enum.valueOf(coeffsEnum, coeffText);
							// A second column for the same coefficient throws rather than silently
							// overwriting the first one.
							if (!pendingCoeffs.contains(colCoeff))
								throw new RuntimeException("Duplicate column of data for coefficient \"" + colCoeff + "\" at column=" + iCol);
							
							colToCoeff.put(iCol, colCoeff);
							pendingCoeffs.remove(colCoeff);
						}
						catch (IllegalArgumentException ex) {
							// This column, unexpected, is ignored
						}
					}

					// Every enum constant must have a header column, otherwise the load fails
					// before any data row is read.
					if (!pendingCoeffs.isEmpty()) {
						String coeffPlural = (pendingCoeffs.size() > 1) ? "coefficients" : "coefficient";
						StringBuilder sbPendingCoeffs = new StringBuilder();
						for (E colCoeff : pendingCoeffs) {
							if (sbPendingCoeffs.length() > 0)
								sbPendingCoeffs.append(", ");
							sbPendingCoeffs.append(colCoeff);
						}
						throw new RuntimeException("Missing data columns for " + coeffPlural + ": " + sbPendingCoeffs.toString());
					}

					// Expected column headers were found, the loop is ready to index on rows
					headerProcessed = true;
					
					// This skips the header row so it is never parsed as a month row.
					continue;
				}
				
				// The header row has passed: parse the data rows
				String monthText = fieldTokens[0].trim();
				
				// Text that cannot be parsed falls back to 13, which is out of range. As a result,
				// blank or non-numeric rows are skipped silently instead of failing, and so are
				// rows whose month is outside 1-12.
				int iMonth = Utils.tryParse(monthText, 13);
				if ((iMonth <= 0) || (iMonth >= 13))
					continue;

				// A month seen twice throws, so each of the 12 rows must appear exactly once.
				if (!pendingMonths.contains(iMonth))
					throw new RuntimeException("Duplicate row of data for month \"" + iMonth);
				
				// The inner TreeMap orders coefficients by enum declaration order. That lets
				// getCoefficientsTableAsText print values under the matching header columns.
				coeffsTable.put(iMonth, new TreeMap<E, Double>());
				
				Set<E> pendingCoeffs = new HashSet<E>(Arrays.asList(coeffsEnum.getEnumConstants()));
				
				// Only columns mapped from the header are read, and extra columns are ignored. A
				// short row leaves some coefficients pending and fails the check below.
				for (int iCol = 1; iCol < fieldTokens.length; iCol++) {
					if (colToCoeff.containsKey(iCol)) {
						String coeffText = fieldTokens[iCol].trim();
						E colCoeff = colToCoeff.get(iCol);
						
						// The NaN default makes an unparsable value throw rather than becoming a
						// coefficient. Infinite values are rejected as well.
						double coeffValue = Utils.tryParse(coeffText, Double.NaN);
						
						if (Double.isNaN(coeffValue) || Double.isInfinite(coeffValue))
							throw new RuntimeException("Invalid coefficient: month=" + iMonth + " coeffCol=\"" + colCoeff + " value=" + coeffValue);
						
						coeffsTable.get(iMonth).put(colCoeff, coeffValue);
						pendingCoeffs.remove(colCoeff);
					}
				}

				pendingMonths.remove(iMonth);
				
				if (!pendingCoeffs.isEmpty()) {
					String coeffPlural = (pendingCoeffs.size() > 1) ? "coefficients" : "coefficient";
					StringBuilder sbPendingCoeffs = new StringBuilder();
					for (E colCoeff : pendingCoeffs) {
						if (sbPendingCoeffs.length() > 0)
							sbPendingCoeffs.append(", ");
						sbPendingCoeffs.append(colCoeff);
					}
					throw new RuntimeException("Missing data columns for " + coeffPlural + ": " + sbPendingCoeffs.toString());
				}
			}

			// All of months 1-12 must be present once the stream ends. An empty stream therefore
			// fails here, reporting all 12 months.
			if (!pendingMonths.isEmpty()) {
				String monthPlural = (pendingMonths.size() > 1) ? "months" : "month";
				throw new RuntimeException("Missing data row for " + monthPlural + ": " + Utils.makeCompactString(pendingMonths));
			}
		}
		finally {
			if (rdrTable != null) rdrTable.close();
		}
		
	}
	
	
	
	/**
	 * Returns the value of the specified air temperature coefficient for the specified row (month)
	 * within the month-coefficients table.
	 *
	 * @param rowMonth the 1-based row-index (month) within the table
	 * @param colCoeff the column-index (coefficient) within the table
	 * @return the coefficient value
	 */
	protected double getAirTemperatureCoefficientValue(int rowMonth, AirTemperatureCoefficient colCoeff)
	{
		return getCoefficientValue(rowMonth, colCoeff, airtCoeffs);
	}
	
	
	/**
	 * Returns the value of the specified precipitation coefficient for the specified row (month)
	 * within the month-coefficients table.
	 *
	 * @param rowMonth the 1-based row-index (month) within the table
	 * @param colCoeff the column-index (coefficient) within the table
	 * @return the coefficient value
	 */
	protected double getRainCoefficientValue(int rowMonth, RainCoefficient colCoeff)
	{
		return getCoefficientValue(rowMonth, colCoeff, rainCoeffs);
	}
	
	
	/**
	 * Returns the value of the specified coefficient for the specified row (month)
	 * within the month-coefficients table.
	 *
	 * @param rowMonth the 1-based row-index (month) within the table
	 * @param colCoeff the column-index (coefficient) within the table
	 * @return the coefficient value
	 */
	protected <E extends Enum<E>> double getCoefficientValue(int rowMonth, E colCoeff, Map<Integer, Map<E, Double>> coeffsTable)
	{
		// After a successful load every month 1-12 holds every coefficient. A month with no row
		// returns null, and unboxing it throws NullPointerException.
		return coeffsTable.get(rowMonth).get(colCoeff);
	}
	
	
	/**
	 * Returns the air temperature month-coefficients table represented as a comma-separated string.
	 * <p>
	 * The table includes the header row.
	 * 
	 * @return the air temperature coefficients table as text
	 */
	public String getAirTemperatureCoefficientsTableAsText()
	{
		return getCoefficientsTableAsText(AirTemperatureCoefficient.class, airtCoeffs);
	}
	
	
	/**
	 * Returns the precipitation month-coefficients table represented as a comma-separated string.
	 * <p>
	 * The table includes the header row.
	 * 
	 * @return the precipitation coefficients table as text
	 */
	public String getRainCoefficientsTableAsText()
	{
		return getCoefficientsTableAsText(RainCoefficient.class, rainCoeffs);
	}
	
	
	/**
	 * Returns the specified month-coefficients table represented as a comma-separated string.
	 * <p>
	 * The table includes the header row.
	 * 
	 * @param coeffsEnum the enum class being represented within the coefficients table 
	 * @param coeffsTable the coefficients table to be formatted
	 * @return the coefficients table as text
	 */
	protected <E extends Enum<E>> String getCoefficientsTableAsText(Class<E> coeffsEnum, Map<Integer, Map<E, Double>> coeffsTable)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(COEFFS_TABLE_MONTH_NAME);
		// The header follows enum declaration order. Rows follow the inner TreeMap's key order,
		// which is the same, so the columns line up once every coefficient is loaded.
		for (E colCoeff : coeffsEnum.getEnumConstants()) {
			sb.append("," + colCoeff);
		}
		sb.append(NEWLINE);
		
		for (int iMonth : coeffsTable.keySet()) {
			sb.append(iMonth);
			for (E colCoeff : coeffsTable.get(iMonth).keySet()) {
				sb.append("," + getCoefficientValue(iMonth, colCoeff, coeffsTable));
			}
			sb.append(NEWLINE);
		}
		
		return sb.toString();
	}
	
	
	
	/**
	 * Adds to the specified simulation configuration the additional required/dependent parameters used by this object,
	 * taking their values from the corresponding Calibration parameters.
	 * <p>
	 * Note that a calling client should <b>always</b> validate the configuration object
	 * to ensure that all parameters are present.
	 * 
	 * @param simConfig the simulation configuration to which parameters are added
	 * @return the subKeyText value that should be used in storing the added parameters
	 */
	public static String addDerivedDefaultWeatherParameters(ISimulatorConfiguration simConfig)
	{
		String modelName = SpatialWeatherModel.class.getSimpleName();
		String uniqueName = "Spatial Weather Model";
		String uniqueIdText = "1";
		
		// Get the calibration data filenames and parameter values
		String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();

		// Values are copied as raw text from the calibration group and are not parsed or checked
		// here.
		String inputFileRain = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_rain"));
		String inputFileAirT = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_at"));
		
		String TsnText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tsn"));
		String TmltText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tmlt"));
		String DDsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "DDs"));
		String rosText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "ros"));
		
		
		// Add the required data to the configuration object
		
		String weatherGroupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
		// The class simple name serves as both the sub-key and the model name. initialize must
		// later be given this same sub-key.
		String weatherSubKeyText = modelName;
		
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, weatherSubKeyText, uniqueIdText, modelName);
		
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "uniqueName"), uniqueName);
		
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainDriverDataFileName"), inputFileRain);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "airTemperatureDriverDataFileName"), inputFileAirT);

		// Tsn, Tmlt, DDs and ros become snowFormationTemperature, snowMeltTemperature,
		// snowMeltRate and rainOnSnowEffect. Only these and the two driver files are copied.
		// Coefficient files, the heat-index map and the prime cell coordinates are not set here.
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowFormationTemperature"), TsnText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltTemperature"), TmltText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltRate"), DDsText);
		simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainOnSnowEffect"), rosText);
		
		return weatherSubKeyText;
	}


}
