/*
 * Holds one soil parameterization for the simulator: per-layer hydraulic and chemical properties
 * read from configuration text, the Ks and flow coefficients derived from them, response functions
 * for nitrogen processes, and a store of daily pool values. Setup runs in two stages. initialize
 * fills the fields from a Properties set through Utils.initializeObjectProperties, and the
 * annotated setters parse comma-separated per-layer text. initializeForRun then derives layer
 * thicknesses, volumes, Ks and the b coefficients, creates the daily data items and validates,
 * throwing if any checked value is NaN or infinite. Static tables for eleven soil textures turn a
 * single texture index plus depth and Ks settings into a full parameterization in the
 * configuration.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Instances are filled in stages: the constructor allocates the fixed-size arrays, initialize sets
 * the configured fields, and initializeForRun derives the rest. Per-layer getters assume the stage
 * that fills their array has already run.
 */
public class SoilParameters {
	//<editor-fold defaultstate="collapsed" desc="Body">
	//<editor-fold defaultstate="collapsed" desc="Inner Class, etc">
	public enum Daily {
		/**
		 * Humus carbon is kept as a single column value rather than per layer. Because its context
		 * is CORE, initializeDailyData always creates it, whatever the calibration-data setting.
		 */
		HUMUS("Humus_Pool", "gC", false, TemporalData.ValueContext.SUM_OF_CELLS, TemporalData.AvailabilityContext.CORE);

		private final String nameText;
		private final String unitsText;
		private final boolean isLayered;
		private final TemporalData.ValueContext valContext;
		private final TemporalData.AvailabilityContext avaContext;
		Daily(String nameText, String unitsText, boolean isLayered, TemporalData.ValueContext valContext, TemporalData.AvailabilityContext avaContext) {
			this.nameText = nameText;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.valContext = valContext;
			this.avaContext = avaContext;
		}
		/**
		 * The key is the enum constant's name, e.g. "HUMUS". Every daily-value lookup in this
		 * class goes through this key text.
		 */
		public String getKeyText()      {return this.toString();}
		public String getNameText()		{return nameText;}
		public String getUnitsText()    {return unitsText;}
		public boolean isLayered()      {return isLayered;}
		public TemporalData.ValueContext getValueContext() {return valContext;}
		public TemporalData.AvailabilityContext getAvailabilityContext() {return avaContext;}
	}

	/**
	 * Carries an inflection value for denitrification calculations made outside this class. It is
	 * chosen from configuration text by setDenitrificationSoilCondition through valueOf.
	 */
	public enum DenitrificationSoilCondition {
		INTACT(0.0), REPACKED_COARSE(6.24), REPACKED_MEDIUM(7.5), REPACKED_FINE(8.5);
		private final double xInflection;
		private DenitrificationSoilCondition(double xInflection) {this.xInflection = xInflection;}
		public double getXinflection() {return xInflection;}
	}
	//</editor-fold>

	protected static int numberOfLayers = 4;

	/**
	 * The empty string set by the constructor marks the name as unset. validateForRun rejects a
	 * null or empty name.
	 */
	@Description({"Unique Name for this Soil Parameterization.",
		"WARNING: uniqueName's value must be unique among all soil parameterizations used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."})
	@Calibration
	private String uniqueName;
	/**
	 * The constructor sets -1, and validateForRun rejects any negative id. getStateAsCsvText also
	 * uses this id to look up cell counts.
	 */
	@Description({"Unique identification index number for this Soil Parameterization.",
		"WARNING: uniqueId's value must be unique among all soil parameterizations used in a given simulation's data.",
		"WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."})
	@Calibration
	private int uniqueId;

// <editor-fold defaultstate="collapsed" desc="Soil Layer Properties and BiophysicalModelParameters.properties Parameters">
	@Description({"The top-to-bottom depth (in mm) of an entire column (i.e. all layers)",
		"of soil for a cell of this Soil Parameteriztion.",
		"In conjuction with the setSoilLayerWeights parameter, this value determines",
		"the thickness of each layer",
		"Note:",
		"When the setSoilLayerThicknesses parameter is specified (i.e. not blank)",
		"soil layer thicknesses are set according to that parameter's value,",
		"and both the soilColumnDepth and setSoilLayerWeights parameter values are ignored."})
	@InitializationDefault("0.0")
	@Calibration
 	private float soilColumnDepth;

	/**
	 * Fraction of soilColumnDepth assigned to each layer. setSoilLayerWeights sets it, or
	 * initializeForRun recomputes it from configured thicknesses.
	 */
	private float[] soilLayerWeight;
	/**
	 * Layer thicknesses in millimetres, filled by initializeForRun from either the depth and
	 * weights or the configured thicknesses.
	 */
	private float[] layerThicknesses;
	/**
	 * Layer volumes in cubic millimetres: cell area in mm² times layer thickness, computed in
	 * initializeForRun.
	 */
	private float[] layerVolumes;

	/**
	 * Raw configured per-layer values. null means the parameter was blank, and it is that null
	 * which makes initializeForRun take the derived path instead.
	 */
	private float[] configLayerThicknesses;
	private double[] configKsLateralValues;
	private double[] configKsVerticalValues;

	/**
	 * Per-layer soil properties parsed by getLayerDataFromVariableElementsText. Each stays null
	 * when its text is blank, and validateForRun then fails on it.
	 */
	private float[] porosityFractions;
	private float[] fieldCapacities;
	private float[] wiltPoints;
	private float[] bulkDensities;

	@Description({"Soil Texture surface Ks, in mm per day.",
		"Used with the ksVerticalExponentialDecayFactor and ksLateralExponentialDecayFactor",
		"parameter values to compute the per-layer ks vertical and lateral values",
		"for cells of this soil parameterization.",
		"NOTE:",
		"When the setSoilLayerKsLateralValues are setSoilLayerKsVerticalValues parameters are specified,",
		"this parameter and both ksVerticalExponentialDecayFactor and ksLateralExponentialDecayFactor",
		"are ignored."})
	@Calibration
	private float surfaceKs;

	@Description({"Vertical Ks exponential decay factor.",
		"Used with the surfaceKs parameter's value to compute the per-layer ks vertical values",
		"for cells of this soil parmaeterization.",
		"NOTE:",
		"When the setSoilLayerKsLateralValues are setSoilLayerKsVerticalValues parameters are specified,",
		"this parameter and both ksVerticalExponentialDecayFactor and ksLateralExponentialDecayFactor",
		"are ignored."})
	@Calibration
	private float ksVerticalExponentialDecayFactor;

	@Description({"Lateral Ks exponential decay factor.",
		"Used with the surfaceKs parameter's value to compute the per-layer ks lateral values",
		"for cells of this soil parmaeterization.",
		"NOTE:",
		"When the setSoilLayerKsLateralValues are setSoilLayerKsVerticalValues parameters are specified,",
		"this parameter and both ksVerticalExponentialDecayFactor and ksLateralExponentialDecayFactor",
		"are ignored."})
	@Calibration
	private float ksLateralExponentialDecayFactor;
// </editor-fold>

	private float[] pHlayers;

// <editor-fold defaultstate="collapsed" desc="Soil Layer Specifications and BiophysicalModelParameters.properties Parameters">
	@Description({"A whitespace-separated sequence of numbers specifying fractions of the soilColumnDepth parameter.",
		"Specify one fractional value for each soil laye (four total).",
		"The sum of the values should equal 1.0",
		"NOTE:",
		"When the setSoilLayerThicknesses parameter is specified (i.e. not blank)",
		"soil layer thicknesses are set according to that parameter's value,",
		"and both the soilColumnDepth and setSoilLayerWeights parameter values are ignored."})
	@Calibration
	protected void setSoilLayerWeights(String layerWeightsText) {
		// Null or empty text gives every layer the same weight, 1/numberOfLayers, which is 0.25
		// with four layers.
		if (layerWeightsText == null || layerWeightsText.isEmpty()) {
			// Default to uniform weights
			float uniformFraction = 1.f/numberOfLayers;
			for(int iLayer = 0; iLayer < numberOfLayers; iLayer++) {soilLayerWeight[iLayer] = uniformFraction;}
		} else {
			// Splits on a comma followed by optional whitespace, so "0.1, 0.2,0.3, 0.4" gives four
			// tokens.
			String[] tokens = layerWeightsText.split(",\\s*");
			List<Float> weights = new ArrayList(tokens.length);
			for (String weightText : tokens) {
				// A token that does not parse comes back as NaN. Both NaN and negative weights are
				// stored as 0, which keeps the later tokens in their own layer positions.
				float weight = Utils.tryParse(weightText, Float.NaN, true);
				if(Float.isNaN(weight) || weight < 0.0f) {
					weights.add(0.f);
					String warnMsg = new StringBuilder("Unacceptable soil weight=\"").append(weightText).append("\" ignored.").toString();
					GlobalState.anonLogger.warning(warnMsg);
				} else weights.add(weight);
			}

			// Tokens beyond numberOfLayers are dropped and missing layers get 0. For example,
			// "0.5, 0.5" yields 0.5, 0.5, 0, 0.
			for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
				if(iLayer < weights.size()) {soilLayerWeight[iLayer] = weights.get(iLayer);}
				else {soilLayerWeight[iLayer] = 0.0f;}
			}
		}

