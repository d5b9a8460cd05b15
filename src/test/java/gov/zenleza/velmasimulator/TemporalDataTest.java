/*
 * Unit tests for TemporalData cover the constructors, the deep-copy constructor, the name, units
 * and context getters, and the rules that build column headings from prefix, name, units, suffix
 * and layer number. Each test starts from a fresh multi-layer instance made in setUp. The instance
 * and static getColumnText overloads are checked against strings assembled with the same "_"
 * separator.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmasimulator.TemporalData.ValueContext;

public class TemporalDataTest {

	/**
	 * Separator the tests expect between heading parts such as name, suffix and layer text.
	 */
	private final static String SEP = "_";

	private final String expectKey = "ETHERIC_FLUX";
	private final String expectName = "Etheric_Flux";
	private final String expectUnits = "Telsas/msec";
	private final TemporalData.AvailabilityContext expectAvaContext = TemporalData.AvailabilityContext.CORE;
	private final TemporalData.ValueContext expectValContext = TemporalData.ValueContext.AVERAGE_PER_CELL;
	
	/**
	 * Rebuilt by setUp before every test, so values set in one test never reach another.
	 */
	private TemporalData tdMultiLayer = null;
	
	public TemporalDataTest() {
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		// Built with the two-int constructor; the getColumnText(-1) test relies on it having more
		// than one layer, which gives a Layers_SUM heading.
		tdMultiLayer = new TemporalData(1, 4, expectKey, expectName, expectUnits, expectValContext, expectAvaContext, null);
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testTemporalDataIntIntStringStringStringValueContextAvailabilityContextLogger() {
		// A new instance reads 0.0 at (0,0) until setValue stores a value there.
		Assert.assertThat("Expect initial value=0.0", tdMultiLayer.getValueDbl(0,0), equalTo(0.0));
		
		double expect = 3.5;
		tdMultiLayer.setValue(0, 0, expect);
		Assert.assertThat("Expect new value="+expect, tdMultiLayer.getValueDbl(0,0), equalTo(expect));
	}

	@Test
	public void testTemporalDataIntStringStringStringValueContextAvailabilityContextLogger() {
		int expectLayers = 7;
		TemporalData td = new TemporalData(expectLayers,expectKey,expectName,expectUnits,expectValContext,expectAvaContext,null);
		
		// The constructor that takes only a layer count is expected to size 366 elements on its
		// own, and to keep the layer count as given.
		Assert.assertThat("Check element count", td.getElementCount(), equalTo(366));
		Assert.assertThat("Check layer count", td.getLayerCount(), equalTo(7));
	}

	@Test
	public void testTemporalDataTemporalData() {
		double expect = 125.75;
		tdMultiLayer.setValue(0,0, expect);

		// test that it is a deep copy
		TemporalData duplicateTd = new TemporalData(tdMultiLayer);
		
		Assert.assertThat("check elementCount", duplicateTd.getElementCount(), equalTo(tdMultiLayer.getElementCount()));
		Assert.assertThat("check nameText", duplicateTd.getNameText(), equalTo(tdMultiLayer.getNameText()));
		Assert.assertThat("check unitsText", duplicateTd.getUnitsText(), equalTo(tdMultiLayer.getUnitsText()));
		Assert.assertThat("check availabilityContext",
				duplicateTd.getAvailabilityContext(),
				equalTo(tdMultiLayer.getAvailabilityContext()));

		// The copy starts with the same stored value, 125.75. Setting the copy to 251.5 must leave
		// the original at 125.75, which shows the value storage is not shared.
		Assert.assertThat("Expect same value", duplicateTd.getValueDbl(0,0), equalTo(tdMultiLayer.getValueDbl(0,0)));
		
		duplicateTd.setValue(0, 0, expect * 2);
		Assert.assertThat("Expect different values", duplicateTd.getValueDbl(0,0), not(equalTo(tdMultiLayer.getValueDbl(0,0))));
	}

	@Test
	public void testGetNameText() {
		Assert.assertThat(tdMultiLayer.getNameText(), equalTo(expectName));
	}

	@Test
	public void testGetUnitsText() {
		Assert.assertThat(tdMultiLayer.getUnitsText(), equalTo(expectUnits));
	}

	@Test
	public void testGetValueContext() {
		Assert.assertThat(tdMultiLayer.getValueContext(), equalTo(expectValContext));
	}

	@Test
	public void testGetAvailabilityContext() {
		Assert.assertThat(tdMultiLayer.getAvailabilityContext(), equalTo(expectAvaContext));
	}

	@Test
	public void testGetColumnTextInt() {
		String expectColumnText = expectName + "(" + expectUnits + ")" + SEP + "Layers" + SEP + "SUM";
		// Passing -1 asks for the all-layers heading, "Etheric_Flux(Telsas/msec)_Layers_SUM".
		Assert.assertThat(tdMultiLayer.getColumnText(-1), equalTo(expectColumnText));
	}

	@Test
	public void testGetColumnTextStringInt() {
		int expectLayers = 4;
		TemporalData td = new TemporalData(expectLayers,
				expectKey,
				expectName,
				expectUnits,
				TemporalData.ValueContext.SUM_OF_CELLS,
				expectAvaContext,
				null);

		for (TemporalData.ColumnSuffix colSuffix : TemporalData.ColumnSuffix.values()) {
			// Under SUM_OF_CELLS, any suffix whose text contains "average" makes the units gain
			// "/m2"; other suffixes keep the units as they are.
			boolean isAve = colSuffix.getSuffixText().toLowerCase().contains("average");
			String useUnitsText = isAve ? expectUnits + "/m2" : expectUnits;

			// put each required column type
			for (int iLayer=0; iLayer < expectLayers; iLayer++) {
				// Layers are 1-based in the heading, e.g. layer 2 with suffix S gives
				// "Etheric_Flux(Telsas/msec)_S_Layer_2".
				String expect = String.format("%2$s(%3$s)%1$s%4$s%1$s%5$s%1$s%6$s",
						SEP,
						expectName, useUnitsText, colSuffix.getSuffixText(),
						"Layer", iLayer + 1);
				String actual = td.getColumnText(colSuffix.getSuffixText(), iLayer + 1);
				Assert.assertThat(actual, equalTo(expect));
			}
		}
	}

	@Test
	public void testGetColumnTextStringStringInt() {
		TemporalData td = new TemporalData(1,1, expectKey, expectName, expectUnits, TemporalData.ValueContext.AVERAGE_PER_CELL, expectAvaContext, null);

		String expectPrefix = "arbitraryPrefix";
		String expectSuffix = "whimsicalSuffix";
		String expect =
				expectPrefix
				+ SEP
				+ expectName
				+ "(" + expectUnits + ")"
				+ SEP
				+ expectSuffix;
		// A single-layer instance adds no layer text, so the result is just prefix, name(units)
		// and suffix joined by "_".
		String actual = td.getColumnText(expectPrefix, expectSuffix, 1);
		Assert.assertThat(actual, equalTo(expect));
		
		// specific spot checks for fixed keys
		String keyText, nameText, unitsText;
		
		keyText = "NITRIFICATION_LAYERS";
		nameText = "Nitrification"; unitsText="gN/day";
		String prefixText = "Cover"; 
		String suffixText = TemporalData.ColumnSuffix.COVER_AVERAGE.getSuffixText();

		td = new TemporalData(1,keyText,nameText,unitsText,TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE, null);
		// The expected heading is "Cover_Nitrification(gN/day/m2)_" followed by the COVER_AVERAGE
		// suffix text, since that average suffix adds "/m2" under SUM_OF_CELLS.
		expect = String.format("%2$s%1$s%3$s(%4$s)%1$s%5$s"
				,SEP
				,prefixText, nameText, unitsText + "/m2", suffixText
				);
		actual = td.getColumnText(prefixText, suffixText, 1);
		Assert.assertThat(actual, equalTo(expect));

		keyText = "FINE_ROOT_FRACTION";
		nameText = "Fine_Root_Fraction"; unitsText="";
		TemporalData td4Layer = new TemporalData(4, keyText,nameText,unitsText,TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE, null);
		// Empty units drop both the parentheses and the "/m2", and four layers add "_Layer_1",
		// which gives Cover_Fine_Root_Fraction_<suffix>_Layer_1.
		expect = String.format("%2$s%1$s%3$s%1$s%4$s%1$s%5$s%1$s%6$s"
				,SEP				// 1
				,prefixText			// 2
				,nameText			// 3
				,suffixText			// 4
				,"Layer"			// 5
				,1					// 6
				);
		actual = td4Layer.getColumnText(prefixText, suffixText, 1);
		Assert.assertThat(actual, equalTo(expect));
	}

	@Test
	public void testGetColumnTextStringStringStringStringIntInt() {
		
		List<ColumnTestData> ctdList = new ArrayList<>();
		
		// build cases. NOTE: put edge cases first to check them as well.
		ctdList.add(new ColumnTestData(null, null, ValueContext.SCALAR, -1, 1, ""));
		// With one layer the layer index is ignored, whether it is -1, 0 or 1, and a null name and
		// null units produce an empty heading.
		ctdList.add(new ColumnTestData(null, null, ValueContext.SCALAR,  1, 1, ""));
		// With several layers, -1 yields "Layers_SUM" and a positive index n yields "Layer_n";
		// when there is no name or units, no leading separator appears.
		ctdList.add(new ColumnTestData(null, null, ValueContext.SCALAR, -1, 4, "Layers_SUM"));
		ctdList.add(new ColumnTestData(null, null, ValueContext.SCALAR,  3, 4, "Layer_3"));
		// Empty strings for name and units behave the same as null.
		ctdList.add(new ColumnTestData("", "", ValueContext.SCALAR, -1, 1, ""));
		ctdList.add(new ColumnTestData("", "", ValueContext.SCALAR,  0, 1, ""));
		ctdList.add(new ColumnTestData("", "", ValueContext.SCALAR, -1, 4, "Layers_SUM"));
		ctdList.add(new ColumnTestData("", "", ValueContext.SCALAR,  2, 5, "Layer_2"));

		// Empty units leave out the parentheses, so the heading is the bare name.
		ctdList.add(new ColumnTestData(expectName, "", ValueContext.SCALAR,  0, 1, expectName));
		// Units without a name still appear in parentheses, e.g. "(Telsas/msec)".
		ctdList.add(new ColumnTestData(null, expectUnits, ValueContext.SCALAR,  1, 1, "(" + expectUnits +")"));
		ctdList.add(new ColumnTestData(expectName, expectUnits, ValueContext.SCALAR,  1, 1, expectName + "(" + expectUnits +")"));
		ctdList.add(new ColumnTestData(expectName, expectUnits, ValueContext.SCALAR,  2, 4, expectName + "(" + expectUnits +")_Layer_2"));
		ctdList.add(new ColumnTestData(expectName, expectUnits, ValueContext.SCALAR, -1, 4, expectName + "(" + expectUnits +")_Layers_SUM"));
		
		for (ColumnTestData ctd : ctdList) {
			// Prefix and suffix are both empty, so each expected string is only name(units) plus
			// any layer part.
			String actual = TemporalData.getColumnText("", ctd.nameText, ctd.unitsText, "", ctd.iLayer, ctd.layerCount);
			// The case's toString is the failure message, which identifies the table row that
			// failed.
			Assert.assertThat("Testing: " + ctd.toString(), actual, equalTo(ctd.expect));
		}
	}
	
	
	/**
	 * One row of the table-driven column test: the inputs to the static getColumnText and the
	 * heading it should return.
	 */
	private class ColumnTestData {
		
		// inputs
		public String nameText = "";
		public String unitsText = "";
		public TemporalData.ValueContext valContext = TemporalData.ValueContext.SCALAR; 
		public int iLayer = 0;
		public int layerCount = 1;
		
		// expected result
		public String expect = "";
		
		public ColumnTestData(String nameText, String unitsText, ValueContext valContext, int iLayer, int layerCount, String expect) {
			this.nameText = nameText;
			this.unitsText = unitsText;
			this.valContext = valContext;
			this.iLayer = iLayer;
			this.layerCount = layerCount;
			
			this.expect = expect;
		}
		
		/**
		 * Renders every field of the row, including valContext, as one brace-enclosed line for
		 * assertion messages.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("nameText=\"" + nameText + "\",");
			sb.append(" unitsText=\"" + unitsText + "\",");
			sb.append(" valContext=\"" + valContext + "\"");
			sb.append(" iLayer=" + iLayer + ",");
			sb.append(" layerCount=" + layerCount);
			sb.append(" : expect=\"" + expect + "\"");
			sb.append("}");
			
			return sb.toString();
		}
	}
}
