/*
 * Declares a transport step as hooks for step start, per-cell start, main and end, and step end;
 * the per-cell hooks also say whether the cell is a dependency cell.
 */
package gov.zenleza.velmasimulator;

public interface ICellTransport {

	void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState);
	void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell);
	void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState);
}
