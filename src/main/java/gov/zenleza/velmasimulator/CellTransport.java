package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.MethodResult;
import gov.zenleza.velmautils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for pollutant transport in a particular cell.
 */
public class CellTransport {

    /**
     * The float literal is widened to double, so the limit is the float nearest 1e-6 and not
     * exactly 1e-6.
     */
    public static final double BALANCE_DIFFERENCE_EPSILON_FLT = 1e-6f;
    
    
    /**
     * Compares the pool before (valueT1) and after (valueT2) a transport step by relative
     * difference. Returns an ERROR result instead of throwing, so the caller decides whether to
     * halt. A negative iLayer leaves the layer out of the message.
     */
    private static MethodResult checkBalance(String prefix, int iCell, int iLayer, float valueT1, float valueT2, VelmaSimulatorEngine simEngine) {
        // if both values are below 1e-24, then treat as zero
        if (valueT1 < 1e-24 && valueT2 < 1e-24) {
            // When both are zeroed, 0/0 below gives NaN, and NaN > epsilon is false, so the check
            // passes. A zero valueT1 with a nonzero valueT2 gives infinity and fails.
            valueT1 = 0.0f;
            valueT2 = 0.0f;
        }
        
        // relative difference of the float values should not exceed epsilon
        float diffFraction = Math.abs((valueT1 - valueT2) / valueT1);
        
        if ( diffFraction > BALANCE_DIFFERENCE_EPSILON_FLT) {
            StringBuilder sb = new StringBuilder("FAIL!");
            if (!Utils.isNullOrEmpty(prefix)) {
                sb.append(new StringBuilder(" ").append(prefix).toString());
            }
            sb.append(new StringBuilder(" iStep=").append(simEngine.getGlobalState().getClock().getStep()).toString());
            sb.append(new StringBuilder(" iCell=").append(iCell).toString());
            if (iLayer >= 0) {
                sb.append(new StringBuilder(" iLayer=").append(iLayer).toString());
            }
            sb.append(new StringBuilder(" valueT1=").append(valueT1).toString());
            sb.append(new StringBuilder(" valueT2=").append(valueT2).toString());
            sb.append(new StringBuilder(" diffFraction=").append(diffFraction).toString());
            sb.append(" is greater than allowed float-epsilon=" + BALANCE_DIFFERENCE_EPSILON_FLT);
            return new MethodResult(MethodResult.FailLevel.ERROR, sb.toString());
        }
        
        return new MethodResult(MethodResult.FailLevel.OK, "");
    }

	
	/**
	 * Throws when an amount above zero would move from the trap layer, which has no neighbour in
	 * that direction. The callers run this before the transfer, so the pool is still unchanged
	 * when it throws.
	 */
	private static void throwOnInvalidVerticalTransport(String suffix, ISimulatorClock clock, SpatialData pool, int iCell, int iLayer, int trapLayer, double verticalAmount) {
        if (    (verticalAmount > 0.0f) &&
                (iLayer == trapLayer))
        {
            StringBuilder sbFail = new StringBuilder("FAIL! nonzero vertical-up transfer");
            sbFail.append(new StringBuilder("  ").append(suffix).toString());
            sbFail.append(new StringBuilder(": step=").append(clock.getStep()).toString());
            sbFail.append(new StringBuilder(" pool=").append(pool.getKeyText()).toString());
            sbFail.append(new StringBuilder(" iCell=").append(iCell).toString());
            sbFail.append(new StringBuilder(" iLayer=").append(iLayer).toString());
            sbFail.append(new StringBuilder(" verticalUpAmount=").append(verticalAmount).toString());
            GlobalState.anonLogger.severe(sbFail.toString());
            throw new IllegalStateException(sbFail.toString());
        }
	}
	
    /**
     * Per-layer result of one transport step. The map is copied, so later changes to the caller's
     * map do not reach this state. A null map throws from the HashMap copy constructor.
     */
    public static class CellLayerTransportState {
        public final double lateralMoveAmount;
        public final Map<Integer, Double> adjMoveAmounts;
        public final double lossAmount;
        public final double verticalDelta;
        public CellLayerTransportState(
                double lateralMoveAmount
                ,Map<Integer, Double> adjMoveAmounts
                ,double lossAmount
                ,double verticalDelta)
        {
            this.lateralMoveAmount = lateralMoveAmount;
            this.lossAmount = lossAmount;
            this.adjMoveAmounts = new HashMap<>(adjMoveAmounts);
            this.verticalDelta = verticalDelta;
        }
    }

