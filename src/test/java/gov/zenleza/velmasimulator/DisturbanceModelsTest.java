/*
 * Compares each disturbance model's effect on the example watershed with an undisturbed baseline
 * captured before the tests. run applies one model and its properties to a fresh configuration
 * ending in 2000, runs the simulator and returns a DayState collector holding the pools and cover
 * ages seen at the end of DAY. Each test derives expected values from the baseline and the model's
 * fractions. The masked models act only where the mask written in runUndisturbed holds 1.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.zenleza.velmasimulator.GlobalState.SpatialPool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README example (example/example.xml, year 2000 only) with each disturbance model in
 * turn, scheduled at the end of Julian day DAY, and checks the pools it changes against those of
 * an undisturbed run at the end of the same day.
 */
public class DisturbanceModelsTest {
	/** A dry summer day: the soil then takes up the water the drain test moves. */
	private static final int DAY = 200;
	/**
	 * These must match the example grid, because writeMap writes them as ncols and nrows and a
	 * cell index is row * NCOL + column, so cell 45 is row 2, column 5.
	 */
	private static final int NCOL = 20;
	private static final int NROW = 15;
	/** The cells the mask map disturbs: the top 8 rows of the grid. */
	private static final IntPredicate IN_MASK = iCell -> iCell / NCOL < 8;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String maskFileName;
	private static DayState undisturbed;

	@BeforeClass
	public static void runUndisturbed() throws Exception {
		// Cells 0 to 159 (rows 0 to 7) get 1 and the rest get 0. For example, 159 / 20 = 7 is
		// inside and 160 / 20 = 8 is outside.
		maskFileName = writeMap("mask.asc", iCell -> IN_MASK.test(iCell) ? 1 : 0);
		undisturbed = run(null);
	}

