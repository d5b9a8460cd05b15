package gov.zenleza.velmasimulator;

/**
 * Computes per-cell ground surface and soil layer temperatures, plus daily watershed means for
 * each.
 */
public class AirSoilTemperature implements IAstProvider {

    public AirSoilTemperature() {
    }
    
    /**
     * For each cell compute the ground surface temperature using a 
     * temperature response function.
     * For each layer, compute the damping depth and phase lag, using soil 
     * moisture, and compute the temperature for the layer using a sinusoidal 
     * transfer function.
     * Then compute the mean for the watershed by dividing by the number of cells.
     * 
     * @param clock master clock used to track iNow, simDay, simYmd 
     */
    @Override
    public void surfThermo(ISimulatorClock clock, GlobalState gS) {
    	// Order matters. Start zeroes the day's watershed sums, each cell adds to them, and end
    	// turns the sums into means. Skipping start or repeating a cell would inflate the means.
    	this.surfThermoStart(clock, gS);
        for (int i = 0; i < gS.getSidCount(); i++) {
            int iCell = gS.getSidAt(i);
            this.surfThermoCell(iCell, clock, gS);
        }
    	this.surfThermoEnd(clock, gS);
    }
    
    /**
     * Surface temperature is air temperature damped by a canopy whose height tracks biomass.
     */
    private static double computeGroundSurfaceTemperatureAt(int iCell, double aveForestHeight, 
    		double forestDamping, ISimulatorClock clock, GlobalState gS) {
        CoverSpecies curCover = gS.getCoverAt(iCell);
        int coverAge = gS.getCoverAgeAt(iCell);
        // scale using current biomass
        double biomassT1 = gS.getTotalBiomassNitrogenAt(iCell) ;
        // Height scales with the ratio of current to initial biomass nitrogen for the cover's age.
        // A ratio of 1 keeps the average height, e.g. 33.
        double forestHeight = aveForestHeight
                * biomassT1 / curCover.getInitialBiomassTotalN(coverAge);
        // With height 33 and damping 100 the factor is exp(-0.33), about 0.72, so an air
        // temperature of 20 gives about 14.4 at the surface.
        double cellGst = gS.getAirTemperature(iCell, clock) * 
        		Math.exp(-(forestHeight) / forestDamping);
        return cellGst;
    	
    }

