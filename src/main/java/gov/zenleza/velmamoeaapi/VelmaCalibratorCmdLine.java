package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmasimulator.TemporalData;
import gov.zenleza.velmasimulator.VelmaSimulatorEngine;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelmaCalibratorCmdLine {

	public VelmaCalibratorCmdLine() {
	}

	public static void printUsage() {
		System.out.println("");
		System.out.println("Usage: VelmaCalibratorCmdLine [--options] <startupsFullName> <key1> <val1> ... <key_n> <val_n>");
		System.out.println("Where:");
		System.out.println("");
		System.out.println("Optional Prefix [--options] arguments are:");
		System.out.println("");
		System.out.println("  --kvOverridesFile <overridesFullName>");
		System.out.println("    Specifies a fully-qualified path and name of a comma-separated-values (.csv) file");
		System.out.println("    containing key-and-value pairs, one pair per row, key in the first column's field.");
		System.out.println("");
		System.out.println("  --makeXmlFile <xmlFileFullName>");
		System.out.println("    Creates a VELMA simulation configuration (.xml) file named <xmlFileFullName>");
		System.out.println("    by combining any <key_n> <val_n> pairs, with VELMA_PARAMETER records and the");
		System.out.println("    VELMA_SOURCE record specified in <startupsFullName>.");
		System.out.println("    NOTE: The new simulation configuration is returned WITHOUT running VELMA simulator.");
		System.out.println("");
		System.out.println("  --outputResultsFile <resultsFileFullName>");
		System.out.println("    Specifies a fully-qualified path and name of a (.txt) file containing results data");
		System.out.println("    for the calibration results specified in the <startupsFullName> file.");
		System.out.println("");
		System.out.println("  --kvOverridesFile <overridesFileFullName>");
		System.out.println("    Specifies a fully-qualified path and name of a comma-separated-values (.csv) file");
		System.out.println("    containing key-and-value pairs, one pair per row, key in the first column's field.");
		System.out.println("");
		System.out.println("  --kvModifiedXmlFile <modifiedXmlFileFullName");
		System.out.println("    Specifies a fully-qualified path and name for a VELMA Simulation Configuration xml file");
		System.out.println("    containing the seedConfigXmlFullName + kvOverrides file contents + any <key> <val> pairs");
		System.out.println("    NOTE: Output same as the makeXmlFile, but VELMA simulator IS run.");
		System.out.println("");
		System.out.println("Required arguments are:");
		System.out.println("");
		System.out.println("  <startupFullName>");
		System.out.println("    The fully-qualified path and name of a valid VELMA simulation configuration (.xml) file,");
		System.out.println("    or the fully-qualified path and name of a valid Calibrator/VELMA configuration (.csv) file.");
		System.out.println("    When a .csv file is specified, any optional key-value pairs on the command line are ignored.");
		System.out.println("");
		System.out.println("Optional Suffix arguments are:");
		System.out.println("");
		System.out.println("  <key1> <val1> ... <key_n> <val_n>");
		System.out.println("    A list of alternating key-and-value pairs.");
		System.out.println("    Each <key_n> specifies a unique property key whose initial in value <startupsFullName>");
		System.out.println("    is replaced by <val_n> prior to starting up the VELMA simulator engine.");
		System.out.println("");
	}

	/**
	 * Simple command-line interface to the VELMA calibrator.
	 * @param args command-line arguments
	 * @throws Exception if some other exception is caught
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 1) {
			printUsage();
		} else {
			String startupFullName = null;
			File outputXmlName = null;
			File outputResultsName = null;
			File kvModifiedXmlName = null;
			File kvPropertyOverridesFullFile = null;
			List<String> kvPropertyOverrides =
				new ArrayList<String>();
			int startupIndex = 0;
			boolean dumpKeys = false;
			// The scan stops at the first argument not starting with "-", and that argument is the
			// startup name. Option values are consumed inside the loop body, so a value may itself
			// begin with "-". Key-value pairs after the startup name are never scanned as options.
			for (;startupIndex < args.length &&
				args[startupIndex].startsWith("-"); startupIndex++)
			{
				if (args[startupIndex].equals("--dumpKeys")) {
					dumpKeys = true;
				}
				else if (args[startupIndex].equals("--kvModifiedXmlFile")) {
					startupIndex++;
					if (startupIndex >= args.length) {
						System.out.println("ERROR: No overrides file " +
							"specified for --kvModifiedXmlFile option.");
						printUsage();
						System.exit(1);
					}
					kvModifiedXmlName = new File(args[startupIndex]);
				}// if --kvModifiedXmlFile.
				else if (args[startupIndex]
					.equals("--kvOverridesFile")) {
					startupIndex++;
					if (startupIndex >= args.length) {
						System.out.println("ERROR: No overrides file " +
							"specified for --kvOverridesFile option.");
						printUsage();
						System.exit(1);
					}
					kvPropertyOverridesFullFile = new File(args[startupIndex]);
				}// if --kvOverridesFile.
				else if (args[startupIndex]
					.equals("--makeXmlFile")) {
					startupIndex++;
					if (startupIndex >= args.length) {
						System.out.println("ERROR: No overrides file " +
							"specified for --kvOverridesFile option.");
						printUsage();
						System.exit(1);
					}
					outputXmlName = new File(args[startupIndex]);
					// Existing output files are refused during argument parsing, before any
					// configuration is loaded or simulation run.
					if (outputXmlName.exists()) {
						System.out.println("ERROR: cannot overwrite " +
							"pre-existing --makeXmlFile file.");
						printUsage();
						System.exit(1);
					}
				}// if --makeXmlFile.
				else if(args[startupIndex]
					.equals("--outputResultsFile")) {
					startupIndex++;
					if (startupIndex >= args.length) {
						System.out.println("ERROR: No output file name " +
							"specified for --outputResultsFile");
						printUsage();
						System.exit(1);
					}
					outputResultsName = new File(args[startupIndex]);
					if (outputResultsName.exists()) {
						System.out.println("ERROR: cannot overwrite " +
							"pre-existing --outputResultsFile file.");
						printUsage();
						System.exit(1);
					}
				}// if --outputResultsFile
				else {
					// An unrecognized option does not consume a following value. A value meant for
					// it would be taken as the startup name.
					System.out.format("WARNING: Unrecognized " +
						"Option \"%1$s\" skipped.\n", args[startupIndex]);
				}
			}
			// Load any kvOverrides from a specified file into kvPropertyOverrides.
			if(kvPropertyOverridesFullFile != null) {
				List<String> kvOverridesFromFile = getKvOverridesFromFile(kvPropertyOverridesFullFile);
				if (kvOverridesFromFile == null || kvOverridesFromFile.isEmpty()) {
					System.out.println("ERROR: Overrides file missing, " +
						"empty or unreadable.");
					printUsage();
					System.exit(1);
				} else {
					// Add kvOverridesFromFile to kvPropertyOverrides.
					kvPropertyOverrides.addAll(kvOverridesFromFile);
				}
			}
			// Get Required Startup Name and any Command-line kvOverrides arguments.
			if(args.length > 0 && startupIndex < args.length) {
				startupFullName = args[startupIndex];
				// This equals the number of tokens after the startup name plus two, so it has the
				// same parity. For example, startup plus key and value gives 3+1=4 and passes,
				// while a lone trailing key gives 2+1=3 and is rejected.
				int kvArgCount = (args.length - startupIndex ) + 1;
				// If kv pairs specified, even them up.
				if(kvArgCount > 0) {
					if(kvArgCount % 2 != 0) {
						System.out.println("ERROR: Not enough key value " + "argument pairs.");
						printUsage();
						System.exit(1);
					}
					for(int iarg = startupIndex +1; iarg < args.length; iarg++) {
						kvPropertyOverrides.add(args[iarg]);
					}
				}
			} else {
				System.out.println("ERROR: Missing required startup source file.");
				printUsage();
				System.exit(1);
			}
			// Take an internal detour if --dumpKeys specified.
			if (dumpKeys && startupFullName != null) {
				SimulationConfiguration simConfig =
					createAndLoadSimConfig(startupFullName);
				System.out.println("=== Available Keys:");
				simConfig.printAllKeys();
				System.out.println();
				System.out.println("=== Values At Startup:");
				simConfig.printAllKvPairs();
				return;
			}
			// Take an internal detour if --makeXmlFile specified.
			else if (outputXmlName != null && startupFullName != null) {
				// Apply the overrides and write the configuration without running VELMA.
				SimulationConfiguration simConfig =
					createAndLoadSimConfig(startupFullName);
				// Here both the file overrides and the command-line pairs are applied, as one
				// alternating key-value array.
				simConfig.applyOverrides(kvPropertyOverrides.toArray(new String[0]));
				System.out.println("=== Writing \"" + startupFullName +
					"\" plus (kv overrides) to \"" +
					outputXmlName.getPath() + "\"");
				simConfig.writeConfigurationToXml(outputXmlName.getPath());
				return;
			}
			// Above this line is for debugging or special execution.
			VelmaCalibratorResults resultsData = null;
			//================================================================
			System.out.println("At " + Utils.getTimeStampText() + " " +
				"STARTED Calibrator Run");
			// If comma-separated-values specified, get key-values from (.csv)
			if(startupFullName.toLowerCase().endsWith(".csv")) {
				// Load the calibrator configuration from its csv file.
				CalibratorConfiguration calConfig =
					new CalibratorConfiguration();
				try {
					calConfig.loadFromCsvFile(startupFullName);
				} catch (IOException
					| CalibratorConfigurationLoadFailedException ex) {
					System.out.println( "FAIL: cannot load data to " +
						"CalibratorConfiguration from file \"" +
							startupFullName + "\"");
					ex.printStackTrace();
					return;
				}
				String simConfigXmlFullName = null;
				// Get the VELMA_SOURCE of a source VELMA simulator .xml file.
				for(ICalibratorConfigurationRecord icr :
					calConfig.getActiveRecords(CalibratorConfiguration.
						RecordId.VELMA_SOURCE)) {
					// The first active VELMA_SOURCE record with a non-empty file name is used, and
					// any later ones are ignored. The cast assumes every record with this id is a
					// CalibratorVelmaSource.
					String fullName =
						((CalibratorVelmaSource) icr).getFullFileName();
					if(Utils.isNullOrEmpty(fullName)) {
						continue;
					} else {
						simConfigXmlFullName = fullName;
						break;
					}
				}
				if(simConfigXmlFullName == null) {
					System.out.println( "FAIL: CalibratorConfiguration " +
						"file + \"" + startupFullName + "\"" +
						" doesn't specify a VELMA_SOURCE record.");
					return;
				}
				// Create kvOverrides from VELMA_PARAMETER records as property set.
				Map<String, String> kvOverrides =
					makeKvOverrides(calConfig);
				// Get a list of the result records, too.
				List<ICalibratorConfigurationRecord> resultRecords =
					calConfig.getActiveRecords(CalibratorConfiguration.
						RecordId.VELMA_RESULT);
				// Use the real-deal version of the VELMA runner.
				String kvModifiedXmlFullName = kvModifiedXmlName != null?
					kvModifiedXmlName.getPath(): null;
				resultsData = runVelmaForCalibrationResults(
					simConfigXmlFullName, kvOverrides, resultRecords,
					kvModifiedXmlFullName);
			} else {
				// Create the map of key-value overrides from command-line arguments.
				Map<String, String> kvOverrides =
					makeKvOverrides(kvPropertyOverrides);
				// No result records are passed here, so resultsData comes back null and nothing is
				// written to the results file or standard output.
				resultsData =
					runVelmaForCalibrationResults(
						startupFullName, kvOverrides, null,
						kvModifiedXmlName != null? kvModifiedXmlName.getPath(): null);
			}
			if(resultsData != null) {
				// Emit Results to the output results file or STDOUT.
				PrintWriter writer = null;
				try {
					final boolean emitToFile =
						(outputResultsName != null);
					if(emitToFile) {
						// This throws FileNotFoundException when the file cannot be created, which
						// the catch below reports.
						writer = new PrintWriter(outputResultsName);
					} else {
						writer = new PrintWriter(System.out);
					}
					// Tell user we're writing out the results data.
					if(!emitToFile) {
						writer.println("=== RESULTS BELOW");
					}
					// Write the results information by row.
					for(String rowText : resultsData.getResultsAsCsvTable()) {
						// Write Row
						writer.println(rowText);
					}
					// Flush the buffer and write out the remains.
					if(!emitToFile) {
						writer.println("=== RESULTS ABOVE");
					}
					// PrintWriter buffers, so rows reach the file or standard output only on flush
					// or close.
					writer.flush();
				} catch(FileNotFoundException nofileExn) {
					System.out.println("FAIL: error writing output results to" +
						" \"" + outputResultsName.getPath() + "\"");
				} finally {
					if(writer != null && outputResultsName != null) {
						writer.close();
					}
				}
			}
			System.out.println("At " + Utils.getTimeStampText() + " " +
					"DONE    Calibrator Run");
		}
	}

	/**
	 * Create a map of Property Keys and Values to be applied as
	 * configuration overrides for VELMA_PARAMETER records.
	 * @param calConfig CalibratorConfiguration to get VELMA_PARAMETER
	 *   records from, to create the set of Property Keys and Values
	 *   to be applied as configuration overrides.
	 * @return A map of Property Keys and Values to be applied as
	 *   configuration overrides.
	 */
	protected static Map<String, String> makeKvOverrides(
			CalibratorConfiguration calConfig) {
		Map<String, String> kvOverrides = new HashMap<String, String>();
		// From CalibratorConfiguration instance, create a Map for kvOverrides.
		String propKeyText = null;
		String propValText = null;
		for(ICalibratorConfigurationRecord icr :
			calConfig.getActiveRecords(CalibratorConfiguration.
				RecordId.VELMA_PARAMETER)) {
			CalibratorVelmaParameter cvp = (CalibratorVelmaParameter)icr;
			propKeyText = cvp.getVelmaKeyName();
			propValText = cvp.getDefaultValue();
			if(!Utils.isNullOrEmpty(propKeyText) &&
					!Utils.isNullOrEmpty(propValText)) {
				// Parameters with an empty key name or empty default value are skipped rather than
				// overriding with an empty string. Among duplicate keys, the last record returned
				// by getActiveRecords wins.
				kvOverrides.put(propKeyText, propValText);
			}
		}
		return kvOverrides;
	}

	/**
	 * Create a map of Property Keys and Values to be applied as
	 * configuration overrides for VELMA_PARAMETER records.
	 * @param kvOverridesSequence List of Property Keys and Values
	 *   to be applied as configuration overrides.
	 * @return A map of Property Keys and Values to be applied as
	 *   configuration overrides.
	 */
	protected static Map<String, String> makeKvOverrides(
			List<String> kvOverridesSequence) {
		Map<String, String> kvOverrides = new HashMap<String, String>();
		// From List<String>, create a Map for kvOverrides.
		String propKeyText = null;
		String propValText = null;
		// This steps in twos and reads get(i+1), so the list must have even length. main ensures
		// this because file entries are always added as key-value pairs and the command-line tail
		// passes the parity check.
		for(int i = 0; i < kvOverridesSequence.size(); i += 2) {
			// Fetch alternate key-and-value pairs.
			propKeyText = kvOverridesSequence.get(i);
			propValText = kvOverridesSequence.get(i+1);
			// Later pairs overwrite earlier ones with the same key. Command-line pairs are
			// appended after the --kvOverridesFile pairs, so a command-line value wins over a file
			// value.
			kvOverrides.put(propKeyText, propValText);
		}
		return kvOverrides;
	}

	/**
	 * Create and load a SimulationConfiguration from a specified file name.
	 * @param simConfigSourceName Name of source SimulationConfiguration (.xml) file.
	 */
	private static SimulationConfiguration createAndLoadSimConfig(
			String simConfigSourceName) {
		SimulationConfiguration simConfig = new SimulationConfiguration();
		simConfig.loadConfigurationFromXml(simConfigSourceName);
		return simConfig;
	}

	/**
	 * Run the VELMA simulator using the calibrator configuration.
	 * @param simConfigXmlFullName The startup name (typically a (.xml) file).
	 * @param kvPropertyOverrides Properties map is used to override
	 *   default properties.
	 * @param resultsRecords Optional list of VELMA results that as
	 *   calibrator data is to be retrieved. Default: null.
	 * @throws Exception If some kind if unexpected exception is caught.
	 */
	public static VelmaCalibratorResults runVelmaForCalibrationResults(
			String simConfigXmlFullName,
			Map<String, String> kvPropertyOverrides,
			List<ICalibratorConfigurationRecord> resultsRecords)
				throws Exception {
		return runVelmaForCalibrationResults(
				simConfigXmlFullName,
				kvPropertyOverrides,
				resultsRecords,
				null);
	}

	/**
	 * Run the VELMA simulator using the calibrator configuration.
	 * @param simConfigXmlFullName The startup name (typically a (.xml) file).
	 * @param kvPropertyOverrides Properties map is used to override
	 *   default properties.
	 * @param resultsRecords Optional list of VELMA results that as
	 *   calibrator data is to be retrieved. Default: null.
	 * @param kvModifiedXmlFullName Optional name to specify if caller needs
	 *   a VELMA simulation configuration file with the key-value-overrides
	 *   applied to the output. NOTE that VELMA *IS* run even if this is
	 *   specified.
	 * @throws Exception If some kind if unexpected exception is caught.
	 */
	public static VelmaCalibratorResults runVelmaForCalibrationResults(
			String simConfigXmlFullName,
			Map<String, String> kvPropertyOverrides,
			List<ICalibratorConfigurationRecord> resultsRecords,
			String kvModifiedXmlFullName)
				throws Exception {
		// From the key-value-overrides in-config,
		//   create a SimulationConfiguration instance.
		SimulationConfiguration simConfig =
			createAndLoadSimConfig(simConfigXmlFullName);
		//
		// Now, apply the overrides and run the velma simulator.
		simConfig.applyOverrides(kvPropertyOverrides,true);
		//
		// If the user is interested, write out a new configuration file.
		// Only do this if the user specifies a kvModifiedXmlFullName.
		if(!Utils.isNullOrEmpty(kvModifiedXmlFullName)) {
			// The configuration file is written after the overrides are applied and before the
			// simulation runs, so it exists even if the run later fails.
			simConfig.writeConfigurationToXml(kvModifiedXmlFullName);
		}
		// Get VelmaCalibratorResults ready if results being collected.
		VelmaCalibratorResults resultsData = null;
		// Results are collected only when at least one result record is given. Otherwise null is
		// passed to the engine and returned to the caller.
		if(resultsRecords != null && resultsRecords.size() > 0) {
			// Final instance to hold calibration results data.
			resultsData = new VelmaCalibratorResults();
			// Establishes number of data sources and the
			// order of their return.
			resultsData.initializeResultSources(resultsRecords);
		}
		// Create the Simulator, passing in the configuration file name.
		VelmaSimulatorEngine simEngine =
			new VelmaSimulatorEngine(simConfigXmlFullName);
		// Run simEngine based on the SimulationConfiguration loaded from
		// the simConfigXmlFullName file.
		simEngine.runSimulation(simConfig, resultsData);
		return resultsData;
	}

	/**
	 * Run the VELMA simulator using the calibrator configuration.
	 * @param simConfigXmlFullName The startup name (typically a (.xml) file).
	 * @param kvPropertyOverrides Properties map is used to override
	 *   default properties.
	 * @param resultsRecords Optional list of VELMA results that as
	 *   calibrator data is to be retrieved.
	 * @return The collected calibration results, or null if none requested.
	 * @throws Exception If some kind if unexpected exception is caught.
	 */
	@Deprecated
	public static VelmaCalibratorResults calibrationRun(String simConfigXmlFullName,
			Map<String, String> kvPropertyOverrides,
			List<ICalibratorConfigurationRecord> resultsRecords)
				throws Exception {
		return runVelmaForCalibrationResults(
				simConfigXmlFullName,
				kvPropertyOverrides,
				resultsRecords);
	}

	@Deprecated
	public static String[] calibrationRun(String startupFullName,
			String[] kvPropertyOverrides) throws Exception {
		List<String> kvOutput = null;
		SimulationConfiguration simConfig =
			createAndLoadSimConfig(startupFullName);
		simConfig.applyOverrides(kvPropertyOverrides);
		// Create the Simulator, passing in the configuration file name.
		VelmaSimulatorEngine simEngine =
			new VelmaSimulatorEngine(startupFullName);
		// Run simEngine based on the SimulationConfiguration loaded from
		// the startupFullName file.
		kvOutput = new ArrayList<String>();
		// The first year is run with the configuration. Each following year is run by the
		// no-argument call until it reports completion.
		boolean allDone = simEngine.runSimulationYear(simConfig);
		final ISimulatorClock clock =
			simEngine.getGlobalState().getClock();
		int startYear = clock.getStartYear();
		// The year range is inclusive. For example, start 2000 and end 2002 gives 3 years.
		int numberOfYears = clock.getEndYear() - clock.getStartYear() + 1;
		int yearOffset = 0;
		int reportYear = startYear + yearOffset;
		// Run for the First Year.
		collectKvOutputData(simEngine, reportYear, "runoff", kvOutput);
		// Run the rest of them out.
		while(!allDone) {
			// For all but first Year.
			allDone = simEngine.runSimulationYear();
			// The offset wraps modulo the year count, so with 2000 to 2002 the report years cycle
			// 2000, 2001, 2002, 2000, and so on for as many years as the engine runs.
			yearOffset = (yearOffset + 1) % numberOfYears;
			reportYear = startYear + yearOffset;
			collectKvOutputData(simEngine, reportYear, "runoff", kvOutput);
		}
		return kvOutput.toArray(new String[0]);
	}

	@Deprecated
	public static void collectKvOutputData(
			VelmaSimulatorEngine simEngine, int reportYear, String keyPrefix,
			List<String> kvOutput) {
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int curLoop = clock.getLoop();
		// The reported loop is one more than the clock's loop, except when reporting the end year.
		if(reportYear != clock.getEndYear()) {
			curLoop += 1;
		}
		TemporalData runoff =
			 gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		// Compute daily values.
		int dayCount = gS.daysInYear.get(reportYear);
		for(int iDay = 0; iDay < dayCount; iDay++) {
			// Keys look like runoff_1_2000_1 (prefix, loop, year, 1-based day), each followed in
			// kvOutput by that day's runoff sum.
			kvOutput.add(
					String.format(
							"%1$s_%2$s_%3$s_%4$s",
							keyPrefix,
							curLoop,
							reportYear,
							iDay+1));
			kvOutput.add(
					String.valueOf(runoff.getLayeredSumFlt(iDay)));
		}
	}

	/**
	 * Return a List<String> of keys and values to override default properties in the Simulation Configuration.
	 * @param kvOverridesFullFile path of an optional comma-separated-values configuration override file.
	 * @return a List<String> of keys and values to override default properties in the Simulation Configuration.
	 */
	public static List<String> getKvOverridesFromFile(File kvOverridesFullFile) {
		List<String> kvOverrides = new ArrayList<String>();
		// Handle case of a user-specified property kv file source name.
		BufferedReader kvRdr = null;
		String line = null;
		String[] tokens = null;
		try {
			kvRdr = new BufferedReader(
				new InputStreamReader( new FileInputStream(kvOverridesFullFile )));
			while ((line = kvRdr.readLine()) != null) {
				// A line with no comma yields a key equal to the whole trimmed line and an empty
				// value. A blank line adds an empty key and an empty value.
				tokens = line.trim().split(",");
				// The key should be the first token.
				String key = tokens[0];
				key = key.replaceAll("\"", "").trim();
				if(key.startsWith(",")) {
					key = key.replaceFirst(",", "").trim();
				}
				// Remove the key from the line, and the rest should be the value (including any commas!)
				line = line.replaceFirst(key, "");
				// Remove any extraneous punctuation
				String value = line.replaceAll("\"", "").trim();
				if(value.startsWith(",")) {
					value = value.replaceFirst(",", "").trim();
				}
				System.out.println("INFO: Adding key=" + key + " value=" + value);
				// currently only allows for two terms on each line of the comma delimited file: key & value
				kvOverrides.add(key);
				kvOverrides.add(value);
			}
		} catch (Exception ex) {
			System.out.println("ERROR: Caught exception: " + ex.toString()); // Fail if file is garbled.
			System.out.format("ERROR: Failed to Load kvOverrides from file \"%1$s\"\n",
				kvOverridesFullFile.getPath());
			kvOverrides = null;
		} finally {
			try {
				if(kvRdr != null) {
					kvRdr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("WARNING: Successful load, but could not close file handle correctly.");
			}
		}
		// If reading stops on an exception, null is returned; main rejects a null or empty list.
		return kvOverrides;
	}

	public static void printFullKeySet(ISimulatorConfiguration simConfig) {
		// Every GroupKey is visited, and groups without sub-keys print nothing.
		for(ISimulatorConfiguration.GroupKey groupKey : ISimulatorConfiguration.GroupKey.values()) {
			final String groupKeyText = groupKey.getKeyText();
			for(final String subKeyText : simConfig.getSubKeys(groupKeyText)) {
				System.out.println(groupKeyText + " -- > " + subKeyText);
			}
		}
	}
}
