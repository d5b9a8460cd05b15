package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * SpatialStateWriter writes a simplified &quot;current state&quot; of the
 * simulator's spatial data pools to a CSV file.
 * 
 */
public class SpatialStateWriter extends SpatialWriterBase {

  /**
   * Declared without an initializer because subclass field initializers run after the base
   * constructor returns. An initializer here would discard a value assigned while that constructor
   * runs. The order of the names sets the CSV column order.
   */
  private List<String> spatialPoolNames;

  @Description({
      "The comma-separated list of spatial data pools to write spatial data for.",
      "Each name in the list must be the exact (case-sensitive) name of a defined spatial data source." })
  @InitializationDefault("STANDING_WATER, WATER_STORED, NH4, NO3, HUMUS, DON, DOC, BIOMASS_LEAF_N, BIOMASS_AG_STEM_N, BIOMASS_BG_STEM_N, BIOMASS_ROOT_N, DETRITUS_LEAF_N, DETRITUS_AG_STEM_N, DETRITUS_BG_STEM_N, DETRITUS_ROOT_N")
  @Calibration
  public void initializeSpatialDataSources(String propertyText) {
    spatialPoolNames = new ArrayList<String>();
    // Each token is trimmed, so "NH4, NO3" gives the names "NH4" and "NO3".
    String[] nameTokens = propertyText.split(",");
    for (String poolName : nameTokens) {
      spatialPoolNames.add(poolName.trim());
    }
  }

