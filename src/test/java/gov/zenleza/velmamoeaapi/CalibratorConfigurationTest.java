/*
 * Checks that CalibratorConfiguration can load configuration from CSV text and then look up its
 * records. Two in-memory CSV texts are built once in setUpBeforeClass. One is valid and covers
 * every record kind the tests count. The other has a malformed OBSERVED_SOURCE row, and loading it
 * is expected to throw. Two static maps hold the expected total and active record counts for each
 * RecordId, and the record tests loop over them. Each test wraps the text in a
 * ByteArrayInputStream and BufferedReader and loads a fresh configuration, so the shared fixture
 * is only read after setup.
 */
package gov.zenleza.velmamoeaapi;

import static org.hamcrest.CoreMatchers.equalTo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmamoeaapi.CalibratorConfiguration.RecordId;

/**
 * Unit test for CalibratorConfiguration
 */
public class CalibratorConfigurationTest 
{

	protected static StringBuilder sbCsvBuffer;		// Holds input configuration in CSV format
	/**
	 * Expected number of records per RecordId in sbCsvBuffer, counting both ACTIVE 1 and ACTIVE 0
	 * rows. The record tests iterate over this map's keys, so a RecordId missing here is never
	 * checked.
	 */
	protected static Map<CalibratorConfiguration.RecordId, Integer> csvBufferRecordCounts;
	/**
	 * Expected number of rows with ACTIVE set to 1 per RecordId, compared against the size of
	 * getActiveRecords.
	 */
	protected static Map<CalibratorConfiguration.RecordId, Integer> csvBufferActiveCounts;
	protected static StringBuilder sbCsvBroken;	// Holds Broken Input configuration in CSV format

    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception 
    {
    	// StringBuilder for valid configuration file
		sbCsvBuffer = new StringBuilder();
		
		// First line should be ignored
		sbCsvBuffer.append(",This first line,should contain 4 fields,and be ignored by the CalibratorConfiguration load/parser.\n");
		// The valid buffer must load without an exception, so these blank lines and the prose
		// title lines between sections must be tolerated by the loader.
		sbCsvBuffer.append("\n");

		// sources for observed values
		sbCsvBuffer.append("Records for CalibratorObservedSource objects\n");
		// Header rows like this one are also part of the input and must not count as records; only
		// rows starting with a known record id add to the counts below.
		sbCsvBuffer.append("RECORD_ID,ACTIVE,OBSERVED_KEYNAME,FULL_FILE_NAME\n");
		// The record id here has a trailing space before the comma, yet it is counted among the 2
		// OBSERVED_SOURCE records, so the expected counts assume the id is trimmed before
		// matching.
		sbCsvBuffer.append("OBSERVED_SOURCE ,1,obsKeyName1,C:\\a\\bogus\\but\\complete\\fileName1.csv\n");
		sbCsvBuffer.append("OBSERVED_SOURCE,0,obsKeyName0,C:\\a\\bogus\\but\\complete\\fileName0.csv\n");
		sbCsvBuffer.append("\n");

		// Objective Functions
		sbCsvBuffer.append("Records for CalibratorObjectiveFunction objects\n");
		// The five rows leave more of the trailing optional fields empty each time, down to none
		// after the choice column. Rows one, three and five are active, giving the 5 total and 3
		// active expected below.
		sbCsvBuffer.append("OBJECTIVE_FUNCTION,1,objKeyName1,obsKeyName1,objChoice1,2001,2011,0.1,1.0\n");
		sbCsvBuffer.append("OBJECTIVE_FUNCTION,0,objKeyName2,obsKeyName2,objChoice2,2002,2012,0.1,\n");
		sbCsvBuffer.append("OBJECTIVE_FUNCTION,1,objKeyName3,obsKeyName3,objChoice3,2003,2013,,\n");
		sbCsvBuffer.append("OBJECTIVE_FUNCTION,0,objKeyName4,obsKeyName4,objChoice4,2004,,,\n");
		sbCsvBuffer.append("OBJECTIVE_FUNCTION,1,objKeyName5,obsKeyName5,objChoice5,,,,\n");
		sbCsvBuffer.append("\n");
		
		// ObjectiveGroups
		sbCsvBuffer.append("Records for CalibrationObjectiveGroup objects\n");
		// Quoted fields hold embedded commas, such as the objective list and the "0.25,0.75"
		// weights. The next row omits the weights column entirely. These give 2 records, with only
		// the second active.
		sbCsvBuffer.append("OBJECTIVE_GROUP,0,My_Group,\"A_Objective,B_Objective\",My_Group_Method,\"0.25,0.75\"\n");
		sbCsvBuffer.append("OBJECTIVE_GROUP,1,My_Short_Group,\"A_Objective,B_Objective\",My_Short_Group_Method\n");
		sbCsvBuffer.append("\n");

		// sources for VELMA values
		sbCsvBuffer.append("Records for CalibratorVelmaSource objects\n");
		sbCsvBuffer.append("RECORD_ID,ACTIVE,FULL_FILE_NAME\n");
		sbCsvBuffer.append("VELMA_SOURCE,0,C:\\a\\bogus\\but\\complete\\fileName0.xml\n");
		sbCsvBuffer.append("VELMA_SOURCE,1,C:\\a\\bogus\\but\\complete\\fileName1.xml\n");
		sbCsvBuffer.append("\n");
		
		// Parameters choices ...
		sbCsvBuffer.append("Records for CalibratorVelmaParameter objects\n");
		// Header Row ...
		sbCsvBuffer.append("RECORD_ID,ACTIVE,OBSERVED_KEYNAME,VELMA_KEYNAME,DEFAULT_VALUE,VELMA_FORMAT,ITEM_TO_VARY,MIN_VALUE,MAX_VALUE\n");
		// single values and value-groups ...
		sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/booleanSingleValue,1,BOOLEAN,1,0,1\n");
		// After ITEM_TO_VARY, a row can carry more than one item-min-max triple: here item 2 with
		// range 0 to 1, then item 3 with range 0 to 1, against the quoted four-value default list.
		sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN,2,0,1,3,0,1\n");
    	sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/realsingleValue,150.0,REAL,1,125.0,175.0\n");
    	// The two triples give ranges 125.0 to 175.0 and 425.0 to 475.0, which bracket the first
    	// and fourth defaults, 150.0 and 450.0.
    	sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL,1,125.0,175.0,4,425.0,475.0\n");
		// This VELMA_KEYNAME differs from the REAL row above only in letter case. The next row
		// repeats the realGroupValue key exactly. All 12 parameter rows are still counted, so
		// duplicate keys are expected to stay separate records.
		sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/realSingleValue,150,INTEGER,1,125,175\n");
		sbCsvBuffer.append("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER,1,125,175,4,425,475\n");
		// inactive versions
		sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/booleanSingleValue,1,BOOLEAN,1,0,1\n");
		sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN,2,0,1,3,0,1\n");
    	sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/realsingleValue,150.0,REAL,1,125.0,175.0\n");
    	sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL,1,125.0,175.0,4,425.0,475.0\n");
		sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/realSingleValue,150,INTEGER,1,125,175\n");
		sbCsvBuffer.append("VELMA_PARAMETER,0,obsKeyName0,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER,1,125,175,4,425,475\n");
	    sbCsvBuffer.append("\n");
	    
	    // Gaussian Parameters Choices
	    sbCsvBuffer.append("Records for CalibratorVelmaParameterGauss objects\n");
		// Header Row ...
		sbCsvBuffer.append("RECORD_ID,ACTIVE,OBSERVED_KEYNAME,VELMA_KEYNAME,DEFAULT_VALUE,VELMA_FORMAT,ITEM_TO_VARY,MIN_MEAN,MAX_MEAN,MIN_SDEV,MAX_SDEV\n");
		// single values and value-groups ...
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/booleanSingleValue,1,BOOLEAN,1,0,1,0,1\n");
		// Gaussian rows use five values per varied item: item, minimum and maximum mean, and
		// minimum and maximum standard deviation. Here item 2 is followed by item 3.
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN,2,0,1,0,1,3,0,1,0,1\n");
    	sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/realsingleValue,150.0,REAL,1,0.125,0.175,1.0,2.0\n");
    	sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL,1,0.125,0.175,1.0,2.0,4,0.425,0.475,0.1,0.2\n");
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/realSingleValue,150,INTEGER,1,125,175,25,50\n");
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER,1,125,175,25,50,4,425,475,430,460\n");

		// Unlike the plain parameter section, the inactive Gaussian copies keep obsKeyName1, so
		// only ACTIVE separates them from the active rows.
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/booleanSingleValue,1,BOOLEAN,1,0,1,0,1\n");
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN,2,0,1,0,1,3,0,1,0,1\n");
    	sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/realsingleValue,150.0,REAL,1,0.125,0.175,1.0,2.0\n");
    	sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL,1,0.125,0.175,1.0,2.0,4,0.425,0.475,0.1,0.2\n");
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/realSingleValue,150,INTEGER,1,125,175,25,50\n");
		sbCsvBuffer.append("VELMA_PARAMETER_GAUSS,0,obsKeyName1,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER,1,125,175,25,50,4,425,475,430,460\n");
		sbCsvBuffer.append("\n");
		
		// Helper Parameters for Follow Records
		sbCsvBuffer.append("Records for CalibratorVelmaParameterFollow objects\n");
		sbCsvBuffer.append("RECORD_ID,ACTIVE,FOLLOWER_VELMA_KEYNAME,LEADER_VELMA_KEYNAME\n");
		// fields padded with surrounding whitespace
		sbCsvBuffer.append(" VELMA_PARAMETER_FOLLOW  , 1 , /Velma/Parameter/booleanSingleValue  , /Velma/Parameter/someOtherLeader \n");
		sbCsvBuffer.append(" VELMA_PARAMETER_FOLLOW  , 0 , /Velma/Parameter/someOtherFollower   , /Velma/Parameter/someOtherLeader \n");
		sbCsvBuffer.append("\n");
		    	


		// Exclusive Parameters Choices
	    sbCsvBuffer.append("Records for CalibratorVelmaExclusive objects\n");
		// Header Row ...
		sbCsvBuffer.append("RECORD_ID,ACTIVE,OBSERVED_KEYNAME,VELMA_KEYNAME,DEFAULT_VALUE,VELMA_FORMAT\n");
		// single values and value-groups ...
		sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/booleanSingleValue,1,BOOLEAN\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN\n");
    	sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/realsingleValue,150.0,REAL\n");
    	sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/realSingleValue,150,INTEGER\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,1,obsKeyName1,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER\n");

		sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/booleanSingleValue,1,BOOLEAN\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN\n");
    	sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/realsingleValue,150.0,REAL\n");
    	sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/realSingleValue,150,INTEGER\n");
		sbCsvBuffer.append("VELMA_EXCLUSIVE,0,obsKeyName0,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER\n");
		sbCsvBuffer.append("\n");

		// Observed VELMA output values
		sbCsvBuffer.append("VELMA_RESULT,1,obsKeyName1,RUNOFF_ALL,TEMPORAL,,\n");
		sbCsvBuffer.append("VELMA_RESULT,0,obsKeyName0,RUNOFF_LAYERS,TEMPORAL,1,\n");
		sbCsvBuffer.append("VELMA_RESULT,1,obsKeyName1,BIOMASS_LEAF_N,SPATIAL,,1495\n");
		sbCsvBuffer.append("VELMA_RESULT,0,obsKeyName0,BIOMASS_ROOT_N,SPATIAL,3,2108\n");
		sbCsvBuffer.append("\n");

		// directories for moea output
		sbCsvBuffer.append("MOEA_OUTPUT_LOCATION,0,C:\\a\\bogus\\but\\complete\\DirectoryLocationName0.xml\n");
		sbCsvBuffer.append("MOEA_OUTPUT_LOCATION,1,C:\\a\\bogus\\but\\complete\\DirectoryLocationName1.xml\n");
		sbCsvBuffer.append("\n");

		// Last Line should be ignored
		sbCsvBuffer.append("\n");
		// The closing COMMENT row and the extra trailing newline must be skipped without error and
		// must not change any count.
		sbCsvBuffer.append("COMMENT,This Last line,should contain 4 fields,and be ignored by the CalibratorConfiguration load/parser.\n\n");

		// These maps must be kept in step by hand with the rows appended above. Adding or removing
		// a row without updating them breaks testGetRecords or testGetActiveRecords.
		csvBufferRecordCounts = new HashMap<>();
		csvBufferActiveCounts = new HashMap<>();
		
		csvBufferRecordCounts.put(RecordId.OBSERVED_SOURCE, 2);
		csvBufferActiveCounts.put(RecordId.OBSERVED_SOURCE, 1);

		csvBufferRecordCounts.put(RecordId.OBJECTIVE_FUNCTION, 5);
		csvBufferActiveCounts.put(RecordId.OBJECTIVE_FUNCTION, 3);
		
		csvBufferRecordCounts.put(RecordId.OBJECTIVE_GROUP, 2);
		csvBufferActiveCounts.put(RecordId.OBJECTIVE_GROUP, 1);

		csvBufferRecordCounts.put(RecordId.VELMA_SOURCE, 2);
		csvBufferActiveCounts.put(RecordId.VELMA_SOURCE, 1);

		csvBufferRecordCounts.put(RecordId.VELMA_PARAMETER, 12);
		csvBufferActiveCounts.put(RecordId.VELMA_PARAMETER, 6);

		csvBufferRecordCounts.put(RecordId.VELMA_PARAMETER_GAUSS, 12);
		csvBufferActiveCounts.put(RecordId.VELMA_PARAMETER_GAUSS, 6);

		csvBufferRecordCounts.put(RecordId.VELMA_PARAMETER_FOLLOW, 2);
		csvBufferActiveCounts.put(RecordId.VELMA_PARAMETER_FOLLOW, 1);

		csvBufferRecordCounts.put(RecordId.VELMA_EXCLUSIVE, 12);
		csvBufferActiveCounts.put(RecordId.VELMA_EXCLUSIVE, 6);

		csvBufferRecordCounts.put(RecordId.VELMA_RESULT, 4);
		csvBufferActiveCounts.put(RecordId.VELMA_RESULT, 2);

		
		csvBufferRecordCounts.put(RecordId.MOEA_OUTPUT_LOCATION, 2);
		csvBufferActiveCounts.put(RecordId.MOEA_OUTPUT_LOCATION, 1);
		
		

	    // StringBuilder for invalid configuration file
		sbCsvBroken = new StringBuilder();
		// First line should be ignored
		sbCsvBroken.append(",This first line,should contain 4 fields,and be ignored by the CalibratorConfiguration load/parser.\n");
		sbCsvBroken.append("\n");

		// sources for observed values
		sbCsvBroken.append("Records for CalibratorObservedSource objects\n");
		sbCsvBroken.append("RECORD_ID,ACTIVE,OBSERVED_KEYNAME,FULL_FILE_NAME\n");
		sbCsvBroken.append("OBSERVED_SOURCE,1,obsKeyName1,C:\\a\\bogus\\but\\complete\\fileName1.csv\n");
		// This row has an ACTIVE value of 9 and lacks FULL_FILE_NAME. It is what makes sbCsvBroken
		// the failing case, for which testLoadFromCsvFileBufferedReader expects loading to throw.
		sbCsvBroken.append("OBSERVED_SOURCE,9,obsKeyName9\n");
		sbCsvBroken.append("OBSERVED_SOURCE,0,obsKeyName0,C:\\a\\bogus\\but\\complete\\fileName0.csv\n");
		
    }

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception 
	{
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception 
	{
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception 
	{
	}

	/**
	 * Writes each row returned by getConfigurationAsCsvRows to standard output. It is only called
	 * when verbose output is switched on.
	 */
	private void printConfigAsCsv(CalibratorConfiguration calConfig)
	{
		for(String rowText : calConfig.getConfigurationAsCsvRows())
		{
			System.out.println(rowText);
		}
	}
	
	/**
	 * Loads sourceCsv with the one-argument loadFromCsvFile and returns the configuration. Any
	 * exception from loading or closing fails the calling test instead of propagating.
	 */
	private CalibratorConfiguration getNonEmptyCalConfig(String sourceCsv)
	{
		CalibratorConfiguration calConfig = new CalibratorConfiguration();
		
		BufferedReader rdr = null;
		try 
		{
			// Validate Initialization and load configuration
			InputStream ist = new ByteArrayInputStream( sourceCsv.getBytes() );
			rdr = new BufferedReader(new InputStreamReader(ist));
			calConfig.loadFromCsvFile(rdr);
		} 
		catch (Exception e) 
		{
			System.out.println("Caught: " + e);
			// assertFalse with a literal true always fails, turning the caught exception into a
			// test failure that carries its message.
			Assert.assertFalse("Cannot Create non-empty CalibrationConfiguration -- Unexpected Exception: " + e, true);
		}
		finally
		{
			// Clean up reader
			if(rdr != null)
			{
				try {
					rdr.close();
				} catch (IOException e) {
					Assert.assertFalse("Cannot close BufferedReader -- Unexpected Exception: " + e, true);
				}
			}
			
		}
		
		// The reader is already closed here. This point is reached only if loading succeeded,
		// because a failed assertion throws.
		return calConfig;
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorConfiguration#loadFromCsvFile(java.io.BufferedReader, boolean)}.
	 */
	@Test
	public void testLoadFromCsvFileBufferedReader() 
	{
		// Test Data with expected return value (true = good, false = bad)
		Map<String,Boolean> testPair = new HashMap<>();
		// The map is keyed by the whole CSV text, with whether loading should succeed as the
		// value. HashMap iteration order is unspecified, so the two cases may run in either order.
		// They stay independent because each gets its own reader and configuration.
		testPair.put(sbCsvBuffer.toString(), true);
		testPair.put(sbCsvBroken.toString(), false);
		
		boolean verbose = false;
		
		for(String sourceCsv : testPair.keySet())
		{
			boolean expectOk = testPair.get(sourceCsv);
			// loadedOk becomes false only in the catch block, so any exception from reading,
			// loading or printing counts as a failed load.
			boolean loadedOk = true;
		
			BufferedReader rdr = null;
			try 
			{
				if(verbose)
				{
					System.out.println("===== Source Configuration Below");
					System.out.println(sourceCsv);
					System.out.println("===== Source Configuration Above");
				}
				
			
				// Validate Initialization and load configuration
				InputStream ist = new ByteArrayInputStream( sourceCsv.getBytes() );
				rdr = new BufferedReader(new InputStreamReader(ist));
				CalibratorConfiguration calConfig = new CalibratorConfiguration();
				
				System.out.println("===== START: Loading csv file records");
				// The two-argument overload passes the verbose flag through to the loader.
				calConfig.loadFromCsvFile(rdr, verbose);
				System.out.println("===== DONE: Loading csv file records");
			
				if(verbose)
				{
					System.out.println("===== Loaded Configuration Below");
					printConfigAsCsv(calConfig);
					System.out.println("===== Loaded Configuration Above");				
				}

				// This point should equate to success
				loadedOk = true;

			}
			catch (Exception e) 
			{
				// The exception is swallowed so that the outcome can be compared with expectOk
				// below. For sbCsvBroken, reaching this catch is the expected result.
				System.out.println("Caught: " + e);
				loadedOk = false;
			}
			finally
			{
				// Clean up reader
				if(rdr != null)
				{
					try {
						rdr.close();
					} catch (IOException e) {
						// A failure to close the reader fails the test outright, regardless of
						// which case was expected.
						Assert.assertFalse("Cannot close BufferedReader -- Unexpected Exception: " + e, true);
					}
				}
			}
		
			// Compares success with the expected value for this text: true for sbCsvBuffer, false
			// for sbCsvBroken.
			Assert.assertThat("Loaded File", loadedOk, equalTo(expectOk));
			
		}
		
		
	}

	@Test
	public void testGetConfigurationAsCsvRows() 
	{
		// Calls getConfigurationAsCsvRows on a configuration that has loaded nothing, and only
		// checks that no exception escapes. The printed rows are not inspected.
		boolean isOK = true;
		try 
		{
			// Test that class builds
			CalibratorConfiguration calConfig = new CalibratorConfiguration();

			List<String> csvRowTexts = calConfig.getConfigurationAsCsvRows();
			for(String csvRowText : csvRowTexts)
			{
				System.out.println(csvRowText);
			}
		} 
		catch (Exception e) 
		{
			isOK = false;
		} 

		// Verify that we reached this point
		Assert.assertThat("Exception-Free?", isOK, equalTo(true));
	}

	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorConfiguration#getRecords(gov.zenleza.velmamoeaapi.CalibratorConfiguration.RecordId)}.
	 */
	@Test
	public void testGetRecords() 
	{
		// Verify that we can build a calConfiguration
		CalibratorConfiguration calConfig = getNonEmptyCalConfig(sbCsvBuffer.toString());

		// Iterate across the supported record ids from the csvBufferRecordCounts
        for(RecordId rId : csvBufferRecordCounts.keySet())
        {
        	// getRecords is expected to return every record of this id, whatever its ACTIVE value.
        	List<ICalibratorConfigurationRecord> records = calConfig.getRecords(rId);
        	
        	// Verify that selection returns the expected number of objects
			String msg = rId.toString() + ": Correct Number of Records?";
			// Compares against the total count, such as 12 for VELMA_PARAMETER, which includes the
			// six inactive rows.
			Assert.assertThat(msg, records.size(), equalTo(csvBufferRecordCounts.get(rId)));

			// Check Data Types for the discovered objects
        	for(ICalibratorConfigurationRecord icr : records)
        	{
        		// getRecordClass maps the RecordId to its record class. Each returned object must
        		// be an instance of it, so each id's records share one type.
        		Class<? extends ICalibratorConfigurationRecord> icrClass = calConfig.getRecordClass(rId);
        		Assert.assertThat("Object is correct type", icrClass.isInstance(icr), equalTo(true));
        	}
        }
		
	}

	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorConfiguration#getActiveRecords(gov.zenleza.velmamoeaapi.CalibratorConfiguration.RecordId)}.
	 */
	@Test
	public void testGetActiveRecords() 
	{
		// Verify that we can build a calConfiguration
		CalibratorConfiguration calConfig = getNonEmptyCalConfig(sbCsvBuffer.toString());

		// Iterate across the supported record ids from the csvBufferRecordCounts
        for(RecordId rId : csvBufferRecordCounts.keySet())
        {
        	// getActiveRecords is expected to drop rows whose ACTIVE field is 0.
        	List<ICalibratorConfigurationRecord> records = calConfig.getActiveRecords(rId);
        	
        	// Verify that selection returns the expected number of objects
			String msg = rId.toString() + ": Correct Number of Records?";
			// Compares against the active count, such as 3 of the 5 OBJECTIVE_FUNCTION rows.
			Assert.assertThat(msg, records.size(), equalTo(csvBufferActiveCounts.get(rId)));

			// Check Data Types for the discovered objects
        	for(ICalibratorConfigurationRecord icr : records)
        	{
        		// Active records must have the same class as the full record list for the same id.
        		Class<? extends ICalibratorConfigurationRecord> icrClass = calConfig.getRecordClass(rId);
        		Assert.assertThat("Object is correct type", icrClass.isInstance(icr), equalTo(true));
        	}
        }
		
	}

}
