/*
 * Tests WaterDrainRecord in two ways: the defaults of a newly built record, and the fields that
 * one comma-separated line yields after parsing. The JUnit set-up and tear-down hooks are empty,
 * so each test builds its own record and the tests share no state.
 */
package gov.zenleza.velmasimulator;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WaterDrainRecordTest {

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

	@Test
	public void testWaterDrainRecord() {
		WaterDrainRecord wdr = new WaterDrainRecord();
		Assert.assertThat("empty wdr has off-grid iInlet value", wdr.iInlet, CoreMatchers.equalTo(-1));
		Assert.assertThat("empty wdr has zero total removed fraction", wdr.totalWaterRemovedFraction, CoreMatchers.equalTo(0d));
		Assert.assertThat("empty wdr has zero outlets", wdr.outlets.size(), CoreMatchers.equalTo(0));
  }

	@Test
	public void testParseRecord() {
		// Fields in order are inlet 123, total removed fraction 0.5 and outlet count 3, then three
		// outlet and fraction pairs; the leading spaces and the blank second outlet must still
		// parse.
		final String VALID_RECORD_TEXT = " 123, 0.5, 3, 456, 0.3, ,0.6, 789, 0.1";
		
		WaterDrainRecord wdr = new WaterDrainRecord();
		wdr.parseRecord(VALID_RECORD_TEXT);
		
		Assert.assertThat("Valid inlet", wdr.iInlet, CoreMatchers.equalTo(123));
		Assert.assertThat("Valid total removed", wdr.totalWaterRemovedFraction, CoreMatchers.equalTo(0.5d));
		Assert.assertThat("Valid outlets count", wdr.outlets.size(), CoreMatchers.equalTo(3));
		
		Assert.assertThat("Valid outlet 1", wdr.outlets.get(0).getOutletIndex(), CoreMatchers.equalTo(456));
		Assert.assertThat("Valid fraction 1", wdr.outlets.get(0).getOutletFraction(), CoreMatchers.equalTo(0.3));
		// The blank outlet field is expected to parse as -1, the same off-grid value an empty
		// record holds for its inlet.
		Assert.assertThat("Valid outlet 2", wdr.outlets.get(1).getOutletIndex(), CoreMatchers.equalTo(-1));
		Assert.assertThat("Valid fraction 2", wdr.outlets.get(1).getOutletFraction(), CoreMatchers.equalTo(0.6));
		Assert.assertThat("Valid outlet 3", wdr.outlets.get(2).getOutletIndex(), CoreMatchers.equalTo(789));
		Assert.assertThat("Valid fraction 3", wdr.outlets.get(2).getOutletFraction(), CoreMatchers.equalTo(0.1));
	}

}
