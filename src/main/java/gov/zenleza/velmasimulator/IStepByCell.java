/*
 * Per-step hooks for step start and end, and for each cell a start call, a surface call, a call
 * per layer and an end call, all sharing the engine and LocalStepState.
 */
package gov.zenleza.velmasimulator;

public interface IStepByCell {
	void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellSurface(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
