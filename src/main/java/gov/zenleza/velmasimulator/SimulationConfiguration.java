package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The simulation configuration: text values under full keys "/group/item/property", where the
 * group is a GroupKey text, the item a sub-key of the group (a model, a soil, a legacy properties
 * file name) and the property the name of the @Calibration member that reads the value. On disk it
 * is java.util.Properties XML with one entry per full key.
 */
public class SimulationConfiguration implements ISimulatorConfiguration {

	private static final String KEY_SEPARATOR = "/";
	private static final String CALIBRATION_INPUTS_ITEM_KEYTEXT = "VelmaInputs.properties";
	private static final String STARTUPS_ITEM_KEYTEXT = "VelmaStartups.properties";

	/** Property names that addGroupData gives its 1, 2 or 3 values, by count. */
	private static final String[][] GROUP_DATA_PROPERTY_NAMES = {
		{},
		{ UNIQUE_ID_KEYTEXT },
		{ UNIQUE_ID_KEYTEXT, MODEL_CLASS_KEYTEXT },
		{ UNIQUE_NAME_KEYTEXT, UNIQUE_ID_KEYTEXT, MODEL_CLASS_KEYTEXT },
	};

	/** Property names kept by removeUnusedProperties whatever the model class declares. */
	private static final Set<String> RESERVED_PROPERTY_NAMES = Set.of(MODEL_CLASS_KEYTEXT, UNIQUE_NAME_KEYTEXT,
			UNIQUE_ID_KEYTEXT, UNIQUE_SEQUENCE_ID_KEYTEXT);

	private final Map<String, String> properties = new LinkedHashMap<>();
	/** Values for the run only; never written. */
	private final Map<String, String> transientProperties = new HashMap<>();

	/** An empty configuration. */
	public SimulationConfiguration() {
	}

	/** An independent copy. */
	public SimulationConfiguration(SimulationConfiguration source) {
		properties.putAll(source.properties);
		transientProperties.putAll(source.transientProperties);
	}

	/** The full key "/group/item/property". */
	public static String makeKeyText(String groupText, String itemText, String propertyText) {
		return KEY_SEPARATOR + groupText + KEY_SEPARATOR + itemText + KEY_SEPARATOR + propertyText;
	}

