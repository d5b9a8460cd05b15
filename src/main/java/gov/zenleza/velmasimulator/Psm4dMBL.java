/*
 * Static formulas for one cell's plant carbon, water and nutrient rates, read from GlobalState,
 * using shared static parameters that default to 1.0 (Q10c 1.4) and that no method changes.
 * Biomass pools feed the active/woody split, the psi allocation factor and leaf area index. Two
 * production paths follow. The canopy path goes from leaf CO2 to production, conductance and water
 * uptake. The soil path goes from layer water uptake to conductance, leaf CO2 and production.
 * Nothing is written back, so the methods may be called in any order.
 */
package gov.zenleza.velmasimulator;

public class Psm4dMBL extends Psm4dLsr {
	private static double beta = 1.0;			//Transpiration Scaling Parameter
	/**
	 * Raised to T/10 in the rate formulas, so at 10 degrees rates are multiplied by 1.4 and at 20
	 * degrees by 1.96.
	 */
	private static double Q10c = 1.4f;					//Q10 coefficient
	private static double WaterUptakeRateConstant = 1.0;		//Water uptake rate constant **
	private static double WaterDemand = 1.0;					//Water demand **
	private static double FRPartitioningWeight = 1.0;			//Foliage to root partitioning weight **
	private static double SpecificLeafArea = 1.0;	//specific leaf area **
	private static double MaximumActiveBiomass = 1.0;//Maximum active biomass **
	private static double BiomassRatio = 1.0;			//Biomass ratio **
	private static double BallBerryConstant = 1.0;	//Ball-Berry Constant **
	private static double NppRateConstant = 1.0;				//Net primary production rate constant **
	private static double HalfSatOnCO2 = 1.0;			//Half Sat of net primary production on CO2
	private static double AtmosphericCO2 = 1.0;					// Atmospheric CO2 concentration
	private static double HalfSat = 1.0;				//Half Sat of water uptake on soil moisture
	private static double NppHalfSat = 1.0;			//Half saturation value for net primary production
	private static double AtmosphericWaterDemand = 1.0;//Atmospheric water demand
	private static double NTranslocated = 1.0;		//Nitrogen translocated
	private static double TurnoverFoliage = 1.0;			//Foliage turnover rate **
	private static double TurnoverFineRoot = 1.0;		//Fine root turnover rate **
	private static double TurnoverCourseRoot = 1.0;		//Course root turnover rate **
	private static double TurnoverStem = 1.0;			//Stem turnover rate **
	private static double NTranslocatedFoliage = 1.0;	//Nitrogen Translocation from foliage
	private static double NTranslocatedStem = 1.0;	//Nitrogen Translocation from stem
	private static double NTranslocatedFineRoot = 1.0;//Nitrogen  Translocation from fine root
	private static double NTranslocatedCourseRoot = 1.0;//Nitrogen Translocation from course root
	/**
	 * Scales the foliage-minus-partitioned-root nitrogen redistribution term at the end of UptakeN
	 * and UptakeP.
	 */
	private static double CanopyRootRedistributionRate = 1.0;
	/**
	 * Scales the soil ammonium uptake term in UptakeN.
	 */
	private static double NUptakeRate = 1.0;
	/**
	 * Scales the soil uptake term in UptakeP.
	 */
	private static double PUptakeRate = 1.0;

	// Calculate carbon partitioning based on above ground woody material
	static double Lambda(GlobalState gS, int iCell)
	{
		// Aboveground stem carbon over root carbon; for example, 30 over 10 gives 3, which
		// GetOptimumPlantCNRatio uses to split woody carbon 3/4 to aboveground stem.
		return gS.getBiomassAgStemCarbon(iCell)/gS.getBiomassRootCarbon(iCell);
	}

	// Calculate carbon partitioning between foliage and root
	static double FoliageRootPartitioning(GlobalState gS, int iCell)
	{
		double tempReturn = FRPartitioningWeight*gS.GetEffortToCO2(iCell);
		// The exponent 0.333 approximates a cube root of the three efforts, so with all efforts at
		// 1 the result is just FRPartitioningWeight times CO2 effort.
		tempReturn /= Math.pow(gS.GetEffortToN(iCell)*gS.GetEffortToP(iCell)*gS.GetEffortToWater(iCell), 0.333);
		return tempReturn;
	}

