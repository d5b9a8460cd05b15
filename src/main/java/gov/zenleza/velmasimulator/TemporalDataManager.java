package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** TemporalData series by key, kept in the order they were first put. */
public class TemporalDataManager {

	private final Map<String, TemporalData> series = new LinkedHashMap<>();

	public TemporalDataManager() {
	}

	/** Deep copy: every series is copied, in the same order. */
	public TemporalDataManager(TemporalDataManager source) {
		for (Map.Entry<String, TemporalData> entry : source.series.entrySet()) {
			series.put(entry.getKey(), new TemporalData(entry.getValue()));
		}
	}

	/** Adds the series, or replaces the one under the same key. */
	public void put(String keyText, TemporalData data) {
		series.put(keyText, data);
	}

	/** All series, in order. */
	public List<TemporalData> get() {
		return new ArrayList<>(series.values());
	}

	/** The series of one availability context, in order. */
	public List<TemporalData> get(TemporalData.AvailabilityContext avaContext) {
		List<TemporalData> found = new ArrayList<>();
		for (TemporalData data : series.values()) {
			if (data.getAvailabilityContext() == avaContext) {
				found.add(data);
			}
		}
		return found;
	}

	/** The series under the key, or null. */
	public TemporalData getTemporalData(String keyText) {
		return series.get(keyText);
	}

	public boolean hasData(String keyText) {
		return series.containsKey(keyText);
	}

	/** True when the series exists and holds the element and layer. */
	public boolean hasElement(String keyText, int iElement, int iLayer) {
		TemporalData data = series.get(keyText);
		return data != null && iElement >= 0 && iElement < data.getElementCount()
				&& iLayer >= 0 && iLayer < data.getLayerCount();
	}

	/** Sets one value of the series under the key; does nothing when there is no such series. */
	public void setElementValue(String keyText, int iElement, int iLayer, float value) {
		TemporalData data = series.get(keyText);
		if (data != null) {
			data.setValue(iElement, iLayer, value);
		}
	}

	/** Sets the element in every layer of every series. */
	public void setElementValue(int iElement, double value) {
		for (TemporalData data : series.values()) {
			for (int iLayer = 0; iLayer < data.getLayerCount(); iLayer++) {
				data.setValue(iElement, iLayer, value);
			}
		}
	}
}
