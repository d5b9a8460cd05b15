/*
 * Unit tests for CalibratorVelmaResult, which turns one CSV row into a result record and writes it
 * back out. A static initializer builds rows for seven result key names. It fills parallel maps,
 * keyed by that name, with the value each getter should return once the row is parsed. Each test
 * parses rows with parseCsvRowText and checks one behaviour: getter values, the copy constructor,
 * equals and hashCode, the header layout, or writing the row back to the same text. The static
 * maps are filled once when the class loads and are only read afterwards, so the tests can run in
 * any order.
 */
package gov.zenleza.velmamoeaapi;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.core.IsSame.sameInstance;
import static org.junit.Assert.assertThat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gov.zenleza.velmamoeaapi.CalibratorVelmaResult.ResultSource;

/**
 * The test sits in the same package as CalibratorVelmaResult so it can read and write fields such
 * as layerIndex, isActive and isXyCellIndexed directly. It uses that access to change a parsed
 * object and check the effect.
 */
public class CalibratorVelmaResultTest {

	// "Fake" CSV rowdata
	protected static Map<String,String> testRows = new HashMap<>();
	protected static Map<String,String> expectObsKeyName = new HashMap<>();
	protected static Map<String,Boolean> expectActive = new HashMap<>();
	protected static Map<String,ResultSource> expectResultSource = new HashMap<>();
	
	/**
	 * In these expectations -1 means absent: the tests compute each hasXxx() value as "expected
	 * value != -1". A -1 entry therefore also says the matching has-method must return false.
	 */
	protected static Map<String,Integer> expectLayerIndex = new HashMap<>();
	protected static Map<String,Integer> expectCellIndex = new HashMap<>();
	protected static Map<String,Integer> expectCoverId = new HashMap<>();	
	protected static Map<String,Integer> expectCellXindex = new HashMap<>();
	protected static Map<String,Integer> expectCellYindex = new HashMap<>();
	/**
	 * True only for rows whose cell column holds an X index and whose eighth column holds a Y
	 * index, rather than a single cell index and a cover ID.
	 */
	protected static Map<String,Boolean> expectCellXyIndexed = new HashMap<>();	
	
	/**
	 * The two header layouts getCsvHeaderText can produce. Variant two swaps the CELL_INDEX and
	 * COVER_ID columns for CELL_X_INDEX and CELL_Y_INDEX.
	 */
	protected static String[] VARIANT_ONE_FIELD_TEXTS;
	protected static String[] VARIANT_TWO_FIELD_TEXTS;
	 
	
	static {
		
		// These locals are reused for every case. Each block must assign all of them before its
		// puts, or a value left over from the previous case leaks into the expectations.
		String key, row;
		boolean isActive, expectIsCellXyIndexed;
		String obsName, layerText, cellText;
		CalibratorVelmaResult.ResultSource rSource;
		int layerIndex, cellIndex, coverId, cellXindex, cellYindex;
		
		// Temporal result with empty layer and cell columns, so every index and the cover ID are
		// expected to come back as -1.
		key = "RUNOFF_ALL";
		isActive = true;
		obsName = "obsRunoff";
		rSource = CalibratorVelmaResult.ResultSource.TEMPORAL;
		layerText = ""; // --> -1 --> NONE
		cellText = ""; // --> -1 --> NONE
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText );
		testRows.put(key, row );
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		
		layerIndex = -1;
		cellIndex = -1;
		coverId = -1;
		cellXindex = -1;
		cellYindex = -1;
		expectIsCellXyIndexed = false;
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
		
		key = "RUNOFF_LAYERS";
		isActive = false;
		obsName = "obsRunoff";
		rSource = CalibratorVelmaResult.ResultSource.TEMPORAL;
		// Layer text is one-based and the parsed index is zero-based: "1" becomes layer index 0,
		// and the cell index stays -1.
		layerText = "1";
		cellText = "";
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		
		layerIndex = 0;
		cellIndex = -1;
		coverId = -1;
		cellXindex = -1;
		cellYindex = -1;
		expectIsCellXyIndexed = false;
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
		
