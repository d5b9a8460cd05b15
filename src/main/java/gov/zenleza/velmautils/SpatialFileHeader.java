package gov.zenleza.velmautils;

/**
 * The six-line header of an ESRI ASCII grid file.
 */
public class SpatialFileHeader {

	/**
	 * The header lines (ncols, nrows, xll, yll, cellsize, NODATA_value), each ending with a line
	 * separator, ready for the data rows. Note the argument order: rows before columns, X before Y.
	 *
	 * @param isLlCenter true writes xllcenter/yllcenter, false xllcorner/yllcorner
	 */
	public static String getStateText(int nrows, int ncols, float cellSize, double xll, double yll, boolean isLlCenter, float noData) {
		String llSuffix = isLlCenter ? "center" : "corner";
		String nl = System.lineSeparator();
		return "ncols " + ncols + nl
				+ "nrows " + nrows + nl
				+ "xll" + llSuffix + " " + xll + nl
				+ "yll" + llSuffix + " " + yll + nl
				+ "cellsize " + cellSize + nl
				+ "NODATA_value " + noData + nl;
	}

	/** True for a header line: one starting with a key (a letter) rather than a number. */
	static boolean isHeaderLine(String lineText) {
		String text = lineText.trim();
		return !text.isEmpty() && Character.isLetter(text.charAt(0));
	}
}
