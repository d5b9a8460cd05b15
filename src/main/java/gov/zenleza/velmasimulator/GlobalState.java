package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;
import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.DdValue;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.ITopographicData;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The simulator's shared state: the grid and its topography, the spatial, sparse, daily, driver and
 * annual data, the clock, the soil and cover lookup, the input and output locations and the logger.
 * <p>
 * Its configuration is read like every other class reads its own: the {@link Calibration} members below
 * take the properties of the same name from /calibration/VelmaInputs.properties,
 * /calibration/VelmaCalibration.properties and /startups/VelmaStartups.properties.
 * Cells are row-major (y * ncol + x); direction codes 1..8 are those of {@link GridUtils}.
 */
public class GlobalState implements ITopographicData, ISpatialDataProvider {

	/** The simulator's shared logger. */
	public static Logger anonLogger = Logger.getAnonymousLogger();

	private static final int LAYER_COUNT = 4;

	/** Per-cell pools of the core model, keyed by their constant name. */
	public enum SpatialPool {
		// @formatter:off
		ASYMBIOTIC_NITROGEN_FIXED("Asymbiotic_N_Fixed", "gN/day/m2", false),
		BIOMASS_AG_STEM_N("Biomass_AgStem_N", "gN/m2", false),
		BIOMASS_BG_STEM_N("Biomass_BgStem_N", "gN/m2", false),
		BIOMASS_DELTA_AG_STEM_N("Biomass_Delta_AgStem_N", "gN/day/m2", false),
		BIOMASS_DELTA_LEAF_N("Biomass_Delta_Leaf_N", "gN/day/m2", false),
		BIOMASS_LEAF_N("Biomass_Leaf_N", "gN/m2", false),
		BIOMASS_ROOT_N("Biomass_Root_N", "gN/m2", true),
		BURNED_AG_TOTAL_C("Burned_Ag_Total_C", "gC/m2", false),
		CO2("CO2_Respiration", "gC/day/m2", true),
		DENITRIFICATION("Denitrification", "gN/day/m2", true),
		DENITRIFICATION_CO2_SCALAR("Denitrification_CO2_Scalar", "ugC/gSoil", true),
		DENITRIFICATION_NO3_SCALAR("Denitrification_NO3_Scalar", "ugN/gSoil", true),
		DENITRIFICATION_WATER_SCALAR("Denitrification_H2O_Scalar", "", true),
		DETRITUS_AG_STEM_N("Detritus_AgStem_N", "gN/m2", false),
		DETRITUS_BG_STEM_N("Detritus_BgStem_N", "gN/m2", true),
		DETRITUS_LEAF_N("Detritus_Leaf_N", "gN/m2", false),
		DETRITUS_ROOT_N("Detritus_Root_N", "gN/m2", true),
		DOC("DOC", "gC/m2", true),
		DON("DON", "gN/m2", true),
		GRAZED_AG_TOTAL_C("Grazed_Ag_Total_C", "gC/m2", false),
		GROUND_SURFACE_TEMPERATURE("Ground_Surface_Temperature", "C", false),
		GROUND_TEMPERATURE_LAYERS("Ground_Temperature", "C", true),
		HUMUS("Humus_N", "gN/m2", true),
		IRRADIANCE("Irradiance", "W/m2", false),
		LATERAL_OUTFLOW("Lateral_Outflow", "mm/day", true),
		NH4("NH4", "gN/m2", true),
		NITRIFICATION("Nitrification", "gN/day/m2", true),
		NO3("NO3", "gN/m2", true),
		NPP_C("NPP_C", "gC/day/m2", false),
		NPP_N("NPP_N", "gN/day/m2", false),
		STANDING_WATER("Standing_Water", "mm", false),
		SURFACE_DOC("Surface_DOC", "gC/m2", false),
		SURFACE_DON("Surface_DON", "gN/m2", false),
		SURFACE_LATERAL_OUTFLOW("Surface_Lateral_Outflow", "mm/day", false),
		SURFACE_NH4("Surface_NH4", "gN/m2", false),
		SURFACE_NO3("Surface_NO3", "gN/m2", false),
		SYMBIOTIC_NITROGEN_FIXED_HUMUS("Symbiotic_N_Fixed_Humus", "gN/day/m2", false),
		SYMBIOTIC_NITROGEN_FIXED_PLANT("Symbiotic_N_Fixed_Plant", "gN/day/m2", false),
		UPTAKE_N("Uptake_N", "gN/day/m2", true),
		VERTICAL_WATER_ADDITION("Vertical_Water_Addition", "mm/day", false),
		WATER_STORED("Water_Stored", "mm", true),
		WATER_SURFACE_TEMPERATURE("Water_Surface_Temperature", "C", false),
		WATER_TEMPERATURE_LAYERS("Water_Temperature", "C", true);
		// @formatter:on

		private final String columnText;
		private final String unitsText;
		private final boolean isLayered;

		private SpatialPool(String columnText, String unitsText, boolean isLayered) {
			this.columnText = columnText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
		}

		public String getKeyText() {
			return this.toString();
		}

		/** Column header of one layer, numbered from 1; single-layer pools get no layer part. */
		public String getColumnText(int layerNumber) {
			return SpatialData.getColumnText(columnText, unitsText, layerNumber, isLayered ? LAYER_COUNT : 1);
		}

		public boolean isLayered() {
			return isLayered;
		}
	}

	/** Per-cell sparse pools, written by disturbances for the cells they touch. */
	public enum SparsePool {
		BURNED_AG_TOTAL_N,
		BURNED_ASH_AMOUNT_N,
		BURNED_BIOMASS_AG_STEM_C,
		BURNED_BIOMASS_LEAF_C,
		BURNED_DETRITUS_AG_STEM_C,
		BURNED_DETRITUS_LEAF_C,
		BURNED_VOLATILIZED_AMOUNT_N,
		GRAZED_BIOMASS_AG_STEM_C,
		GRAZED_BIOMASS_LEAF_C,
		GRAZED_GRAZER_GAIN_TOTAL_N,
		GRAZED_HUMUS_ADDED_TOTAL_N,
		GRAZED_NH4_ADDED_TOTAL_N,
		GRAZED_TOTAL_N,
		GRAZED_VOLATILIZED_TOTAL_N;

		public String getKeyText() {
			return this.toString();
		}
	}

