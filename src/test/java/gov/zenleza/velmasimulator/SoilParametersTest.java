package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmasimulator.SoilParameters.DenitrificationSoilCondition;

/**
 * Junit 4 test class for testing some methods in SoilParameters.
 *
 */
public class SoilParametersTest {

    protected static final float sourceBulkDensity = 1.52f;
    protected static final float sourceFieldCapacity = 0.207f;
    protected static final float sourcePorosityFraction = 0.453f;
    protected static final float sourceWiltPoint = 0.095f;
    protected static final float sourcePh = 4.5f;
    protected static final double sourceNh4LossFraction = 0.01d;
    protected static final double sourceNo3LossFraction = 0.05d;
    protected static final double sourceDonLossFraction = 0.03d;
    protected static final double sourceDocLossFraction = 0.05d;
    protected static final float sourceNitrificationK1 = 0.2f;
    protected static final float sourceNitrificationKmax = 0.1f;
    protected static final float sourceNitrificationToN2o = 0.02f;
    protected static final float sourceNitrificationWfpsCoeff0 = 0.5f;
    protected static final float sourceNitrificationWfpsCoeff1 = 0.0f;
    protected static final float sourceNitrificationWfpsCoeff2 = 1.5f;
    protected static final float sourceNitrificationWfpsCoeff3 = 4.5f;
    protected static final float sourceHumusNmaxDecay = 0.00028f;
    protected static final float sourceHumusCtoN = 35.7f;
    protected static final float sourceInitialHumusCarbon = 15000f;

    protected static Properties sourceProps;
    protected static SoilParameters sourceSoil;

