package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base class holding the date, cells and age modification shared by all disturbances.
 */
public abstract class BasicDisturbance implements IDisturbance {

	/** Stores the date for this disturbance */
	protected Calendar when;
	
	/** Stores the list of all cells (sid's aka cell indices) where this disturbance applies */
	protected List<Integer> where;
	
	/** Stores an operator for the disturbance to a cell's age */
	protected AgeModifier ageM;
	
	/** Stores the "enable automatic spatial reporting" flag for this object. */
	protected boolean enableAutomaticSpatialReporting = false;
	
	/** Stores the flag indicating whether any (current or future) spatial (watershed) 
	 * reporting done as a result of this disturbance should be trimmed to the watershed 
	 * boundary or not.*/
	protected boolean trimOutputToWatershedBoundary = false;
	
	/** Constructor for BasicDisturbance (sets up values used by all disturbances. Use in child classes.
	 * 
	 * @param when a java Calendar telling "when" (what date) the disturbance occurs.
	 * @param where a List&lt;Integer&gt; specifying "where" the disturbance occurs
	 * @param ageModifier controls the kind of disturbance change (Renew, Add/Subtract, Multiply) to apply 
	 * to the cell age, and the quantity value (or "cell age offset value") used for the change.
	 */
	public BasicDisturbance(Calendar when, List<Integer> where, AgeModifier ageModifier)
	{
		super();
		// Only the date is required. A null cell list or age modifier is replaced below with an
		// empty list or a default modifier.
		if (when == null)
		{
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		// else, 
		int year = when.get(Calendar.YEAR);
		// Only year, month and day are copied into a fresh Calendar, so later changes to the
		// caller's object do not reach this one. The new instance uses the default time zone and
		// keeps the current time of day. Every date comparison here reads only the date fields, so
		// that time is never used.
		int month = when.get(Calendar.MONTH);
		int dayOfMonth = when.get(Calendar.DATE);
		this.when = Calendar.getInstance();
		this.when.set(year, month, dayOfMonth);
		
		// Copied so later changes to the caller's list do not alter this disturbance. Null becomes
		// an empty list, which the details text reports as 0 cells.
		this.where = (where != null) ? 
				new ArrayList<Integer>(where) : new ArrayList<Integer>();
		
		// A "no-op" kind of age modifier 'if' the caller does not send one
		this.ageM = (ageModifier != null) ? new AgeModifier(ageModifier) : new AgeModifier();
		
		return;
	}
	
	//-----------------------------------------------------------	
	// @Override IDisturbance
	//-----------------------------------------------------------
	@Override // IDisturbance
    public abstract void apply(
    		ISimulatorClock clock,
    		VelmaSimulatorEngine engine, 
    		final CellDataWriterManager cellWriterManager, 
    		final SpatialDataWriterManager spatialWriterManager);
	
	
	//-----------------------------------------------------------	
	// Instance Methods
	//-----------------------------------------------------------
	
	
	/**
	 * Get the name of this disturbance as a java.lang.String.
	 * 
	 * @return name string; java.lang.String
	 */
	public abstract String getDisturbanceNameText();
	
	//-----------------------------------------------------------
	// Child-class-helping methods
	//-----------------------------------------------------------
	@Override // IDisturbance
	public String getDetailsText()
	{
		// TODO: consider showing the sid's too for 'where'
		
		StringBuilder sb = new StringBuilder();
		sb.append(getDisturbanceNameText());
		// Prints a four-digit year and two-digit month and day. %tm shows Calendar's zero-based
		// month as 01-12.
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		sb.append(String.format(" for %1$s total cells,", where.size()));
		sb.append(String.format(" age modification rule is: [%s]", ageM.getAgeModifierStateText()));
		return sb.toString();
	}

	/**
	 * @return the stored when date value of this object argument; java.util.Calendar
	 */
	@Override
	public Calendar getWhen()
	{
		// Returns the stored reference itself; callers should only query it, not change it.
		return when;
	}


	/**
	 * <i><b>NOTE:</b> '@Override' this method if any disturbance needs something different than the 
	 * "default implementation" test given here; this is part of IDisturbance and is overridable.</i><br>
	 * <br>
	 * Do the date and disturbance objects represent the same year, month, and day? 
	 *
	 * @param other object in question
	 * @return true if the same; boolean
	 */
	@Override
	public boolean isSameDate(Calendar other)
	{
		// A null argument is never the same date.
		boolean sameDate = false;
		
		if (other != null)
		{
			// Time of day and time zone are ignored. MONTH is zero-based on both sides, so no
			// adjustment is needed.
			int year = when.get(Calendar.YEAR);
			int otherYear = other.get(Calendar.YEAR);
			int month = when.get(Calendar.MONTH);
			int otherMonth = other.get(Calendar.MONTH);
			int dayOfMonth = when.get(Calendar.DATE);
			int otherDayOfMonth = other.get(Calendar.DATE);
			 
			sameDate = ((year == otherYear) && (month == otherMonth) && (dayOfMonth == otherDayOfMonth));
		}
		
		return sameDate;
	}
	
	/**
	 *	Test if the two objects (java.util.Calendar) represent the same year, month, and day
	 *
	 * @param cal1 calendar date to check
	 * @param cal2 the other calendar date to check
	 * @return true if the same; boolean
	 */
	public static boolean isSameDate(Calendar cal1, Calendar cal2)
	{
		// Two nulls count as the same date; one null and one date never do.
		boolean sameDate = false;
		
		if (cal1 != null)
		{
			if (cal2 != null)
			{
				int year = cal1.get(Calendar.YEAR);
				int cal2Year = cal2.get(Calendar.YEAR);
				int month = cal1.get(Calendar.MONTH);
				int cal2Month = cal2.get(Calendar.MONTH);
				int dayOfMonth = cal1.get(Calendar.DATE);
				int cal2DayOfMonth = cal2.get(Calendar.DATE);
				 
				sameDate = ((year == cal2Year) && (month == cal2Month) && (dayOfMonth == cal2DayOfMonth));
			}
			else
			{
				// A non-null calendar is "not" the same date as a null argument.
				sameDate = false;
			}
		}
		else // cal1 == null
		{
			if (cal2 == null)
			{
				// A null calendar is the same date as another null date argument.
				sameDate = true;
			}
			else
			{
				// A non-null calendar is "not" the same date as a null argument.
				sameDate = false;
			}
		}
		
		return sameDate;
	}
	
	
	/**
	 * Returns whether this particular disturbance object is enabled for automatic spatial reporting.
	 * 
	 * @return 'true' if enabled; else 'false'.
	 */
	public boolean isAutomaticSpatialReportingEnabled()
	{
		return enableAutomaticSpatialReporting;
	}

	/**
	 * Configures this particular disturbance object to 'enable' or 'disable' (true or false) automatic
	 * spatial reporting.
	 * 
	 * @param enable true 'to' enable this object for spatial reporting; 'false' to disable 
	 * this object for reporting (ie. set it to "do nothing" or "no-op" state)
	 */
	public void setAutomaticSpatialReporting(boolean enable)
	{
		this.enableAutomaticSpatialReporting = enable;
	}
	
	/**
	 * Returns the state value representing whether spatial (watershed) data writing should be trimmed to a watershed 
	 * or not by this disturbance. To be fully "enabled", the data writer should use this state as part of its 
	 * "enable trimming output to the watershed boundary" rule when automatic reporting occurs.
	 * 
	 * @return 'true' if watershed trimming is enabled; else 'false'.
	 */
	public boolean isTrimOutputToWatershedBoundaryEnabled()
	{
		return trimOutputToWatershedBoundary;
	}
	
	/** 
	 * Sets the "enable watershed trimming" flag value for this disturbance; 'true' is enabling, 'false' is disabling.
	 * 
	 * @param enable 'true' 'to enable' spatial reporting trimming at the watershed boundary, 'false' 'to disable' it.
	 */
	public void setTrimOutputToWatershedBoundary(boolean enable)
	{
		// Only stores the flag. It takes effect only where a data writer reads
		// isTrimOutputToWatershedBoundaryEnabled().
		this.trimOutputToWatershedBoundary = enable;
		
		return;
	}
	
	
	//-----------------------------------------------------------
	// Protected Methods
	//-----------------------------------------------------------
	/**
	 * A disturbance applies only at an in-range cell with a positive FID, or the FID -3.
	 */
	protected static boolean isValidLocation(int iCell, GlobalState gS)
	{
		return iCell >= 0 && iCell < gS.getCellCount() && (gS.getFidAt(iCell) > 0 || gS.getFidAt(iCell) == -3);
	}

	/**
	 * Helper method "get" the LSR category enum constant for a given SpatialPool quantity.
	 * 
	 * @param poolSpecifier the constant enum telling which SpatialPool we want the LSR category for. Should likely
	 *     be one of the biomass-type or detritus-type entries in the SpatialPool enum.
	 * @return A non-null (singleton) category for the given pool specifier, as constant enum LsrCategory defined ...
	 *     in GlobalState.
	 */
	protected static GlobalState.LsrCategory getLsrCategory(GlobalState.SpatialPool poolSpecifier)
	{
		// Only the nitrogen biomass and detritus pools of leaf, above-ground stem, below-ground
		// stem and root map to a category, and a biomass pool shares its category with the
		// matching detritus pool. Any other value, including null, falls through to the
		// RuntimeException.
		if (
				(poolSpecifier == GlobalState.SpatialPool.BIOMASS_LEAF_N) 
				|| (poolSpecifier == GlobalState.SpatialPool.DETRITUS_LEAF_N)
		)
		{
			return GlobalState.LsrCategory.LEAF;
		}
		else if (
				(poolSpecifier == GlobalState.SpatialPool.BIOMASS_AG_STEM_N) 
				|| (poolSpecifier == GlobalState.SpatialPool.DETRITUS_AG_STEM_N))
		{
			return GlobalState.LsrCategory.AG_STEM;
		}
		else if (
				(poolSpecifier == GlobalState.SpatialPool.BIOMASS_BG_STEM_N) 
				|| (poolSpecifier == GlobalState.SpatialPool.DETRITUS_BG_STEM_N)
		)
		{
			return GlobalState.LsrCategory.BG_STEM;
		}
		else if (
				(poolSpecifier == GlobalState.SpatialPool.BIOMASS_ROOT_N) 
				|| (poolSpecifier == GlobalState.SpatialPool.DETRITUS_ROOT_N)
		)
		{
			return GlobalState.LsrCategory.ROOT;
		}
		else
		{
			throw new RuntimeException("No LsrCategory defined for SpatialPool=\""+poolSpecifier+"\"");
		}
	}  // getLsrCategory(...)
}
