package gov.zenleza.velmasimulator;

public interface ILateralTransport {

	void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	/**
	 * Called once per source and adjacent pair, with the distance between them given by the
	 * caller.
	 */
	void lateralFlow(int iCell, int adjacentCell, double distance, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
