/*
 * Keeps named sparse pools in a map from pool key text to SparseData, and writes one pool layer to
 * a text grid file. The instance methods look up the pool by its key and pass the cell and layer
 * to SparseData. When the pool is unknown, each of them returns a neutral result (false, 0, null)
 * or does nothing. Only setSparsePoolValueAt with createIfMissing adds a pool, and only
 * clearSparsePool removes one. The static writer reads the clock, grid geometry and FID mask from
 * GlobalState and writes a header followed by one line of space-separated values per grid row.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.SparseData;
import gov.zenleza.velmautils.SpatialFileHeader;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages sparse pool data sources, keyed by pool text.
 *
 */
public class SparsePoolManager
{
   /**
    * Entries are added only by setSparsePoolValueAt with createIfMissing true and removed only by
    * clearSparsePool.
    */
   private Map<String, SparseData> sparsePools = new HashMap<String, SparseData>();

   /**
    * An unknown pool yields false, so callers can use this to tell a stored value apart from the 0
    * returned by getSparsePoolValueAt.
    */
   public boolean hasSparsePoolValueAt(String poolKeyText, int iCell, int iLayer)
   {
      boolean hasValue = false;
      if (sparsePools.containsKey(poolKeyText)) {
         SparseData sparseLayers = sparsePools.get(poolKeyText);
         hasValue = sparseLayers.hasValueAt(iCell, iLayer);
      }
      return hasValue;
   }

   /**
    * An unknown pool yields 0, which looks the same as a stored zero.
    */
   public float getSparsePoolValueAt(String poolKeyText, int iCell, int iLayer)
   {
      float cellValue = 0;
      // take no action if the pool is undefined
      if (sparsePools.containsKey(poolKeyText)) {
         SparseData sparseLayers = sparsePools.get(poolKeyText);
         cellValue = sparseLayers.getValueAt(iCell, iLayer);
      }
      return cellValue;
   }

   /**
    * The createIfMissing flag is used twice: once to make the pool here, and again when it is
    * passed on to SparseData.setValueAt for the cell itself.
    */
   public void setSparsePoolValueAt(String poolKeyText, int iCell, int iLayer, float cellValue, boolean createIfMissing)
   {
      // make the pool dynamically if requested
      if (!sparsePools.containsKey(poolKeyText)) {
         if (createIfMissing) {
            sparsePools.put(poolKeyText, new SparseData());
         } else {
            // take no action if the pool is undefined
            return;
         }
      }
      SparseData sparseLayers = sparsePools.get(poolKeyText);
      sparseLayers.setValueAt(iCell, iLayer, cellValue, createIfMissing);
   }

   /**
    * An unknown pool returns null rather than an empty map; writeSpatialDataMapFile handles null
    * and empty alike by writing nothing.
    */
   public Map<Integer, Float> getSparseCells(String poolKeyText, int iLayer)
   {
      Map<Integer, Float> sparseCells = null;
      // take no action if the pool is undefined
      if (sparsePools.containsKey(poolKeyText)) {
         SparseData sparseLayers = sparsePools.get(poolKeyText);
         sparseCells = sparseLayers.getSparseCells(iLayer);
      }
      return sparseCells;
   }

   public void clearSparsePool(String poolKeyText)
   {
      if (sparsePools.containsKey(poolKeyText)) {
         sparsePools.remove(poolKeyText);
      }
   }

   /**
    * A null or empty cellValues map returns before any file is opened, so no file is created for
    * that pool layer.
    */
   public static void writeSpatialDataMapFile(GlobalState globalState, String dataSourceName, int iLayer, Map<Integer, Float> cellValues,
           boolean trimOutputToWatershedBoundary)
   {
      if ((cellValues == null) || cellValues.isEmpty()) {
         return;
      }

      final boolean allowNonWatershedCellValues = false;
      float noData = (float) globalState.getNoDataValue();
      // Watershed cells missing from cellValues are written as 0, not as noData.
      float emptyCellValue = 0;

      PrintWriter writer = null;
      String fileName = "";
      try {
         // The loop number in the file name is one higher than the clock's value.
         int loop = globalState.getClock().getLoop() + 1;
         int year = globalState.getClock().getYear();
         int jday = globalState.getClock().getDayOfYear();
         fileName = SpatialDataWriter.buildDataFileName(dataSourceName, iLayer, loop, year, jday);
         writer = new PrintWriter(globalState.getOutputFullName(fileName));

         // set column and row start, end and count
         int iStartCol = trimOutputToWatershedBoundary ? globalState.xfidMin : 0; // 0-based FID
         int iStartRow = trimOutputToWatershedBoundary ? globalState.yfidMin : 0; // 0-based FID
         // With trimming, the window is the watershed's FID extent (start, width, height);
         // otherwise it covers the whole grid from column 0 and row 0.
         int cellCols = trimOutputToWatershedBoundary ? globalState.fidWidth : globalState.getColCount();
         int cellRows = trimOutputToWatershedBoundary ? globalState.fidHeight : globalState.getRowCount();
         float cellSize = globalState.getCellSize();
         boolean isLlCenter = false; // header is written as LLCORNER
         // The header origin is shifted to the window's first column and row, converting from the
         // grid's own corner or centre convention to the LLCORNER form written below.
         double xll = GridUtils.getXllValue(iStartCol, globalState.getColCount(), globalState.getXll(), globalState.isLlCenter(), cellSize);
         double yll = GridUtils.getYllValue(iStartRow, cellRows, globalState.getRowCount(), globalState.getYll(), globalState.isLlCenter(), cellSize);
         String headerText = SpatialFileHeader.getStateText(cellRows, cellCols, cellSize, xll, yll, isLlCenter, noData);
         writer.print(headerText);
         writer.flush();

         for (int iRow = iStartRow; iRow < (iStartRow + cellRows); iRow++) {
            for (int iCol = iStartCol; iCol < (iStartCol + cellCols); iCol++) {
               Float curValue = noData;
               // The cell index is row-major over the full grid even when the output is trimmed;
               // for example, with 10 columns, row 2 column 3 gives 2*10+3 = 23.
               int iCell = (iRow * globalState.getColCount()) + iCol;
               // check FID of current cell
               if (globalState.getFidAt(iCell) == 1) {
                  // Only cells whose FID is 1 get a data value; every other cell keeps noData.
                  curValue = cellValues.containsKey(iCell) ? cellValues.get(iCell) : emptyCellValue;
               }
               // A space goes before every value except the first in each row, so lines have no
               // leading separator.
               if (iCol > iStartCol) {
                  writer.print(" ");
               }
               writer.print(curValue);
            }
            writer.println();
            writer.flush();
         }
         GlobalState.anonLogger.info(String.format("%1$s Completed: Spatial File \"%2$s\"", globalState.getClock().getDateString(), fileName));
      } catch (Exception ex) {
         // Failures are logged and not rethrown, so the caller gets no sign that the file is
         // missing or incomplete.
         GlobalState.anonLogger.severe(ex.toString());
      } finally {
         // The writer is closed on both the normal and the failure path.
         if (writer != null) {
            writer.close();
         }
      }
   }
}
