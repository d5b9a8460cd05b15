/*
 * Hooks for one process step: start and end of the step, start and end of each cell, and one call
 * per layer of a cell, all sharing LocalStepState.
 */
package gov.zenleza.velmasimulator;

public interface IChemicalProcess {
	void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
