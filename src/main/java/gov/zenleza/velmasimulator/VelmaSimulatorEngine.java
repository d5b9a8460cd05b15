/*
 * Builds one simulation run and steps it day by day until the clock reports every loop done,
 * writing each day's and year's results as it goes. initialize builds the shared GlobalState
 * first, then the weather, tidewater and penumbra drivers, the core processes, the optional
 * mercury model and each configured contaminant, and places each one in the role lists it takes
 * part in. runDay then clears the day's slots, advances the drivers, and runs the water, chemical
 * and transport steps in that order, each sweeping the cells in the order GlobalState lists them.
 * Each role list is called in the order it was filled, so psm runs before mercury, and mercury
 * before the contaminants. finish closes every output once, whether the run ends normally or
 * fails. An engine can be set up only once, so a fresh engine is needed for each run.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Runs a simulation: builds the shared state and every part the configuration switches on, then
 * steps day by day through every loop and year, calling each process in its place in the day, and
 * writes the run's output files: DailyResults.csv (a row a day, with the contaminants' series),
 * AnnualResults.csv (a row a year),
 * DemState.csv, CoverState.csv, SoilState.csv, the cell writer files and the configured spatial
 * writers' grids.
 */
public class VelmaSimulatorEngine {

	/** Per-cell day buffers and writers; there whenever transport runs. */
	public CellDataWriterManager cellWriterMgr = new CellDataWriterManager();

	private final String simConfigXmlFullName;
	private GlobalState gS = new GlobalState();
	private IVelmaSimulatorResultsCollector results;
	/**
	 * Set before any set-up work, so an engine whose set-up failed also refuses a second
	 * initialize.
	 */
	private boolean isInitialized;
	/**
	 * Makes finish run once, although both the run methods and their error paths may call it.
	 */
	private boolean isFinished;

	private IWeatherModel weatherModel;
	private final WaterBalance waterBalance = new WaterBalance();
	private final Psm4dLsr psm = new Psm4dLsr();
	private AirSoilTemperatureManager astManager;
	private final WaterTemperature waterTemperature = new WaterTemperature();
	private final StreamTemperatureModel streamTemperature = new StreamTemperatureModel();
	private Mercury mercury;
	private final List<IContaminantModel> contaminants = new ArrayList<>();
	private final List<PenumbraModelProxy> penumbras = new ArrayList<>();
	private final DisturbanceModelManager disturbanceMgr = new DisturbanceModelManager();
	/** Spatial writers and the day buffers of the fluxes they can write. */
	public SpatialDataWriterManager spatialWriterMgr;

	/**
	 * Role lists are filled in initialize; runDay calls each process through every list it appears
	 * in, in the order it was added.
	 */
	private final List<IStepByCell> stepByCellProcesses = new ArrayList<>();
	private final List<ISurfaceProcess> surfaceProcesses = new ArrayList<>();
	private final List<IChemicalProcess> chemicalProcesses = new ArrayList<>();
	private final List<ILateralTransport> lateralTransports = new ArrayList<>();
	private final List<ICellTransport> cellTransports = new ArrayList<>();
	private final List<IVerticalTransport> verticalTransports = new ArrayList<>();

	/** The series of DailyResults.csv: GlobalState's, then each contaminant's. */
	private final List<TemporalData> dailyResultsSeries = new ArrayList<>();
	/**
	 * Both writers stay null when all output files are suppressed; writeDayOutputs and finish
	 * check for that.
	 */
	private PrintWriter dailyResultsWriter;
	private PrintWriter annualResultsWriter;
	private Handler traceHandler;

	/**
	 * @param simConfigXmlFullName the configuration file the run's configuration was loaded from
	 */
	public VelmaSimulatorEngine(String simConfigXmlFullName) {
		this.simConfigXmlFullName = simConfigXmlFullName;
	}

	public GlobalState getGlobalState() {
		return gS;
	}

	public List<IContaminantModel> getContaminants() {
		return contaminants;
	}

	/**
	 * Runs the whole simulation, every loop of every year.
	 *
	 * @param results collects results once a day; may be null
	 */
	public void runSimulation(ISimulatorConfiguration simConfig, IVelmaSimulatorResultsCollector results) throws Exception {
		this.results = results;
		// Whatever initialize or a day throws, finish still closes the outputs opened so far
		// before the exception leaves.
		try {
			initialize(simConfig);
			while (!gS.getClock().isAllLoopsDone()) {
				runDay();
			}
		} finally {
			finish();
		}
	}

