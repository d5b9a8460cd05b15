package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CalibratorVelmaExclusive instance stores the texts describing a single VELMA exclusive
 * configuration record, as read from one comma-separated row of the calibrator configuration.
 * <br>
 * Each data row contains the following columns:
 * <br>
 * RECORD_ID, ACTIVE, OBSERVED_KEYNAME, VELMA_KEYNAME, DEFAULT_VALUE, VELMA_FORMAT
 * <br>
 * The ACTIVE column must be a valid double, with non-0 interpreted as active.
 * The DEFAULT_VALUE column may hold one or more items separated by commas or white space.
 * The VELMA_FORMAT column is interpreted from its first character (B, I, S; anything else is REAL).
 */
public class CalibratorVelmaExclusive implements ICalibratorConfigurationRecord {

	/** Enum identifying the columns of a Calibrator Velma Exclusive configuration data row. */
	public enum Field {
		RECORD_ID (0),
		ACTIVE (1),
		OBSERVED_KEYNAME (2),
		VELMA_KEYNAME (3),
		DEFAULT_VALUE (4),
		VELMA_FORMAT (5);
	
		private int columnIndex;
		
		/**
		 * Instantiate an Field member enumeration with its corresponding column index within a data row 
		 * of a Calibrator Velma Exclusive csv configuration file.
		 * @param columnIndex zero-based integer that identifies which column in a data row contains the 
		 * given field.
		 */
		private Field(int columnIndex){
			this.columnIndex = columnIndex;
		}
		
		/**
		 * Retrieve an integer column index of the column within the Calibrator Velma Exclusive text/csv file.
		 * @return 0-based integer column index of the column within the Calibrator Velma Exclusive text/csv file.
		 */
		public int getColumnIndex(){ return columnIndex; }
	}

	/**
	 * Data types used when formatting values for the VELMA process model.
	 */
	public enum VelmaFormat {
		BOOLEAN,
		INTEGER,
		REAL,
		STRING;
	}
	

	/** Unique enum member that distinguishes a Calibrator Velma Exclusive configuration data row */	
	public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_EXCLUSIVE;	
	
	/**
	 * Default separator used between items in the member defaultItemTexts collection 
	 * when creating comma-separated text for a text row.  Value is a comma followed 
	 * by a space.
	 */
	public static final String DEFAULT_ITEM_SEP_TEXT = ", ";

	protected boolean isActive;
	protected String observedKeyText;
	protected String velmaKeyText;	
	protected VelmaFormat vFormat;
	protected List<String> defaultItemTexts;
	protected String defaultItemsSeparator;
	
	
	/**
	 * Non-null defaults: inactive, REAL format, no default items and the comma-and-space
	 * separator, so getDefaultValue returns "" before any parse.
	 */
	public CalibratorVelmaExclusive(){
		isActive = false;
		observedKeyText = "";
		velmaKeyText = "";
		vFormat = VelmaFormat.REAL;
		defaultItemTexts  = new ArrayList<>(); 
		defaultItemsSeparator = CalibratorVelmaExclusive.DEFAULT_ITEM_SEP_TEXT;
	}


	/**
	 * Parse a string containing the Velma format text into its 
	 * VelmaFormat enum member.
	 * <br>
	 * In particular the VelmaFormat is parsed from the first character of the
	 * text, whereby the text is expected to start with any of the characters
	 * <code>"B|I|R|S</code> for the enum members BOOLEAN, INTEGER, REAL, STRING, 
	 *  respectively.
	 * <br>
	 * The default is REAL.
	 * @param vFormatText String containing Velma format text.
	 * @return VelmaFormat member representing the text.
	 */	
	protected static VelmaFormat parseVelmaFormat(String vFormatText) {
		
		// REAL is used for null, empty, "R..." and any unrecognised text. Only the first character
		// matters and case is ignored, so "i", "Int" and "integer" all give INTEGER.
		VelmaFormat vFormat = VelmaFormat.REAL;
		if (!Utils.isNullOrEmpty(vFormatText)) {
			String vftAllCaps = vFormatText.trim().toUpperCase();
			if (vftAllCaps.startsWith("B")) {
				vFormat = VelmaFormat.BOOLEAN;				
			}
			else if (vftAllCaps.startsWith("I")) {
				vFormat = VelmaFormat.INTEGER;				
			}
			else if (vftAllCaps.startsWith("S")) {
				vFormat = VelmaFormat.STRING;				
			}
		}
		
		return vFormat;
	}


