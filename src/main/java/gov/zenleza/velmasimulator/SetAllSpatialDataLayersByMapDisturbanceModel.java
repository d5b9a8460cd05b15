package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Creates instances of its disturbance named "Set All Spatial Data Layers By Map Disturbance".
 *
 */
public class SetAllSpatialDataLayersByMapDisturbanceModel implements IDisturbanceModel {

    /**
     * Directory against which a relative spatialDataFileFullName is resolved when a disturbance is
     * scheduled. It is not a calibration property and is set after the annotation-driven
     * initialization.
     */
    private File modelDirectory;

    @Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
      "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
      "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"})
    @Calibration
    public void initializeActiveLoops(String propertyText) {
        // The set is created on first use and cleared on each call, so re-initializing replaces
        // the loop list rather than adding to it. A TreeSet keeps the loops sorted for the compact
        // details text.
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

    @Description("The key-name of the spatial data pool that this disturbance affects.")
    @Calibration
    private String spatialDataName = "";

    @Description({"A set of whitespace-separated, layer-Index:fraction data-pairs that specifies the fraction of the map's cell value",
        "to place into the paired spatial data pool layer.",
        "The set of fractional values should sum to 1.0, and the layer indices must be in the rance [1..4] inclusive.",
        "For example, the following text: \"1:0.25 2:0.25 3:0.25 4:0.25\" will result in an equal distribution of a map cell's value",
        "across all four layers of the spatial data pool targeted by spatialDataName (which is, in fact, the default.)"})
    @InitializationDefault("1:0.25 2:0.25 3:0.25 4:0.25")
    @Calibration
    protected void initializeLayerFractions(String propertyText) {
        if(layerFractions == null) layerFractions = new TreeMap<>();
        layerFractions.clear();
        // Keys are layer indices limited to 1 through 4, and values are the fraction of each map
        // cell value placed in that layer. A TreeMap keeps the layers in ascending order for
        // getDetailsText.
        Utils.parseNumberMap(layerFractions, propertyText, 1, 4);
    }
    protected Map<Integer, Double> layerFractions;

    /**
     * Creates an instance of SetAllSpatialDataLayersByMapDisturbanceModel to be used obtaining values from a map.
     *
     * @param modelDirectory the model properties file's parent direcotry.
     * @param modelProps Properties to be used to initialize this instance.
     */
    public SetAllSpatialDataLayersByMapDisturbanceModel(final File modelDirectory, final Properties modelProps) {
        // Annotated properties are filled before modelDirectory is assigned. The directory comes
        // only from the constructor argument, not from the properties.
        try {
            // information about how a property should be handled is provided via annotations
            // on each property and initialization method, which initializeObjectProperties uses
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);

            // values that cannot be set via the annotations are set below
            this.modelDirectory = modelDirectory;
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
        return "Set All Spatial Data Layers By Map Disturbance Model";
    }

    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getShortDetailsText());
        sb.append(new StringBuilder().append(" for ").append(spatialDataName).toString());
        sb.append(" with Layer:Fractions={ ");
        for(Integer iLayer : layerFractions.keySet()) {
            // "%2f" prints six decimals, so the default map yields "1:0.250000 2:0.250000
            // 3:0.250000 4:0.250000 " before the trailing space is removed.
            sb.append(String.format("%1s:%2f ", iLayer, layerFractions.get(iLayer)));
        }
        // Removes the space after the last pair. With no layers it removes the space after "{",
        // giving "{}".
        sb.deleteCharAt(sb.length() - 1);
        sb.append("}");
        sb.append(new StringBuilder().append(" in Loops: ").append(Utils.makeCompactString(activeLoops)).toString());
        sb.append(new StringBuilder().append(" in Years: ").append(Utils.makeCompactString(activeYears)).toString());
        sb.append(new StringBuilder().append(" on Jdays: ").append(IntegerRange.makeCompactString(activeJdays)).toString());
        sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
        return sb.toString();
    }

    @Override
    public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {

        // first see if the model is active and should generate a scheduled instance...
        if(isActiveNow(isStepStart, clock)) {
            // Cloned so the scheduled disturbance holds its own Calendar rather than the clock's
            // object.
            Calendar nowDate = (Calendar)clock.getNow().clone();

            // relative file names are resolved against the model directory
            File spatialDataFullFile = new File(spatialDataFileFullName);
            // An absolute name is used as given. Otherwise the name is taken relative to the model
            // directory, so "maps/n.asc" becomes modelDirectory/maps/n.asc.
            if(!spatialDataFullFile.isAbsolute())
                spatialDataFullFile = new File(modelDirectory, spatialDataFileFullName);

            // now create the disturbance
            IDisturbance iDisturbance = new SetAllSpatialDataLayersByMapDisturbance(nowDate, spatialDataFullFile.getPath(),
              spatialDataName, layerFractions);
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
