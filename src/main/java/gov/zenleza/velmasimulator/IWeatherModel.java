package gov.zenleza.velmasimulator;

/**
 * A weather plug-in: daily air temperature, rain and snow for any cell of the grid.
 * The engine calls {@link #initializeForRun} once, after GlobalState is set up, and
 * {@link #updateForSimulationStepStart} at the start of every step, before any getter for that step.
 */
public interface IWeatherModel {

	/**
	 * Per-cell pools a weather model may keep; each is a single layer of CORE data.
	 */
	enum SpatialPool {
		HEAT_INDEX("Heat_Index", ""),
		AIR_TEMPERATURE("Air_Temperature", "C"),
		RAIN("Rain", "mm"),
		SNOW("Snow", "mm"),
		SNOW_MELT("Snow_Melt", "mm"),
		SNOW_DEPTH("Snow_Depth", "mm");

		private final String columnText;
		private final String unitsText;

		private SpatialPool(String columnText, String unitsText) {
			this.columnText = columnText;
			this.unitsText = unitsText;
		}

		public String getKeyText() {
			return this.toString();
		}

		public String getColumnText() {
			return columnText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public boolean isLayered() {
			return false;
		}

		public SpatialData.AvailabilityContext getAvailabilityContext() {
			return SpatialData.AvailabilityContext.CORE;
		}
	}

	String getUniqueName();

	int getUniqueId();

	boolean initialize(ISimulatorConfiguration config, String configLabel);

	void initializeForRun(VelmaSimulatorEngine engine) throws Exception;

	void updateForSimulationStepStart(ISimulatorClock clock);

	/** Air temperature (C) of the day the clock names. */
	float getAirTemperature(int iCell, ISimulatorClock clock);

	/** Rain (mm) of the day the clock names. */
	float getRain(int iCell, ISimulatorClock clock);

	/** Snowfall (mm water equivalent) of the day the clock names. */
	float getSnow(int iCell, ISimulatorClock clock);

	/** Snow depth (mm water equivalent) of the day the clock names. */
	float getSnowDepth(int iCell, ISimulatorClock clock);

	/** Snow melt (mm) of the day the clock names. */
	float getSnowMelt(int iCell, ISimulatorClock clock);
}
