package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * An ESRI ASCII grid read from a file: the header (keys in any order and case; NODATA_value may
 * be absent) and the values, row-major from the top row.
 */
public class AscGrid {
	private int colCount;
	private int rowCount;
	private double xll;
	private double yll;
	private boolean isLlCenter;
	private double cellSize;
	private double noDataValue;
	private double[] values;

	/**
	 * Reads the grid. Values may be spread over lines in any way; a file with fewer values than
	 * ncols * nrows leaves the rest at 0.
	 *
	 * @throws IOException if the file cannot be read
	 * @throws NumberFormatException for a value that is not a number
	 */
	public void load(File file) throws IOException {
		int iCell = 0;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].isEmpty()) {
					continue;
				}
				if (SpatialFileHeader.isHeaderLine(line)) {
					setHeaderValue(tokens[0], tokens[1]);
					continue;
				}
				if (values == null) {
					values = new double[colCount * rowCount];
				}
				for (String token : tokens) {
					values[iCell++] = Double.parseDouble(token);
				}
			}
		}
	}

	/** Unknown keys are ignored. */
	private void setHeaderValue(String key, String valueText) {
		String lowerKey = key.toLowerCase(Locale.ROOT);
		switch (lowerKey) {
		case "ncols":
			colCount = Integer.parseInt(valueText);
			break;
		case "nrows":
			rowCount = Integer.parseInt(valueText);
			break;
		case "xllcorner":
		case "xllcenter":
			xll = Double.parseDouble(valueText);
			isLlCenter = lowerKey.equals("xllcenter");
			break;
		case "yllcorner":
		case "yllcenter":
			yll = Double.parseDouble(valueText);
			break;
		case "cellsize":
			cellSize = Double.parseDouble(valueText);
			break;
		case "nodata_value":
			noDataValue = Double.parseDouble(valueText);
			break;
		}
	}

	/** ncols * nrows. */
	public int getCellCount() {
		return values.length;
	}

	/** The value of cell i = row * ncols + col, row 0 being the top row. */
	public double getValueAt(int i) {
		return values[i];
	}

	public int getColCount() {
		return colCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	/** The lower-left X: a cell centre if {@link #isLlCenter()}, else the grid corner. */
	public double getXll() {
		return xll;
	}

	/** The lower-left Y: a cell centre if {@link #isLlCenter()}, else the grid corner. */
	public double getYll() {
		return yll;
	}

	/** True if the header gave xllcenter (cell-centre origin), false for xllcorner. */
	public boolean isLlCenter() {
		return isLlCenter;
	}

	public double getCellSize() {
		return cellSize;
	}

	/** NODATA_value, or 0 if the header had none. */
	public double getNoDataValue() {
		return noDataValue;
	}
}
