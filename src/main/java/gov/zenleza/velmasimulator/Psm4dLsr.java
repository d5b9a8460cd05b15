package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;

import java.util.Arrays;
import java.util.Map;

/**
 * The plant-soil model of carbon and nitrogen (leaf, stem, root). Pools hold nitrogen (gN/m2); carbon
 * follows from each pool's C:N ratio, except DOC (gC/m2).
 * <p>
 * Each day, cell by cell and layer by layer (the engine's chemical step):
 * <ul>
 * <li>decomposition of the detritus pools (leaf and above-ground stem litter in the top layer, below-ground
 * stem and root detritus in their layers) at detritus*NmaxDecay times the temperature and moisture scalars:
 * part of the nitrogen becomes humus, part DON, the rest is mineralised to NH4; the carbon not kept in humus
 * or DOC is respired (CO2);</li>
 * <li>mineralisation of humus at humusNmaxDecay times the same scalars to NH4, its carbon respired (the
 * humus-decomposed carbon handed to the other chemical processes);</li>
 * <li>nitrogen fixation, asymbiotic and symbiotic, where the cover uses it;</li>
 * <li>plant uptake of NH4 and NO3 (Michaelis-Menten, GEM temperature function, roots by layer) once the
 * degree days allow it, nitrification and denitrification (Parton et al. 2001, Del Grosso et al. 2000);</li>
 * <li>at the cell's end, growth of the leaf, stem and root pools by the day's uptake, mortality accrued from
 * that growth, and, on senescence days, the year's mortality moved to the detritus pools.</li>
 * </ul>
 * In the transport step, NH4, NO3, DON and DOC move with the day's water (CellTransport); what enters a
 * channel cell from a hillslope cell, and what flows out of the outlet, leaves the watershed.
 */
public class Psm4dLsr implements IChemicalProcess, ICellTransport {
	/** Values this model hands to the other processes of the step. */
	public enum SharedStateType {
		/** Humus carbon decomposed today in the current cell-layer (gC/m2). */
		HUMUS_DECOMPOSED_CARBON;

		public String getKeyText() {
			return this.toString();
		}
	}

	/** GEM temperature function of decomposition: curvature, maximum and optimum temperature (C). */
	static final double DECOMPOSITION_CURVATURE = 0.22658;
	static final double DECOMPOSITION_MAXIMUM_T = 50.0;
	static final double DECOMPOSITION_OPTIMUM_T = 30.0;
	/** Weibull moisture function of decomposition (of the water-filled pore space): lambda and k. */
	static final double DECOMPOSITION_MOISTURE_LAMBDA = 0.77;
	static final double DECOMPOSITION_MOISTURE_K = 1.6;
	/** Share of decomposed detritus nitrogen that becomes humus (the rest not dissolved is mineralised). */
	static final double HUMIFIED_FRACTION = 0.5;
	/** Share of decomposed detritus nitrogen and carbon that dissolves (DON, DOC). */
	static final double DISSOLVED_FRACTION = 0.05;

