package gov.zenleza.velmautils;

import java.util.HashMap;
import java.util.Map;

/**
 * Float values held only for the cells that have one, by layer. Any int is a valid layer index
 * (-1 is used for unlayered data).
 */
public class SparseData {
	private final Map<Integer, Map<Integer, Float>> layers = new HashMap<>();

	public boolean hasValueAt(int iCell, int iLayer) {
		Map<Integer, Float> cells = layers.get(iLayer);
		return cells != null && cells.containsKey(iCell);
	}

	/** The value, or 0 when the cell has none. */
	public float getValueAt(int iCell, int iLayer) {
		return hasValueAt(iCell, iLayer) ? layers.get(iLayer).get(iCell) : 0f;
	}

	/**
	 * @param createIfMissing when false, a cell that holds no value yet is left without one
	 */
	public void setValueAt(int iCell, int iLayer, float value, boolean createIfMissing) {
		if (!createIfMissing && !hasValueAt(iCell, iLayer)) {
			return;
		}
		layers.computeIfAbsent(iLayer, k -> new HashMap<>()).put(iCell, value);
	}

	/** The layer's values by cell (live), or null if the layer has none. */
	public Map<Integer, Float> getSparseCells(int iLayer) {
		return layers.get(iLayer);
	}
}