	static double LeafAreaIndex(GlobalState gS, int iCell)
	{
		return SpecificLeafArea*gS.getAgBiomassCarbonAt(iCell);
	}

	static double GetCombinedVariable(GlobalState gS, int iCell, int iLayer)
	{
		float temperature = gS.getAirTemperature(iCell);
		// At 0 degrees the exponential is 1, giving 2.7e-6; the product is narrowed to float
		// before widening back to double.
		return (float)(2.7/1e6*Math.exp(17.269f*temperature/(237.3f+temperature)));
	}

	static double SaturationVaporPressure(GlobalState gS, int iCell)
	{
		float temperature = gS.getAirTemperature(iCell);
		// At 0 degrees this gives 0.00061078, and the curve grows steeply with temperature.
		return (float)(0.61078/1000.0*Math.exp(17.269*temperature/(237.3+temperature)));
	}

	static double GetTotalBiomassC(GlobalState gS, int iCell)
		{ return gS.getAgBiomassCarbonAt(iCell)+gS.getBiomassBgStemCarbon(iCell);}

	static double GetActiveBiomassC(GlobalState gS, int iCell)
	{
		// Saturating curve that approaches MaximumActiveBiomass as total biomass grows; with both
		// parameters 1 and a total of 3 it gives 3/4 = 0.75, leaving 2.25 as woody.
		return MaximumActiveBiomass*GetTotalBiomassC(gS, iCell)*BiomassRatio/(MaximumActiveBiomass+BiomassRatio*GetTotalBiomassC(gS, iCell));
	}
	static double GetWoodyBiomassC(GlobalState gS, int iCell)
		{ return GetTotalBiomassC(gS, iCell)-GetActiveBiomassC(gS, iCell);}

	static double GetPsi(GlobalState gS, int iCell)
	{
		// Equals the slope of GetActiveBiomassC with respect to total biomass, so it is
		// BiomassRatio at zero biomass and falls toward 0; a total of 3 gives 1/16.
		return (float)(BiomassRatio*Math.pow(MaximumActiveBiomass/(MaximumActiveBiomass+BiomassRatio*GetTotalBiomassC(gS, iCell)), 2));
	}

	static double GetOptimumPlantCNRatio(GlobalState gS, int iCell)
	{
		CoverSpecies coverSpecies = gS.getCoverAt(iCell);

		// Psi is the share of new carbon going to active tissue, split F/(1+F) to leaf and 1/(1+F)
		// to root; 1-psi goes to woody tissue, split by lambda.
		double p1 = GetPsi(gS, iCell)*FoliageRootPartitioning(gS,iCell) /
			(coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.LEAF)*(1+FoliageRootPartitioning(gS, iCell)));

