package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.GlobalState.SparsePool;
import gov.zenleza.velmasimulator.GlobalState.SpatialPool;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/*
 * Elements used to describe a burn disturbance simulation.
 */
public class BurnDisturbance extends BasicDisturbance
{
	/**
	 * All four pools must stay listed, since burnAt reads each one's entry from cellBurnLossN to
	 * compute burned C.
	 */
	protected final static SpatialPool[] burnablePools = { 
		SpatialPool.BIOMASS_LEAF_N,
		SpatialPool.BIOMASS_AG_STEM_N,
		SpatialPool.DETRITUS_LEAF_N,
		SpatialPool.DETRITUS_AG_STEM_N
	};
	
	/** mapping for biomass pool/delta pool */
	protected final static Map<SpatialPool, SpatialPool> deltaPools = new HashMap<>(2);
	
	/**
	 * Only biomass pools have delta pools; detritus pools burn without a delta adjustment.
	 */
	static
	{
		deltaPools.put(SpatialPool.BIOMASS_LEAF_N, SpatialPool.BIOMASS_DELTA_LEAF_N);
		deltaPools.put(SpatialPool.BIOMASS_AG_STEM_N, SpatialPool.BIOMASS_DELTA_AG_STEM_N);
	}

	/** 
	 * Burn loss coefficient relating the burned fraction to the soil saturation.
	 * <p>Per cell, the fraction of the biomass and detritus pools consumed by the burn is
	 * exp(-burnLossK * saturationFraction), so higher values result in smaller removals.
	 */
	private float burnLossK;
	
	/**
	 * Portion of fuel combusted that is converted into ash.
	 * <p>The ash N is added to the NH4 pool; the remaining burned N is volatilized.
	 */
	private float ashFraction;
	
	/**
	 * Generate a new instance of class.
	 * @param when the calendar object that contains the day the burn occurs.
	 * @param where the list of cells to apply the burn to
	 * @param burnLossK the burn exponential constant
	 * @param ashFraction the portion of fuel that is converted to ash vs volatilized
	 * @param ageM the age modifier to apply for this disturbance
	 */
	public BurnDisturbance(Calendar when, List<Integer> where, float burnLossK, float ashFraction, AgeModifier ageM)
	{
		super(when, where, ageM);
		this.burnLossK = burnLossK;
		this.ashFraction = ashFraction;
		
		// burnLossK is kept >= 0 and ashFraction within [0, 1]; the checks read the arguments and
		// overwrite the fields just assigned.
		if (burnLossK < 0)
		{
			this.burnLossK = 0;
		}
		if (ashFraction < 0)
		{
			this.ashFraction = 0;
		}
		if (ashFraction > 1)
		{
			this.ashFraction = 1;
		}
	}

	/**
	 * Get the name of the disturbance type as an output-friendly string.
	 * 
	 * @return "Burn Disturbance"
	 */
	@Override
	public String getDisturbanceNameText()
	{
		return "Burn Disturbance";
	}

	/**
	 * Get the details on the disturbance as an output-friendly string.
	 * 
	 * @return details on the disturbance
	 * @see gov.zenleza.velmasimulator.BasicDisturbance#getDetailsText()
	 */
	@Override
	public String getDetailsText()
	{
		StringBuilder sb = new StringBuilder(super.getDetailsText());
		
        sb.append(new StringBuilder(" burnLossK=").append(burnLossK).toString()); //$NON-NLS-1$
        sb.append(new StringBuilder(" ashFraction=").append(ashFraction).toString()); //$NON-NLS-1$
		
		return sb.toString();
	}
	