	/**
	 * Sets up the run and simulates its first year.
	 *
	 * @return true when all loops are done
	 */
	public boolean runSimulationYear(ISimulatorConfiguration simConfig) throws Exception {
		// A failed set-up closes what it opened here, because the caller gets no engine state it
		// could finish itself.
		try {
			initialize(simConfig);
		} catch (Exception ex) {
			finish();
			throw ex;
		}
		return runSimulationYear();
	}

	/**
	 * Simulates the next year, rolling over into the next loop after the end year.
	 *
	 * @return true when all loops are done
	 */
	public boolean runSimulationYear() throws Exception {
		ISimulatorClock clock = gS.getClock();
		try {
			// The do-while runs at least one day, so a call made at the start of a year runs that
			// whole year instead of stopping at once; it stops when the next day is a year start.
			do {
				runDay();
			} while (!clock.isAllLoopsDone() && !clock.isStartOfYear());
		} catch (Exception ex) {
			finish();
			throw ex;
		}
		// The outputs are closed only after the last year; until then the caller may call again to
		// run the next year.
		if (clock.isAllLoopsDone()) {
			finish();
		}
		return clock.isAllLoopsDone();
	}

	// ------------------------------------------------------------------------------------------
	// Set up
	// ------------------------------------------------------------------------------------------

	private void initialize(ISimulatorConfiguration simConfig) throws Exception {
		if (isInitialized) {
			throw new IllegalStateException("The simulation of \"" + simConfigXmlFullName + "\" is already set up");
		}
		// Logging is set up before gS.initialize so its messages reach the console, but the trace
		// file must wait for gS, which holds the log level and the output location.
		isInitialized = true;
		initializeConsoleLogging();
		GlobalState.anonLogger.info("Setting up the simulation of \"" + simConfigXmlFullName + "\"");
		gS.initialize(simConfig);
		initializeTraceLogging();

		weatherModel = WeatherModelManager.createWeatherModel(simConfig, gS);
		// A second model is built from the same configuration and handed to gS with the first;
		// only weatherModel is advanced each day in runDay.
		IWeatherModel meansModel = WeatherModelManager.createWeatherModel(simConfig, gS);
		if (weatherModel == null || meansModel == null) {
			throw new IllegalArgumentException("No weather model: /weather must hold at most one valid model");
		}
		weatherModel.initializeForRun(this);
		meansModel.initializeForRun(this);
		gS.setWeatherModel(weatherModel, meansModel);
		gS.loadObservedData();

		// The tidewater model is optional: it is built only when the configuration names at least
		// one, and then it must build.
		if (TidewaterModelManager.getTidewaterModelsCount(simConfig) > 0) {
			ITidewaterModel tidewaterModel = TidewaterModelManager.createTidewaterModel(simConfig, gS);
			if (tidewaterModel == null) {
				throw new IllegalArgumentException("No tidewater model: /tidewater must hold one valid model");
			}
			tidewaterModel.initializeForRun(gS);
			gS.setTidewaterModel(tidewaterModel);
		}
		// Each penumbra sub-key becomes its own proxy, and runDay runs them in this order.
		for (String subKeyText : simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.PENUMBRA_MODEL.getKeyText())) {
			PenumbraModelProxy penumbra = new PenumbraModelProxy(subKeyText, simConfig);
			penumbra.initializeForRun(gS);
			penumbras.add(penumbra);
		}

		astManager = new AirSoilTemperatureManager(gS.getSoilTemperatureModelOption());
		streamTemperature.initializeForRun(gS);
		waterBalance.initializeForRun(gS);
		psm.initializeForRun(gS);
		// Water balance is the only step-by-cell process; psm takes part both in the chemical step
		// and in the cell transport step.
		stepByCellProcesses.add(waterBalance);
		chemicalProcesses.add(psm);
		cellTransports.add(psm);