	/**
	 * Split the default value text into its items.  Commas are treated as white space, 
	 * and the text is split on runs of white space.
	 * @param defaultItemText String containing the default value text.
	 * @return List of the item texts; empty if the text is null or empty.
	 */	
	protected static List<String> parseDefaultItemText(String defaultItemText) {
		
		List<String> defaultItems = new ArrayList<>();
		if (!Utils.isNullOrEmpty(defaultItemText)) {
			// Commas become blanks before trimming, so "1,2" and "1, 2" both give [1, 2]. Trimming
			// keeps split from producing a leading empty item. A field of only commas, such as
			// ",", trims to "" and splits into one empty item, not an empty list.
			String[] itemTexts = defaultItemText.replace(',', ' ')
												.trim()
												.split("\\s+");
			defaultItems.addAll(Arrays.asList(itemTexts));
		}
		
		return defaultItems;
	}
	
	
	/**
	 * Parse a CalibratorVelmaExclusive comma-separated data (csv) row text into its 
	 * member's fields.  The row text is parseable into a List (using the 
	 * Utils.getCsvFields static method), which contains the row's fields in
	 * ordinal order (index 0, 1, 2, etc.)  The fields that are parsed and 
	 * assigned values include:
	 * <br> ACTIVE - sets member 'isActive' as boolean with true if the field value is non-zero.
	 * <br> OBSERVED_KEYNAME - sets the member 'observedKeyText' to the field text with any leading or trailing blanks removed
	 * <br> VELMA_KEYNAME - sets the member 'velmaKeyText' to the field text with any leading or trailing blanks removed
	 * <br> VELMA_FORMAT - sets the member 'vFormat' parsed from the trimmed field text
	 * <br> DEFAULT_VALUE - sets the member 'defaultItemTexts' to the items of the trimmed field text 
	 *                      (lower-cased for BOOLEAN format); the member 'defaultItemsSeparator' becomes
	 *                      a comma and space if the text contains a comma, otherwise a single space.
	 * @param csvRowText String containing the comma-separated values to be parsed into the 
	 * CalibratorVelmaExclusive instance's fields.
	 */
	@Override
	public void parseCsvRowText(String csvRowText) {

		List<String> csvFields = Utils.getCsvFields(csvRowText);
		
		// ACTIVE is parsed as a double: non-numeric text throws NumberFormatException and any
		// non-zero value, including NaN, means active. Fewer than six fields throws
		// IndexOutOfBoundsException.
		double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
		isActive = (dActive != 0);
		observedKeyText = csvFields.get(Field.OBSERVED_KEYNAME.getColumnIndex()).trim();
		velmaKeyText = csvFields.get(Field.VELMA_KEYNAME.getColumnIndex()).trim();
		String vFormatText = csvFields.get(Field.VELMA_FORMAT.getColumnIndex()).trim();
		vFormat = parseVelmaFormat(vFormatText);
		
		String defaultItemText = csvFields.get(Field.DEFAULT_VALUE.getColumnIndex()).trim();
		// remove any capitalization which might be causing problems for boolean parsing
		if (vFormat == VelmaFormat.BOOLEAN) {
			defaultItemText = defaultItemText.toLowerCase();
		}
		// The separator is chosen from the trimmed text before splitting, so getDefaultValue
		// reproduces the input style: "1, 2, 3" gives ", " and "1 2 3" gives " ". Mixed input such
		// as "1,2 3" is written back as "1, 2, 3".
		defaultItemsSeparator = (defaultItemText.indexOf(',') >= 0) ? CalibratorVelmaExclusive.DEFAULT_ITEM_SEP_TEXT : " ";
		defaultItemTexts = parseDefaultItemText(defaultItemText);
		
	}
	

