package gov.zenleza.velmautils;

/**
 * A row-major terrain grid (cell = row * colCount + col, row 0 at the top) with its elevations,
 * flow directions, watershed marks and flow accumulation. Directions k are numbered as in
 * {@link GridUtils}.
 */
public interface ITopographicData {

	int getColCount();

	int getRowCount();

	int getCellCount();

	float getCellSize();

	/** The index of the watershed outlet cell. */
	int getOutletI();

	int getCellIndex(int x, int y);

	int getColIndex(int iCell);

	int getRowIndex(int iCell);

	/** The index of iCell's neighbour in direction k (1..8), or -1 when it is off the grid. */
	int getAdjacentCellIndex(int iCell, int k);

	/** Elevation. */
	double getDemAt(int iCell);

	/** Flow direction code: k (1..8) of the neighbour the cell drains to, 0 for none. */
	int getFdirAt(int iCell);

	/** Watershed mark: 1 for a cell of the delineated watershed. */
	int getFidAt(int iCell);

	/** Flow accumulation. */
	double getFaccAt(int iCell);

	void setFaccAt(int iCell, double value);

	/** Contour length weight of direction k, the share of flow width towards that neighbour. */
	double cl(int k);
}
