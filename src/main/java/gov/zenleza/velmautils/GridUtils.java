package gov.zenleza.velmautils;

/**
 * Index arithmetic for row-major grids (cell = row * colCount + col, row 0 at the top, so the row
 * index grows southward) and the D8 neighbour directions.
 * <p>
 * Directions k = 1..8 run clockwise from north; odd k are cardinal, even k diagonal:
 * <pre>
 *   8 1 2        k:  1  2  3  4  5  6  7  8
 *   7 . 3    tx(k):  0  1  1  1  0 -1 -1 -1
 *   6 5 4    ty(k): -1 -1  0  1  1  1  0 -1
 * </pre>
 * These offsets, with {@link DdValue#dd(int)}, are the single source of the numbering; flow
 * direction codes (fdir) use the same k, and 0 means "no direction".
 */
public class GridUtils {

	private static final int[] TX = { 0, 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] TY = { 0, -1, -1, 0, 1, 1, 1, 0, -1 };

	/** Column offset of the neighbour in direction k (1..8). */
	public static int tx(int k) {
		return TX[k];
	}

	/** Row offset of the neighbour in direction k (1..8). */
	public static int ty(int k) {
		return TY[k];
	}

	/**
	 * The lower-left corner X of an output window whose first column is iStartCol.
	 *
	 * @param colCount unused: X does not depend on the window width
	 * @param xll the grid's lower-left X, a cell centre if isLlCenter, else a corner
	 */
	public static double getXllValue(int iStartCol, int colCount, double xll, boolean isLlCenter, double cellSize) {
		double xllCorner = isLlCenter ? xll - cellSize / 2 : xll;
		return xllCorner + iStartCol * cellSize;
	}

	/**
	 * The lower-left corner Y of an output window of rowsOut rows whose first (top) row is
	 * iStartRow, in a grid of rowCount rows.
	 *
	 * @param yll the grid's lower-left Y, a cell centre if isLlCenter, else a corner
	 */
	public static double getYllValue(int iStartRow, int rowsOut, int rowCount, double yll, boolean isLlCenter, double cellSize) {
		double yllCorner = isLlCenter ? yll - cellSize / 2 : yll;
		return yllCorner + (rowCount - iStartRow - rowsOut) * cellSize;
	}

	/** The index of cell (x, y), or -1 when it is off the grid. */
	public static int getCellIndex(int x, int y, int colCount, int rowCount) {
		if (x < 0 || x >= colCount || y < 0 || y >= rowCount) {
			return -1;
		}
		return y * colCount + x;
	}

	public static int getColIndex(int iCell, int colCount, int rowCount) {
		return iCell % colCount;
	}

	public static int getRowIndex(int iCell, int colCount, int rowCount) {
		return iCell / colCount;
	}

	/** The straight-line distance between two points in three dimensions. */
	public static double getLinearDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double dz = z2 - z1;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
