/*
 * Unit tests for CalibratorVelmaParameterGauss and its base CalibratorVelmaParameter, driven
 * almost entirely by parsing hand-built CSV rows with parseCsvRowText and then reading the parsed
 * state back through getters. Each row carries six fixed fields (record id, active flag, observed
 * key, VELMA key, quoted default value list, format) followed by zero or more five-field groups: a
 * one-based item number, mean min, mean max, sdev min and sdev max. Tests build rows by string
 * concatenation, often appending one group per loop pass, so counts, headers and round-tripped
 * text can be checked as the group count grows.
 */
package gov.zenleza.velmamoeaapi;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmamoeaapi.CalibratorVelmaParameterBase.VelmaFormat;

public class CalibratorVelmaParameterGaussTest {

    /**
     * Prefixed to every test row; string concatenation calls its toString, which
     * testGetRecordIdText shows is also what getRecordIdText returns.
     */
    private static final CalibratorConfiguration.RecordId EXPECT_ID = CalibratorVelmaParameterGauss.RECORD_ID;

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
    public void testGetRecordIdText() {
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();
        assertThat(cvp.getRecordIdText(),
                equalTo(CalibratorVelmaParameterGauss.RECORD_ID.toString()));
    }

    @Test
    public void testCalibratorVelmaParameterGauss() {
        // A freshly constructed record, before any parse, must report empty key names, REAL format
        // and no default or varying items.
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();
        assertThat(cvp, notNullValue());
        assertThat(cvp.getObservedKeyName(), equalTo(""));
        assertThat(cvp.getVelmaKeyName(), equalTo(""));
        assertThat(cvp.getVelmaFormat(),
                equalTo(CalibratorVelmaParameterBase.VelmaFormat.REAL));
        assertThat(cvp.getDefaultValueItemCount(), equalTo(0));
        assertThat(cvp.getVaryingItemCount(), equalTo(0));
    }

