/*
 * Moves dissolved chemical amounts between the four soil layers of a grid cell by vertical flow,
 * reading per-cell down and up flow fractions (vdf, vuf) from the shared GlobalState. verticalFlow
 * is the entry point for one cell and one chemical. It hands the layer arrays to one of two
 * solvers, then optionally checks that the array total is unchanged, and finally clears negative
 * zeros. verticalFlowOld solves an implicit four-layer system with clamping, while verticalFlowNew
 * applies explicit downward then upward transfers. c_vertical runs the implicit scheme for NH4,
 * DOC, DON and NO3 over every cell in the sid list and writes the results back into GlobalState.
 */
package gov.zenleza.velmasimulator;

import java.util.Arrays;

/**
 * Holds only static methods and constants; no instance state is kept between calls.
 */
public class VerticalChemicalTransport {

    // turn on the use of the legacy vertical flow code
    private static final boolean USE_LEGACY_VERTICAL_FLOW = false;

    /**
     * Absolute tolerance for the balance check in verticalFlow: with sums of 10.0 before and
     * 10.00000002 after, the difference of 2e-8 exceeds it and counts as a failure.
     */
    public static final double MASS_BALANCE_EPSILON = 1e-8;

    /**
     * Moves a chemical between the soil layers of a cell by vertical (down and up) flow.
     *
     * @param iCell     cell index
     * @param qf        loss fraction applied to the vertical flow fractions
     * @param valueAtT1 layer values before transport (index 1..4 for layers 1..4)
     * @param valueAtT2 result reference
     * @param simEngine simulator engine providing the global state
     */
    public static void verticalFlow(int iCell, double qf, double[] valueAtT1, double[] valueAtT2,
                                    VelmaSimulatorEngine simEngine) {

        // Both solvers read valueAtT1 and fill valueAtT2, so each array needs at least five slots,
        // with layers at indices 1 to 4. verticalFlowOld writes only indices 1 to 4 and leaves
        // valueAtT2[0] as passed in, while verticalFlowNew copies every index first.
        if (USE_LEGACY_VERTICAL_FLOW) {
            verticalFlowOld(iCell, qf, valueAtT1, valueAtT2, simEngine);
        } else {
            verticalFlowNew(iCell, qf, valueAtT1, valueAtT2, simEngine);
        }
        GlobalState globalState = simEngine.getGlobalState();
        if (globalState.isTransportBalanceCheckEnabled()) {
            // The sums run over the whole arrays, index 0 included, so the check compares the
            // total across all layers rather than layer by layer; a pure redistribution between
            // layers passes.
            double sumT1 = Arrays.stream(valueAtT1).sum();
            double sumT2 = Arrays.stream(valueAtT2).sum();
            double sumDiff = Math.abs(sumT1 - sumT2);
            if (sumDiff > VerticalChemicalTransport.MASS_BALANCE_EPSILON) {
                globalState.incrementTransportBalanceCheckFailedCount();
                // Without halting, a failure is only counted and the result is kept. With halting,
                // a comma-separated record of loop, step, year, day of year, cell, both sums,
                // their difference and the tolerance is logged at FINEST and then thrown as a
                // RuntimeException.
                if (globalState.haltOnTransportBalanceCheckFail()) {
                    StringBuilder sb = new StringBuilder("verticalFlow_BALANCE_FAIL");
                    sb.append(new StringBuilder(",").append(simEngine.getGlobalState().getClock().getLoop())
                            .toString());
                    sb.append(new StringBuilder(",").append(simEngine.getGlobalState().getClock().getStep())
                            .toString());
                    sb.append(new StringBuilder(",").append(simEngine.getGlobalState().getClock().getYear())
                            .toString());
                    sb.append(new StringBuilder(",").append(simEngine.getGlobalState().getClock().getDayOfYear())
                            .toString());
                    sb.append(new StringBuilder(",").append(iCell).toString());
                    sb.append(new StringBuilder(",").append(sumT1).toString());
                    sb.append(new StringBuilder(",").append(sumT2).toString());
                    sb.append(new StringBuilder(",").append(sumDiff).toString());
                    sb.append("," + VerticalChemicalTransport.MASS_BALANCE_EPSILON);
                    GlobalState.anonLogger.finest(sb.toString());
                    throw new RuntimeException(sb.toString());
                }
            }
        }

        // normalize negative zeros to positive zeros
        for (int iLayer = 0; iLayer < valueAtT2.length; iLayer++) {
            // In Java, -0.0 == 0 is true and Math.abs(-0.0) yields 0.0, so only negative zeros
            // change here; positive zeros and nonzero values stay as they are.
            if (valueAtT2[iLayer] == 0) {
                valueAtT2[iLayer] = Math.abs(valueAtT2[iLayer]);
            }
        }
    }

