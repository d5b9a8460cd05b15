package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class contains utility methods for calculating a stream's temperature
 */
public class StreamTemperatureModel {

  /**
   * Every cell starts at this value before channel cells are overwritten below.
   */
  public static final double DEFAULT_INITIAL_WATER_SURFACE_TEMPERATURE_VALUE = 12.0;

  // Significant constants used by temperature model
  final double inputCw = 4.184e3;       // J/kg/deg K
  final double inputLv = 2.44e6;        // J/kg
  final double rho = 1000;              // kg/m3
  final double hsb = 6.7;               // J/s/m2/deg C
  final double specificHeatOfWater = 4.2; // By Mass based on water density of 1000 kg/m3 is equivalent to inputCw

  public void initializeForRun(GlobalState gS) {

    // Set the initial Surface Water temperatures
    SpatialData poolSurfaceWaterT = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
    // All cells are set first and channel cells second. Reversing the two loops would overwrite
    // the channel value of 9.3 with 12.0.
    for (int iCell = 0; iCell < gS.getCellCount(); iCell += 1) {
      poolSurfaceWaterT.setValue(iCell, 0, DEFAULT_INITIAL_WATER_SURFACE_TEMPERATURE_VALUE);
    }

    // THEN RESET INITIAL WATER TEMPERATURE FOR CHANNEL CELLS
    SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
    float initialTemp = 9.3f;
    for (int iCell = 0; iCell < gS.getCellCount(); iCell += 1) {
      if (gS.isChannelCell(iCell)) {
        waterSurfaceTPool.setValue(iCell, 0, initialTemp);
      }
    }
  }

  // BLENDING TERMS BASED ON INCOMING WATER FROM ALL SOURCES
  protected List<Double> partialNumerators = new ArrayList();
  /**
   * These are parallel lists: index i in both belongs to the same incoming contribution. Call
   * resetBlendingTerms between cells, or terms from earlier cells carry into the next blend.
   */
  protected List<Double> partialDenominators = new ArrayList();

  public void resetBlendingTerms() {
    partialNumerators.clear();
    partialDenominators.clear();
  }

  /**
   * For the given iCell, gather one incoming water contribution term
   * to the blending of water surface temperature in that cell.
   * <p><b>NOTE:</b> by calling the <code>computeFinalBlending</code>
   * method, the iCell WATER_SURFACE_TEMPERATURE will change value.
   * @param iCell
   * @param iAdjacent
   * @param qin depth of incoming water (m)
   * @param simEngine 
   */
  public void gatherBlendingTerms(int iCell, int iAdjacent, double qin, VelmaSimulatorEngine simEngine) {
    GlobalState gS = simEngine.getGlobalState();
    SpatialData poolSurfaceWaterT = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
    double adjacentSurfaceWaterT = poolSurfaceWaterT.getValueDbl(iAdjacent, 0);
    // When the adjacent cell's value comes from dependency data, the value for the current clock
    // step replaces the pool value.
    if (gS.dependencyData.isDependentUpon(iAdjacent)) {
      adjacentSurfaceWaterT = gS.dependencyData.GetWaterSurfaceT(iAdjacent, gS.getClock().getStep());
    }
    // Each term is weighted by qin times specific heat. Specific heat cancels in the final ratio,
    // so the result is a qin-weighted mean temperature.
    partialNumerators.add(qin * adjacentSurfaceWaterT * specificHeatOfWater);
    partialDenominators.add(qin * specificHeatOfWater);
  }

