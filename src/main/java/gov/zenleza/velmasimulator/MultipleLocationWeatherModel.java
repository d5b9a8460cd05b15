/*
 * Assigns each grid cell the point weather of one configured location and forwards every weather
 * query for that cell to that location's model. initialize fills the calibration fields.
 * initializeForRun must run before any getter. It parses the locations CSV through
 * loadWeatherLocationsData and builds and starts one SingleLocationWeatherModel per row with this
 * model's snow settings. It then fills cellModels by a nearest-location search. The getters only
 * index cellModels, so the same location model answers for every cell mapped to it.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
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
 * Several point weather drivers, one per location, each cell taking the weather of its nearest
 * location. Each location is a SingleLocationWeatherModel reading its own driver file (rows
 * YEAR,DATE,PRECIP,AIR_T) and keeping its own snowpack with this model's snow parameters.
 * Distances are measured as MultipleWeightedLocationWeatherModel measures them, in three
 * dimensions with the DEM elevation as z; of equally near locations the one listed first wins.
 */
public class MultipleLocationWeatherModel extends BaseWeatherModel {

	/**
	 * Resolved to a full path by GlobalState.getInputFullName when the run starts.
	 */
	@Description({"The name of the comma-separated-values (.csv) file containing coordinates and driver-file names",
			"for each weather driver that this Multiple-Location Weather Model will use.",
			"Unless the filename is a fully-specified path + name, it is assumed to reside in the directory",
			"specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters.",
			"The row format for each line of the weather locations data file must be:",
			"x-coordinate,y-coordinate,uniqueName,driverDataFileName"})
	@Calibration
	protected String weatherLocationsDataFileName = "";

	/**
	 * These four snow settings are not used here directly; initializeForRun copies them as text
	 * into every location's properties, so all locations share them.
	 */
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

	/** Per grid cell, the model of its nearest location; set by initializeForRun. */
	protected SingleLocationWeatherModel[] cellModels;

