package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates instances of its disturbance named "Set Biomass Pools By Map Disturbance".
 *
 */
public class SetBiomassPoolsByMapDisturbanceModel implements IDisturbanceModel {

    @Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
      "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
      "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"})
    @Calibration
    public void initializeActiveLoops(String propertyText) {
        // The set is created on first use and cleared on each call, so re-initializing replaces
        // the loop list rather than adding to it.
        if(activeLoops == null) activeLoops = new TreeSet<>();
        activeLoops.clear();
        // Loops here are 1-based. isActiveNow adds 1 to the clock's 0-based loop before looking it
        // up.
        Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
    }
    protected Set<Integer> activeLoops;

    @Description({"The comma-separated list of Year in which the spatial data pool is set.",
      "Entries in the list may be either single years or start-end (dash-separated) ranges.",
      "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
      "For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005"})
    @Calibration
    public void initializeActiveYears(String propertyText) {
        if(activeYears == null) activeYears = new TreeSet<>();
        activeYears.clear();
        // Unlike loops, years use 0 as the lower bound.
        Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
    }
    protected Set<Integer> activeYears;

    @Description({"The comma-separated list of Julian days on which the spatial data pool is set.",
      "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
      "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
      "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"})
    @Calibration
    public void initializeActiveJdays(String propertyText) {
        // The list is cleared on each call so a new day list replaces the old one. Entries stay as
        // ranges and are tested with IntegerRange.isInRange.
        if(activeJdays == null) activeJdays = new ArrayList<>();
        activeJdays.clear();
        Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
    }
    protected List<IntegerRange> activeJdays;

    @Description({"Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
      "When \"true\", the specified spatial data is set at the start.  ",
      "When \"false\" (default) the specified spatial data is set at the end."})
    @InitializationDefault("false")
    @Calibration
    protected boolean occursAtStepStart = false;

    @Description({"The fully-qualified (e.g. \"C:/full_path/name.ext\") name of the file containing the data values to set."})
    @Calibration
    private String spatialDataFileFullName = "";

    /**
     * When true, the disturbance divides each pool amount by the cover's C:N ratio before storing
     * it.
     */
    @Description({"Specifies whether the data in the spatial data map file is Carbon or not.",
        "When \"true\" (default) data values in the spatial data map file are treated as Carbon.",
        "When \"false\" data values in the spatial data map file are treated as Nitrogen."})
    @InitializationDefault("true")
    @Calibration
    private boolean isCarbonData;

    /**
     * Leaf and root fractions apply to the whole map value. biomassAgStemFraction applies only to
     * the stem amount left after them.
     */
    @Description({"Specifies the fraction (in the range [0.0, 1.0]) of any data value from the spatial data map",
        "that should be placed into the leaf biomass pool."})
    @Calibration
    private float biomassLeafFraction;

    @Description({"Specifies the fraction (in the range [0.0, 1.0]) of any data value from the spatial data map",
        "that should be placed into the root biomass pool."})
    @Calibration
    private float biomassRootFraction;

    @Description({"Specifies the fraction (in the range [0.0, 1.0]) of the stem amount of any data value from the spatial data map",
        "that should be placed in the above-ground stem biomass pool.",
        "The remainder of the stem stem is placed into the below-ground stem biomass pool.",
        "(The stem amount itself is the remainder of the total amount of any spatial data map value",
        "after leaf and root amounts are removed from it.)"})
    @Calibration
    private float biomassAgStemFraction;

    /**
     * Creates an instance of SetBiomassPoolsByMapDisturbanceModel to be used obtaining values from a map.
     *
     * @param modelProps Properties to be used to initialize this instance.
     */
    public SetBiomassPoolsByMapDisturbanceModel(final Properties modelProps) {
        // This model takes no directory. The file name is passed through unchanged and resolved by
        // the disturbance when it is applied.
        try {
            // information about how a property should be handled is provided via annotations
            // on each property and initialization method, which initializeObjectProperties uses
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
        } catch (IllegalArgumentException ex) {
            // simply pass along errors on missing required parameters
            throw new IllegalArgumentException(ex);
        } catch (Exception ex) {
            // print other errors
            ex.printStackTrace();
            // Any other failure is printed and then reported as an IllegalArgumentException with
            // no message or cause.
            throw new IllegalArgumentException();
        }
    }

    /* **************************************************************************************************
     * Methods fulfilling the contract of the IDisturbanceModel Interface
     * **************************************************************************************************/
    @Override
    public String getShortDetailsText() {
         return "Set Biommass Pools By Map Disturbance Model";
    }
    
    @Override
    public String getDetailsText() {
        // These details list only the fractions and the file. The loop, year and day schedule is
        // not included.
        StringBuilder sb = new StringBuilder();
        sb.append(getShortDetailsText());
        sb.append(String.format(" with fractions: Leaf=%1$s", biomassLeafFraction));
        sb.append(String.format(" Root=%1$s", biomassRootFraction));
        sb.append(String.format(" AgStem=%1$s", biomassAgStemFraction));
        sb.append(String.format(" using map file: \"%1$s\"", this.spatialDataFileFullName));
        return sb.toString();
    }

    @Override
    public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {

        // first see if the model is active and should generate a scheduled instance...
        if(isActiveNow(isStepStart, clock)) {
            // Cloned so the scheduled disturbance holds its own Calendar rather than the clock's
            // object.
            Calendar nowDate = (Calendar)clock.getNow().clone();

            // don't embellish the filename, as the Disturbance itself resolves
            // it to the proper location

            // now create the disturbance
            IDisturbance iDisturbance = new SetBiomassPoolsByMapDisturbance(nowDate, spatialDataFileFullName, isCarbonData,
              biomassLeafFraction, biomassRootFraction, biomassAgStemFraction);
            // and store it in the list of scheduled instances
            distList.add(iDisturbance);
            // log the scheduled disturbance
            GlobalState.anonLogger.info(new StringBuilder().append("Scheduled at ").append(DisturbanceModelManager.getStepPhaseText(isStepStart)).
              append(" ").append(iDisturbance.getDetailsText()).toString());
        }
    }
    
    /*
     * Supporting methods not exposed outside of this instance
     */

    /**
     * Returns true when this Disturbance model should result in a schedled Disturbance
     * for the current simulation loop, year, jday, and step phase of the simulator clock values
     *
     * @param isStepStart the step phase state of the simulator clock
     * @param clock the current simulator clock
     * @return true when this Disturbance model should result in a schedled Disturbance, and false otherwise
     */
    private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
        boolean isCorrectStepPhase = (occursAtStepStart == isStepStart);
        // Clock loop 0 matches loop 1 in activeLoops.
        int iLoop = clock.getLoop() + 1; // spot this, we're adjusting from VELMA 0-based loops to users 1-based loops(!)
        int iYear = clock.getYear();
        int jDay = clock.getDayOfYear();

        // All four tests must pass. An empty loop or year set means this model never schedules a
        // disturbance.
        if(isCorrectStepPhase &&
          activeLoops.contains(iLoop) &&
          activeYears.contains(iYear) &&
          IntegerRange.isInRange(activeJdays, jDay)) return true;
        else return false;
    }
}
