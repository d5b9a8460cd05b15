package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;
import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base of the models that disturb the leaf, stem and root (LSR) pools of the cells a mask map
 * names, on the loops, years and Julian days of a schedule. A subclass builds its disturbance in
 * apply for the cells where {@link #isApplicable(int, int, int, int)} holds, in the step phase
 * {@link #isEligibleStepPhase(boolean)} accepts.
 * <p>
 * All the {@code @Calibration} members, the subclasses' too, are set by this constructor, so a
 * subclass's {@code @Calibration} fields must have no initializer (it would run afterwards and
 * overwrite them).
 */
public abstract class HistoricalLsrDisturbanceModel implements IDisturbanceModel {

	@Description({"The comma-separated list of loop index number (range [1, nth-Loop]) in which the disturbance occurs.",
		"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
		"For example, in a simulation run for 10 loops, this text selects loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"})
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		if (activeLoops == null) {
			activeLoops = new TreeSet<>();
		}
		activeLoops.clear();
		// 1-based here; isApplicable adds 1 to the clock's 0-based loop.
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
	}
	protected Set<Integer> activeLoops;

	@Description({"The comma-separated list of Year in which the disturbance occurs.",
		"Entries in the list may be either single years or start-end (dash-separated) ranges.",
		"For example in a simulation run between 1995 and 2010, this text selects 2000 through 2005, inclusive: 2000-2005"})
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<>();
		}
		activeYears.clear();
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
	}
	protected Set<Integer> activeYears;

	@Description({"The comma-separated list of Julian days on which the disturbance occurs.",
		"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
		"For example, this text selects days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"})
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new ArrayList<>();
		}
		activeJdays.clear();
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
	}
	protected List<IntegerRange> activeJdays;

	@Description({"Boolean flag that specifies whether the disturbance occurs at the start or end of applicable simulation steps.",
		"When \"false\" (default) it occurs at the end."})
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	/*
	 * The cells come from a mask map rather than defaulting to every watershed cell: a historical
	 * record names where each event happened, and a missing map then fails when the model is built
	 * instead of silently disturbing the whole watershed.
	 */
	@Description({"The name of the Grid ASCII (.asc) file whose cells with a value > 0 are disturbed.",
		"Unless the filename is a fully-specified path + name, it is assumed to reside in the input data location."})
	@Calibration
	private String spatialDataFileFullName = "";

	@Description({"The age change of a disturbed cell's cover: \"+n\" or \"-n\" shifts the age, \"n\" sets it.",
		"The default \"+0\" leaves it unchanged."})
	@InitializationDefault("+0")
	@Calibration
	public void initializeAgeModifier(String propertyText) {
		ageM = new AgeModifier(propertyText);
	}
	protected AgeModifier ageM;

	@Description("When \"true\", each disturbance writes maps of what it changed in the cells it disturbed.")
	@InitializationDefault("false")
	@Calibration
	protected boolean enableAutomaticSpatialReporting;

	@Description("When \"true\", those maps are trimmed to the watershed boundary.")
	@InitializationDefault("false")
	@Calibration
	protected boolean trimOutputToWatershedBoundary;

	/** The cells of the mask map with a value &gt; 0. */
	private final Set<Integer> cells = new HashSet<>();

	/**
	 * @param modelDirectory the directory a relative mask map name is resolved in
	 * @param modelProps the model's properties
	 * @throws IllegalArgumentException when a property is invalid or the mask map can't be read
	 */
	public HistoricalLsrDisturbanceModel(File modelDirectory, Properties modelProps) {
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
			File maskFile = new File(spatialDataFileFullName);
			if (!maskFile.isAbsolute()) {
				maskFile = new File(modelDirectory, spatialDataFileFullName);
			}
			AscGrid mask = new AscGrid();
			mask.load(maskFile);
			for (int iCell = 0; iCell < mask.getCellCount(); iCell++) {
				if (mask.getValueAt(iCell) > 0) {
					cells.add(iCell);
				}
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/** The model's name, heading its details. */
	public abstract String getModelNameText();

	@Override
	public String getShortDetailsText() {
		StringBuilder sb = new StringBuilder(getModelNameText());
		sb.append(" in Loops: ").append(Utils.makeCompactString(activeLoops));
		sb.append(" in Years: ").append(getActiveYearsText());
		sb.append(" on Jdays: ").append(IntegerRange.makeCompactString(activeJdays));
		sb.append(String.format(" for %1$d cells of \"%2$s\"", cells.size(), spatialDataFileFullName));
		sb.append(String.format(" age modification rule is: [%s]", ageM.getAgeModifierStateText()));
		return sb.toString();
	}

	/** @return true in the step phase the model is configured for */
	protected boolean isEligibleStepPhase(boolean isStepStart) {
		return occursAtStepStart == isStepStart;
	}

	/**
	 * @param loop the clock's 0-based loop
	 * @return true if the cell is in the mask and the loop, year and Julian day are scheduled
	 */
	protected boolean isApplicable(int iCell, int loop, int year, int jDay) {
		return cells.contains(iCell) && activeLoops.contains(loop + 1) && isActiveYear(year)
				&& IntegerRange.isInRange(activeJdays, jDay);
	}

	/** @return true if the year is scheduled */
	protected boolean isActiveYear(int year) {
		return activeYears.contains(year);
	}

	/** @return the scheduled years, for the details */
	protected String getActiveYearsText() {
		return Utils.makeCompactString(activeYears);
	}
}
