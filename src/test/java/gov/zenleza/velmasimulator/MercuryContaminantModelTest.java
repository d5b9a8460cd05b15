/*
 * Unit tests for MercuryContaminantModel. They check the identity getters of a fresh instance and
 * the CSV parsing of its DmRateConstants.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import gov.zenleza.velmasimulator.MercuryContaminantModel.DmRateConstants;

import org.junit.Test;

public class MercuryContaminantModelTest {
	
	@Test
	public void testGetUniqueName() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueName(), equalTo("Mercury"));
	}

	@Test
	public void testGetUniqueId() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueId(), equalTo(0));
	}

	@Test
	public void testGetUniqueSequenceId() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueSequenceId(), equalTo(0));
	}

	@Test
	public void testDmRateConstantsParse() {
		int nLayers = 4;
		// Fields are read as map id, key name, then nLayers demethylation constants, then nLayers
		// methylation constants. Here that is 0.015, 0.015, 0, 0 followed by 0.01, 0, 0, 0.
		String csvSource = "1, WETLAND, 0.015, 0.015, 0.0, 0.0,  0.01, 0.0, 0.0, 0.0";
		int expectMapId = 1;
		String expectKeyName = "WETLAND";
		float val0 = 0f, val1 = .015f, val2 = 0.01f; 
		DmRateConstants dmrc = DmRateConstants.parseFromCsvData(csvSource, nLayers);
		assertThat("mapId", dmrc.getMapId(), equalTo(expectMapId));
		assertThat("keyName", dmrc.getKeyName(), equalTo(expectKeyName));
		for(int iLayer = 0; iLayer < nLayers; ++iLayer) {
			// Demethylation is 0.015 on layers 0 and 1 and 0 elsewhere. Methylation is 0.01 only
			// on layer 0.
			float dExpect = iLayer < 2 ? val1 : val0;
			float mExpect = iLayer < 1 ? val2 : val0;
			assertThat("Demethyl L" + iLayer, dmrc.getDemethylRateConstant(iLayer), equalTo(dExpect));
			assertThat("Methyl L" + iLayer, dmrc.getMethylRateConstant(iLayer), equalTo(mExpect));
		}
	}
	
	@Test
	public void testDmRoundTrip() {
		int nLayers = 4;
		String csvSource = "1, ARID_PLAIN, 0.0, 1.0, 2.0, 3.0, 0.0, 1.0, 2.0, 3.0";
		DmRateConstants one_dmrc = DmRateConstants.parseFromCsvData(csvSource, nLayers);
		// The text produced by getAsCsvText must parse back to the same id, name and per-layer
		// constants. The distinct values 0 to 3 per layer would expose any swapped layer.
		DmRateConstants two_dmrc = DmRateConstants.parseFromCsvData(one_dmrc.getAsCsvText(), nLayers);
		assertThat("mapId", two_dmrc.getMapId(), equalTo(one_dmrc.getMapId()));
		assertThat("keyName", two_dmrc.getKeyName(), equalTo(one_dmrc.getKeyName()));
		for(int iLayer = 0; iLayer < nLayers; ++iLayer) {
			assertThat("Demethyl L" + iLayer, two_dmrc.getDemethylRateConstant(iLayer), equalTo(one_dmrc.getDemethylRateConstant(iLayer)));
			assertThat("Methyl L" + iLayer, two_dmrc.getMethylRateConstant(iLayer), equalTo(one_dmrc.getMethylRateConstant(iLayer)));
		}
	}

}
