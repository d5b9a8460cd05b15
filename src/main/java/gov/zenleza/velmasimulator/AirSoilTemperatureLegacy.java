/*
 * Computes each day's ground surface temperature and four soil layer temperatures per cell, along
 * with landscape-wide daily means. surfThermo runs the steps in order. surfThermoStart zeroes
 * today's totals. surfThermoCell runs for every cell in the sid list: it writes the cell's values
 * into the spatial pools and adds them to the daily totals when the cell's fid is 1. surfThermoEnd
 * then divides those totals by the sid count. Each soil layer temperature is the air temperature
 * from some days earlier, pulled toward gS.avgAT by an exponential factor that grows stronger with
 * depth.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.GlobalState.Daily;
import gov.zenleza.velmasimulator.GlobalState.SpatialPool;

/**
 * Compute surface and sub-surface soil (layer 1 to 4) temperatures.
 *
 */
@Deprecated
public class AirSoilTemperatureLegacy implements IAstProvider {

	/**
	 * CONSTRUCTOR
	 */
	@Deprecated
	public AirSoilTemperatureLegacy() {
	}

	/**
	 * The order matters. If surfThermoCell ran without surfThermoStart first, it would add onto
	 * whatever the daily tables already held for the same day-of-year index, and surfThermoEnd
	 * would then average the wrong totals.
	 */
	@Deprecated
	@Override
	public void surfThermo(ISimulatorClock clock, GlobalState gS) {

		surfThermoStart(clock, gS);

		for(int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			surfThermoCell(iCell, clock, gS);
		}

		surfThermoEnd(clock, gS);

	}

