/*
 * Schedules water drain events. The constructor reads calibration properties and loads the drain
 * records from a CSV file, resolving a relative name against the model directory. On the first
 * apply call a validation result is checked once. On each call where the step phase, loop, year
 * and day of year all match the configured settings, a new WaterDrainDisturbance dated to the
 * clock's current day is added to the caller's list and logged. Every event created from one model
 * uses the same record objects parsed at construction.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.MethodResult;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class WaterDrainDisturbanceModel implements IDisturbanceModel {

    private File modelDirectory;

    //
    // Calibration parameters
    //
    protected Set<Integer> activeLoops;
    @Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
        "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
        "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"})
    @Calibration
    public void initializeActiveLoops(String propertyText) {
        // The set is created on first use and then cleared, so each call replaces the active loops
        // rather than adding to them; parsing accepts loop numbers from 1 upward.
        if (activeLoops == null) {
            activeLoops = new TreeSet<>();
        }
        activeLoops.clear();
        Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
    }

    protected Set<Integer> activeYears;
    @Description({"The comma-separated list of Year in which the spatial data pool is set.",
        "Entries in the list may be either single years or start-end (dash-separated) ranges.",
        "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
        "For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005"})
    @Calibration
    public void initializeActiveYears(String propertyText) {
        // Same replace-on-each-call pattern as for loops, but years from 0 upward are accepted.
        if (activeYears == null) {
            activeYears = new TreeSet<>();
        }
        activeYears.clear();
        Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
    }
    
    protected List<IntegerRange> activeJdays;
    @Description({"The comma-separated list of Julian days on which the spatial data pool is set.",
        "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
        "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
        "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"})
    @Calibration
    public void initializeActiveJdays(String propertyText) {
        // Day ranges are kept as a list of IntegerRange values bounded to 1 through 366 and
        // checked with IntegerRange.isInRange when deciding whether to schedule.
        if (activeJdays == null) {
            activeJdays = new ArrayList<>();
        }
        activeJdays.clear();
        Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
    }

    
    
    /**
     * A relative name, including the empty default, is resolved under modelDirectory in the
     * constructor, and the loaded records are parsed by WaterDrainRecord.parseRecord in this field
     * order.
     */
    @Description({"The name of a comma-separated values (.csv) file that specifies water drain data.",
        "When the specified name is not a fully-qualified path+name, it is assumed to reside",
        "under the specified inputDataLocationDirName/inputDataLocationRootName parameter pair.",
        "WARNING: It is an error to leave this parameter unspecfied!",
        "Each record of the water drain data file must contain the following fields, in this order:",
        "Field  0 : Linear cell index of inlet cell",
        "Field  1 : The total water removed fraction, range [0.0, 1.0]",
        "Field  2 : The number of <outlet,fraction> pairs in subsequent fields",
        "Field  3 : The linear cell index of the first outlet",
        "Field  4 : The water fraction for the first outlet",
        "[ . . . ]",
        "Field  n : The linear cell index of the nth outlet",
        "Field n+1 : The water fraction for the nth outlet",
      })
    @InitializationDefault("")
    @Calibration
    protected String waterDrainDataFileName = "";
    
    /**
     * Fixed at true, so events are only scheduled when apply is called at step start; the
     * constructor drops any occursAtStepStart property before the properties are applied to this
     * object.
     */
    protected final boolean occursAtStepStart = true;
    //
    // Internal vars
    //
    protected File waterDrainDataFullFile = null;
    protected List<WaterDrainRecord> waterDrainsData = null;
    /**
     * Set to true after the first validation in apply that returns no error; a failing validation
     * throws, so this flag stays false.
     */
    private boolean isValidated = false;
    //
    // Constructors
    //
    /**
     * constructor
     * @param modelDirectory File directory with inputs
     * @param modelProps loaded properties
     */
    public WaterDrainDisturbanceModel(File modelDirectory, Properties modelProps) {
        try {
            //
            // Main init
            //
            isValidated = false;
            if (modelProps.containsKey("occursAtStepStart")) {
                modelProps.remove("occursAtStepStart");
            }
            // Property initialization must run before the file is resolved, because
            // waterDrainDataFileName gets its value from modelProps here.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
            //
            // Write some of the simple inits
            //
            this.modelDirectory = modelDirectory;
            //
            // Load Disturbance Data
            //
            waterDrainDataFullFile = new File(waterDrainDataFileName);
            // A relative file name is looked up under the model directory; an absolute one is used
            // unchanged.
            if (!waterDrainDataFullFile.isAbsolute()) {
                waterDrainDataFullFile = new File(this.modelDirectory, waterDrainDataFileName);
            }
            waterDrainsData = getWaterDrainData(waterDrainDataFullFile);
        } catch (IllegalArgumentException ex) {
            // Argument errors are wrapped directly; any other failure, including the
            // RuntimeException thrown by the file loader, first has its stack trace printed. In
            // both cases the caller sees an IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }


    @Override
    public String getShortDetailsText() {
        return "Water Drain Disturbance Model";
    }

    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getShortDetailsText());
        // The active loops, years and days are written in compact form, followed by the path of
        // the file the drains were loaded from.
        sb.append(new StringBuilder(" in Loops: ").append(Utils.makeCompactString(activeLoops)).toString());
        sb.append(new StringBuilder(" in Years: ").append(Utils.makeCompactString(activeYears)).toString());
        sb.append(new StringBuilder(" on Jdays: ").append(IntegerRange.makeCompactString(activeJdays)).toString());
        sb.append(String.format(" using data from file \"%1$s\"", waterDrainDataFullFile.getPath()));
        return sb.toString();
    }

    @Override
    public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> dList) {
        // Validation is deferred to the first apply call because it needs the engine's
        // GlobalState, which the constructor does not have.
        if (!isValidated) {
            MethodResult mres = validateWaterDrains(simEngine.getGlobalState());
            if (mres.getLevel() == MethodResult.FailLevel.ERROR) {
                throw new RuntimeException(new StringBuilder("FAIL! WaterDrainDisturbance location validation errors:\n").append(mres.getText()).toString());
            }
            isValidated = true;
        }
        if (isActiveNow(isStepStart, clock)) {
            //
            // Create and add its instance to the 
            // dList Instances collection
            //
            Calendar nowDate = (Calendar)clock.getNow().clone();
            WaterDrainDisturbance iDisturbance = new WaterDrainDisturbance(nowDate, waterDrainsData);
            dList.add(iDisturbance);
            
            //         
            // Add a line for the log.
            //
            GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(iDisturbance.getDetailsText()).toString());
        }
    }


    private MethodResult validateWaterDrains(GlobalState gS) {
        StringBuilder sbFails = new StringBuilder();
        // Do nothing here for now. 
        return new MethodResult(sbFails.length()==0, sbFails.toString());
    }

    
    private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
        // With occursAtStepStart fixed at true, this is true only when isStepStart is true.
        boolean isCorrectStepPhase = (isStepStart) ? occursAtStepStart : !occursAtStepStart;
        // The clock's loop number is shifted by one to match loop numbers counted from 1. Example:
        // clock loop 0, year 2000 and day 45 match settings "1", "2000-2005" and "30-90".
        int iLoop = clock.getLoop() + 1;
        int iYear = clock.getYear();
        int jDay = clock.getDayOfYear();
        if (isCorrectStepPhase
                && activeLoops.contains(iLoop) 
                && activeYears.contains(iYear) 
                && IntegerRange.isInRange(activeJdays, jDay)) {
            return true;
        }
        return false;
    }
    
    
    //--------------------------------------------
    // Implementation instance methods
    //--------------------------------------------
    protected List<WaterDrainRecord> getWaterDrainData(File waterDrainDataFullFile) {
        // Reads the CSV file line by line and returns one WaterDrainRecord per data line, in file
        // order. Only the first line can be a header: it is skipped if it does not start with a
        // digit, which also skips an empty first line. Later empty lines are skipped, and any
        // other line must parse as a record.
        List<WaterDrainRecord> drainRecords = new ArrayList<>();
        BufferedReader rdr = null;
        String line = null;
        // Counts every line read, skipped or not, so in an error message it is the zero-based
        // position of the line that failed.
        int iLine = 0;
        try {
            rdr = new BufferedReader(new InputStreamReader(new FileInputStream(waterDrainDataFullFile)));
            // 
            // Loop and load disturbance records.
            //
            while ((line = rdr.readLine()) != null) {
                //
                // Detect and skip header records.
                //
                if (iLine == 0 && !line.matches("^[0-9].*")) {
                    iLine++;
                    continue;
                }
                //
                // Skip blank lines.
                //
                if (iLine > 0 && line.isEmpty()) {
                    iLine++;
                    continue;
                }
                //
                // Parse records
                //
                WaterDrainRecord wdr = new WaterDrainRecord();
                wdr.parseRecord(line);
                drainRecords.add(wdr);
                //
                // Update record counter
                //
                iLine++;
            }
            return drainRecords;
        } catch (Exception ex) {
            // Any read or parse failure discards the records loaded so far and reports the file,
            // the exception, the line position and the raw line text in one RuntimeException.
            drainRecords.clear();
            StringBuilder sb = new StringBuilder("FAIL! Cannot load Water Drains Data");
            sb.append(new StringBuilder(" file=\"").append(waterDrainDataFullFile.getPath()).append("\"").toString());
            sb.append(new StringBuilder(" exception=").append(ex.toString()).toString());
            sb.append(new StringBuilder(" iLine=").append(iLine).toString());
            sb.append(new StringBuilder(" text=\"").append(line).append("\"").toString());
            throw new RuntimeException(sb.toString());
        } finally {
            // The reader is closed on every path; if closing fails, that raises its own
            // RuntimeException.
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException ex) {
                    drainRecords.clear();
                    StringBuilder sb = new StringBuilder("FAIL! Water Drains Data file failed to close properly");
                    sb.append(new StringBuilder(" file=\"").append(waterDrainDataFullFile.getPath()).append("\"").toString());
                    sb.append(new StringBuilder(" exception=").append(ex.toString()).toString());
                    throw new RuntimeException(sb.toString());
                }
            }
        }
    }
    
 
}
