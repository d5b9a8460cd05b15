package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * A CalibratorObservedSource instance stores the  text and comma-separated formatting text describing 
 * a single observed data report text file.  The observed data report text file contains time-series from 
 * an prediction or observation data source.  Each report file is a member of an observed data set, which is 
 * represented by an instance of class ObservedDataSet.  ObservedDataSet instances have a key name
 * that is used in the CalibratorObservedSource, in which the key name specifies which observed data set gets
 * read from the observed data report text file.  CalibrationObservedSource instances do not store the actual
 * report data, but rather serve as metadata for what data should get read during initialization.
 * The metadata comprises 1) an abstract key that notionally associates the observed data source with process 
 * model key names that have associated and 2) the absolute file path name to the prediction or observation 
 * file.
 * <br>
 * The canonical data source file specification is a comma-separated values (csv) text file.  
 * The first row of the csv file must be column labels, followed by data rows.  
 * Each data row contains metadata needed to identify an observed data source:
 * <br>
 * RECORD_ID, ACTIVE, OBSERVED_KEYNAME, FULL_FILE_NAME
 * <br>
 * The Column headers must contain the following labels for the comma-separated fields (first row):
 * <br>
 * RECORD_ID, ACTIVE, OBSERVED_KEYNAME, FULL_FILE_NAME
 * <br>
 * A sample calibration observed source file might contain the following (comma-separated) lines:
 * <br>
 * RECORD_ID, ACTIVE, OBSERVED_KEYNAME, FULL_FILE_NAME
 * <br>
 * OBSERVED_SOURCE, 0, Stream_5, c:\ProjectData\ObsSource01.txt
 * <br>
 * OBSERVED_SOURCE, 1, Rain_1, c:\ProjectData\ObsSource02.txt
 * <br>
 * <br>
 * The following is a table listing of each column has a specific purpose as indicated by the document header text and the 
 * valid value and allowable values column entry. 
 * <br>
 * Its corresponding Java instance fields are shown in parentheses.
 *<br>
 * Therefore the csv column names are the same as the required header 
 * names, however there is case sensitivity and character sequence sensitivity for these required names.
 * <br>
 * <br><table border="1">
 *   <tr>
 *     <th>Column Name</th>
 *     <th>Column Metadata Description</th>
 *     <th>Valid Values</th>
 *     <th>Allowable Values</th>
 *     <th>Condition/Restriction</th>
 *   </tr>
 *   <tr>
 *     <td>RECORD_ID</td>
 *     <td>identifies the type of data an observed source contains: Data/Observation or Prediction</td>
 *     <td>OBSERVED_SOURCE</td>
 *     <td>OBSERVED_SOURCE</td>
 *     <td>strict match to RecordID string id</td>
 *   </tr>
 *   <tr>
 *     <td>ACTIVE</td>
 *     <td>Boolean indication of whether the observed source is active in the model input <br>
 *     (so connection to the process model key name is made with this data mapping)
 *     </td>
 *     <td>0 or 1</td>
 *     <td>0 (observed source IN-active), 1 (observed source IS active)</td>
 *     <td>must be a valid double with a value of 0 or non-0 
 *     (with non-0 interpreted as active or true) </td>
 *   </tr>
 *   <tr>
 *     <td>OBSERVED_KEYNAME (observedKeyText)</td>
 *     <td>name that links the observed data source to process model items</td>
 *     <td>a text string</td>
 *     <td>a text string<br>preferably an easy-to-type no-space string</td>
 *     <td>must be a unique identifier within the observed data source csv file; <br>
 *     must link to a specified process model item name 
 *     which is from a valid VelmaKeyLookupTable</td>
 *   </tr>
 *   <tr>
 *     <td>FULL_FILE_NAME (fullFileName)</td>
 *     <td>absolute file path name to an observed data file</td>
 *     <td>a text string</td>
 *     <td>a text string<br>preferably an easy-to-type no-space string</td>
 *     <td>must be an absolute path name (includes volume, <br>
 *     i.e. an absolute path name starting with <br>
 *     c: or D:\ under Windows operating systems) to the <br> 
 *     observed data file</td>
 *   </tr>
 * </table>
 * Some examples for OBSERVED_KEYNAME entries to a subasin streamflow data set, an sub-basin evaporation data set, 
 * or a  precipitation depth data set:
 * <br><table border="1">
 *   <tr>
 *     <th>Case</th>
 *     <th>Observed Item Key Name</th>
 *     <th>Explanation</th>
 *     <th>Examples</th>
 *   </tr>
 *   <tr>
 *     <td>Hydrologic unit-specific data</td>
 *     <td><hrName>_<itemName></td>
 *     <td>key name of 2 parts:<br>
 *     <hrName> is the hydrologic unit key name<br>
 *     <itemName> is the key name for the hydrologic parameter (such as <br>_streamflow, _evaporation, _rainfall)</td>
 *     <td>sub251_streamflow<br>
 *     	   dvow1_evaporation<br>
 *         hsgb5_rainfall
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>Hydrologic domain item data</td>
 *     <td><itemName></td>
 *     <td>key name is for a single item rather 2-part key name and is specific to type of hydrologic item</td>
 *     <td>precip_depth
 *     </td>
 *   </tr>
 * </table>
 */
public class CalibratorObservedSource implements ICalibratorConfigurationRecord {
	