	/**
	 * Sets today's surface slot 0 and every layer slot up to getLayerCount() to zero, so that the
	 * additions made per cell start from nothing.
	 */
	@Deprecated
	@Override
	public void surfThermoStart(ISimulatorClock clock, GlobalState gS) {

		int iDay = clock.getZeroBasedDayOfYear();

		TemporalData surfaceT = gS.getDailyData(Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
		TemporalData layerT = gS.getDailyData(Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
		surfaceT.setValue(iDay, 0, 0.0);
		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			layerT.setValue(iDay, iLayer, 0.0);
		}

	}


	@Deprecated
	@Override
	public void surfThermoCell(int iCell, ISimulatorClock clock, GlobalState gS) {

		// This is a compile-time false, so every traceLogLayerState call below returns at once;
		// set it to true to get one CSV row per layer per cell.
		final boolean emitTraceLog = false;

		int iNow = clock.getLoopStep();
		int iDay = clock.getZeroBasedDayOfYear();

		double thermodiff = 0.0, thermodiff1 = 0.0, thermodiff2 = 0.0, thermodiff3 = 0.0;
		double soilDamping = 0.0, soilDamping1 = 0.0, soilDamping2 = 0.0, soilDamping3 = 0.0;
		double depthlayer1 = 0.0, depthlayer2 = 0.0, depthlayer3 = 0.0, depthlayer4 = 0.0;
		int phaselag1 = 0, phaselag2 = 0, phaselag3 = 0, phaselag4 = 0;
		int damp = 0;

		SpatialData gst = gS.getSpatialDataPool( SpatialPool.GROUND_SURFACE_TEMPERATURE );
		SpatialData gtLayer = gS.getSpatialDataPool( SpatialPool.GROUND_TEMPERATURE_LAYERS );
		TemporalData surfaceT = gS.getDailyData(Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
		TemporalData layerT = gS.getDailyData(Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());


		double[] sumGtLayer = new double[gS.getLayerCount()];
		for(int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			sumGtLayer[iLayer] = 0.0;
		}

		// Forest height scaled from biomass:
		// y = aveforestheight * biomass / initial biomass
		double aveforestheight = 33.0;
		// Forest height is aveforestheight times the ratio of current to initial biomass nitrogen,
		// and surface temperature is air temperature times exp(-height/forestDamping). For
		// example, biomass equal to its initial value gives height 33, a factor of exp(-0.33) ≈
		// 0.719, and 20 °C air gives about 14.4 °C at the surface. An initial biomass of zero
		// makes the ratio infinite or NaN.
		double forestDamping = 100.0;
		CoverSpecies curCover = gS.getCoverAt(iCell);
		int coverAge = gS.getCoverAgeAt(iCell);
		double biomassT1 = gS.getTotalBiomassNitrogenAt(iCell);
		double forestHeight = aveforestheight * biomassT1/curCover.getInitialBiomassTotalN(coverAge);
		//note: Math.exp(-forestHeight/forestDamping) ==> e-(forestHeight/forestDamping)
		double cellGst = gS.getAirTemperature(iCell , clock) * Math.exp(-forestHeight/forestDamping);
		gst.setValue( iCell , 0, cellGst );

		// Only cells whose fid is 1 add to the daily surface total, yet surfThermoEnd divides by
		// the full sid count.
		if (gS.getFidAt(iCell) == 1) {
			// add cell GST to daily GST total
			surfaceT.addToValue(iDay, 0, cellGst);
		}


		// Layer temperatures are recomputed only after loop step 100; until then the layer pool
		// keeps its earlier values and the daily layer totals stay at the zero set by
		// surfThermoStart.
		if (iNow > 100) {

			// Soil layer thermal diffusivity from soil moisture and porosity
			SoilParameters soil = gS.getSoilAt(iCell);

			// Soil layer indices are 0-based; index 0 is the top layer.
			// Thicknesses are divided by 1000 to get meters below the surface;
			// the depth used is the halfway point of the layer.

			double soilMoistureLayer1 = gS.getSoilMoistureAt(iCell, 0);
			// Diffusivity is linear in moisture up to 0.18; for example, moisture 0.1 gives 0.0173
			// + 0.01677 = 0.03407. Above 0.18 both terms are divided by (porosity - 0.18), and the
			// second term is then multiplied by moisture. With porosity 0.5 and moisture 0.3 this
			// gives 0.0475 - 0.00728 - 0.01213 ≈ 0.0281. A porosity of exactly 0.18 divides by
			// zero.
			if (soilMoistureLayer1 <= 0.18) {
				thermodiff = 0.0173 + 0.1677 * soilMoistureLayer1;
			} else {
				thermodiff = 0.0475 - 0.0023292 / (soil.getPorosityFraction(0) - 0.18) - 0.01294
						/ (soil.getPorosityFraction(0) - 0.18) * soilMoistureLayer1;
			}
			double thermoDiffAtLayer0 = thermodiff;
			// soilMoisture is needed to calculate henceforth soilDamping
			soilDamping = Math.sqrt((thermodiff * 365.0 / Math.PI));
			depthlayer1 = soil.getLayerThickness(0) / 2.0f / 1000.0f;
			// For a layer thickness of 100, the depth is 0.05, and 0.05/1.99*58.09 ≈ 1.46, which
			// rounds to a lag of 1 step.
			phaselag1 = (int) Math.round(depthlayer1 / soilDamping * 58.0915542285418);
			// The negative offset gives a clock phaselag1 steps in the past, so the air
			// temperature read through it is the lagged value.
			ISimulatorClock phaseLag1Clock = clock.getOffsetClock(-phaselag1);
			// With avgAT 10, lagged air 20, depth 0.05 and damping 1.99, exp(-0.0251) ≈ 0.975
			// gives 10 + 10*0.975 ≈ 19.75; deeper or less diffusive layers move closer to avgAT.
			double gtL0 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag1Clock) - gS.avgAT - damp) * Math.exp(-depthlayer1 / soilDamping);
			gtLayer.setValue(iCell, 0, gtL0);
			if (gS.getFidAt(iCell) == 1) {

				layerT.addToValue(iDay, 0, gtLayer.getValueDbl(iCell, 0));

			}
			// Passes iSid as -1, and passes the current air temperature (not the lagged one) for
			// the airT column.
			traceLogLayerState(emitTraceLog, clock, phaseLag1Clock, gS, -1, iCell, 0, depthlayer1, thermoDiffAtLayer0, soilDamping, phaselag1, gS.getAirTemperature(iCell), gst.getValueDbl(iCell, 0), gtL0);


			double soilMoistureLayer2 = gS.getSoilMoistureAt(iCell, 1);
			if (soilMoistureLayer2 <= 0.18) {
				thermodiff1 = 0.0173 + 0.1677 * soilMoistureLayer2;
			} else {
				thermodiff1 = 0.0475 - 0.0023292 / (soil.getPorosityFraction(1) - 0.18) - 0.01294
						/ (soil.getPorosityFraction(1) - 0.18) * soilMoistureLayer2;
			}
			// Each deeper layer uses the mean diffusivity of itself and every layer above it, not
			// its own value alone.
			double thermoDiffAtLayer1 = (thermodiff1 + thermodiff) / 2;
			soilDamping1 = Math.sqrt(((thermodiff1 + thermodiff) / 2) * 365.0 / Math.PI);
			// Because of the parentheses, only this layer's thickness is halved and the full
			// thickness of the layer above is added. For example, thicknesses 100 and 200 give
			// (100 + 100)/1000 = 0.2.
			depthlayer2 = (soil.getLayerThickness(0) + soil.getLayerThickness(1) / 2.0f) / 1000.0f;
			phaselag2 = (int) Math.round(depthlayer2 / soilDamping1 * 58.0915542285418);
			ISimulatorClock phaseLag2Clock = clock.getOffsetClock(-phaselag2);
			double gtL1 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag2Clock) - gS.avgAT - damp)* Math.exp(-depthlayer2 / soilDamping1);
			gtLayer.setValue(iCell, 1, gtL1);
			if (gS.getFidAt(iCell) == 1) {
				layerT.addToValue(iDay, 1, gtLayer.getValueDbl(iCell, 1));
			}
			traceLogLayerState(emitTraceLog, clock, phaseLag2Clock, gS, -1, iCell, 1, depthlayer2, thermoDiffAtLayer1, soilDamping1, phaselag2, gS.getAirTemperature(iCell), gst.getValueDbl(iCell, 0), gtL1);


