/*
 * A scheduled disturbance that, on its date, reads a grid file and rewrites one layer of a named
 * spatial data pool by combining each current cell value with the map value through a supplied
 * function. The constructor keeps only the calendar date of the event. setSpatialDataProvider is
 * meant to run before apply, because it picks the pool source. apply resolves the file, takes the
 * pool from the chosen provider or else from the global state, and hands both to a line loader.
 * isSameDate matches on year, month and day only.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SimulationDataFltLineLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Modifies a specific layer of a spatial data pool using the values of a map file.
 * 
 */
public class ModifySpatialDataByMapDisturbance implements IDisturbance {

	protected Calendar when;
	private String spatialDataFileFullName;
	private String spatialDataName;
	private int spatialDataLayer;
	private ISpatialDataProvider poolProvider = null;
	private BiFunction<Float, Float, Float> mapOp;

	public ModifySpatialDataByMapDisturbance(Calendar when, 
			String spatialDataFileFullName, String spatialDataName, int spatialDataLayer) {
		// The default operation returns the map value, so each cell is replaced. For example, cell
		// 3.0 with map 7.5 gives 7.5.
		this(when, spatialDataFileFullName, spatialDataName, spatialDataLayer, (c,m) -> m);
	}
	
	public ModifySpatialDataByMapDisturbance(Calendar when, 
			String spatialDataFileFullName, String spatialDataName, int spatialDataLayer, 
			BiFunction<Float, Float, Float> mapOp) {

		if (when == null) {
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		if (mapOp == null) {
			throw new IllegalArgumentException("mapOp argument is null.");
		}
		{
			// Only year, month and day are copied into a new Calendar, so later changes to the
			// caller's object do not move this event. Hour and smaller fields keep the values from
			// the moment of construction.
			int year = when.get(Calendar.YEAR);
			int month = when.get(Calendar.MONTH);
			int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
			this.when = Calendar.getInstance();
			this.when.set(year, month, dayOfMonth);
		}
		this.spatialDataFileFullName = spatialDataFileFullName;
		this.spatialDataName = spatialDataName;
		this.spatialDataLayer = spatialDataLayer;
		this.mapOp = mapOp;
		return;
	}

	/**
	 * The first non-null provider that returns a pool for spatialDataName is chosen. With no
	 * match, or with a null or empty list, the field is reset to null so that apply uses the
	 * global state instead.
	 */
	public void setSpatialDataProvider(List<ISpatialDataProvider> availablePoolProviders) {
		if ((availablePoolProviders != null) && (!availablePoolProviders
				.isEmpty())) {
			for (ISpatialDataProvider poolProvider : availablePoolProviders) {
				if (poolProvider != null) {
					if (poolProvider.getSpatialDataPool(spatialDataName) != null) {
						this.poolProvider = poolProvider;
						return;
					}
				}
			}
		}
		this.poolProvider = null;
	}
	
	public String getDisturbanceNameText() {
		return "Modify Spatial Data By Map Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getDisturbanceNameText());
		// All three fields read the same argument, giving text such as " at: 2005-03-07".
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		sb.append(String.format(
				" using provider %1$s",
				(poolProvider == null) ? GlobalState.class.getName()
						: poolProvider.getClass().getName()
				));
		sb.append(String.format(" for pool %1$s", spatialDataName));
		sb.append(String.format(" at layer %1$s", spatialDataLayer));
		sb.append(String.format(
				" using data from file \"%1$s\"", spatialDataFileFullName));
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		try {
			GlobalState gS = simEngine.getGlobalState();
			// Locate and "put" the data.
			File spatialDataFile = new File(spatialDataFileFullName);
			// A path that exists as given is used directly. Otherwise it is resolved against the
			// global input data directory.
			if(!spatialDataFile.exists()) {
				spatialDataFile = new File(gS.getInputDataLocationDir(), spatialDataFileFullName);
			}			
			SpatialData spatialData = 
					(poolProvider == null) ? 
							gS.getSpatialDataPool(spatialDataName)
						: 
							poolProvider.getSpatialDataPool(spatialDataName)
				;
			// The configured layer counts from 1 and the loader counts from 0, so layer 1 maps to
			// index 0.
			int iLayer = spatialDataLayer - 1;
			SimulationDataFltLineLoader sdLoader
				= new SimulationDataFltLineLoader(spatialData, iLayer, mapOp);
			IoUtils.loadSpatialArray(spatialDataFile, sdLoader);
		}
		catch (Exception e) {
			// Any failure is logged and then rethrown wrapped with the full details text, so
			// callers still see the error.
			System.out.println(this.getDisturbanceNameText() + " FAILED with exception " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(this.getDisturbanceNameText() + " FAILED: " + this.getDetailsText(), e);
		}

		return;
	}

	@Override
	public boolean isSameDate(Calendar other) {
		boolean sameDate = false;
		if (other != null) {
			int year = when.get(Calendar.YEAR);
			int otherYear = other.get(Calendar.YEAR);
			int month = when.get(Calendar.MONTH);
			int otherMonth = other.get(Calendar.MONTH);
			int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
			int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);
			sameDate = (year == otherYear) && (month == otherMonth)
					&& (dayOfMonth == otherDayOfMonth);
		}
		return sameDate;
	}

	@Override
	public Calendar getWhen() {
		return when;
	}

}
