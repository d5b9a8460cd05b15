package gov.zenleza.velmasimulator;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The simulation clock: one day per step over the run years startYear..endYear, repeated
 * numberOfLoops times. The step counts on across loops; the date runs on past the last day of a
 * loop (to Jan 1 of endYear+1) until resetCalendar() brings it back to Jan 1 of startYear.
 */
public class SimulatorClock implements ISimulatorClock {

	private static final String[] MONTH_TEXT_SHORT = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	private final int forcingStartYear;
	private final int forcingEndYear;
	private final int startYear;
	private final int endYear;
	private final int numberOfLoops;
	/** Days in one loop. */
	private final int totalDayCount;

	private int step;
	private GregorianCalendar now;

	/** One loop over startYear..endYear, which are also the forcing years. */
	public SimulatorClock(int startYear, int endYear) {
		this(startYear, endYear, startYear, endYear, 1);
	}

	/** One loop over startYear..endYear. */
	public SimulatorClock(int forcingStartYear, int forcingEndYear, int startYear, int endYear) {
		this(forcingStartYear, forcingEndYear, startYear, endYear, 1);
	}

	/**
	 * @param forcingStartYear first year of the driver (forcing) data
	 * @param forcingEndYear last year of the driver data
	 * @param startYear first year of the run
	 * @param endYear last year of the run
	 * @param numberOfLoops times the run years are repeated
	 */
	public SimulatorClock(int forcingStartYear, int forcingEndYear, int startYear, int endYear, int numberOfLoops) {
		this.forcingStartYear = forcingStartYear;
		this.forcingEndYear = forcingEndYear;
		this.startYear = startYear;
		this.endYear = endYear;
		this.numberOfLoops = numberOfLoops;
		this.totalDayCount = getDayCount(startYear, endYear);
		this.step = 0;
		resetCalendar();
	}

	/** An independent copy at the same step and date. */
	public SimulatorClock(SimulatorClock source) {
		this.forcingStartYear = source.forcingStartYear;
		this.forcingEndYear = source.forcingEndYear;
		this.startYear = source.startYear;
		this.endYear = source.endYear;
		this.numberOfLoops = source.numberOfLoops;
		this.totalDayCount = source.totalDayCount;
		this.step = source.step;
		this.now = (GregorianCalendar) source.now.clone();
	}

	/** Days from Jan 1 of startYear through Dec 31 of endYear. */
	public static int getDayCount(int startYear, int endYear) {
		int days = 0;
		for (int year = startYear; year <= endYear; year++) {
			days += Year.of(year).length();
		}
		return days;
	}

	/** "Jan" for month 1 through "Dec" for month 12. */
	public static String getMonString(int month) {
		return MONTH_TEXT_SHORT[month - 1];
	}

	public static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Back to Jan 1 of the start year; the step is left as it is. */
	@Override
	public void resetCalendar() {
		now = new GregorianCalendar(startYear, Calendar.JANUARY, 1);
	}

	/** A copy of the current date, which the caller may change freely. */
	@Override
	public Calendar getNow() {
		return (Calendar) now.clone();
	}

	/**
	 * A new clock fromStep steps from this one, held within the first step and the end of all
	 * loops, dated as that step's day of its loop.
	 */
	@Override
	public ISimulatorClock getOffsetClock(int fromStep) {
		SimulatorClock offsetClock = new SimulatorClock(this);
		offsetClock.step = Math.max(0, Math.min(step + fromStep, getTotalAllLoopsCount()));
		offsetClock.resetCalendar();
		offsetClock.now.add(Calendar.DAY_OF_YEAR, offsetClock.step % totalDayCount);
		return offsetClock;
	}

	@Override
	public void incrementDay() {
		step++;
		now.add(Calendar.DAY_OF_YEAR, 1);
	}

	/** Same as incrementDay(); the flag does not change how the clock moves. */
	@Override
	public void incrementDay(boolean isRecording) {
		incrementDay();
	}

	@Override
	public int getStartYear() {
		return startYear;
	}

	@Override
	public int getEndYear() {
		return endYear;
	}

	/** Days in one loop. */
	@Override
	public int getTotalDayCount() {
		return totalDayCount;
	}

	@Override
	public int getTotalAllLoopsCount() {
		return totalDayCount * numberOfLoops;
	}

	/** Steps since the start of the simulation, counted across loops. */
	@Override
	public int getStep() {
		return step;
	}

	/** Zero-based loop number. */
	@Override
	public int getLoop() {
		return step / totalDayCount;
	}

	/** Steps since the start of the current loop; 0 as soon as a loop's last day is done. */
	@Override
	public int getLoopStep() {
		return step % totalDayCount;
	}

	@Override
	public int getNumberOfLoops() {
		return numberOfLoops;
	}

	@Override
	public boolean isAtSimulationStart() {
		return step == 0;
	}

	@Override
	public boolean isAtLoopStart() {
		return getLoopStep() == 0;
	}

	@Override
	public boolean isAllLoopsDone() {
		return step >= getTotalAllLoopsCount();
	}

	@Override
	public int getYear() {
		return now.get(Calendar.YEAR);
	}

	@Override
	public int getMonth() {
		return now.get(Calendar.MONTH) + 1;
	}

	@Override
	public boolean isStartOfYear() {
		return getDayOfYear() == 1;
	}

	@Override
	public boolean isEndOfYear() {
		return getMonth() == 12 && getDayOfMonth() == 31;
	}

	@Override
	public int getDayOfMonth() {
		return now.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getDayOfYear() {
		return now.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public int getZeroBasedDayOfYear() {
		return getDayOfYear() - 1;
	}

	@Override
	public int getDaysInMonth() {
		return getDaysInMonth(getYear(), getMonth());
	}

	@Override
	public int getDaysInMonth(int month) {
		return getDaysInMonth(getYear(), month);
	}

	@Override
	public int getDaysInMonth(int year, int month) {
		return YearMonth.of(year, month).lengthOfMonth();
	}

	@Override
	public int getDaysInYear() {
		return Year.of(getYear()).length();
	}

	/** Days of forcing data before Jan 1 of the current year. */
	@Override
	public int getStartDayForYear() {
		return getYear() > forcingStartYear ? getDayCount(forcingStartYear, getYear() - 1) : 0;
	}

	@Override
	public boolean isLeapYear() {
		return Year.isLeap(getYear());
	}

	/** The current date in a java.text.SimpleDateFormat pattern. */
	@Override
	public String getFormattedString(String format) {
		return new SimpleDateFormat(format).format(now.getTime());
	}

	@Override
	public String getLoopString() {
		return "Loop " + (getLoop() + 1) + "/" + numberOfLoops;
	}

	@Override
	public String getDateString() {
		return getFormattedString("yyyy-MM-dd");
	}

	@Override
	public String getMonString() {
		return getMonString(getMonth());
	}

	@Override
	public String getTimingString() {
		return getDateString() + " jday=" + getDayOfYear() + " step=" + step + " loopStep=" + getLoopStep()
				+ " " + getLoopString();
	}

	@Override
	public String getClockStateString() {
		return getTimingString() + " run=" + startYear + "-" + endYear + " forcing=" + forcingStartYear + "-"
				+ forcingEndYear + " daysPerLoop=" + totalDayCount;
	}
}
