/*
 * Keeps one cell's daily record and prints it as one CSV row per step. initializeForRun must come
 * first: it finds the cell index, makes a zeroed buffer for each DayValue and gathers the
 * contaminant columns. Unless output is suppressed, it also opens the file and writes a header in
 * the order writeDay prints. Other code fills the buffers through setDayBuffers and
 * addToDayBuffers. writeDay appends the GlobalState pools, then the buffers, then the contaminant
 * pools. Buffers keep adding up until zeroDayBuffers clears them.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Writes one cell's state, one row a day from step 0, to Cell_i{index}_x{x}_y{y}_dlnWriter.csv in the
 * run's output location: every GlobalState pool, every day buffer and every contaminant column, all
 * numeric, so a downstream run can read them back through DependencyData.
 */
public class CellDataWriter {

	/** Amounts recorded for a cell during a day, by the processes that move or remove them. */
	public enum DayValue {
		// @formatter:off
		NH4_LATERAL_IN("NH4_Lateral_In", "gN/m2", true),
		NO3_LATERAL_IN("NO3_Lateral_In", "gN/m2", true),
		DON_LATERAL_IN("DON_Lateral_In", "gN/m2", true),
		DOC_LATERAL_IN("DOC_Lateral_In", "gC/m2", true),
		NH4_LATERAL_OUT("NH4_Lateral_Out", "gN/m2", true),
		NO3_LATERAL_OUT("NO3_Lateral_Out", "gN/m2", true),
		DON_LATERAL_OUT("DON_Lateral_Out", "gN/m2", true),
		DOC_LATERAL_OUT("DOC_Lateral_Out", "gC/m2", true),
		NH4_VERTICAL_DELTA("NH4_Vertical_Delta", "gN/m2", true),
		NO3_VERTICAL_DELTA("NO3_Vertical_Delta", "gN/m2", true),
		DON_VERTICAL_DELTA("DON_Vertical_Delta", "gN/m2", true),
		DOC_VERTICAL_DELTA("DOC_Vertical_Delta", "gC/m2", true),
		DISTURBANCE_N_REMOVED("Disturbance_N_Removed", "gN/m2", false),
		BURNED_BIOMASS_LEAF_C("Burned_Biomass_Leaf_C", "gC/m2", false),
		BURNED_BIOMASS_AG_STEM_C("Burned_Biomass_AgStem_C", "gC/m2", false),
		BURNED_DETRITUS_LEAF_C("Burned_Detritus_Leaf_C", "gC/m2", false),
		BURNED_DETRITUS_AG_STEM_C("Burned_Detritus_AgStem_C", "gC/m2", false),
		BURNED_ASH_AMOUNT_N("Burned_Ash_N", "gN/m2", false),
		BURNED_AG_TOTAL_N("Burned_Ag_Total_N", "gN/m2", false),
		BURNED_VOLATILIZED_AMOUNT_N("Burned_Volatilized_N", "gN/m2", false),
		GRAZED_BIOMASS_LEAF_C("Grazed_Biomass_Leaf_C", "gC/m2", false),
		GRAZED_BIOMASS_AG_STEM_C("Grazed_Biomass_AgStem_C", "gC/m2", false),
		GRAZED_TOTAL_N("Grazed_Total_N", "gN/m2", false),
		GRAZED_GRAZER_GAIN_TOTAL_N("Grazed_Grazer_Gain_N", "gN/m2", false),
		GRAZED_HUMUS_ADDED_TOTAL_N("Grazed_Humus_Added_N", "gN/m2", false),
		GRAZED_VOLATILIZED_TOTAL_N("Grazed_Volatilized_N", "gN/m2", false),
		GRAZED_NH4_ADDED_TOTAL_N("Grazed_NH4_Added_N", "gN/m2", false);
		// @formatter:on

		private final String columnText;
		private final String unitsText;
		/**
		 * A layered value gets four header columns and four buffer slots; the rest get one.
		 */
		private final boolean isLayered;

		private DayValue(String columnText, String unitsText, boolean isLayered) {
			this.columnText = columnText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
		}

		/** Column header of one layer, numbered from 1; single-layer values get no layer part. */
		public String getColumnText(int layerNumber) {
			return SpatialData.getColumnText(columnText, unitsText, layerNumber, getLayerCount());
		}

		private int getLayerCount() {
			// A layered value always has four slots, whatever the run's layer count.
			return isLayered ? 4 : 1;
		}
	}

	/** A column a contaminant model adds to every cell writer: one of its pools, by key. */
	public static class ColumnDescriptorData {
		private final String keyText;
		private final String columnText;
		private final String unitsText;
		private final boolean isLayered;

		public ColumnDescriptorData(String keyText, String columnText, String unitsText, boolean isLayered) {
			this.keyText = keyText;
			this.columnText = columnText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
		}

		public String getKeyText() {
			return keyText;
		}

		public String getColumnText(int layerNumber) {
			// Uses the same four-or-one rule as getLayerCount, so the header and each row have the
			// same width for this column.
			return SpatialData.getColumnText(columnText, unitsText, layerNumber, isLayered ? 4 : 1);
		}

		public int getLayerCount() {
			return isLayered ? 4 : 1;
		}
	}

	@Description("Column (x) of the cell to write.")
	@Calibration
	protected int xLocation;

	@Description("Row (y) of the cell to write.")
	@Calibration
	protected int yLocation;

