/*
 * Builds a Penumbra shade engine by reflection and drives it for one simulation: the constructor
 * copies this model's configuration properties, hands them to Utils.initializeObjectProperties
 * together with this object, then loads the named engine class and looks up its initialize and run
 * methods. initializeForRun must come next; it adds location, calibration and output settings to
 * the copied properties and passes them to the engine once. Each run call then builds leaf and
 * above-ground stem carbon maps, invokes the engine for the current day, writes its result into
 * the IRRADIANCE pool and records the largest cell value for getMaxAreaIrradiance.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Java impl of a proxy for a Penumbra engine object,
 * which is reflected via Java-api into existence for direct use during a VELMA (v2) simulation.
 */
public class PenumbraModelProxy
{
    /**
     * The constructor nulls this field if engine creation fails. The class it actually loads comes
     * straight from the "modelClass" property, not from this field.
     */
    @Description("The actual, fully-qualified Java class name of the Penumbra model engine class to create and run.")
    @Calibration
    protected String  modelClass	                       = "";

    /**
     * Returned by getUniqueName; the empty default is the "not initialized" value named in the
     * description.
     */
    @Description({
        "Unique Name for this Penumbra model.",
        "WARNING: uniqueName's value must be unique among all Penumbra models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
    })
    @Calibration
    protected String  uniqueName                         = "";

    /**
     * Returned by getUniqueId; the default of -1 is the "not initialized" value the description
     * forbids as a real id.
     */
    @Description({
        "Unique identification index number for this Penumbra model.",
        "WARNING: uniqueId's value must be unique among all Penumbra models used in a given simulation's data.",
        "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."
    })
    @Calibration
    protected int  uniqueId                              = -1;

    /**
     * Sent to the engine as the "projectName" property in initializeForRun.
     */
    protected final String  projectName                  = "VELMA_with_Penumbra";
    
    /**
     * Copied from gS.deg_lat and gS.deg_lon in initializeForRun and sent to the engine as decimal
     * text.
     */
    protected double centerLatitude;   // if negative, [S]outh
    protected double centerLongitude;  // if negative, [W]est

    /**
     * Fixed settings sent to the engine as the text "true" or "false" in initializeForRun.
     */
    protected final boolean  populateExternalModel24HourAverageIrradiance
                                                         = true;
    protected final boolean populateExternalModelEnergy  = false;
    
    /**
     * Sent as "aggregateFullDay"; run asks the engine for a single day per call, with start and
     * stop on the same date.
     */
    protected final boolean aggregateFullDay             = true;

    /**
     * Set in initializeForRun to the parent folder of the simulator's input location.
     */
    protected String  mainDirectory                      = "";

    // The name of a folder that contains ascii files so that the model under interest can be tested
    // offline
    protected String  inputFolder                        = "";
    
    // Elevation (dem) file name, set from the simulator's input DEM in initializeForRun.
    protected String elevationFile                       = "";

    // Path to a folder for storing text and image output for Penumbra model scenario test
    protected String  outputDirectory                    = "";

    /**
     * Sent to the engine as "predefinedDaysAssessment", default "1".
     */
    protected int     predefinedDaysAssessment           = 1;

    // indicates if lines will be printed for debugging (default: false)
    protected boolean printLines                         = false;
    /**
     * Sent to the engine as "partialPrintLines" next to "printLines".
     */
    protected boolean partialPrintLines                  = false;
    
    /**
     * The name of a map file containing Penumbra cover id values for every cell of the DEM.
     * This map is REQUIRED.
     */
    @Description({
        "The name of a map file containing Penumbra cover id values for every cell of the DEM.",
        "This map is REQUIRED."
    })
    @InitializationDefault("")
    @Calibration
    protected String landscapeCoverageFile = "";

    /**
     * If given, the name of a .csv driver file containing Julian Day, coverage percentage [0, 100] values
     * for 1 year of simulation  (Penumbra will wrap-around this year of data for VELMA simulations
     * longer than a single year.
     * This CSV file is OPTIONAL.
     */
    @Description({
        "The name of a .csv driver file containing Julian Day, coverage percentage [0, 100] values for 1 year of simulation.",
        "Penumbra will wrap-around this year of data for VELMA simulations longer than a single year.",
        "This CSV file is OPTIONAL."
    })
    @InitializationDefault("")
    @Calibration
    protected String  skyDailyCoverageFile               = "";

