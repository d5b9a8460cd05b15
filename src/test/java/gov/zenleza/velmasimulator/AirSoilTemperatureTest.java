/*
 * Runs the example configuration through year 2000 with the ORIGINAL soil temperature model and
 * overridden soil settings. A results collector checks after each update that some watershed layer
 * got within 0.1% of its saturation moisture and that no layer's ground temperature became NaN or
 * infinite.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AirSoilTemperatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A silt loam (field capacity 0.28 of porosity 0.47) under the ORIGINAL model: layers wet up to
	 * saturation keep a positive diffusivity, so every soil temperature stays a number.
	 */
	@Test
	public void testSaturatedWetSoilKeepsFiniteTemperatures() throws Exception {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml("example/example.xml");
		simConfig.setProperty("/calibration/VelmaInputs.properties/initializeOutputDataLocationRoot", tmp.getRoot().getPath());
		simConfig.setProperty("/calibration/VelmaInputs.properties/eyear", "2000");
		simConfig.setProperty("/calibration/VelmaInputs.properties/soilTemperatureModel", "ORIGINAL");
		simConfig.setProperty("/soil/Soil3_sandy_loam/fieldCapacity", "0.28");
		simConfig.setProperty("/soil/Soil3_sandy_loam/porosityFraction", "0.47");
		// Element 0 turns true once any layer reaches 0.999 of its saturation moisture, and
		// element 1 turns false on the first non-finite temperature. An array lets the anonymous
		// collector change them.
		boolean[] saturatedAndFinite = { false, true };
		new VelmaSimulatorEngine("example/example.xml").runSimulation(simConfig, new IVelmaSimulatorResultsCollector() {
			public void initForSimulation(VelmaSimulatorEngine simEngine) {
			}

			public void updateResults(VelmaSimulatorEngine simEngine) {
				GlobalState gS = simEngine.getGlobalState();
				for (int i = 0; i < gS.getSidCount(); i++) {
					int iCell = gS.getSidAt(i);
					for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
						saturatedAndFinite[0] |= gS.getSzAt(iCell, iLayer) >= 0.999 * gS.getSoilAt(iCell).getSaturationMoisture(iLayer);
						saturatedAndFinite[1] &= Float.isFinite(gS.getGroundTemperatureAt(iCell, iLayer));
					}
				}
			}
		});
		assertTrue(saturatedAndFinite[0]);
		assertTrue(saturatedAndFinite[1]);
	}
}
