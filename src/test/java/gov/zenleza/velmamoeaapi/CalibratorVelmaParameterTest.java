/*
 * JUnit 4 tests for CalibratorVelmaParameter that feed it CSV record rows and check what its
 * getters report. Most tests build one row starting with RECORD_ID, pass it to parseCsvRowText and
 * then read back the flag, the key names, the default items, the format and the varying-item
 * bounds, or write the row out again with getCsvRowText. The static helpers parseVelmaFormat and
 * parseDefaultItemText are checked directly against tables of input text. Several tests parse more
 * than one row into the same instance, so each parse must fully replace the state left by the one
 * before.
 */
package gov.zenleza.velmamoeaapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalibratorVelmaParameterTest
{
	/**
	 * Tag used as the first CSV column of every test row; it comes from the RecordId enum so the
	 * rows match whatever text the parser expects there.
	 */
	protected static final String RECORD_ID = CalibratorConfiguration.RecordId.VELMA_PARAMETER.toString();
	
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
	 * Checks the state of a new instance before any parse: inactive, empty key names, REAL format
	 * and no default or varying items.
	 */
	@Test
	public void testCalibratorVelmaParameter()
	{
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		Assert.assertThat(cvp.isActive(), CoreMatchers.equalTo(false));
		Assert.assertThat(cvp.getObservedKeyName(), CoreMatchers.equalTo(""));
		Assert.assertThat(cvp.getVelmaKeyName(), CoreMatchers.equalTo(""));
		Assert.assertThat(cvp.getVelmaFormat(), CoreMatchers.equalTo(CalibratorVelmaParameterBase.VelmaFormat.REAL));
		Assert.assertThat(cvp.getDefaultValueItemCount(), CoreMatchers.equalTo(0));
		Assert.assertThat(cvp.getVaryingItemCount(), CoreMatchers.equalTo(0));
	}

	/**
	 * The table expects upper and lower case names, short forms and other words that share a
	 * leading letter ('bah', 'sir') to map to the same format. Unknown, empty or null text should
	 * fall back to REAL, the same format a new instance starts with.
	 */
	@Test
	public void testParseVelmaFormat()
	{
		Map<String, CalibratorVelmaParameterBase.VelmaFormat> testPairs = new HashMap<String, CalibratorVelmaParameterBase.VelmaFormat>();
		testPairs.put("BOOLEAN", CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		testPairs.put("boolean", CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		testPairs.put("bool", CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		testPairs.put("b", CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		testPairs.put("bah", CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		testPairs.put("INTEGER", CalibratorVelmaParameterBase.VelmaFormat.INTEGER);
		testPairs.put("integer", CalibratorVelmaParameterBase.VelmaFormat.INTEGER);
		testPairs.put("int", CalibratorVelmaParameterBase.VelmaFormat.INTEGER);
		testPairs.put("i", CalibratorVelmaParameterBase.VelmaFormat.INTEGER);
		testPairs.put("REAL", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("real", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("rah", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("r", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("FLOAT", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("DOUBLE", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("Like, totally bogus, dude.", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("", CalibratorVelmaParameterBase.VelmaFormat.REAL);
		// HashMap allows one null key, so this entry makes the loop pass null straight to
		// parseVelmaFormat.
		testPairs.put(null, CalibratorVelmaParameterBase.VelmaFormat.REAL);
		testPairs.put("STRING", CalibratorVelmaParameterBase.VelmaFormat.STRING);
		testPairs.put("string", CalibratorVelmaParameterBase.VelmaFormat.STRING);
		testPairs.put("s", CalibratorVelmaParameterBase.VelmaFormat.STRING);
		testPairs.put("sir", CalibratorVelmaParameterBase.VelmaFormat.STRING);
		
		for(String sourceText : testPairs.keySet())
		{
			CalibratorVelmaParameterBase.VelmaFormat expect = testPairs.get(sourceText);
			CalibratorVelmaParameterBase.VelmaFormat actual = CalibratorVelmaParameter.parseVelmaFormat(sourceText);
			Assert.assertThat(actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Each source text maps to its expected item list and item count, so items may be split by
	 * commas, by runs of spaces, or both.
	 */
	@Test
	public void testParseDefaultItemText()
	{
		Map<String, List<String>> textData = new HashMap<String, List<String>>();
		Map<String, Integer> countData = new HashMap<String, Integer>();
		String defaultItemText = "1, 2, 3, 4";
		textData.put(defaultItemText, Arrays.asList("1","2","3", "4"));
		countData.put(defaultItemText, 4);
		// The leading space and the long gap must not produce empty items; the result is still
		// four items.
		defaultItemText = " 1  2  3          4";
		textData.put(defaultItemText, Arrays.asList("1","2","3", "4"));
		countData.put(defaultItemText, 4);
		defaultItemText = "1,  2";
		textData.put(defaultItemText, Arrays.asList("1", "2"));
		countData.put(defaultItemText, 2);
		defaultItemText = "1";
		textData.put(defaultItemText, Arrays.asList("1"));
		countData.put(defaultItemText, 1);
		// A single space is expected to give one empty item (count 1), while the empty string just
		// below gives no items at all (count 0).
		defaultItemText = " ";
		textData.put(defaultItemText, Arrays.asList(""));
		countData.put(defaultItemText, 1);
		defaultItemText = "";
		textData.put(defaultItemText, new ArrayList<>());
		countData.put(defaultItemText, 0);
		
		for(String sourceText : textData.keySet())
		{
			List<String> expectTexts = textData.get(sourceText);
			List<String> actualTexts = CalibratorVelmaParameter.parseDefaultItemText(sourceText);
			int expectCount = countData.get(sourceText);
			int actualCount = actualTexts.size();
			Assert.assertThat(actualTexts, CoreMatchers.equalTo(expectTexts));
			Assert.assertThat(actualCount, CoreMatchers.equalTo(expectCount));
		}
	}

	/**
	 * Column order shared by every row in this class: record tag, active flag, observed key name,
	 * VELMA key name, quoted default value, format, then one or more triples of item number,
	 * minimum and maximum. Here items 4 and 2 each get a range. This test has no assertion; it
	 * passes as long as parsing and writing the row back do not throw.
	 */
	@Test
	public void testParseCsvRowText()
	{
		// The default value is in quotes so that its inner commas are not read as column breaks.
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",2,500,1000";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		System.out.println(cvp.getCsvHeaderText());
		System.out.println(cvp.getCsvRowText());
	}

	/**
	 * Every Field and VaryingField constant must appear somewhere in the header. indexOf only
	 * proves each name is present, not its column position or order.
	 */
	@Test
	public void testGetCsvHeaderText()
	{
		String headerText = new CalibratorVelmaParameter().getCsvHeaderText();
		for(CalibratorVelmaParameterBase.Field vpField : CalibratorVelmaParameterBase.Field.values())
		{
			Assert.assertThat(headerText.indexOf(vpField.toString()) >= 0, CoreMatchers.equalTo(true));
		}
		for(CalibratorVelmaParameter.VaryingField vpField : CalibratorVelmaParameter.VaryingField.values())
		{
			Assert.assertThat(headerText.indexOf(vpField.toString()) >= 0, CoreMatchers.equalTo(true));
		}
	}

	/**
	 * Round trip: parsing this row and writing it back must give the same text. The minimum and
	 * maximum are already written as 500.0 and 1000.0 because the writer puts them out in decimal
	 * form. The quoted default text, inner spaces included, must come back unchanged.
	 */
	@Test
	public void testGetCsvRowText()
	{
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		String expectText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"501, 502, 503, 504\""
				+ ",REAL"
				+ ",2,500.0,1000.0"
				+ ",4,250.0,750.0";
		cvp.parseCsvRowText(expectText);
		String actualText = cvp.getCsvRowText();
		Assert.assertThat(actualText, CoreMatchers.equalTo(expectText));
		// Stays false unless the parse below throws, so a row that parses without error fails the
		// test.
		boolean exceptionCaught = false;
		try
		{
			// The triple fields are empty, so reading a number fails either while parsing it or
			// because the fields are missing; either exception counts.
			expectText = RECORD_ID + ","
					+ "1"
					+ ",runoff"
					+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
					+ ",\"501, 502, 503, 504\""
					+ ",REAL"
					+ ","
					+ ",";
			cvp.parseCsvRowText(expectText);
		}
		catch (NumberFormatException | IndexOutOfBoundsException e) { exceptionCaught = true; }
		Assert.assertThat(exceptionCaught, CoreMatchers.equalTo(true));
	}

	/**
	 * One instance is reused for both rows. HashMap iteration order is unspecified, so each
	 * expectation must hold no matter which row was parsed first.
	 */
	@Test
	public void testIsActive()
	{
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		Map<String, Boolean> expectPair = new HashMap<String, Boolean>();
		// Active flag 0 should read as inactive and 1 as active.
		String recordText = RECORD_ID + "," + "0" + ",fakeObservedKeyname,/not/anActual/velmaParameter,\"1.0\",REAL,1,0.0,1.0";
		expectPair.put(recordText, false);
		recordText = RECORD_ID + "," + "1" + ",fakeObservedKeyname,/not/anActual/velmaParameter,\"1.0\",INTEGER,1,0.0,1.0";
		expectPair.put(recordText, true);
		for (String key : expectPair.keySet())
		{
			cvp.parseCsvRowText(key);
			boolean expect = expectPair.get(key);
			boolean actual = cvp.isActive();
			String msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"", expect, actual, cvp.getCsvRowText());
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Reads the third column back from a parsed row.
	 */
	@Test
	public void testGetObservedKeyName()
	{
		String expectText = "fakeObservedKeyName";
		String recordText = RECORD_ID + "," + "0" + "," + expectText + ",/not/anActual/velmaParameter,\"1.0\",REAL,1,0.0,1.0";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(recordText);
		String actualText = cvp.getObservedKeyName();
		String msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"", expectText, actualText, cvp.getCsvRowText());
		Assert.assertThat(msg, actualText, CoreMatchers.equalTo(expectText));
		
		// The two key names in the row differ, so this catches a getter that returns the wrong
		// column.
		Assert.assertThat("False-positive check", actualText, CoreMatchers.not(CoreMatchers.equalTo(cvp.getVelmaKeyName())));
	}

	@Test
	public void testGetVelmaKeyName()
	{
		String expectText = "/not/anActual/velmaParameter";
		String recordText = RECORD_ID + "," + "0" + ",fakeObservedKeyName" + "," + expectText + ",\"1.0\",REAL,1,0.0,1.0";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(recordText);
		String actualText = cvp.getVelmaKeyName();
		String msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"", expectText, actualText, cvp.getCsvRowText());
		Assert.assertThat(msg, actualText, CoreMatchers.equalTo(expectText));
		
		Assert.assertThat("False-positive check", actualText, CoreMatchers.not(CoreMatchers.equalTo(cvp.getObservedKeyName())));
	}

	/**
	 * Four default items come from the quoted text. This is separate from the two varying triples
	 * that follow it.
	 */
	@Test
	public void testGetDefaultValueItemCount()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",2,500,1000";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		Assert.assertThat(cvp.getDefaultValueItemCount(), CoreMatchers.equalTo(4));
	}

	/**
	 * Every split item must be exactly "500", with the spaces after the commas removed.
	 */
	@Test
	public void testGetDefaultValueItemTexts()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",2,500,1000";
		String expectItemText = "500";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		for(String actualItemText : cvp.getDefaultValueItemTexts())
		{
			Assert.assertThat(actualItemText, CoreMatchers.equalTo(expectItemText));
		}
	}

	/**
	 * getDefaultValue returns the quoted column as written, commas and spaces kept and the quotes
	 * removed.
	 */
	@Test
	public void testGetDefaultValue()
	{
		String expectText = "500, 500, 500, 500";
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"" + expectText + "\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",2,500,1000";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		String actualText = cvp.getDefaultValue();
		Assert.assertThat(actualText, CoreMatchers.equalTo(expectText));
	}

	@Test
	public void testGetVelmaFormat()
	{
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		Map<String, CalibratorVelmaParameterBase.VelmaFormat> expectPair = new HashMap<String, CalibratorVelmaParameterBase.VelmaFormat>();
		String recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",REAL"
				+ ",1,0.0,1.0";
		expectPair.put(recordText, CalibratorVelmaParameterBase.VelmaFormat.REAL);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",INTEGER"
				+ ",1,0.0,1.0";
		expectPair.put(recordText, CalibratorVelmaParameterBase.VelmaFormat.INTEGER);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",BOOLEAN"
				+ ",1,0.0,1.0";
		expectPair.put(recordText, CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",STRING"
				+ ",1,0.0,1.0";
		expectPair.put(recordText, CalibratorVelmaParameterBase.VelmaFormat.STRING);
		for (String key : expectPair.keySet())
		{
			cvp.parseCsvRowText(key);
			CalibratorVelmaParameterBase.VelmaFormat expect = expectPair.get(key);
			CalibratorVelmaParameterBase.VelmaFormat actual = cvp.getVelmaFormat();
			String msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"", expect, actual, cvp.getCsvRowText());
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Three triples (items 3, 1 and 4) give a varying count of 3. Item 4 is the last of the four
	 * default items.
	 */
	@Test
	public void testGetVaryingItemCount()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",3,250,750"
				+ ",1,250,750"
				+ ",4,250,750";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		Assert.assertThat(cvp.getVaryingItemCount(), CoreMatchers.equalTo(3));
	}

	/**
	 * Item numbers 3 and 1 are expected to come back as indices 2 and 0: item numbers count from
	 * 1, indices from 0. A set is used because the order of the returned indices is not checked.
	 */
	@Test
	public void testGetItemIndices()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",3,250,750"
				+ ",1,250,750";
		Set<Integer> expectSet = new HashSet<Integer>();
		expectSet.addAll(Arrays.asList(0,2));
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		// The index list and the varying count must agree in size.
		Assert.assertThat(cvp.getVaryingItemIndices().size(), CoreMatchers.equalTo(cvp.getVaryingItemCount()));
		Assert.assertThat(cvp.getVaryingItemIndices().size(), CoreMatchers.equalTo(expectSet.size()));
		for(int itemIndex : cvp.getVaryingItemIndices())
		{
			Assert.assertThat(expectSet.contains(itemIndex), CoreMatchers.equalTo(true));
		}
	}

	/**
	 * getVaryingMinValue is called with the zero-based indices from getVaryingItemIndices, not
	 * with the item numbers written in the row.
	 */
	@Test
	public void testGetMinValue()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",3,250,750"
				+ ",2,250,750"
				+ ",1,250,750";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		// equalTo compares the boxed doubles exactly. That works here because 250 and 750 parse to
		// exact binary values.
		double expect = 250;
		for(int itemIndex : cvp.getVaryingItemIndices())
		{
			double actual = cvp.getVaryingMinValue(itemIndex);
			Assert.assertThat(actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Same four triples as the minimum test, checking the upper bound of each.
	 */
	@Test
	public void testGetMaxValue()
	{
		String sourceText = RECORD_ID + ","
				+ "1"
				+ ",runoff"
				+ ",/soil/SoilWedge1/setSoilLayerThicknesses"
				+ ",\"500, 500, 500, 500\""
				+ ",REAL"
				+ ",4,250,750"
				+ ",3,250,750"
				+ ",2,250,750"
				+ ",1,250,750";
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		cvp.parseCsvRowText(sourceText);
		double expect = 750;
		for(int itemIndex : cvp.getVaryingItemIndices())
		{
			double actual = cvp.getVaryingMaxValue(itemIndex);
			Assert.assertThat(actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Formats each row's maximum for item 1 (index 0) according to the row's format. The quoted
	 * default "1.0" plays no part in the result.
	 */
	@Test
	public void testGetFormattedText()
	{
		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		Map<String, String> expectPair = new HashMap<String, String>();
		String recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",REAL"
				+ ",1,0.0,1.0";
		String expectText = "1.0";
		expectPair.put(recordText, expectText);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",INTEGER"
				+ ",1,0.0,1.0";
		// INTEGER is expected to drop the decimal part, so 1.0 becomes "1".
		expectText = "1";
		expectPair.put(recordText, expectText);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",BOOLEAN"
				+ ",1,0.0,1.0";
		// For BOOLEAN a maximum of 1.0 is expected as "true". The next row has a maximum of 0.0
		// and is expected as "false".
		expectText = "true";
		expectPair.put(recordText, expectText);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",BOOLEAN"
				+ ",1,0.0,0.0";
		expectText = "false";
		expectPair.put(recordText, expectText);
		recordText = RECORD_ID + ","
				+ "1"
				+ ",fakeObservedKeyname"
				+ ",/not/anActual/velmaParameter"
				+ ",\"1.0\""
				+ ",STRING"
				+ ",1,0.0,1.0";
		// STRING is expected to give the same text as REAL for 1.0.
		expectText = "1.0";
		expectPair.put(recordText, expectText);
		// One instance is reused for every row, so each parse must replace the previous format and
		// bounds. The message includes the source value and the written row to show which entry
		// failed.
		for (String key : expectPair.keySet())
		{
			cvp.parseCsvRowText(key);
			double source = cvp.getVaryingMaxValue(0);
			String expect = expectPair.get(key);
			String actual = cvp.getFormattedText(cvp.getVaryingMaxValue(0));
			String msg = String.format("source=%1$f expect=%2$s actual=%3$s record=\"%4$s\"", source, expect, actual, cvp.getCsvRowText());
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

}
