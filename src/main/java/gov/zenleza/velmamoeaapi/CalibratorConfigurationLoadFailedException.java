/*
 * Checked exception thrown when a row with a recognized record type cannot be parsed during
 * loading.
 */
package gov.zenleza.velmamoeaapi;

public class CalibratorConfigurationLoadFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CalibratorConfigurationLoadFailedException() {
		super();
	}
	
	public CalibratorConfigurationLoadFailedException(String message) {
		super(message);
	}
}
