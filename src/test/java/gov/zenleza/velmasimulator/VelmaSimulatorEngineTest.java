/*
 * Runs the example configuration through VelmaSimulatorEngine and checks its CSV outputs and the
 * cell counts it reports. Each test loads a fresh configuration from example/example.xml and
 * overrides properties before runSimulation. Output is sent to a temporary folder. The results
 * collector is either null or an anonymous class that reads GlobalState through initForSimulation.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelmaSimulatorEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The README example, run to the end, writes a row a day whose precipitation is the weather input's. */
	@Test
	public void testRunSimulationWritesEveryDay() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		// Redirects every output file into the temporary folder, so nothing is written beside the
		// example.
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, null);

		File results = new File(tmp.getRoot(), "example_run");
		List<String> daily = Files.readAllLines(new File(results, "DailyResults.csv").toPath());
		List<String> outletCell = Files.readAllLines(new File(results, "Cell_i270_x10_y13_dlnWriter.csv").toPath());
		// Each file has a header row; 731 daily rows are two years (365 + 366).
		assertThat(daily.size(), equalTo(1 + 731));
		assertThat(outletCell.size(), equalTo(1 + 731));
		assertThat(Files.readAllLines(new File(results, "AnnualResults.csv").toPath()).size(), equalTo(1 + 2));

		// The column is found by header name, so a change in column order does not break the test;
		// a missing header gives -1 and an exception below.
		int precipitationColumn = List.of(daily.get(0).split(",")).indexOf("Precipitation(mm/day)_Delineated_Average");
		double simulated = 0.0;
		for (String row : daily.subList(1, daily.size())) {
			simulated += Double.parseDouble(row.split(",")[precipitationColumn]);
		}
		double input = 0.0;
		for (String row : Files.readAllLines(new File("example/input/rain.csv").toPath())) {
			// Every row is parsed, so rain.csv has no header; its third column is the daily amount
			// that is summed.
			input += Double.parseDouble(row.split(",")[2]);
		}
		// Allows 0.5 mm over the whole run for rounding in the written values.
		assertEquals(input, simulated, 0.5);
	}

	/**
	 * An upstream run of outlet cell 130 (36 cells), then the whole watershed's run with it as a
	 * contributing outlet: the downstream run holds the 153 - 36 delineated cells and that outlet.
	 */
	@Test
	public void testContributingOutletLeavesDownstreamDelineatedCells() throws Exception {
		String inputs = "/calibration/VelmaInputs.properties/";
		// One slot per run, filled from the collector; the loop index is copied to the final i so
		// the anonymous class can capture it.
		int[] cellCounts = new int[2];
		for (int iRun = 0; iRun < 2; iRun++) {
			SimulationConfiguration simConfig = new SimulationConfiguration();
			simConfig.loadConfigurationFromXml("example/example.xml");
			simConfig.setProperty(inputs + "initializeOutputDataLocationRoot", tmp.getRoot().getPath());
			// Ending in 2000 keeps both runs short.
			simConfig.setProperty(inputs + "eyear", "2000");
			if (iRun == 0) {
				// Run 0 gets its own run_index so that its results are kept apart, and outy moves
				// the outlet so that only the 36 cells upstream of cell 130 are delineated.
				simConfig.setProperty(inputs + "run_index", "Results_130");
				simConfig.setProperty(inputs + "outy", "6");
			} else {
				// Run 1 keeps the example's outlet and treats cell 130 as an inflow point, so the
				// upstream cells drop out of its delineation.
				simConfig.setProperty(inputs + "contributingOutlets", "130");
			}
			final int i = iRun;
			new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, new IVelmaSimulatorResultsCollector() {
				public void initForSimulation(VelmaSimulatorEngine simEngine) {
					cellCounts[i] = simEngine.getGlobalState().getSidCount();
				}

				public void updateResults(VelmaSimulatorEngine simEngine) {
				}
			});
		}
		assertThat(cellCounts[0], equalTo(36));
		// 153 - 36 = 117 downstream cells, plus the contributing outlet cell itself, gives 118.
		assertThat(cellCounts[1], equalTo(153 - 36 + 1));
	}

	/**
	 * A year with the mercury model: on day 1 each layer's soil THg is still its share of the
	 * initial 100 ug/kg, layer 4 included (0.16 of Hg plus 0.3 of MeHg).
	 */
	@Test
	public void testMercuryReportsEveryLayerInUgPerKg() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		// Sets the initial mercury to 100, which the expected layer value below depends on.
		simConfig.setProperty("/mercury/Mercury/initial_Hg", "100");
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, null);

		List<String> daily = Files.readAllLines(new File(tmp.getRoot(), "example_run/Mercury_DailyResults.csv").toPath());
		int layer4Column = List.of(daily.get(0).split(",")).indexOf("Midland_THg_ug_kg_Layer4");
		// Row 1 is day 1, the first row after the header; 16.3 is checked to within 0.05.
		assertEquals(16.3, Double.parseDouble(daily.get(1).split(",")[layer4Column]), 0.05);
	}
}
