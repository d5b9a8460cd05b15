/*
 * Computes flow accumulation per cell: each cell starts at 1 and gains, from every strictly higher
 * neighbor, a share of that neighbor's value equal to cl times the slope toward the cell divided
 * by aw, the neighbor's summed cl times slope toward all its lower neighbors. cfacc and
 * legacy_cfacc repeat sweeps over interior cells, processing an unprocessed cell once all its
 * higher neighbors are processed. cfaccNew makes one pass in the order returned by
 * DelineatorEngine.createSid and reads each neighbor's value as already final. Load instead copies
 * stored values from a grid file into GlobalState.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;
import gov.zenleza.velmautils.DdValue;
import gov.zenleza.velmautils.DelineatorEngine;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.ITopographicData;

import java.io.File;
import java.util.List;

public class ComputeFlowAccumulationArea {
	
	public static void cfacc(ITopographicData topo) {
		final int colCount = topo.getColCount();
		final int rowCount = topo.getRowCount();
		final int NOT_PROCESSED = -1;
		final int PROCESSED = 1;
		
		DdValue ddVelma = new DdValue(topo.getCellSize());
		int[] flag = new int[topo.getCellCount()];
		
		List<Integer> dlnCells = DelineatorEngine.createDelineation(topo, topo.getOutletI());

		// Cells outside the delineation start processed with accumulation 1, so they never hold
		// back a lower watershed cell.
		for (int iCell = 0; iCell < topo.getCellCount(); iCell++) {
			flag[iCell] = PROCESSED;
			topo.setFaccAt(iCell, 1.0);
		}
		for (int iDlnCell : dlnCells) {
			flag[iDlnCell] = NOT_PROCESSED;
		}
		// allcount counts cells found unprocessed when visited in a pass, so the loop stops on the
		// first pass that finds none, or after 1000 passes.
		for (int fi = 0; fi < 1000; fi++) {
			// check if there are higher grid points
			int allcount = 0;
			
			// Only interior rows and columns are swept, so all eight neighbors exist; watershed
			// cells on the grid edge keep accumulation 1.
			for (int yCell = 1; yCell < rowCount - 1; yCell++) {
				for (int xCell = 1; xCell < colCount - 1; xCell++) {
					int iCell = topo.getCellIndex(xCell, yCell);
					
					if (flag[iCell] == NOT_PROCESSED) {
						allcount++;
						int fc1 = 0;
						int fc2 = 0;
						for (int k = 1; k <= 8; k++) {
							int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
							if (topo.getDemAt(iAdjacent) > topo.getDemAt(iCell)) {
								++fc1;
								
								if (flag[iAdjacent] == PROCESSED) {
									++fc2;
								}
							}
						}
						//if there are no higher cells then flow accumulation equals 1
						if (fc1 == 0) {
							topo.setFaccAt(iCell, 1.0);
							flag[iCell] = PROCESSED;
							
						//if not all higher cells are processed skip to the next
						}
						else if (fc1 > 0 && fc1 == fc2) {
							// calculate AW
							for (int kAdjacent = 1; kAdjacent <= 8; kAdjacent++) {
								int iAdjacent = topo.getAdjacentCellIndex(iCell, kAdjacent);
								double aw = 0.0;
								
								if (topo.getDemAt(iAdjacent) > topo.getDemAt(iCell)) {
									for (int kReducer = 1; kReducer <= 8; kReducer++) {
										int iReducer = topo.getAdjacentCellIndex(iAdjacent, kReducer);
										int xReducer = topo.getColIndex(iReducer);
										int yReducer = topo.getRowIndex(iReducer);
										
										// A neighbor's own lower neighbors count toward aw only if
										// they lie in the interior.
										if (xReducer >= 1 && xReducer < (colCount - 1)
												&& yReducer >= 1 && yReducer < (rowCount - 1)
												&& topo.getDemAt(iAdjacent) > topo.getDemAt(iReducer)) {
											aw += (topo.cl(kReducer) 
													* ((topo.getDemAt(iAdjacent) - topo.getDemAt(iReducer)) / ddVelma.dd(kReducer)));
											
										}
									}
									// Example: a neighbor with accumulation 4 whose weighted slope
									// toward this cell is 0.5, out of an aw of 2.0, adds 4 * 0.5 /
									// 2.0 = 1.0.
									if (aw > 0) {
										//calculate flow accumulation
										double faccContribution =
												(topo.getFaccAt(iAdjacent)
												* topo.cl(kAdjacent)
												* ((topo.getDemAt(iAdjacent) - topo.getDemAt(iCell)) / ddVelma.dd(kAdjacent))
												/ aw);
										topo.setFaccAt(iCell, topo.getFaccAt(iCell) + faccContribution);
									}
								}
							}
							flag[iCell] = PROCESSED;
						}
					}
				}
			}
			if (allcount == 0) {
				break;
			}
		}
	}
	
	public static void cfaccNew(ITopographicData topo) {
		DdValue ddVelma = new DdValue(topo.getCellSize());
		
		for (int i = 0; i < topo.getCellCount(); i++) {
			topo.setFaccAt(i, 1.0);
		}
		// Every cell is reset to 1 first, so cells missing from sidCells keep 1 and neighbors not
		// yet visited read as 1.
		List<Integer> sidCells = DelineatorEngine.createSid(topo, topo.getOutletI());

		for (int iCell : sidCells) {
			double facc = 1.0;		//closed form solution assumes temporary accumulation value of 1.0 before summation of sub-ordinates.
			for (int kAdjacent = 1; kAdjacent <= 8; kAdjacent++) {
				int iAdjacent = topo.getAdjacentCellIndex(iCell, kAdjacent);
				if (iAdjacent != -1) {
					double aw = 0.0;

					if (topo.getDemAt(iAdjacent) > topo.getDemAt(iCell)) {
						// Unlike in cfacc, contributors on the grid edge count toward aw; only
						// off-grid positions, index -1, are skipped.
						for (int kContributor = 1; kContributor <= 8; kContributor++) {
							int iContributor = topo.getAdjacentCellIndex(iAdjacent, kContributor);
							if (iContributor != -1) {
								if (topo.getDemAt(iAdjacent) > topo.getDemAt(iContributor)) {
									aw += (topo.cl(kContributor) 
											* ((topo.getDemAt(iAdjacent) - topo.getDemAt(iContributor)) / ddVelma.dd(kContributor)));
								}
							}
						}
						if (aw > 0) {
							facc += (topo.getFaccAt(iAdjacent)
									* topo.cl(kAdjacent)
									* ((topo.getDemAt(iAdjacent) - topo.getDemAt(iCell)) / ddVelma.dd(kAdjacent))
									/ aw);
						}
					}
				}

			}
			// Written once per cell after all eight neighbors are summed, so cells later in the
			// order read the finished value.
			topo.setFaccAt(iCell, facc);

		}
	}


	/**
	 * Copies the grid file's values cell by cell into gS, narrowed to float; the index range comes
	 * from the file, not from gS.
	 */
	public static void Load(File flowAccumulationFile,
			GlobalState gS) throws Exception {
		AscGrid facc = new AscGrid();
		facc.load(flowAccumulationFile);
		for (int i = 0; i < facc.getCellCount(); i++) {
			gS.setFaccAt(i, (float) facc.getValueAt(i));
		}
	}

	
	/**
	 * Same sweep and formula as cfacc, addressing cells as x + y * colCount with GridUtils
	 * offsets; slot 0 of x and y holds the current cell, slots 1 to 8 its neighbors, and ax, ay
	 * hold a neighbor's neighbors.
	 */
	public static void legacy_cfacc(GlobalState gS) {
		final int colCount = gS.getColCount();
		final int rowCount = gS.getRowCount();
		int[] flag = new int[colCount * rowCount];
		int[] ax = new int[10];
		int[] ay = new int[10];
		int[] x = new int[10];
		int[] y = new int[10];

		List<Integer> pixels = DelineatorEngine.createDelineation(gS, gS.getOutletI());

		for (int i = 0; i < colCount * rowCount; i++) {
			flag[i] = -1;
			gS.setFaccAt(i, 1.0);
			// Cells with fid at or below 0 start processed; all others, delineated or not, start
			// unprocessed.
			if (gS.getFidAt(i) <= 0) {
				flag[i] = 1;
				gS.setFaccAt(i, 1.0);
			}
		}
		for (int t = 0; t < pixels.size(); t++) {
			flag[pixels.get(t)] = -1;
		}
		for (int fi = 0; fi < 1000; fi++) {
			// check if there are higher grid points
			int allcount = 0;
			for (int q = 1; q < (rowCount - 1); q++) {
				for (int u = 1; u < (colCount - 1); u++) {
					y[0] = q;
					x[0] = u;
					int fc1 = 0;
					int fc2 = 0;
					if (flag[y[0] * colCount + x[0]] == -1) {
						allcount++;
						for (int k = 1; k <= 8; k++) {
							x[k] = x[0] + GridUtils.tx(k);
							y[k] = y[0] + GridUtils.ty(k);
							if (gS.getDemAt(x[k] + y[k] * colCount) > gS.getDemAt(x[0] + y[0] * colCount)) {
								++fc1;
								if (flag[x[k] + y[k] * colCount] == 1){
									++fc2;
								}
							}
						}
						// if there are no higher cells the facc value is 1
						if (fc1 == 0) {
							gS.setFaccAt(x[0] + y[0] * colCount, 1.0);
							flag[x[0] + y[0] * colCount] = 1;
						}
						// if not all higher cells are processed skip to the next
						else if (fc1 > 0 && fc1 == fc2) {
							// calculate AW
							for (int k = 1; k <= 8; k++) {
								x[k] = x[0] + GridUtils.tx(k);
								y[k] = y[0] + GridUtils.ty(k);
								double aw = 0.0;
								if (gS.getDemAt(x[k] + y[k] * colCount) > gS.getDemAt(x[0] + y[0] * colCount)) {
									for (int ak = 1; ak <= 8; ak++) {
										ax[ak] = x[k] + GridUtils.tx(ak);
										ay[ak] = y[k] + GridUtils.ty(ak);
										if (ax[ak] >= 1 && ax[ak] < (colCount - 1)
												&& ay[ak] >= 1 && ay[ak] < (rowCount - 1)
												&& gS.getDemAt(x[k] + y[k] * colCount) > gS.getDemAt(ax[ak] + ay[ak] * colCount)) {
											// Math.pow with exponent 1 leaves the slope unchanged,
											// so this matches the aw term in cfacc.
											aw += gS.cl(ak)
													* Math.pow(
															((gS.getDemAt(x[k] + y[k] * colCount) 
																	- gS.getDemAt(ax[ak] + ay[ak] * colCount)) / gS.dd(ak)), 1);
										}
									}
									if (aw > 0) {
										gS.setFaccAt(x[0]+ y[0] * colCount, 
												gS.getFaccAt(x[0]	+ y[0] * colCount) 
												+ gS.getFaccAt(x[k] + y[k]	* colCount) 
												* gS.cl(k)
												* Math.pow(((gS.getDemAt(x[k] + y[k] * colCount) 
														- gS.getDemAt(x[0]+ y[0] * colCount)) / gS.dd(k)), 1)
												/ aw);
									}
								}
							}
							flag[x[0] + y[0] * colCount] = 1;
						}
					}
				}
			}
			if (allcount == 0) {
				break;
			}
		}
	}
}
