package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of the water temperature calculations.
 */
public class WaterTemperature implements IVerticalTransport, ILateralTransport {

  /**
   * Updates the water temperature pool by using the ground temperature pool values.
   */
  public void updateWaterTemperaturePool(VelmaSimulatorEngine simEngine, boolean useLegacyBehavior) {
    GlobalState gS = simEngine.getGlobalState();

    if (useLegacyBehavior) {
      SpatialData soilLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
      SpatialData waterLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);

      for (int i = 0; i < gS.getSidCount(); i++) {
        // Processing sid location
        int iCell = gS.getSidAt(i);
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
          // On step 0 each layer is seeded from air temperature; after that it copies the ground
          // temperature of the same layer.
          float aT = gS.getClock().getStep() == 0 ? gS.getAirTemperature(iCell) : soilLayersTpool.getValueFlt(iCell, iLayer);
          waterLayersTpool.setValue(iCell, iLayer, aT);
        }
      }
      return;
    }

    // This whole-grid path derives inflow weights from the DEM itself instead of reading them from
    // a step state.
    for (int i = 0; i < gS.getSidCount(); i++) {
      // Processing sid location
      int iCell = gS.getSidAt(i);

      updateWaterTemperatureAt(iCell, gS);
    }
  }

  /**
   * Updates the water temperature of a single cell by using the ground temperature pool values.
   */
  public void updateWaterTemperatureAtCell(int iCell, VelmaSimulatorEngine simEngine, boolean useLegacyBehavior, LocalStepState stepState) {
    GlobalState gS = simEngine.getGlobalState();

    if (useLegacyBehavior) {
      SpatialData soilLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
      SpatialData waterLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);

      for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
        // Same seeding rule as the whole-grid legacy path, limited to one cell.
        float aT = gS.getClock().getStep() == 0 ? gS.getAirTemperature(iCell) : soilLayersTpool.getValueFlt(iCell, iLayer);
        waterLayersTpool.setValue(iCell, iLayer, aT);
      }
      return;
    }
    updateWaterTemperatureAt(iCell, gS, stepState);
  }

  /*
   * Calculates water T for submerged layers from the lateral outflow of upslope neighbours.
   */	
  private static void updateWaterTemperatureAt(int iCell, GlobalState gS) {
    ISimulatorClock clock = gS.getClock();
    SpatialData lateralOutflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_OUTFLOW);

    // for each submerged layer, list water mass coming into this cell from adjacent cells on a per directional basis
    List<Map<Integer,Double>> qInContributors = new ArrayList<Map<Integer,Double>>(gS.getLayerCount());
    for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
      qInContributors.add(iLayer, new TreeMap<Integer,Double>());
    }

    for (int k = 1; k <= 8; k++) {
      int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
      if (iAdjacent != -1) {
        // adjacent cell must be in the same catchment
        if (gS.areCellsInSameCatchment(iCell, iAdjacent, k)) {
          // is adjacent cell upslope?
          if (gS.getDemAt(iCell) < gS.getDemAt(iAdjacent)) {
            double hg = (gS.getDemAt(iAdjacent) - gS.getDemAt(iCell)) / gS.dd(k);
            double ww2 = 0;

            // find the sum of all slopes from adjacent cell to any lower cell
            for (int k2 = 1; k2 <= 8; k2++) {
              int iAdjacent2 = gS.getAdjacentCellIndex(iAdjacent, k2);
              if (iAdjacent2 != -1) {
                // adjacent cell must be in the same catchment
                if (gS.areCellsInSameCatchment(iAdjacent, iAdjacent2, k2)) {
                  double gTmp = (gS.getDemAt(iAdjacent) - gS.getDemAt(iAdjacent2)) / gS.dd(k2); 
                  // Uphill slopes count as zero, so they cannot shrink the neighbour's total
                  // downhill slope.
                  if (gTmp < 0) { gTmp = 0; } // ("no sink");
                  ww2 += gTmp;
                }
              }
            }

            // With no downhill slope at all the neighbour contributes nothing, and the division is
            // skipped.
            if (ww2 > 0) {
              // weight the adjacent cell's outflow by the slope share towards this cell
              for (int iLayer = 0; iLayer < 4; iLayer++) {
                double qout = lateralOutflow.getValueDbl(iAdjacent, iLayer);
                // For a cell that depends on another watershed, this step's outflow comes from the
                // dependency data instead of the local pool.
                if (gS.dependencyData.isDependentUpon(iAdjacent)) {
                  qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), iLayer);
                }
                // TODO assess if this should be hg, or hg/ww
                double qin = (hg / ww2) * qout;

                qInContributors.get(iLayer).put(iAdjacent,qin);
              }
            }
          }
        }
      }
    }

    // DEBUG
    if (iCell == gS.getOutletI()) {
      for (int iLayer = 0; iLayer < 4; iLayer++) {
        StringBuilder sb = new StringBuilder("OLD-stepBy");
        sb.append(String.format(",%1$d", clock.getStep())); 
        sb.append(String.format(",%1$d", iCell)); 
        sb.append(String.format(",%1$d", iLayer)); 
        for (int iAdjacent : qInContributors.get(iLayer).keySet()) {
          sb.append(String.format(",%1$d", iAdjacent)); 
          sb.append(String.format(",%1$s", qInContributors.get(iLayer).get(iAdjacent))); 
        }
        if (qInContributors.get(iLayer).size() > 0) {
          GlobalState.anonLogger.finest(sb.toString());
        }
      }
    }

    // TODO setup the ground temperature pools
    SpatialData waterLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);

    // Layer 0 takes the ground temperature directly; only layers 1 to 3 are mixed.
    for (int iLayer = 0; iLayer < 1; iLayer++) {
      double groundTemp = gS.getGroundTemperatureAt(iCell, iLayer);
      waterLayersTpool.setValue(iCell, iLayer, groundTemp);
    }

    // The pool is written in place, so a contributor already handled this step supplies its new
    // temperature, and one not yet handled supplies its old one.
    for (int iLayer = 1; iLayer < 4; iLayer++) {
      double waterSz = gS.getSzAt(iCell, iLayer);
      double waterT1 = waterLayersTpool.getValueDbl(iCell, iLayer);
      double waterT2 = calc3dWaterTempMixingAt(iCell, iLayer, waterT1, waterSz, qInContributors.get(iLayer), waterLayersTpool, gS);
      waterLayersTpool.setValue(iCell, iLayer, waterT2);
    }
  }

  /**
   * Updates the water temperature of a single cell.
   * 
   * This overload of updateWaterTemperatureAt uses water temperature mixing for a cell.
   * 
   * @param iCell Index of the cell.
   * @param gS GlobalState for the simulation.
   * @param stepState Current local step state.
   */
  private static void updateWaterTemperatureAt(int iCell, GlobalState gS, LocalStepState stepState) {
    SpatialData waterLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);
    
    List<Map<Integer, Double>> directionalInflows = 
    		stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_LATERAL_IN.getKeyText());

    // DEBUG
    if (iCell == gS.getOutletI()) {
      for (int iLayer = 0; iLayer < 4; iLayer++) {
        StringBuilder sb = new StringBuilder("NEW-stepBy");
        sb.append(String.format(",%1$d", gS.getClock().getStep())); 
        sb.append(String.format(",%1$d", iCell)); 
        sb.append(String.format(",%1$d", iLayer)); 
        for (int iAdjacent : directionalInflows.get(iLayer).keySet()) {
          sb.append(String.format(",%1$d", iAdjacent)); 
          sb.append(String.format(",%1$s", directionalInflows.get(iLayer).get(iAdjacent))); 
        }
        if (directionalInflows.get(iLayer).size() > 0) {
          GlobalState.anonLogger.finest(sb.toString());
        }
      }
    }
    
    // TODO setup the ground temperature pools
    for (int iLayer = 0; iLayer < 1; iLayer++) {
      double groundTemp = gS.getGroundTemperatureAt(iCell, iLayer);
      waterLayersTpool.setValue(iCell, iLayer, groundTemp);
    }

    for (int iLayer = 1; iLayer < 4; iLayer++) {
      double waterSz = gS.getSzAt(iCell, iLayer);

      double waterT1 = waterLayersTpool.getValueDbl(iCell, iLayer);
      double waterT2 = calc3dWaterTempMixingAt(iCell, iLayer, waterT1, waterSz, directionalInflows.get(iLayer), waterLayersTpool, gS);
      waterLayersTpool.setValue(iCell, iLayer, waterT2);
    }
  }

  /**
   * Calculates updated water temperature based on the current temperature and incoming water.
   * 
   * @param iCell Index of the cell.
   * @param iLayer Layer index within the cell.
   * @param iCellT Previous temperature of the water in the cell.
   * @param iCellM Mass of the water in the cell.
   * @param waterMasses Masses of inbound water.
   * @param waterTemps Temperatures of inbound water (in the same layer).
   * @param gS GlobalState for the simulation.
   * @return The water temperature.
   */
  protected static double calc3dWaterTempMixingAt(int iCell, int iLayer, double iCellT, double iCellM, Map<Integer, Double> waterMasses,
      SpatialData waterTemps, GlobalState gS) {

    // This is a mass-weighted mean of the resident water, rain at air temperature, and each
    // contributor at its own temperature in the same layer. For example, 10 at 5, rain 2 at 15 and
    // inflow 8 at 10 give 160 / 20 = 8. The specific heat cancels out. With zero resident mass,
    // rain and inflow the result is NaN.
    double specificHeat = 1d;
    double sigmaNumerator = specificHeat * iCellM * iCellT;
    double sigmaDenominator = iCellM;

    // this seems to be the equivalent of "rain fell on the soil"
    float aT = gS.getAirTemperature(iCell);
    float rain = gS.getRain(iCell);
    sigmaNumerator += rain * aT;
    sigmaDenominator += rain;

    double soilsWaterTemp = iCellT;
    for (int iContributor : waterMasses.keySet()) {
      double m1 = waterMasses.get(iContributor);
      double t1 = waterTemps.getValueDbl(iContributor, iLayer);

      sigmaNumerator += specificHeat * m1 * t1;
      sigmaDenominator += m1;
    }
    soilsWaterTemp = sigmaNumerator / sigmaDenominator;

    return soilsWaterTemp;
  }


  protected static double calc3dWaterTempMixing(int iCell, List<Double> waterTemps, List<Double> waterMasses) {
    double soilsWaterTemp = 0d;
    final double specHeat = 4184.0d;

    double m2 = waterMasses.get(0);

    double t2 = waterTemps.get(0);
    for (int i = 1; i < waterMasses.size(); i++) {
      double m1 = waterMasses.get(i);
      double t1 = waterTemps.get(i);
      double numerator = specHeat * m1 * t1 + specHeat * m2 * t2;
      double denominator = specHeat * m1 + specHeat * m2;
      soilsWaterTemp = numerator / denominator;
      m2 += m1;
      t2 = soilsWaterTemp;
    }
    return soilsWaterTemp;
  } 	


  /**
   * All transport callbacks in this class are empty; temperature changes only through the update
   * methods above.
   */
  @Override
  public void lateralFlowStart(VelmaSimulatorEngine simEngine,
      LocalStepState stepState) {
    // Nothing to do for BM water temperature.
  }


  @Override
  public void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine,
      LocalStepState stepState, boolean isDependencyCell) {
    // Nothing to do for BM water temperature.
  }


  @Override
  public void lateralFlow(int iCell, int adjacentDirection, double ww, 
      VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
    // Nothing to do for BM water temperature.
  }


  @Override
  public void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine,
      LocalStepState stepState, boolean isDependencyCell) {
    // Nothing to do for BM water temperature.
  }


  @Override
  public void lateralFlowEnd(VelmaSimulatorEngine simEngine,
      LocalStepState stepState) {
    // Nothing to do for BM water temperature.
  }


  @Override
  public void verticalFlowStart(VelmaSimulatorEngine simEngine,
      LocalStepState stepState) {
    // Nothing to do for BM water temperature.
  }
  
  @Override
  public void verticalFlow(int iCell, VelmaSimulatorEngine simEngine,
      LocalStepState stepState) {
    // Nothing to do for BM water temperature.
  }
  
  @Override
  public void verticalFlowEnd(VelmaSimulatorEngine simEngine,
      LocalStepState stepState) {
    // Nothing to do for BM water temperature.
  }
}