	/**
	 * Watershed daily series, indexed by the zero-based day of the year. Each holds the day's
	 * value averaged over the watershed cells.
	 */
	public enum Daily {
		// @formatter:off
		AG_BIOMASS("agBiomass_Pool", "gC/m2", 1),
		AG_LITTER("agLitter_Pool", "gC/m2", 1),
		AIR_TEMPERATURE("Air_Temperature", "C", 1),
		ASYMBIOTIC_NITROGEN_FIXED("Asymbiotic_N_Fixed", "gN/day/m2", 1),
		BG_BIOMASS("bgBiomass_Pool", "gC/m2", 1),
		BG_LITTER("bgLitter_Pool", "gC/m2", 1),
		BIOMASS("Biomass_Pool", "gC/m2", 1),
		BIOMASS_AG_STEM_C("Biomass_AgStem_C", "gC/m2", 1),
		BIOMASS_BG_STEM_C("Biomass_BgStem_C", "gC/m2", 1),
		BIOMASS_LEAF_C("Biomass_Leaf_C", "gC/m2", 1),
		BIOMASS_ROOT_C_LAYERS("Biomass_Root_C", "gC/m2", LAYER_COUNT),
		CO2_DENITRIFICATION_FACTOR_LAYERS("CO2_Denitrification_Factor", "ugC/gSoil", LAYER_COUNT, TemporalData.AvailabilityContext.CALIBRATION),
		CO2_RESPIRATION("CO2_Respiration", "gC/day/m2", 1),
		DENITRIFICATION_ALL("Denitrification", "gN/day/m2", 1),
		DENITRIFICATION_LAYERS("Denitrification", "gN/day/m2", LAYER_COUNT),
		DETRITUS_AG_STEM_C("Detritus_AgStem_C", "gC/m2", 1),
		DETRITUS_BG_STEM_C_LAYERS("Detritus_BgStem_C", "gC/m2", LAYER_COUNT),
		DETRITUS_LEAF_C("Detritus_Leaf_C", "gC/m2", 1),
		DETRITUS_ROOT_C_LAYERS("Detritus_Root_C", "gC/m2", LAYER_COUNT),
		DIN_LOSS("DIN_Loss", "gN/day/m2", 1),
		DOC("DOC_Pool", "gC/m2", 1),
		DOC_LOSS("DOC_Loss", "gC/day/m2", 1),
		DON("DON_Pool", "gN/m2", 1),
		DON_LOSS("DON_Loss", "gN/day/m2", 1),
		ET("ET", "mm/day", 1),
		GROUND_TEMPERATURE_LAYERS("Ground_Temperature", "C", LAYER_COUNT),
		GROUND_TEMPERATURE_SURFACE("Ground_Surface_Temperature", "C", 1),
		HUMUS("Humus_Pool", "gC/m2", 1),
		HUMUS_C_LAYERS("Humus_C", "gC/m2", LAYER_COUNT),
		INFLOW_ALL("Inflow", "mm/day", 1),
		NEP_C("NEP_C", "gC/day/m2", 1),
		NH4("NH4_Pool", "gN/m2", 1),
		NH4_LOSS("NH4_Loss", "gN/day/m2", 1),
		NITRIFICATION_ALL("Nitrification", "gN/day/m2", 1),
		NO3("NO3_Pool", "gN/m2", 1),
		NO3_DENITRIFICATION_FACTOR_LAYERS("NO3_Denitrification_Factor", "ugN/gSoil", LAYER_COUNT, TemporalData.AvailabilityContext.CALIBRATION),
		NO3_LOSS("NO3_Loss", "gN/day/m2", 1),
		NPP_C("NPP_C", "gC/day/m2", 1),
		NPP_N("NPP_N", "gN/day/m2", 1),
		PET("PET", "mm/day", 1),
		PRECIPITATION("Precipitation", "mm/day", 1),
		RAIN("Rain", "mm/day", 1),
		RAIN_MELT("Rain_Melt", "mm/day", 1),
		RUNOFF_ALL("Runoff_All", "mm/day", 1),
		RUNOFF_LAYERS("Runoff", "mm/day", LAYER_COUNT),
		RUNOFF_SURFACE("Runoff_Surface", "mm/day", 1),
		SNOW("Snow", "mm/day", 1),
		SNOW_DEPTH("Snow_Depth", "mm", 1),
		SNOW_MELT("Snow_Melt", "mm/day", 1),
		SOLAR("Solar_Irradiance", "W/m2", 1),
		STANDING_WATER("Standing_Water", "mm", 1),
		SYMBIOTIC_NITROGEN_FIXED_HUMUS("Symbiotic_N_Fixed_Humus", "gN/day/m2", 1),
		SYMBIOTIC_NITROGEN_FIXED_PLANT("Symbiotic_N_Fixed_Plant", "gN/day/m2", 1),
		UPTAKE_N("Plant_Uptake", "gN/day/m2", 1),
		VSA("Variable_Source_Area", "fraction", 1),
		WATER_DENITRIFICATION_FACTOR_LAYERS("H2O_Denitrification_Factor", "", LAYER_COUNT, TemporalData.AvailabilityContext.CALIBRATION),
		WATER_TEMPERATURE_LAYERS("Water_Temperature", "C", LAYER_COUNT);
		// @formatter:on

		private final String nameText;
		private final String unitsText;
		private final int layerCount;
		private final TemporalData.AvailabilityContext avaContext;

		private Daily(String nameText, String unitsText, int layerCount) {
			this(nameText, unitsText, layerCount, TemporalData.AvailabilityContext.CORE);
		}

		private Daily(String nameText, String unitsText, int layerCount, TemporalData.AvailabilityContext avaContext) {
			this.nameText = nameText;
			this.unitsText = unitsText;
			this.layerCount = layerCount;
			this.avaContext = avaContext;
		}

		public String getKeyText() {
			return this.toString();
		}

		public String nameText() {
			return nameText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public int getLayerCount() {
			return layerCount;
		}
	}

	/** Driver series, indexed by the loop step: the weather drivers and the observed data. */
	public enum Driver {
		// @formatter:off
		AIR_TEMPERATURE("Air_Temperature", "C"),
		RAIN("Rain", "mm/day"),
		SNOW("Snow", "mm/day"),
		SNOW_DEPTH("Snow_Depth", "mm"),
		SNOW_MELT("Snow_Melt", "mm/day"),
		OBSERVED_DOC("Observed_DOC", "mg/L"),
		OBSERVED_DON("Observed_DON", "mg/L"),
		OBSERVED_NH4("Observed_NH4", "mg/L"),
		OBSERVED_NO3("Observed_NO3", "mg/L"),
		OBSERVED_RUNOFF_ALL("Observed_Runoff", "mm/day");
		// @formatter:on

		private final String columnText;
		private final String unitsText;

		private Driver(String columnText, String unitsText) {
			this.columnText = columnText;
			this.unitsText = unitsText;
		}

		public String getKeyText() {
			return this.toString();
		}

		public String getColumnText() {
			return columnText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public TemporalData.ValueContext getValueContext() {
			return TemporalData.ValueContext.SCALAR;
		}

		public TemporalData.AvailabilityContext getAvailabilityContext() {
			return TemporalData.AvailabilityContext.CORE;
		}
	}

	/** The four categories of the leaf-stem-root plant model. */
	public enum LsrCategory {
		LEAF, AG_STEM, BG_STEM, ROOT
	}

	// ------------------------------------------------------------------------------------------
	// Configuration
	// ------------------------------------------------------------------------------------------

	@Description("Number of grid columns.")
	@Calibration
	public int ncol;

	@Description("Number of grid rows.")
	@Calibration
	public int nrow;

	@Description("Cell edge length (m).")
	@Calibration
	public float cell;

	@Description("Elevation grid (ESRI ASCII grid of nrow x ncol), relative to the input data location.")
	@Calibration
	public String input_dem;

	@Description("Cover species map: an ESRI ASCII grid of cover uniqueId values, relative to the input data location.")
	@Calibration
	public String input_cover;

