package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * SpatialWriterBase is the abstract base class used by VELMA Simulator for all
 * spatial data writers. To create your own spatial output writer, inherit from
 * this base class.
 * <p>
 * Note that each spatial output writer is passed a &quot;source list&quot; when
 * it is created. The contents of that list depends on the writer's type. The
 * writer calls the getDataSourceText method to retrieve this list as a readable
 * string for logging purposes.
 * 
 */
public abstract class SpatialWriterBase {

  // CLASS DATA MEMBERS
  @Description("The spatial writer model's actual Java class name.")
  @Calibration
  protected String modelClass = "";
  
  // PROPERTY INITIALIZATION METHODS

  /**
   * The loopIndex (1, 2, 3, etc.) values for which 
   * this writer generates output.
   */
  @Description({
      "The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data source is output.",
      "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
      "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
      "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10" })
  @Calibration
  public void initializeActiveLoops(String propertyText) {
    // These fields have no initializer, so the set is created on first use. Clearing it means a
    // repeated call replaces the schedule instead of merging into it.
    if (activeLoops == null) {
      activeLoops = new TreeSet<>();
    }
    activeLoops.clear();
    // Loop numbers below 1 are rejected, because loops are counted from 1 to match isActiveNow.
    Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
  }

  /**
   * The simulation years for which this  writer generates output.
   */
  @Description({
      "The comma-separated list of Year in which the spatial data source is output.",
      "Entries in the list may be either single years or start-end (dash-separated) ranges.",
      "A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
      "For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005" })
  @Calibration
  public void initializeActiveYears(String propertyText) {
    if (activeYears == null) {
      activeYears = new TreeSet<>();
    }
    activeYears.clear();
    // Years use a lower bound of 0, unlike loops, which start at 1.
    Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
  }

  /**
   * The Julian days on which this writer generates output.
   */
  @Description({
      "The comma-separated list of Julian days on which the spatial data source is output.",
      "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
      "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
      "For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365" })
  @Calibration
  public void initializeActiveJdays(String propertyText) {
    if (activeJdays == null) {
      activeJdays = new ArrayList<>();
    }
    activeJdays.clear();
    // Days are stored as ranges rather than expanded into single days. Membership is tested with
    // IntegerRange.isInRange, within the bounds 1 to 366.
    Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
  }  

  /**
   * Flag:  true -> the data output files trimmed to the bounding box of the current watershed.
   * False -> ouput files cover the full DEM grid dimensions.
   */
  @Description({
    "When set true, dimensions of the output file are set to bounding box of current watershed.",
    "When set false, dimensions of the output file match dimensions of original DEM grid ascii file.",
    "Default == false (i.e. output to the full DEM grid dimensions)."
  })
  @InitializationDefault("false")
  @Calibration
  protected boolean trimOutputToWatershedBoundary = false;

