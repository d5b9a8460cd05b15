package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

/**
 * Provides a <code>java.lang.Object</code> implementation and infrastructure to manage and support individual
 * simulation weather-model plug-ins for use by VELMA Simulator engine.
 */
public abstract class BaseWeatherModel implements IWeatherModel
{	
	//-----------------------------------------------------------	
	// Instance Fields
	//-----------------------------------------------------------
	
	//---------------------------------------------------------------------------------------------
	// Model-specific variables
	//---------------------------------------------------------------------------------------------
	@Description ("The weather model's actual Java class name.")
	@Calibration
	protected String modelClass = "";
	
	//---------------------------------------------------------------------------------------------
	// Model-specific variables of identity
	//---------------------------------------------------------------------------------------------
	@Description
	({
		"Unique Name for this weather model.",
		"WARNING: uniqueName's value must be unique among all weather models used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA "
				+ "Simulator."
	})
	@Calibration
	protected String uniqueName = "";
	
	@Description
	({
		"Unique identification index number for this weather model.",
		"WARNING: uniqueId's value must be unique among all weather models used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to VELMA "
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
		// Returns "" until configuration assigns a name. Uniqueness among weather models is not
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
	@Override
	public void updateForSimulationStepStart(ISimulatorClock clock)
	{
		// Do nothing, but it is an "overridable" part of the interface
		return;
	}

	//-----------------------------------------------------------	
	// Abstract Methods
	//-----------------------------------------------------------
	
	@Override
	public abstract boolean initialize(ISimulatorConfiguration config, String configLabel);
	
	/**
	 * Receives the whole engine rather than GlobalState, unlike the tidewater model's counterpart.
	 */
	@Override
	public abstract void initializeForRun(VelmaSimulatorEngine engine) throws Exception;
	
	//-----------------------------------------------------------	
	// @Override IWeatherModel
	//-----------------------------------------------------------
	@Override
	public abstract float getAirTemperature(int iCell, ISimulatorClock clock);
	
	@Override
	public abstract float getRain(int iCell, ISimulatorClock clock);
	
	@Override
	public abstract float getSnow(int iCell, ISimulatorClock clock);
	
	@Override
	public abstract float getSnowDepth(int iCell, ISimulatorClock clock);
	
	@Override
	public abstract float getSnowMelt(int iCell, ISimulatorClock clock);
	
	
	//-----------------------------------------------------------	
	// Other Useful Methods available to subclasses...
	//-----------------------------------------------------------
	/** Determine if it is currently snowing.
	 * 
	 * @param airT the air temperature [degrees C]
	 * @param snowFormationTemperature snow formation temperature value to check against [degrees C] 
	 * @return True if it is currently snowing
	 */
	public static boolean isSnowing(double airT, double snowFormationTemperature)
	{
		// Strictly below the threshold: an air temperature equal to it is not snowing. E.g. with a
		// threshold of 0, airT 0 returns false and airT -0.1 returns true.
		if(airT < snowFormationTemperature)
		{
			return true;
		}
		// else...
		return false;
	}

	/**
	 * Compute the total snow melt value to add to the snow pack for the current time step. NOTE: rain on snow is 
	 * only considered when the temperature is above the melt temperature.
	 * 
	 * @param airT daily air temperature [degrees C]
	 * @param snowMeltT daily snow melt temperature value to check against [degrees C]
	 * @param snowMeltRate the rate of snow melted [cm/d]
	 * @param rainOnSnowEffect the normalized influence of precipitation on snow melted
	 * @param precipitation the daily precipitation [cm/d]
	 * @return the total snow melt [cm/d]
	 */
	public static float computeSnowMelt(
			float airT, float snowMeltT, float snowMeltRate, float rainOnSnowEffect, float precipitation)
	{
		float snowMelt = 0.0f;
		
		// Strictly above the melt temperature. At or below it the result is 0, and precipitation
		// has no effect at all.
		if (airT > snowMeltT)
		{			
			// E.g. rate 0.5, airT 4, melt temperature 0, rain-on-snow effect 0.1 and precipitation
			// 2 give 0.5*4 + 0.1*2 = 2.2 cm/d.
			snowMelt = snowMeltRate * (airT - snowMeltT) + rainOnSnowEffect * precipitation;
		}
		
		return snowMelt;
	}
	
	/** Compute the total snow melt value to add to the snow pack for the current time step. NOTE: rain on snow is 
	 * only considered when the temperature is above the melt temperature.
	 * 
	 * @param airT daily air temperature [degrees C]
	 * @param snowMeltT daily snow melt temperature value to check against [degrees C]
	 * @param snowMeltRate the rate of snow melted [cm/d]
	 * @param rainOnSnowEffect the normalized influence of precipitation on snow melted
	 * @param precipitation the daily precipitation [cm/d]
	 * @return the total snow melt [cm/d]
	 */
	public static double computeSnowMelt(
			double airT, float snowMeltT, float snowMeltRate, float rainOnSnowEffect, double precipitation)
	{
		// Double overload chosen when temperature and precipitation are doubles. The float
		// parameters widen to double, so it follows the same rule as the float version with double
		// precision.
		double snowMelt = 0.0;
		
		if (airT > snowMeltT)
		{			
			snowMelt = snowMeltRate * (airT - snowMeltT) + rainOnSnowEffect * precipitation;
		}
		
		return snowMelt;
	}
}
