package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages a set of age-to-value pairs, e.g. the fraction of managed vegetation removed at a given age.
 * <p>
 * This class also performs linear interpolation for the in-between values.
 */
public class AgeFractions {

	/**
	 * The value returned for unspecified ages when there is no data.
	 */
	private float defaultValue = 0;
	
	/**
	 * The age-to-value pairs, sorted by age.
	 * <p>
	 * A test case from the GUI would look like:  <code>0, 0.00, 10, 1.00</code>
	 */
	protected TreeMap<Integer,Float> pairData = new TreeMap<>();

	
	/**
	 * Provides the "default-default", i.e. configure zero by default.
	 */
	// KEEP UNIT TEST! testDefaultValue
	public AgeFractions() {
		
	}
	
	/**
	 * Initializes the class using the specified values.
	 * @param defaultValue The {@code float} value returned by {@link #getValue(int) } 
	 * when there is no data (e.g. an empty {@link #pairData} map).
	 */
	// KEEP UNIT TEST! testDefaultValue
	public AgeFractions(float defaultValue) {
		this();
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Copy constructor.
	 * @param sourceAf The instance whose values are to be copied from.
	 */
	// KEEP UNIT TEST! testCopyCtor
	public AgeFractions(AgeFractions sourceAf) {
		this(sourceAf.defaultValue);
		// Copies into this instance's own map, so later changes to either map leave the other
		// untouched.
		for (Integer age : sourceAf.pairData.keySet()) {
			pairData.put(age, sourceAf.pairData.get(age));
		}
	}

	/**
	 * Accepts and parses an input {@code String} in which each value is separated from other values by 
	 * a comma. Each pair of sequential values represents an explicit {@code key=age} to 
	 * {@code value} correspondence. Any previous data is cleared; a {@code null} or empty
	 * input leaves no data.
	 * @param sourceText The source {@code String} to be scanned.
	 * GuI test case =>   0, 0.00, 10, 1.00
	 */
	// KEEP UNIT TEST! testGetValue
	public void setAllValues(String sourceText) {
		// Clearing first means earlier pairs never survive, including when the input is null or
		// empty.
		pairData.clear();
		if (sourceText == null || sourceText.isEmpty()) {
			return;
		}
		
		// Get a map without negative keys.
		Map<Integer,Float> inputMap = Utils.getPositiveIntFloatMap(sourceText);
		// The TreeMap re-sorts by age whatever order the parsed map iterates in.
		for (Integer key : inputMap.keySet()) {
			pairData.put(key, inputMap.get(key));
		}
	}
	
	/**
	 * @return The comma delimited values of {@link #pairData} as a single {@code String}, or 
	 * an empty {@code String} if there is no data.
	 */
	// KEEP UNIT TEST! testGetAllValuesText
	public String getAllValuesText() {
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer,Float> pair : pairData.entrySet()) {
			sb.append(pair.getKey());
			sb.append(", ");
			sb.append(pair.getValue());
			sb.append(", ");
		}
		
		// Chomp the final comma+space.
		int lastCommaPos = sb.lastIndexOf(",");
		if (lastCommaPos >= 0) {
			sb.delete(lastCommaPos, sb.length());
		}
		
		return sb.toString();
	}
	
	
	/**
	 * @return The value to be returned by {@link #getValue(int) } when there is no data 
	 * (e.g. an empty {@link #pairData} map).
	 */
	// KEEP UNIT TEST! testDefaultValue
	public float getDefaultValue() {
		
		return defaultValue;
	}

	/**
	 * 
	 * <table><caption>Cases for Time and {@link #pairData}</caption>
	 * <tr><th align="left">pairData</th> <th align="right">time</th></tr>
	 * <tr><td>any</td> <td>{@code < 0}</td></tr>
	 *     <tr><td>{@code pairData.size() == 0}</td> <td>any</td></tr>
	 *     <tr><td>{@code pairData.size() == 1}</td> <td>any</td></tr>
	 *     <tr><td>{@code pairData.size() >= 2}</td> <td>{@code <= firstKey}</td></tr>
	 *     <tr><td>{@code pairData.size() >= 2}</td> <td>{@code >= lastKey}</td></tr>
	 *     
	 *     <tr><td>{@code pairData.size() >= 2}</td> <td>{@code > firstKey && < lastKey}</td></tr>
	 * </table>
	 * @param time The age to get the value for.
	 * @return The value for the age, linearly interpolated between the nearest keys when the age
	 * lies between them. If there is no data or the age is negative, returns the {@link #defaultValue}.
	 */
	// RETEST-CPPGETVALUE! testGetValue
	public float getValue(int time) {
		
		float fVal = defaultValue;
		// A negative time returns the default even when data exists.
		if (pairData.isEmpty() || time < 0) {
			// No keys and/or (invalid) negative key ages.
			return fVal;
		}

		// With one pair, its value applies to every non-negative time.
		if (pairData.size() < 2) {
			// Only a single data point.
			Entry<Integer,Float> entry = pairData.firstEntry();
			fVal = entry.getValue();
			
		} else if (time <= pairData.firstKey()) {
			// Time before age of first data point.
			fVal = pairData.get(pairData.firstKey());

		}
		else if (time >= pairData.lastKey()) {
			// Time on or after age of last data point.
			fVal = pairData.get(pairData.lastKey());
			
		} else {
			// Time between first and last key (non-empty, at least two).
			// There are no numeric keys less than zero by definition.
			int ageLower = pairData.headMap(time).lastKey();
			float valLower = pairData.get(ageLower);
			int ageUpper = pairData.tailMap(time).firstKey();
			float valUpper = pairData.get(ageUpper);
			fVal = Utils.getLinearInterpolationValue(time, ageLower, valLower, ageUpper, valUpper);
		
		}
		
		return fVal;
	}
	
	/**
	 * @return The entry set of pairs as a package-private (NOT exposed to API).
	 */
	// KEEP UNIT TEST! testCppGetValue
	Set<Entry<Integer, Float>> entrySet() {
		
		// This is the map's live view, so it reflects later setAllValues calls.
		return pairData.entrySet();
	}
}
