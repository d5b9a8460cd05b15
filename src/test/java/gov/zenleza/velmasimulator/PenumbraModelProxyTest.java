/*
 * Unit tests for PenumbraModelProxy, run against one SimulationConfiguration that is built once
 * for the whole class. The static block fills a map of expected property strings and a list of
 * names to copy. setUpBeforeClass then registers a Penumbra model group and writes only the listed
 * names into the configuration. Each test builds a proxy from the subkey and the configuration,
 * then compares the proxy's fields with the map, parsed to each field's type. testInitializeForRun
 * also passes the proxy a stub GlobalState whose location, elevation file and directories come
 * from the same map.
 */
package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PenumbraModelProxyTest {
	
	// Sub key under which the stub Penumbra model is configured
	private static String penumbraSubKey = PenumbraEngineStub.class.getSimpleName();
	/**
	 * Expected values are held as strings keyed by property name, and the tests parse them to
	 * Integer, Float, Double or Boolean before comparing, so each entry must parse as its field's
	 * type.
	 */
	private static Map<String, String> aokProxyDefaults = new HashMap<String, String>();
	/**
	 * Only these names are written to the configuration; the map's other entries serve only as
	 * expected values or as input to the stub state.
	 */
	private static String[] aokCalibrationNames;
	private static SimulationConfiguration aokSimConfig;
	
	// This sets the proxy defaults
	static {
		aokProxyDefaults.put("modelClass", PenumbraEngineStub.class.getName());
		aokProxyDefaults.put("uniqueName", penumbraSubKey); // to match proxy name
		aokProxyDefaults.put("uniqueId", "2");

		// - these are values expected to be regularly calibrated
		aokProxyDefaults.put("makeOutputASCIIs", "false");
		aokProxyDefaults.put("makeOutputPNGs", "false");
		aokProxyDefaults.put("totalIrradiancePercentShift", "0.5");
		aokProxyDefaults.put("transmittanceShift", "0.25");
		aokProxyDefaults.put("calibrationGroundEffect", "0.75");
		aokProxyDefaults.put("cloudIrradianceEffectCalibration", "0.3");
		aokProxyDefaults.put("skyDailyCoverageFile", "skyDailyCoverageFile.csv");
		aokProxyDefaults.put("dailyGrain", "60");
		aokProxyDefaults.put("useGpu", "true");
		aokProxyDefaults.put("landscapeCoverageFile", "landscapeCoverageFile_Name.asc");
		// StubGlobalState reads this as a float and the proxy's double is compared with it: 50.0
		// and -109.0 are exact in float, so 50.0f widened equals Double.parseDouble("50.0"),
		// whereas a value like 50.1 would not survive that round trip.
		aokProxyDefaults.put("centerLatitude", "50.0");
		aokProxyDefaults.put("centerLongitude", "-109.0");
		// This name is not in the calibration list, so the configuration never receives it; the
		// stub state's input directory is built from this value and inputFolder.
		aokProxyDefaults.put("mainDirectory", "c:\\some\\input");
		aokProxyDefaults.put("inputFolder", "location");
		aokProxyDefaults.put("elevationFile", "demFile.asc");
		aokProxyDefaults.put("outputDirectory", "c:/some/output/path");
		// - these are values not expected to be calibrated
		aokProxyDefaults.put("populateExternalModel24HourAverageIrradiance", "true");
		aokProxyDefaults.put("populateExternalModelEnergy", "false");
		aokProxyDefaults.put("projectName", "VELMA_with_Penumbra");
		aokProxyDefaults.put("predefinedDaysAssessment", "1");
		aokProxyDefaults.put("printLines", "false");
		aokProxyDefaults.put("aggregateFullDay", "true");
		aokProxyDefaults.put("partialPrintLines", "false");
		aokProxyDefaults.put("zDimRep", "DEFAULT");
		
		// This is the list of properties that may be calibrated
		aokCalibrationNames = new String[] { 
				"modelClass",
				"uniqueName",
				"uniqueId",
				"landscapeCoverageFile",
				"skyDailyCoverageFile",
				"totalIrradiancePercentShift",
				"transmittanceShift",
				"calibrationGroundEffect",
				"cloudIrradianceEffectCalibration",
				"dailyGrain",
				"zDimRep",
				"useGpu",
				"makeOutputASCIIs",
				"makeOutputPNGs"
		};
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// The group is registered under the Penumbra root key, using the stub's simple class name
		// as subkey along with the unique name, id and model class, before any per-property values
		// are written.
		ISimulatorConfiguration.GroupKey rootKey = ISimulatorConfiguration.GroupKey.PENUMBRA_MODEL;
		String subKeyText = penumbraSubKey;
		String uniqueName = aokProxyDefaults.get("uniqueName");
		String uniqueIdText = aokProxyDefaults.get("uniqueId");
		String modelName = aokProxyDefaults.get("modelClass");
		aokSimConfig = new SimulationConfiguration();
		aokSimConfig.addGroupData(rootKey, subKeyText, uniqueName, uniqueIdText, modelName);

		// This fills in other values - trust that keys are set above
		for (String propKeyText : aokCalibrationNames) {
			// Each key is composed from the root key text, the subkey and the property name;
			// aokProxyDefaults.get returns null for any listed name the map lacks, and that null
			// is what would be passed here.
			aokSimConfig.setProperty(aokSimConfig.getKeyText(rootKey.getKeyText(), subKeyText, propKeyText), aokProxyDefaults.get(propKeyText));
		}
		
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	// Static configuration is available
	@Test
	public void testStaticInputData() {
		Assert.assertThat("Input Data available", aokSimConfig, CoreMatchers.notNullValue());
		// Only checks that the list exists, not that it contains the stub subkey.
		List<String> penKeys = aokSimConfig.getSubKeys(ISimulatorConfiguration.GroupKey.PENUMBRA_MODEL.getKeyText());
		Assert.assertThat("Penumbra key exists", penKeys, CoreMatchers.notNullValue());
	}

	// Proxy constructs okay
	@Test
	public void testPenumbraModelProxy() {
		// actualThrow starts true and turns false only after every assertion passes. An
		// AssertionError is an Error, not an Exception, so a failed assertion escapes the catch
		// and fails the test directly, while a thrown Exception sets actualThrow and fails the
		// check below.
		boolean expectThrow = false;
		boolean actualThrow = true;
		PenumbraModelProxy penProxy = null;

		try {
			penProxy = new PenumbraModelProxy(penumbraSubKey, aokSimConfig);
			Assert.assertThat(penProxy.modelClass, CoreMatchers.equalTo(aokProxyDefaults.get("modelClass")));
			Assert.assertThat(penProxy.uniqueName, CoreMatchers.equalTo(aokProxyDefaults.get("uniqueName")));
			// The configuration holds "2" as text, and the proxy is expected to expose it as the
			// integer 2.
			Assert.assertThat(penProxy.uniqueId, CoreMatchers.equalTo(Integer.parseInt(aokProxyDefaults.get("uniqueId"))));
			Assert.assertThat(penProxy.dailyGrain, CoreMatchers.equalTo(Integer.parseInt(aokProxyDefaults.get("dailyGrain"))));
			actualThrow = false;
		} catch (Exception ex) {
			actualThrow = true;
		}
		
		Assert.assertThat("OK config expects no throw", actualThrow, CoreMatchers.equalTo(expectThrow));
		Assert.assertThat("OK config expects proxy object", penProxy, CoreMatchers.notNullValue());
	}

	// Expected values exposed from proxy
	@Test
	public void testGetUniqueName() {
		PenumbraModelProxy penProxy = new PenumbraModelProxy(penumbraSubKey, aokSimConfig);
		Assert.assertThat(penProxy.getUniqueName(), CoreMatchers.equalTo(aokProxyDefaults.get("uniqueName")));
	}

	// Expected values exposed from proxy
	@Test
	public void testGetUniqueId() {
		// Uses a configuration constructed from the shared one rather than the shared instance
		// itself.
		SimulationConfiguration mySimConfig = new SimulationConfiguration(aokSimConfig); 
		PenumbraModelProxy penProxy = new PenumbraModelProxy(penumbraSubKey, mySimConfig);
		Assert.assertThat(penProxy.getUniqueId(), CoreMatchers.equalTo(Integer.parseInt(aokProxyDefaults.get("uniqueId"))));
	}

	// Proxy initializes for a run with the expected values
	@Test
	public void testInitializeForRun() {
		boolean expectThrow = false;
		boolean actualThrow = true;
		PenumbraModelProxy penProxy = null;

		try {
			// StubGlobalState is a non-static inner class, so it needs this test instance as its
			// enclosing object; the grid is 25 columns by 10 rows.
			GlobalState gS = this.new StubGlobalState(25,10);
			
			penProxy = new PenumbraModelProxy(penumbraSubKey, aokSimConfig);
			penProxy.initializeForRun(gS);
			
			Assert.assertThat(penProxy.modelClass, CoreMatchers.equalTo(aokProxyDefaults.get("modelClass")));
			Assert.assertThat(penProxy.uniqueName, CoreMatchers.equalTo(aokProxyDefaults.get("uniqueName")));
			Assert.assertThat(penProxy.uniqueId, CoreMatchers.equalTo((Integer) Integer.parseInt(aokProxyDefaults.get("uniqueId"))));
			Assert.assertThat(penProxy.landscapeCoverageFile, CoreMatchers.equalTo(aokProxyDefaults.get("landscapeCoverageFile")));
			Assert.assertThat(penProxy.dailyGrain, CoreMatchers.equalTo((Integer) Integer.parseInt(aokProxyDefaults.get("dailyGrain"))));
			Assert.assertThat(penProxy.zDimRep, CoreMatchers.equalTo(aokProxyDefaults.get("zDimRep")));
			Assert.assertThat(penProxy.useGpu, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("useGpu"))));
			Assert.assertThat(penProxy.totalIrradiancePercentShift, CoreMatchers.equalTo((Float) Float.parseFloat(aokProxyDefaults.get("totalIrradiancePercentShift"))));
			Assert.assertThat(penProxy.transmittanceShift, CoreMatchers.equalTo((Float) Float.parseFloat(aokProxyDefaults.get("transmittanceShift"))));
			Assert.assertThat(penProxy.calibrationGroundEffect, CoreMatchers.equalTo((Float) Float.parseFloat(aokProxyDefaults.get("calibrationGroundEffect"))));
			Assert.assertThat(penProxy.cloudIrradianceEffectCalibration, CoreMatchers.equalTo((Float) Float.parseFloat(aokProxyDefaults.get("cloudIrradianceEffectCalibration"))));
			Assert.assertThat(penProxy.skyDailyCoverageFile, CoreMatchers.equalTo(aokProxyDefaults.get("skyDailyCoverageFile")));
			Assert.assertThat(penProxy.makeOutputASCIIs, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("makeOutputASCIIs")))); 
			Assert.assertThat(penProxy.makeOutputPNGs, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("makeOutputPNGs")))); 
			// Latitude and longitude were never written to the configuration; the only place this
			// test sets them is the stub state's deg_lat and deg_lon.
			Assert.assertThat(penProxy.centerLatitude, CoreMatchers.equalTo((Double) Double.parseDouble(aokProxyDefaults.get("centerLatitude"))));
			Assert.assertThat(penProxy.centerLongitude, CoreMatchers.equalTo((Double) Double.parseDouble(aokProxyDefaults.get("centerLongitude"))));
			Assert.assertThat(penProxy.mainDirectory, CoreMatchers.equalTo(aokProxyDefaults.get("mainDirectory")));
			Assert.assertThat(penProxy.inputFolder, CoreMatchers.equalTo(aokProxyDefaults.get("inputFolder")));
			Assert.assertThat(penProxy.elevationFile, CoreMatchers.equalTo(aokProxyDefaults.get("elevationFile")));
			// Both sides join outputDirectory and run_index through File, so the separator matches
			// on any platform; on a slash-separated system the result is
			// c:/some/output/path/Stub_Location.
			Assert.assertThat(penProxy.outputDirectory, CoreMatchers.equalTo(new File(aokProxyDefaults.get("outputDirectory"), gS.run_index).getPath()));
			Assert.assertThat(penProxy.populateExternalModel24HourAverageIrradiance, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("populateExternalModel24HourAverageIrradiance"))));
			Assert.assertThat(penProxy.populateExternalModelEnergy, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("populateExternalModelEnergy"))));
			Assert.assertThat(penProxy.projectName, CoreMatchers.equalTo(aokProxyDefaults.get("projectName")));
			Assert.assertThat(penProxy.predefinedDaysAssessment, CoreMatchers.equalTo((Integer) Integer.parseInt(aokProxyDefaults.get("predefinedDaysAssessment"))));
			Assert.assertThat(penProxy.printLines, CoreMatchers.equalTo(Boolean.parseBoolean(aokProxyDefaults.get("printLines"))));
			Assert.assertThat(penProxy.aggregateFullDay, CoreMatchers.equalTo((Boolean) Boolean.parseBoolean(aokProxyDefaults.get("aggregateFullDay"))));
			Assert.assertThat(penProxy.partialPrintLines, CoreMatchers.equalTo(Boolean.parseBoolean(aokProxyDefaults.get("partialPrintLines"))));
			actualThrow = false;
		} catch (Exception ex) {
			actualThrow = true;
		}
		
		Assert.assertThat("OK config expects no throw", actualThrow, CoreMatchers.equalTo(expectThrow));
		Assert.assertThat("OK config expects proxy object", penProxy, CoreMatchers.notNullValue());
	}
	
	/**
	 * Sets GlobalState fields directly instead of loading inputs, supplying the location,
	 * elevation file and directories that testInitializeForRun compares against.
	 */
	protected class StubGlobalState extends GlobalState {
		public StubGlobalState(int ncol, int nrow) {
			this.ncol = ncol;
			this.nrow = nrow;
			this.deg_lat = Float.parseFloat(aokProxyDefaults.get("centerLatitude"));
			this.deg_lon = Float.parseFloat(aokProxyDefaults.get("centerLongitude"));
			this.input_dem = aokProxyDefaults.get("elevationFile");
			// Same location as mainDirectory plus inputFolder, built from them so that it holds on
			// any platform's file separator.
			this.inputDataLocationDir = new File(aokProxyDefaults.get("mainDirectory"), aokProxyDefaults.get("inputFolder"));
			// This value is appended to outputDirectory both here and in the expected value in
			// testInitializeForRun, so the two must stay in step.
			this.run_index = "Stub_Location";
			this.outputDataLocationDir = new File(aokProxyDefaults.get("outputDirectory"), this.run_index);
		}
	}
}
