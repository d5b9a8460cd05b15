/*
 * Declares surfThermo both as one call and as start, per-cell and end phases, each given the clock
 * and GlobalState.
 */
package gov.zenleza.velmasimulator;

interface IAstProvider {

	void surfThermo(ISimulatorClock clock, GlobalState gS);
	void surfThermoStart(ISimulatorClock clock, GlobalState gS);
	void surfThermoCell(int iCell, ISimulatorClock clock, GlobalState gS);
	void surfThermoEnd(ISimulatorClock clock, GlobalState gS);
}
