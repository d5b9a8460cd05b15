/*
 * Checks that MultipleLocationWeatherModel.loadWeatherLocationsData turns CSV text read from an
 * InputStream into a list of WeatherLocationRecord, and that WeatherLocationRecord builds and
 * parses correctly on its own. Expected records are made with parseFromCsvText, written back to
 * text through toString, loaded again from an in-memory stream, and compared field by field. The
 * shared helper catches any exception and returns null in that case, so each malformed-input case
 * asserts both that a throw happened and that the result is null.
 */
package gov.zenleza.velmasimulator;

import static gov.zenleza.velmasimulator.MultipleLocationWeatherModel.loadWeatherLocationsData;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmasimulator.MultipleLocationWeatherModel.WeatherLocationRecord;

public class MultipleLocationWeatherModelTest 
{
	//------------------------------------------------------------------------
	// Test Fixture Lifecycle
	//------------------------------------------------------------------------
	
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
	//------------------------------------------------------------------------
	// Unit Tests
	//------------------------------------------------------------------------
	
	@Test
	public void testLoadWeatherLocationsDataInputStream()
	{
		//====================================================================
		// Handle valid inputs
		//====================================================================
		
		// Create rows with valid values
		int expectRows = 3;
		// Row i gives text such as "1, 1, uniqueName_0, driverFileName_0" for i = 0, with a space
		// after each comma, so the parser must accept the padding around fields.
		List<WeatherLocationRecord> expectLocations = new ArrayList<WeatherLocationRecord>();
		for (int i = 0; i < expectRows; i++)
		{
			WeatherLocationRecord wlr = new WeatherLocationRecord();
			String s = String.format("%1$s, %2$s, %3$s, %4$s", i + 1, i + 1,
					"uniqueName_" + i, "driverFileName_" + i);
			wlr.parseFromCsvText(s);
			expectLocations.add(wlr);
		}

		// Row set with NO header
		{
			String prefix = "Valid, No Header Row";
			boolean expectThrow = false;
			// Round trip: the loader must read back what toString wrote for each record, so a
			// change to either format breaks these checks.
			String csvRowsText = getCsvRowsText(expectLocations);
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, csvRowsText, expectThrow);
			
			// Verify results
			assertThat(prefix + ": Not Null", actualLocations, CoreMatchers.notNullValue());
			// The sizes are compared first, so a short result fails with a clear message instead
			// of an index error from get(i) below.
			assertThat(prefix + ": All Rows", actualLocations.size(), CoreMatchers.equalTo(expectLocations.size()));
			for (int i = 0; i < expectLocations.size(); i++)
			{
				WeatherLocationRecord expectWlr = expectLocations.get(i); 
				WeatherLocationRecord actualWlr = actualLocations.get(i); 
				
				assertThat(prefix + ": x", actualWlr.xLocation, CoreMatchers.equalTo(expectWlr.xLocation));
				assertThat(prefix + ": y", actualWlr.yLocation, CoreMatchers.equalTo(expectWlr.yLocation));
				assertThat(prefix + ": name", actualWlr.uniqueName, CoreMatchers.equalTo(expectWlr.uniqueName));
				assertThat(prefix + ": file", actualWlr.driverFileName, CoreMatchers.equalTo(expectWlr.driverFileName));
			}
		}
		
		// Row set with Header
		{
			String prefix = "Valid, With Header Row";
			boolean expectThrow = false;
			// The loader is expected to skip this line, since the result must still hold exactly
			// the three data rows.
			String headerText = "x-coordinate, y-coordinate, uniqueName, driverFileName\n";  
			String csvRowsText = getCsvRowsText(expectLocations);
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, headerText + csvRowsText, expectThrow);
			
