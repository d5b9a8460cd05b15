/*
 * Computes daily soil surface and per-layer soil temperatures for every simulated cell, then a
 * daily average over cells. surfThermo runs surfThermoStart to zero today's daily sums,
 * surfThermoCell for each cell id from getSidAt, then surfThermoEnd to divide those sums by
 * getSidCount. Each cell's surface temperature blends a bare-soil estimate with the previous
 * top-layer temperature, weighted by a biomass-or-snow cover index. Each layer then moves 20% of
 * the way from its previous value toward a depth-weighted mix of surface temperature and gS.avgAT.
 */
package gov.zenleza.velmasimulator;

public class AirSoilTemperature2 implements IAstProvider {

	@Override
	public void surfThermo(ISimulatorClock clock, GlobalState gS){
		
		surfThermoStart(clock,gS);
		// The order matters because surfThermoCell only adds to the daily sums that
		// surfThermoStart zeroes and surfThermoEnd turns into averages.
		for(int i=0; i<gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			surfThermoCell(iCell,clock,gS);
		}
		surfThermoEnd(clock,gS);
		
	}

	/**
	 * Computes the simulated soil surface temperature.
	 */
	private static double computeTsoilSurface(int iCell, ISimulatorClock clock, GlobalState gS) {

		double cellBcv = computeBcv(iCell,clock,gS);
		double TsoilBare =  computeBareSoilTemperature(iCell,clock,gS);
		double laggedTopLayerSoilT = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS).getValueDbl(iCell, 0);
		// With zero biomass and zero snow, bcv is 0, so this equals TsoilBare and the returned
		// value is plain bare-soil temperature.
		double tempSoilSurfTemp = (cellBcv * laggedTopLayerSoilT) + 
				((1 - cellBcv) * TsoilBare);
		// This averaging equals TsoilBare + bcv/2·(lagged − TsoilBare), so the lagged top layer
		// never gets more than half the weight.
		double tempSoilSurf = (.5) * (TsoilBare + tempSoilSurfTemp);//we are averaging these two
		
