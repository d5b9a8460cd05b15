package gov.zenleza.velmautils;

import java.util.ArrayList;
import java.util.List;

/**
 * An inclusive range of integers, [min, max], as written "a-b" (or "a" for a single number).
 */
public class IntegerRange {
	private final int min;
	private final int max;

	private IntegerRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	/** Parses "a" or "a-b" (surrounding blanks allowed) with no bounds. */
	public static IntegerRange parseIntegerRange(String text) {
		return parseIntegerRange(text, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Parses "a" or "a-b" (surrounding blanks allowed).
	 *
	 * @throws IllegalArgumentException if the range is reversed or reaches outside [min, max]
	 */
	public static IntegerRange parseIntegerRange(String text, int min, int max) {
		String rangeText = text.trim();
		// A dash after the first character separates the ends; a leading one is a minus sign.
		int iDash = rangeText.indexOf('-', 1);
		int low = Integer.parseInt((iDash < 0 ? rangeText : rangeText.substring(0, iDash)).trim());
		int high = (iDash < 0) ? low : Integer.parseInt(rangeText.substring(iDash + 1).trim());
		if (low > high || low < min || high > max) {
			throw new IllegalArgumentException("Range \"" + rangeText + "\" is reversed or outside [" + min + ", " + max + "]");
		}
		return new IntegerRange(low, high);
	}

	/** True if any of the ranges holds value; false for an empty list. */
	public static boolean isInRange(List<IntegerRange> ranges, int value) {
		for (IntegerRange range : ranges) {
			if (value >= range.min && value <= range.max) {
				return true;
			}
		}
		return false;
	}

	/** The ranges in list order, e.g. "1, 30-90, 365". */
	public static String makeCompactString(List<IntegerRange> ranges) {
		List<String> parts = new ArrayList<>();
		for (IntegerRange range : ranges) {
			parts.add(makeRangeText(range.min, range.max));
		}
		return String.join(", ", parts);
	}

	static String makeRangeText(int low, int high) {
		return (low == high) ? Integer.toString(low) : low + "-" + high;
	}
}
