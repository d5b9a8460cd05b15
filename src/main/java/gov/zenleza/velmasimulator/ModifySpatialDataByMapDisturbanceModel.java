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
import java.util.function.BiFunction;

/**
 * Class that defines a model for when and how to set values into a SpatialData
 * pool based on the supplied parameters. IDisturbanceModel objects are somewhat like a blueprint
 * for IDisturbance objects which are created and added to the DisturbanceModelManager 
 * in order to force discrete events into the simulation.  It allows the modeler
 * to add (create) discrete modification events on specific matching loop #'s, year #'s and/or jDay #'s
 * but the actual assignment can be made using one of two groups of modifications operations or modes.  
 * {@link CellOutcome} is an enum type whose values specify whether the cell values are to be augmented
 * or replaced with the contents of the map.  {@link MapValueMode} is an enum type whose values specify 
 * how the values are to be modified (combined).  For the {@link CellOutcome#AUGMENT} mode, the {@link MapValueMode#VALUE}
 * enum value signifies addition of the cell value and the map value while the {@link MapValueMode#FRACTION} enum 
 * value signifies adding the product of the cell value and the map value to the cell value.  For the {@link CellOutcome#REPLACE} mode, the
 * {@link MapValueMode#VALUE} enum value specifies assigning the map value directly to the cell, while the 
 * {@link MapValueMode#FRACTION} enum value specifies assigning the product of the map value and the current
 * cell value (before assignment) to the cell.
 * 
 */
public class ModifySpatialDataByMapDisturbanceModel implements IDisturbanceModel {

	public enum CellOutcome {
		AUGMENT, REPLACE
	}
	
	public enum MapValueMode {
		VALUE, FRACTION
	}

	private File modelDirectory;

	protected Set<Integer> activeLoops;
	
	protected Set<Integer> activeYears;
	
	protected List<IntegerRange> activeJdays;
	
