package gov.zenleza.velmamoeaapi;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for gov.zenleza.velmamoeaapi.VelmaCalibratorResults.java.
 */
public class VelmaCalibratorResultsTest
{
	/**
	 * Create a class with some standard results data for use in tests.
	 */
	public VelmaCalibratorResultsTest()
	{
		// JUnit 4 builds a new test instance for every test method, so these static lists are
		// replaced with fresh ones before each test and never carry entries from an earlier test.
		cvrExpectAll = new ArrayList<CalibratorVelmaResult>();
		cvrExpectActive = new ArrayList<CalibratorVelmaResult>();
		cvrExpectIgnore = new ArrayList<CalibratorVelmaResult>();
		expectObsKeyNames = new HashSet<String>();

		for (String rowText : cvrRowTexts)
		{
			// List all
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();
			// Parsing fills the fields that isActive() and getObservedKeyName() read below, so it
			// must come before the split.
			cvr.parseCsvRowText(rowText);
			cvrExpectAll.add(cvr);

			// Each parsed row lands in exactly one of the active or ignore lists, and every row is
			// also in cvrExpectAll.
			if (cvr.isActive())
			{
				cvrExpectActive.add(cvr);
				// A set, because many active rows share an observed key (obsRunoff appears on
				// several rows), and each name should be expected once.
				expectObsKeyNames.add(cvr.getObservedKeyName());
			}
			else
				cvrExpectIgnore.add(cvr);
		}
	}

	/**
	 * Test data.
	 */
	protected static String[] cvrRowTexts =
	{
			// All job
			CalibratorVelmaResult.RECORD_ID + ",1,obsRunoff,RUNOFF_ALL,TEMPORAL,,",

			// landscape value
			CalibratorVelmaResult.RECORD_ID + ",1,biomassLeaf,BIOMASS_LEAF_N,SPATIAL,,1234",

			// Patches
			CalibratorVelmaResult.RECORD_ID + ",1,biomassRoot,BIOMASS_ROOT_N,SPATIAL,1,4321",
			CalibratorVelmaResult.RECORD_ID + ",1,biomassRoot,BIOMASS_ROOT_N,SPATIAL,4,4321",

			// layer
			CalibratorVelmaResult.RECORD_ID + ",1,detritusStem,DETRITUS_AG_STEM_N,SPATIAL,,1234",
			CalibratorVelmaResult.RECORD_ID + ",1,detritusStem,DETRITUS_BG_STEM_N,SPATIAL,,1234",

			// multi-step time in
			CalibratorVelmaResult.RECORD_ID + ",1,obsRunoff,NO3,TEMPORAL,1",
			CalibratorVelmaResult.RECORD_ID + ",0,obsRunoff,NO3,TEMPORAL,2,",
			CalibratorVelmaResult.RECORD_ID + ",0,obsRunoff,NO3,TEMPORAL,3,",
			CalibratorVelmaResult.RECORD_ID + ",1,obsRunoff,NO3,TEMPORAL,4,",

			// multi-step time out
			CalibratorVelmaResult.RECORD_ID + ",0,obsRunoff,NH4,TEMPORAL,1,",
			CalibratorVelmaResult.RECORD_ID + ",1,obsRunoff,NH4,TEMPORAL,2,",
			CalibratorVelmaResult.RECORD_ID + ",1,obsRunoff,NH4,TEMPORAL,3,",
			CalibratorVelmaResult.RECORD_ID + ",0,obsRunoff,NH4,TEMPORAL,4,",

			// landscape multi-layer
			CalibratorVelmaResult.RECORD_ID + ",1,detritusLeaf,DETRITUS_LEAF_N,SPATIAL,,1234",
			CalibratorVelmaResult.RECORD_ID + ",1,detritusRoot,DETRITUS_ROOT_N,SPATIAL,1,43,21",
			CalibratorVelmaResult.RECORD_ID + ",1,detritusRoot,DETRITUS_ROOT_N,SPATIAL,4,43,21",

			// aggregations for landscape
			CalibratorVelmaResult.RECORD_ID + ",1,biomassLeaf,BIOMASS_LEAF_N,COVER_SUM,,,2",
			CalibratorVelmaResult.RECORD_ID + ",1,biomassRoot,BIOMASS_ROOT_N,COVER_AVERAGE,1,,2",
			CalibratorVelmaResult.RECORD_ID + ",1,biomassRoot,BIOMASS_ROOT_N,COVER_WATERSHED_AVERAGE,,,2",
	};

