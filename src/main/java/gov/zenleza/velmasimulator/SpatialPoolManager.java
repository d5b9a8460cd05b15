/*
 * Keeps named SpatialData grids in a HashMap keyed by pool text. Each grid has columns × rows
 * cells and either the configured layer count or a single layer. It also keeps an ordered list of
 * pools chosen as results columns. A pool must be created through createSpatialDataPool before
 * loadSpatialData or addSpatialDataResultsColumn use it; otherwise they throw. The direct
 * accessors look a pool up without a null check, so they need the key to exist.
 */
package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpatialPoolManager implements ISpatialDataProvider {
	
	// Fields supporting the ISpatialDataProvider interface:
	private final int numberOfColumns;
	private final int numberOfRows;
	/**
	 * The total cell count, and so the cell index range; for example, 100 columns by 50 rows gives
	 * 5000 cells.
	 */
	private final int numberOfElements;
	private final int numberOfLayers;
	private Map<String, SpatialData> spatialDataPools;
	private List<SpatialData> spatialDataResults;
	

    public SpatialPoolManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
    	this.numberOfColumns = numberOfColumns;
    	this.numberOfRows = numberOfRows;
    	this.numberOfElements = this.numberOfColumns * this.numberOfRows;
    	this.numberOfLayers = numberOfLayers;
    	this.spatialDataPools = new HashMap<>();
    	this.spatialDataResults = new ArrayList<>();
    }
    
    /**
     * An unknown key makes get return null, so this call throws NullPointerException; the same
     * holds for the next three methods.
     */
    public float getValueAt (final String keyText, int iCell, int iLayer) {
    	return this.spatialDataPools.get(keyText).getValueFlt(iCell, iLayer); 
    }
    
    public float getLayeredSumAt (final String keyText, int iCell) {
    	return this.spatialDataPools.get(keyText).getLayeredSumFlt(iCell); 
    }
    
    public void setValueAt (String keyText, int iCell, int iLayer, double value) {
    	this.spatialDataPools.get(keyText).setValue(iCell, iLayer, value); 
    }
    
    public void addToValueAt (String keyText, int iCell, int iLayer, double value) {
    	this.spatialDataPools.get(keyText).addToValue(iCell, iLayer, value); 
    }
    
    /**
     * Returns the new pool, or null when the key already exists; an existing pool is left
     * untouched. Callers that need the pool must therefore fetch it separately after a null
     * return.
     */
    public SpatialData createSpatialDataPool(String poolKeyText, boolean isLayered, String columnText, String unitsText, SpatialData.AvailabilityContext avaContext) {
    	SpatialData spatialPool = null;
    	if(this.getSpatialDataPool(poolKeyText) == null) {
    		// A layered pool gets numberOfLayers layers; any other pool gets exactly 1.
    		int layerCount = (isLayered) ? this.numberOfLayers : 1;
    		spatialPool = new SpatialData(this.numberOfElements, layerCount, poolKeyText, columnText, unitsText, avaContext, GlobalState.anonLogger);
    		this.spatialDataPools.put(poolKeyText, spatialPool);
    	}
    	return spatialPool;
    }
    
    /**
     * Loads one layer from a grid ASCII file into an existing pool. A missing pool, or a layer
     * index at or beyond the pool's layer count, throws RuntimeException before the file is read.
     */
    public void loadSpatialData(String poolKeyText, int iLayer, File spatialDataFile) {
    	SpatialData spatialPool = this.getSpatialDataPool(poolKeyText);
    	if(spatialPool == null) {
    		String failMsg = String.format("FAIL: No pool named poolKeyText=\"%1$s\" exits : cannot load data from file.", poolKeyText);
    		throw new RuntimeException(failMsg);
    	} else if(iLayer >= spatialPool.getLayerCount()) {
    		String failMsg = String.format("FAIL: Specified iLayer=%1$s does not exist in poolKeyText=\"%2$s\" : cannot load data from file.", iLayer, poolKeyText);
    		throw new RuntimeException(failMsg);
    	} else {
    		spatialPool.loadFromGridAscii(spatialDataFile, iLayer);
    	}
    }
    
    
    //  Delegated methods that implement the ISpatialDataProvider interface:
    public SpatialData getSpatialDataPool(String poolKeyText) {
    	return (this.spatialDataPools.containsKey(poolKeyText)) ? this.spatialDataPools.get(poolKeyText) : null;
    }

    public int getNumberOfSpatialDataPools () {
    	return this.spatialDataPools.size();
    }
    
    public List<String> getSpatialDataPoolKeyNames () {
    	// A copy of the keys, in HashMap order, which is not fixed.
    	return new ArrayList<>(this.spatialDataPools.keySet());
    }
    
    public List<SpatialData> getSpatialDataResultsColumns() {
    	// Returns the live list, so callers see later additions and clears.
    	return this.spatialDataResults;
    }
    
    public void clearSpatialDataResultsColumns () {
    	this.spatialDataResults.clear();
    }
    
    /**
     * Appends in call order. Adding the same key twice lists the pool twice; a key with no pool
     * throws IllegalArgumentException.
     */
    public void addSpatialDataResultsColumn (String poolKeyText) {
    	if(this.spatialDataPools.containsKey(poolKeyText)) {
    		this.spatialDataResults.add(this.spatialDataPools.get(poolKeyText));
    	} else {
    		String failMsg = String.format("FAIL! No SpatialData for poolKeyText=%s : cannot set as a results column source.", poolKeyText);
    		throw new IllegalArgumentException(failMsg);
    	}
    	
    }
    

}