	/**
	 * A Field contains text that indicates one of the columns in the Calibrator Observed Data Source  
	 * configuration file and the position within that row that houses a given datum.  
	 * <br>
	 * Column Number - Column Name
	 * <br>1 - RECORD_ID
	 * <br>2 - ACTIVE
	 * <br>3 - OBSERVED_KEYNAME
	 * <br>4 - FULL_FILE_NAME
	 *
	 */
	public enum Field {
		/**
		 * These indexes are used by parseCsvRowText, and the header is written in declaration
		 * order, so each index must equal the member's position in the list.
		 */
		RECORD_ID (0),
		ACTIVE (1),
		OBSERVED_KEYNAME (2),
		FULL_FILE_NAME (3);
		
		private int columnIndex;
		
		/**
		 * Instantiate an Field member enumeration with its corresponding column index within a data row 
		 * of a Calibrator Observed Source csv configuration file.
		 * @param columnIndex zero-based integer that identifies which column in a data row contains the 
		 * given field.
		 */
		private Field(int columnIndex){
			this.columnIndex = columnIndex;
		}
		
		/**
		 * Retrieve an integer column index of the column within the Calibrator Observed Source text/csv file.
		 * @return 0-based integer column index of the column within the Calibrator Observed Source text/csv file.
		 */
		public int getColumnIndex(){ return columnIndex; }
	}


	/** Unique enum member that distinguishes a Calibrator Observed Source configuration data row */	
	public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.OBSERVED_SOURCE;	

	protected boolean isActive;
	protected String observedKeyText;
	protected String fullFileName;
	
	
	/**
	 * Non-null defaults let getCsvRowText and the getters work before any row is parsed; an
	 * unparsed instance is inactive.
	 */
	public CalibratorObservedSource(){
		isActive = false;
		observedKeyText = "";
		fullFileName = "";
	}


	/**
	 * Parse an observed source file header-prepended text observed source file configuration string into its 
	 * corresponding member properties.
	 * <br>
	 * The text is split on commas with some attempt to trim leading and trailing white space characters.
	 * <br>
	 * This method finds values for the following member fields (the field's RowReport column label and its 
	 * property are followed by other details):
	 * <br>
	 * <ol>
	 * <li>RecordId constant - not used (found at 0-based index 0)</li>
	 * <li>isActive (found at 0-base index 1) - setting isActive false indicates that the data source should NOT be loaded or used.</li>
	 * <li>observedKeyText (found at 0-base index 2) </li>
	 * <li>fullFileName (found at 0-base index 3)</li>
	 * </ol>
	 * @param csvRowText Header-prepended text string containing the row report data documenting the observed source 
	 * file configuration being parsed.
	 */
	@Override
	public void parseCsvRowText(String csvRowText) {
		
		// Column 0 (RECORD_ID) is never read here, so the row's type is not checked. A row with
		// fewer than four fields throws IndexOutOfBoundsException at the first get beyond its end.
		List<String> csvFields = Utils.getCsvFields(csvRowText);
		
		// ACTIVE is parsed as a double, so "1", "1.0" and "2" all mean active and "0" or "0.0"
		// mean inactive. Non-numeric text throws NumberFormatException. "NaN" counts as active,
		// because NaN != 0 is true.
		double dActive = Double.parseDouble(csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
		isActive = (dActive != 0);
		observedKeyText = csvFields.get(Field.OBSERVED_KEYNAME.getColumnIndex()).trim();
		fullFileName = csvFields.get(Field.FULL_FILE_NAME.getColumnIndex()).trim();
		
	}

	
	/**
	 * Creates and returns a comma separated header row text based on the names of the field enums of 
	 * the instance type Field enum (that is 
	 * <code>CalibratorObservedSource.Field</code>).
	 * @return comma separated list of names from the Field enum.  
	 * <br>
	 * Note that the ordering of the comma-separated data values  
	 * will be the order of the enum members.
	 * @see ICalibratorConfigurationRecord#getCsvHeaderText()
	 */
	@Override
	public String getCsvHeaderText() {
		
		// The header follows enum declaration order, while parsing uses each member's column
		// index; the two agree only while declaration order matches the indexes.
		StringBuilder sb = new StringBuilder();
		boolean firstField = true;
		for (Field aField : Field.values()) {
			
			if (!firstField) {
				sb.append(",");
			}
			
			sb.append(aField);
			
			firstField = false;
		}
		
		return sb.toString(); 
	}

	
	/**
	 * Creates and returns a comma separated row text based on the 
	 * fields of the instance.
	 * <br>
	 * The ordering of the values corresponds to the order of the 
	 * field definitions within the Field enum.
	 * @return String that contains a comma separated list of 
	 * population values.
	 */
	@Override
	public String getCsvRowText() {
		
		// The record id is always the class constant, not the parsed column. ACTIVE is written as
		// 1 or 0, so a parsed "2.5" comes back as "1". Values are written unquoted, so a row
		// reparses into the same four columns only while the key and the file name contain no
		// comma.
		StringBuilder sb = new StringBuilder(RECORD_ID.toString());

		sb.append("," + (isActive ? "1" : "0"));
		sb.append("," + observedKeyText);
		sb.append("," + fullFileName);

		return sb.toString(); 
		
	}
	
	@Override
	public boolean isActive(){
		return isActive;
	}

	
	/**
	 * Returns the member observedKeyText value of the instance.
	 * @return String member observedKeyText value as read from the CalibratorObservedDataSource configuration text file
	 */	
	public String getObservedKeyName(){
		return observedKeyText;
	}
	
	/**
	 * Returns the member fullFileName value as read from the observed data source text file; 
	 * this text field was read from column index 3 from the csv file row containing the data row now being processed by an instance.
	 * @return String member fullFileName value as read from the CalibratorObservedDataSource configuration text file
	 */
	public String getFullFileName(){
		return fullFileName;
	}
		
}