		// The sum check only logs a warning; the weights are kept as they are. The comparison is
		// exact, so a list meant to total 1 may still trigger it through float rounding.
		float sum = 0.f;
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {sum += soilLayerWeight[iLayer];}
		if (sum != 1.f) {
			StringBuilder sb = new StringBuilder();
			sb.append("Soil column weights [").append(Utils.makeString(soilLayerWeight));
			sb.append(new StringBuilder("] sum=").append(sum).toString());
			sb.append(" but should sum to 1.0");
			sb.append(" -- either the initial values are incorrect or the floating-point arithmetic produced an inexact result.");
			GlobalState.anonLogger.warning(sb.toString());
		}
	}

	@Description({"A comma-separated list of values specifying the thickness of each soil layer in millimeters.",
		"For example: \"500, 750, 1000, 1500\" (without the quote-marks) specifies the soil's 4 layers",
		"as being 500 mm, 750 mm, 1000 mm and 1500 mm thick, from layer 1 to layer 4 respectively.",
		"NOTE:",
		"This list of values may be left unspecified.",
		"When setSoilLayerThickness is unspecified, the soil's layer thicknesses are set by the combination of the soilColumnDepth and setSoilLayerWeights parameters.",
		"When setSoilLayerThickness is specified, the soilColumnDepth and setSoilLayerWeights parameters are ignored."})
	@Calibration
	protected void setSoilLayerThicknesses(String layerThicknessText) {
		// Cleared first so that blank text on a later call returns to the depth-and-weights path.
		configLayerThicknesses = null;
		if(layerThicknessText == null || layerThicknessText.isEmpty()) return;
		
		// Allocated only when text is present; a non-null array is what switches initializeForRun
		// to configured thicknesses.
		configLayerThicknesses = new float[numberOfLayers];
		String[] tokens = layerThicknessText.split(",\\s*");
		List<Float> thicknesses = new ArrayList(tokens.length);
		for (String thicknessText : tokens) {
			// Unparseable tokens are kept as NaN rather than skipped, and layers without a token
			// also get NaN. With "500, 750", layers 2 and 3 are NaN, so the summed soilColumnDepth
			// becomes NaN and validateForRun fails.
			float thickness = Utils.tryParse(thicknessText, Float.NaN, true);
			thicknesses.add(thickness);
		}

		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
			if(iLayer < thicknesses.size()) {configLayerThicknesses[iLayer] = thicknesses.get(iLayer);}
			else {configLayerThicknesses[iLayer] = Float.NaN;}
		}
	}

	@Description({"The Ks values affecting cell-to-cell lateral flow in the layers of this Soil type.",
		"Specify either a single value that is assigned to all layers,",
		"or a comma-separated list of 4 values that are assigned to each successive layer (layers 1, 2, 3, 4).",
		"NOTE:",
		"This parameter may be left unspecified, as long as the setSoilLayerKsVerticalValues is also unspecified.",
		"When both are left unspecified, ks lateral values for the soil layers are computed",
		"from the values of the surfacKs and ksLateralExponentialDecayFactor parameters."})
	@Calibration
	protected void setSoilLayerKsLateralValues(String kslText) {
		// Reset to null first, so blank text means Ks lateral values are derived from surfaceKs
		// and the lateral decay factor.
		configKsLateralValues = null;
		if(Utils.isNullOrEmpty(kslText)) return;

		configKsLateralValues = new double[numberOfLayers];
		// Utils.tryParseSequence is given NaN as its fallback. Layers past the last listed value
		// are filled with NaN, so a single value sets only layer 0 here. validateForRun checks
		// every ksll entry for NaN.
		List<Double> layerKsl = Utils.tryParseSequence(kslText, Double.NaN);
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
			if(iLayer < layerKsl.size()) {configKsLateralValues[iLayer] = layerKsl.get(iLayer);}
			else {configKsLateralValues[iLayer] = Double.NaN;}
		}
	}

	@Description({"The Ks values affecting layer-to-layer vertical flow for cells of this soil parameterization.",
		"Specify either a single value that is assigned to all layers,",
		"or a comma-separated list of 4 values that are assigned to each successive layer (layers 1, 2, 3, 4).",
		"NOTE:",
		"This parameter may be left unspecified, as long as the setSoilLayerKsLateralValues is also unspecified.",
		"When both are left unspecified, ks vertical values for the soil layers are computed",
		"from the values of the surfacKs and ksVerticalExponentialDecayFactor parameters."})
	@Calibration
	protected void setSoilLayerKsVerticalValues(String ksvText) {
		// Same rules as the lateral values: null when blank, NaN for layers past the listed
		// values. initializeForRun treats the two arrays independently, so one can be configured
		// while the other is derived.
		configKsVerticalValues = null;
		if(Utils.isNullOrEmpty(ksvText)) return;

		configKsVerticalValues = new double[numberOfLayers];
		List<Double> layerKsv = Utils.tryParseSequence(ksvText, Double.NaN);
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
			if(iLayer < layerKsv.size()) {configKsVerticalValues[iLayer] = layerKsv.get(iLayer);}
			else {configKsVerticalValues[iLayer] = Double.NaN;}
		}
	}

	@Description({"Soil porosity fraction (in the range [0.0, 1.0]).  ",
		"I.e. the fraction of the soil that is fillable by water.",
		"Specify either a single value (e.g. 0.471) that is assigned to all layers,",
		"or a comma-separated list of values (e.g. 0.398, 0.430, 0.464, 0.475) that are assigned",
		"to each successive layer (layers 1, 2, 3, 4)."})
	@Calibration
	protected void  porosityFraction(String porosityLayerValuesText) {
		// Blank text leaves the array null. One value fills every layer; see
		// getLayerDataFromVariableElementsText.
		porosityFractions = getLayerDataFromVariableElementsText(porosityLayerValuesText);
	}

	@Description({"Soil field capacity.",
		"Specify either a single value (e.g. 0.366) that is assigned to all layers,",
		"or a comma-separated list of values (e.g. 0.255, 0.339, 0.318, 0.396) that are assigned",
		"to each successive layer (layers 1, 2, 3, 4)."})
	@Calibration
	protected void fieldCapacity(String fieldCapacityLayerValuesText) {
		// Parsed like porosity, and read by getGasDiffusivityRatio as field capacity in its
		// calculation.
		fieldCapacities = getLayerDataFromVariableElementsText(fieldCapacityLayerValuesText);
	}

	@Description({"Soil permanent wilting point.",
		"Specify either a single value (e.g. 0.208) that is assigned to all layers,",
		"or a comma-separated list of values (e.g. 0.148, 0.0.239, 0.197, 0.272) that are assigned",
		"to each successive layer (layers 1, 2, 3, 4)."})
	@Calibration
	protected void wiltPoint(String wiltPointLayerValuesText) {
		wiltPoints = getLayerDataFromVariableElementsText(wiltPointLayerValuesText);
	}

	@Description({"Bulk density value in units of grams per cubic centimeter (g/cm^3)",
		"Specify either a single value (e.g. 1.27) that is assigned to all layers,",
		"or a comma-separated list of values (e.g. 1.4, 1.32, 1.31, 1.21) that are assigned",
		"to each successive layer (layer 1, 2, 3, 4)."})
	@Calibration
	protected void bulkDensity(String bulkDensityLayerValuesText) {
		// Parsed like porosity. getGasDiffusivityRatio compares this against a particle density of
		// 2.65 g/cm³ to get total porosity.
		bulkDensities = getLayerDataFromVariableElementsText(bulkDensityLayerValuesText);
	}

	@Description({"This soil's pH value (or values -- pH may differ by layer).",
		"Specify either a single value (e.g. 3.8) that is assigned to all layers,",
		"or a comma-separated list of values (e.g. 3.8, 3.0, 2.7, 2.5) that are assigned",
		"to each successive layer (layers 1, 2, 3, 4) in the sequence specified."})
	@InitializationDefault("4.5")
	@Calibration
	protected void pH(String phLayerValuesText) {
		// Feeds getNitrificationPhEffect, which reads pHlayers for one layer at a time.
		pHlayers = getLayerDataFromVariableElementsText(phLayerValuesText);
	}

	@Description("Maximum fraction of NH4 nitrified per day in units of gN/m2/day, range in [0.0, 1.0].  [Parton et al. 2001]")
	@InitializationDefault("0.1")
	@Calibration
	private float nitrificationKmax = 0.1f;

	@Description("Fraction of net Nitrogen mineralized that is nitrified per day, range in [0.0, 1.0].  [Parton et al. 2001]")
	@InitializationDefault("0.2")
	@Calibration
	private float nitrificationK1 = 0.2f;

	@Description("N2O flux associated with nitrification, in units of gN/m2/day")
	@InitializationDefault("0.02")
	@Calibration
	private float nitrificationToN2o = 0.02f;

	/**
	 * Coefficients 0 to 3 shape getNitrificationWfpsEffect: the effect reaches 1 at wfps equal to
	 * coeff0 and falls to 0 at coeff1 and at coeff2, with coeff3 setting the steepness.
	 */
	@Description("Soil-specific coefficient for Water Filled Pore Space (WFPS) effect on nitrification equation.")
	@InitializationDefault("0.5")
	@Calibration
	private float nitrificationWfpsCoeff0 = 0.5f;

	@Description("Soil-specific coefficient for Water Filled Pore Space (WFPS) effect on nitrification equation.")
	@InitializationDefault("0.0")
	@Calibration
	private float nitrificationWfpsCoeff1 = 0.0f;

	@Description("Soil-specific coefficient for Water Filled Pore Space (WFPS) effect on nitrification equation.")
	@InitializationDefault("1.5")
	@Calibration
	private float nitrificationWfpsCoeff2 = 1.5f;

	@Description("Soil-specific coefficient for Water Filled Pore Space (WFPS) effect on nitrification equation.")
	@InitializationDefault("4.5")
	@Calibration
	private float nitrificationWfpsCoeff3 = 4.5f;

	@Description({"This soil's condition with respect to denitrification calculations.",
		"Value must be one of the following:",
		"\"INTACT\" (the default value) or \"REPACKED_COARSE\" or \"REPACKED_MEDIUM\" or \"REPACKED_FINE\"",
		"The value is case-sensitive, and must appear exactly as given here (but with the surrounding double-quotes)."
	})
	@InitializationDefault("INTACT")
	@Calibration
	protected void setDenitrificationSoilCondition(String soilConditionText) {
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for any other text
		// and NullPointerException for null. initialize catches that and returns false.
		denitrificationSoilCondition = DenitrificationSoilCondition.valueOf(soilConditionText);
	}
	/**
	 * INTACT is in place before any configuration is applied, and its inflection value is 0.0.
	 */
	protected DenitrificationSoilCondition denitrificationSoilCondition = DenitrificationSoilCondition.INTACT;

	@Description("NH4 loss due to horizontal and vertical water flow, range [0.0, 1.0].")
	@Calibration
	protected double nh4LossFraction = 0.1;

	@Description("NO3 loss due to horizontal and vertical water flow, range [0.0, 1.0].")
	@Calibration
	protected double no3LossFraction = 0.05;

	@Description("DON loss due to horizontal and vertical water flow, range [0.0, 1.0].")
	@Calibration
	protected double donLossFraction = 0.03;

	@Description("DOC loss due to horizontal and vertical water flow, range [0.0, 1.0].")
	@Calibration
	protected double docLossFraction = 0.05;

	@Description("Below-ground (humus) Carbon-to-Nitrogen ratio.")
	@Calibration
	protected float humusCtoN;

	@Description("Quantity of humus in a cell of this Soil type at simulation start, in gC/m^2.")
	@Calibration(sequence = 5)
	protected float initialHumusCarbon;

	/**
	 * For example, 10000 gC/m² with a C:N of 20 gives 500 gN/m². A ratio of 0 produces Infinity
	 * under float division rather than an exception.
	 */
	public float getInitialHumusN() {return initialHumusCarbon/humusCtoN;}

	/**
	 * The inverse of getInitialHumusN: 500 gN with a C:N of 20 gives 10000 gC. The double overload
	 * keeps full precision for double callers.
	 */
	public float getCarbonHumus(float bgNitrogen) {return humusCtoN * bgNitrogen;}
	public double getCarbonHumus(double bgNitrogen) {return humusCtoN * bgNitrogen;}

	@Description({"The fraction (range [0.0, 1.0]) of a cell's total humus pool amount",
		"that can possibly decay during a simulation time step."})
	@InitializationDefault("0")
	@Calibration
	float humusNmaxDecay;

	@Description({"When left blank, soil layer flow coefficient values of Infinity or NaN trigger a failed initialization.",
		"When set to a layer index in the range [1, 4], the Infinity or NaN exclusion is relaxed for the",
		"specified layer AND all layers below it.",
		"Leave this parameter blank unless reproducing legacy simulation behavior."})
	@InitializationDefault("")
	@Calibration
	void setAllowExtremaAtLayer(String propertyText) {
		// Text that does not parse gives -1, meaning disabled. A 1-based layer number is shifted
		// to 0-based, so "3" stores 2 and validateForRun stops checking the b coefficients from
		// the third layer down. "0" also ends up as -1.
		allowExtremaStartingAtLayer = Utils.tryParse(propertyText, -1);
		if(allowExtremaStartingAtLayer != -1) allowExtremaStartingAtLayer -= 1;
	};
	/**
	 * A value of -1 means every layer's b coefficients are checked.
	 */
	protected int allowExtremaStartingAtLayer = -1;

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Soil Hydrology Parameters Calculated from those Specified by VELMA Simulator User">
    private double[] fv;
    /**
     * fl holds the lateral decay factor copied into every layer; fv does the same for the vertical
     * factor.
     */
    private double[] fl;
    /**
     * Per-layer Ks values, either configured or derived from surfaceKs at each layer's mid-depth.
     */
    private double[] ksvl;
    private double[] ksll;
    /**
     * The bl pair is derived from lateral Ks (ksll) and the bv pair from vertical Ks (ksvl), using
     * the same two formulas.
     */
    private double[] bl1;
    private double[] bl2;
    private double[] bv1;
    private double[] bv2;
