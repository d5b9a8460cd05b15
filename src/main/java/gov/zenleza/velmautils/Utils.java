package gov.zenleza.velmautils;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Static helpers for text parsing, number lists and reflective configuration of model objects.
 */
public final class Utils {

	private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

	private Utils() {
	}

	/** True for null or "" only; whitespace is not empty. */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Splits one CSV row on the commas that are outside double quotes. The quote characters are
	 * dropped, each field is trimmed and empty fields (trailing ones included) are kept, so
	 * {@code a,"b, c",,} gives {@code [a, b, c, "", ""]}.
	 */
	public static List<String> getCsvFields(String csvRowText) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean isInQuotes = false;
		for (char c : csvRowText.toCharArray()) {
			if (c == '"') {
				isInQuotes = !isInQuotes;
			} else if (c == ',' && !isInQuotes) {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}

	/** Splits on every occurrence of the literal separator. */
	public static List<String> splitToList(String text, String separator) {
		return new ArrayList<>(Arrays.asList(text.split(Pattern.quote(separator))));
	}

	/** The trimmed text as an int, or defaultValue when it is null or not a number. */
	public static int tryParse(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	/** The trimmed text as a double, or defaultValue when it is null or not a number. */
	public static double tryParse(String text, double defaultValue) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}

	/**
	 * The trimmed text as a float, or defaultValue when it is null or not a number; a failure is
	 * logged unless isSilent.
	 */
	public static float tryParse(String text, float defaultValue, boolean isSilent) {
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			if (!isSilent) {
				LOGGER.warning("Cannot parse \"" + text + "\" as a number; using " + defaultValue);
			}
			return defaultValue;
		}
	}

	/**
	 * Parses a comma and/or whitespace separated list of Float or Double values (the type of
	 * defaultValue). A token that does not parse takes defaultValue in its own slot, so
	 * "1.0, BOGUS, 4.0" with NaN gives [1.0, NaN, 4.0].
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Number> List<T> tryParseSequence(String text, T defaultValue) {
		List<T> values = new ArrayList<>();
		for (String token : text.trim().split("[,\\s]+")) {
			T value = defaultValue;
			try {
				value = (T) ((defaultValue instanceof Float) ? (Number) Float.valueOf(token) : Double.valueOf(token));
			} catch (NumberFormatException e) {
				// keeps defaultValue
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * The y at x on the line through (x0, y0) and (x1, y1), computed in float as
	 * {@code y0 + (x - x0) * ((y1 - y0) / (x1 - x0))}.
	 */
	public static float getLinearInterpolationValue(float x, float x0, float y0, float x1, float y1) {
		return y0 + (x - x0) * ((y1 - y0) / (x1 - x0));
	}

