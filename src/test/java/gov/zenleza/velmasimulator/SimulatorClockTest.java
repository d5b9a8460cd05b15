package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

public class SimulatorClockTest {

	/**
	 * SimulatorClockTest: Test the simulator clock
	 */
	public SimulatorClockTest() {
	}

	/**
	 * Index 0 is January, matching a 0-based month index.
	 */
	public static final String[] MONTH_TEXT_SHORT = { "Jan", "Feb", "Mar",
			"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	public static final int MONTH_DAYS_STANDARD[] = { 31, 28, 31, 30, 31, 30,
			31, 31, 30, 31, 30, 31 };
	public static final int MONTH_DAYS_LEAP[] = { 31, 29, 31, 30, 31, 30, 31,
			31, 30, 31, 30, 31 };

	/*
	 * Test the simulator clock constructor
	 */
	@Test
	public void testCtors() {
		SimulatorClock simClock = new SimulatorClock(1983, 1983);
		Assert.assertThat(simClock, CoreMatchers.notNullValue());
		Assert.assertThat(simClock.getStep(), CoreMatchers.equalTo(0));
		Assert.assertThat(simClock.getLoopStep(), CoreMatchers.equalTo(0));
		Assert.assertThat(simClock.getTotalDayCount(), CoreMatchers.equalTo(365));
		
		Assert.assertThat(simClock.getStartYear(), CoreMatchers.equalTo(1983));
		Assert.assertThat(simClock.getEndYear(), CoreMatchers.equalTo(1983));
		

	}

	/**
	 * testIncrementDay: Test the increment type functions
	 */
	@Test
	public void testIncrementDay() {
		// 2000 is divisible by 400 and so is a leap year despite being a century year; 1999 is a
		// standard year.
		testIncrementDayHelper("Leap Year", 2000, MONTH_DAYS_LEAP);
		testIncrementDayHelper("Standard Year", 1999, MONTH_DAYS_STANDARD);
	}

	/**
	 * testIncrementDayHelper: Helper to test both standard and leap years
	 * 
	 * @testYear: Year to test increment function
	 * @monthDays[]: Array of standard or leap day month days
	 */
	private void testIncrementDayHelper(String prefix, int testYear,
			int monthDays[]) {
		SimulatorClock simClock = new SimulatorClock(testYear, testYear);
		int sumDay = 0;
		for (int mDay = 0; mDay < monthDays.length; mDay++) {
			// Sanity check for first of month
			String msg = prefix + " First Day of Month";
			Assert.assertTrue(msg, simClock.getDayOfMonth() == 1);
			Assert.assertThat(msg, simClock.getMonString(),
					CoreMatchers.equalTo(MONTH_TEXT_SHORT[mDay]));
			// The static lookup takes a 1-based month, so mDay+1 maps index 0 to January.
			Assert.assertThat(msg, SimulatorClock.getMonString(mDay+1),
					CoreMatchers.equalTo(MONTH_TEXT_SHORT[mDay]));

			// Increment for each day of the month
			for (int iDay = 0; iDay < monthDays[mDay]; iDay++) {
				simClock.incrementDay();
			}
			// Advance the total day count
			sumDay += monthDays[mDay];
			int stepDay = simClock.getStep();
			int loopDay = simClock.getLoopStep();
			msg = prefix + " Sanity Check (expect equal): loopDay="+loopDay+", stepDay="+stepDay+", sumDay="+sumDay;
			Assert.assertTrue(msg, stepDay == sumDay);
			// On a single-year clock the per-loop step equals days elapsed, which is one less than
			// the 1-based day of year.
			Assert.assertTrue(msg, loopDay  == simClock.getDayOfYear()-1);

		}
	}

