package gov.zenleza.velmasimulator;

public interface ISurfaceProcess {

	void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	/**
	 * Each per-cell call also says whether the cell is a dependency cell, whose flows come from
	 * an upstream run's results.
	 */
	void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
