package gov.zenleza.velmautils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Works out a watershed's cells from the flow directions alone, without marking them on the grid.
 */
public class DelineatorEngine {

	/**
	 * The cells draining to iOutlet, in ascending index order: the outlet itself plus every
	 * interior cell (not on the grid border) whose flow-direction trace reaches it. A trace stops,
	 * leaving its start out, at a code outside 1..8, at a step beyond the interior (the last row
	 * and column excepted), at a next cell with code 0, or after cellCount - 1 steps; it ends in
	 * the watershed on stepping onto the outlet or onto a cell already found in it. These are the
	 * rules of {@code DelineateWatershed.delineate}, so both give the same cells.
	 */
	public static List<Integer> createDelineation(ITopographicData topo, int iOutlet) {
		final int cellCount = topo.getCellCount();
		final int colCount = topo.getColCount();
		final int rowCount = topo.getRowCount();
		final int xOutlet = topo.getColIndex(iOutlet);
		final int yOutlet = topo.getRowIndex(iOutlet);
		boolean[] isInWatershed = new boolean[cellCount];
		isInWatershed[iOutlet] = true;

		for (int yTarget = 1; yTarget < rowCount - 1; yTarget++) {
			for (int xTarget = 1; xTarget < colCount - 1; xTarget++) {
				int xCurrent = xTarget;
				int yCurrent = yTarget;
				for (int step = 1; step < cellCount; step++) {
					int fdir = topo.getFdirAt(yCurrent * colCount + xCurrent);
					if (fdir < 1 || fdir > 8) {
						break;
					}
					int xNext = xCurrent + GridUtils.tx(fdir);
					int yNext = yCurrent + GridUtils.ty(fdir);
					if (xNext == xOutlet && yNext == yOutlet) {
						isInWatershed[yTarget * colCount + xTarget] = true;
						break;
					}
					if (xNext < 1 || xNext > colCount - 1 || yNext < 1 || yNext > rowCount - 1) {
						break;
					}
					int iNext = yNext * colCount + xNext;
					if (topo.getFdirAt(iNext) == 0) {
						break;
					}
					if (isInWatershed[iNext]) {
						isInWatershed[yTarget * colCount + xTarget] = true;
						break;
					}
					xCurrent = xNext;
					yCurrent = yNext;
				}
			}
		}

		List<Integer> cells = new ArrayList<>();
		for (int iCell = 0; iCell < cellCount; iCell++) {
			if (isInWatershed[iCell]) {
				cells.add(iCell);
			}
		}
		return cells;
	}

	/**
	 * The cells of {@link #createDelineation} in computational order: highest elevation first,
	 * equal elevations by ascending index. Every cell thus comes after all its higher neighbours.
	 */
	public static List<Integer> createSid(ITopographicData topo, int iOutlet) {
		List<Integer> cells = createDelineation(topo, iOutlet);
		cells.sort(Comparator.comparingDouble((Integer iCell) -> topo.getDemAt(iCell)).reversed()
				.thenComparingInt(iCell -> iCell));
		return cells;
	}
}
