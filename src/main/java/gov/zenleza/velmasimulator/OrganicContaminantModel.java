package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;

import java.util.Properties;

/**
 * A generic dissolved organic chemical (a pesticide, say), kept in a surface pool and a soil pool
 * named after the uniqueName (upper case): NAME_SURFACE and NAME, in g/m2.
 * <p>
 * The surface pool receives only what is configured (initialSurfaceLoad, or a disturbance that
 * sets the pool). Each day the water over a cell carries it off by its solubility (g/L, that is g/m2
 * per mm of water): the surface runoff to the lower neighbours (or, at the outlet, out of the
 * watershed), then the day's rain and snowmelt into the top soil layer. In the soil, the dissolved
 * share of a layer, water / (water + kd x bulk density x thickness), moves with the water through
 * CellTransport. Both pools decay at a first-order rate.
 */
public class OrganicContaminantModel extends BaseContaminantModel {

	/** A parameter its callers read by cell; one configured value serves every cell. */
	public static class CellParameter {
		private final double value;

		public CellParameter(double value) {
			this.value = value;
		}

		public double getValue(int iCell, GlobalState gS) {
			return value;
		}
	}

	/** Set by initializeSolubility; WaterDrainDisturbance reads it too. */
	CellParameter solubility;

	@Description({"Solubility of the chemical (g/L): the most each mm of water over a cell (1 L/m2) carries off the surface pool,",
			"by surface runoff, by infiltrating rain and snowmelt, and by the water of a water-drain disturbance. Required."})
	@Calibration
	public void initializeSolubility(String propertyText) {
		solubility = new CellParameter(Double.parseDouble(propertyText.trim()));
	}

	@Description({"Soil-water partition coefficient Kd (L/kg). The dissolved share of a soil layer's pool, the share that moves",
			"with the water, is water / (water + Kd x bulk density x layer thickness); 0 keeps all of it dissolved."})
	@InitializationDefault("0.0")
	@Calibration
	protected double kd;

	@Description("First-order decay rate constant (1/day) of the surface and soil pools.")
	@InitializationDefault("0.0")
	@Calibration
	protected double decayRate;

	@Description("Amount (g/m2) on the surface pool of every watershed cell at the start of the run.")
	@InitializationDefault("0.0")
	@Calibration
	protected double initialSurfaceLoad;

	/** Share of a pool left after a day's decay. */
	private double dayDecayRemainder;

	public OrganicContaminantModel() {
		super("Organic");
	}

	@Override
	public boolean initialize(Properties props) {
		if (!super.initialize(props)) {
			return false;
		}
		if (solubility == null) {
			GlobalState.anonLogger.severe("FAIL! Contaminant \"" + uniqueName + "\" has no initializeSolubility");
			return false;
		}
		return true;
	}

	@Override
	public void initializeForRun(GlobalState gS) {
		this.gS = gS;
		Species aSpecies = addSpecies(uniqueName.toUpperCase(), uniqueName, null);
		for (int i = 0; i < gS.getSidCount(); i++) {
			aSpecies.surface.setValue(gS.getSidAt(i), 0, initialSurfaceLoad);
		}
		dayDecayRemainder = Math.exp(-decayRate);
	}

	/** The surface runoff, then the rain and snowmelt, dissolve the surface pool and carry it off. */
	@Override
	public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
		Species aSpecies = species.get(0);
		double cellSolubility = solubility.getValue(iCell, gS);
		double surfaceRunoff = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		moveWithSurfaceRunoff(aSpecies, iCell, cellSolubility * surfaceRunoff);
		double infiltratingWater = gS.getRain(iCell) + gS.getSnowMelt(iCell);
		SpatialData.transferValue(iCell, 0, aSpecies.surface, iCell, 0, aSpecies.layered, cellSolubility * infiltratingWater);
	}

	@Override
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		SpatialData surface = species.get(0).surface;
		surface.setValue(iCell, 0, surface.getValueDbl(iCell, 0) * dayDecayRemainder);
	}

	@Override
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		SpatialData layered = species.get(0).layered;
		layered.setValue(iCell, iLayer, layered.getValueDbl(iCell, iLayer) * dayDecayRemainder);
	}

	/** The dissolved share of the layer's pool. */
	@Override
	protected double getLossFraction(int iSpecies, int iCell, int iLayer) {
		double water = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
		if (water <= 0.0) {
			return 0.0;
		}
		SoilParameters soil = gS.getSoilAt(iCell);
		return water / (water + kd * soil.getBulkDensity(iLayer) * soil.getLayerThickness(iLayer));
	}
}
