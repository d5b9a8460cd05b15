package gov.zenleza.velmasimulator;

/** PLACEHOLDER (being written): the plant-soil model. */
public class Psm4dLsr implements IChemicalProcess, ICellTransport {
	public enum SharedStateType {
		HUMUS_DECOMPOSED_CARBON;

		public String getKeyText() {
			return this.toString();
		}
	}

	public void initializeForRun(GlobalState gS) {
	}

	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	public void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	public void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	public void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}
}
