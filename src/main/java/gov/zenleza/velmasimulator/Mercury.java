package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The SiVelmaSim Mercury Model.
 *
 * Tracks spatially-explicit Hg and MeHg soil pools: deposition, litterfall, methylation, demethylation
 * and reduction, plus their lateral and vertical transport. Writes one daily results file.
 */
public class Mercury
    implements ISurfaceProcess, IChemicalProcess, IVerticalTransport, ILateralTransport {

    /**
     * The fixed number of days per year for daily-result structures.
     */
    public final static int DAILY_RESULTS_ELEMENTS = 366;

    /**
     * The horizontal flow (lateral transport) shared state tokens.
     */
    static public enum HFlowSharedStateType {

        /**
         * Key for the per-layer Hg fraction array that lateralFlow writes and lateralFlowCellEnd
         * reads back through the step state; lateralFlowStart replaces it with a zeroed array each
         * iteration.
         */
        FWW_HG,
        FWW_MEHG;

        /**
         * Get the key text string associated with this token.
         *
         * @return A non-empty string which is the key text.
         */
        public String getKeyText() {
            // The key is the constant's own name, so FWW_HG yields "FWW_HG"; renaming a constant
            // changes the step-state key.
            return this.toString();
        }
    }

    /**
     * The vertical flow (vertical transport) shared state tokens.
     */
    static public enum VFlowSharedStateType {

        /**
         * Holds the mobile part of each layer before vertical flow, at index iLayer + 1 for layer
         * iLayer; verticalFlow never writes slot 0.
         */
        MERCURY_HG_T1, // layerCount + 1 elements
        MERCURY_HG_T2, // layerCount + 1 elements
        MERCURY_MEHG_T1, // layerCount + 1 elements
        MERCURY_MEHG_T2, // layerCount + 1 elements
        /**
         * Holds the part of each layer that verticalFlow keeps out of vertical transport and adds
         * back afterwards, at index iLayer with no offset.
         */
        MERCURY_OTHER_HG, // layerCount elements
        MERCURY_OTHER_MEHG;// layerCount elements

        /**
         * Get the key text string associated with this token.
         *
         * @return A non-empty string which is the key text.
         */
        public String getKeyText() {
            // Returns the constant's name, such as "MERCURY_HG_T1", used as the step-state key by
            // verticalFlowStart and verticalFlow.
            return this.toString();
        }
    }

    /**
     * Copied from the global state in initializeForRun; it divides every deposition amount and is
     * printed as the average daily rain. A value of zero would make those divisions yield infinity
     * or NaN.
     */
    private float meanRain = 0.0f;

    /**
     * Key for the Hg pool passed to createSpatialDataPool; initializeForRun throws if the pool
     * cannot be created under it.
     */
    @Description({"The name used as a key to register a spatially-explicit Hg data pool in the simulator's shared, global state.",
        "The name should begin with \"MERCURY_\" and use all-capitial letters."})
    @InitializationDefault("MERCURY_HG")
    @Calibration()
    String hgPoolKeyText = "";
    /**
     * Hg per cell and layer, created in initializeForRun; each process hook reads and overwrites
     * it in place.
     */
    SpatialData psm_Hg;

    @Description({"The name used as a key to register a spatially-explicit MeHg data pool in the simulator's shared, global state.",
        "in the simulation's shared, global state.",
        "The name should begin with \"MERCURY_\" and use all-capitial letters."})
    @InitializationDefault("MERCURY_ME_HG")
    @Calibration()
    String meHgPoolKeyText = "MERCURY_ME_HG";
    /**
     * MeHg per cell and layer, created and updated the same way as psm_Hg.
     */
    SpatialData psm_MeHg;

    /**
     * Key of the DOC pool, taken from GlobalState in the constructor and read by verticalFlow
     * through getValueAt.
     */
    private String docPoolKeyText;
    /**
     * Key of the humus pool, read by verticalFlow as the SOC term of the partition.
     */
    private String humusPoolKeyText;

    /**
     * Each Kd array has one slot per layer, filled by doCellStart (or Mercury4d) as 10 to the
     * matching exponent divided by the layer thickness of the cell being processed.
     */
    float Kd_Hg_DOC[];
    float Kd_Hg_SOC[];
    float Kd_Hg_Soil[];
    float Kd_MeHg_Soil[];
    float Kd_MeHg_DOC[];
    float Kd_MeHg_SOC[];
    /**
     * Solid mass term per layer: (1 - porosity) * Bulk_Density * thickness / 1000, rewritten per
     * cell by doCellStart.
     */
    float Soil[];
    /**
     * Zeroed by clearPerDayCounters and reported in the CSV as 100 * fsc_day / sid count.
     */
    float fsc_day[];
    /**
     * Each LayMean array is [day of year][layer]: cells add to it during a step and doStepEnd or
     * Mercury4d divides it by the sid count, making a watershed mean.
     */
    float LayMeanHg[][];
    float LayMeanMeHg[][];
    float LayMeanDOC[][];
    float LayMeanSOC[][];
    float LayMeanNitrogen[][];
    float LayMeanNitrate[][];
    float LayMeanDON[][];
    /**
     * Vertical and lateral transfer totals for the day, added and scaled per cell by the flow
     * methods and never divided in doStepEnd.
     */
    float LayMeanHgVert[][];
    float LayMeanMeHgVert[][];
    float LayMeanHgLat[][];
    float LayMeanMeHgLat[][];
    /**
     * Deposition, reduction, methylation, demethylation and litterfall sums per day and layer,
     * averaged over sid cells at step end and reported scaled by 1e9.
     */
    float LayMeanHgDep[][];
    float LayMeanHgRed[][];
    float LayMeanHgMethyl[][];
    float LayMeanHgDemethyl[][];
    float LayMeanMeHgDep[][];
    float LayMeanHgLit[][];
    /**
     * Partition fractions per day and layer, recomputed from that day's mean DOC and SOC in
     * doStepEnd or Mercury4d.
     */
    float frac_HgDOC[][];
    float frac_HgSOC[][];
    float frac_HgSoil[][];
    float frac_MeHgDOC[][];
    float frac_MeHgSOC[][];
    float frac_MeHgSoil[][];
    /**
     * Per-layer stream loss for the day, added to only when McTier is set, then divided by the sid
     * count in lateralFlowEnd.
     */
    float qtHglay1[];
    float qtHglay2[];
    float qtHglay3[];
    float qtHglay4[];
    /**
     * Total Hg lost to the stream for the day; lateralFlowEnd replaces the raw sum with the mean
     * form plus the VSA term, and the CSV turns it into a concentration.
     */
    float qtHg[];
    float qtMeHglay1[];
    float qtMeHglay2[];
    float qtMeHglay3[];
    float qtMeHglay4[];
    float qtMeHg[];
    /**
     * Zeroed by clearPerDayCounters at the start of each day's use.
     */
    float all_Hg[];
    float all_MeHg[];
    /**
     * Class arrays [day][layer] hold Hg + MeHg (THg) or MeHg sums over cells in each landscape
     * class, turned into means by dividing by the class pixel count at step end.
     */
    float THg_soil_UP[][];
    float MeHg_soil_UP[][];
    float THg_soil_MID[][];
    float MeHg_soil_MID[][];
    float THg_soil_LOW[][];
    float MeHg_soil_LOW[][];
    float THg_soil_WET[][];
    float MeHg_soil_WET[][];
    /**
     * Added into qtHg and qtMeHg by lateralFlowEnd and c_flow and reported ×1e9 as the deposition
     * flux column; cleared daily.
     */
    float VSA_Hg_Concentration[];
    float VSA_MeHg_Concentration[];
    /**
     * Sized by the number of simulation steps in initializeForRun.
     */
    float obs_THg[];
    float obs_MeHg[];
    float obs_doc_mgL[];

    /**
     * When set, initializeForRun uses fixed per-class start factors and the lateral stream loss is
     * kept per layer and summed from layers one to three.
     */
    boolean McTier = false;

    boolean HJA_WS10 = true;

    /**
     * Read only when McTier is false: initializeForRun then seeds cells by landscape class instead
     * of by the layer factor arrays.
     */
    boolean Fishing_Brook = false;

    /**
     * Read only by the deprecated Mercury4d, where it chooses whether deposition is computed.
     */
    boolean Spatial_T_P = false;

    /**
     * Read only by Mercury4d under soil temperature, where it picks the piecewise temperature
     * curve over the exponential one.
     */
    boolean Permafrost = false;

    /**
     * Base-10 exponent of the Hg-DOC coefficient; 6.2 gives 10^6.2 ≈ 1.58e6, which doCellStart
     * then divides by the layer thickness.
     */
    @InitializationDefault("6.2")
    @Calibration()
    float Kd_Hg_DOC_exponent = 6.2f;
    @InitializationDefault("4.9")
    @Calibration()
    float Kd_Hg_SOC_exponent = 4.9f;
    @InitializationDefault("4.0")
    @Calibration()
    float Kd_Hg_Soil_exponent = 4.0f;
    @InitializationDefault("2.5")
    @Calibration()
    float Kd_MeHg_Soil_exponent = 2.5f;
    @InitializationDefault("7.0")
    @Calibration()
    float Kd_MeHg_DOC_exponent = 7.0f;
    @InitializationDefault("3.9")
    @Calibration()
    float Kd_MeHg_SOC_exponent = 3.9f;
    /**
     * Used both to turn initial concentrations into pool amounts and to size the Soil solid term;
     * 2650 with a 100 mm layer gives 265 in each.
     */
    @InitializationDefault("2650.0")
    @Calibration()
    float Bulk_Density = 2650.0f;
    /**
     * Starting Hg concentration; each layer starts with initial_Hg times its layer or class factor
     * divided by that layer's conversion factor.
     */
    @InitializationDefault("100.0")
    @Calibration()
    float initial_Hg = 100.0f;
    @InitializationDefault("1.0")
    @Calibration()
    float initial_MeHg = 1.0f;
    /**
     * Rain coefficient of layer-0 Hg deposition, scaled by meanRain * 365 in doCellLayer.
     */
    @InitializationDefault("0.00000985")
    @Calibration()
    float throughfall_Hg = 0.00000985f;
    @InitializationDefault("0.00000985")
    @Calibration()
    float snowmelt_Hg = 0.00000985f;
    /**
     * Not read by any method here.
     */
    @InitializationDefault("0.0")
    @Calibration()
    float dry_Hg = 0.0f;
    @InitializationDefault("0.0000001500")
    @Calibration()
    float throughfall_MeHg = 0.00000015f;
    @InitializationDefault("0.0000001500")
    @Calibration()
    float snowmelt_MeHg = 0.00000015f;
    @InitializationDefault("0.0")
    @Calibration()
    float dry_MeHg = 0.0f;

    /**
     * Multiplies decomposed humus carbon to give the litterfall Hg and MeHg input.
     */
    @Description("Hg to Carbon ratio (g:g).")
    @InitializationDefault("0.000000039")
    @Calibration()
    float THgTC = 0.000000039f;

    /**
     * Passed as qf to the vertical transport for Hg, and multiplies the layer fluxes in
     * c_vertical.
     */
    @Description("Hg Loss fraction.")
    @InitializationDefault("0.1")
    @Calibration()
    float qf_Hg = 0.10f;

    /**
     * Same role as qf_Hg for MeHg.
     */
    @Description("MeHg Loss fraction.")
    @InitializationDefault("0.3")
    @Calibration()
    float qf_MeHg = 0.30f;

    /**
     * The initial HG distribution factor at the surface layer. 
     */
    @InitializationDefault("0.4")
    @Calibration()
    float fHG1 = 0.40f;    // Initial HG distribution

    /**
     * The initial HG distribution factor at the second layer. 
     */
    @InitializationDefault("0.34")
    @Calibration()
    float fHG2 = 0.34f;	// Initial HG distribution

    /**
     * The initial HG distribution factor at the third layer. 
     */
    @InitializationDefault("0.27")
    @Calibration()
    float fHG3 = 0.27f;	// Initial HG distribution

    /**
     * The initial HG distribution factor at the fourth layer. 
     */
    @InitializationDefault("0.16")
    @Calibration()
    float fHG4 = 0.16f;	// Initial HG distribution

    /**
     * The initial MeHG (methyl mercury) distribution factor at the surface layer. 
     */
    @InitializationDefault("0.8")
    @Calibration()
    float fMeHg1 = 0.80f;	// Initial MeHG distribution

    /**
     * The initial MeHG (methyl mercury) distribution factor at the second layer. 
     */
    @InitializationDefault("0.7")
    @Calibration()
    float fMeHg2 = 0.70f;	// Initial MeHG distribution

    /**
     * The initial MeHG (methyl mercury) distribution factor at the third layer. 
     */
    @InitializationDefault("0.5")
    @Calibration()
    float fMeHg3 = 0.50f;	// Initial MeHG distribution

    /**
     * The initial MeHG (methyl mercury) distribution factor at the fourth layer. 
     */
    @InitializationDefault("0.3")
    @Calibration()
    float fMeHg4 = 0.30f;	// Initial MeHG distribution

    /**
     * Copies of fHG1..fHG4 and fMeHg1..fMeHg4 made in initializeForRun, indexed by layer by the
     * non-McTier seeding loop.
     */
    float[] fHgAtLayer;
    float[] fMeHgAtLayer;

    /**
     * All class factors below are set in initializeForRun: fixed values when McTier is set,
     * otherwise copies of the layer factors so every class matches.
     */
    float fHG1_up; // Initial HG distribution at uplands
    float fHG1_mid; // Initial HG distribution at midslope
    float fHG1_low; // Initial HG distribution at lowlands
    float fHG1_wet; // Initial HG distribution at wetlands
    float fHG2_up; // Initial HG distribution at uplands
    float fHG2_mid; // Initial HG distribution at midslope
    float fHG2_low; // Initial HG distribution at lowlands
    float fHG2_wet; // Initial HG distribution at wetlands
    float fHG3_up; // Initial HG distribution at uplands
    float fHG3_mid; // Initial HG distribution at midslope
    float fHG3_low; // Initial HG distribution at lowlands
    float fHG3_wet; // Initial HG distribution at wetlands
    float fHG4_up; // Initial HG distribution at uplands
    float fHG4_mid; // Initial HG distribution at midslope
    float fHG4_low; // Initial HG distribution at lowlands
    float fHG4_wet; // Initial HG distribution at wetlands
    float fMeHG1_up; // Initial MeHG distribution at uplands
    float fMeHG1_mid; // Initial MeHG distribution at midslope
    float fMeHG1_low; // Initial MeHG distribution at lowlands
    float fMeHG1_wet; // Initial MeHG distribution at wetlands
    float fMeHG2_up; // Initial MeHG distribution at uplands
    float fMeHG2_mid; // Initial MeHG distribution at midslope
    float fMeHG2_low; // Initial MeHG distribution at lowlands
    float fMeHG2_wet; // Initial MeHG distribution at wetlands
    float fMeHG3_up; // Initial MeHG distribution at uplands
    float fMeHG3_mid; // Initial MeHG distribution at midslope
    float fMeHG3_low; // Initial MeHG distribution at lowlands
    float fMeHG3_wet; // Initial MeHG distribution at wetlands
    float fMeHG4_up; // Initial MeHG distribution at uplands
    float fMeHG4_mid; // Initial MeHG distribution at midslope
    float fMeHG4_low; // Initial MeHG distribution at lowlands
    float fMeHG4_wet; // Initial MeHG distribution at wetlands

    /**
     * Layer-0 demethylation rate for every landscape class, multiplied by MeHg, the saturation
     * curve and the demethylation temperature factor.
     */
    @InitializationDefault("0.015")
    @Calibration()
    float Demethyl_rate_constant = 0.015f;
    /**
     * Layer-0 methylation rate for all non-wetland cells; wetlands use Methyl_rate_constant_WET.
     */
    @InitializationDefault("0.007")
    @Calibration()
    float Methyl_rate_constant = 0.007f;
    /**
     * Layer-1 demethylation rate for cells outside the wetland and upland bands.
     */
    @InitializationDefault("0.015")
    @Calibration()
    float Demethyl_rate_constant_lay2 = 0.015f;
    /**
     * Layer-1 demethylation rate for cells whose ln(flow accumulation) is at least 2.5.
     */
    @InitializationDefault("0.015")
    @Calibration()
    float Demethyl_rate_constant_lay2_WET = 0.015f;
    /**
     * Layer-1 demethylation rate for cells with ln(flow accumulation) in [0, 0.83).
     */
    @InitializationDefault("0.015")
    @Calibration()
    float Demethyl_rate_constant_lay2_Uplands = 0.015f;
    /**
     * Layer-0 methylation rate for wetland cells.
     */
    @InitializationDefault("0.01")
    @Calibration()
    float Methyl_rate_constant_WET = 0.01f;
    /**
     * Rate of Hg reduction, applied in layer 0 only.
     */
    @InitializationDefault("0.0001")
    @Calibration()
    float Reduction_rate_constant = 0.0001f;

    /**
     * Opened lazily by the first writePerDayResults call and kept open across years so each year's
     * rows are appended; closeAllOutputFiles closes and clears it.
     */
    private PrintWriter woutPerDayData;
    /**
     * 1.08^(T - 20) from the air temperature of the cell last handled by doCellStart; T = 10 gives
     * about 0.463, scaling methylation and reduction.
     */
    private float theta_temp_fxn;
    /**
     * 1.04^(T - 20) for demethylation; T = 10 gives about 0.676.
     */
    private float demethyl_theta_temp_fxn;

    /**
     * doCellLayer writes each layer's new value here and doCellEnd copies all four into the pools,
     * so one cell's layers must finish before the next cell starts.
     */
    private float[] Hg2;
    private float[] MeHg2;
    /**
     * Cells counted in each landscape class during a step, reset by doStepStart and used as
     * divisors in doStepEnd.
     */
    private float pixels_UP;
    private float pixels_MID;
    private float pixels_LOW;
    private float pixels_WET;

    /**
     * Default Constructor
     */
    public Mercury() {
        // Resolves the DOC and humus pool keys once, so verticalFlow can read those pools by name
        // without asking GlobalState again.
        this.docPoolKeyText = GlobalState.SpatialPool.DOC.getKeyText();
        this.humusPoolKeyText = GlobalState.SpatialPool.HUMUS.getKeyText();
    }

    /**
     * Initialize
     *
     * @param fullPath The full path where the Mercury initial file should be found (optional).
     * @param fileName The Mercury initial file name.
     * @return True if initalization was successful; false, otherwise.
     */
    @Deprecated
    public boolean initialize(String fullPath, String fileName) {
        // Reads a properties file and defers to initialize(Properties); any exception, such as a
        // missing file, is logged and turned into a false return.
        boolean okInit = true;
        try {
            Properties inputs = IoUtils.getProperties(fullPath, fileName);
            okInit = this.initialize(inputs);
        } catch (Exception e) {
            okInit = false;
            GlobalState.anonLogger.severe("Mercury Initialization FAILED");
            GlobalState.anonLogger.severe("Please check the status of file.");
            GlobalState.anonLogger.severe("Exception was:");
            GlobalState.anonLogger.severe(e.getMessage());
        }
        return okInit;
    }

    /**
     * Initialize
     *
     * @param simConfig The simulator configuration.
     * @return True if initalization was successful; false, otherwise.
     */
    public boolean initialize(ISimulatorConfiguration simConfig) {
        // The properties key comes from the Mercury model group plus the simple class name
        // "Mercury", so a renamed class reads a different entry.
        final String groupKeyText = ISimulatorConfiguration.GroupKey.MERCURY_MODEL.getKeyText();
        final String subKeyText = Mercury.class.getSimpleName();
        final String propsKeyText = simConfig.getKeyText(groupKeyText, subKeyText);
        final Properties props = simConfig.getProperties(propsKeyText);
        return this.initialize(props);
    }

    /**
     * Initialize
     *
     * @param props The initialization properties.
     * @return True if initalization was successful; false, otherwise.
     */
    public boolean initialize(Properties props) {
        // Returns false rather than throwing, so the caller decides whether a failed setup stops
        // the run.
        boolean okInit = true;
        try {
            // Given this object, the two annotation classes and props, so the fields carrying
            // those annotations are the ones filled; any exception becomes a logged false result.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);
        } catch (Exception e) {
            okInit = false;
            GlobalState.anonLogger.severe(new StringBuilder("FAIL! Cannot initialize Mercury Model, caught exception: ") //
                .append(e.toString()).toString());
        }
        return okInit;
    }

    /**
     * Initialize for this new simulation run.
     *
     * @param gS The global run state.
     */
    public void initializeForRun(GlobalState gS) {
        // The pools and the seeding loop cover every grid cell, nrow * ncol, not only the
        // watershed cells.
        final int nrow = gS.getRowCount();
        final int ncol = gS.getColCount();
        // Four layers are fixed here and in most loops, even where gS.getLayerCount() is used
        // elsewhere.
        final int nlayer = 4;
        // There is one slot per zero-based day of the year; 366 covers leap years.
        final int nDays = DAILY_RESULTS_ELEMENTS;
        // Step count sizes the obs arrays, which are indexed by step rather than by day of year.
        final int nSteps = gS.getNstep();

        // Cached before any step because every deposition calculation divides by it.
        this.meanRain = gS.getComputedMeanRain();
        // A null pool stops the run with a RuntimeException, since every later hook dereferences
        // psm_Hg and psm_MeHg.
        this.psm_Hg = gS.createSpatialDataPool(this.hgPoolKeyText,
            true,
            "Hg", // desc
            "ng/L", // units
            SpatialData.AvailabilityContext.CORE);
        if (this.psm_Hg == null) {
            String errorMsg = "FAIL! Cannot create Mercury Model Hg pool in simulator shared global space.";
            throw new RuntimeException(errorMsg);
        }
        this.psm_MeHg = gS.createSpatialDataPool(this.meHgPoolKeyText,
            true,
            "MeHg", // desc
            "ng/L", // units
            SpatialData.AvailabilityContext.CORE);
        if (this.psm_MeHg == null) {
            String errorMsg = "FAIL! Cannot create Mercury Model MeHg pool in simulator shared global space.";
            throw new RuntimeException(errorMsg);
        }

        // Only allocated here; doCellStart fills them before any cell's chemistry or flow reads
        // them.
        this.Kd_Hg_DOC = new float[nlayer];
        this.Kd_Hg_SOC = new float[nlayer];
        this.Kd_Hg_Soil = new float[nlayer];
        this.Kd_MeHg_Soil = new float[nlayer];
        this.Kd_MeHg_DOC = new float[nlayer];
        this.Kd_MeHg_SOC = new float[nlayer];
        this.Soil = new float[nlayer];

        // Per-layer scratch shared between doCellLayer and doCellEnd.
        this.Hg2 = new float[nlayer];
        this.MeHg2 = new float[nlayer];

        // Indexed by zero-based day of year and reused each year; clearPerDayCounters zeroes a
        // day's slot before it is used again.
        this.fsc_day = new float[nDays];

        // Sized [366][4]; doStepEnd and writePerDayResults index both dimensions, so the layer
        // size must stay four.
        this.LayMeanHg = new float[nDays][nlayer];
        this.LayMeanMeHg = new float[nDays][nlayer];
        this.LayMeanDOC = new float[nDays][nlayer];
        this.LayMeanSOC = new float[nDays][nlayer];
        this.LayMeanNitrogen = new float[nDays][nlayer];
        this.LayMeanNitrate = new float[nDays][nlayer];
        this.LayMeanDON = new float[nDays][nlayer];
        this.LayMeanHgVert = new float[nDays][nlayer];
        this.LayMeanMeHgVert = new float[nDays][nlayer];
        this.LayMeanHgLat = new float[nDays][nlayer];
        this.LayMeanMeHgLat = new float[nDays][nlayer];
        this.LayMeanHgDep = new float[nDays][nlayer];

        this.LayMeanHgRed = new float[nDays][nlayer];
        this.LayMeanHgMethyl = new float[nDays][nlayer];
        this.LayMeanHgDemethyl = new float[nDays][nlayer];
        this.LayMeanMeHgDep = new float[nDays][nlayer];
        this.LayMeanHgLit = new float[nDays][nlayer];
        this.frac_HgDOC = new float[nDays][nlayer];
        this.frac_HgSOC = new float[nDays][nlayer];
        this.frac_HgSoil = new float[nDays][nlayer];
        this.frac_MeHgDOC = new float[nDays][nlayer];
        this.frac_MeHgSOC = new float[nDays][nlayer];
        this.frac_MeHgSoil = new float[nDays][nlayer];
        this.qtHg = new float[nDays];
        this.qtHglay1 = new float[nDays];
        this.qtHglay2 = new float[nDays];
        this.qtHglay3 = new float[nDays];
        this.qtHglay4 = new float[nDays];
        this.qtMeHg = new float[nDays];
        this.qtMeHglay1 = new float[nDays];
        this.qtMeHglay2 = new float[nDays];
        this.qtMeHglay3 = new float[nDays];
        this.qtMeHglay4 = new float[nDays];
        this.all_Hg = new float[nDays];
        this.all_MeHg = new float[nDays];
        this.THg_soil_UP = new float[nDays][nlayer];
        this.MeHg_soil_UP = new float[nDays][nlayer];
        this.THg_soil_MID = new float[nDays][nlayer];
        this.MeHg_soil_MID = new float[nDays][nlayer];
        this.THg_soil_LOW = new float[nDays][nlayer];
        this.MeHg_soil_LOW = new float[nDays][nlayer];
        this.THg_soil_WET = new float[nDays][nlayer];
        this.MeHg_soil_WET = new float[nDays][nlayer];

        this.VSA_Hg_Concentration = new float[nDays];
        this.VSA_MeHg_Concentration = new float[nDays];

        // One slot per simulation step.
        this.obs_THg = new float[nSteps];
        this.obs_MeHg = new float[nSteps];
        this.obs_doc_mgL = new float[nSteps];

        // The layer factor arrays let the non-McTier loop pick factors by index instead of naming
        // each field.
        this.fHgAtLayer = new float[nlayer];
        this.fMeHgAtLayer = new float[nlayer];
        this.fHgAtLayer[0] = this.fHG1;
        this.fHgAtLayer[1] = this.fHG2;
        this.fHgAtLayer[2] = this.fHG3;
        this.fHgAtLayer[3] = this.fHG4;
        this.fMeHgAtLayer[0] = this.fMeHg1;
        this.fMeHgAtLayer[1] = this.fMeHg2;
        this.fMeHgAtLayer[2] = this.fMeHg3;
        this.fMeHgAtLayer[3] = this.fMeHg4;

        // Per-layer conversion factors from soil concentration to pool mass.
        float convert[] = new float[nlayer];

        // McTier uses fixed per-class factors; any other run copies fHG1..fHG4 and fMeHg1..fMeHg4
        // into every class, so all four classes start alike.
        if (this.McTier) {
            this.fHG1_up = 0.2f;
            this.fHG1_mid = 0.5f;
            this.fHG1_low = 0.7f;
            this.fHG1_wet = 0.8f;
            this.fHG2_up = 0.16f;
            this.fHG2_mid = 0.2f;
            this.fHG2_low = 0.6f;
            this.fHG2_wet = 0.5f;
            this.fHG3_up = 0.2f;
            this.fHG3_mid = 0.25f;
            this.fHG3_low = 0.3f;
            this.fHG3_wet = 0.4f;
            this.fHG4_up = 0.2f;
            this.fHG4_mid = 0.2f;
            this.fHG4_low = 0.3f;
            this.fHG4_wet = 0.35f;

            this.fMeHG1_up = 0.25f;
            this.fMeHG1_mid = 0.18f;
            this.fMeHG1_low = 0.35f;
            this.fMeHG1_wet = 1.0f;
            this.fMeHG2_up = 0.23f;
            this.fMeHG2_mid = 0.13f;
            this.fMeHG2_low = 0.28f;
            this.fMeHG2_wet = 0.25f;
            this.fMeHG3_up = 0.2f;
            this.fMeHG3_mid = 0.15f;
            this.fMeHG3_low = 0.25f;
            this.fMeHG3_wet = 0.4f;
            this.fMeHG4_up = 0.2f;
            this.fMeHG4_mid = 0.15f;
            this.fMeHG4_low = 0.2f;
            this.fMeHG4_wet = 0.2f;
        } else {
            this.fHG1_up = this.fHG1;
            this.fHG1_mid = this.fHG1;
            this.fHG1_low = this.fHG1;
            this.fHG1_wet = this.fHG1;
            this.fHG2_up = this.fHG2;
            this.fHG2_mid = this.fHG2;
            this.fHG2_low = this.fHG2;
            this.fHG2_wet = this.fHG2;
            this.fHG3_up = this.fHG3;
            this.fHG3_mid = this.fHG3;
            this.fHG3_low = this.fHG3;
            this.fHG3_wet = this.fHG3;
            this.fHG4_up = this.fHG4;
            this.fHG4_mid = this.fHG4;
            this.fHG4_low = this.fHG4;
            this.fHG4_wet = this.fHG4;

            this.fMeHG1_up = this.fMeHg1;
            this.fMeHG1_mid = this.fMeHg1;
            this.fMeHG1_low = this.fMeHg1;
            this.fMeHG1_wet = this.fMeHg1;
            this.fMeHG2_up = this.fMeHg2;
            this.fMeHG2_mid = this.fMeHg2;
            this.fMeHG2_low = this.fMeHg2;
            this.fMeHG2_wet = this.fMeHg2;
            this.fMeHG3_up = this.fMeHg3;
            this.fMeHG3_mid = this.fMeHg3;
            this.fMeHG3_low = this.fMeHg3;
            this.fMeHG3_wet = this.fMeHg3;
            this.fMeHG4_up = this.fMeHg4;
            this.fMeHG4_mid = this.fMeHg4;
            this.fMeHG4_low = this.fMeHg4;
            this.fMeHG4_wet = this.fMeHg4;
        }

        // Seeds every grid cell from its own soil layer thicknesses, so pools vary with soil depth
        // even when the factors are equal.
        for (int iGridCell = 0; iGridCell < (ncol * nrow); iGridCell++) {
            SoilParameters soil = gS.getSoilAt(iGridCell);
            // Example: Bulk_Density 2650 and a 100 mm layer give 1e6 / (2650 * 0.1) ≈ 3773.6, so
            // initial_Hg 100 with factor 0.4 seeds about 0.0106.
            convert[0] = 1000000f / (Bulk_Density * (soil.getLayerThickness(0) / 1000));
            convert[1] = 1000000f / (Bulk_Density * (soil.getLayerThickness(1) / 1000));
            convert[2] = 1000000f / (Bulk_Density * (soil.getLayerThickness(2) / 1000));
            convert[3] = 1000000f / (Bulk_Density * (soil.getLayerThickness(3) / 1000));

            // Classes come from ln(flow accumulation): [0, 0.83) upland, [0.83, 1.66) midslope,
            // [1.66, 2.5) lowland, at least 2.5 wetland; flow accumulation 5 gives ln ≈ 1.609, a
            // midslope cell. A cell whose value is below 1 matches no band and gets no value set
            // here.
            if (this.McTier) {
                if (Math.log(gS.getFaccAt(iGridCell)) < 0.83 && Math.log(gS.getFaccAt(iGridCell)) >= 0.0) { // Uplands
                    psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_up / convert[0]);
                    psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_up / convert[0]);
                    psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_up / convert[1]);
                    psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_up / convert[1]);
                    psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_up / convert[2]);
                    psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_up / convert[2]);
                    psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_up / convert[3]);
                    psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_up / convert[3]);
                }
                if (Math.log(gS.getFaccAt(iGridCell)) < 1.66 && Math.log(gS.getFaccAt(iGridCell)) >= 0.83) { // Midslope
                    psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_mid / convert[0]);
                    psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_mid / convert[0]);

                    psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_mid / convert[1]);
                    psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_mid / convert[1]);
                    psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_mid / convert[2]);
                    psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_mid / convert[2]);
                    psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_mid / convert[3]);
                    psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_mid / convert[3]);
                }
                if (Math.log(gS.getFaccAt(iGridCell)) < 2.5 && Math.log(gS.getFaccAt(iGridCell)) >= 1.66) { // Lowlands
                    psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_low / convert[0]);
                    psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_low / convert[0]);

                    psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_low / convert[1]);
                    psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_low / convert[1]);
                    psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_low / convert[2]);
                    psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_low / convert[2]);
                    psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_low / convert[3]);
                    psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_low / convert[3]);
                }
                if (Math.log(gS.getFaccAt(iGridCell)) >= 2.5) { // Wetlands
                    psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_wet / convert[0]);
                    psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_wet / convert[0]);

                    psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_wet / convert[1]);
                    psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_wet / convert[1]);

                    psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_wet / convert[2]);
                    psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_wet / convert[2]);

                    psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_wet / convert[3]);
                    psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_wet / convert[3]);
                }

            } else {
                // Plain seeding loops over gS.getLayerCount() but reads four-slot factor arrays,
                // so more than four layers would overrun them.
                if (!this.Fishing_Brook) {
                    for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                        psm_Hg.setValue(iGridCell, iLayer, this.initial_Hg * fHgAtLayer[iLayer] / convert[iLayer]);
                        psm_MeHg.setValue(iGridCell, iLayer, this.initial_MeHg * fMeHgAtLayer[iLayer] / convert[iLayer]);
                    }
                } else {
                    // Fishing_Brook is reached only when McTier is false, so the mid, low and wet
                    // factors all equal fHGn here and the three bands seed the same values; cells
                    // with ln(flow accumulation) below 0 are skipped.
                    if (Math.log(gS.getFaccAt(iGridCell)) < 1.66 && Math.log(gS.getFaccAt(iGridCell)) >= 0.0) { // Uplands
                        psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_mid / convert[0]);
                        psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_mid / convert[0]);

                        psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_mid / convert[1]);
                        psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_mid / convert[1]);
                        psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_mid / convert[2]);
                        psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_mid / convert[2]);
                        psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_mid / convert[3]);
                        psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_mid / convert[3]);
                    }
                    if (Math.log(gS.getFaccAt(iGridCell)) < 2.5 && Math.log(gS.getFaccAt(iGridCell)) >= 1.66) { // Lowlands
                        psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_low / convert[0]);
                        psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_low / convert[0]);

                        psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_low / convert[1]);
                        psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_low / convert[1]);
                        psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_low / convert[2]);
                        psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_low / convert[2]);
                        psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_low / convert[3]);
                        psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_low / convert[3]);
                    }
                    if (Math.log(gS.getFaccAt(iGridCell)) >= 2.5) { // Wetlands
                        psm_Hg.setValue(iGridCell, 0, this.initial_Hg * this.fHG1_wet / convert[0]);
                        psm_MeHg.setValue(iGridCell, 0, this.initial_MeHg * this.fMeHG1_wet / convert[0]);

                        psm_Hg.setValue(iGridCell, 1, this.initial_Hg * this.fHG2_wet / convert[1]);
                        psm_MeHg.setValue(iGridCell, 1, this.initial_MeHg * this.fMeHG2_wet / convert[1]);

                        psm_Hg.setValue(iGridCell, 2, this.initial_Hg * this.fHG3_wet / convert[2]);
                        psm_MeHg.setValue(iGridCell, 2, this.initial_MeHg * this.fMeHG3_wet / convert[2]);

                        psm_Hg.setValue(iGridCell, 3, this.initial_Hg * this.fHG4_wet / convert[3]);
                        psm_MeHg.setValue(iGridCell, 3, this.initial_MeHg * this.fMeHG4_wet / convert[3]);
                    }
                }
            }

        }
        // Writing the initial grids is best effort: any exception is logged as severe and the run
        // goes on.
        try {
            for (int iLayer = 0; iLayer < 4; iLayer++) {
                // Names run from INITIAL_Hg_L0.asc to INITIAL_Hg_L3.asc, with zero-based layer
                // numbers.
                String fullName = gS.getOutputFullName(String.format("%1$s%2$s.asc", "INITIAL_Hg_L", iLayer));

                // Every cell starts at -1 and only watershed cells from the sid list are
                // overwritten, so cells outside the watershed are written as -1 rather than the
                // NODATA value.
                float[] hgGrid = new float[gS.getCellCount()];

                for (int iGrid = 0; iGrid < hgGrid.length; iGrid++) {
                    hgGrid[iGrid] = -1;
                }

                for (int iSid = 0; iSid < gS.getSidCount(); iSid++) {
                    int iCell = gS.getSidAt(iSid);
                    hgGrid[iCell] = psm_Hg.getValueFlt(iCell, iLayer);
                }

                // The lambda turns each cell's float into text; rows, columns, cell size and
                // corner come from the global grid settings.
                IoUtils.writeAsciiGrid(fullName,
                    nrow, // grid rows
                    ncol, // grid cols
                    gS.getCellSize(), // cell size
                    gS.getYll(), // lower-left Y coordinate
                    gS.getXll(), // lower-left X coordinate
                    gS.getNoDataValue(), // NODATA
                    (cell) -> String.valueOf(hgGrid[cell])); // value as string
                GlobalState.anonLogger.config(new StringBuilder("Initial Hg written to \"").append(fullName).append("\"").toString());

                // Same layout as the Hg grid, for the MeHg pool.
                fullName = gS.getOutputFullName(String.format("%1$s%2$s.asc", "INITIAL_MeHg_L", iLayer));

                float[] mehgGrid = new float[gS.getCellCount()];

                for (int iGrid = 0; iGrid < mehgGrid.length; iGrid++) {
                    mehgGrid[iGrid] = -1;
                }

                for (int iSid = 0; iSid < gS.getSidCount(); iSid++) {
                    int iCell = gS.getSidAt(iSid);
                    mehgGrid[iCell] = psm_MeHg.getValueFlt(iCell, iLayer);
                }

                IoUtils.writeAsciiGrid(fullName,
                    nrow, // grid rows
                    ncol, // grid cols
                    gS.getCellSize(), // cell size
                    gS.getYll(), // lower-left Y coordinate
                    gS.getXll(), // lower-left X coordinate
                    gS.getNoDataValue(), // NODATA
                    (cell) -> String.valueOf(mehgGrid[cell])); // value as string
                GlobalState.anonLogger.config(new StringBuilder("Initial Hg written to \"").append(fullName).append("\"").toString());
            }
        } catch (Exception ex) {
            GlobalState.anonLogger.severe(new StringBuilder("FAIL: Could Not write initial Hg or MeHg Spatial Data  : exception=").append(ex.toString()).toString());
        }
    }

    /**
     * Clear the per-day counters for the current day.
     *
     * @param clock The simulator clock.
     */
    public void clearPerDayCounters(ISimulatorClock clock) {
        // Zeroes today's slot in every per-day array; without it, values from the same day of an
        // earlier year would be added to.
        int iDay = clock.getZeroBasedDayOfYear();

        this.fsc_day[iDay] = 0.0f;
        this.qtHg[iDay] = 0.0f;
        this.qtHglay1[iDay] = 0.0f;
        this.qtHglay2[iDay] = 0.0f;
        this.qtHglay3[iDay] = 0.0f;
        this.qtHglay4[iDay] = 0.0f;
        this.qtMeHglay1[iDay] = 0.0f;
        this.qtMeHglay2[iDay] = 0.0f;
        this.qtMeHglay3[iDay] = 0.0f;
        this.qtMeHglay4[iDay] = 0.0f;
        this.qtMeHg[iDay] = 0.0f;
        this.all_Hg[iDay] = 0.0f;
        this.all_MeHg[iDay] = 0.0f;
        this.VSA_Hg_Concentration[iDay] = 0.0f;
        this.VSA_MeHg_Concentration[iDay] = 0.0f;

        // Four layers are hard coded, matching the [366][4] allocation.
        for (int iLayer = 0; iLayer < /* n_layer_max */4; iLayer++) {
            this.frac_HgDOC[iDay][iLayer] = 0.0f;
            this.frac_HgSOC[iDay][iLayer] = 0.0f;
            this.frac_HgSoil[iDay][iLayer] = 0.0f;

            this.frac_MeHgDOC[iDay][iLayer] = 0.0f;
            this.frac_MeHgSOC[iDay][iLayer] = 0.0f;
            this.frac_MeHgSoil[iDay][iLayer] = 0.0f;

            this.LayMeanHg[iDay][iLayer] = 0.0f;
            this.LayMeanMeHg[iDay][iLayer] = 0.0f;
            this.LayMeanDOC[iDay][iLayer] = 0.0f;
            this.LayMeanSOC[iDay][iLayer] = 0.0f;
            this.LayMeanNitrogen[iDay][iLayer] = 0.0f;
            this.LayMeanNitrate[iDay][iLayer] = 0.0f;
            this.LayMeanDON[iDay][iLayer] = 0.0f;
            this.LayMeanHgVert[iDay][iLayer] = 0.0f;
            this.LayMeanMeHgVert[iDay][iLayer] = 0.0f;
            this.LayMeanHgLat[iDay][iLayer] = 0.0f;
            this.LayMeanMeHgLat[iDay][iLayer] = 0.0f;
            this.LayMeanHgDep[iDay][iLayer] = 0.0f;

            this.LayMeanHgRed[iDay][iLayer] = 0.0f;
            this.LayMeanHgMethyl[iDay][iLayer] = 0.0f;
            this.LayMeanHgDemethyl[iDay][iLayer] = 0.0f;
            this.LayMeanMeHgDep[iDay][iLayer] = 0.0f;
            this.LayMeanHgLit[iDay][iLayer] = 0.0f;

            this.THg_soil_UP[iDay][iLayer] = 0.0f;
            this.MeHg_soil_UP[iDay][iLayer] = 0.0f;
            this.THg_soil_MID[iDay][iLayer] = 0.0f;
            this.MeHg_soil_MID[iDay][iLayer] = 0.0f;
            this.THg_soil_LOW[iDay][iLayer] = 0.0f;
            this.MeHg_soil_LOW[iDay][iLayer] = 0.0f;
            this.THg_soil_WET[iDay][iLayer] = 0.0f;
            this.MeHg_soil_WET[iDay][iLayer] = 0.0f;
        }
    }

    /**
     * Produce a text report describing the configuration of the model for the current timestamp.
     *
     * @param gS The simulator run state.
     * @return A list of text lines without end of line delimiters.
     */
    public List<String> reportConfiguration(GlobalState gS) {
        // Built for the outlet cell's soil; doCellStart calls it while handling that cell, after
        // the Kd values for the outlet are set.
        List<String> textLines = new ArrayList<>();

        // Soil, conductivity and depth lines all come from this single outlet sample.
        int sampleIndex = gS.getOutletI();
        SoilParameters soil = gS.getSoilAt(sampleIndex);

        textLines.add(new StringBuilder("****** ").append(gS.run_index).append(" ******").toString());

        /* Mercury Related parameters */
        textLines.add("Conditions at Outlet:");
        textLines.add(new StringBuilder("Demethylation Rate Constant (day-1) = ").append(this.Demethyl_rate_constant).toString());
        textLines.add(new StringBuilder("Demethylation Rate Constant Layer 2 (day-1) = ").append(this.Demethyl_rate_constant_lay2).toString());
        textLines.add(new StringBuilder("Demethylation Rate Constant Layer 2 Wetlands (day-1) = ").append(this.Demethyl_rate_constant_lay2_WET).toString());
        textLines.add(new StringBuilder("Demethylation Rate Constant Layer 2 Uplands (day-1) = ").append(this.Demethyl_rate_constant_lay2_Uplands).toString());
        textLines.add(new StringBuilder("Methylation Rate Constant (day-1) = ").append(this.Methyl_rate_constant).toString());
        textLines.add(new StringBuilder("Methylation Rate Constant Wetlands (day-1) = ").append(this.Methyl_rate_constant_WET).toString());
        textLines.add(new StringBuilder("Reduction Rate Constant (day-1) = ").append(this.Reduction_rate_constant).toString());

        // Reports log10(Kd[0] * thickness * 1000); because Kd[0] is 10^exponent / thickness for
        // the outlet, the result is exponent + 3, so 6.2 prints about 9.2.
        float ln10 = (float) Math.log(10.0);
        textLines.add(new StringBuilder("Kd_Hg_DOC = ").append((float) Math.log(this.Kd_Hg_DOC[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());
        textLines.add(new StringBuilder("Kd_Hg_SOC = ").append((float) Math.log(this.Kd_Hg_SOC[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());
        textLines.add(new StringBuilder("Kd_Hg_Soil = ").append((float) Math.log(this.Kd_Hg_Soil[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());
        textLines.add(new StringBuilder("Kd_MeHg_DOC = ").append((float) Math.log(this.Kd_MeHg_DOC[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());
        textLines.add(new StringBuilder("Kd_MeHg_SOC = ").append((float) Math.log(this.Kd_MeHg_SOC[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());
        textLines.add(new StringBuilder("Kd_MeHg_Soil = ").append((float) Math.log(this.Kd_MeHg_Soil[0] * (soil.getLayerThickness(0)) * 1000F) / ln10).toString());

        // Nitrogen and DOC loss fractions come from the soil parameters; qf_Hg and qf_MeHg come
        // from this model's own fields.
        textLines.add(new StringBuilder("qf_NO3 = ").append(soil.getNo3LossFraction()).toString());
        textLines.add(new StringBuilder("qf_DIN = ").append(soil.getNh4LossFraction()).toString());
        textLines.add(new StringBuilder("qf_DON = ").append(soil.getDonLossFraction()).toString());
        textLines.add(new StringBuilder("qf_DOC = ").append(soil.getDocLossFraction()).toString());
        textLines.add(new StringBuilder("qf_Hg = ").append(this.qf_Hg).toString());
        textLines.add(new StringBuilder("qf_MeHg = ").append(this.qf_MeHg).toString());

        textLines.add(new StringBuilder("Lateral Hydraulic Conductivity Layer 1 = ").append(soil.getKsll(0)).toString());
        textLines.add(new StringBuilder("Lateral Hydraulic Conductivity Layer 2 = ").append(soil.getKsll(1)).toString());
        textLines.add(new StringBuilder("Lateral Hydraulic Conductivity Layer 3 = ").append(soil.getKsll(2)).toString());
        textLines.add(new StringBuilder("Lateral Hydraulic Conductivity Layer 4 = ").append(soil.getKsll(3)).toString());

        textLines.add(new StringBuilder("Vertical Hydraulic Conductivity Layer 1 = ").append(soil.getKsvl(0)).toString());
        textLines.add(new StringBuilder("Vertical Hydraulic Conductivity Layer 2 = ").append(soil.getKsvl(1)).toString());
        textLines.add(new StringBuilder("Vertical Hydraulic Conductivity Layer 3 = ").append(soil.getKsvl(2)).toString());
        textLines.add(new StringBuilder("Vertical Hydraulic Conductivity Layer 4 = ").append(soil.getKsvl(3)).toString());

        textLines.add(new StringBuilder("Layer 1 Depth = ").append(soil.getLayerThickness(0)).toString());
        textLines.add(new StringBuilder("Layer 2 Depth = ").append(soil.getLayerThickness(1)).toString());
        textLines.add(new StringBuilder("Layer 3 Depth = ").append(soil.getLayerThickness(2)).toString());
        textLines.add(new StringBuilder("Layer 4 Depth = ").append(soil.getLayerThickness(3)).toString());

        // Porosity and field capacity lines use one-based layer numbers and end in a tab.
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            textLines.add(String.format("Layer %1$s Porosity = %2$s\t", iLayer + 1, soil.getPorosityFraction(iLayer)));
        }

        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            textLines.add(String.format("Layer %1$s Field Capacity = %2$s\t", iLayer + 1, soil.getFieldCapacity(iLayer)));
        }

        textLines.add("ET calibration (Kpet_tree) = NOT AVAILABLE or APPLICABLE in SiVelma and JVelma");
        // Prints the fixed value 2.5, the same cut-off used for the wetland class.
        textLines.add(new StringBuilder("Channel Threshold = ").append(2.5).toString());
        textLines.add(new StringBuilder("Number of Pixels in watershed = ").append(gS.getSidCount()).toString());
        textLines.add(new StringBuilder("Average Daily Rain = ").append(this.meanRain).toString());

        // Area is sid count times cell size squared, in km^2: 1000 cells of 30 m give 900000 m^2,
        // or 0.9 km^2.
        float drainage = (gS.getSidCount() * gS.cell * gS.cell) / 1000000.0f;
        textLines.add(new StringBuilder("Drainage Area (km^2) = ").append(drainage).toString());

        return textLines;
    }

    /**
     * Adds one header per layer as ,prefix_LayerN with N from one; with fewer than two layers the
     * suffix is left off, and unlike the fixed headers these names are not quoted.
     */
    private static void appendCsvHeaderSequence(StringBuilder sbCsv, String prefix, int nlayer) {
        for (int iLayer = 0; iLayer < nlayer; iLayer++) {
            String layerText = (nlayer < 2) ? "" : new StringBuilder("_Layer").append(1 + iLayer).toString();
            sbCsv.append(new StringBuilder(",").append(prefix).append(layerText).toString());
        }
    }

    /**
     * Writes one value per layer from the TemporalData at index iNow; writePerDayResults passes
     * the day of year here.
     */
    private static void appendCsvTextSequenceLayerPrimary(StringBuilder sbCsv, TemporalData data, int nlayer, int iNow) {
        for (int iLayer = 0; iLayer < nlayer; iLayer++) {
            sbCsv.append(new StringBuilder(",").append(data.getValueFlt(iNow, iLayer)).toString());
        }
    }

    /**
     * Same as above for a plain [day][layer] array.
     */
    private static void appendCsvTextSequenceLayerSecondary(StringBuilder sbCsv, float[][] data, int nlayer, int iNow) {
        for (int iLayer = 0; iLayer < nlayer; iLayer++) {
            sbCsv.append(new StringBuilder(",").append(data[iNow][iLayer]).toString());
        }
    }

    /**
     * Multiplies each layer value by its conversion factor, turning a pool mean back to the units
     * of the initial concentrations.
     */
    private static void appendCsvTextSequenceLayerSecondary(StringBuilder sbCsv, float[][] data, float[] conversionVals, int nlayer, int iNow) {
        for (int iLayer = 0; iLayer < nlayer; iLayer++) {
            sbCsv.append(new StringBuilder(",").append(conversionVals[iLayer] * data[iNow][iLayer]).toString());
        }
    }

    /**
     * Writes daily results for the current year.
     *
     * @param clock The simulator clock.
     * @param gS The global run state.
     */
    public void writePerDayResults(ISimulatorClock clock, GlobalState gS) {
        // Starts at -1 so a failure before the row loop logs Day=-1.
        int iDay = -1;
        String fileName = "Mercury_DailyResults.csv";
        try {
            final int sidCount = gS.getSidCount();
            final int sampleIndex = gS.getOutletI();
            // Watershed area (m^2) times 35.314667 over 86,400,000 turns mm/day into cfs; 1000
            // cells of 30 m give about 0.368 cfs per mm/day.
            final float mmd_to_cfs = (gS.getSidCount() * gS.cell * gS.cell * 35.314667f) / 86400000.0f;
            
            // These factors turn pool values back into initial-concentration units using the
            // outlet's soil, the inverse of the division in initializeForRun.
            float[] conversionVals = new float[4];
            SoilParameters soil = gS.getSoilAt(sampleIndex);
            // Same factors as initializeForRun's convert, but taken from the outlet soil and used
            // for every class column.
            conversionVals[0] = 1000000f / (Bulk_Density * (soil.getLayerThickness(0) / 1000));
            conversionVals[1] = 1000000f / (Bulk_Density * (soil.getLayerThickness(1) / 1000));
            conversionVals[2] = 1000000f / (Bulk_Density * (soil.getLayerThickness(2) / 1000));
            conversionVals[3] = 1000000f / (Bulk_Density * (soil.getLayerThickness(3) / 1000));

            // Print header if necessary
            if (this.woutPerDayData == null) {
                FileOutputStream ostrm = new FileOutputStream(gS.getOutputFullName(fileName));
                this.woutPerDayData = new PrintWriter(ostrm);

                StringBuilder sb = new StringBuilder();
                sb.append("\"Loop\"");
                sb.append(",\"Step\"");
                sb.append(",\"Year\"");
                sb.append(",\"Day\"");
                sb.append(",\"Mercury_runoff_THg_ng_L\"");
                sb.append(",\"Mercury_runoff_MeHg_ng_L\"");
                sb.append(",\"runoff\"");
                sb.append(",\"runoff_cfs\"");
                sb.append(",\"din_runoff_g_m2\"");
                sb.append(",\"don_runoff_g_m2\"");
                sb.append(",\"doc_runoff_g_m2\"");
                sb.append(",\"Hg_dep_ng_m2\"");
                sb.append(",\"MeHg_dep_ng_m2\"");
                sb.append(",\"Hg_methyl_ng_m2\"");
                sb.append(",\"MeHg_demethyl_ng_m2\"");
                sb.append(",\"MeHg_demethyl_lay2_ng_m2\"");
                sb.append(",\"Hg_red_ng_m2\"");
                sb.append(",\"4_lay_Hg_Litterfall_total\"");
                sb.append(",\"ET_total\"");
                sb.append(",\"VSA\"");
                sb.append(",\"Surface_runoff\"");
                Mercury.appendCsvHeaderSequence(sb, "Subsurface_runoff", 4);
                sb.append(",\"HgII_total_flux_from_dep_ng_m2\"");
                sb.append(",\"Rain\"");
                Mercury.appendCsvHeaderSequence(sb, "DOC_soilpool", 4);
                sb.append(",\"4_lay_DOC_soilpool_Total\"");
                Mercury.appendCsvHeaderSequence(sb, "DON_soilpool", 4);
                sb.append(",\"4_lay_DON_soilpool_Total\"");
                Mercury.appendCsvHeaderSequence(sb, "NH4_soilpool", 4);
                sb.append(",\"4_lay_NH4_soilpool_Total\"");
                Mercury.appendCsvHeaderSequence(sb, "NO3_soilpool", 4);
                sb.append(",\"4_lay_NO3_soilpool_Total\"");
                Mercury.appendCsvHeaderSequence(sb, "HgII_soilpool", 4);
                Mercury.appendCsvHeaderSequence(sb, "MeHg_soilpool", 4);
                Mercury.appendCsvHeaderSequence(sb, "SOC_soilpool", 4);
                sb.append(",\"4_lay_SOC_soilpool_Total\"");
                sb.append(",\"%_stream_in_watershed\"");
                Mercury.appendCsvHeaderSequence(sb, "Upland_THg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Upland_MeHg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Midland_THg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Midland_MeHg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Lowland_THg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Lowland_MeHg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Wetland_THg_ug_kg", 4);
                Mercury.appendCsvHeaderSequence(sb, "Wetland_MeHg_ug_kg", 4);
                sb.append(",\"biomasspool\"");
                this.woutPerDayData.println(sb.toString());
            }

            // Per-layer subsurface runoff, written as four columns.
            TemporalData subsurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());

            // Loop is written one-based and the year comes from the clock, so one call writes rows
            // for the clock's current year.
            int curLoop = clock.getLoop() + 1;
            int curYear = clock.getYear();
            // startAt is 0 in the first simulated year, otherwise the SimulatorClock.getDayCount
            // value for syear through the previous year; it only shifts the Step column.
            int startAt = (gS.syear == curYear) ? 0 : SimulatorClock.getDayCount(gS.syear, curYear - 1);
            // One row per day of the current year, from the clock's day count.
            int emitCount = clock.getDaysInYear();

            for (iDay = 0; iDay < emitCount; iDay++) {
                final int iNow = startAt + iDay;

                // The daily series are read at the day-of-year index, while the Step column uses
                // iNow.
                float runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText()).getLayeredSumFlt(iDay);
                float qtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText()).getLayeredSumFlt(iDay);
                float qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).getLayeredSumFlt(iDay);
                float qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getLayeredSumFlt(iDay);
                float allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText()).getLayeredSumFlt(iDay);
                float vsa = gS.getDailyData(GlobalState.Daily.VSA.getKeyText()).getLayeredSumFlt(iDay);
                float surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText()).getLayeredSumFlt(iDay);
                float allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText()).getLayeredSumFlt(iDay);
                float allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText()).getLayeredSumFlt(iDay);
                float allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText()).getLayeredSumFlt(iDay);
                float allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText()).getLayeredSumFlt(iDay);
                float allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText()).getLayeredSumFlt(iDay);
                float allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText()).getLayeredSumFlt(iDay);

                StringBuilder sb = new StringBuilder();
                sb.append(curLoop); // Loop
                sb.append(new StringBuilder(",").append(iNow).toString());
                sb.append(new StringBuilder(",").append(curYear).toString());
                sb.append(new StringBuilder(",").append(iDay + 1).toString());
                // THg concentration is (qtHg + qtMeHg) * 1e9 / runoff: 2e-9 and 1e-10 with runoff
                // 2 give 1.05; zero runoff gives infinity or NaN in float arithmetic, not an
                // exception.
                sb.append(new StringBuilder(",").append((this.qtHg[iDay] * 1.0e9f + this.qtMeHg[iDay] * 1.0e9f) / runoff).toString());
                sb.append(new StringBuilder(",").append((this.qtMeHg[iDay] * 1.0e9f) / runoff).toString());
                sb.append(new StringBuilder(",").append(runoff).toString());
                sb.append(new StringBuilder(",").append(runoff * mmd_to_cfs).toString());
                sb.append(new StringBuilder(",").append(qtDin).toString());
                sb.append(new StringBuilder(",").append(qtDon).toString());
                sb.append(new StringBuilder(",").append(qtDoc).toString());
                // Deposition, methylation, demethylation and reduction use layer 0, plus layer 1
                // demethylation, each scaled by 1e9.
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanHgDep[iDay][0]).toString());
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanMeHgDep[iDay][0]).toString());
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanHgMethyl[iDay][0]).toString());
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanHgDemethyl[iDay][0]).toString());
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanHgDemethyl[iDay][1]).toString());
                sb.append(new StringBuilder(",").append(1.0e9 * this.LayMeanHgRed[iDay][0]).toString());
                // Litterfall is summed over all four layers without the 1e9 scaling.
                sb.append(new StringBuilder(",").append(this.LayMeanHgLit[iDay][0] + this.LayMeanHgLit[iDay][1] + this.LayMeanHgLit[iDay][2] + this.LayMeanHgLit[iDay][3]).toString());
                sb.append(new StringBuilder(",").append(allEt).toString());
                sb.append(new StringBuilder(",").append(vsa).toString());
                sb.append(new StringBuilder(",").append(surfaceRunoff).toString());
                Mercury.appendCsvTextSequenceLayerPrimary(sb, subsurfaceRunoff, 4, iDay);
                sb.append(new StringBuilder(",").append(this.VSA_Hg_Concentration[iDay] * 1e9).toString());
                sb.append(new StringBuilder(",").append(allRain).toString());
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanDOC, 4, iDay);
                sb.append(new StringBuilder(",").append(allDoc).toString());
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanDON, 4, iDay);
                sb.append(new StringBuilder(",").append(allDon).toString());
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanNitrogen, 4, iDay);
                sb.append(new StringBuilder(",").append(allNh4).toString());
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanNitrate, 4, iDay);
                sb.append(new StringBuilder(",").append(allNo3).toString());
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanHg, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanMeHg, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.LayMeanSOC, 4, iDay);
                sb.append(new StringBuilder(",").append(allHumus).toString());
                // Percentage of sid cells, from the day's fsc_day count.
                sb.append(new StringBuilder(",").append(100.0f * this.fsc_day[iDay] / sidCount).toString());
                // Class means are scaled by the outlet conversion factors, matching the ug_kg
                // column names.
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.THg_soil_UP, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.MeHg_soil_UP, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.THg_soil_MID, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.MeHg_soil_MID, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.THg_soil_LOW, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.MeHg_soil_LOW, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.THg_soil_WET, conversionVals, 4, iDay);
                Mercury.appendCsvTextSequenceLayerSecondary(sb, this.MeHg_soil_WET, conversionVals, 4, iDay);
                sb.append(new StringBuilder(",").append(gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText()).getLayeredSumFlt(iDay)).toString());

                this.woutPerDayData.println(sb.toString());
            }

            // PrintWriter hides write errors, so checkError is polled and a failure is sent to the
            // catch block as an IOException.
            if (this.woutPerDayData.checkError()) {
                throw new IOException();
            }

        } catch (Exception ex) {
            // Errors are logged and the writer closed; nothing is rethrown, so the run continues
            // without a complete results file.
            ex.printStackTrace();
            String warnMsg = new StringBuilder("Caught an exception trying to write daily results at Day=").append(iDay).toString();
            GlobalState.anonLogger.warning(warnMsg);
            warnMsg = new StringBuilder("Results file \"").append(fileName).append("\" may be missing or incomplete.").toString();
            GlobalState.anonLogger.warning(warnMsg);
            if (woutPerDayData != null) {
                this.woutPerDayData.close();
            }
        }
    }

    /**
     * Closes any output files which may have been opened.
     */
    public void closeAllOutputFiles() {
        // Closing and clearing the writer means a later writePerDayResults creates the file again
        // with a fresh header, since FileOutputStream truncates it.
        if (this.woutPerDayData != null) {
            this.woutPerDayData.close();
            this.woutPerDayData = null;
        }
    }

    /**
     * Processes the start of a simulation time step for spatially-organized variables.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doSurfaceStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        //
    }

    /**
     * Process a "surface" grid cell during a simulation time step for spatially-organized variables.
     * This target iteration variable is set by the simulator to iterate in the same order surface
     * runoff is calculated and routed to its next downstream neighbor.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     * @param isDependencyCell True if the cell is organized to be run inline or as a required dependency cell.
     */
    @Override
    public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        //
    }

    /**
     * Processes the end of a simulation time step for spatially-organized variables.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doSurfaceStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        //
    }

    /**
     * Process the start of a simulation time step.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doStepStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Must run before any doCellEnd of the step, which increments these counts.
        this.pixels_UP = 0.0f;
        this.pixels_MID = 0.0f;
        this.pixels_LOW = 0.0f;
        this.pixels_WET = 0.0f;
    }

    /**
     * Process the start of an organized soil cell.
     *
     * @param iCell The cell.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Rebuilds the per-cell coefficients that doCellLayer, doStepEnd and the flow hooks read
        // from instance fields.
        GlobalState gS = simEngine.getGlobalState();
        SoilParameters soil = gS.getSoilAt(iCell);

        for (int iLayer = 0; iLayer < 4; iLayer++) {
            float sdmm = soil.getLayerThickness(iLayer);

            // Example: exponent 4.0 and a 200 mm layer give 10000 / 200 = 50.
            this.Kd_Hg_DOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_DOC_exponent) / sdmm;
            this.Kd_Hg_SOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_SOC_exponent) / sdmm;
            this.Kd_Hg_Soil[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_Soil_exponent) / sdmm;
            this.Kd_MeHg_Soil[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_Soil_exponent) / sdmm;
            this.Kd_MeHg_DOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_DOC_exponent) / sdmm;
            this.Kd_MeHg_SOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_SOC_exponent) / sdmm;
            // Porosity 0.5, density 2650 and 200 mm give 0.5 * 2650 * 0.2 = 265.
            this.Soil[iLayer] = (1.0f - soil.getPorosityFraction(iLayer)) * this.Bulk_Density * (soil.getLayerThickness(iLayer) / 1000.0f);
        }

        // Both factors equal 1 at 20 degrees and rise above 1 when warmer.
        this.theta_temp_fxn = (float) Math.pow(1.08, gS.getAirTemperature(iCell) - 20.0);
        this.demethyl_theta_temp_fxn = (float) Math.pow(1.04, gS.getAirTemperature(iCell) - 20.0);

        // The configuration report is written once, at step 0 while handling the outlet, unless
        // all output is suppressed; a failure only logs a warning.
        if (!gS.getAllOutputFileSuppression() && gS.getClock().getStep() == 0 && iCell == gS.getOutletI()) {
            try {
                IoUtils.writeToFile(this.reportConfiguration(gS), gS.getOutputFullName("Mercury_Parameters.txt"));
            } catch (Exception e) {
                String failMsg = "Cannot write Mercury_Parameters configuration report file.";
                GlobalState.anonLogger.warning(failMsg);
            }
        }

    }

    /**
     * Process an organized soil layer of a cell.
     *
     * @param iCell The cell.
     * @param iLayer The soil layer.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doCellLayer(int iCell, int iLayer, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        final GlobalState gS = simEngine.getGlobalState();
        final ISimulatorClock clock = gS.getClock();
        final int iDay = clock.getZeroBasedDayOfYear();
        // dty equals the 1.0f / 365 that Mercury4d computes, and pt is a constant multiplier of 1.
        float pt = 1.0f;
        float dty = 0.002739726f;
        // Relative to thickness / 1000, so a 100 mm layer gives a depth ratio of 0.02 / 0.1 = 0.2
        // in the reduction term.
        float red_depth = 0.02f;
        // Litterfall is split 99.9 % to Hg and 0.1 % to MeHg.
        float Hg_THg = 0.999f;
        float MeHg_THg = 0.001f;
        float Red_Demethylation = 0.0f;
        float Methylation = 0.0f;
        float Reductive_Source = 0.0f;
        float Hg_deposition = 0.0f;
        float MeHg_deposition = 0.0f;
        float Hg1 = 0.0f;
        float MeHg1 = 0.0f;
        float DenitWaterFF = 0.0f;
        float Hg_Litterfall = 0.0f;
        float MeHg_Litterfall = 0.0f;

        // Values at the start of this step; all rates below use these, not partly updated ones.
        Hg1 = psm_Hg.getValueFlt(iCell, iLayer);
        MeHg1 = psm_MeHg.getValueFlt(iCell, iLayer);

        // Read from the step state under the Psm4dLsr key, so that model must have stored it
        // earlier in the step.
        double humusDecomposedCarbon = stepState.getDouble(Psm4dLsr.SharedStateType.HUMUS_DECOMPOSED_CARBON.getKeyText());

        SoilParameters soil = gS.getSoilAt(iCell);
        // No deposition where ln(flow accumulation) reaches the stream threshold, the top-layer
        // water depth is at least this layer's porosity times the top thickness, and water is
        // standing; otherwise only layer 0 receives it.
        if (Math.log(gS.getFaccAt(iCell)) >= gS.strm
            && gS.getSzAt(iCell, 0) >= soil.getPorosityFraction(iLayer) * soil.getLayerThickness(0)
            && gS.getStandingWaterAt(iCell) > 0) {
            Hg_deposition = 0.0f;
            MeHg_deposition = 0.0f;
        } else if (iLayer == 0) {
            // Deposition is (coefficient * rain + coefficient * snowmelt) / (meanRain * 365); rain
            // 10, no melt and meanRain 3 give 9.85e-6 * 10 / 1095 ≈ 9.0e-8.
            Hg_deposition = (this.throughfall_Hg * gS.getRainAt(iCell, clock) + this.snowmelt_Hg * gS.getSnowMelt(iCell, clock))
                / (this.meanRain * 365.0f);
            MeHg_deposition = (this.throughfall_MeHg * gS.getRainAt(iCell, clock) + this.snowmelt_MeHg * gS.getSnowMelt(iCell, clock))
                / (this.meanRain * 365.0f);
        } else {
            Hg_deposition = 0.0f;
            MeHg_deposition = 0.0f;
        }

        // With saturation s = sz * 100 / (thickness * porosity), this curve runs from near 0 to
        // near 1: s = 50 gives 0.5, s = 100 about 0.97, s = 0 about 0.03.
        DenitWaterFF = 0.5f + (float) Math.atan(2.1991148f * (0.1f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f;

        // Adds a steeper curve centred at s ≈ 83.3 to the first, so the sum runs from 0 to 2; s =
        // 100 gives about 0.97 + 0.98 ≈ 1.95.
        float Reduction_curve = 0.5f + (float) Math.atan(2.1991148f * (0.1f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f
            + (0.5f + (float) Math.atan(15.707964f * (0.06f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f);

        // Wetland is ln at least 2.5, upland is [0, 0.83), and everything else, including ln below
        // 0, takes the general rates.
        double logFaccAtCell = Math.log(gS.getFaccAt(iCell));
        // Wetlands methylate only in layer 0 with the WET rate and use their own layer-1
        // demethylation rate; layers 2 and 3 have no conversion.
        if (logFaccAtCell >= 2.5) {
            if (iLayer == 0) {
                Red_Demethylation = this.Demethyl_rate_constant * MeHg1 * DenitWaterFF * this.demethyl_theta_temp_fxn;
                Methylation = this.Methyl_rate_constant_WET * Hg1 * DenitWaterFF * this.theta_temp_fxn;
            } else if (iLayer == 1) {
                Red_Demethylation = this.Demethyl_rate_constant_lay2_WET * MeHg1 * DenitWaterFF * this.demethyl_theta_temp_fxn;
                Methylation = 0.0f;
            } else if (iLayer == 2 || iLayer == 3) {
                Red_Demethylation = 0.0f;
                Methylation = 0.0f;
            }
        } else if (logFaccAtCell < 0.83 && logFaccAtCell >= 0.0) {
            if (iLayer == 0) {
                Red_Demethylation = this.Demethyl_rate_constant * MeHg1 * DenitWaterFF * this.demethyl_theta_temp_fxn;
                Methylation = this.Methyl_rate_constant * Hg1 * DenitWaterFF * this.theta_temp_fxn;
            } else if (iLayer == 1) {
                Red_Demethylation = this.Demethyl_rate_constant_lay2_Uplands * MeHg1 * DenitWaterFF * demethyl_theta_temp_fxn;
                Methylation = 0.0f;
            } else if (iLayer == 2 || iLayer == 3) {
                Red_Demethylation = 0.0f;
                Methylation = 0.0f;
            }
        } else {
            if (iLayer == 0) {
                Red_Demethylation = this.Demethyl_rate_constant * MeHg1 * DenitWaterFF * this.demethyl_theta_temp_fxn;
                Methylation = this.Methyl_rate_constant * Hg1 * DenitWaterFF * this.theta_temp_fxn;
            } else if (iLayer == 1) {
                Red_Demethylation = this.Demethyl_rate_constant_lay2 * MeHg1 * DenitWaterFF * this.demethyl_theta_temp_fxn;
                Methylation = 0.0f;
            } else if (iLayer == 2 || iLayer == 3) {
                Red_Demethylation = 0.0f;
                Methylation = 0.0f;
            }
        }

        // Example: rate 1e-4, depth ratio 0.2, Hg 0.01, curve 1 and factor 1 give 2e-7 removed
        // from layer 0.
        if (iLayer == 0) {
            Reductive_Source = this.Reduction_rate_constant * (red_depth / (soil.getLayerThickness(iLayer) / 1000.0f)) * Hg1 * Reduction_curve * theta_temp_fxn;
        } else {
            Reductive_Source = 0.0f;
        }

        // Decomposed carbon 100 gives 100 * 0.002739726 * 3.9e-8 * 0.999 ≈ 1.07e-8 Hg; the same
        // input reaches every layer.
        Hg_Litterfall = ((float) humusDecomposedCarbon) * pt * dty * this.THgTC * Hg_THg;
        MeHg_Litterfall = ((float) humusDecomposedCarbon) * pt * dty * this.THgTC * MeHg_THg;

        // The lock serialises writes to the shared scratch arrays and day totals, but Hg2 and
        // MeHg2 still hold only one cell's layers at a time.
        synchronized (this) {
            // Methylation and demethylation move mass between the two pools, keeping their sum;
            // only deposition, litterfall and reduction change the total.
            this.MeHg2[iLayer] = MeHg1 + MeHg_deposition + MeHg_Litterfall + Methylation - Red_Demethylation;
            this.Hg2[iLayer] = Hg1 + Hg_deposition + Hg_Litterfall + Red_Demethylation - Reductive_Source - Methylation;

            this.LayMeanHg[iDay][iLayer] += this.Hg2[iLayer];
            this.LayMeanMeHg[iDay][iLayer] += this.MeHg2[iLayer];
            this.LayMeanDOC[iDay][iLayer] += gS.getDocAt(iCell, iLayer);

            // SOC means add the carbon of the humus pool via the soil's conversion, not the raw
            // humus value.
            float humusT2 = gS.getHumusAt(iCell, iLayer);
            float humusCarbonT2 = soil.getCarbonHumus(humusT2);

            this.LayMeanSOC[iDay][iLayer] += humusCarbonT2;
            this.LayMeanNitrogen[iDay][iLayer] += gS.getNh4At(iCell, iLayer);
            this.LayMeanNitrate[iDay][iLayer] += gS.getNo3At(iCell, iLayer);
            this.LayMeanDON[iDay][iLayer] += gS.getDonAt(iCell, iLayer);

            this.LayMeanHgDep[iDay][iLayer] += Hg_deposition;
            this.LayMeanHgRed[iDay][iLayer] += Reductive_Source;

            this.LayMeanHgMethyl[iDay][iLayer] += Methylation;
            this.LayMeanHgDemethyl[iDay][iLayer] += Red_Demethylation;
            this.LayMeanMeHgDep[iDay][iLayer] += MeHg_deposition;
            this.LayMeanHgLit[iDay][iLayer] += Hg_Litterfall;
        }
    }

    /**
     * Process the end of an organized soil cell.
     *
     * @param iCell The cell.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Commits the four layer results from doCellLayer; doCellLayer must have run for every
        // layer of this cell first.
        GlobalState gS = simEngine.getGlobalState();
        ISimulatorClock clock = gS.getClock();
        int iDay = clock.getZeroBasedDayOfYear();

        for (int iLayer = 0; iLayer < 4; iLayer++) {
            psm_Hg.setValue(iCell, iLayer, this.Hg2[iLayer]);
            psm_MeHg.setValue(iCell, iLayer, this.MeHg2[iLayer]);
        }

        // Class sums use the updated pools; the wetland band here stops below ln 5.0, so cells at
        // or above it are counted in no class even though doCellLayer treats them as wetlands.
        double logFaccAtCell = Math.log(gS.getFaccAt(iCell));
        if (logFaccAtCell < 0.83 && logFaccAtCell >= 0.0) {
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                this.THg_soil_UP[iDay][iLayer] += (this.psm_Hg.getValueFlt(iCell, iLayer) + this.psm_MeHg.getValueFlt(iCell, iLayer));
                this.MeHg_soil_UP[iDay][iLayer] += this.psm_MeHg.getValueFlt(iCell, iLayer);
            }
            this.pixels_UP++;
        }

        if (logFaccAtCell < 1.66 && logFaccAtCell >= 0.83) {
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                this.THg_soil_MID[iDay][iLayer] += (this.psm_Hg.getValueFlt(iCell, iLayer) + this.psm_MeHg.getValueFlt(iCell, iLayer));
                this.MeHg_soil_MID[iDay][iLayer] += this.psm_MeHg.getValueFlt(iCell, iLayer);
            }
            this.pixels_MID++;
        }

        if (logFaccAtCell < 2.5 && logFaccAtCell >= 1.66) {
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                this.THg_soil_LOW[iDay][iLayer] += (this.psm_Hg.getValueFlt(iCell, iLayer) + this.psm_MeHg.getValueFlt(iCell, iLayer));
                this.MeHg_soil_LOW[iDay][iLayer] += this.psm_MeHg.getValueFlt(iCell, iLayer);
            }
            this.pixels_LOW++;
        }

        if (logFaccAtCell < 5.0 && logFaccAtCell >= 2.5) {
            for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
                this.THg_soil_WET[iDay][iLayer] += (this.psm_Hg.getValueFlt(iCell, iLayer) + this.psm_MeHg.getValueFlt(iCell, iLayer));
                this.MeHg_soil_WET[iDay][iLayer] += this.psm_MeHg.getValueFlt(iCell, iLayer);
            }
            this.pixels_WET++;
        }

    }

    /**
     * Processes the end of a simulation time step.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void doStepEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Turns the day's sums into watershed means and class means once every cell has been
        // processed.
        final GlobalState gS = simEngine.getGlobalState();
        final int iDay = gS.getClock().getZeroBasedDayOfYear();
        final int sidCount = gS.getSidCount();

        // Only the chemistry accumulators are divided here; the lateral and vertical ones are
        // scaled in the flow methods.
        for (int iLayer = 0; iLayer < 4; iLayer++) {
            this.LayMeanHg[iDay][iLayer] /= sidCount;
            this.LayMeanMeHg[iDay][iLayer] /= sidCount;
            this.LayMeanDOC[iDay][iLayer] /= sidCount;
            this.LayMeanSOC[iDay][iLayer] /= sidCount;
            this.LayMeanNitrogen[iDay][iLayer] /= sidCount;
            this.LayMeanNitrate[iDay][iLayer] /= sidCount;
            this.LayMeanDON[iDay][iLayer] /= sidCount;
            this.LayMeanHgDep[iDay][iLayer] /= sidCount;
            this.LayMeanHgRed[iDay][iLayer] /= sidCount;
            this.LayMeanHgMethyl[iDay][iLayer] /= sidCount;
            this.LayMeanHgDemethyl[iDay][iLayer] /= sidCount;
            this.LayMeanMeHgDep[iDay][iLayer] /= sidCount;
            this.LayMeanHgLit[iDay][iLayer] /= sidCount;

            // Each fraction shares the denominator 1 + Kd_DOC*DOC + Kd_SOC*SOC + Kd_Soil*Soil, and
            // the DOC one adds the dissolved 1, so the three sum to 1: terms 1, 2 and 1 give 0.4,
            // 0.4 and 0.2. The Kd and Soil values are those of the last cell seen by doCellStart.
            this.frac_HgDOC[iDay][iLayer] = (this.Kd_Hg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + 1) / (1 + this.Kd_Hg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
            this.frac_HgSOC[iDay][iLayer] = (this.Kd_Hg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer]) / (1 + this.Kd_Hg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
            this.frac_HgSoil[iDay][iLayer] = (this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]) / (1 + this.Kd_Hg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);

            this.frac_MeHgDOC[iDay][iLayer] = (this.Kd_MeHg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + 1) / (1 + this.Kd_MeHg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
            this.frac_MeHgSOC[iDay][iLayer] = (this.Kd_MeHg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer]) / (1 + this.Kd_MeHg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
            this.frac_MeHgSoil[iDay][iLayer] = (this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]) / (1 + this.Kd_MeHg_DOC[iLayer] * this.LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * this.LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);

            // A class with no cells makes this a float division by zero, giving NaN or infinity in
            // the output instead of an exception.
            this.THg_soil_UP[iDay][iLayer] /= this.pixels_UP;
            this.MeHg_soil_UP[iDay][iLayer] /= this.pixels_UP;
            this.THg_soil_MID[iDay][iLayer] /= this.pixels_MID;
            this.MeHg_soil_MID[iDay][iLayer] /= this.pixels_MID;
            this.THg_soil_LOW[iDay][iLayer] /= this.pixels_LOW;
            this.MeHg_soil_LOW[iDay][iLayer] /= this.pixels_LOW;
            this.THg_soil_WET[iDay][iLayer] /= this.pixels_WET;
            this.MeHg_soil_WET[iDay][iLayer] /= this.pixels_WET;
        }
    }

    /**
     * The start of a lateral flow iteration.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void lateralFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Fresh zeroed fraction arrays each iteration, so no fraction carries over from a previous
        // step.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        for (HFlowSharedStateType enHFlow : HFlowSharedStateType.values()) {
            stepState.setDoubleArray(enHFlow.getKeyText(), new double[layerCount]);
        }

        // Stream losses restart at zero for the iteration; lateralFlow adds to them and
        // lateralFlowEnd averages them.
        this.qtHg[iDay] = 0.0f;
        this.qtMeHg[iDay] = 0.0f;
        this.qtHglay1[iDay] = 0.0f;
        this.qtHglay2[iDay] = 0.0f;
        this.qtHglay3[iDay] = 0.0f;
        this.qtHglay4[iDay] = 0.0f;
        this.qtMeHglay1[iDay] = 0.0f;
        this.qtMeHglay2[iDay] = 0.0f;
        this.qtMeHglay3[iDay] = 0.0f;
        this.qtMeHglay4[iDay] = 0.0f;
    }

    /**
     * Process the start of a lateral flow cell.
     *
     * @param iCell The cell.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     * @param isDependencyCell True if the cell is organized to be run inline or as a required dependency cell.
     */
    @Override
    public void lateralFlowCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        // Dependency-cell mode stops the run with an exception rather than computing lateral flow.
        if (isDependencyCell) {
            throw new RuntimeException("VELMA Mercury Model does NOT support dependecyCell (Parallel VELMA) configurations!");
        }
    }

    /**
     * Process a lateral flow calculation for the Hg and MeHg pools.
     *
     * @param iCell The cell.
     * @param adjDirection The adjacent direction for the iCell variable.
     * @param ww The sum of all applicable head-driven differentials for lateral flow.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     * @param isDependencyCell True if the cell is organized to be run inline or as a required dependency cell.
     */
    @Override
    public void lateralFlow(int iCell, int adjDirection, double ww, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        // Called per neighbour direction; only neighbours lower on the DEM receive mass.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();
        int iAdjacent = gS.getAdjacentCellIndex(iCell, adjDirection);
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        double[] fww_Hg = stepState.getDoubleArray(Mercury.HFlowSharedStateType.FWW_HG.getKeyText());
        double[] fww_MeHg = stepState.getDoubleArray(Mercury.HFlowSharedStateType.FWW_MEHG.getKeyText());

        // Equal or higher neighbours are skipped, leaving the fraction arrays with whatever they
        // held before this call.
        if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) {
            SoilParameters soil = gS.getSoilAt(iCell);
            for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
                double lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
                double waterFlow;
                if (iLayer == 0) {
                    double surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
                    // Flow fraction is outflow / stored water, with surface outflow added for
                    // layer 0; outflow 5 and storage 50 give 0.1. Zero storage with any outflow
                    // gives infinity, which the cap below turns into 1.
                    waterFlow = (surfaceLateralOutflow + lateralOutflow) / waterStored;
                } else {
                    waterFlow = lateralOutflow / waterStored;
                }

                // DOC loss fraction times flow fraction, capped at 1; 0.5 * 0.1 gives 0.05.
                double fww_doc = soil.getDocLossFraction() * waterFlow;
                if (fww_doc > 1.0) {
                    fww_doc = 1.0;
                }

                double adjDoc = gS.getDocAt(iAdjacent, iLayer);
                double adjHumus = gS.getHumusAt(iAdjacent, iLayer);
                // The Hg fraction multiplies the DOC fraction by the neighbour's Hg amount and its
                // dissolved share, from the neighbour's DOC and humus; it is capped at 1.
                fww_Hg[iLayer] = fww_doc * this.psm_Hg.getValueFlt(iAdjacent, iLayer) * (this.Kd_Hg_DOC[iLayer] * adjDoc + 1.0) / (1.0 + this.Kd_Hg_DOC[iLayer] * adjDoc + this.Kd_Hg_SOC[iLayer] * adjHumus + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
                if (fww_Hg[iLayer] > 1.0) {
                    fww_Hg[iLayer] = 1.0;
                }
                fww_MeHg[iLayer] = fww_doc * this.psm_MeHg.getValueFlt(iAdjacent, iLayer) * (this.Kd_MeHg_DOC[iLayer] * adjDoc + 1.0) / (1.0 + this.Kd_MeHg_DOC[iLayer] * adjDoc + this.Kd_MeHg_SOC[iLayer] * adjHumus + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
                if (fww_MeHg[iLayer] > 1.0) {
                    fww_MeHg[iLayer] = 1.0;
                }

                // Slope to this neighbour divided by ww, the summed slopes, splits the move by
                // gradient: slopes 0.3 and 0.1 give shares 0.75 and 0.25.
                double adjDemDiffWw = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(adjDirection) / ww;

                // Transfer to the lower adjacent cell:
                double hgTransfer = fww_Hg[iLayer] * psm_Hg.getValueFlt(iCell, iLayer) * adjDemDiffWw;
                // Only the neighbour is updated here; lateralFlowCellEnd takes the mass out of the
                // source cell afterwards.
                psm_Hg.setValue(iAdjacent, iLayer, psm_Hg.getValueFlt(iAdjacent, iLayer) + hgTransfer);
                double meHgTransfer = fww_MeHg[iLayer] * psm_MeHg.getValueFlt(iCell, iLayer) * adjDemDiffWw;
                psm_MeHg.setValue(iAdjacent, iLayer, psm_MeHg.getValueFlt(iAdjacent, iLayer) + meHgTransfer);

                // Loss into the stream:
                if (Math.log(gS.getFaccAt(iCell)) < gS.strm && Math.log(gS.getFaccAt(iAdjacent)) >= gS.strm) {
                    double hgLoss = fww_Hg[iLayer] * psm_Hg.getValueFlt(iCell, iLayer) * adjDemDiffWw;
                    double meHgLoss = fww_MeHg[iLayer] * psm_MeHg.getValueFlt(iCell, iLayer) * adjDemDiffWw;
                    this.qtHg[iDay] += hgLoss;
                    this.qtMeHg[iDay] += meHgLoss;
                    // The running total is floored at 0, so a negative transfer cannot leave a
                    // negative daily loss.
                    if (this.qtHg[iDay] < 0) {
                        this.qtHg[iDay] = 0;
                    }
                    if (this.qtMeHg[iDay] < 0) {
                        this.qtMeHg[iDay] = 0;
                    }

                    // Per-layer loss totals are kept only for McTier runs.
                    if (this.McTier) {
                        if (iLayer == 0) {
                            this.qtHglay1[iDay] = (float) (this.qtHglay1[iDay] + (fww_Hg[0] * this.psm_Hg.getValueFlt(iCell, 0) * adjDemDiffWw));
                        } else if (iLayer == 1) {
                            this.qtHglay2[iDay] = (float) (this.qtHglay2[iDay] + (fww_Hg[1] * this.psm_Hg.getValueFlt(iCell, 1) * adjDemDiffWw));
                        } else if (iLayer == 2) {
                            this.qtHglay3[iDay] = (float) (this.qtHglay3[iDay] + (fww_Hg[2] * this.psm_Hg.getValueFlt(iCell, 2) * adjDemDiffWw));
                        } else if (iLayer == 3) {
                            this.qtHglay4[iDay] = (float) (this.qtHglay4[iDay] + (fww_Hg[3] * this.psm_Hg.getValueFlt(iCell, 3) * adjDemDiffWw));
                        }

                        if (iLayer == 0) {
                            this.qtMeHglay1[iDay] = (float) (this.qtMeHglay1[iDay] + (fww_MeHg[0] * this.psm_MeHg.getValueFlt(iCell, 0) * adjDemDiffWw));
                        } else if (iLayer == 1) {
                            this.qtMeHglay2[iDay] = (float) (this.qtMeHglay2[iDay] + (fww_MeHg[1] * this.psm_MeHg.getValueFlt(iCell, 1) * adjDemDiffWw));
                        } else if (iLayer == 2) {
                            this.qtMeHglay3[iDay] = (float) (this.qtMeHglay3[iDay] + (fww_MeHg[2] * this.psm_MeHg.getValueFlt(iCell, 2) * adjDemDiffWw));
                        } else if (iLayer == 3) {
                            this.qtMeHglay4[iDay] = (float) (this.qtMeHglay4[iDay] + (fww_MeHg[3] * this.psm_MeHg.getValueFlt(iCell, 3) * adjDemDiffWw));
                        }
                    }
                }
            }
        }
    }

    /**
     * Process the end of a lateral flow cell.
     *
     * @param iCell The cell.
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     * @param isDependencyCell True if the cell is organized to be run inline or as a required dependency cell.
     */
    @Override
    public void lateralFlowCellEnd(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
        // Takes the outflow from the source cell after all its neighbours were handled, using the
        // fractions left by the most recent qualifying lateralFlow call.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        double[] fww_Hg = stepState.getDoubleArray(Mercury.HFlowSharedStateType.FWW_HG.getKeyText());
        double[] fww_MeHg = stepState.getDoubleArray(Mercury.HFlowSharedStateType.FWW_MEHG.getKeyText());

        double[] Hg1 = new double[4];
        double[] Hg2 = new double[4];
        double[] MeHg1 = new double[4];
        double[] MeHg2 = new double[4];
        // Each layer keeps 1 - fraction: 0.01 with a fraction of 0.2 leaves 0.008 and records
        // 0.002 as lateral loss.
        for (int iLayer = 0; iLayer < layerCount; iLayer++) {
            Hg1[iLayer] = this.psm_Hg.getValueFlt(iCell, iLayer);
            MeHg1[iLayer] = this.psm_MeHg.getValueFlt(iCell, iLayer);
            this.psm_Hg.setValue(iCell, iLayer, this.psm_Hg.getValueFlt(iCell, iLayer) * (1.0 - fww_Hg[iLayer]));
            this.psm_MeHg.setValue(iCell, iLayer, this.psm_MeHg.getValueFlt(iCell, iLayer) * (1.0 - fww_MeHg[iLayer]));
            Hg2[iLayer] = this.psm_Hg.getValueFlt(iCell, iLayer);
            MeHg2[iLayer] = this.psm_MeHg.getValueFlt(iCell, iLayer);
            // The day's lateral total gains this cell's loss and is then divided by the sid count
            // again on every call.
            this.LayMeanHgLat[iDay][iLayer] = (float) (this.LayMeanHgLat[iDay][iLayer] + (Hg1[iLayer] - Hg2[iLayer]));
            this.LayMeanMeHgLat[iDay][iLayer] = (float) (this.LayMeanMeHgLat[iDay][iLayer] + (MeHg1[iLayer] - MeHg2[iLayer]));
            this.LayMeanHgLat[iDay][iLayer] /= gS.getSidCount();
            this.LayMeanMeHgLat[iDay][iLayer] /= gS.getSidCount();
        }
    }

    /**
     * The end of a lateral flow iteration.
     *
     * @param simEngine The VELMA simulator runtime engine.
     * @param stepState The local, non-shared, step state.
     */
    @Override
    public void lateralFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Runs after all cells, turning the raw stream-loss sums into per-watershed-cell values.
        GlobalState gS = simEngine.getGlobalState();
        double dSidCount = gS.getSidCount();
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        this.qtHglay1[iDay] /= dSidCount;
        this.qtHglay2[iDay] /= dSidCount;
        this.qtHglay3[iDay] /= dSidCount;
        this.qtHglay4[iDay] /= dSidCount;
        this.qtMeHglay1[iDay] /= dSidCount;
        this.qtMeHglay2[iDay] /= dSidCount;
        this.qtMeHglay3[iDay] /= dSidCount;
        this.qtMeHglay4[iDay] /= dSidCount;

        // McTier totals add layers one to three plus the VSA term; qtHglay4 is averaged but not
        // added.
        if (this.McTier) {
            this.qtHg[iDay] = this.qtHglay1[iDay] + this.qtHglay2[iDay] + this.qtHglay3[iDay] + this.VSA_Hg_Concentration[iDay];
            this.qtMeHg[iDay] = this.qtMeHglay1[iDay] + this.qtMeHglay2[iDay] + this.qtMeHglay3[iDay] + this.VSA_MeHg_Concentration[iDay];
        } else {
            // Other runs divide the raw total by the sid count and add the VSA term.
            this.qtHg[iDay] = (float) (this.qtHg[iDay] / dSidCount + this.VSA_Hg_Concentration[iDay]);
            this.qtMeHg[iDay] = (float) (this.qtMeHg[iDay] / dSidCount + this.VSA_MeHg_Concentration[iDay]);
        }
    }

    /**
     * Start of the vertical transport.
     *
     * @param simEngine An object which provides access to simulation calibration and runtime state.
     * @param stepState The local, non-shared, stepState.
     */
    @Override
    public void verticalFlowStart(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Allocates the step-state arrays that verticalFlow reads back by key; the T arrays carry
        // one extra slot.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_HG_T1.getKeyText(), new double[layerCount + 1]);
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_HG_T2.getKeyText(), new double[layerCount + 1]);
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_MEHG_T1.getKeyText(), new double[layerCount + 1]);
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_MEHG_T2.getKeyText(), new double[layerCount + 1]);
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_OTHER_HG.getKeyText(), new double[layerCount]);
        stepState.setDoubleArray(Mercury.VFlowSharedStateType.MERCURY_OTHER_MEHG.getKeyText(), new double[layerCount]);
    }

    /**
     * Process vertical transport from one soil layer to the next, from each soil layer.
     *
     * @param iCell The index into the global grid cell space.
     * @param simEngine An object which provides access to simulation calibration and runtime state.
     * @param stepState The local, non-shared, stepState.
     */
    @Override
    public void verticalFlow(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {

        // Splits each layer into a mobile dissolved part and a retained remainder, moves only the
        // mobile part vertically, then adds the two back together.
        GlobalState gS = simEngine.getGlobalState();
        int layerCount = gS.getLayerCount();
        int iDay = gS.getClock().getZeroBasedDayOfYear();

        double[] hgT1 = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_HG_T1.getKeyText()); // layerCount+1 array
        double[] hgT2 = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_HG_T2.getKeyText()); // layerCount+1 array
        double[] meHgT1 = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_MEHG_T1.getKeyText()); // layerCount+1 array
        double[] meHgT2 = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_MEHG_T2.getKeyText()); // layerCount+1 array
        double[] otherHg = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_OTHER_HG.getKeyText()); // layerCount array
        double[] otherMeHg = stepState.getDoubleArray(Mercury.VFlowSharedStateType.MERCURY_OTHER_MEHG.getKeyText()); // layerCount array

        for (int iLayer = 1; iLayer < layerCount + 1; iLayer++) {
            double humusAbove = gS.getValueAt(this.humusPoolKeyText, iCell, iLayer - 1);
            double docAbove = gS.getValueAt(this.docPoolKeyText, iCell, iLayer - 1);
            // Mobile share uses the same dissolved fraction as the lateral flow, with the raw
            // humus pool value as the SOC term and this model's Kd and Soil arrays.
            hgT1[iLayer] = this.psm_Hg.getValueFlt(iCell, iLayer - 1) * (this.Kd_Hg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_Hg_DOC[iLayer - 1] * docAbove + this.Kd_Hg_SOC[iLayer - 1] * humusAbove + this.Kd_Hg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);
            // The remainder is the pool minus its mobile share, so mobile plus remainder equals
            // the starting pool.
            otherHg[iLayer - 1] = this.psm_Hg.getValueFlt(iCell, iLayer - 1) - this.psm_Hg.getValueFlt(iCell, iLayer - 1) * (this.Kd_Hg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_Hg_DOC[iLayer - 1] * docAbove + this.Kd_Hg_SOC[iLayer - 1] * humusAbove + this.Kd_Hg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);
            meHgT1[iLayer] = this.psm_MeHg.getValueFlt(iCell, iLayer - 1) * (this.Kd_MeHg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_MeHg_DOC[iLayer - 1] * docAbove + this.Kd_MeHg_SOC[iLayer - 1] * humusAbove + this.Kd_MeHg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);
            otherMeHg[iLayer - 1] = this.psm_MeHg.getValueFlt(iCell, iLayer - 1) - this.psm_MeHg.getValueFlt(iCell, iLayer - 1) * (this.Kd_MeHg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_MeHg_DOC[iLayer - 1] * docAbove + this.Kd_MeHg_SOC[iLayer - 1] * humusAbove + this.Kd_MeHg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);
        }

        // Hands the mobile amounts in T1 and the loss factor to the shared vertical transport; the
        // results are then read from T2.
        VerticalChemicalTransport.verticalFlow(iCell, this.qf_Hg, hgT1, hgT2, simEngine);
        VerticalChemicalTransport.verticalFlow(iCell, this.qf_MeHg, meHgT1, meHgT2, simEngine);

        for (int iLayer = 0; iLayer < layerCount; iLayer++) {
            // New layer amount is the transported mobile part plus the untouched remainder.
            this.psm_Hg.setValue(iCell, iLayer, hgT2[iLayer + 1] + otherHg[iLayer]);
            this.psm_MeHg.setValue(iCell, iLayer, meHgT2[iLayer + 1] + otherMeHg[iLayer]);
            // Records T1 - T2, the net mobile change of the layer, then divides the running total
            // by the sid count.
            this.LayMeanHgVert[iDay][iLayer] = (float) (LayMeanHgVert[iDay][iLayer] + (hgT1[iLayer + 1] - hgT2[iLayer + 1]));
            this.LayMeanMeHgVert[iDay][iLayer] = (float) (LayMeanMeHgVert[iDay][iLayer] + (meHgT1[iLayer + 1] - meHgT2[iLayer + 1]));
            this.LayMeanHgVert[iDay][iLayer] /= gS.getSidCount();
            this.LayMeanMeHgVert[iDay][iLayer] /= gS.getSidCount();
        }
    }

    /**
     * End of the vertical transport.
     *
     * @param simEngine An object which provides access to simulation calibration and runtime state.
     * @param stepState The local, non-shared, stepState.
     */
    @Override
    public void verticalFlowEnd(VelmaSimulatorEngine simEngine, LocalStepState stepState) {
        // Logs a comma-separated Loss_Hg line at finest level with step, sid count, total and
        // per-layer Hg losses for the day.
        ISimulatorClock clock = simEngine.getGlobalState().getClock();

        int iStep = clock.getStep();
        int iDay = clock.getZeroBasedDayOfYear();
        StringBuilder sb = new StringBuilder("Loss_Hg");
        sb.append(new StringBuilder(",").append(iStep).toString());
        sb.append(new StringBuilder(",").append(simEngine.getGlobalState().getSidCount()).toString());
        sb.append(new StringBuilder(",").append(qtHg[iDay]).toString());
        sb.append(new StringBuilder(",").append(qtHglay1[iDay]).toString());
        sb.append(new StringBuilder(",").append(qtHglay2[iDay]).toString());
        sb.append(new StringBuilder(",").append(qtHglay3[iDay]).toString());
        sb.append(new StringBuilder(",").append(qtHglay4[iDay]).toString());

        GlobalState.anonLogger.finest(sb.toString());
    }

    //--------------------

    /**
     * Processes the Mercury Model.
     */
    @Deprecated
    public void Mercury4d(ISimulatorClock clock, GlobalState gS, Logger logger) {
        // Deprecated single pass: chemistry for every watershed cell, then commit, class sums and
        // averages, all in one method.
        int iDay = clock.getZeroBasedDayOfYear();
        float Hg_deposition[] = new float[4];
        float MeHg_deposition[] = new float[4];
        float Hg1[] = new float[4];
        float Hg2[] = new float[4];
        float MeHg1[] = new float[4];
        float MeHg2[] = new float[4];
        float DenitWaterFF[] = new float[4];
        float Red_Demethylation[] = new float[4];
        float Methylation[] = new float[4];
        float Reductive_Source[] = new float[4];
        float Hg_Litterfall[] = new float[4];
        float MeHg_Litterfall[] = new float[4];
        float red_depth = 0.02f;

        // Same 99.9 % / 0.1 % litterfall split as doCellLayer.
        float Hg_THg = 999.0f / 1000f;
        float MeHg_THg = 1.0f / 1000f;

        // Local counters, separate from the pixel fields used by doStepEnd.
        float pixels_UP = 0.0f;
        float pixels_MID = 0.0f;
        float pixels_LOW = 0.0f;
        float pixels_WET = 0.0f;

        // Vegetation factors: vivl = 0.45 * temperature factor * moisture factor, used only to
        // scale litterfall in this method.
        float viv_sm = 1.0f; // 0-1
        float viv_attemp = 1.0f; // degree C
        float viv_at[] = new float[4];
        float vivl[] = new float[4];

        float pt = 1.0f;

        float dty = 1.0f / 365.00f;

        // Kd values use the thickness of cell 0 and Soil uses the legacy porosity of gS.stty, so
        // all cells share one set of coefficients here.
        for (int iLayer = 0; iLayer < 4; iLayer++) {
            float sdmm = gS.getSoilAt(0).getLayerThickness(iLayer);
            Red_Demethylation[iLayer] = 0.0f;
            Methylation[iLayer] = 0.0f;
            Reductive_Source[iLayer] = 0.0f;

            this.Kd_Hg_DOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_DOC_exponent) / sdmm;
            this.Kd_Hg_SOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_SOC_exponent) / sdmm;
            this.Kd_Hg_Soil[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_Hg_Soil_exponent) / sdmm;
            this.Kd_MeHg_Soil[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_Soil_exponent) / sdmm;
            this.Kd_MeHg_DOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_DOC_exponent) / sdmm;
            this.Kd_MeHg_SOC[iLayer] = 1.0f * (float) Math.pow(10.0, this.Kd_MeHg_SOC_exponent) / sdmm;
            this.Soil[iLayer] = (1.0f - SoilParameters.getLegacyTsa(gS.stty)) * this.Bulk_Density * (gS.getSoilAt(0).getLayerThickness(iLayer) / 1000.0f);
        }

        int sidCount = gS.getSidCount();
        for (int iSid = 0; iSid < sidCount; iSid++) {
            int iCell = gS.getSidAt(iSid);
            SoilParameters soil = gS.getSoilAt(iCell);

            float theta_temp_fxn = (float) Math.pow(1.0800000429153442, gS.getAirTemperature(iCell, clock) - 20.0f);
            float demethyl_theta_temp_fxn = (float) Math.pow(1.04, gS.getAirTemperature(iCell, clock) - 20.0f);

            for (int iLayer = 0; iLayer < 4; iLayer++) {
                float sm = gS.getSoilMoistureAt(iCell, iLayer);
                viv_at[iLayer] = 1.0f;

                Hg1[iLayer] = psm_Hg.getValueFlt(iCell, iLayer);
                MeHg1[iLayer] = psm_MeHg.getValueFlt(iCell, iLayer);

                // Vegetation equations
                float bv = (float) Math.pow(((float) Math.pow(100.0f * sm / soil.getPorosityFraction(iLayer), 0.14) - (float) Math.pow(30.0, 0.14)) / ((float) Math.pow(30.0, 0.14) - (float) Math.pow(100.0, 0.14)), 2.0);
                viv_sm = 0.8f * (float) Math.pow(0.25, bv);

                // Both Spatial_T_P branches use the same air-temperature curve: 20 degrees gives
                // 0.0442 * e^1.386 ≈ 0.177.
                if (!gS.useSoilTemperature) {
                    if (this.Spatial_T_P) {
                        viv_attemp = 0.0442f * (float) Math.exp(0.0693f * gS.getAirTemperature(iCell, clock));
                    }
                    if (!this.Spatial_T_P) {
                        viv_attemp = 0.0442f * (float) Math.exp(0.0693f * gS.getAirTemperature(iCell, clock));
                    }
                    vivl[iLayer] = 0.45f * viv_attemp * viv_sm;
                }
                // With soil temperature, each layer uses its own ground temperature, and vivl
                // takes that layer's factor.
                if (gS.useSoilTemperature) { // use soil temperature throughout
                    float gTlayer1 = gS.getGroundTemperatureAt(iCell, 0);
                    float gTlayer2 = gS.getGroundTemperatureAt(iCell, 1);
                    float gTlayer3 = gS.getGroundTemperatureAt(iCell, 2);
                    float gTlayer4 = gS.getGroundTemperatureAt(iCell, 3);
                    // Piecewise curve: zero at or below -7.5 and at or above 45, 0.15 * ((T - 10)
                    // / 10)^4 up to 15 (0.15 at 0), and a parabola above 15 (about 0.33 at 30).
                    if (this.Permafrost) {
                        viv_at[0] = 0.000f;
                        viv_at[1] = 0.000f;
                        viv_at[2] = 0.000f;
                        viv_at[3] = 0.000f;
                        if (gTlayer1 > 15.0f) {
                            viv_at[0] = -0.15f * ((gTlayer1 - 2.50f) * (gTlayer1 - 45.00f)) / 187.50f;
                        }
                        if (gTlayer1 > -7.50f && gTlayer1 <= 15.00f) {
                            viv_at[0] = 0.15f * (float) Math.pow((gTlayer1 - 10.00f) / 10.00f, 4.0f);
                        }
                        if (gTlayer1 <= -7.5f) {
                            viv_at[0] = 0.000f;
                        }
                        if (gTlayer1 >= 45.0f) {
                            viv_at[0] = 0.000f;
                        }

                        if (gTlayer2 > 15.0f) {
                            viv_at[1] = -0.15f * ((gTlayer2 - 2.50f) * (gTlayer2 - 45.00f)) / 187.50f;
                        }
                        if (gTlayer2 > -7.50f && gTlayer2 <= 15.00f) {
                            viv_at[1] = 0.15f * (float) Math.pow((gTlayer2 - 10.00f) / 10.00f, 4.0f);
                        }
                        if (gTlayer2 <= -7.5f) {
                            viv_at[1] = 0.000f;
                        }
                        if (gTlayer2 >= 45.0f) {
                            viv_at[1] = 0.000f;
                        }

                        if (gTlayer3 > 15.0f) {
                            viv_at[2] = -0.15f * ((gTlayer3 - 2.50f) * (gTlayer3 - 45.00f)) / 187.50f;
                        }
                        if (gTlayer3 > -7.50f && gTlayer3 <= 15.00f) {
                            viv_at[2] = 0.15f * (float) Math.pow((gTlayer3 - 10.00f) / 10.00f, 4.0f);
                        }
                        if (gTlayer3 <= -7.5f) {
                            viv_at[2] = 0.000f;
                        }
                        if (gTlayer3 >= 45.0f) {
                            viv_at[2] = 0.000f;
                        }

                        if (gTlayer4 > 15.0f) {
                            viv_at[3] = -0.15f * ((gTlayer4 - 2.50f) * (gTlayer4 - 45.00f)) / 187.50f;
                        }
                        if (gTlayer4 > -7.50 && gTlayer4 <= 15.00f) {
                            viv_at[3] = 0.15f * (float) Math.pow((gTlayer4 - 10.00f) / 10.00f, 4.0f);
                        }
                        if (gTlayer4 <= -7.5) {
                            viv_at[3] = 0.000f;
                        }
                        if (gTlayer4 >= 45.0f) {
                            viv_at[3] = 0.000f;
                        }
                    } // If Permafrost = T
                    // Without permafrost each layer uses the same exponential curve as the
                    // air-temperature case.
                    if (!Permafrost) {
                        viv_at[0] = 0.0442f * (float) Math.exp(0.0693f * gTlayer1);
                        viv_at[1] = 0.0442f * (float) Math.exp(0.0693f * gTlayer2);
                        viv_at[2] = 0.0442f * (float) Math.exp(0.0693f * gTlayer3);
                        viv_at[3] = 0.0442f * (float) Math.exp(0.0693f * gTlayer4);
                    }

                    vivl[iLayer] = 0.45f * viv_at[iLayer] * viv_sm;
                }

                // No deposition on saturated stream cells with standing water.
                double logFaccAtCell = Math.log(gS.getFaccAt(iCell));
                // Same no-deposition rule as doCellLayer; otherwise deposition is computed only
                // when Spatial_T_P is false and only for layer 0.
                if (logFaccAtCell >= gS.strm && gS.getSzAt(iCell, 0) >= soil.getPorosityFraction(iLayer) * soil.getLayerThickness(0) && gS.getStandingWaterAt(iCell) > 0) {
                    Hg_deposition[iLayer] = 0.0f;
                    MeHg_deposition[iLayer] = 0.0f;
                } else if (!this.Spatial_T_P) {
                    if (iLayer == 0) {
                        Hg_deposition[iLayer] = (this.throughfall_Hg * gS.getRainAt(iCell, clock) + this.snowmelt_Hg * gS.getSnowMelt(iCell, clock)) / (this.meanRain * 365.0f);
                    } else {
                        Hg_deposition[iLayer] = 0.0f;
                    }
                    if (iLayer == 0) {
                        MeHg_deposition[iLayer] = (this.throughfall_MeHg * gS.getRainAt(iCell, clock) + this.snowmelt_MeHg * gS.getSnowMelt(iCell, clock)) / (this.meanRain * 365.0f);
                    } else {
                        MeHg_deposition[iLayer] = 0.0f;
                    }
                }
                // ----- FROM HERE ON IS THE MERCURY MODEL/EQUATIONS -----
                DenitWaterFF[iLayer] = 0.5f + (float) Math.atan(2.1991148f * (0.1f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f;

                float Reduction_curve = 0.5f + (float) Math.atan(2.1991148f * (0.1f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f +
                    (0.5f + (float) Math.atan(15.707964f * (0.06f * ((gS.getSzAt(iCell, iLayer) * 100.0f) / (soil.getLayerThickness(iLayer) * soil.getPorosityFraction(iLayer))) - 5.0f)) / 3.1415927f);

                if (Math.log(gS.getFaccAt(iCell)) >= 2.5) { // Wetlands
                    if (iLayer == 0) {
                        Methylation[iLayer] = this.Methyl_rate_constant_WET * Hg1[iLayer] * DenitWaterFF[iLayer] * theta_temp_fxn;
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                    } else if (iLayer == 1) {
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant_lay2_WET * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                        Methylation[iLayer] = 0.0f;
                    } else if (iLayer == 2 || iLayer == 3) {
                        Methylation[iLayer] = 0.0f;
                        Red_Demethylation[iLayer] = 0.0f;
                    }
                } else if ((float) Math.log(gS.getFaccAt(iCell)) < 0.83 && (float) Math.log(gS.getFaccAt(iCell)) >= 0.0f) { // Uplands
                    if (iLayer == 0) {
                        Methylation[iLayer] = this.Methyl_rate_constant * Hg1[iLayer] * DenitWaterFF[iLayer] * theta_temp_fxn;
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                    } else if (iLayer == 1) {
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant_lay2_Uplands * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                        Methylation[iLayer] = 0.0f;
                    } else if (iLayer == 2 || iLayer == 3) {
                        Methylation[iLayer] = 0.0f;
                        Red_Demethylation[iLayer] = 0.0f;
                    }
                } else {
                    if (iLayer == 0) {
                        Methylation[iLayer] = this.Methyl_rate_constant * Hg1[iLayer] * DenitWaterFF[iLayer] * theta_temp_fxn;
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                    } else if (iLayer == 1) {
                        Red_Demethylation[iLayer] = this.Demethyl_rate_constant_lay2 * MeHg1[iLayer] * DenitWaterFF[iLayer] * demethyl_theta_temp_fxn;
                        Methylation[iLayer] = 0.0f;
                    } else if (iLayer == 2 || iLayer == 3) {
                        Methylation[iLayer] = 0.0f;
                        Red_Demethylation[iLayer] = 0.0f;
                    }
                }

                if (iLayer == 0) {
                    Reductive_Source[iLayer] = this.Reduction_rate_constant * (red_depth / (soil.getLayerThickness(iLayer) / 1000.0f)) * Hg1[iLayer] * Reduction_curve * theta_temp_fxn;
                } else {
                    Reductive_Source[iLayer] = 0.0f;
                }

                float humus = gS.getHumusAt(iCell, iLayer);
                float humusCarbon = soil.getCarbonHumus(humus);

                // Litterfall here uses the layer's humus carbon times vivl, unlike doCellLayer,
                // which uses the decomposed carbon from the step state.
                Hg_Litterfall[iLayer] = humusCarbon * vivl[iLayer] * pt * dty * this.THgTC * Hg_THg;
                MeHg_Litterfall[iLayer] = humusCarbon * vivl[iLayer] * pt * dty * this.THgTC * MeHg_THg;

                MeHg2[iLayer] = MeHg1[iLayer] + MeHg_deposition[iLayer] + MeHg_Litterfall[iLayer] + Methylation[iLayer] - Red_Demethylation[iLayer];
                Hg2[iLayer] = Hg1[iLayer] + Hg_deposition[iLayer] + Hg_Litterfall[iLayer] + Red_Demethylation[iLayer] - Reductive_Source[iLayer] - Methylation[iLayer];

                this.LayMeanHg[iDay][iLayer] += Hg2[iLayer];
                this.LayMeanMeHg[iDay][iLayer] += MeHg2[iLayer];
                this.LayMeanDOC[iDay][iLayer] += gS.getDocAt(iCell, iLayer);
                this.LayMeanSOC[iDay][iLayer] += humusCarbon;
                this.LayMeanNitrogen[iDay][iLayer] += gS.getNh4At(iCell, iLayer);
                this.LayMeanNitrate[iDay][iLayer] += gS.getNo3At(iCell, iLayer);
                this.LayMeanDON[iDay][iLayer] += gS.getDonAt(iCell, iLayer);
                // Every layer's deposition row receives the layer-0 deposition value.
                this.LayMeanHgDep[iDay][iLayer] += Hg_deposition[0]; // ng/m2
                this.LayMeanHgRed[iDay][iLayer] += Reductive_Source[iLayer];

                this.LayMeanHgMethyl[iDay][iLayer] += Methylation[iLayer];
                this.LayMeanHgDemethyl[iDay][iLayer] += Red_Demethylation[iLayer];
                this.LayMeanMeHgDep[iDay][iLayer] += MeHg_deposition[0]; // ng/m2
                this.LayMeanHgLit[iDay][iLayer] += Hg_Litterfall[iLayer];
            }

            // Pools are committed per cell before class sums, so the sums see the new values.
            for (int iLayer = 0; iLayer < 4; iLayer++) {
                psm_Hg.setValue(iCell, iLayer, Hg2[iLayer]);
                psm_MeHg.setValue(iCell, iLayer, MeHg2[iLayer]);
            }

            // Class bands match doCellEnd, including the 5.0 upper limit for wetlands.
            if (Math.log(gS.getFaccAt(iCell)) < 0.83 && Math.log(gS.getFaccAt(iCell)) >= 0.0) { // Uplands
                THg_soil_UP[iDay][0] += psm_Hg.getValueFlt(iCell, 0) + psm_MeHg.getValueFlt(iCell, 0);
                THg_soil_UP[iDay][1] += psm_Hg.getValueFlt(iCell, 1) + psm_MeHg.getValueFlt(iCell, 1);
                THg_soil_UP[iDay][2] += psm_Hg.getValueFlt(iCell, 2) + psm_MeHg.getValueFlt(iCell, 2);
                THg_soil_UP[iDay][3] += psm_Hg.getValueFlt(iCell, 3) + psm_MeHg.getValueFlt(iCell, 3);
                MeHg_soil_UP[iDay][0] += psm_MeHg.getValueFlt(iCell, 0);
                MeHg_soil_UP[iDay][1] += psm_MeHg.getValueFlt(iCell, 1);
                MeHg_soil_UP[iDay][2] += psm_MeHg.getValueFlt(iCell, 2);
                MeHg_soil_UP[iDay][3] += psm_MeHg.getValueFlt(iCell, 3);
                pixels_UP += 1.0f;
            }

            if (Math.log(gS.getFaccAt(iCell)) < 1.66 && Math.log(gS.getFaccAt(iCell)) >= 0.83) { // Midslope
                THg_soil_MID[iDay][0] += psm_Hg.getValueFlt(iCell, 0) + psm_MeHg.getValueFlt(iCell, 0);
                THg_soil_MID[iDay][1] += psm_Hg.getValueFlt(iCell, 1) + psm_MeHg.getValueFlt(iCell, 1);
                THg_soil_MID[iDay][2] += psm_Hg.getValueFlt(iCell, 2) + psm_MeHg.getValueFlt(iCell, 2);
                THg_soil_MID[iDay][3] += psm_Hg.getValueFlt(iCell, 3) + psm_MeHg.getValueFlt(iCell, 3);
                MeHg_soil_MID[iDay][0] += psm_MeHg.getValueFlt(iCell, 0);
                MeHg_soil_MID[iDay][1] += psm_MeHg.getValueFlt(iCell, 1);
                MeHg_soil_MID[iDay][2] += psm_MeHg.getValueFlt(iCell, 2);
                MeHg_soil_MID[iDay][3] += psm_MeHg.getValueFlt(iCell, 3);
                pixels_MID += 1.0f;
            }

            if (Math.log(gS.getFaccAt(iCell)) < 2.5 && Math.log(gS.getFaccAt(iCell)) >= 1.66) { // Lowlands
                THg_soil_LOW[iDay][0] += psm_Hg.getValueFlt(iCell, 0) + psm_MeHg.getValueFlt(iCell, 0);
                THg_soil_LOW[iDay][1] += psm_Hg.getValueFlt(iCell, 1) + psm_MeHg.getValueFlt(iCell, 1);
                THg_soil_LOW[iDay][2] += psm_Hg.getValueFlt(iCell, 2) + psm_MeHg.getValueFlt(iCell, 2);
                THg_soil_LOW[iDay][3] += psm_Hg.getValueFlt(iCell, 3) + psm_MeHg.getValueFlt(iCell, 3);
                MeHg_soil_LOW[iDay][0] += psm_MeHg.getValueFlt(iCell, 0);
                MeHg_soil_LOW[iDay][1] += psm_MeHg.getValueFlt(iCell, 1);
                MeHg_soil_LOW[iDay][2] += psm_MeHg.getValueFlt(iCell, 2);
                MeHg_soil_LOW[iDay][3] += psm_MeHg.getValueFlt(iCell, 3);
                pixels_LOW += 1.0f;
            }

            if (Math.log(gS.getFaccAt(iCell)) < 5.0 && Math.log(gS.getFaccAt(iCell)) >= 2.5) { // Wetlands
                THg_soil_WET[iDay][0] += psm_Hg.getValueFlt(iCell, 0) + psm_MeHg.getValueFlt(iCell, 0);
                THg_soil_WET[iDay][1] += psm_Hg.getValueFlt(iCell, 1) + psm_MeHg.getValueFlt(iCell, 1);
                THg_soil_WET[iDay][2] += psm_Hg.getValueFlt(iCell, 2) + psm_MeHg.getValueFlt(iCell, 2);
                THg_soil_WET[iDay][3] += psm_Hg.getValueFlt(iCell, 3) + psm_MeHg.getValueFlt(iCell, 3);
                MeHg_soil_WET[iDay][0] += psm_MeHg.getValueFlt(iCell, 0);
                MeHg_soil_WET[iDay][1] += psm_MeHg.getValueFlt(iCell, 1);
                MeHg_soil_WET[iDay][2] += psm_MeHg.getValueFlt(iCell, 2);
                MeHg_soil_WET[iDay][3] += psm_MeHg.getValueFlt(iCell, 3);
                pixels_WET += 1.0f;
            }
        }

        // Averaging and partition fractions match doStepEnd, using the local pixel counts and the
        // cell-0 coefficients.
        for (int iLayer = 0; iLayer < 4; iLayer++) {
            LayMeanHg[iDay][iLayer] /= sidCount;
            LayMeanMeHg[iDay][iLayer] /= sidCount;
            LayMeanDOC[iDay][iLayer] /= sidCount;
            LayMeanSOC[iDay][iLayer] /= sidCount;
            LayMeanNitrogen[iDay][iLayer] /= sidCount;
            LayMeanNitrate[iDay][iLayer] /= sidCount;
            LayMeanDON[iDay][iLayer] /= sidCount;
            LayMeanHgDep[iDay][iLayer] /= sidCount;
            LayMeanHgRed[iDay][iLayer] /= sidCount;
            LayMeanHgMethyl[iDay][iLayer] /= sidCount;
            LayMeanHgDemethyl[iDay][iLayer] /= sidCount;
            LayMeanMeHgDep[iDay][iLayer] /= sidCount;
            LayMeanHgLit[iDay][iLayer] /= sidCount;

            frac_HgDOC[iDay][iLayer] = (this.Kd_Hg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + 1) / (1 + this.Kd_Hg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
            frac_HgSOC[iDay][iLayer] = (this.Kd_Hg_SOC[iLayer] * LayMeanSOC[iDay][iLayer]) / (1 + this.Kd_Hg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
            frac_HgSoil[iDay][iLayer] = (this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]) / (1 + this.Kd_Hg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_Hg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);

            frac_MeHgDOC[iDay][iLayer] = (this.Kd_MeHg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + 1) / (1 + this.Kd_MeHg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
            frac_MeHgSOC[iDay][iLayer] = (this.Kd_MeHg_SOC[iLayer] * LayMeanSOC[iDay][iLayer]) / (1 + this.Kd_MeHg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
            frac_MeHgSoil[iDay][iLayer] = (this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]) / (1 + this.Kd_MeHg_DOC[iLayer] * LayMeanDOC[iDay][iLayer] + this.Kd_MeHg_SOC[iLayer] * LayMeanSOC[iDay][iLayer] + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);

            THg_soil_UP[iDay][iLayer] /= pixels_UP;
            MeHg_soil_UP[iDay][iLayer] /= pixels_UP;
            THg_soil_MID[iDay][iLayer] /= pixels_MID;
            MeHg_soil_MID[iDay][iLayer] /= pixels_MID;
            THg_soil_LOW[iDay][iLayer] /= pixels_LOW;
            MeHg_soil_LOW[iDay][iLayer] /= pixels_LOW;
            THg_soil_WET[iDay][iLayer] /= pixels_WET;
            MeHg_soil_WET[iDay][iLayer] /= pixels_WET;
        }

    }

    /**
     * Processes Mercury Model horizontal flow.
     *
     * @param gS A SiVelmaGlobalState which provides details about the simulation run.
     * @param simEngine An object which provides access to simulation calibration and runtime state.
     */
    @Deprecated
    public void c_flow(ISimulatorClock clock, GlobalState gS, VelmaSimulatorEngine simEngine) {
        // Deprecated lateral pass over all watershed cells, combining the work of
        // lateralFlowStart, lateralFlow, lateralFlowCellEnd and lateralFlowEnd.
        int iDay = clock.getZeroBasedDayOfYear();
        int ncol = gS.getColCount();
        double adjDemDiff;
        double fww_doc;
        double adjDemDiffWw;
        double ww;
        double hgLoss;
        double meHgLoss;
        int xo, yo, iAdjacent, iCell;

        double[] fww_Hg = new double[4];
        double[] fww_MeHg = new double[4];

        double[] Hg1 = new double[4];
        double[] Hg2 = new double[4];
        double[] MeHg1 = new double[4];
        double[] MeHg2 = new double[4];

        this.qtHg[iDay] = 0.0f;
        this.qtMeHg[iDay] = 0.0f;
        this.qtHglay1[iDay] = 0.0f;
        this.qtHglay2[iDay] = 0.0f;
        this.qtHglay3[iDay] = 0.0f;
        this.qtHglay4[iDay] = 0.0f;
        this.qtMeHglay1[iDay] = 0.0f;
        this.qtMeHglay2[iDay] = 0.0f;
        this.qtMeHglay3[iDay] = 0.0f;
        this.qtMeHglay4[iDay] = 0.0f;

        // iterate through each soil cell
        for (int i = 0; i < gS.getSidCount(); i++) {
            // Splits the linear cell index into row yo and column xo; iCell puts them back into
            // the same index.
            yo = gS.getSidAt(i) / ncol;
            xo = gS.getSidAt(i) - yo * ncol;
            iCell = yo * ncol + xo;
            ww = 0.0;

            // First pass sums the downhill slope to every lower neighbour into ww, the divisor of
            // each neighbour's share.
            for (int k = 1; k <= 8; k++) {
                // Neighbours come from GridUtils offsets for directions 1 to 8 and are not
                // bounds-checked here.
                iAdjacent = (yo + GridUtils.ty(k)) * ncol + xo + GridUtils.tx(k);
                if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) {
                    adjDemDiff = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k);
                    // ww is used to evenly distribute the surface waterflow between the 8 neighboring cells in relation to the gradient
                    ww += adjDemDiff;
                }
            }

            // Second pass moves mass to each lower neighbour in proportion to its slope share.
            for (int k = 1; k <= 8; k++) {
                iAdjacent = (yo + GridUtils.ty(k)) * ncol + xo + GridUtils.tx(k);
                if (gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)) { // Looking for lower neighboring cells.

                    SoilParameters soil = gS.getSoilAt(iCell);
                    // Fraction of Water Passing between each grid cell for each soil layer
                    for (int iLayer = 0; iLayer < 4; iLayer++) {
                        double waterStored = gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
                        double lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
                        double waterFlow;
                        if (iLayer == 0) {
                            double surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
                            waterFlow = (surfaceLateralOutflow + lateralOutflow) / waterStored;
                        } else {
                            waterFlow = lateralOutflow / waterStored;
                        }
                        fww_doc = soil.getDocLossFraction() * waterFlow;
                        if (fww_doc > 1.0) {
                            fww_doc = 1.0;
                        }

                        double adjDoc = gS.getDocAt(iAdjacent, iLayer);
                        double adjHumus = gS.getHumusAt(iAdjacent, iLayer);
                        fww_Hg[iLayer] = fww_doc * this.psm_Hg.getValueFlt(iAdjacent, iLayer) * (this.Kd_Hg_DOC[iLayer] * adjDoc + 1.0)
                            / (1.0 + this.Kd_Hg_DOC[iLayer] * adjDoc + this.Kd_Hg_SOC[iLayer] * adjHumus + this.Kd_Hg_Soil[iLayer] * this.Soil[iLayer]);
                        if (fww_Hg[iLayer] > 1.0) {
                            fww_Hg[iLayer] = 1.0;
                        }

                        fww_MeHg[iLayer] = fww_doc * this.psm_MeHg.getValueFlt(iAdjacent, iLayer) * (this.Kd_MeHg_DOC[iLayer] * adjDoc + 1.0)
                            / (1.0 + this.Kd_MeHg_DOC[iLayer] * adjDoc + this.Kd_MeHg_SOC[iLayer] * adjHumus + this.Kd_MeHg_Soil[iLayer] * this.Soil[iLayer]);
                        if (fww_MeHg[iLayer] > 1.0) {
                            fww_MeHg[iLayer] = 1.0;
                        }

                        adjDemDiffWw = ((gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k)) / ww;

                        // Transfer to the lower adjacent cell
                        psm_Hg.setValue(iAdjacent, iLayer, psm_Hg.getValueFlt(iAdjacent, iLayer) + (fww_Hg[iLayer] * psm_Hg.getValueFlt(iCell, iLayer) * adjDemDiffWw));
                        psm_MeHg.setValue(iAdjacent, iLayer, psm_MeHg.getValueFlt(iAdjacent, iLayer) + (fww_MeHg[iLayer] * psm_MeHg.getValueFlt(iCell, iLayer) * adjDemDiffWw));

                        // amount of Hg lost into the stream due to water flow
                        if (Math.log(gS.getFaccAt(iCell)) < gS.strm && Math.log(gS.getFaccAt(iAdjacent)) >= gS.strm) {
                            hgLoss = (fww_Hg[iLayer] * psm_Hg.getValueFlt(iCell, iLayer)) * adjDemDiffWw;
                            meHgLoss = (fww_MeHg[iLayer] * psm_MeHg.getValueFlt(iCell, iLayer)) * adjDemDiffWw;

                            this.qtHg[iDay] += hgLoss;
                            this.qtMeHg[iDay] += meHgLoss;
                            if (this.qtHg[iDay] < 0) {
                                this.qtHg[iDay] = 0;
                            }
                            if (this.qtMeHg[iDay] < 0) {
                                this.qtMeHg[iDay] = 0;
                            }

                            if (this.McTier) {
                                if (iLayer == 0) {
                                    this.qtHglay1[iDay] = (float) (this.qtHglay1[iDay] + (fww_Hg[0] * this.psm_Hg.getValueFlt(iCell, 0) * adjDemDiffWw));
                                } else if (iLayer == 1) {
                                    this.qtHglay2[iDay] = (float) (this.qtHglay2[iDay] + (fww_Hg[1] * this.psm_Hg.getValueFlt(iCell, 1) * adjDemDiffWw));
                                } else if (iLayer == 2) {
                                    this.qtHglay3[iDay] = (float) (this.qtHglay3[iDay] + (fww_Hg[2] * this.psm_Hg.getValueFlt(iCell, 2) * adjDemDiffWw));
                                } else if (iLayer == 3) {
                                    this.qtHglay4[iDay] = (float) (this.qtHglay4[iDay] + (fww_Hg[3] * this.psm_Hg.getValueFlt(iCell, 3) * adjDemDiffWw));
                                }

                                if (iLayer == 0) {
                                    this.qtMeHglay1[iDay] = (float) (this.qtMeHglay1[iDay] + (fww_MeHg[0] * this.psm_MeHg.getValueFlt(iCell, 0) * adjDemDiffWw));
                                } else if (iLayer == 1) {
                                    this.qtMeHglay2[iDay] = (float) (this.qtMeHglay2[iDay] + (fww_MeHg[1] * this.psm_MeHg.getValueFlt(iCell, 1) * adjDemDiffWw));
                                } else if (iLayer == 2) {
                                    this.qtMeHglay3[iDay] = (float) (this.qtMeHglay3[iDay] + (fww_MeHg[2] * this.psm_MeHg.getValueFlt(iCell, 2) * adjDemDiffWw));
                                } else if (iLayer == 3) {
                                    this.qtMeHglay4[iDay] = (float) (this.qtMeHglay4[iDay] + (fww_MeHg[3] * this.psm_MeHg.getValueFlt(iCell, 3) * adjDemDiffWw));
                                }
                            }

                        }
                    } // end of for loop looking at all 4 layers of the neighboring grid cell
                }
            }

            // Source pools are reduced once per cell, by the fractions left from the last lower
            // neighbour processed.
            for (int iLayer = 0; iLayer < 4; iLayer++) {
                Hg1[iLayer] = psm_Hg.getValueFlt(iCell, iLayer);
                MeHg1[iLayer] = psm_MeHg.getValueFlt(iCell, iLayer);

                // Amount of Hg lost in each modeled cell because of water flow
                psm_Hg.setValue(iCell, iLayer, psm_Hg.getValueFlt(iCell, iLayer) * (1.0 - fww_Hg[iLayer]));
                psm_MeHg.setValue(iCell, iLayer, psm_MeHg.getValueFlt(iCell, iLayer) * (1.0 - fww_MeHg[iLayer]));

                Hg2[iLayer] = psm_Hg.getValueFlt(iCell, iLayer);
                MeHg2[iLayer] = psm_MeHg.getValueFlt(iCell, iLayer);
                this.LayMeanHgLat[iDay][iLayer] = (float) (this.LayMeanHgLat[iDay][iLayer] + (Hg1[iLayer] - Hg2[iLayer]));
                this.LayMeanMeHgLat[iDay][iLayer] = (float) (this.LayMeanMeHgLat[iDay][iLayer] + (MeHg1[iLayer] - MeHg2[iLayer]));
                this.LayMeanHgLat[iDay][iLayer] /= gS.getSidCount();
                this.LayMeanMeHgLat[iDay][iLayer] /= gS.getSidCount();
            }
        }

        // Per-layer losses become per-watershed-cell values before the totals are formed.
        this.qtHglay1[iDay] /= gS.getSidCount();
        this.qtHglay2[iDay] /= gS.getSidCount();
        this.qtHglay3[iDay] /= gS.getSidCount();
        this.qtHglay4[iDay] /= gS.getSidCount();
        this.qtMeHglay1[iDay] /= gS.getSidCount();
        this.qtMeHglay2[iDay] /= gS.getSidCount();
        this.qtMeHglay3[iDay] /= gS.getSidCount();
        this.qtMeHglay4[iDay] /= gS.getSidCount();

        // McTier totals add layers one to three plus VSA; other runs average the raw total and add
        // VSA, as lateralFlowEnd does.
        if (this.McTier) {
            this.qtHg[iDay] = this.qtHglay1[iDay] + this.qtHglay2[iDay] + this.qtHglay3[iDay] + this.VSA_Hg_Concentration[iDay];
            this.qtMeHg[iDay] = this.qtMeHglay1[iDay] + this.qtMeHglay2[iDay] + this.qtMeHglay3[iDay] + this.VSA_MeHg_Concentration[iDay];
        } else {
            this.qtHg[iDay] = this.qtHg[iDay] / gS.getSidCount() + this.VSA_Hg_Concentration[iDay];
            this.qtMeHg[iDay] = this.qtMeHg[iDay] / gS.getSidCount() + this.VSA_MeHg_Concentration[iDay];
        }
    }

    /**
     * Processes Mercury Model vertical flow.
     *
     * @param gS A SiVelmaGlobalState which provides details about the simulation run.
     */
    @Deprecated
    public void c_vertical(ISimulatorClock clock, GlobalState gS) {
        // Deprecated vertical pass that solves the four-layer mobile exchange inline instead of
        // calling VerticalChemicalTransport.
        int iDay = clock.getZeroBasedDayOfYear();
        int ncol = gS.getColCount();
        double a0;
        double a1;
        double a2;
        double a3;
        double a4;
        double a5;
        double a6;
        double b1;
        double b2;
        double b3;
        double z1;
        double z2;
        double z3;
        double z4;

        // Arrays of five use indices 1 to 4 for layers 0 to 3; index 0 is unused.
        double[] dnf = new double[5];
        double[] upf = new double[5];
        double[] Hg1 = new double[5];
        double[] Hg2 = new double[5];
        double[] MeHg1 = new double[5];
        double[] MeHg2 = new double[5];
        double[] otherHg = new double[4];
        double[] otherMeHg = new double[4];

        // iterate through each soil cell
        for (int i = 0; i < gS.getSidCount(); i++) {
            int yo = gS.getSidAt(i) / ncol;
            int xo = gS.getSidAt(i) - yo * ncol;
            int iCell = yo * ncol + xo;
            // Guards that the row/column split reproduces the sid index; a mismatch is logged and
            // ends the run.
            if (iCell != gS.getSidAt(i)) {
                StringBuilder sb = new StringBuilder();
                sb.append(new StringBuilder("gS.sid[").append(i).append("]=").append(gS.getSidAt(i)).toString());
                sb.append(new StringBuilder(" xo=").append(xo).toString());
                sb.append(new StringBuilder(" yo=").append(yo).toString());
                sb.append(new StringBuilder(" iCell=").append(iCell).toString());
                GlobalState.anonLogger.severe(sb.toString());
                throw new RuntimeException(sb.toString());
            }
            SoilParameters soil = gS.getSoilAt(iCell);
            // Layer thicknesses z1 to z4 weight the fluxes in the solve below.
            z1 = soil.getLayerThickness(0);
            z2 = soil.getLayerThickness(1);
            z3 = soil.getLayerThickness(2);
            z4 = soil.getLayerThickness(3);

            // Same mobile and remainder split as verticalFlow, read through the DOC and humus
            // getters.
            for (int iLayer = 1; iLayer < 5; iLayer++) {
                double humusAbove = gS.getHumusAt(iCell, iLayer - 1);
                double docAbove = gS.getDocAt(iCell, iLayer - 1);
                Hg1[iLayer] = psm_Hg.getValueFlt(iCell, iLayer - 1) * (this.Kd_Hg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_Hg_DOC[iLayer - 1] * docAbove + this.Kd_Hg_SOC[iLayer - 1] * humusAbove + this.Kd_Hg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);  // Hg
                otherHg[iLayer - 1] = psm_Hg.getValueFlt(iCell, iLayer - 1) - (psm_Hg.getValueFlt(iCell, iLayer - 1) * (this.Kd_Hg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_Hg_DOC[iLayer - 1] * docAbove + this.Kd_Hg_SOC[iLayer - 1] * humusAbove + this.Kd_Hg_Soil[iLayer - 1] * this.Soil[iLayer - 1]));
                MeHg1[iLayer] = psm_MeHg.getValueFlt(iCell, iLayer - 1) * (this.Kd_MeHg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_MeHg_DOC[iLayer - 1] * docAbove + this.Kd_MeHg_SOC[iLayer - 1] * humusAbove + this.Kd_MeHg_Soil[iLayer - 1] * this.Soil[iLayer - 1]);
                otherMeHg[iLayer - 1] = psm_MeHg.getValueFlt(iCell, iLayer - 1) - (psm_MeHg.getValueFlt(iCell, iLayer - 1) * (this.Kd_MeHg_DOC[iLayer - 1] * docAbove + 1.0) / (1.0 + this.Kd_MeHg_DOC[iLayer - 1] * docAbove + this.Kd_MeHg_SOC[iLayer - 1] * humusAbove + this.Kd_MeHg_Soil[iLayer - 1] * this.Soil[iLayer - 1]));
            }

            // Hg mass flux

            // Scaled downward and upward fluxes per layer
            for (int j = 1; j < 5; j++) {
                // Downward and upward water fluxes per layer, scaled by the loss factor.
                dnf[j] = this.qf_Hg * gS.vdf[iCell][j - 1];
                upf[j] = this.qf_Hg * gS.vuf[iCell][j - 1];
            }

            // Solve the coupled four-layer system
            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (Hg1[1] * (z1 + z2 - dnf[1]) + Hg1[2] * upf[2]) / (z1 + z2 + dnf[1]);
            // Layer 4 is written as a3 * layer3 + a4, removing it from the other end.
            a3 = dnf[3] / (z3 + z4 + upf[4]);
            a4 = (Hg1[4] * (z3 + z4 - upf[4]) + Hg1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            // With both ends substituted, layer 3 equals -(b1 / a5) * layer2 + a6 / a5, as used
            // below.
            b1 = 1 + (upf[2] / (z1 + z2)) - (a1 * (dnf[1] / (z1 + z2)));
            a5 = 1 + (dnf[3] / (z3 + z4)) - (a3 * (upf[4] / (z3 + z4)));
            a6 = (Hg1[1] * (dnf[1] / (z1 + z2))) + (Hg1[2] * (1 - (upf[2] / (z1 + z2)))) + (Hg1[3] * (1 - (dnf[3] / (z3 + z4)))) + (Hg1[4] * (upf[4] / (z3 + z4))) + (a2 * (dnf[1] / (z1 + z2))) + (a4 * (upf[4] / (z3 + z4)));
            b2 = 1 + (dnf[3] / (z3 + z4)) + (upf[3] / (z2 + z3)) - (a3 * (upf[4] / (z3 + z4)));
            // Layer 2 is b3 / a0; a0 of zero keeps the old value instead of dividing.
            a0 = -(b1 * b2 / a5) - (dnf[2] / (z2 + z3));
            b3 = (Hg1[2] * (dnf[2] / (z2 + z3))) + (Hg1[3] * (1 - (dnf[3] / (z3 + z4)) - (upf[3] / (z2 + z3)))) + (Hg1[4] * (upf[4] / (z3 + z4))) + (a4 * (upf[4] / (z3 + z4))) - (a6 * b2 / a5);
            if (a0 == 0) {
                Hg2[2] = Hg1[2];
            } else {
                Hg2[2] = b3 / a0;
            }
            // Negative results are set to 0 before they feed the next back-substitution.
            if (Hg2[2] < 0) {
                Hg2[2] = 0;
            }
            Hg2[3] = -(b1 / a5) * Hg2[2] + (a6 / a5);
            if (Hg2[3] < 0) {
                Hg2[3] = 0;
            }
            // A rise of more than 1e10 times resets the layer to its old value; an old value of 0
            // with a positive result gives an infinite ratio, so it resets to 0.
            if (Hg2[3] / Hg1[3] > Math.pow(10, 10)) {
                Hg2[3] = Hg1[3];
            }
            // Back-substitutes layer 4 from layer 3, then layer 1 from layer 2.
            Hg2[4] = a3 * Hg2[3] + a4;
            if (Hg2[4] < 0) {
                Hg2[4] = 0;
            }
            if (Hg2[4] / Hg1[4] > Math.pow(10, 10)) {
                Hg2[4] = Hg1[4];
            }
            Hg2[1] = a1 * Hg2[2] + a2;
            if (Hg2[1] < 0) {
                Hg2[1] = 0;
            }
            if (Hg2[1] / Hg1[1] > Math.pow(10, 10)) {
                Hg2[1] = Hg1[1];
            }

            // MeHg mass flux

            // Scaled downward and upward fluxes per layer
            for (int j = 1; j < 5; j++) {
                // MeHg repeats the same solve with qf_MeHg scaling the fluxes.
                dnf[j] = this.qf_MeHg * gS.vdf[iCell][j - 1];
                upf[j] = this.qf_MeHg * gS.vuf[iCell][j - 1];
            }

            // Solve the coupled four-layer system
            a1 = upf[2] / (z1 + z2 + dnf[1]);
            a2 = (MeHg1[1] * (z1 + z2 - dnf[1]) + MeHg1[2] * upf[2]) / (z1 + z2 + dnf[1]);
            a3 = dnf[3] / (z3 + z4 + upf[4]);
            a4 = (MeHg1[4] * (z3 + z4 - upf[4]) + MeHg1[3] * dnf[3]) / (z3 + z4 + upf[4]);

            b1 = 1 + (upf[2] / (z1 + z2)) - (a1 * (dnf[1] / (z1 + z2)));
            a5 = 1 + (dnf[3] / (z3 + z4)) - (a3 * (upf[4] / (z3 + z4)));
            a6 = (MeHg1[1] * (dnf[1] / (z1 + z2))) + (MeHg1[2] * (1 - (upf[2] / (z1 + z2)))) + (MeHg1[3] * (1 - (dnf[3] / (z3 + z4)))) + (MeHg1[4] * (upf[4] / (z3 + z4))) + (a2 * (dnf[1] / (z1 + z2))) + (a4 * (upf[4] / (z3 + z4)));
            b2 = 1 + (dnf[3] / (z3 + z4)) + (upf[3] / (z2 + z3)) - (a3 * (upf[4] / (z3 + z4)));
            a0 = -(b1 * b2 / a5) - (dnf[2] / (z2 + z3));
            b3 = (MeHg1[2] * (dnf[2] / (z2 + z3))) + (MeHg1[3] * (1 - (dnf[3] / (z3 + z4)) - (upf[3] / (z2 + z3)))) + (MeHg1[4] * (upf[4] / (z3 + z4))) + (a4 * (upf[4] / (z3 + z4))) - (a6 * b2 / a5);
            if (a0 == 0) {
                MeHg2[2] = MeHg1[2];
            } else {
                MeHg2[2] = b3 / a0;
            }
            if (MeHg2[2] < 0) {
                MeHg2[2] = 0;
            }
            MeHg2[3] = -(b1 / a5) * MeHg2[2] + (a6 / a5);
            if (MeHg2[3] < 0) {
                MeHg2[3] = 0;
            }
            if (MeHg2[3] / MeHg1[3] > Math.pow(10, 10)) {
                MeHg2[3] = MeHg1[3];
            }
            MeHg2[4] = a3 * MeHg2[3] + a4;
            if (MeHg2[4] < 0) {
                MeHg2[4] = 0;
            }
            if (MeHg2[4] / MeHg1[4] > Math.pow(10, 10)) {
                MeHg2[4] = MeHg1[4];
            }
            MeHg2[1] = a1 * MeHg2[2] + a2;
            if (MeHg2[1] < 0) {
                MeHg2[1] = 0;
            }
            if (MeHg2[1] / MeHg1[1] > Math.pow(10, 10)) {
                MeHg2[1] = MeHg1[1];
            }

            // Recombines each layer as solved mobile part plus remainder and records the net
            // mobile change, as verticalFlow does.
            for (int iLayer = 0; iLayer < 4; iLayer++) {
                psm_Hg.setValue(iCell, iLayer, Hg2[iLayer + 1] + otherHg[iLayer]);
                psm_MeHg.setValue(iCell, iLayer, MeHg2[iLayer + 1] + otherMeHg[iLayer]);
                this.LayMeanHgVert[iDay][iLayer] = (float) (this.LayMeanHgVert[iDay][iLayer] + (Hg1[iLayer + 1] - Hg2[iLayer + 1]));
                this.LayMeanMeHgVert[iDay][iLayer] = (float) (this.LayMeanMeHgVert[iDay][iLayer] + (MeHg1[iLayer + 1] - MeHg2[iLayer + 1]));
                this.LayMeanHgVert[iDay][iLayer] /= gS.getSidCount();
                this.LayMeanMeHgVert[iDay][iLayer] /= gS.getSidCount();
            }
        }
    }
}
