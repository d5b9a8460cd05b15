package gov.zenleza.velmamoeaapi;

import gov.zenleza.velmautils.Utils;

import java.util.List;

/**
 * A VELMA result record.  The executed VELMA result will provide a flat file of outcomes keyed by some field name.
 * This configuration object maps the configuration field name to that VELMA result value.
 *
 */
public class CalibratorVelmaResult implements ICalibratorConfigurationRecord
{
    /**
     * The column indexes for CSV fields.
     */
    public enum Field
    {
        /**
         * Each constant's number is the zero-based position of that column in a CSV row. Column 0
         * holds the record type, which parsing never reads.
         */
        RECORD_ID (0), 
        ACTIVE (1), 
        OBSERVED_KEYNAME (2), 
        VELMA_RESULT_KEYNAME (3), 
        RESULT_SOURCE (4),
        LAYER_INDEX (5),
        CELL_INDEX (6),
        COVER_ID (7) ;
        
        /**
         * Instantiates a new field instance
         * 
         * @param columnIndex
         */
        Field (int columnIndex)
        {
            // Also fixes the column order that getCsvHeaderText and getCsvRowText must write in.
            this.columnIndex = columnIndex;
        }
        public int getColumnIndex ()
        {
            return this.columnIndex;
        }
        private int columnIndex;
    }
    
    /**
     * The various sources of results.
     */
    public enum ResultSource
    {
        TEMPORAL,
        SPATIAL,
        COVER_SUM,
        COVER_AVERAGE,
        COVER_WATERSHED_AVERAGE
    }
    
    
    public static final CalibratorConfiguration.RecordId RECORD_ID = CalibratorConfiguration.RecordId.VELMA_RESULT;
    /**
     * -1 marks an optional index that is absent. hasLayerIndex, hasCellIndex and the other has*
     * methods test for exactly this value.
     */
    public static final int NO_LAYER_INDEX_VALUE = -1;
    public static final int NO_CELL_INDEX_VALUE = -1;
    public static final int NO_COVER_ID_VALUE = -1;

    
    
    
    
    
    /**
     * Instantiates a new calibrator velma result.
     */
    public CalibratorVelmaResult ()
    {
        // The defaults describe an inactive TEMPORAL record with empty keys and no layer, cell or
        // cover.
        this.isXyCellIndexed = false;
        this.isActive = false;
        this.observedKeyText = "";
        this.velmaResultKeyText ="";
        this.resultSource = ResultSource.TEMPORAL;
        this.layerIndex = CalibratorVelmaResult.NO_LAYER_INDEX_VALUE;
        this.cellIndex = CalibratorVelmaResult.NO_CELL_INDEX_VALUE;
        this.coverId = CalibratorVelmaResult.NO_COVER_ID_VALUE;
    }
    
