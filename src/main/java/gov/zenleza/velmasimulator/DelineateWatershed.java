package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.GridUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class which delineates a watershed or fiducial area from the flow direction grid
 * held by a {@link GlobalState} object.
 */
public class DelineateWatershed {

    /**
     * A static method which delineates a watershed or fiducial area.
     * @param gS the GlobalState object that contains data for this work.
     */
    public static void delineate(GlobalState gS) {
        int cellCount = gS.getCellCount();

        // NOTE: Only the center portion of the grid (indices 1 to rowCount-2 and 1 to colCount-2) is evaluated.
        // Edge cells are only used to evaluate flow direction values from valid cells.
        int colCount = gS.getColCount();
        int rowCount = gS.getRowCount();

        // Initialize min/max values of x & y fiducial area
        gS.xfidMax = Integer.MIN_VALUE;
        gS.xfidMin = Integer.MAX_VALUE;
        gS.yfidMax = Integer.MIN_VALUE;
        gS.yfidMin = Integer.MAX_VALUE;

        // Initialize fid values to -1
        for (int iCell = 0; iCell < cellCount; iCell++) {
            // Only the value 1 marks the watershed. Resetting every cell first keeps marks from an
            // earlier call out of this result.
            gS.setFidAt(iCell, -1);
        }

        // The outlet cell belongs to the watershed by definition
        gS.setFidAt(gS.getOutletI(), 1);
        // The outlet is marked at getOutletI(), while traces test getOutletX() and getOutletY().
        // Both must name the same cell, at index outletY * colCount + outletX. The count starts at
        // 1 for the outlet.
        int fidCount = 1;

        // We again only evaluate the valid internal portion of the grids
        for (int yTarget = 1; yTarget < rowCount - 1; yTarget++) {
            for (int xTarget = 1; xTarget < colCount - 1; xTarget++) {

                // xTarget, yTarget define the next, potential fiducial area cell
                // iTarget is the target cell's grid index
                int iTarget = (yTarget * colCount) + xTarget;

                // Start from the target cell
                // xCurrent, yCurrent define the current location during stream network traversal
                // iCurrent is the desired grid index that corresponds to xCurrent, yCurrent
                int xCurrent = xTarget;
                int yCurrent = yTarget;
                int iCurrent = (yCurrent * colCount) + xCurrent;

                // Caps a trace at cellCount - 1 steps. A path without a cycle cannot take more, so
                // this ends traces caught in a flow-direction cycle, leaving the target unmarked.
                for (int fn = 1; fn < cellCount; fn++) {
                    int currentFlowDirection = gS.getFdirAt(iCurrent);
                    // Only codes 1 to 8 map to offsets. Any other code, including 0, ends the
                    // trace with the target left at -1.
                    if ((currentFlowDirection < 1) || (currentFlowDirection > 8)) {
                        break;
                    }

                    // Find the next cell in the flow direction mapping
                    // (GridUtils.tx() and GridUtils.ty() map flow direction code to x & y offsets)
                    int xNext = xCurrent + GridUtils.tx(currentFlowDirection);
                    int yNext = yCurrent + GridUtils.ty(currentFlowDirection);

                    // The outlet test comes before the bounds test, so a trace into an outlet on
                    // the grid edge still marks its target.
                    if ((xNext == gS.getOutletX()) && (yNext == gS.getOutletY())) {
                        // If the next cell is the outlet, then
                        // add the target cell to the fiducial area and
                        // exit the loop
                        gS.setFidAt(iTarget, 1);
                        fidCount++;
                        break;
                    } else if ((xNext < 1) || (xNext > colCount - 1) || (yNext < 1) || (yNext > rowCount - 1)) {
                        // Break if the next cell is off the valid portion of the grid
                        break;
                    } else {
                        // Otherwise, get next cell's grid index
                        int iNext = (yNext * colCount) + xNext;
                        int nextFlowDirection = gS.getFdirAt(iNext);

                        // A 0 ahead ends the trace at once. Other codes outside 1 to 8 end it on
                        // the next pass, at the check at the top of the loop.
                        if (nextFlowDirection == 0) {
                            // If the next cell has a flow direction of 0, we also break out of the loop
                            break;
                        } else if (gS.getFidAt(iNext) == 1) {
                            // If the FID already exists in the next cell, add the target cell to the area
                            gS.setFidAt(iTarget, 1);
                            fidCount++;
                            break;
                        } else {
                            // Advance the current location and grid index when there is a valid flow direction
                            // and a FID value has not yet been set in the next cell
                            xCurrent = xNext;
                            yCurrent = yNext;
                            iCurrent = (yCurrent * colCount) + xCurrent;
                        }
                    }

                } // end fn loop

            }
        }

        // Update the xfidMax, xfidMin, yfidMax, yfidMin values to reflect only the consolidated watershed
        List<Integer> sidCells = new ArrayList<>();
        // The bounding box covers interior cells only, so an outlet on the edge is marked but lies
        // outside the box.
        for (int i = 1; i < rowCount - 1; i++) {
            for (int j = 1; j < colCount - 1; j++) {
                int iCell = (i * colCount) + j;
                if (gS.getFidAt(iCell) >= 1) {
                    sidCells.add(iCell);
                    if (j > gS.xfidMax) {
                        gS.xfidMax = j;
                    }
                    if (j < gS.xfidMin) {
                        gS.xfidMin = j;
                    }
                    if (i > gS.yfidMax) {
                        gS.yfidMax = i;
                    }
                    if (i < gS.yfidMin) {
                        gS.yfidMin = i;
                    }
                }
            }
        }
        // Example: xfidMin 3 and xfidMax 7 give width 5. If no interior cell is marked, the
        // sentinels remain and the int arithmetic wraps: Integer.MIN_VALUE - Integer.MAX_VALUE + 1
        // evaluates to 2, and likewise for height.
        gS.fidWidth = (gS.xfidMax - gS.xfidMin) + 1;
        gS.fidHeight = (gS.yfidMax - gS.yfidMin) + 1;

        GlobalState.anonLogger.config(new StringBuilder().append("Actual: xfidMax=").append(gS.xfidMax).append(" xfidMin=").append(gS.xfidMin).toString());
        GlobalState.anonLogger.config(new StringBuilder().append("Actual: yfidMax=").append(gS.yfidMax).append(" yfidMin=").append(gS.yfidMin).toString());
        GlobalState.anonLogger.config(new StringBuilder().append("Actual: fidWidth=").append(gS.fidWidth).append(" fidHeight=").append(gS.fidHeight).toString());

        // fidCount includes the outlet, even when it lies outside the interior box.
        GlobalState.anonLogger.config(new StringBuilder().append("fid Pixels=").append(fidCount).append(" Total Pixels=").append((rowCount * colCount)).toString());
    }

