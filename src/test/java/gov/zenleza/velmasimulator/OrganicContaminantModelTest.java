/*
 * Checks the organic contaminant model by running the example with a chemical named Pest loaded at
 * 1 g/m2 on each cell's surface. It then reads one cell's daily output file and requires that its
 * surface plus four layer amounts exceed 1.1 g/m2 on some day.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OrganicContaminantModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The README example with 1 g/m2 of a chemical on every watershed cell's surface: the outlet cell
	 * comes to hold more than it started with, so the water brings the chemical down from the cells
	 * above it.
	 */
	@Test
	public void testRunMovesContaminantDownslope() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty("/contaminant/Pest/modelClass", "OrganicContaminantModel");
		simConfig.setProperty("/contaminant/Pest/uniqueName", "Pest");
		simConfig.setProperty("/contaminant/Pest/initializeSolubility", "0.05");
		simConfig.setProperty("/contaminant/Pest/initialSurfaceLoad", "1.0");
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, null);

		List<String> outletCell = Files.readAllLines(new File(tmp.getRoot(), "example_run/Cell_i270_x10_y13_dlnWriter.csv").toPath());
		List<String> header = List.of(outletCell.get(0).split(","));
		// Columns are found by header name. A missing one gives -1, and the parse below then
		// throws, failing the test.
		int[] columns = { header.indexOf("Pest_Surface(g/m2)"), header.indexOf("Pest(g/m2)_Layer1"), header.indexOf("Pest(g/m2)_Layer2"),
				header.indexOf("Pest(g/m2)_Layer3"), header.indexOf("Pest(g/m2)_Layer4") };
		double mostHeld = 0.0;
		for (String row : outletCell.subList(1, outletCell.size())) {
			String[] values = row.split(",");
			double held = 0.0;
			for (int column : columns) {
				held += Double.parseDouble(values[column]);
			}
			mostHeld = Math.max(mostHeld, held);
		}
		// 1.1 is 10% above the 1 g/m2 each cell starts with, so a pass needs chemical gained
		// beyond the cell's own load.
		assertTrue("The outlet held at most " + mostHeld + " g/m2", mostHeld > 1.1);
	}
}
