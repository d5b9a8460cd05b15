package gov.zenleza.velmautils;

/**
 * Keys for observed data by date.
 */
public class ObservedDataSource {

	/** A key unique to the date: year * 1000 + day of year (1..366). */
	public static int createKey(int year, int jday) {
		return year * 1000 + jday;
	}
}
