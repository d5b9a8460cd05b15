package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The daily soil-water step: a bucket model of the four soil layers and the ground surface of
 * every watershed cell, run once a day cell by cell in computational order, so that the water a
 * cell's higher neighbours pass to it is known when its turn comes. Water amounts are depths (mm)
 * over the cell.
 * <p>
 * A cell's day:
 * <ol>
 * <li>Inflows: the water the higher neighbours passed on through their layers today joins the
 * cell's layers; tidewater joins the top layer. Water a layer can't hold (porosity x thickness) rises
 * to the layer above ({@code gS.vuf}), and out of the top layer onto the surface.</li>
 * <li>Surface: rain, snowmelt and the water-drain disturbance's VERTICAL_WATER_ADDITION join the
 * surface water (yesterday's standing water and the overland flow the higher neighbours sent off
 * yesterday), which infiltrates into the top layer up to its free pore space and its vertical Ks
 * (ksvl, mm/day).</li>
 * <li>ET: the cover's Hamon PET (petParam1 * petParam2 * gS.roair * esat / 1000), or its
 * noTranspirationPetFraction outside the PET season (CoverSpecies.isPetOn), times the ET recovery
 * fraction, is taken from the layers in proportion to the cover's roots, each layer giving at
 * most its water above the wilting point.</li>
 * <li>Layers, top down: water above field capacity drains down into the free pore space of the
 * layer below ({@code gS.vdf}) at the conductivity K = ksvl (theta / porosity)^bv2, and sideways
 * (LATERAL_OUTFLOW) at ksll (theta / porosity)^bl2 times the layer thickness times the cell's
 * downhill slope sum ww, per cell width. The bottom layer drains only sideways.</li>
 * <li>Surface runoff: the surface water left flows off (SURFACE_LATERAL_OUTFLOW), or stands
 * (STANDING_WATER) on a cell without a lower watershed neighbour, other than the outlet.</li>
 * </ol>
 * Outflows are shared among the lower watershed neighbours by the slope weights (drop / dd(k)) /
 * ww that chemical transport uses; what leaves the outlet leaves the watershed. A dependency cell
 * passes on the outflow its upstream run recorded (DependencyData). Water is conserved: a cell's
 * inflows are its storage change plus its outflows plus its ET.
 */
public class WaterBalance implements IStepByCell {

	/** Keys of what the water step leaves for other processes in the LocalStepState. */
	public enum HFlowCellState {
		/**
		 * Per layer, adjacent cell index to the water (mm) it passed into the current cell today;
		 * layer 0's map also holds the overland flow.
		 */
		CELL_LATERAL_IN;

		public String getKeyText() {
			return this.toString();
		}
	}

	private GlobalState gS;
	private SpatialData waterStored;
	private SpatialData lateralOutflow;
	private SpatialData surfaceLateralOutflow;
	private SpatialData standingWater;
	private SpatialData verticalWaterAddition;
	private SpatialData detritusLeafN;
	private SpatialData detritusAgStemN;
	/** Slope sum the outlet drains by, to its lower neighbours outside the watershed. */
	private double outletWw;
	/** Per cell and layer, the water passed in today (mm). */
	private double[][] layerInflows;
	/** Per cell, the overland flow passed in today (mm). */
	private double[] surfaceInflows;
	private final Map<Integer, List<Map<Integer, Double>>> cellLateralIns = new HashMap<>();

	// the current cell
	private boolean isDependencyCell;
	private double ww;
	private final double[] sz = new double[4];
	private final double[] lateralOut = new double[4];
	private double surface;
	private double surfaceOut;
	private double etDemand;
	private double rootSum;

	// watershed sums of the day
	private double outletSurfaceOut;
	private final double[] outletLateralOut = new double[4];
	private double inflowSum;
	private double petSum;
	private double etSum;
	private int vsaCount;

