/*
 * Builds one grazing disturbance per simulated day from every cell that is both due for grazing
 * and carrying enough above-ground carbon. apply returns early unless the inherited step-phase
 * test passes, then walks the cells in the global state's sid order. Cells that pass the inherited
 * schedule test and isEligibleThreshold are collected. If any cells qualify, they are packed with
 * the eight calibrated fractions into a GrazeLsrDisturbance and appended to the caller's list. The
 * fractions come in two sets of four, one for LEAF and one for AG_STEM, each forming the
 * total-grazed, grazer-waste, liquid-waste, NH4 chain described on the fields.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Uses isEligibleStepPhase, isApplicable, ageM and the two reporting flags from the probabilistic
 * LSR superclass, and adds only the carbon threshold and the per-category graze fractions.
 */
public class HistoricalGrazeLsrDisturbanceModel extends HistoricalLsrProbabilisticDisturbanceModel {

    @Description({"The fraction of available leaf biomass removed from the Leaf Biomass N pool per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0]."
                  })
    @Calibration
    protected float biomassLeafNtotalGrazedFraction;

    /**
     * Per the descriptions, with 10 units grazed and this at 0.6, 6 become waste and 4 leave as
     * weight gain. A liquid fraction of 0.5 then sends 3 to humus and 3 to liquid, and an NH4
     * fraction of 0.4 moves 1.2 to NH4 and volatilizes 1.8.
     */
    @Description({"The fraction of Total Grazed Leaf biomass converted by Grazers into waste per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "This fraction separates the Total Grazed Amount into Grazer Waste and Grazer Weight Gain.",
                  "Grazer Weight Gain is the Total Grazed amount remaining after Grazer Waste is removed.",
                  "Grazer Weight Gain amounts are removed from further simulation. (I.e. they \"leave the system\".)"
                  })
    @Calibration
    protected float biomassLeafNtoGrazerWasteFraction;

    @Description({"The fraction of Leaf biomass Grazer Waste that is liquid, per day, per call.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "This Fraction separates total Grazer Waste in to liquid and solid waste amounts.",
                  "Solid waste is transferred to Layer 1 of the Humus Pool.",
                  "Liquid waste is subject to further subdivision."
    })
    @Calibration
    protected float biomassLeafNtoLiquidWasteFraction;

    @Description({"The fraction of Leaf Biomass Grazer Liquid Waste that transfers to Layer 1 of the NH4 Pool, per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "Any Liquid Waste that does not tranfer to NH4 is considered Volatilized, and removed from further simulation."
                  })
    @Calibration
    protected float biomassLeafNtoNh4Fraction;

    @Description({"The fraction of available Above-ground Stem biomass removed from the AgStem Biomass N pool per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0]."
    })
    @Calibration
    protected float biomassAgStemNtotalGrazedFraction;

    @Description({"The fraction of Above-ground Stem biomass Total Grazed converted by Grazers into waste per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "This fraction separates the Total Grazed Amount into Grazer Waste and Grazer Weight Gain.",
                  "Grazer Weight Gain is the Total Grazed amount remaining after Grazer Waste is removed.",
                  "Grazer Weight Gain amounts are removed from further simulation. (I.e. they \"leave the system\".)"
    })
    @Calibration
    protected float biomassAgStemNtoGrazerWasteFraction;

    @Description({"The fraction of Above-ground Stem Grazer Waste that is liquid, per day, per call.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "This Fraction separates total Grazer Waste in to liquid and solid waste amounts.",
                  "Solid waste is transferred to Layer 1 of the Humus Pool.",
                  "Liquid waste is subject to further subdivision."
    })
    @Calibration
    protected float biomassAgStemNtoLiquidWasteFraction;

    @Description({"The fraction of Leaf Biomass Grazer Liquid Waste that transfers to Layer 1 of the NH4 Pool, per day, per cell.",
                  "The fraction value must be within the range [0.0, 1.0].",
                  "Any Liquid Waste that does not tranfer to NH4 is considered Volatilized, and removed from further simulation."
                  })
    @Calibration
    protected float biomassAgStemNtoNh4Fraction;

    /**
     * isEligibleThreshold compares this against carbon derived from the N pools and each cover's
     * C:N ratios, not against a stored carbon pool.
     */
    @Description({"The minimum amount of above-ground live biomass (in gC/m2) that must be present in a given cell on a given day",
                  "in order for grazing to occur.",
                  "On any days when a cell's Leaf Carbon + Above-ground Stem Carbon total is less than this threshold, the cell is not grazed.",
                  "(A threshold value of zero means that grazing is alway attempted for any otherwise-eligible cells.)"
                  })
    @Calibration
    protected float grazeThresholdAgCarbon;

    /**
     * Takes no graze-specific setup and hands the model directory and properties straight to the
     * superclass.
     */
    public HistoricalGrazeLsrDisturbanceModel(File modelDirectory, Properties modelProps) {
        super(modelDirectory, modelProps);
    }

    @Override
    public String getModelNameText() {
        return "Historical Graze LSR Disturbance Model";
    }

