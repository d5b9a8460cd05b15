/*
 * Rolls each simulated day's watershed-wide and per-cover-species results into per-year records
 * held in GlobalState, keyed by the clock's current year. One call reads the day's daily series by
 * day of year and the observed driver series by loop step. It adds them to running annual sums and
 * overwrites the "Fin" entries, so after the year's final call those entries hold year-end values.
 * When dependent outlets exist, the outlet runoff is first blended with upstream contributions.
 * For each cover species the same sum/final pattern applies, and loss sums are turned into daily
 * means on the last day of the year.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;

/**
 * Contains methods relating to annual values for VelmaSimulatorEngine
 */
public class AnnualValues
{
	/**
	 * Update annual data and outputs
	 */
	public static void ann(ISimulatorClock clock, GlobalState gS)
	{
		// Every annual map and cover-species annual value below is keyed by this year, so all of
		// one call's updates land in the same year's entries.
		int curYear = clock.getYear();
		// The loop step indexes the driver (observed) series, while the zero-based day of year
		// indexes the daily series, so the two kinds of tables are read with different indices.
		int iNow = clock.getLoopStep();
		int iDay = clock.getZeroBasedDayOfYear();
		// Kept as a float because it is the divisor for the cover-species loss averages; a
		// disagreement with GlobalState's stored day count is only logged and the method carries
		// on with the clock's value.
		float dayCount= clock.getDaysInYear();
		// Only on this day are the cover-species loss sums converted into averages.
		boolean isLastDayOfYear = clock.isEndOfYear();
		
		//----------------------------------------------
		// sanity check
		//----------------------------------------------
		if(dayCount != gS.daysInYear.get(curYear))
			GlobalState.anonLogger.severe("MISMATCH: daysInYear="+dayCount+" clock.getDaysInYear()="+gS.daysInYear.get(curYear));
		
		//----------------------------------------------------------
		// Get (raw/unaveraged/and unmodified by routing) daily values for this time step...
		//----------------------------------------------------------
		float allBiomass = gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText()).getValueFlt(iDay, 0);
		float agBiomass = gS.getDailyData(GlobalState.Daily.AG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
		float bgBiomass = gS.getDailyData(GlobalState.Daily.BG_BIOMASS.getKeyText()).getValueFlt(iDay, 0);
		float allAgLitter = gS.getDailyData(GlobalState.Daily.AG_LITTER.getKeyText()).getValueFlt(iDay, 0);
		// Belowground litter is read as a sum over all layers at this day rather than from a
		// single column, unlike the other daily values.
		float allBgLitter = gS.getDailyData(GlobalState.Daily.BG_LITTER.getKeyText()).getLayeredSumFlt(iDay);
		float allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText()).getValueFlt(iDay, 0);
		float allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText()).getValueFlt(iDay, 0);
		float allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText()).getValueFlt(iDay, 0);
		float allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText()).getValueFlt(iDay, 0);
		float allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText()).getValueFlt(iDay, 0);
		float allCo2 = gS.getDailyData(GlobalState.Daily.CO2_RESPIRATION.getKeyText()).getValueFlt(iDay, 0);
		float allNppC = gS.getDailyData(GlobalState.Daily.NPP_C.getKeyText()).getValueFlt(iDay, 0);
		float allNepC = gS.getDailyData(GlobalState.Daily.NEP_C.getKeyText()).getValueFlt(iDay, 0);

		// Compute average runoff from the outlet's daily value.
		// Contributing sids' runoffs are included if dependencies exist
		TemporalData runoffAll = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		// Without dependent outlets, this outlet's own daily value is used unchanged as the runoff
		// added to the annual sum.
		float allRunoff = runoffAll.getValueFlt(iDay, 0);
		if (gS.dependencyData.NumberOfDependentOutlets() > 0) {
			// Builds the column header for the delineated-average runoff column, which is the key
			// the dependency data uses to find contributing outlets' values.
			String headerKey = runoffAll.getColumnText(TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(), 1);
			// Left of the pair is the contributing sid count and right is their pooled runoff
			// total for this day; the cell size is passed along with the key.
			Pair<Float, Float> allContributions = gS.dependencyData.GetTotalDailySidCountAndValue(headerKey, iDay, gS.getCellSize());
			float contributorSidTotal = allContributions.getLeft();
			float contributorPoolTotal = allContributions.getRight();
			// Area-weighted average over this watershed's sids plus contributors: with 100 sids at
			// 2.0, and 50 contributing sids pooling 150, runoff becomes (2.0*100 + 150) / (100 +
			// 50) = 2.333.
			allRunoff = (allRunoff * gS.getSidCount() + contributorPoolTotal) / (gS.getSidCount() + contributorSidTotal);
		}

		float allInflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText()).getValueFlt(iDay, 0);
		float allPet = gS.getDailyData(GlobalState.Daily.PET.getKeyText()).getValueFlt(iDay, 0);
		float allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText()).getValueFlt(iDay, 0);
		float allQtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText()).getValueFlt(iDay, 0);
		float allQtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText()).getValueFlt(iDay, 0);
		float allQtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText()).getValueFlt(iDay, 0);
		float allQtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).getValueFlt(iDay, 0);
		float allQtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getValueFlt(iDay, 0);
		float allNppN = gS.getDailyData(GlobalState.Daily.NPP_N.getKeyText()).getValueFlt(iDay, 0);
		float allNitri = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
		float allDeni = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText()).getValueFlt(iDay, 0);
		float allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText()).getValueFlt(iDay, 0);
		float allPrecip = gS.getDailyData(GlobalState.Daily.PRECIPITATION.getKeyText()).getValueFlt(iDay, 0);
		float allRainMelt = gS.getDailyData(GlobalState.Daily.RAIN_MELT.getKeyText()).getValueFlt(iDay, 0);
		float allAirT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText()).getValueFlt(iDay, 0);

		// Get driver (observed) data for the current time step
		float obsDon = gS.getDriverData(GlobalState.Driver.OBSERVED_DON.getKeyText()).getValueFlt(iNow, 0);
		// Observed values use the loop step, so each day adds the driver row for this exact step
		// to the observed annual sums.
		float obsDoc = gS.getDriverData(GlobalState.Driver.OBSERVED_DOC.getKeyText()).getValueFlt(iNow, 0);
		float obsNh4 = gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).getValueFlt(iNow, 0);
		float obsNo3 = gS.getDriverData(GlobalState.Driver.OBSERVED_NO3.getKeyText()).getValueFlt(iNow, 0);
		float obsRunoff = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText()).getValueFlt(iNow, 0);

		//----------------------------------------------------------
		// Update "sum" annual values for the current time step values above
		//----------------------------------------------------------
		gS.annualBiomass.put(curYear, gS.annualBiomass.get(curYear) + allBiomass);
		// Each sum reads the year's existing entry and stores it plus today's value, so an entry
		// for the current year must already exist before the year's first call.
		gS.annualAgBiomass.put(curYear, gS.annualAgBiomass.get(curYear) + agBiomass);
		gS.annualBgBiomass.put(curYear, gS.annualBgBiomass.get(curYear) + bgBiomass);
		gS.annualHumus.put(curYear, gS.annualHumus.get(curYear) + allHumus);
		gS.annualDon.put(curYear, gS.annualDon.get(curYear) + allDon);
		gS.annualDoc.put(curYear, gS.annualDoc.get(curYear) + allDoc);
		gS.annualNh4.put(curYear, gS.annualNh4.get(curYear) + allNh4);
		gS.annualNo3.put(curYear, gS.annualNo3.get(curYear) + allNo3);
		gS.annualCo2.put(curYear, gS.annualCo2.get(curYear) + allCo2);
		gS.annualNppC.put(curYear, gS.annualNppC.get(curYear) + allNppC);
		gS.annualObsDon.put(curYear, gS.annualObsDon.get(curYear) + obsDon);
		gS.annualObsDoc.put(curYear, gS.annualObsDoc.get(curYear) + obsDoc);
		gS.annualObsNh4.put(curYear, gS.annualObsNh4.get(curYear) + obsNh4);
		gS.annualObsNo3.put(curYear, gS.annualObsNo3.get(curYear) + obsNo3);
		gS.annualInflow.put(curYear, gS.annualInflow.get(curYear) + allInflow);
		gS.annualAirT.put(curYear, gS.annualAirT.get(curYear) + allAirT);
		gS.annualRain.put(curYear, gS.annualRain.get(curYear) + allRain);
		gS.annualPrecip.put(curYear, gS.annualPrecip.get(curYear) + allPrecip);
		gS.annualRainMelt.put(curYear, gS.annualRainMelt.get(curYear) + allRainMelt);
		gS.annualObsRunoff.put(curYear, gS.annualObsRunoff.get(curYear) + obsRunoff);
		// This sum takes the blended runoff from above, not the raw outlet value, whenever
		// dependent outlets exist.
		gS.annualRunoff.put(curYear, gS.annualRunoff.get(curYear) + allRunoff);
		gS.annualPet.put(curYear, gS.annualPet.get(curYear) + allPet);
		gS.annualEt.put(curYear, gS.annualEt.get(curYear) + allEt);
		gS.annualQtNh4.put(curYear, gS.annualQtNh4.get(curYear) + allQtNh4);
		gS.annualQtNo3.put(curYear, gS.annualQtNo3.get(curYear) + allQtNo3);
		gS.annualQtDin.put(curYear, gS.annualQtDin.get(curYear) + allQtDin);
		gS.annualQtDon.put(curYear, gS.annualQtDon.get(curYear) + allQtDon);
		gS.annualQtDoc.put(curYear, gS.annualQtDoc.get(curYear) + allQtDoc);
		gS.annualNppN.put(curYear, gS.annualNppN.get(curYear) + allNppN);
		gS.annualDeni.put(curYear, gS.annualDeni.get(curYear) + allDeni);
		gS.annualNitri.put(curYear, gS.annualNitri.get(curYear) + allNitri);
		gS.annualNep.put(curYear, gS.annualNep.get(curYear) + allNepC);

		//----------------------------------------------------------
		// *Finalize* annual values /yearly ending values...
		//----------------------------------------------------------
		gS.annualFinBiomass.put(curYear, allBiomass);
		gS.annualFinAgBiomass.put(curYear, agBiomass);
		gS.annualFinBgBiomass.put(curYear, bgBiomass);
		// Litter is only recorded as a year-end value here; neither aboveground nor belowground
		// litter has a watershed-wide annual sum in this method.
		gS.annualFinAgLitter.put(curYear, allAgLitter);
		gS.annualFinBgLitter.put(curYear, allBgLitter);
		gS.annualFinHumus.put(curYear, allHumus);
		gS.annualFinDon.put(curYear, allDon);
		gS.annualFinDoc.put(curYear, allDoc);
		gS.annualFinNh4.put(curYear, allNh4);
		gS.annualFinNo3.put(curYear, allNo3);
		gS.annualFinCo2.put(curYear, allCo2);
		gS.annualFinNpp.put(curYear, allNppC);

		// Calculate annual land cover species values for this time step/day and year
		for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {

			// Sum pools for annual biomass
			float aCoverDailyBiomass = aCover.getDailyValue(CoverSpecies.Daily.BIOMASS, iDay, 0);
			// Per cover species, each pool is both added to its annual sum and written as the
			// year's latest value, mirroring the watershed-wide handling above.
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BIOMASS, curYear, aCoverDailyBiomass);
			// Overwritten on every call, so after the last day of the year this holds that day's
			// biomass.
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_BIOMASS, curYear, aCoverDailyBiomass);

			// Litter
			float aCoverDailyBgLitter = aCover.getDailyValue(CoverSpecies.Daily.BG_LITTER, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_BG_LITTER, curYear, aCoverDailyBgLitter);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_BG_LITTER, curYear, aCoverDailyBgLitter);

			float aCoverDailyAgLitter = aCover.getDailyValue(CoverSpecies.Daily.AG_LITTER, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_AG_LITTER, curYear, aCoverDailyAgLitter);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_AG_LITTER, curYear, aCoverDailyAgLitter);

			// Forms of inorganic and organic N; NH4, NO3, DON, and DOC
			float aCoverDailyNh4 = aCover.getDailyValue(CoverSpecies.Daily.NH4, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NH4, curYear, aCoverDailyNh4);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_NH4, curYear, aCoverDailyNh4);

			float aCoverDailyNo3 = aCover.getDailyValue(CoverSpecies.Daily.NO3, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_NO3, curYear, aCoverDailyNo3);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_NO3, curYear, aCoverDailyNo3);

			float aCoverDailyDon = aCover.getDailyValue(CoverSpecies.Daily.DON, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DON, curYear, aCoverDailyDon);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_DON, curYear, aCoverDailyDon);

			float aCoverDailyDoc = aCover.getDailyValue(CoverSpecies.Daily.DOC, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.SUM_DOC, curYear, aCoverDailyDoc);
			aCover.setAnnualValue(CoverSpecies.Annual.FIN_DOC, curYear, aCoverDailyDoc);

			// Forms of "losses" of inorganic and organic N
			// At the end of the year, we must divide by days in year to get average losses
			float aCoverNh4Loss = aCover.getDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0);
			// During the year the AVG entry holds a running sum of daily losses, not an average;
			// only the last-day division makes it a mean.
			aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NH4,curYear,aCoverNh4Loss);
			if (isLastDayOfYear) {
				// The division comes after the last day's addition, so that day is counted: 365
				// days of 0.02 sum to 7.3, and 7.3 / 365 gives 0.02.
				aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NH4, curYear, dayCount);
			}

			float aCoverNo3Loss = aCover.getDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.AVG_NO3, curYear, aCoverNo3Loss);
			if (isLastDayOfYear) {
				aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_NO3, curYear, dayCount);
			}

			float aCoverDonLoss = aCover.getDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DON, curYear, aCoverDonLoss);
			if (isLastDayOfYear) {
				aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DON, curYear, dayCount);
			}

			// Only the cover-species losses are divided in this method; the watershed-wide loss
			// sums updated above remain plain annual sums.
			float aCoverDocLoss = aCover.getDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0);
			aCover.addToAnnualValue(CoverSpecies.Annual.AVG_DOC, curYear, aCoverDocLoss);
			if (isLastDayOfYear) {
				aCover.divideAnnualValueBy(CoverSpecies.Annual.AVG_DOC, curYear, dayCount);
			}
		}
	}
}
