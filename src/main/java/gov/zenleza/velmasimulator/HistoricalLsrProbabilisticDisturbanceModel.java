package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;

import java.io.File;
import java.util.Properties;
import java.util.Random;

/**
 * A historical LSR disturbance model that disturbs each scheduled cell only with a given
 * probability, drawn anew for every scheduled cell on every scheduled day from a seeded generator,
 * so a run repeats exactly.
 */
public abstract class HistoricalLsrProbabilisticDisturbanceModel extends HistoricalLsrDisturbanceModel {

	@Description({"The probability [0.0, 1.0] that a scheduled cell is disturbed on a scheduled day.",
		"The default 1.0 disturbs every scheduled cell."})
	@InitializationDefault("1.0")
	@Calibration
	protected float disturbanceProbability;

	@Description("The seed of the random draws.")
	@InitializationDefault("0")
	@Calibration
	protected int randomSeed;

	private final Random random;

	public HistoricalLsrProbabilisticDisturbanceModel(File modelDirectory, Properties modelProps) {
		super(modelDirectory, modelProps);
		random = new Random(randomSeed);
	}

	@Override
	public String getShortDetailsText() {
		return super.getShortDetailsText() + String.format(" probability=%1$s seed=%2$d", disturbanceProbability, randomSeed);
	}

	/** Draws only for the cells the schedule selects. */
	@Override
	protected boolean isApplicable(int iCell, int loop, int year, int jDay) {
		return super.isApplicable(iCell, loop, year, jDay) && random.nextDouble() < disturbanceProbability;
	}
}