    // Fraction of all light, e.g., 45W/m2 * 0.23 = 10.35W/m2.
    @Description({
        "Reduces the maximum irradiance to the specified fraction in the range [0.0, 1.0].",
        "A value of 0.0 == complete light blockage, while 1.0 == no change.",
        "During calibration use the day with highest irradiance value from observed data to set this value."
    })
    @InitializationDefault("1.0")
    @Calibration
    protected float totalIrradiancePercentShift                 = 1.0f;

    /**
     * Sent as "transmittanceShift" text, e.g. 1.0f becomes "1.0".
     */
    @Description({
        "Shifts the impact of how light transmitted through trees by the specified fraction (range [0.0, 1.0]).",
        "A value of 0.0 == complete irradiance blockage, while 1.0 == no change."
    })
    @InitializationDefault("1.0")
    @Calibration
    protected float transmittanceShift                   = 1.0f;
    
    // It adjust ground shade in Penumbra quickly.
    @Description({
        "Shifts the impact of how light is reduced by topology.  Specify as a fraction (range [0.0, 1.0]).",
        "A value of 0.0 == complete light blockage, while 1.0 == no change."
    })
    @InitializationDefault("0.5")
    @Calibration
    protected float calibrationGroundEffect              = 0.5f;
    
    /**
     * Sent as "cloudIrradianceEffectCalibration"; by its description it scales the engine's own
     * cloud fraction rather than replacing it.
     */
    @Description({
        "Shifts the impact of how light is reduced by cloud coverage.  Specify as a fraction (range [0.0, 1.0]).",
        "A value of 0.0 == complete light blockage, while 1.0 == no change.",
        "NOTE: ,this parameter is NOT Penumbra's primary cloud irradiance effect fraction!",
        "Instead, this parameter modifies Penumbra's primay cloud irradiance effect fraction.",
        "i.e. it is a fraction applied to a fraction for fine-tuning purposes." 
    })
    @InitializationDefault("1.0")
    @Calibration
    protected float cloudIrradianceEffectCalibration     = 1.0f;

    /**
     * Sent as "dailyGrain", default text "60".
     */
    @Description("Specifies (in minutes) how often the Penumbra engine calculates shade for the map.")
    @InitializationDefault("60")
    @Calibration
    protected int dailyGrain                             = 60;
            
    /**
     * Sent as is in initializeForRun; Properties.setProperty rejects a null value, so this must be
     * non-null by then or initialization fails.
     */
    @Description({
        "Controls how Penumbra represents landscape objects in the vertical dimension.",
        "Valid (case-sensitive) values are: DEFAULT or CATEGORIES_2.",
        "DEFAULT behavior: uniform transmittance from ground-level to top of landscape object.",
        "CATEGORIES_2 behavior: bifurcated transmittance values based on object type and height."
    })
    @InitializationDefault("DEFAULT")
    @Calibration
    protected String  zDimRep                            = "";