	/**
	 * Reference results data that expects all to be present. Should include unused
	 * or ignored rows.
	 */
	protected static List<CalibratorVelmaResult> cvrExpectAll;

	/**
	 * Reference results data that expects only those cvr keys that are valid or
	 * active in a configuration.
	 */
	protected static List<CalibratorVelmaResult> cvrExpectActive;

	/**
	 * Reference results data that should include only unused or ignored rows.
	 */
	protected static List<CalibratorVelmaResult> cvrExpectIgnore;

	/**
	 * Reference set of observerd keys.
	 */
	protected static Set<String> expectObsKeyNames;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception
	{
	}

	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

	/**
	 * Test method for {@link VelmaCalibratorResults}.
	 */
	@Test
	public void testVelmaCalibratorResults()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();

		// WHEN

		// THEN
		int defaultTimeValue = -1;
		// A new results object reports -1 for every timing field until a run supplies real values.
		assertThat("Default numberOfLoops", velmaResults.getNumberOfLoops(),
				equalTo(defaultTimeValue));
		assertThat("Default startYear", velmaResults.getStartYear(),
				equalTo(defaultTimeValue));
		assertThat("Default endYear", velmaResults.getEndYear(),
				equalTo(defaultTimeValue));
		assertThat("Default totalNumberOfSteps",
				velmaResults.getTotalNumberOfSteps(), equalTo(defaultTimeValue));
		assertThat("Default lastCompletedStep",
				velmaResults.getLastCompletedStep(), equalTo(defaultTimeValue));

