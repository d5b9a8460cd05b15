package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmautils.Pair;

import java.util.Properties;

import org.junit.Test;

/**
 * Checks the Psm4dLsr scalar functions against tabulated values, and runs nitrification and
 * denitrification against a stub GlobalState that holds fixed per-layer inputs.
 */
public class Psm4dTest {
    /**************************************************************************
     * Test static double Psm4dLsr.getMoistureScalar(double moisture)
     */
    @Test
    public void testGetMoistureScalar() {
        // At zero moisture the expected scalar is exactly 0.0. The curve peaks near 0.42 and falls
        // off on both sides.
        double[] moistureValue = {0.00, 0.07, 0.14, 0.21, 0.28, 0.35, 0.42, 0.49, 0.56, 0.63, 0.70, 0.77, 0.84, 0.91, 0.98};
        double[] expectedValue = {0.0, 0.4824, 0.6999, 0.8409, 0.9289, 0.9754, 0.9886, 0.9753, 0.9413, 0.8919, 0.8316, 0.7644, 0.6936, 0.6220, 0.5517};

        // The loop indexes both arrays by expectedValue.length, so a shorter moistureValue array
        // would throw rather than fail cleanly.
        assertThat("Expected x and y arrays are the same size", moistureValue.length, equalTo(expectedValue.length));

        for (int i = 0; i < expectedValue.length; i++) {
            double computedValue = Psm4dLsr.getMoistureScalar(moistureValue[i]);
            // Rounding to four decimals lets exact equalTo work against the four-decimal table.
            // For example, 0.48237 becomes 4823.7, rounds to 4824 and gives 0.4824.
            computedValue = Math.round(computedValue * 10000.0) / 10000.0;

            // Positional format indexes keep the arguments tied to their labels if the message is
            // reordered.
            String msg = String.format("[%1$d] moisture=%2$f computed=%3$f expected=%4$f", i, moistureValue[i], computedValue, expectedValue[i]);
            assertThat(msg, computedValue, equalTo(expectedValue[i]));
        }
    }

    /**************************************************************************
     * Test static double Psm4dLsr.getTemperatureScalar(temperature, qx, maxT, optT)
     */
    @Test
    public void testGetTemperatureScalar() {
        // The temperatures step by 4 from -8 to 48. The expected peak falls between 28 and 32,
        // near optT, and the value drops toward zero approaching maxT.
        double[] temperatureValue = {-8.00, -4.00, 0.00, 4.00, 8.00, 12.00, 16.00, 20.00, 24.00, 28.00, 32.00, 36.00, 40.00, 44.00, 48.00};
        double[] expectedValue = {0.0227, 0.0407, 0.0710, 0.1204, 0.1974, 0.3104, 0.4642, 0.6516, 0.8432, 0.9790, 0.9760, 0.7735, 0.4168, 0.1019, 0.0017};

        // The same length guard as in the moisture test.
        assertThat("Expected x and y arrays are the same size", temperatureValue.length, equalTo(expectedValue.length));

        // The expected table was produced with exactly these qx, maxT and optT values, so changing
        // any of them means regenerating every expected entry.
        double qx = 0.22658;
        double maxT = 50.0;
        double optT = 30.0;

        for (int i = 0; i < expectedValue.length; i++) {
            double computedValue = Psm4dLsr.getTemperatureScalar(temperatureValue[i], qx, maxT, optT);
            // Same four-decimal rounding as the moisture test. Expected values must stay at four
            // decimals or exact matching fails.
            computedValue = Math.round(computedValue * 10000.0) / 10000.0;

            String msg = String.format("[%1$d] temperature=%2$f computed=%3$f expected=%4$f", i, temperatureValue[i], computedValue, expectedValue[i]);
            assertThat(msg, computedValue, equalTo(expectedValue[i]));
        }
    }

