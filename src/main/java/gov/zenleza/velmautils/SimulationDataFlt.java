package gov.zenleza.velmautils;

import java.io.File;
import java.util.logging.Logger;

/**
 * A keyed store of float values, laid out as elements by layers, all starting at 0. Values are
 * held in float precision; the double forms widen or narrow them.
 */
public class SimulationDataFlt {
	private final String keyText;
	private final float[][] values;
	private final int layerCount;

	/**
	 * @param numberOfElements
	 * @param numberOfLayers
	 * @param keyText key the data is known by
	 * @param logger may be null; the data itself logs nothing
	 */
	public SimulationDataFlt(int numberOfElements, int numberOfLayers, String keyText, Logger logger) {
		this.keyText = keyText;
		this.layerCount = numberOfLayers;
		this.values = new float[numberOfElements][numberOfLayers];
	}

	/** Deep copy: later changes to either side leave the other unchanged. */
	public SimulationDataFlt(SimulationDataFlt source) {
		this.keyText = source.keyText;
		this.layerCount = source.layerCount;
		this.values = new float[source.values.length][];
		for (int i = 0; i < values.length; i++) {
			values[i] = source.values[i].clone();
		}
	}

	public String getKeyText() {
		return keyText;
	}

	public int getElementCount() {
		return values.length;
	}

	public int getLayerCount() {
		return layerCount;
	}

	public boolean isLayered() {
		return layerCount > 1;
	}

	public float getValueFlt(int iElement, int iLayer) {
		return values[iElement][iLayer];
	}

	public double getValueDbl(int iElement, int iLayer) {
		return values[iElement][iLayer];
	}

	public void setValue(int iElement, int iLayer, float value) {
		values[iElement][iLayer] = value;
	}

	public void setValue(int iElement, int iLayer, double value) {
		values[iElement][iLayer] = (float) value;
	}

	public void addToValue(int iElement, int iLayer, float value) {
		values[iElement][iLayer] += value;
	}

	public void addToValue(int iElement, int iLayer, double value) {
		values[iElement][iLayer] = (float) (values[iElement][iLayer] + value);
	}

	public void divideValueBy(int iElement, int iLayer, float divisor) {
		values[iElement][iLayer] /= divisor;
	}

	public void divideValueBy(int iElement, int iLayer, double divisor) {
		values[iElement][iLayer] = (float) (values[iElement][iLayer] / divisor);
	}

	public void forceNegativeToZero(int iElement, int iLayer) {
		if (values[iElement][iLayer] < 0f) {
			values[iElement][iLayer] = 0f;
		}
	}

	/** Sum over the layers at one element. */
	public float getLayeredSumFlt(int iElement) {
		float sum = 0f;
		for (float v : values[iElement]) {
			sum += v;
		}
		return sum;
	}

	public double getLayeredSumDbl(int iElement) {
		double sum = 0.0;
		for (float v : values[iElement]) {
			sum += v;
		}
		return sum;
	}

	/** Set every element of every layer. */
	public void setAllValues(float value) {
		for (float[] layers : values) {
			java.util.Arrays.fill(layers, value);
		}
	}

	/**
	 * Fill one layer from an ESRI ASCII grid whose rows and columns match this data's elements.
	 *
	 * @throws IllegalArgumentException when the file can't be read
	 */
	public void loadFromGridAscii(File file, int iLayer) {
		try {
			IoUtils.loadSpatialArray(file, new SimulationDataFltLineLoader(this, iLayer));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot load \"" + file + "\" into " + keyText + ": " + e.getMessage(), e);
		}
	}
}
