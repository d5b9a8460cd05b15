/*
 * Joins the temporal and spatial data provider, surface, chemical, vertical, lateral and cell
 * transport interfaces into one contaminant model contract. It adds a name, an id and a sequence
 * id, setup from a configuration key and then per run from GlobalState, hooks for step start and
 * end, cell writer columns, and four binding key texts.
 */
package gov.zenleza.velmasimulator;

import java.util.List;

public interface IContaminantModel extends
		ITemporalDataProvider,
		ISpatialDataProvider,
		ISurfaceProcess,
		IChemicalProcess,
		IVerticalTransport,
		ILateralTransport,
		ICellTransport {

	// Identifiers
	String getUniqueName();
	int getUniqueId();
	int getUniqueSequenceId();

	// Initialization of contaminant model
	boolean initialize(String configurationKeyText, ISimulatorConfiguration config);
	void initializeForRun(GlobalState gS);

	// Additional contaminant model specific simulation step behaviors
	void updateForSimulationStepStart(VelmaSimulatorEngine simEngine);
	void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine);

	// Details for CellDataWriter
	List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors();

	// Binding Keys
	String getSurfacePoolKeyText();
	String getLayeredPoolKeyText();
	String getSurfaceDailyKeyText();
	String getLayeredDailyKeyText();


}