    /**************************************************************************
     * Investigate floating point stability with produces when summing 4 float
     * values. However, even for valid calculations of this nature, the value
     * of D1+D2+D3+D4 may differ from D1+D4+D2=D3 in least significant place.
     *
     * NOTE: using strictfp may help in cases where extended internal math
     * might be employed.
     */
    @Test
    public strictfp void testFpFloatStability() {
        // The two 177.7 values dwarf the small ones, so the order of addition affects what
        // survives float rounding.
        float[] a = {177.7f, 0.0001f, 0.004f, 177.7f};
        float eq1 = a[0] + a[1] + a[2] + a[3];
        // These are the same four operands as eq1 in a different order. In float the rounding of
        // intermediate sums differs, and the test asserts the two results are not equal.
        float eq2 = a[0] + a[3] + a[1] + a[2];

        System.out.println("Type=float");
        for (int i = 0; i < a.length; i++) {
            System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
        }
        System.out.println(String.format(" eq1 %1$30.24f", eq1));
        System.out.println(String.format(" eq2 %1$30.24f", eq2));
        System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));

        // Conclusion: floating point addition may produce stability problems
        assertThat("float diff", eq1, not(equalTo(eq2)));
    }

    /**************************************************************************
     * Investigate floating point stability with produces when summing 4 float
     * values CAST AS DOUBLES. However, even for valid calculations of this
     * nature, the value of D1+D2+D3+D4 may differ from D1+D4+D2=D3.
     *
     * ANALYSIS: strict equality comparison between doubles may not be
     * appropriate, but results from the relatively low precision input data
     * compensated for the the loss of stability exhibited in linear floating
     * point calcs
     */
    @Test
    public strictfp void testFpCastToDoubleStability() {
        float[] a = {177.7f, 0.0001f, 0.004f, 177.7f};
        // The cast applies only to a[0], but left-to-right evaluation makes every later float
        // operand widen to double, so all three additions run in double precision.
        double eq1 = (double) a[0] + a[1] + a[2] + a[3];
        double eq2 = (double) a[0] + a[3] + a[1] + a[2];

        System.out.println("Type=float-cast-to-double");
        for (int i = 0; i < a.length; i++) {
            System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
        }
        System.out.println(String.format(" eq1 %1$30.24f", eq1));
        System.out.println(String.format(" eq2 %1$30.24f", eq2));
        System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));

        // Exact equality holds for these particular inputs. Other values could differ in the last
        // place, as the header notes.
        assertThat("cast double diff ", eq1, equalTo(eq2));
    }

    /**************************************************************************
     * Same summation check as above, with double input values.
     */
    @Test
    public strictfp void testDoubleStability() {
        double[] a = {177.7, 0.0001, 0.004, 177.7};
        double eq1 = a[0] + a[1] + a[2] + a[3];
        double eq2 = a[0] + a[3] + a[1] + a[2];

        System.out.println("Type=double");
        for (int i = 0; i < a.length; i++) {
            System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
        }
        System.out.println(String.format(" eq1 %1$30.24f", eq1));
        System.out.println(String.format(" eq2 %1$30.24f", eq2));
        System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));

        // Exact equality is asserted for these specific double inputs only.
        assertThat("double diff", eq1, equalTo(eq2));
    }

    /**************************************************************************
     * Compute Nitrification for fixed inputs and print the results.
     */
    @Test
    public void testGetNitrificationAmountDelGrossoXls2013() {
        // Soil configuration could come from disparate locations, so emulate
        // the process by configuring the soil data in a Properties instance
        Properties soilStub = new Properties();

        soilStub.setProperty("bulkDensity", "1.52");
        soilStub.setProperty("fieldCapacity", "0.207");
        soilStub.setProperty("ksLateralExponentialDecayFactor", "0.002");
        soilStub.setProperty("ksVerticalExponentialDecayFactor", "0.0015");
        soilStub.setProperty("nitrificationK1", "0.2");
        soilStub.setProperty("nitrificationKmax", "0.1");
        soilStub.setProperty("nitrificationToN2o", "0.02");
        soilStub.setProperty("nitrificationWfpsCoeff0", "0.5");
        soilStub.setProperty("nitrificationWfpsCoeff1", "0.0");
        soilStub.setProperty("nitrificationWfpsCoeff2", "1.5");
        soilStub.setProperty("nitrificationWfpsCoeff3", "4.5");
        soilStub.setProperty("pH", "5.0");
        soilStub.setProperty("porosityFraction", "0.453");
        soilStub.setProperty("setDenitrificationSoilCondition", "INTACT");
        // Four equal weights summing to 1.0, one per layer.
        soilStub.setProperty("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
        soilStub.setProperty("soilColumnDepth", "1500.0");
        soilStub.setProperty("surfaceKs", "500");
        soilStub.setProperty("uniqueId", "501");
        soilStub.setProperty("uniqueName", "SoilForest_501");
        soilStub.setProperty("wiltPoint", "0.095");
        soilStub.setProperty("setSoilLayerKsLateralValues", "");
        soilStub.setProperty("setSoilLayerKsVerticalValues", "");
        soilStub.setProperty("setSoilLayerThicknesses", "");
        soilStub.setProperty("nh4LossFraction", "0.23");
        soilStub.setProperty("no3LossFraction", "0.88");
        soilStub.setProperty("donLossFraction", "0.23");
        soilStub.setProperty("docLossFraction", "0.02");
        soilStub.setProperty("humusCtoN", "24.0");
        soilStub.setProperty("humusNmaxDecay", "0.00032");
        soilStub.setProperty("initialHumusCarbon", "17136.0");

        // The stub's getters ignore iCell. The value only shows up in printed output.
        int iCell = 2_615;
        // With zero humus N and zero NH4 in every layer, the printed amounts show behaviour at
        // empty input.
        double[] fromHumusN = {0.0, 0.0, 0.0, 0.0};
        double[] fromNh4 = {0.0, 0.0, 0.0, 0.0};
        // Only layer 0 has nonzero moisture. The stub copies exactly four entries.
        float[] wfps = {0.20f, 0.00f, 0.00f, 0.00f};
        float airT = 25.0f;
        // As with moisture, only layer 0 has a nonzero ground temperature.
        float[] groundT = {25.0f, 0.00f, 0.00f, 0.00f};

        StubGlobalState gS = new StubGlobalState();
        gS.initializeSoilParameters(soilStub);
        gS.initializeWfpsValues(wfps);
        gS.initializeAirGroundTemperatures(airT, groundT);

        // The four iterations match the four-element arrays in the stub. A larger bound would
        // throw.
        for (int iLayer = 0; iLayer < 4; iLayer++) {
            System.out.println("Nitrification input for iCell=" + iCell + " iLayer=" + iLayer + " HumusN=" + fromHumusN[iLayer]);
            System.out.println("Nitrification input for iCell=" + iCell + " iLayer=" + iLayer + " Nh4=" + fromNh4[iLayer]);

            double nitrificationAmount = Psm4dLsr.getNitrificationAmountDelGrossoXls2013(iCell, iLayer, fromHumusN[iLayer], fromNh4[iLayer], gS);
            System.out.println("Nitrification result for iCell=" + iCell + " iLayer=" + iLayer + " nitrificationAmount=" + nitrificationAmount);
        }

        // NOTE: almost no assert behavior here as just console output at the
        // moment for an eyeball comparison.
        assertTrue("Completed Nitrification Test", true);
    }

    /**************************************************************************
     * Compute Denitrification for fixed inputs and print the results.
     */
    @Test
    public void testGetDenitrificationAmountDelGrossoXls2013() {
        // Soil configuration could come from disparate locations, so emulate
        // the process by configuring the soil data in a Properties instance
        Properties soilCorn = new Properties();
        soilCorn.setProperty("bulkDensity", "1.17");
        soilCorn.setProperty("fieldCapacity", "0.207");
        soilCorn.setProperty("ksLateralExponentialDecayFactor", "0.002");
        soilCorn.setProperty("ksVerticalExponentialDecayFactor", "0.0015");
        soilCorn.setProperty("nitrificationK1", "0.2");
        soilCorn.setProperty("nitrificationKmax", "0.1");
        soilCorn.setProperty("nitrificationToN2o", "0.02");
        soilCorn.setProperty("nitrificationWfpsCoeff0", "0.5");
        soilCorn.setProperty("nitrificationWfpsCoeff1", "0.0");
        soilCorn.setProperty("nitrificationWfpsCoeff2", "1.5");
        soilCorn.setProperty("nitrificationWfpsCoeff3", "4.5");
        soilCorn.setProperty("pH", "5.6");
        soilCorn.setProperty("porosityFraction", "0.453");
        soilCorn.setProperty("setDenitrificationSoilCondition", "INTACT");
        soilCorn.setProperty("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
        soilCorn.setProperty("soilColumnDepth", "800.0");
        soilCorn.setProperty("surfaceKs", "500");
        soilCorn.setProperty("uniqueId", "502");
        soilCorn.setProperty("uniqueName", "SoilCorn_502");
        soilCorn.setProperty("wiltPoint", "0.095");
        soilCorn.setProperty("setSoilLayerKsLateralValues", "");
        soilCorn.setProperty("setSoilLayerKsVerticalValues", "");
        soilCorn.setProperty("setSoilLayerThicknesses", "");
        soilCorn.setProperty("nh4LossFraction", "0.23");
        soilCorn.setProperty("no3LossFraction", "0.88");
        soilCorn.setProperty("donLossFraction", "0.23");
        soilCorn.setProperty("docLossFraction", "0.02");
        soilCorn.setProperty("humusCtoN", "24.0");
        soilCorn.setProperty("humusNmaxDecay", "0.00032");
        soilCorn.setProperty("initialHumusCarbon", "17136.0");

        int iCell = 2_615;
        // Only layer 0 carries nonzero inputs.
        double[] fromCo2SoilRespiration = {11.5, 0.00, 0.00, 0.00};
        double[] fromNo3 = {80.84, 0.00, 0.00, 0.00};
        float[] sz = {0.4915f, 0.00f, 0.00f, 0.00f};

        StubGlobalState gS = new StubGlobalState();
        gS.initializeSoilParameters(soilCorn);
        gS.initializeWfpsValues(sz);

        // The iLayer <= 0 bound limits the run to layer 0, the only layer with nonzero CO2, NO3
        // and moisture inputs below.
        for (int iLayer = 0; iLayer < 4 && iLayer <= 0; iLayer++) {
            System.out.println("Denitrification input for iCell=" + iCell + " iLayer=" + iLayer + " CO2=" + fromCo2SoilRespiration[iLayer]);
            System.out.println("Denitrification input for iCell=" + iCell + " iLayer=" + iLayer + " NO3=" + fromNo3[iLayer]);

            Pair<Double, Double> denitVals = Psm4dLsr.getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, fromCo2SoilRespiration[iLayer], fromNo3[iLayer], gS);
            double denitN2 = denitVals.getLeft().doubleValue();
            double denitN2O = denitVals.getRight().doubleValue();

            System.out.println("Denitrification result for iCell=" + iCell + " iLayer=" + iLayer + " N2=" + denitN2);
            System.out.println("Denitrification result for iCell=" + iCell + " iLayer=" + iLayer + " N2O=" + denitN2O);
        }

        // NOTE: almost no assert behavior here as just console output at the
        // moment for an eyeball comparison.
        assertTrue("Completed Denitrification Test", true);
    }

    /**
     * NOTE: this version of testGetDenitrificationAmountDelGrossoXls2013 builds
     * from the prior version, but focuses on assert checks for valid output
     * values so font need to go deep into analyzing the local leaf calc, but
     * just verify the public APIs behave correctly.
     *
     * NOTE: stubbing GlobalState for tests like this to verify really focused
     * behaviors on a discrete method can be difficult. Thus push logic that's
     * testable into functional decomposition leaves *before* considering
     * possible dedicated testing functionality for the gobal state.
     */
    @Test
    public void testGetDenitrificationAmountDelGrossoXls2013_ZeroInputHandling() {
            // Soil configuration could come from disparate locations, so emulate
            // the process by configuring the soil data in a Properties instance
            Properties soilCorn = new Properties();
            soilCorn.setProperty("bulkDensity", "1.17");
            soilCorn.setProperty("fieldCapacity", "0.207");
            soilCorn.setProperty("ksLateralExponentialDecayFactor", "0.002");
            soilCorn.setProperty("ksVerticalExponentialDecayFactor", "0.0015");
            soilCorn.setProperty("nitrificationK1", "0.2");
            soilCorn.setProperty("nitrificationKmax", "0.1");
            soilCorn.setProperty("nitrificationToN2o", "0.02");
            soilCorn.setProperty("nitrificationWfpsCoeff0", "0.5");
            soilCorn.setProperty("nitrificationWfpsCoeff1", "0.0");
            soilCorn.setProperty("nitrificationWfpsCoeff2", "1.5");
            soilCorn.setProperty("nitrificationWfpsCoeff3", "4.5");
            soilCorn.setProperty("pH", "5.6");
            soilCorn.setProperty("porosityFraction", "0.453");
            soilCorn.setProperty("setDenitrificationSoilCondition", "INTACT");
            soilCorn.setProperty("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
            soilCorn.setProperty("soilColumnDepth", "800.0");
            soilCorn.setProperty("surfaceKs", "500");
            soilCorn.setProperty("uniqueId", "502");
            soilCorn.setProperty("uniqueName", "SoilCorn_502");
            soilCorn.setProperty("wiltPoint", "0.095");
            soilCorn.setProperty("setSoilLayerKsLateralValues", "");
            soilCorn.setProperty("setSoilLayerKsVerticalValues", "");
            // The four thicknesses sum to 800, matching soilColumnDepth above.
            soilCorn.setProperty("setSoilLayerThicknesses", "200, 200, 200, 200");
            soilCorn.setProperty("nh4LossFraction", "0.23");
            soilCorn.setProperty("no3LossFraction", "0.88");
            soilCorn.setProperty("donLossFraction", "0.23");
            soilCorn.setProperty("docLossFraction", "0.02");
            soilCorn.setProperty("humusCtoN", "24.0");
            soilCorn.setProperty("humusNmaxDecay", "0.00032");
            soilCorn.setProperty("initialHumusCarbon", "17136.0");

            int iCell = 2_615;
            // Each layer gets a different moisture, so a layer-indexing error shows up as a
            // failure on a specific iLayer.
            float[] sz = {0.50f, 0.25f, 0.125f, 0.00625f};

            StubGlobalState gS = new StubGlobalState();
            gS.initializeSoilParameters(soilCorn);
            gS.initializeWfpsValues(sz);

            // Slowly increment layers to reveal any discrete layer issues
            for (int iLayer = 0; iLayer < 4; iLayer++) {
                // Each call zeroes one input (here CO2 is 0 and NO3 is 1). Both outputs must then
                // be exactly 0.0, with no tolerance.
                Pair<Double, Double> denitVals = Psm4dLsr.getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, 0.0, 1.0, gS);

                double actualN2 = denitVals.getLeft().doubleValue();
                double actualN20 = denitVals.getRight().doubleValue();
                assertThat("When Co2 == 0 expect N2 == 0", actualN2, equalTo(0.0));
                assertThat("When Co2 == 0 expect N2O == 0", actualN20, equalTo(0.0));

                // This is the mirror case: CO2 is 1 and NO3 is 0.
                denitVals = Psm4dLsr.getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, 1.0, 0.0, gS);

                actualN2 = denitVals.getLeft().doubleValue();
                actualN20 = denitVals.getRight().doubleValue();
                assertThat("When No3 == 0 expect N2 == 0", actualN2, equalTo(0.0));
                assertThat("When NO3 == 0 expect N2O == 0", actualN20, equalTo(0.0));

                // Check NO3 and CO2 zero values
                denitVals = Psm4dLsr.getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, 0.0, 0.0, gS);

                actualN2 = denitVals.getLeft().doubleValue();
                actualN20 = denitVals.getRight().doubleValue();
                assertThat("When Co2 and No3 == 0 expect N2 == 0", actualN2, equalTo(0.0));
                assertThat("When Co2 and NO3 == 0 expect N2O == 0", actualN20, equalTo(0.0));
            }
    }

    /**
     * GlobalState stub serving fixed soil, moisture and temperature values.
     */
    private class StubGlobalState extends GlobalState {
        /**
         * One SoilParameters instance is shared by every cell.
         */
        private SoilParameters soil = new SoilParameters();
        /**
         * All per-layer getters index these four-element arrays directly, so any iLayer outside
         * 0..3 throws.
         */
        private float[] wfps = new float[4];
        private float airT;
        private float[] groundT = new float[4];

        public StubGlobalState() {
            super();
            // Fixed value for the inherited field. It is assigned after super(), so it replaces
            // whatever the base constructor set.
            warmestMaxAverageMonthlyTemperature = 21.0f;
        }

        public void initializeSoilParameters(Properties soilProperties) {
            // Fail the test here if the Properties cannot be parsed, rather than computing with
            // partly initialized parameters.
            boolean initOK = soil.initialize(soilProperties);

            // Ensure Soil parameters created ok from contrived input
            assertThat(initOK, equalTo(true));

            // Emulate how full fledged application code set up soil parameters
            // for a run
            soil.initializeForRun(this);
        }

        /**
         * Copies exactly four values, so wfpsData needs at least four entries or an
         * ArrayIndexOutOfBoundsException is thrown, and extra entries are ignored. Copying also
         * means later changes to the caller's array have no effect.
         */
        public void initializeWfpsValues(float[] wfpsData) {
            for (int i = 0; i < wfps.length; i++) {
                wfps[i] = wfpsData[i];
            }
        }

        /**
         * Same four-element copy rule as initializeWfpsValues. If this is never called, as in the
         * denitrification tests, airT is 0 and every groundT entry is 0.
         */
        public void initializeAirGroundTemperatures(float airT, float[] groundT) {
            this.airT = airT;

            for (int i = 0; i < this.groundT.length; i++) {
                this.groundT[i] = groundT[i];
            }
        }

        @Override
        public SoilParameters getSoilAt(int iCell) {
            // iCell is ignored, so every cell reports the same soil.
            return soil;
        }

        @Override
        public float getVolumetricSoilMoistureAt(int iCell, int iLayer) {
            // The stored fraction is returned unchanged as volumetric moisture.
            return wfps[iLayer];
        }

        @Override
        public float getVolumetricSoilMoisturePercentAt(int iCell, int iLayer) {
            // The same stored fraction expressed as a percent, for example 0.20 gives 20.0.
            return wfps[iLayer] * 100.0f;
        }

        @Override
        public float getAirTemperature(int iCell) {
            // iCell is ignored, so every cell gets the same air temperature.
            return airT;
        }

        @Override
        public float getGroundTemperatureAt(int iCell, int iLayer) {
            // iCell is ignored, and only iLayer selects the value.
            return groundT[iLayer];
        }

        @Override
        public boolean collectCalibrationData() {
            // Returning true means any code guarded by this flag also runs under test.
            return true;
        }

        @Override
        public void setValueAt(String keyText, int iCell, int iLayer, double dVal) {
            // Values are printed and not stored, so nothing written here can be read back later.
            System.out.println("StubGlobalState.setValueAt(...) Called for pool=\""
                + keyText + "\""
                + " iCell=" + iCell
                + " iLayer=" + iLayer
                + " dVal=" + dVal
                );
        }
    }
}
