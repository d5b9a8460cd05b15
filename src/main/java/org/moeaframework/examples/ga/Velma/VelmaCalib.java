package org.moeaframework.examples.ga.Velma;

import gov.zenleza.velmamoeaapi.CalibratorConfiguration;
import gov.zenleza.velmamoeaapi.CalibratorObjectiveFunction;
import gov.zenleza.velmamoeaapi.CalibratorObjectiveGroup;
import gov.zenleza.velmamoeaapi.CalibratorObservedSource;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameter;
import gov.zenleza.velmamoeaapi.CalibratorVelmaSource;
import gov.zenleza.velmamoeaapi.ICalibratorConfigurationRecord;
import gov.zenleza.velmamoeaapi.MoeaXmlGenerator;
import gov.zenleza.velmamoeaapi.VelmaCalibratorCmdLine;
import gov.zenleza.velmamoeaapi.VelmaCalibratorResults;
import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmautils.ObservedDataSource;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.moeaframework.core.Solution;
import org.moeaframework.core.variable.EncodingUtils;
import org.moeaframework.problem.AbstractProblem;

/**
 * The calibration problem NSGA-II solves. Its decision variables are the varying items of the
 * active VELMA_PARAMETER records, in file order and within a record by ascending item. Each
 * evaluation runs the simulator on the VELMA_SOURCE configuration with the solution's parameters,
 * followers and exclusives applied, and scores the VELMA_RESULT series against the OBSERVED_SOURCE
 * files. Its objectives, all minimised, are the active OBJECTIVE_GROUPs followed by the active
 * OBJECTIVE_FUNCTIONs that no active group names.
 */
public class VelmaCalib extends AbstractProblem {

	/** Output folder of each evaluation beneath the output root: this prefix and its number. */
	public static final String EVALUATION_RUN_INDEX_PREFIX = "moea_eval_";
	/** Full key of the property that turns the simulator's output files off. */
	public static final String SUPPRESS_OUTPUT_FULL_KEYTEXT = SimulationConfiguration.makeKeyText(
			ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText(), "VelmaStartups.properties", "suppressAllOutputFiles");

	private final CalibratorConfiguration calConfig;
	private final String simConfigXmlFullName;
	private final List<ICalibratorConfigurationRecord> resultRecords;
	/** Per observed key, the observed values by ObservedDataSource date key. */
	private final Map<String, Map<Integer, Double>> observedData = new HashMap<>();
	private final List<String> objectiveNames;
	private final AtomicInteger evaluationCount = new AtomicInteger();