	@Description("Cover age map: an ESRI ASCII grid of cover ages (years), relative to the input data location.")
	@Calibration
	public String input_age;

	@Description("Outlet column (x, from 0 at the west edge).")
	@Calibration
	public int outx;

	@Description("Outlet row (y, from 0 at the north edge).")
	@Calibration
	public int outy;

	@Description("First simulated year.")
	@Calibration
	public int syear;

	@Description("Last simulated year.")
	@Calibration
	public int eyear;

	@Description("First year of the weather driver files; days before syear are skipped.")
	@Calibration
	public int forcing_start;

	@Description("Last year of the weather driver files.")
	@Calibration
	public int forcing_end;

	@Description("Number of times the years syear to eyear are simulated.")
	@InitializationDefault("1")
	@Calibration
	public int loops;

	@Description("Soil texture index (1..11) of the soil every cell uses.")
	@Calibration
	public int stty;

	@Description("Stream threshold: a cell with ln(flow accumulation) at or above it is a channel cell.")
	@Calibration
	public double strm;

	@Description("Site latitude (degrees).")
	@Calibration
	public float deg_lat;

	@Description("Site longitude (degrees).")
	@Calibration
	public float deg_lon;

	@Description("Run name; results are written to <output root>/<run_index>.")
	@Calibration
	public String run_index;

	@Description("Use the soil temperature (rather than the air temperature) in the Mercury model.")
	@InitializationDefault("false")
	@Calibration
	public boolean useSoilTemperature;

	@Description("Observed stream runoff file (one line a day from syear; the runoff in the third column, or alone). Empty for none.")
	@InitializationDefault("")
	@Calibration
	public String input_runoff;

	@Description("Observed stream chemistry file (one line a day from syear: DON, NH4, DOC, NO3). Empty for none.")
	@InitializationDefault("")
	@Calibration
	public String input_stream_chem;

	@Description("Store the observed stream chemistry of input_stream_chem.")
	@InitializationDefault("false")
	@Calibration
	public boolean useObservedStreamChemFile;

	@Description("Surface and soil layer temperature model: ORIGINAL, SWAT_DERIVED, HALAMA or LEGACY.")
	@InitializationDefault("ORIGINAL")
	@Calibration
	public String soilTemperatureModel;

	@Description("Compute channel water temperature by the linear regression on air temperature instead of the stream temperature model.")
	@InitializationDefault("false")
	@Calibration
	public boolean useLinearRegressionStreamTemperature;

	@Description("Create and fill the CALIBRATION daily series and pools.")
	@InitializationDefault("true")
	@Calibration
	protected boolean collectCalibrationData = true;

	@Description("Check that each chemical transport step conserves mass.")
	@InitializationDefault("false")
	@Calibration
	protected boolean enableTransportBalanceCheck;

	@Description("Stop the run when a transport balance check fails.")
	@InitializationDefault("false")
	@Calibration
	protected boolean haltOnTransportBalanceCheckFail;

	@Description("Write no output files at all.")
	@InitializationDefault("false")
	@Calibration
	protected boolean suppressAllOutputFiles;

	@Description("Logger level: SEVERE, WARNING, INFO, CONFIG, or FINE, FINER and FINEST, which also write the trace file.")
	@InitializationDefault("INFO")
	@Calibration
	public String logLevel;

	@Description({ "Outlet cell indices of upstream watersheds simulated before this one, e.g. \"120, 345\". Their results,",
			"in <output root>/Results_<index>, feed this run in place of the cells above them. Empty for none." })
	@InitializationDefault("")
	@Calibration
	public String contributingOutlets;

	/** Root of all results; a run's results are in its run_index folder beneath it. */
	protected File outputDataLocationRoot = new File("").getAbsoluteFile();

	@Description("Root folder of all results; a run's results go to its run_index folder beneath it.")
	@InitializationDefault("")
	@Calibration
	public void initializeOutputDataLocationRoot(String propertyText) {
		outputDataLocationRoot = new File(propertyText).getAbsoluteFile();
	}

	public File inputDataLocationDir;
	public File outputDataLocationDir;

	// ------------------------------------------------------------------------------------------
	// State
	// ------------------------------------------------------------------------------------------

	/** Mean air temperature over the run (C), the deep soil temperature. */
	public double avgAT;
	/** Highest monthly mean air temperature over the run (C). */
	public float warmestMaxAverageMonthlyTemperature;
	private float computedMeanRain;
	/**
	 * Today's factor of the Hamon PET equation, set by WaterBalance at the start of each day:
	 * PET (mm/day) = petParam1 * petParam2 * roair * (esat / 1000), esat the saturation vapour
	 * pressure (Pa) at the cell's air temperature. It is 25.4 mm/inch * (daylength / 12 h)^2 *
	 * 21.67 / (T + 273.3), T the watershed's mean air temperature today (C) and the daylength that
	 * of deg_lat on today's day of the year; times esat / 1000 it gives the saturated vapour
	 * density (g/m3) / 100, in mm, weighted by the squared daylength.
	 */
	public float roair;

	private double xll;
	private double yll;
	private boolean isLlCenter;
	private double noDataValue = -9999.0;
	private double[] dem = new double[0];
	private int[] fdir = new int[0];
	private double[] facc = new double[0];
	private List<Integer> sid = new ArrayList<>();

	/** Watershed mask: 1 inside the delineated watershed. */
	public int[] fid = new int[0];
	public int xfidMin, xfidMax, yfidMin, yfidMax, fidWidth, fidHeight;

	/** Vertical down and up water flow (mm/day) of each cell and layer. */
	public double[][] vdf = new double[0][LAYER_COUNT];
	public double[][] vuf = new double[0][LAYER_COUNT];
	private double[] cellWaterTransferTotal = new double[0];
	private double[] channelCellRunoff = new double[0];
	private float[] degreeDays = new float[0];
	private int transportBalanceCheckFailedCount;

	/** Upstream results this run depends on; empty when there are none. */
	public DependencyData dependencyData = new DependencyData();

	public Map<Integer, CoverSpecies> availableCoverSpecies = new TreeMap<>();
	public Map<Integer, SoilParameters> availableSoils = new TreeMap<>();
	private int[] coverIds = new int[0];
	private int[] coverAges = new int[0];
	private int[] soilIds = new int[0];

	private SimulatorClock clock = new SimulatorClock(2000, 2000);
	private IWeatherModel weatherModel;
	private ITidewaterModel tidewaterModel;
	private SpatialPoolManager spatialPools = new SpatialPoolManager(0, 0, LAYER_COUNT);
	private final SparsePoolManager sparsePools = new SparsePoolManager();
	private final TemporalDataManager dailyData = new TemporalDataManager();
	private final TemporalDataManager driverData = new TemporalDataManager();

	/** Number of days of each simulated year. */
	public Map<Integer, Integer> daysInYear = new HashMap<>();