// </editor-fold>

	private TemporalDataManager dailyDataManager;

//<editor-fold defaultstate="collapsed" desc="Constructor & Initialization">
	public SoilParameters() {
		// Sentinel values that validateForRun rejects unless configuration replaces them.
		uniqueName = "";
		uniqueId = -1;
		dailyDataManager = new TemporalDataManager();

		// Only the arrays sized here exist right after construction. The property arrays
		// (porosity, field capacity, wilt point, bulk density, pH) stay null until their setters
		// receive non-blank text.
		this.soilLayerWeight = new float[numberOfLayers];
		this.layerThicknesses = new float[numberOfLayers];
		this.layerVolumes = new float[numberOfLayers];

		this.fv = new double[numberOfLayers];
		this.fl = new double[numberOfLayers];
		this.ksvl = new double[numberOfLayers];
		this.ksll = new double[numberOfLayers];
		this.bl1 = new double[numberOfLayers];
		this.bl2 = new double[numberOfLayers];
		this.bv1 = new double[numberOfLayers];
		this.bv2 = new double[numberOfLayers];
	}

	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
        // Builds the property key from the SOIL_PARAMETERS group and the given sub key, so
        // subKeyText must match the sub key used when the soil's properties were added.
        String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText(), subKeyText);
		Properties soilProps = simConfig.getProperties(propsKeyText);
		return initialize(soilProps);
	}

	/**
	 * Returns false instead of throwing, so callers must check the result before calling
	 * initializeForRun.
	 */
	public boolean initialize(Properties soilProps) {
		boolean okInit = true;
		try {
			// Hands this object, the two annotation classes and the properties to
			// Utils.initializeObjectProperties. Any exception it raises, including those from the
			// setters here, is logged and turned into false.
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, soilProps);
		} catch(Exception e) {
			okInit = false;
			GlobalState.anonLogger.severe("SoilParameters Initialization FAILED");
			GlobalState.anonLogger.severe("Please check the status of file.");
			GlobalState.anonLogger.severe(new StringBuilder("Exception was: ").append(e.toString()).toString());
		}
		return okInit;
	}

	public void initializeForRun(GlobalState gS) {
		// When thicknesses are configured, any configured column depth is discarded and the depth
		// is rebuilt as their sum in the loop below.
		if(configLayerThicknesses != null) {
			soilColumnDepth = 0.f;
		}

		// Cell area in square millimeters
		final float mmCellArea = gS.getCellSize() * 1000.f * (gS.getCellSize() * 1000.f);

		// fl and fv hold the same scalar decay factor for every layer.
		for(int iLayer = 0; iLayer < numberOfLayers; iLayer ++) {
            this.fl[iLayer] = this.ksLateralExponentialDecayFactor;
            this.fv[iLayer] = this.ksVerticalExponentialDecayFactor;

			// Derived path: a 1500 mm column with uniform weights gives 375 mm per layer.
			if(configLayerThicknesses == null) layerThicknesses[iLayer] = this.soilColumnDepth * this.soilLayerWeight[iLayer];
			else {
				// Configured path: thicknesses 500, 750, 1000 and 1500 add up to a soilColumnDepth
				// of 3750.
				layerThicknesses[iLayer] = configLayerThicknesses[iLayer];
				soilColumnDepth += layerThicknesses[iLayer];
			}
			// With a cell size of 30 the side is 30000 mm, the area 9.0e8 mm², and a 375 mm layer
			// has a volume of 3.375e11 mm³.
			this.layerVolumes[iLayer] = mmCellArea * layerThicknesses[iLayer];
		}

		// This must follow the loop, which finishes the depth total. Thicknesses 500/750/1000/1500
		// over 3750 give weights of about 0.133, 0.2, 0.267 and 0.4.
		if(configLayerThicknesses != null) {
			for(int iLayer = 0; iLayer < numberOfLayers; iLayer ++) {
				this.soilLayerWeight[iLayer] = layerThicknesses[iLayer]/soilColumnDepth;
			}
		}

		// Depths of the layer boundaries, from the surface down
		double[] zz = new double[5];
		// zz holds numberOfLayers + 1 boundaries, with zz[i] the top and zz[i+1] the bottom of
		// layer i. Its fixed length of 5 matches four layers.
		zz[0] = 0.f;

		for(int iLayer = 0; iLayer < numberOfLayers; iLayer ++) {
			zz[iLayer+1] = zz[iLayer] + layerThicknesses[iLayer];
			// Derived Ks decays exponentially with the depth of the layer's midpoint. With
			// surfaceKs 316.8, a decay factor of 0.001 and a first layer of 500 mm, the midpoint
			// is 250 and Ks is 316.8·e^-0.25 ≈ 246.7.
			ksll[iLayer] = configKsLateralValues == null
				? this.surfaceKs * Math.exp(-fl[iLayer] * (zz[iLayer] + zz[iLayer+1]) * 0.5)
				: configKsLateralValues[iLayer];

			// The vertical value follows the same midpoint rule with fv, independently of whether
			// lateral values were configured.
			ksvl[iLayer] = configKsVerticalValues == null
				? this.surfaceKs * Math.exp(-fv[iLayer] * (zz[iLayer] + zz[iLayer+1]) * 0.5)
				: configKsVerticalValues[iLayer];

			// For Ks = 100: 100^-0.574 ≈ 0.0711, so bl1 = e^(6 + 19.24) ≈ 9e10, and bl2 = 6 +
			// 144.749·0.129 ≈ 24.7. Small Ks overflows: Ks = 0.01 puts about 3800 in the exponent
			// and bl1 becomes Infinity, and Ks = 0 makes pow return Infinity.
			bl1[iLayer] = Math.exp(6.0 + 270.562 * Math.pow(ksll[iLayer], -0.574));
			bl2[iLayer] = 6.0 + 144.749 * Math.pow(ksll[iLayer], -0.444);
			bv1[iLayer] = Math.exp(6.0 + 270.562 * Math.pow(ksvl[iLayer], -0.574));
			bv2[iLayer] = 6.0 + 144.749 * Math.pow(ksvl[iLayer], -0.444);
		}

		// Validation runs last because it checks the derived arrays filled above. A failure throws
		// a RuntimeException instead of returning false.
		initializeDailyData(gS);
		if(!validateForRun(gS)) throw new RuntimeException("FAIL: A SoilParameters Object Failed Validation.");
	}

	private void initializeDailyData(GlobalState gS) {
		Logger logger = GlobalState.anonLogger;

		int poolNumberOfLayers;
		for(Daily dailyVal : Daily.values()) {
			// Layered pools get one slot per layer; the others get a single slot.
			poolNumberOfLayers = dailyVal.isLayered() ? numberOfLayers : 1;
			// CORE items are always created; other items only when the run collects calibration
			// data.
			if(((dailyVal.getAvailabilityContext() == TemporalData.AvailabilityContext.CORE) || gS.collectCalibrationData())) {
				TemporalData dataItem = new TemporalData(poolNumberOfLayers, dailyVal.getKeyText(), dailyVal.getNameText(), dailyVal.getUnitsText(), dailyVal.getValueContext(), dailyVal.getAvailabilityContext(), logger);
				dailyDataManager.put(dataItem.getKeyText(), dataItem);
			}
		}

		String msg;
		msg = new StringBuilder(String.valueOf(this.getUniqueName()))
			.append(": Calibration data ")
			.append(gS.collectCalibrationData() ? "included." : "EXCLUDED.")
			.toString();
		logger.config(msg);
		// The count logged here is the number of items created just above.
		msg = new StringBuilder(String.valueOf(this.getUniqueName())).append(": Number of TemporalData Objects = ").append(dailyDataManager.get().size()).toString();
		logger.config(msg);
	}
