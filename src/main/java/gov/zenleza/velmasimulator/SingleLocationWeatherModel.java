/*
 * Builds the daily weather drivers for one station: air temperature, rain, snow, snow depth and
 * snow melt. Calibration fields are filled from properties, then initializeForRun sizes one
 * TemporalData series per driver to oStep steps and fills them all in a single pass over a CSV of
 * precipitation and air temperature. Precipitation is split into rain or snow, and a running
 * snowpack is carried from day to day. The getters then read every driver by the clock's loop
 * step, so initializeForRun must run before any of them.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SingleLocationWeatherModel extends BaseWeatherModel {
  
  /**
   * Column order the parser expects: precipitation is read from index 2 and air temperature from
   * index 3.
   */
  public static final String DRIVER_CSV_HEADER_TEXT = "YEAR,DATE,PRECIP,AIR_T";
  
  /**
   * Parallel to weatherDriverKeys: the entry at index i holds the column text of the driver at
   * index i.
   */
  protected static List<String> weatherDriverKeyTexts;
  protected static List<GlobalState.Driver> weatherDriverKeys;
  
  static {
    // These five drivers are the series created in initializeForRun; the getters and the parser
    // look them up by key text, so each one used there must be listed here.
    GlobalState.Driver[] weatherDriverIds = {
      GlobalState.Driver.AIR_TEMPERATURE,
      GlobalState.Driver.RAIN,
      GlobalState.Driver.SNOW,
      GlobalState.Driver.SNOW_DEPTH,
      GlobalState.Driver.SNOW_MELT
    };
    weatherDriverKeyTexts = new ArrayList<String>(weatherDriverIds.length);
    weatherDriverKeys = new ArrayList<GlobalState.Driver>(weatherDriverIds.length);
    for (GlobalState.Driver weatherDriverId : weatherDriverIds) {
      weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
      weatherDriverKeys.add(weatherDriverId);
    }
  }
  
  /**
   * Holds one TemporalData per driver, keyed by the driver's key text, with oStep rows and a
   * single column.
   */
  private TemporalDataManager driverDataManager;
  
  // Weather calibration parameters:
  
  @Description("X-coordinate of the cell within the DEM grid where this weather station is located.")
  @Calibration
  protected int xLocation;
  
  @Description("Y-coordinate of the cell within the DEM grid where this weather station is located.")
  @Calibration
  protected int yLocation;
  
  @Description({
    "Specifies the .csv file containing weather driver data values.",
    "The file can be specified by a full or partial path + file name, or by a file name alone.",
    "If a partial path or only a file name is provided, the file's location is assumed",
    "relative to the specified inputDataLocationRootName/inputDataLocationDirName.",
    "The file must contain one simulation step's weather data per line, and it must have",
    "one line for every simulation step from the first day of the forcing_start year through",
    "the last day of the forcing_end year parameter values.",
    "The file must contain 4 comma-separated values per line:",
    "Year, Jday, Precipitation, AirTemperature",
    "Where:",
    "Year is a four-digit integer value.",
    "Jday is an integer value in the range [1, 366] (366 should only appear for leap years)",
    "Precipitation is a floating-point value in millimeters.",
    "AirTemperature is a floating-point value in degrees Centigrade.",
    "The file can contain a text header line as its first line -- it is ignored if present."
  })
  @Calibration
  protected String weatherDriverDataFileName = "";
  
  @Description("Snow model snow formation temperature: if temperature > Tsn, rain, else snow.")
  @InitializationDefault("-1.0")
  @Calibration
  protected float snowFormationTemperature = -1.0f; 
  
  @Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
  @InitializationDefault("2.0")
  @Calibration
  protected float snowMeltTemperature = 2.0f;
  
  @Description("Snow model melt rate in mm of water per degree C above snow melt temperature.") 
  @InitializationDefault("5.0")
  @Calibration
  protected float snowMeltRate = 5.0f;

  @Description("Snow model rain-on-snow effect on snow melt (unitless).") 
  @InitializationDefault("0.5")
  @Calibration
  protected float rainOnSnowEffect = 0.5f;
  
  /**
   * Number of simulation steps; it bounds how many data lines are stored.
   */
  protected int oStep;
  /**
   * Count of data lines (header excluded) to skip before day 0, so the file can start before the
   * run.
   */
  protected int startDayOffset;
  
  public SingleLocationWeatherModel() {
    this.driverDataManager = new TemporalDataManager();
  }

  @Override
  public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
    // Builds the properties key from the weather-model group key and subKeyText, so each
    // configured station reads its own property set.
    String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);    
    Properties weatherProps = simConfig.getProperties(propsKeyText);
    return this.initialize(weatherProps);
  }
  
  public boolean initialize(Properties weatherProps) {
    boolean okInit = true;
    try {
      // Reflection fills every field marked @Calibration from weatherProps, using
      // @InitializationDefault values where a property is absent.
      Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, weatherProps);
    } catch (Exception e) {
      // Failure is reported by returning false and logging, not by throwing, so callers must check
      // the result.
      okInit = false;
      GlobalState.anonLogger.severe("Weather Initialization FAILED");
      GlobalState.anonLogger.severe("Please check the status of file.");
      GlobalState.anonLogger.severe("Exception was:");
      GlobalState.anonLogger.severe(e.getMessage());
    }
    return okInit;
  }
  
  @Override
  public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception {
    GlobalState gS = simEngine.getGlobalState();
    this.oStep = gS.getOstep();
    this.startDayOffset = gS.getStartDayOffset();
    for (GlobalState.Driver driverVal : SingleLocationWeatherModel.weatherDriverKeys) {
      TemporalData dataItem = new TemporalData(this.oStep, 1, 
          driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), 
          driverVal.getValueContext(), driverVal.getAvailabilityContext(), GlobalState.anonLogger);
      this.driverDataManager.put(dataItem.getKeyText(), dataItem);
    }
    // Replaces the configured name with the resolved full path; calling this twice would resolve
    // an already resolved name.
    this.weatherDriverDataFileName = gS.getInputFullName(this.weatherDriverDataFileName);    
    this.initializeWeatherDriversFromFile(this.weatherDriverDataFileName);    
  }
  
  /**
   * Same setup as the engine overload, but takes the step count and offset directly and reads an
   * already open stream rather than a named file.
   */
  protected void initializeForRun(int oStep, int startDayOffset, InputStream insDriver) throws Exception {
    this.oStep = oStep;
    this.startDayOffset = startDayOffset;
    for (GlobalState.Driver driverVal : SingleLocationWeatherModel.weatherDriverKeys) {
      TemporalData dataItem = new TemporalData(this.oStep, 1, 
          driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), 
          driverVal.getValueContext(), driverVal.getAvailabilityContext(), GlobalState.anonLogger);
      this.driverDataManager.put(dataItem.getKeyText(), dataItem);
    }
    this.initializeWeatherDriversFromFile(insDriver);    
  }
  
  protected void initializeWeatherDriversFromFile(String weatherDriverFileFullName) throws Exception {
    // The stream opened here is closed through the reader in the overload's finally block.
    FileInputStream ifsDriver = new FileInputStream(weatherDriverFileFullName);
    this.initializeWeatherDriversFromFile(ifsDriver);
  }
  
  protected void initializeWeatherDriversFromFile(InputStream insDriver) throws Exception {
    TemporalData airTDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
    TemporalData rainDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText());
    TemporalData snowDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW.getKeyText());
    TemporalData snowDepthDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_DEPTH.getKeyText());
    TemporalData snowMeltDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_MELT.getKeyText());
    BufferedReader rdrDriver = null;
    String driverLine = null;
    int startDay = this.startDayOffset;
    int headerOffset = 0;
    int iLine = 0, iDay = 0;
    try {
      // Day 0 is zeroed before parsing, so snow depth and melt have a defined first value even if
      // no data line falls in the window.
      snowDepthDriver.setValue(0, 0, 0.0f);
      snowMeltDriver.setValue(0, 0, 0.0f);
      rdrDriver = new BufferedReader(new InputStreamReader(insDriver));
      while ((driverLine = rdrDriver.readLine()) != null) {
        // Because iLine stays 0 until a data line is seen, every leading line that does not start
        // with a digit, including blank ones, is skipped as header.
        if ((iLine == 0) && (!driverLine.matches("^[0-9].*"))) {
          headerOffset = 1;
        } else {
          if ((iLine >= startDay) && (iDay < this.oStep)) {
            String[] driverTokens = driverLine.trim().split(",");
            float precipitation = Float.parseFloat(driverTokens[2].trim());
            float airT = Float.parseFloat(driverTokens[3].trim());
            airTDriver.setValue(iDay, 0, airT);
            float rainAmount = 0.0f;
            float snowAmount = 0.0f;
            // All of the day's precipitation goes either to snow or to rain, never split between
            // them.
            if (SingleLocationWeatherModel.isSnowing(airT, this.snowFormationTemperature)) {
              snowAmount = precipitation;
            } else {
              rainAmount = precipitation;
            }  
            rainDriver.setValue(iDay, 0, rainAmount);
            snowDriver.setValue(iDay, 0, snowAmount);
            // Snowpack carries over from the previous stored day; day 0 starts from bare ground.
            float newSnowDepth = (iDay < 1) ? 0.0f : snowDepthDriver.getValueFlt(iDay - 1, 0);
            newSnowDepth += snowAmount;
            float newSnowMelt = SingleLocationWeatherModel.computeSnowMelt(airT, this.snowMeltTemperature,
                this.snowMeltRate, this.rainOnSnowEffect, rainAmount);
            // Melt cannot exceed the snow available. For example, a prior depth of 10 with no new
            // snow and a computed melt of 15 gives melt 10 and depth 0.
            if (newSnowMelt > newSnowDepth) {
              newSnowMelt = newSnowDepth;
            }
            newSnowDepth -= newSnowMelt;
            snowDepthDriver.setValue(iDay, 0, newSnowDepth);
            snowMeltDriver.setValue(iDay, 0, newSnowMelt);
            ++iDay;
          }
          ++iLine;
        }
      }
    } catch (Exception ex) {
      StringBuilder sb = new StringBuilder("FATAL: SingleLocationWeatherModel.initializeWeatherDriversFromFile");
      sb.append(new StringBuilder(" oStep=").append(this.oStep).toString());
      sb.append(new StringBuilder(" startDay=").append(startDay).toString());
      // iLine counts only data lines, so adding headerOffset reports the physical line position.
      // It assumes at most one header line.
      sb.append(new StringBuilder(" Last iLine=").append(iLine + headerOffset).toString());
      sb.append(new StringBuilder(" Last iDay=").append(iDay).toString());
      sb.append(new StringBuilder(" Exception: ").append(ex.toString()).toString());
      GlobalState.anonLogger.severe(sb.toString());
      // The exception is rethrown after logging, so a malformed line within the stored window
      // aborts run setup.
      throw ex;
    } finally {
      if (rdrDriver != null) {
        rdrDriver.close();
      }
    }
  }

  /**
   * Grid column of the station cell, taken from calibration and never changed here.
   */
  public int getXlocation() { return this.xLocation; }

  public int getYlocation() { return this.yLocation; }
  
  @Override
  public String getUniqueName() { return this.uniqueName; }

  @Override
  public int getUniqueId() { return this.uniqueId; }
  
  @Override
  public float getAirTemperature(int iCell, ISimulatorClock clock) {
    // iCell is not used: every cell reads the same station series, with the row chosen by the
    // clock's loop step.
    int iNow = clock.getLoopStep();
    return this.driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
  }
  
  @Override
  public float getRain(int iCell, ISimulatorClock clock) {
    int iNow = clock.getLoopStep();
    // Holds the precipitation stored as rain for this step; it is 0 on snow days.
    return this.driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
  }

  @Override
  public float getSnow(int iCell, ISimulatorClock clock) {
    int iNow = clock.getLoopStep();
    // Holds the precipitation stored as snow for this step; it is 0 on rain days.
    return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW.getKeyText()).getValueFlt(iNow, 0);
  }
  
  @Override
  public float getSnowDepth(int iCell, ISimulatorClock clock) {
    int iNow = clock.getLoopStep();
    // Snowpack left after this step's snowfall and melt, as computed during parsing.
    return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_DEPTH.getKeyText()).getValueFlt(iNow, 0);
  }
  
  @Override
  public float getSnowMelt(int iCell, ISimulatorClock clock) {
    int iNow = clock.getLoopStep();
    // Melt for this step, already capped at the snowpack available.
    return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_MELT.getKeyText()).getValueFlt(iNow, 0);
  }

}
