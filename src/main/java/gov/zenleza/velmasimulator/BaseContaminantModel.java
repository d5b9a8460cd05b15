package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What the contaminant models share: their identity, their own pools and daily series, and the
 * day's movement of their substances (species) with the water.
 * <p>
 * Each species has a surface pool (one layer), a soil pool (one value per layer), both in g/m2 of
 * cell area, and a layered pool of what left each cell layer sideways today (g/day/m2), which the
 * cell writers record so that a downstream run can route it (CellTransport's dependency cells). Its
 * daily series hold watershed averages: the surface and soil pools at the end of the day, and the
 * day's loss, what left the watershed at the outlet with the surface runoff and the layers' lateral
 * flow. The first species' pools and series are the model's binding keys.
 * <p>
 * The soil pools move in doTransportCell, cell by cell in computational order, through
 * CellTransport.doTransportCellLayer, which moves a layer's movable share sideways to the lower
 * neighbours and up and down to the other layers with the day's water. The outlet's lower neighbours
 * lie outside the watershed, so the lateral share CellTransport would move from the outlet leaves
 * the watershed here instead. CellTransport moves the layers vertically too, so the vertical
 * transport hooks have nothing left to do.
 */
public abstract class BaseContaminantModel implements IContaminantModel {

	@Description("Unique name of the contaminant; names its output columns.")
	@Calibration
	protected String uniqueName;

	@Description("Unique identification number of the contaminant.")
	@Calibration
	protected int uniqueId;

	@Description("Sequence number of the contaminant among the run's contaminants.")
	@Calibration
	protected int uniqueSequenceId;

	protected GlobalState gS;
	/** The model's substances; the first one gives the binding keys. */
	protected final List<Species> species = new ArrayList<>();
	private final Map<String, SpatialData> pools = new LinkedHashMap<>();
	private final TemporalDataManager dailyData = new TemporalDataManager();

	/** The pools and daily series of one substance, and its loss from the watershed today. */
	protected static class Species {
		final String nameText;
		final SpatialData surface;
		final SpatialData layered;
		final SpatialData lateralOut;
		final TemporalData surfaceDaily;
		final TemporalData layeredDaily;
		final TemporalData lossDaily;
		/** What left the watershed today (g/m2 of one cell). */
		double dayLoss;

		Species(String nameText, SpatialData surface, SpatialData layered, SpatialData lateralOut, TemporalData surfaceDaily,
				TemporalData layeredDaily, TemporalData lossDaily) {
			this.nameText = nameText;
			this.surface = surface;
			this.layered = layered;
			this.lateralOut = lateralOut;
			this.surfaceDaily = surfaceDaily;
			this.layeredDaily = layeredDaily;
			this.lossDaily = lossDaily;
		}
	}

	protected BaseContaminantModel(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * The share (0..1) of the species' soil pool in a cell layer that may move with the water, the
	 * lossFraction CellTransport takes.
	 */
	protected abstract double getLossFraction(int iSpecies, int iCell, int iLayer);

	// ------------------------------------------------------------------------------------------
	// Identity and initialization
	// ------------------------------------------------------------------------------------------

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	@Override
	public int getUniqueId() {
		return uniqueId;
	}

	@Override
	public int getUniqueSequenceId() {
		return uniqueSequenceId;
	}

	/**
	 * @param configurationKeyText the contaminant's item key, "/contaminant/&lt;item&gt;"
	 */
	@Override
	public boolean initialize(String configurationKeyText, ISimulatorConfiguration config) {
		return initialize(config.getProperties(configurationKeyText));
	}

	/** Sets the configuration members; false, logged, when a value can't be used. */
	public boolean initialize(Properties props) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);
		} catch (Exception e) {
			GlobalState.anonLogger.severe("FAIL! Cannot initialize contaminant \"" + uniqueName + "\": " + e);
			return false;
		}
		return true;
	}

	/**
	 * Adds a species (gS must be set): its surface pool (keyText_SURFACE), its soil pool (keyText; created unless
	 * given), its lateral outflow pool (keyText_LATERAL_OUT) and its daily series (the pools' keys,
	 * and keyText_LOSS), with column names starting with nameText.
	 */
	protected Species addSpecies(String keyText, String nameText, SpatialData layeredPool) {
		int cellCount = gS.getCellCount();
		int layerCount = gS.getLayerCount();
		SpatialData surface = new SpatialData(cellCount, 1, keyText + "_SURFACE", nameText + "_Surface", "g/m2",
				SpatialData.AvailabilityContext.CORE, GlobalState.anonLogger);
		SpatialData layered = layeredPool != null ? layeredPool
				: new SpatialData(cellCount, layerCount, keyText, nameText, "g/m2", SpatialData.AvailabilityContext.CORE, GlobalState.anonLogger);
		SpatialData lateralOut = new SpatialData(cellCount, layerCount, keyText + "_LATERAL_OUT", nameText + "_Lateral_Out", "g/day/m2",
				SpatialData.AvailabilityContext.CORE, GlobalState.anonLogger);
		for (SpatialData pool : new SpatialData[] { surface, layered, lateralOut }) {
			pools.put(pool.getKeyText(), pool);
		}
		Species aSpecies = new Species(nameText, surface, layered, lateralOut, addDailyData(surface.getKeyText(), nameText + "_Surface", "g/m2", 1),
				addDailyData(keyText, nameText, "g/m2", layerCount), addDailyData(keyText + "_LOSS", nameText + "_Loss", "g/day/m2", 1));
		species.add(aSpecies);
		return aSpecies;
	}

	private TemporalData addDailyData(String keyText, String nameText, String unitsText, int layerCount) {
		TemporalData data = new TemporalData(layerCount, keyText, nameText, unitsText, TemporalData.ValueContext.AVERAGE_PER_CELL,
				TemporalData.AvailabilityContext.CORE, GlobalState.anonLogger);
		dailyData.put(keyText, data);
		return data;
	}

	// ------------------------------------------------------------------------------------------
	// Step start and end
	// ------------------------------------------------------------------------------------------

	@Override
	public void updateForSimulationStepStart(VelmaSimulatorEngine simEngine) {
		for (Species aSpecies : species) {
			aSpecies.lateralOut.setAllValues(0f);
			aSpecies.dayLoss = 0.0;
		}
	}

	/** Sets the day's watershed averages of the pools and of the loss. */
	@Override
	public void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine) {
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		int sidCount = gS.getSidCount();
		for (Species aSpecies : species) {
			double surfaceSum = 0.0;
			double[] layerSums = new double[gS.getLayerCount()];
			for (int i = 0; i < sidCount; i++) {
				int iCell = gS.getSidAt(i);
				surfaceSum += aSpecies.surface.getValueDbl(iCell, 0);
				for (int iLayer = 0; iLayer < layerSums.length; iLayer++) {
					layerSums[iLayer] += aSpecies.layered.getValueDbl(iCell, iLayer);
				}
			}
			aSpecies.surfaceDaily.setValue(iDay, 0, surfaceSum / sidCount);
			for (int iLayer = 0; iLayer < layerSums.length; iLayer++) {
				aSpecies.layeredDaily.setValue(iDay, iLayer, layerSums[iLayer] / sidCount);
			}
			aSpecies.lossDaily.setValue(iDay, 0, aSpecies.dayLoss / sidCount);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Movement with the water
	// ------------------------------------------------------------------------------------------

	/**
	 * Moves up to amount of the species' surface pool off the cell with its surface runoff: to its
	 * lower watershed neighbours by the slope weights, as the water goes, or out of the watershed at
	 * the outlet. A cell with neither keeps it.
	 */
	protected void moveWithSurfaceRunoff(Species aSpecies, int iCell, double amount) {
		if (amount <= 0.0) {
			return;
		}
		if (iCell == gS.getOutletI()) {
			aSpecies.dayLoss += SpatialData.reduceValue(iCell, 0, aSpecies.surface, amount);
			return;
		}
		double ww = gS.getWwAt(iCell);
		if (ww <= 0.0) {
			return;
		}
		for (int k = 1; k <= 8; k++) {
			int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
			if (gS.drainsTo(iCell, iAdjacent, k)) {
				SpatialData.transferValue(iCell, iAdjacent, 0, aSpecies.surface, amount * (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k) / ww);
			}
		}
	}

	/** Moves every species' soil pool of the cell, layer by layer, with the day's water. */
	@Override
	public void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
		double ww = gS.getWwAt(iCell);
		boolean isOutlet = iCell == gS.getOutletI() && !isDependencyCell;
		for (int s = 0; s < species.size(); s++) {
			Species aSpecies = species.get(s);
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				double poolT1 = aSpecies.layered.getValueDbl(iCell, iLayer);
				double lossFraction = getLossFraction(s, iCell, iLayer);
				CellTransport.CellLayerTransportState moved = CellTransport.doTransportCellLayer(iCell, iLayer, ww, lossFraction,
						aSpecies.layered, simEngine, localState, aSpecies.lateralOut.getKeyText(), isDependencyCell);
				double lateralOut = moved.lateralMoveAmount;
				if (isOutlet) {
					double outflow = SpatialData.reduceValue(iCell, iLayer, aSpecies.layered, CellTransport.getOutletLateralOutflow(gS, iCell, iLayer, poolT1, lossFraction));
					lateralOut += outflow;
					aSpecies.dayLoss += outflow;
				}
				aSpecies.lateralOut.setValue(iCell, iLayer, lateralOut);
			}
		}
	}


	// ------------------------------------------------------------------------------------------
	// Hooks with nothing to do unless a model overrides them
	// ------------------------------------------------------------------------------------------

	@Override
	public void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	@Override
	public void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	@Override
	public void lateralFlow(int iCell, int adjacentDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState localState,
			boolean isDependencyCell) {
	}

	@Override
	public void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	@Override
	public void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	@Override
	public void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	@Override
	public void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	@Override
	public void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	// ------------------------------------------------------------------------------------------
	// Outputs and binding keys
	// ------------------------------------------------------------------------------------------

	/** Every species' surface, soil and lateral outflow pools. */
	@Override
	public List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors() {
		List<CellDataWriter.ColumnDescriptorData> descriptors = new ArrayList<>();
		for (Species aSpecies : species) {
			descriptors.add(new CellDataWriter.ColumnDescriptorData(aSpecies.surface.getKeyText(), aSpecies.nameText + "_Surface", "g/m2", false));
			descriptors.add(new CellDataWriter.ColumnDescriptorData(aSpecies.layered.getKeyText(), aSpecies.nameText, "g/m2", true));
			descriptors.add(new CellDataWriter.ColumnDescriptorData(aSpecies.lateralOut.getKeyText(), aSpecies.nameText + "_Lateral_Out",
					"g/day/m2", true));
		}
		return descriptors;
	}

	@Override
	public String getSurfacePoolKeyText() {
		return species.get(0).surface.getKeyText();
	}

	@Override
	public String getLayeredPoolKeyText() {
		return species.get(0).layered.getKeyText();
	}

	@Override
	public String getSurfaceDailyKeyText() {
		return species.get(0).surfaceDaily.getKeyText();
	}

	@Override
	public String getLayeredDailyKeyText() {
		return species.get(0).layeredDaily.getKeyText();
	}

	@Override
	public SpatialData getSpatialDataPool(String poolName) {
		return pools.get(poolName);
	}

	@Override
	public int getNumberOfSpatialDataPools() {
		return pools.size();
	}

	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		return new ArrayList<>(pools.keySet());
	}

	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
		return new ArrayList<>(pools.values());
	}

	@Override
	public TemporalData getDailyData(String keyText) {
		return dailyData.getTemporalData(keyText);
	}

	@Override
	public List<TemporalData> getDailyData() {
		return dailyData.get();
	}

	@Override
	public List<TemporalData> getDailyData(TemporalData.AvailabilityContext avaContext) {
		return dailyData.get(avaContext);
	}
}
