package gov.zenleza.velmamoeaapi;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the calibrator's command line on the example calibration, as the README does.
 */
public class VelmaCalibratorCmdLineTest
{
	/**
	 * With no output results file, the results table and the closing DONE line both reach
	 * standard output.
	 */
	@Test
	public void testCsvRunPrintsResultsAndDone() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			VelmaCalibratorCmdLine.main(new String[] { "example/calibrator.csv" });
		}
		finally
		{
			System.setOut(stdout);
		}
		assertThat(printed.toString(), containsString("=== RESULTS ABOVE"));
		assertThat(printed.toString(), containsString("DONE    Calibrator Run"));
	}
}
