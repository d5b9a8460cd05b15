package gov.zenleza.velmasimulator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local, non-shared, step state: values one process hands to another within a simulation step.
 * Arrays and lists are handed back as stored, not copied, so a caller's changes are seen by later callers.
 */
public class LocalStepState {
	private final Map<String, Double> doubles = new HashMap<>();
	private final Map<String, double[]> doubleArrays = new HashMap<>();
	private final Map<String, List<Map<Integer, Double>>> adjacentValues = new HashMap<>();

	/** @return the value stored under the key, 0 if none was stored */
	public double getDouble(String keyText) {
		return doubles.getOrDefault(keyText, 0.0);
	}

	public void setDouble(String keyText, double value) {
		doubles.put(keyText, value);
	}

	public double[] getDoubleArray(String keyText) {
		return doubleArrays.get(keyText);
	}

	public void setDoubleArray(String keyText, double[] values) {
		doubleArrays.put(keyText, values);
	}

	/** @return per layer, adjacent cell index to value */
	public List<Map<Integer, Double>> getAdjacentValues(String keyText) {
		return adjacentValues.get(keyText);
	}

	public void setAdjacentValues(String keyText, List<Map<Integer, Double>> values) {
		adjacentValues.put(keyText, values);
	}
}