    /**
     * Instantiates a new calibrator velma result.
     * 
     * @param sourceCvr the source calibrator velma result from which field values are copied
     */
    public CalibratorVelmaResult (CalibratorVelmaResult sourceCvr)
    {
        // Copies field by field. The strings are shared, and the enum is shared too, but neither
        // can change.
        this.isXyCellIndexed = sourceCvr.isXyCellIndexed;
        this.isActive = sourceCvr.isActive;
        this.observedKeyText = sourceCvr.observedKeyText;
        this.velmaResultKeyText = sourceCvr.velmaResultKeyText;
        this.resultSource = sourceCvr.resultSource;
        this.layerIndex = sourceCvr.layerIndex;
        this.cellIndex = sourceCvr.cellIndex;
        this.coverId = sourceCvr.coverId;
    }
    
    
    
    
    /**
     * Applies the CSV row text to the internal field data.
     * 
     * @param csvRowText the CSV row text applied
     */
    @Override
    public void parseCsvRowText (String csvRowText)
    {
        // Columns 1 to 4 are required. A short row makes the List.get calls below throw, and that
        // exception is not caught here.
        List<String> csvFields = Utils.getCsvFields(csvRowText);
        
        // Field 1: record Active/Inactive flag [1=active; 0=inactive]
        double dActive = Double.parseDouble (csvFields.get(Field.ACTIVE.getColumnIndex()).trim());
        // Parsed as a double, so "1.0" counts as active. Any nonzero value is active and only zero
        // is inactive.
        this.isActive = dActive != 0;
        
        // Field 2: observed key
        this.observedKeyText = csvFields.get(Field.OBSERVED_KEYNAME.getColumnIndex()).trim();
        
        // Field 3: VELMA result key
        this.velmaResultKeyText =  csvFields.get(Field.VELMA_RESULT_KEYNAME.getColumnIndex()).trim();

        // Field 4: Result source type
        String resultSourceText = csvFields.get(Field.RESULT_SOURCE.getColumnIndex()).trim().toUpperCase();
        // Upper-casing makes the match case-insensitive. A name that is not a ResultSource throws
        // IllegalArgumentException.
        this.resultSource = Enum.valueOf (ResultSource.class, resultSourceText);
        
        // Field 5: Layer index (optional)
        this.layerIndex = NO_LAYER_INDEX_VALUE;
        // Columns 5 to 7 may be missing entirely. When a column is missing, its field keeps the -1
        // it was just reset to.
        int iField = Field.LAYER_INDEX.getColumnIndex();
        if ((iField < csvFields.size()))
        {
            String layerIndexText = csvFields.get(Field.LAYER_INDEX.getColumnIndex()).trim();
            this.layerIndex = Utils.tryParse (layerIndexText, NO_LAYER_INDEX_VALUE);
            // The file stores layers 1-based. A file value of 3 becomes 2, and 1 becomes 0. A file
            // value of 0 becomes -1, which then reads as no layer index.
            if (this.layerIndex >= 0)
            {
                // converting 1-based index to 0-based index
                this.layerIndex --;
            }
        }
        
        // Field 6: Cell index (optional)
        this.cellIndex = NO_CELL_INDEX_VALUE;
        iField = Field.CELL_INDEX.getColumnIndex();
        if (iField < csvFields.size())
        {
            String cellIndexText = csvFields.get(iField).trim();
            // Unlike the layer, the cell index is stored as written, with no base conversion.
            this.cellIndex = Utils.tryParse (cellIndexText, NO_CELL_INDEX_VALUE);
        }
        
        // Field 7: Cover ID (optional)
        this.coverId = NO_COVER_ID_VALUE;
        iField = Field.COVER_ID.getColumnIndex();
        if (iField < csvFields.size())
        {
            String coverIdText = csvFields.get(iField).trim();
            this.coverId = Utils.tryParse (coverIdText, NO_COVER_ID_VALUE);
        }
        
        // Convenience flag...cache this off
        this.isXyCellIndexed = ((this.resultSource == ResultSource.SPATIAL) && 
            (this.cellIndex != CalibratorVelmaResult.NO_CELL_INDEX_VALUE) &&
            (this.coverId != CalibratorVelmaResult.NO_COVER_ID_VALUE));
    }
    
    
    @Override
    public boolean isActive()
    {
        return this.isActive;
    }
    
    @Override
    public String getCsvHeaderText()
    {
        // The header depends on this record's state. X-Y records get CELL_X_INDEX and CELL_Y_INDEX
        // instead of CELL_INDEX and COVER_ID.
        StringBuilder sb = new StringBuilder (Field.RECORD_ID.toString());        
        sb.append (new StringBuilder (",").append(Field.ACTIVE).toString());
        sb.append (new StringBuilder (",").append(Field.OBSERVED_KEYNAME).toString());
        sb.append (new StringBuilder (",").append(Field.VELMA_RESULT_KEYNAME).toString());
        sb.append (new StringBuilder (",").append(Field.RESULT_SOURCE).toString());
        sb.append (new StringBuilder (",").append(Field.LAYER_INDEX).toString());
        if (this.isXyCellIndexed())
        {
            sb.append (",CELL_X_INDEX");
            sb.append (",CELL_Y_INDEX");
        }
        else
        {
            sb.append (new StringBuilder (",").append(Field.CELL_INDEX).toString());
            sb.append (new StringBuilder (",").append(Field.COVER_ID).toString());
        }
        return sb.toString();
    }
    
