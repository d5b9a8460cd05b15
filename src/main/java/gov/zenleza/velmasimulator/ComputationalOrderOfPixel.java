/*
 * Orders the cells whose fid is 1 so that each one appears only after every strictly higher
 * neighbor that also has fid 1, giving an upslope-to-downslope sequence. Both methods run the same
 * sweep: repeated passes over all cell indices, each appending any unplaced cell whose higher
 * in-watershed neighbors are already placed. createSid returns the list, while csid reads a
 * GlobalState and appends each index to it through addToSid. Neighbors at equal elevation are
 * ignored, so cells on a flat do not block each other.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ITopographicData;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ComputationalOrderOfPixel {

    public static List<Integer> createSid(final ITopographicData gS) {
        final int numberOfGridCells = gS.getCellCount();
        List<Integer> sid = new ArrayList<Integer>();
        // Placed cells store sid.size() + 1, which is at least 2, so the test sidProcessed > 0
        // below tells placed cells apart from this marker.
        final int NOT_PROCESSED = -1;

        int fidCount = 0;
        int[] sidProcessed = new int[numberOfGridCells];
        for (int iCell = 0; iCell < numberOfGridCells; iCell++) {
            if (gS.getFidAt(iCell) == 1) {
                ++fidCount;
            }
            sidProcessed[iCell] = NOT_PROCESSED;
        }
        int sidProcessedCount = 0;
       
        // At most 1000 passes. A cell placed earlier in the same pass already counts: if higher
        // neighbor B has a lower index than A, both are placed in pass 1, but if B has the higher
        // index, A waits for pass 2. If the cap is reached first, only the cells placed so far are
        // returned.
        for (int j = 0; j < 1000; j++) {
            for (int iCell = 0; iCell < numberOfGridCells; iCell++) {
                if (gS.getFidAt(iCell) == 1 && sidProcessed[iCell] == NOT_PROCESSED) {
                                    //check to see if all higher grid points processed
                    int neighborsAboveCell = 0;
                    int processedNeighborsAboveCell = 0;
                    for (int k = 1; k <= 8; k++) {
                        int iAdjacent = gS.getAdjacentCellIndex(iCell, k);

                        // Index -1 marks a position off the grid, and neighbors outside the
                        // watershed never hold a cell back.
                        if (iAdjacent != -1 && gS.getFidAt(iAdjacent) == 1) {
                            if (gS.getDemAt(iAdjacent) > gS.getDemAt(iCell)) {
                                neighborsAboveCell++;
                                if (sidProcessed[iAdjacent] > 0) {
                                    processedNeighborsAboveCell++;
                                }
                            }
                        }
                    }
                    if (neighborsAboveCell == 0 || (neighborsAboveCell > 0 && neighborsAboveCell == processedNeighborsAboveCell)) {
                        sid.add(iCell);
                        sidProcessed[iCell] = sid.size() + 1;
                        sidProcessedCount++;
                    }
                }
            }
            // Ends the passes once every fid-1 cell has been placed; with no such cells both
            // counts are 0 and the first pass ends the loop.
            if (sidProcessedCount == fidCount) {
                break;
            }
        }
        return sid;
    }
    
    public static void csid(final GlobalState gS) {
        final int numberOfGridCells = gS.getCellCount();
        List<Integer> sid = new ArrayList<Integer>();
        final int NOT_PROCESSED = -1;

        int fidCount = 0;
        int[] sidProcessed = new int[numberOfGridCells];
        for (int iCell = 0; iCell < numberOfGridCells; iCell++) {
            if (gS.getFidAt(iCell) == 1) {
                ++fidCount;
            }
            sidProcessed[iCell] = NOT_PROCESSED;
        }
        int sidProcessedCount = 0;
       
        for (int j = 0; j < 1000; j++) {
            for (int iCell = 0; iCell < numberOfGridCells; iCell++) {
                if (gS.getFidAt(iCell) == 1 && sidProcessed[iCell] == NOT_PROCESSED) {
                                    //check to see if all higher grid points processed
                    int neighborsAboveCell = 0;
                    int processedNeighborsAboveCell = 0;
                    for (int k = 1; k <= 8; k++) {
                        int iAdjacent = gS.getAdjacentCellIndex(iCell, k);

                        if (iAdjacent != -1 && gS.getFidAt(iAdjacent) == 1) {
                            if (gS.getDemAt(iAdjacent) > gS.getDemAt(iCell)) {
                                neighborsAboveCell++;
                                if (sidProcessed[iAdjacent] > 0) {
                                    processedNeighborsAboveCell++;
                                }
                            }
                        }
                    }
                    if (neighborsAboveCell == 0 || (neighborsAboveCell > 0 && neighborsAboveCell == processedNeighborsAboveCell)) {
                        sid.add(iCell);
                        sidProcessed[iCell] = sid.size() + 1;
                        sidProcessedCount++;
                    }
                }
            }
            if (sidProcessedCount == fidCount) {
                break;
            }
        }

        // Copies the finished order into gS, first placed cell first.
        for (int iCell : sid) {
            gS.addToSid(iCell);
        }
    }

}
