/*
 * A checked exception, since it extends Exception, that can be created with or without a message.
 */
package gov.zenleza.velmasimulator;

public class ISimulatorConfigurationParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ISimulatorConfigurationParameterException() {
	}

	public ISimulatorConfigurationParameterException(String message) {
		super(message);

	}

}