	/** Index of the dissolved pools in the transport arrays. */
	private static final int NH4 = 0, NO3 = 1, DON = 2, DOC = 3;
	private static final CellDataWriter.DayValue[] LATERAL_OUT = { CellDataWriter.DayValue.NH4_LATERAL_OUT,
			CellDataWriter.DayValue.NO3_LATERAL_OUT, CellDataWriter.DayValue.DON_LATERAL_OUT, CellDataWriter.DayValue.DOC_LATERAL_OUT };
	private static final CellDataWriter.DayValue[] LATERAL_IN = { CellDataWriter.DayValue.NH4_LATERAL_IN,
			CellDataWriter.DayValue.NO3_LATERAL_IN, CellDataWriter.DayValue.DON_LATERAL_IN, CellDataWriter.DayValue.DOC_LATERAL_IN };
	private static final CellDataWriter.DayValue[] VERTICAL_DELTA = { CellDataWriter.DayValue.NH4_VERTICAL_DELTA,
			CellDataWriter.DayValue.NO3_VERTICAL_DELTA, CellDataWriter.DayValue.DON_VERTICAL_DELTA, CellDataWriter.DayValue.DOC_VERTICAL_DELTA };
	private static final SpatialDataWriterManager.SpatialPool[] LATERAL_OUT_BUFFER = { SpatialDataWriterManager.SpatialPool.NH4_LATERAL_OUT,
			SpatialDataWriterManager.SpatialPool.NO3_LATERAL_OUT, SpatialDataWriterManager.SpatialPool.DON_LATERAL_OUT,
			SpatialDataWriterManager.SpatialPool.DOC_LATERAL_OUT };
	private static final SpatialDataWriterManager.SpatialPool[] LATERAL_IN_BUFFER = { SpatialDataWriterManager.SpatialPool.NH4_LATERAL_IN,
			SpatialDataWriterManager.SpatialPool.NO3_LATERAL_IN, SpatialDataWriterManager.SpatialPool.DON_LATERAL_IN,
			SpatialDataWriterManager.SpatialPool.DOC_LATERAL_IN };
	private static final SpatialDataWriterManager.SpatialPool[] LOSS_BUFFER = { SpatialDataWriterManager.SpatialPool.NH4_LOSS,
			SpatialDataWriterManager.SpatialPool.NO3_LOSS, SpatialDataWriterManager.SpatialPool.DON_LOSS,
			SpatialDataWriterManager.SpatialPool.DOC_LOSS };
	private static final GlobalState.Daily[] DAILY_LOSS = { GlobalState.Daily.NH4_LOSS, GlobalState.Daily.NO3_LOSS,
			GlobalState.Daily.DON_LOSS, GlobalState.Daily.DOC_LOSS };
	private static final CoverSpecies.Daily[] COVER_LOSS = { CoverSpecies.Daily.NH4_LOSS, CoverSpecies.Daily.NO3_LOSS,
			CoverSpecies.Daily.DON_LOSS, CoverSpecies.Daily.DOC_LOSS };

	private GlobalState gS;
	private SpatialData biomassLeaf, biomassAgStem, biomassBgStem, biomassRoot, deltaLeaf, deltaAgStem;
	private SpatialData detritusLeaf, detritusAgStem, detritusBgStem, detritusRoot, humus;
	private SpatialData nppC, nppN, uptakeN, nitrification, denitrification, co2;
	private SpatialData asymbioticFixed, symbioticFixedPlant, symbioticFixedHumus;
	private SpatialData[] dissolved, surface;

	/**
	 * Growth of each cell's below-ground stem and root pools this year (gN/m2); like the BIOMASS_DELTA
	 * pools of leaf and above-ground stem, the growth whose mortality the senescence days take.
	 */
	private double[] bgStemGrowthN, rootGrowthN;

	// the current cell's day
	private boolean isUptakeAllowed;
	private final double[] rootFractions = new double[4];
	private double cellUptakeN;
	private double cellSymbioticPlantN;
	private double cellSymbioticHumusN;
	private double layerMineralisedN;
	// the watershed's day
	private double dayCo2;
	private final double[] dayLoss = new double[4];

