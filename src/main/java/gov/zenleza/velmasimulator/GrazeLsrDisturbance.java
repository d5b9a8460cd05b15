/*
 * Applies a grazing event to a list of cells: in each valid cell a set fraction of leaf and
 * above-ground stem nitrogen is removed. The removal is floored at the cover's seedling value, and
 * the grazed nitrogen is split into grazer gain, humus, ammonium and volatilized parts. apply
 * clears the grazed sparse pools and runs grazeAt for every listed cell. It then adds the nitrogen
 * that left the cells to cover daily values and a log line, and writes and clears the sparse
 * pools. grazeAt updates the biomass, delta, humus, NH4 and grazed carbon pools, rescales cover
 * age and feeds cell day buffers, using the four per-category fraction maps as its settings.
 */
package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Grazing settings live per instance in the fraction maps; the splitting work in grazeAt is
 * static, so it depends only on its arguments and the global state.
 */
public class GrazeLsrDisturbance extends BasicDisturbance {
	/**
	 * Given a zero total graze fraction by the constructor and listed with their fractions in
	 * apply's log line.
	 */
	private static final GlobalState.LsrCategory[]grazePoolCategories= {GlobalState.LsrCategory.LEAF,
																		 GlobalState.LsrCategory.AG_STEM};
	/**
	 * Pools grazeAt processes, leaf first, each read and written at index 0 of the cell; their
	 * categories must have entries in all four fraction maps.
	 */
	protected static final GlobalState.SpatialPool[] grazeablePools={GlobalState.SpatialPool.BIOMASS_LEAF_N,
																	 GlobalState.SpatialPool.BIOMASS_AG_STEM_N};

	// the amount of grazing for a pool may cause the pool content to
	// fall below the seedling value. In these cases, the pool should
	// drop to the seedling value and that amount is the "effective grazed amount"
	// for that pool, AND the delta pool must be adjusted (to be proportionally
	// smaller).
	// It is necessary to encode the pool correspondences to use this technique - hence the following map.
	protected static final Map<GlobalState.SpatialPool,GlobalState.SpatialPool>
		deltaPools=new HashMap<GlobalState.SpatialPool,GlobalState.SpatialPool>(2);
	static
	{
		deltaPools.put(GlobalState.SpatialPool.BIOMASS_LEAF_N, GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N);
		deltaPools.put(GlobalState.SpatialPool.BIOMASS_AG_STEM_N, GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N);
	}
	
	/**
	 * Share of each category's pool nitrogen that is grazed; it starts at 0 for LEAF and AG_STEM,
	 * so a category left unset grazes nothing.
	 */
	protected Map<GlobalState.LsrCategory, Float>totalGrazedFractions=new HashMap<GlobalState.LsrCategory, Float>();
	/**
	 * The other three maps start empty, and grazeAt unboxes their entries for each grazeable
	 * pool's category, so each must be set through its setter before apply runs. Each fraction
	 * splits the stage before it: waste from grazed, liquid from waste, NH4 from liquid.
	 */
	protected Map<GlobalState.LsrCategory, Float>toGrazerWasteFractions=new HashMap<GlobalState.LsrCategory, Float>();
	protected Map<GlobalState.LsrCategory, Float>toLiquidWasteFractions=new HashMap<GlobalState.LsrCategory, Float>();
	protected Map<GlobalState.LsrCategory, Float>toNh4Fractions=new HashMap<GlobalState.LsrCategory, Float>();
	