    /**
     * Implicit solver: layer 1 is written as a linear function of layer 2 (a1, a2), layer 4 as a
     * linear function of layer 3 (a3, a4), and layer 3 as a function of layer 2 (b1, a5, a6).
     * Layer 2 is then solved directly as b3 / a0. The unknowns are filled in the order 2, 3, 4, 1,
     * because each later layer is computed from one already found.
     */
    private static void verticalFlowOld(int iCell, double qf, double[] valueAtT1, double[] valueAtT2,
                                        VelmaSimulatorEngine simEngine) {
        // 5 elements for 4 layers, unused index 0
        double[] dnf = new double[5];
        double[] upf = new double[5];
        double a0, a1, a2, a3, a4, a5, b1, b2, b3, a6;
        GlobalState globalState = simEngine.getGlobalState();
        // z1 to z4 are the four layer thicknesses; pairwise sums such as z1 + z2 are used as
        // divisors below, so two zero-thickness neighbours give infinities or NaN.
        SoilParameters soil = globalState.getSoilAt(iCell);
        double z1 = soil.getLayerThickness(0);
        double z2 = soil.getLayerThickness(1);
        double z3 = soil.getLayerThickness(2);
        double z4 = soil.getLayerThickness(3);

        // The flow fractions are indexed 0 to 3 in GlobalState and are shifted to 1 to 4 here,
        // each scaled by qf. With qf 0 every fraction is zero and the solve returns the starting
        // values: a1 = 0, a2 = valueAtT1[1], a0 = -1, b3 = -valueAtT1[2], so layer 2 stays
        // valueAtT1[2].
        for (int iLayer = 1; iLayer < 5; iLayer++) {
            dnf[iLayer] = qf * globalState.vdf[iCell][iLayer - 1];
            upf[iLayer] = qf * globalState.vuf[iCell][iLayer - 1];
        }

        /* LAYER 1 PARAMETERS */

        a1 = upf[2] / (z1 + z2 + dnf[1]);
        a2 = (valueAtT1[1] * (z1 + z2 - dnf[1]) + valueAtT1[2] * upf[2]) / (z1 + z2 + dnf[1]);

        /* LAYER 4 PARAMETERS */

        a3 = dnf[3] / (z3 + z4 + upf[4]);
        a4 = (valueAtT1[4] * (z3 + z4 - upf[4]) + valueAtT1[3] * dnf[3]) / (z3 + z4 + upf[4]);

        b1 = 1 + upf[2] / (z1 + z2) - a1 * (dnf[1] / (z1 + z2));
        a5 = 1 + dnf[3] / (z3 + z4) - a3 * (upf[4] / (z3 + z4));
        a6 = valueAtT1[1] * (dnf[1] / (z1 + z2)) + valueAtT1[2] * (1 - upf[2] / (z1 + z2))
                + valueAtT1[3] * (1 - dnf[3] / (z3 + z4)) + valueAtT1[4] * (upf[4] / (z3 + z4))
                + a2 * (dnf[1] / (z1 + z2)) + a4 * (upf[4] / (z3 + z4));
        b2 = 1 + dnf[3] / (z3 + z4) + upf[3] / (z2 + z3) - a3 * (upf[4] / (z3 + z4));

        a0 = -b1 * b2 / a5 - dnf[2] / (z2 + z3);
        b3 = valueAtT1[2] * (dnf[2] / (z2 + z3)) + valueAtT1[3] * (1 - dnf[3] / (z3 + z4) - upf[3] / (z2 + z3))
                + valueAtT1[4] * (upf[4] / (z3 + z4)) + a4 * (upf[4] / (z3 + z4)) - a6 * b2 / a5;

        // An a0 of exactly zero would make the division undefined, so layer 2 falls back to its
        // starting value; any negative result is then clamped to 0.
        if (a0 == 0.0) {
            valueAtT2[2] = valueAtT1[2];
        } else {
            valueAtT2[2] = b3 / a0;
        }

        if (valueAtT2[2] < 0.0) {
            valueAtT2[2] = 0.0;
        }

        // Uses the already clamped layer 2 value, so a clamp there carries into layers 3, 4 and 1.
        valueAtT2[3] = -1 * b1 / a5 * valueAtT2[2] + a6 / a5;
        if (valueAtT2[3] < 0.0) {
            valueAtT2[3] = 0.0;
        }

        // Restores the old value if the new one is more than ten orders of magnitude larger. When
        // the old value is 0 and the new one is positive, the ratio is Infinity and the old 0 is
        // restored, while 0 / 0 gives NaN, which compares false and keeps the new 0.
        if (valueAtT2[3] / valueAtT1[3] > Math.pow(10, 10)) {
            valueAtT2[3] = valueAtT1[3];
        }

        // Layer 4 needs the final layer 3 value, which is why it is computed after the layer 3
        // clamps.
        valueAtT2[4] = a3 * valueAtT2[3] + a4;
        if (valueAtT2[4] < 0.0) {
            valueAtT2[4] = 0.0;
        }
        if (valueAtT2[4] / valueAtT1[4] > Math.pow(10, 10)) {
            valueAtT2[4] = valueAtT1[4];
        }

        /* LAYER 1 CONCENTRATION */

        valueAtT2[1] = a1 * valueAtT2[2] + a2;
        // Layer 1 comes last because a1 and a2 express it through layer 2; the same clamp to 0 and
        // ten-orders-of-magnitude guard apply.
        if (valueAtT2[1] < 0.0) {
            valueAtT2[1] = 0.0;
        }

        if (valueAtT2[1] / valueAtT1[1] > Math.pow(10, 10)) {
            valueAtT2[1] = valueAtT1[1];
        }
    }

