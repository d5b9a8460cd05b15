/*
 * JUnit tests check the grid state that GlobalStateProxy builds from two reference DEM texts
 * against precomputed arrays in the Reference_* classes. The checks cover grid metadata, per-cell
 * DEM, sid, fid and fdir values, outlet coordinates and their flat index, reach maps, reach
 * contributors and per-reach cell counts. They also cover flow accumulation from the legacy and
 * newer engines. Most tests build a fresh proxy through one of two factories that call
 * mimicInitializeForRun, so no state carries over between tests. Flat cell indices follow row *
 * columns + column, as the outlet tests show.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.FlowAccumulatorEngine;
import gov.zenleza.velmautils.FlowAccumulatorLegacyEngine;
import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.ITopographicData;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109;
import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.hamcrest.CoreMatchers.equalTo;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalStateTest {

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
	 * Builds the Rhode River grid with outlet row 20 and column 15; the outlet tests expect
	 * getOutletY to return the first integer argument and getOutletX the second.
	 */
	private GlobalStateProxy createRhodeRiverWS109gS() {
		GlobalStateProxy gS = new GlobalStateProxy(Reference_MD_RhodeRiver_WS109.demDataText,20,15);
		// Each test that reads sid, fid, fdir or reaches starts from a proxy prepared this way, so
		// this call runs before any of those getters.
		gS.mimicInitializeForRun();
		return gS;
	}

	/**
	 * Builds the 24 x 24 Blue River grid with outlet row 16 and column 4, so getOutletI gives
	 * 24*16+4 = 388.
	 */
	private GlobalStateProxy createBlueRiverWS10gS() {
		GlobalStateProxy gS = new GlobalStateProxy(Reference_OR_BlueRiver_WS10.demDataText,16,4);
		gS.mimicInitializeForRun();
		return gS;
	}

	@Test
	public void testGlobalStateInitForReachMap() {
		boolean expectThrow = false;
		boolean actualThrow = false;
		// AssertionError is not an Exception, so a failed assertThat inside this try is not caught
		// and fails the test directly; only a thrown Exception flips actualThrow.
		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			int actualWs10dlnCount = 0;
			// Counts cells whose fid is 1 over all 576 cells; 162 matches the total of the
			// per-reach cell counts checked later (96+27+39).
			for (int iCell = 0; iCell < 24*24; iCell++) {
				if (gSws10.getFidAt(iCell)==1) actualWs10dlnCount++;
			}
			Assert.assertThat("ws10 delineation count", actualWs10dlnCount, equalTo(162));
		
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			// Compares the standardized DEM of the Rhode River grid cell by cell against the
			// reference flat array.
			for (int iCell = 0; iCell <= 1778; iCell++) {
				double expect = Reference_MD_RhodeRiver_WS109.demStdFlat[iCell];
				double actual = gSmd10.getDemAt(iCell);
				String msg = String.format("md10 DEM : iCell=%1$s expect=%2$s actual=%3$s", iCell, expect,actual);
				Assert.assertThat(msg, actual, equalTo(expect));
			}			
			for (int iCell = 0; iCell < 1778; iCell++) {
				int expect = Reference_MD_RhodeRiver_WS109.sid[iCell];
				int actual = gSmd10.getSidAt(iCell);
				String msg = String.format("md10 sid : iCell=%1$s expect=%2$s actual=%3$s", iCell, expect,actual);
				Assert.assertThat(msg, actual, equalTo(expect));
			}			
			// fdir values are compared as exact ints against the reference flow-direction array.
			for (int iCell = 0; iCell < 5762; iCell++) {
				int expect = Reference_MD_RhodeRiver_WS109.fdir[iCell];
				int actual = gSmd10.getFdirAt(iCell);
				String msg = String.format("md10 fdir : iCell=%1$s expect=%2$s actual=%3$s", iCell, expect,actual);
				Assert.assertThat(msg, actual, equalTo(expect));
			}			
		} catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		Assert.assertThat("Can construct GlobalState for ReachMap testing", actualThrow, equalTo(expectThrow));
	}

	@Test
	public void testGlobalStateDelineation() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		
		// The comparison uses sets, so the order of sid entries and any repeated values do not
		// affect the result; only the first 162 reference entries form the expected set.
		Set<Integer> expect = new HashSet<Integer>();
		for (int i = 0; i < 162; i++) {
			expect.add(Reference_OR_BlueRiver_WS10.deliJpdemExp[i]);
		}

		Set<Integer> actual = new HashSet<Integer>();
		for (int i = 0; i < gS.getSidCount(); i++) {
			actual.add(gS.getSidAt(i));
		}
		
		Assert.assertThat(actual, equalTo(expect));		
	}

	@Test
	public void testGetDemAt() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// Doubles are boxed and compared with equals, so the match must be exact with no
		// tolerance.
		for (int iCell = 0; iCell < 24 * 24; iCell++) {
			double expect = Reference_OR_BlueRiver_WS10.demStdFlat[iCell];
			double actual = gS.getDemAt(iCell);
			String msg = String.format("iCell=%1$s expect=%2$s actual=%3$s", iCell, expect,actual);
			Assert.assertThat(msg, actual, equalTo(expect));
		}
	}

	@Test
	public void testGetDemCols() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.getColCount(),equalTo(24));		
	}

	@Test
	public void testGetDemRows() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.getRowCount(),equalTo(24));		
	}

	@Test
	public void testGetDemCellCount() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.getCellCount(),equalTo(24*24));
	}

	@Test
	public void testGetDemNoDataValue() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// -9999.0 is the no-data value; the reach tests below cast it to int to find cells outside
		// any reach.
		Assert.assertThat(gS.getNoDataValue(),equalTo(-9999.0));
	}

	@Test
	public void testGetDemXll() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.getXll(),equalTo(558832.11763088));
	}

	@Test
	public void testGetDemYll() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.getYll(),equalTo(4896005.08068300));
	}

	@Test
	public void testGetDemIsLlCenter() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat(gS.isLlCenter(),equalTo(false));
	}

	@Test
	public void testGetCellSize() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// 30.0f is compared as a Float, so getCellSize must return a float-typed value for equals
		// to succeed.
		Assert.assertThat(gS.getCellSize(),equalTo(30.0f));
	}

	@Test
	public void testGetCellArea() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// 30 m cell size squared gives 30 * 30 = 900 square units per cell.
		float expectArea = 900.0f;
		Assert.assertThat(gS.getCellArea(),equalTo(expectArea));
		
	}


	@Test
	public void testReachMapGlobalStateIntInt() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// Delineates reaches from the grid's own outlet coordinates and fills iCellToReachMap.
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
			// Reference entries equal to (int)-9999 mean the cell has no reach, so the expected
			// map lookup result is null rather than a reach id.
			Integer expectReach = Reference_OR_BlueRiver_WS10.autoDlnReachIds[iCell]==(int)gS.getNoDataValue() ? null : Reference_OR_BlueRiver_WS10.autoDlnReachIds[iCell];
			Integer actualReach = gS.iCellToReachMap.get(iCell);
			String msg = String.format("iCell=%1$s iReach expect=%2$s actual=%3$s", iCell, expectReach,actualReach);
			Assert.assertThat(msg, actualReach, equalTo(expectReach));
		}
	}

	@Test
	public void testReachMapGlobalStateListOfInteger() {
		
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// Builds reaches from a reference list of user-chosen outlet cell indices instead of the
		// single grid outlet.
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		GlobalState.reachMap(gS, reachOutlets);
		for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
			Integer expectReach = Reference_OR_BlueRiver_WS10.userDlnReachIds[iCell]==(int)gS.getNoDataValue() ? null : Reference_OR_BlueRiver_WS10.userDlnReachIds[iCell];
			Integer actualReach = gS.iCellToReachMap.get(iCell);
			String msg = String.format("userDln: iCell=%1$s iReach expect=%2$s actual=%3$s", iCell, expectReach,actualReach);
			Assert.assertThat(msg, actualReach, equalTo(expectReach));
		}
		
		// Now try a single Outlet that should be Delineation with single Reach
		gS = createBlueRiverWS10gS();
		reachOutlets = new ArrayList<Integer>();
		// The cell at (4,16) is the same as this grid's default outlet, so one outlet yields one
		// reach, id 0, covering every cell with fid 1 and no other cell.
		reachOutlets.add(gS.getCellIndex(4,16));
		GlobalState.reachMap(gS, reachOutlets);
		for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
			// Cells outside the delineation must be absent from the map, giving null, while cells
			// inside must map to reach 0.
			Integer expectReach = gS.getFidAt(iCell)==1 ? 0 : null;
			Integer actualReach = gS.iCellToReachMap.get(iCell);
			String msg = String.format("singleDln: iCell=%1$s iReach expect=%2$s actual=%3$s", iCell, expectReach,actualReach);
			Assert.assertThat(msg, actualReach, equalTo(expectReach));
		}
		
		
	}

	@Test
	public void testGetAllReachContributors() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		// getAllReachContributors reads the reach map, so reachMap must run before it.
		GlobalState.reachMap(gS, reachOutlets);
		
		Map<Integer, Set<Integer>> expect, actual;
		expect = new HashMap<Integer, Set<Integer>>();
		// With the user outlets, reach 0 receives flow from reaches 1 and 2, and those two have no
		// upstream reaches, so each maps to an empty set.
		expect.put(0, new TreeSet<Integer>(Arrays.asList(1,2)));
		expect.put(1, new TreeSet<Integer>());
		expect.put(2, new TreeSet<Integer>());
		
		actual = GlobalState.getAllReachContributors(gS);
		
		// The key-count check is needed because the loop below only visits expected keys, so extra
		// keys in the result would otherwise pass unnoticed.
		Assert.assertThat("Same size keysets", actual.keySet().size(), equalTo(expect.keySet().size()));
		
		// TreeSet and the returned set are compared with Set.equals, so only membership matters,
		// not set type or order.
		for (int expectKey : expect.keySet()) {
			Set<Integer> expectVal = expect.get(expectKey);
			Set<Integer> actualVal = actual.get(expectKey);
			String msg = String.format("expectKey=%1$s expectVal=%2$s actualVal=%3$s", expectKey, expectVal, actualVal);
			Assert.assertThat(msg, actualVal, equalTo(expectVal));
		}
		
		// Do RhodeRiver_WS109
		gS = createRhodeRiverWS109gS();
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		
		// The expected contributor map for Rhode River comes as a whole from the reference class.
		expect = Reference_MD_RhodeRiver_WS109.reachContributors;
		
		actual = GlobalState.getAllReachContributors(gS);
		
		Assert.assertThat("Same size keysets", actual.keySet().size(), equalTo(expect.keySet().size()));
		
		for (int expectKey : expect.keySet()) {
			Set<Integer> expectVal = expect.get(expectKey);
			Set<Integer> actualVal = actual.get(expectKey);
			String msg = String.format("expectKey=%1$s expectVal=%2$s actualVal=%3$s", expectKey, expectVal, actualVal);
			Assert.assertThat(msg, actualVal, equalTo(expectVal));
		}
	}

	@Test
	public void testGetAllReachContributorIds() {
		GlobalStateProxy gS = createRhodeRiverWS109gS();
		GlobalState.reachMap(gS, gS.getOutletX(), gS.getOutletY());
		// The single-reach query for reach 10 must agree with that reach's entry in the full
		// contributor map.
		Set<Integer> expect = Reference_MD_RhodeRiver_WS109.reachContributors.get(10);
		Set<Integer> actual = GlobalState.getAllReachContributorIds(10,gS);
		
		Assert.assertThat("iReach=10", actual, equalTo(expect));
		
	}

	@Test
	public void testGetReachCellCounts() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		List<Integer> reachOutlets = Reference_OR_BlueRiver_WS10.userOutlets;
		GlobalState.reachMap(gS, reachOutlets);
		
		// Three user reaches of 96, 27 and 39 cells add up to the 162 delineated cells.
		Map<Integer, Integer> expectCounts = new HashMap<Integer, Integer>();
		expectCounts.put(0, 96);
		expectCounts.put(1, 27);
		expectCounts.put(2, 39);
		Map<Integer, Integer> actualCounts = GlobalState.getReachCellCounts(gS);
		Assert.assertThat("userDln", actualCounts, equalTo(expectCounts));
		
		// single Outlet that corresponds to a Delineation with single Reach
		gS = createBlueRiverWS10gS();
		reachOutlets = new ArrayList<Integer>();
		reachOutlets.add(gS.getCellIndex(4,16));
		GlobalState.reachMap(gS, reachOutlets);

		expectCounts = new HashMap<Integer, Integer>();
		// With a single outlet at the default outlet cell, reach 0 holds all 162 delineated cells.
		expectCounts.put(0, 162);
		actualCounts = GlobalState.getReachCellCounts(gS);
		Assert.assertThat("singleDln", actualCounts, equalTo(expectCounts));
		
		
	}

	@Test
	public void testGetOutletX() {
		// BlueRiver_WS10: outlet(4,16)
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat("BlueRiver_WS10", gS.getOutletX(), equalTo(4));
		
		gS = createRhodeRiverWS109gS();
		Assert.assertThat("RhodeRiver_WS109", gS.getOutletX(), equalTo(15));
		
	}

	@Test
	public void testGetOutletY() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		Assert.assertThat("BlueRiver_WS10", gS.getOutletY(), equalTo(16));

		gS = createRhodeRiverWS109gS();
		Assert.assertThat("RhodeRiver_WS109", gS.getOutletY(), equalTo(20));

	}

	@Test
	public void testGetOutletI() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		// Flat index of column 4 in row 16 on a 24-column grid: 24*16+4 = 388.
		int iActual = 24*16+4;
		Assert.assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));

		gS = createRhodeRiverWS109gS();
		// Rhode River has 86 columns, so column 15 in row 20 is 20*86+15 = 1735.
		iActual = (20*86)+15;
		Assert.assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));

	}
	

	@Test
	public void testSetOutletX() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		int xExpect = gS.getOutletX() + 1;
		// getOutletI must reflect the new column at once: 16*24 + 5 = 389 for Blue River.
		gS.setOutletX(xExpect);
		int iActual = (16*24)+xExpect;
		Assert.assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));

		gS = createRhodeRiverWS109gS();
		xExpect = gS.getOutletX() + 1;
		gS.setOutletX(xExpect);
		// For Rhode River, column 16 in row 20 gives 20*86+16 = 1736.
		iActual = (20*86)+xExpect;
		Assert.assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));		
		
	}
	
	@Test
	public void testSetOutletY() {
		GlobalStateProxy gS = createBlueRiverWS10gS();
		int yExpect = gS.getOutletY() - 1;
		gS.setOutletY(yExpect);
		// Moving the outlet up one row on Blue River gives 15*24+4 = 364.
		int iActual = (yExpect*24)+4;
		Assert.assertThat("BlueRiver_WS10", gS.getOutletI(), equalTo(iActual));

		gS = createRhodeRiverWS109gS();
		yExpect = gS.getOutletY() - 1;
		gS.setOutletY(yExpect);
		// For Rhode River, row 19 gives 19*86+15 = 1649.
		iActual = (yExpect*86)+15;
		Assert.assertThat("RhodeRiver_WS109", gS.getOutletI(), equalTo(iActual));		
		
	}	
	
	@Test
	public void testFlowAccumulatorLegacyEngineCfacc() {
		{
			boolean expectThrow = false;
			boolean actualThrow = false;
			try {
				// Built without mimicInitializeForRun; setFdirGrid runs first because both
				// accumulation engines read flow directions from the proxy.
				GlobalStateProxy gS = new GlobalStateProxy(Reference_OR_BlueRiver_WS10.demDataText,16,4);		
				FlowDirectionEngine.setFdirGrid(gS);
				// The legacy engine returns a new accumulation array rather than storing it, so it
				// is checked through the double-array overload of confirmGridData.
				double[] vfacc = FlowAccumulatorLegacyEngine.createFacc(gS);			
				confirmGridData("OR_BlueRiver_WS10", vfacc, Reference_OR_BlueRiver_WS10.facc);
			} catch (Exception e) {
				actualThrow = true;
				e.printStackTrace();
			}
			Assert.assertThat("OR_BlueRiver_WS10: Should NOT throw", actualThrow, equalTo(expectThrow));
		}		
		
		{
			boolean expectThrow = false;
			boolean actualThrow = false;
			try {
				GlobalStateProxy gS = new GlobalStateProxy(Reference_MD_RhodeRiver_WS109.demDataText,20,15);						
				FlowDirectionEngine.setFdirGrid(gS);
				double[] vfacc = FlowAccumulatorLegacyEngine.createFacc(gS);			
				confirmGridData("MD_RhodeRiver_WS109", vfacc, Reference_MD_RhodeRiver_WS109.vfacc);
			} catch (Exception e) {
				actualThrow = true;
				e.printStackTrace();
			}
			Assert.assertThat("MD_RhodeRiver_WS109: Should NOT throw", actualThrow, equalTo(expectThrow));
		}		
		
	}
	

	
	@Test
	public void testFlowAccumulatorEngineCfaccNew() {
		{
			boolean expectThrow = false;
			boolean actualThrow = false;
			try {
				GlobalStateProxy gS = new GlobalStateProxy(Reference_OR_BlueRiver_WS10.demDataText,16,4);		
				FlowDirectionEngine.setFdirGrid(gS);
				// The newer engine writes accumulation into the proxy, so results are read back
				// with getFaccAt; both engines are checked against the same reference arrays.
				FlowAccumulatorEngine.setFaccGrid(gS);
				confirmFaccData("OR_BlueRiver_WS10", gS, Reference_OR_BlueRiver_WS10.facc);
			} catch (Exception e) {
				actualThrow = true;
				e.printStackTrace();
			}
			Assert.assertThat("OR_BlueRiver_WS10: Should NOT throw", actualThrow, equalTo(expectThrow));
		}		
		
		{
			boolean expectThrow = false;
			boolean actualThrow = false;
			try {
				GlobalStateProxy gS = new GlobalStateProxy(Reference_MD_RhodeRiver_WS109.demDataText,20,15);						
				FlowDirectionEngine.setFdirGrid(gS);
				FlowAccumulatorEngine.setFaccGrid(gS);
				confirmFaccData("MD_RhodeRiver_WS109", gS, Reference_MD_RhodeRiver_WS109.vfacc);
			} catch (Exception e) {
				actualThrow = true;
				e.printStackTrace();
			}
			Assert.assertThat("MD_RhodeRiver_WS109: Should NOT throw", actualThrow, equalTo(expectThrow));
		}		
		
	}

	
	/**
	 * Loops over the expected length, so an actual array shorter than expected throws
	 * ArrayIndexOutOfBoundsException, while extra actual entries are ignored.
	 */
	protected static void confirmGridData(String prefix, int[] actualValues, int[] expectValues) {
		for (int iCell = 0; iCell < expectValues.length; iCell++) {
			int expect = expectValues[iCell];
			int actual = actualValues[iCell];
			String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s", prefix, iCell, expect,actual);
			Assert.assertThat(msg, actual, equalTo(expect));
		}	
		
	}

	/**
	 * Double overload with the same loop; values are boxed and compared with Double.equals, so NaN
	 * matches NaN but 0.0 does not match -0.0.
	 */
	protected static void confirmGridData(String prefix, double[] actualValues, double[] expectValues) {
		for (int iCell = 0; iCell < expectValues.length; iCell++) {
			double expect = expectValues[iCell];
			double actual = actualValues[iCell];
			String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s", prefix, iCell, expect,actual);
			Assert.assertThat(msg, actual, equalTo(expect));
		}	
		
	}

	
	/**
	 * Reads each actual value through getFaccAt, which lets grids that store accumulation
	 * internally be checked against a plain reference array.
	 */
	protected static void confirmFaccData(String prefix, ITopographicData topoActual, double[] expectValues) {
		for (int iCell = 0; iCell < expectValues.length; iCell++) {
			double expect = expectValues[iCell];
			double actual = topoActual.getFaccAt(iCell);
			String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s", prefix, iCell, expect,actual);
			Assert.assertThat(msg, actual, equalTo(expect));
		}	
		
	}
	
	/**
	 * Compares two grids' accumulation, taking the cell count from the expected grid; the actual
	 * grid must answer getFaccAt for at least that many cells.
	 */
	protected static void confirmFaccData(String prefix, ITopographicData topoActual, ITopographicData topoExpect) {
		for (int iCell = 0; iCell < topoExpect.getCellCount(); iCell++) {
			double expect = topoExpect.getFaccAt(iCell);
			double actual = topoActual.getFaccAt(iCell);
			String msg = String.format("%1$s : iCell=%2$s expect=%3$s actual=%4$s", prefix, iCell, expect,actual);
			Assert.assertThat(msg, actual, equalTo(expect));
		}	
		
	}

	
}
