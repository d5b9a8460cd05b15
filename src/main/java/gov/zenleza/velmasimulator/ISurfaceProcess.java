package gov.zenleza.velmasimulator;

public interface ISurfaceProcess {

	void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	/**
	 * Each per-cell call also says whether the cell is riparian.
	 */
	void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
