package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Mercury as a contaminant: Hg and MeHg soil pools, with the Mercury model's own processes and rates
 * (its members configure this model too: initial amounts, deposition, litterfall, methylation,
 * demethylation, reduction, partition coefficients, qf_Hg and qf_MeHg, and hgPoolKeyText and
 * meHgPoolKeyText, the keys of the soil pools). A Mercury instance creates the soil pools and runs
 * the chemistry on them each day; its yearly Mercury_DailyResults.csv is not written.
 * <p>
 * The water moves the mobile (dissolved and DOC-bound) share of the pools, by Mercury's partition:
 * qf times that share moves through CellTransport. The surface runoff carries the same share of the
 * top layer, in proportion to its water, into the surface pools (KEY_SURFACE), which pass with the
 * runoff down to the lower cells or out of the outlet; what the runoff doesn't carry on sinks into
 * the top layer where rain or snowmelt falls.
 * <p>
 * With dmRateConstantsFileName, a cell whose cover has a row in that table takes the row's rate
 * constants instead of Mercury's.
 */
public class MercuryContaminantModel extends BaseContaminantModel {

	/**
	 * One row of the demethylation and methylation rate constants table: the map id (the cover
	 * uniqueId it applies to), a key name, then the demethylation rate constant (1/day) of each layer,
	 * then the methylation rate constant of each layer.
	 */
	public static class DmRateConstants {
		private final int mapId;
		private final String keyName;
		private final float[] demethylRateConstants;
		private final float[] methylRateConstants;

		public DmRateConstants(int mapId, String keyName, float[] demethylRateConstants, float[] methylRateConstants) {
			this.mapId = mapId;
			this.keyName = keyName;
			this.demethylRateConstants = demethylRateConstants;
			this.methylRateConstants = methylRateConstants;
		}

		/** Parses "mapId, keyName, demethyl x nLayers, methyl x nLayers", trimming each field. */
		public static DmRateConstants parseFromCsvData(String csvText, int nLayers) {
			String[] fields = csvText.split(",");
			float[] demethyl = new float[nLayers];
			float[] methyl = new float[nLayers];
			for (int iLayer = 0; iLayer < nLayers; iLayer++) {
				demethyl[iLayer] = Float.parseFloat(fields[2 + iLayer].trim());
				methyl[iLayer] = Float.parseFloat(fields[2 + nLayers + iLayer].trim());
			}
			return new DmRateConstants(Integer.parseInt(fields[0].trim()), fields[1].trim(), demethyl, methyl);
		}

		public int getMapId() {
			return mapId;
		}

		public String getKeyName() {
			return keyName;
		}

		public float getDemethylRateConstant(int iLayer) {
			return demethylRateConstants[iLayer];
		}

		public float getMethylRateConstant(int iLayer) {
			return methylRateConstants[iLayer];
		}

		/** The row as parseFromCsvData reads it. */
		public String getAsCsvText() {
			StringBuilder sb = new StringBuilder().append(mapId).append(", ").append(keyName);
			for (float rate : demethylRateConstants) {
				sb.append(", ").append(Float.toString(rate));
			}
			for (float rate : methylRateConstants) {
				sb.append(", ").append(Float.toString(rate));
			}
			return sb.toString();
		}
	}

	@Description({"Optional .csv file of demethylation and methylation rate constants by cover, one row per cover:",
			"cover uniqueId, key name, demethylation rate constant (1/day) of layers 1-4, methylation rate constant of layers 1-4.",
			"A first line not starting with a digit is a header. Mercury demethylates in layers 1 and 2 and methylates",
			"in layer 1 only, so the other rate constants must be 0. Cells whose cover has no row take Mercury's rates.",
			"Unless the name is a full path, the file is in the input data location."})
	@InitializationDefault("")
	@Calibration
	protected String dmRateConstantsFileName = "";

	private static final int HG = 0;
	private static final int ME_HG = 1;

	private final Mercury mercury = new Mercury();
	private final Map<Integer, DmRateConstants> dmRateConstantsByCover = new HashMap<>();
	/** Mercury's own demethylation (layer 1, layer 2 for each band) and methylation rate constants. */
	private float[] mercuryRateConstants;
	/** Per species, cell and layer, the mobile share of the pool, from the day's chemistry. */
	private double[][][] mobileFractions;

	public MercuryContaminantModel() {
		super("Mercury");
	}

	@Override
	public boolean initialize(Properties props) {
		return super.initialize(props) && mercury.initialize(props);
	}

	/** Has Mercury create and fill the soil pools; loads the rate constants table, if any. */
	@Override
	public void initializeForRun(GlobalState gS) {
		this.gS = gS;
		mercury.initializeForRun(gS);
		addSpecies(mercury.hgPoolKeyText, uniqueName + "_Hg", mercury.psm_Hg);
		addSpecies(mercury.meHgPoolKeyText, uniqueName + "_MeHg", mercury.psm_MeHg);
		mobileFractions = new double[species.size()][gS.getCellCount()][gS.getLayerCount()];
		mercuryRateConstants = new float[] { mercury.Demethyl_rate_constant, mercury.Demethyl_rate_constant_lay2,
				mercury.Demethyl_rate_constant_lay2_WET, mercury.Demethyl_rate_constant_lay2_Uplands, mercury.Methyl_rate_constant,
				mercury.Methyl_rate_constant_WET };
		if (!dmRateConstantsFileName.isEmpty()) {
			loadDmRateConstants(gS.getInputFullName(dmRateConstantsFileName));
		}
	}

