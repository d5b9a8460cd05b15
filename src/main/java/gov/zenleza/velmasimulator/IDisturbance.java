/*
 * A dated disturbance that is applied with the engine and both writer managers and can be matched
 * against a calendar date.
 */
package gov.zenleza.velmasimulator;

import java.util.Calendar;

public interface IDisturbance {

	void apply(ISimulatorClock clock,
			VelmaSimulatorEngine simEngine,
			CellDataWriterManager cellWriterMgr,
			SpatialDataWriterManager spatialWriterMgr);

	boolean isSameDate(Calendar when);

	String getDetailsText();

	Calendar getWhen();

}
