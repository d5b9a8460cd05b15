/*
 * Turns a seed VELMA simulation configuration XML and a MOEA output CSV into one new configuration
 * per CSV row, writes each to an XML file named by its run index, and can then launch each one in
 * a separate JVM. main reads the options first and the two required positional arguments after
 * them. It then calls generateSimulationConfigurations, generateSimulationConfigurationXmlFiles
 * and runVelmaSimulations in that order, and each step takes the list the step before it returned.
 * For each row the overrides are layered as CSV values, then command-line values, then the run
 * index, then META_OVERRIDES, and a later layer replaces an earlier one on the same key.
 * immediateExit handles every fatal error: it prints the usage text and ends the JVM with status
 * 1.
 */
package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.ISimulatorConfigurationParameterException;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmautils.Utils;
import gov.zenleza.velmautils.VMInterrogator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MoeaXmlGenerator {

	/**
	 * Put in front of each CSV row key to form the run index. For example, row key "7" becomes
	 * "MOEA_7", which is also the generated file name "MOEA_7.xml".
	 */
	public static final String MOEA_PREFIX_TEXT = "MOEA_";
	/**
	 * Full key of the calibration run_index property, built once when the class loads. It is used
	 * to set each row's run index, to log each generated configuration and to name each written
	 * XML file.
	 */
	public static final String RUN_INDEX_FULL_KEYTEXT;
	static {
		String groupKey = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		String itemKey = "VelmaInputs.properties";
		String propKey = "run_index";
		RUN_INDEX_FULL_KEYTEXT = SimulationConfiguration.makeKeyText(groupKey, itemKey, propKey);
	}
	
	/**
	 * Passed as the second argument of applyOverrides for every generated configuration, and
	 * always true here.
	 */
	public static final boolean ENFORCE_META_OVERRIDES = true;
	/**
	 * Overrides put into each row's map last, so they replace any CSV or command-line value for
	 * the same key. The static block below fills it with suppressAllOutputFiles = false.
	 */
	protected static final Map<String,String> META_OVERRIDES;
	static {
		META_OVERRIDES = new HashMap<String,String>();

		// /startups/VelmaStartups.properties/suppressAllOutputFiles = false
		String groupKey = ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText();
		String itemKey = "VelmaStartups.properties";
		String propKey = "suppressAllOutputFiles";
		String fullKey = SimulationConfiguration.makeKeyText(groupKey, itemKey, propKey);
		META_OVERRIDES.put(fullKey, String.valueOf(false));
	}
	
	public static void printUsage() {
		System.out.println("");
		System.out.println("Usage: MoeaXmlGenerator [--options] <seedVelmaConfiguration.xml> <moeaOutput.csv>");
		System.out.println("Where:");
		System.out.println("");

		System.out.println("Optional Prefix [--options] arguments are:");
		System.out.println("");
		System.out.println("  --xmlOutputDir <xmlOutputFullPath>");
		System.out.println("    Specifies a fully-qualified path to the location where generated .xml files are written.");
		System.out.println("    When left unspecfied, .xml files are written to the current directory.");
		System.out.println("");
		System.out.println("  --seedInputDir <seedInputFullPath>");
		System.out.println("    Specifies a fully-qualified path for generated .xml files to use as a replacement for the");
		System.out.println("    /startups/VelmaStartups.properties/inputDataLocationRootName");
		System.out.println("    and");
		System.out.println("    /startups/VelmaStartups.properties/inputDataLocationDirName properties' values.");
		System.out.println("    If specified, the final element in the path is used as the DirName");
		System.out.println("    and the remainder preceding it is used as the RootName.");
		System.out.println("    When left unspecfied, the seed .xml's value for these properties are left as-is.");
		System.out.println("");
		System.out.println("  --resultsOutputDir <resultsOutputFullPath>");
		System.out.println("    Specifies a fully-qualified path for generated .xml files to use as a replacement for the");
		System.out.println("    /calibration/VelmaInputs.properties/initializeOutputDataLocationRoot property value.");
		System.out.println("    When left unspecfied, the seed .xml's value for this property is left as-is.");
		System.out.println("");
		System.out.println("  --run");
		System.out.println("    After generating and writing .xml files, attempt to run VELMA for each generated .xml configuration.");
		System.out.println("    Each .xml configuration is started in a separate process, but all console output echoes back");
		System.out.println("    to the MoeaXmlGenerator console window in an unsynchronized fashion.");
		System.out.println("    Each .xml configuration starts with the classspath specified for MoeaXmlGenerator.");
		System.out.println("    Each .xml configuration starts with any -Xmx arg specified for MoeaXmlGenerator.");
		System.out.println("    No configurations are run if any configuration fails to generate/write.");

		System.out.println("");

		System.out.println("Required arguments are:");
		System.out.println("");

		System.out.println("  <seedVelmaConfiguration.xml>");
		System.out.println("    The fully-qualified path and name of a valid VELMA simulation configuration (.xml) file.");
		System.out.println("    The seedVelmaConfiguration is the base .xml upon which the key-value parameter overrides");
		System.out.println("    specified in the rows of the moeaOutput.csv are applied.");
		System.out.println("");
		System.out.println("  <moeaOutput.csv>");
		System.out.println("    The fully-qualified path and name of a valid moeaOutput (.csv) file.");
		System.out.println("    The moeaOutput file contains the key-value parameter overrides that are applied");
		System.out.println("    to the base .xml specified by seedVelmaConfiguration.xml.");
	
		System.out.println("");
	}
	
	public static void main(String[] args) {

		// Fewer than two arguments cannot hold both required files, so the program exits before it
		// parses any options.
		if( args.length < 2 ) {
			MoeaXmlGenerator.immediateExit("Missing Required Input Arguments.");
		}


		int startupIndex = 0;
		File xmlOutputDir = null;
		File resultsOutputDir = null;
		File seedInputDir = null;
		Map<String,String> argKvOverrides = new HashMap<String,String>();
		boolean runConfigs = false; 
		// Option parsing stops at the first argument that does not start with "-", so options must
		// come before the positional files. For example, "--run seed.xml out.csv" leaves
		// startupIndex at 1, which points at seed.xml.
		while( startupIndex < args.length ) {
			if( args[startupIndex].startsWith("-")==false ) { break; }
			if( args[startupIndex].equals("--xmlOutputDir")==true ) {
				startupIndex++;
				if( startupIndex < args.length ) {
					xmlOutputDir = new File( args[startupIndex] );
					// A path that does not exist yet is accepted here, because
					// generateSimulationConfigurationXmlFiles creates it later with mkdirs. Only
					// an existing non-directory is rejected.
					if( xmlOutputDir.exists()==true && xmlOutputDir.isDirectory()==false ) {
						MoeaXmlGenerator.immediateExit("--xmlOutputDir specifies an existing NON-DIRECTORY.");
					}
				} else {
					MoeaXmlGenerator.immediateExit("No directory specified for --xmlOutputDir option.");
				}
			} else if( args[startupIndex].equals("--seedInputDir")==true ) {
				startupIndex++;
				if( startupIndex < args.length ) {
					seedInputDir = new File( args[startupIndex] );
					if( seedInputDir.exists()==true && seedInputDir.isDirectory()==false ) {
						MoeaXmlGenerator.immediateExit("--seedInputDir specifies an existing NON-DIRECTORY.");
					}

					// The single directory argument is split into the two startup properties that
					// together name the input data location.
					String groupKey = ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText();
					String itemKey = "VelmaStartups.properties";
					String propKey = "inputDataLocationRootName";
					String fullKeyText = SimulationConfiguration.makeKeyText(groupKey, itemKey, propKey);
					// For "/data/in/site1" the root becomes "/data/in" and the dir name "site1". A
					// bare name with no separator is resolved against the current directory, which
					// becomes the root.
					argKvOverrides.put(fullKeyText, seedInputDir.getAbsoluteFile().getParent());
					propKey = "inputDataLocationDirName";
					fullKeyText = SimulationConfiguration.makeKeyText(groupKey, itemKey, propKey);
					argKvOverrides.put(fullKeyText, seedInputDir.getName());
				} else {
					MoeaXmlGenerator.immediateExit("No directory specified for --seedInputDir option.");
				}
			} else if( args[startupIndex].equals("--resultsOutputDir")==true ) {
				startupIndex++;
				if( startupIndex < args.length ) {
					resultsOutputDir = new File( args[startupIndex] );
					if( resultsOutputDir.exists()==true && resultsOutputDir.isDirectory()==false ) {
						MoeaXmlGenerator.immediateExit("--resultsOutputDir specifies an existing NON-DIRECTORY.");
					}
					String groupKey = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
					String itemKey = "VelmaInputs.properties";
					String propKey = "initializeOutputDataLocationRoot";
					String fullKeyText = SimulationConfiguration.makeKeyText(groupKey, itemKey, propKey);
					// getPath keeps a relative path exactly as typed, while seedInputDir is
					// resolved to an absolute path first.
					argKvOverrides.put(fullKeyText, resultsOutputDir.getPath());
				} else {
					MoeaXmlGenerator.immediateExit("No directory specified for --resultsOutputDir option.");
				}
			} else if( args[startupIndex].equals("--run")==true ) {
				runConfigs = true; 
			} else {
				// An unknown option is skipped on its own. If it was meant to take a value, that
				// value does not start with "-", so it ends the loop and is then read as the seed
				// XML path.
				System.out.format("WARNING: Unrecognized Option \"%1$s\" skipped.\n", args[startupIndex]);
			}
			// Moves past the option. For options that take a value, the index was already moved
			// onto that value above.
			startupIndex++;

		} 

		File seedSimConfigFile = null;
		File moeaOutputFile = null;
		// The seed must exist, must be a regular file and must end in ".xml". Otherwise the
		// program exits, so later code can rely on seedSimConfigFile not being null.
		if( args.length > 0 && startupIndex < args.length ) {
			seedSimConfigFile = new File( args[startupIndex] );
			boolean isValid = seedSimConfigFile.exists();
			isValid = isValid && seedSimConfigFile.isFile();
			isValid = isValid && seedSimConfigFile.getName().endsWith(".xml");
			if( isValid == false ) {
				MoeaXmlGenerator.immediateExit("Specified seedVelmaConfiguration file is invalid.");
			}
			startupIndex++;
		} else {
			MoeaXmlGenerator.immediateExit("Missing required seedVelmaConfiguration.xml file.");
		}
		// The CSV is checked the same way but must end in ".csv". Any arguments after it are
		// ignored.
		if( args.length > 0 && startupIndex < args.length ) {
			moeaOutputFile = new File( args[startupIndex] );
			boolean isValid = moeaOutputFile.exists();
			isValid = isValid && moeaOutputFile.isFile();
			isValid = isValid && moeaOutputFile.getName().endsWith(".csv");
			if( isValid == false ) {
				MoeaXmlGenerator.immediateExit("Specified moeaOutput file is invalid.");
			}
			startupIndex++;
		} else {
			MoeaXmlGenerator.immediateExit("Missing required moeaOutput.csv file.");
		}

		try {
			if( xmlOutputDir == null ) {
				// With no --xmlOutputDir, files are written to the working directory the JVM was
				// started in.
				xmlOutputDir = new File( System.getProperty("user.dir") );
			}

			System.out.println("Seed Simulation Configuration File: \"" + seedSimConfigFile.getPath() + "\"");
			System.out.println("MOEA Output csv File: \"" + moeaOutputFile.getPath() + "\"");

			System.out.println("Generating new simulation configuration objects.");
			List<ISimulatorConfiguration> simConfigs = MoeaXmlGenerator.generateSimulationConfigurations(seedSimConfigFile, moeaOutputFile, argKvOverrides);
			for( ISimulatorConfiguration simConfig : simConfigs ) {
				System.out.println("generated: " + simConfig.getProperty(MoeaXmlGenerator.RUN_INDEX_FULL_KEYTEXT));
			}

			System.out.println("Writing Generated Xml Files To: \"" + xmlOutputDir.getPath()+ "\"");
			List<File> simConfigFiles = MoeaXmlGenerator.generateSimulationConfigurationXmlFiles(xmlOutputDir, simConfigs);
			for( File generatedXmlFile : simConfigFiles ) {
				System.out.println("wrote: " + generatedXmlFile.getPath());
			}

			if( runConfigs==true ) {
				System.out.println("Running Generated Xml from: \"" + xmlOutputDir.getPath()+ "\"");
				MoeaXmlGenerator.runVelmaSimulations(simConfigFiles);
			}

		} catch ( Exception ex ) {
			ex.printStackTrace();
			MoeaXmlGenerator.immediateExit("Halted by exception: " + ex.toString());
		}

		System.out.println( MoeaXmlGenerator.class.getSimpleName() + ": DONE." );
	}
	/**
	 * Never returns, because System.exit ends the JVM. main depends on this after each validation
	 * failure.
	 */
	public static void immediateExit(String errorMsg) {
		System.out.println("FAIL: "+errorMsg);
		MoeaXmlGenerator.printUsage();
		System.exit(1);
	}

	/**
	 * The seed XML is loaded once. Each CSV row then gets its own copy made with the copy
	 * constructor, so overrides for one row do not reach the seed or other rows. Result order
	 * follows getAllRowKeys.
	 */
	public static List<ISimulatorConfiguration> generateSimulationConfigurations(File seedXmlFile, File moeaCsvFile, Map<String,String> argKvOverrides) throws ISimulatorConfigurationParameterException {
		List<ISimulatorConfiguration> simConfigs = new ArrayList<>();

		SimulationConfiguration seedSimConfig = new SimulationConfiguration();
		seedSimConfig.loadConfigurationFromXml( seedXmlFile.getPath() );

		MoeaOutputFileData moData = new MoeaOutputFileData();
		moData.load( moeaCsvFile.getPath() );
		for( String rowKey : moData.getAllRowKeys() ) {
			// The row's own key-value pairs from the CSV form the base layer of overrides.
			Map<String,String> allKvOverrides = moData.getKvPairs(rowKey);
			if( argKvOverrides != null && argKvOverrides.size()>0 ) {
				// Command-line values replace CSV values that use the same key.
				allKvOverrides.putAll(argKvOverrides);
			}
			String runIndexVal = MOEA_PREFIX_TEXT + rowKey;
			// Set after the row and argument values, so a run_index given in the CSV or on the
			// command line is replaced by "MOEA_" plus the row key.
			allKvOverrides.put(RUN_INDEX_FULL_KEYTEXT, runIndexVal);
			// Applied last so these values win over every other source.
			allKvOverrides.putAll(META_OVERRIDES);

			SimulationConfiguration targetSimConfig = new SimulationConfiguration(seedSimConfig);
			targetSimConfig.applyOverrides( allKvOverrides, ENFORCE_META_OVERRIDES );

			simConfigs.add(targetSimConfig);
		}

		return simConfigs;
	}

	public static List<File> generateSimulationConfigurationXmlFiles(File xmlOutputDir, List<ISimulatorConfiguration> simConfigs) {
		List<File> simConfigFiles = new ArrayList<>();

		// mkdirs can fail without throwing, so the second exists check turns that failure into an
		// exception. main catches it and exits.
		if( xmlOutputDir.exists()==false ) {
			xmlOutputDir.mkdirs();
		}
		if( xmlOutputDir.exists()==false ) {
			throw new RuntimeException("xmlOutputDir does not exist: " + xmlOutputDir.getPath());
		}

		for( ISimulatorConfiguration simConfig : simConfigs ) {
			// The file name is the run index plus ".xml", which places every file directly inside
			// xmlOutputDir.
			File generatedXmlFile = new File(xmlOutputDir, simConfig.getProperty(MoeaXmlGenerator.RUN_INDEX_FULL_KEYTEXT)+".xml");
			simConfig.writeConfigurationToXml(generatedXmlFile.getPath());
			simConfigFiles.add(generatedXmlFile);
		}

		return simConfigFiles;
	}

	/**
	 * Starts every configuration first and only then waits. All the simulations run at the same
	 * time, and the method returns once each started process has exited.
	 */
	public static void runVelmaSimulations(List<File> simConfigFiles) throws IOException {

		String jvmXmxArg = "";
		// If this JVM was given several -Xmx arguments, the last one is passed on to the children.
		for( String jvmArg : VMInterrogator.runtimeParameters() ) {
			if( jvmArg.startsWith("-Xmx") == true ) {
				jvmXmxArg = jvmArg;
			}
		}

		// A launch that failed returns null and is left out of this map, so the wait loop never
		// waits on it.
		Map<File,Process> activeConfigs = new TreeMap<File,Process>();

		for( File curConfig : simConfigFiles ) {
			Process curProcess = launchVelmaSimulatorEngine( jvmXmxArg, curConfig );
			if( curProcess != null ) {
				activeConfigs.put(curConfig, curProcess);
			}
		}

		// Poll until every launched process has finished
		while( activeConfigs.size()>0 ) { 
			// Finished entries are gathered first and removed after the keySet loop. Removing them
			// during that loop would throw ConcurrentModificationException.
			List<File> terminatedConfigs = new ArrayList<File>();
			for( File curConfig : activeConfigs.keySet() ) {
				Process curProcess = activeConfigs.get(curConfig);
				if(  MoeaXmlGenerator.isProcessTerminated( curProcess, curConfig ) == true ) {
					terminatedConfigs.add(curConfig);
				}
			}
			for( File configDone : terminatedConfigs ) {
				activeConfigs.remove( configDone );
			}
		}
		
	}

	/**
	 * Builds the command "java [-Xmx…] -cp <this classpath>
	 * gov.zenleza.velmasimulator.VelmaSimulatorCmdLine <config path>". The -Xmx part is left out
	 * when the argument is null or empty. Returns the started process, or null if building or
	 * starting it threw.
	 */
	protected static Process launchVelmaSimulatorEngine( String xmxArg, File simConfigFile ) {
		Process simEngineProcess = null;
		try {
			List<String> processArgs = new ArrayList<String>();
			processArgs.add("java");
			if( Utils.isNullOrEmpty(xmxArg)==false ) {
				processArgs.add(xmxArg);
			}
	
			processArgs.add("-cp");
			processArgs.add(System.getProperty("java.class.path"));
			processArgs.add("gov.zenleza.velmasimulator.VelmaSimulatorCmdLine");
			processArgs.add(simConfigFile.getPath());

			ProcessBuilder pb = new ProcessBuilder(processArgs);
			pb.redirectErrorStream(true);
			// The child shares this process's console, so output from all the simulations appears
			// mixed together here.
			pb.inheritIO();
			
			simEngineProcess = pb.start();
			System.out.print("Started process=" + simEngineProcess.toString());
			System.out.print(" for config=" + simConfigFile.getPath());
			if( Utils.isNullOrEmpty(xmxArg)==false ) {
				System.out.println(" with memory" + "=\"" + xmxArg + "\"");
			}
			System.out.println();
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
			// Returns null instead of throwing, so one failed launch does not stop the others from
			// starting.
			String name = (simConfigFile==null) ?  "[null configuration]" : simConfigFile.getPath();
			System.out.println("FAIL!  Cannot build/start process for "+name+" exception:"+ex.toString());
			simEngineProcess = null;
		}
		return simEngineProcess;
	}

	/**
	 * A non-blocking check used by the polling loop. The caller removes a process once this
	 * returns true, so the "Concluded" line prints at most once per process.
	 */
	protected static boolean isProcessTerminated(Process process, File simConfigFile) {
		// exitValue() throws while the process is still running
		try {
			process.exitValue();
		} catch( IllegalThreadStateException itse ) {
			return false;
		}

		System.out.print("Concluded process=" + process.toString());
		System.out.print(" for config=" + simConfigFile.getPath());
		System.out.println();
		return true;
	}

}