	public GrazeLsrDisturbance(Calendar when,List<Integer>where,AgeModifier ageM) {
		super(when,where,ageM);
		for (GlobalState.LsrCategory poolCategory:GrazeLsrDisturbance.grazePoolCategories)
			totalGrazedFractions.put(poolCategory, 0.0f);
	}
	public void setTotalGrazeFraction(GlobalState.LsrCategory poolCategory,float fraction)
	{
		// Replaces any earlier value, including the constructor's zero.
		totalGrazedFractions.put(poolCategory, fraction);
	}
	public void setToGrazerWasteFraction(GlobalState.LsrCategory poolCategory,float fraction)
	{
		toGrazerWasteFractions.put(poolCategory, fraction);
	}
	public void setToLiquidWasteFraction(GlobalState.LsrCategory poolCategory,float fraction)
	{
		toLiquidWasteFractions.put(poolCategory, fraction);
	}
	public void setToNh4Fraction(GlobalState.LsrCategory poolCategory,float fraction)
	{
		toNh4Fractions.put(poolCategory, fraction);
	}
	@Override
	public String getDisturbanceNameText()
	{
		return "Graze LSR Disturbance";
	}
	@Override
	public void apply(ISimulatorClock clock,VelmaSimulatorEngine simEngine,
						      	  CellDataWriterManager cdwMgr,
						      	  SpatialDataWriterManager sdwMgr)
	{
		GlobalState gS=simEngine.getGlobalState();
		double totalRemoved=0D;

		String[]poolKeyTexts= {GlobalState.SparsePool.GRAZED_BIOMASS_LEAF_C.getKeyText(),
							   GlobalState.SparsePool.GRAZED_BIOMASS_AG_STEM_C.getKeyText(),
							   GlobalState.SparsePool.GRAZED_TOTAL_N.getKeyText(),
							   GlobalState.SparsePool.GRAZED_GRAZER_GAIN_TOTAL_N.getKeyText(),
							   GlobalState.SparsePool.GRAZED_HUMUS_ADDED_TOTAL_N.getKeyText(),
							   GlobalState.SparsePool.GRAZED_VOLATILIZED_TOTAL_N.getKeyText(),
							   GlobalState.SparsePool.GRAZED_NH4_ADDED_TOTAL_N.getKeyText()};
		// Cleared first so values from an earlier application, or left over when output was
		// suppressed, are not mixed into this event's maps.
		for (String poolKeyText:poolKeyTexts)
			gS.clearSparsePool(poolKeyText);
		
		for (int iCell:where)
		{
			double removedFromCell=0D;  // nitrogen amount removed from the cell
			// grazeAt logs a warning and returns 0 for an invalid cell; the check below then keeps
			// such cells out of the total and the cover daily values.
			removedFromCell=GrazeLsrDisturbance.grazeAt(iCell,totalGrazedFractions,
									  		toGrazerWasteFractions,toLiquidWasteFractions,toNh4Fractions,
									  		ageM,this.enableAutomaticSpatialReporting,
									  		gS,cdwMgr,sdwMgr);
			if(!isValidLocation(iCell, gS))
				continue;
			totalRemoved+=removedFromCell;
			// Daily values are indexed by zero-based day of year on the cover of the grazed cell.
			int iDay=clock.getZeroBasedDayOfYear();
			CoverSpecies curCover=gS.getCoverAt(iCell);
			// Every valid listed cell adds 1 to the cell count; cells that grazeAt skipped are
			// left out.
			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT,iDay,0,removedFromCell);
			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS,iDay,0,1F);
		}
		// Divides by every listed cell, valid or not; an empty list gives 0 rather than dividing
		// by zero.
		double averagePerCell=(where.size()>0?totalRemoved/where.size():0D);

		StringBuilder sb=new StringBuilder();
		sb.append("Applied ").append(super.getDetailsText());
		sb.append(String.format(" for %1$d cells ", where.size()));
		sb.append(String.format(" totalRemoved=%1$f",totalRemoved));
		sb.append(String.format(" average per Cell=%1$f", averagePerCell));
		sb.append(" Fractions:");
		// Only the total graze fraction per category is logged, not the split fractions.
		for (GlobalState.LsrCategory poolCategory:GrazeLsrDisturbance.grazePoolCategories)
		{
			sb.append(new StringBuilder(" ").append(poolCategory.toString()).append("=").toString());
			sb.append(new StringBuilder("{").append(totalGrazedFractions.get(poolCategory)).
				  append("}").toString());
		}
		GlobalState.anonLogger.info(sb.toString());
		// Maps are written only when output is not suppressed; otherwise they stay filled until
		// the next apply clears them. A key with no map is skipped.
		if (!gS.getAllOutputFileSuppression())
		{
			// Same unlayered index grazeAt uses when filling the sparse pools.
			int iLayer=SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;
			for (String poolKeyText:poolKeyTexts)
			{
				Map<Integer,Float> sparsePool=gS.getSparseCells(poolKeyText,iLayer);
				if (sparsePool!=null)
				{
					GlobalState.writeSpatialDataMapFile(gS, poolKeyText, iLayer, sparsePool, this.trimOutputToWatershedBoundary);
					gS.clearSparsePool(poolKeyText);
				}
			}
		}
	}
	// returns the total amount of N removed from the cell by grazing
	protected static double grazeAt(int iCell,Map<GlobalState.LsrCategory, Float>totalGrazedFractions,
										  Map<GlobalState.LsrCategory, Float>toGrazerWasteFractions,
										  Map<GlobalState.LsrCategory, Float>toLiquidWasteFractions,
										  Map<GlobalState.LsrCategory, Float>toNh4Fractions,
										  AgeModifier ageM, boolean autoSpatialReporting,
										  GlobalState gS,CellDataWriterManager cdwManager,
										  SpatialDataWriterManager sdwManager)
	{
		// Sums grazer gain plus volatilized N over both pools; the humus and NH4 shares stay in
		// the cell's soil pools. It stays 0 for an invalid cell.
		double nitrogenRemovedFromCell=0D;

		// Per-pool results are kept so the leaf and stem amounts can be summed and reported after
		// the loop.
		Map<GlobalState.SpatialPool, Double>finalGrazedAmountN=
			new HashMap<GlobalState.SpatialPool,Double>();
		Map<GlobalState.SpatialPool, Double>finalGrazerGainAmountN=
			new HashMap<GlobalState.SpatialPool, Double>();
		Map<GlobalState.SpatialPool, Double>finalVolatilizedAmountN=
			new HashMap<GlobalState.SpatialPool, Double>();
		Map<GlobalState.SpatialPool, Double>finalNh4AmountN=
			new HashMap<GlobalState.SpatialPool, Double>();
		Map<GlobalState.SpatialPool, Double>finalHumusAmountN=
			new HashMap<GlobalState.SpatialPool, Double>();

		SpatialData humusNPool=gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);
		SpatialData nh4Pool=gS.getSpatialDataPool(GlobalState.SpatialPool.NH4);
		CoverSpecies curCover=gS.getCoverAt(iCell);
		
		// An invalid cell changes no pool, age or buffer.
		if(!isValidLocation(iCell, gS))
			GlobalState.anonLogger.log(Level.WARNING, new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
		else
		{
			// partitioning is done in terms of nitrogen; grazed carbon amounts are derived afterwards
			// from the cover's C:N ratios.
			for (GlobalState.SpatialPool poolSpecifier:grazeablePools)
			{
				GlobalState.LsrCategory poolCategory=getLsrCategory(poolSpecifier);
				SpatialData grazingPool=gS.getSpatialDataPool(poolSpecifier);
				 
				double poolInitialAmountN=grazingPool.getValueDbl(iCell, 0);  // starting amount
				// use double math rather than float
				double poolTotalGrazedAmountN=poolInitialAmountN*totalGrazedFractions.get(poolCategory);
				double poolFinalAmountN=poolInitialAmountN-poolTotalGrazedAmountN;
				double poolSeedlingValueN=0D;
				// With no seedling value the floor stays 0, which the delta test below relies on.
				// Example: 10 N with fraction 0.3 and seedling 8 gives a raw final of 7, below 8,
				// so the final becomes 8 and only 2 is grazed. A pool already at or below 8 keeps
				// its amount and nothing is grazed.
				if (curCover.hasSeedlingValue(poolSpecifier))
				{
					poolSeedlingValueN=curCover.getSeedlingValueN(poolSpecifier);
					// don't let any amount be grazed that takes it below the specified seedling value.
					if (poolInitialAmountN<=poolSeedlingValueN)
					{
						poolFinalAmountN=poolInitialAmountN;
						poolTotalGrazedAmountN=0D;
					}
					else if (poolFinalAmountN<poolSeedlingValueN)
					{
						poolFinalAmountN=poolSeedlingValueN;
						poolTotalGrazedAmountN=poolInitialAmountN-poolFinalAmountN;
					}
				}
				
				// Continuing with 2 grazed: a waste fraction of 0.5 gives 1 waste and 1 grazer
				// gain. A liquid fraction of 0.4 splits the waste into 0.4 liquid and 0.6 humus.
				// An NH4 fraction of 0.25 splits the liquid into 0.1 NH4 and 0.3 volatilized, so
				// the four parts sum back to 2.
				double poolTotalGrazerWasteAmountN=poolTotalGrazedAmountN*toGrazerWasteFractions.get(poolCategory);
				double poolFinalGrazerGainAmountN=poolTotalGrazedAmountN-poolTotalGrazerWasteAmountN;

				double poolTotalLiquidWasteAmountN=poolTotalGrazerWasteAmountN*toLiquidWasteFractions.get(poolCategory);
				double poolFinalHumusAmountN=poolTotalGrazerWasteAmountN-poolTotalLiquidWasteAmountN;

				double poolFinalNh4AmountN=poolTotalLiquidWasteAmountN*toNh4Fractions.get(poolCategory);
				double poolFinalVolatilizedAmountN=poolTotalLiquidWasteAmountN-poolFinalNh4AmountN;

				// The biomass pool is overwritten with the floored amount, while humus and NH4 are
				// added to with the waste that stays in the cell.
				grazingPool.setValue(iCell,0,poolFinalAmountN);
				humusNPool.addToValue(iCell,0, poolFinalHumusAmountN);
				nh4Pool.addToValue(iCell, 0, poolFinalNh4AmountN);

				// Both grazeable pools have delta entries, so this holds for each; the check only
				// matters for a pool listed without one.
				if (GrazeLsrDisturbance.deltaPools.containsKey(poolSpecifier))
				{
					// Since the floor is 0 with no seedling value, a pool grazed to exactly 0 also
					// gets a zero delta. A pool below its seedling value has nothing grazed, so
					// its delta is multiplied by 1 and kept.
					SpatialData deltaPool=gS.getSpatialDataPool(GrazeLsrDisturbance.deltaPools.get(poolSpecifier));
					double poolDelta;
					// A pool held at its seedling value gets a zero delta. Otherwise the delta
					// shrinks by the share left ungrazed, so grazing 2 of 10 scales it by 0.8.
					// An empty pool also gets a zero delta, so the division is never reached
					// with a zero divisor.
					if (poolFinalAmountN==poolSeedlingValueN||poolInitialAmountN==0D)  
						poolDelta=0D;  // also avoids a divide by 0 result
					else
						poolDelta=deltaPool.getValueDbl(iCell, 0)*(1-(poolTotalGrazedAmountN/poolInitialAmountN));
					deltaPool.setValue(iCell,0,poolDelta);
				}

				// N leaving the cell: the amount retained by the grazer plus the volatilized amount
				nitrogenRemovedFromCell+=poolFinalGrazerGainAmountN;
				nitrogenRemovedFromCell+=poolFinalVolatilizedAmountN;

				finalGrazedAmountN.put(poolSpecifier,    poolTotalGrazedAmountN);
				finalGrazerGainAmountN.put(poolSpecifier,poolFinalGrazerGainAmountN);
				finalVolatilizedAmountN.put(poolSpecifier, poolFinalVolatilizedAmountN);
				finalNh4AmountN.put(poolSpecifier, poolFinalNh4AmountN);
				finalHumusAmountN.put(poolSpecifier, poolFinalHumusAmountN);
			}
			// Grazed N is narrowed to float and converted to carbon with the cover's C:N ratios;
			// for example, 2 leaf N at a ratio of 25 gives 50 leaf C.
			float leafGrazedAmountC=finalGrazedAmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()*curCover.biomassLeafCtoN;
			float agStemGrazedAmountC=finalGrazedAmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue()*curCover.biomassAgStemCtoN;
			float totalGrazedAmountC=leafGrazedAmountC+agStemGrazedAmountC;
			// Leaf plus stem totals feed both the sparse pools and the cell day buffers.
			float totalGrazedAmountN=finalGrazedAmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()+
									 finalGrazedAmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue();
			float totalGainedAmountN=finalGrazerGainAmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()+
									 finalGrazerGainAmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue();
			float totalHumusAmountN=finalHumusAmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()+
									 finalHumusAmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue();
			float totalVolatilizedAmountN=finalVolatilizedAmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()+
									 finalVolatilizedAmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue();
			float totalNh4AmountN=finalNh4AmountN.get(GlobalState.SpatialPool.BIOMASS_LEAF_N).floatValue()+
			 					  finalNh4AmountN.get(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).floatValue();
			
			SpatialData totalGrazedCpool=gS.getSpatialDataPool(GlobalState.SpatialPool.GRAZED_AG_TOTAL_C);
			// Added to rather than overwritten, so repeated grazing of a cell adds up here; apply
			// does not clear this pool.
			totalGrazedCpool.addToValue(iCell, 0, totalGrazedAmountC);

			// Sparse values are recorded only when automatic spatial reporting is on; apply writes
			// whatever these pools then hold.
			if (autoSpatialReporting)
			{
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_BIOMASS_LEAF_C.getKeyText(),
																   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
																   leafGrazedAmountC,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_BIOMASS_AG_STEM_C.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   agStemGrazedAmountC,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_TOTAL_N.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   totalGrazedAmountN,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_GRAZER_GAIN_TOTAL_N.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   totalGainedAmountN,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_HUMUS_ADDED_TOTAL_N.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   totalHumusAmountN,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_VOLATILIZED_TOTAL_N.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   totalVolatilizedAmountN,true);
				gS.setSparsePoolValueAt(GlobalState.SparsePool.GRAZED_NH4_ADDED_TOTAL_N.getKeyText(),
						   iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX,
						   totalNh4AmountN,true);
			}
			// Cover age is rescaled for every valid cell, even when the seedling floor left
			// nothing to graze.
			int newAge=ageM.getModifiedAge(gS.getCoverAgeAt(iCell));
			gS.setCoverAgeAt(iCell, newAge);
			// A null manager skips the per-cell day records; the clock comes from the global
			// state, not from apply's argument.
			if (cdwManager!=null)
			{
				ISimulatorClock clock=gS.getClock();
				cdwManager.addToDayBuffers(clock,gS, iCell,0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, nitrogenRemovedFromCell);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_BIOMASS_LEAF_C,leafGrazedAmountC);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_BIOMASS_AG_STEM_C,agStemGrazedAmountC);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_TOTAL_N,totalGrazedAmountN);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_GRAZER_GAIN_TOTAL_N,totalGainedAmountN);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_HUMUS_ADDED_TOTAL_N,totalHumusAmountN);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_VOLATILIZED_TOTAL_N,totalVolatilizedAmountN);
				cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GRAZED_NH4_ADDED_TOTAL_N,totalNh4AmountN);
			}
		}
		return nitrogenRemovedFromCell;
	}
}