	/**
	 * Reads the observed data files of the active OBSERVED_SOURCE records.
	 *
	 * @throws IllegalArgumentException when no active VELMA_SOURCE names a configuration file
	 */
	public VelmaCalib(CalibratorConfiguration calConfig) throws IOException {
		super(getNumVars(calConfig), getObjectiveNames(calConfig).size());
		this.calConfig = calConfig;
		this.objectiveNames = getObjectiveNames(calConfig);
		this.simConfigXmlFullName = getSimConfigXmlFullName(calConfig);
		this.resultRecords = calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_RESULT);
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.OBSERVED_SOURCE)) {
			CalibratorObservedSource cos = (CalibratorObservedSource) icr;
			observedData.put(cos.getObservedKeyName(), readObservedData(cos.getFullFileName()));
		}
	}

	/** @return the sum of the varying item counts of the active VELMA_PARAMETER records */
	public static int getNumVars(CalibratorConfiguration calConfig) {
		int numVars = 0;
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_PARAMETER)) {
			numVars += ((CalibratorVelmaParameter) icr).getVaryingItemCount();
		}
		return numVars;
	}

	/** @return each decision variable's minimum then maximum, in decision variable order */
	public static double[] getMinsMaxes(CalibratorConfiguration calConfig) {
		double[] minsMaxes = new double[2 * getNumVars(calConfig)];
		int k = 0;
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_PARAMETER)) {
			CalibratorVelmaParameter cvp = (CalibratorVelmaParameter) icr;
			for (int i : cvp.getVaryingItemIndices()) {
				minsMaxes[k++] = cvp.getVaryingMinValue(i);
				minsMaxes[k++] = cvp.getVaryingMaxValue(i);
			}
		}
		return minsMaxes;
	}

	/**
	 * @return the objective names in objective order: the active groups' names, then the names of
	 *         the active objective functions no active group names
	 */
	public static List<String> getObjectiveNames(CalibratorConfiguration calConfig) {
		List<String> names = new ArrayList<>();
		Set<String> groupedNames = new TreeSet<>();
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.OBJECTIVE_GROUP)) {
			CalibratorObjectiveGroup cog = (CalibratorObjectiveGroup) icr;
			names.add(cog.getGroupKeyName());
			groupedNames.addAll(cog.getObjectiveKeynameCollection());
		}
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.OBJECTIVE_FUNCTION)) {
			String name = ((CalibratorObjectiveFunction) icr).getObjectiveKeyName();
			if (!groupedNames.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/** @return the objective names, in objective order */
	public List<String> getObjectiveNames() {
		return objectiveNames;
	}

	/**
	 * The value to minimise of one objective function choice over paired daily values: for NSE
	 * (Nash-Sutcliffe efficiency) 1 - NSE, for PBIAS (percent bias, 100 * sum(obs - sim) /
	 * sum(obs)) its absolute value; 0 is a perfect fit for both.
	 *
	 * @throws IllegalArgumentException for any other choice
	 */
	public static double getObjectiveValue(String objectiveChoice, List<Double> observed, List<Double> simulated) {
		double obsSum = 0;
		double errSum = 0;
		double errSquaredSum = 0;
		for (int i = 0; i < observed.size(); i++) {
			double err = observed.get(i) - simulated.get(i);
			obsSum += observed.get(i);
			errSum += err;
			errSquaredSum += err * err;
		}
		if (objectiveChoice.equalsIgnoreCase("NSE")) {
			double obsMean = obsSum / observed.size();
			double devSquaredSum = 0;
			for (double obs : observed) {
				devSquaredSum += (obs - obsMean) * (obs - obsMean);
			}
			return errSquaredSum / devSquaredSum;
		} else if (objectiveChoice.equalsIgnoreCase("PBIAS")) {
			return Math.abs(100 * errSum / obsSum);
		}
		throw new IllegalArgumentException("Unknown OBJECTIVE_CHOICE \"" + objectiveChoice + "\"");
	}

	@Override
	public Solution newSolution() {
		double[] minsMaxes = getMinsMaxes(calConfig);
		Solution solution = new Solution(getNumberOfVariables(), getNumberOfObjectives());
		for (int k = 0; k < getNumberOfVariables(); k++) {
			solution.setVariable(k, EncodingUtils.newReal(minsMaxes[2 * k], minsMaxes[2 * k + 1]));
		}
		return solution;
	}

	/** Runs the simulator with the solution's values and sets its objectives. */
	@Override
	public void evaluate(Solution solution) {
		Map<String, String> overrides = new HashMap<>(runMOEA_nsgaii.getParamsMap(calConfig, solution));
		overrides.putAll(runMOEA_nsgaii.getFollowersMap(calConfig, solution));
		overrides.putAll(runMOEA_nsgaii.getExclusivesMap(calConfig));
		overrides.put(MoeaXmlGenerator.RUN_INDEX_FULL_KEYTEXT, EVALUATION_RUN_INDEX_PREFIX + evaluationCount.incrementAndGet());
		overrides.put(SUPPRESS_OUTPUT_FULL_KEYTEXT, String.valueOf(true));
		VelmaCalibratorResults results;
		try {
			results = VelmaCalibratorCmdLine.runVelmaForCalibrationResults(simConfigXmlFullName, overrides, resultRecords);
		} catch (Exception ex) {
			throw new RuntimeException("Simulation of " + overrides + " failed", ex);
		}

		Map<String, Double> values = new HashMap<>();
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.OBJECTIVE_FUNCTION)) {
			CalibratorObjectiveFunction cof = (CalibratorObjectiveFunction) icr;
			values.put(cof.getObjectiveKeyName(), getObjectiveValue(cof, results));
		}
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.OBJECTIVE_GROUP)) {
			CalibratorObjectiveGroup cog = (CalibratorObjectiveGroup) icr;
			values.put(cog.getGroupKeyName(), getGroupValue(cog, values));
		}
		for (int i = 0; i < objectiveNames.size(); i++) {
			solution.setObjective(i, values.get(objectiveNames.get(i)));
		}
	}

	/**
	 * Scores the simulated series of the function's observed key against the observed one, over
	 * the days of its years (the simulated years when it gives none) that both have.
	 */
	private double getObjectiveValue(CalibratorObjectiveFunction cof, VelmaCalibratorResults results) {
		String observedKey = cof.getObservedKeyName();
		Map<Integer, Double> observedByDate = observedData.get(observedKey);
		int startYear = cof.hasStartYear() ? cof.getStartYear() : results.getStartYear();
		int endYear = cof.hasEndYear() ? cof.getEndYear() : results.getEndYear();
		List<Double> observed = new ArrayList<>();
		List<Double> simulated = new ArrayList<>();
		for (int year = startYear; year <= endYear; year++) {
			for (int jday = 1; jday <= 366; jday++) {
				Double obs = observedByDate.get(ObservedDataSource.createKey(year, jday));
				if (obs != null && results.hasDataValue(observedKey, year, jday)) {
					observed.add(obs);
					simulated.add(results.getDataValue(observedKey, year, jday));
				}
			}
		}
		return getObjectiveValue(cof.getObjectiveChoice(), observed, simulated);
	}

	/**
	 * Combines the named objective values by the group's method: WEIGHTED_SUM, the sum of each
	 * value times the method parameter in its position.
	 *
	 * @throws IllegalArgumentException for any other method
	 */
	private static double getGroupValue(CalibratorObjectiveGroup cog, Map<String, Double> values) {
		if (!cog.getGroupMethodName().equalsIgnoreCase("WEIGHTED_SUM")) {
			throw new IllegalArgumentException("Unknown GROUP_METHOD_NAME \"" + cog.getGroupMethodName() + "\"");
		}
		List<String> names = cog.getObjectiveKeynameCollection();
		List<String> weights = cog.getGroupMethodParameters();
		double sum = 0;
		for (int i = 0; i < names.size(); i++) {
			sum += Double.parseDouble(weights.get(i)) * values.get(names.get(i));
		}
		return sum;
	}

	/** @return the first active VELMA_SOURCE's configuration file name */
	private static String getSimConfigXmlFullName(CalibratorConfiguration calConfig) {
		for (ICalibratorConfigurationRecord icr : calConfig.getActiveRecords(CalibratorConfiguration.RecordId.VELMA_SOURCE)) {
			String fullFileName = ((CalibratorVelmaSource) icr).getFullFileName();
			if (!Utils.isNullOrEmpty(fullFileName)) {
				return fullFileName;
			}
		}
		throw new IllegalArgumentException("The calibrator configuration has no active VELMA_SOURCE record");
	}

	/**
	 * Reads an observed data file of "year,jday,value" lines (day of year 1..366); lines that
	 * don't start with a digit, such as a header, are skipped.
	 *
	 * @return the values by ObservedDataSource date key
	 */
	private static Map<Integer, Double> readObservedData(String fullFileName) throws IOException {
		Map<Integer, Double> values = new TreeMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fullFileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.matches("^\\s*[0-9].*")) {
					String[] tokens = line.trim().split("\\s*,\\s*");
					values.put(ObservedDataSource.createKey(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1])),
							Double.parseDouble(tokens[2]));
				}
			}
		}
		return values;
	}
}
