package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * Convenience class for applying a constant modification value to all
 * of the cells in the specified (single) map layer.
 * </p>
 *
 * 
 */
public class ModifySpatialDataByValueDisturbance 
	extends BasicDisturbance 
{

	protected float modificationValue;
	protected ModifySpatialDataByValueDisturbanceModel.ModificationOp modificationOperation;
	protected String spatialDataName;
	protected int spatialDataLayer;

	/**
	 * 
	 * @param when a Calendar object that represents both the date and the 
	 * time of the disturbance event.
	 * 
	 * @param where the list of affected HRUs
	 * 
	 * @param ageModifier the sign and magnitude of the age change to apply.
	 * Positive-values increase age, while negative-values decrease age.
	 *  
	 * @param modificationValue the value combined with each cell value
	 * of the spatial data pool layer.
	 * 
	 * @param modificationOperation the operation used to combine the
	 * modification value with each cell value.
	 * 
	 * @param spatialDataName the key-name of the spatial data pool to modify.
	 * 
	 * @param spatialDataLayer the layer (ndx from 1 to 4) of the spatial data pool 
	 * to modify.
	 */
	public ModifySpatialDataByValueDisturbance(
			Calendar when, List<Integer> where,
			AgeModifier ageModifier,
			float modificationValue,
			ModifySpatialDataByValueDisturbanceModel.ModificationOp modificationOperation,
			String spatialDataName, int spatialDataLayer
			) 
	{
		// The where list and ageModifier are only handed to the base class. apply below does not
		// consult them.
		super(when, where, ageModifier);

		this.modificationValue = modificationValue;
		this.modificationOperation = modificationOperation;
		this.spatialDataName = spatialDataName;
		this.spatialDataLayer = spatialDataLayer;
		
		return;
	}

	@Override
	public void apply(
			final ISimulatorClock clock,
			final VelmaSimulatorEngine simEngine, 
			final CellDataWriterManager cdwMgr, 
			final SpatialDataWriterManager sdwMgr
			) 
	{
		try {
			GlobalState gS = simEngine.getGlobalState();
			// Locate and "put" the data.
			SpatialData spatialData = gS.getSpatialDataPool(spatialDataName);
			// The configured layer runs from 1 to 4, while the pool index is 0-based.
			int iLayer = spatialDataLayer - 1;
			// Every cell of the layer is modified, in index order from 0 to getElementCount() - 1.
			for(int iCell = 0; iCell < spatialData.getElementCount(); ++iCell) {
				float currentVal = spatialData.getValueFlt(iCell, iLayer);
				float modifiedVal = ModifySpatialDataByValueDisturbanceModel.getModifiedValue(
						this.modificationOperation,
						this.modificationValue,
						currentVal
					);
				spatialData.setValue(iCell, iLayer, modifiedVal);
			}
		}
		catch(Exception e) {
			// Errors are printed and not rethrown. Cells updated before the exception keep their
			// modified values.
			System.out.println(this.getDisturbanceNameText() + " FAILED with exception " + e.toString());
			e.printStackTrace();
		}
		
		return;
	}

	@Override
	public String getDisturbanceNameText() {
		return "Modify Spatial Data By Value Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getDetailsText());
		sb.append(String.format(" %s", this.modificationOperation));
		sb.append(String.format(" value=%s", this.modificationValue));
		sb.append(String.format(
				" Target SpatialData: "
				+ "Name=%s"
				+ " Layer=%s",
				this.spatialDataName, this.spatialDataLayer
				));
		return sb.toString();
	}

}
