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

/**
 * A class to provide weather data and act on the weather phenomena it provides.
 * This default class implementation uses uniform values for air temperature and
 * rain, which are read in from files. Snow, snow depth, and snow melt are computed
 * using the current values of air temperature and rain and the previous day's
 * snow depth. Effects of soil or vegetation on snow melt are not computed.
 */
public class DefaultWeatherModel extends BaseWeatherModel {

    /**
     * Parallel lists filled once by the static block below. Entry i of each list names the same
     * driver, in the order AIR_TEMPERATURE, RAIN, SNOW, SNOW_DEPTH, SNOW_MELT.
     */
    protected static List<String> weatherDriverKeyTexts;
    protected static List<GlobalState.Driver> weatherDriverKeys;

    static {
        // Adding a driver here makes initializeForRun allocate a series for it. The file loader
        // only looks up and fills these five by key.
        GlobalState.Driver[] weatherDriverIds = {
            GlobalState.Driver.AIR_TEMPERATURE,
            GlobalState.Driver.RAIN,
            GlobalState.Driver.SNOW,
            GlobalState.Driver.SNOW_DEPTH,
            GlobalState.Driver.SNOW_MELT
        };
        weatherDriverKeyTexts = new ArrayList<>(weatherDriverIds.length);
        weatherDriverKeys = new ArrayList<>(weatherDriverIds.length);
        for (GlobalState.Driver weatherDriverId : weatherDriverIds) {
            weatherDriverKeyTexts.add(weatherDriverId.getColumnText());
            weatherDriverKeys.add(weatherDriverId);
        }
    }

    /**
     * Holds one single-column series per weather driver, keyed by the driver's key text. It is
     * filled in initializeForRun and read by the getters.
     */
    private TemporalDataManager driverDataManager;

    @Description({
        "Specifies the .csv file containing precipitation driver data values.",
        "The value can be a full or partial path + a file name, or as a file name alone.",
        "If specified by a partial path or only a file name, the file's location is assumed",
        "relative to the specified inputDataLocationRootName/inputDataLocationDirName.",
        "The file's format must be either 1 temperature value per line,",
        "or a trio of values per line with the form: year, jday, temperature_value.",
        "No other formats are allowed.",
        "Precipitation values are assumed to be in millimeters.",
        "If year and jday values are included, years must be a four-digit values,",
        "and jdays must be in the range [0, 366] (jday 366 should only occur with leap year values)."
    })
    @Calibration
    public String rainDriverDataFileName;

    @Description({
        "Specifies the .csv file containing air temperature driver data values.",
        "The value can be a full or partial path + a file name, or as a file name alone.",
        "If specified by a partial path or only a file name, the file's location is assumed",
        "relative to the specified inputDataLocationRootName/inputDataLocationDirName.",
        "The file's format must be either 1 temperature value per line,",
        "or a trio of values per line with the form: year, jday, temperature_value.",
        "No other formats are allowed.",
        "Temperature value are assumed to be in degrees Centigrade.",
        "If year and jday values are included, years must be a four-digit values,",
        "and jdays must be in the range [0, 366] (jday 366 should only occur with leap year values)."
    })
    @Calibration
    public String airTemperatureDriverDataFileName;

    @Description({
        "Snow model snow formation temperature: if temperature > Tsn, precip driver value is rain, else snow."
    })
    @InitializationDefault("-1.0")
    @Calibration
    protected float snowFormationTemperature;
    @Description({
        "Snow model melt temperature: if temperature > Tmlt, snow melts."})
    @InitializationDefault("2.0")
    @Calibration
    protected float snowMeltTemperature;
    @Description({
        "Snow model melt rate in mm of water per degree C above snow melt temperature."
    })
    @InitializationDefault("5.0")
    @Calibration
    protected float snowMeltRate;
    @Description({
        "Snow model rain-on-snow effect on snow melt (unitless)."})
    @InitializationDefault("0.5")
    @Calibration
    protected float rainOnSnowEffect;