		// Mercury runs only when the mercury group has a sub-key equal to the class's simple name;
		// it joins every role list except step-by-cell and cell transport.
		if (simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.MERCURY_MODEL.getKeyText()).contains(Mercury.class.getSimpleName())) {
			mercury = new Mercury();
			if (!mercury.initialize(simConfig)) {
				throw new IllegalArgumentException("Cannot initialize /mercury/Mercury");
			}
			mercury.initializeForRun(gS);
			surfaceProcesses.add(mercury);
			chemicalProcesses.add(mercury);
			lateralTransports.add(mercury);
			verticalTransports.add(mercury);
		}
		String contaminantGroup = ISimulatorConfiguration.GroupKey.CONTAMINANT.getKeyText();
		for (String subKeyText : simConfig.getSubKeys(contaminantGroup)) {
			// A class name without a dot is looked up in this engine's package, so "Foo" becomes
			// gov.zenleza.velmasimulator.Foo; the class must implement IContaminantModel and have
			// a public no-argument constructor.
			String className = simConfig.getProperty(simConfig.getKeyText(contaminantGroup, subKeyText, ISimulatorConfiguration.MODEL_CLASS_KEYTEXT)).trim();
			IContaminantModel contaminant = (IContaminantModel) Class.forName(className.contains(".") ? className
					: getClass().getPackage().getName() + "." + className).getConstructor().newInstance();
			if (!contaminant.initialize(simConfig.getKeyText(contaminantGroup, subKeyText), simConfig)) {
				throw new IllegalArgumentException("Cannot initialize contaminant \"" + subKeyText + "\"");
			}
			contaminant.initializeForRun(gS);
			contaminants.add(contaminant);
			// Each contaminant takes part in every step except the step-by-cell water sweep.
			surfaceProcesses.add(contaminant);
			chemicalProcesses.add(contaminant);
			lateralTransports.add(contaminant);
			cellTransports.add(contaminant);
			verticalTransports.add(contaminant);
		}

		// Cell writers are loaded after the contaminants exist, because they receive the
		// contaminant list.
		cellWriterMgr.load(gS, simConfig, contaminants);
		spatialWriterMgr = new SpatialDataWriterManager(gS.getColCount(), gS.getRowCount(), gS.getLayerCount());
		// The disturbances and the spatial writers both see gS, the spatial writer manager's own
		// day buffers and every contaminant as data providers.
		List<ISpatialDataProvider> providers = new ArrayList<>();
		providers.add(gS);
		providers.add(spatialWriterMgr);
		providers.addAll(contaminants);
		disturbanceMgr.load(gS, providers, simConfig);
		if (!spatialWriterMgr.load(gS, providers, simConfig)) {
			throw new IllegalArgumentException("Cannot load the spatial data writers");
		}
		GlobalState.anonLogger.config(spatialWriterMgr.getCurrentWritersText(gS));

		// The state files and the results headers are written before the collector is set up, and
		// before the first day runs.
		writeStateFiles();
		if (results != null) {
			results.initForSimulation(this);
		}
		GlobalState.anonLogger.info(String.format("Simulating %1$d-%2$d, %3$d loop(s), %4$d watershed cells", gS.syear, gS.eyear,
				gS.getClock().getNumberOfLoops(), gS.getSidCount()));
	}

	/** Console output: terse lines, without the trace levels; replaces an earlier run's handlers. */
	private static void initializeConsoleLogging() {
		// The logger is shared by every engine, so handlers left by an earlier run in the same
		// process are removed here.
		for (Handler handler : GlobalState.anonLogger.getHandlers()) {
			// flushed, not closed: closing the console handler would close System.out
			handler.flush();
			GlobalState.anonLogger.removeHandler(handler);
		}
		// Without this, records would also reach the parent handlers and could print twice.
		GlobalState.anonLogger.setUseParentHandlers(false);
		Handler console = new CustomConsoleLogHandler(new TerseLogFormatter());
		console.setFilter(new CustomConsoleFilter());
		GlobalState.anonLogger.addHandler(console);
	}

	/** Trace output: the FINE to FINEST records, at the configured log level, to Trace.csv. */
	private void initializeTraceLogging() throws Exception {
		// The configured name is trimmed and upper-cased before parsing, so " fine " becomes FINE;
		// a name Level does not know makes parse throw and stops set-up.
		GlobalState.anonLogger.setLevel(Level.parse(gS.logLevel.trim().toUpperCase()));
		if (!gS.getAllOutputFileSuppression()) {
			traceHandler = new FileHandler(gS.getOutputFullName("Trace.csv"));
			traceHandler.setFormatter(new CsvLogFormatter());
			traceHandler.setFilter(new TraceFilter());
			// The handler accepts every level, so the logger's level and the trace filter alone
			// decide what reaches Trace.csv.
			traceHandler.setLevel(Level.ALL);
			GlobalState.anonLogger.addHandler(traceHandler);
		}
	}

	/** DemState.csv, CoverState.csv, SoilState.csv and the headers of the daily and annual results. */
	private void writeStateFiles() throws Exception {
		// With all output suppressed, no files are created and the results writers stay null.
		if (gS.getAllOutputFileSuppression()) {
			return;
		}
		int contributorCellCount = 0;
		for (int iOutlet : gS.dependencyData.GetDependentOutlets()) {
			// Each dependent outlet adds its own cell count and its contributor count; outlets
			// with 10 + 5 and 3 + 2 give 20.
			contributorCellCount += gS.dependencyData.GetDemSidCount(iOutlet) + gS.dependencyData.GetTotalContributorSidCount(iOutlet);
		}
		try (PrintWriter writer = new PrintWriter(gS.getOutputFullName("DemState.csv"))) {
			writer.println("Cell_Size_(meters),Delineated_Cell_Count,Total_Contributors_Cell_Count");
			writer.println(gS.getCellSize() + "," + gS.getSidCount() + "," + contributorCellCount);
		}
		try (PrintWriter writer = new PrintWriter(gS.getOutputFullName("CoverState.csv"))) {
			writer.println(CoverSpecies.getStateCsvTextHeader());
			for (CoverSpecies cover : gS.availableCoverSpecies.values()) {
				writer.println(cover.getStateAsCsvText(gS));
			}
		}
		try (PrintWriter writer = new PrintWriter(gS.getOutputFullName("SoilState.csv"))) {
			writer.println(SoilParameters.getStateCsvTextHeader());
			for (SoilParameters soil : gS.availableSoils.values()) {
				writer.println(soil.getStateAsCsvText(gS));
			}
		}
		// The suffix contains "Average", so a SUM_OF_CELLS series with units shows them per square
		// metre: a two-layer "Runoff" in "mm" heads columns such as
		// Runoff(mm/m2)_Delineated_Average_Layer_1.
		String suffixText = TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText();
		StringBuilder header = new StringBuilder("Year,Day");
		// The series list is fixed here, and writeDayOutputs writes its values in this same order,
		// so header and rows line up.
		dailyResultsSeries.addAll(gS.getDailyData());
		for (IContaminantModel contaminant : contaminants) {
			dailyResultsSeries.addAll(contaminant.getDailyData());
		}
		for (TemporalData daily : dailyResultsSeries) {
			// Layers are labelled from 1 while the values are read from layer 0, so each series
			// gives the same number of columns in the header and in every row.
			for (int layer = 1; layer <= daily.getLayerCount(); layer++) {
				header.append(',').append(daily.getColumnText(suffixText, layer));
			}
		}
		dailyResultsWriter = new PrintWriter(gS.getOutputFullName("DailyResults.csv"));
		dailyResultsWriter.println(header);
		annualResultsWriter = new PrintWriter(gS.getOutputFullName("AnnualResults.csv"));
		// The annual row is later built from the same map's values, which keeps its columns in
		// step with these keys.
		annualResultsWriter.println("Year," + String.join(",", gS.getAnnualValues().keySet()));
	}

	// ------------------------------------------------------------------------------------------
	// One day
	// ------------------------------------------------------------------------------------------

	private void runDay() throws Exception {
		ISimulatorClock clock = gS.getClock();
		// The day index is read before the clock moves, and it marks the slot of every daily
		// series written today.
		int iDay = clock.getZeroBasedDayOfYear();
		// The annual totals and each cover's annual data restart at the first day of each loop,
		// not at each year.
		if (clock.isAtLoopStart()) {
			gS.resetAnnualValues();
			for (CoverSpecies cover : gS.availableCoverSpecies.values()) {
				cover.initializeAnnualData(clock);
			}
		}
		if (clock.isStartOfYear()) {
			for (int iOutlet : gS.dependencyData.GetDependentOutlets()) {
				// Each dependent outlet loads its daily steps for the length of the coming year.
				gS.dependencyData.loadDailySteps(iOutlet, clock.getDaysInYear());
			}
			spatialWriterMgr.clearPerYearBuffers();
			// Cover ages advance at every year start except the first day of the simulation.
			if (!clock.isAtSimulationStart()) {
				gS.incrementCoverAges();
			}
		}

		// clear today's slot of every daily series and counter
		for (TemporalData daily : gS.getDailyData()) {
			// Only GlobalState's daily series are zeroed here; each value must be cleared before
			// the processes add to it.
			for (int iLayer = 0; iLayer < daily.getLayerCount(); iLayer++) {
				daily.setValue(iDay, iLayer, 0f);
			}
		}
		for (CoverSpecies cover : gS.availableCoverSpecies.values()) {
			cover.clearTodayCounters(clock);
		}
		for (SoilParameters soil : gS.availableSoils.values()) {
			soil.clearTodayCounters(clock);
		}
		if (mercury != null) {
			mercury.clearPerDayCounters(clock);
		}
		spatialWriterMgr.zeroAllDayBuffers();
		cellWriterMgr.zeroAllDayBuffers();
		gS.clearTodayWaterTransfers();

		// the day's drivers
		weatherModel.updateForSimulationStepStart(clock);
		if (gS.getTidewaterModel() != null) {
			gS.getTidewaterModel().updateForSimulationStepStart(clock, gS);
		}
		for (PenumbraModelProxy penumbra : penumbras) {
			penumbra.run(clock, gS);
		}
		for (IContaminantModel contaminant : contaminants) {
			contaminant.updateForSimulationStepStart(this);
		}
		// The flag is true for the pass before the day's steps and false for the pass after them.
		disturbanceMgr.apply(true, clock, this, cellWriterMgr, spatialWriterMgr);
		astManager.updateSurfaceAndSoilTemperatures(clock, this);

		LocalStepState stepState = new LocalStepState();
		// The three steps share one LocalStepState, so values left by the water step can be read
		// by the chemical and transport steps.
		runWaterStep(clock, stepState);
		runChemicalStep(stepState);
		runTransportStep(stepState);

		for (IContaminantModel contaminant : contaminants) {
			contaminant.updateForSimulationStepEnd(this);
		}
		disturbanceMgr.apply(false, clock, this, cellWriterMgr, spatialWriterMgr);
		MeanPsm.meanPsm(clock, this);
		// Means and annual totals are updated before results are collected and written, so those
		// outputs include today.
		AnnualValues.ann(clock, gS);
		if (results != null) {
			results.updateResults(this);
		}
		writeDayOutputs(clock);

		// Outputs are written before the day advances, so they carry the day just simulated; after
		// the clock moves into a new loop the calendar is reset.
		clock.incrementDay();
		if (clock.isAtLoopStart()) {
			clock.resetCalendar();
		}
	}

	/** Water, surface processes and water temperatures, cell by cell in computational order. */
	private void runWaterStep(ISimulatorClock clock, LocalStepState stepState) throws Exception {
		// Each step-by-cell process finishes all of its phases for a cell before the surface
		// processes touch that cell.
		for (IStepByCell process : stepByCellProcesses) {
			process.doStepStart(this, stepState);
		}
		for (ISurfaceProcess process : surfaceProcesses) {
			process.doSurfaceStepStart(this, stepState);
		}
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			// The cell's dependency status is found once and given to every surface process.
			boolean isDependencyCell = gS.dependencyData.isDependentUpon(iCell);
			for (IStepByCell process : stepByCellProcesses) {
				process.doCellStart(iCell, this, stepState);
				process.doCellSurface(iCell, this, stepState);
				for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
					process.doCellLayer(iCell, iLayer, this, stepState);
				}
				process.doCellEnd(iCell, this, stepState);
			}
			for (ISurfaceProcess process : surfaceProcesses) {
				process.doSurfaceCell(iCell, this, stepState, isDependencyCell);
			}
			// Water temperature and stream temperature are updated for the cell right after its
			// water and surface work, before the next cell.
			waterTemperature.updateWaterTemperatureAtCell(iCell, this, false, stepState);
			if (gS.useLinearRegressionStreamTemperature) {
				StreamTemperatureLinearRegressionModel.updateStreamTemperature(iCell, clock, this);
			} else {
				updateStreamTemperature(iCell, clock, stepState);
			}
		}
		for (ISurfaceProcess process : surfaceProcesses) {
			process.doSurfaceStepEnd(this, stepState);
		}
		for (IStepByCell process : stepByCellProcesses) {
			process.doStepEnd(this, stepState);
		}
	}

	/** Blends the cell's surface water with the water flowing into it, then warms or cools it. */
	private void updateStreamTemperature(int iCell, ISimulatorClock clock, LocalStepState stepState) throws Exception {
		// Blending terms are reset first, because the same stream model serves every cell and
		// would otherwise carry the last cell's inflows.
		streamTemperature.resetBlendingTerms();
		boolean hasWater = gS.getStandingWaterAt(iCell) > 0.0;
		Map<Integer, Double> inflows = new java.util.HashMap<>();
		for (Map<Integer, Double> layerInflows : stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_LATERAL_IN.getKeyText())) {
			// Inflows from one neighbour are summed over all layers: 2 mm in layer 0 and 1 mm in
			// layer 1 from cell 5 give 3 mm.
			layerInflows.forEach((iAdjacent, mm) -> inflows.merge(iAdjacent, mm, Double::sum));
		}
		for (Map.Entry<Integer, Double> inflow : inflows.entrySet()) {
			// Only a positive total is blended; a cell with no standing water and no positive
			// inflow skips the blend but still has its temperature updated.
			if (inflow.getValue() > 0.0) {
				// mm, as the cell's own STANDING_WATER the blend weighs them against
				streamTemperature.gatherBlendingTerms(iCell, inflow.getKey(), inflow.getValue(), this);
				hasWater = true;
			}
		}
		if (hasWater) {
			streamTemperature.computeFinalBlending(iCell, this);
		}
		streamTemperature.updateStreamTemperature(iCell, clock, this);
	}

	/** Plant and soil chemistry, then the other chemical processes, layer by layer. */
	private void runChemicalStep(LocalStepState stepState) {
		for (IChemicalProcess process : chemicalProcesses) {
			process.doStepStart(this, stepState);
		}
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			// Unlike the water step, the processes run side by side here: every process handles
			// layer 0 of a cell before any handles layer 1.
			for (IChemicalProcess process : chemicalProcesses) {
				process.doCellStart(iCell, this, stepState);
			}
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				for (IChemicalProcess process : chemicalProcesses) {
					process.doCellLayer(iCell, iLayer, this, stepState);
				}
			}
			for (IChemicalProcess process : chemicalProcesses) {
				process.doCellEnd(iCell, this, stepState);
			}
		}
		for (IChemicalProcess process : chemicalProcesses) {
			process.doStepEnd(this, stepState);
		}
	}

	/** Lateral transport to each lower neighbour, then cell transport, then vertical transport. */
	private void runTransportStep(LocalStepState stepState) {
		for (ILateralTransport process : lateralTransports) {
			process.lateralFlowStart(this, stepState);
		}
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			boolean isDependencyCell = gS.dependencyData.isDependentUpon(iCell);
			// The cell's ww value is read once and given to each lateral flow out of the cell.
			double ww = gS.getWwAt(iCell);
			for (ILateralTransport process : lateralTransports) {
				process.lateralFlowCellStart(iCell, this, stepState, isDependencyCell);
				// Directions 1 to 8 are the neighbouring cells; flow is computed only toward a
				// neighbour the cell drains to.
				for (int k = 1; k <= 8; k++) {
					int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
					if (gS.drainsTo(iCell, iAdjacent, k)) {
						process.lateralFlow(iCell, k, ww, this, stepState, isDependencyCell);
					}
				}
				process.lateralFlowCellEnd(iCell, this, stepState, isDependencyCell);
			}
		}
		for (ILateralTransport process : lateralTransports) {
			process.lateralFlowEnd(this, stepState);
		}

		// Cell transport begins only after lateral transport has finished for every cell, and
		// vertical transport only after cell transport.
		for (ICellTransport process : cellTransports) {
			process.doTransportStepStart(this, stepState);
		}
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			boolean isDependencyCell = gS.dependencyData.isDependentUpon(iCell);
			for (ICellTransport process : cellTransports) {
				process.doTransportCellStart(iCell, this, stepState, isDependencyCell);
				process.doTransportCell(iCell, this, stepState, isDependencyCell);
				process.doTransportCellEnd(iCell, this, stepState, isDependencyCell);
			}
		}
		for (ICellTransport process : cellTransports) {
			process.doTransportStepEnd(this, stepState);
		}

		for (IVerticalTransport process : verticalTransports) {
			process.verticalFlowStart(this, stepState);
		}
		for (int i = 0; i < gS.getSidCount(); i++) {
			// Vertical transport has no per-cell start or end phase; each process handles a whole
			// cell in one call.
			for (IVerticalTransport process : verticalTransports) {
				process.verticalFlow(gS.getSidAt(i), this, stepState);
			}
		}
		for (IVerticalTransport process : verticalTransports) {
			process.verticalFlowEnd(this, stepState);
		}
	}

	private void writeDayOutputs(ISimulatorClock clock) {
		// The cell writers and the spatial writers write first, from the buffers cleared at the
		// start of the day.
		cellWriterMgr.writeDay(clock, gS);
		for (SpatialWriterBase writer : spatialWriterMgr) {
			writer.writeSpatialData(clock);
		}
		int iDay = clock.getZeroBasedDayOfYear();
		// A row holds year, day of year and each series' layers in header order, read from today's
		// slot.
		if (dailyResultsWriter != null) {
			StringBuilder sb = new StringBuilder().append(clock.getYear()).append(',').append(clock.getDayOfYear());
			for (TemporalData daily : dailyResultsSeries) {
				for (int iLayer = 0; iLayer < daily.getLayerCount(); iLayer++) {
					sb.append(',').append(daily.getValueFlt(iDay, iLayer));
				}
			}
			dailyResultsWriter.println(sb);
		}
		// End-of-year output comes after the last day's row, so the annual row and the log see the
		// full year.
		if (clock.isEndOfYear()) {
			if (mercury != null) {
				mercury.writePerDayResults(clock, gS);
			}
			if (annualResultsWriter != null) {
				StringBuilder sb = new StringBuilder().append(clock.getYear());
				// A year with no entry in a map gives null, which is written as "null".
				for (Map<Integer, Float> annual : gS.getAnnualValues().values()) {
					sb.append(',').append(annual.get(clock.getYear()));
				}
				annualResultsWriter.println(sb);
			}
			// The loop number is shown from 1, while the clock counts loops from 0.
			GlobalState.anonLogger.info(String.format("Loop %1$d, year %2$d done: runoff %3$.1f mm, ET %4$.1f mm, NPP %5$.1f gC/m2",
					clock.getLoop() + 1, clock.getYear(), gS.annualRunoff.get(clock.getYear()), gS.annualEt.get(clock.getYear()),
					gS.annualNppC.get(clock.getYear())));
		}
	}

	// ------------------------------------------------------------------------------------------
	// End
	// ------------------------------------------------------------------------------------------

	private void finish() throws Exception {
		if (isFinished) {
			return;
		}
		isFinished = true;
		// finish may run after a set-up that failed part way, so the optional parts are checked
		// for null before they are closed.
		if (mercury != null) {
			mercury.closeAllOutputFiles();
		}
		gS.dependencyData.Close();
		cellWriterMgr.close();
		// Both writers are created in writeStateFiles, and only when output is not suppressed.
		if (dailyResultsWriter != null) {
			dailyResultsWriter.close();
			annualResultsWriter.close();
		}
		if (gS.getTransportBalanceCheckFailedCount() > 0) {
			GlobalState.anonLogger.warning("Transport balance checks failed: " + gS.getTransportBalanceCheckFailedCount());
		}
		GlobalState.anonLogger.info("Simulation of \"" + simConfigXmlFullName + "\" ended; results in \"" + gS.getOutputLocationDir() + "\"");
		// The trace handler is removed before it is closed, so later records on the shared logger
		// never reach a closed file.
		if (traceHandler != null) {
			GlobalState.anonLogger.removeHandler(traceHandler);
			traceHandler.close();
		}
	}
}