			// Verify results
			assertThat(prefix + ": Not Null", actualLocations, CoreMatchers.notNullValue());
			assertThat(prefix + ": All Rows", actualLocations.size(), CoreMatchers.equalTo(expectLocations.size()));
			for (int i = 0; i < expectLocations.size(); i++)
			{
				WeatherLocationRecord expectWlr = expectLocations.get(i); 
				WeatherLocationRecord actualWlr = actualLocations.get(i); 
				
				assertThat(prefix + ": x", actualWlr.xLocation, CoreMatchers.equalTo(expectWlr.xLocation));
				assertThat(prefix + ": y", actualWlr.yLocation, CoreMatchers.equalTo(expectWlr.yLocation));
				assertThat(prefix + ": name", actualWlr.uniqueName, CoreMatchers.equalTo(expectWlr.uniqueName));
				assertThat(prefix + ": file", actualWlr.driverFileName, CoreMatchers.equalTo(expectWlr.driverFileName));
			}
		}

		// Trick the header so that it is not recognized as a header row
		{
			String prefix = "Trick Header Breaks Code";
			boolean expectThrow = true;
			// Only the leading 'x' is changed to '1', and the loader is expected to throw on this
			// input instead of skipping the line, so header detection depends on the first field.
			String headerText = "1-coordinate, y-coordinate, uniqueName, driverFileName\n";  
			String csvRowsText = getCsvRowsText(expectLocations);
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, headerText + csvRowsText, expectThrow);
			
			// Verify postcondition.  actualLocations should be null since function should have thrown or failed.
			assertThat(prefix + ": Expect Null", actualLocations, CoreMatchers.nullValue());
		}
		
		//====================================================================
		// Handle invalid inputs
		//====================================================================

		// Additional row with invalid yLocation 
		{
			String prefix = "Additional row with Invalid yLocation";  
			boolean expectThrow = true;
			// getCsvRowsText leaves no trailing newline, so the added "\n" starts a fourth row
			// whose y field "Y" is not an integer.
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, 
					getCsvRowsText(expectLocations) + "\n3, Y, uniqueName, driverFileName",
					expectThrow);
			
			// Verify postcondition.  actualLocations should be null since function should have thrown or failed.
			assertThat(prefix + ": Expect Null", actualLocations, CoreMatchers.nullValue());
		}
		
		// Additional row with Missing field
		{
			String prefix = "Additional row with Missing field"; 
			boolean expectThrow = true;
			// The added row has only three fields where four are required.
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, 
					getCsvRowsText(expectLocations)+ "\n3, 3, driverFileName",
					expectThrow);
			
			// Verify postcondition.  actualLocations should be null since function should have thrown or failed.
			assertThat(prefix + ": Expect Null", actualLocations, CoreMatchers.nullValue()); 
		}
		
		// Additional rows with empty lines
		{
			String prefix = "Two Additional rows, first of which is an Empty string"; 
			boolean expectThrow = true;
			// The doubled "\n" puts an empty line between the valid rows and a fourth row, and the
			// loader is expected to throw on it rather than skip it.
			List<WeatherLocationRecord> actualLocations = doLoadWeatherLocationsDataInputStream(prefix, 
					getCsvRowsText(expectLocations)+ "\n\n3, 3, uniqueName, driverFileName",
					expectThrow);
			
			// Verify postcondition.  actualLocations should be null since function should have thrown or failed.
			assertThat(prefix + ": Expect Null", actualLocations, CoreMatchers.nullValue());
		}
	}
	
	/**
	 * Joins the records' toString text with "\n" between rows and none after the last one; a null
	 * or empty iterable gives "".
	 */
	private static String getCsvRowsText(Iterable<WeatherLocationRecord> weatherLocations)
	{		
		StringBuilder sb = new StringBuilder();
		if (weatherLocations != null)
		{
			String prefix = "";
			for (WeatherLocationRecord wlr : weatherLocations)
			{
				// prefix is empty for the first record and "\n" after it, which puts separators
				// only between rows.
				sb.append(prefix + wlr.toString());
				prefix = "\n";
			}	
		}
		
		return sb.toString();
	}
	
	/** Helper to set up and run the weather locations load function */
	private List<WeatherLocationRecord> doLoadWeatherLocationsDataInputStream(String prefix,
			String csvRowsText,
			boolean expectThrow)
	{	
		// The result is null whenever the load threw, and the caller relies on this for its null
		// checks.
		boolean actualThrow;
		InputStream inStrm = null;
		List<WeatherLocationRecord> weatherLocations = null;
	
		// Create inputstream to run the test
		actualThrow = false;
		try
		{
			// getBytes uses the platform default charset, which is fine here because the test text
			// is plain ASCII.
			inStrm = new ByteArrayInputStream(csvRowsText.getBytes());
			weatherLocations = loadWeatherLocationsData(inStrm);
		}
		catch(Exception ex)
		{
			// Any Exception counts as a throw, whatever its type, so these tests do not tell a
			// parse error from another failure.
			actualThrow = true;
			weatherLocations = null;
		}
		finally
		{
			if (inStrm != null)
			{
				// The stream is closed in finally whether or not the load threw, and a failed
				// close fails the test.
				try { inStrm.close(); } catch (IOException e) { fail("Unxpected Fail: cannot close inStrm"); }					
			}
		}
		
		// Fails both when an expected throw did not happen and when an unexpected one did.
		assertThat("Check exception status: expect=" + expectThrow + " actual=" + actualThrow, actualThrow, 
				equalTo(expectThrow));
		
		return weatherLocations;
	}
	
	@Test
	public void testWeatherLocationRecordCtor()
	{
		WeatherLocationRecord wlr = new WeatherLocationRecord();
		// A new record holds the values -1 and "" until it is parsed.
		assertThat("Default Ctor xLocation", wlr.xLocation, equalTo(-1));
		assertThat("Default Ctor yLocation", wlr.yLocation, equalTo(-1));
		assertThat("Default Ctor uniqueName", wlr.uniqueName, equalTo(""));
		assertThat("Default Ctor driverFileName", wlr.driverFileName, equalTo(""));
	}
	
	@Test
	public void testWeatherLocationRecordParseFromCsvText()
	{
		WeatherLocationRecord wlr = new WeatherLocationRecord();
		boolean expectThrow = false;
		boolean actualThrow = false;
		
		try
		{
			// The fields have no spaces here, so this covers the compact form, while the load test
			// covers the padded one.
			String csvText = "1,2,Name,File";
			wlr.parseFromCsvText(csvText);
			assertThat("Parsed xLocation", wlr.xLocation, equalTo(1));
			assertThat("Parsed yLocation", wlr.yLocation, equalTo(2));
			assertThat("Parsed uniqueName", wlr.uniqueName, equalTo("Name"));
			assertThat("Parsed driverFileName", wlr.driverFileName, equalTo("File"));
		}
		catch(Exception ex)
		{
			actualThrow = true;
		}
		finally
		{
			// assertThat throws AssertionError, which is not an Exception and so is not caught
			// above; this check still runs in finally, and the assertion failure then propagates.
			assertThat("Exception Check", actualThrow, equalTo(expectThrow));
		}
	}
	
	//------------------------------------------------------------------------
	// Helper Test Types
	//------------------------------------------------------------------------
	
	protected class StubGlobalState extends GlobalState
	{
		/**
		 * Assigns the ncol and nrow fields inherited from GlobalState directly; as a non-static
		 * inner class it can only be created through an instance of this test class.
		 */
		public StubGlobalState(int ncol, int nrow)
		{
			this.ncol = ncol;
			this.nrow = nrow;
		}
	}
}