		// hasResults should return false
		boolean actual;
		// Nothing has been initialized, so even active rows must report no data.
		for (CalibratorVelmaResult cvr : cvrExpectAll)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat("Empty results doesn't have \"" + cvr.getCsvRowText() + "\"",
					actual, equalTo(false));
		}
	}

	/**
	 * Test method for
	 * {@link VelmaCalibratorResults#VelmaCalibratorResults(java.util.List)}.
	 */
	@Test
	public void testVelmaCalibratorResultsListOfICalibratorConfigurationRecord()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults(
				cvrExpectAll);

		// WHEN

		// THEN
		// Yes, this is test of a constructor and an internal method.

		int defaultTimeValue = -1;
		// Loading result sources through the constructor leaves the timing fields at their -1
		// defaults.
		assertThat("Default numberOfLoops", velmaResults.getNumberOfLoops(),
				equalTo(defaultTimeValue));
		assertThat("Default startYear", velmaResults.getStartYear(),
				equalTo(defaultTimeValue));
		assertThat("Default endYear", velmaResults.getEndYear(),
				equalTo(defaultTimeValue));
		assertThat("Default totalNumberOfSteps",
				velmaResults.getTotalNumberOfSteps(), equalTo(defaultTimeValue));
		assertThat("Default lastCompletedStep",
				velmaResults.getLastCompletedStep(), equalTo(defaultTimeValue));

		// hasResults should return true for active keys and false for all else.
		boolean actual;
		// Only rows marked active in their CSV text register as result sources.
		for (CalibratorVelmaResult cvr : cvrExpectActive)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results has \"" + cvr.getCsvRowText() + "\"",
					actual, equalTo(true));
		}
		// Rows parsed as inactive must not register, even when they share an observed key with
		// active rows.
		for (CalibratorVelmaResult cvr : cvrExpectIgnore)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results ignores \"" + cvr.getCsvRowText()
							+ "\"",
					actual, equalTo(false));
		}
	}

	/**
	 * Test method for
	 * {@link VelmaCalibratorResults#initializeResultSources(java.util.List)}.
	 */
	@Test
	public void testInitializeResultSourcesListOfICalibratorConfigurationRecord()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();

		// WHEN
		velmaResults.initializeResultSources(cvrExpectAll);

		// THEN
		// hasResults should return true for active keys and false for all else.
		boolean actual;
		for (CalibratorVelmaResult cvr : cvrExpectActive)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results has \"" + cvr.getCsvRowText() + "\"",
					actual, equalTo(true));
		}
		for (CalibratorVelmaResult cvr : cvrExpectIgnore)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results ignores \"" + cvr.getCsvRowText()
							+ "\"",
					actual, equalTo(false));
		}
	}

	/**
	 * Test method for
	 * {@link VelmaCalibratorResults#resetToUninitializedState()}.
	 */
	@Test
	public void testResetToUninitializedState()
	{
		// GIVEN
		// Setup the configurations
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();

		// Start with an init
		velmaResults.initializeResultSources(cvrExpectAll);

		// Verify init to say results are active
		boolean actual;
		// The initialized state is checked first, so the false answers after the reset show that
		// the reset cleared the sources.
		for (CalibratorVelmaResult cvr : cvrExpectActive)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results has \"" + cvr.getCsvRowText() + "\"",
					actual, equalTo(true));
		}
		for (CalibratorVelmaResult cvr : cvrExpectIgnore)
		{
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"Intialized results ignores \"" + cvr.getCsvRowText()
							+ "\"",
					actual, equalTo(false));
		}

		// WHEN
		velmaResults.resetToUninitializedState();

		// THEN
		for (CalibratorVelmaResult cvr : cvrExpectAll)
		{
			// After the reset, every row reports no data, including rows that were active before.
			actual = velmaResults.hasResultsData(cvr);
			assertThat(
					"After Reset, results does not have \"" + cvr.getCsvRowText()
					+ "\"", actual, equalTo(false));
		}
	}

	/**
	 * Test method for {@link VelmaCalibratorResults#hasResultsData}.
	 */
	@Test
	public void testHasResultsData()
	{
		// GIVEN

		// WHEN

		// THEN
		// Tested in large portions in the construction tests
		assertThat("hasResultsData is tested in ctor tests", true, equalTo(true));
	}

	/**
	 * Test method for {@link VelmaCalibratorResults#getAvailableResultsKeys()}.
	 */
	@Test
	public void testGetAvailableResultsKeys()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();
		velmaResults.initializeResultSources(cvrExpectAll);
		List<CalibratorVelmaResult> cvrActualActive;
		Set<CalibratorVelmaResult> actualSet;
		Set<CalibratorVelmaResult> expectSet;

		// WHEN
		cvrActualActive = velmaResults.getAvailableResultsKeys();

		// THEN
		actualSet = new HashSet<CalibratorVelmaResult>(cvrActualActive);
		// Comparing as sets ignores the order of the returned keys, and it relies on the equals
		// and hashCode of CalibratorVelmaResult.
		expectSet = new HashSet<CalibratorVelmaResult>(cvrExpectActive);
		// A set hides repeated entries, so the size checks make sure neither list has duplicates
		// that the set comparison would miss.
		assertThat("actual keys are unique", actualSet.size(),
				equalTo(cvrActualActive.size()));
		assertThat("expect keys are unique", expectSet.size(),
				equalTo(cvrExpectActive.size()));
		assertThat("actual keys match expect keys", actualSet,
				equalTo(expectSet));
	}

	/**
	 * Test method for
	 * {@link VelmaCalibratorResults#getAvailableResultsKeys(java.lang.String)}.
	 */
	@Test
	public void testGetAvailableResultsKeysWithObservedTarget()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();
		velmaResults.initializeResultSources(cvrExpectAll);
		List<CalibratorVelmaResult> cvrAvailable;

		// WHEN

		// THEN
		for (String obsKeyName : velmaResults.getAvailableObservedKeyNames())
		{
			// The key names come from the results object itself; testGetAvailableObservedKeyNames
			// checks those names against expectObsKeyNames.
			cvrAvailable = velmaResults.getAvailableResultsKeys(obsKeyName);
			assertThat(cvrAvailable, notNullValue());
			// Every observed key name that is reported must map to at least one result key.
			assertThat(cvrAvailable.isEmpty(), equalTo(false));

			for (CalibratorVelmaResult cvrActual : cvrAvailable)
			{
				// contains() matches by equals, so each returned key only needs to equal an active
				// reference row, not be the same object.
				assertThat(cvrExpectActive.contains(cvrActual), equalTo(true));
			}
		}
	}

	/**
	 * Test method for
	 * {@link VelmaCalibratorResults#getAvailableObservedKeyNames()}.
	 */
	@Test
	public void testGetAvailableObservedKeyNames()
	{
		// GIVEN
		VelmaCalibratorResults velmaResults = new VelmaCalibratorResults();
		velmaResults.initializeResultSources(cvrExpectAll);
		Set<String> obsAvailable;

		// WHEN

		// THEN
		obsAvailable = new HashSet<String>(
				velmaResults.getAvailableObservedKeyNames());
		// Only observed keys from active rows are expected, so a key used only by ignored rows
		// would make the sets differ.
		assertThat("available obs keys match expected", obsAvailable,
				equalTo(expectObsKeyNames));
	}
}