	/**
	 * testStaticGetDayCount: Verify the static day count over year ranges
	 */
	@Test
	public void testStaticGetDayCount() {
		// Create arrays of years to test
		int startYears[]      = {1901, 2000, 1999, 1970, 1971, 1972, 1937};
		int endYears[]        = {1901, 2000, 2001, 1972, 1973, 1974, 1939};
		// 1999–2001, 1970–1972, 1971–1973 and 1972–1974 each hold one leap year: 365+366+365 =
		// 1096; 1937–1939 holds none: 3 × 365 = 1095.
		int expectDayCounts[] = {365, 366, 1096, 1096, 1096, 1096, 1095};
		String testText[] = {
			"non-leap start == end",
			"leap start == end",
			"3 year span with leap in middle",
			"3 year span with leap at end",
			"3 year span with leap in middle",
			"3 year span with leap at start",
			"3 year space no leap year",
		};
		
		for (int iTest=0; iTest<startYears.length; iTest++) {
			int startYear = startYears[iTest];
			int endYear = endYears[iTest];
			int expectDayCount = expectDayCounts[iTest];
			int actualDayCount = SimulatorClock.getDayCount(startYear, endYear);
			String msg = String.format("Test [%1$s,%2$s] %3$s : Expect=%4$s, Actual=%5$s", startYear,endYear,testText[iTest],expectDayCount,actualDayCount);
			System.out.println(msg);
			Assert.assertThat(msg, actualDayCount, CoreMatchers.equalTo(expectDayCount));
		}

		// Generate all possible gregorian test pairs 
		int initialYear = 1875;
		int finalYear = 2099;
		Calendar cal = Calendar.getInstance();
		// Every start year is paired with every later end year up to 2099, and the expected count
		// grows by one year's length per step.
		for (int startYear=initialYear; startYear<=finalYear; startYear++) {
			int endYear = startYear;
			cal.set(Calendar.YEAR, endYear);	
			// This sum equals getActualMaximum of DAY_OF_YEAR, which is 365 or 366 for the year
			// just set.
			int expectJdays = 365 + (cal.getActualMaximum(Calendar.DAY_OF_YEAR)-365);

			while (endYear <= finalYear) {
				int actualJdays = SimulatorClock.getDayCount(startYear,endYear);
				String msg = String.format("startYear=%1$s endYear=%2$s expect=%3$s actual=%4$s", startYear, endYear,expectJdays,actualJdays);
				Assert.assertThat(msg, actualJdays, CoreMatchers.equalTo(expectJdays));
				endYear += 1;
				cal.set(Calendar.YEAR, endYear);	
				expectJdays += 365 + (cal.getActualMaximum(Calendar.DAY_OF_YEAR)-365);
			}
		}
		
	}
	
	/**
	 * testGetZeroBasedDayOfYear: Verify loop based calendar reporting
	 */
	@Test
	public void testGetZeroBasedDayOfYear() {
		// Create 4-year 4-loop simulator clock
		int startYear = 2000;
		int endYear = 2003;
		int nLoops = 4;
		SimulatorClock simClock = new SimulatorClock(startYear, endYear, startYear, endYear, nLoops);

		// Verify the Zero-Based day of year for all loops
		int iNow = 0;
		// Each increment is checked while loops remain, so every loop restart is covered as well
		// as the first pass.
		while (simClock.isAllLoopsDone() == false) {
			int iDayActual = simClock.getZeroBasedDayOfYear();
			int jDayActual = simClock.getDayOfYear();
			String msg = "Year=" + simClock.getYear() + " iNow=" + iNow
					+ " iDayActual=" + iDayActual + " jDayActual="	+ jDayActual;
			Assert.assertThat(msg, jDayActual, CoreMatchers.equalTo(iDayActual+1));
			
			simClock.incrementDay();
			iNow++;
		}
		
		// Verify the Zero-Based day of year after all loops
		int iDayExpect = 0;
		int jDayExpect = iDayExpect + 1;
		// Four years 2000–2003 hold 366+365+365+365 = 1461 days, and four loops give 1461 × 4 =
		// 5844 increments.
		int iNowExpect = 5844;
		Assert.assertThat("iDay after loops", simClock.getZeroBasedDayOfYear(), CoreMatchers.equalTo(iDayExpect));
		Assert.assertThat("jDay after loops", simClock.getDayOfYear(), CoreMatchers.equalTo(jDayExpect));
		Assert.assertThat("iNow after loops", iNow, CoreMatchers.equalTo(iNowExpect));
		Assert.assertThat("iNow crosscheck", iNow, CoreMatchers.equalTo(
			SimulatorClock.getDayCount(startYear,endYear) * simClock.getNumberOfLoops()
		));
	}
	