	/**
	 * Set by initializeForRun from xLocation and yLocation; it reads 0 until then.
	 */
	private int iCell;
	/**
	 * Insertion order is DayValue declaration order, and writeDay relies on it to print each
	 * buffer under its own header.
	 */
	private final Map<DayValue, double[]> dayBuffers = new LinkedHashMap<>();
	/**
	 * ColumnDescriptorData defines no equals, so keys compare by identity; two descriptors with
	 * the same key text are both kept, each mapped to the model that gave it.
	 */
	private final Map<ColumnDescriptorData, ISpatialDataProvider> contaminantColumns = new LinkedHashMap<>();
	/**
	 * Stays null when all output files are suppressed; writeDay and close check for that.
	 */
	private PrintWriter writer;

	/** A writer for the cell named by the properties xLocation and yLocation. */
	public CellDataWriter(Properties props) throws Exception {
		Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);
	}

	/** A writer for one cell. */
	public CellDataWriter(int xLocation, int yLocation) {
		this.xLocation = xLocation;
		this.yLocation = yLocation;
	}

	public int getCellIndex() {
		return iCell;
	}

	/** Opens the file and writes its header; contaminant columns come from their models' descriptors. */
	public void initializeForRun(GlobalState gS, List<IContaminantModel> contaminants) throws Exception {
		iCell = gS.getCellIndex(xLocation, yLocation);
		for (DayValue dayValue : DayValue.values()) {
			// Buffers and contaminant columns are set up before the suppression check, so the
			// buffer calls and getColumnText still work when no file is written.
			dayBuffers.put(dayValue, new double[dayValue.getLayerCount()]);
		}
		for (IContaminantModel contaminant : contaminants) {
			for (ColumnDescriptorData descriptor : contaminant.getCellWriterColumnDescriptors()) {
				contaminantColumns.put(descriptor, contaminant);
			}
		}
		if (gS.getAllOutputFileSuppression()) {
			return;
		}
		// For cell index 1234 at x 10, y 20, the file is Cell_i1234_x10_y20_dlnWriter.csv.
		writer = new PrintWriter(gS.getOutputFullName(String.format("Cell_i%1$d_x%2$d_y%3$d_dlnWriter.csv", iCell, xLocation, yLocation)));
		List<String> columns = new ArrayList<>();
		columns.add("Step");
		for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values()) {
			// Layered GlobalState pools use the run's layer count, numbered from 1.
			for (int layer = 1; layer <= (pool.isLayered() ? gS.getLayerCount() : 1); layer++) {
				columns.add(pool.getColumnText(layer));
			}
		}
		for (DayValue dayValue : DayValue.values()) {
			for (int layer = 1; layer <= dayValue.getLayerCount(); layer++) {
				columns.add(dayValue.getColumnText(layer));
			}
		}
		for (ColumnDescriptorData descriptor : contaminantColumns.keySet()) {
			for (int layer = 1; layer <= descriptor.getLayerCount(); layer++) {
				columns.add(descriptor.getColumnText(layer));
			}
		}
		writer.println(String.join(",", columns));
	}

	/** @return the header of the column the key (a DayValue or a contaminant column) has for the layer, null when none */
	public String getColumnText(String keyText, int layerNumber) {
		// Contaminant keys are tried first, and the first descriptor with a matching key wins.
		for (ColumnDescriptorData descriptor : contaminantColumns.keySet()) {
			if (descriptor.getKeyText().equals(keyText)) {
				return descriptor.getColumnText(layerNumber);
			}
		}
		try {
			// keyText must be the constant's name, such as NH4_LATERAL_IN, not its column text.
			// Any other name makes valueOf throw IllegalArgumentException, which becomes null.
			return DayValue.valueOf(keyText).getColumnText(layerNumber);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	public void setDayBuffers(DayValue dayValue, double[] perLayer) {
		double[] buffer = dayBuffers.get(dayValue);
		// Copies exactly the buffer's length, 4 or 1 values; a shorter perLayer throws
		// IndexOutOfBoundsException, and extra values are ignored.
		System.arraycopy(perLayer, 0, buffer, 0, buffer.length);
	}

	public void addToDayBuffers(int iLayer, DayValue dayValue, double value) {
		// iLayer is zero-based, so a single-layer value accepts only 0.
		dayBuffers.get(dayValue)[iLayer] += value;
	}

	public void zeroDayBuffers() {
		for (double[] buffer : dayBuffers.values()) {
			java.util.Arrays.fill(buffer, 0.0);
		}
	}

	/** Writes the cell's row for the day. */
	public void writeDay(ISimulatorClock clock, GlobalState gS) {
		if (writer == null) {
			return;
		}
		// The row starts with the step number, under the Step header.
		StringBuilder sb = new StringBuilder().append(clock.getStep());
		for (GlobalState.SpatialPool pool : GlobalState.SpatialPool.values()) {
			SpatialData data = gS.getSpatialDataPool(pool);
			for (int iLayer = 0; iLayer < data.getLayerCount(); iLayer++) {
				sb.append(',').append(data.getValueFlt(iCell, iLayer));
			}
		}
		for (double[] buffer : dayBuffers.values()) {
			for (double value : buffer) {
				// Buffers add up in double but print as float, like the pool values.
				sb.append(',').append((float) value);
			}
		}
		for (Map.Entry<ColumnDescriptorData, ISpatialDataProvider> column : contaminantColumns.entrySet()) {
			// Each day, the pool is fetched by key from the model that gave the descriptor.
			SpatialData data = column.getValue().getSpatialDataPool(column.getKey().getKeyText());
			for (int iLayer = 0; iLayer < column.getKey().getLayerCount(); iLayer++) {
				sb.append(',').append(data.getValueFlt(iCell, iLayer));
			}
		}
		writer.println(sb);
	}

	public void close() {
		if (writer != null) {
			writer.close();
		}
	}
}