	public void initializeForRun(GlobalState gS) {
		this.gS = gS;
		biomassLeaf = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
		biomassAgStem = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
		biomassBgStem = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
		biomassRoot = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
		deltaLeaf = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N);
		deltaAgStem = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N);
		detritusLeaf = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
		detritusAgStem = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
		detritusBgStem = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N);
		detritusRoot = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N);
		humus = gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);
		nppC = gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C);
		nppN = gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_N);
		uptakeN = gS.getSpatialDataPool(GlobalState.SpatialPool.UPTAKE_N);
		nitrification = gS.getSpatialDataPool(GlobalState.SpatialPool.NITRIFICATION);
		denitrification = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION);
		co2 = gS.getSpatialDataPool(GlobalState.SpatialPool.CO2);
		asymbioticFixed = gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED);
		symbioticFixedPlant = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT);
		symbioticFixedHumus = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS);
		dissolved = new SpatialData[] { gS.getSpatialDataPool(GlobalState.SpatialPool.NH4), gS.getSpatialDataPool(GlobalState.SpatialPool.NO3),
				gS.getSpatialDataPool(GlobalState.SpatialPool.DON), gS.getSpatialDataPool(GlobalState.SpatialPool.DOC) };
		surface = new SpatialData[] { gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NH4),
				gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NO3), gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_DON),
				gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_DOC) };
		bgStemGrowthN = new double[gS.getCellCount()];
		rootGrowthN = new double[gS.getCellCount()];
	}

	// ------------------------------------------------------------------------------------------
	// Chemical step
	// ------------------------------------------------------------------------------------------

	@Override
	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		dayCo2 = 0.0;
	}

	/**
	 * Takes the solutes of the standing water back into the top layer, decides
	 * whether the plants take up nitrogen today, and fixes asymbiotic nitrogen.
	 */
	@Override
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		CoverSpecies cover = gS.getCoverAt(iCell);
		SoilParameters soil = gS.getSoilAt(iCell);
		for (int s = 0; s < dissolved.length; s++) {
			SpatialData.transferValue(iCell, 0, surface[s], iCell, 0, dissolved[s], surface[s].getValueDbl(iCell, 0));
		}
		isUptakeAllowed = cover.isUptakeAllowedNow(gS.getClock(), gS.getDegreeDayAt(iCell), detritusLeaf.getValueFlt(iCell, 0),
				detritusAgStem.getValueFlt(iCell, 0));
		for (int iLayer = 0; iLayer < rootFractions.length; iLayer++) {
			rootFractions[iLayer] = cover.getRootValue(iLayer, soil);
		}
		cellUptakeN = 0.0;
		cellSymbioticPlantN = 0.0;
		cellSymbioticHumusN = 0.0;

		double fixedN = 0.0;
		if (cover.useNitrogenFixation) {
			fixedN = cover.nitrogenFixationAsymbioticMaximum * getFixationScalar(iCell, 0, cover);
			humus.addToValue(iCell, 0, fixedN);
		}
		asymbioticFixed.setValue(iCell, 0, fixedN);
	}

	/**
	 * One layer: decomposition, mineralisation, symbiotic fixation, uptake, nitrification and
	 * denitrification, in that order. Stores the layer's humus-decomposed carbon in the step state.
	 */
	@Override
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		CoverSpecies cover = gS.getCoverAt(iCell);
		SoilParameters soil = gS.getSoilAt(iCell);
		SpatialData nh4 = dissolved[NH4];
		SpatialData no3 = dissolved[NO3];
		double groundT = gS.getGroundTemperatureAt(iCell, iLayer);
		double scalar = getTemperatureScalar(groundT, DECOMPOSITION_CURVATURE, DECOMPOSITION_MAXIMUM_T, DECOMPOSITION_OPTIMUM_T)
				* getMoistureScalar(getWaterFilledPoreSpace(iCell, iLayer, gS));

		// decomposition of detritus; the litter on the ground decomposes into the top layer
		layerMineralisedN = 0.0;
		double respiredC = 0.0;
		if (iLayer == 0) {
			respiredC += decompose(detritusLeaf, iCell, 0, 0, cover.detritusLeafNmaxDecay * scalar, cover.detritusLeafCtoN, soil);
			respiredC += decompose(detritusAgStem, iCell, 0, 0, cover.detritusAgStemNmaxDecay * scalar, cover.detritusAgStemCtoN, soil);
		}
		respiredC += decompose(detritusBgStem, iCell, iLayer, iLayer, cover.detritusBgStemNmaxDecay * scalar, cover.detritusBgStemCtoN, soil);
		respiredC += decompose(detritusRoot, iCell, iLayer, iLayer, cover.detritusRootNmaxDecay * scalar, cover.detritusRootCtoN, soil);

		// mineralisation of humus
		double humusN = humus.getValueDbl(iCell, iLayer) * soil.humusNmaxDecay * scalar;
		humus.addToValue(iCell, iLayer, -humusN);
		nh4.addToValue(iCell, iLayer, humusN);
		layerMineralisedN += humusN;
		double humusC = soil.getCarbonHumus(humusN);
		respiredC += humusC;
		localState.setDouble(SharedStateType.HUMUS_DECOMPOSED_CARBON.getKeyText(), humusC);

		// symbiotic fixation by the fixers' roots of this layer
		if (cover.useNitrogenFixation && isUptakeAllowed) {
			double fixedN = cover.nitrogenFixationSymbioticMaximum * cover.nitrogenFixerFraction * biomassRoot.getValueDbl(iCell, iLayer)
					* getFixationScalar(iCell, iLayer, cover);
			double humusFixedN = fixedN * (1.0 - cover.nitrogenFixationUptakeFraction);
			humus.addToValue(iCell, iLayer, humusFixedN);
			cellSymbioticHumusN += humusFixedN;
			cellSymbioticPlantN += fixedN - humusFixedN;
		}

		// plant uptake
		double layerUptakeN = 0.0;
		if (isUptakeAllowed) {
			double uptakeScalar = getTemperatureScalar(groundT, cover.uptakeCurvature, cover.uptakeMaximumT, cover.uptakeOptimumT)
					* rootFractions[iLayer];
			double nh4N = nh4.getValueDbl(iCell, iLayer);
			double no3N = no3.getValueDbl(iCell, iLayer);
			double nh4Uptake = Math.min(nh4N, cover.nh4MaximumUptakeRate * uptakeScalar * nh4N / (cover.nh4Kn + nh4N));
			double no3Uptake = Math.min(no3N, cover.no3MaximumUptakeRate * uptakeScalar * no3N / (cover.no3Kn + no3N));
			nh4.addToValue(iCell, iLayer, -nh4Uptake);
			no3.addToValue(iCell, iLayer, -no3Uptake);
			layerUptakeN = nh4Uptake + no3Uptake;
		}
		uptakeN.setValue(iCell, iLayer, layerUptakeN);
		cellUptakeN += layerUptakeN;

		// nitrification, then denitrification fed by the day's respiration
		double nh4N = nh4.getValueDbl(iCell, iLayer);
		double nitrifiedN = Math.min(nh4N, getNitrificationAmountDelGrossoXls2013(iCell, iLayer, layerMineralisedN, nh4N, gS));
		nh4.addToValue(iCell, iLayer, -nitrifiedN);
		no3.addToValue(iCell, iLayer, nitrifiedN);
		nitrification.setValue(iCell, iLayer, nitrifiedN);

		double no3N = no3.getValueDbl(iCell, iLayer);
		Pair<Double, Double> n2AndN2o = getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, respiredC, no3N, gS);
		double denitrifiedN = Math.min(no3N, n2AndN2o.getLeft() + n2AndN2o.getRight());
		no3.addToValue(iCell, iLayer, -denitrifiedN);
		denitrification.setValue(iCell, iLayer, denitrifiedN);

		co2.setValue(iCell, iLayer, respiredC);
		dayCo2 += respiredC;
	}

	/**
	 * Grows the plant pools by the day's uptake and plant-fixed nitrogen, adding it to the year's growth, and
	 * on senescence days moves a share of that growth's mortality to the detritus pools.
	 */
	@Override
	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		CoverSpecies cover = gS.getCoverAt(iCell);
		ISimulatorClock clock = gS.getClock();
		int layerCount = gS.getLayerCount();

		double growthN = cellUptakeN + cellSymbioticPlantN;
		double leafN = cover.nppToBiomassLeafNfraction * growthN;
		double rootN = cover.nppToBiomassRootNfraction * growthN;
		double agStemN = cover.nppToBiomassAgStemNfraction * (growthN - leafN - rootN);
		double bgStemN = growthN - leafN - rootN - agStemN;
		biomassLeaf.addToValue(iCell, 0, leafN);
		biomassAgStem.addToValue(iCell, 0, agStemN);
		biomassBgStem.addToValue(iCell, 0, bgStemN);
		for (int iLayer = 0; iLayer < layerCount; iLayer++) {
			biomassRoot.addToValue(iCell, iLayer, rootN * rootFractions[iLayer]);
		}
		deltaLeaf.addToValue(iCell, 0, leafN);
		deltaAgStem.addToValue(iCell, 0, agStemN);
		bgStemGrowthN[iCell] += bgStemN;
		rootGrowthN[iCell] += rootN;
		nppN.setValue(iCell, 0, growthN);
		nppC.setValue(iCell, 0, leafN * cover.biomassLeafCtoN + agStemN * cover.biomassAgStemCtoN + bgStemN * cover.biomassBgStemCtoN
				+ rootN * cover.biomassRootCtoN);
		symbioticFixedPlant.setValue(iCell, 0, cellSymbioticPlantN);
		symbioticFixedHumus.setValue(iCell, 0, cellSymbioticHumusN);

		if (cover.isSenescenceOn(clock)) {
			// each senescence day takes its share of the mortality of the year's growth
			double perDay = 1.0 / cover.getDaysOfSenescence(clock);
			double leafDeadN = perDay * cover.mortalityLeafAnnualFraction * (cover.useLinearMortalityLeaf ? deltaLeaf.getValueDbl(iCell, 0)
					: cover.getLogisticMortality(deltaLeaf.getValueDbl(iCell, 0), gS.getBiomassLeafCarbon(iCell),
							cover.mortalityLeafNumeratorCoefficient, cover.mortalityLeafDenominatorCoefficient, cover.mortalityLeafExponentialCoefficient));
			double agStemDeadN = perDay * cover.mortalityAgStemAnnualFraction * (cover.useLinearMortalityAgStem ? deltaAgStem.getValueDbl(iCell, 0)
					: cover.getLogisticMortality(deltaAgStem.getValueDbl(iCell, 0), gS.getBiomassAgStemCarbon(iCell),
							cover.mortalityAgStemNumeratorCoefficient, cover.mortalityAgStemDenominatorCoefficient,
							cover.mortalityAgStemExponentialCoefficient));
			double bgStemDeadN = perDay * cover.mortalityBgStemAnnualFraction * (cover.useLinearMortalityBgStem ? bgStemGrowthN[iCell]
					: cover.getLogisticMortality(bgStemGrowthN[iCell], gS.getBiomassBgStemCarbon(iCell), cover.mortalityBgStemNumeratorCoefficient,
							cover.mortalityBgStemDenominatorCoefficient, cover.mortalityBgStemExponentialCoefficient));
			double rootDeadN = perDay * cover.mortalityRootAnnualFraction * (cover.useLinearMortalityRoot ? rootGrowthN[iCell]
					: cover.getLogisticMortality(rootGrowthN[iCell], gS.getBiomassRootCarbon(iCell), cover.mortalityRootNumeratorCoefficient,
							cover.mortalityRootDenominatorCoefficient, cover.mortalityRootExponentialCoefficient));

			SpatialData.transferValue(iCell, 0, biomassLeaf, iCell, 0, detritusLeaf, leafDeadN);
			SpatialData.transferValue(iCell, 0, biomassAgStem, iCell, 0, detritusAgStem, agStemDeadN);
			bgStemDeadN = SpatialData.reduceValue(iCell, 0, biomassBgStem, bgStemDeadN);
			double rootTotalN = biomassRoot.getLayeredSumDbl(iCell);
			double rootDeadFraction = rootTotalN <= 0.0 ? 0.0 : Math.min(1.0, rootDeadN / rootTotalN);
			for (int iLayer = 0; iLayer < layerCount; iLayer++) {
				// dead below-ground stems lie where the roots are; roots die in every layer alike
				detritusBgStem.addToValue(iCell, iLayer, bgStemDeadN * rootFractions[iLayer]);
				SpatialData.transferValue(iCell, iLayer, biomassRoot, iCell, iLayer, detritusRoot,
						biomassRoot.getValueDbl(iCell, iLayer) * rootDeadFraction);
			}
			if (clock.getDayOfYear() >= Math.min(cover.jDaySenescenceOff, clock.getDaysInYear())) {
				deltaLeaf.setValue(iCell, 0, 0.0);
				deltaAgStem.setValue(iCell, 0, 0.0);
				bgStemGrowthN[iCell] = 0.0;
				rootGrowthN[iCell] = 0.0;
			}
		}
	}

	/** Sets the day's watershed-average respiration. */
	@Override
	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		gS.getDailyData(GlobalState.Daily.CO2_RESPIRATION.getKeyText()).setValue(iDay, 0, dayCo2 / gS.getSidCount());
	}

	/**
	 * Decomposes part of a detritus pool into the layer's humus, DON, DOC and NH4.
	 *
	 * @param decayFraction the fraction of the pool decomposed today
	 * @return the carbon respired (gC/m2)
	 */
	private double decompose(SpatialData detritus, int iCell, int iPoolLayer, int iLayer, double decayFraction, double detritusCtoN,
			SoilParameters soil) {
		double decayedN = detritus.getValueDbl(iCell, iPoolLayer) * decayFraction;
		if (decayedN <= 0.0) {
			return 0.0;
		}
		detritus.addToValue(iCell, iPoolLayer, -decayedN);
		double decayedC = decayedN * detritusCtoN;
		double dissolvedN = DISSOLVED_FRACTION * decayedN;
		double dissolvedC = DISSOLVED_FRACTION * decayedC;
		// humus keeps its share of the nitrogen as far as the carbon left builds humus at its C:N ratio
		double humusN = Math.min(HUMIFIED_FRACTION * decayedN, (decayedC - dissolvedC) / soil.humusCtoN);
		double mineralisedN = decayedN - dissolvedN - humusN;
		humus.addToValue(iCell, iLayer, humusN);
		dissolved[DON].addToValue(iCell, iLayer, dissolvedN);
		dissolved[DOC].addToValue(iCell, iLayer, dissolvedC);
		dissolved[NH4].addToValue(iCell, iLayer, mineralisedN);
		layerMineralisedN += mineralisedN;
		return decayedC - dissolvedC - soil.getCarbonHumus(humusN);
	}

	/** The cover's fixation scalar of a layer: its GEM temperature function times its Weibull water function. */
	private double getFixationScalar(int iCell, int iLayer, CoverSpecies cover) {
		return getTemperatureScalar(gS.getGroundTemperatureAt(iCell, iLayer), cover.nitrogenFixationTemperatureScalarCurvature,
				cover.nitrogenFixationTemperatureScalarMaximumT, cover.nitrogenFixationTemperatureScalarOptimumT)
				* getWeibullScalar(getWaterFilledPoreSpace(iCell, iLayer, gS), cover.nitrogenFixationMoistureScalarLambda,
						cover.nitrogenFixationMoistureScalarK);
	}

	// ------------------------------------------------------------------------------------------
	// Transport step
	// ------------------------------------------------------------------------------------------

	@Override
	public void doTransportStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		Arrays.fill(dayLoss, 0.0);
	}

	@Override
	public void doTransportCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
	}

	/**
	 * Moves the cell's NH4, NO3, DON and DOC with the day's water, layer by layer. What a hillslope cell passes
	 * into a channel cell, and the outlet's lateral share, leave the watershed: they are taken out of the pools
	 * and counted as the day's losses. The amounts out, in and lost go to the spatial writers' day buffers.
	 */
	@Override
	public void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
		ISimulatorClock clock = gS.getClock();
		SoilParameters soil = gS.getSoilAt(iCell);
		CoverSpecies cover = gS.getCoverAt(iCell);
		double ww = gS.getWwAt(iCell);
		boolean isOutlet = iCell == gS.getOutletI() && !isDependencyCell;
		int layerCount = gS.getLayerCount();
		double[] lossFractions = { soil.getNh4LossFraction(), soil.getNo3LossFraction(), soil.getDonLossFraction(), soil.getDocLossFraction() };
		for (int s = 0; s < dissolved.length; s++) {
			SpatialData pool = dissolved[s];
			double[] lateralOut = new double[layerCount];
			double[] verticalDelta = new double[layerCount];
			double lossN = 0.0;
			for (int iLayer = 0; iLayer < layerCount; iLayer++) {
				double poolT1 = pool.getValueDbl(iCell, iLayer);
				CellTransport.CellLayerTransportState moved = CellTransport.doTransportCellLayer(iCell, iLayer, ww, lossFractions[s], pool,
						simEngine, localState, LATERAL_OUT[s].toString(), isDependencyCell);
				lateralOut[iLayer] = moved.lateralMoveAmount;
				verticalDelta[iLayer] = moved.verticalDelta;
				for (Map.Entry<Integer, Double> adjacentMove : moved.adjMoveAmounts.entrySet()) {
					int iAdjacent = adjacentMove.getKey();
					simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iAdjacent, iLayer, LATERAL_IN[s], adjacentMove.getValue());
					simEngine.spatialWriterMgr.addToValue(LATERAL_IN_BUFFER[s].getKeyText(), iAdjacent, iLayer, adjacentMove.getValue());
					if (isIntoChannel(iCell, iAdjacent)) {
						SpatialData.reduceValue(iAdjacent, iLayer, pool, adjacentMove.getValue());
					}
				}
				double layerLossN = moved.lossAmount;
				if (isOutlet) {
					double outflow = SpatialData.reduceValue(iCell, iLayer, pool, CellTransport.getOutletLateralOutflow(gS, iCell, iLayer, poolT1, lossFractions[s]));
					lateralOut[iLayer] += outflow;
					layerLossN += outflow;
				}
				lossN += layerLossN;
				simEngine.spatialWriterMgr.addToValue(LATERAL_OUT_BUFFER[s].getKeyText(), iCell, iLayer, lateralOut[iLayer]);
				simEngine.spatialWriterMgr.addToValue(LOSS_BUFFER[s].getKeyText(), iCell, iLayer, layerLossN);
			}
			simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, LATERAL_OUT[s], lateralOut);
			simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, VERTICAL_DELTA[s], verticalDelta);
			dayLoss[s] += lossN;
			cover.addToDailyValue(COVER_LOSS[s], clock.getZeroBasedDayOfYear(), 0, lossN);
		}
	}

	/** Leaves in the standing water the top layer's share of solutes that the standing water holds. */
	@Override
	public void doTransportCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
		double standingWater = gS.getStandingWaterAt(iCell);
		if (standingWater > 0.0) {
			double surfaceFraction = standingWater / (standingWater + gS.getSzAt(iCell, 0));
			for (int s = 0; s < dissolved.length; s++) {
				SpatialData.transferValue(iCell, 0, dissolved[s], iCell, 0, surface[s], dissolved[s].getValueDbl(iCell, 0) * surfaceFraction);
			}
		}
	}

	/** Sets the day's watershed-average losses with water. */
	@Override
	public void doTransportStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		int iDay = gS.getClock().getZeroBasedDayOfYear();
		double sidCount = gS.getSidCount();
		for (int s = 0; s < dissolved.length; s++) {
			gS.getDailyData(DAILY_LOSS[s].getKeyText()).setValue(iDay, 0, dayLoss[s] / sidCount);
		}
		gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText()).setValue(iDay, 0, (dayLoss[NH4] + dayLoss[NO3]) / sidCount);
	}

	/** CellTransport's rule for a transfer that counts as a loss: from a non-channel cell into a channel cell. */
	private boolean isIntoChannel(int iCell, int iAdjacent) {
		return Math.log(gS.getFaccAt(iCell)) < 2.5 && Math.log(gS.getFaccAt(iAdjacent)) >= 2.5;
	}

	// ------------------------------------------------------------------------------------------
	// Scalars and rates
	// ------------------------------------------------------------------------------------------

	/**
	 * The decomposition moisture scalar: the Weibull density of the water-filled pore space (lambda 0.77,
	 * k 1.6), 0 at 0, peaking near 0.42.
	 */
	public static double getMoistureScalar(double moisture) {
		return getWeibullScalar(moisture, DECOMPOSITION_MOISTURE_LAMBDA, DECOMPOSITION_MOISTURE_K);
	}

	/** The Weibull density (k / lambda) (x / lambda)^(k - 1) exp(-(x / lambda)^k), 0 for x &lt;= 0. */
	static double getWeibullScalar(double x, double lambda, double k) {
		if (x <= 0.0) {
			return 0.0;
		}
		double ratio = x / lambda;
		return k / lambda * Math.pow(ratio, k - 1.0) * Math.exp(-Math.pow(ratio, k));
	}

	/**
	 * The GEM temperature function: ((maxT - T) / (maxT - optT))^(qx (maxT - optT)) exp(qx (T - optT)); 1 at
	 * optT, 0 at and above maxT.
	 */
	public static double getTemperatureScalar(double temperature, double qx, double maxT, double optT) {
		if (temperature >= maxT) {
			return 0.0;
		}
		return Math.pow((maxT - temperature) / (maxT - optT), qx * (maxT - optT)) * Math.exp(qx * (temperature - optT));
	}

	/**
	 * Nitrification of a layer (Parton et al. 2001): K1 of the nitrogen mineralised plus Kmax of the NH4
	 * times the soil temperature, water-filled pore space and pH effects.
	 *
	 * @param fromHumusN nitrogen mineralised today (gN/m2)
	 * @param fromNh4 the layer's NH4 (gN/m2)
	 * @return nitrogen nitrified (gN/m2/day)
	 */
	public static double getNitrificationAmountDelGrossoXls2013(int iCell, int iLayer, double fromHumusN, double fromNh4, GlobalState gS) {
		SoilParameters soil = gS.getSoilAt(iCell);
		// generalized Poisson density of the soil temperature, 1 at the warmest monthly mean air temperature
		double maxT = gS.warmestMaxAverageMonthlyTemperature;
		double base = (-5.0 - gS.getGroundTemperatureAt(iCell, iLayer)) / (-5.0 - maxT);
		double temperatureEffect = base <= 0.0 ? 0.0 : Math.exp(4.5 / 7.0 * (1.0 - Math.pow(base, 7.0))) * Math.pow(base, 4.5);
		return soil.getNitrificationK1() * fromHumusN + soil.getNitrificationKmax() * fromNh4 * temperatureEffect
				* soil.getNitrificationWfpsEffect(getWaterFilledPoreSpace(iCell, iLayer, gS)) * soil.getNitrificationPhEffect(iLayer, gS);
	}

	/**
	 * Denitrification of a layer (Del Grosso et al. 2000): the lesser of the NO3 and respiration limits, times
	 * the water effect, split into N2 and N2O by their ratio. With calibration data on, stores the three
	 * factors in the DENITRIFICATION_*_SCALAR pools.
	 *
	 * @param fromCo2SoilRespiration the layer's respiration today (gC/m2)
	 * @param fromNo3 the layer's NO3 (gN/m2)
	 * @return N2 (left) and N2O (right), gN/m2/day; both exactly 0 when either input is 0
	 */
	public static Pair<Double, Double> getDenitrificationAmountDelGrossoXls2013(int iCell, int iLayer, double fromCo2SoilRespiration,
			double fromNo3, GlobalState gS) {
		if (fromCo2SoilRespiration <= 0.0 || fromNo3 <= 0.0) {
			setDenitrificationScalars(iCell, iLayer, 0.0, 0.0, 0.0, gS);
			return new Pair<>(0.0, 0.0);
		}
		SoilParameters soil = gS.getSoilAt(iCell);
		// grams of soil under a m2: g/cm3 times 1000 cm3 per mm of depth
		double soilGrams = soil.getBulkDensity(iLayer) * soil.getLayerThickness(iLayer) * 1000.0;
		double no3Ppm = fromNo3 * 1.0e6 / soilGrams;
		double co2Ppm = fromCo2SoilRespiration * 1.0e6 / soilGrams;
		double wfpsPercent = 100.0 * getWaterFilledPoreSpace(iCell, iLayer, gS);
		double diffusivityAtFieldCapacity = soil.getGasDiffusivityRatio(iLayer,
				100.0 * soil.getFieldCapacity(iLayer) / soil.getPorosityFraction(iLayer));

		double no3Factor = 1.15 * Math.pow(no3Ppm, 0.57);
		double co2Factor = 0.1 * Math.pow(co2Ppm, 1.3);
		double xInflection = soil.getDenitrificationSoilCondition() == SoilParameters.DenitrificationSoilCondition.INTACT
				? 9.0 - (0.145 - 1.25 * Math.min(0.113, diffusivityAtFieldCapacity)) * co2Ppm
				: soil.getDenitrificationSoilCondition().getXinflection();
		double waterFactor = Math.max(0.0, 0.45 + Math.atan(0.6 * Math.PI * (0.1 * wfpsPercent - xInflection)) / Math.PI);
		setDenitrificationScalars(iCell, iLayer, co2Factor, no3Factor, waterFactor, gS);

		double totalN = Math.min(no3Factor, co2Factor) * waterFactor * soilGrams / 1.0e6;
		double k1 = Math.max(1.5, 38.4 - 350.0 * diffusivityAtFieldCapacity);
		double n2ToN2o = Math.max(0.16 * k1, k1 * Math.exp(-0.8 * no3Ppm / co2Ppm)) * Math.max(0.1, 0.015 * wfpsPercent - 0.32);
		double n2oN = totalN / (1.0 + n2ToN2o);
		return new Pair<>(totalN - n2oN, n2oN);
	}

	private static void setDenitrificationScalars(int iCell, int iLayer, double co2Factor, double no3Factor, double waterFactor, GlobalState gS) {
		if (gS.collectCalibrationData()) {
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText(), iCell, iLayer, co2Factor);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText(), iCell, iLayer, no3Factor);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText(), iCell, iLayer, waterFactor);
		}
	}

	/** The layer's water-filled pore space: volumetric moisture over porosity, at most 1. */
	static double getWaterFilledPoreSpace(int iCell, int iLayer, GlobalState gS) {
		return Math.min(1.0, gS.getVolumetricSoilMoistureAt(iCell, iLayer) / gS.getSoilAt(iCell).getPorosityFraction(iLayer));
	}
}
