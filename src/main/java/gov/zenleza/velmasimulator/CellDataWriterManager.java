package gov.zenleza.velmasimulator;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The cell data writers of a run: one for the outlet, so that a downstream run can use this run's
 * results, and one for each /cellDataWriter item (xLocation, yLocation). Also writes
 * CellWriterSummary.csv, one row of static data for each written cell.
 */
public class CellDataWriterManager {
	private final Map<Integer, CellDataWriter> writers = new LinkedHashMap<>();

	public static String getCellIndexHeaderText() {
		return "Cell_Index";
	}

	public static String getFaccHeaderText() {
		return "FACC";
	}

	/** Creates and opens the writers and writes CellWriterSummary.csv. */
	public void load(GlobalState gS, ISimulatorConfiguration simConfig, List<IContaminantModel> contaminants) throws Exception {
		CellDataWriter outletWriter = new CellDataWriter(gS.getOutletX(), gS.getOutletY());
		outletWriter.initializeForRun(gS, contaminants);
		writers.put(outletWriter.getCellIndex(), outletWriter);
		String groupText = ISimulatorConfiguration.GroupKey.CELL_WRITER.getKeyText();
		for (String subKeyText : simConfig.getSubKeys(groupText)) {
			Properties props = simConfig.getProperties(simConfig.getKeyText(groupText, subKeyText));
			CellDataWriter aWriter = new CellDataWriter(props);
			if (!writers.containsKey(gS.getCellIndex(aWriter.xLocation, aWriter.yLocation))) {
				aWriter.initializeForRun(gS, contaminants);
				writers.put(aWriter.getCellIndex(), aWriter);
			}
		}
		if (!gS.getAllOutputFileSuppression()) {
			try (PrintWriter summary = new PrintWriter(gS.getOutputFullName("CellWriterSummary.csv"))) {
				summary.println(getCellIndexHeaderText() + ",X,Y," + getFaccHeaderText() + ",DEM");
				for (int iCell : writers.keySet()) {
					summary.println(String.format("%1$d,%2$d,%3$d,%4$s,%5$s", iCell, gS.getColIndex(iCell), gS.getRowIndex(iCell),
							gS.getFaccAt(iCell), gS.getDemAt(iCell)));
				}
			}
		}
	}

	/** Sets a cell's per-layer day buffer, when the cell is written. */
	public void setDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, CellDataWriter.DayValue dayValue, double[] perLayer) {
		CellDataWriter aWriter = writers.get(iCell);
		if (aWriter != null) {
			aWriter.setDayBuffers(dayValue, perLayer);
		}
	}

	/** Adds to a cell's day buffer in one layer, when the cell is written. */
	public void addToDayBuffers(ISimulatorClock clock, GlobalState gS, int iCell, int iLayer, CellDataWriter.DayValue dayValue,
			double value) {
		CellDataWriter aWriter = writers.get(iCell);
		if (aWriter != null) {
			aWriter.addToDayBuffers(iLayer, dayValue, value);
		}
	}

	/** @return the header of the cell's column of the key and layer (numbered from 1), null when the cell isn't written */
	public String getDayBufferColumnText(int iCell, String keyText, int layerNumber) {
		CellDataWriter aWriter = writers.get(iCell);
		return aWriter == null ? null : aWriter.getColumnText(keyText, layerNumber);
	}

	public void zeroAllDayBuffers() {
		for (CellDataWriter aWriter : writers.values()) {
			aWriter.zeroDayBuffers();
		}
	}

	public void writeDay(ISimulatorClock clock, GlobalState gS) {
		for (CellDataWriter aWriter : writers.values()) {
			aWriter.writeDay(clock, gS);
		}
	}

	public void close() {
		for (CellDataWriter aWriter : writers.values()) {
			aWriter.close();
		}
	}
}