    // Older form of delineate(), kept with its original loop structure and bounds checks
    @Deprecated
    public static void legacyDelineate(GlobalState gS) {
        // Same marking rules as delineate, except that a step into row 1 or column 1 ends the
        // trace unless that cell is the outlet.
        int colCount = gS.getColCount();
        int rowCount = gS.getRowCount();

        // Initialize min/max values of x & y fiducial area
        gS.xfidMax = Integer.MIN_VALUE;
        gS.xfidMin = Integer.MAX_VALUE;
        gS.yfidMax = Integer.MIN_VALUE;
        gS.yfidMin = Integer.MAX_VALUE;

        // Initialize fid values to -1
        for (int i = 0; i < rowCount * colCount; i++) {
            gS.setFidAt(i, -1);
        }

        // The outlet cell belongs to the watershed by definition
        gS.setFidAt(gS.getOutletI(), 1);
        int fidCount = 1;

        for (int i = 1; i < rowCount - 1; i++) {
            for (int j = 1; j < colCount - 1; j++) {
                int yo = i;
                int xo = j;
                int fx1 = xo;
                int fy1 = yo;

                // Caps a trace at rowCount * colCount - 1 steps, the same limit as in delineate.
                for (int fn = 1; fn < rowCount * colCount; fn++) {
                    if ((gS.getFdirAt(fy1 * colCount + fx1) >= 1)
                            && (gS.getFdirAt(fy1 * colCount + fx1) <= 8)) {
                        int fx2 = fx1 + GridUtils.tx(gS.getFdirAt(fy1 * colCount + fx1));
                        int fy2 = fy1 + GridUtils.ty(gS.getFdirAt(fy1 * colCount + fx1));
                        if ((fx2 == gS.getOutletX())
                                && (fy2 == gS.getOutletY())) {
                            gS.setFidAt(yo * colCount + xo, 1);
                            fidCount++;
                            break;
                        } else if ((fx2 <= 1)
                                || (fx2 > colCount - 1)
                                || (fy2 <= 1)
                                || (fy2 > rowCount - 1)) {
                            break;
                        }
                        if ((fx2 >= 1) && (fx2 <= colCount - 1) && (fy2 >= 1) && (fy2 <= rowCount - 1)) {
                            if (gS.getFdirAt(fy2 * colCount + fx2) == 0) {
                                break;
                            }
                            if (gS.getFidAt(fy2 * colCount + fx2) == 1) {
                                gS.setFidAt(yo * colCount + xo, 1);
                                fidCount++;
                                break;
                            } else {
                                fx1 = fx2;
                                fy1 = fy2;
                            }
                        }
                    }
                }
            }
        }

        // Update the xfidMax, xfidMin, yfidMax, yfidMin to reflect only the consolidated watershed
        List<Integer> sidCells = new ArrayList<>();
        for (int i = 1; i < rowCount - 1; i++) {
            for (int j = 1; j < colCount - 1; j++) {
                int iCell = (i * colCount) + j;
                if (gS.getFidAt(iCell) >= 1) {
                    sidCells.add(iCell);
                    if (j > gS.xfidMax) {
                        gS.xfidMax = j;
                    }
                    if (j < gS.xfidMin) {
                        gS.xfidMin = j;
                    }
                    if (i > gS.yfidMax) {
                        gS.yfidMax = i;
                    }
                    if (i < gS.yfidMin) {
                        gS.yfidMin = i;
                    }
                }
            }
        }
        gS.fidWidth = gS.xfidMax - gS.xfidMin + 1;
        gS.fidHeight = gS.yfidMax - gS.yfidMin + 1;

        GlobalState.anonLogger.config(new StringBuilder().append("Actual: xfidMax=").append(gS.xfidMax).append(" xfidMin=").append(gS.xfidMin).toString());
        GlobalState.anonLogger.config(new StringBuilder().append("Actual: yfidMax=").append(gS.yfidMax).append(" yfidMin=").append(gS.yfidMin).toString());
        GlobalState.anonLogger.config(new StringBuilder().append("Actual: fidWidth=").append(gS.fidWidth).append(" fidHeight=").append(gS.fidHeight).toString());

        GlobalState.anonLogger.config(new StringBuilder().append("fid Pixels=").append(fidCount).append(" Total Pixels=").append((rowCount * colCount)).toString());
    }
}
