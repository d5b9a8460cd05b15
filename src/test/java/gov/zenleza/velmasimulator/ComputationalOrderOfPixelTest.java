/*
 * JUnit 4 tests that check ComputationalOrderOfPixel against two reference watersheds. createSid
 * must match the stored reference orderings in count and value, and once sorted by a DEM
 * comparator it must equal DelineatorEngine.createSid. Each fixture builds a GlobalStateProxy and
 * then sets flow directions, delineates and computes flow accumulation, in that order. The tests
 * catch only Exception before asserting that none was thrown, so a failed assertThat, being an
 * AssertionError, still propagates with its own message.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import gov.zenleza.velmautils.DelineatorEngine;
import gov.zenleza.velmautils.FlowDirectionEngine;
import gov.zenleza.velmautils.Reference_MD_RhodeRiver_WS109;
import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class ComputationalOrderOfPixelTest {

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
	 * Same setup sequence as createBlueRiverWS10gS, run on the Rhode River reference DEM.
	 */
	private GlobalStateProxy createRhodeRiverWS109gS() {
		GlobalStateProxy gS = new GlobalStateProxy(67, 86, 10.0f, 4302970.1335843, 365020.43654274, -9,
				Reference_MD_RhodeRiver_WS109.demStdFlat, 20, 15);
		    FlowDirectionEngine.setFdirGrid(gS);
		    DelineateWatershed.delineate(gS);
			ComputeFlowAccumulationArea.cfacc(gS);
		return gS;
	}
	
	private GlobalStateProxy createBlueRiverWS10gS() {
		GlobalStateProxy gS = new GlobalStateProxy(24, 24, 30.0f, 4896005.080683, 558832.11763088, -9999,
				Reference_OR_BlueRiver_WS10.demStdFlat, 16, 4);
		FlowDirectionEngine.setFdirGrid(gS);
		DelineateWatershed.delineate(gS);
		ComputeFlowAccumulationArea.cfacc(gS);
		return gS;
	}

	/**
	 * Compares the first expectCount values read back from gS with the reference array at the same
	 * index; an array shorter than expectCount throws.
	 */
	private void confirmSidData(String prefix, GlobalState gS, int expectCount, int[] expectValues) {
		for (int i = 0; i < expectCount; i++) {
			int expect = expectValues[i];
			
			int actual = gS.getSidAt(i);
			
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s",
					prefix, i, expect, actual);
			
			assertThat(msg, actual, equalTo(expect));
		}
	}

	/**
	 * Compares list entry i with array entry i + 1, so slot 0 of the reference array is never
	 * checked.
	 */
	private void confirmLegacySidData(String prefix, List<Integer> actualValues, int expectCount, int[] expectValues) {
		for (int i = 0; i < expectCount; i++) {
			int expect = expectValues[i+1];
			
			int actual = actualValues.get(i);
			
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s",
					prefix, i, expect, actual);
			
			assertThat(msg, actual, equalTo(expect));
		}
	}
	/**
	 * Same check as the array overload, for an expected List.
	 */
	private void confirmSidData(String prefix, GlobalState gS, int expectCount, List<Integer> expectValues) {
		for (int i = 0; i < expectCount; i++) {
			int expect = expectValues.get(i);
			
			int actual = gS.getSidAt(i);
			
			String msg = String.format("%1$s : i=%2$s expect=%3$s actual=%4$s",
					prefix, i, expect, actual);
			
			assertThat(msg, actual, equalTo(expect));
		}
	}


	@Ignore("The csid(GlobalState) method is unused, and no longer valid.")
	@Test
	public void testCsid() {
		boolean expectThrow = false;
		boolean actualThrow = false;

		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			
			ComputationalOrderOfPixel.csid(gSws10);
			
			assertThat("ws10 sid count", gSws10.getSidCount(), equalTo(162));
			confirmSidData("ws10", gSws10, 162, Reference_OR_BlueRiver_WS10.legacySid);
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			
			ComputationalOrderOfPixel.csid(gSmd10);

			assertThat("md10 sid count", gSmd10.getSidCount(), equalTo(1778));
			confirmSidData("md10", gSmd10, 1778, Reference_MD_RhodeRiver_WS109.legacySid);
		}
		catch (Exception ex) {
			actualThrow = true;
			ex.printStackTrace();
		}
		
		assertThat("Can construct GlobalState for sid-computation testing",
				actualThrow, equalTo(expectThrow));
	}

	@Test
	public void testCreateSid() {
		// testMsg names the step in progress so the catch block can report where an exception was
		// thrown.
		String testMsg = "?";
		boolean expectThrow = false;
		boolean actualThrow = false;
		List<Integer> createdSid = null;

		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			
			createdSid = ComputationalOrderOfPixel.createSid(gSws10);
			
			testMsg = "ws10 sid count";
			assertThat(testMsg, createdSid.size(), equalTo(162));
			
			// Checks position as well as membership: each index must sit at the same place as in
			// the reference.
			confirmLegacySidData("ws10", createdSid, 162, Reference_OR_BlueRiver_WS10.legacySid);
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();
			
			createdSid = ComputationalOrderOfPixel.createSid(gSmd10);

			testMsg = "md10 sid count";
			assertThat(testMsg, createdSid.size(), equalTo(1778));
			
			confirmLegacySidData("md10", createdSid, 1778, Reference_MD_RhodeRiver_WS109.legacySid);
		}
		catch (Exception ex) {
			System.out.println(String.format("testMsg=%s", testMsg));
			
			actualThrow = true;
			ex.printStackTrace();
		}
		
		assertThat("Can construct GlobalState for sid-computation testing",
				actualThrow, equalTo(expectThrow));
	}

	@Test
	public void testCreateSidvsUtilsCreateSid() {
		String testMsg = "?";
		boolean expectThrow = false;
		boolean actualThrow = false;
		List<Integer> createdSid = null;
		List<Integer> utilSid = null;

		try {
			GlobalStateProxy gSws10 = createBlueRiverWS10gS();
			
			createdSid = ComputationalOrderOfPixel.createSid(gSws10);
			// Only the ComputationalOrderOfPixel result is sorted, so the test requires
			// DelineatorEngine.createSid to return exactly the comparator's order.
			Collections.sort(createdSid, new gov.zenleza.velmautils.DemComparator(gSws10));
			
			utilSid = DelineatorEngine.createSid(gSws10, gSws10.getOutletI());
			
			testMsg = "ws10 sid";
			// equalTo on two lists passes only when both have the same size and equal elements in
			// the same order.
			assertThat(testMsg, utilSid, equalTo(createdSid));
			
			GlobalStateProxy gSmd10 = createRhodeRiverWS109gS();

			// csid is run on gSmd10 here, but the assertion below uses only the result of
			// createSid.
			ComputationalOrderOfPixel.csid(gSmd10);
			createdSid = ComputationalOrderOfPixel.createSid(gSmd10);
			// Unqualified, DemComparator resolves to gov.zenleza.velmasimulator, not the velmautils
			// class used for ws10.
			Collections.sort(createdSid, new DemComparator(gSmd10));

			utilSid = DelineatorEngine.createSid(gSmd10, gSmd10.getOutletI());
			
			testMsg = "md10 sid";
			assertThat(testMsg, utilSid, equalTo(createdSid));
		}
		catch (Exception ex) {
			System.out.println(String.format("testMsg=%s", testMsg));
			
			actualThrow = true;
			ex.printStackTrace();
		}
		
		assertThat("Can construct GlobalState for sid-computation testing",
				actualThrow, equalTo(expectThrow));
	}

}