	@Test
	public void harvestMovesBiomassToDetritusAndOffsite() throws Exception {
		// Masked cells keep 10% of their leaf N, but no less than the seedling leaf N. 40% of the
		// removed leaf N leaves the site and 60% becomes detritus, so leaf N 2.0 keeps 0.2 and
		// adds 1.08 to detritus. Half of the below-ground stem and root N moves to detritus, and
		// cover age drops to 0.
		DayState after = run("HistoricalHarvestLsrDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataFileFullName", maskFileName, "initializeAgeModifier", "0",
				"biomassLeafNharvestFraction", "0.9", "biomassLeafNoffsiteFraction", "0.4",
				"biomassBgStemNharvestFraction", "0.5", "biomassRootNharvestFraction", "0.5",
				"/cover/Conifer/seedlingValueLeafCarbon", "300");
		// isSeedlingBound must end true, so the seedling leaf carbon set above has to lift this
		// floor over 10% of some masked cell's leaf N; otherwise the max branch would go
		// unchecked.
		float seedlingLeafN = after.gS.getCover(1).getSeedlingValueLeafN();
		boolean isSeedlingBound = false;
		for (int iCell : after.watershedCells()) {
			float leafN = undisturbed.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0);
			isSeedlingBound |= IN_MASK.test(iCell) && seedlingLeafN > leafN * 0.1f;
			float expectedLeafN = IN_MASK.test(iCell) ? Math.max(leafN * 0.1f, seedlingLeafN) : leafN;
			assertNear(expectedLeafN, after.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0));
			assertNear(undisturbed.get(SpatialPool.DETRITUS_LEAF_N, iCell, 0) + (leafN - expectedLeafN) * 0.6,
					after.get(SpatialPool.DETRITUS_LEAF_N, iCell, 0));
			float harvestedBgStemN = IN_MASK.test(iCell) ? undisturbed.get(SpatialPool.BIOMASS_BG_STEM_N, iCell, 0) * 0.5f : 0;
			// Below-ground stem N is compared as its sum over layers, so its spread among the
			// layers goes unchecked.
			assertNear(undisturbed.pools.get("DETRITUS_BG_STEM_N").getLayeredSumDbl(iCell) + harvestedBgStemN,
					after.pools.get("DETRITUS_BG_STEM_N").getLayeredSumDbl(iCell));
			// In masked cells, each of the first four layers moves half of its root N to root
			// detritus in the same layer.
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				float rootN = undisturbed.get(SpatialPool.BIOMASS_ROOT_N, iCell, iLayer);
				float harvestedRootN = IN_MASK.test(iCell) ? rootN * 0.5f : 0;
				assertNear(rootN - harvestedRootN, after.get(SpatialPool.BIOMASS_ROOT_N, iCell, iLayer));
				assertNear(undisturbed.get(SpatialPool.DETRITUS_ROOT_N, iCell, iLayer) + harvestedRootN,
						after.get(SpatialPool.DETRITUS_ROOT_N, iCell, iLayer));
			}
			assertEquals(IN_MASK.test(iCell) ? 0 : (int) undisturbed.ages.get(iCell), (int) after.ages.get(iCell));
		}
		assertTrue("the seedling value bounds the leaf harvest", isSeedlingBound);
	}

	@Test
	public void grazeSendsWasteToHumusAndNh4InAboutHalfTheCells() throws Exception {
		// With probability 0.5 only some masked cells are grazed, so a cell counts as grazed when
		// its leaf N differs from the baseline. A grazed cell loses 20% of its leaf N, and half of
		// that is waste. The 60% not sent to liquid waste goes to humus, and a quarter of the
		// liquid 40% goes to NH4, so leaf N 1.0 gives humus +0.06 and NH4 +0.01.
		DayState after = run("HistoricalGrazeLsrDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataFileFullName", maskFileName, "disturbanceProbability", "0.5",
				"biomassLeafNtotalGrazedFraction", "0.2", "biomassLeafNtoGrazerWasteFraction", "0.5",
				"biomassLeafNtoLiquidWasteFraction", "0.4", "biomassLeafNtoNh4Fraction", "0.25");
		int grazedCount = 0;
		int maskCount = 0;
		for (int iCell : after.watershedCells()) {
			float leafN = undisturbed.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0);
			boolean isGrazed = after.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0) != leafN;
			assertTrue(IN_MASK.test(iCell) || !isGrazed);
			maskCount += IN_MASK.test(iCell) ? 1 : 0;
			grazedCount += isGrazed ? 1 : 0;
			float grazedN = isGrazed ? leafN * 0.2f : 0;
			assertNear(leafN - grazedN, after.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0));
			assertNear(undisturbed.get(SpatialPool.HUMUS, iCell, 0) + grazedN * 0.5 * 0.6, after.get(SpatialPool.HUMUS, iCell, 0));
			assertNear(undisturbed.get(SpatialPool.NH4, iCell, 0) + grazedN * 0.5 * 0.4 * 0.25, after.get(SpatialPool.NH4, iCell, 0));
		}
		// Integer bounds: with 80 masked watershed cells, the grazed count must be 21 to 59.
		assertTrue("grazed " + grazedCount + " of " + maskCount, grazedCount > maskCount / 4 && grazedCount < maskCount * 3 / 4);
	}

	@Test
	public void burnInAYearCountedFromTheBurnYearLeavesAshAsNh4() throws Exception {
		// 2000 is a burn year: 2003 - 3
		DayState after = run("BurnDisturbanceModel", "burnYear", "2003", "burnFrequency", "3",
				"spatialDataFileFullName", maskFileName, "burnLossK", "0", "ashFraction", "0.25");
		// ctoN must keep the same order as burnedPools, because each burned N pool is converted to
		// carbon with the ratio at its index. For example, 2.0 of N burned in a masked cell adds
		// 0.5 to NH4.
		SpatialPool[] burnedPools = {SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_AG_STEM_N, SpatialPool.DETRITUS_LEAF_N,
				SpatialPool.DETRITUS_AG_STEM_N};
		for (int iCell : after.watershedCells()) {
			// The C:N ratios come from the cell's own cover, read from the disturbed run.
			CoverSpecies cover = after.gS.getCoverAt(iCell);
			float[] ctoN = {cover.biomassLeafCtoN, cover.biomassAgStemCtoN, cover.detritusLeafCtoN, cover.detritusAgStemCtoN};
			double burnedN = 0;
			double burnedC = 0;
			for (int iPool = 0; iPool < burnedPools.length; iPool++) {
				float beforeN = undisturbed.get(burnedPools[iPool], iCell, 0);
				// with burnLossK 0 everything above the seedling values (0 here) burns
				burnedN += IN_MASK.test(iCell) ? beforeN : 0;
				burnedC += IN_MASK.test(iCell) ? beforeN * ctoN[iPool] : 0;
				assertNear(IN_MASK.test(iCell) ? 0 : beforeN, after.get(burnedPools[iPool], iCell, 0));
			}
			assertNear(undisturbed.get(SpatialPool.NH4, iCell, 0) + burnedN * 0.25, after.get(SpatialPool.NH4, iCell, 0));
			// the burned C counts the ash share too
			assertNear(undisturbed.get(SpatialPool.BURNED_AG_TOTAL_C, iCell, 0) + burnedC,
					after.get(SpatialPool.BURNED_AG_TOTAL_C, iCell, 0));
		}
	}

	@Test
	public void modifyByMapAddsTheMapToALayer() throws Exception {
		// Adds 0.01 times the cell index, so cell 100 gains 1.0. spatialDataLayer 2 is 1-based and
		// is read back at index 1.
		IntToDoubleFunction map = iCell -> 0.01 * iCell;
		DayState after = run("ModifySpatialDataByMapDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataFileFullName", writeMap("nh4.asc", map), "spatialDataName", "NH4", "spatialDataLayer", "2",
				"setCellOutcome", "AUGMENT");
		for (int iCell = 0; iCell < NCOL * NROW; iCell++) {
			assertNear(undisturbed.get(SpatialPool.NH4, iCell, 1) + map.applyAsDouble(iCell), after.get(SpatialPool.NH4, iCell, 1));
		}
	}

	@Test
	public void modifyByValueMultipliesALayer() throws Exception {
		// Layer 3 in the configuration is index 2 here, and each NO3 value there must halve.
		DayState after = run("ModifySpatialDataByValueDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataName", "NO3", "spatialDataLayer", "3", "setModificationOperation", "multiply", "modificationValue", "0.5");
		for (int iCell = 0; iCell < NCOL * NROW; iCell++) {
			assertNear(undisturbed.get(SpatialPool.NO3, iCell, 2) * 0.5, after.get(SpatialPool.NO3, iCell, 2));
		}
	}

	@Test
	public void setBiomassPoolsByMapSplitsTheMapCarbon() throws Exception {
		// Of a cell's 1000 map carbon, 5% is leaf and 25% is root. The remaining 70% is stem, 80%
		// of it above ground, giving 50, 250 and 560, each divided by its pool's C:N to give
		// nitrogen.
		DayState after = run("SetBiomassPoolsByMapDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataFileFullName", writeMap("biomassC.asc", iCell -> 1000), "biomassLeafFraction", "0.05",
				"biomassRootFraction", "0.25", "biomassAgStemFraction", "0.8");
		CoverSpecies cover = after.gS.getCover(1);
		for (int iCell : after.watershedCells()) {
			assertNear(1000 * 0.05 / cover.biomassLeafCtoN, after.get(SpatialPool.BIOMASS_LEAF_N, iCell, 0));
			assertNear(1000 * 0.7 * 0.8 / cover.biomassAgStemCtoN, after.get(SpatialPool.BIOMASS_AG_STEM_N, iCell, 0));
			assertNear(1000 * 0.25 / cover.biomassRootCtoN, after.pools.get("BIOMASS_ROOT_N").getLayeredSumDbl(iCell));
		}
	}

	@Test
	public void setAllLayersByMapSplitsTheMapOverTheLayers() throws Exception {
		// Each layer gets its fraction of the cell's map value: cell 0 holds 100, so layers 1 to 4
		// get 40, 30, 20 and 10.
		IntToDoubleFunction map = iCell -> 100 + iCell;
		DayState after = run("SetAllSpatialDataLayersByMapDisturbanceModel", "initializeActiveYears", "2000",
				"spatialDataFileFullName", writeMap("humus.asc", map), "spatialDataName", "HUMUS",
				"initializeLayerFractions", "1:0.4 2:0.3 3:0.2 4:0.1");
		double[] fractions = {0.4, 0.3, 0.2, 0.1};
		for (int iCell = 0; iCell < NCOL * NROW; iCell++) {
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				assertNear(map.applyAsDouble(iCell) * fractions[iLayer], after.get(SpatialPool.HUMUS, iCell, iLayer));
			}
		}
	}

	@Test
	public void waterDrainMovesStandingWaterToItsOutlet() throws Exception {
		// 50 mm standing on every cell at the end of the day before, for the drain to take at the start of DAY
		String[] standingWater = {"/disturbance/W/modelClass", "ModifySpatialDataByValueDisturbanceModel",
				"/disturbance/W/initializeActiveLoops", "1", "/disturbance/W/initializeActiveYears", "2000",
				"/disturbance/W/initializeActiveJdays", Integer.toString(DAY - 1), "/disturbance/W/spatialDataName", "STANDING_WATER",
				"/disturbance/W/modificationValue", "50"};
		// The inlet is the first watershed cell and the outlet is the middle one of the list; the
		// drain file's single line names both.
		List<Integer> cells = undisturbed.watershedCells();
		int iInlet = cells.get(0);
		int iOutlet = cells.get(cells.size() / 2);
		File drains = tmp.newFile("drains.csv");
		Files.write(drains.toPath(), List.of(iInlet + ",1.0,1," + iOutlet + ",1.0"));
		// Both runs carry the standing-water step W, so they differ only by the drain model in
		// slot D.
		DayState wet = run(null, standingWater);
		List<String> keyValues = new ArrayList<>(List.of(standingWater));
		keyValues.addAll(List.of("initializeActiveYears", "2000", "waterDrainDataFileName", drains.getPath()));
		DayState drained = run("WaterDrainDisturbanceModel", keyValues.toArray(new String[0]));
		// The drain must lower the inlet's standing plus stored water and raise the outlet's, both
		// compared at the end of DAY.
		assertTrue("inlet " + drained.getWater(iInlet) + " < " + wet.getWater(iInlet), drained.getWater(iInlet) < wet.getWater(iInlet));
		assertTrue("outlet " + drained.getWater(iOutlet) + " > " + wet.getWater(iOutlet), drained.getWater(iOutlet) > wet.getWater(iOutlet));
	}

	/** Without its mask map the harvest model can't be built, so the run stops while setting up. */
	@Test
	public void harvestWithoutMaskStopsTheRun() throws Exception {
		try {
			run("HistoricalHarvestLsrDisturbanceModel", "initializeActiveYears", "2000", "biomassLeafNharvestFraction", "0.5");
			fail("the run went on without the mask map");
		} catch (Exception e) {
			// Walks the cause chain, since the IllegalArgumentException may arrive wrapped. The
			// loop ends at null if no cause is one.
			Throwable cause = e;
			while (cause != null && !(cause instanceof IllegalArgumentException)) {
				cause = cause.getCause();
			}
			assertTrue("no IllegalArgumentException in " + e, cause != null);
		}
	}

	/**
	 * Runs the example with one disturbance model, active in loop 1 on DAY, and the other keys
	 * given: a key starting with "/" is a full configuration key, any other a property of the model.
	 *
	 * @param modelClass null for no disturbance
	 */
	private static DayState run(String modelClass, String... keyValues) throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		// A new output folder per run keeps the runs from writing into one another's files.
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.newFolder().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		if (modelClass != null) {
			simConfig.setProperty("/disturbance/D/modelClass", modelClass);
			simConfig.setProperty("/disturbance/D/initializeActiveLoops", "1");
			simConfig.setProperty("/disturbance/D/initializeActiveJdays", Integer.toString(DAY));
		}
		// Keys and values alternate, so keyValues must have even length; an odd length throws
		// ArrayIndexOutOfBoundsException at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			simConfig.setProperty(keyValues[i].startsWith("/") ? keyValues[i] : "/disturbance/D/" + keyValues[i], keyValues[i + 1]);
		}
		DayState dayState = new DayState();
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, dayState);
		return dayState;
	}

	/** @return the full name of a new map of the example grid holding the cells' values */
	private static String writeMap(String fileName, IntToDoubleFunction valueOfCell) throws Exception {
		// The five header lines place the grid and give its cell size. The rows follow top row
		// first, row y holding cells y * NCOL to y * NCOL + 19; trim drops each row's trailing
		// space.
		List<String> lines = new ArrayList<>(List.of("ncols " + NCOL, "nrows " + NROW, "xllcorner 500000.0", "yllcorner 4900000.0",
				"cellsize 30.0"));
		for (int y = 0; y < NROW; y++) {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < NCOL; x++) {
				sb.append(valueOfCell.applyAsDouble(y * NCOL + x)).append(' ');
			}
			lines.add(sb.toString().trim());
		}
		File file = tmp.newFile(fileName);
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	private static void assertNear(double expected, double actual) {
		// The tolerance is relative 1e-5 plus absolute 1e-6: an expected 2.0 allows 2.1e-5, and an
		// expected 0 allows 1e-6.
		assertEquals(expected, actual, 1e-5 * Math.abs(expected) + 1e-6);
	}

	/** Collects the pools and cover ages at the end of DAY. */
	private static class DayState implements IVelmaSimulatorResultsCollector {
		private final Map<String, SpatialData> pools = new HashMap<>();
		/**
		 * Holds one age per grid cell in index order, as ages.get(iCell) expects.
		 */
		private final List<Integer> ages = new ArrayList<>();
		private GlobalState gS;

		@Override
		public void initForSimulation(VelmaSimulatorEngine simEngine) {
			gS = simEngine.getGlobalState();
		}

		@Override
		public void updateResults(VelmaSimulatorEngine simEngine) {
			// Snapshots the pools and ages at the update whose day of year is DAY, and ignores
			// every other day.
			if (gS.getClock().getDayOfYear() == DAY) {
				for (String keyText : gS.getSpatialDataPoolKeyNames()) {
					pools.put(keyText, new SpatialData(gS.getSpatialDataPool(keyText)));
				}
				for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
					ages.add(gS.getCoverAgeAt(iCell));
				}
			}
		}

		float get(SpatialPool pool, int iCell, int iLayer) {
			return pools.get(pool.getKeyText()).getValueFlt(iCell, iLayer);
		}

		/** @return the cell's water: standing and in its layers */
		double getWater(int iCell) {
			// Adds standing water to WATER_STORED summed over layers; for example, 10 standing and
			// layers of 5, 5, 5, 5 give 30.
			return get(SpatialPool.STANDING_WATER, iCell, 0) + pools.get("WATER_STORED").getLayeredSumDbl(iCell);
		}

		List<Integer> watershedCells() {
			List<Integer> cells = new ArrayList<>();
			// Lists the watershed cells in the simulator's own order, which the drain test uses to
			// choose its inlet and outlet.
			for (int i = 0; i < gS.getSidCount(); i++) {
				cells.add(gS.getSidAt(i));
			}
			return cells;
		}
	}
}
