package gov.zenleza.velmasimulator;

/**
 * Implementation of IChemicalProcessData for mercury.
 */
@Deprecated
public class MercuryData implements IChemicalProcessData {

	/* (non-Javadoc)
	 * @see gov.zenleza.velmasimulator.IChemicalProcessData#initialize()
	 */
	@Override
	public void initialize() {
	}

}
