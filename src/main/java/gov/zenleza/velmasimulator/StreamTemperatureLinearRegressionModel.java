package gov.zenleza.velmasimulator;

/**
 * Class contains utility methods for calculating a stream's temperature
 */
public class StreamTemperatureLinearRegressionModel {

    public static void updateStreamTemperature(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
        GlobalState gS = simEngine.getGlobalState();

        // GET REFERENCES TO SPATIAL DATA POOLS USED BY THIS METHOD
        SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);

        // Only channel cells are updated. All other cells keep their current water surface
        // temperature.
        if (gS.isChannelCell(iCell)) {
            // This is linear in air temperature. Air at 10 gives 5 + 0.75 * 10 = 12.5.
            double outputTw = 5.0 + 0.75 * gS.getAirTemperature(iCell);
            waterSurfaceTPool.setValue(iCell, 0, outputTw);
        }
    }
}