	/**
	 * Creates and returns a comma separated header row text based on the names of the field enums of 
	 * the instance type Field enum (that is <code>CalibratorVelmaExclusive.Field</code>), followed by the 
	 * ITEM_TO_VARY, MIN_VALUE and MAX_VALUE names of <code>CalibratorVelmaParameter.VaryingField</code>.
	 * @return comma separated list of column names.
	 */	
	@Override
	public String getCsvHeaderText() {
		
		StringBuilder sb = new StringBuilder(Field.RECORD_ID.toString());
		sb.append("," + Field.ACTIVE);
		sb.append("," + Field.OBSERVED_KEYNAME);
		sb.append("," + Field.VELMA_KEYNAME);
		sb.append("," + Field.DEFAULT_VALUE);
		sb.append("," + Field.VELMA_FORMAT);
		sb.append("," + CalibratorVelmaParameter.VaryingField.ITEM_TO_VARY);
		sb.append("," + CalibratorVelmaParameter.VaryingField.MIN_VALUE);
		sb.append("," + CalibratorVelmaParameter.VaryingField.MAX_VALUE);
		
		return sb.toString(); 

	}


	@Override
	public String getCsvRowText() {
		
		StringBuilder sb = new StringBuilder(RECORD_ID.toString());

		sb.append("," + (isActive ? "1" : "0"));
		sb.append("," + observedKeyText);
		sb.append("," + velmaKeyText);
		// The default value is quoted because it may hold ", " separators, which would otherwise
		// split into extra columns.
		sb.append(",\"" + getDefaultValue() + "\"");
		sb.append("," + vFormat);

		return sb.toString(); 

	}
	

	@Override
	public boolean isActive(){
		return isActive;
	}


	/**
	 * Returns the member Observed Key Name value as read from the configuration text file
	 * @return String member observedKeyText value as read from the configuration text file.
	 */	
	public String getObservedKeyName(){
		return observedKeyText;
	}
	
	
	/**
	 * Returns the member Velma Key Name value as read from the configuration text file
	 * @return String member velmaKeyText value as read from the configuration text file.
	 */	
	public String getVelmaKeyName(){
		return velmaKeyText;
	}

	
	/**
	 * Returns the number of items in the default value.
	 * @return int number of elements in the default value.
	 */
	public int getDefaultValueItemCount() {
		return defaultItemTexts.size();
	}


	/**
	 * Returns a copy of the collection of the items that form the default value.
	 * @return List of default value items
	 */
	public List<String> getDefaultValueItemTexts() {
		// A copy is returned, so changes made by callers do not reach the stored items.
		return new ArrayList<String>(defaultItemTexts);
	}

	
	/**
	 * Returns the default value items joined by the separator found when the row was parsed.
	 * @return String containing a single item or a list of items separated by the member separator.
	 */
	public String getDefaultValue(){
		
		StringBuilder sb = new StringBuilder();
		boolean firstItem = true;
		for (String itemText : defaultItemTexts) {
			
			if (!firstItem) {
				sb.append(defaultItemsSeparator);
			}
			sb.append(itemText);
			firstItem = false;
		}
		
		return sb.toString();
		
	}
	
	
	/**
	 * Returns the Velma format enumeration member of this instance.
	 * @return VelmaFormat member parsed from the VELMA_FORMAT column
	 */
	public VelmaFormat getVelmaFormat() {
		return vFormat;
	}


	/**
	 * Returns a formatted text for the given value according to this instance's format.
	 * @param value double to be formatted: as a boolean (true if non-zero) for BOOLEAN, truncated to an 
	 * integer for INTEGER, otherwise as a double.
	 * @return String containing the formatted value
	 */
	public String getFormattedText(double value){
		// BOOLEAN gives "true" or "false". INTEGER truncates toward zero, so 2.7 gives "2" and
		// -2.7 gives "-2"; NaN gives "0" and values beyond the int range clamp to
		// Integer.MAX_VALUE or MIN_VALUE. REAL uses Double.toString, so 0.0001 gives "1.0E-4".
		if (vFormat == VelmaFormat.BOOLEAN) {
			return String.format("%1$s", value != 0.);
		}
		else if (vFormat == VelmaFormat.INTEGER) {
			return String.format("%1$s", (int)value);
		}
		else {
			return String.format("%1$s", value);
		}
	}
	
	
}