    /**
     * Number of days each series holds. It is copied from GlobalState before the series are
     * allocated.
     */
    protected int oStep;
    /**
     * Count of leading lines skipped in both driver files before day 0 is stored.
     */
    protected int startDayOffset;

    /**
     * Constructor sets defaults for object properties and then allocates data objects.
     */
    public DefaultWeatherModel() {
        this.rainDriverDataFileName = "";
        this.airTemperatureDriverDataFileName = "";
        // These four values repeat the @InitializationDefault texts above, so change both
        // together.
        this.snowFormationTemperature = -1.0F;
        this.snowMeltTemperature = 2.0F;
        this.snowMeltRate = 5.0F;
        this.rainOnSnowEffect = 0.5F;
        this.driverDataManager = new TemporalDataManager();
    }

    /**
     * The factory-style initialization method.
     * @param simConfig the simulation properties configurator.
     * @param subKeyText the subkey text for this object.
     * @return flag = true when initialization succeeded, otherwise false.
     */
    @Override
    public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
        // addDerivedDefaultWeatherParameters registers its properties under the class's simple
        // name as subkey.
        String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
        Properties weatherProps = simConfig.getProperties(propsKeyText);
        return initialize(weatherProps);
    }

    /**
     * Reports failure by logging and returning false, so callers must check the result. No
     * exception leaves this method.
     */
    public boolean initialize(Properties weatherProps) {
        boolean okInit = true;
        try {
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, weatherProps);
        } catch (Exception e) {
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
        // Both values must be read before the series are sized and the files are loaded, because
        // the loader bounds its loop with them.
        oStep = gS.getOstep();
        startDayOffset = gS.getStartDayOffset();

        for (GlobalState.Driver driverVal : weatherDriverKeys) {
            // Width 1: every series has a single column and all readers use column 0, so one value
            // per day serves every cell.
            TemporalData dataItem = new TemporalData(
                    oStep, 1,
                    driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(),
                    driverVal.getValueContext(), driverVal.getAvailabilityContext(),
                    GlobalState.anonLogger);
            this.driverDataManager.put(dataItem.getKeyText(), dataItem);
        }

        // The stored names are replaced by their resolved full names.
        this.rainDriverDataFileName = gS.getInputFullName(this.rainDriverDataFileName);
        this.airTemperatureDriverDataFileName = gS.getInputFullName(this.airTemperatureDriverDataFileName);
        // Must follow the loop above, because the loader fetches the series it fills from
        // driverDataManager.
        this.initializeWeatherDriversFromFiles(
                this.rainDriverDataFileName,
                this.airTemperatureDriverDataFileName);
    }

    public void initializeWeatherDriversFromFiles(String rainFileFullName, String airtFileFullName) throws Exception {
        FileInputStream ifsRain = new FileInputStream(rainFileFullName);
        FileInputStream ifsAirt;
        try {
            ifsAirt = new FileInputStream(airtFileFullName);
        } catch (Exception e) {
            ifsRain.close();
            throw e;
        }
        this.initializeWeatherDriversFromFiles(ifsRain, ifsAirt);
    }

    /**
     * Reads both streams line by line in lockstep, skips the first startDayOffset lines and stores
     * at most oStep days. Both readers, and with them both streams, are closed on every exit. Any
     * failure is logged with the line and day reached, then rethrown.
     */
    public void initializeWeatherDriversFromFiles(InputStream inRain, InputStream inAirT) throws Exception {
        TemporalData airTDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText());
        TemporalData rainDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText());
        TemporalData snowDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW.getKeyText());
        TemporalData snowDepthDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_DEPTH.getKeyText());
        TemporalData snowMeltDriver = this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_MELT.getKeyText());

        BufferedReader rdrRain = null;
        BufferedReader rdrAirT = null;
        String rainLine = null;
        String airtLine = null;
        int startDay = this.startDayOffset;
        int iLine = 0;
        int iDay = 0;

        try {
            // Day 0 of depth and melt is preset so it is defined even when no line gets processed,
            // for example when the files have no more than startDayOffset lines.
            snowDepthDriver.setValue(0, 0, 0.0F);
            snowMeltDriver.setValue(0, 0, 0.0F);

            rdrRain = new BufferedReader(new InputStreamReader(inRain));
            rdrAirT = new BufferedReader(new InputStreamReader(inAirT));

            GlobalState.anonLogger.config(new StringBuilder().append("Per-day moisture Start Day=").append(startDay).toString());

            // The && short-circuits, so an air temperature line is read only after a rain line,
            // and the loop ends at the end of the shorter file. Once oStep days are stored, it
            // keeps reading to that end without storing anything.
            while (((rainLine = rdrRain.readLine()) != null) && ((airtLine = rdrAirT.readLine()) != null)) {
                // Line n of one file must describe the same day as line n of the other. The skip
                // count applies to both.
                if ((iLine >= startDay) && (iDay < oStep)) {
                    // Splits on commas with any surrounding spaces: "2001 , 45, 3.5" gives
                    // ["2001", "45", "3.5"].
                    String[] airtTokens = airtLine.trim().split("\\s*,\\s*");
                    String[] rainTokens = rainLine.trim().split("\\s*,\\s*");
                    // A single field is taken as the value; with three or more fields the value is
                    // field 2. A line with exactly two fields throws
                    // ArrayIndexOutOfBoundsException. A blank line gives [""], on which parseFloat
                    // throws.
                    int airtValueIndex = (airtTokens.length < 2) ? 0 : 2;
                    int rainValueIndex = (rainTokens.length < 2) ? 0 : 2;
                    float airT = Float.parseFloat(airtTokens[airtValueIndex].trim());
                    float precipitation = Float.parseFloat(rainTokens[rainValueIndex].trim());
                    airTDriver.setValue(iDay, 0, airT);
                    float rainAmount = 0.0F;
                    float snowAmount = 0.0F;
                    // A day's precipitation goes entirely to snow or entirely to rain, never
                    // split.
                    if (isSnowing(airT, snowFormationTemperature)) {
                        snowAmount = precipitation;
                    } else {
                        rainAmount = precipitation;
                    }
                    rainDriver.setValue(iDay, 0, rainAmount);
                    snowDriver.setValue(iDay, 0, snowAmount);
                    // Depth carries over from the previous stored day, and day 0 starts from zero,
                    // so snow on skipped lines is not counted. Example: 12.0 mm yesterday plus 4.0
                    // mm of new snow gives 16.0 before melt.
                    float newSnowDepth = ((iDay < 1) ? 0.0F : snowDepthDriver.getValueFlt(iDay - 1, 0)) + snowAmount;
                    float newSnowMelt = computeSnowMelt(airT, snowMeltTemperature, snowMeltRate, rainOnSnowEffect, rainAmount);
                    // Melt is capped at the snow on hand: with 3.0 mm available and 5.0 mm
                    // computed, melt is 3.0 and depth becomes 0.0.
                    if (newSnowMelt > newSnowDepth) {
                        newSnowMelt = newSnowDepth;
                    }
                    newSnowDepth -= newSnowMelt;
                    snowDepthDriver.setValue(iDay, 0, newSnowDepth);
                    snowMeltDriver.setValue(iDay, 0, newSnowMelt);
                    iDay++;
                }
                iLine++;
            }
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder("FAIL! DefaultWeather.initializeWeatherDriversFromFiles");
            sb.append(new StringBuilder().append(" oStep=").append(oStep).toString());
            sb.append(new StringBuilder().append(" startDay=").append(startDay).toString());
            sb.append(new StringBuilder().append(" Last iLine=").append(iLine).toString());
            sb.append(new StringBuilder().append(" Last iDay=").append(iDay).toString());
            sb.append(new StringBuilder().append(" Exception: ").append(ex.toString()).toString());
            GlobalState.anonLogger.severe(sb.toString());
            throw ex;
        } finally {
            // The null checks cover failures that occur before the readers exist, such as in the
            // two presets at the top of the try block.
            if (rdrRain != null) {
                rdrRain.close();
            }
            if (rdrAirT != null) {
                rdrAirT.close();
            }
        }
    }

    @Override
    public String getUniqueName() {
        return this.uniqueName;
    }

    @Override
    public int getUniqueId() {
        return this.uniqueId;
    }

    /**
     * A method to get current temperature value for a specified region (iCell) of the spatial map.
     * @param iCell the index of a spatial region on the spatial field map.
     * @param clock the simulation clock.
     * @return the variable's value as a float.
     */
    @Override
    public float getAirTemperature(int iCell, ISimulatorClock clock) {
        // The loop step is used directly as the day index and must be below oStep. iCell is
        // ignored because the values are uniform.
        int iNow = clock.getLoopStep();
        return this.driverDataManager.getTemporalData(GlobalState.Driver.AIR_TEMPERATURE.getKeyText()).getValueFlt(iNow, 0);
    }

    /**
     * A method to get the current rain fall value for a specified region (iCell) of the spatial map.
     * @param iCell the index of a spatial region on the spatial field map.
     * @param clock the simulation clock.
     * @return the variable's value as a float.
     */
    @Override
    public float getRain(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return this.driverDataManager.getTemporalData(GlobalState.Driver.RAIN.getKeyText()).getValueFlt(iNow, 0);
    }

    /**
     * A method to get current snow fall value for a specified region (iCell) of the spatial map.
     * @param iCell the index of a spatial region on the spatial field map.
     * @param clock the simulation clock.
     * @return the variable's value as a float.
     */
    @Override
    public float getSnow(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW.getKeyText()).getValueFlt(iNow, 0);
    }

    /**
     * A method to get current snow depth for a specified region (iCell) of the spatial map.
     * @param iCell the index of a spatial region on the spatial field map.
     * @param clock the simulation clock.
     * @return the variable's value as a float.
     */
    @Override
    public float getSnowDepth(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_DEPTH.getKeyText()).getValueFlt(iNow, 0);
    }

    /**
     * A method to get current snow melt for a specified region (iCell) of the spatial map.
     * @param iCell the index of a spatial region on the spatial field map.
     * @param clock the simulation clock.
     * @return the variable's value as a float.
     */
    @Override
    public float getSnowMelt(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return this.driverDataManager.getTemporalData(GlobalState.Driver.SNOW_MELT.getKeyText()).getValueFlt(iNow, 0);
    }

    /**
     * Copies the rain and air temperature file names and the four snow parameters from the
     * calibration property files into the weather model group. They are stored under the class's
     * simple name as subkey, which is returned. The last key part of each setProperty call equals
     * a field name of this class, so keep them in step when renaming.
     */
    public static String addDerivedDefaultWeatherParameters(ISimulatorConfiguration simConfig) {
        String modelName = DefaultWeatherModel.class.getSimpleName();
        String uniqueName = "Default Weather Model";
        String uniqueIdText = "1";
        String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();

        String inputFileRain = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_rain"));
        String inputFileAirT = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "input_at"));
        String TsnText = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tsn"));
        String TmltText = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "Tmlt"));
        String DDsText = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "DDs"));
        String rosText = simConfig.getProperty(
                simConfig.getKeyText(calibrationGroupKeyText, "VelmaCalibration.properties", "ros"));

        String weatherGroupKeyText = ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText();
        String weatherSubKeyText = modelName;
        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL, weatherSubKeyText, uniqueName, uniqueIdText, modelName);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "uniqueName"), uniqueName);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainDriverDataFileName"), inputFileRain);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "airTemperatureDriverDataFileName"), inputFileAirT);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowFormationTemperature"), TsnText);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltTemperature"), TmltText);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "snowMeltRate"), DDsText);
        simConfig.setProperty(simConfig.getKeyText(weatherGroupKeyText, weatherSubKeyText, "rainOnSnowEffect"), rosText);

        return weatherSubKeyText;
    }

}