    /**
     * Method invoked once before running any test methods in this class.
     * This method is invoked in the same thread as the test methods.
     * 
     * @throws Exception from called methods.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }

    /**
     * Method invoked once after all test methods have run.
     * This method is invoked in the same thread as the test methods.
     * 
     * @throws Exception from called methods.
     */
    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    /**
     * Method invoked before running each test method in this class.
     * This method is invoked in the same thread as the test methods.
     * 
     * @throws Exception from called methods.
     */
    @Before
    public void setUp() throws Exception {
        // Rebuilt before every test because several tests overwrite keys in this shared static
        // object with setProperty; without the rebuild, a changed pH or soil condition would carry
        // into later tests.
        sourceProps = new Properties();
        // Values are written with String.valueOf so that parsing them back gives exactly the same
        // float or double, which lets the getter tests use exact equalTo instead of a tolerance.
        sourceProps.put("bulkDensity", String.valueOf(sourceBulkDensity));
        sourceProps.put("docLossFraction", String.valueOf(sourceDocLossFraction));
        sourceProps.put("donLossFraction", String.valueOf(sourceDonLossFraction));
        sourceProps.put("fieldCapacity", String.valueOf(sourceFieldCapacity));
        sourceProps.put("humusCtoN", String.valueOf(sourceHumusCtoN));
        sourceProps.put("humusNmaxDecay", String.valueOf(sourceHumusNmaxDecay));
        sourceProps.put("initialHumusCarbon", String.valueOf(sourceInitialHumusCarbon));
        // These two values are parsed but never checked by these tests.
        sourceProps.put("ksLateralExponentialDecayFactor", "0.00155");
        sourceProps.put("ksVerticalExponentialDecayFactor", "0.0013");
        sourceProps.put("nh4LossFraction", String.valueOf(sourceNh4LossFraction));
        sourceProps.put("nitrificationK1", String.valueOf(sourceNitrificationK1));
        sourceProps.put("nitrificationKmax", String.valueOf(sourceNitrificationKmax));
        sourceProps.put("nitrificationToN2o", String.valueOf(sourceNitrificationToN2o));
        sourceProps.put("nitrificationWfpsCoeff0", String.valueOf(sourceNitrificationWfpsCoeff0));
        sourceProps.put("nitrificationWfpsCoeff1", String.valueOf(sourceNitrificationWfpsCoeff1));
        sourceProps.put("nitrificationWfpsCoeff2", String.valueOf(sourceNitrificationWfpsCoeff2));
        sourceProps.put("nitrificationWfpsCoeff3", String.valueOf(sourceNitrificationWfpsCoeff3));
        sourceProps.put("no3LossFraction", String.valueOf(sourceNo3LossFraction));
        sourceProps.put("pH", String.valueOf(sourcePh));
        sourceProps.put("porosityFraction", String.valueOf(sourcePorosityFraction));
        // Every run starts from INTACT; testDenitrificationSoilCondition overwrites it per enum
        // value.
        sourceProps.put("setDenitrificationSoilCondition", String.valueOf(SoilParameters.DenitrificationSoilCondition.INTACT));
        // Empty layered values are accepted by initialize; setUp checks nothing beyond
        // construction.
        sourceProps.put("setSoilLayerKsLateralValues", "");
        sourceProps.put("setSoilLayerKsVerticalValues", "");
        sourceProps.put("setSoilLayerThicknesses", "");
        // The four weights sum to 1.0.
        sourceProps.put("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
        sourceProps.put("soilColumnDepth", "1000");
        sourceProps.put("surfaceKs", "600");
        sourceProps.put("uniqueId", "3");
        sourceProps.put("uniqueName", "sandy loam");
        sourceProps.put("wiltPoint", String.valueOf(sourceWiltPoint));

        sourceSoil = new SoilParameters();
        sourceSoil.initialize(sourceProps);
    }

    /**
     * Method invoked once after running each test method in this class.
     * This method is invoked in the same thread as the test methods.
     * 
     * @throws Exception from called methods.
     */
    @After
    public void tearDown() throws Exception {
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#SoilParameters()}.
     */
    @Test
    public void testSoilParameters() {
        SoilParameters soil = null;
        Assert.assertNull( "Soil object null before assignment of ctor result.", soil);
        soil = new SoilParameters();
        Assert.assertNotNull( "Soil object constructed, no longer null.", soil);
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getpH(int)}.
     */
    @Test
    public void testGetPh() {
        for (int iLayer=0; iLayer<4; iLayer++) {
            assertThat(sourceSoil.getpH(iLayer), equalTo(sourcePh));
        }
        String propKeyText = "pH";
        Map<String,Float[]> kvExpect = new HashMap<String, Float[]>();
        // A single value with no commas fills all four layers.
        kvExpect.put(String.valueOf(sourcePh), new Float[] {sourcePh,sourcePh,sourcePh,sourcePh});

        // A list shorter than the layer count repeats its last value into the remaining layers,
        // e.g. "5.125, 4.25" gives {5.125, 4.25, 4.25, 4.25}.
        kvExpect.put("5.125, 4.25, 3.75, 2.0", new Float[] {5.125f,4.25f,3.75f,2.0f});
        kvExpect.put("5.125, 4.25, 3.75",      new Float[] {5.125f,4.25f,3.75f,3.75f});
        kvExpect.put("5.125, 4.25",            new Float[] {5.125f,4.25f,4.25f,4.25f});

        // HashMap order is unspecified; each key stands alone because setProperty replaces the
        // previous pH text.
        for (String k : kvExpect.keySet()) {

            boolean gotException = false;
            boolean initOK = false;

            try {
                // Degrade the source properties (legitimately) for key/value 'k'.
                sourceProps.setProperty(propKeyText, k);

                // Create and initialize the test SoilParameters object.
                SoilParameters soil = new SoilParameters();
                // initialize reports success through its return value; true is required for every
                // pH form.
                initOK = soil.initialize(sourceProps);
                assertThat(initOK, equalTo(true));

                // Test the pH value for each layer.
                for (int iLayer=0; iLayer<4; iLayer++) {
                    String msg = String.format("pH iLayer=%1$s k=%2$s v=%3$s getPh=%4$s",
                            iLayer,
                            k,
                            kvExpect.get(k)[iLayer],
                            soil.getpH(iLayer));
                    assertThat(msg, soil.getpH(iLayer), equalTo(kvExpect.get(k)[iLayer]) );
                }
            } catch (Exception ex) {
                // Only Exception is caught here; an AssertionError from the checks above is an
                // Error, so a wrong layer value fails the test directly rather than setting this
                // flag.
                gotException = true;
            }

            // The test fails when initialize or getpH threw for this key.
            Assert.assertThat(String.format("pH k=\"%1$s\"", k), gotException, equalTo(false));
        }
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getNitrificationPhEffect(int, gov.zenleza.velmasimulator.GlobalState)}.
     */
    @Test
    public void testGetNitrificationPhEffect() {
        GlobalState gS = new GlobalState();
        // All layers share pH 4.5, so one expected value serves every layer within a tolerance of
        // 1e-8.
        double expectValue = 0.36413944952d;

        // The layer count comes from GlobalState here, not the fixed 4 used in testGetPh.
        for (int iLayer=0; iLayer<gS.getLayerCount(); iLayer++) {
            double actualValue = sourceSoil.getNitrificationPhEffect(iLayer, gS);
            Assert.assertEquals("nitrificationPhEffect", expectValue, actualValue, 1e-8);
        }
        // A layer with its own pH gets its own effect: pH 5 below a layer of pH 4.5 gives 0.56.
        sourceProps.setProperty("pH", "4.5, 5.0");
        SoilParameters layeredSoil = new SoilParameters();
        layeredSoil.initialize(sourceProps);
        Assert.assertEquals("layer 0", expectValue, layeredSoil.getNitrificationPhEffect(0, gS), 1e-8);
        Assert.assertEquals("layer 1", 0.56, layeredSoil.getNitrificationPhEffect(1, gS), 1e-6);
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getDenitrificationSoilCondition()}
     * for all *declared values* and an *undefined value*
     */
    @Test
    public void testDenitrificationSoilCondition() {

        String propKeyText = "setDenitrificationSoilCondition";

        boolean gotException = false;
        boolean initOK = false;
        DenitrificationSoilCondition actualSoilCondition = null;
        SoilParameters soil = null;

        for (DenitrificationSoilCondition expectSoilCondition : DenitrificationSoilCondition.values()) {

            gotException = false;
            initOK = false;

            try {
                // Degrade the source properties (legitimately) for this enum value.
                sourceProps.setProperty(propKeyText, expectSoilCondition.toString());

                // Create the test object.
                soil = new SoilParameters();

                // Initialize the test object after property degradation.
                initOK = soil.initialize(sourceProps);

            } catch (Exception ex) {
                gotException = true;
            }
            // Get actual return value after try-catch.
            actualSoilCondition = soil.getDenitrificationSoilCondition();
            assertThat(gotException, equalTo(false));
            assertThat(initOK, equalTo(true));
            assertThat(actualSoilCondition, equalTo(expectSoilCondition));
        }

        // One more round with deliberately bogus value to degrade initialization.
        System.out.println("Deliberate SoilParameters Initialization Failure below this statement.");
        // Flags are reset so results from the enum loop cannot leak into the bogus round.
        gotException = false;
        initOK = false;

        try {
            // Degrade the source properties (unlegitimately) for this enum value.
            sourceProps.setProperty(propKeyText, "BOGUS_ENUM");

            // Create the test object.
            soil = new SoilParameters();

            // Initialize the test object after property degradation.
            initOK = soil.initialize(sourceProps);

        } catch (Exception ex) {
            gotException = true;
        }
        System.out.println("Deliberate SoilParameters Initialization Failure above this statement.");
        actualSoilCondition = soil.getDenitrificationSoilCondition();
        // A rejected enum text must not make initialize throw; failure is expected to be reported
        // without an exception.
        assertThat(gotException, equalTo(false));
        // initOK holds the result of the initialize call in this round, which must report failure.
        assertThat(initOK, equalTo(false));
        // After the rejected text, the object is expected to keep INTACT as its denitrification
        // condition.
        assertThat(actualSoilCondition, equalTo(SoilParameters.DenitrificationSoilCondition.INTACT));
    }

    /**
     * Tests these fields:
     * humusNmaxDecay
     * humusCtoN
     * initialHumusCarbon
     */
    @Test
    public void testGetHumusValues() {
        Assert.assertThat( sourceSoil.humusNmaxDecay, equalTo(sourceHumusNmaxDecay));
        Assert.assertThat( sourceSoil.humusCtoN, equalTo(sourceHumusCtoN));
        Assert.assertThat( sourceSoil.initialHumusCarbon, equalTo(sourceInitialHumusCarbon));
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getInitialHumusN()}.
     */
    @Test
    public void testGetInitialHumusN() {
        // Initial humus N is carbon divided by C:N, e.g. 15000 / 35.7, about 420.17.
        float expect = sourceSoil.initialHumusCarbon / sourceSoil.humusCtoN;
        float actual = sourceSoil.getInitialHumusN();
        Assert.assertThat(actual, equalTo(expect));
    }

    /**
     * Tests these methods:
     * 
     * getCarbonHumus(float bgN)
     * getCarbonHumus(double dBgN)
     * 
     * checks validity for float and double versions
     */
    @Test
    public void testGetCarbonHumus() {
        float bgN = 10.0f;
        // Float product, 35.7f * 10 = 357.0f.
        float expect = sourceSoil.humusCtoN * bgN;
        float actual = sourceSoil.getCarbonHumus(bgN);
        Assert.assertThat(actual, equalTo(expect));

        // Same test with doubles
        double dBgN = 10.0d;
        // humusCtoN is a float widened to double here, so the expected value is 35.7f as a double
        // times 10 (about 357.0000076), not exactly 357.0; the double overload must widen the same
        // way to match.
        double dExpect = sourceSoil.humusCtoN * dBgN;
        double dActual = sourceSoil.getCarbonHumus(dBgN);
        Assert.assertThat(dActual, equalTo(dExpect));
    }

    /**
     * Tests these methods:
     * 
     * getNitrificationK1()
     * getNitrificationKmax()
     * getNitrificationToN2o()
     * nitrificationWfpsCoeff0()
     * nitrificationWfpsCoeff1()
     * nitrificationWfpsCoeff2()
     * nitrificationWfpsCoeff3()
     */
    @Test
    public void testGetNitrificationAccessors() {
        Assert.assertThat(sourceSoil.getNitrificationK1(),       equalTo(sourceNitrificationK1));
        Assert.assertThat(sourceSoil.getNitrificationKmax(),     equalTo(sourceNitrificationKmax));
        Assert.assertThat(sourceSoil.getNitrificationToN2o(),    equalTo(sourceNitrificationToN2o));
        Assert.assertThat(sourceSoil.nitrificationWfpsCoeff0(),  equalTo(sourceNitrificationWfpsCoeff0));
        Assert.assertThat(sourceSoil.nitrificationWfpsCoeff1(),  equalTo(sourceNitrificationWfpsCoeff1));
        Assert.assertThat(sourceSoil.nitrificationWfpsCoeff2(),  equalTo(sourceNitrificationWfpsCoeff2));
        Assert.assertThat(sourceSoil.nitrificationWfpsCoeff3(),  equalTo(sourceNitrificationWfpsCoeff3));
    }

    /**
     * The loss fractions are doubles and are compared exactly, which the String.valueOf round trip
     * allows.
     */
    @Test
    public void testGetLossFractions() {
        Assert.assertThat(sourceSoil.getNh4LossFraction(), equalTo(sourceNh4LossFraction));
        Assert.assertThat(sourceSoil.getNo3LossFraction(), equalTo(sourceNo3LossFraction));
        Assert.assertThat(sourceSoil.getDonLossFraction(), equalTo(sourceDonLossFraction));
        Assert.assertThat(sourceSoil.getDocLossFraction(), equalTo(sourceDocLossFraction));
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#initialize(java.util.Properties)}.
     */
    @Test
    public void testInitializeProperties() {
        SoilParameters soil = new SoilParameters();

        boolean initOk = true;

        try {
            initOk = soil.initialize(sourceProps);
        } catch (Exception ex) {
            initOk = false;
        }

        assertThat(initOk, equalTo(true));
    }


    /**
     * This is a minor lambda enabler,
     * see testBulkDensity() and the protected
     * method it uses (checkLayeredAccessor),
     * which loops through a layered accessor
     * via a lambda-type expression.
     *
     */
    protected interface ITestSoilLayerAccessor {
        /**
         * Returns some number based on layer index.
         * 
         * @param iLayer the layer index.
         * @return some number based on layer index
         */
        float get(int iLayer);
    }

    /**
     * Test with a lambda-ish opportunity;
     * note the getter should throw ArrayIndexOutOfBounds
     * when requested for a layer past the last one.
     *
     */
    @Test
    public void testBulkDensity() {
        // A fresh object is used so this check does not depend on sourceSoil; it is final so the
        // anonymous class can capture it.
        final SoilParameters soil = new SoilParameters();
        soil.initialize(sourceProps);
        // An anonymous class stands in for a lambda so one worker can check each layered getter.
        ITestSoilLayerAccessor accessor = new ITestSoilLayerAccessor() {
            @Override
            public float get(int iLayer) { return soil.getBulkDensity(iLayer); }
        };
        checkLayeredAccessor("bulkDensity", accessor, sourceBulkDensity);
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getFieldCapacity(int)}.
     */
    @Test
    public void testGetFieldCapacity() {
        final SoilParameters soil = new SoilParameters();
        soil.initialize(sourceProps);
        ITestSoilLayerAccessor accessor = new ITestSoilLayerAccessor() {
            @Override
            public float get(int iLayer) { return soil.getFieldCapacity(iLayer); }
        };
        checkLayeredAccessor("fieldCapacity", accessor, sourceFieldCapacity);
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getPorosityFraction(int)}.
     */
    @Test
    public void testGetPorosityFraction() {
        final SoilParameters soil = new SoilParameters();
        soil.initialize(sourceProps);
        ITestSoilLayerAccessor accessor = new ITestSoilLayerAccessor() {
            @Override
            public float get(int iLayer) { return soil.getPorosityFraction(iLayer); }
        };
        checkLayeredAccessor("porosityFraction", accessor, sourcePorosityFraction);
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getWiltPoint(int)}.
     */
    @Test
    public void testGetWiltPoint() {
        final SoilParameters soil = new SoilParameters();
        soil.initialize(sourceProps);
        ITestSoilLayerAccessor accessor = new ITestSoilLayerAccessor() {
            @Override
            public float get(int iLayer) { return soil.getWiltPoint(iLayer); }
        };
        checkLayeredAccessor("wiltPoint", accessor, sourceWiltPoint);
    }

    /**
     * Worker method for layered soil property accessors.
     * Creates and loops through calls to an layered-object
     * accessor as a lambda-enhancement, looking for constancy.
     * @param prefix
     * @param accessor
     * @param sourceValue
     */
    protected void checkLayeredAccessor(
        String prefix,
        ITestSoilLayerAccessor accessor,
        float sourceValue) {
        // Each layer below numberOfLayers must return the single source value, since one scalar
        // was given for all layers.
        for (int iLayer=0; iLayer<SoilParameters.numberOfLayers; iLayer++) {
            Assert.assertThat(prefix + " L=" + iLayer,
                              accessor.get(iLayer),
                              equalTo(sourceValue));
        }
        boolean gotCorrectException = false;
        try {
            // This asks for an index two past the last layer; only ArrayIndexOutOfBoundsException
            // counts, and no exception at all leaves the flag false and fails the test.
            accessor.get(SoilParameters.numberOfLayers + 1);
        } catch (Exception ex) {
            gotCorrectException = ex instanceof ArrayIndexOutOfBoundsException;
        }
        Assert.assertThat("Got expected exception", gotCorrectException, equalTo(true));
    }

    /**
     * Test method for {@link gov.zenleza.velmasimulator.SoilParameters#getLayerDataFromVariableElementsText(java.lang.String)}.
     */
    @Test
    public void testGetLayerDataFromVariableElementsText() {
        String sourceText = "0.5";
        float[] expectValues = new float[] {0.5f, 0.5f, 0.5f, 0.5f};
        checkLayeredData("Single-Value", sourceText, expectValues);

        sourceText = "0.5, 0.75";
        expectValues = new float[] {0.5f, 0.75f, 0.75f, 0.75f};
        checkLayeredData("Single-Value", sourceText, expectValues);

        sourceText = "0.5, 0.75, 1.25";
        expectValues = new float[] {0.5f, 0.75f, 1.25f, 1.25f};
        checkLayeredData("Single-Value", sourceText, expectValues);

        sourceText = "0.5, 0.75, 1.25, 1.3";
        expectValues = new float[] {0.5f, 0.75f, 1.25f, 1.3f};
        checkLayeredData("Single-Value", sourceText, expectValues);

        sourceText = "1.0, 2.0, BOGUS, 4.0";
        // An unparseable element becomes NaN in its own slot while its neighbours still parse; the
        // match works because Hamcrest compares array elements as boxed Floats, and Float.equals
        // treats NaN as equal to NaN.
        expectValues = new float[] {1.0f, 2.0f, Float.NaN, 4.0f};
        checkLayeredData("Single-Value", sourceText, expectValues);

        // Empty text yields null, not an array of defaults.
        sourceText = "";
        float[] actualValues = SoilParameters.getLayerDataFromVariableElementsText(sourceText);
        Assert.assertNull("Empty-string", actualValues);

        // Null text is accepted and also yields null.
        actualValues = SoilParameters.getLayerDataFromVariableElementsText(null);
        Assert.assertNull("Null-string",  actualValues);
    }

    /**
     * Worker method to test getting real layered data,
     * generally of floating-point type.
     * Uses {@link SoilParameters#getLayerDataFromVariableElementsText(java.lang.String)}
     * and checks the result using the JUnit tools.
     *
     * @param prefixText message passed to the assertion.
     * @param sourceText
     * @param expectValues
     */
    protected void checkLayeredData(String prefixText, String sourceText, float[] expectValues) {
        float[] actualValues = SoilParameters.getLayerDataFromVariableElementsText(sourceText);
        Assert.assertThat(prefixText, actualValues, equalTo(expectValues));
    }

    /**
     * Tests soil parameters initialized from the derived default configuration.
     */
    @Test
    public void testInitializeDefaultConfigurationProperties() {
        // The CALIBRATION group holds the VelmaInputs values from which the soil group entries are
        // derived.
        String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();

        ISimulatorConfiguration simConfig = new SimulationConfiguration();
        simConfig.resetToDefaultConfiguration();

        // Default values if no spatial test-case file exists.
        int    stty  = 3;
        float  sdmm  = 2.0f;
        float  ks    = 600f;
        float  f_ksv = 0.0013f;
        float  f_ksl = 0.00155f;
        // The four weights sum to 1.0 (0.15 + 0.375 + 0.375 + 0.10).
        String layerWeightsText = "0.15, 0.375, 0.375, 0.10";

        // Fill in needed Simulator Inputs
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"), Integer.toString(stty));
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "sdmm"), Float.toString(sdmm));
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"), Float.toString(ks));
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksv"), Float.toString(f_ksv));
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksl"), Float.toString(f_ksl));
        simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "initializeSoilDepth"), layerWeightsText);