	// Annual sums, by year
	public Map<Integer, Float> annualBiomass = new HashMap<>(), annualAgBiomass = new HashMap<>(), annualBgBiomass = new HashMap<>(),
			annualHumus = new HashMap<>(), annualDon = new HashMap<>(), annualDoc = new HashMap<>(), annualNh4 = new HashMap<>(),
			annualNo3 = new HashMap<>(), annualCo2 = new HashMap<>(), annualNppC = new HashMap<>(), annualNppN = new HashMap<>(),
			annualNep = new HashMap<>(), annualNitri = new HashMap<>(), annualDeni = new HashMap<>(), annualObsDon = new HashMap<>(),
			annualObsDoc = new HashMap<>(), annualObsNh4 = new HashMap<>(), annualObsNo3 = new HashMap<>(),
			annualObsRunoff = new HashMap<>(), annualRunoff = new HashMap<>(), annualInflow = new HashMap<>(),
			annualAirT = new HashMap<>(), annualRain = new HashMap<>(), annualPrecip = new HashMap<>(),
			annualRainMelt = new HashMap<>(), annualPet = new HashMap<>(), annualEt = new HashMap<>(),
			annualQtNh4 = new HashMap<>(), annualQtNo3 = new HashMap<>(), annualQtDin = new HashMap<>(),
			annualQtDon = new HashMap<>(), annualQtDoc = new HashMap<>();
	// Annual final values, by year
	public Map<Integer, Float> annualFinBiomass = new HashMap<>(), annualFinAgBiomass = new HashMap<>(),
			annualFinBgBiomass = new HashMap<>(), annualFinAgLitter = new HashMap<>(), annualFinBgLitter = new HashMap<>(),
			annualFinHumus = new HashMap<>(), annualFinDon = new HashMap<>(), annualFinDoc = new HashMap<>(),
			annualFinNh4 = new HashMap<>(), annualFinNo3 = new HashMap<>(), annualFinCo2 = new HashMap<>(),
			annualFinNpp = new HashMap<>();

	/** A bare state: no grid yet, 4 layers, calibration data collected, output files written. */
	public GlobalState() {
	}

	// ------------------------------------------------------------------------------------------
	// Set up for a run
	// ------------------------------------------------------------------------------------------

	/**
	 * Reads the configuration, the elevation grid and the cover maps, derives the flow direction,
	 * watershed, flow accumulation and computational order, and creates the clock, the pools, the
	 * daily, driver and annual data, the soils and the covers with their initial pools.
	 *
	 * @throws Exception when a required property is missing or an input can't be read
	 */
	public void initialize(ISimulatorConfiguration simConfig) throws Exception {
		Properties props = new Properties();
		String[][] items = { { ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText(), "VelmaStartups.properties" },
				{ ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText(), "VelmaInputs.properties" },
				{ ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText(), "VelmaCalibration.properties" } };
		for (String[] item : items) {
			Properties itemProps = simConfig.getProperties(simConfig.getKeyText(item[0], item[1]));
			if (itemProps != null) {
				props.putAll(itemProps);
			}
		}
		Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);

		inputDataLocationDir = simConfig.initializeInputDataLocation();
		outputDataLocationDir = new File(outputDataLocationRoot, run_index);
		if (!suppressAllOutputFiles && !outputDataLocationDir.isDirectory() && !outputDataLocationDir.mkdirs()) {
			throw new IllegalArgumentException("Cannot create the output location \"" + outputDataLocationDir + "\"");
		}

		initializeGrid();
		initializeTopography();
		Set<Integer> outlets = new TreeSet<>();
		Utils.parseNumberSet(outlets, contributingOutlets, 0, getCellCount() - 1);
		if (!outlets.isEmpty()) {
			initializeDependencies(outlets);
		}
		initializeClockAndSeries();
		initializeSoilsAndCovers(simConfig);
	}

	private AscGrid loadGrid(String fileName) throws Exception {
		AscGrid grid = new AscGrid();
		grid.load(new File(getInputFullName(fileName)));
		if (grid.getCellCount() != getCellCount()) {
			throw new IllegalArgumentException(String.format("Grid \"%1$s\" has %2$d cells; nrow x ncol is %3$d", fileName,
					grid.getCellCount(), getCellCount()));
		}
		return grid;
	}

	private void initializeGrid() throws Exception {
		int cellCount = getCellCount();
		dem = new double[cellCount];
		AscGrid demGrid = loadGrid(input_dem);
		for (int i = 0; i < cellCount; i++) {
			dem[i] = demGrid.getValueAt(i);
		}
		xll = demGrid.getXll();
		yll = demGrid.getYll();
		isLlCenter = demGrid.isLlCenter();
		noDataValue = demGrid.getNoDataValue();
		fdir = new int[cellCount];
		fid = new int[cellCount];
		facc = new double[cellCount];
		vdf = new double[cellCount][LAYER_COUNT];
		vuf = new double[cellCount][LAYER_COUNT];
		cellWaterTransferTotal = new double[cellCount];
		channelCellRunoff = new double[cellCount];
		degreeDays = new float[cellCount];
	}

	private void initializeTopography() {
		ComputeFlowDirection.cfdir(this);
		DelineateWatershed.delineate(this);
		ComputeFlowAccumulationArea.cfacc(this);
		sid.clear();
		ComputationalOrderOfPixel.csid(this);
		anonLogger.config(String.format("Watershed of outlet (%1$d, %2$d): %3$d cells", outx, outy, getSidCount()));
	}

	/**
	 * Takes the upstream watersheds out of this run: the watershed becomes the cells of the outlet's
	 * delineated watershed that no contributing outlet drains, plus the contributing outlets, whose
	 * flows come from the contributors' results.
	 */
	private void initializeDependencies(Set<Integer> outlets) throws Exception {
		List<Integer> cells = DependencyData.loadContributorsData(this, outlets);
		int[] delineated = fid.clone();
		java.util.Arrays.fill(fid, -1);
		for (int iCell : cells) {
			fid[iCell] = delineated[iCell];
		}
		for (int iOutlet : dependencyData.GetDependentOutlets()) {
			fid[iOutlet] = 1;
		}
		sid.clear();
		ComputationalOrderOfPixel.csid(this);
		anonLogger.config(String.format("Watershed without its contributors %1$s: %2$d cells", outlets, getSidCount()));
	}

	private void initializeClockAndSeries() {
		clock = new SimulatorClock(forcing_start, forcing_end, syear, eyear, loops);
		for (Daily daily : Daily.values()) {
			if (daily.avaContext == TemporalData.AvailabilityContext.CORE || collectCalibrationData()) {
				dailyData.put(daily.getKeyText(), new TemporalData(daily.getLayerCount(), daily.getKeyText(), daily.nameText(),
						daily.getUnitsText(), TemporalData.ValueContext.AVERAGE_PER_CELL, daily.avaContext, anonLogger));
			}
		}
		for (Driver driver : new Driver[] { Driver.OBSERVED_DOC, Driver.OBSERVED_DON, Driver.OBSERVED_NH4, Driver.OBSERVED_NO3,
				Driver.OBSERVED_RUNOFF_ALL }) {
			driverData.put(driver.getKeyText(), new TemporalData(getOstep(), 1, driver.getKeyText(), driver.getColumnText(),
					driver.getUnitsText(), driver.getValueContext(), driver.getAvailabilityContext(), anonLogger));
		}
		spatialPools = new SpatialPoolManager(ncol, nrow, LAYER_COUNT);
		for (SpatialPool pool : SpatialPool.values()) {
			spatialPools.createSpatialDataPool(pool.getKeyText(), pool.isLayered(), pool.columnText, pool.unitsText,
					SpatialData.AvailabilityContext.CORE);
		}
		daysInYear.clear();
		for (int year = syear; year <= eyear; year++) {
			daysInYear.put(year, SimulatorClock.getDayCount(year, year));
		}
		resetAnnualValues();
	}

