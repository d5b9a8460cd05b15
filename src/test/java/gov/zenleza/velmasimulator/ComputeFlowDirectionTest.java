/*
 * Checks that ComputeFlowDirection.cfdir and FlowDirectionEngine.setFdirGrid each reproduce the
 * stored reference direction codes for two watersheds, comparing every cell with exact integer
 * equality. Both are checked against the same fdir arrays, so when both tests pass the two
 * implementations agree on these grids.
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

public class ComputeFlowDirectionTest {

	public ComputeFlowDirectionTest() {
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

	private GlobalStateProxy createRhodeRiverWS109gS() {
		// Unlike the accumulation tests, this proxy is built from explicit numeric arguments and
		// the demStdFlat array rather than DEM text.
		GlobalStateProxy gS = new GlobalStateProxy(
				67, 86, 10.0f, 4302970.1335843, 365020.43654274, -9.0, 
				Reference_MD_RhodeRiver_WS109.demStdFlat,
				20, 15);
		return gS;
	}

	private GlobalStateProxy createBlueRiverWS10gS() {
		GlobalStateProxy gS = new GlobalStateProxy(
				24, 24, 30.0f, 4896005.0806830, 558832.11763088, -9999.0, 
				Reference_OR_BlueRiver_WS10.demStdFlat,
				16, 4);
		return gS;
	}

	/**
	 * Checks only the first expectCount cells, so expectValues must be at least that long. The
	 * message reports the prefix, index, expected and actual codes.
	 */
	private void confirmFdirData(String prefix, GlobalState gS, int expectCount, int[] expectValues) {
		for(int iCell = 0; iCell < expectCount; iCell++) {
			int expect = expectValues[iCell];
			int actual = gS.getFdirAt(iCell);
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s", 
					prefix, iCell, expect, actual);
			Assert.assertThat(msg, actual, CoreMatchers.equalTo(expect));
		}
	}

	@Test
	public void testCfdir() {
		GlobalStateProxy gSws10 = createBlueRiverWS10gS();
		// cfdir runs on a freshly built proxy with no earlier direction step.
		ComputeFlowDirection.cfdir(gSws10);
		confirmFdirData("ws10", gSws10, 576, Reference_OR_BlueRiver_WS10.fdir);

		GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
		ComputeFlowDirection.cfdir(gSmd10);
		confirmFdirData("md10", gSmd10, 5762, Reference_MD_RhodeRiver_WS109.fdir);
	}

	@Test
	public void testFlowDirectionEngine() {
		GlobalStateProxy gSws10 = createBlueRiverWS10gS();
		// The same fresh-proxy setup and the same reference arrays as testCfdir, but directions
		// come from FlowDirectionEngine instead.
		FlowDirectionEngine.setFdirGrid(gSws10);
		confirmFdirData("ws10", gSws10, 576, Reference_OR_BlueRiver_WS10.fdir);

		GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
		FlowDirectionEngine.setFdirGrid(gSmd10);
		confirmFdirData("md10", gSmd10, 5762, Reference_MD_RhodeRiver_WS109.fdir);
	}

}
