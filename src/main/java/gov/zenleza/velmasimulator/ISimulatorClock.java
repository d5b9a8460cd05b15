/*
 * Step clock for a simulation run that may repeat over several loops. It exposes step, loop and
 * loop-step counters, the current Calendar date with its year, month and day fields, flags for
 * simulation, loop and year boundaries, day counts for months and years, and formatted strings.
 * incrementDay moves it forward one day, with an optional recording flag, and getOffsetClock takes
 * a step number.
 */
package gov.zenleza.velmasimulator;

import java.util.Calendar;

public interface ISimulatorClock {

	void resetCalendar();

	Calendar getNow();

	ISimulatorClock getOffsetClock(int fromStep);

	void incrementDay();
	void incrementDay(boolean isRecording);

	int getStartYear();
	int getEndYear();
	int getTotalDayCount();
	int getTotalAllLoopsCount();

	int getStep();

	int getLoop();
	int getLoopStep();
	int getNumberOfLoops();

	boolean isAtSimulationStart();
	boolean isAtLoopStart();
	boolean isAllLoopsDone();

	int getYear();
	int getMonth(); // 1-based: January is 1
	boolean isStartOfYear();
	boolean isEndOfYear();

	int getDayOfMonth();
	int getDayOfYear();
	int getZeroBasedDayOfYear(); // Currently day-of-year (1-365) minus 1
	int getDaysInMonth();
	int getDaysInMonth(int month);
	int getDaysInMonth(int year, int month);
	int getDaysInYear();
	int getStartDayForYear();
	boolean isLeapYear();

	String getFormattedString(String format);
	String getLoopString();
	String getDateString();
	String getMonString();
	String getTimingString();
	String getClockStateString();
}
