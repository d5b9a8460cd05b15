package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

/**
 * Provides a <code>java.lang.Object</code> implementation and infrastructure to manage and support individual
 * simulation tidewater-model plug-ins for use by VelmaSimulatorEngine.
 */
public abstract class BaseTidewaterModel implements ITidewaterModel
{	
	//-----------------------------------------------------------	
	// Instance Fields
	//-----------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------
	// Model-specific variables
	//---------------------------------------------------------------------------------------------
	@Description ("The tidewater model's actual Java class name.")
	@Calibration
	protected String modelClass = "";
	
	//---------------------------------------------------------------------------------------------
	// Model-specific variables of identity
	//---------------------------------------------------------------------------------------------
	@Description
	({
		"Unique Name for this tidewater model.",
		"WARNING: uniqueName's value must be unique among all tidewater models used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA "
				+ "Simulator."
	})
	@Calibration
	protected String uniqueName = "";
	
	@Description
	({
		"Unique identification index number for this tidewater model.",
		"WARNING: uniqueId's value must be unique among all tidewater models used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA "
				+ "Simulator."
	})
	@Calibration
	protected int uniqueId = -1;
	
	
	//-----------------------------------------------------------	
	// Constructors and Instance methods
	//-----------------------------------------------------------
	
	@Override
	public String getUniqueName()
	{
		// Returns "" until configuration assigns a name. Uniqueness among tidewater models is not
		// checked here.
		return uniqueName;
	}
	
	@Override
	public int getUniqueId()
	{
		// Returns -1 until configuration assigns an id.
		return uniqueId;
	}
	
	/**
	 * Hook run at the start of each simulation step. The default does nothing, so only models with
	 * per-step state need to override it.
	 */
	@Override // ITidewaterModel
	public void updateForSimulationStepStart(ISimulatorClock clock, GlobalState gS)
	{
		// Do nothing, but it is an "overridable" part of the interface
		return;
	}

	
	//-----------------------------------------------------------	
	// Abstract methods
	//-----------------------------------------------------------
	
	@Override 
	public abstract boolean initialize(
			ISimulatorConfiguration config, String configurationLabel);
	
	
	//-----------------------------------------------------------
	// @Override ITidewaterModel
	//-----------------------------------------------------------
	@Override 
	public abstract void initializeForRun(GlobalState gS) throws Exception;

	/**
	 * The only per-cell query a subclass must supply. The NO3, NH4 and DON infiltration methods
	 * below receive its latest result for the same cell. Unless overridden they return 0, so a
	 * model that overrides only this one adds water but no nitrogen.
	 */
	@Override
	public abstract double getTidewaterAt(GlobalState gS, int iCell);
	/**
	 * Get nitrate nitrogen (NO3) infiltration, or simply infiltration total for the indicated cell index.
	 * 
	 * @param gS used to access simulation state and data.
	 * @param iCell the index of the cell for which to return cell position of this tidewater model
	 * @param tidewaterInfiltrationAmount the most recently returned infiltration value obtained from a 
	 * related call to {@link #getTidewaterAt(GlobalState, int)} for the same simulation state and iCell value.
	 * @return see {@link #getTidewaterAt(GlobalState, int)} for the expected return units.  The default 
	 * implementation provided returns 0 and should be overridden as needed. 
	 */
	@Override
	public double getNo3InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount)
	{
		// No-op default
		return 0.0;
	}

	/**
	 * Get ammonium nitrogen (NH4) infiltration for the indicated cell index.
	 * 
	 * @param gS used to access simulation state and data.
	 * @param iCell the index of the cell for which to return cell position of this tidewater model
	 * @param tidewaterInfiltrationAmount the most recently returned infiltration value obtained from a 
	 * related call to {@link #getTidewaterAt(GlobalState, int)} for the same simulation state and iCell value.
	 * @return see {@link #getTidewaterAt(GlobalState, int)} for the expected return units.  The default 
	 * implementation provided returns 0 and should be overridden as needed. 
	 */
	@Override
	public double getNh4InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount)
	{
		// No-op default
		return 0.0;
	}

	/**
	 * Get dissolved organic nitrogen (DON) infiltration for the indicated cell index.
	 * 
	 * @param gS used to access simulation state and data.
	 * @param iCell the index of the cell for which to return cell position of this tidewater model
	 * @param tidewaterInfiltrationAmount the most recently returned infiltration value obtained from a 
	 * related call to {@link #getTidewaterAt(GlobalState, int)} for the same simulation state and iCell value.
	 * @return see {@link #getTidewaterAt(GlobalState, int)} for the expected return units.  The default 
	 * implementation provided returns 0 and should be overridden as needed. 
	 */
	@Override
	public double getDonInfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount)
	{
		// No-op default
		return 0.0;
	}
}
