package gov.zenleza.velmasimulator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Soil temperature from a 7-day running average of air temperature.
 * Surface: T_S = RunAvgAirT_7day * [1 - CALIBRATION_FACTOR * (1 - IrradCell/IrradMax)] * (1 - θ_surface)
 * Top layer: the same irradiance modification applied to T_S with that layer's θ.
 * Lower layers: T_layer = T_layerAbove * (1 - θ), where θ is the volumetric soil water content (fraction).
 */
public class AirSoilTemperature3 implements IAstProvider {

	/**
	 * At 0 the irradiance reducer is always 1, so irradiance has no effect. The field is static
	 * and is shared by every instance.
	 */
	protected static double CALIBRATION_FACTOR = 0D;
	
	/**
	 * Helper class to keep track of the running average of air temperature per cell.
	 */
	protected static class RunningAverageSparseData {
		
		protected Map<Integer, List<Float>> runningMap;
		protected int runningLength = 7;
		
		public RunningAverageSparseData(int runningLength) {
			this.runningLength = runningLength;
			runningMap = new HashMap<Integer, List<Float>>();
		}

		public int getRunningLength() {
			return runningLength;
		}
		
		/**
		 * Keeps at most runningLength newest values per cell and drops the oldest first. Until the
		 * list is full, the average covers fewer days.
		 */
		public void addRunningValueAt(int iCell, float value) {
			
			List<Float> runningList = runningMap.get(iCell);
			
			if(runningList ==null) {
				runningList = new LinkedList<Float>();
				runningList.add(value);
				runningMap.put(iCell, runningList);
			}
			else {
				if( runningList.size() >= runningLength )
					runningList.remove(0);
				runningList.add(value);
			}
				
		}
		
		/**
		 * Call only after addRunningValueAt for this cell. The result is the mean of the values
		 * stored so far.
		 */
		public float getRunningValueAt(int iCell) {
			
			float sum = 0F;
			List<Float> runningList = runningMap.get(iCell);
			
			for(float f:runningList)
				sum+=f;
			
			return( sum/runningList.size() );
			
		}
		
	}
	
	/**
	 * This state lives across days, so each cell must be added exactly once per day to keep a
	 * 7-day window.
	 */
	protected RunningAverageSparseData runningAirT = new RunningAverageSparseData(7);
	
	@Override
	public void surfThermo(ISimulatorClock clock, GlobalState gS){
		
		surfThermoStart(clock,gS);
		for(int i=0; i<gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			surfThermoCell(iCell,clock,gS);
		}
		surfThermoEnd(clock,gS);
		
	}

	@Override
	public void surfThermoStart(ISimulatorClock clock, GlobalState gS) {
		
		int iDay = clock.getZeroBasedDayOfYear();

		TemporalData dailySoilSurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );
		
		dailySoilSurfaceT.setValue(iDay, 0, 0.); //iDay,layer
		for(int iLayer=0; iLayer < gS.getLayerCount(); iLayer++) {
			dailySoilLayerT.setValue(iDay, iLayer, 0.);
		}
		
	}

	@Override
	public void surfThermoCell(int iCell, ISimulatorClock clock, GlobalState gS) {
		
		int iDay = clock.getZeroBasedDayOfYear();
		
		SpatialData soilSurfaceTpool=gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE);
		SpatialData soilLayerTpool=gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
		
		TemporalData dailySoilSurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );
		
		// Compute new values of today's running avg air temperature for this cell
		runningAirT.addRunningValueAt(iCell, gS.getAirTemperature(iCell));
		
		double todaysAvgAT = runningAirT.getRunningValueAt(iCell); // returns today's running air temperature avg
		double surfaceMoisture = gS.getSoilMoistureAt(iCell,0);
		
		double surfaceT = getIrradianceModifiedTemperature(iCell, CALIBRATION_FACTOR, todaysAvgAT, surfaceMoisture, gS);
		soilSurfaceTpool.setValue(iCell, 0, surfaceT);

		if( gS.getFidAt(iCell) == 1 ) dailySoilSurfaceT.addToValue(iDay, 0, surfaceT); //iDay,layer

		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer ++) {//for each soil layer
			
			double soilMoisture = gS.getSoilMoistureAt(iCell,iLayer);
			double layerT = 0D;
			
			// Top soil layer uses surface temperature as upper boundary condition
			if(iLayer == 0)
				layerT = getIrradianceModifiedTemperature(iCell, CALIBRATION_FACTOR, surfaceT, soilMoisture, gS);
			else {
				// all layers after use layer above as "top" boundary condition
				double aboveMeLayerT = soilLayerTpool.getValueDbl(iCell, iLayer - 1); // we want Avg. T for that cell
				double dampingFactor = (1. - soilMoisture); // linear damping
				// Example: 10 degrees above with moisture 0.25 gives 7.5.
				layerT = aboveMeLayerT*dampingFactor;
			}
			
			soilLayerTpool.setValue(iCell, iLayer, layerT);
			
			if(gS.getFidAt(iCell) == 1) dailySoilLayerT.addToValue(iDay, iLayer, layerT);			

		}
		
	}

	public static double getIrradianceModifiedTemperature(int iCell, double calibrationFactor, double baseT, double soilLayerMoisture, GlobalState gS) {
		
		double damping = 1. - soilLayerMoisture; // linear damping
		
		double cellIrradiance = gS.getValueAt(GlobalState.SpatialPool.IRRADIANCE.getKeyText(), iCell, 0);
		double areaIrradianceMax = gS.getMaxAreaIrradiance();
		
		// Equals 1 at the cell with the maximum irradiance and 1 - calibrationFactor at zero
		// irradiance.
		double reducer = (1 - (calibrationFactor * (1 - (cellIrradiance/areaIrradianceMax))));
		double modAirTemp = baseT * reducer * damping;

		return( modAirTemp );
		
	}
	
	@Override
	public void surfThermoEnd(ISimulatorClock clock, GlobalState gS) {
		
		int iDay = clock.getZeroBasedDayOfYear();
		TemporalData dailySoilSurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );
		
		//Compute average soil surface T for the day
		int numberOfCellsInWaterShed = gS.getSidCount();

		double sumSoilSurfaceT = dailySoilSurfaceT.getValueDbl(iDay, 0);
		dailySoilSurfaceT.setValue(iDay, 0, sumSoilSurfaceT/numberOfCellsInWaterShed); //values summed during the loop over cells
		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer ++) {
			double sumSoilLayerT = dailySoilLayerT.getValueDbl(iDay, iLayer);
			dailySoilLayerT.setValue(iDay, iLayer, sumSoilLayerT/numberOfCellsInWaterShed);
		}
		

	}

}