	private void loadDmRateConstants(String fileName) {
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.matches("^\\s*[0-9].*")) {
					continue;
				}
				DmRateConstants rates = DmRateConstants.parseFromCsvData(line, gS.getLayerCount());
				for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
					if ((iLayer > 1 && rates.getDemethylRateConstant(iLayer) != 0f) || (iLayer > 0 && rates.getMethylRateConstant(iLayer) != 0f)) {
						throw new IllegalArgumentException("Mercury has no demethylation below layer 2 or methylation below layer 1: " + line);
					}
				}
				dmRateConstantsByCover.put(rates.getMapId(), rates);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot load the rate constants file \"" + fileName + "\": " + e, e);
		}
	}

	@Override
	public void updateForSimulationStepStart(VelmaSimulatorEngine simEngine) {
		super.updateForSimulationStepStart(simEngine);
		mercury.clearPerDayCounters(gS.getClock());
	}

	// ------------------------------------------------------------------------------------------
	// Chemistry: Mercury's
	// ------------------------------------------------------------------------------------------

	@Override
	public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		mercury.doStepStart(simEngine, localState);
	}

	/** Gives Mercury the rate constants of the cell's cover, when the table has them. */
	@Override
	public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		if (!dmRateConstantsByCover.isEmpty()) {
			DmRateConstants rates = dmRateConstantsByCover.get(gS.getCoverAt(iCell).getUniqueId());
			float[] constants = rates == null ? mercuryRateConstants
					: new float[] { rates.getDemethylRateConstant(0), rates.getDemethylRateConstant(1), rates.getDemethylRateConstant(1),
							rates.getDemethylRateConstant(1), rates.getMethylRateConstant(0), rates.getMethylRateConstant(0) };
			mercury.Demethyl_rate_constant = constants[0];
			mercury.Demethyl_rate_constant_lay2 = constants[1];
			mercury.Demethyl_rate_constant_lay2_WET = constants[2];
			mercury.Demethyl_rate_constant_lay2_Uplands = constants[3];
			mercury.Methyl_rate_constant = constants[4];
			mercury.Methyl_rate_constant_WET = constants[5];
		}
		mercury.doCellStart(iCell, simEngine, localState);
	}

	@Override
	public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		mercury.doCellLayer(iCell, iLayer, simEngine, localState);
	}

	/**
	 * After Mercury's cell end, keeps the cell's mobile shares by Mercury's partition, with the
	 * partition coefficients Mercury's doCellStart set for this cell: (Kd_DOC DOC + 1) / (1 + Kd_DOC
	 * DOC + Kd_SOC humus + Kd_Soil soil).
	 */
	@Override
	public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState) {
		mercury.doCellEnd(iCell, simEngine, localState);
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			double doc = gS.getDocAt(iCell, iLayer);
			double humus = gS.getHumusAt(iCell, iLayer);
			double soilTerm = mercury.Soil[iLayer];
			mobileFractions[HG][iCell][iLayer] = getMobileFraction(mercury.Kd_Hg_DOC[iLayer] * doc, mercury.Kd_Hg_SOC[iLayer] * humus,
					mercury.Kd_Hg_Soil[iLayer] * soilTerm);
			mobileFractions[ME_HG][iCell][iLayer] = getMobileFraction(mercury.Kd_MeHg_DOC[iLayer] * doc, mercury.Kd_MeHg_SOC[iLayer] * humus,
					mercury.Kd_MeHg_Soil[iLayer] * soilTerm);
		}
	}

	private static double getMobileFraction(double docTerm, double socTerm, double soilTerm) {
		return (docTerm + 1.0) / (1.0 + docTerm + socTerm + soilTerm);
	}

	@Override
	public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState localState) {
		mercury.doStepEnd(simEngine, localState);
	}

	// ------------------------------------------------------------------------------------------
	// Movement with the water
	// ------------------------------------------------------------------------------------------

	@Override
	protected double getLossFraction(int iSpecies, int iCell, int iLayer) {
		return (iSpecies == HG ? mercury.qf_Hg : mercury.qf_MeHg) * mobileFractions[iSpecies][iCell][iLayer];
	}

	/**
	 * The surface runoff takes up the top layer's movable mercury in proportion to the runoff over
	 * the layer's water and carries the surface pools on; rain and snowmelt take what stays into the
	 * top layer. Then the layers move.
	 */
	@Override
	public void doTransportCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState localState, boolean isDependencyCell) {
		double surfaceRunoff = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		double topWater = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, 0);
		double infiltratingWater = gS.getRain(iCell) + gS.getSnowMelt(iCell);
		for (int s = 0; s < species.size(); s++) {
			Species aSpecies = species.get(s);
			if (surfaceRunoff > 0.0) {
				double runoffShare = topWater > 0.0 ? Math.min(surfaceRunoff / topWater, 1.0) : 1.0;
				SpatialData.transferValue(iCell, 0, aSpecies.layered, iCell, 0, aSpecies.surface,
						aSpecies.layered.getValueDbl(iCell, 0) * getLossFraction(s, iCell, 0) * runoffShare);
				moveWithSurfaceRunoff(aSpecies, iCell, aSpecies.surface.getValueDbl(iCell, 0));
			}
			if (infiltratingWater > 0.0) {
				SpatialData.transferValue(iCell, 0, aSpecies.surface, iCell, 0, aSpecies.layered, aSpecies.surface.getValueDbl(iCell, 0));
			}
		}
		super.doTransportCell(iCell, simEngine, localState, isDependencyCell);
	}
}
