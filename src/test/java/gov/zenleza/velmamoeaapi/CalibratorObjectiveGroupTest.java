/*
 * JUnit 4 tests for CalibratorObjectiveGroup. They check its default state, the splitting and
 * quoting of comma-separated sub-field lists, and the parsing of one configuration row into a
 * group key, objective key names, a method name and optional method parameters. They also check
 * that the header text and the row text rebuild the columns in order. Every row is built from the
 * OBJECTIVE_GROUP record id, so its first column matches what the row writer emits. Most tests use
 * a fresh instance, but testIsActive parses twice into the same one.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalibratorObjectiveGroupTest {

	/**
	 * Row prefix taken from the record id enum rather than typed out, because testGetCsvRowText
	 * compares the whole written row, including this first column, character for character.
	 */
	protected static final String RECORD_ID = CalibratorConfiguration.RecordId.OBJECTIVE_GROUP.toString();

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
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

	@Test
	public void testCalibratorObjectiveGroup() {

		// A new instance is expected to hold empty strings and empty lists, never nulls, since
		// size() is called on both returned collections right away.
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();
		Assert.assertThat(cog.isActive(), CoreMatchers.equalTo(false));
		Assert.assertThat(cog.getGroupKeyName(), CoreMatchers.equalTo(""));
		List<String> objectiveKeyNames = cog.getObjectiveKeynameCollection();
		Assert.assertThat(objectiveKeyNames.size(), CoreMatchers.equalTo(0));
		Assert.assertThat(cog.getGroupMethodName(), CoreMatchers.equalTo(""));
		Assert.assertThat(cog.hasGroupMethodParameters(), CoreMatchers.equalTo(false));
		List<String> groupMethodParameters = cog.getGroupMethodParameters();
		Assert.assertThat(groupMethodParameters.size(), CoreMatchers.equalTo(0));

	}


	@Test
	public void testParseCsvSubFields() {

		// The source has a space after each comma but the expected items do not, so sub-field
		// parsing is expected to trim each item.
		String source = "Leonardo, Donatello, Michelangelo, Raphael";
		List<String> expect = Arrays.asList(new String[]{"Leonardo", "Donatello", "Michelangelo", "Raphael"});

		List<String> actual = CalibratorObjectiveGroup.parseCsvSubFields(source);
		
		Assert.assertThat(actual, CoreMatchers.equalTo(expect));

	}


	@Test
	public void testGetQuotedCsvSubFieldsText() {

		List<String> source = Arrays.asList(new String[]{"Leonardo", "Donatello", "Michelangelo", "Raphael"});
		// The joined text is expected to use a comma plus space between items and to wrap the
		// whole list in double quotes.
		String expect = "\"Leonardo, Donatello, Michelangelo, Raphael\"";

		String actual = CalibratorObjectiveGroup.getQuotedCsvSubFieldsText(source);
		Assert.assertThat(actual, CoreMatchers.equalTo(expect));

		// ensure it's not some other result
		String bogus = "\"Leonardo, Donatello, Michelangelo, Raphiel\"";
		Assert.assertThat(actual, CoreMatchers.not(CoreMatchers.equalTo(bogus)));

	}


	@Test
	public void testSubFieldsRoundTrip() {

		List<String> sourceList = Arrays.asList(new String[]{"Leonardo", "Donatello", "Michelangelo", "Raphael"});

		String actualText = CalibratorObjectiveGroup.getQuotedCsvSubFieldsText(sourceList);
		// The quotes added by the joiner are stripped first so parseCsvSubFields receives only the
		// items. The round trip then shows that joining with ", " and splitting with trimming give
		// back the same list for names without commas.
		String sourceText = actualText.replaceAll("\"", "");
		List<String> targetList = CalibratorObjectiveGroup.parseCsvSubFields(sourceText);
		
		Assert.assertThat(targetList, CoreMatchers.equalTo(sourceList));

	}


	@Test
	public void testParseCsvRowText() {

		// Columns are record id, active flag, group key, quoted objective list, method name and
		// quoted parameter list. The quotes keep the inner commas inside one field, and the
		// parameters here have no space after the comma.
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.isActive(), CoreMatchers.equalTo(false));
		Assert.assertThat(cog.getGroupKeyName(), CoreMatchers.equalTo("My_Group"));
		List<String> objectiveKeyNames = cog.getObjectiveKeynameCollection();
		List<String> expectObjectiveKeyNames = Arrays.asList(new String[]{"A_Objective", "B_Objective"});
		Assert.assertThat(objectiveKeyNames, CoreMatchers.equalTo(expectObjectiveKeyNames));
		Assert.assertThat(cog.getGroupMethodName(), CoreMatchers.equalTo("My_Group_Method"));
		Assert.assertThat(cog.hasGroupMethodParameters(), CoreMatchers.equalTo(true));
		List<String> groupMethodParameters = cog.getGroupMethodParameters();
		List<String> expectGroupMethodParameters = Arrays.asList(new String[]{"0.25", "0.75"});
		Assert.assertThat(groupMethodParameters, CoreMatchers.equalTo(expectGroupMethodParameters));

		// This row leaves out the trailing parameter column. Parsing must still succeed, giving
		// hasGroupMethodParameters false and an empty rather than null parameter list.
		sourceRow = 
				RECORD_ID + ",1,My_Short_Group,\"A_Objective, B_Objective, C_Objective\",My_Short_Group_Method";
		cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.isActive(), CoreMatchers.equalTo(true));
		Assert.assertThat(cog.getGroupKeyName(), CoreMatchers.equalTo("My_Short_Group"));
		objectiveKeyNames = cog.getObjectiveKeynameCollection();
		expectObjectiveKeyNames = Arrays.asList(new String[]{"A_Objective", "B_Objective", "C_Objective"});
		Assert.assertThat(objectiveKeyNames, CoreMatchers.equalTo(expectObjectiveKeyNames));
		Assert.assertThat(cog.getGroupMethodName(), CoreMatchers.equalTo("My_Short_Group_Method"));
		Assert.assertThat(cog.hasGroupMethodParameters(), CoreMatchers.equalTo(false));
		groupMethodParameters = cog.getGroupMethodParameters();
		expectGroupMethodParameters = new ArrayList<>();
		Assert.assertThat(groupMethodParameters, CoreMatchers.equalTo(expectGroupMethodParameters));

	}


	@Test
	public void testIsActive() {

		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.isActive(), CoreMatchers.equalTo(false));

		sourceRow = 
				RECORD_ID + ",1,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		// The instance parsed above is reused, so this also checks that a second parse overwrites
		// the active flag: 0 gave false, 1 must give true.
		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.isActive(), CoreMatchers.equalTo(true));

	}


	@Test
	public void testGetCsvHeaderText() {
		
		String headerText = new CalibratorObjectiveGroup().getCsvHeaderText();
		// The header is split on plain commas, and each Field's column index must point at its own
		// name, so the header order has to follow the column indices.
		List<String> headerList = Utils.splitToList(headerText, ",");
		
		for (CalibratorObjectiveGroup.Field cogField : CalibratorObjectiveGroup.Field.values()) {
			
			String fieldText = headerList.get(cogField.getColumnIndex());
			Assert.assertThat(fieldText, CoreMatchers.equalTo(cogField.toString()));
			
		}
					
	}


	@Test
	public void testGetCsvRowText() {

		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();
		// The parameters are written as "0.25, 0.75" with a space, so the expected text matches
		// the joined form that getCsvRowText must reproduce exactly after the parse.
		String expectText = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25, 0.75\"";

		cog.parseCsvRowText(expectText);
		String actualText = cog.getCsvRowText();
		Assert.assertThat(actualText, CoreMatchers.equalTo(expectText));

		boolean exceptionCaught = false;
		try {
			// Four columns only, with no method name; the parse is expected to throw
			// IndexOutOfBoundsException. So the method name column is required, while the
			// parameter column is optional.
			expectText = 
					RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\"";
			cog.parseCsvRowText(expectText);
		}
		catch (IndexOutOfBoundsException e) {
			exceptionCaught = true;
		}
		Assert.assertThat(exceptionCaught, CoreMatchers.equalTo(true));
		
	}


	@Test
	public void testGetGroupKeyName() {
		
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.getGroupKeyName(), CoreMatchers.equalTo("My_Group"));
		
	}


	@Test
	public void testGetObjectiveKeynameCollection() {
		
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		List<String> expectList = Arrays.asList(new String[]{"A_Objective", "B_Objective"});
		Assert.assertThat(cog.getObjectiveKeynameCollection(), CoreMatchers.equalTo(expectList));
		
	}


	@Test
	public void testGetGroupMethodName() {
		
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.getGroupMethodName(), CoreMatchers.equalTo("My_Group_Method"));
		
	}


	@Test
	public void testHasGroupMethodParameters() {
		
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.hasGroupMethodParameters(), CoreMatchers.equalTo(true));

		sourceRow = 
				RECORD_ID + ",1,My_Short_Group,\"A_Objective, B_Objective, C_Objective\",My_Short_Group_Method";
		cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		Assert.assertThat(cog.hasGroupMethodParameters(), CoreMatchers.equalTo(false));

	}


	@Test
	public void testGetGroupMethodParameters() {
		
		String sourceRow = 
				RECORD_ID + ",0,My_Group,\"A_Objective, B_Objective\",My_Group_Method,\"0.25,0.75\"";
		CalibratorObjectiveGroup cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		List<String> expectList = Arrays.asList(new String[]{"0.25", "0.75"});
		Assert.assertThat(cog.getGroupMethodParameters(), CoreMatchers.equalTo(expectList));

		sourceRow = 
				RECORD_ID + ",1,My_Short_Group,\"A_Objective, B_Objective, C_Objective\",My_Short_Group_Method";
		cog = new CalibratorObjectiveGroup();

		cog.parseCsvRowText(sourceRow);

		// Without the parameter column the getter is expected to return an empty list, so
		// isEmpty() can be called with no null check.
		Assert.assertThat(cog.getGroupMethodParameters().isEmpty(), CoreMatchers.equalTo(true));

	}


}