	@Override
	public void surfThermoStart(ISimulatorClock clock, GlobalState gS) {
		// zero accumulators that will be collecting cell values
        int iDay = clock.getZeroBasedDayOfYear();   // 1-based getDayOfYear() - 1
        
        // point to things keyed with text values to avoid searching for them each call
        TemporalData soilSurfaceT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
        // Start, cell and end all index row iDay, so the clock must not advance between the three
        // phases.
        TemporalData soilLayerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
            
            
            // clear mean of ground surface temperature before adding cell values
            soilSurfaceT.setValue(iDay, 0, 0.0);
            
            // clear mean ground layer temperatures before adding cell values
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            	soilLayerT.setValue(iDay, iLayer, 0.0);
            }

	}

	@Override
	public void surfThermoCell(int iCell, ISimulatorClock clock, GlobalState gS) {
        boolean emitTraceLog = false;
        
        int iNow = clock.getLoopStep();
        int iDay = clock.getZeroBasedDayOfYear();   // 1-based getDayOfYear() - 1
        
        // point to things keyed with text values to avoid searching for them each call
        TemporalData soilSurfaceT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
        TemporalData soilLayerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
        
        int damp = 0;
        
        // point to things stored by index Id to avoid searching for them each call
        SpatialData gst = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE);
        SpatialData gtLayer = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
        
        // TODO: The values for forestheight and forestDamping need to go on the soils file?
        // The average height of the forest
        double aveforestheight = 33;
        
        // an empirical parameter by which the forest height modifies damping on the surface temperature (m)
        double forestDamping = 100;
            
    	double cellGsT = computeGroundSurfaceTemperatureAt(iCell, aveforestheight, 
    			forestDamping, clock, gS);
  
        // The per-cell surface value is stored for every cell, whatever its fid.
        gst.setValue(iCell, 0, cellGsT);
        
        // Add cell value to watershed sub-total
        if (gS.getFidAt(iCell) == 1) {
            // Only cells with fid 1 add to the watershed surface sum.
            soilSurfaceT.addToValue(iDay, 0, cellGsT);
        }
        
        // TODO: Check that mean calculation is being calculated properly for soil temperature
        if (iNow > 100) {
            // get the soil object that provides properties to this site
            SoilParameters soil = gS.getSoilAt(iCell);
            // Reached only when the loop step exceeds 100. On earlier steps gtLayer keeps its
            // prior values and each day's layer means end as 0.
            double thermoDiff = 0;
            double thermoDiffAccumulation = 0;
            double thicknessOflayersAbove = 0;	// begin accumulating thickness after computing layer
            for (int iLayer=0; iLayer < gS.getLayerCount(); iLayer++) {
                double soilMoisture = gS.getSoilMoistureAt(iCell, iLayer);
                double fieldCapacity = soil.getFieldCapacity(iLayer);
                if (soilMoisture <= fieldCapacity) {
                    // Below field capacity, diffusivity rises linearly with moisture, e.g.
                    // moisture 0.3 gives 0.0173 + 0.0503 = 0.0676.
                    thermoDiff = 0.0173 + (0.1677 * soilMoisture);
                } else {
                    // Above field capacity, diffusivity falls linearly from 0.0475 at field
                    // capacity to 0.0346 at saturation, over the pore space between the two.
                    double adjustedPorosityFraction = soil.getPorosityFraction(iLayer) - fieldCapacity;
                    thermoDiff = 0.0475 + ((0.01294 * fieldCapacity) / adjustedPorosityFraction)
                            - ((0.01294 / adjustedPorosityFraction) * soilMoisture);
                }
                thermoDiffAccumulation += thermoDiff;

                // Diffusivity is the running mean over layers 0..iLayer, e.g. 0.06 and 0.08 give
                // 0.07 at layer 1. Damping depth is sqrt(D * 365 / pi), so D = 0.0676 gives about
                // 2.8 m.
                double thermoDiffAtLayer = thermoDiffAccumulation / (iLayer + 1);

                // layer 0 has damping depth = damping depth of whole upper section of soil
                // layer 1 has damping depth = damping depth of first two layer of soil
                // and so on down the soil column
                double soilDamping = Math.sqrt(thermoDiffAtLayer * 365.0 / Math.PI);

                // distance to the middle of the layer from top of soil:
                // thickness of all layers above plus half this layer's thickness,
                //      divided by 1000 because it is in mm and the results need to be in meters.
                if (iLayer > 0) {
                    // Adds the previous layer only, so the sum holds just the layers above this
                    // one.
                    thicknessOflayersAbove += soil.getLayerThickness(iLayer - 1) / 1000.0f;
                }
                // With layers of 100 mm and 200 mm, mid-depths are 0.05 m and 0.1 + 0.1 = 0.2 m.
                double depthToMidLayer = thicknessOflayersAbove + soil.getLayerThickness(iLayer) / 2.0 / 1000.0;

                // phaseLag = number of days that the incoming air temperature is attenuated to by the soils temperature.
                int phaseLag = (int) Math.round(depthToMidLayer / soilDamping
                        * (365.0 / (2 * Math.PI)));
                // The lag in days is depth / damping * 365 / (2 * pi), e.g. 0.2 m over 2.8 m gives
                // round(4.15) = 4. The clock is stepped back that many days to read the lagged air
                // temperature.
                ISimulatorClock lagClock = clock.getOffsetClock(-phaseLag);
                float phaseLagT =  gS.getAirTemperature(iCell, lagClock);
                // The layer departs from gS.avgAT by the lagged departure shrunk by exp(-depth /
                // damping), e.g. about 0.93 at 0.2 m and 2.8 m.
                double gT = gS.avgAT + ((phaseLagT - gS.avgAT - damp)
                        * Math.exp(-depthToMidLayer / soilDamping));
                gtLayer.setValue(iCell, iLayer, gT);
                
                // Add cell value to watershed sub-total
                if (gS.getFidAt(iCell) == 1) {
                    // As with the surface, only cells with fid 1 add to the layer sums.
                    soilLayerT.addToValue(iDay, iLayer, gT);
                }

                // The trace receives -1 as iSid and the layer-averaged diffusivity under the
                // thermoDiff column.
                traceLogLayerState(emitTraceLog, clock, lagClock, gS,
                		-1, iCell, iLayer, depthToMidLayer, thermoDiffAtLayer, 
                		soilDamping, phaseLag, gS.getAirTemperature(iCell), 
                		gst.getValueDbl(iCell, 0), gT);
            }
        }

	}

	@Override
	public void surfThermoEnd(ISimulatorClock clock, GlobalState gS) {
        // Must be the same day index that start zeroed and the cells added into.
        int iDay = clock.getZeroBasedDayOfYear();
        
        // point to things keyed with text values to avoid searching for them each call
        TemporalData soilSurfaceT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
        TemporalData soilLayerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
        
            // Convert sum of cell values to means
            int numberOfCellsInWaterShed = gS.getSidCount();
            //the below are used in the watershed mean calculation
            // Compute ground surface means
            double sumSoilSurfaceT = soilSurfaceT.getValueDbl(iDay, 0);
            // The divisor is getSidCount(), the count the cell loop walks. With no cells the sum
            // is 0.0, and 0.0 / 0 gives NaN.
            soilSurfaceT.setValue(iDay, 0, sumSoilSurfaceT / numberOfCellsInWaterShed);
            
            // Compute ground layer means
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                double sumSoilLayerT = soilLayerT.getValueDbl(iDay, iLayer);
            	soilLayerT.setValue(iDay, iLayer, sumSoilLayerT / numberOfCellsInWaterShed);
            }

    	
	}
    //========= TRACE LOG SERVICES =========
    private static boolean emitTraceHeader = true;
    
    /**
     * Returns at once unless emitTraceLog is set. The header is written only once per class load,
     * because the static flag is cleared after the first call.
     */
    private static void traceLogLayerState(boolean emitTraceLog,
    		ISimulatorClock simClock, ISimulatorClock lagClock, GlobalState gS,
            int iSid, int iCell, int iLayer, double depthLayer, double thermoDiff,
            double soilDamping, double phaseLag, double airT, double surfaceT,
            double soilT) {
        if (!emitTraceLog) { return; }
        if (emitTraceHeader) {
            StringBuilder sb = new StringBuilder();
            sb.append("iStep");
			sb.append(",simClock Loop");
            sb.append(",simClock iNow");
			sb.append(",simClock Year");
			sb.append(",simClock Jday");
			sb.append(",lagClock Loop");
			sb.append(",lagClock iNow");
			sb.append(",lagClock Year");
			sb.append(",lagClock Jday");
			sb.append(",iSid");
			sb.append(",iCell");
			sb.append(",iLayer");
			sb.append(",Soil Moisture");
			sb.append(",soil Id");
			sb.append(",soil Porosity Fraction");
			sb.append(",soil Layer Thickness");
			sb.append(",mid-depth of Layer");
			sb.append(",thermoDiff");
			sb.append(",soilDamping");
			sb.append(",phaseLag");
			sb.append(",airT");
			sb.append(",surfaceT");
			sb.append(",soilT");
			// Logged at finest, so it appears only when the logger level allows it.
			GlobalState.anonLogger.finest(sb.toString());
			emitTraceHeader = false;
        }
        SoilParameters soil = gS.getSoilAt(iCell);
        StringBuilder sb = new StringBuilder();
        // Row fields must stay in the same order and count as the header's 23 columns.
        sb.append(simClock.getStep());
		sb.append(new StringBuilder(",").append(simClock.getLoop()).toString());
		sb.append(new StringBuilder(",").append(simClock.getLoopStep()).toString());
		sb.append(new StringBuilder(",").append(simClock.getYear()).toString());
		sb.append(new StringBuilder(",").append(simClock.getDayOfYear()).toString());
		sb.append(new StringBuilder(",").append(lagClock.getLoop()).toString());
		sb.append(new StringBuilder(",").append(lagClock.getLoopStep()).toString());
		sb.append(new StringBuilder(",").append(lagClock.getYear()).toString());
		sb.append(new StringBuilder(",").append(lagClock.getDayOfYear()).toString());
		sb.append(new StringBuilder(",").append(iSid).toString());
		sb.append(new StringBuilder(",").append(iCell).toString());
		sb.append(new StringBuilder(",").append(iLayer).toString());
		sb.append(new StringBuilder(",").append(gS.getSoilMoistureAt(iCell, iLayer)).toString());
		sb.append(new StringBuilder(",").append(soil.getUniqueId()).toString());
		sb.append(new StringBuilder(",").append(soil.getPorosityFraction(iLayer)).toString());
		sb.append(new StringBuilder(",").append(soil.getLayerThickness(iLayer)).toString());
		sb.append(new StringBuilder(",").append(depthLayer).toString());
		sb.append(new StringBuilder(",").append(thermoDiff).toString());
		sb.append(new StringBuilder(",").append(soilDamping).toString());
		sb.append(new StringBuilder(",").append(phaseLag).toString());
		sb.append(new StringBuilder(",").append(airT).toString());
		sb.append(new StringBuilder(",").append(surfaceT).toString());
		sb.append(new StringBuilder(",").append(soilT).toString());
		GlobalState.anonLogger.finest(sb.toString());
    }



}
