/*
 * Checks plant growth timing and a daily nitrogen balance over a 731-day run of the example, using
 * NitrogenLedger, a results collector that records per day the change in average watershed
 * nitrogen, the fixation inputs, the losses, NPP and biomass. A second test, ending in 2000,
 * writes daily NO3_LOSS grids and compares each with the loss read from the simulator's daily
 * data. The ledger is seeded by initForSimulation, because each day's change is measured from the
 * previous total.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Psm4dLsrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The README example, its dissolved pools free to move with the water: plants grow in summer and not in
	 * winter, and every day the watershed's nitrogen changes by its inputs (fixation) less its losses
	 * (denitrification, NH4, NO3 and DON with water).
	 */
	@Test
	public void testGrowingSeasonAndNitrogenBalance() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		// all of the dissolved pools may move with the water, so that the losses with water weigh in the balance
		for (String lossFraction : new String[] { "nh4LossFraction", "no3LossFraction", "donLossFraction", "docLossFraction" }) {
			simConfig.setProperty("/soil/Soil3_sandy_loam/" + lossFraction, "1.0");
		}
		NitrogenLedger ledger = new NitrogenLedger();
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, ledger);

		// 731 days are 366 for the leap year 2000 plus 365 for 2001, one ledger row per day.
		assertEquals(731, ledger.days.size());
		// first year (2000, 366 days): no growth in January and February, growth every day of July
		double winterNpp = 0.0;
		// Rows 0 to 59 are 1 January to 29 February, that is 31 + 29 days.
		for (double[] day : ledger.days.subList(0, 60)) {
			winterNpp += day[NitrogenLedger.NPP_C];
		}
		assertEquals(0.0, winterNpp, 0.0);
		// Rows 182 to 212 are July in a leap year, since January to June hold 31+29+31+30+31+30 =
		// 182 days.
		for (double[] day : ledger.days.subList(182, 213)) {
			assertTrue("NPP in July " + day[NitrogenLedger.NPP_C], day[NitrogenLedger.NPP_C] > 0.1);
		}
		// Row 120 is 30 April and row 290 is 17 October of 2000.
		double springBiomass = ledger.days.get(120)[NitrogenLedger.BIOMASS];
		double autumnBiomass = ledger.days.get(290)[NitrogenLedger.BIOMASS];
		assertTrue("biomass " + springBiomass + " -> " + autumnBiomass, autumnBiomass > springBiomass + 100.0);

		double runChange = 0.0;
		double runFlux = 0.0;
		double runLoss = 0.0;
		for (double[] day : ledger.days) {
			// Each day must balance within 2e-4, and the sums over the run within 0.02, a looser
			// bound for the sum of 731 daily residues.
			assertEquals("N balance on day " + ledger.days.indexOf(day), day[NitrogenLedger.INPUT] - day[NitrogenLedger.LOSS],
					day[NitrogenLedger.CHANGE], 2.0e-4);
			runChange += day[NitrogenLedger.CHANGE];
			runFlux += day[NitrogenLedger.INPUT] - day[NitrogenLedger.LOSS];
			runLoss += day[NitrogenLedger.LOSS];
		}
		// Requiring some loss keeps the balance from passing only because every loss term stayed
		// zero.
		assertTrue("N lost over the run " + runLoss, runLoss > 0.01);
		assertEquals(runFlux, runChange, 0.02);
	}

	/** A spatial writer of NO3_LOSS writes a grid a day whose watershed average is the day's NO3 loss. */
	@Test
	public void testNo3LossGridAveragesToDailyLoss() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		simConfig.setProperty("/spatialDataWriter/no3Loss/initializeSpatialDataSources", "NO3_LOSS");
		simConfig.setProperty("/spatialDataWriter/no3Loss/initializeActiveLoops", "1");
		simConfig.setProperty("/spatialDataWriter/no3Loss/initializeActiveYears", "2000");
		// Days 1-366 make the writer emit one grid per day of 2000, named by its Julian day as
		// read below.
		simConfig.setProperty("/spatialDataWriter/no3Loss/initializeActiveJdays", "1-366");
		List<Double> dailyLoss = new ArrayList<>();
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, new IVelmaSimulatorResultsCollector() {
			public void initForSimulation(VelmaSimulatorEngine simEngine) {
			}

			public void updateResults(VelmaSimulatorEngine simEngine) {
				dailyLoss.add(NitrogenLedger.daily(simEngine.getGlobalState(), GlobalState.Daily.NO3_LOSS));
			}
		});

		int lossDays = 0;
		for (int jDay = 1; jDay <= dailyLoss.size(); jDay++) {
			File grid = new File(tmp.getRoot(), "example_run/Spatial_NO3_LOSS_ALL_1_2000_" + jDay + ".asc");
			double gridSum = 0.0;
			// The first six lines of the grid file are its header and the next 15 are the grid
			// rows; negative values, NODATA among them, count as zero.
			for (String row : Files.readAllLines(grid.toPath()).subList(6, 6 + 15)) {
				for (String value : row.trim().split("\\s+")) {
					gridSum += Math.max(0.0, Double.parseDouble(value)); // NODATA is -9999
				}
			}
			// The tolerance is 0.1% of the day's loss, so a day with no loss needs a grid summing
			// to exactly zero.
			assertEquals("day " + jDay, dailyLoss.get(jDay - 1), gridSum / 153, 1e-3 * dailyLoss.get(jDay - 1));
			lossDays += gridSum > 0.0 ? 1 : 0;
		}
		// More than 300 of the 366 days must show some NO3 loss on the grid.
		assertTrue(lossDays > 300);
	}

	/** Once a day: the watershed's average total nitrogen (gN/m2), the day's inputs and losses, NPP and biomass. */
	private static class NitrogenLedger implements IVelmaSimulatorResultsCollector {
		/**
		 * These are the indices into each day's array, in the order updateResults fills it.
		 */
		static final int CHANGE = 0, INPUT = 1, LOSS = 2, NPP_C = 3, BIOMASS = 4;
		final List<double[]> days = new ArrayList<>();
		private double previousTotalN;

		@Override
		public void initForSimulation(VelmaSimulatorEngine simEngine) {
			previousTotalN = getTotalN(simEngine.getGlobalState());
		}

		@Override
		public void updateResults(VelmaSimulatorEngine simEngine) {
			GlobalState gS = simEngine.getGlobalState();
			double totalN = getTotalN(gS);
			double input = daily(gS, GlobalState.Daily.ASYMBIOTIC_NITROGEN_FIXED) + daily(gS, GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_PLANT)
					+ daily(gS, GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_HUMUS);
			double loss = daily(gS, GlobalState.Daily.DENITRIFICATION_ALL) + daily(gS, GlobalState.Daily.NH4_LOSS)
					+ daily(gS, GlobalState.Daily.NO3_LOSS) + daily(gS, GlobalState.Daily.DON_LOSS);
			days.add(new double[] { totalN - previousTotalN, input, loss, daily(gS, GlobalState.Daily.NPP_C), daily(gS, GlobalState.Daily.BIOMASS) });
			previousTotalN = totalN;
		}

		private static double daily(GlobalState gS, GlobalState.Daily series) {
			// Reads the series' value at today's zero-based day of year, so it must be called
			// during that day's update.
			return gS.getDailyData(series.getKeyText()).getValueFlt(gS.getClock().getZeroBasedDayOfYear(), 0);
		}

		private static double getTotalN(GlobalState gS) {
			GlobalState.SpatialPool[] nitrogenPools = { GlobalState.SpatialPool.BIOMASS_LEAF_N, GlobalState.SpatialPool.BIOMASS_AG_STEM_N,
					GlobalState.SpatialPool.BIOMASS_BG_STEM_N, GlobalState.SpatialPool.BIOMASS_ROOT_N, GlobalState.SpatialPool.DETRITUS_LEAF_N,
					GlobalState.SpatialPool.DETRITUS_AG_STEM_N, GlobalState.SpatialPool.DETRITUS_BG_STEM_N, GlobalState.SpatialPool.DETRITUS_ROOT_N,
					GlobalState.SpatialPool.HUMUS, GlobalState.SpatialPool.NH4, GlobalState.SpatialPool.NO3, GlobalState.SpatialPool.DON,
					GlobalState.SpatialPool.SURFACE_NH4, GlobalState.SpatialPool.SURFACE_NO3, GlobalState.SpatialPool.SURFACE_DON };
			// Sums each listed pool over its layers for each watershed cell, then divides by the
			// cell count to give the average per cell.
			double totalN = 0.0;
			for (GlobalState.SpatialPool pool : nitrogenPools) {
				SpatialData data = gS.getSpatialDataPool(pool);
				for (int i = 0; i < gS.getSidCount(); i++) {
					totalN += data.getLayeredSumDbl(gS.getSidAt(i));
				}
			}
			return totalN / gS.getSidCount();
		}
	}
}
