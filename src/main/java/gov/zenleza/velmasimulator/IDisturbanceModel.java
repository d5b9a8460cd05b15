package gov.zenleza.velmasimulator;

import java.util.List;

public interface IDisturbanceModel {

	// Describes the model (a short, one-line description).
	String getShortDetailsText();

	// Describes the model (a detailed, multi-line description).
	String getDetailsText();

	/**
	 * The list is passed by reference, so disturbances the model adds stay visible to the caller.
	 */
	void apply(
			boolean isStepStart,           // True at the start of a simulation step, false at its end.
      ISimulatorClock clock,         // The simulation clock.
			VelmaSimulatorEngine simEngine,// The simulation engine.
			List<IDisturbance> disturbances);     // The list of Disturbances currently in effect (allow the model to add to it if applicable).

}
