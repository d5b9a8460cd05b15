/*
 * Loads a calibration setup from CSV rows into typed record objects grouped by record type, and
 * writes it back out as CSV text. The first field of each row names a RecordId. The constructor
 * maps each RecordId to the record class that parses that kind of row, and loading instantiates
 * that class and passes it the row. Each load clears earlier records first, so a reload replaces
 * the configuration rather than merging with it. Readers get copies of the per-type lists,
 * optionally filtered to active records.
 */
package gov.zenleza.velmamoeaapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalibratorConfiguration
{
	public static enum RecordId
	{
		OBSERVED_SOURCE,
		OBJECTIVE_FUNCTION,
		OBJECTIVE_GROUP,
		VELMA_SOURCE,
		VELMA_PARAMETER, 
		VELMA_PARAMETER_FOLLOW, 
		VELMA_PARAMETER_GAUSS, 
		VELMA_EXCLUSIVE,
		VELMA_RESULT,
		MOEA_OUTPUT_LOCATION;
	}
	
	/**
	 * Maps each record type id to the class instantiated for its rows; every constructor call
	 * rebuilds it.
	 */
	protected static Map<RecordId, Class<? extends ICalibratorConfigurationRecord>> recordLookup;
	protected static final String COMMA_REPLACEMENT_TEXT = "#!#";
	
	/**
	 * Records loaded so far, grouped by type in file order; a type with no rows has no entry.
	 */
	protected Map<RecordId, List<ICalibratorConfigurationRecord>> calibratorRecords;
	
	public CalibratorConfiguration()
	{
		recordLookup = new HashMap<>();
		recordLookup.put(RecordId.OBSERVED_SOURCE, CalibratorObservedSource.class);
		recordLookup.put(RecordId.OBJECTIVE_FUNCTION, CalibratorObjectiveFunction.class);
		recordLookup.put(RecordId.OBJECTIVE_GROUP, CalibratorObjectiveGroup.class);
		recordLookup.put(RecordId.VELMA_SOURCE, CalibratorVelmaSource.class);
		recordLookup.put(RecordId.VELMA_PARAMETER, CalibratorVelmaParameter.class);
		recordLookup.put(RecordId.VELMA_PARAMETER_FOLLOW, CalibratorVelmaParameterFollow.class);
		recordLookup.put(RecordId.VELMA_PARAMETER_GAUSS, CalibratorVelmaParameterGauss.class);
		recordLookup.put(RecordId.VELMA_EXCLUSIVE, CalibratorVelmaExclusive.class);
		recordLookup.put(RecordId.VELMA_RESULT, CalibratorVelmaResult.class);
		recordLookup.put(RecordId.MOEA_OUTPUT_LOCATION, CalibratorMoeaOutputLocation.class);
		calibratorRecords = new HashMap<>();
	}
	
	public void loadFromCsvFile(String fullFileName) throws IOException, CalibratorConfigurationLoadFailedException
	{
		loadFromCsvFile(fullFileName, false);
	}
	
	/**
	 * Opens the named file and closes the reader in the finally block, even when loading throws.
	 */
	public void loadFromCsvFile(String fullFileName, boolean isVerbose) throws IOException, CalibratorConfigurationLoadFailedException
	{
		File fullFile = new File(fullFileName);
		BufferedReader rdr = null;
		try
		{
			rdr = new BufferedReader(new FileReader(fullFile));
			loadFromCsvFile(rdr, isVerbose);
		}
		finally
		{
			if( rdr != null ){
				rdr.close();
			}
		}
	}
	
	protected void loadFromCsvFile(BufferedReader rdr) throws IOException, CalibratorConfigurationLoadFailedException
	{
		loadFromCsvFile(rdr, false);
	}
	
	protected void loadFromCsvFile(BufferedReader rdr, boolean isVerbose) throws IOException, CalibratorConfigurationLoadFailedException
	{
		calibratorRecords.clear();
		// Zero-based row counter used only in messages, so the first line of the file is reported
		// as Line #0.
		int iRow = 0;
		String rowText;
		while( (rowText = rdr.readLine()) != null ) {
			try {
				String rowTrimmed = rowText.trim();
				// The record type id is the text before the first comma
				int iPos = rowTrimmed.indexOf(',');
				// A row with no comma, or one that starts with a comma, is ignored without a
				// message; for example, "VELMA_SOURCE,x" gives iPos 12 and the id "VELMA_SOURCE".
				if( iPos > 0 ) {
					String idText = rowTrimmed.substring(0, iPos).trim();
					// An id not found in RecordId makes valueOf throw, and the outer catch then
					// treats the row as an unrecognized line.
					RecordId rId = Enum.valueOf(RecordId.class, idText);
					Class<? extends ICalibratorConfigurationRecord> recordClass = recordLookup.get(rId);
					ICalibratorConfigurationRecord record = recordClass.newInstance();
					try {
						// The record receives the whole trimmed row, including the id field.
						record.parseCsvRowText(rowTrimmed);
					}
					catch( Exception ex ) {
						String msg = new StringBuilder("Cannot Parse ")
							.append(rId).append(" at Line #").append(iRow)
							.append(" : \"").append(rowText).append("\"").toString();
						throw new CalibratorConfigurationLoadFailedException(msg);
					}
					if( !calibratorRecords.containsKey(rId)) {
						calibratorRecords.put(rId, new ArrayList<>());
					}
					calibratorRecords.get(rId).add(record);
				}
			}
			catch( CalibratorConfigurationLoadFailedException ex ) {
				// Rethrown so that a parse failure stops the load instead of falling into the
				// catch below that skips the line.
				throw ex;
			}
			catch( Exception ex ) {
				// Lines without a known record type id are skipped
				if (isVerbose) {
					System.out.println(new StringBuilder("Skipping Unrecognized Line #").append(iRow)
							.append(" : \"").append(rowText).append("\"").toString());
				}
			}
			iRow++;
		}
	}
	
	/**
	 * Returns a new list, so callers can change it without altering the loaded records; a type
	 * with no records gives an empty list.
	 */
	public List<ICalibratorConfigurationRecord> getRecords(RecordId rId)
	{
		List<ICalibratorConfigurationRecord> records = new ArrayList<>();
		if( calibratorRecords.containsKey(rId)){
			records.addAll(calibratorRecords.get(rId));
		}
		return records;
	}
	
	public List<ICalibratorConfigurationRecord> getActiveRecords(RecordId rId)
	{
		List<ICalibratorConfigurationRecord> records = new ArrayList<>();
		for( ICalibratorConfigurationRecord icr : getRecords(rId)) {
			if( icr.isActive()) {
				records.add(icr);
			}
		}
		return records;
	}
	
	public Class<? extends ICalibratorConfigurationRecord> getRecordClass(RecordId rId)
	{
		return recordLookup.containsKey(rId) 
				? recordLookup.get(rId) 
			    : null;
	}
	
	public List<String> getConfigurationAsCsvRows()
	{
		List<String> csvRowTexts = new ArrayList<>();
		boolean firstRecordType = true;
		// Types are written in the HashMap's iteration order, not in the enum's declaration order.
		for( RecordId rId : recordLookup.keySet()) {
			try {
				// Blank rows separate the record types
				if( !firstRecordType ) {
					csvRowTexts.add(" ");
					csvRowTexts.add(" ");
				}
				List<ICalibratorConfigurationRecord> records = getRecords(rId);
				// With no records, a default record still yields a header and sample row
				if( records.size() == 0 ) {
					ICalibratorConfigurationRecord record = recordLookup.get(rId).newInstance();
					records.add(record);
				}
				boolean firstItem = true;
				for( ICalibratorConfigurationRecord record : records) {
					if( firstItem ) {
						// Only the first record of a type supplies the header; every record adds
						// one data row.
						csvRowTexts.add(record.getCsvHeaderText());
					}		
					csvRowTexts.add(record.getCsvRowText());
					firstItem = false;
				}
				firstRecordType = false;
			} 
			catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return csvRowTexts;
	}
}
