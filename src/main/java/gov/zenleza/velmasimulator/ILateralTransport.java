package gov.zenleza.velmasimulator;

public interface ILateralTransport {

	void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	/**
	 * Called once for each lower neighbour of the cell, with the neighbour's direction (1..8) and
	 * the cell's total downslope weight ww (gS.getWwAt).
	 */
	void lateralFlow(int iCell, int adjacentDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