    /**
     * Moves chemPool mass out of one cell layer, laterally to downslope neighbours and vertically
     * to adjacent layers, in proportion to water flow. Worked example: pool 10, lossFraction 0.5,
     * stored water 4, lateral flow 1, down 0.5, up 0.5. This gives movable 5, move fraction 2/4,
     * move 2.5, lateral 1.25, and down and up 0.625 each.
     */
    public static CellLayerTransportState doTransportCellLayer(
            final int iCell
            ,final int iLayer
            ,final double ww
            ,final double lossFraction  // fraction of the pool that may move, with remainder split by water flow
            ,final SpatialData chemPool
            ,final VelmaSimulatorEngine simEngine
            ,final LocalStepState stepState
            ,final String cdwLateralOutKeyText
            ,final boolean isDependencyCell)
    {
        if (lossFraction < 0.0) {
            String failMsg = "FAIL! negative lossFraction=" + lossFraction;
            throw new IllegalStateException(failMsg);
        }
        final GlobalState gS = simEngine.getGlobalState();
        final ISimulatorClock clock = gS.getClock();

        // starting pool value is used for checking final balance
        final float fPoolT1 = (isDependencyCell ? 0.0f : chemPool.getValueFlt(iCell, iLayer));
        
        // amounts moved to each adjacent cell
        Map<Integer, Double> adjMoveAmounts = new HashMap<>();
        // amount moved into channel cells
        double lossAmount = 0;
        double verticalDelta = 0;
        
        // Dependency cells start the balance at 0 and return before the balance check. Only the
        // neighbour in the flow direction receives mass, driven by the dependency-data outflow.
        if (isDependencyCell) {
            // DEPENDENCY CASE
            // just handle transport from primary lateral-outflow
            // based on elevation CHANGE weight for adjacent cells
            
            final int iStep = clock.getStep();
            final int iOutlet = gS.getOutletI();
            final String lateralOutColText = simEngine
                    .cellWriterMgr
                    .getDayBufferColumnText(iOutlet
                            ,cdwLateralOutKeyText
                            ,iLayer + 1);
            
            // get lateral-outflow from dependency cell
            final double lateralMoveAmount = gS.dependencyData.GetDataValue(lateralOutColText, iCell, iStep);
            
            // this is lateral outflow from dependency data
            if (lateralMoveAmount > 0) {
                final double iCellDem = gS.getDemAt(iCell);
                final int kDirection = gS.getFdirAt(iCell);
                final int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
                // weight should always be positive since dependency cell should run downhill to the outlet
                final double adjDemDiffWw = (iCellDem - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / ww;
                final double expectTransfer = lateralMoveAmount * adjDemDiffWw;
                final double actualTransfer = SpatialData.transferValue(iCell, iAdjacent, iLayer, chemPool, expectTransfer);
                adjMoveAmounts.put(iAdjacent, actualTransfer);
            }
            
            // The lateral amount returned here is the dependency-data outflow, not the clamped
            // amount actually transferred.
            return new CellLayerTransportState(lateralMoveAmount, adjMoveAmounts, lossAmount, verticalDelta);
        }
        
        // from here down is standard transport method
        
        // full pool amount
        final double totalPoolAmount = chemPool.getValueDbl(iCell, iLayer);
        // movable amount, clamped to the full pool amount
        final double totalCanMoveAmount = Math.min(totalPoolAmount, totalPoolAmount * lossFraction);

        // A zero or negative stored-water value makes the move fraction 0, which avoids dividing
        // by it.
        final double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
        
        // divide total flow into lateral, vertical down and vertical up
        final double lateralWaterFlow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(),iCell,iLayer);
        final double verticalDownFlow = gS.vdf[iCell][iLayer];
        final double verticalUpFlow = gS.vuf[iCell][iLayer];
        final double verticalWaterFlow = (verticalDownFlow + verticalUpFlow);
        
        // move fraction is limited to stored water
        final double totalWaterFlow = (lateralWaterFlow + verticalWaterFlow);
        // The fraction is capped at 1, so flow greater than storage moves at most the movable
        // amount.
        final double totalMoveFraction = (waterStored <= 0.0 ? 0.0 : Math.min(totalWaterFlow / waterStored, 1.0)); 
        final double totalMoveAmount = totalCanMoveAmount * totalMoveFraction;
        
        // blend types according to flow direction
        final double lateralMoveFraction = (totalWaterFlow <= 0.0 ? 0.0 : Math.min(lateralWaterFlow / totalWaterFlow, 1.0)); 
        final double lateralMoveAmount = totalMoveAmount * lateralMoveFraction;
        
        // Vertical gets whatever lateral leaves. If there is no flow at all, nothing moves.
        final double verticalMoveAmount = (totalWaterFlow <= 0.0 ? 0.0 : totalMoveAmount - lateralMoveAmount);
        final double verticalDownFraction = (verticalMoveAmount <= 0.0 || verticalWaterFlow <= 0.0 ? 0.0 : Math.min(verticalDownFlow / verticalWaterFlow, 1.0));
        final double verticalDownAmount = verticalMoveAmount * verticalDownFraction;
        final double verticalUpAmount = (verticalMoveAmount <= 0.0 || verticalWaterFlow <= 0.0 ? 0.0 : verticalMoveAmount - verticalDownAmount);
        
        // Sums the clamped amounts actually moved, which may be less than lateralMoveAmount. The
        // balance check relies on this.
        double totalActualLateralMoveAmount = 0.0f;
        
        // Transfer laterally 
        if (lateralMoveAmount > 0) {
            for (int kDirection = 1; kDirection <= 8; kDirection++) {   // 1-based direction
                // get adjacent cell in that direction
                final int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
                // verify valid adjacent cell
                if ((iAdjacent != -1) && gS.areCellsInSameCatchment(iCell, iAdjacent, kDirection)) {
                    // only transfer if downslope
                    if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent))
                    {
                        // get elevation difference divided by distance as a fraction in [0,1].
                        // We're normalizing it by dividing by the sum of all possible weights.
                        // Normalized Ww is NOT multiplied by the distance between cells.
                        final double adjDemDiffWw = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(kDirection) / ww;
                        // The shares add up to lateralMoveAmount only when ww equals the sum of
                        // the downslope slope weights used here.
                        final double expectTransfer = lateralMoveAmount * adjDemDiffWw;
                        // will be clamped to available amount 
                        final double actualTransfer = SpatialData.transferValue(iCell, iAdjacent, iLayer, chemPool, expectTransfer);
                        totalActualLateralMoveAmount += actualTransfer;
                        adjMoveAmounts.put(iAdjacent, actualTransfer);
                        // transfer from a non-channel cell into a channel cell (channel threshold 2.5) counts as loss
                        if (    (Math.log(gS.getFaccAt(iCell)) < 2.5) &&
                                (Math.log(gS.getFaccAt(iAdjacent)) >= 2.5))
                        {
                            // Loss is a subset of the lateral total and is not added to the
                            // balance a second time.
                            lossAmount += actualTransfer;
                        }
                    }
                }
            }
        }
        
        //  Transfer vertically
        //  Done after lateral transport

        final double preVerticalPoolAmount = chemPool.getValueDbl(iCell, iLayer);
        double totalActualVerticalMoveAmount = 0.0f;
        if (verticalMoveAmount > 0) {
            if (verticalUpAmount > 0) { // surface gets none
                // Trap layer 0: upward transport out of the top layer throws instead of reaching
                // layer -1.
                throwOnInvalidVerticalTransport("above top Layer", clock, chemPool, iCell, iLayer, 0, verticalUpAmount);
                
                // this will be clamped to available amount
                double actualVerticalUpAmount = SpatialData.transferValue(iCell, iLayer, chemPool, iCell, iLayer - 1, chemPool, verticalUpAmount);
                totalActualVerticalMoveAmount += actualVerticalUpAmount;
            }
            if (verticalDownAmount > 0) { // bottom layer gets none
                // The trap is the last layer, so downward transport out of it throws.
                throwOnInvalidVerticalTransport("below bottom Layer", clock, chemPool, iCell, iLayer, gS.getLayerCount() - 1, verticalDownAmount);

                // this will be clamped to available amount
                double actualVerticalDownAmount = SpatialData.transferValue(iCell, iLayer, chemPool, iCell, iLayer + 1, chemPool, verticalDownAmount);
                totalActualVerticalMoveAmount += actualVerticalDownAmount;
            }
            verticalDelta =  preVerticalPoolAmount - chemPool.getValueDbl(iCell, iLayer);
        }

        // check that moved amounts plus remaining pool match the starting pool
        if (gS.isTransportBalanceCheckEnabled()) 
        {
            // compare float to float actually used for step outputs
            float fPoolT2 = ((float)totalActualLateralMoveAmount + chemPool.getValueFlt(iCell, iLayer) + (float)totalActualVerticalMoveAmount);
            
            MethodResult mres = checkBalance(new StringBuilder("transport mass imbalance: pool=").append(chemPool.getKeyText()).toString()
                    ,iCell, iLayer, fPoolT1, fPoolT2, simEngine);
            if (mres.getLevel() != MethodResult.FailLevel.OK) {
                // Failures are always counted. They throw only when halting is configured.
                gS.incrementTransportBalanceCheckFailedCount();
                if (gS.haltOnTransportBalanceCheckFail()) {
                    throw new IllegalStateException(mres.getText());
                }
            }
        }

        return new CellLayerTransportState(totalActualLateralMoveAmount, adjMoveAmounts, lossAmount, verticalDelta);
    }
    

    /**
     * The lateral share of the outlet's pool that doTransportCellLayer would move, had the outlet a
     * lower neighbour in the watershed: the movable part (lossFraction) times the part of the stored
     * water that flows out today, times the lateral part of that flow. It leaves the watershed.
     */
    public static double getOutletLateralOutflow(GlobalState gS, int iCell, int iLayer, double poolT1, double lossFraction) {
        double waterStored = gS.getSzAt(iCell, iLayer);
        double lateralFlow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
        double totalFlow = lateralFlow + gS.vdf[iCell][iLayer] + gS.vuf[iCell][iLayer];
        if (waterStored <= 0.0 || totalFlow <= 0.0) {
            return 0.0;
        }
        return Math.min(poolT1, poolT1 * lossFraction) * Math.min(totalFlow / waterStored, 1.0) * Math.min(lateralFlow / totalFlow, 1.0);
    }
}