  // CONSTRUCTOR
  public SpatialStateWriter(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {
    super(gS, writerSources, props);
    // getDetailsText reports this value as the writer's type.
    modelClass = SpatialStateWriter.class.getName();
  }

  @Override
  public boolean isActive() {
    // This writer has no on/off toggle. Output timing is left entirely to isActiveNow.
    return true;
  }

  /**
   * getDataSourceText
   * 
   * @return a comma delimited string with a token for the name of each data
   *         pool on the writer's source list
   */
  @Override
  public String getDataSourceText() {
    return Utils.makeString(spatialPoolNames, ", ");
  }

  @Override
  public String getFileExt() {
    return "csv";
  }

  /**
   * WRITE THE SPATIAL STATE CSV FILE. The format is simple: The first row is a
   * list of column names, where the first column is &quot;iCell&quot; and each
   * other column is the key text of a spatial data pool followed by its layer
   * number, as in poolKey:Layer=X, where X is a number between 1 and the number
   * of layers defined for the pool.
   * <p>
   * Except for the column names (first row) each value in the first column is a
   * cell index and all other columns are the output value of the referenced
   * spatial data source for the numbered cell.
   * 
   * @see SpatialData
   * 
   */
  @Override
  public void writeSpatialData(ISimulatorClock clock) {
    PrintWriter wtr = null;
    String fileName = "";
    try {
      // The clock's loop is zero-based, but file names and the loop schedule are one-based. For
      // example, loop 0, year 2000, day 45 gives "SpatialState_1_2000_45.csv".
      int iLoop = clock.getLoop() + 1;
      int iYear = clock.getYear();
      int jDay = clock.getDayOfYear();

      if (this.isActiveNow(clock)) {
        String nameFmt = "SpatialState_%1$s_%2$s_%3$s.%4$s";
        fileName = String.format(nameFmt, iLoop, iYear, jDay, this.getFileExt());
        GlobalState.anonLogger.info(
            String.format("%1$s Writing Spatial State File \"%2$s\"", clock.getDateString(), fileName));
        wtr = new PrintWriter(gS.getOutputFullName(fileName));

        int iStartCol = 0;
        int iStartRow = 0;
        int cellCols = gS.getColCount();
        int cellRows = gS.getRowCount();
        final float noData = (float) gS.getNoDataValue();
        // Trimming narrows only the rows and columns visited. Cell indices are still computed
        // against the full grid width.
        if (this.trimOutputToWatershedBoundary) {
          iStartCol = gS.xfidMin;
          cellCols = gS.fidWidth;
          iStartRow = gS.yfidMin;
          cellRows = gS.fidHeight;
        }

        // STEP 1: MAKE HEADER
        List<SpatialData> spatialPools = new ArrayList<>(spatialPoolNames.size());
        StringBuilder sbHeader = new StringBuilder(getCellIndexColumnHeaderText()); // iCell
        for (String poolName : spatialPoolNames) {
          SpatialData poolData = gS.getSpatialDataPool(poolName);
          // A name with no matching pool is left out of both the header and every data row, so the
          // header and value columns stay aligned.
          if (poolData != null) {
            spatialPools.add(poolData);
            // Each layer of a pool gets its own column, so a 3-layer pool adds three columns.
            for (int iLayer = 0; iLayer < poolData.getLayerCount(); iLayer += 1) {
              sbHeader.append(new StringBuilder(",").append(getColumnHeaderText(poolData.getKeyText(), iLayer)).toString());
            }
          } else {
            String warnMsg = new StringBuilder("Cannot find Spatial Data Pool Named \"").append(poolName)
                .append("\" -- output skipped.")
                .toString();
            GlobalState.anonLogger.warning(warnMsg);
          }
        }
        wtr.println(sbHeader.toString());
        wtr.flush();

        // STEP 2: OUTPUT DATA VALUES
        for (int iRow = iStartRow; iRow < (cellRows + iStartRow); iRow += 1) {
          for (int iCol = iStartCol; iCol < (cellCols + iStartCol); iCol += 1) {
            // The index is always based on the full grid column count, even when trimmed. With 100
            // columns, row 3 and column 7 give cell 307.
            int iCell = (iRow * gS.getColCount()) + iCol;
            StringBuilder sbCell = new StringBuilder();
            sbCell.append(iCell);
            for (SpatialData poolData : spatialPools) {
              for (int iLayer = 0; iLayer < poolData.getLayerCount(); iLayer += 1) {
                // A FID of 1 marks a watershed cell. Other cells get the grid's no-data value
                // unless allowNonWatershedCellValues is set.
                float fVal = (allowNonWatershedCellValues || gS.getFidAt(iCell) == 1) ? poolData.getValueFlt(iCell, iLayer) : noData;
                sbCell.append(new StringBuilder(",").append(fVal).toString());
              }
            }
            wtr.println(sbCell.toString());
            wtr.flush();
          }
        }
        GlobalState.anonLogger.info(
            String.format("%1$s Completed: Spatial State File \"%2$s\"", clock.getDateString(), fileName));
      }
      // ELSE SKIP FILE GENERATION THIS LOOP
    } catch (Exception ex) {
      // Failures are logged and not rethrown, so the simulation continues. A partially written
      // file may remain, and the finally block still closes the writer.
      String msg = new StringBuilder("Caught exception:").append(ex.getMessage()).toString();
      GlobalState.anonLogger.severe(msg);
      ex.printStackTrace();
      String err = new StringBuilder("Cannot write Spatial  State File \"").append(fileName).append("\"").toString();
      GlobalState.anonLogger.severe(err);
    } finally {
      if (wtr != null)
        wtr.close();
    }
  }

  public static String getCellIndexColumnHeaderText() {
    return "iCell";
  }

  public static String getColumnHeaderText(String poolKeyText, int iLayer) {
    // Header layer numbers are one-based. Key "NH4" with layer index 0 gives "NH4:Layer=1".
    return String.format("%1$s:Layer=%2$d", poolKeyText, iLayer + 1);
  }

  /**
   * Returns the text before the first colon, trimmed. "NH4:Layer=1" gives "NH4". Text with no
   * colon comes back whole, trimmed.
   */
  public static String getPoolKeyText(String columnHeaderText) {
    String poolKeyText = "";
    String[] tokens = columnHeaderText.split(":");
    if (tokens.length > 0) {
      poolKeyText = tokens[0].trim();
    }
    return poolKeyText;
  }

  /**
   * 
   * @param columnHeaderText
   * @return the zero-based layer index extracted from the column header, or -1
   *         if the column text is not in the right format
   */
  public static int getLayerIndex(String columnHeaderText) {
    int iLayer = -1;
    String[] tokens = columnHeaderText.split(":");
    if (tokens.length > 1) {
      tokens = tokens[1].split("=");
      if (tokens.length > 1) {
        iLayer = Utils.tryParse(tokens[1], -1);
        // Converts the one-based header number back to a zero-based index. "NH4:Layer=3" gives 2.
        if (iLayer > 0) {
          iLayer -= 1;
        }
      }
    }
    return iLayer;
  }
}
