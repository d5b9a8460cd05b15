/*
 * Checks that a SimulationConfiguration written to XML and loaded back holds the same key-value
 * pairs, compared as maps built from getAllKeys and getProperty. It also checks that loading fails
 * with an UncheckedIOException naming the file, both for a missing file and for a file that is not
 * XML. The TemporaryFolder rule gives each test fresh files under a folder that is removed
 * afterwards.
 */
package gov.zenleza.velmasimulator;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulationConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A configuration written to XML loads back with every key and value, and a file that can't be
	 * read is reported by name.
	 */
	@Test
	public void testXmlRoundTrip() throws Exception {
		SimulationConfiguration written = new SimulationConfiguration();
		written.resetToDefaultConfiguration();
		written.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, "DefaultWeatherModel",
				"Default Weather Model", "1", "DefaultWeatherModel");
		written.setProperty("/startups/VelmaStartups.properties/inputDataLocationRootName", "c:\\some\\input");
		// An empty value must come back as a present key with an empty value; if it dropped out,
		// the two maps would differ.
		written.setProperty("/soil/Soil3_sandy_loam/setAllowExtremaAtLayer", "");
		// characters that XML must escape, in a key and in a value
		written.setProperty("/display/DisplayRange/a <b> & 'c'", "\"x\" < y & z > w");

		File file = tmp.newFile("config.xml");
		written.writeConfigurationToXml(file.getPath());
		SimulationConfiguration loaded = new SimulationConfiguration();
		loaded.loadConfigurationFromXml(file.getPath());
		Assert.assertEquals(allPairs(written), allPairs(loaded));
		// The count covers the defaults from resetToDefaultConfiguration, the group data and the
		// three properties, so a change to the defaults or to addGroupData's keys changes it.
		Assert.assertEquals(12, allPairs(loaded).size());

		File notXml = tmp.newFile("notXml.xml");
		// The content is a plain key=value line, not XML, so parsing it has to fail.
		Files.writeString(notXml.toPath(), "/calibration/VelmaInputs.properties/stty=3");
		for (File unreadable : new File[] { new File(tmp.getRoot(), "absent.xml"), notXml }) {
			try {
				new SimulationConfiguration().loadConfigurationFromXml(unreadable.getPath());
				Assert.fail("No report for " + unreadable);
			} catch (UncheckedIOException e) {
				Assert.assertThat(e.getMessage(), CoreMatchers.containsString(unreadable.getName()));
			}
		}
	}

	/**
	 * A map makes the comparison independent of key order; a key listed twice keeps its last
	 * value.
	 */
	private static Map<String, String> allPairs(ISimulatorConfiguration config) {
		Map<String, String> pairs = new HashMap<>();
		for (String key : config.getAllKeys()) {
			pairs.put(key, config.getProperty(key));
		}
		return pairs;
	}
}