	/** Starts every watershed cell's layers at field capacity. */
	public void initializeForRun(GlobalState gS) {
		this.gS = gS;
		waterStored = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_STORED);
		lateralOutflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_OUTFLOW);
		surfaceLateralOutflow = gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW);
		standingWater = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);
		verticalWaterAddition = gS.getSpatialDataPool(GlobalState.SpatialPool.VERTICAL_WATER_ADDITION);
		detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
		detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
		layerInflows = new double[gS.getCellCount()][gS.getLayerCount()];
		surfaceInflows = new double[gS.getCellCount()];
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			SoilParameters soil = gS.getSoilAt(iCell);
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				waterStored.setValue(iCell, iLayer, soil.getFieldCapacity(iLayer) * soil.getLayerThickness(iLayer));
			}
		}
		// The outlet drains to its lower neighbours, which lie outside the watershed; on a flat
		// edge, by the steepest slope that reaches it.
		int iOutlet = gS.getOutletI();
		double steepestIn = 0.0;
		outletWw = 0.0;
		for (int k = 1; k <= 8; k++) {
			int iAdjacent = gS.getAdjacentCellIndex(iOutlet, k);
			if (iAdjacent != -1) {
				double slope = (gS.getDemAt(iOutlet) - gS.getDemAt(iAdjacent)) / gS.dd(k);
				outletWw += Math.max(slope, 0.0);
				steepestIn = Math.max(steepestIn, -slope);
			}
		}
		if (outletWw == 0.0) {
			outletWw = steepestIn;
		}
	}

	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		ISimulatorClock clock = gS.getClock();
		for (double[] inflows : layerInflows) {
			Arrays.fill(inflows, 0.0);
		}
		cellLateralIns.clear();
		// Overland flow reaches the lower neighbours the day after it leaves a cell, so the surface
		// outflow a disturbance takes at step start (WaterDrainDisturbance) doesn't arrive too.
		Arrays.fill(surfaceInflows, 0.0);
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			double outflow = surfaceLateralOutflow.getValueDbl(iCell, 0);
			if (outflow > 0.0 && iCell != gS.getOutletI()) {
				double cellWw = gS.getWwAt(iCell);
				for (int k = 1; k <= 8; k++) {
					int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
					if (gS.drainsTo(iCell, iAdjacent, k)) {
						double inflow = outflow * (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k) / cellWw;
						surfaceInflows[iAdjacent] += inflow;
						getCellLateralIn(iAdjacent).get(0).put(iCell, inflow);
					}
				}
			}
		}
		outletSurfaceOut = 0.0;
		Arrays.fill(outletLateralOut, 0.0);
		inflowSum = 0.0;
		petSum = 0.0;
		etSum = 0.0;
		vsaCount = 0;

		// Hamon's day factor: the daylength from the latitude and the solar declination
		double airT = 0.0;
		for (int i = 0; i < gS.getSidCount(); i++) {
			airT += gS.getAirTemperature(gS.getSidAt(i));
		}
		airT /= gS.getSidCount();
		double declination = 0.409 * Math.sin(2.0 * Math.PI * clock.getDayOfYear() / 365.0 - 1.39);
		double cosSunsetAngle = -Math.tan(Math.toRadians(gS.deg_lat)) * Math.tan(declination);
		double daylength12h = 2.0 * Math.acos(Math.max(-1.0, Math.min(1.0, cosSunsetAngle))) / Math.PI;
		gS.roair = (float) (25.4 * daylength12h * daylength12h * 21.67 / (airT + 273.3));
	}

	/** Takes in the water passed from higher cells and tidewater; what a layer can't hold rises. */
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		localState.setAdjacentValues(HFlowCellState.CELL_LATERAL_IN.getKeyText(), getCellLateralIn(iCell));
		isDependencyCell = gS.dependencyData.isDependentUpon(iCell);
		ww = iCell == gS.getOutletI() ? outletWw : gS.getWwAt(iCell);
		Arrays.fill(gS.vdf[iCell], 0.0);
		Arrays.fill(gS.vuf[iCell], 0.0);
		Arrays.fill(lateralOut, 0.0);
		surface = surfaceInflows[iCell];
		surfaceOut = 0.0;

		if (isDependencyCell) {
			// the upstream run's outflow, plus whatever this run passes in, flows on
			int iStep = gS.getClock().getStep();
			surfaceOut = gS.dependencyData.GetQSout(iCell, iStep);
			inflowSum += surfaceOut;
			surfaceOut += surface;
			surface = 0.0;
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				sz[iLayer] = gS.dependencyData.GetSz(iCell, iStep, iLayer);
				lateralOut[iLayer] = gS.dependencyData.GetQout(iCell, iStep, iLayer);
				inflowSum += lateralOut[iLayer];
				lateralOut[iLayer] += layerInflows[iCell][iLayer];
			}
			return;
		}

		SoilParameters soil = gS.getSoilAt(iCell);
		surface += standingWater.getValueDbl(iCell, 0);
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			sz[iLayer] = waterStored.getValueDbl(iCell, iLayer) + layerInflows[iCell][iLayer];
		}
		ITidewaterModel tidewater = gS.getTidewaterModel();
		if (tidewater != null) {
			double tidewaterAmount = tidewater.getTidewaterAt(gS, iCell);
			sz[0] += tidewaterAmount;
			inflowSum += tidewaterAmount;
			double no3 = tidewater.getNo3InfiltrationAt(gS, iCell, tidewaterAmount);
			double nh4 = tidewater.getNh4InfiltrationAt(gS, iCell, tidewaterAmount);
			double don = tidewater.getDonInfiltrationAt(gS, iCell, tidewaterAmount);
			gS.addToNo3At(iCell, 0, no3);
			gS.addToNh4At(iCell, 0, nh4);
			gS.addToDonAt(iCell, 0, don);
			simEngine.spatialWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.TIDEWATER_ADDED.getKeyText(), iCell, 0, tidewaterAmount);
			simEngine.spatialWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.TIDEWATER_N_ADDED.getKeyText(), iCell, 0, no3 + nh4 + don);
		}
		for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--) {
			double excess = sz[iLayer] - soil.getSaturationMoisture(iLayer);
			if (excess > 0.0) {
				sz[iLayer] = soil.getSaturationMoisture(iLayer);
				if (iLayer > 0) {
					sz[iLayer - 1] += excess;
					gS.vuf[iCell][iLayer] = excess;
				} else {
					surface += excess;
				}
			}
		}
	}

	/** Rain, snowmelt and added water reach the surface and infiltrate; sets the day's ET demand. */
	public void doCellSurface(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		if (isDependencyCell) {
			return;
		}
		SoilParameters soil = gS.getSoilAt(iCell);
		surface += gS.getRain(iCell) + gS.getSnowMelt(iCell) + verticalWaterAddition.getValueDbl(iCell, 0);
		verticalWaterAddition.setValue(iCell, 0, 0f);
		double infiltration = Math.min(surface, Math.min(soil.getKsvl(0), soil.getSaturationMoisture(0) - sz[0]));
		sz[0] += infiltration;
		surface -= infiltration;

		CoverSpecies cover = gS.getCoverAt(iCell);
		float airT = gS.getAirTemperature(iCell);
		gS.setDegreeDayAt(iCell, cover.getUpdatedDegreeDayValue(gS.getClock().isStartOfYear() ? 0f : gS.getDegreeDayAt(iCell), airT));
		double esat = 610.78 * Math.exp(17.27 * airT / (airT + 237.3)); // saturation vapour pressure (Pa)
		double pet = cover.petParam1 * cover.petParam2 * gS.roair * (esat / 1000.0);
		if (!cover.isPetOn(gS.getDegreeDayAt(iCell), detritusLeafN.getValueFlt(iCell, 0), detritusAgStemN.getValueFlt(iCell, 0), airT)) {
			pet *= cover.noTranspirationPetFraction;
		}
		petSum += pet;
		etDemand = pet * cover.getEtRecoveryFraction(iCell, gS);
		rootSum = 0.0;
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			rootSum += cover.getRootValue(iLayer, soil);
		}
	}

	/** The layer's roots take their share of ET; then its water above field capacity drains. */
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		if (isDependencyCell) {
			return;
		}
		SoilParameters soil = gS.getSoilAt(iCell);
		double thickness = soil.getLayerThickness(iLayer);
		if (rootSum > 0.0) {
			double et = Math.min(etDemand * gS.getCoverAt(iCell).getRootValue(iLayer, soil) / rootSum,
					Math.max(0.0, sz[iLayer] - soil.getWiltPoint(iLayer) * thickness));
			sz[iLayer] -= et;
			etSum += et;
		}

		double drainable = sz[iLayer] - soil.getFieldCapacity(iLayer) * thickness;
		if (drainable <= 0.0) {
			return;
		}
		boolean isBottom = iLayer == gS.getLayerCount() - 1;
		double relativeMoisture = sz[iLayer] / soil.getSaturationMoisture(iLayer);
		double lateral = soil.getKsll(iLayer) * Math.pow(relativeMoisture, soil.getBl2(iLayer)) * thickness * ww
				/ (gS.getCellSize() * 1000.0);
		double down = isBottom ? 0.0
				: Math.min(soil.getKsvl(iLayer) * Math.pow(relativeMoisture, soil.getBv2(iLayer)),
						soil.getSaturationMoisture(iLayer + 1) - sz[iLayer + 1]);
		if (lateral + down > drainable) {
			double fraction = drainable / (lateral + down);
			lateral *= fraction;
			down *= fraction;
		}
		if (!isBottom) {
			sz[iLayer + 1] += down;
			gS.vdf[iCell][iLayer] = down;
		}
		sz[iLayer] -= lateral + down;
		lateralOut[iLayer] = lateral;
	}

	/** Stores the cell's water and passes its outflows to its lower neighbours, or out of the outlet. */
	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		boolean isOutlet = iCell == gS.getOutletI();
		if (!isDependencyCell) {
			SoilParameters soil = gS.getSoilAt(iCell);
			if (surface > 0.0 || sz[0] >= soil.getSaturationMoisture(0)) {
				vsaCount++;
			}
			if (ww > 0.0 || isOutlet) {
				surfaceOut = surface;
				surface = 0.0;
			}
			standingWater.setValue(iCell, 0, surface);
		}
		double outflow = surfaceOut;
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			waterStored.setValue(iCell, iLayer, sz[iLayer]);
			lateralOutflow.setValue(iCell, iLayer, lateralOut[iLayer]);
			outflow += lateralOut[iLayer];
		}
		surfaceLateralOutflow.setValue(iCell, 0, surfaceOut);
		if (gS.isChannelCell(iCell)) {
			gS.setChannelCellRunoff(iCell, outflow);
		}

		if (isOutlet) {
			outletSurfaceOut += surfaceOut;
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				outletLateralOut[iLayer] += lateralOut[iLayer];
			}
			return;
		}
		for (int k = 1; k <= 8; k++) {
			int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
			if (gS.drainsTo(iCell, iAdjacent, k)) {
				double share = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k) / ww;
				List<Map<Integer, Double>> adjacentLateralIn = getCellLateralIn(iAdjacent);
				for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
					layerInflows[iAdjacent][iLayer] += lateralOut[iLayer] * share;
					if (lateralOut[iLayer] > 0.0) {
						adjacentLateralIn.get(iLayer).merge(iCell, lateralOut[iLayer] * share, Double::sum);
					}
				}
			}
		}
	}

	/** Sets the day's watershed averages: outlet runoff, inflow, PET, ET and VSA. */
	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		double cellCount = gS.getSidCount();
		double runoff = outletSurfaceOut;
		TemporalData runoffLayers = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			runoffLayers.setValue(iDay, iLayer, outletLateralOut[iLayer] / cellCount);
			runoff += outletLateralOut[iLayer];
		}
		gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText()).setValue(iDay, 0, outletSurfaceOut / cellCount);
		gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText()).setValue(iDay, 0, runoff / cellCount);
		gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText()).setValue(iDay, 0, inflowSum / cellCount);
		gS.getDailyData(GlobalState.Daily.PET.getKeyText()).setValue(iDay, 0, petSum / cellCount);
		gS.getDailyData(GlobalState.Daily.ET.getKeyText()).setValue(iDay, 0, etSum / cellCount);
		gS.getDailyData(GlobalState.Daily.VSA.getKeyText()).setValue(iDay, 0, vsaCount / cellCount);
	}

	/** @return the cell's per-layer map of today's inflows by adjacent cell, created empty if none */
	private List<Map<Integer, Double>> getCellLateralIn(int iCell) {
		return cellLateralIns.computeIfAbsent(iCell, key -> {
			List<Map<Integer, Double>> lateralIn = new ArrayList<>();
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				lateralIn.add(new HashMap<>());
			}
			return lateralIn;
		});
	}
}
