/*
 * Holds the spatial data writers built from configuration, plus a SpatialPoolManager of per-cell
 * buffers that some writers need. load reads each "spatialDataWriter" sub-key's properties and
 * resolves a writer class by name through reflection. It builds the writer with a (GlobalState,
 * List, Properties) constructor and keeps only active writers. For a writer that needs a data
 * buffer, it creates a pool named after that writer's data source. The buffer accessors look a
 * pool up by key and do nothing, or return NaN, when that pool was never created;
 * getSpatialDataPool instead creates a known pool on demand. getSpatialDataSourceInfo lists every
 * nameable data source with its layer count.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Defines the SpatialDataWriters to be applied in a simulation.
 *
 *
 */
public class SpatialDataWriterManager implements Iterable<SpatialWriterBase>, ISpatialDataProvider {
    
/**
 * Describes each buffer pool: its column title, units, whether it is layered and its availability
 * context. The constant name is the key that load and getSpatialDataPool use to find or create the
 * pool. A layered pool gets the full layer count from SpatialPoolManager; any other pool gets one
 * layer.
 */
public enum SpatialPool {
	NH4_LATERAL_IN("NH4_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	NO3_LATERAL_IN("NO3_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DON_LATERAL_IN("DON_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DOC_LATERAL_IN("DOC_Lateral_In", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),

	NH4_LATERAL_OUT("NH4_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	NO3_LATERAL_OUT("NO3_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DON_LATERAL_OUT("DON_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DOC_LATERAL_OUT("DOC_Lateral_Out", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),

	NH4_LOSS("NH4_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	NO3_LOSS("NO3_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DON_LOSS("DON_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	DOC_LOSS("DOC_Loss", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
	
	FERTILIZATION_HUMUS_N_ADDED("Fertilization_HUMUS_N_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
	FERTILIZATION_NH4_ADDED("Fertilization_NH4_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
	FERTILIZATION_NO3_ADDED("Fertilization_NO3_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
	
	TIDEWATER_ADDED("Tidwater_Added", "mm/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
	TIDEWATER_N_ADDED("Tidwater_N_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
	GROUNDWATER_STORAGE_ADDED("Groundwater_Storage_Added", "mm/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION);

	private final String columnText;
	private final String unitsText;
	private final boolean isLayered;
	private final SpatialData.AvailabilityContext avaContext;

	private SpatialPool(final String columnTitle, final String unitsText, final boolean isLayered, SpatialData.AvailabilityContext availability) {
		this.columnText = columnTitle;
		this.unitsText = unitsText;
		this.isLayered = isLayered;
		this.avaContext = availability;
	}

	/**
	 * Gives the constant name, such as "NH4_LOSS", not the column title "NH4_Loss". Every pool
	 * lookup in this class keys on this text.
	 */
	public String getKeyText() {
		return this.toString();
	}

	public String getColumnText() {
		return this.columnText;
	}

	public String getUnitsText() {
		return this.unitsText;
	}

	public boolean isLayered() {
		return this.isLayered;
	}

	public SpatialData.AvailabilityContext getAvailabilityContext() {
		return this.avaContext;
	}

	/**
	 * A null or unknown name yields null instead of an exception, because valueOf's
	 * IllegalArgumentException or NullPointerException is caught here.
	 */
	public static SpatialPool valueOfKeyText(final String keyText) {
		try {
			return SpatialPool.valueOf(keyText);
		} catch (Exception ex) {
			return null;
		}
	}

}

// Manager:
    private List<SpatialWriterBase> sdWriters = new ArrayList<>();
    /**
     * Owns the buffers that writers read and the simulator fills through the accessor methods
     * below; its grid size is fixed at construction.
     */
    private SpatialPoolManager poolManager;
    
    public SpatialDataWriterManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
    	this.poolManager = new SpatialPoolManager(numberOfColumns, numberOfRows, numberOfLayers);
    }
    
    /**
     * Builds two sections: each writer's details, then the data sources grouped by output
     * location. Locations are keyed by canonical path in a TreeMap, so they are listed once each
     * and in sorted order. The first writer seen at a location triggers
     * getWritersByOutputLocation, which collects every writer for that location; later writers at
     * the same location are skipped by the containsKey check.
     */
    public String getCurrentWritersText(GlobalState gS) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Current Spatial Data Writers:");
    	if(this.sdWriters.size() != 0) {
    		for(SpatialWriterBase aWriter : this.sdWriters) {
    			sb.append(System.getProperty("line.separator"));
    			sb.append(aWriter.getDetailsText());
    		}
    	} else {
    		sb.append(System.getProperty("line.separator"));
			sb.append("-- No Spatial Data Writers --");    		
    	}
    	sb.append(System.getProperty("line.separator"));
    	sb.append("Current Spatial Data Writer Data Sources Grouped by Output Location:");
    	sb.append(System.getProperty("line.separator"));
    	Map<String, List<String>> sourcesByLocation = new TreeMap<>();
    	for(SpatialWriterBase aWriter : this.sdWriters) {
    		try {
    			// A writer with no results location writes to the global output directory;
    			// getWritersByOutputLocation applies the same fallback, so the grouping matches.
    			File locationFile = (aWriter.getResultsLocation() == null) ? gS.getOutputLocationDir() : aWriter.getResultsLocation();
    			String locationText = locationFile.getCanonicalPath();
    			if(!sourcesByLocation.containsKey(locationText)) {
    		    	List<SpatialWriterBase> foundWriters = this.getWritersByOutputLocation(locationFile, gS);
    				List<String> dataSources = new ArrayList<>();
    		    	for(SpatialWriterBase foundWriter : foundWriters) {
    		    		dataSources.add(foundWriter.getDataSourceText());
    		    	}
    		    	Collections.sort(dataSources);
    		    	sourcesByLocation.put(locationText, dataSources);    				
    			}
    		} catch (IOException ex) {
    			// If the canonical path cannot be resolved, that writer is left out of the
    			// grouping, and the failure is logged.
    			GlobalState.anonLogger.warning("Cannot resolve output location for " + aWriter.getDetailsText() + ": " + ex.getMessage());
    		}
    	}
    	for(String locationText : sourcesByLocation.keySet()) {
    		sb.append(locationText + ": ");
    		// The sources are joined with spaces, already sorted alphabetically.
    		sb.append(Utils.makeString(sourcesByLocation.get(locationText), " "));
    		sb.append(System.getProperty("line.separator"));
    	}
    	return sb.toString();
    }
    
    public int size() {
    	return this.sdWriters.size();
    }
    
    public Iterator<SpatialWriterBase> iterator() {
    	return this.sdWriters.iterator();
    }
    
    /**
     * Clears the writer list first, so a reload replaces the earlier writers instead of adding to
     * them. The method returns false if any sub-key failed to produce a writer; an inactive writer
     * that was built still counts as a success. Any exception thrown inside the loop empties the
     * list and returns false, which discards the partial load.
     */
    public boolean load(GlobalState gS, List<ISpatialDataProvider> writerGetMethodSources, ISimulatorConfiguration simConfig) {
    	boolean loadOk = true;
    	String className = "";
    	SpatialWriterBase aWriter = null;
    	try {
    		this.sdWriters.clear();
    		List<String> subKeys = simConfig.getSubKeys("spatialDataWriter");
    		for(String subKeyText : subKeys) {
    			// Reset on each pass so that a writer built for the previous sub-key is not taken
    			// as this sub-key's result.
    			aWriter = null;
    			String writerPropsKeyText = simConfig.getKeyText("spatialDataWriter", subKeyText);
    			Properties writerProps = simConfig.getProperties(writerPropsKeyText);
    			className = writerProps.getProperty("modelClass");
    			// With no modelClass property, or an empty one, the default SpatialDataWriter
    			// class is used.
    			if(Utils.isNullOrEmpty(className)) {
    				className = SpatialDataWriter.class.getName();
    			}
    			Class<?> modelClass = getSpatialWriterClass(className);
    			// The writer class needs exactly this (GlobalState, List, Properties) constructor.
    			// Without it, aWriter stays null, and the sub-key is logged and counted as a
    			// failure.
    			Constructor<?>  modelCtor = Utils.getConstructorBySignature( modelClass, GlobalState.class, List.class, Properties.class);
    			if (modelCtor != null) {
    				aWriter = (SpatialWriterBase) modelCtor.newInstance(gS, writerGetMethodSources, writerProps);
    			}
    			
    			if(aWriter != null) {
    				if(aWriter.isActive()) {
    					this.sdWriters.add(aWriter);
    					if(aWriter.needsDataBuffer()) {
    						// The data source name must equal a SpatialPool constant name. Any
    						// other name makes valueOf throw, and the catch below then invalidates
    						// the whole load. createSpatialDataPool does nothing for a key that
    						// already exists, so two writers on the same source share one buffer.
    						SpatialPool pool = SpatialPool.valueOf(aWriter.getDataSourceName());
    						this.poolManager.createSpatialDataPool(pool.getKeyText(), pool.isLayered(), pool.getColumnText(), pool.getUnitsText(), pool.getAvailabilityContext());
    					}
    				} else {
    					GlobalState.anonLogger.warning("Skipped loading inactive " + aWriter.getDetailsText());
    				}    					
    			} else {
    				GlobalState.anonLogger.warning("Cannot create instance for \"" + subKeyText + "\" type=\"" + className + "\"");
    			}

    			// Once false, loadOk stays false. For example, with three sub-keys where the
    			// second cannot be built, the result is false, yet the third writer is still
    			// loaded.
    			if(loadOk) {
    				loadOk = (aWriter != null);
    			}
    		}
    	} catch(Exception ex) {
    		this.sdWriters.clear();
    		loadOk = false;
    		GlobalState.anonLogger.warning("Exception caught while loading Spatial Writers: " + ex.getMessage());
    		GlobalState.anonLogger.warning("Spatial Data Writer loading process invalidated.");
    		GlobalState.anonLogger.warning("No Spatial Writers loaded.");
    	}
		return loadOk;
    }
    
    /**
     * Matches by canonical path, so two spellings of the same directory compare equal. A writer
     * whose path throws IOException is skipped without a log message. The matches come back in
     * load order.
     */
    public List<SpatialWriterBase> getWritersByOutputLocation (File targetFullPath, GlobalState gS) {
    	File writerResultsLocation;
    	List<SpatialWriterBase> matchedWriters = new ArrayList<>();
    	for(SpatialWriterBase aWriter : this.sdWriters) {
    		writerResultsLocation = aWriter.getResultsLocation();
    		if(writerResultsLocation == null) {
    			writerResultsLocation = gS.getOutputLocationDir();
    		}
    		try {
    			if(writerResultsLocation.getCanonicalPath().equals(targetFullPath.getCanonicalPath())) {
    				matchedWriters.add(aWriter);
    			}
    		} catch (IOException ex) {
    			
    		}
    	}
    	return matchedWriters;
    }
    
    
    /**
     * A name with no dot gets the SpatialWriterBase package prefix. For example,
     * "SpatialEndStateWriter" becomes "gov.zenleza.velmasimulator.SpatialEndStateWriter". Any failure,
     * including a null name, yields null.
     */
    public static Class<?> getSpatialWriterClass (String modelName) {
    	Class<?> modelClass = null;
    	try {
    		boolean isQualified = (modelName.contains("."));
    		String packageName =  (isQualified) ? "" : SpatialWriterBase.class.getPackage().getName();
    		String qualifiedModelName = (!packageName.isEmpty()) ?
    				packageName + "." + modelName.trim() : modelName.trim();
    		// Class.forName loads and initializes the class. A ClassNotFoundException, or the
    		// NullPointerException from a null name at the contains call, is caught and gives
    		// null.
    		modelClass = Class.forName(qualifiedModelName);
    	} catch (Exception ex) {
    		modelClass = null;
    	}
    	return modelClass;
    }
    
    /**
     * Maps each source name to a layer count. Names come from GlobalState.SpatialPool, then this
     * class's SpatialPool, then the annotated public methods of three classes. Because a later put
     * with an existing name overwrites the earlier value, annotated entries win over pool entries
     * of the same name.
     */
    public static Map<String, Integer> getSpatialDataSourceInfo(){
    	int layerCount;
    	Map<String, Integer> spatialSources = new TreeMap<>();
    	
    	// Add the built-in sources that are part of the core simulator model:
    	for(GlobalState.SpatialPool spatialPool : GlobalState.SpatialPool.values()) {
    		// A layered source is reported with a fixed 4 layers, not the model's configured layer
    		// count.
    		layerCount = (spatialPool.isLayered()) ? 4 : 1;
    		spatialSources.put(spatialPool.getKeyText(), layerCount);
    	}
    	for (SpatialPool spatialPool : SpatialPool.values()) {
    		layerCount = (spatialPool.isLayered()) ? 4 : 1;
    		spatialSources.put(spatialPool.getKeyText(), layerCount);
    	}
    	
    	// Add the sources marked with the SpatialDataSource annotation:
    	Class<?>[] classSources = {
    			VelmaSimulatorEngine.class,
    			GlobalState.class,
    			CoverSpecies.class
    	};
    	SpatialDataSource aSpatial;
    	for(Class<?> sourceClass : classSources) {
        	// Loop through listed Methods:
        	Method[] methods = sourceClass.getMethods();
            for (Method aMethod : methods) {
            	// Check for the annotation marker:
            	if (aMethod.isAnnotationPresent(SpatialDataSource.class)) {
            		// Extract the properties from the annotation:
            		aSpatial = aMethod.getAnnotation(SpatialDataSource.class);
            		layerCount = 1;
            		try{
            			// An annotated method taking more than one parameter is treated as
            			// layered. For example, a getter (int iCell, int iLayer) gives 4 and (int
            			// iCell) gives 1. getMethods also returns inherited public methods.
            			layerCount = (aMethod.getParameterTypes().length > 1) ? 4 : 1;
            		} catch (Exception ex) {
            			layerCount = 1;
            		}
            		spatialSources.put(aSpatial.name(), layerCount);
            	}
            }
    	}
    	return spatialSources;
    }

    //  Delegated methods that implement the ISpatialDataProvider interface:
    public List<String> getSpatialDataPoolKeyNames () {
    	// Lists every SpatialPool key, whether or not that pool has been created.
    	// getNumberOfSpatialDataPools, by contrast, counts only the pools that exist.
    	List<String> keyNames = new ArrayList<>();
    	for (SpatialPool poolInfo : SpatialPool.values()) {
    		keyNames.add(poolInfo.getKeyText());
    	}
    	return keyNames;
    }

    public int getNumberOfSpatialDataPools () {
    	return this.poolManager.getNumberOfSpatialDataPools();
    }
    
    /**
     * An immutable empty list: this provider supplies no results columns.
     */
    private static final List<SpatialData> EMPTY_SPATIAL_DATA_LIST = Collections.emptyList();
    
    public List<SpatialData> getSpatialDataResultsColumns () {
    	return EMPTY_SPATIAL_DATA_LIST;
    }
    
// Logic for tracking fluxes between simulation years and days as well as fluxes intended for accumulations within successive sub-model days    
    
    public void zeroAllDayBuffers () {
    	// Sets each listed pool to 0 through setAllValues, which does nothing for a pool that was
    	// never created. Because addToValue adds to the stored values, skipping this reset between
    	// days would carry one day's sums into the next.
    	this.setAllValues(SpatialPool.NH4_LATERAL_IN.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.NO3_LATERAL_IN.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DON_LATERAL_IN.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DOC_LATERAL_IN.getKeyText(), 0f);
    	
    	this.setAllValues(SpatialPool.NH4_LATERAL_OUT.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.NO3_LATERAL_OUT.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DON_LATERAL_OUT.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DOC_LATERAL_OUT.getKeyText(), 0f);

    	this.setAllValues(SpatialPool.NH4_LOSS.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.NO3_LOSS.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DON_LOSS.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.DOC_LOSS.getKeyText(), 0f);
    	
    	// Daily Fertilization buffers:
    	this.setAllValues(SpatialPool.FERTILIZATION_HUMUS_N_ADDED.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.FERTILIZATION_NO3_ADDED.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.FERTILIZATION_NH4_ADDED.getKeyText(), 0f);
    	
    	// Daily Tidewater flux buffers:
    	this.setAllValues(SpatialPool.TIDEWATER_ADDED.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.TIDEWATER_N_ADDED.getKeyText(), 0f);
    	this.setAllValues(SpatialPool.GROUNDWATER_STORAGE_ADDED.getKeyText(), 0f);
    }
    
    public void clearPerYearBuffers () {
    	;
    }
    
    
    /**
     * Reading never creates a pool; a missing pool reads as NaN.
     */
    public float getValueAt (final String keyText, int iCell, int iLayer) {
    	float fVal = Float.NaN;
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		fVal = dataPool.getValueFlt(iCell, iLayer);
    	}
    	return fVal;
    }
    
    /**
     * Returns the sum over the cell's layers, or NaN if the pool is missing.
     */
    public float getLayeredSumAt (final String keyText, int iCell) {
    	float fVal = Float.NaN;
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		fVal = dataPool.getLayeredSumFlt(iCell);
    	}
    	return fVal;
    }
    
    /**
     * A write to a pool that does not exist is dropped silently.
     */
    public void setValueAt (String keyText, int iCell, int iLayer, float value) {
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		dataPool.setValue(iCell, iLayer, value);
    	}
    }
    
    /**
     * Passes the double unchanged to SpatialData.setValue; a missing pool is ignored.
     */
    public void setValueAt (String keyText, int iCell, int iLayer, double value) {
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		dataPool.setValue(iCell, iLayer, value);
    	}
    }
    
    public void setAllValues (String keyText, float newValue) {
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		dataPool.setAllValues(newValue);
    	}
    }
    
    /**
     * Adds to the stored value in place; a missing pool is ignored.
     */
    public void addToValue (String keyText, int iCell, int iLayer, float addend) {
    	SpatialData dataPool = this.poolManager.getSpatialDataPool(keyText);
    	if (dataPool != null) {
    		dataPool.addToValue(iCell, iLayer, addend);
    	}
    }

    public void addToValue (String keyText, int iCell, int iLayer, double addend) {
    	// The double addend is narrowed to float before it is added, so any precision beyond float
    	// is lost.
    	this.addToValue(keyText, iCell, iLayer, (float) addend);    	
    }
    
    /**
     * Unlike the other accessors, this one creates a pool on first request when the key is a
     * SpatialPool constant name; an unknown key gives null. The other accessors never create a
     * pool, so until a pool is created here or in load, reads of it give NaN and writes to it are
     * lost.
     */
    public SpatialData getSpatialDataPool(String poolKeyText) {
    	SpatialData poolData = this.poolManager.getSpatialDataPool(poolKeyText);
    	if (poolData == null) {
    		SpatialPool poolInfo = SpatialPool.valueOfKeyText(poolKeyText);
    		if (poolInfo != null) {
    			poolData = this.poolManager.createSpatialDataPool(
    					poolInfo.getKeyText(), 
    					poolInfo.isLayered(), 
    					poolInfo.getColumnText(), 
    					poolInfo.getUnitsText(), 
    					poolInfo.getAvailabilityContext());
    		}
    	}
    	return poolData;
    }
    
    
}
