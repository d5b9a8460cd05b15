package gov.zenleza.velmautils;

import java.util.function.BiFunction;

/**
 * Loads one row of whitespace-separated values of a grid file into one layer of a
 * {@link SimulationDataFlt}, element by element.
 */
public class SimulationDataFltLineLoader implements ILineLoader {
	private final SimulationDataFlt data;
	private final int iLayer;
	private final BiFunction<Float, Float, Float> mapOp;

	/** Each value read replaces the element's value. */
	public SimulationDataFltLineLoader(SimulationDataFlt data, int iLayer) {
		this(data, iLayer, (current, mapValue) -> mapValue);
	}

	/**
	 * @param mapOp gives an element's new value from (current value, value read)
	 */
	public SimulationDataFltLineLoader(SimulationDataFlt data, int iLayer, BiFunction<Float, Float, Float> mapOp) {
		this.data = data;
		this.iLayer = iLayer;
		this.mapOp = mapOp;
	}

	@Override
	public int applyData(int elementStartIndex, String lineText) {
		String text = lineText.trim();
		if (text.isEmpty()) {
			return 0;
		}
		String[] tokens = text.split("\\s+");
		for (int j = 0; j < tokens.length; j++) {
			int iElement = elementStartIndex + j;
			data.setValue(iElement, iLayer, mapOp.apply(data.getValueFlt(iElement, iLayer), Float.parseFloat(tokens[j])));
		}
		return tokens.length;
	}
}
