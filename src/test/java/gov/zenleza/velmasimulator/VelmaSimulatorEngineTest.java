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
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, null);

		File results = new File(tmp.getRoot(), "example_run");
		List<String> daily = Files.readAllLines(new File(results, "DailyResults.csv").toPath());
		List<String> outletCell = Files.readAllLines(new File(results, "Cell_i270_x10_y13_dlnWriter.csv").toPath());
		assertThat(daily.size(), equalTo(1 + 731));
		assertThat(outletCell.size(), equalTo(1 + 731));
		assertThat(Files.readAllLines(new File(results, "AnnualResults.csv").toPath()).size(), equalTo(1 + 2));

		int precipitationColumn = List.of(daily.get(0).split(",")).indexOf("Precipitation(mm/day)_Delineated_Average");
		double simulated = 0.0;
		for (String row : daily.subList(1, daily.size())) {
			simulated += Double.parseDouble(row.split(",")[precipitationColumn]);
		}
		double input = 0.0;
		for (String row : Files.readAllLines(new File("example/input/rain.csv").toPath())) {
			input += Double.parseDouble(row.split(",")[2]);
		}
		assertEquals(input, simulated, 0.5);
	}
}