    @Test
    public void testGetVaryingItemCount() {
        int expect;

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        // One group's tail after the item number: mean min 1, mean max 2, sdev min 3, sdev max 4.
        String itemSource = ",1,2,3,4";
        String sourceText;

        // Four default items, so item numbers 1 through 4 in the loop below all refer to existing
        // items.
        sourceText = EXPECT_ID + ",1,a,b,\"1, 2, 3, 4\",INTEGER";
        // Each pass appends one more five-field group and reparses the whole row; expecting
        // exactly i (not a running total such as 1, 3, 6) means each parse replaces the groups
        // left by the previous one.
        for (int i = 1; i <= 4; i++) {
            sourceText += "," + i + itemSource;
            cvp.parseCsvRowText(sourceText);
            expect = i;
            int actual = cvp.getVaryingItemCount();
            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetVaryingItemIndices() {
        // Two groups, for items 3 and 1 in that order, so the zero-based varying indices must be 2
        // and 0.
        String sourceText
                = EXPECT_ID
                + ",1,runoff,/soil/SoilWedge1/setSoilLayerThicknesses,"
                + "\"500, 500, 500, 500\",REAL,3,250,750,250,750,1,100,500,200,300";

        Set<Integer> expectSet = new HashSet<>();
        // A set is compared so the test does not depend on the order getVaryingItemIndices
        // returns.
        expectSet.addAll(Arrays.asList(new Integer[]{0, 2}));

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(sourceText);

        assertThat(cvp.getVaryingItemIndices().size(),
                equalTo(cvp.getVaryingItemCount()));
        assertThat(cvp.getVaryingItemIndices().size(),
                equalTo(expectSet.size()));

        for (int itemIndex : cvp.getVaryingItemIndices()) {
            assertThat(expectSet.contains(itemIndex), equalTo(true));
        }
    }

    @Test
    public void testGetVaryingMeanMin() {
        // Item 3 has mean 25..50 and sdev 30..60; item 1 has mean 35..70 and sdev 40..80.
        String testText
                = EXPECT_ID
                + ",1,a,b,\"100, 200, 300, 400\",INTEGER"
                + ",3,25,50,30,60,1,35,70,40,80";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(testText);

        // Getters take the zero-based index, so CSV item 3 is read as index 2 and item 1 as index
        // 0.
        int expectIndices[] = {2, 0};
        // Float literals widen to double exactly for these small whole numbers, so equalTo on
        // doubles is reliable.
        double expectValues[] = {25f, 35f};

        for (int i = 0; i < expectIndices.length; i++) {
            int vIndex = expectIndices[i];
            double expect = expectValues[i];
            double actual = cvp.getVaryingMeanMin(vIndex);

            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetVaryingMeanMax() {
        String testText
                = EXPECT_ID
                + ",1,a,b,\"100, 200, 300, 400\",INTEGER"
                + ",3,25,50,30,60,1,35,70,40,80";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(testText);

        int expectIndices[] = {2, 0};
        // Mean max is the third field of each group: 50 for item 3, 70 for item 1.
        double expectValues[] = {50f, 70f};

        for (int i = 0; i < expectIndices.length; i++) {
            int vIndex = expectIndices[i];
            double expect = expectValues[i];
            double actual = cvp.getVaryingMeanMax(vIndex);

            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetVaryingSdevMin() {
        String testText
                = EXPECT_ID
                + ",1,a,b,\"100, 200, 300, 400\",INTEGER"
                + ",3,25,50,30,60,1,35,70,40,80";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(testText);

        int expectIndices[] = {2, 0};
        // Sdev min is the fourth field of each group: 30 for item 3, 40 for item 1.
        double expectValues[] = {30f, 40f};

        for (int i = 0; i < expectIndices.length; i++) {
            int vIndex = expectIndices[i];
            double expect = expectValues[i];
            double actual = cvp.getVaryingSdevMin(vIndex);

            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetVaryingSdevMax() {
        String testText
                = EXPECT_ID
                + ",1,a,b,\"100, 200, 300, 400\",INTEGER"
                + ",3,25,50,30,60,1,35,70,40,80";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(testText);

        int expectIndices[] = {2, 0};
        // Sdev max is the last field of each group: 60 for item 3, 80 for item 1.
        double expectValues[] = {60f, 80f};

        for (int i = 0; i < expectIndices.length; i++) {
            int vIndex = expectIndices[i];
            double expect = expectValues[i];
            double actual = cvp.getVaryingSdevMax(vIndex);

            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testParseVelmaFormat() {
        // HashMap accepts the null key used below; iteration order is unspecified, but each pair
        // is checked on its own.
        Map<String, VelmaFormat> testPairs = new HashMap<>();//Map<text, expect>
        testPairs.put("BOOLEAN", VelmaFormat.BOOLEAN);
        testPairs.put("boolean", VelmaFormat.BOOLEAN);
        testPairs.put("bool", VelmaFormat.BOOLEAN);
        testPairs.put("b", VelmaFormat.BOOLEAN);
        // Expectations here require any text starting with b in either case to map to BOOLEAN, as
        // with i for INTEGER and s for STRING below.
        testPairs.put("bah", VelmaFormat.BOOLEAN);

        testPairs.put("INTEGER", VelmaFormat.INTEGER);
        testPairs.put("integer", VelmaFormat.INTEGER);
        testPairs.put("int", VelmaFormat.INTEGER);
        testPairs.put("i", VelmaFormat.INTEGER);

        testPairs.put("REAL", VelmaFormat.REAL);
        testPairs.put("real", VelmaFormat.REAL);
        testPairs.put("rah", VelmaFormat.REAL);
        testPairs.put("r", VelmaFormat.REAL);
        testPairs.put("FLOAT", VelmaFormat.REAL);
        testPairs.put("DOUBLE", VelmaFormat.REAL);
        // Unrecognized text, empty text and null all must fall back to REAL rather than throw.
        testPairs.put("Like, totally bogus, dude.", VelmaFormat.REAL);
        testPairs.put("", VelmaFormat.REAL);
        testPairs.put(null, VelmaFormat.REAL);

        testPairs.put("STRING", VelmaFormat.STRING);
        testPairs.put("string", VelmaFormat.STRING);
        testPairs.put("s", VelmaFormat.STRING);
        testPairs.put("sir", VelmaFormat.STRING);

        VelmaFormat expect, actual;
        for (String sourceText : testPairs.keySet()) {
            expect = testPairs.get(sourceText);
            actual = CalibratorVelmaParameter.parseVelmaFormat(sourceText);
            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testParseDefaultItemText() {
        Map<String, List<String>> textData = new HashMap<>();
        Map<String, Integer> countData = new HashMap<>();

        String defaultItemText;

        // Separators may be commas, spaces or both, with runs of them collapsed, as the next two
        // inputs show yielding the same four items.
        defaultItemText = "1, 2, 3, 4";
        textData.put(defaultItemText, Arrays.asList(new String[]{"1", "2", "3", "4"}));
        countData.put(defaultItemText, 4);

        defaultItemText = " 1  2  3          4";
        textData.put(defaultItemText, Arrays.asList(new String[]{"1", "2", "3", "4"}));
        countData.put(defaultItemText, 4);

        defaultItemText = "1,  2";
        textData.put(defaultItemText, Arrays.asList(new String[]{"1", "2"}));
        countData.put(defaultItemText, 2);

        defaultItemText = "1";
        textData.put(defaultItemText, Arrays.asList(new String[]{"1"}));
        countData.put(defaultItemText, 1);

        // A lone space must give one empty item, while the empty string below must give an empty
        // list.
        defaultItemText = " ";
        textData.put(defaultItemText, Arrays.asList(new String[]{""}));
        countData.put(defaultItemText, 1);

        defaultItemText = "";
        textData.put(defaultItemText, new ArrayList<String>());
        countData.put(defaultItemText, 0);

        List<String> expectTexts;
        List<String> actualTexts;
        int expectCount;
        int actualCount;
        for (String sourceText : textData.keySet()) {
            expectTexts = textData.get(sourceText);
            // Called statically on the base class; the size check is redundant with list equality
            // but reports a count mismatch directly.
            actualTexts = CalibratorVelmaParameter.parseDefaultItemText(sourceText);

            expectCount = countData.get(sourceText);
            actualCount = actualTexts.size();

            assertThat(actualTexts, equalTo(expectTexts));
            assertThat(actualCount, equalTo(expectCount));
        }
    }

    @Test
    public void testParseCsvRowText() {
        boolean verbose = false;
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        Map<String, Boolean> testData = new HashMap<>();

        String testText;

        //Legal
        testText
                = EXPECT_ID
                + ",1"
                + ",runoff"
                + ",/soil/SoilWedge1/setSoilLayerThicknesses"
                + ",\"500, 500, 500, 500\""
                + ",REAL"
                + ",4,250,750"
                + ",275,725,2,500,1000,600,800"
                + "";
        // The Boolean is whether parsing is expected to throw; this row must parse cleanly.
        testData.put(testText, false);

        //Bad mean min
        testText
                = EXPECT_ID
                + ",1"
                + ",runoff"
                + ",/soil/SoilWedge1/setSoilLayerThicknesses"
                + ",\"500, 500, 500, 500\""
                + ",REAL"
                + ",4,250,750"
                + ",275,725,2,badValue,1000,600,800"
                + "";
        testData.put(testText, true);

        //Missing sdev max
        testText
                = EXPECT_ID
                + ",1"
                + ",runoff"
                + ",/soil/SoilWedge1/setSoilLayerThicknesses"
                + ",\"500, 500, 500, 500\""
                + ",REAL"
                + ",4,250,750"
                + ",275,725,2,500,1000,600"
                + "";
        testData.put(testText, true);

        boolean expectThrow;
        boolean actualThrow;

        String msg;

        // One instance is reused across rows in unspecified order; any Exception type counts as a
        // throw, so only the throw-or-not outcome is checked.
        for (String sourceText : testData.keySet()) {
            expectThrow = testData.get(sourceText);
            actualThrow = false;
            try {
                cvp.parseCsvRowText(sourceText);
            } catch (Exception ex) {
                actualThrow = true;
            }

            msg = "Exception? expect=" + expectThrow + " actual=" + actualThrow;
            assertThat(msg, actualThrow, equalTo(expectThrow));
        }

    }

    @Test
    public void testGetCsvHeaderText() {
        boolean verbose = false;
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        // Five header columns are added for each varying-item group.
        String itemHeader = ",ITEM_TO_VARY"
                + ",MEAN_MIN,MEAN_MAX,SDEV_MIN,SDEV_MAX";

        String expect = "RECORD_ID"
                + ",ACTIVE"
                + ",OBSERVED_KEYNAME"
                + ",VELMA_KEYNAME"
                + ",DEFAULT_VALUE"
                + ",VELMA_FORMAT";

        String itemSource = ",1,2,3,4";
        String source;

        source = EXPECT_ID + ",1,a,b,\"1, 2, 3, 4\",INTEGER";
        // After each added group the header must gain exactly one more itemHeader, matching the
        // group count.
        for (int i = 1; i <= 4; i++) {
            source += "," + i + itemSource;
            expect += itemHeader;
            cvp.parseCsvRowText(source);
            String actual = cvp.getCsvHeaderText();
            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetCsvRowText() {
        boolean verbose = false;
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        String itemExpect = ",1,2,3,4";
        String expect;

        expect = EXPECT_ID + ",1,a,b,\"1, 2, 3, 4\",INTEGER";
        for (int i = 1; i <= 4; i++) {
            expect += "," + i + itemExpect;
            // Round trip: parsing a row and writing it back must reproduce the input exactly,
            // including the quoted default list and the format word.
            cvp.parseCsvRowText(expect);
            String actual = cvp.getCsvRowText();
            assertThat(actual, equalTo(expect));
        }
    }

    /**
     * Test of isActive method, of class CalibratorVelmaParameterGauss.
     */
    @Test
    public void testIsActive() {
        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        Map<String, Boolean> expectPair = new HashMap<>();
        String recordText;

        // ACTIVE field 0 must make isActive false; the row below with 1 must make it true.
        recordText = EXPECT_ID
                + ",0"
                + ",fakeObservedKeyname"
                + ",/not/anActual/velmaParameter"
                + ",\"1.0\""
                + ",REAL"
                + ",1,0.0,1.0,0.0,2.0";
        expectPair.put(recordText, false);

        recordText = EXPECT_ID
                + ",1"
                + ",fakeObservedKeyname"
                + ",/not/anActual/velmaParameter"
                + ",\"1.0\""
                + ",INTEGER"
                + ",1,0.0,1.0,0.0,2.0";
        expectPair.put(recordText, true);

        String msg;

        boolean expect;
        boolean actual;
        for (String key : expectPair.keySet()) {
            cvp.parseCsvRowText(key);
            expect = expectPair.get(key);
            actual = cvp.isActive();

            msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"",
                    expect,
                    actual,
                    cvp.getCsvRowText());

            assertThat(msg, actual, equalTo(expect));
        }
    }

    /**
     * Test of getObservedKeyName method, of class
     * CalibratorVelmaParameterGauss.
     */
    @Test
    public void testGetObservedKeyName() {
        // The observed key is the third CSV field, returned verbatim.
        String recordText
                = EXPECT_ID
                + ",1"
                + ",fakeObservedKeyname"
                + ",/not/anActual/velmaParameter"
                + ",\"1.0\""
                + ",REAL"
                + ",1,0.0,1.0,0.0,2.0";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(recordText);

        String expect = "fakeObservedKeyname";
        String actual = cvp.getObservedKeyName();

        assertThat(actual, equalTo(expect));
    }

    /**
     * Test of getVelmaKeyName method, of class CalibratorVelmaParameterGauss.
     */
    @Test
    public void testGetVelmaKeyName() {
        // The VELMA key is the fourth field; the inactive flag here must not stop it being read.
        String recordText
                = EXPECT_ID
                + ",0"
                + ",fakeObservedKeyname"
                + ",/not/anActual/velmaParameter"
                + ",\"1.0\""
                + ",REAL"
                + ",1,0.0,1.0,0.0,2.0";

        CalibratorVelmaParameterGauss cvp = new CalibratorVelmaParameterGauss();

        cvp.parseCsvRowText(recordText);

        String expect = "/not/anActual/velmaParameter";
        String actual = cvp.getVelmaKeyName();

        assertThat(actual, equalTo(expect));
    }

    @Test
    public void testGetDefaultValueItemCount() {
        // Prefix ends with an opening quote and the suffix starts with the closing one, so
        // defaultVals lands inside the quoted default field.
        String prefixText
                = EXPECT_ID
                + ",1,fakeObservedKeyname"
                + ",/not/anActual/velmaParameter,\"";

        String suffixText = "\",REAL,1,0.0,2.0,3.0,4.0";

        String defaultVals = "";
        String sepText = "";

        // The base class parses the same row layout as the Gauss subclass.
        CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();

        // Builds "1", then "1, 2", and so on up to four items, so the expected count equals i.
        for (int i = 1; i < 5; i++) {
            defaultVals += sepText + i;
            sepText = ", ";
            String sourceText = prefixText + defaultVals + suffixText;
            cvp.parseCsvRowText(sourceText);
            int expect = i;
            int actual = cvp.getDefaultValueItemCount();
            assertThat(actual, equalTo(expect));
        }
    }

    @Test
    public void testGetDefaultValueItemTexts() {
        String prefixText
                = EXPECT_ID
                + ",1,fakeObservedKeyname"
                + ",/not/anActual/velmaParameter,\"";

        String suffixText = "\",REAL,1,0.0,2.0,3.0,4.0";

        String defaultVals = "";
        String sepText = "";

        CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();

        // Goes up to nine items, checking each parse against a longer list.
        for (int i = 1; i < 10; i++) {
            defaultVals += sepText + i;
            sepText = ", ";

            String sourceText = prefixText + defaultVals + suffixText;
            cvp.parseCsvRowText(sourceText);

            // Restarts at 1 for each row since every item text must equal its one-based position.
            int iExpect = 1;

            for (String actual : cvp.getDefaultValueItemTexts()) {
                String expect = String.valueOf(iExpect++);
                assertThat(actual, equalTo(expect));

            }
        }
    }

    @Test
    public void testGetDefaultValue() {
        // getDefaultValue must return the text between the quotes, without the quotes themselves.
        String expectText = "500, 500, 500, 500";

        String sourceText
                = EXPECT_ID
                + ",1"
                + ",runoff"
                + ",/soil/SoilWedge1/setSoilLayerThicknesses"
                + ",\"" + expectText + "\""
                + ",REAL"
                + ",4,250,750"
                + ",2,500,1000,250,750";

        CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
        cvp.parseCsvRowText(sourceText);

        String actualText = cvp.getDefaultValue();

        assertThat(actualText, equalTo(expectText));
    }

    /**
     * Test of getVelmaFormat method, of class CalibratorVelmaParameter.
     */
    @Test
    public void testGetVelmaFormat() {
        // Same record text apart from the format word, so only parsing of that field decides each
        // expected value.
        CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();

        Map<String, VelmaFormat> expectPair = new HashMap<>();
        String recordText;

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",REAL"
                + ",1,0.0,1.0,2.0,3.0";
        expectPair.put(recordText, VelmaFormat.REAL);

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",INTEGER"
                + ",1,0.0,1.0,2.0,3.0";
        expectPair.put(recordText, VelmaFormat.INTEGER);

        // BOOLEAN and STRING rows use a different group tail from the others, which this test does
        // not check.
        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",BOOLEAN"
                + ",1,0.0,1.0,0.0,1.0";
        expectPair.put(recordText, VelmaFormat.BOOLEAN);

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",STRING"
                + ",1,0.0,1.0,0.0,1.0";
        expectPair.put(recordText, VelmaFormat.STRING);

        String msg;

        VelmaFormat expect;
        VelmaFormat actual;
        for (String key : expectPair.keySet()) {
            cvp.parseCsvRowText(key);
            expect = expectPair.get(key);
            actual = cvp.getVelmaFormat();

            msg = String.format("expect=%1$s actual=%2$s record=\"%3$s\"",
                    expect,
                    actual,
                    cvp.getCsvRowText());

            assertThat(msg, actual, equalTo(expect));
        }
    }

    @Test
    public void testGetFormattedText() {
        CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();

        Map<String, String> expectPair = new HashMap<>();
        String recordText;
        String expectText;

        // Each row's first group supplies getVaryingMaxValue(0), read from the group's third
        // field: 1.0 here, formatted as REAL text "1.0".
        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",REAL"
                + ",1,0.0,1.0,2.0,3.0";
        expectText = "1.0";
        expectPair.put(recordText, expectText);

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",INTEGER"
                + ",1,0.0,1.0,2.0,3.0";
        // The same 1.0 under INTEGER must print without a fraction.
        expectText = "1";
        expectPair.put(recordText, expectText);

        // The two BOOLEAN rows differ in the third group field: 1.0 must format as true and 0.0 as
        // false.
        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",BOOLEAN"
                + ",1,0.0,1.0,1.0,0.0";
        expectText = "true";
        expectPair.put(recordText, expectText);

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",BOOLEAN"
                + ",1,0.0,0.0,0.0,1.0";
        expectText = "false";
        expectPair.put(recordText, expectText);

        recordText = EXPECT_ID
                + ",1,fakeObservedKeyname,/not/anActual/velmaParameter,"
                + "\"1.0\",STRING"
                + ",1,0.0,1.0,2.0,3.0";
        // STRING leaves the number in its REAL-style text.
        expectText = "1.0";
        expectPair.put(recordText, expectText);

        String msg;

        String actual;
        for (String key : expectPair.keySet()) {
            cvp.parseCsvRowText(key);

            // Kept only for the failure message; the assertion formats a fresh call to the same
            // getter.
            double source = cvp.getVaryingMaxValue(0);
            expectText = expectPair.get(key);
            actual = cvp.getFormattedText(cvp.getVaryingMaxValue(0));

            msg = String.format("source=%1$f expect=%2$s actual=%3$s record=\"%4$s\"",
                    source,
                    expectText,
                    actual,
                    cvp.getCsvRowText());

            assertThat(msg, actual, equalTo(expectText));
        }
    }

}
