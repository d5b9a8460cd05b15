package gov.zenleza.velmasimulator;

/**
 * Stand in class to select and instantiate VELMA models that estimate the surface and soil layers temperatures.
 *
 */
public class AirSoilTemperatureManager {

    /**
     * The option is stored exactly as passed, including null, even when a fallback engine is
     * chosen.
     */
    protected ModelOption currentModelOption;

    public enum ModelOption {
    	ORIGINAL,    // the original air soil temperature model (current default)
    	SWAT_DERIVED, // derived from the SWAT methods and algorithms
    	HALAMA,
    	LEGACY        // deprecated legacy air soil temperature model
    }

    // the engine to use
    private IAstProvider astEngine = null;

	/**
	 * CONSTRUCTOR
	 */
	public AirSoilTemperatureManager() {
		// With no argument, the ORIGINAL engine is used.
		this(ModelOption.ORIGINAL);
	}

	/**
	 * CONSTRUCTOR
	 * @param selectedModel
	 */
	public AirSoilTemperatureManager(ModelOption selectedModel) {

		this.currentModelOption = selectedModel;

	   	// A null option matches no branch and falls to the else, so the constructor never throws
	   	// on it.
	   	if( currentModelOption == ModelOption.LEGACY ) {
    		astEngine = new AirSoilTemperatureLegacy();
    	} else if( currentModelOption == ModelOption.HALAMA ) {
    		astEngine = new AirSoilTemperature3();
    	} else if( currentModelOption == ModelOption.SWAT_DERIVED ) {
    		astEngine = new AirSoilTemperature2();
    	} else if( currentModelOption == ModelOption.ORIGINAL ) {
    		astEngine = new AirSoilTemperature();
    	} else {
    		//Default to original if the option is not recognized or null
    		astEngine = new AirSoilTemperature();
    		GlobalState.anonLogger.warning("Unknown Surface and Soil Layer Model = " + String.valueOf(currentModelOption));
    		GlobalState.anonLogger.warning("Setting Surface and Soil Layer Model to default selection.");
    	}

	   	// This logs the stored option, so a null input is reported as "null" although the ORIGINAL
	   	// engine runs.
	   	GlobalState.anonLogger.config("Surface and Soil Layer Temperature Model = " + String.valueOf(currentModelOption) );

	}



	/**
	 * Updates the surface and soil layer temperatures for each sub-basin and aggregates the resulting temperatures for the entire modeled landscape.
	 *
	 * @param clock
	 * 			The current simulation clock.
	 *
	 * @param simEngine
	 *			The VelmaSimulatorEngine driving the simulation.
	 */
	public void updateSurfaceAndSoilTemperatures(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		// Use either this call or the Start, Cell, and End calls for a day, never both, or the
		// daily averages get divided twice.
		astEngine.surfThermo(clock, simEngine.getGlobalState());
	}

	/**
	 * Start must come first, then Cell once per cell, then End, so the daily totals are reset,
	 * summed, and averaged in that order.
	 */
	public void updateSurfaceAndSoilTemperaturesStart(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		astEngine.surfThermoStart(clock, simEngine.getGlobalState());
	}

	public void updateSurfaceAndSoilTemperaturesCell(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		astEngine.surfThermoCell(iCell, clock, simEngine.getGlobalState());
	}

	public void updateSurfaceAndSoilTemperaturesEnd(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		astEngine.surfThermoEnd(clock, simEngine.getGlobalState());
	}

}
