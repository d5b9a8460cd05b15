package org.moeaframework.examples.ga.Velma;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class VelmaCalibTest {

	@Test
	void testGetObjectiveValue() {
		// Observed mean 2, so sum((obs - mean)^2) = 2; sum((obs - sim)^2) = 1 and sum(obs - sim) = -1.
		List<Double> observed = List.of(1.0, 2.0, 3.0);
		List<Double> simulated = List.of(1.0, 2.0, 4.0);
		// NSE = 1 - 1/2 is minimised as 1 - NSE.
		Assertions.assertEquals(0.5, VelmaCalib.getObjectiveValue("NSE", observed, simulated), 1e-12);
		// PBIAS = 100 * -1 / 6 is minimised as its absolute value.
		Assertions.assertEquals(100.0 / 6, VelmaCalib.getObjectiveValue("PBIAS", observed, simulated), 1e-12);
		Assertions.assertEquals(0.0, VelmaCalib.getObjectiveValue("NSE", observed, observed), 1e-12);
	}
}
