/*
 * Runs the example's first year once, in a @BeforeClass method, and records each day's rain plus
 * melt, outlet runoff, ET and stored water as watershed means in mm. The tests then check that the
 * daily budget closes and that runoff and drainage react to wet and dry days. Because the run must
 * finish before any test reads days, the list is static and the temporary folder is a @ClassRule.
 * The tidewater test makes its own run with a nested plug-in and checks that the added water shows
 * at the outlet cell and in the day's inflow.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaterBalanceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Per day of the README example's first year: rain + melt, outlet runoff, ET, stored water (watershed averages, mm). */
	private static final List<double[]> days = new ArrayList<>();
	/**
	 * Taken in initForSimulation, this is the storage that the first day's change is measured
	 * from.
	 */
	private static double initialStorage;

	@BeforeClass
	public static void runExampleYear() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, new IVelmaSimulatorResultsCollector() {
			public void initForSimulation(VelmaSimulatorEngine simEngine) {
				initialStorage = getStorage(simEngine.getGlobalState());
			}

			public void updateResults(VelmaSimulatorEngine simEngine) {
				GlobalState gS = simEngine.getGlobalState();
				// The zero-based day of year selects today's entry in each daily series, always at
				// column 0.
				int iDay = gS.getClock().getZeroBasedDayOfYear();
				// The order is fixed: [0] rain + melt, [1] runoff, [2] ET, [3] storage. The tests
				// use these indexes.
				days.add(new double[] { gS.getDailyData(GlobalState.Daily.RAIN_MELT.getKeyText()).getValueDbl(iDay, 0),
						gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText()).getValueDbl(iDay, 0),
						gS.getDailyData(GlobalState.Daily.ET.getKeyText()).getValueDbl(iDay, 0), getStorage(gS) });
			}
		});
	}

	/** Water in the soil layers, on the surface and flowing over it to a lower cell, averaged over the watershed (mm). */
	private static double getStorage(GlobalState gS) {
		// Sums each delineated cell's standing water, its lateral surface outflow and the water in
		// each soil layer, then divides by the cell count to get a watershed mean.
		double sum = 0.0;
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			sum += gS.getStandingWaterAt(iCell);
			// The outlet's surface outflow leaves the watershed as runoff, so counting it here as
			// well would count that water twice in the budget.
			if (iCell != gS.getOutletI()) {
				sum += gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
			}
			for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
				sum += gS.getSzAt(iCell, iLayer);
			}
		}
		return sum / gS.getSidCount();
	}

	/** The wettest day sends water out of the outlet; the first week-long dry spell after it drains the soil. */
	@Test
	public void testWetDayRunsOffAndDrySpellDrains() {
		int wettest = 0;
		double meanRunoff = 0.0;
		for (int iDay = 0; iDay < days.size(); iDay++) {
			// The strict > keeps the earliest day when several days tie for the most rain.
			wettest = days.get(iDay)[0] > days.get(wettest)[0] ? iDay : wettest;
			meanRunoff += days.get(iDay)[1] / days.size();
		}
		assertTrue(days.get(wettest)[1] > meanRunoff);

		int dryDays = 0;
		int iDay = wettest + 1;
		// Any day with rain resets the count, so the loop stops after seven dry days in a row; if
		// no such spell comes before the year ends, days.get throws.
		for (; dryDays < 7; iDay++) {
			dryDays = days.get(iDay)[0] == 0.0 ? dryDays + 1 : 0;
		}
		// If days 100 to 106 are dry, the loop ends with iDay = 107, so the storage on day 106 is
		// compared with day 99, the day before the spell.
		assertTrue(days.get(iDay - 1)[3] < days.get(iDay - 8)[3]);
	}

	/** Every day, rain + melt = change of the stored water + outlet runoff + ET. */
	@Test
	public void testDailyWaterBudgetCloses() {
		double storage = initialStorage;
		for (double[] day : days) {
			// Rain plus melt must equal the change in storage since the day before, plus runoff,
			// plus ET, to within 0.001 mm.
			assertEquals(day[0], day[3] - storage + day[1] + day[2], 1e-3);
			// Today's storage becomes the baseline for the next day.
			storage = day[3];
		}
	}

	/** A tidewater plug-in's water shows in the spatial writers' TIDEWATER_ADDED and in the day's Inflow. */
	@Test
	public void testTidewaterIsAddedAndCountedAsInflow() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		// A separate run_index keeps this run's output apart from the shared run's in the same
		// temporary root.
		simConfig.setProperty("/calibration/VelmaInputs.properties/run_index", "tidewater");
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		// The tidewater model is chosen by class name, so it points at the nested test class
		// below.
		simConfig.setProperty("/tidewater/outlet/modelClass", OutletTidewater.class.getName());
		// Sets up the spatial writer labelled tidewater to hold TIDEWATER_ADDED, which
		// updateResults reads back through spatialWriterMgr.
		simConfig.setProperty("/spatialDataWriter/tidewater/initializeSpatialDataSources", "TIDEWATER_ADDED");
		simConfig.setProperty("/spatialDataWriter/tidewater/initializeActiveLoops", "1");
		simConfig.setProperty("/spatialDataWriter/tidewater/initializeActiveYears", "2000");
		simConfig.setProperty("/spatialDataWriter/tidewater/initializeActiveJdays", "1");
		List<double[]> tidewaterDays = new ArrayList<>();
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, new IVelmaSimulatorResultsCollector() {
			public void initForSimulation(VelmaSimulatorEngine simEngine) {
			}

			public void updateResults(VelmaSimulatorEngine simEngine) {
				GlobalState gS = simEngine.getGlobalState();
				String added = SpatialDataWriterManager.SpatialPool.TIDEWATER_ADDED.getKeyText();
				// Compares the outlet cell with the first delineated cell, which is expected to
				// get no tidewater.
				tidewaterDays.add(new double[] { simEngine.spatialWriterMgr.getValueAt(added, gS.getOutletI(), 0),
						simEngine.spatialWriterMgr.getValueAt(added, gS.getSidAt(0), 0),
						gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText()).getValueDbl(gS.getClock().getZeroBasedDayOfYear(), 0) });
			}
		});
		// One entry for each day of 2000, a leap year.
		assertEquals(366, tidewaterDays.size());
		for (double[] day : tidewaterDays) {
			assertEquals(OutletTidewater.DAILY_MM, day[0], 0.0);
			assertEquals(0.0, day[1], 0.0);
			// Inflow is a watershed mean: 50 mm into one of 153 cells is 50 / 153, about 0.327 mm.
			assertEquals(OutletTidewater.DAILY_MM / 153, day[2], 1e-5);
		}
	}

	/** Test-only tidewater plug-in: a fixed depth of water a day into the outlet cell. */
	public static class OutletTidewater extends BaseTidewaterModel {
		static final double DAILY_MM = 50.0;

		public boolean initialize(ISimulatorConfiguration config, String configurationLabel) {
			return true;
		}

		public void initializeForRun(GlobalState gS) {
		}

		public double getTidewaterAt(GlobalState gS, int iCell) {
			// Only the outlet cell gets water; every other cell gets zero.
			return iCell == gS.getOutletI() ? DAILY_MM : 0.0;
		}
	}
}