		key = "BIOMASS_LEAF_N";
		isActive = true;
		obsName = "obsBiomassLeaf";
		// A spatial row with an empty eighth column reads the cell column as one flat cell index,
		// here 1495, with no X/Y split.
		rSource = CalibratorVelmaResult.ResultSource.SPATIAL;
		layerText = ""; // --> -1 --> NONE
		cellText = "1495";
		layerIndex = -1;
		cellIndex = 1495;
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		
		coverId = -1;
		cellXindex = -1;
		cellYindex = -1;
		expectIsCellXyIndexed = false;
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
		
		
		key = "BIOMASS_ROOT_N";
		isActive = false;
		obsName = "obsBiomassRoot";
		rSource = CalibratorVelmaResult.ResultSource.SPATIAL;
		// Layer text "3" becomes index 2 by the same one-based to zero-based shift. The cell
		// column 2108 is kept as a flat cell index.
		layerText = "3"; 
		cellText = "2108";
		layerIndex = 2;
		cellIndex = 2108;
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		
		coverId = -1;
		cellXindex = -1;
		cellYindex = -1;
		expectIsCellXyIndexed = false;
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
		
		
		key = "NPP_C";
		isActive = true;
		obsName = "obsNppC";
		// Cover-average row. The coverId of 2 goes into the eighth column, and both layer and cell
		// columns are empty.
		rSource = CalibratorVelmaResult.ResultSource.COVER_AVERAGE;
		layerText = ""; // --> -1 --> NONE
		cellText = ""; // --> -1 --> NONE
		coverId = 2;
		layerIndex = 0;
		cellIndex = -1;
		cellXindex = -1;
		cellYindex = -1;
		expectIsCellXyIndexed = false;
		// Uses the seven-argument overload so the eighth column carries the cover ID 2 instead of
		// being left blank.
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText, coverId );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		expectLayerIndex.put(key, layerIndex);
		// This second put replaces the 0 stored on the line above, so the tests expect layer index
		// -1 for NPP_C, matching its empty layer column.
		expectLayerIndex.put(key, -1 );
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
	
	
		key = "DETRITUS_LEAF_N";
		isActive = false;
		obsName = "obsDetritusLeaf";
		// A spatial row with a value in the eighth column. Its expectations treat cell text 62 as
		// the X index and the eighth column, 43, as the Y index. The flat cell index and the cover
		// ID both stay -1.
		rSource = CalibratorVelmaResult.ResultSource.SPATIAL;
		layerText = ""; // --> -1 --> NONE
		cellText = "62"; 
		coverId = -1;
		layerIndex = -1;
		cellIndex = -1;
		cellXindex = 62;
		cellYindex = 43;
		expectIsCellXyIndexed = true;
		// cellYindex is passed in the coverId position, so the row's eighth column holds 43. This
		// is the column the X/Y form reads as the Y index.
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText, cellYindex );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
		
	
		key = "DETRITUS_ROOT_N";
		isActive = false;
		obsName = "obsDetritusRoot";
		rSource = CalibratorVelmaResult.ResultSource.SPATIAL;
		// The same X/Y layout as DETRITUS_LEAF_N, with layer text "3" added. It shows that a layer
		// index (2) and X/Y cell indexing can both be present on one row.
		layerText = "3";
		cellText = "62"; 
		coverId = -1;
		layerIndex = 2;
		cellIndex = -1;
		cellXindex = 62;
		cellYindex = 43;
		expectIsCellXyIndexed = true;
	
		row = createCsvRowText( isActive, obsName, key, rSource,
				layerText, cellText, cellYindex );
		testRows.put(key, row );			
		expectActive.put( key, isActive );
		expectObsKeyName.put( key, obsName );
		expectResultSource.put( key, rSource );
		expectLayerIndex.put(key, layerIndex);
		expectCellIndex.put(key, cellIndex );
		expectCoverId.put(key, coverId);
		expectCellXindex.put(key, cellXindex);
		expectCellYindex.put(key, cellYindex);
		expectCellXyIndexed.put(key, expectIsCellXyIndexed);
					
		// The default header: every Field constant name, in column order, for a row with a flat
		// cell index and a cover ID.
		VARIANT_ONE_FIELD_TEXTS = new String[]{
			CalibratorVelmaResult.Field.RECORD_ID.toString(),
			CalibratorVelmaResult.Field.ACTIVE.toString(),
			CalibratorVelmaResult.Field.OBSERVED_KEYNAME.toString(),
			CalibratorVelmaResult.Field.VELMA_RESULT_KEYNAME.toString(),
			CalibratorVelmaResult.Field.RESULT_SOURCE.toString(),
			CalibratorVelmaResult.Field.LAYER_INDEX.toString(),
			CalibratorVelmaResult.Field.CELL_INDEX.toString(),		
			CalibratorVelmaResult.Field.COVER_ID.toString()		
		};
		
		// The header for an X/Y-indexed row. CELL_X_INDEX and CELL_Y_INDEX are plain strings here,
		// and the header helper accepts exactly these two names when they are not Field constants.
		VARIANT_TWO_FIELD_TEXTS = new String[]{
				CalibratorVelmaResult.Field.RECORD_ID.toString(),
				CalibratorVelmaResult.Field.ACTIVE.toString(),
				CalibratorVelmaResult.Field.OBSERVED_KEYNAME.toString(),
				CalibratorVelmaResult.Field.VELMA_RESULT_KEYNAME.toString(),
				CalibratorVelmaResult.Field.RESULT_SOURCE.toString(),
				CalibratorVelmaResult.Field.LAYER_INDEX.toString(),
				"CELL_X_INDEX",
				"CELL_Y_INDEX"
			};
			

	}
	
	/**
	 * Builds a row with a blank eighth column by passing -1 as the cover ID to the full overload.
	 */
	protected static String createCsvRowText( boolean isActive, 
			String obs, String vrk, 
			CalibratorVelmaResult.ResultSource rSource,
			String layerText, String cellText ) {
		
		return createCsvRowText( isActive, obs, vrk, rSource,
				layerText, cellText, -1 );
		
	}
	
	protected static String createCsvRowText( boolean isActive, 
			String obs, String vrk, 
			CalibratorVelmaResult.ResultSource rSource,
			String layerText, String cellText, int coverId ) {
		
		// -1 is written as an empty field, not "-1", so absent values appear as consecutive
		// commas. For RUNOFF_ALL the row ends in ",TEMPORAL,,,".
		String coverIdText = ( coverId == -1 ) ? "" : String.valueOf( coverId ) ;
		final String fmt = "%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s";
		// Eight comma-separated fields: the class's RECORD_ID constant, "1" or "0" for active,
		// observed key, result key, the source enum's toString, layer text, cell text and the
		// cover text. testGetCsvRowText expects parsing and writing back to reproduce this text
		// exactly.
		return String.format(fmt, 
			CalibratorVelmaResult.RECORD_ID, 
			( isActive ? "1" : "0" ),
			obs, vrk, rSource, layerText, cellText,	coverIdText );
		
	}

	/**
	 * The fixture hooks are empty. All test data comes from the static initializer, and most tests
	 * create a fresh object for each row.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}
	
	@Before
	public void setUp() throws Exception { }
	
	
	@After
	public void tearDown() throws Exception { }
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#CalibratorVelmaResult()}.
	 */
	@Test
	public void testCalibratorVelmaResult() {
		
		// A newly constructed object has empty key names, a TEMPORAL source, -1 indices and every
		// has-check false. Parsing is expected to move it away from these defaults.
		CalibratorVelmaResult cvr = new CalibratorVelmaResult();
		
		assertThat(cvr.getObservedKeyName(), equalTo( "" ));
		assertThat(cvr.getVelmaResultKeyName(), equalTo( "" ));
		assertThat(cvr.getResultSource(), equalTo( ResultSource.TEMPORAL ));
		assertThat(cvr.getLayerIndex(), equalTo( -1 ));
		assertThat( cvr.getCellIndex(), equalTo( -1 ));
		
		assertThat(cvr.hasLayerIndex(), equalTo( false ));
		assertThat(cvr.hasCellIndex(), equalTo( false ));
		assertThat(cvr.isXyCellIndexed, equalTo( false ));
		assertThat(cvr.hasCellXindex(), equalTo( false ));
		assertThat(cvr.hasCellYindex(), equalTo( false ));
		
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#CalibratorVelmaResult(gov.zenleza.velmamoeaapi.CalibratorVelmaResult)}.
	 */
	@Test
	public void testCalibratorVelmaResultCopyCtor() {

		// test each
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			
			// Each row is parsed into its own source object, so every kind of row, including the
			// X/Y and cover-average rows, goes through the copy constructor.
			CalibratorVelmaResult sourceCvr = new CalibratorVelmaResult();
			sourceCvr.parseCsvRowText(rowText);
			
			CalibratorVelmaResult  cloneCvr = new CalibratorVelmaResult( sourceCvr );
			
			assertThat("Clone is not null", cloneCvr, notNullValue() );
			// Two checks of the same fact, by Hamcrest sameInstance and by ==. The clone must be a
			// new object that is still equal by equals.
			assertThat("Clone is different object", cloneCvr, not( sameInstance( sourceCvr ) ) );
			assertThat("Clone and Source are NOT reference-equal", ( cloneCvr == sourceCvr ), equalTo( false ));
			assertThat("Clone and Source ARE value-equal", cloneCvr.equals(sourceCvr), equalTo( true ));
			
			assertThat("Matching isActive", cloneCvr.isActive(), equalTo( sourceCvr.isActive() ));
			assertThat("Matching ObservedKeyName", cloneCvr.getObservedKeyName(), equalTo( sourceCvr.getObservedKeyName() ));
			assertThat("Matching VelmaResultKeyName", cloneCvr.getVelmaResultKeyName(), equalTo( sourceCvr.getVelmaResultKeyName() ));
			assertThat("Matching ResultSource", cloneCvr.getResultSource(), equalTo( sourceCvr.getResultSource() ));
			assertThat("Matching HasLayerIndex", cloneCvr.hasLayerIndex(), equalTo( sourceCvr.hasLayerIndex() ));
			assertThat("Matching LayerIndex", cloneCvr.getLayerIndex(), equalTo( sourceCvr.getLayerIndex() ));
			assertThat("Matching HasCellIndex", cloneCvr.hasCellIndex(), equalTo( sourceCvr.hasCellIndex() ));
			assertThat("Matching CellIndex", cloneCvr.getCellIndex(), equalTo( sourceCvr.getCellIndex() ));
			assertThat("Matching IsCellXyIndexed", cloneCvr.isXyCellIndexed(), equalTo( sourceCvr.isXyCellIndexed() ));
			assertThat("Matching HasCellXIndexed : " + 
					rowText + " --> " + cloneCvr.getCellXindex(), 
					cloneCvr.hasCellXindex(), equalTo( sourceCvr.hasCellXindex() ));
			assertThat("Matching HasCellYIndexed", cloneCvr.hasCellYindex(), equalTo( sourceCvr.hasCellYindex() ));
			
			// Changes only the clone's layerIndex field. If the copy constructor shared state with
			// the source in a way that carried this change over, the source's layer index would
			// move too and the assertion would fail.
			cloneCvr.layerIndex += 10;
			assertThat("Modifying Clone leaves Source Alone", cloneCvr.getLayerIndex(), not( equalTo( sourceCvr.getLayerIndex() ) ));
			
		}
	}
	
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#parseCsvRowText(String)}.
	 */
	@Test
	public void testParseCsvRowText() {
		
		// One object is reused for every row, so parseCsvRowText must overwrite every field. A
		// value left over from an earlier row, such as cover ID 2 from NPP_C, would break the
		// checks for any later row that leaves that column empty.
		CalibratorVelmaResult cvr = new CalibratorVelmaResult();
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			cvr.parseCsvRowText(rowText);
			
			assertThat(cvr.getObservedKeyName(), equalTo( expectObsKeyName.get( sourceVelmaKeyName ) ));
			assertThat(cvr.getVelmaResultKeyName(), equalTo( sourceVelmaKeyName ));
			assertThat(cvr.getResultSource(), equalTo( expectResultSource.get( sourceVelmaKeyName ) ));
			assertThat(cvr.getLayerIndex(), equalTo( expectLayerIndex.get( sourceVelmaKeyName ) ));
			assertThat( cvr.getCellIndex(), equalTo( expectCellIndex.get( sourceVelmaKeyName ) ));
			assertThat( cvr.getCoverId(), equalTo( expectCoverId.get( sourceVelmaKeyName ) ));
			assertThat( cvr.getCellXindex(), equalTo( expectCellXindex.get( sourceVelmaKeyName ) ));
			assertThat( cvr.getCellYindex(), equalTo( expectCellYindex.get( sourceVelmaKeyName ) ));
			
			// The expected has-flag is derived from the -1 sentinel. For example, RUNOFF_LAYERS
			// expects layer index 0, so hasLayerIndex() must be true even though the index is
			// zero.
			boolean actualHasLayerIndex = (expectLayerIndex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( actualHasLayerIndex), equalTo(cvr.hasLayerIndex() ));
			
			boolean actualHasCellIndex = (expectCellIndex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( actualHasCellIndex), equalTo(cvr.hasCellIndex() ));
			
			boolean actualHasCoverId = (expectCoverId.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( actualHasCoverId), equalTo(cvr.hasCoverId() ));
			
			boolean actualHasCellXindex = (expectCellXindex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( actualHasCellXindex), equalTo(cvr.hasCellXindex() ));
			
			boolean actualHasCellYindex = (expectCellYindex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( actualHasCellYindex), equalTo(cvr.hasCellYindex() ));
		
		}
	}
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#isXyCellIndexed()}.
	 */
	@Test
	public void testIsXyCellIndexed() {
			
		// test each
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();
			cvr.parseCsvRowText(rowText);
			// Only the two DETRITUS rows, whose spatial rows carry a value in the eighth column,
			// expect true. BIOMASS_LEAF_N, also spatial but with a blank eighth column, expects
			// false.
			assertThat(Boolean.valueOf(cvr.isXyCellIndexed()), equalTo(expectCellXyIndexed.get(sourceVelmaKeyName)));
			
		}
	
	}
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#isActive()}.
	 */
	@Test
	public void testIsActive() {
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();
			cvr.parseCsvRowText(rowText);
			// Active text "1" must parse to true and "0" to false, as written by createCsvRowText.
			assertThat(Boolean.valueOf(cvr.isActive()), equalTo(expectActive.get(sourceVelmaKeyName)));
			
		}
		
	}
	
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#getCsvHeaderText()}.
	 */
	@Test
	public void testGetCsvHeaderText() {
		
		// The same object is used before and after parsing. This shows the header depends on the
		// object's state, not only on its class.
		CalibratorVelmaResult cvr = new CalibratorVelmaResult();
		String csvHeaderText = cvr.getCsvHeaderText();
		testGetCsvHeaderHelper(csvHeaderText, VARIANT_ONE_FIELD_TEXTS );
		
		String csvRowText = createCsvRowText(  false, "obsDetritusRoot", "DETRITUS_ROOT_N", 
				ResultSource.SPATIAL, "3", "62", 43);
		// After parsing an X/Y row, with value 43 in the eighth column, the header must switch to
		// the CELL_X_INDEX / CELL_Y_INDEX layout.
		cvr.parseCsvRowText(csvRowText);
		csvHeaderText = cvr.getCsvHeaderText();
		testGetCsvHeaderHelper(csvHeaderText, VARIANT_TWO_FIELD_TEXTS );
		
	}
	
	protected void testGetCsvHeaderHelper(String csvHeaderText, String[] expectFieldTexts) {
		
		// The first pass only checks that each expected name appears somewhere in the header as a
		// substring. The column count and the names themselves are checked after splitting.
		for( String fieldText : expectFieldTexts ){
			assertThat(csvHeaderText.indexOf(fieldText), not( equalTo( -1 )) );
		}
	
		// The header is split on commas, with any whitespace around them removed. The column count
		// must match the expected variant exactly, which is eight for both.
		String[] actualFieldTexts = csvHeaderText.split("\\s*,\\s*");
		assertThat(actualFieldTexts.length, equalTo( expectFieldTexts.length ));
		for( String fieldText : actualFieldTexts ){
			
			boolean isOK = true;
			try{
				// Enum valueOf throws IllegalArgumentException for a name that is not a constant.
				// The catch then accepts only the two X/Y column names, so any other unknown
				// header text fails the assertion below.
				CalibratorVelmaResult.Field e = CalibratorVelmaResult.Field.valueOf(fieldText);
			} catch( Exception ex ){
				isOK = ( fieldText.equals("CELL_X_INDEX") || fieldText.equals("CELL_Y_INDEX") );
			}
			assertThat("fieldText --> enum Field value", Boolean.valueOf(isOK), equalTo( Boolean.valueOf(true) ));

		}
		
	}

	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#getCsvRowText()}.
	 */
	@Test
	public void testGetCsvRowText() {
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();
			
			cvr.parseCsvRowText(rowText);
			// Round trip: parsing then writing back must reproduce the input exactly, including
			// the empty fields written for -1 values and the "1"/"0" active flag.
			assertThat(cvr.getCsvRowText(), equalTo( rowText ));
			
		}
		
	}
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#getObservedKeyName()}.
	 */
	@Test
	public void testGetObservedKeyName() {

		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();	
			cvr.parseCsvRowText(rowText);
			
			assertThat(cvr.getObservedKeyName(), equalTo( expectObsKeyName.get( sourceVelmaKeyName ) ));
		}
			
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#hasLayerIndex()}.
	 */
	@Test
	public void testHasLayerIndex() {

		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();	
			cvr.parseCsvRowText(rowText);
			
			// hasLayerIndex() must be false exactly when the expected layer index is the -1
			// sentinel.
			boolean expectHasLayerIndex = (expectLayerIndex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( cvr.hasLayerIndex() ), equalTo(expectHasLayerIndex  ));
			
		}
		
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#getLayerIndex()}.
	 */
	@Test
	public void testGetLayerIndex() {
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();	
			cvr.parseCsvRowText(rowText);
			
			assertThat(cvr.getLayerIndex(), equalTo(expectLayerIndex.get( sourceVelmaKeyName ) ));
			
		}
		
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#hasCellIndex()}.
	 */
	@Test
	public void testHasCellIndex() {
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();	
			cvr.parseCsvRowText(rowText);
			
			// The X/Y rows expect a cell index of -1, so hasCellIndex() must be false for them
			// even though their cell column holds 62.
			boolean expectHasCellIndex = (expectCellIndex.get( sourceVelmaKeyName ) != -1);
			assertThat(Boolean.valueOf( cvr.hasCellIndex() ), equalTo(expectHasCellIndex  ));
			
		}
		
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#getCellIndex()}.
	 */
	@Test
	public void testGetCellIndex() {

		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			CalibratorVelmaResult cvr = new CalibratorVelmaResult();	
			cvr.parseCsvRowText(rowText);

			assertThat(cvr.getCellIndex(), equalTo(expectCellIndex.get( sourceVelmaKeyName ) ));
			
		}
		
	}

	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#equals(java.lang.Object)}.
	 */
	@Test
	public void testEquals() {
		
		CalibratorVelmaResult cvrA = new CalibratorVelmaResult();
		CalibratorVelmaResult cvrB = new CalibratorVelmaResult();
		
		// equals must return false for null and for an object of another class, here a
		// CalibratorVelmaParameter, without throwing.
		assertThat("equals(null) must eval to false", Boolean.valueOf(cvrA.equals(null)), equalTo( Boolean.valueOf( false ) ));

		CalibratorVelmaParameter cvp = new CalibratorVelmaParameter();
		assertThat("equals(some-other-class) must eval to false", cvrB.equals(cvp), equalTo( false ));

		for( String sourceVelmaKeyName : testRows.keySet() ){
						
			String rowText = testRows.get(sourceVelmaKeyName);
			cvrA = new CalibratorVelmaResult();
			// Two objects parsed separately from the same row text must be equal, both through the
			// Hamcrest matcher and through a direct equals call.
			cvrA.parseCsvRowText(rowText);
			cvrB = new CalibratorVelmaResult();
			cvrB.parseCsvRowText( rowText );
			
			assertThat("Hamcrest equalTo matcher for equal", cvrA, equalTo( cvrB ) );
			assertThat("direct-test equals() for equal", Boolean.valueOf(cvrA.equals(cvrB)), equalTo( Boolean.valueOf( true ) ));

			// Flipping only the isActive field must break equality. This shows the active flag is
			// part of what equals compares.
			cvrA.isActive = !cvrB.isActive;
			assertThat("Hamcrest equalTo matcher for not-equal", cvrA, not( equalTo( cvrB ) ));
			assertThat("direct-test equals() for not-equal", Boolean.valueOf(cvrA.equals(cvrB)), equalTo( Boolean.valueOf( false ) ));
			
		}
		
	}
	
	/**
	 * Test method for {@link gov.zenleza.velmamoeaapi.CalibratorVelmaResult#hashCode()}.
	 */
	@Test
	public void testHashCode() {

		// One object is reused for all rows. Each hash code is taken right after that row's parse,
		// so the reuse also checks that parsing replaces the earlier state.
		CalibratorVelmaResult cvr = new CalibratorVelmaResult();
		int cvrHashCode;
		
		Set<Integer> hashCodes = new HashSet<>();
		
		for( String sourceVelmaKeyName : testRows.keySet() ){
			
			String rowText = testRows.get(sourceVelmaKeyName);
			
			cvr.parseCsvRowText(rowText);
			cvrHashCode = cvr.hashCode();
			
			assertThat("Hashcode is unique", Boolean.valueOf(hashCodes.contains(cvrHashCode)), equalTo( Boolean.valueOf( false ) ));
			// The hash code must equal the hash of getCsvRowText(), so it is determined by the
			// written-out row. The seven test rows differ in their key names, and their hash codes
			// must not collide.
			assertThat("Hashcode is expected value", cvrHashCode, equalTo( cvr.getCsvRowText().hashCode() ));	
			hashCodes.add(cvrHashCode);

		}
		
	}


}
