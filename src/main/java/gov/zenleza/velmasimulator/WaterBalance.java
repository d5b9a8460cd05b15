package gov.zenleza.velmasimulator;

/** PLACEHOLDER (being written): the daily soil-water step. */
public class WaterBalance implements IStepByCell {
	public enum HFlowCellState {
		CELL_LATERAL_IN;

		public String getKeyText() {
			return this.toString();
		}
	}

	public void initializeForRun(GlobalState gS) {
	}

	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		java.util.List<java.util.Map<Integer, Double>> inflows = new java.util.ArrayList<>();
		for (int i = 0; i < 4; i++) {
			inflows.add(new java.util.HashMap<>());
		}
		localState.setAdjacentValues(HFlowCellState.CELL_LATERAL_IN.getKeyText(), inflows);
	}

	public void doCellSurface(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}

	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
	}
}
