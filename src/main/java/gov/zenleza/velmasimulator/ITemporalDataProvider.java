package gov.zenleza.velmasimulator;

import java.util.List;

/** A source of daily TemporalData series. */
public interface ITemporalDataProvider {

	/** The series under the key, or null when there is none. */
	TemporalData getDailyData(String keyText);

	List<TemporalData> getDailyData();

	List<TemporalData> getDailyData(TemporalData.AvailabilityContext avaContext);
}
