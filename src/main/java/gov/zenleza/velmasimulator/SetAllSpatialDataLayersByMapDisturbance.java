package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialDataArrayLineLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Disturbance that sets the layers of a spatial data pool from the values of a spatial-data map:
 * in every cell, each paired layer (1-based) gets the map value times the layer's fraction. Layers
 * without a fraction are left as they are.
 */
public class SetAllSpatialDataLayersByMapDisturbance implements IDisturbance {

	/** The date of this disturbance. */
	protected Calendar when;

	private final String spatialDataFileFullName;

	private final String spatialDataName;

	/** Layer (1-based) to the fraction of the map value it gets. */
	private final Map<Integer, Double> layerFractions;

	/**
	 * @param when the disturbance date; time of day ignored
	 * @param spatialDataFileFullName the map file
	 * @param spatialDataName the key-name of the pool to set
	 * @param layerFractions layer (1-based) to the fraction of the map value it gets
	 */
	public SetAllSpatialDataLayersByMapDisturbance(Calendar when, String spatialDataFileFullName, String spatialDataName,
			Map<Integer, Double> layerFractions) {
		if (when == null) {
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		this.when = Calendar.getInstance();
		this.when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		this.spatialDataFileFullName = spatialDataFileFullName;
		this.spatialDataName = spatialDataName;
		this.layerFractions = new TreeMap<>(layerFractions);
	}

	public String getDisturbanceNameText() {
		return "Set All Spatial Data Layers By Map Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(getDisturbanceNameText());
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		sb.append(String.format(" for pool %1$s with Layer:Fractions=%2$s", spatialDataName, layerFractions));
		sb.append(String.format(" using map file: \"%1$s\"", spatialDataFileFullName));
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwMgr,
			SpatialDataWriterManager sdwMgr) {
		// As the other map disturbances do, a failure is reported and ends the run.
		try {
			GlobalState gS = simEngine.getGlobalState();
			File spatialDataFile = new File(spatialDataFileFullName);
			int cellCount = gS.getCellCount();
			float[][] mapValues = new float[cellCount][1];
			IoUtils.loadSpatialArray(spatialDataFile, new SpatialDataArrayLineLoader(mapValues, 0));
			SpatialData pool = gS.getSpatialDataPool(spatialDataName);
			for (int iCell = 0; iCell < cellCount; iCell++) {
				for (Map.Entry<Integer, Double> layerFraction : layerFractions.entrySet()) {
					pool.setValue(iCell, layerFraction.getKey() - 1, mapValues[iCell][0] * layerFraction.getValue());
				}
			}
		} catch (Exception e) {
			System.out.println(getDisturbanceNameText() + " FAILED with exception " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(getDisturbanceNameText() + " FAILED: " + getDetailsText(), e);
		}
	}

	/** Only year, month and day are compared; a null argument gives false. */
	@Override
	public boolean isSameDate(Calendar other) {
		return other != null && BasicDisturbance.isSameDate(when, other);
	}

	@Override
	public Calendar getWhen() {
		return when;
	}
}