	/**
	 * Perform a burn disturbance on the pre-defined list of cells.
	 * @param clock the simulation clock
	 * @param simEngine the simulation engine object
	 * @param cdwManager the cell data writer manager instance to track per cell data
	 * @param sdwManager the spatial data writer manager instance to track spatial maps
	 */
	@Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager)
	{
		GlobalState gS = simEngine.getGlobalState();
		
		float sumBurnFractions = 0f;
		float sumSatFraction = 0f;
		
		double totalRemoved = 0d;

		// first clear the pools
    	String[] keyTexts = {
    		SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(),
    		SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(),
    		SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(),
    		SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(),
    		SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(),
    		SparsePool.BURNED_AG_TOTAL_N.getKeyText(),
    		SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText()
    	};
    	// The pools are cleared first so they hold only this event's cells. When output is
    	// suppressed they are not cleared after writing and keep their values until the next
    	// apply.
    	for (String poolKeyText : keyTexts)
    	{
    		gS.clearSparsePool(poolKeyText);
    	}

		for (int iCell : where)
		{
			if (!isValidLocation(iCell, gS))
			{
				GlobalState.anonLogger.log(Level.WARNING, "Invalid location iCell=" + iCell + " ignored.");
				continue;
			}
			SoilParameters soil = gS.getSoilAt(iCell);
			// The layer-0 Sz value divided by that layer's pore volume (porosity times thickness).
			float saturationFraction = gS.getSzAt(iCell, 0) / 
					(soil.getPorosityFraction(0) *
							soil.getLayerThickness(0));
			
			// TODO maybe need to apply the units-conversion saturation/100.0 to the burnLossK since it's big?
	    	float burnFraction = (float) Math.exp(-burnLossK * saturationFraction);
	    	// With burnLossK >= 0 and a non-negative saturation the value is already in (0, 1].
	    	// Example: burnLossK 2 at saturation 0.5 burns exp(-1), about 37% of each pool, and a
	    	// dry cell (saturation 0) burns everything down to the seedling values.
	    	if (burnFraction < 0)
	    	{
	    		burnFraction = 0;
	    	}
	    	if (burnFraction > 1)
	    	{
	    		burnFraction = 1;
	    	}
	    	
	    	// burnAt returns only volatilized N, because ash stays in the cell as NH4. So
	    	// totalRemoved and DISTURBANCE_N_OUT count volatilized N only.
	    	double removedFromCell = burnAt(iCell, burnFraction, ashFraction, ageM, enableAutomaticSpatialReporting, gS, cdwManager, sdwManager);
	    	totalRemoved += removedFromCell;

			// track it
        	int iDay = clock.getZeroBasedDayOfYear();
            CoverSpecies curCover = gS.getCoverAt(iCell);
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCell);
            // One cell is counted per entry of where, so a cell listed twice is burned and counted
            // twice.
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);

    		sumBurnFractions += burnFraction;
    		sumSatFraction += saturationFraction;
		}
		
		// Averages are 0 for an empty cell list instead of dividing by zero.
		double averagePerCell = (where.size() > 0) ? totalRemoved / (where.size()) : 0.0;
		float aveBurnFraction = (where.size() > 0) ? sumBurnFractions / (where.size()) : 0.0f;
		float aveSatFraction = (where.size() > 0) ? sumSatFraction / (where.size()) : 0.0f;
		
		// log it
		StringBuilder sb = new StringBuilder();
		
		sb.append("Burn applied:");
    	sb.append(String.format(" burnLossK=%1$f", burnLossK));
    	sb.append(String.format(" ashFraction=%1$f", ashFraction));
    	sb.append(String.format(" average burnFraction=%1$f", aveBurnFraction));
    	sb.append(String.format(" average saturationFraction=%1$f", aveSatFraction));
		sb.append(String.format(" for %1$d cells", where.size()));
		sb.append(String.format(" totalRemoved=%1$f", totalRemoved));
		sb.append(String.format(" average per Cell=%1$f", averagePerCell));
		GlobalState.anonLogger.info(sb.toString());
		
		// write the output layers, one per key
		if (!gS.getAllOutputFileSuppression())
		{
	    	int iLayer = SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;
	    	for (String poolKeyText : keyTexts)
	    	{
	    		// now compose the output layer
	    		Map<Integer, Float> sparsePool = gS.getSparseCells(poolKeyText, iLayer);
	    		if (sparsePool != null)
	    		{
	    			GlobalState.writeSpatialDataMapFile(gS, poolKeyText, iLayer, sparsePool, trimOutputToWatershedBoundary);
	    			// and clear it
	    			gS.clearSparsePool(poolKeyText);
	    		}
	    	}
		}
	}
	
	/**
	 * Perform a burn disturbance on a single cell.
	 * @param iCell - the cell location to disturb
	 * @param burnFraction - the portion of mass to be burned
	 * @param ashFraction - the portion of the burned mass to convert to ash vs. volatilize
	 * @param ageM the age modifier for this disturbance
	 * @param autoSpatialReporting true if the burned amounts should be recorded in the sparse pools for spatial output
	 * @param gS the global state object
	 * @param cdwManager a cell data writer manager instance used to keep cell-specific output information
	 * @param sdwManager a spatial data writer manager instance used to keep spatial-specific output information
	 * @return the amount of N volatilized from the cell
	 */
	protected static double burnAt(int iCell, float burnFraction, float ashFraction, AgeModifier ageM, boolean autoSpatialReporting, GlobalState gS, CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager)
	{
		double totalAshAmountN, totalVolatilizedAmountN, totalBurnLostAmountN, totalBurnLostAmountC;
		
		Map<SpatialPool, Double> cellBurnLossN = new HashMap<>();
		totalAshAmountN = 0;
		totalVolatilizedAmountN = 0;
		totalBurnLostAmountN = 0;
		totalBurnLostAmountC = 0;
		
		// valid cells have a positive FID or the FID -3
		if (!isValidLocation(iCell, gS))
		{
			// An out-of-range cell, or one whose FID is 0 or negative other than -3, is logged and
			// returns 0 with no pool, age or output changed.
			GlobalState.anonLogger.log(Level.WARNING, new StringBuilder("Invalid location iCell=").append(iCell).append(" ignored.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return totalVolatilizedAmountN;
		}
		
		CoverSpecies curCover = gS.getCoverAt(iCell);
			
		for (SpatialPool poolSpecifier : burnablePools)
		{
			SpatialData burnPoolN = gS.getSpatialDataPool(poolSpecifier);
			double poolInitialAmountN = burnPoolN.getValueDbl(iCell, 0);
				
        	double burnedAmountN = poolInitialAmountN * burnFraction;
        	double poolRemainderAmountN = poolInitialAmountN - burnedAmountN;
        	// adjust these if (hasSeedlingValue)
        	double poolSeedlingValueN = 0;
        	if (curCover.hasSeedlingValue(poolSpecifier))
        	{
        		poolSeedlingValueN = curCover.getSeedlingValueN(poolSpecifier);
        		// A pool is never burned below the cover's seedling value. Example: initial 10,
        		// burnFraction 0.8 and seedling 3 leave a remainder of 3 and burn 7 instead of 8;
        		// a pool already at or under its seedling value does not burn at all.
        		if (poolInitialAmountN <= poolSeedlingValueN)
        		{
        			// got no hope of burning these
        			poolRemainderAmountN = poolInitialAmountN;
        			burnedAmountN = 0;
        		}
        		else if (poolRemainderAmountN < poolSeedlingValueN)
        		{
        			poolRemainderAmountN = poolSeedlingValueN;
        			burnedAmountN = poolInitialAmountN - poolRemainderAmountN;
        		}
        	}
        	
        	// divide the burned up into N into Ash and Volatilized
        	double ashAmountN = burnedAmountN * ashFraction;
        	// Example: 8 N burned with ashFraction 0.25 gives 2 N of ash and 6 N volatilized.
        	double volatilizedAmountN = burnedAmountN - ashAmountN;
        	// All burned N, ash plus volatilized, is stored here, so the C losses computed below
        	// count the whole burned share.
        	cellBurnLossN.put(poolSpecifier, burnedAmountN);
			// put the remainder back
			burnPoolN.setValue(iCell, 0, poolRemainderAmountN);
			
			if (deltaPools.containsKey(poolSpecifier))
			{
				SpatialData deltaPool = gS.getSpatialDataPool(deltaPools.get(poolSpecifier));
				double poolDelta;
				// This branch is also taken when a pool without a seedling value ends empty
				// (remainder 0 equals 0), which keeps an empty pool out of the division below.
				if (poolRemainderAmountN == poolSeedlingValueN)
				{
					// no point, no delta
					poolDelta = 0;
				}
				else
				{
					// The delta keeps the unburned share of the pool: burning 4 of 10 keeps 60% of
					// it.
					poolDelta = deltaPool.getValueDbl(iCell, 0)
							* (1 - (burnedAmountN / poolInitialAmountN));
				}
				deltaPool.setValue(iCell, 0, poolDelta);
			}
			
			totalAshAmountN += ashAmountN;
			totalVolatilizedAmountN += volatilizedAmountN;
		}
		
		// put the ash into the NH4 pool
		SpatialData nh4Pool = gS.getSpatialDataPool(SpatialPool.NH4);
		nh4Pool.addToValue(iCell, 0, totalAshAmountN);
		
		// and convert the complete loss to a total C loss
		float burnedBiomassLeafC = cellBurnLossN.get(SpatialPool.BIOMASS_LEAF_N).floatValue() * curCover.biomassLeafCtoN;
		// Burned C is burned N times the cover's C:N ratio; 8 N at a ratio of 40 gives 320 C.
		// Each of these four pools must be listed in burnablePools, or get returns null and
		// floatValue throws.
		float burnedBiomassAgStemC = cellBurnLossN.get(SpatialPool.BIOMASS_AG_STEM_N).floatValue() * curCover.biomassAgStemCtoN;
		float burnedDetritusLeafC = cellBurnLossN.get(SpatialPool.DETRITUS_LEAF_N).floatValue() * curCover.detritusLeafCtoN;
		float burnedDetritusAgStemC = cellBurnLossN.get(SpatialPool.DETRITUS_AG_STEM_N).floatValue() * curCover.detritusAgStemCtoN;
			
		// .. and the totals
		totalBurnLostAmountC = burnedBiomassLeafC + burnedBiomassAgStemC + burnedDetritusLeafC + burnedDetritusAgStemC;
		// This total is all burned N, ash plus volatilized. It feeds BURNED_AG_TOTAL_N and
		// DISTURBANCE_N_REMOVED, while the return value is volatilized N only.
		totalBurnLostAmountN = totalAshAmountN + totalVolatilizedAmountN;
        
        SpatialData totalBurnedCpool = gS.getSpatialDataPool(SpatialPool.BURNED_AG_TOTAL_C);
        // The value is added rather than set, so repeated burns accumulate in BURNED_AG_TOTAL_C.
        totalBurnedCpool.addToValue(iCell, 0, totalBurnLostAmountC);
        
        if (autoSpatialReporting)
        {
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		burnedBiomassLeafC, 
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		burnedBiomassAgStemC, 
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		burnedDetritusLeafC, 
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		burnedDetritusAgStemC, 
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		(float) totalAshAmountN, 
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_AG_TOTAL_N.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		(float) totalBurnLostAmountN,
	        		true);
	        gS.setSparsePoolValueAt(
	        		SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText(), 
	        		iCell, 
	        		SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, 
	        		(float) totalVolatilizedAmountN,
	        		true);
        }
        
        // and apply the age modifier
        int newAge = ageM.getModifiedAge(gS.getCoverAgeAt(iCell));
        // The age modifier runs for every valid cell, even when nothing burned.
        gS.setCoverAgeAt(iCell, newAge);
        
		if (cdwManager != null)
		{
			// and update the disturbance amount
			ISimulatorClock clock = gS.getClock();
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, totalBurnLostAmountN);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_LEAF_C, burnedBiomassLeafC);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_AG_STEM_C, burnedBiomassAgStemC);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_LEAF_C, burnedDetritusLeafC);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_AG_STEM_C, burnedDetritusAgStemC);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_ASH_AMOUNT_N, totalAshAmountN);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_AG_TOTAL_N, totalBurnLostAmountN);
			cdwManager.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_VOLATILIZED_AMOUNT_N, totalVolatilizedAmountN);
		}
		return totalVolatilizedAmountN;
	}
}
