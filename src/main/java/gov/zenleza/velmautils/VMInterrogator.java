package gov.zenleza.velmautils;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Facts about the running Java virtual machine.
 */
public class VMInterrogator {

	/** The arguments the JVM was started with (e.g. "-Xmx8g"), not those passed to main. */
	public static List<String> runtimeParameters() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments();
	}
}
