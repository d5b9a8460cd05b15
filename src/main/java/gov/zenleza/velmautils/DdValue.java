package gov.zenleza.velmautils;

/**
 * Centre-to-centre distance to the neighbour in each D8 direction of a grid with square cells
 * (see {@link GridUtils} for the numbering).
 */
public class DdValue {
	private final double cardinal;
	private final double diagonal;

	public DdValue(float cellSize) {
		this.cardinal = cellSize;
		this.diagonal = cellSize * Math.sqrt(2.0);
	}

	/** cellSize for a cardinal direction (odd k), cellSize * sqrt(2) for a diagonal one (even k). */
	public double dd(int k) {
		return (k % 2 == 1) ? cardinal : diagonal;
	}
}
