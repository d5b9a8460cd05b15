/*
 * Tests flow-accumulation results against stored reference grids for two watersheds. Each scenario
 * builds a fresh GlobalStateProxy from reference DEM text, then calls
 * FlowDirectionEngine.setFdirGrid, DelineateWatershed.delineate and one accumulation method
 * (cfacc, legacy_cfacc or cfaccNew), always in that order. Results are compared cell by cell with
 * exact equality, either against reference arrays or between two independently built proxies.
 * Separate tests check the min/max summary values and the delineated fid mask.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109;
import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComputeFlowAccumulationAreaTest {

	public ComputeFlowAccumulationAreaTest() {
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Each call returns a separate proxy object, so the two runs compared in one test do not hold
	 * the same instance.
	 */
	private GlobalStateProxy createRhodeRiverWS109gS() {
		GlobalStateProxy gS = new GlobalStateProxy(Reference_MD_RhodeRiver_WS109.demDataText, 20, 15);
		return gS;
	}

	private GlobalStateProxy createBlueRiverWS10gS() {
		GlobalStateProxy gS = new GlobalStateProxy(Reference_OR_BlueRiver_WS10.demDataText, 16, 4);
		return gS;
	}
	
	/**
	 * Checks only the first expectCount cells, so expectValues must hold at least that many or
	 * indexing throws. Doubles are compared with exact equality, so any rounding difference fails.
	 * The message carries the prefix, index, expected and actual values.
	 */
	private void confirmFaccData(String prefix, GlobalState gS, int expectCount, double[] expectValues) {
		for(int iCell = 0; iCell < expectCount; iCell++) {
			double expect = expectValues[iCell];
			double actual = gS.getFaccAt(iCell);
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s", 
					prefix, iCell, expect, actual);
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * The loop bound comes from the expected state, so gSActual must have at least as many cells.
	 * Exact equality means the two algorithms must agree bit for bit.
	 */
	private void confirmFaccData(String prefix, GlobalState gSActual, GlobalState gSExpect) {
		for(int iCell = 0; iCell < gSExpect.getCellCount(); iCell++) {
			double expect = gSExpect.getFaccAt(iCell);
			double actual = gSActual.getFaccAt(iCell);
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s", 
					prefix, iCell, expect, actual);
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	/**
	 * Same pattern as the accumulation check, but for the integer fid mask.
	 */
	private void confirmFidData(String prefix, GlobalState gS, int expectCount, int[] expectValues) {
		for(int iCell = 0; iCell < expectCount; iCell++) {
			int expect = expectValues[iCell];
			int actual = gS.getFidAt(iCell);
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s", 
					prefix, iCell, expect, actual);
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	@Test
	public void testCfacc() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10);
			DelineateWatershed.delineate(gSws10);
			ComputeFlowAccumulationArea.cfacc(gSws10);
			// The Blue River check covers 576 cells against facc. The Rhode River check below
			// covers 5762 cells against a different array, vfacc.
			confirmFaccData("ws10", gSws10, 576, Reference_OR_BlueRiver_WS10.facc);

			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10);
			DelineateWatershed.delineate(gSmd10);
			ComputeFlowAccumulationArea.cfacc(gSmd10);
			confirmFaccData("md10", gSmd10, 5762, Reference_MD_RhodeRiver_WS109.vfacc);
		} catch (Exception ex) {
			// catch (Exception) does not catch AssertionError, so a failed cell comparison fails
			// the test at once. Only other exceptions are printed and turned into a failure by the
			// final assertion.
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	@Test
	public void testCfaccVsLegacy() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10);
			DelineateWatershed.delineate(gSws10);
			ComputeFlowAccumulationArea.cfacc(gSws10);
			
			// A second proxy from the same DEM text gives legacy_cfacc identical input.
			GlobalStateProxy gSws10legacy = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10legacy);
			DelineateWatershed.delineate(gSws10legacy);
			ComputeFlowAccumulationArea.legacy_cfacc(gSws10legacy);
			// The current result is passed as actual and the legacy result as expected.
			confirmFaccData("ws10", gSws10, gSws10legacy);
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10);
			DelineateWatershed.delineate(gSmd10);
			ComputeFlowAccumulationArea.cfacc(gSmd10);
			
			GlobalStateProxy gSmd10legacy = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10legacy);
			DelineateWatershed.delineate(gSmd10legacy);
			ComputeFlowAccumulationArea.legacy_cfacc(gSmd10legacy);
			confirmFaccData("md10", gSmd10, gSmd10legacy);
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	@Test
	public void testCfaccMinMax() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			// Only mimicInitializeForRun is called here, without the explicit direction,
			// delineation and accumulation calls. The asserted values are the same ones
			// testCfaccNewMinMax expects after cfaccNew.
			gSws10.mimicInitializeForRun();
			Assert.assertThat("ws10: minFacc", gSws10.getMinFacc(), CoreMatchers.equalTo(1.0));
			// Exact double equality, so the maximum must match to the last bit.
			Assert.assertThat("ws10: maxFacc", gSws10.getMaxFacc(), CoreMatchers.equalTo(129.02876859754622));
			Assert.assertThat("ws10: minLogFacc", gSws10.getMinLogFacc(), CoreMatchers.equalTo(3.4011973816621555));
			Assert.assertThat("ws10: maxLogFacc", gSws10.getMaxLogFacc(), CoreMatchers.equalTo(8.261232773544341));
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			gSmd10.mimicInitializeForRun();
			Assert.assertThat("md10: minFacc", gSmd10.getMinFacc(), CoreMatchers.equalTo(1.0));
			Assert.assertThat("md10: maxFacc", gSmd10.getMaxFacc(), CoreMatchers.equalTo(1511.1596981375922));
			Assert.assertThat("md10: minLogFacc", gSmd10.getMinLogFacc(), CoreMatchers.equalTo(3.4011973816621555));
			Assert.assertThat("md10: maxLogFacc", gSmd10.getMaxLogFacc(), CoreMatchers.equalTo(10.721830028712466));
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	@Test
	public void testCfaccNew() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10);
			DelineateWatershed.delineate(gSws10);
			ComputeFlowAccumulationArea.cfaccNew(gSws10);
			confirmFaccData("ws10", gSws10, 576, Reference_OR_BlueRiver_WS10.facc);

			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10);
			DelineateWatershed.delineate(gSmd10);
			ComputeFlowAccumulationArea.cfaccNew(gSmd10);
			confirmFaccData("md10", gSmd10, 5762, Reference_MD_RhodeRiver_WS109.vfacc);
			
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	@Test
	public void testCfaccVsCfaccNew() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10Cur = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10Cur);
			DelineateWatershed.delineate(gSws10Cur);
			ComputeFlowAccumulationArea.cfacc(gSws10Cur);
			
			GlobalStateProxy gSws10New = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10New);
			DelineateWatershed.delineate(gSws10New);
			ComputeFlowAccumulationArea.cfaccNew(gSws10New);
			// cfaccNew is the actual side and cfacc the expected side.
			confirmFaccData("ws10", gSws10New, gSws10Cur);
			
			GlobalStateProxy gSmd10Cur = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10Cur);
			DelineateWatershed.delineate(gSmd10Cur);
			ComputeFlowAccumulationArea.cfacc(gSmd10Cur);
			
			GlobalStateProxy gSmd10New = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10New);
			DelineateWatershed.delineate(gSmd10New);
			ComputeFlowAccumulationArea.cfaccNew(gSmd10New);
			confirmFaccData("md10", gSmd10New, gSmd10Cur);
			
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	@Test
	public void testCfaccNewMinMax() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			FlowDirectionEngine.setFdirGrid(gSws10);
			DelineateWatershed.delineate(gSws10);
			ComputeFlowAccumulationArea.cfaccNew(gSws10);
			// setFaccMinMaxValues(true) is called after cfaccNew and before the getters are read.
			gSws10.setFaccMinMaxValues(true);
			Assert.assertThat("ws10: minFacc", gSws10.getMinFacc(), CoreMatchers.equalTo(1.0));
			Assert.assertThat("ws10: maxFacc", gSws10.getMaxFacc(), CoreMatchers.equalTo(129.02876859754622));
			Assert.assertThat("ws10: minLogFacc", gSws10.getMinLogFacc(), CoreMatchers.equalTo(3.4011973816621555));
			Assert.assertThat("ws10: maxLogFacc", gSws10.getMaxLogFacc(), CoreMatchers.equalTo(8.261232773544341));
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			FlowDirectionEngine.setFdirGrid(gSmd10);
			DelineateWatershed.delineate(gSmd10);
			ComputeFlowAccumulationArea.cfaccNew(gSmd10);
			gSmd10.setFaccMinMaxValues(true);
			Assert.assertThat("md10: minFacc", gSmd10.getMinFacc(), CoreMatchers.equalTo(1.0));
			Assert.assertThat("md10: maxFacc", gSmd10.getMaxFacc(), CoreMatchers.equalTo(1511.1596981375922));
			Assert.assertThat("md10: minLogFacc", gSmd10.getMinLogFacc(), CoreMatchers.equalTo(3.4011973816621555));
			Assert.assertThat("md10: maxLogFacc", gSmd10.getMaxLogFacc(), CoreMatchers.equalTo(10.721830028712466));
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for sid-computation testing", 
				actualThrow, CoreMatchers.equalTo(expectThrow));
	}

	/*
	 * Checks the delineated watershed mask (fid) against the reference grids.
	 */
	@Test
	public void testDelineationPixels() {
		// No try/catch here, so any exception fails the test directly. Only delineation runs; no
		// accumulation step is needed for the fid check.
		GlobalStateProxy gSws10 = createBlueRiverWS10gS();
		FlowDirectionEngine.setFdirGrid(gSws10);
		DelineateWatershed.delineate(gSws10);
		confirmFidData("ws10", gSws10, 576, Reference_OR_BlueRiver_WS10.fid);

		GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
		FlowDirectionEngine.setFdirGrid(gSmd10);
		DelineateWatershed.delineate(gSmd10);
		confirmFidData("md10", gSmd10, 5762, Reference_MD_RhodeRiver_WS109.fid);
	}

}
