package org.moeaframework.examples.ga.Velma;

import gov.zenleza.velmamoeaapi.CalibratorConfiguration;
import gov.zenleza.velmamoeaapi.CalibratorMoeaOutputLocation;
import gov.zenleza.velmamoeaapi.CalibratorVelmaExclusive;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameter;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameterBase;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameterFollow;
import gov.zenleza.velmamoeaapi.ICalibratorConfigurationRecord;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.moeaframework.Executor;
import org.moeaframework.core.NondominatedPopulation;
import org.moeaframework.core.Solution;
import org.moeaframework.core.variable.EncodingUtils;

/**
 * Calibrates the simulator with NSGA-II:
 * {@code runMOEA_nsgaii <calibrator.csv> <maxEvaluations> [<populationSize>]}. The Pareto set goes
 * to {@value #OUTPUT_FILE_NAME} in the MOEA_OUTPUT_LOCATION folder, one row a solution, in the
 * layout MoeaOutputFileData reads.
 */
public class runMOEA_nsgaii {

	/** Name of the Pareto set file in the MOEA_OUTPUT_LOCATION folder. */
	public static final String OUTPUT_FILE_NAME = "moeaOutput.csv";
	/** Separator of the items of a value in the output file, whose cells can't hold commas. */
	public static final String ITEM_SEP_TEXT = " ";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: runMOEA_nsgaii <calibrator.csv> <maxEvaluations> [<populationSize>]");
			System.exit(1);
		}
		CalibratorConfiguration calConfig = new CalibratorConfiguration();
		calConfig.loadFromCsvFile(args[0]);
		int maxEvaluations = Integer.parseInt(args[1]);
		// NSGA-II's own default population is 100.
		int populationSize = (args.length > 2) ? Integer.parseInt(args[2]) : Math.min(100, maxEvaluations);

		VelmaCalib problem = new VelmaCalib(calConfig);
		NondominatedPopulation paretoSet = new Executor()
				.withProblem(problem)
				.withAlgorithm("NSGAII")
				.withProperty("populationSize", populationSize)
				.withMaxEvaluations(maxEvaluations)
				.run();

		File outputFile = new File(getOutputLocation(calConfig), OUTPUT_FILE_NAME);
		outputFile.getAbsoluteFile().getParentFile().mkdirs();
		writeParetoSet(calConfig, problem.getObjectiveNames(), paretoSet, outputFile);
		GlobalState.anonLogger.info("Wrote the Pareto set to \"" + outputFile.getPath() + "\"");
	}

	/**
	 * @return per active VELMA_PARAMETER key, its default items with the varying ones replaced by
	 *         the solution's values (rounded for BOOLEAN and INTEGER parameters), joined by spaces;
	 *         of records sharing a key, the last one's
	 */
	public static TreeMap<String, String> getParamsMap(CalibratorConfiguration calConfig, Solution solution) {
		TreeMap<String, String> params = new TreeMap<>();
		double[] values = EncodingUtils.getReal(solution);
		int k = 0;
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_PARAMETER)) {
			CalibratorVelmaParameter cvp = (CalibratorVelmaParameter) icr;
			List<String> items = cvp.getDefaultValueItemTexts();
			boolean isRounded = cvp.getVelmaFormat() == CalibratorVelmaParameterBase.VelmaFormat.BOOLEAN
					|| cvp.getVelmaFormat() == CalibratorVelmaParameterBase.VelmaFormat.INTEGER;
			for (int i : cvp.getVaryingItemIndices()) {
				double value = values[k++];
				items.set(i, cvp.getFormattedText(isRounded ? Math.rint(value) : value));
			}
			params.put(cvp.getVelmaKeyName(), String.join(ITEM_SEP_TEXT, items));
		}
		return params;
	}

	/**
	 * @return per active VELMA_PARAMETER_FOLLOW follower key, its leader's value in the solution's
	 *         parameters or else in the exclusives; followers of a leader with neither are left out
	 */
	public static TreeMap<String, String> getFollowersMap(CalibratorConfiguration calConfig, Solution solution) {
		Map<String, String> leaderValues = new HashMap<>(getExclusivesMap(calConfig));
		leaderValues.putAll(getParamsMap(calConfig, solution));
		TreeMap<String, String> followers = new TreeMap<>();
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_PARAMETER_FOLLOW)) {
			CalibratorVelmaParameterFollow cvpf = (CalibratorVelmaParameterFollow) icr;
			if (leaderValues.containsKey(cvpf.getLeaderVelmaKeyName())) {
				followers.put(cvpf.getFollowerVelmaKeyName(), leaderValues.get(cvpf.getLeaderVelmaKeyName()));
			}
		}
		return followers;
	}

	/** @return per active VELMA_EXCLUSIVE key, its default items joined by spaces */
	public static TreeMap<String, String> getExclusivesMap(CalibratorConfiguration calConfig) {
		TreeMap<String, String> exclusives = new TreeMap<>();
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_EXCLUSIVE)) {
			CalibratorVelmaExclusive cve = (CalibratorVelmaExclusive) icr;
			exclusives.put(cve.getVelmaKeyName(), String.join(ITEM_SEP_TEXT, cve.getDefaultValueItemTexts()));
		}
		return exclusives;
	}

	/** @return the first active MOEA_OUTPUT_LOCATION's folder, else the working folder */
	private static String getOutputLocation(CalibratorConfiguration calConfig) {
		List<ICalibratorConfigurationRecord> locations = calConfig.getActiveRecords(CalibratorConfiguration.RecordId.MOEA_OUTPUT_LOCATION);
		return locations.isEmpty()
				? System.getProperty("user.dir")
				: ((CalibratorMoeaOutputLocation) locations.get(0)).getFullLocationName();
	}

	/**
	 * Writes the header
	 * {@code objectives,obj0 = <name>,...,variables,<keys>,followers,<keys>,exclusives,<keys>,timestamp}
	 * and a row a solution. MoeaOutputFileData keys a row by the first 3 decimals of its
	 * objectives, so a solution whose objectives match an earlier row's there is left out.
	 */
	private static void writeParetoSet(CalibratorConfiguration calConfig, List<String> objectiveNames,
			NondominatedPopulation paretoSet, File outputFile) throws Exception {
		String timestamp = Utils.getTimeStampText();
		Set<String> rowKeys = new HashSet<>();
		try (PrintWriter writer = new PrintWriter(outputFile)) {
			StringBuilder header = new StringBuilder("objectives");
			for (int i = 0; i < objectiveNames.size(); i++) {
				header.append(",obj").append(i).append(" = ").append(objectiveNames.get(i));
			}
			Solution first = paretoSet.get(0);
			header.append(",variables");
			getParamsMap(calConfig, first).keySet().forEach(key -> header.append(",").append(key));
			header.append(",followers");
			getFollowersMap(calConfig, first).keySet().forEach(key -> header.append(",").append(key));
			header.append(",exclusives");
			getExclusivesMap(calConfig).keySet().forEach(key -> header.append(",").append(key));
			header.append(",timestamp");
			writer.println(header);

			for (Solution solution : paretoSet) {
				StringBuilder row = new StringBuilder();
				StringBuilder rowKey = new StringBuilder();
				for (int i = 0; i < solution.getNumberOfObjectives(); i++) {
					String valueText = String.format(Locale.ROOT, "%.6f", solution.getObjective(i));
					row.append(",").append(valueText);
					rowKey.append(valueText, valueText.indexOf('.') + 1, valueText.indexOf('.') + 4).append("_");
				}
				if (!rowKeys.add(rowKey.toString())) {
					GlobalState.anonLogger.info("Left out a solution whose objectives match an earlier one's to 3 decimals: " + row);
					continue;
				}
				row.append(",");
				getParamsMap(calConfig, solution).values().forEach(value -> row.append(",").append(value));
				row.append(",");
				getFollowersMap(calConfig, solution).values().forEach(value -> row.append(",").append(value));
				row.append(",");
				getExclusivesMap(calConfig).values().forEach(value -> row.append(",").append(value));
				row.append(",").append(timestamp);
				writer.println(row);
			}
		}
	}
}
