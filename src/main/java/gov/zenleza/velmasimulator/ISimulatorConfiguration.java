/*
 * Contract for the run configuration, which holds string properties under key texts that
 * getKeyText builds from a root and key, or from a root, group and owner. It loads from and writes
 * to XML, writes CSV, imports property lists, applies overrides from the command line or from a
 * map, and has separate get, set and contains calls for transient properties. Whole groups under
 * the roots named by GroupKey can be added, copied or removed.
 */
package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface ISimulatorConfiguration {

	static final String MODEL_CLASS_KEYTEXT = "modelClass";
	static final String UNIQUE_NAME_KEYTEXT = "uniqueName";
	static final String UNIQUE_ID_KEYTEXT = "uniqueId";
	static final String UNIQUE_SEQUENCE_ID_KEYTEXT = "uniqueSequenceId";
	static final String DEFAULT_DISPLAY_RANGE_ITEM_KEYTEXT = "DisplayRange";

	/**
	 * Root key texts. Each one is paired with a title in GroupKey, which refers to these constants
	 * rather than copies of them, so changing a root here changes the group key as well.
	 */
	static final String CALIBRATION_ROOT_KEYTEXT = "calibration";
	static final String CELL_WRITER_ROOT_KEYTEXT = "cellDataWriter";
	static final String CONTAMINANT_ROOT_KEYTEXT = "contaminant";
	static final String COVER_ROOT_KEYTEXT = "cover";
	static final String DISTURBANCE_MODEL_ROOT_KEYTEXT = "disturbance";
	static final String DISPLAY_ROOT_KEYTEXT = "display";
	static final String MERCURY_MODEL_ROOT_KEYTEXT = "mercury";
	static final String PENUMBRA_MODEL_ROOT_KEYTEXT = "penumbra";
	static final String SOIL_PARAMETERS_ROOT_KEYTEXT = "soil";
	static final String SPATIAL_WRITER_ROOT_KEYTEXT = "spatialDataWriter";
	static final String STARTUPS_ROOT_KEYTEXT = "startups";
	static final String TIDEWATER_MODEL_ROOT_KEYTEXT = "tidewater";
	static final String WEATHER_MODEL_ROOT_KEYTEXT = "weather";

	void loadConfigurationFromXml(String fileName);
	void writeConfigurationToXml(String fileName);
	void writeConfigurationToCsv(String fileName);

	List<String> importProperties(List<String> propElements, ISimulatorConfiguration config);
	void resetToDefaultConfiguration();

	// Accessor Methods:
	String getKeyText(String rootText, String keyText);
	String getKeyText(String rootText, String groupText, String ownerText);
	Properties getProperties(String keyText);
	List<String> getSubKeys(String keyText);
	boolean renameSubKey(String parentKeyText, String oldSubKeyText, String newSubKeyText);
	String getProperty(String keyText);
	void setProperty(String keyText, String value);
	String getPropertyDescriptionHtml(String keyText);

	// Group Management Methods:
	void addGroupData(GroupKey groupKey, String groupToCreate, String... propertyValues);
	void copyGroupData(GroupKey groupKey, String groupToCopy, String groupToCreate, String... newPropValues);
	void removeGroupData(GroupKey groupKey, String groupToRemove);

	List<String> removeUnusedProperties();

	// Location for data/configuration for updating:
	File initializeInputDataLocation();

	// Override handling:
	void applyOverrides(String[] clOverrides);
	List<String> applyOverrides(Map<String,String> overridesMap);

	// Helper to get all configuration keys as a list
	List<String> getAllKeys();

	void setTransientProperty(String key, String value);
	boolean containsTransientProperty(String key);
	String getTransientProperty(String key);



	/**
	 * Each group pairs one of the root key texts with a title text; both are fixed when the
	 * constant is created.
	 */
	public static enum GroupKey {

		CALIBRATION              (CALIBRATION_ROOT_KEYTEXT,         "Calibration"),
		CELL_WRITER              (CELL_WRITER_ROOT_KEYTEXT,         "Cell Data Writer"),
		COVER                    (COVER_ROOT_KEYTEXT,               "Cover Species"),
		CONTAMINANT              (CONTAMINANT_ROOT_KEYTEXT,         "Contaminant"),
		DISPLAY                  (DISPLAY_ROOT_KEYTEXT,             "GUI Display Parameters"),
		DISTURBANCE_MODEL        (DISTURBANCE_MODEL_ROOT_KEYTEXT,   "Disturbance"),
		MERCURY_MODEL            (MERCURY_MODEL_ROOT_KEYTEXT,       "Mercury"),
		PENUMBRA_MODEL           (PENUMBRA_MODEL_ROOT_KEYTEXT,      "Penumbra"),
		SOIL_PARAMETERS          (SOIL_PARAMETERS_ROOT_KEYTEXT,     "Soil Parameters"),
		SPATIAL_WRITER           (SPATIAL_WRITER_ROOT_KEYTEXT,      "Spatial Data Writer"),
		STARTUPS                 (STARTUPS_ROOT_KEYTEXT,            "StartUps"),
		TIDEWATER_MODEL          (TIDEWATER_MODEL_ROOT_KEYTEXT,     "Tidewater"),
		WEATHER_MODEL            (WEATHER_MODEL_ROOT_KEYTEXT,       "Weather");

		private final String keyText;
		private final String titleText;

		GroupKey(String key, String title) {
			this.keyText = key;
			this.titleText = title;
		}

		public String getKeyText() {
			return this.keyText;
		}

		public String getTitleText() {
			return titleText;
		}

		/**
		 * Matches on key text first, so "soil" gives SOIL_PARAMETERS. If nothing matches, it falls
		 * back to the enum constant name, so "SOIL_PARAMETERS" also works. Any other string makes
		 * valueOf throw IllegalArgumentException, and a null key throws NullPointerException at
		 * key.equals.
		 */
		public static GroupKey getValue(String key) {
			for (GroupKey gk : GroupKey.values()) {
				if (key.equals(gk.getKeyText())) return gk;
			}
			return GroupKey.valueOf(key);
		}

	}

}