	/**
	 * Replaces this configuration with the one in the file.
	 *
	 * @throws UncheckedIOException naming the file when it can't be read
	 */
	@Override
	public void loadConfigurationFromXml(String fileName) {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			loaded.loadFromXML(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read configuration file \"" + fileName + "\": " + e.getMessage(), e);
		}
		properties.clear();
		for (String keyText : new TreeSet<>(loaded.stringPropertyNames())) {
			properties.put(keyText, loaded.getProperty(keyText));
		}
	}

	/**
	 * Writes the configuration, keys sorted.
	 *
	 * @throws UncheckedIOException naming the file when it can't be written
	 */
	@Override
	public void writeConfigurationToXml(String fileName) {
		Properties sorted = new Properties() {
			private static final long serialVersionUID = 1L;

			// storeToXML writes the entries in the order this gives
			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				Set<Map.Entry<Object, Object>> entries = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
				entries.addAll(super.entrySet());
				return entries;
			}
		};
		sorted.putAll(properties);
		try (OutputStream out = new FileOutputStream(fileName)) {
			sorted.storeToXML(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write configuration file \"" + fileName + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Writes "key,value" lines, the form a key-value overrides file is read in.
	 *
	 * @throws UncheckedIOException naming the file when it can't be written
	 */
	@Override
	public void writeConfigurationToCsv(String fileName) {
		try (PrintWriter out = new PrintWriter(fileName)) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				out.println(entry.getKey() + "," + entry.getValue());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write configuration file \"" + fileName + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the listed full keys from config into this configuration.
	 *
	 * @return the keys config has no value for
	 */
	@Override
	public List<String> importProperties(List<String> propElements, ISimulatorConfiguration config) {
		List<String> missing = new ArrayList<>();
		for (String keyText : propElements) {
			String value = config.getProperty(keyText);
			if (value == null) {
				missing.add(keyText);
			} else {
				setProperty(keyText, value);
			}
		}
		return missing;
	}

	/**
	 * Replaces this configuration with the defaults: the calibration inputs that derived soil
	 * parameters need, and no soil or weather items.
	 */
	@Override
	public void resetToDefaultConfiguration() {
		properties.clear();
		String calibrationText = GroupKey.CALIBRATION.getKeyText();
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "stty"), "3");
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "sdmm"), "2.0");
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "ks"), "600");
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "f_ksv"), "0.0013");
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "f_ksl"), "0.00155");
		setProperty(makeKeyText(calibrationText, CALIBRATION_INPUTS_ITEM_KEYTEXT, "initializeSoilDepth"),
				"0.15, 0.375, 0.375, 0.10");
	}

	/** The item key "/group/item". */
	@Override
	public String getKeyText(String rootText, String keyText) {
		return KEY_SEPARATOR + rootText + KEY_SEPARATOR + keyText;
	}

	/** The full key "/group/item/property". */
	@Override
	public String getKeyText(String rootText, String groupText, String ownerText) {
		return makeKeyText(rootText, groupText, ownerText);
	}

	/**
	 * A new Properties of the item's values under their property names, or null when the item has
	 * none.
	 */
	@Override
	public Properties getProperties(String keyText) {
		String prefix = keyText + KEY_SEPARATOR;
		Properties itemProperties = null;
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				if (itemProperties == null) {
					itemProperties = new Properties();
				}
				itemProperties.setProperty(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return itemProperties;
	}

	/** The item names of a group (given by its bare text, as "weather"), in order; never null. */
	@Override
	public List<String> getSubKeys(String keyText) {
		String prefix = KEY_SEPARATOR + keyText + KEY_SEPARATOR;
		Set<String> subKeys = new LinkedHashSet<>();
		for (String fullKey : properties.keySet()) {
			if (fullKey.startsWith(prefix)) {
				String rest = fullKey.substring(prefix.length());
				subKeys.add(rest.substring(0, rest.indexOf(KEY_SEPARATOR)));
			}
		}
		return new ArrayList<>(subKeys);
	}

	/**
	 * Moves every property of an item of a group (given by its bare text) to a new item name.
	 *
	 * @return false when the old item has no properties
	 */
	@Override
	public boolean renameSubKey(String parentKeyText, String oldSubKeyText, String newSubKeyText) {
		String oldPrefix = getKeyText(parentKeyText, oldSubKeyText) + KEY_SEPARATOR;
		String newPrefix = getKeyText(parentKeyText, newSubKeyText) + KEY_SEPARATOR;
		boolean isRenamed = false;
		for (String fullKey : new ArrayList<>(properties.keySet())) {
			if (fullKey.startsWith(oldPrefix)) {
				properties.put(newPrefix + fullKey.substring(oldPrefix.length()), properties.remove(fullKey));
				isRenamed = true;
			}
		}
		return isRenamed;
	}

	/** The value under the full key, or null. */
	@Override
	public String getProperty(String keyText) {
		return properties.get(keyText);
	}

	/** Sets the value under the full key; a null value removes the key. */
	@Override
	public void setProperty(String keyText, String value) {
		if (value == null) {
			properties.remove(keyText);
		} else {
			properties.put(keyText, value);
		}
	}

	/**
	 * HTML with the key, its value and the @Description of the @Calibration member of that name
	 * in the item's modelClass (or its superclasses), when there is one.
	 */
	@Override
	public String getPropertyDescriptionHtml(String keyText) {
		StringBuilder sb = new StringBuilder("<html><b>").append(keyText).append("</b> = ")
				.append(getProperty(keyText));
		int iSeparator = keyText.lastIndexOf(KEY_SEPARATOR);
		AccessibleObject member = getCalibrationMembers(getModelClass(keyText.substring(0, iSeparator)))
				.get(keyText.substring(iSeparator + 1));
		if (member != null && member.isAnnotationPresent(Description.class)) {
			for (String line : member.getAnnotation(Description.class).value()) {
				sb.append("<br>").append(line);
			}
		}
		return sb.append("</html>").toString();
	}

	/**
	 * Creates the item and gives its first properties: 1 value is the uniqueId; 2 values are the
	 * uniqueId and modelClass; 3 values are the uniqueName, uniqueId and modelClass.
	 */
	@Override
	public void addGroupData(GroupKey groupKey, String groupToCreate, String... propertyValues) {
		String[] names = GROUP_DATA_PROPERTY_NAMES[propertyValues.length];
		for (int i = 0; i < names.length; i++) {
			setProperty(makeKeyText(groupKey.getKeyText(), groupToCreate, names[i]), propertyValues[i]);
		}
	}

	/** Copies an item's properties to a new item, then gives it newPropValues as addGroupData does. */
	@Override
	public void copyGroupData(GroupKey groupKey, String groupToCopy, String groupToCreate, String... newPropValues) {
		Properties source = getProperties(getKeyText(groupKey.getKeyText(), groupToCopy));
		if (source != null) {
			for (String name : source.stringPropertyNames()) {
				setProperty(makeKeyText(groupKey.getKeyText(), groupToCreate, name), source.getProperty(name));
			}
		}
		addGroupData(groupKey, groupToCreate, newPropValues);
	}

	@Override
	public void removeGroupData(GroupKey groupKey, String groupToRemove) {
		String prefix = getKeyText(groupKey.getKeyText(), groupToRemove) + KEY_SEPARATOR;
		properties.keySet().removeIf(fullKey -> fullKey.startsWith(prefix));
	}

	/**
	 * Removes the properties of items whose modelClass declares @Calibration members (in it or its
	 * superclasses) that name none of those members; the modelClass, uniqueName, uniqueId and
	 * uniqueSequenceId properties are kept. Items with no such class are left as they are.
	 *
	 * @return the removed keys
	 */
	@Override
	public List<String> removeUnusedProperties() {
		List<String> removed = new ArrayList<>();
		for (String fullKey : new ArrayList<>(properties.keySet())) {
			int iSeparator = fullKey.lastIndexOf(KEY_SEPARATOR);
			String propertyName = fullKey.substring(iSeparator + 1);
			Map<String, AccessibleObject> members = getCalibrationMembers(getModelClass(fullKey.substring(0, iSeparator)));
			if (!members.isEmpty() && !members.containsKey(propertyName) && !RESERVED_PROPERTY_NAMES.contains(propertyName)) {
				properties.remove(fullKey);
				removed.add(fullKey);
			}
		}
		return removed;
	}

	/** The input data directory: inputDataLocationRootName / inputDataLocationDirName of the startups. */
	@Override
	public File initializeInputDataLocation() {
		String startupsText = GroupKey.STARTUPS.getKeyText();
		return new File(getProperty(makeKeyText(startupsText, STARTUPS_ITEM_KEYTEXT, "inputDataLocationRootName")),
				getProperty(makeKeyText(startupsText, STARTUPS_ITEM_KEYTEXT, "inputDataLocationDirName")));
	}

	/** Sets each alternate key, value of the array, adding keys the configuration lacks. */
	@Override
	public void applyOverrides(String[] clOverrides) {
		Map<String, String> overrides = new LinkedHashMap<>();
		for (int i = 0; i < clOverrides.length; i += 2) {
			overrides.put(clOverrides[i], clOverrides[i + 1]);
		}
		applyOverrides(overrides, true);
	}

	/**
	 * Sets the values of keys the configuration already has.
	 *
	 * @return the keys skipped because the configuration lacks them
	 */
	@Override
	public List<String> applyOverrides(Map<String, String> overridesMap) {
		return applyOverrides(overridesMap, false);
	}

	/**
	 * Sets the full keys to the values.
	 *
	 * @param isCreatingKeys true to add keys the configuration lacks; false to skip them
	 * @return the keys skipped because the configuration lacks them
	 */
	public List<String> applyOverrides(Map<String, String> overridesMap, boolean isCreatingKeys) {
		List<String> skipped = new ArrayList<>();
		for (Map.Entry<String, String> entry : overridesMap.entrySet()) {
			if (isCreatingKeys || properties.containsKey(entry.getKey())) {
				setProperty(entry.getKey(), entry.getValue());
			} else {
				skipped.add(entry.getKey());
			}
		}
		return skipped;
	}

	@Override
	public List<String> getAllKeys() {
		return new ArrayList<>(properties.keySet());
	}

	/** Prints every full key, one a line. */
	public void printAllKeys() {
		for (String keyText : properties.keySet()) {
			System.out.println(keyText);
		}
	}

	/** Prints every "key,value", one a line. */
	public void printAllKvPairs() {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			System.out.println(entry.getKey() + "," + entry.getValue());
		}
	}

	@Override
	public void setTransientProperty(String key, String value) {
		transientProperties.put(key, value);
	}

	@Override
	public boolean containsTransientProperty(String key) {
		return transientProperties.containsKey(key);
	}

	@Override
	public String getTransientProperty(String key) {
		return transientProperties.get(key);
	}

	/**
	 * The class named by the item's modelClass (a simple name is taken from this package), or null
	 * when the item names none or the class can't be found.
	 */
	private Class<?> getModelClass(String itemKeyText) {
		String modelClassText = getProperty(itemKeyText + KEY_SEPARATOR + MODEL_CLASS_KEYTEXT);
		if (modelClassText == null) {
			return null;
		}
		String className = modelClassText.contains(".") ? modelClassText.trim()
				: getClass().getPackage().getName() + "." + modelClassText.trim();
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The @Calibration fields and methods of the class and its superclasses, by name; empty for null. */
	private static Map<String, AccessibleObject> getCalibrationMembers(Class<?> modelClass) {
		Map<String, AccessibleObject> members = new HashMap<>();
		for (Class<?> c = modelClass; c != null; c = c.getSuperclass()) {
			List<AccessibleObject> declared = new ArrayList<>(List.of(c.getDeclaredFields()));
			declared.addAll(List.of(c.getDeclaredMethods()));
			for (AccessibleObject member : declared) {
				if (member.isAnnotationPresent(Calibration.class)) {
					members.putIfAbsent(((Member) member).getName(), member);
				}
			}
		}
		return members;
	}
}