//</editor-fold>

// <editor-fold defaultstate="collapsed" desc="Getters (and lack of Setters)">
	public String getUniqueName()				{return uniqueName;}
	public int getUniqueId()					{return uniqueId;}
	public float getSoilColumnDepth()			{return soilColumnDepth;}
	/**
	 * In millimetres; all values are zero until initializeForRun has run.
	 */
	public float getLayerThickness(int iLayer)   {return layerThicknesses[iLayer];}
	public float getLayerVolume(int iLayer)		{return layerVolumes[iLayer];}
	/**
	 * Throws NullPointerException if porosity text was blank, because the array is then null.
	 */
	public float getPorosityFraction(int iLayer) {return porosityFractions[iLayer];}
	/**
	 * Millimetres of water at saturation: porosity 0.471 in a 375 mm layer gives about 176.6 mm.
	 */
	public float getSaturationMoisture(int iLayer) {return getPorosityFraction(iLayer) * getLayerThickness(iLayer);}
	public float getFieldCapacity(int iLayer)	{return fieldCapacities[iLayer];}
	public float getWiltPoint(int iLayer)		{return wiltPoints[iLayer];}
	public float getBulkDensity(int iLayer)		{return bulkDensities[iLayer];}

	/**
	 * These arrays are allocated with zeros in the constructor, so before initializeForRun they
	 * return 0.
	 */
	public double getKsll(int iLayer) {return ksll[iLayer];}
	public double getKsvl(int iLayer) {return ksvl[iLayer];}
	public double getBl1(int iLayer) {return bl1[iLayer];}
	public double getBl2(int iLayer) {return bl2[iLayer];}
	public double getBv1(int iLayer) {return bv1[iLayer];}
	public double getBv2(int iLayer) {return bv2[iLayer];}

	public float getpH(int iLayer)					{return pHlayers[iLayer];}

	public float getNitrificationKmax()			{return nitrificationKmax;}
	public float getNitrificationK1()			{return nitrificationK1;}
	public float getNitrificationToN2o()		{return nitrificationToN2o;}

	public double getNitrificationPhEffect(int iLayer, GlobalState gS) {
		// Calculate Nitrification pH effect
		double phEffect;
		// Reads the layer's pH directly, so pH must have been configured; otherwise pHlayers is
		// null.
		float phSoil = this.pHlayers[iLayer];
		// An arctangent curve centred on pH 5. pH 5 gives 0.56. pH 4.5 gives 0.56 + atan(-0.707)/π
		// ≈ 0.56 - 0.196 ≈ 0.364. The curve ranges from about 0.06 at very low pH to 1.06 at very
		// high pH.
		phEffect = 0.56f + 1.0/Math.PI*Math.atan( Math.PI*0.45f*(phSoil-5.0f) );
		// Caps the upper tail at 1, so high pH yields exactly 1.0 instead of up to 1.06.
		phEffect = Math.min(1.,phEffect);
		return phEffect;
	}

	public float nitrificationWfpsCoeff0()		{return nitrificationWfpsCoeff0;}
	public float nitrificationWfpsCoeff1()		{return nitrificationWfpsCoeff1;}
	public float nitrificationWfpsCoeff2()		{return nitrificationWfpsCoeff2;}
	public float nitrificationWfpsCoeff3()		{return nitrificationWfpsCoeff3;}

	public double getNitrificationWfpsEffect(double wfps) {
		// With the default coefficients 0.5, 0, 1.5 and 4.5: baseA = wfps/0.5, exponentA =
		// 4.5·(-0.5)/(-1) = 2.25, and baseB = 1.5 - wfps with an exponent of 4.5.
		double baseA = ( wfps - nitrificationWfpsCoeff1)/(nitrificationWfpsCoeff0 - nitrificationWfpsCoeff1);
		double exponentA = nitrificationWfpsCoeff3 * ( nitrificationWfpsCoeff1 - nitrificationWfpsCoeff0)/(nitrificationWfpsCoeff0 - nitrificationWfpsCoeff2);
		double baseB = ( wfps - nitrificationWfpsCoeff2)/(nitrificationWfpsCoeff0 - nitrificationWfpsCoeff2);
		double exponentB = nitrificationWfpsCoeff3;
		// With the defaults, wfps 0.5 makes both bases 1, so the effect is 1, and wfps 0 gives 0.
		// Above coeff2 baseB turns negative, and Math.pow with a fractional exponent then returns
		// NaN.
		double effect = Math.pow(baseA, exponentA) * Math.pow(baseB, exponentB);
		return effect;
	}

	public DenitrificationSoilCondition getDenitrificationSoilCondition() {return denitrificationSoilCondition;}

	/**
	 * wfpsPercent is water-filled pore space in percent (0 to 100), not a fraction. The layer's
	 * bulk density and field capacity must both be configured.
	 */
	public double getGasDiffusivityRatio(int iLayer, double wfpsPercent) {
		double bulkDensityLayer = getBulkDensity(iLayer);
		double fieldCapacityLayer = getFieldCapacity(iLayer);
		final double ro = bulkDensityLayer;
		final double ropart = 2.65; // particle density
		final double r8 = fieldCapacityLayer;

		// Total porosity from bulk density and a particle density of 2.65: a bulk density of 1.27
		// gives 1 - 0.479 ≈ 0.521.
		double potterP = 1.f - ro/ropart;
		// Converts WFPS to percent of field capacity. With porosity 0.521 and field capacity
		// 0.366, 50% WFPS becomes about 71%.
		double potterFieldCap = wfpsPercent/(r8/potterP);
		// Only when water is at or above field capacity is the fraction of the remaining pore
		// space above it computed; otherwise the value is 0.
		double potterVrac = potterFieldCap >= 100? (wfpsPercent * potterP/100. - r8)/(potterP - r8): 0.d;
		// Volumetric water content: below field capacity it scales field capacity, and above it
		// adds a share of the pore space beyond field capacity, capped at full.
		double potterThetaV = potterFieldCap < 100?  potterFieldCap/100 * r8: r8 + (potterP - r8) * Math.min(potterVrac, 1.);
		double potterSwa = Math.min(1., potterThetaV/r8);
		// Water held above field capacity, which is zero whenever thetaV is below field capacity.
		double potterThetaP = potterThetaV < r8? 0: potterThetaV - r8;
		double potterSwp = Math.min(1., potterThetaP/(potterP - r8));
		// Water counted up to field capacity; it never exceeds field capacity.
		double potterThetaA = potterThetaV > r8? r8: potterThetaV;
		double potterTp1 = (1. - potterSwa) * (1. - potterSwa);
		double potterTp2 = (r8 - potterThetaA)/(r8 + (1. - potterP));
		double potterTp3 = Math.pow(potterTp2, 1.16 + 0.5 * potterTp2);
		double potterTp4 = 1. - Math.pow(potterP - r8, 1.16 + 0.5 * (potterP - r8));
		double potterTp5 = potterP - r8 - potterThetaP;
		double potterTp6 = potterTp5 > 0.?  Math.pow(potterTp5, 1.16 + 0.5 * potterTp5): 0.;
		double potterTp7 = (1. - potterSwp) * (1. - potterSwp);
		// The 0.000001 keeps the denominator nonzero when both of its terms are zero. With the
		// example above (porosity 0.521, field capacity 0.366, 50% WFPS), this term is about
		// 0.005.
		double potterTp8 = Math.max(0., potterTp1 * potterTp3 * potterTp4 * (potterTp5 - potterTp6)/(0.000001 + potterTp1 * potterTp3 * potterTp4 + potterTp5 - potterTp6) * 1.e7);

		// Negative results clamp to 0. In the same example the second term is about 0.099, so the
		// ratio comes to roughly 0.10.
		return Math.max(0, potterTp8/1.e7 + potterTp7 * potterTp6);
	}

	public double getNh4LossFraction()			{return nh4LossFraction;}
	public double getNo3LossFraction()			{return no3LossFraction;}
	public double getDonLossFraction()			{return donLossFraction;}
	public double getDocLossFraction()			{return docLossFraction;}

	public TemporalData getDailyData(String keyText) {return dailyDataManager.getTemporalData(keyText);}
	public List<TemporalData> getDailyData(TemporalData.AvailabilityContext avaContext) {return dailyDataManager.get(avaContext);}
	public List<TemporalData> getDailyData() {return dailyDataManager.get();}

	/**
	 * Returns -1 when the pool has no data item, for instance one that is not created because
	 * calibration data is off.
	 */
	public float getDailyValueColumnSum(Daily dataType, int dayIndex) {
		float value = -1.f;
		if(dailyDataManager.hasData(dataType.getKeyText())) value = dailyDataManager.getTemporalData(dataType.getKeyText()).getLayeredSumFlt(dayIndex);
		return value;
	}

	/**
	 * Also returns -1 when the day or layer is out of the item's range, as reported by hasElement.
	 */
	public float getDailyValue(Daily dataType, int dayIndex, int iLayer) {
		float value = -1.f;
		if(dailyDataManager.hasElement(dataType.getKeyText(), dayIndex, iLayer)) value = dailyDataManager.getTemporalData(dataType.getKeyText()).getValueFlt(dayIndex, iLayer);
		return value;
	}

	public void setDailyValue(Daily dataType, int dayIndex, int iLayer, float newValue) {
		// Passes the value straight to the manager without the hasData check that the add and
		// divide methods make.
		dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, newValue);
	}

	/**
	 * The double value is cast to float before storing, so extra precision is lost.
	 */
	public void setDailyValue(Daily dataType, int dayIndex, int iLayer, double newValue) {
		dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, (float) newValue);
	}

	/**
	 * Silently does nothing when the pool was not created, so callers can update non-CORE pools
	 * without checking collection settings.
	 */
	public void addToDailyValue(Daily dataType, int dayIndex, int iLayer, double addend) {
		if(dailyDataManager.hasData(dataType.getKeyText())) dailyDataManager.getTemporalData(dataType.getKeyText()).addToValue(dayIndex, iLayer, addend);
	}
	public void addToDailyValue(Daily dataType, int dayIndex, int iLayer, float addend) {
		if(dailyDataManager.hasData(dataType.getKeyText())) dailyDataManager.getTemporalData(dataType.getKeyText()).addToValue(dayIndex, iLayer, addend);
	}
	/**
	 * Skipped like addToDailyValue when the pool is absent.
	 */
	public void forceNegativeToZero(Daily dataType, int dayIndex, int iLayer) {
		if(dailyDataManager.hasData(dataType.getKeyText())) dailyDataManager.getTemporalData(dataType.getKeyText()).forceNegativeToZero(dayIndex, iLayer);
	}
	public void divideDailyValueBy(Daily dataType, int dayIndex, int iLayer, float divisor) {
		// Reads the current value, divides, and writes it back through the manager. A divisor of 0
		// yields Infinity, or NaN for a value of 0, by float rules.
		if(dailyDataManager.hasData(dataType.getKeyText())) dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, dailyDataManager.getTemporalData(dataType.getKeyText()).getValueFlt(dayIndex, iLayer) / divisor);
	}
	/**
	 * Uses the clock's zero-based day of year, so day 1 maps to index 0, and passes it with 0.0 to
	 * the manager's per-day setter.
	 */
	public void clearTodayCounters(ISimulatorClock clock) {
		int iDay = clock.getZeroBasedDayOfYear();
		dailyDataManager.setElementValue(iDay, 0.0);
	}
