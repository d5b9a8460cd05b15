package gov.zenleza.velmasimulator;

/**
 * Collects results from a running simulation: initForSimulation once before the first step,
 * then updateResults once at the end of every simulated day.
 */
public interface IVelmaSimulatorResultsCollector {

	void initForSimulation(VelmaSimulatorEngine simEngine);

	void updateResults(VelmaSimulatorEngine simEngine);
}
