/*
 * Gives each grid cell a direction code from 1 to 8, naming its steepest downhill neighbour, or 0
 * when no neighbour is lower, and stores it in the shared GlobalState through setFdirAt. cfdir
 * gets neighbours from gS.getAdjacentCellIndex. legacy_cfdir walks only interior cells, using
 * GridUtils offsets. Load instead copies a precomputed direction grid and sets fid to 1 wherever
 * the code is positive.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.AscGrid;
import gov.zenleza.velmautils.GridUtils;

import java.io.File;

public class ComputeFlowDirection {

	public static void cfdir(GlobalState gS) {
		for(int iCell = 0; iCell < gS.getCellCount(); iCell++){
			// The search starts below any real slope, so the first in-grid neighbour always
			// replaces it. Because the comparison is strict, a tie keeps the lower k.
			double maxFlowAmount = -Double.MAX_VALUE;
			int maxDirection = -1;
			for(int k = 1; k <= 8; k++){
				int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
				if(iAdjacent == -1)
					continue;
				// Slope is the drop in elevation divided by gS.dd(k). For example, a centre at 10
				// and neighbour k at 7 with dd 1 gives 3, which beats a neighbour at 6 with dd
				// 1.414 (about 2.83).
				double flowAmount = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k);
				if(flowAmount > maxFlowAmount){
					maxFlowAmount = flowAmount;
					maxDirection = k;
				}
			}
			// Flat cells, pits, and cells with no in-grid neighbour (maxFlowAmount still -MAX) all
			// get 0.
			int iCellDirection = maxFlowAmount > 0.0 ? maxDirection : 0;
			gS.setFdirAt(iCell, iCellDirection);
		}
	}

	@Deprecated
	public static void legacy_cfdir(GlobalState gS) {
		int colCount = gS.getColCount();
		int rowCount = gS.getRowCount();

		// Only indices 1 to 8 are used, matching k.
		int[] x = new int[10];
		int[] y = new int[10];
		
		int i;
		int j;
		int k;
		for(i = 0; i < rowCount * colCount; i++)
			gS.setFdirAt(i, 0);
		
		// interior cells only; the border keeps direction 0
		for(i = 1; i < rowCount - 1; i++) {
			for(j = 1; j < colCount - 1; j++) {
				int xo = j;
				int yo = i;
				double smax = -99999.0;
				int ftmp = -1;
				for(k = 1; k <= 8; k++) {
					x[k] = xo + GridUtils.tx(k);
					y[k] = yo + GridUtils.ty(k);

					double stmp = (gS.getDemAt(yo * colCount + xo) - gS.getDemAt(y[k] * colCount + x[k])) / gS.dd(k);

					if(stmp > smax) {
						smax = stmp;
						ftmp = k;
					}
				}
				if(smax > 0.0) {
					gS.setFdirAt(yo * colCount + xo, ftmp);
				} else {
					gS.setFidAt(yo * colCount + xo, 0);
				}
			}
		}

		return;
	}

	/**
	 * Load previously computed (e.g., from gis) flow direction file<br>
	 * and initialize appropriate fields on global state.
	 * 
	 * @param flowDirectionFile
	 * @param gS
	 * @throws Exception
	 */
	public static void Load(File flowDirectionFile, GlobalState gS) throws Exception
	{
		
		AscGrid fd = new AscGrid();
		
		fd.load(flowDirectionFile);
		for(int i = 0; i < fd.getCellCount(); i++){
			// Values are truncated to int. The loop runs over the loaded grid's cell count, so
			// that grid must match gS in size and cell order.
			gS.setFdirAt(i, (int)fd.getValueAt(i));
			if ( fd.getValueAt(i) > 0)
				gS.setFidAt(i, 1);
			else
				gS.setFidAt(i, 0);
		}
	}


}