	/**
	 * testGetDaysInMonth: Verify that default calendar gets days right
	 */
	@Test
	public void testGetDaysInMonth() {
		final int expectDays[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		SimulatorClock simClock = new SimulatorClock(1999, 2000);
		int dayCount = simClock.getTotalDayCount();
		for (int i = 0; i < dayCount; i++) {
			int iMonth = simClock.getMonth()-1;
			int monthDays = simClock.getDaysInMonth();
			int monthDays2 = simClock.getDaysInMonth(simClock.getYear(), simClock.getMonth());
			int expected = expectDays[iMonth];
			// Only February (index 1) gains a day, and only in a leap year.
			if (simClock.isLeapYear() && iMonth == 1) {
				expected += 1;
			}
			String msg = simClock.getDateString() + " monthDays=" + monthDays
					+ " expected=" + expected;
			Assert.assertTrue(msg, monthDays == expected);
			msg = simClock.getDateString() + " monthDays=" + monthDays
					+ " monthDays2=" + monthDays2;
			Assert.assertTrue(msg, monthDays == monthDays2);
			simClock.incrementDay(true);
		}

		// 1900 is a century year not divisible by 400 and so is not a leap year; 1901 is standard
		// and 2000 is leap.
		confirmLeapMonthDays(1900);
		confirmLeapMonthDays(1901);
		confirmLeapMonthDays(2000);
	}
	
	private void confirmLeapMonthDays(int year) {
		final int expectDays[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		SimulatorClock simClock = new SimulatorClock(year, year);
		
		// Advance to first leap month
		int iMonth = 0;
		// The assignment inside the condition advances day by day until the month index reaches 1,
		// February.
		while ((iMonth =simClock.getMonth()-1) < 1) {
			simClock.incrementDay(true);
		}
		iMonth = simClock.getMonth()-1;
		int monthDays = simClock.getDaysInMonth();
		int expected = expectDays[iMonth];
		if (simClock.isLeapYear() && iMonth == 1) {
			expected += 1;
		}
		String msg = simClock.getDateString() + " monthDays=" + monthDays
				+ " expected=" + expected;
		Assert.assertTrue(msg, monthDays == expected);
	}

	/**
	 * testGetDaysInYear: Verify that default calendar gets year lengths right
	 */
	@Test
	public void testGetDaysInYear() {
		// Confirm a leap year reports 366
		SimulatorClock simClock = new SimulatorClock(2000, 2000);
		Assert.assertTrue("Leap Year", simClock.getDaysInYear() == 366);
		// Confirm a standard year reports 365
		simClock = new SimulatorClock(1998, 1998);
		Assert.assertTrue("Non-leap Year", simClock.getDaysInYear() == 365);
	}
	
	/**
	 * testGetNow: Verify that the returned calendar is independent of the clock
	 */
	@Test
	public void testGetNow() {
		ISimulatorClock sourceClock = new SimulatorClock(2000, 2000);
		// Verify that source clock starts at right year, month, day
		Assert.assertTrue("source at 2000-1-1", 
			   sourceClock.getYear()      == 2000
			&& sourceClock.getMonth()     == 1
			&& sourceClock.getDayOfYear() == 1
		);
		// Verify that target calendar starts with source year,day,
		Calendar calNow = sourceClock.getNow();
		Assert.assertTrue("target also at jday 1", 
				calNow.get(Calendar.YEAR)        == 2000
			 && calNow.get(Calendar.MONTH)       == Calendar.JANUARY
			 && calNow.get(Calendar.DAY_OF_YEAR) == 1
		);
		// Move target calendar back by one day
		calNow.add(Calendar.DAY_OF_YEAR,-1);
		// Verify source unchanged
		Assert.assertTrue("source date unchanged", 
				   sourceClock.getYear()      == 2000
				&& sourceClock.getMonth()     == 1
				&& sourceClock.getDayOfYear() == 1
		);		
		// Verify target reset to previous day
        Assert.assertTrue("target date changed", 
        	   calNow.get(Calendar.YEAR)        == 1999
			&& calNow.get(Calendar.MONTH)       == Calendar.DECEMBER
			&& calNow.get(Calendar.DAY_OF_YEAR) == 365
        );
	}

	
	/**
	 * testGetOffsetClock: Verify clocks offset from a source clock
	 */
	@Test
	public void testGetOffsetClock() {
		ISimulatorClock sourceClock = new SimulatorClock(1990, 2010, 2000, 2004, 3);
		
		// Verify that source clock starts at right year, month, day
		Assert.assertTrue("source at 2000-1-1", confirmClockAt(sourceClock, 2000,1,1,1));
		Assert.assertTrue("source at new year's day", sourceClock.isStartOfYear());
        		
		// Advance the source clock a year
		for (int iStep=0; iStep<366; iStep++) {
			sourceClock.incrementDay();
		}
		Assert.assertTrue("source at 2001-1-1", confirmClockAt(sourceClock, 2001,1,1,1));
		Assert.assertTrue("source at new year's day", sourceClock.isStartOfYear());

		// Verify that offsetClock combines previous and new-year dates
		int offsetSteps = -1;
		ISimulatorClock offsetClock = sourceClock.getOffsetClock(offsetSteps);
		// Dec 31 is day 366 because 2000 is a leap year.
		Assert.assertTrue("offset at 2000-31-12", confirmClockAt(offsetClock, 2000,12,31,366));
		Assert.assertTrue("offset at year's end", offsetClock.isEndOfYear());

		// Increment the offset clock back to source
		for (int iStep=0; iStep< Math.abs(offsetSteps); iStep++) {
			offsetClock.incrementDay();
		}
		Assert.assertTrue("offset incremented back to source",
				SimulatorClock.isSameDay(offsetClock.getNow(), sourceClock.getNow())
		);
		
		// Create a clock later than source but early in following year
		offsetSteps = 1;
		offsetClock = sourceClock.getOffsetClock(offsetSteps);
		Assert.assertTrue("offset at 2001-1-2", confirmClockAt(offsetClock, 2001,1,2,2));
		Assert.assertTrue("offset at neither start nor end of year", !offsetClock.isStartOfYear() && !offsetClock.isEndOfYear());

		// Exercise past previous source range
		offsetSteps = -(sourceClock.getStep()+1);
		offsetClock = sourceClock.getOffsetClock(offsetSteps);
		Assert.assertTrue("offset past source start stops at start", confirmClockAt(offsetClock, 2000,1,1,1));
		Assert.assertTrue("offsetClock at starting new year's day", offsetClock.isStartOfYear());
		
		// Exercise past the end of the simulator range
		offsetSteps = sourceClock.getTotalAllLoopsCount()+1;
		offsetClock = sourceClock.getOffsetClock(offsetSteps);
		Assert.assertTrue("offsetClock past done marker", offsetClock.isAllLoopsDone());
	}
	
	/**
	 * testIsAtSimulatorStart: Verify simulation start is reported only at the start
	 */
	@Test
	public void testIsAtSimulatorStart() {
		ISimulatorClock clock = new SimulatorClock(1975,2025, 1985, 1995, 3);
		
		// Verify that start clock starts at right year, month, day
		Assert.assertTrue("clock at specified start date", confirmClockAt(clock, 1985,1,1,1));
		// Only the freshly built clock reports the simulation start; every later day, including
		// the restarts of the three loops, must report false.
		Assert.assertTrue("isSimulatorStart true after object construction", clock.isAtSimulationStart());
		
		// Verify that incremented start clock isSimulatorStart gives false
		while (!clock.isAllLoopsDone()) {
			clock.incrementDay();
			String msg = "At "+clock.getClockStateString() + " isSimulatorStart should be false";
			Assert.assertFalse(msg, clock.isAtSimulationStart());
			
		}
	}
	
	
	private boolean confirmClockAt(ISimulatorClock clock, int year, int month, int monthDay, int jDay){
		if (clock.getYear()      == year
		 && clock.getMonth()     == month
		 && clock.getDayOfMonth()== monthDay
		 && clock.getDayOfYear() == jDay) {
			return true;
		}
		return false;
	}
	
	/**
	 * testGetDayCount: Verify static day count
	 */
	@Test
	public void testGetDayCount() {
		// Verify static method works for one not-leap year
		String msg = "Static: one non-leap year";
		int dayCount = SimulatorClock.getDayCount(1901,1901);
		Assert.assertTrue(msg, dayCount == 365);
		
		// Verify static method works for one leap year
		msg = "Static: one leap year";
		dayCount = SimulatorClock.getDayCount(2000,2000);
		Assert.assertTrue(msg, dayCount == 366);

		// Verify static method works for a leap year range
		msg = "Static: three-year span with leap year";
		dayCount = SimulatorClock.getDayCount(1999,2001);
		Assert.assertTrue(msg, dayCount == (365+366+365));

		// Verify static method works for another leap year range
		msg = "Static: another three-year span with leap year";
		dayCount = SimulatorClock.getDayCount(1970,1972);
		Assert.assertTrue(msg, dayCount == (365+366+365));

		// Verify static method works for non-leap year range
		msg = "Static: three-year span with no leap year";
		dayCount = SimulatorClock.getDayCount(1937,1939);
		Assert.assertTrue(msg, dayCount == (365+365+365));
	}
 
    /*
     * Make sure all cumulative reporting methods agree
     */
	@Test
	public void testClockSyncro() {
		// 1800 through 2100 includes the non-leap century years 1800, 1900 and 2100 and the leap
		// year 2000.
		SimulatorClock simClock = new SimulatorClock(1800, 2100);
		int totalDays = simClock.getTotalDayCount();
		// Confirm clocks before starting
		int step = simClock.getLoopStep();
		int rDay = simClock.getStep();
		int jDay = simClock.getDayOfYear();
		String msg = "Initial : step=" + step 
				+ " rDay=" + rDay 
				+ " jDay=" + jDay;

		Assert.assertThat(msg, step, CoreMatchers.equalTo(0));
		Assert.assertThat(msg, rDay, CoreMatchers.equalTo(step));
		// Day of year is 1-based while the steps start at 0.
		Assert.assertThat(msg, jDay, CoreMatchers.equalTo(step + 1));
		
		// Confirm clocks on each day
		for (int iDay = 0; iDay < (totalDays); iDay++) {
			step = simClock.getLoopStep();
			rDay = simClock.getStep();
			jDay = simClock.getDayOfYear();
			msg = simClock.getDateString() 
					+ " : iDay=" + iDay
					+ " step=" + step 
					+ " rDay=" + rDay 
					+ " jDay=" + jDay;

			// The per-loop step and the overall step stay equal on a single-loop clock.
			Assert.assertThat(msg, step, CoreMatchers.equalTo(iDay));
			Assert.assertThat(msg, rDay, CoreMatchers.equalTo(step));

			simClock.incrementDay(true);
		}

	}
	
    /*
     * Run the clock through several loops over several year ranges
     */
	@Test
	public void testClockInSimulatorLoop() {		
		// Set to false to print progress for each year and loop.
		boolean silently = true;
		
		int fStart, yStart;
		int fEnd,   yEnd;
				
		// Test various number of loops for all three types of clock
		for (int nLoops=1; nLoops<5; nLoops++) {
			// Test run: single year
			fStart = 2003;
			fEnd   = 2003;
			yStart = 2003;
			yEnd   = 2003;
			runClockInSimulatorLoop(fStart,fEnd,yStart,yEnd,nLoops,silently);

			// Test run: three years
			fStart = 1999;
			fEnd   = 2001;
			yStart = 1999;
			yEnd   = 2001;
			runClockInSimulatorLoop(fStart,fEnd,yStart,yEnd,nLoops,silently);

			// Test run: four years
			fStart = 2000;
			fEnd   = 2003;
			yStart = 2000;
			yEnd   = 2003;
			runClockInSimulatorLoop(fStart,fEnd,yStart,yEnd,nLoops,silently);
			
		}

	}
		
    /*
     * Step a clock through all its loops and check its counters each day
     */
	private void runClockInSimulatorLoop(int fStart, int fEnd, int yStart, int yEnd, int nLoops, boolean silently) {
		
		int expectLoop     = 0;
		int expectLoopStep = 0;
		int expectStep     = 0;

		String msg;
		
		// Create a simulator clock
		SimulatorClock simClock = new SimulatorClock(fStart,fEnd,yStart,yEnd,nLoops);
		Assert.assertThat(simClock.getNumberOfLoops(), CoreMatchers.equalTo(nLoops));

		msg = "STARTING TEST with"
				+ " fstart="  + fStart
				+ " fEnd=" + fEnd
				+ " yStart=" + yStart
				+ " yEnd=" + yEnd
				+ " nLoops=" + nLoops
				;
		if (!silently) {
			System.out.println(msg);
		}
		// Test each day of each loop
		while (true) {
			// Verify the clock state once all loops are done
			if (simClock.isAllLoopsDone()) {
				if (!silently) {
					System.out.println("After stepByDay: "+simClock.getTimingString());
				}
				Assert.assertThat(msg, simClock.isAllLoopsDone(), CoreMatchers.equalTo(true));
				Assert.assertThat(msg, simClock.isAtLoopStart(), CoreMatchers.equalTo(true));
				Assert.assertThat(msg, simClock.getStep(), CoreMatchers.equalTo(simClock.getTotalAllLoopsCount()));
				
				Assert.assertThat(msg, simClock.getYear(), CoreMatchers.equalTo(yStart));
				Assert.assertThat(msg, simClock.getMonth(), CoreMatchers.equalTo(1));	
				Assert.assertThat(msg, simClock.getDayOfMonth(), CoreMatchers.equalTo(1));
				Assert.assertThat(msg, simClock.getDayOfYear(), CoreMatchers.equalTo(1));
				break;
			}
			msg = "In stepByDay: "+simClock.getTimingString();
			// Start at January first
			boolean isStartOfYear = simClock.isStartOfYear();
			
			if (isStartOfYear) {
				if (!silently) {
					System.out.println(msg);
				}
				Assert.assertThat(msg, simClock.getDayOfYear(),
						CoreMatchers.equalTo(1));
			}
			// Verify that total days correct

			Assert.assertThat(msg, simClock.getLoop(),  CoreMatchers.equalTo(expectLoop));
			Assert.assertThat(msg, simClock.getLoopStep(),  CoreMatchers.equalTo(expectLoopStep));
			Assert.assertThat(msg, simClock.getStep(),  CoreMatchers.equalTo(expectStep));

			// Test various user functions
			boolean isYearEnd = simClock.isEndOfYear();
			if (isYearEnd) {
				if (!silently) {
					System.out.println(msg);
				}
				// On the last day of a year the day of year equals that year's length, 365 or 366.
				Assert.assertThat(simClock.getDayOfYear(),
						CoreMatchers.equalTo(simClock.getDaysInYear()));
			}
			// Increment a day
			simClock.incrementDay();
			expectStep++;
			expectLoopStep++;
			// If at end of loop, reset clock & try it again
			boolean isStartOfLoop = simClock.isAtLoopStart();
			// The state is checked before resetCalendar: after the final day of a loop,
			// incrementDay alone leaves the date at Jan 1 of yEnd+1, and only the reset brings it
			// back to yStart.
			if (isStartOfLoop) {
				Assert.assertThat(simClock.isStartOfYear(),
						CoreMatchers.equalTo(simClock.isAtLoopStart()));
				Assert.assertThat(msg, simClock.getYear(),
						CoreMatchers.equalTo(yEnd + 1));
				Assert.assertThat(msg, simClock.getMonth(),
						CoreMatchers.equalTo(1));
				Assert.assertThat(msg, simClock.getDayOfMonth(),
						CoreMatchers.equalTo(1));
				Assert.assertThat(msg, simClock.getDayOfYear(),
						CoreMatchers.equalTo(1));

				// Reset the clock for the next loop
				simClock.resetCalendar();
				
				Assert.assertThat(msg, simClock.getYear(),
						CoreMatchers.equalTo(yStart));
				Assert.assertThat(msg, simClock.getMonth(),
						CoreMatchers.equalTo(1));
				Assert.assertThat(msg, simClock.getDayOfMonth(),
						CoreMatchers.equalTo(1));
				Assert.assertThat(msg, simClock.getDayOfYear(),
						CoreMatchers.equalTo(1));
				// The per-loop step restarts at 0 while the overall step keeps counting across
				// loops.
				expectLoopStep = 0;
				expectLoop++;
				if (!silently) {
					System.out.println("End of Run: Loop "+simClock.getLoop()+"/"+simClock.getNumberOfLoops());
				}
			}
			// Print a message at the end of the loops
			if (simClock.isAllLoopsDone()==true ) {
				if (!silently) {
					System.out.println("End of Loops");
				}
			}

		}
	}

	/**
	 * testIsEndOfYear: Check end of year clock for correct reporting
	 */
	@Test
	public void testIsEndOfYear() {

		SimulatorClock simClock = new SimulatorClock(1975, 1980);
		int totalDays = simClock.getTotalDayCount();
		// The <= bound runs one step beyond the last day, so the state after the final increment
		// is also checked.
		for (int iDay = 0; iDay <= totalDays; iDay++) {
			boolean isYearEnd = simClock.isEndOfYear();
			String msg = simClock.getDateString() + " isYearEnd=" + isYearEnd;
			Assert.assertTrue(
					msg,
					isYearEnd == (simClock.getMonth() == 12 && simClock
							.getDayOfMonth() == 31));
			simClock.incrementDay(true);
		}
	}

	/**
	 * testGetDayOfYear: Test the jDay clock function
	 */
	@Test
	public void testGetDayOfYear() {
		// Create a simulator clock
		SimulatorClock simClock = new SimulatorClock(1983, 1983);
		// Confirm first day of year jDay in simulator
		String msg = simClock.getDateString()
				+ " initial DayOfYear should be 1";
		int jDay = simClock.getDayOfYear();
		Assert.assertTrue(msg, jDay == 1);
		// Step to the next day
		simClock.incrementDay();

		// Confirm second day of year jDay in simulator
		msg = simClock.getDateString() + " next DayOfYear should be 2";
		jDay = simClock.getDayOfYear();
		Assert.assertTrue(msg, jDay == 2);
	}

	@Test
	public void testGetTotalDayCount() {
		int startYear = 1800;
		int finalYear = 2100;

		Calendar cal = Calendar.getInstance();
		int stopYear = startYear;
		// Set the calendar to the first year
		cal.set(Calendar.YEAR, stopYear);	
		int expectJdays = 365 + (cal.getActualMaximum(Calendar.DAY_OF_YEAR)-365);

		while (stopYear <= finalYear) {
			// The year span is given as both pairs of years, and the total must match the
			// inclusive day count from 1800.
			SimulatorClock simClock = new SimulatorClock(startYear, stopYear,startYear, stopYear);
			int actualJdays = simClock.getTotalDayCount();
			
			String msg = String.format("startYear=%1$s stopYear=%2$s expect=%3$s actual=%4$s", startYear, stopYear,expectJdays,actualJdays);
			Assert.assertThat(msg, actualJdays, CoreMatchers.equalTo(expectJdays));
			stopYear += 1;
			cal.set(Calendar.YEAR, stopYear);	
			expectJdays += 365 + (cal.getActualMaximum(Calendar.DAY_OF_YEAR)-365);
		}
		
	}

	@Test
	public void testFlawedGetDaysFromMillis() {
		GregorianCalendar start = new GregorianCalendar(1975,0,1);
		GregorianCalendar agCal  = new GregorianCalendar(1975,1,23);
		GregorianCalendar bgCal  = new GregorianCalendar(1975,1,24);
		
		long mStart = start.getTimeInMillis();
		long mAgCal  = agCal.getTimeInMillis();
		long mBgCal  = bgCal.getTimeInMillis();
		
		String msg = "mSec Values: mStart="+mStart+ " mAgCal="+mAgCal+" mBgCal="+mBgCal;
		System.out.println(msg);
		Assert.assertTrue(msg, mStart != mAgCal);
		Assert.assertTrue(msg, mStart != mBgCal);
		Assert.assertTrue(msg, mAgCal != mBgCal);
		
		long mAdiff = mAgCal-mStart;
		long mBdiff = mBgCal-mStart;
		
		msg = "mSec Diffs: mAdiff="+mAdiff+ " mBdiff="+mBdiff;
		System.out.println(msg);
		Assert.assertTrue(msg, mAdiff != mBdiff);		
		
		// A day is 1000×60×60×24 = 86,400,000 ms; integer division drops any partial day.
		int mAdays = (int) (mAdiff/1000/60/60/24);
		int mBdays = (int) (mBdiff/1000/60/60/24);
		
		msg = "Expect (incorrect) equal: mAdays="+mAdays+ " mBdays="+mBdays;
		System.out.println(msg);
		Assert.assertFalse(msg, mAdays != mBdays);

		double dMsecs;
		double days;
		
		dMsecs= (double) mAdiff;
		days = ((dMsecs/1000)/60)/60/24;
		// Math.ceil counts any partial day as a whole day, so a fractional difference still moves
		// the count up.
		mAdays = (int) Math.ceil(days);

		dMsecs= (double) mBdiff;
		days = ((dMsecs/1000)/60)/60/24;
		mBdays = (int) Math.ceil(days);

		msg = "Expect (correct) not-equal: mAdays="+mAdays+ " mBdays="+mBdays;
		System.out.println(msg);
		Assert.assertTrue(msg, mAdays != mBdays);
	}
	
	
	@Test
	public void testGetStartDayOffset() {
		int forceStart = 1969;
		int startYear;
		
		System.out.println("BAD OFFSET SEQUENCE");
		for (startYear=1969; startYear<=1979; startYear++) {
			int days = getBadStartDayOffset(forceStart,startYear);
			System.out.println(String.format("[%1$s,%2$s]=%3$s", forceStart,startYear,days));			
		}
		System.out.println("GOOD OFFSET SEQUENCE");
		for (startYear=1969; startYear<=1979; startYear++) {
			int days = getStartDayOffset(forceStart,startYear);
			System.out.println(String.format("[%1$s,%2$s]=%3$s", forceStart,startYear,days));			
		}
	}

	@Deprecated
	private int  getBadStartDayOffset(int baseYear, int startYear) {
		//Return days between y1 and y2, not inclusive of y2
		int preStartYear = startYear-1;
		// Unlike getStartDayOffset, this returns 0 when startYear is baseYear+1, e.g. [1969,1970]
		// gives 0 here and 365 there; from 1971 on both agree.
		int startDay = (preStartYear > baseYear ? SimulatorClock.getDayCount(baseYear,preStartYear) : 0);
		return startDay;
		
	}
	
	private int  getStartDayOffset(int baseYear, int startYear) {
		//Return days between y1 and y2, not inclusive of y2
		int startDay = 0;
		// A startYear at or before baseYear gives 0; otherwise the days of baseYear through
		// startYear-1 are counted, e.g. [1969,1971] = 365+365 = 730.
		if (startYear > baseYear) {
			int preStartYear = startYear-1;
			startDay = SimulatorClock.getDayCount(baseYear,preStartYear);
		}
		return startDay;
	}
}