  /**
   * Flag:  true -> write actual values for cells outside the current watershed
   * False -> write the NO DATA VALUE for all cells outside the current watershed
   * 
   * @see #trimOutputToWatershedBoundary
   */
  @Description({
      "When set true, the actual values of cells outside the watershed are written to the output file.",
      "When set false (default) a NoData value (-9999) is written to the output file for any cell outside the watershed."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean allowNonWatershedCellValues = false;

  /**
   * Configures the path or location for file output.
   * By default, if not provided or left blank, the spatial writer will 
   * send its output to the run's root output location.   
   */
  @Description({
    "Specifies the location where this spatial writer will create its output files.",
    "If the location specified is a partial path, that path is assumed to be relative",
    "to the simulation run's primary results location.",
    "When left blank (its default value) results are written to the simulation run's primary results location.",
    "If the location specified already exists, the spatial writer assumes it may overwrite existing files."  
  })
  @InitializationDefault("")
  @Calibration
  public void initializeResultsLocation(String propertyText) {
    // Null or empty input sets resultsLocation to null. Any earlier value is dropped.
    if (Utils.isNullOrEmpty(propertyText)) {
      resultsLocation = null;
    } else {
      this.resultsLocation = new File(propertyText);
      // An absolute path is used as given. A relative path is resolved against the run's output
      // location.
      if (!this.resultsLocation.isAbsolute()) {
        // file location is relative to RUN results location
        try {
          this.resultsLocation = new File(gS.getOutputFullName(resultsLocation.getPath(), false));
        } catch (Exception x) {
          String msg = new StringBuilder("FAIL: Spatial Writer cannot initialize results location with value = \"")
              .append(propertyText).append("\"")
              .toString();
          // If resolving fails, only a warning is logged, and resultsLocation keeps the unresolved
          // relative File.
          GlobalState.anonLogger.warning(msg);
        }
      }
    }
  }

  // ABSTRACT METHODS -- MUST BE OVERRIDDEN BY SUBCLASS
  /**
   * The spatial data writer needs a list of spatial data pools (or other output
   * quantities) to write output for. Each writer defines what titles are valid.
   * 
   * @param sourceText
   */
  @Calibration
  public abstract void initializeSpatialDataSources(String sourceText);

  // CLASS DATA MEMBERS
  protected Set<Integer> activeLoops;
  protected Set<Integer> activeYears;
  protected List<IntegerRange> activeJdays;
  
  /**
   * A null value means no location was configured for this writer.
   */
  protected File resultsLocation = null;

  protected GlobalState gS;
  /**
   * These are set once in the constructor and never reassigned.
   */
  final protected List<String> writerSpatialPoolKeyText;
  final protected List<ISpatialDataProvider> writerGetMethodSources;
  

  // CONSTRUCTOR
  /**
   * Spatial Data Writer Base Class Constructor
   * @param gS Global State of the VELMA Simulator
   * @param writerSources  the spatial data pools that this writer references for output
   * @param props  the scheduling (loops, years, jdays) and output location
   */
  public SpatialWriterBase(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {
    this.gS = gS;
    this.writerGetMethodSources = writerSources;
    // This takes the pool key names once, at construction time.
    writerSpatialPoolKeyText = gS.getSpatialDataPoolKeyNames();
    try {

      // INITIALIZE OBJECT PROPERTIES
      Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);

      // WARNINGS -- check spatial data trigger configuration
      StringBuilder sbWarn = new StringBuilder();
      // An empty schedule only triggers a warning. The writer is still built, but isActiveNow can
      // never return true.
      if (this.activeLoops.isEmpty()) {
        sbWarn.append(" Loops=NONE");
      }
      if (this.activeYears.isEmpty()) {
        sbWarn.append(" Years=NONE");
      }
      if (this.activeJdays.isEmpty()) {
        sbWarn.append(" Jdays=NONE");
      }
      if (sbWarn.length() > 0) {
        sbWarn.insert(0, "Spatial Writer is missing configuration data and will never output data.");
        GlobalState.anonLogger.warning(sbWarn.toString());
      }

    } catch (IllegalArgumentException ex) {
      // Every construction failure reaches the caller as an IllegalArgumentException.
      throw new IllegalArgumentException(ex); // let caller deal with it
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * getDetailsText
   * compile and return a string listing this spatial writer's settings.
   */
  public String getDetailsText() {
    StringBuilder sb = new StringBuilder("Spatial Writer");
    sb.append(new StringBuilder(" type=\"").append(this.modelClass).append("\"").toString());
    sb.append(new StringBuilder(" active=").append(this.isActive()).toString());
    sb.append(new StringBuilder(" in loops: ").append(Utils.makeCompactString(activeLoops)).toString());
    sb.append(new StringBuilder(" in years: ").append(Utils.makeCompactString(activeYears)).toString());
    sb.append(new StringBuilder(" on jdays: ").append(IntegerRange.makeCompactString(activeJdays)).toString());
    sb.append(new StringBuilder(" for: ").append(getDataSourceText()).toString());
    sb.append(new StringBuilder(" resultsLocation=\"").append(this.resultsLocation).append("\"").toString());
    return sb.toString();
  }
  
  /**
   * isActive OVERRIDE ME to indicate status of the writer
   * Just return true if subclass has no on/off toggle
   * Optionally... return false if writer has been globally shutdown
   * or globally suspended
   * @return 
   */
  public abstract boolean isActive();

  /**
   * getDataSourceText
   * @return a comma delimited string with a token for the name of each of the writer's sources
   */
  public abstract String getDataSourceText();
  
  public abstract String getFileExt();


  /**
   * isActiveNow
   * @param clock
   * @return true if the clock's current loop, year, and 
   * Julian day are all in the output Loops[], Years[], and Jdays[] (respectively)
   */
  public boolean isActiveNow(ISimulatorClock clock) {
    // Converts the zero-based clock loop to the one-based numbers held in activeLoops.
    int iLoop = clock.getLoop() + 1;
    int iYear = clock.getYear();
    int jDay = clock.getDayOfYear();
    // The loop, the year and the day must all be scheduled. Loops "1", years "2000-2005" and jdays
    // "365" produce output only on day 365 of each year from 2000 to 2005, and only in loop 1.
    if (this.activeLoops.contains(iLoop)) {
      if (this.activeYears.contains(iYear)) {
        if (IntegerRange.isInRange(activeJdays, jDay)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * getDataSourceName -- OPTIONALLY OVERRIDE ME 
   * For writers that use a single data source, return the name or key for that source.
   * @return an empty string
   */
  public String getDataSourceName() {
    return "";
  }

  /**
   * needsDataBuffer -- OPTIONALLY OVERRIDE ME 
   * For writers that use float[] buffer to pass data to a source item,
   * override this method to return true otherwise return false.
   * @return false
   */
  public boolean needsDataBuffer() {
    return false;
  }

  /**
   * getResultsLocation
   * @return 
   */
  public File getResultsLocation() {
    return this.resultsLocation;
  }
  
  /**
   * writeSpatialData -- OVERRIDE ME
   * Write the spatial data at the specified clock step to the appropriate output file.
   * @param clock 
   */
  public abstract void writeSpatialData(ISimulatorClock clock);

}