    @Override
    public String getCsvRowText()
    {
        // hard code the record ID value
        StringBuilder sb = new StringBuilder (RECORD_ID.toString());

        // Field 1: record Active/Inactive flag [1=active; 0=inactive]
        sb.append (new StringBuilder (",").append(this.isActive ? "1" : "0").toString());
        
        // Field 2: observed key
        sb.append (new StringBuilder (",").append(this.observedKeyText).toString());
        
        // Field 3: VELMA result key
        sb.append (new StringBuilder (",").append(this.velmaResultKeyText).toString());

        // Field 4: Type string representation
        sb.append (new StringBuilder (",").append(this.resultSource).toString());

        // Field 5: Layer index (optional)
        // converting from 0-based index to 1-based index
        sb.append (new StringBuilder (",").append(this.hasLayerIndex() ? this.layerIndex + 1 : "").toString());

        if (this.isXyCellIndexed())
        {
            // Field 6: X cell index
            sb.append (new StringBuilder (",").append(this.hasCellXindex() ? this.getCellXindex() : "").toString());

            // Field 7: Y cell index
            sb.append (new StringBuilder (",").append(this.hasCellYindex() ? this.getCellYindex() : "").toString());
        }
        else
        {
            // Field 6: Cell index (optional)
            sb.append (new StringBuilder (",").append(this.hasCellIndex() ? this.getCellIndex() : "").toString());
    
            // Field 7: Cover ID (optional)
            sb.append (new StringBuilder (",").append(this.hasCoverId() ? this.getCoverId() : "").toString());
        }
        
        return sb.toString();
    }
    