//</editor-fold>


// <editor-fold defaultstate="collapsed" desc="Utility Methods">
	@Override
	public String toString() {
		// Gives only the id and name, e.g. SoilParameters uniqueId=5 uniqueName="silt loam".
		StringBuilder sb = new StringBuilder("SoilParameters");
		sb.append(" uniqueId=").append(uniqueId);
		sb.append(" uniqueName=\"").append(uniqueName).append("\"");
		return sb.toString();
	}

	public static String getUniqueIdCsvTextHeader() {
		return "uniqueId";
	}

	public static String getCellCountTextHeader() {
		return "Cell_Count";
	}

	public static String getTotalContributorCellCountTextHeader() {
		return "Total_Contributors_Cell_Count";
	}

	/**
	 * The column order here must match the value order in getStateAsCsvText exactly; adding a
	 * field means changing both.
	 */
	public static String getStateCsvTextHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append(getUniqueIdCsvTextHeader());
		sb.append(",uniqueName");
		sb.append(new StringBuilder(",").append(getCellCountTextHeader()).toString());
		sb.append(",Column_Depth(mm)");
		sb.append(",Number_of_Layers");
		// Each layered header expands to numberOfLayers columns, e.g. four columns for
		// Soil_Weight_Fraction.
		sb.append(getLayerHeaderAsCsvText("Soil_Weight_Fraction"));
		sb.append(getLayerHeaderAsCsvText("Soil_Depth(mm)"));
		sb.append(getLayerHeaderAsCsvText("porosityFraction"));
		sb.append(getLayerHeaderAsCsvText("fieldCapacity"));
		sb.append(getLayerHeaderAsCsvText("wiltPoint"));
		sb.append(getLayerHeaderAsCsvText("bulkDensity"));
		sb.append(",surfaceKs");
		sb.append(",ksVerticalExponentialDecayFactor");
		sb.append(",ksLateralExponentialDecayFactor");
		sb.append(getLayerHeaderAsCsvText("fv"));
		sb.append(getLayerHeaderAsCsvText("fl"));
		sb.append(getLayerHeaderAsCsvText("ksvl"));
		sb.append(getLayerHeaderAsCsvText("ksll"));
		sb.append(getLayerHeaderAsCsvText("bl1"));
		sb.append(getLayerHeaderAsCsvText("bl2"));
		sb.append(getLayerHeaderAsCsvText("bv1"));
		sb.append(getLayerHeaderAsCsvText("bv2"));
		sb.append(",NH4_Loss_Fraction");
		sb.append(",NO3_Loss_Fraction");
		sb.append(",DON_Loss_Fraction");
		sb.append(",DOC_Loss_Fraction");
		sb.append(",Humus_CtoN");
		sb.append(",Humus_N_maxDecay");

		// The last column pairs with the contributor sum computed at the end of getStateAsCsvText.
		sb.append(new StringBuilder(",").append(getTotalContributorCellCountTextHeader()).toString());

		return sb.toString();
	}

	public String getStateAsCsvText(GlobalState gS) {
		StringBuilder sb = new StringBuilder();
		sb.append(uniqueId);
		sb.append(new StringBuilder(",").append(uniqueName).toString());
		// With no GlobalState the cell count is written as 0, so the header's column count still
		// holds.
		int cellCount = (gS != null)? gS.getSoilCellCount(uniqueId): 0;
		sb.append(new StringBuilder(",").append(cellCount).toString());
		sb.append(new StringBuilder(",").append(this.soilColumnDepth).toString());
		sb.append(new StringBuilder(",").append(numberOfLayers).toString());
		// Each layered array writes one value per element, so the property arrays must be non-null
		// here; blank properties leave them null and the loop would throw.
		sb.append(getLayerValuesAsCsvText(this.soilLayerWeight));
		sb.append(getLayerValuesAsCsvText(this.layerThicknesses));
		sb.append(getLayerValuesAsCsvText(this.porosityFractions));
		sb.append(getLayerValuesAsCsvText(this.fieldCapacities));
		sb.append(getLayerValuesAsCsvText(this.wiltPoints));
		sb.append(getLayerValuesAsCsvText(this.bulkDensities));

		sb.append(new StringBuilder(",").append(this.surfaceKs).toString());
		sb.append(new StringBuilder(",").append(this.ksVerticalExponentialDecayFactor).toString());
		sb.append(new StringBuilder(",").append(this.ksLateralExponentialDecayFactor).toString());
		sb.append(getLayerValuesAsCsvText(this.fv));
		sb.append(getLayerValuesAsCsvText(this.fl));
		sb.append(getLayerValuesAsCsvText(this.ksvl));
		sb.append(getLayerValuesAsCsvText(this.ksll));
		sb.append(getLayerValuesAsCsvText(this.bl1));
		sb.append(getLayerValuesAsCsvText(this.bl2));
		sb.append(getLayerValuesAsCsvText(this.bv1));
		sb.append(getLayerValuesAsCsvText(this.bv2));

		sb.append(new StringBuilder(",").append(this.getNh4LossFraction()).toString());
		sb.append(new StringBuilder(",").append(this.getNo3LossFraction()).toString());
		sb.append(new StringBuilder(",").append(this.getDonLossFraction()).toString());
		sb.append(new StringBuilder(",").append(this.getDocLossFraction()).toString());
		sb.append(new StringBuilder(",").append(this.humusCtoN).toString());
		sb.append(new StringBuilder(",").append(this.humusNmaxDecay).toString());

		// Sums two counts for this soil id over every dependent outlet. It stays 0 without
		// GlobalState or dependency data.
		int totalContributorsCellCount = 0;
        if(gS != null && gS.dependencyData != null) { // Just to avoid null pointer exceptions.
            for(int iContributor : gS.dependencyData.GetDependentOutlets()) {
                totalContributorsCellCount += gS.dependencyData.GetSoilSidCount(iContributor, this.uniqueId);
                totalContributorsCellCount += gS.dependencyData.GetTotalSoilContributorSidCount(iContributor, this.uniqueId);
            }
        }
		sb.append(new StringBuilder(",").append(totalContributorsCellCount).toString());

		return sb.toString();
	}

	private static String getLayerHeaderAsCsvText(String columnText) {
		StringBuilder sb = new StringBuilder();
		// Layer suffixes are zero-based: fv_Layer0 through fv_Layer3 for four layers.
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
			sb.append(",").append(columnText).append("_Layer").append(iLayer);
		}
		return sb.toString();
	}

	private String getLayerValuesAsCsvText(float[] layerValues) {
		StringBuilder sb = new StringBuilder();
		// Each value gets a leading comma, matching the leading commas in getLayerHeaderAsCsvText.
		for (float fVal : layerValues) {sb.append(new StringBuilder(",").append(fVal).toString());}
		return sb.toString();
	}

	private String getLayerValuesAsCsvText(double[] layerValues) {
		StringBuilder sb = new StringBuilder();
		// Double overload for the derived Ks and coefficient arrays; same leading-comma format.
		for (double dVal : layerValues) {sb.append(new StringBuilder(",").append(dVal).toString());}
		return sb.toString();
	}

	public boolean validateForRun(GlobalState gS) {
		boolean isValid = true;
		// With the option disabled the limit is numberOfLayers + 1, so every layer passes the
		// iLayer < lowestSkipLayer test below.
		int lowestSkipLayer = this.allowExtremaStartingAtLayer >= 0? this.allowExtremaStartingAtLayer: numberOfLayers + 1;
		StringBuilder sbPrefix = new StringBuilder("Soil");
		try {
			// Identity is checked before the prefix gets the name and id, so failures here are
			// logged with just "Soil".
			if(Utils.isNullOrEmpty(this.uniqueName)) throw new RuntimeException(" uniqueName is undefined.");
			if(this.uniqueId < 0) throw new RuntimeException(" uniqueId is invalid.");
			sbPrefix.append(String.format(" uniqueName=%1$s uniqueId=%2$s", this.uniqueName, this.uniqueId));

			// Every check throws on the first NaN or Infinity it finds, so only the first bad
			// field is reported.
			Utils.throwOnNanOrInfinity(this.soilColumnDepth, "soilColumnDepth");
			Utils.throwOnNanOrInfinity(this.surfaceKs,
									   "surfaceKs");
			Utils.throwOnNanOrInfinity(this.ksVerticalExponentialDecayFactor, "ksVerticalExponentialDecayFactor");
			Utils.throwOnNanOrInfinity(this.ksLateralExponentialDecayFactor, "ksLateralExponentialDecayFactor");

			// A null property array throws NullPointerException inside this try, which is caught
			// like any other failure and makes the result false.
			for(int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
				Utils.throwOnNanOrInfinity(this.soilLayerWeight[iLayer], "soilLayerWeight[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.layerThicknesses[iLayer], "layerThicknesses[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.porosityFractions[iLayer], "porosityFractions[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.fieldCapacities[iLayer], "fieldCapacities[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.wiltPoints[iLayer], "wiltPoints[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.bulkDensities[iLayer], "bulkDensities[%1$s]", iLayer);

				Utils.throwOnNanOrInfinity(this.fv[iLayer], "fv[%1$s]", iLayer);
				Utils.throwOnNanOrInfinity(this.fl[iLayer], "fl[%1$s]", iLayer);

				Utils.throwOnNanOrInfinity(this.ksvl[iLayer], "ksvl[%1$s]", iLayer);
				// Ks values are always checked, even in layers where the b coefficients may be
				// extreme.
				Utils.throwOnNanOrInfinity(this.ksll[iLayer], "ksll[%1$s]", iLayer);

				// From the allowed layer down, infinite or NaN b coefficients are accepted.
				if(iLayer < lowestSkipLayer) {
					Utils.throwOnNanOrInfinity(this.bl1[iLayer], "bl1[%1$s]", iLayer);
					Utils.throwOnNanOrInfinity(this.bl2[iLayer], "bl2[%1$s]", iLayer);

					Utils.throwOnNanOrInfinity(this.bv1[iLayer], "bv1[%1$s]", iLayer);
					Utils.throwOnNanOrInfinity(this.bv2[iLayer], "bv2[%1$s]", iLayer);

					// The product is checked too, because two finite values can overflow: bl1 near
					// 1e308 times bl2 around 25 gives Infinity.
					Utils.throwOnNanOrInfinity(this.bl1[iLayer] * this.bl2[iLayer], "bl1[%1$s] * bl2[%1$s]", iLayer);
				}
			}

			Utils.throwOnNanOrInfinity(this.nh4LossFraction, "nh4LossFraction");
			Utils.throwOnNanOrInfinity(this.no3LossFraction, "no3LossFraction");
			Utils.throwOnNanOrInfinity(this.donLossFraction, "donLossFraction");
			Utils.throwOnNanOrInfinity(this.docLossFraction, "docLossFraction");

			Utils.throwOnNanOrInfinity(this.humusCtoN, "humusCtoN");
			Utils.throwOnNanOrInfinity(this.humusNmaxDecay, "humusNmaxDecay");

		} catch (Exception ex) {
			// The exception text is appended to the prefix so the log names the soil and the
			// failing field.
			sbPrefix.append(new StringBuilder(" invalid field.  Exception is: ").append(ex.toString()).toString());
			GlobalState.anonLogger.severe(sbPrefix.toString());
			isValid = false;
		}
		return isValid;
	}

	protected static float[] getLayerDataFromVariableElementsText(String csvParameterText) {
		float[] data = null;
		// Null or whitespace-only text returns null rather than an array.
		if(csvParameterText == null || csvParameterText.trim().isEmpty()) return data;

		data = new float[numberOfLayers];
		// Unparseable tokens come back as NaN, which validateForRun later rejects.
		List<Float> layerValues = Utils.tryParseSequence(csvParameterText.trim(), Float.NaN);
		// If the text yields no values at all, every layer gets NaN.
		float lastAvailableValue = Float.NaN;
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) {
			// Missing trailing layers repeat the last given value: "0.4, 0.43" gives 0.4, 0.43,
			// 0.43, 0.43, and "0.471" fills all four layers.
			if(iLayer < layerValues.size()) {
				data[iLayer] = layerValues.get(iLayer);
				lastAvailableValue = data[iLayer];
			} else data[iLayer] = lastAvailableValue;
		}

		return data;
	}
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Static Legacy Soil Values Table">
	// Legacy soil texture tables, indexed by soil texture type 1..11 (index 0 is unused)
	protected static final float[] tsa = new float[20];				// porosity fraction
	protected static final float[] tfc = new float[20];				// field capacity
	protected static final float[] twp = new float[20];				// wilting point
	protected static final float[] tks = new float[20];				// surface Ks
	protected static final float[] tBulkDensity = new float[20];		// bulk density
	/**
	 * Per-texture WFPS coefficients that addDerivedSoilParameters copies into the
	 * nitrificationWfpsCoeff0 to 3 properties.
	 */
	protected static final float[] tNitrificationWfpsCoeff0 = new float[20];
	protected static final float[] tNitrificationWfpsCoeff1 = new float[20];
	protected static final float[] tNitrificationWfpsCoeff2 = new float[20];
	protected static final float[] tNitrificationWfpsCoeff3 = new float[20];
	/**
	 * The name list is zero-based, so the name for texture index k is at position k - 1.
	 */
	protected static final List<String> soilTextureNames = new ArrayList();

	static {
		// Each block below fills one texture index in every table, in the same order that the
		// names are appended.
		int idx = 1;
		// idx = 1
		tsa[idx] = 0.437f;
		tfc[idx] = 0.091f;
		twp[idx] = 0.033f;
		tks[idx] = 5040.f;
		tBulkDensity[idx] = 1.65f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("sand");

		idx += 1;
		// idx = 2
		tsa[idx] = 0.437f;
		tfc[idx] = 0.125f;
		twp[idx] = 0.055f;
		tks[idx] = 1466.4f;
		tBulkDensity[idx] = 1.65f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("loamy sand");

		idx += 1;
		// idx = 3
		tsa[idx] = 0.453f;
		tfc[idx] = 0.207f;
		twp[idx] = 0.095f;
		tks[idx] = 621.6f;
		tBulkDensity[idx] = 1.52f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("sandy loam");

		idx += 1;
		// idx = 4
		tsa[idx] = 0.463f;
		tfc[idx] = 0.270f;
		twp[idx] = 0.117f;
		tks[idx] = 316.8f;
		tBulkDensity[idx] = 1.42f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("loam");

		idx += 1;
		// idx = 5
		tsa[idx] = 0.501f;
		tfc[idx] = 0.330f;
		twp[idx] = 0.133f;
		tks[idx] = 163.2f;
		tBulkDensity[idx] = 1.42f;
		// Textures 5, 7, 8, 10 and 11 use the 0.65/0/1.2/2.5 coefficient set; the other six use
		// 0.5/0/1.5/4.5, which matches the instance field defaults.
		tNitrificationWfpsCoeff0[idx] = 0.65f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.2f;
		tNitrificationWfpsCoeff3[idx] = 2.5f;
		soilTextureNames.add("silt loam");

		idx += 1;
		// idx = 6
		tsa[idx] = 0.398f;
		tfc[idx] = 0.255f;
		twp[idx] = 0.148f;
		tks[idx] = 103.2f;
		tBulkDensity[idx] = 1.40f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("sandy clay loam");

		idx += 1;
		// idx =  7
		tsa[idx] = 0.464f;
		tfc[idx] = 0.318f;
		twp[idx] = 0.197f;
		tks[idx] = 55.2f;
		tBulkDensity[idx] = 1.31f;
		tNitrificationWfpsCoeff0[idx] = 0.65f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.2f;
		tNitrificationWfpsCoeff3[idx] = 2.5f;
		soilTextureNames.add("clay loam");

		idx += 1;
		// idx =  8
		tsa[idx] = 0.471f;
		tfc[idx] = 0.366f;
		twp[idx] = 0.208f;
		tks[idx] = 36.f;
		tBulkDensity[idx] = 1.27f;
		tNitrificationWfpsCoeff0[idx] = 0.65f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.2f;
		tNitrificationWfpsCoeff3[idx] = 2.5f;
		soilTextureNames.add("silty clay loam");

		idx += 1;
		// idx =  9
		tsa[idx] = 0.430f;
		tfc[idx] = 0.339f;
		twp[idx] = 0.239f;
		tks[idx] = 28.8f;
		tBulkDensity[idx] = 1.32f;
		tNitrificationWfpsCoeff0[idx] = 0.5f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.5f;
		tNitrificationWfpsCoeff3[idx] = 4.5f;
		soilTextureNames.add("sandy clay");

		idx += 1;
		// idx = 10
		tsa[idx] = 0.479f;
		tfc[idx] = 0.387f;
		twp[idx] = 0.250f;
		tks[idx] = 21.6f;
		tBulkDensity[idx] = 1.22f;
		tNitrificationWfpsCoeff0[idx] = 0.65f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.2f;
		tNitrificationWfpsCoeff3[idx] = 2.5f;
		soilTextureNames.add("silty clay");

		idx += 1;
		// idx = 11
		tsa[idx] = 0.475f;
		tfc[idx] = 0.396f;
		twp[idx] = 0.272f;
		tks[idx] = 14.4f;
		tBulkDensity[idx] = 1.21f;
		tNitrificationWfpsCoeff0[idx] = 0.65f;
		tNitrificationWfpsCoeff1[idx] = 0.0f;
		tNitrificationWfpsCoeff2[idx] = 1.2f;
		tNitrificationWfpsCoeff3[idx] = 2.5f;
		soilTextureNames.add("clay");
	}

	@Deprecated static public int getNumberOfLegacySoilTableEntries() {return 12;}
	@Deprecated static public float getLegacyBulkDensity(int index) {return tBulkDensity[index];}
	@Deprecated static public float getLegacyTks(int index) {return tks[index];}
	@Deprecated static public float getLegacyTsa(int index) {return tsa[index];}
	@Deprecated static public float getLegacyTfc(int index) {return tfc[index];}
	/**
	 * The index goes straight into the zero-based name list, whereas the float getters take the
	 * one-based texture index used by the tables.
	 */
	@Deprecated static public String getLegacySoilTextureName(int index) {return soilTextureNames.get(index);}
	/**
	 * Returns the zero-based position of an exact name match, or -1 when no name matches.
	 */
	@Deprecated static public int getLegacySoilTextureNameIndexOf(String textureName) {return soilTextureNames.indexOf(textureName);}
	@Deprecated static public String[] getLegacySoilTextureNamesArray() {return soilTextureNames.toArray(new String[0]);}

	/**
	 * Prints the legacy soil texture table as CSV text to standard output.
	 */
	public static void printLegacyTable() {
		 // A banner row above the header puts the coefficient group title over the WFPS columns.
		 System.out.println(",,,,,,Nitrification Wfps Coefficients");
		System.out.print("Soil Name");
		System.out.print(",Porosity");
		System.out.print(",Field Capacity");
		System.out.print(",Wilt Point");
		System.out.print(",Ks");
		System.out.print(",Bulk Density");
		System.out.print(",Coeff 0");
		System.out.print(",Coeff 1");
		System.out.print(",Coeff 2");
		System.out.print(",Coeff 3");
		System.out.println();
		// Rows cover texture indices 1 through 11, reading names at i - 1 and table values at i.
		for(int i = 1; i < 12; i++) {
			System.out.print(soilTextureNames.get(i - 1));
			System.out.print(new StringBuilder(",").append(tsa[i]).toString());
			System.out.print(new StringBuilder(",").append(tfc[i]).toString());
			System.out.print(new StringBuilder(",").append(twp[i]).toString());
			System.out.print(new StringBuilder(",").append(tks[i]).toString());
			System.out.print(new StringBuilder(",").append(tBulkDensity[i]).toString());
			System.out.print(new StringBuilder(",").append(tNitrificationWfpsCoeff0[i]).toString());
			System.out.print(new StringBuilder(",").append(tNitrificationWfpsCoeff1[i]).toString());
			System.out.print(new StringBuilder(",").append(tNitrificationWfpsCoeff2[i]).toString());
			System.out.print(new StringBuilder(",").append(tNitrificationWfpsCoeff3[i]).toString());
			System.out.println();
		}
	}
//</editor-fold>

	/**
	 * Creates a highly-simplified soilsMap for the soil type assigned to all cells.
	 * The cell-to-soil assignment is based on the value of stty from the "VelmaInputs.properties" file.
	 * @param simConfig
	 * @return an array of soilsIds (of dimension nrow * ncol), each of which is positively-valued and assigned to all cells.
	 */
	public static int[] createSoilParametersIdMap(ISimulatorConfiguration simConfig) {
		String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		String nrowText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "nrow"));
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, and that is
		// not caught here.
		int nrow = Integer.parseInt(nrowText);
		String ncolText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ncol"));
		int ncol = Integer.parseInt(ncolText);
		String sttyText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"));
		int stty = Integer.parseInt(sttyText);
		// Out-of-range texture indices are clamped, so 0 maps to sand (1) and 14 maps to clay
		// (11).
		if(stty < 1) stty = 1;
		if(stty > 11) stty = 11;
		int[] soilMap = new int[nrow * ncol];
		// Every cell gets the same clamped texture index as its soil id.
		for(int iCell = 0; iCell < soilMap.length; iCell ++) soilMap[iCell] = stty;
		return soilMap;
	}

	/**
	 * Build the appropriate SoilParameters specification using values read from the "VelmaInputs.properties" file.
	 * @param simConfig
	 */
	public static void addDerivedSoilParameters(ISimulatorConfiguration simConfig) {
		String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		String sttyText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"));

		// Clamped like createSoilParametersIdMap so the table lookups below stay within 1 to 11.
		int stty = Integer.parseInt(sttyText);
		if(stty < 1) stty = 1;
		if(stty > 11) stty = 11;

		// Build the appropriate specification using values read from the VelmaInputs.properties file
		String sdmmText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "sdmm"));
		float sdmm = Float.parseFloat(sdmmText); // (meters)
		// A depth of 1.5 m becomes 1500 mm, matching the millimetre units of soilColumnDepth.
		sdmm *= 1000.f; // Convert to mm

		String surfaceKsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"));
		String ksVerticalExponentialDecayFactorText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksv"));
		String ksLateralExponentialDecayFactorText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksl"));
		String setSoilLayerWeightsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "initializeSoilDepth"));

		// Get the nth soil name
		String uniqueName = soilTextureNames.get(stty - 1);
		String soilGroupKeyText = ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText();
		// Whitespace in the name becomes underscores, and the unclamped input text is used, so "5"
		// gives "Soil5_silt_loam".
		String soilSubKeyText = String.format("Soil%1$s_%2$s", sttyText, uniqueName.replaceAll("\\s+", "_"));

		// Initialize this soil parameterization
		simConfig.addGroupData(ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS, soilSubKeyText, sttyText);
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "uniqueName"), uniqueName);
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "porosityFraction"), Float.toString(tsa[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "fieldCapacity"), Float.toString(tfc[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "wiltPoint"), Float.toString(twp[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "bulkDensity"), Float.toString(tBulkDensity[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "soilColumnDepth"), Float.toString(sdmm));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "surfaceKs"), surfaceKsText);
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "ksVerticalExponentialDecayFactor"), ksVerticalExponentialDecayFactorText);
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "ksLateralExponentialDecayFactor"), ksLateralExponentialDecayFactorText);
		// The raw weights text is passed through, to be parsed later by setSoilLayerWeights.
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "setSoilLayerWeights"), setSoilLayerWeightsText);
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff0"), Float.toString(tNitrificationWfpsCoeff0[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff1"), Float.toString(tNitrificationWfpsCoeff1[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff2"), Float.toString(tNitrificationWfpsCoeff2[stty]));
		simConfig.setProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff3"), Float.toString(tNitrificationWfpsCoeff3[stty]));

		return;
	}

	@Deprecated
	protected static Properties createProperties(ISimulatorConfiguration simConfig) {
		Properties soilProps = new Properties();

		String calibrationGroupKeyText = ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText();
		String sttyText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"));
		// The id is the raw input text, before clamping.
		soilProps.setProperty("uniqueId", sttyText);

		int stty = Integer.parseInt(sttyText);
		if(stty < 1) stty = 1;
		if(stty > 11) stty = 11;

		// Get the nth soil name
		soilProps.setProperty("uniqueName", soilTextureNames.get(stty - 1));

		soilProps.setProperty("porosityFraction", Float.toString(tsa[stty]));
		soilProps.setProperty("fieldCapacity", Float.toString(tfc[stty]));
		soilProps.setProperty("wiltPoint", Float.toString(twp[stty]));
		soilProps.setProperty("bulkDensity", Float.toString(tBulkDensity[stty]));

		// Build the appropriate specification using values read from the VelmaInputs.properties file
		String sdmmText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "sdmm"));
		float sdmm = Float.parseFloat(sdmmText); // (meters)
		sdmm *= 1000.f; // Convert to mm

		// Float.toHexString writes hexadecimal floating-point text, e.g. 0x1.77p10 for 1500.
		soilProps.setProperty("soilColumnDepth", Float.toHexString(sdmm));

		String surfaceKsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"));
		soilProps.setProperty("surfaceKs", surfaceKsText);

		String ksVerticalExponentialDecayFactorText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksv"));
		soilProps.setProperty("ksVerticalExponentialDecayFactor", ksVerticalExponentialDecayFactorText);

		String ksLateralExponentialDecayFactorText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksl"));
		soilProps.setProperty("ksLateralExponentialDecayFactor", ksLateralExponentialDecayFactorText);

		String setSoilLayerWeightsText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "initializeSoilDepth"));
		soilProps.setProperty("setSoilLayerWeights", setSoilLayerWeightsText);

		// No uniqueId clamping and no WFPS coefficients are set here, unlike
		// addDerivedSoilParameters.
		return soilProps;
	}
	//</editor-fold>
}
