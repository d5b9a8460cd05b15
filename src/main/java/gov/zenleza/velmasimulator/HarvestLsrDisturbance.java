package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.GlobalState.LsrCategory;
import gov.zenleza.velmasimulator.GlobalState.SpatialPool;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Harvest takes a fraction of each biomass N pool (leaf, above-ground stem, below-ground stem,
 * root) of each listed cell, never below the cover's seedling value. An offsite fraction of the
 * harvested N leaves the simulation; the rest goes to the matching detritus pool.
 */
public class HarvestLsrDisturbance extends BasicDisturbance {
	private static final SpatialPool[] harvestablePools = {SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_AG_STEM_N,
			SpatialPool.BIOMASS_BG_STEM_N, SpatialPool.BIOMASS_ROOT_N};

	/** The detritus pool that receives each biomass pool's harvested N left on site. */
	private static final Map<SpatialPool, SpatialPool> detritusPools = new HashMap<>(4);

	/** The delta pool of a biomass pool, scaled down with it (as grazing and burning do). */
	private static final Map<SpatialPool, SpatialPool> deltaPools = new HashMap<>(2);

	static {
		detritusPools.put(SpatialPool.BIOMASS_LEAF_N, SpatialPool.DETRITUS_LEAF_N);
		detritusPools.put(SpatialPool.BIOMASS_AG_STEM_N, SpatialPool.DETRITUS_AG_STEM_N);
		detritusPools.put(SpatialPool.BIOMASS_BG_STEM_N, SpatialPool.DETRITUS_BG_STEM_N);
		detritusPools.put(SpatialPool.BIOMASS_ROOT_N, SpatialPool.DETRITUS_ROOT_N);
		deltaPools.put(SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_DELTA_LEAF_N);
		deltaPools.put(SpatialPool.BIOMASS_AG_STEM_N, SpatialPool.BIOMASS_DELTA_AG_STEM_N);
	}

	private final Map<LsrCategory, Float> harvestFractions = new EnumMap<>(LsrCategory.class);
	private final Map<LsrCategory, Float> offsiteFractions = new EnumMap<>(LsrCategory.class);

	public HarvestLsrDisturbance(Calendar when, List<Integer> where, AgeModifier ageM) {
		super(when, where, ageM);
		for (SpatialPool pool : harvestablePools) {
			harvestFractions.put(getLsrCategory(pool), 0f);
			offsiteFractions.put(getLsrCategory(pool), 0f);
		}
	}

	/** @param fraction the fraction [0, 1] of the category's biomass N harvested */
	public void setHarvestFraction(LsrCategory category, float fraction) {
		harvestFractions.put(category, fraction);
	}

	/** @param fraction the fraction [0, 1] of the category's harvested N removed from the simulation */
	public void setOffsiteFraction(LsrCategory category, float fraction) {
		offsiteFractions.put(category, fraction);
	}

	@Override
	public String getDisturbanceNameText() {
		return "Harvest LSR Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(super.getDetailsText());
		sb.append(" Fractions={harvest, offsite}");
		for (SpatialPool pool : harvestablePools) {
			LsrCategory category = getLsrCategory(pool);
			sb.append(" ").append(category).append("={").append(harvestFractions.get(category));
			sb.append(", ").append(offsiteFractions.get(category)).append("}");
		}
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwMgr,
			SpatialDataWriterManager sdwMgr) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = clock.getZeroBasedDayOfYear();
		double totalRemoved = 0;
		for (int iCell : where) {
			double removedFromCell = harvestAt(iCell, gS, cdwMgr);
			if (!isValidLocation(iCell, gS)) {
				continue;
			}
			totalRemoved += removedFromCell;
			CoverSpecies cover = gS.getCoverAt(iCell);
			cover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCell);
			cover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1f);
		}
		double averagePerCell = (where.size() > 0) ? totalRemoved / where.size() : 0;
		GlobalState.anonLogger.info("Applied " + getDetailsText() + String.format(" totalRemoved=%1$f average per Cell=%2$f",
				totalRemoved, averagePerCell));
	}

	/** @return the N removed from the cell (the offsite part of the harvest) */
	private double harvestAt(int iCell, GlobalState gS, CellDataWriterManager cdwMgr) {
		if (!isValidLocation(iCell, gS)) {
			GlobalState.anonLogger.log(Level.WARNING, "invalid location iCell=" + iCell + " ignored.");
			return 0;
		}
		CoverSpecies cover = gS.getCoverAt(iCell);
		SoilParameters soil = gS.getSoilAt(iCell);
		double removedN = 0;
		for (SpatialPool biomassPool : harvestablePools) {
			LsrCategory category = getLsrCategory(biomassPool);
			SpatialData biomass = gS.getSpatialDataPool(biomassPool);
			SpatialData detritus = gS.getSpatialDataPool(detritusPools.get(biomassPool));
			// the root pool is layered: its seedling value bounds the cell's total
			double initialN = biomass.getLayeredSumDbl(iCell);
			double harvestedN = initialN * harvestFractions.get(category);
			double seedlingN = cover.getSeedlingValueN(biomassPool);
			boolean isCutToSeedling = initialN - harvestedN < seedlingN;
			if (isCutToSeedling) {
				harvestedN = Math.max(initialN - seedlingN, 0);
			}
			if (harvestedN <= 0) {
				continue;
			}
			double offsiteN = harvestedN * offsiteFractions.get(category);
			for (int iLayer = 0; iLayer < detritus.getLayerCount(); iLayer++) {
				// A layered (root) pool feeds the detritus of the same layer; one-layer below-ground
				// stem biomass feeds its layered detritus the way the cover's roots spread.
				double layerShare = biomass.isLayered() ? biomass.getValueDbl(iCell, iLayer) / initialN
						: detritus.isLayered() ? cover.getRootValue(iLayer, soil) : 1;
				detritus.addToValue(iCell, iLayer, (harvestedN - offsiteN) * layerShare);
			}
			double keptShare = 1 - harvestedN / initialN;
			for (int iLayer = 0; iLayer < biomass.getLayerCount(); iLayer++) {
				biomass.setValue(iCell, iLayer, biomass.getValueDbl(iCell, iLayer) * keptShare);
			}
			if (deltaPools.containsKey(biomassPool)) {
				SpatialData deltaPool = gS.getSpatialDataPool(deltaPools.get(biomassPool));
				// as in grazing, a pool cut back to its seedling value gets a zero delta
				deltaPool.setValue(iCell, 0, isCutToSeedling ? 0 : deltaPool.getValueDbl(iCell, 0) * keptShare);
			}
			removedN += offsiteN;
		}
		gS.setCoverAgeAt(iCell, ageM.getModifiedAge(gS.getCoverAgeAt(iCell)));
		if (cdwMgr != null) {
			cdwMgr.addToDayBuffers(gS.getClock(), gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, removedN);
		}
		return removedN;
	}
}