    /**
     * Sent as "useGpu" in initializeForRun.
     */
    @Description({
        "Set useGpu true to allow Penumbra's ShadeCreator class to use GPU hardware (if available).",
        "Note that using a GPU may require you to provide additional arguments to the Java JRE.",
        "If you have not configured for the GPU properly, setting useGpu == true may cause",
        "the Velma+Penumbra initialization to fail."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean   useGpu                           = false;
    /**
     * Fixed value, sent as "gpuDebugView".
     */
    protected final boolean   gpuDebugView                    = false;
    
    @Deprecated
    @Description({
        "Specifies whether Penumbra should output asc map data during simulation run.",
        "Unless required for debugging or analysis, set this parameter's value to false.",
        "Penumbra may output a large number of asc data files when set true."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean makeOutputASCIIs;

    @Deprecated
    @Description({
        "Specifies whether Penumbra should output PNG images during simulation run.",
        "Unless required for debugging or analysis, set this parameter's value to false.",
        "Penumbra may output a large number of PNG image files when set true."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean makeOutputPNGs;
    
    /**
     * "" when all output is suppressed or when all four outputs_ flags are false; otherwise equal
     * to outputDirectory.
     */
    protected String mainOutputDirectory = "";
    
    /**
     * One of the four outputs_ flags; if any of them is true, mainOutputDirectory is set to the
     * output folder.
     */
    @Description({
        "Optional output setting that is by default false.",
        "If set true, Penumbra will output an ASCII map of ground shade,",
        "object shade, total shade, and irradiance per Penumbra time step",
        "(Penumbra time step occurs more often than VELMA).",
        "Mainly used for checking or debugging Penumnbra results.",
        "WARNING: large volume of spatial data will be generated."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean outputs_ASCIIs;
    
    /**
     * Sent as "outputs_PNGs"; also counts toward choosing mainOutputDirectory.
     */
    @Description({
        "Specifies whether Penumbra should output PNG images during simulation run.",
        "Unless required for debugging or analysis, set this parameter's value to false.",
        "Penumbra may output a large number of PNG image files when set true."
    }) 
    @InitializationDefault("false")
    @Calibration
    protected boolean outputs_PNGs;
        
    /**
     * Sent as "outputs_Height"; also counts toward choosing mainOutputDirectory.
     */
    @Description({
        "Optional output setting that is by default false.",
        "If set true, Penumbra will output an ASCII map of object height per VELMA time step.",
        "This is used to check or debug issues with object height,",
        "which are conversions of VELMA above ground stem biomass (AgStem) to height."
    }) 
    @InitializationDefault("false")
    @Calibration
    protected boolean outputs_Height;
        
    /**
     * Sent as "outputs_Transmittance"; also counts toward choosing mainOutputDirectory.
     */
    @Description({
        "Optional output setting that is by default false.",
        "If set true, Penumbra will output an ASCII map of object transmittance per VELMA time step.",
        "This is used to check or debug issues with object transmittance,",
        "which are conversions of VELMA above ground leaf biomass (AgLeaf) to object transmittance."
    }) 
    @InitializationDefault("false")
    @Calibration
    protected boolean outputs_Transmittance;
    
    /**
     * Owned by this proxy: filled from the simulator configuration in the constructor, extended in
     * initializeForRun, and the same object is handed to the engine.
     */
    Properties penProperties = new Properties();

    // name of class that implements the model performing the shade calculation
    public static final String DEFAULT_PENUMBRA_ENGINE_QUALIFIED_NAME = "penumbra.PenumbraEngine_v3";
    /**
     * Class.getMethod matches on this exact public name, so the engine must declare a public
     * method named initializeForRun.
     */
    public static final String PENUMBRA_ENGINE_INIT_METHOD_NAME = "initializeForRun";    
    /**
     * Parameter types for the initialize lookup; getMethod needs an exact match, here a single
     * Properties parameter.
     */
    public static final Class<?>[] PENUMBRA_ENGINE_INIT_METHOD_ARGS = new Class<?>[1];
    static {
        PENUMBRA_ENGINE_INIT_METHOD_ARGS[0] = Properties.class;
    } 
    /**
     * Name of the per-day engine method looked up in the constructor and called by run.
     */
    public static final String PENUMBRA_ENGINE_RUN_METHOD_NAME = "runForIrradiance";
    /**
     * Exact parameter list of the run method, in order: four ints (start year, start day, stop
     * year, stop day), two float arrays (leaf and stem carbon) and one int array (FID).
     */
    public static final Class<?>[] PENUMBRA_ENGINE_RUN_METHOD_ARGS = new Class<?>[7];
    static {
        // Primitive int.class, not Integer.class, so getMethod finds a method declared with int;
        // at invoke time the boxed Integer arguments are unboxed.
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[0] = int.class;
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[1] = int.class;
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[2] = int.class;
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[3] = int.class;
        // Array types must match too: float[] for the two carbon maps and int[] for the FID map.
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[4] = float[].class;
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[5] = float[].class;
        PENUMBRA_ENGINE_RUN_METHOD_ARGS[6] = int[].class;
    }      

    /**
     * Reflection handles set once by the constructor and used by initializeForRun and run.
     */
    protected Class<?>  penEngineClass                   = null;
    protected Object    penEngineObj                     = null;

    protected Method    initializeMethod                 = null;
    protected Method    runMethod                        = null;
    
    /**
     * NaN until the first successful run; after that it holds the largest irradiance written to
     * the pool.
     */
    protected float     maxAreaIrradiance                = Float.NaN;
    
    /**
     * Create a Penumbra model engine proxy configured from the simConfig properties
     * of the Penumbra model group entry penumbraSubKey. The engine's Java class is
     * named by the property "modelClass".
     * 
     * @param penumbraSubKey     The sub-key of this Penumbra model within the Penumbra model group.
     * 
     * @param simConfig          The simulator configuration containing properties required to
     *                           initialize this Penumbra engine proxy.
     */
    public PenumbraModelProxy(String penumbraSubKey, ISimulatorConfiguration simConfig)
    {
        // Any failure from lookup to method resolution ends in the catch below, so a constructed
        // proxy always has its engine object and both methods.
        try {
            // Builds the configuration key for this model from the Penumbra model group key and
            // penumbraSubKey.
            String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.PENUMBRA_MODEL.getKeyText(), penumbraSubKey);             
            Properties simProperties = simConfig.getProperties(propsKeyText);
            // Copying key by key into a new Properties means the additions and removals made in
            // initializeForRun change only this proxy's table, not the one returned by simConfig.
            penProperties = new Properties();
            for(Object key : simProperties.keySet()) {
                String keyText = key.toString();
                String value = simProperties.getProperty(keyText);
                penProperties.setProperty(keyText, value);              
            }
            
            // Gives this object and its Calibration and InitializationDefault annotations, plus
            // the copied properties, to the utility that sets up the annotated fields.
            Utils.initializeObjectProperties(
                this,
                Calibration.class,
                InitializationDefault.class,
                penProperties);
            
            // The class name is read from the property itself; if it is absent or names no class,
            // the lookup throws and the catch below wraps it.
            String qualifiedModelName = penProperties.getProperty("modelClass");            
            penEngineClass = Class.forName(qualifiedModelName);
            // getConstructor() finds only a public no-argument constructor, so the engine class
            // must declare one.
            Constructor<?> modelCtor = penEngineClass.getConstructor();
            penEngineObj = modelCtor.newInstance();
            // getMethod searches public methods, inherited ones included, and throws
            // NoSuchMethodException if the signature differs at all.
            initializeMethod = penEngineClass.getMethod(
                PenumbraModelProxy.PENUMBRA_ENGINE_INIT_METHOD_NAME,
                PenumbraModelProxy.PENUMBRA_ENGINE_INIT_METHOD_ARGS);
            runMethod = penEngineClass.getMethod(
                PenumbraModelProxy.PENUMBRA_ENGINE_RUN_METHOD_NAME,
                PenumbraModelProxy.PENUMBRA_ENGINE_RUN_METHOD_ARGS);
            
        } catch(Exception ex) {
            // Clears the partial state before failing; the new RuntimeException carries only ex's
            // text in its message, not ex as its cause.
            modelClass = null;
            penEngineObj = null;
            runMethod = null;
            String failMsg = "Penumbra Model Engine: FAIL!  Cannot create Penumbra Engine instance, exception="
                + ex;
            throw new RuntimeException(failMsg);
        }
    }
    
    /**
     * Value of the uniqueName calibration field.
     */
    public String getUniqueName() {
        return uniqueName;
    }
    
    /**
     * Value of the uniqueId calibration field.
     */
    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Must run after the constructor and before the first run call; it fills the location fields
     * from gS, writes every setting into penProperties as text and calls the engine's initialize
     * method once.
     */
    public void initializeForRun(GlobalState gS) {
        try {
            centerLatitude  = gS.deg_lat;
            centerLongitude = gS.deg_lon;

            // The input data location is passed on so that the penumbra engine can find the
            // surface model data file in its DEM raster format and also any driver data that it needs
            mainDirectory = gS.getInputDataLocationDir().getParent();

            // For an input folder like /data/run1/input, mainDirectory becomes "/data/run1" and
            // inputFolder "input"; a folder with no parent gives a null mainDirectory, which
            // setProperty rejects below.
            inputFolder = gS.getInputDataLocationDir().getName();
            
            // provide an elevation file name.
            elevationFile = gS.input_dem;
            
            // Each value is turned into text with String.valueOf, e.g. 0.5f becomes "0.5" and true
            // becomes "true", since the engine receives everything as Properties strings.
            penProperties.setProperty("projectName", projectName);
            penProperties.setProperty("centerLatitude", String.valueOf(centerLatitude));
            penProperties.setProperty("centerLongitude", String.valueOf(centerLongitude));
            penProperties.setProperty("useGpu", String.valueOf(useGpu));
            penProperties.setProperty("gpuDebugView", String.valueOf(gpuDebugView));
            penProperties.setProperty("totalIrradiancePercentShift", String.valueOf(totalIrradiancePercentShift));
            penProperties.setProperty("transmittanceShift", String.valueOf(transmittanceShift));
            penProperties.setProperty("calibrationGroundEffect", String.valueOf(calibrationGroundEffect));
            penProperties.setProperty("cloudIrradianceEffectCalibration", String.valueOf(cloudIrradianceEffectCalibration));
            penProperties.setProperty("aggregateFullDay", String.valueOf(aggregateFullDay));
            penProperties.setProperty("dailyGrain", String.valueOf(dailyGrain));
            penProperties.setProperty("zDimRep", zDimRep);
            
            penProperties.setProperty("mainDirectory", mainDirectory);
            penProperties.setProperty("inputFolder", inputFolder);
            // provide an elevation file name.
            penProperties.setProperty("elevationFile", elevationFile);
            penProperties.setProperty("landscapeCoverageFile", landscapeCoverageFile);
            penProperties.setProperty("skyDailyCoverageFile", skyDailyCoverageFile);
            penProperties.setProperty("populateExternalModel24HourAverageIrradiance", String.valueOf(populateExternalModel24HourAverageIrradiance));
            penProperties.setProperty("populateExternalModelEnergy", String.valueOf(populateExternalModelEnergy));

            penProperties.setProperty("predefinedDaysAssessment", String.valueOf(predefinedDaysAssessment));
            
            penProperties.setProperty("makeOutputASCIIs", String.valueOf(makeOutputASCIIs));
            penProperties.setProperty("makeOutputPNGs", String.valueOf(makeOutputPNGs));
            
            penProperties.setProperty("outputs_ASCIIs", String.valueOf(outputs_ASCIIs));
            penProperties.setProperty("outputs_PNGs", String.valueOf(outputs_PNGs));
            penProperties.setProperty("outputs_Height", String.valueOf(outputs_Height));
            penProperties.setProperty("outputs_Transmittance", String.valueOf(outputs_Transmittance));
            
            penProperties.setProperty("printLines", String.valueOf(printLines));
            penProperties.setProperty("partialPrintLines", String.valueOf(partialPrintLines));
            
            // When all output is suppressed, any configured outputDirectory is dropped from the
            // properties and no output folder is sent.
            if(gS.getAllOutputFileSuppression()) {
                penProperties.remove("outputDirectory");
                mainOutputDirectory = "";
            } else {
                // Define folder of the outputs. It is the same of all VELMA-fed model output files. 
                outputDirectory  = gS.getOutputLocationDir().getPath();
                penProperties.put("outputDirectory", outputDirectory);
                // With all four outputs_ flags false, mainOutputDirectory is "" even though
                // outputDirectory is set; if any one flag is true, both name the same folder.
                mainOutputDirectory = (((!outputs_ASCIIs) && (!outputs_PNGs) && (!outputs_Height) && (!outputs_Transmittance))) ? "" : outputDirectory;
                penProperties.put("mainOutputDirectory", mainOutputDirectory);
            }
            
            // properties that we want to ensure aren't included
            // (remove items that may have been inadvertently setup by users in the simulation)
            penProperties.remove("populateExternalModelIrradiance");
            // These keys are removed after everything else is written, so a value a user put into
            // the configuration never reaches the engine.
            penProperties.remove("populateExternalModelElapsedIrradiance");
            penProperties.remove("startTime");
            penProperties.remove("endTime");
           
            // An exception thrown inside the engine arrives here as InvocationTargetException and
            // is wrapped like any other failure.
            initializeMethod.invoke(penEngineObj, penProperties);
        } catch (Exception ex) {
            String failMsg = "Penumbra Model Engine: FAIL!  Cannot invoke Penumbra's initialize method, exception="
                    + ex;
            throw new RuntimeException(failMsg);
        }
    }

    /**
     * Handles one simulator day per call; initializeForRun must already have been called so the
     * engine is set up.
     */
    public void run(ISimulatorClock clock, GlobalState gS) {
        try {
            int yearStart = clock.getYear();
            int jDayStart = clock.getDayOfYear();
            // Start and stop are the same date, so each call covers only the clock's current day.
            int yearStop = yearStart;
            int jDayStop = jDayStart;
            
            // Leaf and above-ground stem biomass carbon, derived from the N pools and each cell's
            // cover C:N ratios, built as new arrays passed to the Penumbra engine
            // without disturbing any data inside the simulator proper.
            
            SpatialData    biomassLeafNpool    = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
            // Both N pools are read per cell at layer 0 below.
            SpatialData    biomassAgStemNpool  = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
            
            // The cell count is taken from the stem pool and also used to index the leaf pool and
            // the engine's output.
            int elCount = biomassAgStemNpool.getElementCount();
            
            float[] biomassLeafC    = new float[elCount];
            float[] biomassAgStemC  = new float[elCount];

            for(int iCell = 0; iCell < elCount; iCell++) {
                CoverSpecies cover = gS.getCoverAt(iCell);
                // Carbon is the cover's C:N ratio times the N pool value, e.g. a leaf C:N of 40
                // and 0.5 N give 20 leaf carbon for that cell.
                biomassLeafC[iCell] = cover.getBiomassCtoN(GlobalState.LsrCategory.LEAF) * biomassLeafNpool.getValueFlt(iCell, 0);
                biomassAgStemC[iCell] = cover.getBiomassCtoN(GlobalState.LsrCategory.AG_STEM) * biomassAgStemNpool.getValueFlt(iCell, 0);
            }
                
            // The engine must return a non-null array with at least elCount values; a null or
            // shorter result throws an unchecked exception that the catch below does not cover.
            float[] outputIrradiance =
                    (float[])runMethod.invoke(penEngineObj,
                        yearStart, jDayStart, yearStop, jDayStop,
                        biomassLeafC,    // C_Leaf
                        biomassAgStemC,  // C_StemAbove
                        gS.fid);         // FID
            
            // Starting from -Float.MAX_VALUE lets the first cell always win, e.g. cells 3.0, 7.5,
            // 5.0 leave 7.5; with zero cells it stays -Float.MAX_VALUE.
            maxAreaIrradiance = -Float.MAX_VALUE;
            SpatialData irradiancePool = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE);
            for(int iCell = 0; iCell < elCount; iCell++) {
              irradiancePool.setValue(iCell, 0, outputIrradiance[iCell]);
              if (outputIrradiance[iCell]>maxAreaIrradiance){
                  maxAreaIrradiance=outputIrradiance[iCell];
              }
            }
            
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Only reflection failures are wrapped here; other runtime exceptions from this method
            // pass through unchanged.
            String failMsg = "Penumbra Model Engine: FAIL!  Cannot invoke Penumbra's Run method, exception="
                    + ex;
            throw new RuntimeException(failMsg);
        }
    }
    
    /**
     * NaN before the first run; afterwards the largest cell irradiance from the most recent run.
     */
    public float getMaxAreaIrradiance(){
        return maxAreaIrradiance;
    }
 
}
