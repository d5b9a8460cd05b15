/*
 * Writes one chosen spatial data source to an .asc grid file on each active clock tick. It also
 * builds and parses the file names that record the source, layer, loop, year and day, in the form
 * Spatial_name_layer_loop_year_day.asc. initializeSpatialDataSources must run first: it parses the
 * name and an optional 1-based layer, then binds either a SpatialData pool found through the
 * provider list or an annotated provider method. It stores the target object and method in fields
 * that isActive checks. writeSpatialData reads those fields, writes a header and then one line of
 * values per grid row, and clears the fields on any failure so later calls do nothing.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

/**
 * Holds one data source binding per instance; initializeSpatialDataSources sets the fields below,
 * and any failure in initialization or writing clears them.
 */
public class SpatialDataWriter extends SpatialWriterBase {

    /**
     * Selects how writeSpatialData reads a cell: POOL calls the SpatialData pool directly,
     * ACCESSOR invokes the annotated provider method through reflection.
     */
    private enum DataSourceCategory {

        POOL, ACCESSOR
    };

    public static String OUTPUT_FILE_EXTENSION = ".asc";

    public static String OUTPUT_FILE_PREFIX_ELEMENT = "Spatial";
    public static String OUTPUT_FILE_ELEMENT_SEPARATOR = "_";
    // These are also used as layer identifiers within output file names.
    public static String LAYER_TEXT_ALL_PREFIX = "ALL";
    public static String LAYER_TEXT_LAYERED_PREFIX = "L#";
    /**
     * Kept in dataSourceLayer when no layer is given; with a layered pool it selects the per-cell
     * sum across layers, and in file names it becomes ALL.
     */
    public static int NOT_LAYERED_LAYER_INDEX = -1;

    /**
     * Stays null when no source matches or setup fails; isActive is false while either this or
     * dataSourceObject is null.
     */
    private Method dataSourceGetMethod;
    private Object dataSourceObject;
    private DataSourceCategory dataSourceSignature;
    private String dataSourceName;
    /**
     * Zero-based layer converted from the 1-based number in the property text, or
     * NOT_LAYERED_LAYER_INDEX.
     */
    private int dataSourceLayer;