		return tempSoilSurf;	
	}

	/**
	 * Computes the cover index bcv, the larger of the biomass and snow cover indices.
	 */
	private static double computeBcv(int iCell, ISimulatorClock clock, GlobalState gS) {
			
		double biomassVal = getBiomassVal(iCell,gS);
		
		double snowVal = gS.getSnowDepth(iCell, clock);
		
		
		// For non-negative inputs, both indices lie in [0,1) and are 0 when their input is 0.
		double coverTest = biomassVal/(biomassVal + Math.exp(7.563 - 
				0.0001297 * biomassVal));
		double snowTest = snowVal/(snowVal + Math.exp(6.055 - 
				0.3002 * snowVal));
		
		double cellBcv = (coverTest > snowTest) ? coverTest:snowTest;
		return cellBcv;
	}
	/**
	 * Computes the bare soil temperature, capped at the air temperature.
	 */
	private static double computeBareSoilTemperature(int iCell, ISimulatorClock clock, GlobalState gS) {
		
		double biomassVal = getBiomassVal(iCell,gS);
		
		double albedoPlant = 0.23;
		double albedoSoil = 0.15;
		double albedo = 0.15;
		double snowVal = gS.getSnowDepth(iCell, clock);
		
		if(snowVal>.5)
			albedo = 0.8;
		double soilCoverIndex = Math.exp(-0.00005 * biomassVal);
		// At snow exactly 0.5, neither branch applies and the soil albedo of 0.15 stays.
		if((snowVal<.5)&&(biomassVal>1.0))
			albedo = (albedoPlant * (1 - soilCoverIndex)) +
					(albedoSoil * soilCoverIndex);
		double irrad = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE).getValueDbl(iCell, 0);
		double daysRadiation = (irrad) * (0.0864);
		double airT = gS.getAirTemperature(iCell, clock);
		// The operators group as airT·(1 + (rad·(1−albedo) − 14)/20). With airT 10, rad 10 and
		// albedo 0.15, this gives 10·(1 − 0.275) = 7.25.
		double Tbare = airT + ((daysRadiation*(1-albedo)) - 
				14 )/20 * airT;
		
		// Capped at air temperature. With rad 20, the formula gives 11.5, which becomes 10.
		if(Tbare>=airT)
			Tbare = airT;
		return Tbare;
	}
	/**
	 * Computes the depth effect calculation for the soil layer temperature model.
	 */
	private static double computeDepthFactor(int iCell,int iLayer, GlobalState gS, double depthToMidLayer, double totalSoilColumnDepth,
			SoilParameters soil){
		double totalSoilColumnWater = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_STORED).getLayeredSumDbl(iCell);
		double bulkDensity = soil.getBulkDensity(iLayer);
		
		double phi = totalSoilColumnWater/((0.356-0.144*(bulkDensity)) *
				 totalSoilColumnDepth);
		//maximum damping depth
		double maxDampingDepth = 1000 + (2500*(bulkDensity))/
				((bulkDensity) + 686 * Math.exp(-5.63 *(bulkDensity)));
		
		// phicalc is 0 when phi is 1 and is 1 when phi is 0.
		double phicalc = Math.pow(((1-phi)/(1 + phi)), 2); 
		
		// The denominator equals maxDampingDepth^(1−phicalc)·500^phicalc. It gives maxDampingDepth
		// when phicalc is 0 and 500 when phicalc is 1.
		double depthRatio = depthToMidLayer / (maxDampingDepth  * Math.exp(Math.log(500.0 / maxDampingDepth)  * phicalc));
		// Gives 0 at depth 0 and approaches 1 as depthRatio grows.
		double depthFactor = depthRatio/(depthRatio + (Math.exp(-0.8669 - 2.0775 * depthRatio)));
		
		return depthFactor;		
	}

	/**
	 * Common method to extract total cover biomass at a cell
	 */
	private static double getBiomassVal(int iCell, GlobalState gS) {
		CoverSpecies cover=gS.getCoverAt(iCell);
		double biomassLeafN=gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueDbl(iCell,0);
		double biomassLeafC=biomassLeafN*cover.getBiomassCtoN(GlobalState.LsrCategory.LEAF);
		double biomassAgStemN=gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).getValueDbl(iCell,0);
		double biomassAgStemC=biomassAgStemN*cover.getBiomassCtoN(GlobalState.LsrCategory.AG_STEM);
		double detritusLeafN=gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueDbl(iCell,0);
		double detritusLeafC=detritusLeafN*cover.getDetritusCtoN(GlobalState.LsrCategory.LEAF);
		double detritusAgStemN=gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueDbl(iCell,0);
		double detritusAgStemC=detritusAgStemN*cover.getDetritusCtoN(GlobalState.LsrCategory.AG_STEM);		
		// Each carbon term is an N pool times the cover's C:N ratio. This line and the next scale
		// the summed carbon by 20 overall.
		double totalCoverVal = 2.0 * (biomassLeafC + biomassAgStemC + detritusLeafC + detritusAgStemC);
		double biomassVal = 10.0*(totalCoverVal);
		return biomassVal;	
	}
	
	@Override
	public void surfThermoStart(ISimulatorClock clock, GlobalState gS){
		
		int iDay = clock.getZeroBasedDayOfYear();

		TemporalData dailySoilsurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );
		
		// Zeroing is required because surfThermoCell accumulates into these entries with
		// addToValue.
		dailySoilsurfaceT.setValue(iDay, 0, 0.); //iDay,layer
		for(int iLayer=0; iLayer < gS.getLayerCount(); iLayer++) {
			dailySoilLayerT.setValue(iDay, iLayer, 0.);
		}
		
	}
	@Override
	public void surfThermoCell(int iCell, ISimulatorClock clock, GlobalState gS){
		
		int iDay = clock.getZeroBasedDayOfYear();
		
		// Weight kept on yesterday's layer temperature. The remaining 0.2 goes to the new target.
		double lagImpactCoeff= 0.8;
		
		SpatialData surfaceSoilTPool=gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE);
		SpatialData soilTpool=gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
		
		TemporalData dailySoilsurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );

		SoilParameters soil = gS.getSoilAt(iCell);
		
		double thicknessOflayersAbove = 0.0;
		double totalColumnDepth = soil.getSoilColumnDepth() ;
		
		// computeTsoilSurface reads layer 0 before the loop below overwrites it, so it sees the
		// previous value.
		double cellSurfaceT = computeTsoilSurface(iCell, clock, gS);
		surfaceSoilTPool.setValue(iCell, 0, cellSurfaceT);

		// Only cells whose getFidAt value is 1 contribute to the daily sums.
		if( gS.getFidAt(iCell) == 1 ) dailySoilsurfaceT.addToValue(iDay, 0, cellSurfaceT); //iDay,layer

		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer ++) {//for each soil layer  
			
			if(iLayer >0) {
				thicknessOflayersAbove+=soil.getLayerThickness(iLayer - 1);
			}
			// With thicknesses 100 and 200, midpoints are 50 for layer 0 and 100+100=200 for layer
			// 1.
			double depthToMidLayer = thicknessOflayersAbove +  (soil.getLayerThickness(iLayer) / 2.0);

			double depthFactor =  computeDepthFactor(iCell, iLayer, gS, depthToMidLayer, totalColumnDepth,soil);
			
			// lagged layer temperature blended with the depth-adjusted surface temperature
			double laggedSoilT = soilTpool.getValueFlt(iCell,iLayer);
			// The target is surfT + depthFactor·(avgAT − surfT). With lagged 5, surface 10,
			// depthFactor 0.5 and avgAT 6, the target is 8 and the result is 4+1.6=5.6.
			double cellSoilT = (lagImpactCoeff * laggedSoilT) + ((1 - lagImpactCoeff) * (cellSurfaceT + 
				        (depthFactor * (gS.avgAT - cellSurfaceT)))); 
			// This value becomes the lagged input for the next call on this cell, including the
			// top-layer read in computeTsoilSurface.
			soilTpool.setValue(iCell, iLayer, cellSoilT);
			   
			if(gS.getFidAt(iCell) == 1) dailySoilLayerT.addToValue(iDay, iLayer, cellSoilT);			
		}		
	}
	@Override
	public void surfThermoEnd(ISimulatorClock clock, GlobalState gS){
		
		int iDay = clock.getZeroBasedDayOfYear();
		TemporalData dailySoilsurfaceT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText() );
		TemporalData	dailySoilLayerT = gS.getDailyData( GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText() );
		
		//Compute average soil surface T for the day
		int numberOfCellsInWaterShed = gS.getSidCount();

		double sumSoilSurfaceT = dailySoilsurfaceT.getValueDbl(iDay, 0);
		// The divisor is getSidCount regardless of how many cells added. With zero cells, the
		// double division yields NaN.
		dailySoilsurfaceT.setValue(iDay, 0, sumSoilSurfaceT/numberOfCellsInWaterShed); //values summed during the loop over cells
		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer ++) {
			double sumSoilLayerT = dailySoilLayerT.getValueDbl(iDay, iLayer);
			dailySoilLayerT.setValue(iDay, iLayer, sumSoilLayerT/numberOfCellsInWaterShed);
		}
	}	

}