			double soilMoistureLayer3 = gS.getSoilMoistureAt(iCell, 2);
			// This bound is the double value of the float 0.18, so a moisture value just above
			// 0.18 takes the linear branch here but the porosity branch in layers 1, 2 and 4.
			if(soilMoistureLayer3 <= 0.18000000715255737) {
				thermodiff2 = 0.0173 + 0.1677 * soilMoistureLayer3;
			} else {
				thermodiff2 = 0.0475 - 0.0023292 / (soil.getPorosityFraction(2) - 0.18) - 0.01294
						/ (soil.getPorosityFraction(2) - 0.18) * soilMoistureLayer3;
			}
			double thermoDiffAtLayer2 = (thermodiff + thermodiff1 + thermodiff2) / 3;
			soilDamping2 = Math.sqrt(((thermodiff + thermodiff1 + thermodiff2) / 3) * 365.0 / Math.PI);
			depthlayer3 = (soil.getLayerThickness(0) + soil.getLayerThickness(1) + soil.getLayerThickness(2) / 2.0f)/1000.0f;
			phaselag3 = (int) Math.round(depthlayer3 / soilDamping2 * 58.0915542285418);
			ISimulatorClock phaseLag3Clock = clock.getOffsetClock(-phaselag3);
			double gtL2 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag3Clock) - gS.avgAT - damp) * Math.exp(-depthlayer3 / soilDamping2);
			gtLayer.setValue(iCell, 2, gtL2);
			if (gS.getFidAt(iCell) == 1) {
				layerT.addToValue(iDay, 2, gtLayer.getValueDbl(iCell, 2));
			}
			traceLogLayerState(emitTraceLog, clock, phaseLag3Clock, gS, -1, iCell, 2, depthlayer3, thermoDiffAtLayer2, soilDamping2, phaselag3, gS.getAirTemperature(iCell), gst.getValueDbl(iCell, 0), gtL2);


			double soilMoistureLayer4 = gS.getSoilMoistureAt(iCell, 3);
			if (soilMoistureLayer4 <= 0.18) {
				thermodiff3 = 0.0173 + 0.1677 * soilMoistureLayer4;
			} else {
				thermodiff3 = 0.0475 - 0.0023292 / (soil.getPorosityFraction(3) - 0.18) - 0.01294
						/ (soil.getPorosityFraction(3) - 0.18) * soilMoistureLayer4;
			}
			double thermoDiffAtLayer3 = (thermodiff + thermodiff1 + thermodiff2 + thermodiff3) / 4;
			soilDamping3 = Math.sqrt(((thermodiff + thermodiff1 + thermodiff2 + thermodiff3) / 4) * 365.0 / Math.PI);
			// The depth is the full thickness of layers 1 to 3 plus half of layer 4, in
			// thousandths.
			depthlayer4 = (soil.getLayerThickness(0) + soil.getLayerThickness(1) + soil.getLayerThickness(2)+ soil.getLayerThickness(3) / 2.0f) / 1000.0f;
			phaselag4 = (int) Math.round((depthlayer4 / soilDamping3) * 58.0915542285418);
			ISimulatorClock phaseLag4Clock = clock.getOffsetClock(-phaselag4);
			double gtL3 = gS.avgAT + (gS.getAirTemperature(iCell, phaseLag4Clock) - gS.avgAT - damp) * Math.exp(-depthlayer4 / soilDamping3);
			gtLayer.setValue(iCell, 3, gtL3);
			if (gS.getFidAt(iCell) == 1) {
				layerT.addToValue(iDay, 3, gtLayer.getValueDbl(iCell, 3));
			}
			traceLogLayerState(emitTraceLog, clock, phaseLag4Clock, gS, -1, iCell, 3, depthlayer4, thermoDiffAtLayer3, soilDamping3, phaselag4, gS.getAirTemperature(iCell), gst.getValueDbl(iCell, 0), gtL3);

		}

	}

	/**
	 * Converts the day's sums into means by dividing by the sid count. Layer indices 0 to 3 are
	 * fixed here, while surfThermoStart zeroes getLayerCount() layers. A sid count of zero gives
	 * NaN, since a double 0.0 divided by int 0 is NaN.
	 */
	@Deprecated
	@Override
	public void surfThermoEnd(ISimulatorClock clock, GlobalState gS) {

		int iDay = clock.getZeroBasedDayOfYear();

		TemporalData surfaceT = gS.getDailyData(Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
		TemporalData layerT = gS.getDailyData(Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
		surfaceT.setValue(iDay, 0, surfaceT.getValueDbl(iDay, 0)/gS.getSidCount());
		layerT.setValue(iDay, 0, layerT.getValueDbl(iDay, 0)/gS.getSidCount());
		layerT.setValue(iDay, 1, layerT.getValueDbl(iDay, 1)/gS.getSidCount());
		layerT.setValue(iDay, 2, layerT.getValueDbl(iDay, 2)/gS.getSidCount());
		layerT.setValue(iDay, 3, layerT.getValueDbl(iDay, 3)/gS.getSidCount());

	}

	/**
	 * This flag is static, so it is shared by all instances, and the header is written only once
	 * for the life of the class, at the first traced call.
	 */
	private static boolean emitTraceHeader = true;

	/**
	 * Writes one comma-separated row at FINEST level. The field order below must match the header
	 * columns, and phaseLag arrives as an int widened to double.
	 */
	private static void traceLogLayerState(boolean emitTraceLog, ISimulatorClock simClock, ISimulatorClock lagClock, GlobalState gS, int iSid, int iCell, int iLayer, double depthLayer, double thermoDiff, double soilDamping, double phaseLag, double airT, double surfaceT, double soilT) {

		if( !emitTraceLog ) {
			return;
		}
		
		if( emitTraceHeader ) {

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

			GlobalState.anonLogger.finest(sb.toString());
			emitTraceHeader = false;

		}

		// Moisture, porosity and thickness are read for iLayer alone, while the depth, diffusivity
		// and damping columns hold the cumulative values computed by the caller.
		SoilParameters soil = gS.getSoilAt(iCell);

		StringBuilder sb = new StringBuilder();
		sb.append( simClock.getStep() );
		sb.append( new StringBuilder(",").append( simClock.getLoop() ).toString() );
		sb.append( new StringBuilder(",").append( simClock.getLoopStep() ).toString() );
		sb.append( new StringBuilder(",").append( simClock.getYear() ).toString() );
		sb.append( new StringBuilder(",").append( simClock.getDayOfYear() ).toString() );
		sb.append( new StringBuilder(",").append( lagClock.getLoop() ).toString() );
		sb.append( new StringBuilder(",").append( lagClock.getLoopStep() ).toString() );
		sb.append( new StringBuilder(",").append( lagClock.getYear() ).toString() );
		sb.append( new StringBuilder(",").append( lagClock.getDayOfYear() ).toString() );
		sb.append( new StringBuilder(",").append( iSid ).toString() );
		sb.append( new StringBuilder(",").append( iCell ).toString() );
		sb.append( new StringBuilder(",").append( iLayer ).toString() );
		sb.append( new StringBuilder(",").append( gS.getSoilMoistureAt(iCell, iLayer) ).toString() );
		sb.append( new StringBuilder(",").append( soil.getUniqueId() ).toString() );
		sb.append( new StringBuilder(",").append( soil.getPorosityFraction(iLayer) ).toString() );
		sb.append( new StringBuilder(",").append( soil.getLayerThickness(iLayer) ).toString() );
		sb.append( new StringBuilder(",").append( depthLayer ).toString() );
		sb.append( new StringBuilder(",").append( thermoDiff ).toString() );
		sb.append( new StringBuilder(",").append( soilDamping ).toString() );
		sb.append( new StringBuilder(",").append( phaseLag ).toString() );
		sb.append( new StringBuilder(",").append( airT ).toString() );
		sb.append( new StringBuilder(",").append( surfaceT ).toString() );
		sb.append( new StringBuilder(",").append( soilT ).toString() );

		GlobalState.anonLogger.finest( sb.toString() );

	}

}
