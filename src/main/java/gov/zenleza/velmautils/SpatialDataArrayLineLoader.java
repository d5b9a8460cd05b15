package gov.zenleza.velmautils;

/**
 * Loads one row of whitespace-separated values of a grid file into one column of a
 * [element][column] array.
 */
public class SpatialDataArrayLineLoader implements ILineLoader {
	private final float[][] data;
	private final int iColumn;

	public SpatialDataArrayLineLoader(float[][] data, int iColumn) {
		this.data = data;
		this.iColumn = iColumn;
	}

	@Override
	public int applyData(int elementStartIndex, String lineText) {
		String text = lineText.trim();
		if (text.isEmpty()) {
			return 0;
		}
		String[] tokens = text.split("\\s+");
		for (int j = 0; j < tokens.length; j++) {
			data[elementStartIndex + j][iColumn] = Float.parseFloat(tokens[j]);
		}
		return tokens.length;
	}
}
