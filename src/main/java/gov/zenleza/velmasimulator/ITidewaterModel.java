package gov.zenleza.velmasimulator;

/**
 * A tidewater plug-in: water, and the nitrogen it carries, infiltrating cells from tides.
 * Water amounts are a depth per day (mm/day), as in SpatialDataWriterManager.SpatialPool.TIDEWATER_ADDED.
 */
public interface ITidewaterModel {

	String getUniqueName();

	int getUniqueId();

	boolean initialize(ISimulatorConfiguration config, String configurationLabel);

	void initializeForRun(GlobalState gS) throws Exception;

	void updateForSimulationStepStart(ISimulatorClock clock, GlobalState gS);

	/** Tidewater infiltrating the cell today (mm/day). */
	double getTidewaterAt(GlobalState gS, int iCell);

	/** NO3 carried by the tidewater amount the last getTidewaterAt returned for the cell (gN/m2). */
	double getNo3InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount);

	/** NH4 carried by the tidewater amount the last getTidewaterAt returned for the cell (gN/m2). */
	double getNh4InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount);

	/** DON carried by the tidewater amount the last getTidewaterAt returned for the cell (gN/m2). */
	double getDonInfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount);
}
