package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.junit.Assert.assertThat;

import gov.zenleza.velmautils.Utils;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.Test;

/**
 * Besides the usual checks, getValue is cross-checked against an iterator-based variant that must
 * yield exactly the same floats.
 */
public class AgeFractionsTest {

	/**
	 * Tests that the default-default ctor behaves as expected.
	 */
	@Test
	public void testCtor() {
		AgeFractions afPairs = new AgeFractions();
		assertThat("default-default is zero", afPairs.getDefaultValue(), is(0F));
		assertThat("default-default getValue", afPairs.getValue(5), is(afPairs.getDefaultValue()));
	}

	/**
	 * Tests that the copy ctor behaves as expected.
	 */
	@Test
	public void testCopyCtor() {

		// Input data.
		
		AgeFractions origPairs = new AgeFractions(1F);
		
		String valuesText = "0, 0.5";
		origPairs.setAllValues(valuesText);
		// Sanity check.
		assertThat("origPairs", origPairs.getValue(5), is(0.50F));
		
		// ACT
		AgeFractions copyPairs = new AgeFractions(origPairs);

		assertThat("copyPairs is NOT same instance", copyPairs, not(sameInstance(origPairs)));
		assertThat("copyPairs defaultValue", copyPairs.getDefaultValue(), is(origPairs.getDefaultValue()));
		assertThat("copyPairs", copyPairs.getValue(5), is(origPairs.getValue(5)));

		// Try again with a DIFFERENT source and make sure there isn't a (bad) sharing reference.
		
		// Input data.
		valuesText = "0, 0.75";
		copyPairs.setAllValues(valuesText);
		
		// Changing the copy must not change the source; a shared map would make these values
		// equal.
		assertThat("copyPairs changed data", copyPairs.getValue(5), not(origPairs.getValue(5)));
		assertThat("copyPairs changed data", copyPairs.getValue(5), is(0.75F));
}

	/**
	 * Tests that the {@code getValue()} method behaves as expected.
	 * <p>
	 * The total absence of any input data should return the default value.
	 * <p>
	 * Calculations for an intermediate time are delegated to 
	 * {@link gov.zenleza.velmautils.Utils#getLinearInterpolationValue(float, float, float, float, float)}.
	 * <p>
	 * @see #testCppGetValue() testCppGetValue() which is almost identical
	 */
	@Test
	public void testGetValue() {
		
		// Input data.
		AgeFractions afPairs = new AgeFractions();

		// Case: One; firstKey > 0
		String valuesText = "1, 1.0, 3, 0.5, 5, 0.2";
		afPairs.setAllValues(valuesText);
		// Expectations for ages 0 to 6: age 0 clamps to the first key's 1.0. Age 2 is halfway from
		// 1.0 to 0.5, giving 0.75. Age 4 is halfway from 0.5 to 0.2, giving 0.35. Ages 5 and 6
		// hold the last value 0.2. assertThat with is() compares floats exactly.
		float[] expect = { 1.0F, 1.0F, 0.75F, 0.50F, 0.35F, 0.2F, 0.2F };
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			float actual = afPairs.getValue(iAge);
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			assertThat(msg, actual, is(expect[iAge]));
		}

