/*
 * Tests the parameter, follower and exclusive maps and the bound and variable-count helpers used
 * by the NSGA-II Velma calibration. Before each test, six parameter CSV rows are parsed into
 * records under the VELMA_PARAMETER key, and their varying min/max pairs are collected in order. A
 * Solution is built whose variables hold 0, 1, 2 and so on, so each expected string can be traced
 * to a variable index. Tests that need follower or exclusive records add them to the shared
 * records map and wrap it in a fresh fake configuration.
 */
package org.moeaframework.examples.ga.Velma;

import gov.zenleza.velmamoeaapi.CalibratorConfiguration;
import gov.zenleza.velmamoeaapi.CalibratorVelmaExclusive;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameter;
import gov.zenleza.velmamoeaapi.CalibratorVelmaParameterFollow;
import gov.zenleza.velmamoeaapi.ICalibratorConfigurationRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.moeaframework.core.Solution;
import org.moeaframework.core.variable.EncodingUtils;

class runMOEA_nsgaiiTest {
  /**
   * Rows cover BOOLEAN, REAL and INTEGER types in single and quoted group form; the trailing
   * fields give varying item indices with their min and max, e.g. row two varies items 2 and 3,
   * each between 0 and 1.
   */
  private static final List<String> PARAMETER_CSV_TEXTS;
  static {
    PARAMETER_CSV_TEXTS = new ArrayList<>();
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName1,/Velma/Parameter/booleanSingleValue,1,BOOLEAN,1,0,1\n");
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName2,/Velma/Parameter/booleanGroupValue,\"1, 0, 1, 0\",BOOLEAN,2,0,1,3,0,1\n");
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName3,/Velma/Parameter/realsingleValue,150.0,REAL,1,125.0,175.0\n");
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName4,/Velma/Parameter/realGroupValue,\"150.0, 250.0, 350.0, 450.0\",REAL,1,125.0,175.0,4,425.0,475.0\n");
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName5,/Velma/Parameter/realSingleValue,150,INTEGER,1,125,175\n");
    PARAMETER_CSV_TEXTS.add("VELMA_PARAMETER,1,obsKeyName6,/Velma/Parameter/realGroupValue,\"150, 250, 350, 450\",INTEGER,1,125,175,4,425,475\n");
  }
  /**
   * Rebuilt by each init call, so records that one test adds never reach another.
   */
  private HashMap<CalibratorConfiguration.RecordId, List<ICalibratorConfigurationRecord>> records;
  private double[] sourceVarVals;
  private List<Double> sourceMinMax;
  private FakeCalibratorConfiguration sourceCal;
  private Solution sourceSol;

  @BeforeEach
  void init() {
    records = new HashMap<>();
    // Create HashMap from scratch for list of records parsed from the list of CSV texts
    records.put(CalibratorConfiguration.RecordId.VELMA_PARAMETER, new ArrayList<>());
    sourceMinMax = new ArrayList<>();
    // Totals the varying items over all rows; this sets the number of decision variables in the
    // solution.
    int icount = 0;
    for (String csvText: PARAMETER_CSV_TEXTS) {
      // Parse the CSV text into the CalibratorVelmaParameter record object.
      var r = new CalibratorVelmaParameter();
      r.parseCsvRowText(csvText);
      // Update the item count.
      icount += r.getVaryingItemCount();
      // Alternate adding initial min and max values to sourceMinMax list.
      for (int i: r.getVaryingItemIndices()) {
        // Pairs are appended min then max in row order, the layout testGetMinsMaxes expects from
        // getMinsMaxes.
        sourceMinMax.add(r.getVaryingMinValue(i));
        sourceMinMax.add(r.getVaryingMaxValue(i));
      }
      // Add the object to the HashMap.
      records.get(CalibratorVelmaParameter.RECORD_ID).add(r);
    }
    // Initalize sourceVarVals array.
    sourceVarVals= new double[icount];
    // Set test values of sourceVarVals using the iteration index.
    for (int i=0; i<icount; i++) {
      // Setting variable i to i lets each expected output name its source, e.g. realsingleValue
      // yields 3.0 because it is the fourth varying item, after one boolean single and two boolean
      // group items.
      sourceVarVals[i] = i;
    }
    // Create a fake CalibratorConfiguration object mapping
    // the records HashMap.
    sourceCal = new FakeCalibratorConfiguration(records);
    // Create a Solution object in which to convert the double to Real vars in.
    sourceSol = newSolution(sourceVarVals, 1);
  }

  @Test
  void testGetParamsMap() {
    TreeMap<String, String> actual = runMOEA_nsgaii.getParamsMap(sourceCal, sourceSol);
    printMap(actual);
    // Variable k holds k: BOOLEAN and INTEGER values are rounded, and of the two realGroupValue
    // records the last (INTEGER) one wins.
    var expect = new TreeMap<String, String>();
    expect.put("/Velma/Parameter/booleanSingleValue", "false");
    expect.put("/Velma/Parameter/booleanGroupValue", "1 true true 0");
    expect.put("/Velma/Parameter/realsingleValue", "3.0");
    // This key differs from realsingleValue only in case, so the two are separate TreeMap entries.
    expect.put("/Velma/Parameter/realSingleValue", "6");
    // Values 7 and 8 replace items 1 and 4 of the INTEGER group, and the REAL row's variables 4
    // and 5 do not appear.
    expect.put("/Velma/Parameter/realGroupValue", "7 250 350 8");
    MatcherAssert.assertThat(actual, CoreMatchers.equalTo(expect));
  }

  @Test
  void testGetFollowersMap() {
    var follow = new CalibratorVelmaParameterFollow();
    // The follower names realsingleValue as its leader, so it takes that parameter's value 3.0
    // from the solution.
    follow.parseCsvRowText("VELMA_PARAMETER_FOLLOW,1,/Velma/Follower/realValue,/Velma/Parameter/realsingleValue\n");
    records.put(CalibratorVelmaParameterFollow.RECORD_ID, List.of(follow));
    TreeMap<String, String> actual = runMOEA_nsgaii.getFollowersMap(new FakeCalibratorConfiguration(records), sourceSol);
    MatcherAssert.assertThat(actual, CoreMatchers.equalTo(new TreeMap<>(Map.of("/Velma/Follower/realValue", "3.0"))));
  }

  @Test
  void testGetExclusivesMap() {
    var exclusive = new CalibratorVelmaExclusive();
    exclusive.parseCsvRowText("VELMA_EXCLUSIVE,1,obsKeyName7,/Velma/Exclusive/realGroupValue,\"1.5, 2.5\",REAL\n");
    records.put(CalibratorVelmaExclusive.RECORD_ID, List.of(exclusive));
    // No solution is passed; the value comes from the record's own list, joined by spaces.
    TreeMap<String, String> actual = runMOEA_nsgaii.getExclusivesMap(new FakeCalibratorConfiguration(records));
    MatcherAssert.assertThat(actual, CoreMatchers.equalTo(new TreeMap<>(Map.of("/Velma/Exclusive/realGroupValue", "1.5 2.5"))));
  }

  @Test
  void testGetMinsMaxes() {
    // Converted to a primitive array so Hamcrest compares it element by element with the double[]
    // result.
    double[] expectMinMax = sourceMinMax.stream().mapToDouble(Double::doubleValue).toArray();
    double[] actualMinMax = VelmaCalib.getMinsMaxes(sourceCal);
    MatcherAssert.assertThat(actualMinMax, CoreMatchers.equalTo(expectMinMax));
  }

  @Test
  void testGetNumVars() {
    // One decision variable per varying item, so the count must equal the variable array length.
    var expect = sourceVarVals.length;
    var actual = VelmaCalib.getNumVars(sourceCal);
    MatcherAssert.assertThat(actual, CoreMatchers.equalTo(expect));
  }

  private static <K, V> void printMap(Map<K, V> m) {
    m.forEach((k,v) -> System.out.printf("k=%1$s v=%2$s\n", k, v));
  }
  private static Solution newSolution(double[] varValues, int numberOfObjectives) {
    var solution = new Solution(varValues.length, numberOfObjectives);
    for (int i = 0; i < varValues.length; i++) {
      // Lower and upper bounds both equal the value, pinning the variable; setReal then stores
      // that same value.
      solution.setVariable(i, EncodingUtils.newReal(varValues[i], varValues[i]));
      EncodingUtils.setReal(solution.getVariable(i), varValues[i]);
    }

    return solution;
  }
}