    @Override
    public String getDetailsText() {
        // Positional arguments: %1$s is the category label and %2$f to %5$f are the four fractions
        // in the order named in the header; %f prints six decimals, so 0.25 appears as 0.250000.
        String fractionFmt = " %1$s={ %2$f, %3$f, %4$f, %5$f }";
        // Starts from the superclass's short details so that only the graze fields are appended
        // after the shared schedule text.
        final StringBuilder sb = new StringBuilder(super.getShortDetailsText());
        sb.append(String.format(" grazeThresholdAgCarbon=%1$f", grazeThresholdAgCarbon));
        sb.append(" Biomass Fractions { totalGrazed, toGrazerWaste, toLiquidWaste, toNh4 } :");
        sb.append(String.format(fractionFmt, "LEAF", biomassLeafNtotalGrazedFraction, biomassLeafNtoGrazerWasteFraction,
                biomassLeafNtoLiquidWasteFraction, biomassLeafNtoNh4Fraction));
        sb.append(String.format(fractionFmt, "AG_STEM", biomassAgStemNtotalGrazedFraction, biomassAgStemNtoGrazerWasteFraction,
                biomassAgStemNtoLiquidWasteFraction, biomassAgStemNtoNh4Fraction));
        return sb.toString();
    }

    @Override
    public void apply(boolean isStepStart,
                      ISimulatorClock clock, VelmaSimulatorEngine simEngine,
                      List<IDisturbance> disturbances) {
        // First check apply phase to ensure we should even be running.
        if (!isEligibleStepPhase(isStepStart)) {
            return;
        }
        GlobalState globalState = simEngine.getGlobalState();
        // Determine if we should be running.
        int loopNow = clock.getLoop();
        int yearNow = clock.getYear();
        int jDayNow = clock.getDayOfYear();
        // Capacity is the sid count, because at most every cell can qualify.
        List<Integer> eligibleCells = new ArrayList<Integer>(globalState.getSidCount());
        for (int iSid = 0; iSid < globalState.getSidCount(); iSid++) {
            int iCell = globalState.getSidAt(iSid);
            // Because of the short-circuit &&, the pool lookups in isEligibleThreshold run only
            // for cells the schedule already accepts.
            if (isApplicable(iCell, loopNow, yearNow, jDayNow) && isEligibleThreshold(iCell, globalState)) {
                eligibleCells.add(iCell);
            }
        }
        // On a day with no qualifying cell, no disturbance is created and nothing is logged.
        if (eligibleCells.size() > 0) {
            // The clone gives the disturbance its own Calendar, so its date stays fixed if the
            // clock's Calendar is later changed.
            Calendar nowDate = (Calendar)clock.getNow().clone();
            // All qualifying cells share one disturbance and one set of fractions for the day.
            GrazeLsrDisturbance iDisturbance = new GrazeLsrDisturbance(nowDate, eligibleCells, ageM);
            iDisturbance.setAutomaticSpatialReporting(enableAutomaticSpatialReporting);
            iDisturbance.setTrimOutputToWatershedBoundary(trimOutputToWatershedBoundary);
            // Each setter is keyed by LsrCategory, so leaf and stem values stay separate even
            // though the setter names repeat.
            iDisturbance.setTotalGrazeFraction(GlobalState.LsrCategory.LEAF, biomassLeafNtotalGrazedFraction);
            iDisturbance.setToGrazerWasteFraction(GlobalState.LsrCategory.LEAF, biomassLeafNtoGrazerWasteFraction);
            iDisturbance.setToLiquidWasteFraction(GlobalState.LsrCategory.LEAF, biomassLeafNtoLiquidWasteFraction);
            iDisturbance.setToNh4Fraction(GlobalState.LsrCategory.LEAF, biomassLeafNtoNh4Fraction);
            iDisturbance.setTotalGrazeFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNtotalGrazedFraction);
            iDisturbance.setToGrazerWasteFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNtoGrazerWasteFraction);
            iDisturbance.setToLiquidWasteFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNtoLiquidWasteFraction);
            iDisturbance.setToNh4Fraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNtoNh4Fraction);
            // The disturbance is added to the list the caller supplied, so apply itself keeps no
            // reference to it.
            disturbances.add(iDisturbance);
            GlobalState.anonLogger.info("Scheduled at " + DisturbanceModelManager.getStepPhaseText(isStepStart) + " " + iDisturbance.getDetailsText());
        }
    }

    /**
     * Converts layer-0 leaf and stem N into carbon with the cell's cover C:N ratios and sums them.
     * For example, leaf N 2 × 25 gives 50, plus stem N 1 × 40 gives 40, for a total of 90; that
     * passes a threshold of 80 and fails one of 100.
     */
    protected boolean isEligibleThreshold(int iCell, GlobalState globalState) {
        boolean isEligible = false;
        CoverSpecies cover = globalState.getCoverAt(iCell);
        float biomassLeafC = cover.biomassLeafCtoN * globalState.getValueAt(GlobalState.SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0);
        float biomassAgStemC = cover.biomassAgStemCtoN * globalState.getValueAt(GlobalState.SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0);
        float biomassAgTotalC = biomassLeafC + biomassAgStemC;
        // The test is >=, so a total exactly equal to the threshold is grazed; with a threshold of
        // 0, any non-negative total qualifies.
        if (biomassAgTotalC >= grazeThresholdAgCarbon) {
            isEligible = true;
        }
        return isEligible;
    }
}