		// Case: Two
		valuesText = "1, 1.0, 5, 0.5, 9, 0.0";
		afPairs.setAllValues(valuesText);
		// Eleven slots cover ages 0 to 10, one past the last key 9.
		expect = new float[11];  // hack set to avoid AIOOBE
		expect[0] = 1.0F;
		expect[1] = 1.0F;
		// Interpolated expectations call the same Utils method as AgeFractions, so the exact
		// comparison sees identical rounding.
		expect[2] = Utils.getLinearInterpolationValue(2, 1, 1.0F, 5, 0.5F);
		expect[3] = Utils.getLinearInterpolationValue(3, 1, 1.0F, 5, 0.5F);
		expect[4] = Utils.getLinearInterpolationValue(4, 1, 1.0F, 5, 0.5F);
		expect[5] = 0.5F;
		expect[6] = Utils.getLinearInterpolationValue(6, 5, 0.5F, 9, 0.0F);
		expect[7] = Utils.getLinearInterpolationValue(7, 5, 0.5F, 9, 0.0F);
		expect[8] = Utils.getLinearInterpolationValue(8, 5, 0.5F, 9, 0.0F);
		expect[9] = 0.0F;
		// Intentionally test beyond expected range of input data.
		expect[10] = 0.0F;
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			float actual = afPairs.getValue(iAge);
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			assertThat(msg, actual, is(expect[iAge]));
		}

		// Case: Only One
		valuesText = "7, 7.77";
		afPairs.setAllValues(valuesText);
		// Only age 0 is checked; it lies below the single key 7 yet still gets 7.77.
		expect = new float[] { 7.77F };
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			float actual = afPairs.getValue(iAge);
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			// Note array reference for expected value.
			assertThat(msg, actual, is(expect[0]));
		}

		// Case: None
		afPairs.setAllValues("");
		// Note array reference for expected value.
		expect = new float[] { afPairs.getDefaultValue() };
		// Test a (much) larger range of ages to make sure all return the default value.
		for (int iAge = 0;  iAge < 100; iAge++) {
			// With no data, every age must return the default, which is zero for this instance.
			float actual = afPairs.getValue(iAge);
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[0];
			assertThat(msg, actual, is(expect[0]));
		}
		
		// Case: totally weird value
		valuesText = "1234.5";
		// A lone number with no partner is expected to give 1234.5 at every age.
		afPairs.setAllValues(valuesText);
		// Note array reference for expected value.
		expect = new float[] { 1234.5F };
		// Test a (much) larger range of ages to make sure all return the same value.
		for (int iAge = 0;  iAge < 100; iAge++) {
			float actual = afPairs.getValue(iAge);
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[0];
			assertThat(msg, actual, is(expect[0]));
		}
		
		//==========================================================================
		// One final, hard to pin down hack involving rounding.
		valuesText = "0, 17.0, 10, 538.0, 20, 616.0, 30, 605.0, 50, 600.0, 100, 614.0, 200, 607.0,  400, 608.0";
		afPairs.setAllValues(valuesText);
		// Age 7 falls between keys 0 and 10: 17 + 7 × (538 − 17) / 10 ≈ 381.7. The expectation is
		// computed rather than written as a literal, so it matches the float result exactly.
		expect = new float[] { Utils.getLinearInterpolationValue(7, 0F, 17.0F, 10, 538F) };
		assertThat(afPairs.getValue(7),  is(expect[0]));
	}
	
	/**
	 * An iterator-based variant of {@link AgeFractions#getValue(int)} used for comparison.
	 * @param age The age to get the value for.
	 * @param pairData The age-to-value pairs, sorted by age.
	 * @param defaultValue A default value.
	 * @return The value for the age, interpolated between the nearest keys when needed.
	 */
	private static float cppGetValue(int age, Set<Entry<Integer, Float>> pairData, float defaultValue) {

		float fVal = defaultValue;
		if (pairData.isEmpty() || age < 0) {
			// No keys and (invalid) negative key age.
			return fVal;
		}
		
		if (pairData.size() < 2) {
			Iterator<Entry<Integer, Float>> iter = pairData.iterator();
			fVal = iter.next().getValue();
			return fVal;
		}

	// At least two values
		// Get lowest and highest age limits
		Iterator<Entry<Integer, Float>> iter = pairData.iterator();
		// Entries come in ascending key order, so the first is the smallest age and the loop ends
		// on the largest. With at least two entries, lastPair is never null.
		Entry<Integer, Float> firstPair = iter.next();
		Entry<Integer, Float> lastPair = null;
		while (iter.hasNext()) {
			lastPair = iter.next();
		}
		int firstKey = firstPair.getKey();
		int lastKey = lastPair.getKey();
		if (age <= firstKey) {
			fVal = firstPair.getValue();
			return fVal;
		}
		if (age >= lastKey) {
			fVal = lastPair.getValue();
			return fVal;
		}
		
	// Age is in the "in between" case
	// Find the values of the largest key below and smallest key above 'age'
		iter = pairData.iterator();
		// Key-values are non-negative.
		int ageLower = 0;
		// The NaN placeholders are always replaced: age > firstKey guarantees a lower match and
		// age < lastKey an upper one.
		float valLower = Float.NaN;
		int ageUpper = Integer.MAX_VALUE;
		float valUpper = Float.NaN;
		while (iter.hasNext()) {
			Entry<Integer, Float> curPair = iter.next();
			// Keeps the largest key at or below age. Unlike headMap in getValue, an exact key
			// match counts here as the lower bound, giving xDiff 0 and that key's value.
			if (curPair.getKey() >= ageLower && curPair.getKey() <= age) {
				ageLower = curPair.getKey();
				valLower = curPair.getValue();
			}
			// Keeps the smallest key strictly above age, so ageUpper > ageLower and the division
			// never sees zero.
			if (ageUpper > curPair.getKey() && age < curPair.getKey()) {
				ageUpper = curPair.getKey();
				valUpper = curPair.getValue();
			}
		}
		fVal = getLinearInterpolationValue(age, ageLower, valLower, ageUpper, valUpper);

		return fVal;
	}
	
	/**
	 * The slope is divided out before multiplying by xDiff. Example: x 2 between (1, 1.0) and (3,
	 * 0.5) gives 1.0 + 1 × (−0.5 / 2) = 0.75. The tests compare exactly against Utils results, so
	 * changing the order of operations can change the rounding those assertions check.
	 */
	private static float getLinearInterpolationValue(float x, float x0, float y0, float x1, float y1) {
		float xDiff = x - x0;
		return y0 + xDiff * ((y1 - y0)/(x1 - x0));
	}

	/**
	 * Tests that the {@code getValue()} method behaves as expected.
	 * <p>
	 * This is a copy of {@link #testGetValue() testGetValue()} using the iterator-based
	 * variant {@link #cppGetValue(int, Set, float)} in place of 
	 * {@link AgeFractions#getValue(int) getValue()}.
	 */
	@Test
	public void testCppGetValue() {
		
		// Input data.
		AgeFractions afPairs = new AgeFractions();

		// Case: One; firstKey > 0
		String valuesText = "1, 1.0, 3, 0.5, 5, 0.2";
		afPairs.setAllValues(valuesText);
		float[] expect = { 1.0F, 1.0F, 0.75F, 0.50F, 0.35F, 0.2F, 0.2F };
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			// Passes the live entry set, so each call sees the data set just above.
			float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			assertThat(msg, actual, is(expect[iAge]));
		}

		// Case: Two
		valuesText = "1, 1.0, 5, 0.5, 9, 0.0";
		afPairs.setAllValues(valuesText);
		expect = new float[11]; // hack set to avoid AIOOBE
		expect[0] = 1.0F;
		expect[1] = 1.0F;
		expect[2] = Utils.getLinearInterpolationValue(2, 1, 1.0F, 5, 0.5F);
		expect[3] = Utils.getLinearInterpolationValue(3, 1, 1.0F, 5, 0.5F);
		expect[4] = Utils.getLinearInterpolationValue(4, 1, 1.0F, 5, 0.5F);
		expect[5] = 0.5F;
		expect[6] = Utils.getLinearInterpolationValue(6, 5, 0.5F, 9, 0.0F);
		expect[7] = Utils.getLinearInterpolationValue(7, 5, 0.5F, 9, 0.0F);
		expect[8] = Utils.getLinearInterpolationValue(8, 5, 0.5F, 9, 0.0F);
		expect[9] = 0.0F;
		// Intentionally test beyond expected range of input data.
		expect[10] = 0.0F;
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			assertThat(msg, actual, is(expect[iAge]));
		}

		// Case: Only One
		valuesText = "7, 7.77";
		afPairs.setAllValues(valuesText);
		expect = new float[] { 7.77F };
		for (int iAge = 0;  iAge < expect.length; iAge++) {
			float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[iAge];
			// Note array reference for expected value.
			assertThat(msg, actual, is(expect[0]));
		}

		// Case: None
		afPairs.setAllValues("");
		// Note array reference for expected value.
		expect = new float[] { afPairs.getDefaultValue() };
		// Test a (much) larger range of ages to make sure all return the default value.
		for (int iAge = 0;  iAge < 100; iAge++) {
			float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[0];
			assertThat(msg, actual, is(expect[0]));
		}
		
		// Case: totally weird value
		valuesText = "1234.5";
		afPairs.setAllValues(valuesText);
		// Note array reference for expected value.
		expect = new float[] { 1234.5F };
		// Test a (much) larger range of ages to make sure all return the same value.
		for (int iAge = 0;  iAge < 100; iAge++) {
			float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
			String msg = "age=" + iAge + " actual=" + actual + " expect=" + expect[0];
			assertThat(msg, actual, is(expect[0]));
		}
		
		//==========================================================================
		// One final hard to pin down hack involving rounding.
		valuesText = "0, 17.0, 10, 538.0, 20, 616.0, 30, 605.0, 50, 600.0, 100, 614.0, 200, 607.0,  400, 608.0";
		afPairs.setAllValues(valuesText);
		expect = new float[] { Utils.getLinearInterpolationValue(7, 0F, 17.0F, 10, 538F) };
		int iAge = 7;
		float actual = cppGetValue(iAge, afPairs.entrySet(), afPairs.getDefaultValue());
		assertThat(actual,  is(expect[0]));
	}

	/**
	 * Test that the value returned by {@code getAllValuesText()} is correct, provided of course 
	 * that {@code setAllValues()} is working.
	 */
	@Test
	public void testGetAllValuesText() {
		
		AgeFractions afPairs = new AgeFractions();
		
		//===== as would exist from a cleared text field
		
		String expectText = "";
		// A fresh instance has no pairs, so the text is empty, as from a cleared field.
		String actualText = afPairs.getAllValuesText();
		String msg = "actual=\"" + actualText + "\" expect=\"" + expectText + "\"";
		assertThat(msg, actualText, is(expectText));

		// Several pairs.
		
		expectText = "1, 1.0, 5, 0.5, 9, 0.0";
		// This round-trips only because the text already uses Float.toString forms and ", "
		// separators; input like "0.50" would come back as "0.5".
		afPairs.setAllValues(expectText);
		actualText = afPairs.getAllValuesText();
		msg = "actual=\"" + actualText + "\" expect=\"" + expectText + "\"";
		assertThat(msg, actualText, is(expectText));
		
		// A single pair.
		
		expectText = "1, 0.5";
		afPairs.setAllValues(expectText);
		actualText = afPairs.getAllValuesText();
		msg = "actual=\"" + actualText + "\" expect=\"" + expectText + "\"";
		assertThat(msg, actualText, is(expectText));
	}
	
	/**
	 * Tests that the default-specified ctor behaves as expected.
	 */
	@Test
	public void testDefaultValue() {
		AgeFractions afPairs = new AgeFractions();
		assertThat("default-default is zero", afPairs.getDefaultValue(), is(0F));
		assertThat("default-default getValue", afPairs.getValue(5), is(afPairs.getDefaultValue()));

		// With no data, a specified default of 1 is returned unchanged by getValue.
		afPairs = new AgeFractions(1F);
		assertThat("specified-default is 1.0", afPairs.getDefaultValue(), is(1F));
		assertThat("specified-default getValue", afPairs.getValue(5), is(afPairs.getDefaultValue()));
	}
}
