package gov.zenleza.velmasimulator;

/**
 * Moves a quantity between the layers of each cell, after the day's lateral transport:
 * verticalFlowStart, then verticalFlow once for every cell in computational order, then verticalFlowEnd.
 */
public interface IVerticalTransport {

	void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState localState);

	void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);

	void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