    /**
     * Explicit solver: copies the starting values, then makes a downward pass from layer 1 to 3,
     * moving a share of each layer into the one below. It then makes an upward pass from layer 4
     * to 2, moving a share into the one above. Each transfer subtracts exactly what it adds, so
     * the array total is unchanged up to rounding.
     */
    private static void verticalFlowNew(int iCell, double qf, double[] valueAtT1, double[] valueAtT2,
                                        VelmaSimulatorEngine simEngine) {
        // 5 elements for 4 layers, unused index 0
        GlobalState globalState = simEngine.getGlobalState();
        for (int iLayer = 0; iLayer < valueAtT2.length; iLayer++) {
            valueAtT2[iLayer] = valueAtT1[iLayer];
        }

        // downward transfer from each layer into the layer below
        for (int iLayer = 1; iLayer < 4; iLayer++) {
            // The share is qf times the down fraction divided by the getSzAt value, times the
            // layer's current amount, which already includes what the layer above just passed
            // down. Example: qf 1, vdf 0.1, getSzAt 0.5 and amount 10 give 1 * 0.1 / 0.5 * 10 = 2,
            // leaving 8 and adding 2 below.
            double downValue = qf * globalState.vdf[iCell][iLayer - 1] / globalState.getSzAt(iCell, iLayer - 1)
                    * valueAtT2[iLayer];
            // never move more than the layer holds
            downValue = Math.min(downValue, valueAtT2[iLayer]);
            // Subtract and add use the same capped amount, which keeps the layer from going below
            // zero when its amount and share are non-negative.
            valueAtT2[iLayer] -= downValue;
            valueAtT2[iLayer + 1] += downValue;
        }

        // upward transfer from each layer into the layer above
        for (int iLayer = 4; iLayer > 1; iLayer--) {
            // Runs after the whole downward pass and from the bottom up, so layer 4 may send back
            // part of what it received from layer 3, and layer 1 only receives. The fraction for
            // layer n is read at index n - 1 of vuf.
            double upValue = qf * globalState.vuf[iCell][iLayer - 1] / globalState.getSzAt(iCell, iLayer - 1)
                    * valueAtT2[iLayer];
            // never move more than the layer holds
            upValue = Math.min(upValue, valueAtT2[iLayer]);
            valueAtT2[iLayer - 1] += upValue;
            valueAtT2[iLayer] -= upValue;
        }
    }