        // Tested method:
        SoilParameters.addDerivedSoilParameters(simConfig);

        String soilGroupKeyText = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();

        String legacyName = "sandy loam";
        // The soil sub-key joins the type number and the name with spaces turned into underscores,
        // e.g. "Soil3_sandy_loam".
        String soilItemKeyText = "Soil3_" + legacyName.replace(" ", "_");
        String soilStemKeyText = simConfig.getKeyText(soilGroupKeyText, soilItemKeyText);

        // A non-null result shows that addDerivedSoilParameters created the group for stty 3.
        Properties soilProps = simConfig.getProperties(soilStemKeyText);
        Assert.assertNotNull("Soil Props created OK", soilProps);

        SoilParameters soil = new SoilParameters();
        soil.initialize(soilProps);

        // uniqueId follows stty, and uniqueName is the table name for that type.
        Assert.assertThat("uniqueId", soil.getUniqueId(), equalTo(3));
        Assert.assertThat("uniqueName", soil.getUniqueName(), equalTo("sandy loam"));

        for (int iLayer=0; iLayer<4; iLayer++) {
            // Every layer is expected to carry the same textural table value for stty 3,
            // regardless of the layer weights.
            Assert.assertThat(soil.getBulkDensity(iLayer),   equalTo(SoilParameters.tBulkDensity[stty]));
            Assert.assertThat(soil.getFieldCapacity(iLayer), equalTo(SoilParameters.tfc[stty]));
            Assert.assertThat(soil.getPorosityFraction(iLayer), equalTo(SoilParameters.tsa[stty]));
            Assert.assertThat(soil.getWiltPoint(iLayer), equalTo(SoilParameters.twp[stty]));
        }

    }

    /**
     * Tests the derived values that depend on textural lookup.
     */
    @Test
    public void testAddDerivedSoilParameters() {
        String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
        String     soilGroupKeyText    = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();

        // Soil types 1 to 11 are checked; index 0 of the t-tables is never used by this loop.
        for (int iSoil=1; iSoil<12; iSoil++) {

            // A fresh configuration per soil type keeps the SOIL_PARAMETERS group to a single
            // sub-key, which the size check below relies on.
            ISimulatorConfiguration simConfig = new SimulationConfiguration();
            simConfig.resetToDefaultConfiguration();
    
            // Fill in needed Simulator Inputs
            simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"), Integer.toString(iSoil));
            simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"), Float.toString(SoilParameters.tks[iSoil]));

            // Tested method:
            SoilParameters.addDerivedSoilParameters(simConfig);

            List<String> soilSubKeyTexts = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText());
            // Exactly one derived soil entry is expected per configuration.
            Assert.assertThat("Derived soild parameters exist uniquely", soilSubKeyTexts.size(), equalTo(1));

            String soilSubKeyText = soilSubKeyTexts.get(0);

            // Now look for all expected key/value pairs.

            String sttyText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"));

            String uniqueName       = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "uniqueName"));
            String ksText           = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "surfaceKs"));
            String porosityText     = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "porosityFraction"));
            String fieldCapacityText= simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "fieldCapacity"));
            String wiltPointText    = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "wiltPoint"));
            String bulkDensityText  = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "bulkDensity"));

            String nitriCo0Text  = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff0"));
            String nitriCo1Text  = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff1"));
            String nitriCo2Text  = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff2"));
            String nitriCo3Text  = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff3"));

            Assert.assertThat("stty", sttyText, equalTo(String.valueOf(iSoil)));
            // The name list is indexed from 0 while the t-tables are indexed directly by stty,
            // hence iSoil-1 here and iSoil below.
            Assert.assertThat("Unique Name", uniqueName, equalTo(String.valueOf(SoilParameters.soilTextureNames.get(iSoil-1))));
            // These compare stored text, so the derived entries must be written in String.valueOf
            // form of the table values.
            Assert.assertThat("Surface Ks", ksText, equalTo(String.valueOf(SoilParameters.tks[iSoil])));
            Assert.assertThat("Porosity", porosityText, equalTo(String.valueOf(SoilParameters.tsa[iSoil])));
            Assert.assertThat("Field Capacity", fieldCapacityText, equalTo(String.valueOf(SoilParameters.tfc[iSoil])));
            Assert.assertThat("Wilt Point", wiltPointText, equalTo(String.valueOf(SoilParameters.twp[iSoil])));
            Assert.assertThat("Bulk Density", bulkDensityText, equalTo(String.valueOf(SoilParameters.tBulkDensity[iSoil])));
            Assert.assertThat( "Nitrification wfps Coeff 0", nitriCo0Text, equalTo(String.valueOf(SoilParameters.tNitrificationWfpsCoeff0[iSoil])));
            Assert.assertThat( "Nitrification wfps Coeff 1", nitriCo1Text, equalTo(String.valueOf(SoilParameters.tNitrificationWfpsCoeff1[iSoil])));
            Assert.assertThat( "Nitrification wfps Coeff 2", nitriCo2Text, equalTo(String.valueOf(SoilParameters.tNitrificationWfpsCoeff2[iSoil])));
            Assert.assertThat( "Nitrification wfps Coeff 3", nitriCo3Text, equalTo(String.valueOf(SoilParameters.tNitrificationWfpsCoeff3[iSoil])));
        }
    }

    /**
     * Emits the 'legacy' soil table to std-out.
     */
    @Test
    public void emitLegacyTable() {
        // Output only; nothing is asserted, so this passes unless printing throws.
        SoilParameters.printLegacyTable();
    }

}