		double p2 = GetPsi(gS,iCell)/(coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.ROOT)*(1+FoliageRootPartitioning(gS, iCell)));

		double p3 = (1-GetPsi(gS,iCell))*Lambda(gS,iCell)/(coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.AG_STEM)*(1+Lambda(gS, iCell)));

		double p4 = (1-GetPsi(gS,iCell))/(coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.BG_STEM)*(1+Lambda(gS, iCell)));

		// Each share divided by its tissue C:N gives nitrogen per unit carbon, and the reciprocal
		// is the blended C:N; if every tissue is 50, the shares sum to 1/50 and this returns 50.
		return 1/(p1+p2+p3+p4);
	}

	static double GetOptimumPlantCPRatio(GlobalState gS, int iCell)
	{
		return 0.0;
	}

	static double CanopyLimitedPrimaryProduction(GlobalState gS, int iCell, int iLayer)
	{
		double Temp = gS.getAirTemperature(iCell);
		// Rate times effort times Q10 scaling times leaf area, limited by a half-saturation term
		// on leaf CO2, so leaf CO2 equal to HalfSatOnCO2 halves the result.
		return NppRateConstant*gS.GetEffortToCO2(iCell)*Math.pow(Q10c, Temp/10.0)*LeafAreaIndex(gS, iCell)*CanopyLimitedLeafCO2(gS, iCell, iLayer)/(HalfSatOnCO2+CanopyLimitedLeafCO2(gS, iCell, iLayer));
	}

	static double SoilLimitedPrimaryProduction(GlobalState gS, int iCell, int iLayer)
	{
		// Production set by the CO2 gradient from air to leaf through the soil-limited
		// conductance; it falls to zero when leaf CO2 reaches AtmosphericCO2.
		return 0.0001*1.2/100*beta*(SoilLimitedLeafConductance(gS, iCell, iLayer)/1.6)*(AtmosphericCO2-SoilLimitedLeafCO2(gS,iCell, iLayer))*LeafAreaIndex(gS,iCell);
	}

	static double SoilLimitedWaterUptake(GlobalState gS, int iCell, int iLayer)
	{
		// Uses the root carbon of this layer, saturating on that layer's soil moisture, so
		// moisture equal to HalfSat gives half the maximum.
		return WaterUptakeRateConstant*gS.GetEffortToWater(iCell)*gS.getBiomassRootCarbon(iCell, iLayer)*gS.getSzAt(iCell, iLayer)/(HalfSat+gS.getSzAt(iCell, iLayer));
	}

	static double RelativeHumidity(GlobalState gS, int iCell)
	{
		// With saturation pressure 2 and demand 0.5, this gives (2-0.5)/2 = 0.75.
		return (SaturationVaporPressure(gS, iCell) - AtmosphericWaterDemand)/SaturationVaporPressure(gS, iCell);
	}

	static double CanopyLimitedLeafConductance(GlobalState gS, int iCell, int iLayer)
	{
		// Production times humidity divided by air CO2 and leaf area gives conductance per unit
		// leaf area.
		return BallBerryConstant*CanopyLimitedPrimaryProduction(gS, iCell, iLayer)*RelativeHumidity(gS, iCell)/(AtmosphericCO2*LeafAreaIndex(gS, iCell));
	}

	static double SoilLimitedLeafConductance(GlobalState gS,int iCell, int iLayer)
	{   gS.getCoverAt(iCell);
		double tmp;

		// Without water demand, fall back to the canopy-limited conductance
		if (WaterDemand == 0)
			tmp =  CanopyLimitedLeafConductance(gS, iCell, iLayer);
		else
			tmp =  SoilLimitedWaterUptake(gS, iCell, iLayer)/(WaterDemand*GetCombinedVariable(gS, iCell, iLayer)*LeafAreaIndex(gS, iCell));



		return tmp;
	}

	static double SoilLimitedLeafCO2(GlobalState gS, int iCell, int iLayer)
	{gS.getCoverAt(iCell);
		double tmp;

		// Positive root of Ci^2 + (a + NppHalfSat - AtmosphericCO2)Ci - NppHalfSat*AtmosphericCO2
		// = 0, where a is 133333 over beta times conductance, times the rate terms; the plus sign
		// keeps the root non-negative when both constants are positive.
		tmp = (float)(0.5*(-(133333/(beta*SoilLimitedLeafConductance(gS, iCell, iLayer))*NppRateConstant*gS.GetEffortToCO2(iCell)*Q10c+(NppHalfSat-AtmosphericCO2))+Math.sqrt(Math.pow(133333/(beta*SoilLimitedLeafConductance(gS, iCell, iLayer))*NppRateConstant*gS.GetEffortToCO2(iCell)*Q10c +(NppHalfSat-AtmosphericCO2), 2.0)+4.0*NppHalfSat*AtmosphericCO2)));
		return tmp;

	}

	static double CanopyLimitedLeafCO2(GlobalState gS, int iCell, int iLayer)
	{
		// Leaf CO2 is a fraction of air CO2 that shrinks as humidity or the Ball-Berry constant
		// falls.
		return AtmosphericCO2*(1-133333/(BallBerryConstant*beta*RelativeHumidity(gS, iCell)));
	}

	static double CanopyLimitedUptakeWater(GlobalState gS, int iCell, int iLayer)
	{
		// Water flux is conductance times leaf area, scaled by the temperature-dependent variable
		// and atmospheric demand.
		return CanopyLimitedLeafConductance(gS, iCell, iLayer)*GetCombinedVariable(gS, iCell, iLayer)*AtmosphericWaterDemand*LeafAreaIndex(gS, iCell);
	}

	static double UptakeN(GlobalState gS, int iCell, int iLayer)
	{
		CoverSpecies coverSpecies = gS.getCoverAt(iCell);
		double Temp = gS.getAirTemperature(iCell);
		// The sum has three kinds of term: soil ammonium uptake by all root carbon, saturating on
		// this layer's ammonium; nitrogen from turnover of four tissues, each as carbon turnover
		// times translocated share over that tissue's C:N; and a foliage-to-root redistribution
		// term.
		return NUptakeRate*gS.GetEffortToN(iCell)*Math.pow(Q10c, Temp/10.0)*gS.getBiomassRootCarbon(iCell)*
		gS.getNh4At(iCell, iLayer)/(NppHalfSat+gS.getNh4At(iCell, iLayer))+
		TurnoverFoliage*gS.getAgBiomassCarbonAt(iCell)*NTranslocated/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.LEAF)+TurnoverStem*gS.getBiomassAgStemCarbon(iCell)*NTranslocatedStem/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.AG_STEM)+
		TurnoverCourseRoot*gS.getBiomassBgStemCarbon(iCell)*NTranslocatedCourseRoot/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.BG_STEM)+
		TurnoverFineRoot*gS.getBiomassRootCarbon(iCell)*NTranslocatedFineRoot/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.ROOT)+
		CanopyRootRedistributionRate*(gS.getBiomassLeafCarbon(iCell)-FoliageRootPartitioning(gS, iCell)*gS.getBiomassRootCarbon(iCell)*(1.0f/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.LEAF)-1.0/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.ROOT)));
	}

	static double UptakeP(GlobalState gS, int iCell, int iLayer)
	{
		CoverSpecies coverSpecies = gS.getCoverAt(iCell);
		double Temp = gS.getAirTemperature(iCell);
		// Mirrors UptakeN term for term, with PUptakeRate and GetEffortToP in the first term.
		return PUptakeRate*gS.GetEffortToP(iCell)*Math.pow(Q10c, Temp/10.0)*gS.getBiomassRootCarbon(iCell)*
		gS.getNh4At(iCell, iLayer)/(NppHalfSat+gS.getNh4At(iCell, iLayer))+
		TurnoverFoliage*gS.getAgBiomassCarbonAt(iCell)*NTranslocated/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.LEAF)+TurnoverStem*gS.getBiomassAgStemCarbon(iCell)*NTranslocatedStem/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.AG_STEM)+
		TurnoverCourseRoot*gS.getBiomassBgStemCarbon(iCell)*NTranslocatedCourseRoot/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.BG_STEM)+
		TurnoverFineRoot*gS.getBiomassRootCarbon(iCell)*NTranslocatedFineRoot/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.ROOT)+
		CanopyRootRedistributionRate*(gS.getBiomassLeafCarbon(iCell)-FoliageRootPartitioning(gS, iCell)*gS.getBiomassRootCarbon(iCell)*(1.0f/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.LEAF)-1.0/coverSpecies.getBiomassCtoN(GlobalState.LsrCategory.ROOT)));
	}


	static double TurnoverC(GlobalState gS, int iCell)
	{
		// With every rate at 1, this is the sum of leaf, aboveground stem and fine root carbon.
		return TurnoverFoliage*gS.getBiomassLeafCarbon(iCell)+TurnoverStem*gS.getBiomassAgStemCarbon(iCell)+TurnoverFineRoot*gS.getBiomassRootCarbon(iCell);
	}

	static double TurnoverN(GlobalState gS, int iCell)
	{
		return 0.0;
	}
}