  /**
   * computeFinalBlending re-calculates the incoming temperature for
   * the given iCell based on gathered blending terms, then updates
   * the WATER_SURFACE_TEMPERATURE in that cell.
   * @param iCell
   * @param simEngine 
   * @see #gatherBlendingTerms(int, int, double, gov.zenleza.velmasimulator.VelmaSimulatorEngine) 
   */
  public void computeFinalBlending(int iCell, VelmaSimulatorEngine simEngine) {
    GlobalState gS = simEngine.getGlobalState();
    SpatialData waterStoredPool = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);
    SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);

    double iCellWaterAmount = waterStoredPool.getValueDbl(iCell, 0);
    double iCellSurfaceWaterT = waterSurfaceTPool.getValueDbl(iCell, 0);
    // The cell's own standing water counts as one more weighted term. For example, 0.2 m at 10 and
    // one inflow of 0.1 m at 16 give (2 + 1.6) / 0.3 = 12.
    double iCellNumerator = iCellWaterAmount * iCellSurfaceWaterT * specificHeatOfWater;
    double iCellDenominator = iCellWaterAmount * specificHeatOfWater;

    double fullNumerator = iCellNumerator;
    double fullDenominator = iCellDenominator;

    for (int i = 0; i < partialNumerators.size(); i += 1) {
      fullNumerator += partialNumerators.get(i);
      fullDenominator += partialDenominators.get(i);
    }

    double fullBlending = fullNumerator / fullDenominator;
    waterSurfaceTPool.setValue(iCell, 0, fullBlending);
  }

  /**
   * This routine provides the stream temperature predictor the appropriate inputs from the 
   * model and outputs either the stream water temperature or snow melt type conditions.
   *
   * Once the new stream temperature has been calculated for the given cell,
   * that output temperature is added to the WATER_SURFACE_TEMPERATURE spatial data pool.
   *
   * @throws IOException 
   *
   */
  public void updateStreamTemperature(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) throws IOException {

    GlobalState gS = simEngine.getGlobalState();

    // GET REFERENCES TO SPATIAL DATA POOLS USED BY THIS METHOD
    SpatialData irradiancePool = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE);
    SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
    SpatialData waterLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);

    // Runoff is read for every cell, before the channel check.
    double inputGgw = gS.getChannelCellRunoff(iCell, 0.0f);      // m3/sec
    // Calculate the stream temperature for the current time step

    if (gS.isChannelCell(iCell)) {

      double faccAtiCell = gS.getFaccAt(iCell);
      double resolutionInVelma = gS.getCellSize();

      double penumbraInput = irradiancePool.getValueDbl(iCell, 0);  //  W/m2

      // Groundwater temperature is the mean across all layers. The temperatures are converted to
      // kelvin before the model uses them.
      double inputTgw = waterLayersTpool.getLayeredSumDbl(iCell) / gS.getLayerCount();// deg C
      inputTgw = Utils.convertCelsiusToKelvin(inputTgw);

      double inputAveTa = gS.getAirTemperature(iCell);  // deg C

      inputAveTa = Utils.convertCelsiusToKelvin(inputAveTa);

      double inputTw = waterSurfaceTPool.getValueDbl(iCell, 0);  // deg C

      inputTw = Utils.convertCelsiusToKelvin(inputTw);

      double snowMeltContribution = gS.getSnowMelt(iCell);
      
      double outputTw = getStreamTemperature(inputAveTa,
              penumbraInput, inputGgw, inputTgw, inputTw,
              faccAtiCell, iCell, resolutionInVelma, snowMeltContribution);

      // APPLY THE COMPUTED CHANGE TO THE CURRENT TEMPERATURE
      waterSurfaceTPool.addToValue(iCell, 0, outputTw);
    }
  }

  /**
   *
   * @param inputAveTa - air temperature (deg K)
   * @param penumbraInput -  radiation input (W/m2)
   * @param inputGgw - stream ground water infiltration per time step (m3/sec)
   * @param inputTgw - ground water temperature per time step in kelvin (deg K)
   * @param inputTw - stream water temperature per time step (deg K)
   * @param faccInVelma - flow accumulation at the cell (number of cells)
   * @param iCell - the current cell number for updating its stream (channel) temperature
   * @param cellsize - the cell resolution in the VELMA model
   * @param snowMeltContribution - amount of snow melt
   * @return the simulated stream temperature using input parameters
   */
  protected float getStreamTemperature(double inputAveTa,
          double penumbraInput, double inputGgw, double inputTgw, double inputTw,
          double faccInVelma, int iCell, double cellsize, double snowMeltContribution) throws IOException {

    float outputTw = 0.0f;

    // -----------------------------------
    // CALIBRATION VALUES
    double calibrateSTM = 1.0;
    // -----------------------------------

    if(inputTw < 0.0)
      inputTw = inputAveTa;
    
    // COMPUTE DERIVED VARIABLES
    double areaDelineationAtiCell = faccInVelma * (cellsize * cellsize); //(m2)
    double Va = 5.0;  //(m/s)

    double maxStageHt = 0.164592; //(m)
    double minInputGgw = 0.0;    //(m3/s)
    double maxInputGgw = 1230.;    //(m3/s)
    // Depth falls linearly as runoff rises. Runoff of 0 m3/s gives 0.164592 m, and 615 m3/s gives
    // 0.082296 m.
    double inputD = maxStageHt * ((maxInputGgw - inputGgw) / (maxInputGgw - minInputGgw));  //(m)	linear regression

    // COMPUTE STREAM TEMPERATURE VALUE
    
    double inputGe = calcEvapFlux(inputTw, Va);

    // Streambed exchange uses the air temperature lowered by 2 degrees.
    double qsb = calcQsb(hsb, inputAveTa, inputTw);

    double inputQnet = penumbraInput + qsb;

    if (snowMeltContribution == -9999.0) {
      System.out.println("SNOW MELT IN THE STREAM!!!");

      // Eq. (3b)
      outputTw = (float) ((float) (snowMeltContribution * 274.15 + inputGgw * inputTgw) / (snowMeltContribution + inputGgw));// snow melt condition in the stream
      outputTw = (float) (outputTw - 273.15);// convert from deg K to deg C
      // NOTE: predicted_StreamTemp value can be negative value (deg C)
    } else {
        // Eq. 3a
         outputTw = (float) ((inputQnet + inputGgw * inputCw * (inputTgw - inputTw) + inputGe * inputLv)
         / (inputCw * rho * inputD));
        if(outputTw < -1.0f)// skip extreme values the equation sometimes produces
            outputTw = 0.001f;
    }

    return outputTw;
  }

  /**
   * Converts the drainage area into a stream depth (m)
   * using depth = 0.33 * drainageArea^0.2964
   *
   * @param drainageArea - total upstream area serviced by the stream reach (km2)
   * @return - the stream depth (m)
   */
  protected static float calcStreamDepth(double drainageArea) {
    double exponent = 0.2964;
    // For example, 100 km2 gives 0.33 * 100^0.2964 ≈ 0.33 * 3.916 ≈ 1.29 m.
    float depth = (float) (0.33 * Math.pow(drainageArea, exponent)); //in m
    return depth;
  }

  /**
   * Converts the drainage area into a channel width (m)
   * using width = 1.7 * drainageArea^0.3916
   *
   * @param drainageArea
   * @return the channel width (m)
   */
  protected static float calcStreamWidth(double drainageArea) {
    double exponent = 0.3916;
    // For example, 100 km2 gives 1.7 * 100^0.3916 ≈ 1.7 * 6.07 ≈ 10.3 m.
    float width = (float) (1.7 * Math.pow(drainageArea, exponent)); //in m
    return width;
  }

  /**
   * "Ge" is the evaporation flux.
   *
   * @param Tw - Stream water temperature
   * @param Va - Wind velocity  above the water (m/s)
   * @return - returns Ge (W/m2)
   */
  protected static double calcEvapFlux(double Tw, double Va) {
    double Ea = 9.0;  //ambient vapour pressure (mbar)
    // Tw arrives in kelvin from getStreamTemperature. At 283.15 K, PTw is about 12.1 mbar, which
    // is above Ea = 9, so Ge comes out negative.
    double PTw = (1.13e-7) * Math.exp(0.0653 * Tw); //vapour pressure at stream temperature
    // With the fixed wind of 5 m/s, ke = 1.74e-6 * 4.6 ≈ 8.0e-6.
    double ke = 1.74e-6 * (1 + 0.72 * Va);
    double Ge = ke * (Ea - PTw);

    return Ge;
  }

  /**
   * "Qsb" heat exchange across the streambed, given as a linear equation.
   *
   * @param hsb = Coefficient for interaction between streambed and water
   * (W/m2/deg C)
   * @param inputAveTa - ambient air temperature (deg K)
   * @param inputTw - stream temperature (deg K)
   * @return Calculation of Qsb using linear regression
   */
  protected static double calcQsb(double hsb, double inputAveTa, double inputTw) {
    // For example, air at 293.15 K and water at 288.15 K give 6.7 * (293.15 - 2 - 288.15) = 20.1
    // W/m2.
    double outputQsb = hsb * (inputAveTa - 2 - inputTw); // air temperature is offset by 2 degrees
    return outputQsb;//in W/m2
  }

  /**
   * MIXING OF THREE LAYERS TO GET THE MIXED TEMPERATURE OF INTERGRATED DEPTHS
   *
   * @return
   */
  protected static double calc3dWaterTempMixing(List<Double> waterTemps, List<Double> waterMasses) {
    double soilsWaterTemp = 0.0;
    final double specHeat = 4184.0;

    // mix water from layer 0 with water from each following layer
    double m2 = waterMasses.get(0);
    double t2 = waterTemps.get(0);
    for (int i = 1; i < waterMasses.size(); i += 1) {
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

}
