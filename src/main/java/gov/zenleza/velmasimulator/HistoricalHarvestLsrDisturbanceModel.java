/*
 * Schedules one harvest disturbance per day for all cells the inherited schedule marks as due.
 * Unlike grazing, it applies no biomass threshold, so eligibility rests only on
 * isEligibleStepPhase and isApplicable. The selected cells are paired with a harvest fraction and
 * an offsite fraction for each of the four LSR categories: leaf, above-ground stem, below-ground
 * stem and root. The resulting HarvestLsrDisturbance is appended to the caller's list and logged.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class HistoricalHarvestLsrDisturbanceModel extends HistoricalLsrDisturbanceModel {

    @Description({"The fraction [0.0, 1.0] of available leaf biomass harvested",
                  "i.e. converted from biomass leaf to leaf detritus and/or removed from the simulation."})
    @Calibration
    private float biomassLeafNharvestFraction;
  
    @Description({"The fraction [0.0, 1.0] of available above-ground stem biomass harvested",
                  "i.e. converted from biomass above-ground stem to above-ground stem detritus and/or removed from the simulation."})
    @Calibration
    private float biomassAgStemNharvestFraction;
  
    @Description({"The fraction [0.0, 1.0] of available below-ground biomass harvested",
                  "i.e. converted from biomass below-ground to below-ground detritus and/or removed from the simulation."})
    @Calibration
    private float biomassBgStemNharvestFraction;
  
    @Description({"The fraction [0.0, 1.0] of available root biomass harvested",
                  "i.e. converted from biomass root to root detritus and/or removed from the simulation."})
    @Calibration
    private float biomassRootNharvestFraction;
  
    /**
     * Per its description, this applies to the harvested amount, not the standing pool. With 10
     * units of leaf N, a harvest fraction of 0.4 and this at 0.25, 4 are harvested; 1 of those
     * leaves the simulation and 3 go to leaf detritus.
     */
    @Description({"The fraction [0.0, 1.0] of harvested leaf biomass removed offsite.",
                  "i.e. removed from the cell and the simulation."})
    @Calibration
    private float biomassLeafNoffsiteFraction;
    
    @Description({"The fraction [0.0, 1.0] of harvested above-ground stem biomass removed offsite.",
                  "i.e. removed from the cell and the simulation."})
    @Calibration
    private float biomassAgStemNoffsiteFraction;

    @Description({"The fraction [0.0, 1.0] of harvested below-ground stem biomass removed offsite.",
                  "i.e. removed from the cell and the simulation."})
    @Calibration
    private float biomassBgStemNoffsiteFraction;

    @Description({"The fraction [0.0, 1.0] of harvested root biomass removed offsite.",
                  "i.e. removed from the cell and the simulation."})
    @Calibration
    private float biomassRootNoffsiteFraction;

    public HistoricalHarvestLsrDisturbanceModel(File modelDirectory, Properties modelProps) {
        super(modelDirectory, modelProps);
    }

    @Override
    public String getModelNameText() {
        return "Historical Harvest LSR Disturbance Model";
    }

    @Override
    public String getDetailsText() {
        // Floats are joined with string concatenation, so 0.5 prints as 0.5, not the six-decimal
        // %f form the graze model uses.
        final StringBuilder sb = new StringBuilder(super.getShortDetailsText());
        sb.append(" Fractions={harvest, offsite}");
        sb.append(" LEAF={" + biomassLeafNharvestFraction);
        sb.append(", " + biomassLeafNoffsiteFraction + "}");
        sb.append(" AG_STEM={" + biomassAgStemNharvestFraction);
        sb.append(", " + biomassAgStemNoffsiteFraction + "}");
        sb.append(" BG_STEM={" + biomassBgStemNharvestFraction);
        sb.append(", " + biomassBgStemNoffsiteFraction + "}");
        sb.append(" ROOT={" + biomassRootNharvestFraction);
        sb.append(", " + biomassRootNoffsiteFraction + "}");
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
        // Capacity is the sid count, which bounds how many cells can qualify.
        List<Integer> eligibleCells = new ArrayList<Integer>(globalState.getSidCount());
        for (int iSid = 0; iSid < globalState.getSidCount(); iSid++) {
            int iCell = globalState.getSidAt(iSid);
            // Only the inherited schedule test is applied here; cells with little or no biomass
            // are still included.
            if (isApplicable(iCell, loopNow, yearNow, jDayNow)) {
                eligibleCells.add(iCell);
            }
        }
        // No disturbance is built or logged when nothing is due.
        if (eligibleCells.size() > 0) {
            // The cloned Calendar fixes the disturbance's date independently of later changes to
            // the clock's Calendar.
            Calendar nowDate = (Calendar)clock.getNow().clone();
            HarvestLsrDisturbance iDisturbance = new HarvestLsrDisturbance(nowDate, eligibleCells, ageM);
            iDisturbance.setAutomaticSpatialReporting(enableAutomaticSpatialReporting);
            iDisturbance.setTrimOutputToWatershedBoundary(trimOutputToWatershedBoundary);
            // The harvest fractions for all four categories are set before the offsite fractions;
            // each setter is keyed by category, so the order between categories carries no
            // meaning.
            iDisturbance.setHarvestFraction(GlobalState.LsrCategory.LEAF, biomassLeafNharvestFraction);
            iDisturbance.setHarvestFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNharvestFraction);
            iDisturbance.setHarvestFraction(GlobalState.LsrCategory.BG_STEM, biomassBgStemNharvestFraction);
            iDisturbance.setHarvestFraction(GlobalState.LsrCategory.ROOT, biomassRootNharvestFraction);
            iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.LEAF, biomassLeafNoffsiteFraction);
            iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNoffsiteFraction);
            iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.BG_STEM, biomassBgStemNoffsiteFraction);
            iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.ROOT, biomassRootNoffsiteFraction);
            // The disturbance is added to the caller-supplied list, and the log line reports the
            // step phase and the fraction details of the disturbance just built.
            disturbances.add(iDisturbance);
            GlobalState.anonLogger.info("Scheduled at " + DisturbanceModelManager.getStepPhaseText(isStepStart) + " " + iDisturbance.getDetailsText());
        }
    }
}