	/** @return every annual map (the fields named annual...), by field name */
	@SuppressWarnings("unchecked")
	public Map<String, Map<Integer, Float>> getAnnualValues() {
		Map<String, Map<Integer, Float>> annualMaps = new LinkedHashMap<>();
		for (java.lang.reflect.Field field : GlobalState.class.getFields()) {
			if (field.getName().startsWith("annual")) {
				try {
					annualMaps.put(field.getName(), (Map<Integer, Float>) field.get(this));
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		return annualMaps;
	}

	/** Sets every annual value of every simulated year to 0. */
	public void resetAnnualValues() {
		for (Map<Integer, Float> annualMap : getAnnualValues().values()) {
			annualMap.clear();
			for (int year = syear; year <= eyear; year++) {
				annualMap.put(year, 0f);
			}
		}
	}

	/**
	 * Soils: every cell uses the soil whose uniqueId is stty; when /soil holds no soil, it is derived
	 * from the calibration properties. Covers: every /cover item, placed by the cover map, with the
	 * initial plant and detritus pools of each cell's age and the soil's initial humus.
	 */
	private void initializeSoilsAndCovers(ISimulatorConfiguration simConfig) throws Exception {
		String soilGroup = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();
		if (simConfig.getSubKeys(soilGroup).isEmpty()) {
			SoilParameters.addDerivedSoilParameters(simConfig);
		}
		availableSoils.clear();
		for (String subKey : simConfig.getSubKeys(soilGroup)) {
			SoilParameters soil = new SoilParameters();
			if (!soil.initialize(simConfig, subKey)) {
				throw new IllegalArgumentException("Cannot initialize soil \"" + subKey + "\"");
			}
			soil.initializeForRun(this);
			availableSoils.put(soil.getUniqueId(), soil);
		}
		soilIds = SoilParameters.createSoilParametersIdMap(simConfig);
		if (!availableSoils.containsKey(soilIds[0])) {
			throw new IllegalArgumentException("No soil has uniqueId " + soilIds[0] + " (stty)");
		}

		availableCoverSpecies.clear();
		for (String subKey : simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.COVER.getKeyText())) {
			CoverSpecies cover = new CoverSpecies();
			if (!cover.initialize(simConfig, subKey)) {
				throw new IllegalArgumentException("Cannot initialize cover \"" + subKey + "\"");
			}
			cover.initializeForRun(clock, this);
			availableCoverSpecies.put(cover.getUniqueId(), cover);
		}
		int cellCount = getCellCount();
		coverIds = new int[cellCount];
		coverAges = new int[cellCount];
		AscGrid coverGrid = loadGrid(input_cover);
		AscGrid ageGrid = loadGrid(input_age);
		for (int iCell = 0; iCell < cellCount; iCell++) {
			coverIds[iCell] = (int) coverGrid.getValueAt(iCell);
			coverAges[iCell] = (int) ageGrid.getValueAt(iCell);
		}
		for (int i = 0; i < getSidCount(); i++) {
			int iCell = getSidAt(i);
			if (!availableCoverSpecies.containsKey(coverIds[iCell])) {
				throw new IllegalArgumentException("No cover has uniqueId " + coverIds[iCell] + " (cell " + iCell + ")");
			}
			setInitialPools(iCell);
		}
	}

	private void setInitialPools(int iCell) {
		CoverSpecies cover = getCoverAt(iCell);
		SoilParameters soil = getSoilAt(iCell);
		int age = coverAges[iCell];
		getSpatialDataPool(SpatialPool.BIOMASS_LEAF_N).setValue(iCell, 0, cover.getInitialBiomassLeafN(age));
		getSpatialDataPool(SpatialPool.BIOMASS_AG_STEM_N).setValue(iCell, 0, cover.getInitialBiomassAgStemN(age));
		getSpatialDataPool(SpatialPool.BIOMASS_BG_STEM_N).setValue(iCell, 0, cover.getInitialBiomassBgStemN(age));
		getSpatialDataPool(SpatialPool.DETRITUS_LEAF_N).setValue(iCell, 0, cover.getInitialDetritusLeafN(age));
		getSpatialDataPool(SpatialPool.DETRITUS_AG_STEM_N).setValue(iCell, 0, cover.getInitialDetritusAgStemN(age));
		for (int iLayer = 0; iLayer < LAYER_COUNT; iLayer++) {
			// roots and their detritus follow the cover's root distribution; humus the layer depths
			float rootFraction = cover.getRootValue(iLayer, soil);
			getSpatialDataPool(SpatialPool.BIOMASS_ROOT_N).setValue(iCell, iLayer, cover.getInitialBiomassRootN(age) * rootFraction);
			getSpatialDataPool(SpatialPool.DETRITUS_ROOT_N).setValue(iCell, iLayer, cover.getInitialDetritusRootN(age) * rootFraction);
			getSpatialDataPool(SpatialPool.DETRITUS_BG_STEM_N).setValue(iCell, iLayer,
					cover.getInitialDetritusBgStemN(age) * rootFraction);
			getSpatialDataPool(SpatialPool.HUMUS).setValue(iCell, iLayer,
					soil.getInitialHumusN() * soil.getLayerThickness(iLayer) / soil.getSoilColumnDepth());
		}
	}

	/**
	 * Installs the weather model. The mean air temperature, mean daily rain and warmest monthly
	 * mean air temperature of one loop of the run, at the outlet, are computed by stepping a
	 * second, separate instance of the same model through the run, so that the installed one
	 * starts the run untouched.
	 */
	public void setWeatherModel(IWeatherModel weatherModel, IWeatherModel meansModel) {
		this.weatherModel = weatherModel;
		SimulatorClock runClock = new SimulatorClock(clock);
		Map<String, double[]> monthSums = new HashMap<>();
		double airTSum = 0.0;
		double rainSum = 0.0;
		int dayCount = runClock.getTotalDayCount();
		for (int iDay = 0; iDay < dayCount; iDay++) {
			meansModel.updateForSimulationStepStart(runClock);
			float airT = meansModel.getAirTemperature(getOutletI(), runClock);
			airTSum += airT;
			rainSum += meansModel.getRain(getOutletI(), runClock);
			double[] monthSum = monthSums.computeIfAbsent(runClock.getYear() + "-" + runClock.getMonth(), k -> new double[2]);
			monthSum[0] += airT;
			monthSum[1]++;
			runClock.incrementDay();
		}
		avgAT = dayCount > 0 ? airTSum / dayCount : 0.0;
		computedMeanRain = dayCount > 0 ? (float) (rainSum / dayCount) : 0f;
		warmestMaxAverageMonthlyTemperature = -Float.MAX_VALUE;
		for (double[] monthSum : monthSums.values()) {
			warmestMaxAverageMonthlyTemperature = Math.max(warmestMaxAverageMonthlyTemperature, (float) (monthSum[0] / monthSum[1]));
		}
	}

	public void setTidewaterModel(ITidewaterModel tidewaterModel) {
		this.tidewaterModel = tidewaterModel;
	}

	/** @return the tidewater plug-in, null when none is configured */
	public ITidewaterModel getTidewaterModel() {
		return tidewaterModel;
	}

	/**
	 * Loads the observed runoff and stream chemistry files, when configured, into their driver
	 * series: one line a day from the first simulated day.
	 */
	public void loadObservedData() throws Exception {
		String[] fileNames = { input_runoff, input_stream_chem };
		gov.zenleza.velmautils.ILineLoader[] loaders = { new ObsRunoffLineLoader(this), new ObsStreamChemistryLineLoader(this) };
		for (int i = 0; i < fileNames.length; i++) {
			if (Utils.isNullOrEmpty(fileNames[i])) {
				continue;
			}
			try (BufferedReader reader = new BufferedReader(new FileReader(getInputFullName(fileNames[i])))) {
				int index = 0;
				String line;
				while ((line = reader.readLine()) != null) {
					index += loaders[i].applyData(index, line);
				}
			}
		}
	}

	/** Adds a year to the cover age of every watershed cell. */
	public void incrementCoverAges() {
		for (int i = 0; i < getSidCount(); i++) {
			coverAges[getSidAt(i)]++;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Configuration values
	// ------------------------------------------------------------------------------------------

	public boolean collectCalibrationData() {
		return collectCalibrationData;
	}

	public boolean isTransportBalanceCheckEnabled() {
		return enableTransportBalanceCheck;
	}

	public boolean haltOnTransportBalanceCheckFail() {
		return haltOnTransportBalanceCheckFail;
	}

	public void incrementTransportBalanceCheckFailedCount() {
		transportBalanceCheckFailedCount++;
	}

	public int getTransportBalanceCheckFailedCount() {
		return transportBalanceCheckFailedCount;
	}

	public boolean getAllOutputFileSuppression() {
		return suppressAllOutputFiles;
	}

	public AirSoilTemperatureManager.ModelOption getSoilTemperatureModelOption() {
		return AirSoilTemperatureManager.ModelOption.valueOf(soilTemperatureModel.trim().toUpperCase());
	}

	// ------------------------------------------------------------------------------------------
	// Grid geometry (ITopographicData)
	// ------------------------------------------------------------------------------------------

	public int getRowCount() {
		return nrow;
	}

	public int getColCount() {
		return ncol;
	}

	public int getCellCount() {
		return nrow * ncol;
	}

	public float getCellSize() {
		return cell;
	}

	public double getNoDataValue() {
		return noDataValue;
	}

	public double getXll() {
		return xll;
	}

	public double getYll() {
		return yll;
	}

	public boolean isLlCenter() {
		return isLlCenter;
	}

	public int getCellIndex(int x, int y) {
		return y * ncol + x;
	}

	public int getColIndex(int iCell) {
		return iCell % ncol;
	}

	public int getRowIndex(int iCell) {
		return iCell / ncol;
	}

	/** @return the neighbour of the cell in direction k (1..8), -1 when off the grid or k is not a direction */
	public int getAdjacentCellIndex(int iCell, int k) {
		if (k < 1 || k > 8) {
			return -1;
		}
		int x = getColIndex(iCell) + GridUtils.tx(k);
		int y = getRowIndex(iCell) + GridUtils.ty(k);
		return (x < 0 || x >= ncol || y < 0 || y >= nrow) ? -1 : getCellIndex(x, y);
	}

	/** Distance between cell centres in direction k. */
	public double dd(int k) {
		return new DdValue(getCellSize()).dd(k);
	}

	/**
	 * Contour length, the width of flow towards the neighbour in direction k: 0.5 cell sizes
	 * towards a side (odd k), 0.354 towards a corner (even k).
	 */
	public double cl(int k) {
		return (k % 2 == 1 ? 0.5 : 0.354) * getCellSize();
	}

	public double getDemAt(int iCell) {
		return dem[iCell];
	}

	// ------------------------------------------------------------------------------------------
	// Flow direction, accumulation and watershed
	// ------------------------------------------------------------------------------------------

	public int getFdirAt(int iCell) {
		return fdir[iCell];
	}

	public void setFdirAt(int iCell, int direction) {
		fdir[iCell] = direction;
	}

	public double getFaccAt(int iCell) {
		return facc[iCell];
	}

	public void setFaccAt(int iCell, double value) {
		facc[iCell] = value;
	}

	public int getFidAt(int iCell) {
		return fid[iCell];
	}

	public void setFidAt(int iCell, int value) {
		fid[iCell] = value;
	}

	public int getSidCount() {
		return sid.size();
	}

	/** @return the i-th watershed cell in computational order, higher cells before the cells they drain to */
	public int getSidAt(int i) {
		return sid.get(i);
	}

	public void addToSid(int iCell) {
		sid.add(iCell);
	}

	public int getOutletX() {
		return outx;
	}

	public int getOutletY() {
		return outy;
	}

	public int getOutletI() {
		return getCellIndex(outx, outy);
	}

	/** Water and solutes pass between two cells only within the watershed. */
	public boolean areCellsInSameCatchment(int iCell, int iAdjacent, int k) {
		return getFidAt(iCell) == 1 && getFidAt(iAdjacent) == 1;
	}

	public boolean isChannelCell(int iCell) {
		return Math.log(getFaccAt(iCell)) >= strm;
	}

	/** Whether the cell drains to its neighbour in direction k: a lower cell of the same catchment. */
	public boolean drainsTo(int iCell, int iAdjacent, int k) {
		return iAdjacent != -1 && areCellsInSameCatchment(iCell, iAdjacent, k) && getDemAt(iCell) > getDemAt(iAdjacent);
	}

	/** Sum of drop / distance over the lower neighbours a cell drains to. */
	public double getWwAt(int iCell) {
		double ww = 0.0;
		for (int k = 1; k <= 8; k++) {
			int iAdjacent = getAdjacentCellIndex(iCell, k);
			if (drainsTo(iCell, iAdjacent, k)) {
				ww += (getDemAt(iCell) - getDemAt(iAdjacent)) / dd(k);
			}
		}
		return ww;
	}

	// ------------------------------------------------------------------------------------------
	// Spatial pools (ISpatialDataProvider)
	// ------------------------------------------------------------------------------------------

	public SpatialData getSpatialDataPool(SpatialPool pool) {
		return spatialPools.getSpatialDataPool(pool.getKeyText());
	}

	public SpatialData getSpatialDataPool(String keyText) {
		return spatialPools.getSpatialDataPool(keyText);
	}

	public int getNumberOfSpatialDataPools() {
		return spatialPools.getNumberOfSpatialDataPools();
	}

	public List<String> getSpatialDataPoolKeyNames() {
		return spatialPools.getSpatialDataPoolKeyNames();
	}

	public List<SpatialData> getSpatialDataResultsColumns() {
		return spatialPools.getSpatialDataResultsColumns();
	}

	/** @return the new pool, null when one with the key already exists */
	public SpatialData createSpatialDataPool(String keyText, boolean isLayered, String nameText, String unitsText,
			SpatialData.AvailabilityContext avaContext) {
		return spatialPools.createSpatialDataPool(keyText, isLayered, nameText, unitsText, avaContext);
	}

	public float getValueAt(String keyText, int iCell, int iLayer) {
		return spatialPools.getValueAt(keyText, iCell, iLayer);
	}

	public void setValueAt(String keyText, int iCell, int iLayer, double value) {
		spatialPools.setValueAt(keyText, iCell, iLayer, value);
	}

	public float getNh4At(int iCell, int iLayer) {
		return getValueAt(SpatialPool.NH4.getKeyText(), iCell, iLayer);
	}

	public float getNo3At(int iCell, int iLayer) {
		return getValueAt(SpatialPool.NO3.getKeyText(), iCell, iLayer);
	}

	public float getDonAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.DON.getKeyText(), iCell, iLayer);
	}

	public float getDocAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.DOC.getKeyText(), iCell, iLayer);
	}