	/**
	 * Sets target's configuration members from props. The members are the fields (String, int,
	 * float, double or boolean; final ones skipped) and the one-String-parameter methods annotated
	 * with calibrationAnnotation, of any access, in the target's class and all its superclasses.
	 * <p>
	 * Each member takes the property named exactly like it (methods are called with the raw text);
	 * without that property it takes the value of its defaultAnnotation, if any; with neither it
	 * is left as it is (a method is not called). An overridden method is called once, through its
	 * most-derived annotated declaration. Members are set in ascending calibrationAnnotation
	 * {@code sequence()} (unspecified last), then superclass before subclass, fields before
	 * methods. Keys that match no member are ignored.
	 *
	 * @throws Exception a parse failure, or whatever an initialization method throws
	 */
	public static void initializeObjectProperties(Object target, Class<? extends Annotation> calibrationAnnotation,
			Class<? extends Annotation> defaultAnnotation, Properties props) throws Exception {
		// Walk from the most-derived class up, so an override hides the declarations it overrides.
		List<AccessibleObject> members = new ArrayList<>();
		Set<String> methodNames = new HashSet<>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			List<AccessibleObject> classMembers = new ArrayList<>();
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(calibrationAnnotation) && !Modifier.isFinal(f.getModifiers())) {
					classMembers.add(f);
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(calibrationAnnotation) && m.getParameterCount() == 1
						&& m.getParameterTypes()[0] == String.class && methodNames.add(m.getName())) {
					classMembers.add(m);
				}
			}
			members.addAll(0, classMembers);
		}
		// A stable sort keeps the superclass-first order among equal sequences.
		Map<AccessibleObject, Integer> sequences = new LinkedHashMap<>();
		for (AccessibleObject member : members) {
			sequences.put(member, (Integer) getAnnotationElement(member.getAnnotation(calibrationAnnotation), "sequence"));
		}
		members.sort((a, b) -> Integer.compare(sequences.get(a), sequences.get(b)));

		for (AccessibleObject member : members) {
			String name = ((Member) member).getName();
			String valueText = props.getProperty(name);
			if (valueText == null) {
				Annotation defaultValue = member.getAnnotation(defaultAnnotation);
				if (defaultValue == null) {
					continue;
				}
				valueText = (String) getAnnotationElement(defaultValue, "value");
			}
			member.setAccessible(true);
			if (member instanceof Field) {
				setField(target, (Field) member, valueText);
			} else {
				try {
					((Method) member).invoke(target, valueText);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Exception) {
						throw (Exception) e.getCause();
					}
					throw e;
				}
			}
		}
	}

	private static Object getAnnotationElement(Annotation annotation, String elementName) throws ReflectiveOperationException {
		return annotation.annotationType().getMethod(elementName).invoke(annotation);
	}

	private static void setField(Object target, Field field, String valueText) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(target, valueText);
		} else if (type == int.class) {
			field.setInt(target, Integer.parseInt(valueText.trim()));
		} else if (type == float.class) {
			field.setFloat(target, Float.parseFloat(valueText));
		} else if (type == double.class) {
			field.setDouble(target, Double.parseDouble(valueText));
		} else if (type == boolean.class) {
			field.setBoolean(target, Boolean.parseBoolean(valueText.trim()));
		} else {
			throw new IllegalArgumentException("Unsupported configuration field type " + type.getName() + " of " + field.getName());
		}
	}

	/**
	 * Adds to target every integer that text lists as single numbers and inclusive a-b ranges,
	 * e.g. "1, 3-5, 10" adds 1, 3, 4, 5 and 10. Null or blank text adds nothing.
	 *
	 * @throws IllegalArgumentException for a number outside [min, max] or a reversed range
	 */
	public static void parseNumberSet(Set<Integer> target, String text, int min, int max) {
		List<IntegerRange> ranges = new ArrayList<>();
		parseIntegerRangeCollection(ranges, text, min, max);
		for (IntegerRange range : ranges) {
			for (int i = range.getMin(); i <= range.getMax(); i++) {
				target.add(i);
			}
		}
	}

	/**
	 * Appends to target one range for each comma-separated entry of text, e.g. "1, 30-90, 365"
	 * appends [1,1], [30,90] and [365,365]. Null or blank text appends nothing.
	 *
	 * @throws IllegalArgumentException for a number outside [min, max] or a reversed range
	 */
	public static void parseIntegerRangeCollection(List<IntegerRange> target, String text, int min, int max) {
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		for (String token : text.split(",")) {
			target.add(IntegerRange.parseIntegerRange(token, min, max));
		}
	}

	/**
	 * Puts into target each whitespace-separated key:value pair of text, e.g. "1:0.25 2:0.75".
	 *
	 * @throws IllegalArgumentException for a key outside [minKey, maxKey]
	 */
	public static void parseNumberMap(Map<Integer, Double> target, String text, int minKey, int maxKey) {
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		for (String pairText : text.trim().split("\\s+")) {
			String[] parts = pairText.split(":");
			int key = Integer.parseInt(parts[0].trim());
			if (key < minKey || key > maxKey) {
				throw new IllegalArgumentException("Key " + key + " in \"" + pairText + "\" is outside [" + minKey + ", " + maxKey + "]");
			}
			target.put(key, Double.parseDouble(parts[1].trim()));
		}
	}

	/** The values sorted, with runs of consecutive numbers collapsed: {1,3,4,5,10} gives "1, 3-5, 10". */
	public static String makeCompactString(Collection<Integer> values) {
		List<String> parts = new ArrayList<>();
		Integer runStart = null;
		int runEnd = 0;
		for (int value : new TreeSet<>(values)) {
			if (runStart != null && value == runEnd + 1) {
				runEnd = value;
				continue;
			}
			if (runStart != null) {
				parts.add(IntegerRange.makeRangeText(runStart, runEnd));
			}
			runStart = value;
			runEnd = value;
		}
		if (runStart != null) {
			parts.add(IntegerRange.makeRangeText(runStart, runEnd));
		}
		return String.join(", ", parts);
	}

	/** The items' String.valueOf texts joined by separator. */
	public static String makeString(Collection<?> items, String separator) {
		return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/** The items' String.valueOf texts joined by ", ". */
	public static String makeString(Collection<?> items) {
		return makeString(items, ", ");
	}

	/** The values joined by ", ". */
	public static String makeString(float[] values) {
		List<Float> items = new ArrayList<>(values.length);
		for (float value : values) {
			items.add(value);
		}
		return makeString(items);
	}

	/**
	 * @throws IllegalArgumentException naming {@code String.format(nameFormat, args)} when value is
	 *             NaN or infinite
	 */
	public static void throwOnNanOrInfinity(double value, String nameFormat, Object... args) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException(String.format(nameFormat, args) + "=" + value);
		}
	}

	public static double convertCelsiusToKelvin(double celsius) {
		return celsius + 273.15;
	}

	/** The current local date and time, e.g. "2024-05-01 13:45:10". */
	public static String getTimeStampText() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Parses alternating int keys and float values separated by commas and/or spaces ("1, 1.0, 5, 0.5"), dropping
	 * pairs with a negative key. A lone value is taken as the value at key 0.
	 */
	public static Map<Integer, Float> getPositiveIntFloatMap(String text) {
		Map<Integer, Float> map = new LinkedHashMap<>();
		String[] tokens = text.trim().split("[,\\s]+");
		if (tokens.length == 1) {
			map.put(0, Float.parseFloat(tokens[0].trim()));
			return map;
		}
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			int key = Integer.parseInt(tokens[i].trim());
			if (key >= 0) {
				map.put(key, Float.parseFloat(tokens[i + 1].trim()));
			}
		}
		return map;
	}

	/** The public constructor of c with exactly these parameter types, or null if it has none. */
	public static Constructor<?> getConstructorBySignature(Class<?> c, Class<?>... parameterTypes) {
		try {
			return c.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
