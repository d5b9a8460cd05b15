/*
 * Turns property settings into scheduled disturbances that each combine one constant with every
 * cell of one layer of a named spatial data pool. The constructor fills the annotated fields and
 * setters from the model's properties. The engine then calls apply at each step phase. When the
 * phase, loop, year and Julian day all match the active settings, apply appends one
 * ModifySpatialDataByValueDisturbance to the caller's list and logs it. This model changes no data
 * itself; it only carries the value, operation, pool name and 1-based layer to the disturbance.
 */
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
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates, on the active loops, years and Julian days, a ModifySpatialDataByValueDisturbance that
 * combines one constant value with every cell of one layer of a spatial data pool.
 */
public class ModifySpatialDataByValueDisturbanceModel implements IDisturbanceModel {

	/** How the modification value v combines with a cell's current value c. */
	public enum ModificationOp {
		/** c + v */
		ADD,
		/** c * v */
		MULTIPLY,
		/** v */
		REPLACE
	}

	/** @return the cell's new value */
	public static float getModifiedValue(ModificationOp op, float modificationValue, float currentValue) {
		// REPLACE falls to the default branch. For example, with v=2 and c=5, ADD gives 7,
		// MULTIPLY gives 10 and REPLACE gives 2.
		switch (op) {
		case ADD:
			return currentValue + modificationValue;
		case MULTIPLY:
			return currentValue * modificationValue;
		default:
			return modificationValue;
		}
	}

	@Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is modified.",
		"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges."})
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		// The set is created on first use and cleared on every call, so a repeated call replaces
		// the earlier loops rather than merging with them.
		if (activeLoops == null) {
			activeLoops = new TreeSet<>();
		}
		activeLoops.clear();
		// 1-based here; isActiveNow adds 1 to the clock's 0-based loop.
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}
	protected Set<Integer> activeLoops;

	@Description({"The comma-separated list of Year in which the spatial data pool is modified.",
		"Entries in the list may be either single years or start-end (dash-separated) ranges."})
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<>();
		}
		activeYears.clear();
		// Years are kept as given, with no offset, and are matched against the clock's year as is.
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}
	protected Set<Integer> activeYears;

	@Description({"The comma-separated list of Julian days on which the spatial data pool is modified.",
		"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges."})
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new ArrayList<>();
		}
		activeJdays.clear();
		// Julian days are kept as ranges checked against 1..366 rather than expanded into a set;
		// isActiveNow tests membership with IntegerRange.isInRange.
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
	}
	protected List<IntegerRange> activeJdays;

	@Description({"Boolean flag that specifies whether the spatial data pool is modified at the start or end of applicable simulation steps.",
		"When \"false\" (default) it is modified at the end."})
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	@Description("The value combined with every cell value of the layer.")
	@Calibration
	private float modificationValue;

	@Description({"ADD, MULTIPLY or REPLACE (default): the cell value becomes cell + value, cell * value or value."})
	@InitializationDefault("REPLACE")
	@Calibration
	void setModificationOperation(final String propertyText) {
		// The name is trimmed and upper-cased first, so " add " selects ADD. Any other name makes
		// valueOf throw IllegalArgumentException, which reaches the constructor's catch.
		modificationOperation = ModificationOp.valueOf(propertyText.trim().toUpperCase());
	}
	private ModificationOp modificationOperation;

	@Description("The key-name of the spatial data pool that this disturbance affects.")
	@Calibration
	private String spatialDataName = "";

	/** 1-based; the disturbance subtracts 1. */
	@Description("The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.")
	@InitializationDefault("1")
	@Calibration
	private int spatialDataLayer;

	/**
	 * @param modelDirectory not used: the model reads no file
	 * @param modelProps the model's properties
	 * @throws IllegalArgumentException when a property is invalid
	 */
	public ModifySpatialDataByValueDisturbanceModel(File modelDirectory, Properties modelProps) {
		try {
			// Any failure while setting a property, such as a bad operation name or number, is
			// rethrown wrapped in IllegalArgumentException, so no half-configured model is
			// returned.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	public String getShortDetailsText() {
		return "Modify Spatial Data By Value Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(getShortDetailsText());
		sb.append(" for " + spatialDataName);
		sb.append(" at Layer=" + spatialDataLayer);
		sb.append(String.format(" %s value=%s", modificationOperation, modificationValue));
		sb.append(" in Loops: " + Utils.makeCompactString(activeLoops));
		sb.append(" in Years: " + Utils.makeCompactString(activeYears));
		sb.append(" on Jdays: " + IntegerRange.makeCompactString(activeJdays));
		return sb.toString();
	}

	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
		if (isActiveNow(isStepStart, clock)) {
			// The clone gives the disturbance its own date, which later changes to the clock's
			// Calendar don't alter.
			Calendar nowDate = (Calendar) clock.getNow().clone();
			// the disturbance modifies every cell of the layer, so it takes no cells or age change
			ModifySpatialDataByValueDisturbance iDisturbance = new ModifySpatialDataByValueDisturbance(nowDate, null, null,
					modificationValue, modificationOperation, spatialDataName, spatialDataLayer);
			distList.add(iDisturbance);
			GlobalState.anonLogger.info("Scheduled at " + DisturbanceModelManager.getStepPhaseText(isStepStart) + " " + iDisturbance.getDetailsText());
		}
	}

	private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
		// All four tests must hold. For example, with occursAtStepStart false, a start-phase call
		// returns false. At the end phase, clock loop 0 is looked up as loop 1.
		return occursAtStepStart == isStepStart && activeLoops.contains(clock.getLoop() + 1) && activeYears.contains(clock.getYear())
				&& IntegerRange.isInRange(activeJdays, clock.getDayOfYear());
	}
}