	public ModifySpatialDataByMapDisturbanceModel(File modelDirectory,
		Properties modelProps) {
		try {
			// Field initializers have already set the defaults REPLACE and VALUE before properties
			// are applied. mapOp must be built after this call because it depends on the final
			// outcome and mapMode.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
			this.modelDirectory = modelDirectory;
			if (outcome==CellOutcome.AUGMENT && mapMode==MapValueMode.VALUE) {
				// Worked values with cell c=10 and map m=0.2: AUGMENT/VALUE gives 10.2,
				// AUGMENT/FRACTION gives 12, REPLACE/VALUE gives 0.2, REPLACE/FRACTION gives 2.
				mapOp = (c,m) -> c+m;
			} else if (outcome==CellOutcome.AUGMENT && mapMode==MapValueMode.FRACTION) {
				mapOp = (c,m) -> c+(m*c);
			} else if (outcome==CellOutcome.REPLACE && mapMode==MapValueMode.VALUE) {
				mapOp = (c,m) -> m;
			} else if (outcome==CellOutcome.REPLACE && mapMode==MapValueMode.FRACTION) {
				mapOp = (c,m) -> m*c;
			} else {
				// Each enum has two values, so all non-null combinations are covered above. This
				// branch runs only when outcome or mapMode is null.
				throw new IllegalArgumentException("FAIL! invalid mapOp configuration: outcome=" + outcome + " mapMode=" + mapMode);
			}
		}
		catch(IllegalArgumentException ex) {
			// Any IllegalArgumentException, including the one above, is wrapped again. Other
			// exceptions are printed and replaced by an IllegalArgumentException without a cause.
			throw new IllegalArgumentException(ex);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
		return;
	}

	@Description({
		"The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
		"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
		"A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
		"For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"
	})
	@Calibration
	public void initializeActiveLoops(String propertyText) {
		if (activeLoops == null) {
			activeLoops = new TreeSet<Integer>();
		}
		// Clearing first means a repeated initialization replaces the set rather than adding to
		// it.
		activeLoops.clear();
		// Loop numbers are 1-based here. isActiveNow adds 1 to the clock's loop before the lookup.
		Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
		return;
	}

	@Description({
		"The comma-separated list of Year in which the spatial data pool is set.",
		"Entries in the list may be either single years or start-end (dash-separated) ranges.",
		"A valid year is any positive whole number (but the user is expected to choose years within the simulation run!).",
		"For example in a simulation run between 1995 and 2010, this text triggers output in 2000 through 2005, inclusive: 2000-2005"
	})
	@Calibration
	public void initializeActiveYears(String propertyText) {
		if (activeYears == null) {
			activeYears = new TreeSet<Integer>();
		}
		activeYears.clear();
		// Years accept 0 upward, unlike loops, which start at 1.
		Utils.parseNumberSet(activeYears, propertyText, 0, Integer.MAX_VALUE);
		return;
	}

	@Description({
		"The comma-separated list of Julian days on which the spatial data pool is set.",
		"Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
		"A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
		"For example, this text triggers output on days 1, 365 and between 30 and 90, inclusive: 1, 30-90, 365"
	})
	@Calibration
	public void initializeActiveJdays(String propertyText) {
		if (activeJdays == null) {
			activeJdays = new ArrayList<IntegerRange>();
		}
		activeJdays.clear();
		// Julian days are kept as ranges within [1, 366] and not expanded into a set.
		Utils.parseIntegerRangeCollection(activeJdays, propertyText, 1, 366);
		return;
	}

	@Description({"Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
		"When \"true\", the specified spatial data is set at the start.  ",
		"When \"false\" (default) the specified spatial data is set at the end."
	})
	@InitializationDefault("false")
	@Calibration
	protected boolean occursAtStepStart = false;

	@Description({
		"The name of the Grid ASCII (.asc) file containing the data values used to modify the spatial data pool.",
		"Unless the filename is a fully-specified path + name, it is assumed to reside relative to the directory",
		"location specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters."
	})
	@Calibration
	private String spatialDataFileFullName = "";

	@Description("The key-name of the spatial data pool that this disturbance affects.")
	@Calibration
	private String spatialDataName = "";

	/**
	 * This value is 1-based. The disturbance subtracts 1 to get the array layer index.
	 */
	@Description("The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.")
	@InitializationDefault("1")
	@Calibration
	private int spatialDataLayer;

	@Description({"Set to either AUGMENT or REPLACE to determine how the SpatialData's cells are modified.",
		"AUGMENT = assign the operation-determined combination of the cell and map values to the cell",
		"REPLACE = assign the operation-determined value of the map value to the cell."
	})
	@InitializationDefault("REPLACE")
	@Calibration
	void setCellOutcome(final String propertyText) {
		try {
			// The text is upper-cased, so "augment" and "Augment" are accepted. A null text ends
			// in the NullPointerException branch.
			this.outcome = CellOutcome.valueOf(propertyText.toUpperCase());
		}
		catch (IllegalArgumentException ex) {
        	throw new RuntimeException("FAIL! setCellOutcome unrecognized parameter value propertyText=" + propertyText, ex);
		}
		catch (NullPointerException ex) {
			throw new RuntimeException("FAIL! setCellOutcome value cannot be left null.", ex);
		}
		catch (Exception ex) {
			throw new RuntimeException("FAIL! exception while trying setCellOutcome", ex);
		}
		return;
	}
	CellOutcome outcome = CellOutcome.REPLACE;

	@Description({"Set to either VALUE or FRACTION to determine how the SpatialData's cells are modified.",
		"VALUE = add the map value to the cell value prior to assignment.",
		"FRACTION = multiply the map value with the cell value prior to assignment.",
		"Either or both of the SpatialData cell and map values may be negative values,",
		"and no sign-checking is performed to assure that the result assigned", 
		"to the cell is positive value."
	})
	@InitializationDefault("VALUE")
	@Calibration
	void setMapValueMode(final String propertyText) {
		try {
			// As with setCellOutcome, matching ignores case. Here every failure becomes an
			// IllegalArgumentException.
			this.mapMode = MapValueMode.valueOf(propertyText.toUpperCase());
		}
		catch (IllegalArgumentException ex) {
        	throw new IllegalArgumentException("FAIL! setMapValueMode unrecognized parameter value propertyText=" + propertyText, ex);
		}
		catch (NullPointerException ex) {
			throw new IllegalArgumentException("FAIL! setMapValueMode value cannot be left null.", ex);
		}
		catch (Exception ex) {
			throw new IllegalArgumentException("FAIL! exception while trying setMapValueMode", ex);
		}
		return;
	}
	MapValueMode mapMode = MapValueMode.VALUE;

	BiFunction<Float, Float, Float> mapOp;

	/**
	 * The available SpatialDataProvider list, held until 
	 * {@link #apply(boolean, ISimulatorClock, VelmaSimulatorEngine, List)} is called
	 * and passed to each generated disturbance event object.
	 */
	private List<ISpatialDataProvider> availableSpatialDataProviders = null;

	@Override
	public String getShortDetailsText() {
		return "Modify Spatial Data By Map Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getShortDetailsText());
		sb.append(" for " + this.spatialDataName);
		sb.append(" at Layer=" + this.spatialDataLayer );
		sb.append(" in Loops: " + Utils.makeCompactString(activeLoops));
		sb.append(" in Years: " + Utils.makeCompactString(activeYears));
		sb.append(" on Jdays: " + IntegerRange.makeCompactString(activeJdays));
		sb.append(String.format(" using data from file \"%1$s\"", this.spatialDataFileFullName));
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see gov.zenleza.velmasimulator.IDisturbanceModel#apply(boolean, gov.zenleza.velmasimulator.ISimulatorClock, gov.zenleza.velmasimulator.VelmaSimulatorEngine, java.util.List)
	 */
	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock,
			VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
		if (isActiveNow(isStepStart, clock)) {
			// The clone keeps the event from sharing the clock's live Calendar object.
			Calendar nowDate = (Calendar)clock.getNow().clone();
			// Ensure that the spatial data file can be found even if a
			// path is not specified.
			File spatialDataFullFile = new File(this.spatialDataFileFullName);
			// Relative names are resolved against the model directory. The disturbance falls back
			// to the input data directory only if the resulting path does not exist.
			if(!spatialDataFullFile.isAbsolute()) {
				spatialDataFullFile = new File(modelDirectory, spatialDataFileFullName);
			}
			ModifySpatialDataByMapDisturbance iDisturbance = new  ModifySpatialDataByMapDisturbance(
					nowDate, 
					spatialDataFullFile.getPath(), 
					this.spatialDataName, 
					this.spatialDataLayer, 
					mapOp
					);
			// The list may still be null if setSpatialDataProvider was never called. The event
			// then reads the pool from GlobalState.
			iDisturbance.setSpatialDataProvider(availableSpatialDataProviders);
			distList.add(iDisturbance);
			GlobalState.anonLogger.info(
				"Scheduled at " + DisturbanceModelManager.getStepPhaseText(isStepStart) + " " + iDisturbance.getDetailsText()
				);
		}
		return;
	}

	/**
	 * Provides later access to the list of available spatial data providers
	 * for configuring disturbance-generated actual disturbance-events
	 * according to this model.
	 * 
	 * @param availablePoolProviders
	 */
    public void setSpatialDataProvider(final List<ISpatialDataProvider> availablePoolProviders) {
    	this.availableSpatialDataProviders = availablePoolProviders;
    	return;
    }

	/**
	 * Predicate decides if conditions are correct to create an IDisturbance
	 * according to this model's constant parameters.
	 * 
	 * @param isStepStart
	 *            which indicates whether the active time period is the start or
	 *            end of the simulation time step.
	 * @param clock
	 *            the simulation engine's clock object.
	 * @return {@code true} iff all of the correct conditions apply, otherwise
	 *         {@code false}
	 */
    private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
		// A model fires in only one phase of a step: the start when occursAtStepStart is true,
		// otherwise the end.
		boolean isCorrectStepPhase = occursAtStepStart == isStepStart;
		// The clock's loop is 0-based and activeLoops is 1-based. For example, clock loop 0
		// matches entry 1.
		int iLoop = clock.getLoop() + 1;
		int iYear = clock.getYear();
		int jDay = clock.getDayOfYear();
		// All three filters must match. activeLoops, activeYears and activeJdays must have been
		// initialized before this runs.
		if (isCorrectStepPhase
				&& activeLoops.contains(iLoop)
				&& activeYears.contains(iYear)
				&& IntegerRange.isInRange(activeJdays, jDay)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Unlike isActiveNow, this ignores the step phase and expects iLoop to be 1-based already.
	 */
	public boolean isActiveAtStep(int iLoop, int iYear, int jDay) {
		if (activeLoops.contains(iLoop) && activeYears.contains(iYear) && IntegerRange.isInRange(activeJdays, jDay))
			return true;
		else return false;
	}	

	/**
	 * Convenience method used to assist in assembling queries and reports that
	 * cross-correlate IDisturbance instances with IDisturbanceModel instances.
	 * 
	 * @return the name of the modeled spatial data pool.
	 */
	public String getSpatialDataName() {
		return spatialDataName;
	}
	
	/**
	 * Convenience method used to assist in assembling queries and reports that
	 * cross-correlate IDisturbance instances with IDisturbanceModel instances.
	 * 
	 * @return the layer of the modeled spatial data pool.
	 */
	public int getSpatialDataLayer() {
		return spatialDataLayer;
	}

}
