/*
 * Each step phase, gathers the watershed cells a burn reaches into a single BurnDisturbance, which
 * DisturbanceModelManager applies in the same call because it carries today's date. Burn years are
 * a whole number of burnFrequency periods from burnYear, while cell, loop and day eligibility come
 * from isApplicable. The loss constant and ash fraction pass to the disturbance unchanged.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Schedules one BurnDisturbance per step for every cell of the mask map, on the active loops and
 * Julian days of the burn years: burnYear and every burnFrequency years before and after it. The
 * years come from burnYear and burnFrequency instead of initializeActiveYears.
 */
public class BurnDisturbanceModel extends HistoricalLsrDisturbanceModel {

	@Description("A year in which the burns occur; the others are counted from it by burnFrequency.")
	@Calibration
	private int burnYear;

	@Description("The number of years between burns, counted from burnYear (1 burns every year; 0 never burns).")
	@Calibration
	private int burnFrequency;

	@Description({"The burn loss constant k (>= 0): a cell burns the fraction exp(-k * saturation) of its leaf and",
		"above-ground stem biomass and detritus N, saturation being its top soil layer's water over that layer's pore volume."})
	@Calibration
	private float burnLossK;

	@Description("The fraction [0.0, 1.0] of burned N left as ash (added to NH4); the rest is volatilized.")
	@Calibration
	private float ashFraction;

	public BurnDisturbanceModel(File modelDirectory, Properties modelProps) {
		super(modelDirectory, modelProps);
	}

	@Override
	public String getModelNameText() {
		return "Burn Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		return getShortDetailsText() + " burnLossK=" + burnLossK + " ashFraction=" + ashFraction;
	}

	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> disturbances) {
		if (!isEligibleStepPhase(isStepStart)) {
			return;
		}
		GlobalState globalState = simEngine.getGlobalState();
		// Cells are visited in sid order, so the list keeps that order; the sid count is the most
		// it can hold.
		List<Integer> eligibleCells = new ArrayList<>(globalState.getSidCount());
		for (int iSid = 0; iSid < globalState.getSidCount(); iSid++) {
			int iCell = globalState.getSidAt(iSid);
			if (isApplicable(iCell, clock.getLoop(), clock.getYear(), clock.getDayOfYear())) {
				eligibleCells.add(iCell);
			}
		}
		// A day with no eligible cell makes no disturbance, so nothing is logged or applied then.
		if (eligibleCells.size() > 0) {
			// The clock's Calendar is cloned so the disturbance keeps today's date after the clock
			// moves on.
			BurnDisturbance iDisturbance = new BurnDisturbance((Calendar) clock.getNow().clone(), eligibleCells, burnLossK, ashFraction, ageM);
			iDisturbance.setAutomaticSpatialReporting(enableAutomaticSpatialReporting);
			iDisturbance.setTrimOutputToWatershedBoundary(trimOutputToWatershedBoundary);
			disturbances.add(iDisturbance);
			GlobalState.anonLogger.info("Scheduled at " + DisturbanceModelManager.getStepPhaseText(isStepStart) + " " + iDisturbance.getDetailsText());
		}
	}

	/** The rule BurnDisturbanceModelTest checks: years a whole number of burnFrequency periods from burnYear. */
	@Override
	protected boolean isActiveYear(int year) {
		// The burnFrequency > 0 test comes first, so a zero never reaches the remainder, which
		// would throw ArithmeticException. The remainder keeps the sign of year - burnYear, yet a
		// multiple still gives 0, so earlier years match too. With burnYear 2000 and burnFrequency
		// 3, 1997 and 2006 are active and 2001 is not.
		return burnFrequency > 0 && (year - burnYear) % burnFrequency == 0;
	}

	@Override
	protected String getActiveYearsText() {
		return "every " + burnFrequency + " years from " + burnYear;
	}
}
