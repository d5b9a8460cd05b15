package gov.zenleza.velmasimulator;

import java.util.Arrays;

/**
 * Runs one simulation: {@code VelmaSimulatorCmdLine <config.xml> [<key> <value> ...]}, the pairs
 * overriding the configuration's values.
 */
public class VelmaSimulatorCmdLine {

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || args.length % 2 == 0) {
			System.out.println("Usage: VelmaSimulatorCmdLine <config.xml> [<key> <value> ...]");
			System.exit(1);
		}
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml(args[0]);
		simConfig.applyOverrides(Arrays.copyOfRange(args, 1, args.length));
		new VelmaSimulatorEngine(args[0]).runSimulation(simConfig, null);
	}
}