	@Override
	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
		String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
		// Any exception while filling the fields is logged and turned into a false return, leaving
		// the caller to decide how to fail.
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, simConfig.getProperties(propsKeyText));
		} catch (Exception e) {
			GlobalState.anonLogger.severe("Weather Initialization FAILED: " + e);
			return false;
		}
		return true;
	}

	/**
	 * Loads the locations file and every location's driver file, then assigns each grid cell its
	 * nearest location. The locations take the uniqueIds after this model's own (from 1).
	 */
	@Override
	public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception {
		GlobalState gS = simEngine.getGlobalState();
		String locationsFileName = gS.getInputFullName(weatherLocationsDataFileName);
		// The stream opened here is closed by the loader's finally block, because closing the
		// BufferedReader closes the stream it wraps.
		List<WeatherLocationRecord> weatherLocations = loadWeatherLocationsData(new FileInputStream(locationsFileName));
		// Without at least one location the nearest search would set no entry of cellModels, and
		// every getter would then fail on a null.
		if (weatherLocations.isEmpty()) {
			throw new RuntimeException(String.format("No weather locations in file=\"%1$s\"", locationsFileName));
		}
		List<SingleLocationWeatherModel> locationModels = new ArrayList<>();
		// Locations take consecutive ids after this model's uniqueId, never below 1: uniqueId 5
		// gives 6, 7, ...; uniqueId 0 or -1 gives 1, 2, ...
		int locationUniqueId = Math.max(1, uniqueId + 1);
		for (WeatherLocationRecord weatherLocation : weatherLocations) {
			// A location outside the grid is rejected here because its cell index is needed below
			// to read the DEM elevation at the location.
			if (GridUtils.getCellIndex(weatherLocation.xLocation, weatherLocation.yLocation, gS.getColCount(), gS.getRowCount()) == -1) {
				throw new RuntimeException(String.format("Invalid Weather Location xCell=%1$s yCell=%2$s in file=\"%3$s\"",
						weatherLocation.xLocation, weatherLocation.yLocation, locationsFileName));
			}
			Properties locationProps = new Properties();
			locationProps.setProperty("uniqueName", weatherLocation.uniqueName);
			locationProps.setProperty("uniqueId", Integer.toString(locationUniqueId++));
			locationProps.setProperty("xLocation", Integer.toString(weatherLocation.xLocation));
			locationProps.setProperty("yLocation", Integer.toString(weatherLocation.yLocation));
			locationProps.setProperty("weatherDriverDataFileName", weatherLocation.driverFileName);
			locationProps.setProperty("snowFormationTemperature", Float.toString(snowFormationTemperature));
			locationProps.setProperty("snowMeltTemperature", Float.toString(snowMeltTemperature));
			locationProps.setProperty("snowMeltRate", Float.toString(snowMeltRate));
			locationProps.setProperty("rainOnSnowEffect", Float.toString(rainOnSnowEffect));
			SingleLocationWeatherModel locationModel = new SingleLocationWeatherModel();
			// Fails the whole run if any one location cannot take its properties.
			if (!locationModel.initialize(locationProps)) {
				throw new RuntimeException(String.format("Cannot initialize weather location \"%1$s\"", weatherLocation.uniqueName));
			}
			// Starts each location before the mapping, so every model in locationModels is ready
			// to answer queries.
			locationModel.initializeForRun(simEngine);
			locationModels.add(locationModel);
		}

		int gridCols = gS.getColCount();
		int gridRows = gS.getRowCount();
		cellModels = new SingleLocationWeatherModel[gS.getCellCount()];
		for (int iCell = 0; iCell < cellModels.length; iCell++) {
			// Cell coordinates are column and row indices, the same grid units as the locations' x
			// and y.
			double xCell = GridUtils.getColIndex(iCell, gridCols, gridRows);
			double yCell = GridUtils.getRowIndex(iCell, gridCols, gridRows);
			// Starting from Double.MAX_VALUE lets the first location examined set the cell unless
			// its distance is not finite.
			double nearestDistance = Double.MAX_VALUE;
			for (SingleLocationWeatherModel locationModel : locationModels) {
				// The location's own cell index, used only to read the DEM elevation there.
				int iWeather = GridUtils.getCellIndex(locationModel.getXlocation(), locationModel.getYlocation(), gridCols, gridRows);
				double distance = GridUtils.getLinearDistance(xCell, yCell, gS.getDemAt(iCell),
						locationModel.getXlocation(), locationModel.getYlocation(), gS.getDemAt(iWeather));
				if (distance < nearestDistance) {
					nearestDistance = distance;
					cellModels[iCell] = locationModel;
				}
			}
		}
	}

	@Override
	public float getAirTemperature(int iCell, ISimulatorClock clock) {
		// The cell index is passed through unchanged, so the location model sees the querying
		// cell, not its own location cell.
		return cellModels[iCell].getAirTemperature(iCell, clock);
	}

	@Override
	public float getRain(int iCell, ISimulatorClock clock) {
		return cellModels[iCell].getRain(iCell, clock);
	}

	@Override
	public float getSnow(int iCell, ISimulatorClock clock) {
		return cellModels[iCell].getSnow(iCell, clock);
	}

	@Override
	public float getSnowDepth(int iCell, ISimulatorClock clock) {
		return cellModels[iCell].getSnowDepth(iCell, clock);
	}

	@Override
	public float getSnowMelt(int iCell, ISimulatorClock clock) {
		return cellModels[iCell].getSnowMelt(iCell, clock);
	}

	/**
	 * Reads the rows of a weather locations file; MultipleWeightedLocationWeatherModel reads its file
	 * with this too.
	 */
    protected static List<WeatherLocationRecord> loadWeatherLocationsData(InputStream insTable) throws Exception
    {
        // Returns the rows in file order; that order decides ties in the nearest search and the
        // order of location ids.
        List<WeatherLocationRecord> weatherList = new ArrayList<WeatherLocationRecord>();
        BufferedReader rdrDriver = null;
        String driverLine = null;
        int iLine = 0;
        try
        {
            rdrDriver = new BufferedReader(new InputStreamReader(insTable));
            while ((driverLine = rdrDriver.readLine()) != null)
            {
                // iLine stays 0 until a row is parsed, so every leading line not starting with a
                // digit, such as a header, is skipped. After the first data row every line is
                // parsed: for "x,y,name,file" then "10,20,A,a.csv", the header is skipped and the
                // second line becomes a record.
                if ((iLine > 0) || (driverLine.matches("^[0-9].*")))
                {
                    WeatherLocationRecord weatherRecord = new WeatherLocationRecord();
                    weatherRecord.parseFromCsvText(driverLine);
                    weatherList.add(weatherRecord);
                    iLine ++;
                }
            }
        }
        catch(Exception ex)
        {
            // iLine counts the rows parsed before the failure, so the failing row is data row
            // iLine + 1 counting from 1. The list is cleared and the exception rethrown, so
            // callers get either every row or an exception.
            StringBuilder sb;
            sb = new StringBuilder("FATAL: MultipleLocationWeatherModel.loadWeatherLocationsTable");
            sb.append(new StringBuilder(" Last iLine=").append(iLine).toString());
            sb.append(new StringBuilder(" Exception: ").append(ex.toString()).toString());
            GlobalState.anonLogger.severe(sb.toString());
            weatherList.clear();
            throw ex;
        }
        finally
        {
            // The reader is null only if wrapping the stream failed.
            if (rdrDriver != null) {
                rdrDriver.close();
            }
        }
        return(weatherList);
    }

    /**
     * One row of the locations file: grid column, grid row, location name and driver file name.
     */
    protected static class WeatherLocationRecord
    {
        public int xLocation;
        public int yLocation;
        public String uniqueName;
        public String driverFileName;

        /**
         * Coordinates of -1 lie outside the grid until parseFromCsvText sets them.
         */
        public WeatherLocationRecord() { this(-1, -1, "", ""); }

        public WeatherLocationRecord(int xLocation, int yLocation, String uniqueName, String driverFileName)
        {
            this.xLocation = xLocation;
            this.yLocation = yLocation;
            this.uniqueName = uniqueName;
            this.driverFileName = driverFileName;
        }

        public void parseFromCsvText(String csvText)
        {
            // Tokens past the fourth are ignored, and a name cannot contain a comma. Fewer than
            // four tokens or a non-integer coordinate throws, and the loader's catch logs and
            // rethrows it.
            String[] csvTokens = csvText.trim().split(",");
            xLocation = Integer.parseInt(csvTokens[0].trim());
            yLocation = Integer.parseInt(csvTokens[1].trim());
            uniqueName = csvTokens[2].trim();
            driverFileName = csvTokens[3].trim();
        }

        @Override
        public String toString()
        {
            // Writes the four fields in the order parseFromCsvText reads them, so the output
            // parses back to the same record.
            return String.format("%1$s,%2$s,%3$s,%4$s", xLocation, yLocation, uniqueName, driverFileName);
        }
    }
}