	public void setNh4At(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.NH4.getKeyText(), iCell, iLayer, value);
	}

	public void setNo3At(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.NO3.getKeyText(), iCell, iLayer, value);
	}

	public void setDonAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.DON.getKeyText(), iCell, iLayer, value);
	}

	public void setDocAt(int iCell, int iLayer, double value) {
		setValueAt(SpatialPool.DOC.getKeyText(), iCell, iLayer, value);
	}

	public void addToNh4At(int iCell, int iLayer, double value) {
		spatialPools.addToValueAt(SpatialPool.NH4.getKeyText(), iCell, iLayer, value);
	}

	public void addToNo3At(int iCell, int iLayer, double value) {
		spatialPools.addToValueAt(SpatialPool.NO3.getKeyText(), iCell, iLayer, value);
	}

	public void addToDonAt(int iCell, int iLayer, double value) {
		spatialPools.addToValueAt(SpatialPool.DON.getKeyText(), iCell, iLayer, value);
	}

	public void addToDocAt(int iCell, int iLayer, double value) {
		spatialPools.addToValueAt(SpatialPool.DOC.getKeyText(), iCell, iLayer, value);
	}

	public float getHumusAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.HUMUS.getKeyText(), iCell, iLayer);
	}

	/** Water stored in the layer (mm). */
	public float getSzAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
	}

	/** Volumetric soil moisture of the layer: stored water over layer thickness. */
	public float getSoilMoistureAt(int iCell, int iLayer) {
		return getVolumetricSoilMoistureAt(iCell, iLayer);
	}

	public float getVolumetricSoilMoistureAt(int iCell, int iLayer) {
		return getSzAt(iCell, iLayer) / getSoilAt(iCell).getLayerThickness(iLayer);
	}

	public float getVolumetricSoilMoisturePercentAt(int iCell, int iLayer) {
		return getVolumetricSoilMoistureAt(iCell, iLayer) * 100.0f;
	}

	public float getGroundTemperatureAt(int iCell, int iLayer) {
		return getValueAt(SpatialPool.GROUND_TEMPERATURE_LAYERS.getKeyText(), iCell, iLayer);
	}

	public double getStandingWaterAt(int iCell) {
		return getValueAt(SpatialPool.STANDING_WATER.getKeyText(), iCell, 0);
	}

	/** The degree days the cell's cover has accumulated this year, as of today. */
	public float getDegreeDayAt(int iCell) {
		return degreeDays[iCell];
	}

	public void setDegreeDayAt(int iCell, float degreeDay) {
		degreeDays[iCell] = degreeDay;
	}

	/** Adds water (mm) a water drain took from the cell's standing water today. */
	public void addToCellWaterTransferTotal(int iCell, double amount) {
		cellWaterTransferTotal[iCell] += amount;
	}

	/** The water (mm) water drains took from the cell's standing water today; a spatial data writer source. */
	@SpatialDataSource(name = "CELL_WATER_TRANSFER_TOTAL")
	public double getCellWaterTransferTotal(int iCell) {
		return cellWaterTransferTotal[iCell];
	}

	/** Sets the water (mm/day) a cell passes into the channel today. */
	public void setChannelCellRunoff(int iCell, double runoffMm) {
		channelCellRunoff[iCell] = runoffMm;
	}

	/**
	 * @param nonChannelValue the value returned for a cell that is not a channel cell
	 * @return the water a channel cell receives today (m3/s)
	 */
	public double getChannelCellRunoff(int iCell, float nonChannelValue) {
		if (!isChannelCell(iCell)) {
			return nonChannelValue;
		}
		return channelCellRunoff[iCell] / 1000.0 * getCellSize() * getCellSize() / 86400.0;
	}

	/** Clears the day's per-cell water transfers and channel runoff. */
	public void clearTodayWaterTransfers() {
		java.util.Arrays.fill(cellWaterTransferTotal, 0.0);
		java.util.Arrays.fill(channelCellRunoff, 0.0);
	}

	public double getNh4SolubilityCoefficient() {
		return averageSoilLossFraction(SoilParameters::getNh4LossFraction);
	}

	public double getNo3SolubilityCoefficient() {
		return averageSoilLossFraction(SoilParameters::getNo3LossFraction);
	}

	public double getDonSolubilityCoefficient() {
		return averageSoilLossFraction(SoilParameters::getDonLossFraction);
	}

	public double getDocSolubilityCoefficient() {
		return averageSoilLossFraction(SoilParameters::getDocLossFraction);
	}

	/** The surface solubility of a solute: its loss fraction, averaged over the soils in use. */
	private double averageSoilLossFraction(java.util.function.ToDoubleFunction<SoilParameters> lossFraction) {
		return availableSoils.values().stream().filter(soil -> getSoilCellCount(soil.getUniqueId()) > 0).mapToDouble(lossFraction)
				.average().orElse(0.0);
	}

	// ------------------------------------------------------------------------------------------
	// Sparse pools
	// ------------------------------------------------------------------------------------------

	public void setSparsePoolValueAt(String keyText, int iCell, int iLayer, float value, boolean createIfMissing) {
		sparsePools.setSparsePoolValueAt(keyText, iCell, iLayer, value, createIfMissing);
	}

	public Map<Integer, Float> getSparseCells(String keyText, int iLayer) {
		return sparsePools.getSparseCells(keyText, iLayer);
	}

	public void clearSparsePool(String keyText) {
		sparsePools.clearSparsePool(keyText);
	}

	public static void writeSpatialDataMapFile(GlobalState gS, String dataSourceName, int iLayer, Map<Integer, Float> cellValues,
			boolean trimOutputToWatershedBoundary) {
		SparsePoolManager.writeSpatialDataMapFile(gS, dataSourceName, iLayer, cellValues, trimOutputToWatershedBoundary);
	}

	// ------------------------------------------------------------------------------------------
	// Daily, driver and annual data
	// ------------------------------------------------------------------------------------------

	public TemporalData getDailyData(String keyText) {
		return dailyData.getTemporalData(keyText);
	}

	/** @return every daily series, in the order of {@link Daily} */
	public List<TemporalData> getDailyData() {
		return dailyData.get();
	}

	/** @return the driver series of the key, null when there is none */
	public TemporalData getDriverData(String keyText) {
		return driverData.getTemporalData(keyText);
	}

	// ------------------------------------------------------------------------------------------
	// Clock and weather
	// ------------------------------------------------------------------------------------------

	public ISimulatorClock getClock() {
		return clock;
	}

	/** Number of steps of the whole run, over all loops. */
	public int getNstep() {
		return clock.getTotalAllLoopsCount();
	}

	/** Number of days of one loop, the length of the driver series. */
	public int getOstep() {
		return clock.getTotalDayCount();
	}

	/** Number of driver file days before the first simulated day. */
	public int getStartDayOffset() {
		return syear > forcing_start ? SimulatorClock.getDayCount(forcing_start, syear - 1) : 0;
	}

	public float getAirTemperature(int iCell) {
		return weatherModel.getAirTemperature(iCell, clock);
	}

	public float getAirTemperature(int iCell, ISimulatorClock atClock) {
		return weatherModel.getAirTemperature(iCell, atClock);
	}

	public float getRain(int iCell) {
		return weatherModel.getRain(iCell, clock);
	}

	public float getRainAt(int iCell, ISimulatorClock atClock) {
		return weatherModel.getRain(iCell, atClock);
	}

	public float getSnow(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnow(iCell, atClock);
	}

	public float getSnowDepth(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnowDepth(iCell, atClock);
	}

	public float getSnowMelt(int iCell) {
		return weatherModel.getSnowMelt(iCell, clock);
	}

	public float getSnowMelt(int iCell, ISimulatorClock atClock) {
		return weatherModel.getSnowMelt(iCell, atClock);
	}

	/** Mean daily rain over the run (mm/day). */
	public float getComputedMeanRain() {
		return computedMeanRain;
	}

	/** The highest irradiance of any watershed cell today. */
	public float getMaxAreaIrradiance() {
		SpatialData irradiance = getSpatialDataPool(SpatialPool.IRRADIANCE);
		float max = 0f;
		for (int i = 0; i < getSidCount(); i++) {
			max = Math.max(max, irradiance.getValueFlt(getSidAt(i), 0));
		}
		return max;
	}

	// ------------------------------------------------------------------------------------------
	// Covers and soils
	// ------------------------------------------------------------------------------------------

	public int getLayerCount() {
		return LAYER_COUNT;
	}

	public CoverSpecies getCoverAt(int iCell) {
		return availableCoverSpecies.get(coverIds[iCell]);
	}

	/** @return the cover of the uniqueId, null when there is none */
	public CoverSpecies getCover(int uniqueId) {
		return availableCoverSpecies.get(uniqueId);
	}

	public int getCoverAgeAt(int iCell) {
		return coverAges[iCell];
	}

	public void setCoverAgeAt(int iCell, int age) {
		coverAges[iCell] = age;
	}

	/** Number of watershed cells with the cover. */
	public int getCoverCellCount(int uniqueId) {
		int count = 0;
		for (int i = 0; i < getSidCount(); i++) {
			if (coverIds[getSidAt(i)] == uniqueId) {
				count++;
			}
		}
		return count;
	}

	public boolean isCoverReferenced(int uniqueId) {
		return getCoverCellCount(uniqueId) > 0;
	}

	public SoilParameters getSoilAt(int iCell) {
		return availableSoils.get(soilIds[iCell]);
	}

	/** Number of watershed cells with the soil. */
	public int getSoilCellCount(int uniqueId) {
		int count = 0;
		for (int i = 0; i < getSidCount(); i++) {
			if (soilIds[getSidAt(i)] == uniqueId) {
				count++;
			}
		}
		return count;
	}

	public double getBiomassLeafCarbon(int iCell) {
		return getValueAt(SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0) * getCoverAt(iCell).getBiomassCtoN(LsrCategory.LEAF);
	}

	public double getBiomassAgStemCarbon(int iCell) {
		return getValueAt(SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0) * getCoverAt(iCell).getBiomassCtoN(LsrCategory.AG_STEM);
	}

	public double getBiomassBgStemCarbon(int iCell) {
		return getValueAt(SpatialPool.BIOMASS_BG_STEM_N.getKeyText(), iCell, 0) * getCoverAt(iCell).getBiomassCtoN(LsrCategory.BG_STEM);
	}

	public double getBiomassRootCarbon(int iCell, int iLayer) {
		return getValueAt(SpatialPool.BIOMASS_ROOT_N.getKeyText(), iCell, iLayer) * getCoverAt(iCell).getBiomassCtoN(LsrCategory.ROOT);
	}

	public double getBiomassRootCarbon(int iCell) {
		return getSpatialDataPool(SpatialPool.BIOMASS_ROOT_N).getLayeredSumDbl(iCell) * getCoverAt(iCell).getBiomassCtoN(LsrCategory.ROOT);
	}

	public double getAgBiomassCarbonAt(int iCell) {
		return getBiomassLeafCarbon(iCell) + getBiomassAgStemCarbon(iCell);
	}

	public double getTotalBiomassCarbonAt(int iCell) {
		return getAgBiomassCarbonAt(iCell) + getBiomassBgStemCarbon(iCell) + getBiomassRootCarbon(iCell);
	}

	public double getTotalBiomassNitrogenAt(int iCell) {
		return getValueAt(SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0)
				+ getValueAt(SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0)
				+ getValueAt(SpatialPool.BIOMASS_BG_STEM_N.getKeyText(), iCell, 0)
				+ getSpatialDataPool(SpatialPool.BIOMASS_ROOT_N).getLayeredSumDbl(iCell);
	}

	/*
	 * The share of effort a cell's plants put into acquiring each of the four resources of the
	 * multiple element limitation model. Nothing reallocates it, so the shares stay even.
	 */

	public double GetEffortToCO2(int iCell) {
		return 0.25;
	}

	public double GetEffortToN(int iCell) {
		return 0.25;
	}

	public double GetEffortToP(int iCell) {
		return 0.25;
	}

	public double GetEffortToWater(int iCell) {
		return 0.25;
	}

	// ------------------------------------------------------------------------------------------
	// Input and output locations
	// ------------------------------------------------------------------------------------------

	public File getInputDataLocationDir() {
		return inputDataLocationDir;
	}

	/** @return the name as given when absolute, else resolved in the input data location */
	public String getInputFullName(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file.getPath() : new File(getInputDataLocationDir(), name).getPath();
	}

	/** @return the full name of a file in the run's output location */
	public String getOutputFullName(String fileName) {
		return getOutputFullName(fileName, true);
	}

	/**
	 * @param isFile false when the name is a folder, which is then created
	 * @return the full name of a file or folder in the run's output location
	 */
	public String getOutputFullName(String name, boolean isFile) {
		File file = new File(getOutputLocationDir(), name);
		if (!isFile && !file.isDirectory() && !file.mkdirs()) {
			throw new IllegalArgumentException("Cannot create the output folder \"" + file + "\"");
		}
		return file.getPath();
	}

	public File getOutputLocationDir() {
		return outputDataLocationDir;
	}

	public File getOutputLocationRoot() {
		return outputDataLocationRoot;
	}
}