    /**
     * C_vertical - vertical transport of NH4, DOC, DON and NO3 for all cells
     *
     * @param globalState global simulation state to read from and update
     */
    @Deprecated
    public static void c_vertical(GlobalState globalState) {
        // Applies the implicit scheme of verticalFlowOld inline, four times per cell, with each
        // chemical's own loss fraction in place of qf. Results go straight into GlobalState rather
        // than into a caller's array, and no balance check or negative-zero step is applied.
        int colCount = globalState.getColCount();
        /* VARIABLE DECLARATIONS */

        double a0;
        double a1, a2, a3, a4, a5, b1, b2, b3, a6;

        // 5 elements for 4 layers, unused index 0
        double[] dnf = new double[5];
        double[] upf = new double[5];
        double[] nh4T1 = new double[5];
        double[] nh4T2 = new double[5];
        double[] docT1 = new double[5];
        double[] docT2 = new double[5];
        double[] donT1 = new double[5];
        double[] donT2 = new double[5];
        double[] no3T1 = new double[5];
        double[] no3T2 = new double[5];

        // Each sid entry is split into a row yo and column xo and recombined into iCell, which
        // must equal the sid value or the method logs at SEVERE and throws.
        for (int i = 0; i < globalState.getSidCount(); i++) {
            int yo = globalState.getSidAt(i) / colCount;
            int xo = globalState.getSidAt(i) - yo * colCount;
            int iCell = yo * colCount + xo;
            if (iCell != globalState.getSidAt(i)) {
                StringBuilder sb = new StringBuilder();
                sb.append(new StringBuilder("gS.sid[").append(i).append("]=").append(globalState.getSidAt(i))
                        .toString());
                sb.append(new StringBuilder(" xo=").append(xo).toString());
                sb.append(new StringBuilder(" yo=").append(yo).toString());
                sb.append(new StringBuilder(" iCell=").append(iCell).toString());
                GlobalState.anonLogger.severe(sb.toString());
                throw new RuntimeException(sb.toString());
            }

            // Thicknesses are read once per cell and shared by all four chemical blocks.
            SoilParameters soil = globalState.getSoilAt(iCell);
            double z1 = soil.getLayerThickness(0);
            double z2 = soil.getLayerThickness(1);
            double z3 = soil.getLayerThickness(2);
            double z4 = soil.getLayerThickness(3);

            /* Downward (DNF) and upward (UPF) transport fractions for NH4 */
            for (int iLayer = 1; iLayer < 5; iLayer++) {
                // dnf and upf are reused buffers: they hold the NH4 fractions first and are
                // overwritten before each later chemical, so each block must finish before the
                // next loop refills them.
                dnf[iLayer] = (soil.getNh4LossFraction()) * globalState.vdf[iCell][iLayer - 1];
                upf[iLayer] = (soil.getNh4LossFraction()) * globalState.vuf[iCell][iLayer - 1];

                /* Layer arrays here run from 1 to 4,
                 * global state layers from 0 to 3 */
                docT1[iLayer] = globalState.getDocAt(iCell, iLayer - 1);
                // All four starting profiles are captured before any result is written, so each
                // chemical is solved from this cell's values at the start of the call.
                nh4T1[iLayer] = globalState.getNh4At(iCell, iLayer - 1);
                donT1[iLayer] = globalState.getDonAt(iCell, iLayer - 1);
                no3T1[iLayer] = globalState.getNo3At(iCell, iLayer - 1);
            }

            /* LAYER 1 PARAMETERS */

            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (nh4T1[1] * (z1 + z2 - dnf[1]) + nh4T1[2] * upf[2]) / (z1 + z2 + dnf[1]);

            /* LAYER 4 PARAMETERS */

            a3 = dnf[3] / (z3 + z4 + upf[4]);
            // Gives the same value as the other chemicals' a4 formula, written with the product
            // expanded.
            a4 = (nh4T1[4] * (z3 + z4) - nh4T1[4] * upf[4] + nh4T1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            b1 = 1 + upf[2] / (z1 + z2) - a1 * (dnf[1] / (z1 + z2));
            a5 = 1 + dnf[3] / (z3 + z4) - a3 * (upf[4] / (z3 + z4));
            a6 = nh4T1[1] * (dnf[1] / (z1 + z2)) + nh4T1[2] * (1 - upf[2] / (z1 + z2))
                    + nh4T1[3] * (1 - dnf[3] / (z3 + z4)) + nh4T1[4] * (upf[4] / (z3 + z4))
                    + a2 * (dnf[1] / (z1 + z2)) + a4 * (upf[4] / (z3 + z4));
            b2 = 1 + dnf[3] / (z3 + z4) + upf[3] / (z2 + z3) - a3 * (upf[4] / (z3 + z4));

            // From here the NH4 block follows the solve order of verticalFlowOld: layer 2 from b3
            // / a0, then layers 3, 4 and finally 1, each clamped to 0 and guarded against jumps
            // above 1e10 times the old value.
            a0 = -b1 * b2 / a5 - dnf[2] / (z2 + z3);
            b3 = nh4T1[2] * (dnf[2] / (z2 + z3)) + nh4T1[3] * (1 - dnf[3] / (z3 + z4) - upf[3] / (z2 + z3))
                    + nh4T1[4] * (upf[4] / (z3 + z4)) + a4 * (upf[4] / (z3 + z4)) - a6 * b2 / a5;

            if (a0 == 0.0) {
                nh4T2[2] = nh4T1[2];
            } else {
                nh4T2[2] = b3 / a0;
            }

            if (nh4T2[2] < 0.0) {
                nh4T2[2] = 0.0;
            }

            nh4T2[3] = -1 * b1 / a5 * nh4T2[2] + a6 / a5;
            if (nh4T2[3] < 0.0) {
                nh4T2[3] = 0.0;
            }

            if (nh4T2[3] / nh4T1[3] > Math.pow(10, 10)) {
                nh4T2[3] = nh4T1[3];
            }

            nh4T2[4] = a3 * nh4T2[3] + a4;
            if (nh4T2[4] < 0.0) {
                nh4T2[4] = 0.0;
            }

            if (nh4T2[4] / nh4T1[4] > Math.pow(10, 10)) {
                nh4T2[4] = nh4T1[4];
            }

            /* LAYER 1 CONCENTRATION */

            nh4T2[1] = a1 * nh4T2[2] + a2;
            if (nh4T2[1] < 0.0) {
                nh4T2[1] = 0.0;
            }

            if (nh4T2[1] / nh4T1[1] > Math.pow(10, 10)) {
                nh4T2[1] = nh4T1[1];
            }

            /***********************************************/

            /* DOC */

            for (int j = 1; j < 5; j++) {
                // DOC reuses z1 to z4 and the vdf and vuf rows but scales them by the DOC loss
                // fraction; the a and b coefficients below are recomputed from scratch.
                dnf[j] = soil.getDocLossFraction() * globalState.vdf[iCell][j - 1];
                upf[j] = soil.getDocLossFraction() * globalState.vuf[iCell][j - 1];
            }

            /* LAYER 1 PARAMETERS */

            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (docT1[1] * (z1 + z2 - dnf[1]) + docT1[2] * upf[2]) / (z1 + z2 + dnf[1]);

            /* LAYER 4 PARAMETERS */

            a3 = dnf[3] / (z3 + z4 + upf[4]);
            a4 = (docT1[4] * (z3 + z4 - upf[4]) + docT1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            b1 = 1 + upf[2] / (z1 + z2) - a1 * (dnf[1] / (z1 + z2));
            a5 = 1 + dnf[3] / (z3 + z4) - a3 * (upf[4] / (z3 + z4));
            a6 = docT1[1] * (dnf[1] / (z1 + z2)) + docT1[2] * (1 - upf[2] / (z1 + z2))
                    + docT1[3] * (1 - dnf[3] / (z3 + z4)) + docT1[4] * (upf[4] / (z3 + z4))
                    + a2 * (dnf[1] / (z1 + z2)) + a4 * (upf[4] / (z3 + z4));
            b2 = 1 + dnf[3] / (z3 + z4) + upf[3] / (z2 + z3) - a3 * (upf[4] / (z3 + z4));

            a0 = -b1 * b2 / a5 - dnf[2] / (z2 + z3);
            b3 = docT1[2] * (dnf[2] / (z2 + z3)) + docT1[3] * (1 - dnf[3] / (z3 + z4) - upf[3] / (z2 + z3))
                    + docT1[4] * (upf[4] / (z3 + z4)) + a4 * (upf[4] / (z3 + z4)) - a6 * b2 / a5;

            if (a0 == 0.0) {
                docT2[2] = docT1[2];
            } else {
                docT2[2] = b3 / a0;
            }

            if (docT2[2] < 0.0) {
                docT2[2] = 0.0;
            }

            docT2[3] = -1 * b1 / a5 * docT2[2] + a6 / a5;
            if (docT2[3] < 0.0) {
                docT2[3] = 0.0;
            }

            if (docT2[3] / docT1[3] > Math.pow(10, 10)) {
                docT2[3] = docT1[3];
            }

            docT2[4] = a3 * docT2[3] + a4;
            if (docT2[4] < 0.0) {
                docT2[4] = 0.0;
            }

            if (docT2[4] / docT1[4] > Math.pow(10, 10)) {
                docT2[4] = docT1[4];
            }

            /* LAYER 1 CONCENTRATION */

            docT2[1] = a1 * docT2[2] + a2;
            if (docT2[1] < 0.0) {
                docT2[1] = 0.0;
            }

            if (docT2[1] / docT1[1] > Math.pow(10, 10)) {
                docT2[1] = docT1[1];
            }

            /********************************************************/

            /* DON */

            for (int j = 1; j < 5; j++) {
                // DON block, identical in structure, using the DON loss fraction.
                dnf[j] = soil.getDonLossFraction() * globalState.vdf[iCell][j - 1];
                upf[j] = soil.getDonLossFraction() * globalState.vuf[iCell][j - 1];
            }

            /* LAYER 1 PARAMETERS */

            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (donT1[1] * (z1 + z2 - dnf[1]) + donT1[2] * upf[2]) / (z1 + z2 + dnf[1]);

            /* LAYER 4 PARAMETERS */

            a3 = dnf[3] / (z3 + z4 + upf[4]);
            a4 = (donT1[4] * (z3 + z4 - upf[4]) + donT1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            b1 = 1 + upf[2] / (z1 + z2) - a1 * (dnf[1] / (z1 + z2));
            a5 = 1 + dnf[3] / (z3 + z4) - a3 * (upf[4] / (z3 + z4));
            a6 = donT1[1] * (dnf[1] / (z1 + z2)) + donT1[2] * (1 - upf[2] / (z1 + z2))
                    + donT1[3] * (1 - dnf[3] / (z3 + z4)) + donT1[4] * (upf[4] / (z3 + z4))
                    + a2 * (dnf[1] / (z1 + z2)) + a4 * (upf[4] / (z3 + z4));
            b2 = 1 + dnf[3] / (z3 + z4) + upf[3] / (z2 + z3) - a3 * (upf[4] / (z3 + z4));

            a0 = -b1 * b2 / a5 - dnf[2] / (z2 + z3);
            b3 = donT1[2] * (dnf[2] / (z2 + z3)) + donT1[3] * (1 - dnf[3] / (z3 + z4) - upf[3] / (z2 + z3))
                    + donT1[4] * (upf[4] / (z3 + z4)) + a4 * (upf[4] / (z3 + z4)) - a6 * b2 / a5;

            if (a0 == 0.0) {
                donT2[2] = donT1[2];
            } else {
                donT2[2] = b3 / a0;
            }

            if (donT2[2] < 0.0) {
                donT2[2] = 0.0;
            }

            donT2[3] = -1 * b1 / a5 * donT2[2] + a6 / a5;
            if (donT2[3] < 0.0) {
                donT2[3] = 0.0;
            }

            if (donT2[3] / donT1[3] > Math.pow(10, 10)) {
                donT2[3] = donT1[3];
            }

            donT2[4] = a3 * donT2[3] + a4;
            if (donT2[4] < 0.0) {
                donT2[4] = 0.0;
            }

            if (donT2[4] / donT1[4] > Math.pow(10, 10)) {
                donT2[4] = donT1[4];
            }

            /* LAYER 1 CONCENTRATION */

            donT2[1] = a1 * donT2[2] + a2;
            if (donT2[1] < 0.0) {
                donT2[1] = 0.0;
            }

            if (donT2[1] / donT1[1] > Math.pow(10, 10)) {
                donT2[1] = donT1[1];
            }

            /**
             * NO3
             */

            for (int j = 1; j < 5; j++) {
                // NO3 block, identical in structure, using the NO3 loss fraction.
                dnf[j] = soil.getNo3LossFraction() * globalState.vdf[iCell][j - 1];
                upf[j] = soil.getNo3LossFraction() * globalState.vuf[iCell][j - 1];
            }

            /* LAYER 1 PARAMETERS */

            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (no3T1[1] * (z1 + z2 - dnf[1]) + no3T1[2] * upf[2]) / (z1 + z2 + dnf[1]);

            /* LAYER 4 PARAMETERS */

            a3 = dnf[3] / (z3 + z4 + upf[4]);
            a4 = (no3T1[4] * (z3 + z4 - upf[4]) + no3T1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            b1 = 1 + upf[2] / (z1 + z2) - a1 * (dnf[1] / (z1 + z2));
            a5 = 1 + dnf[3] / (z3 + z4) - a3 * (upf[4] / (z3 + z4));
            a6 = no3T1[1] * (dnf[1] / (z1 + z2)) + no3T1[2] * (1 - upf[2] / (z1 + z2))
                    + no3T1[3] * (1 - dnf[3] / (z3 + z4)) + no3T1[4] * (upf[4] / (z3 + z4))
                    + a2 * (dnf[1] / (z1 + z2)) + a4 * (upf[4] / (z3 + z4));
            b2 = 1 + dnf[3] / (z3 + z4) + upf[3] / (z2 + z3) - a3 * (upf[4] / (z3 + z4));

            a0 = -b1 * b2 / a5 - dnf[2] / (z2 + z3);
            b3 = no3T1[2] * (dnf[2] / (z2 + z3)) + no3T1[3] * (1 - dnf[3] / (z3 + z4) - upf[3] / (z2 + z3))
                    + no3T1[4] * (upf[4] / (z3 + z4)) + a4 * (upf[4] / (z3 + z4)) - a6 * b2 / a5;

            if (a0 == 0.0) {
                no3T2[2] = no3T1[2];
            } else {
                no3T2[2] = b3 / a0;
            }

            if (no3T2[2] < 0.0) {
                no3T2[2] = 0.0;
            }

            no3T2[3] = -1 * b1 / a5 * no3T2[2] + a6 / a5;
            if (no3T2[3] < 0.0) {
                no3T2[3] = 0.0;
            }

            if (no3T2[3] / no3T1[3] > Math.pow(10, 10)) {
                no3T2[3] = no3T1[3];
            }

            no3T2[4] = a3 * no3T2[3] + a4;
            if (no3T2[4] < 0.0) {
                no3T2[4] = 0.0;
            }
            if (no3T2[4] / no3T1[4] > Math.pow(10, 10)) {
                no3T2[4] = no3T1[4];
            }

            /* LAYER 1 CONCENTRATION */

            no3T2[1] = (a1 * no3T2[2] + a2);
            if (no3T2[1] < 0.0) {
                no3T2[1] = 0.0;
            }

            if (no3T2[1] / no3T1[1] > Math.pow(10, 10)) {
                no3T2[1] = no3T1[1];
            }

            /* LEACH SOIL-N */
            /* Go ahead and update variables based on leaching */

            for (int iLayer = 0; iLayer < 4; iLayer++) {
                // Writes layers 1 to 4 of each result array back to GlobalState layers 0 to 3;
                // index 0 of the local arrays is never written or read.
                globalState.setNh4At(iCell, iLayer, nh4T2[iLayer + 1]);
                globalState.setDocAt(iCell, iLayer, docT2[iLayer + 1]);
                globalState.setDonAt(iCell, iLayer, donT2[iLayer + 1]);
                globalState.setNo3At(iCell, iLayer, no3T2[iLayer + 1]);
            }
        }
    }


}
