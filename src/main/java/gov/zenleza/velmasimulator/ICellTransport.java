package gov.zenleza.velmasimulator;

/**
 * Transport hooks bracket a step. Step start and end wrap the per-cell start, cell and end calls.
 */
public interface ICellTransport {

	void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isRiparian);
	void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
