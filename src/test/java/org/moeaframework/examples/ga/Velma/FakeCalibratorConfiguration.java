package org.moeaframework.examples.ga.Velma;

import gov.zenleza.velmamoeaapi.CalibratorConfiguration;
import gov.zenleza.velmamoeaapi.ICalibratorConfigurationRecord;

import java.util.List;
import java.util.Map;

/**
 * A calibrator configuration holding the given records instead of records loaded from a file.
 */
class FakeCalibratorConfiguration extends CalibratorConfiguration {

	FakeCalibratorConfiguration(Map<CalibratorConfiguration.RecordId, List<ICalibratorConfigurationRecord>> records) {
		super();
		this.calibratorRecords = records;
	}
}