    @Override
    @Description({"The name (and sometimes, the comma-separated layer number) of the spatial data source.",
        "The name must be the exact (case-sensitive) name of a defined spatial data source.",
        "When the name references a layered spatial data source, append a comma and the layer number to the name.",
        "Layer numbers are 1-based, on the range [1, numberOfLayers]."})
    @Calibration
    public void initializeSpatialDataSources(String propertyText) {

        // Cleared first so that a failed or unmatched lookup leaves the writer inactive rather
        // than bound to an earlier source.
        dataSourceGetMethod = null;
        dataSourceObject = null;

        try {

            dataSourceLayer = NOT_LAYERED_LAYER_INDEX;

            // Depending on data source type and whether it's layered or not, you may need 1 or 2 parameters supplied
            // as values to the data element's get-method...

            String propertyTokens[] = propertyText.trim().split(",");

            // A second token is the layer, e.g. "X, 3" gives dataSourceLayer 2; tokens after a
            // second comma are ignored, and a non-numeric layer throws and is caught below.
            if (propertyTokens.length > 1) {

                dataSourceLayer = Integer.parseInt(propertyTokens[1].trim());
                dataSourceLayer--;

                // The valid zero-based range is [0, layerCount); a layer outside it is thrown,
                // caught below, and leaves the writer inactive.
                if ((dataSourceLayer < 0) || dataSourceLayer >= gS.getLayerCount()) {

                    String msg = new StringBuilder("Invalid spatial data layer=").append(dataSourceLayer).
                            append(" (valid range [1,").append(gS.getLayerCount()).
                            append("]).").toString();

                    throw new IllegalArgumentException(msg);
                }
            }

            dataSourceName = propertyTokens[0].trim();

            ISpatialDataProvider writerSource = null;

            // The first provider that owns a pool of this name wins, and pools take priority over
            // annotated accessor methods.
            for (ISpatialDataProvider iProvider : writerGetMethodSources) {
                if (iProvider.getSpatialDataPool(dataSourceName) != null) {
                    writerSource = iProvider;
                    break;
                }
            }

            if (writerSource != null) {
                SpatialData sourcePool = writerSource.getSpatialDataPool(dataSourceName);

                dataSourceObject = sourcePool;

                // some amount of polymorphism can be assumed here...

                Class<?> methodSource = sourcePool.getClass().getSuperclass();

                // A layered pool with no layer is written as the per-cell sum over its layers;
                // otherwise the value at the given layer is read.
                if (sourcePool.isLayered() && dataSourceLayer < 0) {
                    dataSourceGetMethod = methodSource.getMethod("getLayeredSumFlt", int.class);
                } else {
                    dataSourceGetMethod = methodSource.getMethod("getValueFlt", int.class, int.class);
                }

                dataSourceSignature = DataSourceCategory.POOL;

            } else {

                // Searches each provider's declared methods for a SpatialDataSource annotation
                // whose name matches exactly; the labeled block lets a match leave both loops at
                // once.
                methodfinder:
                {

                    for (ISpatialDataProvider iProvider : writerGetMethodSources) {

                        Class<?> iProviderClass = iProvider.getClass();

                        for (Method aMethod : iProviderClass.getDeclaredMethods()) {

                            aMethod.setAccessible(true);

                            if (aMethod.isAnnotationPresent(SpatialDataSource.class)) {

                                SpatialDataSource aMethodAn = aMethod.getAnnotation(SpatialDataSource.class);
                                if (aMethodAn.name().equals(dataSourceName)) {

                                    dataSourceObject = iProvider;

                                    // The accessor is resolved again by parameter count, with one
                                    // int (cell) when no layer is given and two ints (cell, layer)
                                    // otherwise. getMethod finds only public methods, so a missing
                                    // or non-public overload throws and the writer stays inactive.
                                    if (dataSourceLayer < 0) {
                                        dataSourceGetMethod = iProviderClass.getMethod(aMethod.getName(), int.class);
                                    } else {
                                        dataSourceGetMethod = iProviderClass.getMethod(aMethod.getName(), int.class, int.class);
                                    }

                                    dataSourceSignature = DataSourceCategory.ACCESSOR;

                                    break methodfinder;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {

            // Any failure above, including a bad layer number or a missing method, clears the
            // binding and is logged instead of propagated.
            dataSourceGetMethod = null;
            dataSourceObject = null;

            StringBuilder sb = new StringBuilder("Exception during Spatial Data Writer data-source initialization:");

            sb.append(new StringBuilder(" data=").append(dataSourceName).toString());
            sb.append(new StringBuilder(" layer=").append(dataSourceLayer).toString());
            sb.append(new StringBuilder(" exception=\"").append(ex.toString()).append("\"").toString());

            GlobalState.anonLogger.warning(sb.toString());
        }

        // Also reached without any exception when no pool or annotated method matched the name.
        if (!isActive()) {

            StringBuilder sb = new StringBuilder("INACTIVE Spatial Data Writer! No data-writing can occur for:");

            sb.append(new StringBuilder(" type=").append(this.getClass().getName()).toString());
            sb.append(new StringBuilder(" data=").append(dataSourceName).toString());
            sb.append(new StringBuilder(" layer=").append(dataSourceLayer).toString());

            GlobalState.anonLogger.warning(sb.toString());
        }
    }

    public SpatialDataWriter(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {

        super(gS, writerSources, props);

        // modelClass is read from the same properties passed to the base constructor.
        modelClass = props.getProperty("modelClass");
    }

    @Override
    public boolean isActive() {

        if (dataSourceGetMethod == null || dataSourceObject == null) {

            return false;
        }

        return true;
    }

    @Override
    public String getDataSourceText() {

        // Uses the literal name NULL when no method is bound or the name is empty, so the text can
        // still be built.
        String name = (dataSourceGetMethod == null || dataSourceName.isEmpty()) ? "NULL" : dataSourceName;

        return buildDataSourceText(name, dataSourceLayer);
    }

    private String getDataSourceFileName(int loop, int year, int jday) {

        String name = (dataSourceGetMethod == null || dataSourceName.isEmpty()) ? "NULL" : dataSourceName;

        return buildDataFileName(name, dataSourceLayer, loop, year, jday);
    }

    /**
     * Joins name and layer text with the layer shown 1-based, e.g. ("X", 2) gives "X_L#3" and
     * ("X", -1) gives "X_ALL".
     */
    public static String buildDataSourceText(String nameText, int sourceLayer) {

        String layerText = (sourceLayer < 0) ? LAYER_TEXT_ALL_PREFIX
                : new StringBuilder(String.valueOf(LAYER_TEXT_LAYERED_PREFIX)).append(String.valueOf(sourceLayer + 1)).toString();

        return new StringBuilder(String.valueOf(nameText)).append(OUTPUT_FILE_ELEMENT_SEPARATOR).append(layerText).toString();
    }

    /**
     * For example ("X", 0, 1, 5, 45) gives "Spatial_X_L#1_1_5_45.asc"; getDataFileNameElements
     * splits such a name back into its parts.
     */
    public static String buildDataFileName(String dataSourceName, int dataSourceLayer, int loop, int year, int jday) {

        String dataName = buildDataSourceText(dataSourceName, dataSourceLayer);
        StringBuilder sb = new StringBuilder(OUTPUT_FILE_PREFIX_ELEMENT);

        sb.append(new StringBuilder(String.valueOf(OUTPUT_FILE_ELEMENT_SEPARATOR)).append(dataName).toString());
        sb.append(new StringBuilder(String.valueOf(OUTPUT_FILE_ELEMENT_SEPARATOR)).append(loop).toString());
        sb.append(new StringBuilder(String.valueOf(OUTPUT_FILE_ELEMENT_SEPARATOR)).append(year).toString());
        sb.append(new StringBuilder(String.valueOf(OUTPUT_FILE_ELEMENT_SEPARATOR)).append(jday).toString());
        sb.append(OUTPUT_FILE_EXTENSION);

        return sb.toString();
    }

    /**
     * Returns {name, layer text, loop, year, day} as strings, or null when the input is null,
     * lacks the prefix or extension, or has too few tokens.
     */
    public static String[] getDataFileNameElements(String dataFileName) {

        int iName = 0;
        int iLayer = 1, iLoop = 2, iYear = 3, iJday = 4;
        String[] elements = new String[5];

        try {

            if (dataFileName.startsWith(OUTPUT_FILE_PREFIX_ELEMENT) && dataFileName.endsWith(OUTPUT_FILE_EXTENSION)) {

                // slice off the trailing ".asc" portion
                String trimmedName = dataFileName.trim().replace(OUTPUT_FILE_EXTENSION, "");
                String[] nameTokens = trimmedName.split(OUTPUT_FILE_ELEMENT_SEPARATOR);
                int nameTokensCount = nameTokens.length;
                int iPos;

                // The first token is known to be OUTPUT_FILE_PREFIX_ELEMENT; don't add it to the results

                iPos = nameTokensCount - 1;
                // Tokens are taken from the end because the name may contain separators:
                // "Spatial_a_b_L#1_1_5_45.asc" splits into 7 tokens, giving day 45, year 5, loop
                // 1, layer L#1 and name a_b.
                elements[iJday] = nameTokens[iPos--];
                elements[iYear] = nameTokens[iPos--];
                elements[iLoop] = nameTokens[iPos--];
                elements[iLayer] = nameTokens[iPos];

                // The data source name may itself contain separators; rejoin the tokens before the layer token.
                StringBuilder sbDataSourceName = new StringBuilder();
                int namePos = 1;

                // Joins tokens 1 through iPos-1; when the layer token directly follows the prefix,
                // the name comes out empty.
                while (namePos < iPos) {

                    if (namePos != 1) {
                        sbDataSourceName.append(OUTPUT_FILE_ELEMENT_SEPARATOR);
                    }

                    sbDataSourceName.append(nameTokens[namePos++]);
                }

                elements[iName] = sbDataSourceName.toString();

            } else { // not a valid data writer file name!

                elements = null;
            }

        } catch (Exception ex) {

            elements = null; // not a valid data writer file name!
        }

        return elements;
    }

    /**
     * Maps layer text to an index: ALL gives 0, and L#n gives n-1 for n from 1 to 4. Null, empty,
     * unparsable or other text gives -1.
     */
    public static int getSpatialDataLayerIndex(String dataLayerText) {

        int iLayer = -1;
        if (!Utils.isNullOrEmpty(dataLayerText)) {

            if (dataLayerText.equals(LAYER_TEXT_ALL_PREFIX)) {

                iLayer = 0;

            } else if (dataLayerText.startsWith(LAYER_TEXT_LAYERED_PREFIX)) {

                String numberText = dataLayerText.replace(LAYER_TEXT_LAYERED_PREFIX, "").trim();

                iLayer = Utils.tryParse(numberText, -1);

                // For example L#3 gives 2 and L#5 gives -1; an unparsable number defaults to -1,
                // becomes -2 here and is reset to -1 below.
                iLayer = (iLayer > 4) ? -1 : iLayer - 1;

                if (iLayer < 0) {
                    iLayer = -1;
                }

            } else {

                iLayer = -1;
            }
        }
        return iLayer;
    }

    @Override
    public String getFileExt() {

        // Returned without the leading dot that OUTPUT_FILE_EXTENSION carries.
        return "asc";
    }

    @Override
    public String getDataSourceName() {

        return dataSourceName;
    }

    @Override
    public boolean needsDataBuffer() {

        // True only when the bound object is a SpatialDataWriterManager; pool-bound writers and
        // other providers get no buffer.
        if (dataSourceObject != null && (dataSourceObject instanceof SpatialDataWriterManager)) {
            return true;
        }

        return false;
    }

    @Override
    public void writeSpatialData(ISimulatorClock clock) {

        if (!isActive()) {

            return;
        }

        PrintWriter wtr = null;
        String fileName = "";

        try {

            // The clock's loop is shown 1-based in file names.
            int iLoop = clock.getLoop() + 1;
            int iYear = clock.getYear();
            int jDay = clock.getDayOfYear();

            // isActiveNow from the base class decides whether this tick writes; inactive ticks
            // produce no file.
            if (isActiveNow(clock)) {

                fileName = getDataSourceFileName(iLoop, iYear, jDay);

                GlobalState.anonLogger.info(String.format("%1$s %2$s writing: \"%3$s\"",
                        clock.getDateString(), this.getClass().getSimpleName(), fileName));

                // With no resultsLocation the file goes to the global output location. Otherwise
                // it goes into that directory, which is created if missing and must not be an
                // existing plain file.
                if (resultsLocation == null) {

                    wtr = new PrintWriter(gS.getOutputFullName(fileName));

                } else {

                    if (resultsLocation.exists()) {

                        if (resultsLocation.isFile()) {

                            String failMsg = new StringBuilder("FAIL: Spatial Writer Location already exists as a file name: \"")
                                    .append(resultsLocation.getPath())
                                    .append("\"")
                                    .toString();

                            throw new IllegalStateException(failMsg);
                        }

                    } else {

                        resultsLocation.mkdirs();
                    }

                    wtr = new PrintWriter(new File(resultsLocation, fileName).getPath());
                }

                // When trimming, only the watershed window starting at (xfidMin, yfidMin) is
                // written; otherwise the full grid is written.
                int iStartCol = (trimOutputToWatershedBoundary) ? gS.xfidMin : 0;
                int iStartRow = (trimOutputToWatershedBoundary) ? gS.yfidMin : 0;

                int cellCols = (trimOutputToWatershedBoundary) ? gS.fidWidth : gS.getColCount();
                int cellRows = (trimOutputToWatershedBoundary) ? gS.fidHeight : gS.getRowCount();

                float cellSize = gS.getCellSize();
                float noData = (float) gS.getNoDataValue();
                boolean isLlCenter = false;

                // GridUtils computes the lower-left coordinates from the first written column and
                // row, so the header follows the window actually written.
                double xll = GridUtils.getXllValue(iStartCol, gS.getColCount(), gS.getXll(), gS.isLlCenter(), cellSize);
                double yll = GridUtils.getYllValue(iStartRow, cellRows, gS.getRowCount(), gS.getYll(), gS.isLlCenter(), cellSize);

                String headerText = SpatialFileHeader.getStateText(cellRows, cellCols, cellSize, xll, yll, false, noData);

                wtr.print(headerText);
                wtr.flush();

                Float curValue;

                for (int iRow = iStartRow; iRow < cellRows + iStartRow; iRow++) {

                    for (int iCol = iStartCol; iCol < cellCols + iStartCol; iCol++) {

                        curValue = noData;

                        // Cells are indexed row-major over the full grid width even when trimming,
                        // e.g. row 2, column 3 of a 10-column grid is cell 23.
                        int iCell = (iRow * gS.getColCount()) + iCol;

                        // Cells outside the watershed (fid not 1) are written as noData unless
                        // allowNonWatershedCellValues is set.
                        if (allowNonWatershedCellValues || (gS.getFidAt(iCell) == 1)) {

                            // All special pool-class cases resolved earlier!

                            if (dataSourceSignature == DataSourceCategory.POOL) {

                                // The pool is called directly rather than through the reflected
                                // method; an unlayered pool with no layer given is read at layer
                                // 0.
                                SpatialData sourcePool = (SpatialData) dataSourceObject;

                                if (sourcePool.isLayered() && dataSourceLayer < 0) {
                                    curValue = new Float(sourcePool.getLayeredSumFlt(iCell));
                                } else {
                                    int iLayer = (dataSourceLayer < 0) ? 0 : dataSourceLayer;
                                    curValue = new Float(sourcePool.getValueFlt(iCell, iLayer));
                                }

                            } else if (dataSourceGetMethod.getParameterTypes().length < 2) {

                                // Accessor results pass through toString into Float, so the method
                                // may return any value whose text parses as a float.
                                curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject, iCell).toString());

                            } else {

                                curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject, iCell, dataSourceLayer).toString());
                            }
                        }

                        // Values are space-separated within a row, one row per line, and flushed
                        // after each row.
                        if (iCol > iStartCol) {
                            wtr.print(" ");
                        }

                        wtr.print(curValue);
                    }

                    wtr.println();
                    wtr.flush();
                }

                GlobalState.anonLogger.info(String.format("%1$s Completed: Spatial File \"%2$s\"", clock.getDateString(), fileName));
            }

        } catch (Exception ex) {

            // Clearing the binding leaves this writer inactive for every later tick.
            dataSourceGetMethod = null;
            dataSourceObject = null;

            String failFmt = "%1$s Exception while writing spatial data: data=%2$s layer=%3$s file=\"%4$s\" exception=\"%5$s\"";
            String failMsg = String.format(failFmt, clock.getDateString(), dataSourceName, dataSourceLayer, fileName, ex.toString());

            GlobalState.anonLogger.warning(failMsg);

            failFmt = "%1$s DEACTIVATED SpatialDataWriter for: data=%2$s layer=%3$s";
            failMsg = String.format(failFmt, clock.getDateString(), dataSourceName, dataSourceLayer);

            GlobalState.anonLogger.warning(failMsg);

        } finally {
            // The file is closed whether or not writing succeeded.
            if (wtr != null) {
                wtr.close();
            }
        }
    }

}