    @Override
    public boolean equals (Object obj)
    {
        if (obj instanceof CalibratorVelmaResult)
        {
            // Two records are equal exactly when they serialize to the same row text. That row
            // text includes the active flag and the written 1-based layer.
            return this.getCsvRowText().equals(((CalibratorVelmaResult) obj).getCsvRowText());           
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Consistent with equals(), which compares the CSV row text
        return this.getCsvRowText().hashCode();
    }
    
    
    
    
    /**
     * Gets the key name from the observed values that will be used to compare to this VELMA result value.
     * 
     * @return the key name from the observed values that will be used to compare to this VELMA result value
     */
    public String getObservedKeyName ()
    {
        return this.observedKeyText;
    }
    
    /**
     * Gets the name of the key from the VELMA result data that will be the results mapped to the observed key name.
     * 
     * @return the name of the key from the VELMA result data that will be the results mapped to the observed key name
     */
    public String getVelmaResultKeyName ()
    {
        return this.velmaResultKeyText;
    }
    
    /**
     * Gets the result source for this configuration of VELMA outcomes.
     * 
     * @return the result source for this configuration of VELMA outcomes
     */
    public ResultSource getResultSource()
    {
        return this.resultSource;
    }
    
    /**
     * Checks whether a layer index was specified in the configuration record.
     * 
     * @return true if a layer index was specified in the configuration record; false, otherwise
     */
    public boolean hasLayerIndex()
    {
        // Compares only against -1. Other negative values parsed from the file count as present.
        if (this.layerIndex != CalibratorVelmaResult.NO_LAYER_INDEX_VALUE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the layer index for obtaining results from the VELMA results.
     * 
     * @return the layer index for obtaining results from the VELMA results
     */
    public int getLayerIndex ()
    {
        return this.layerIndex;
    }
    
    /**
     * Checks if the result specifies X-Y cell values of the VELMA spatial result.
     * 
     * @return true if the result is meant to specify X-Y values in the VELMA result output; false, otherwise
     */
    public boolean isXyCellIndexed()
    {
        return this.isXyCellIndexed;
    }
    
    /**
     * Checks whether a cell index was specified in the configuration record.
     * 
     * @return true if a cell index was specified in the configuration record; false, otherwise
     */
    public boolean hasCellIndex()
    {
        // Returns false in X-Y mode even when cellIndex is set, so callers do not mistake the X
        // index for a plain cell index.
        if (!this.isXyCellIndexed &&
            this.cellIndex != CalibratorVelmaResult.NO_CELL_INDEX_VALUE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the cell index for obtaining results from the VELMA spatial results.
     * 
     * @return the cell index for obtaining results from the VELMA spatial results
     */
    public int getCellIndex()
    {
        // Returns -1 in X-Y mode. Use getCellXindex for the stored value there.
        return this.isXyCellIndexed ? CalibratorVelmaResult.NO_CELL_INDEX_VALUE : this.cellIndex;
    }
    
    /**
     * Checks whether a cover ID was specified in the configuration record.
     * 
     * @return true if a cover ID was specified in the configuration record; false, otherwise
     */
    public boolean hasCoverId()
    {
        if (!this.isXyCellIndexed &&
            this.coverId != CalibratorVelmaResult.NO_COVER_ID_VALUE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the cover ID for obtaining results from the VELMA spatial results.
     * 
     * @return the cover ID for obtaining results from the VELMA spatial results
     */
    public int getCoverId()
    {
        // Returns -1 in X-Y mode. Use getCellYindex for the stored value there.
        return this.isXyCellIndexed ? CalibratorVelmaResult.NO_COVER_ID_VALUE : this.coverId;
    }
    
    /**
     * Checks whether a X range-based cell index was specified in the configuration record.
     * 
     * @return true if a X range-based cell index was specified in the configuration record; false, otherwise
     */
    public boolean hasCellXindex()
    {
        if (this.isXyCellIndexed &&
            this.cellIndex != CalibratorVelmaResult.NO_CELL_INDEX_VALUE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the X range-based cell index for obtaining results from the VELMA spatial results.
     * 
     * @return the X range-based cell index for obtaining results from the VELMA spatial results
     */
    public int getCellXindex()
    {
        return this.isXyCellIndexed ? this.cellIndex :  CalibratorVelmaResult.NO_CELL_INDEX_VALUE;
    }
    
    /**
     * Checks whether a Y range-based cover ID index was specified in the configuration record.
     * 
     * @return true if a Y range-based cover ID index was specified in the configuration record; false, otherwise
     */
    public boolean hasCellYindex()
    {
        // NO_CELL_INDEX_VALUE and NO_COVER_ID_VALUE are both -1, so this tests whether coverId is
        // present.
        if (this.isXyCellIndexed && this.coverId != CalibratorVelmaResult.NO_CELL_INDEX_VALUE)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the Y range-based cover ID index for obtaining results from the VELMA spatial results.
     * 
     * @return the Y range-based cover ID index for obtaining results from the VELMA spatial results
     */
    public int getCellYindex()
    {
        return this.isXyCellIndexed ? this.coverId :  CalibratorVelmaResult.NO_CELL_INDEX_VALUE;
    }
    
    
    /**
     * Flag specifying if the configuration record contains X-Y cell indexes (true) or is traditional (false)
     */
    protected boolean isXyCellIndexed;
    
    /**
     * Flag specifying if the configuration record is active (true) or unused (false)
     */
    protected boolean isActive;

    /**
     * The name of the key in the observed values that will be used to compare to this VELMA result value.
     */
    protected String observedKeyText;
    
    /**
     * The name of the key in the VELMA result data that will be the results mapped to the observed key name.
     */
    protected String velmaResultKeyText;

    /**
     * The source of the results being requested.  See {@link ResultSource}. 
     */
    protected ResultSource resultSource;
    
    /**
     * The layer index for specifying results from the VELMA results.
     */
    protected int layerIndex;
    
    /**
     * The cell index for specifying results from the VELMA spatial results.
     */
    protected int cellIndex;

    /**
     * The cover ID for specifying results from the VELMA spatial results.
     */
    protected int coverId; 
}
