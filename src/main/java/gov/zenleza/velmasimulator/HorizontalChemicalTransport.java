/*
 * Moves dissolved NH4, NO3, DON and DOC sideways through the grid for one day, layer by layer. For
 * each cell given by gS.getSidAt, c_flow turns the day's lateral outflow (plus surface outflow in
 * the top layer) into a capped fraction of each pool. It splits that amount among the lower of the
 * eight neighbours by elevation drop over distance, adds it to them, and then removes it from the
 * cell. Moves from a cell under the flow accumulation threshold into one at or above it are summed
 * as loss into the daily totals and the cell's cover species, then averaged over the cells.
 * Because gS is changed in place, cells later in the sid order read pools that already hold
 * inflows from earlier cells.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.GridUtils;

@Deprecated
public class HorizontalChemicalTransport {
	// Flow for N (as N), also transferring dissolved N and C
		// from upstream cell to downstream cell during lateral flow

		public static void c_flow(ISimulatorClock clock, GlobalState gS, VelmaSimulatorEngine simEngine) {

			// NOTE: This procedure applies the lateral flow rates and soil water content of the layers
			// to the dissolved pools.
			int iDay = clock.getZeroBasedDayOfYear();
			int xo, yo;
		  int cEgridL = gS.getColCount();

			// Per-layer fractions of each pool that leave the current cell; all four layers are
			// rewritten for every cell, so the arrays are reused without clearing.
			double[] fww_nh4 = new double[4];
		  double[] fww_don = new double[4];
		  double[] fww_doc = new double[4];
		  double[] fww_no3 = new double[4];
		  // Per-layer amounts taken from the current cell, filled in the removal loop and passed
		  // to the cell writer; they are overwritten for each cell.
		  double[] nh4Out = new double[4];
		  double[] donOut = new double[4];
		  double[] docOut = new double[4];
		  double[] no3Out = new double[4];

		  // Handles used to set the reduced source amounts directly, while neighbour gains go
		  // through the gS addTo methods.
		  SpatialData psmNH4 = gS.getSpatialDataPool(GlobalState.SpatialPool.NH4.getKeyText());
		  SpatialData psmNO3 = gS.getSpatialDataPool(GlobalState.SpatialPool.NO3.getKeyText());
		  SpatialData psmDon = gS.getSpatialDataPool(GlobalState.SpatialPool.DON.getKeyText());
		  SpatialData psmDoc = gS.getSpatialDataPool(GlobalState.SpatialPool.DOC.getKeyText());

		  // Daily loss totals; this method adds to whatever the day already holds, and turns the
		  // sum into a per-cell mean at the end.
		  TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
		  TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
		  TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
		  TemporalData qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText());

		  // Zero out the per-cover daily losses
		  for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {
		    // Set the daily value for each of the quantities
		  	aCover.setDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0, 0.0);
		    aCover.setDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0, 0.0);
		    aCover.setDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0, 0.0);
		    aCover.setDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0, 0.0);
		  }

		  for (int i = 0; i < gS.getSidCount(); i++) {
		     // The sid is split into row and column so that neighbours can be found by offsets;
		     // with 100 columns, sid 1234 gives yo 12 and xo 34, and iCell rebuilt from them is
		     // 1234 again.
		     yo = gS.getSidAt(i) / cEgridL;
		     xo = gS.getSidAt(i) % cEgridL;
		    int iCell = (yo * cEgridL) + xo;

		    // Soil supplies the per-pool loss fractions, and the cover species receives this
		    // cell's share of the loss.
		    SoilParameters soil = gS.getSoilAt(iCell);
		    CoverSpecies curCover = gS.getCoverAt(iCell);

		    // Fraction of each pool lost by lateral flow, capped at 1
		    for (int iLayer = 0; iLayer < 4; iLayer++) {
		    	// waterFlow is outflow over stored water, so the part of each pool that leaves
		    	// follows the part of the water that leaves, scaled by the soil loss fraction.
		    	double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
		    	double lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
		       if (iLayer == 0) {
		      	double surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		         // A zero total outflow gives zero flow without dividing. For example, surface 2
		         // and subsurface 1 with 10 stored give 0.3, and an NH4 loss fraction of 0.5 makes
		         // fww_nh4 0.15.
		         double waterFlow = (surfaceLateralOutflow + lateralOutflow) == 0d ? 0d : (surfaceLateralOutflow + lateralOutflow) / waterStored;
		         fww_nh4[iLayer] = soil.getNh4LossFraction() * waterFlow;
		         fww_don[iLayer] = soil.getDonLossFraction() * waterFlow;
		         fww_doc[iLayer] = soil.getDocLossFraction() * waterFlow;
		         fww_no3[iLayer] = soil.getNo3LossFraction() * waterFlow;
		       } else {
		         // Layers below the top use only subsurface lateral outflow.
		         double waterFlow = lateralOutflow == 0d ? 0d : lateralOutflow / waterStored;
		         fww_nh4[iLayer] = soil.getNh4LossFraction() * waterFlow;
		         fww_don[iLayer] = soil.getDonLossFraction() * waterFlow;
		         fww_doc[iLayer] = soil.getDocLossFraction() * waterFlow;
		         fww_no3[iLayer] = soil.getNo3LossFraction() * waterFlow;
		       }

		       // The cap keeps the amount that leaves at or below the whole pool and keeps 1 - fww
		       // from going negative; for example, 0.8 times a waterFlow of 1.5 gives 1.2, which
		       // is cut to 1.
		       if (fww_nh4[iLayer] > 1.) {
		      	 fww_nh4[iLayer] = 1.;
		       }
		       if (fww_don[iLayer] > 1.) {
		      	 fww_don[iLayer] = 1.;
		       }
		       if (fww_doc[iLayer] > 1.) {
		      	 fww_doc[iLayer] = 1.;
		       }
		       if (fww_no3[iLayer] > 1.) {
		      	 fww_no3[iLayer] = 1.;
		       }
		    }

		    // ww sums the slope (drop divided by gS.dd(k)) to each lower neighbour and is the
		    // denominator that makes the shares below add to 1; neighbours at equal or higher
		    // elevation add nothing.
		    double ww = 0d;
		    for (int k = 1; k <= 8; k++) {
		      // GridUtils.tx and ty give the column and row offsets for direction k.
		      int iAdjacent = (yo + GridUtils.ty(k)) * cEgridL + (xo + GridUtils.tx(k));
		      if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) {
		        double adjDemDiff = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k);
		        ww += adjDemDiff;
		      }
		    }

		    // A second pass over the same eight directions gives each lower neighbour its slope
		    // share of the amount that moves.
		    for (int k = 1; k <= 8; k++) {
		      int iAdjacent = (yo + GridUtils.ty(k)) * cEgridL + (xo + GridUtils.tx(k));

		    	// The inflow is recorded per direction, so a neighbour that is not lower gets all
		    	// zeros in the writer.
		    	double[] adjNh4In = new double[4];
		    	double[] adjDonIn = new double[4];
		    	double[] adjDocIn = new double[4];
		    	double[] adjNo3In = new double[4];

		      for (int iLayer = 0; iLayer < 4; iLayer++) {
		        adjNh4In[iLayer] = 0d;
		        adjDonIn[iLayer] = 0d;
		        adjDocIn[iLayer] = 0d;
		        adjNo3In[iLayer] = 0d;
		      }

		      if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) {
		      	for (int iLayer = 0; iLayer < 4; iLayer++) {
		      		// For example, slopes of 3 and 1 to two lower neighbours give ww 4 and shares
		      		// of 0.75 and 0.25, so an fww of 0.2 on a pool of 10 sends 1.5 and 0.5.
		      		double adjDemDiffWw = ((gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k)) / ww;

		          // The source pool is not reduced until after this loop, so every direction draws
		          // on the same amount.
		          double currAdjValueNh4 =  gS.getNh4At(iCell, iLayer);
		          double nh4Transfer = fww_nh4[iLayer] * currAdjValueNh4 * adjDemDiffWw;
		          gS.addToNh4At(iAdjacent, iLayer, nh4Transfer);

		          double currAdjNValueNo3 = gS.getNo3At(iCell, iLayer);
		          double no3Transfer = fww_no3[iLayer] * currAdjNValueNo3 * adjDemDiffWw;
		          gS.addToNo3At(iAdjacent, iLayer, no3Transfer);

		          double currAdjNValueDon = gS.getDonAt(iCell, iLayer);
		          double donTransfer = fww_don[iLayer] * currAdjNValueDon * adjDemDiffWw;
		          gS.addToDonAt(iAdjacent, iLayer, donTransfer);

		          double currAdjNValueDoc = gS.getDocAt(iCell, iLayer);
		          double docTransfer = fww_doc[iLayer] * currAdjNValueDoc * adjDemDiffWw;
		          gS.addToDocAt(iAdjacent, iLayer, docTransfer);

		          adjNh4In[iLayer] += nh4Transfer;
		          adjNo3In[iLayer] += no3Transfer;
		          adjDonIn[iLayer] += donTransfer;
		          adjDocIn[iLayer] += docTransfer;

		          // Flow from a non-stream cell into a stream cell counts as a loss
		          if (Math.log(gS.getFaccAt(iCell)) < 2.5) {
		            // Moves between two cells on the same side of the threshold, or out of a cell
		            // at or above it, are not counted as loss.
		            if (Math.log(gS.getFaccAt(iAdjacent)) >= 2.5) {
		            		// Each loss equals the transfer just made to this neighbour, since the
		            		// source pool has not changed in between.
		            		double nh4Loss = fww_nh4[iLayer] * gS.getNh4At(iCell, iLayer) * adjDemDiffWw;
		            		double no3Loss = fww_no3[iLayer] * gS.getNo3At(iCell, iLayer) * adjDemDiffWw;
		            		double donLoss = fww_don[iLayer] * gS.getDonAt(iCell, iLayer) * adjDemDiffWw;
		            		double docLoss = fww_doc[iLayer] * gS.getDocAt(iCell, iLayer) * adjDemDiffWw;

		            		qtNh4.addToValue(iDay, 0, fww_nh4[iLayer] * gS.getNh4At(iCell, iLayer) * adjDemDiffWw);
		            		qtNo3.addToValue(iDay, 0, fww_no3[iLayer] * gS.getNo3At(iCell, iLayer) * adjDemDiffWw);
		            		qtDon.addToValue(iDay, 0, fww_don[iLayer] * gS.getDonAt(iCell, iLayer) * adjDemDiffWw);
		            		qtDoc.addToValue(iDay, 0, fww_doc[iLayer] * gS.getDocAt(iCell, iLayer) * adjDemDiffWw);

		            		// Each total is clamped after every add, so a negative running sum
		            		// reads as zero.
		            		qtNh4.forceNegativeToZero(iDay, 0);
		            		qtNo3.forceNegativeToZero(iDay, 0);
		            		qtDon.forceNegativeToZero(iDay, 0);
		            		qtDoc.forceNegativeToZero(iDay, 0);

		            		// Send to the Per-Cover Totals
		            		curCover.addToDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0, nh4Loss);
		            		curCover.addToDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0, no3Loss);
		            		curCover.addToDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0, donLoss);
		            		curCover.addToDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0, docLoss);

		            		// Stop Implied Negative Removal Rates
		            		curCover.forceNegativeToZero(CoverSpecies.Daily.NH4_LOSS, iDay, 0);
		            		curCover.forceNegativeToZero(CoverSpecies.Daily.NO3_LOSS, iDay, 0);
		            		curCover.forceNegativeToZero(CoverSpecies.Daily.DON_LOSS, iDay, 0);
		            		curCover.forceNegativeToZero(CoverSpecies.Daily.DOC_LOSS, iDay, 0);
		            	}
		          	}
		      	}
		      }
		      // A buffer is written for each of the eight neighbours, holding zeros when the
		      // neighbour is not lower.
		      simEngine.cellWriterMgr.setDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.NH4_LATERAL_IN, adjNh4In);
		      simEngine.cellWriterMgr.setDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.DON_LATERAL_IN, adjDonIn);
		      simEngine.cellWriterMgr.setDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.DOC_LATERAL_IN, adjDocIn);
		      simEngine.cellWriterMgr.setDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.NO3_LATERAL_IN, adjNo3In);
		    }

		    // Remove the laterally transported amounts from the source cell
		    for (int iLayer = 0; iLayer < 4; iLayer++) {
		      double nh4T1 = gS.getNh4At(iCell, iLayer);
		      double no3T1 = gS.getNo3At(iCell, iLayer);
		      double donT1 = gS.getDonAt(iCell, iLayer);
		      double docT1 = gS.getDocAt(iCell, iLayer);

		      // When the cell has at least one lower neighbour, what is removed here equals the
		      // total sent out above, because the slope shares add to 1.
		      double nh4T2 = nh4T1 * (1d - fww_nh4[iLayer]);
		      double no3T2 = no3T1 * (1d - fww_no3[iLayer]);
		      double donT2 = donT1 * (1d - fww_don[iLayer]);
		      double docT2 = docT1 * (1d - fww_doc[iLayer]);

		      psmNH4.setValue(iCell, iLayer, nh4T2);
		      psmNO3.setValue(iCell, iLayer, no3T2);
		      psmDon.setValue(iCell, iLayer, donT2);
		      psmDoc.setValue(iCell, iLayer, docT2);

		      // The out amounts are the drop in each pool, that is, fww times the value before
		      // removal.
		      nh4Out[iLayer] = nh4T1 - nh4T2;
		      donOut[iLayer] = donT1 - donT2;
		      docOut[iLayer] = docT1 - docT2;
		      no3Out[iLayer] = no3T1 - no3T2;
		    }
		    simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.NH4_LATERAL_OUT, nh4Out);
		    simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.DON_LATERAL_OUT, donOut);
		    simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.DOC_LATERAL_OUT, docOut);
		    simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.NO3_LATERAL_OUT, no3Out);
		  }

		  //   Average removal rates over all cells for current day
		  double dSidCount = gS.getSidCount();
		  // The divisor is the sid count, so cells that lose nothing still count toward the mean;
		  // for example, a loss of 5 over 100 cells gives 0.05.
		  qtNh4.divideValueBy(iDay, 0, dSidCount);
		  qtNo3.divideValueBy(iDay, 0, dSidCount);
		  qtDon.divideValueBy(iDay, 0, dSidCount);
		  qtDoc.divideValueBy(iDay, 0, dSidCount);

		  // These are read after averaging, so DIN gets the mean NH4 and NO3 and not the sums.
		  float currentQtNh4 = qtNh4.getValueFlt(iDay, 0);
		  float currentQtNo3 = qtNo3.getValueFlt(iDay, 0);

		  TemporalData qtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText());
		  // DIN loss is added onto any value the day already holds rather than set.
		  qtDin.addToValue(iDay, 0, currentQtNh4 + currentQtNo3);
		}

}
