/*
 * Holds one land-cover or species parameter set for the simulator, plus the daily and annual
 * output series recorded for it during a run. Parameters are filled by
 * Utils.initializeObjectProperties from a Properties set chosen through the simulator
 * configuration, guided by the Calibration and InitializationDefault annotations; the copy
 * constructor duplicates a configured instance field by field through reflection. initializeForRun
 * must run before the daily or annual accessors are used, because it creates the daily
 * TemporalData entries (sized by the global layer count) and seeds one zero per simulated year in
 * every annual map. During a run, callers ask day-based questions (senescence, uptake, PET,
 * transpiration limiting, ET recovery) and convert carbon parameters to nitrogen through the pool
 * C:N ratios.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.GlobalState.LsrCategory;
import gov.zenleza.velmasimulator.GlobalState.SpatialPool;
import gov.zenleza.velmasimulator.TemporalData.AvailabilityContext;
import gov.zenleza.velmasimulator.TemporalData.ValueContext;
import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Identity fields are private and the C:N ratios and linear-mortality flags are public; most other
 * parameters are package-private, so classes in this package can read them directly without
 * accessors.
 */
public class CoverSpecies
{
   /**
    * Keys for the per-year maps held in annualData, each with a CSV column title that carries
    * units. By their titles, the constants fall into three groups: final pool values, pool sums
    * and average yearly losses.
    */
   public enum Annual
   {
         // @formatter:off
        FIN_BIOMASS("Biomass_Pool_Final(gC/m2)")
      , FIN_AG_LITTER("agLitter_Pool_Final(gC/m2)")
      , FIN_BG_LITTER("bgLitter_Pool_Final(gC/m2)")
      , FIN_NH4("NH4_Pool_Final(gN/m2)")
      , FIN_NO3("NO3_Pool_Final(gN/m2)")
      , FIN_DON("DON_Pool_Final(gN/m2)")
      , FIN_DOC("DOC_Pool_Final(gC/m2)")

      , SUM_BIOMASS("Biomass_Pool_Sum(gC/m2)")
      , SUM_AG_LITTER("agLitter_Pool_Sum(gC/m2)")
      , SUM_BG_LITTER("bgLitter_Pool_Sum(gC/m2)")
      , SUM_NH4("NH4_Pool_Sum(gN/m2)")
      , SUM_NO3("NO3_Pool_Sum(gN/m2)")
      , SUM_DON("DON_Pool_Sum(gN/m2)")
      , SUM_DOC("DOC_Pool_Sum(gC/m2)")

      , AVG_NH4("NH4_Loss_Avg(gN/m2 yr)")
      , AVG_NO3("NO3_Loss_Avg(gN/m2 yr)")
      , AVG_DON("DON_Loss_Avg(gN/m2 yr)")
      , AVG_DOC("DOC_Loss_Avg(gC/m2 yr)")
      ;
      // @formatter:on

      private final String columnTitle;

      Annual(String columnTitle)
      {
         this.columnTitle = columnTitle;
      }

      /**
       * A null or empty prefix returns the bare title; otherwise the prefix is prepended with no
       * separator, so a prefix of "A_" gives "A_Biomass_Pool_Final(gC/m2)". Callers must supply
       * any separator themselves.
       */
      public String getColumnTitle(String prefix)
      {
         if ((prefix == null) || prefix.isEmpty())
         {
            return this.columnTitle;
         }
         return new StringBuilder(prefix).append(columnTitle).toString();
      }
   }

   /**
    * Describes every daily series a cover can record. initializeDailyData turns each constant into
    * a TemporalData entry keyed by the constant's name. Of the 28 constants, 24 are CORE and are
    * always created, and 4 are CALIBRATION and are created only when calibration data collection
    * is on. Six constants are layered and get one value per soil layer; the rest get a single
    * layer. The two cell-count constants use a SCALAR value context; all others are SUM_OF_CELLS.
    */
   public enum Daily
   {
      // @formatter:off
        BIOMASS("Biomass_Pool", "gC",false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , AG_BIOMASS("agBiomass_Pool", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , BG_BIOMASS("bgBiomass_Pool", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , FINE_ROOT_FRACTION("Fine_Root_Fraction", "", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , FINE_ROOT_BIOMASS("Fine_Root_Biomass", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , AG_LITTER("agLitter_Pool", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , BG_LITTER("bgLitter_Pool", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NH4("NH4_Pool", "gN", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NO3("NO3_Pool", "gN", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DON("DON_Pool", "gN", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DOC("DOC_Pool", "gC", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NPP_C("NPP_C", "gC/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NPP_N("NPP_N", "gN/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , UPTAKE_N("Plant_Uptake", "gN/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NH4_LOSS("NH4_Loss", "gN/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NO3_LOSS("NO3_Loss", "gN/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DON_LOSS("DON_Loss", "gN/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DOC_LOSS("DOC_Loss", "gC/day", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , NITRIFICATION_LAYERS("Nitrification", "gN/day", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DENITRIFICATION_LAYERS("Denitrification", "gN/day", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DISTURBANCE_N_IN("Disturbance_N_Added", "gN", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DISTURBANCE_N_IN_CELLS("Disturbance_N_Added_Cell_Count", "", false, ValueContext.SCALAR, AvailabilityContext.CORE)
      , DISTURBANCE_N_OUT("Disturbance_N_Removed", "gN", false, ValueContext.SUM_OF_CELLS, AvailabilityContext.CORE)
      , DISTURBANCE_N_OUT_CELLS("Disturbance_N_Removed_Cell_Count", "", false, ValueContext.SCALAR, AvailabilityContext.CORE)
      , CO2_RESPIRATION_LAYERS("CO2_Respiration", "gC/day", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CALIBRATION)
      , CO2_DENITRIFICATION_FACTOR_LAYERS("CO2_Denitrification_Factor", "ugC/gSoil", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CALIBRATION)
      , NO3_DENITRIFICATION_FACTOR_LAYERS("NO3_Denitrification_Factor", "ugN/gSoil", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CALIBRATION)
      , WATER_DENITRIFICATION_FACTOR_LAYERS("H2O_Denitrification_Factor", "", true, ValueContext.SUM_OF_CELLS, AvailabilityContext.CALIBRATION)
      ;
      // @formatter:on

      private final String nameText;
      private final String unitsText;
      private final boolean isLayered;
      private final TemporalData.ValueContext valContext;
      private final TemporalData.AvailabilityContext avaContext;

      Daily(String nameText, String unitsText, boolean isLayered, TemporalData.ValueContext valContext, TemporalData.AvailabilityContext avaContext)
      {
         this.nameText = nameText;
         this.unitsText = unitsText;
         this.isLayered = isLayered;
         this.valContext = valContext;
         this.avaContext = avaContext;
      }

      /**
       * Returns the enum constant's name, because toString is not overridden here. The
       * dailyDataManager is keyed on this text, so renaming a constant changes the key that every
       * daily accessor uses.
       */
      public String getKeyText()
      {
         return this.toString();
      }

      public String getNameText()
      {
         return nameText;
      }
      
      public String getUnitsText()
      {
         return unitsText;
      }
      
      public boolean isLayered()
      {
         return isLayered;
      }

      public TemporalData.ValueContext getValueContext()
      {
         return valContext;
      }

      public TemporalData.AvailabilityContext getAvailabilityContext()
      {
         return avaContext;
      }
   }
   
   
   
   
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // D A T A  M E M B E R S
   ///////////////////////////////////////////////////////////////////////////////////////////////
   
   // Identifying Data:
   
   @Description(
         {
            "Unique Name for this Cover/Species.",
            "WARNING: uniqueName's value must be unique among all cover species used in a given simulation's data.",
            "WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator."
         })
   @Calibration(sequence = 0)
   private String uniqueName;
   
   /**
    * The constructor sets this to -1 as the "not initialized" marker. getStateAsCsvText uses this
    * id to look up cell counts in GlobalState and dependency data, and the C:N and seedling
    * lookups include it in their failure messages.
    */
   @Description(
         {
            "Unique identification index number for this Cover/Species.",
            "WARNING: uniqueId's value must be unique among all cover species used in a given simulation's data.",
            "WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator."
         })
   @Calibration(sequence = 1)
   private int uniqueId;

   // Root Distribution Attributes [Gale, Grigal 1987]
   
   @Description(
      {
            "PARAMETERS FOR BIOMASS UPTAKE",
            "",
            "The Beta term for this CoverSpecies roots distribution.",
            "In the roots distribution function [Gale, Grigal 1987]: roots[D] = 1 - B^D",
            "B = GaleGrigalBetaParam value (assigned here)",
            "D = layer depth"
      })
   @Calibration
   float GaleGrigalBetaParam;
   
   /**
    * Read only by isUptakeAllowedNow, and only once the day of year is past jDaySenescenceOff.
    * There, a false value cancels uptake that the degree-day test would otherwise allow.
    */
   @Description(
      {
            "When set true (default) uptake takes place before jDaySenescenceOn and resumes after jDaySenescenceOff.",
            "When set \"false\" uptake occurs ONLY before jDaySenescenceOn"
      })
   @InitializationDefault("true")
   @Calibration
   boolean allowUptakeAfterSenescence;

   @Description("Half saturation constant, kn, for Michaelis Menton NH4 uptake, in gN/m^2.")
   @Calibration
   float nh4Kn;

   @Description("Half saturation constant, kn, for Michaelis Menton NH4 uptake, in gN/m^2.")
   @Calibration
   float no3Kn;

   @Description("Cover-specific maximum rate of NH4 uptake for biomass uptake equation.")
   @Calibration
   float nh4MaximumUptakeRate;

   @Description("Cover-specific maximum rate of NO3 uptake for biomass uptake equation.")
   @Calibration
   float no3MaximumUptakeRate;

   // PARAMETERS FOR GEM TEMPERATURE FUNCTION
   
   @Description(
         {
               "PARAMETERS FOR GEM TEMPERATURE FUNCTION",
               "",
               "(Used as temperature factor of PSM's uptake equation.)",
               "Curvature parameter (\"qx\") of GEM temperature funtion."
         })
   @Calibration
   float uptakeCurvature;

   @Description("Maximum temperature of GEM temperature function, in degrees C.")
   @Calibration
   float uptakeMaximumT;

   @Description("Optimal temperature of GEM temperature function, in degrees C.")
   @Calibration
   float uptakeOptimumT;

   // Daily data
   private TemporalDataManager dailyDataManager;
   // Annual data
   private HashMap<Annual, HashMap<Integer, Float>> annualData;
   // PARAMETERS FOR GROWING DEGREE DAY CALCULATIONS
   
   @Deprecated
   @Description(
         {
               "PARAMETERS FOR GROWING DEGREE DAY CALCULATIONS",
               "",
               "The Julian day of the year to zero (reset) the accumulated degree day value."
         })
   float jdayZeroDegreeDay = 1.0f;

   /**
    * biomassUptakeAllowed compares this threshold, inclusively, with the degree-day value after
    * the litter-insulation reduction, not with the raw accumulated value.
    */
   @Description("Allow biomass uptake only when accumulated degree day value >= degreeDayThreshold.")
   @Calibration
   float degreeDayThreshold;

   /**
    * getUpdatedDegreeDayValue adds only the excess of the day's average temperature over this
    * base. The accumulated value therefore never decreases from one day to the next.
    */
   @Description("This cover's base temperature for calculating the growing degree day value.")
   @Calibration
   float degreeDayBase;

   /**
    * isUptakeAllowedNow compares this inclusively with the clock's day of year. The default of 1
    * means that, from the first day, this check never blocks uptake.
    */
   @Description(
         {
               "The first Julian day of the year on which uptake is possible for this Cover.",
               "Uptake will NEVER happen before the specified day.",
               "Use this parameter to delay uptake until the daily photoperiod is sufficient for the given Cover.",
               "This parameter specifies the first day of the year when uptake can occur, not necessarily the first day when uptake will occur.",
               "On and after the day specified by this parameter, uptake will occur whenever the degree day parameterization allows it to begin."
         })
   @InitializationDefault("1")
   @Calibration
   int jDayUptakeFirstAllowed;

   // PARAMETERS FOR LITTER INSULATION EFFECT ON BIOMASS UPTAKE
   
   @Description(
         {
            "PARAMETERS FOR LITTER INSULATION EFFECT ON BIOMASS UPTAKE",
            "",
            "Insulating efficiency of available litter, range [0.0, 1.0].",
            "NOTE: Set this value to zero to disable insulation effects on degree-day calculation."
         })
   @Calibration
   float insulationEfficiency;

   /**
    * Divides the detritus carbon in biomassUptakeAllowed. Above this amount the insulation
    * fraction saturates at 1.0 before insulationEfficiency scales it.
    */
   @Description("Quantity of above-ground litter beyond which there is no additional insulating effect, in gC/m^2.")
   @Calibration
   float insulationCarbonUpperBound;

   // PET/HAMON EQUATION PARAMETERS
   
   @Description(
         {
               "PET/HAMON EQUATION PARAMETERS",
               "",
               "In addition to meeting the growing degree day threshold,",
               "PET is only active when air temperature is > than this value (in degrees C)"
         })
   @Calibration
   private float temperaturePetOff;

   @Description("The fraction of PET available outside of this Cover's growing season, range is [0.0, 1.0].")
   @InitializationDefault("0.0")
   @Calibration
   float noTranspirationPetFraction;

   @Description("First term of PET Hamon Equation: petParam1 * petParam2 * gS.roair * (esat / 1000.0f)")
   @Calibration
   float petParam1;

   @Description("Second term of PET Hamon Equation: petParam1 * petParam2 * gS.roair * (esat / 1000.0f)")
   @Calibration
   float petParam2;

   /**
    * Returned by isEtRecoveryFractionOn. When it is false, getEtRecoveryFraction starts from 1.0
    * but still multiplies in the transpiration limiter fraction.
    */
   @Description(
         {
               "ET Recovery Fraction Use and Parameterization",
               "",
               "When useEtRecoveryFraction is false (default), the ET recovery fraction is fixed at 1.0.",
               "When useEtRecoveryFraction is true, the ET recover fraction is computed as a function",
               "the leaf biomass, which is calculated as a fraction of a cell's total biomass."
         })
   @InitializationDefault("false")
   @Calibration
   boolean useEtRecoveryFraction;

   /**
    * getEtRecoveryFraction compares this with leaf carbon, computed as the layer-0 value of the
    * BIOMASS_LEAF_N spatial pool times biomassLeafCtoN. The comparison is strictly less-than, so
    * leaf carbon equal to this minimum goes on to the linear equation.
    */
   @Description(
         {
               "The minimum amount of leaf biomass (in gC/m^2) required to compute an ET recovery fraction.",
               "Whenever leaf biomass is less than this amount, the ET recovery fraction is forced to the etRecoverFractionMinimumValue."
         })
   @InitializationDefault("0.0")
   @Calibration
   float etRecoveryFractionMinimumLeafBiomassC;

   /**
    * getEtRecoveryFraction substitutes this value both below the leaf-carbon minimum and when the
    * linear result is negative. A linear result above 1.0 is clamped to 1.0 instead.
    */
   @Description(
         {
               "The minimum ET recovery fraction value possible for this Cover Type (in the range [0.0, 1.0])",
               "The ET recovery fraction is forced to this value when the current leaf biommass is less than",
               "the value specified for etRecoveryFractionLeafBiomassMinimum, or when the calculated ET recovery fraction",
               "is less than zero."
         })
   @InitializationDefault("0.30")
   @Calibration
   float etRecoveryFractionMinimumValue;

   /**
    * Example with slope 0.002 and intercept 0.1: leaf carbon of 200 gC/m^2 gives 0.002*200+0.1 =
    * 0.5, which lies in [0,1] and is used unchanged.
    */
   @Description(
         {
               "The value of the ET recovery fraction's linear equation slope component.",
               "The ET Recovery fraction equation is: etRecoveryFraction = etRecoveryFractionSlope * leafBiomassC + etRecoveryFractionIntercept"
         })
   @InitializationDefault("0.0")
   @Calibration
   float etRecoveryFractionSlope = 0.0f;

   /**
    * A negative intercept can push low-biomass results below zero. getEtRecoveryFraction then
    * replaces them with etRecoveryFractionMinimumValue rather than clamping to 0.
    */
   @Description(
         {
               "The value of the ET recovery fraction's linear equation intercept component.",
               "Warning: this value can be either positive or negative, depending upon the desired parameterization.",
               "Pleans ensure that the leading negative-sign is included when the value is negative!",
               "The ET Recovery fraction equation is: etRecoveryFraction = etRecoveryFractionSlope * leafBiomassC + etRecoveryFractionIntercept"
         })
   @InitializationDefault("0.0")
   @Calibration
   float etRecoveryFractionIntercept = 0.0f;
   
   /**
    * isTranspirationLimiterOn checks this first, so a false value makes
    * getTranspirationLimiterFraction return exactly 1.0 regardless of the day and coefficient
    * settings.
    */
   @Description({
      "When set false (default value) the transpiration limiter fraction value is forced to 1.0", 
      "(Which effectivly means \"No limiting at all\", i.e. the limiter is OFF.)",
      "When set true, the transpiration limiter fraction is computed based on its jday and coefficients settings."
   })
   @InitializationDefault("false")
   @Calibration
   boolean useTranspirationLimiter = false;
   
   /**
    * Both range ends are compared inclusively against the clock's day of year. If On is greater
    * than Off, no day satisfies both tests and the limiter never switches on; there is no wrap
    * across the year end.
    */
   @Description({
      "Transpiration reduction occurs on the Julian day specified by this \"on\" parameter and continues on",
      "every day of the year up to and including the day specified by the paired \"off\" parameter.",
      "I.e. transpiration reduction occurs in the range [transpirationLimiterJdayOn, transpirationLimiterJdayOff]"
   })
   @InitializationDefault("1")
   @Calibration
   int transpirationLimiterJdayOn = 1;
   
   @Description({
      "Transpiration reduction occurs on the Julian day specified by this \"off\" parameter and does not occur",
      "for any days of the year remaining after it.",
      "I.e. transpiration reduction occurs in the range [transpirationLimiterJdayOn, transpirationLimiterJdayOff]"
   })
   @InitializationDefault("366")
   @Calibration
   int transpirationLimiterJdayOff = 366;

   /**
    * The comparison is strictly greater-than. With the default of 0, any cell with positive total
    * biomass gets coefficient D directly and the logistic equation is never evaluated.
    */
   @Description({
      "Upper limit of total biomass amount (in gC/m^2) for transpiration limiter fraction computation.",
      "When total biomass amount in a cell exceeds this max value, the transpiration limiter faction value",
      "is forced to the transpirationLimiterCoeffD parameter's value."
   })
   @InitializationDefault("0")
   @Calibration
   float transpirationLimiterMaxTotalBiomassC = 0.0f;
   
   /**
    * With all defaults (A=B=C=0, D=1) the logistic equation gives 0/(1+0)+1 = 1.0. The limiter
    * then has no effect even when it is switched on.
    */
   @Description("The A coefficient in the Transpiration Limiter Fraction equation: A / (1 + B * exp(C * totalBiomassC)) + D")
   @InitializationDefault("0")
   @Calibration
   float transpirationLimiterCoeffA = 0.0f;
   
   @Description("The B coefficient in the Transpiration Limiter Fraction equation: A / (1 + B * exp(C * totalBiomassC)) + D")
   @InitializationDefault("0")
   @Calibration
   float transpirationLimiterCoeffB = 0.0f;
 
   @Description("The C coefficient in the Transpiration Limiter Fraction equation: A / (1 + B * exp(C * totalBiomassC)) + D")
   @InitializationDefault("0")
   @Calibration
   float transpirationLimiterCoeffC = 0.0f;

   /**
    * D is both the additive term of the equation and the whole result above
    * transpirationLimiterMaxTotalBiomassC. That result is returned without the [0,1] range check
    * applied to the equation's value.
    */
   @Description("The D coefficient in the Transpiration Limiter Fraction equation: A / (1 + B * exp(C * totalBiomassC)) + D")
   @InitializationDefault("1")
   @Calibration
   float transpirationLimiterCoeffD = 1.0f;
   
   // MORTALITY/SENESCENCE PARAMETERS
   
   @Description(
         {
               "MORTALITY/SENESCENCE PARAMETERS",
               "",
               "The Julian Day of the year when this cover species biomass begins senescing.",
               "(Note: Set >= 367 to \"deactivate\" senescence for this cover species.)"
         })
   @Calibration
   int jDaySenescenceOn;

   /**
    * isSenescenceOn, getDaysOfSenescence and isUptakeAllowedNow all read this value. Only
    * getDaysOfSenescence clamps it to the year length; the other two compare the raw value with
    * the day of year.
    */
   @Description(
         {
               "The Julian Day of the year when this cover species biomass stops senescing",
               "(Note: any value >= 367 results in biomass NOT scenscing through the end of the year."
         })
   @InitializationDefault("367")
   @Calibration
   int jDaySenescenceOff;

   // PARAMETERS FOR NITROGEN FIXATION
   
   @Description({
      "PARAMETERS FOR NITROGEN FIXATION",
      "",
      "When useNitrogenFixation is false (default) no nitrogen fixation is computed for this cells of this cover.",
      "When useNitrogenFixation is true, nitrogen fixation is computed using this cover's other nitrogenFixation parameters."
   })
   @InitializationDefault("false")
   @Calibration
   boolean useNitrogenFixation;
   
   @Description("The maximum amount of Nitrogen converted from the atmosphere by asymbiotic processes, in gN/m2/day.")
   @InitializationDefault("0.0")
   @Calibration
   float nitrogenFixationAsymbioticMaximum;
   
   @Description("The maximum amount of Nitrogen converted from the atmosphere by symbiotic processes, in gNfixed/gFixerFineRootBiomassN per m2 per day.")
   @InitializationDefault("0.0")
   @Calibration
   float nitrogenFixationSymbioticMaximum;
   
   @Description({
      "The fraction (in the range [0.0, 1.0]) of the symbiotic fixed Nitrogen that is available for plant NPP.",
      "Plant symbiotic fixed nitrogen is: Total symbiotic fixed Nitrogen * nitrogenFixationUptakeFraction",
      "The remainder of the total is allocated as Humus symbiotic fixed nitrogen."
   })
   @InitializationDefault("0.5")
   @Calibration
   float nitrogenFixationUptakeFraction;

   @Description("The fraction of a cell's plant matter (in the range [0.0, 1.0]) that performs Nitrogen fixation.")
   @InitializationDefault("0.0")
   @Calibration
   float nitrogenFixerFraction;
   
   @Description("The Lambda value of the Weibull equation used to compute a water scalar for Nitrogen fixation.")
   @InitializationDefault("0.77")
   @Calibration
   float nitrogenFixationMoistureScalarLambda;
   
   @Description("K value of the Weibull equation used to compute a water scalar for Nitrogen fixation.")
   @InitializationDefault("1.6")
   @Calibration
   float nitrogenFixationMoistureScalarK;
   
   @Description("Curvature parameter (\"qx\") of GEM temperature scalar function for Nitrogen fixation.")
   @InitializationDefault("0.40")
   @Calibration
   float nitrogenFixationTemperatureScalarCurvature;
   
   @Description("Maximum temperature (in degrees C) parameter of GEM temperature scalar function for Nitrogen fixation.")
   @InitializationDefault("48.0")
   @Calibration
   float nitrogenFixationTemperatureScalarMaximumT;
   
   @Description("Optimum temperature (in degrees C) parameter of GEM temperature scalar function for Nitrogen fixation.")
   @InitializationDefault("25.0")
   @Calibration
   float nitrogenFixationTemperatureScalarOptimumT;

   // CARBON AND NITROGEN DATA

   @Description("The fraction of total daily npp for a cell of this cover type allotted to the biomass Leaf pool.")
   @InitializationDefault("0.25")
   @Calibration
   float nppToBiomassLeafNfraction;

   @Description({
      "The fraction of daily npp ALOTTED TO STEM POOLS for a cell of this cover type allotted to the biomass AgStem pool.",
      "The remaining npp allotted to stem pools goes to the biomass BgStem pool.",
      "(Total daily npp is reduced by the fractions for leaf and root pools first.  Any remainder is the daily npp allotted to stem pools.)"
   })
   @InitializationDefault("0.8")
   @Calibration
   float nppToBiomassAgStemNfraction;

   @Description("The fraction of total daily npp for a cell of this cover type allotted to the biomass Root pool.")
   @InitializationDefault("0.25")
   @Calibration
   float nppToBiomassRootNfraction;

   @Description("Maximum decay rate for Potter decomposition of the detritus Leaf pool’s Nitrogen amount.")
   @InitializationDefault("0")
   @Calibration
   float detritusLeafNmaxDecay;

   @Description("Maximum decay rate for Potter decomposition of the detritus AgStem pool’s Nitrogen amount.")
   @InitializationDefault("0")
   @Calibration
   float detritusAgStemNmaxDecay;

   @Description("Maximum decay rate for Potter decomposition of the detritus BgStem pool’s Nitrogen amount.")
   @InitializationDefault("0")
   @Calibration
   float detritusBgStemNmaxDecay;

   @Description("Maximum decay rate for Potter decomposition of the detritus Root pool’s Nitrogen amount.")
   @InitializationDefault("0")
   @Calibration
   float detritusRootNmaxDecay;

   /**
    * Used as a divisor when converting initial and seedling leaf carbon to nitrogen, and as a
    * multiplier in getEtRecoveryFraction. A zero ratio makes the float divisions yield Infinity or
    * NaN rather than throw.
    */
   @Description("The Carbon-to-Nitrogen ratio of the cover type’s biomass Leaf pool.")
   @InitializationDefault("50")
   @Calibration
   public float biomassLeafCtoN;

   @Description("The Carbon-to-Nitrogen ratio of the cover type’s biomass Agstem pool.")
   @InitializationDefault("500")
   @Calibration
   public float biomassAgStemCtoN;

   @Description("The Carbon-to-Nitrogen ratio of the cover type’s biomass Bgstem pool.")
   @InitializationDefault("500")
   @Calibration
   public float biomassBgStemCtoN;

   /**
    * Divisor for getInitialBiomassRootN and getSeedlingValueRootN. getBiomassCtoN returns it for
    * the ROOT category.
    */
   @Description({
      "The Carbon-to-Nitrogen ratio of the cover type’s biomass Root pool.",
      "(All layers of this pool use the same CtoN ratio value.)"
   })
   @InitializationDefault("70")
   @Calibration
   public float biomassRootCtoN;
   
   // Initial Biomass Pool Age Fraction Values:
   AgeFractions  initialBiomassLeafCvalues;
   /**
    * The constructor creates these empty containers, the copy constructor replaces them with new
    * AgeFractions built from the source's, and the initial*Carbon setter methods fill them.
    */
   AgeFractions  initialBiomassAgStemCvalues;
   AgeFractions  initialBiomassBgStemCvalues;
   AgeFractions  initialBiomassRootCvalues;

   /**
    * Multiplies the detritus leaf nitrogen passed to biomassUptakeAllowed to estimate litter
    * carbon for insulation. It is also the divisor in getInitialDetritusLeafN.
    */
   @Description("The Carbon-to-Nitrogen ratio of the cover type’s detritus Leaf pool.")
   @InitializationDefault("50")
   @Calibration
   public float detritusLeafCtoN;

   /**
    * Paired with detritusLeafCtoN in biomassUptakeAllowed. Both litter pools feed the same
    * insulation sum.
    */
   @Description("The Carbon-to-Nitrogen ratio of the cover type’s detritus AgStem pool.")
   @InitializationDefault("500")
   @Calibration
   public float detritusAgStemCtoN;

   @Description({
      "The Carbon-to-Nitrogen ratio of the cover type’s detritus BgStem pool.",
      "(All layers of this pool use the same CtoN ratio value.)"
   })
   @InitializationDefault("500")
   @Calibration
   public float detritusBgStemCtoN;

   @Description({
      "The Carbon-to-Nitrogen ratio of the cover type’s detritus Root pool.",
      "(All layers of this pool use the same CtoN ratio value.)"
   })
   @InitializationDefault("70")
   @Calibration
   public float detritusRootCtoN;

   // Initial Detritus Pool Age Fraction Values:
   AgeFractions  initialDetritusLeafCvalues;
   /**
    * Same lifecycle as the biomass containers above: created empty, replaced on copy, and filled
    * by the matching initialDetritus*Carbon setter.
    */
   AgeFractions  initialDetritusAgStemCvalues;
   AgeFractions  initialDetritusBgStemCvalues;
   AgeFractions  initialDetritusRootCvalues;

   /**
    * Creates the container if it is missing, then hands the whole property text to setAllValues,
    * which does the parsing. The null check also covers a null left behind by copy construction.
    */
   @Description("The amount of biomass (in grams of Carbon) placed in the biomass Leaf pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialBiomassLeafCarbon(String propertyText)
   {
      if (initialBiomassLeafCvalues == null)
      {
         initialBiomassLeafCvalues = new AgeFractions();
      }
      initialBiomassLeafCvalues.setAllValues(propertyText);
   }   
   
   /**
    * Same pattern as initialBiomassLeafCarbon, applied to the AgStem container.
    */
   @Description("The amount of biomass (in grams of Carbon) placed in the biomass AgStem pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialBiomassAgStemCarbon(String propertyText)
   {
      if (initialBiomassAgStemCvalues == null)
      {
         initialBiomassAgStemCvalues = new AgeFractions();
      }
      initialBiomassAgStemCvalues.setAllValues(propertyText);
   }   
   
   /**
    * Same pattern as initialBiomassLeafCarbon, applied to the BgStem container.
    */
   @Description("The amount of biomass (in grams of Carbon) placed in the biomass BgStem pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialBiomassBgStemCarbon(String propertyText)
   {
      if (initialBiomassBgStemCvalues == null)
      {
         initialBiomassBgStemCvalues = new AgeFractions();
      }
      initialBiomassBgStemCvalues.setAllValues(propertyText);
   }   
   
   /**
    * Same pattern as initialBiomassLeafCarbon, applied to the Root container.
    */
   @Description("The amount of biomass (in grams of Carbon) placed in the biomass Root pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialBiomassRootCarbon(String propertyText)
   {
      if (initialBiomassRootCvalues == null)
      {
         initialBiomassRootCvalues = new AgeFractions();
      }
      initialBiomassRootCvalues.setAllValues(propertyText);
   }   


   /**
    * Same pattern for the detritus Leaf container. The values it stores are later divided by
    * detritusLeafCtoN in getInitialDetritusLeafN.
    */
   @Description("The amount of biomass (in grams of Carbon) placed in the detritus Leaf pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialDetritusLeafCarbon(String propertyText)
   {
      if (initialDetritusLeafCvalues == null)
      {
         initialDetritusLeafCvalues = new AgeFractions();
      }
      initialDetritusLeafCvalues.setAllValues(propertyText);
   }   
   
   @Description("The amount of biomass (in grams of Carbon) placed in the detritus AgStem pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialDetritusAgStemCarbon(String propertyText)
   {
      if (initialDetritusAgStemCvalues == null)
      {
         initialDetritusAgStemCvalues = new AgeFractions();
      }
      initialDetritusAgStemCvalues.setAllValues(propertyText);
   }   
   
   @Description("The amount of biomass (in grams of Carbon) placed in the detritus BgStem pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialDetritusBgStemCarbon(String propertyText)
   {
      if (initialDetritusBgStemCvalues == null)
      {
         initialDetritusBgStemCvalues = new AgeFractions();
      }
      initialDetritusBgStemCvalues.setAllValues(propertyText);
   }   
   
   @Description("The amount of biomass (in grams of Carbon) placed in the detritus Root pool of each cell of this cover type at initialization start.")
   @Calibration
   protected void initialDetritusRootCarbon(String propertyText)
   {
      if (initialDetritusRootCvalues == null)
      {
         initialDetritusRootCvalues = new AgeFractions();
      }
      initialDetritusRootCvalues.setAllValues(propertyText);
   }   

   /**
    * Converted to nitrogen by getSeedlingValueLeafN using biomassLeafCtoN. For example, 25 gC with
    * a ratio of 50 gives 0.5 gN; the default 0.0 gives 0 gN.
    */
   @Description({
      "Seedling values provide a minimum threshold for disturbances that remove biomass from cells (e.g. Graze).",
      "NO removal-type disturbances affect a cell when its initial pool amount starts below the seedling value.",
      "This parameter sets the seedling value for the Leaf pool.",
      "When no minimum threshold is required, leave it set to 0.0 (its default value)."
   })
   @InitializationDefault("0.0")
   @Calibration
   protected  float seedlingValueLeafCarbon = 0.0f;
   
   @Description({
      "Seedling values provide a minimum threshold for disturbances that remove biomass from cells (e.g. Graze).",
      "NO removal-type disturbances affect a cell when its initial pool amount starts below the seedling value.",
      "This parameter sets the seedling value for the Above-ground Stem pool.",
      "When no minimum threshold is required, leave it set to 0.0 (its default value)."
   })
   @InitializationDefault("0.0")
   @Calibration
   protected  float seedlingValueAgStemCarbon = 0.0f;
   
   @Description({
      "Seedling values provide a minimum threshold for disturbances that remove biomass from cells (e.g. Graze).",
      "NO removal-type disturbances affect a cell when its initial pool amount starts below the seedling value.",
      "This parameter sets the seedling value for the Below-ground Stem pool.",
      "When no minimum threshold is required, leave it set to 0.0 (its default value)."
   })
   @InitializationDefault("0.0")
   @Calibration
   protected  float seedlingValueBgStemCarbon = 0.0f;
   
   @Description({
      "Seedling values provide a minimum threshold for disturbances that remove biomass from cells (e.g. Graze).",
      "NO removal-type disturbances affect a cell when its initial pool amount starts below the seedling value.",
      "This parameter sets the seedling value for the Root pools.",
      "When no minimum threshold is required, leave it set to 0.0 (its default value)."
   })
   @InitializationDefault("0.0")
   @Calibration
   protected  float seedlingValueRootCarbon = 0.0f;

   // BIOMASS POOLS MORTALITY PARAMETERS
   
   @Description({
      "The fraction of the Leaf Biomass Pool annual mortality amount actually subtracted from that pool per day of senescence.",
      "The default value for this fraction is 1.0 (i.e. the full per-day amount) and the valid range is [0.0 to 1.0]",
      "Warning! Users unfamiliar with this parameter's behavior should leave it set to the default value of 1.0."
   })
   @InitializationDefault("1.0")
   @Calibration
   float mortalityLeafAnnualFraction;
   
   @Description({
      "The numerator coefficient value for the logistic mortality function applied to the biomass Leaf pool.",
      "This parameter is ignored unless the useLinearMortalityLeaf parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityLeafNumeratorCoefficient;
   
   @Description({
      "The denomimator coefficient value for the logistic mortality function applied to the biomass Leaf pool.",
      "This parameter is ignored unless the useLinearMortalityLeaf parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityLeafDenominatorCoefficient;
   
   @Description({
      "The exponential coefficient value for the logistic mortality function applied to the biomass Leaf pool.",
      "This parameter is ignored unless the useLinearMortalityLeaf parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityLeafExponentialCoefficient;
   
   
   @Description({
      "The fraction of the AgStem Biomass Pool annual mortality amount actually subtracted from that pool per day of senescence.",
      "The default value for this fraction is 1.0 (i.e. the full per-day amount) and the valid range is [0.0 to 1.0]",
      "Warning! Users unfamiliar with this parameter's behavior should leave it set to the default value of 1.0."
   })
   @InitializationDefault("1.0")
   @Calibration
   float mortalityAgStemAnnualFraction;
   
   @Description({
      "The numerator coefficient value for the logistic mortality function applied to the biomass Above-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityAgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityAgStemNumeratorCoefficient;
   
   @Description({
      "The denomimator coefficient value for the logistic mortality function applied to the biomass Above-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityAgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityAgStemDenominatorCoefficient;
   
   @Description({
      "The exponential coefficient value for the logistic mortality function applied to the biomass Above-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityAgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityAgStemExponentialCoefficient;

   
   @Description({
      "The fraction of the BgStem Biomass Pool annual mortality amount actually subtracted from that pool per day of senescence.",
      "The default value for this fraction is 1.0 (i.e. the full per-day amount) and the valid range is [0.0 to 1.0]",
      "Warning! Users unfamiliar with this parameter's behavior should leave it set to the default value of 1.0."
   })
   @InitializationDefault("1.0")
   @Calibration
   float mortalityBgStemAnnualFraction;
   
   @Description({
      "The numerator coefficient value for the logistic mortality function applied to the biomass Below-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityBgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityBgStemNumeratorCoefficient;
   
   @Description({
      "The denomimator coefficient value for the logistic mortality function applied to the biomass Below-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityBgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityBgStemDenominatorCoefficient;
   
   @Description({
      "The exponential coefficient value for the logistic mortality function applied to the biomass Below-ground Stem Pool.",
      "This parameter is ignored unless the useLinearMortalityBgStem parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityBgStemExponentialCoefficient;

   
   @Description({
      "The fraction of the Root Biomass Pool annual mortality amount actually subtracted from that pool per day of senescence.",
      "The default value for this fraction is 1.0 (i.e. the full per-day amount) and the valid range is [0.0 to 1.0]",
      "Warning! Users unfamiliar with this parameter's behavior should leave it set to the default value of 1.0."
   })
   @InitializationDefault("1.0")
   @Calibration
   float mortalityRootAnnualFraction;
   
   @Description({
      "The numerator coefficient value for the logistic mortality function applied to the biomass Root Pools.",
      "This parameter is ignored unless the useLinearMortalityRoot parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityRootNumeratorCoefficient;
   
   @Description({
      "The denomimator coefficient value for the logistic mortality function applied to the biomass Root Pools.",
      "This parameter is ignored unless the useLinearMortalityRoot parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityRootDenominatorCoefficient;
   
   @Description({
      "The exponential coefficient value for the logistic mortality function applied to the biomass Root Pools.",
      "This parameter is ignored unless the useLinearMortalityRoot parameter is set to \"false\".",
      "Whe used, the logistic function is:",
      "dailyMortalityAmount = deltaBiomassOfPoolN * (numeratorCoefficient / (1.0 + denominatorCoefficient * Math.exp(-exponentialCoefficient * totalBiomassInPoolInCell)))"
   })
   @InitializationDefault("0.0")
   @Calibration
   float mortalityRootExponentialCoefficient;
   
   @Description({
      "When true, leaf mortality is computed using a simple linear function.",
      "When false (default) mortality is computed via a logistic function."
   })
   @InitializationDefault("false")
   @Calibration public boolean useLinearMortalityLeaf;
   
   @Description({
      "When true, AgStem mortality is computed using a simple linear function.",
      "When false (default) mortality is computed via a logistic function."
   })
   @InitializationDefault("false")
   @Calibration public boolean useLinearMortalityAgStem;
   
   @Description({
      "When true, BgStem mortality is computed using a simple linear function.",
      "When false (default) mortality is computed via a logistic function."
   })
   @InitializationDefault("false")
   @Calibration public boolean useLinearMortalityBgStem;
   
   @Description({
      "When true, root mortality is computed using a simple linear function.",
      "When false (default) mortality is computed via a logistic function."
   })
   @InitializationDefault("false")
   @Calibration public boolean useLinearMortalityRoot;

      
   ///////////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // END ============== MEMBER FIELDS =================== END //
   ///////////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////////


   public CoverSpecies()
   {
      // An empty name and a negative id are the "not initialized" markers. These values remain
      // until property initialization or the copy constructor overwrites them.
      this.uniqueName = "";
      this.uniqueId = -1;

      // Instantiate all the TemporalDataManager objects needed for every cover:
      this.dailyDataManager = new TemporalDataManager();
      // Each Annual constant gets its own empty year map here, so annualData.get never returns
      // null for a valid constant. Year entries are added later by initializeAnnualData.
      this.annualData = new HashMap<>(Annual.values().length);
      for (Annual annualType : Annual.values())
      {
         this.annualData.put(annualType, new HashMap<Integer,Float>());         
      }
      
      // Instantiate the age fraction containers, but leave them empty.
      this.initialBiomassLeafCvalues = new AgeFractions();
      // Every AgeFractions field starts non-null, so the getInitial*N methods can call getValue
      // before any setter has run.
      this.initialBiomassAgStemCvalues = new AgeFractions();
      this.initialBiomassBgStemCvalues = new AgeFractions();
      this.initialBiomassRootCvalues = new AgeFractions();
      this.initialDetritusLeafCvalues = new AgeFractions();
      this.initialDetritusAgStemCvalues = new AgeFractions();
      this.initialDetritusBgStemCvalues = new AgeFractions();
      this.initialDetritusRootCvalues = new AgeFractions();      
   }
   
   /**
    * Builds a new cover from a configured one. Parameters and identity are copied reflectively,
    * and fresh containers are created for the annual maps and the daily data. Any failure during
    * copying is rethrown as IllegalStateException with the original exception as its cause.
    */
   public CoverSpecies(CoverSpecies sourceCover)
   {
      // Java requires this() to be the first statement, so the null check can only come after the
      // empty containers are built.
      this();  // First, instantiate all the containers based on this CoverSpecies class layout
      
      if( sourceCover == null)
      {
         throw new NullPointerException("Copy-construct failed: Source CoverSpecies object argument is null.");
      }
      
      // Now do a field-by-field copy of the source's values into this object's values.
      
      try
      {         
         // getDeclaredFields returns only fields declared in CoverSpecies itself. The loop
         // dispatches on field type, and any type not matched below (the maps and the manager) is
         // handled after the loop.
         for (Field coverField : CoverSpecies.class.getDeclaredFields())
         {
            // Static primitives are skipped so that class-level values are not written through an
            // instance. Every non-static primitive parameter, including the deprecated degree-day
            // field, is copied by value.
            if (coverField.getType().isPrimitive() && !Modifier.isStatic(coverField.getModifiers()))
            {
               coverField.set(this, coverField.get(sourceCover));               
            }
            else if (coverField.getType().equals(String.class))
            {
               // String references are shared rather than duplicated, which is harmless because
               // Java strings are immutable.
               String sourceText = (String)coverField.get(sourceCover);
               coverField.set(this, sourceText);
            }
            else if (coverField.getType().equals(AgeFractions.class))
            {
               // Each AgeFractions field is replaced by a new object built from the source's,
               // instead of sharing the source's reference.
               AgeFractions sourceObj = (AgeFractions)coverField.get(sourceCover);
               coverField.set(this, new AgeFractions(sourceObj) );
            }
         }
         
         // Copy any existing annual data as well.
         for (Annual annualType : Annual.values())
         {
            // Builds a new map for each Annual type, so later edits to either cover's year values
            // do not affect the other. The boxed Integer and Float entries themselves are
            // immutable.
            HashMap<Integer,Float> sourceAnnual = sourceCover.annualData.get(annualType);            
            HashMap<Integer,Float> targetAnnual =new HashMap<>(sourceAnnual.size());
            for( Integer iYear : sourceAnnual.keySet())
            {
               targetAnnual.put(iYear, sourceAnnual.get(iYear));
            }
            this.annualData.put(annualType, targetAnnual);
         }
         
         // Copy the daily data containers from the source.
         this.dailyDataManager = new TemporalDataManager(sourceCover.dailyDataManager);
      }
      catch( Exception ex)
      {
         // Reflection errors such as IllegalAccessException, and any exception thrown while
         // copying containers, end up here and are wrapped with their message quoted.
         String msg = new StringBuilder("Copy-construct failed.  Cause: \"").append(ex.getMessage()).append("\"").toString();
         throw new IllegalStateException(msg, ex);
      }      
   }
   
   
   @Override
   public String toString()
   {
      // Produces text such as: CoverSpecies uniqueId=3 uniqueName="Forest". Only the identity
      // fields appear.
      return new StringBuilder("CoverSpecies uniqueId=").append(this.uniqueId).append(" uniqueName=\"").append(this.uniqueName)
            .append("\"")
            .toString();
   }

   
   public static String getUniqueIdCsvTextHeader()
   {
      return "Unique_Id";
   }
   
   public static String getCellCountTextHeader()
   {
      return "Cell_Count";
   }

   public static String getTotalContributorCellCountTextHeader()
   {
      return "Total_Contributors_Cell_Count";
   }

   
   /**
    * Defines 12 columns. Their order must stay in step with getStateAsCsvText, which writes values
    * in exactly this sequence.
    */
   public static String getStateCsvTextHeader()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(getUniqueIdCsvTextHeader());
      sb.append(",Unique_Name");
      sb.append(new StringBuilder(",").append(getCellCountTextHeader()).toString());
      sb.append(",Biomass_Leaf_CtoN");
      sb.append(",Biomass_AgStem_CtoN");
      sb.append(",Biomass_BgStem_CtoN");
      sb.append(",Biomass_Root_CtoN");
      sb.append(",Detritus_Leaf_CtoN");
      sb.append(",Detritus_AgStem_CtoN");
      sb.append(",Detritus_BgStem_CtoN");
      sb.append(",Detritus_Root_CtoN");
      sb.append(new StringBuilder(",").append(getTotalContributorCellCountTextHeader()).toString());
      return sb.toString();
   }
   
   
   /**
    * Writes one CSV row that matches getStateCsvTextHeader. The name is written unquoted between
    * commas.
    */
   public String getStateAsCsvText(GlobalState gS)
   {      
      StringBuilder sb = new StringBuilder();
      sb.append(this.uniqueId);
      sb.append(new StringBuilder(",").append(this.uniqueName).toString());
      // A null GlobalState writes 0 for the cell count; the contributor total below also stays 0
      // in that case.
      int cellCount = gS == null ? 0 : gS.getCoverCellCount(this.uniqueId);
      sb.append(new StringBuilder(",").append(cellCount).toString());
      sb.append(new StringBuilder(",").append(this.biomassLeafCtoN).toString());
      sb.append(new StringBuilder(",").append(this.biomassAgStemCtoN).toString());
      sb.append(new StringBuilder(",").append(this.biomassBgStemCtoN).toString());
      sb.append(new StringBuilder(",").append(this.biomassRootCtoN).toString());
      sb.append(new StringBuilder(",").append(this.detritusLeafCtoN).toString());
      sb.append(new StringBuilder(",").append(this.detritusAgStemCtoN).toString());
      sb.append(new StringBuilder(",").append(this.detritusBgStemCtoN).toString());
      sb.append(new StringBuilder(",").append(this.detritusRootCtoN).toString());
      int totalContributorsCellCount = 0;
      // For every dependent outlet, both the outlet's own cell count for this cover and its total
      // contributor cell count are added. For example, two outlets with counts (10, 40) and (5, 0)
      // give 55.
      if (gS != null && gS.dependencyData != null)
      {
         for (int iContributor : gS.dependencyData.GetDependentOutlets())
         {            
            totalContributorsCellCount += gS.dependencyData.GetCoverSidCount(iContributor, this.uniqueId);
            totalContributorsCellCount += gS.dependencyData.GetTotalCoverContributorSidCount(iContributor,this.uniqueId);            
         }
      }
      sb.append(new StringBuilder(",").append(totalContributorsCellCount).toString());
      return sb.toString();
   }
   
      
   public int getUniqueId()
   {
      return this.uniqueId;
   }
   
   public String getUniqueName()
   {
      return this.uniqueName;
   }
   
   /**
    * Both conditions must hold. The insulated degree-day test must pass, and the air temperature
    * must be strictly above temperaturePetOff; equality counts as off.
    */
   public boolean isPetOn(float currentDegreeDay, float detritusLeafN, float detritusAgStemN, float airTemperature)
   {
      boolean petOn = false;

      if (this.biomassUptakeAllowed(currentDegreeDay, detritusLeafN, detritusAgStemN))
      {
         petOn = airTemperature > this.temperaturePetOff;
      }
      
      return petOn;
   }
   
   public boolean isEtRecoveryFractionOn()
   {
      return this.useEtRecoveryFraction;
   }

   /**
    * Senescence is active only on days inside the inclusive range from On to Off. If On is greater
    * than Off, this always returns false. Example: On=300 and Off=367 give true on day 365.
    */
   public boolean isSenescenceOn(ISimulatorClock clock)
   {
      int jday  = clock.getDayOfYear();
      if( (this.jDaySenescenceOn <= this.jDaySenescenceOff) &&
          (jday >= this.jDaySenescenceOn) &&
          (jday <= this.jDaySenescenceOff) )
      {
         return true;
      }
      return false;
   }

   /**
    * Counts the inclusive senescence days that fall within this year. Example: On=300, Off=367 and
    * a 365-day year clamp Off to 365, giving 365-300+1 = 66 days. The On<=Off test uses the
    * unclamped Off value, and an inverted range returns 0.
    */
   public int getDaysOfSenescence(ISimulatorClock clock)
   {
      int daysOfSenescence = 0;
      int daysInYear = clock.getDaysInYear();
      // The jday off value can be past the end of year, so limit it to the end of year value to compute days of senescence.
      int actualJdaySenescenceOff = this.jDaySenescenceOff > daysInYear ? daysInYear : this.jDaySenescenceOff;
      if(  this.jDaySenescenceOn <= this.jDaySenescenceOff )
      {
         daysOfSenescence = actualJdaySenescenceOff - this.jDaySenescenceOn + 1;  // +1 ensures the off day is counted.
      }
      return daysOfSenescence;
   }
   
   /**
    * Uptake needs four things: the day of year is at or past jDayUptakeFirstAllowed, the day is
    * outside the senescence range, the insulated degree-day test passes, and, after the senescence
    * range, allowUptakeAfterSenescence is true. Example: first allowed day 60, senescence
    * 250..300, day 310 with the degree days met: uptake is allowed only if that flag is true.
    */
   public boolean isUptakeAllowedNow(ISimulatorClock clock, float currentDegreeDay, float detritusLeafN, float detritusAgStemN)
   {
      boolean allowUptake = false;
      
      int jday  = clock.getDayOfYear();
      // Uptake must occur ONLY on or after this cover's first allowed jday (e.g. allows delays due to low photoperiod).
      if ( (jday >= this.jDayUptakeFirstAllowed) && !(isSenescenceOn(clock)) ) 
      {
         allowUptake = this.biomassUptakeAllowed(currentDegreeDay, detritusLeafN, detritusAgStemN);
         // Because the senescence check above has already excluded the range itself, this branch
         // covers only days after jDaySenescenceOff.
         if (allowUptake && (jday > this.jDaySenescenceOff))
         {
            allowUptake = allowUptake && allowUptakeAfterSenescence;
         }               
      }
      return allowUptake;
   }
   
   // Returns next accumulated degree day value given current value and average t over the degree-day period.
   public float getUpdatedDegreeDayValue(float currentDegreeDay, float dayAverageT)
   {
      // Example with base 5: an average of 12 adds 7, and an average of 3 leaves the value
      // unchanged. An average exactly equal to the base adds 0.
      float nextDegreeDay = currentDegreeDay;
      if (dayAverageT >= this.degreeDayBase)
      {
         nextDegreeDay += dayAverageT - this.degreeDayBase;
      }
      return nextDegreeDay;
   }

   /**
    * Litter insulation lowers the effective degree-day value. Example: leaf N 2 at ratio 50 plus
    * AgStem N 0.2 at ratio 500 gives 200 gC. With an upper bound of 400 the fraction is 0.5, and
    * efficiency 0.6 makes it 0.3. A degree-day value of 100 then becomes 70, which fails a
    * threshold of 80.
    */
   public boolean biomassUptakeAllowed(float currentDegreeDay, float detritusLeafN, float detritusAgStemN)
   {
      float detritusCarbonAmount = (detritusLeafN*this.detritusLeafCtoN) + (detritusAgStemN*this.detritusAgStemCtoN);
      float insulationFraction = (detritusCarbonAmount > this.insulationCarbonUpperBound) ? 1.0f :
         detritusCarbonAmount / this.insulationCarbonUpperBound;
      insulationFraction *= this.insulationEfficiency;
      float insulatedDegreeDay = currentDegreeDay * (1.0f - insulationFraction);

      if (insulatedDegreeDay >= this.degreeDayThreshold)
      {
         return true;
      }
      return false;
   }

   /**
    * Splits roots over three layers using the cumulative fraction 1 - B^D, with D equal to layer
    * thickness divided by 10. Layer 0 takes its own cumulative share, layer 1 takes the cumulative
    * share to its base minus layer 0, and layer 2 takes whatever remains. Any other index returns
    * 0. Example: B=0.9 and thicknesses 100 and 200 give 0.6513, 0.3063 and 0.0424.
    */
   public float getRootValue(int iLayer, SoilParameters soil)
   {
      float rootFraction = 0.0f;

      float rootLayer0 = 1.0f - (float) Math.pow(this.GaleGrigalBetaParam, soil.getLayerThickness(0) / 10.0f);

      // Subtracting rootLayer0 turns the cumulative fraction down to the base of layer 1 into the
      // share of layer 1 alone.
      float rootLayer1 = 1.0f - (float) Math.pow(this.GaleGrigalBetaParam, (soil.getLayerThickness(0) + soil.getLayerThickness(1)) / 10.0f)
            - rootLayer0;

      if (iLayer == 0)
      {
         rootFraction = rootLayer0;
      }
      else if (iLayer == 1)
      {
         rootFraction = rootLayer1;
      }
      else if (iLayer == 2)
      {
         // Layer 2 receives the remainder, so the three layers sum to 1.0 before clamping.
         rootFraction = (1.0f - (rootLayer1 + rootLayer0));
      }
      else
      {
         rootFraction = 0.0f;
      }

      // bound root fraction between 0 and 1
      if (rootFraction < 0.0f)
      {
         rootFraction = 0.0f;
      }
      else if (rootFraction > 1.0f)
      {
         rootFraction = 1.0f;
      }
      return rootFraction;
   }

   /**
    * Converts stored carbon to nitrogen by dividing by the pool's biomass C:N ratio. For example,
    * 500 gC with a ratio of 50 gives 10 gN.
    */
   public float getInitialBiomassLeafN(int age)
   {
      return initialBiomassLeafCvalues.getValue(age)/this.biomassLeafCtoN;
   }

   public float getInitialBiomassAgStemN(int age)
   {
      return initialBiomassAgStemCvalues.getValue(age)/this.biomassAgStemCtoN;
   }

   public float getInitialBiomassBgStemN(int age)
   {
      return initialBiomassBgStemCvalues.getValue(age)/this.biomassBgStemCtoN;
   }

   public float getInitialBiomassRootN(int age)
   {
      return initialBiomassRootCvalues.getValue(age)/this.biomassRootCtoN;
   }

   /**
    * Sums the four biomass pools' nitrogen for one age. Each term has already been divided by its
    * own pool ratio, so pools with high ratios add little nitrogen per gram of carbon.
    */
   public float getInitialBiomassTotalN(int age)
   {
      return this.getInitialBiomassLeafN(age) + this.getInitialBiomassAgStemN(age) + this.getInitialBiomassBgStemN(age) +
            this.getInitialBiomassRootN(age);
   }
   
   /**
    * Same carbon-to-nitrogen conversion as the biomass getters, using the detritus ratios.
    */
   public float getInitialDetritusLeafN(int age)
   {
      return initialDetritusLeafCvalues.getValue(age)/this.detritusLeafCtoN;
   }

   public float getInitialDetritusAgStemN(int age)
   {
      return initialDetritusAgStemCvalues.getValue(age)/this.detritusAgStemCtoN;
   }

   public float getInitialDetritusBgStemN(int age)
   {
      return initialDetritusBgStemCvalues.getValue(age)/this.detritusBgStemCtoN;
   }

   
   public float getInitialDetritusRootN(int age)
   {
      return initialDetritusRootCvalues.getValue(age)/this.detritusRootCtoN;
   }

   
   /**
    * Only LEAF, AG_STEM, BG_STEM and ROOT have a ratio. Any other category, including null, falls
    * through every equality test and throws RuntimeException with the cover's id and name.
    */
   public float getBiomassCtoN(LsrCategory poolCategory)
   {
      if (poolCategory == LsrCategory.LEAF) 
      {
         return biomassLeafCtoN;
      }
      else if (poolCategory == LsrCategory.AG_STEM) 
      {
         return biomassAgStemCtoN;
      }
      else if (poolCategory == LsrCategory.BG_STEM) 
      {
         return biomassBgStemCtoN;
      }
      else if (poolCategory == LsrCategory.ROOT) 
      {
         return biomassRootCtoN;
      }
      String failMsg = String.format("Cover uniqueId=%1$d uniqueName=%2$s : No Biomass CtoN Value Exists for pool category \"%3$s\"", this.uniqueId, this.uniqueName, poolCategory);
      throw new RuntimeException(failMsg);
   }

   /**
    * Same dispatch and failure rule as getBiomassCtoN, but it returns the detritus ratios.
    */
   public float getDetritusCtoN(LsrCategory poolCategory)
   {
      if (poolCategory == LsrCategory.LEAF) 
      {
         return detritusLeafCtoN;
      }
      else if (poolCategory == LsrCategory.AG_STEM) 
      {
         return detritusAgStemCtoN;
      }
      else if (poolCategory == LsrCategory.BG_STEM) 
      {
         return detritusBgStemCtoN;
      }
      else if (poolCategory == LsrCategory.ROOT) 
      {
         return detritusRootCtoN;
      }
      String failMsg = String.format("Cover uniqueId=%1$d uniqueName=%2$s : No Detritus CtoN Value Exists for pool category \"%3$s\"", this.uniqueId, this.uniqueName, poolCategory);
      throw new RuntimeException(failMsg);
   }

   /**
    * Seedling thresholds are stored as carbon and returned as nitrogen by dividing by the matching
    * biomass ratio.
    */
   public float getSeedlingValueLeafN()
   {
      return seedlingValueLeafCarbon/this.biomassLeafCtoN;
   }
   
   public float getSeedlingValueAgStemN()
   {
      return seedlingValueAgStemCarbon/this.biomassAgStemCtoN;
   }
   
   public float getSeedlingValueBgStemN()
   {
      return seedlingValueBgStemCarbon/this.biomassBgStemCtoN;
   }
   
   public float getSeedlingValueRootN()
   {
      return seedlingValueRootCarbon/this.biomassRootCtoN;
   }
   
   
   /**
    * Returns true for exactly the four pool specifiers that getSeedlingValueN accepts. Callers can
    * test here first instead of catching the RuntimeException that getSeedlingValueN throws.
    */
   public boolean hasSeedlingValue(SpatialPool poolSpecifier)
   {
      if ((poolSpecifier == SpatialPool.BIOMASS_LEAF_N)   || (poolSpecifier == SpatialPool.BIOMASS_AG_STEM_N) ||
          (poolSpecifier == SpatialPool.BIOMASS_BG_STEM_N)|| (poolSpecifier == SpatialPool.BIOMASS_ROOT_N) )
      {
         return true;
      }
      return false;
   }
   
   
   /**
    * Category version of the check above. It accepts the same four categories as
    * getSeedlingValueN(LsrCategory).
    */
   public boolean hasSeedlingValue(LsrCategory poolCategory)
   {
      if ((poolCategory == LsrCategory.LEAF)   || (poolCategory == LsrCategory.AG_STEM) ||
            (poolCategory == LsrCategory.BG_STEM)|| (poolCategory == LsrCategory.ROOT) )
      {
         return true;
      }
      return false;
   }   
   
   
   /**
    * Maps each of the four biomass nitrogen pools to its seedling nitrogen value; any other
    * specifier throws.
    */
   public float getSeedlingValueN(SpatialPool poolSpecifier)
   {
      if (poolSpecifier == SpatialPool.BIOMASS_LEAF_N)
      {
         return getSeedlingValueLeafN();
      }
      else if (poolSpecifier == SpatialPool.BIOMASS_AG_STEM_N) 
      {
         return getSeedlingValueAgStemN();
      }
      else if (poolSpecifier == SpatialPool.BIOMASS_BG_STEM_N) 
      {
         return getSeedlingValueBgStemN();
      }
      else if (poolSpecifier == SpatialPool.BIOMASS_ROOT_N) 
      {
         return getSeedlingValueRootN();
      }
      
      String failMsg = String.format("Cover uniqueId=%1$d uniqueName=%2$s : No Seedling Value Exists for pool specifier \"%3$s\"", this.uniqueId, this.uniqueName, poolSpecifier);
      throw new RuntimeException(failMsg);
   }
   
   
   public float getSeedlingValueN(LsrCategory poolCategory)
   {
      if (poolCategory == LsrCategory.LEAF)
      {
         return getSeedlingValueLeafN();
      }
      else if (poolCategory == LsrCategory.AG_STEM) 
      {
         return getSeedlingValueAgStemN();
      }
      else if (poolCategory == LsrCategory.BG_STEM) 
      {
         return getSeedlingValueBgStemN();
      }
      else if (poolCategory == LsrCategory.ROOT) 
      {
         return getSeedlingValueRootN();
      }
      
      String failMsg = String.format("Cover uniqueId=%1$d uniqueName=%2$s : No Seedling Value Exists for pool category \"%3$s\"", this.uniqueId, this.uniqueName, poolCategory);
      throw new RuntimeException(failMsg);
   }
      
   
   /**
    * Returns true only when the limiter flag is set and the day of year lies within the inclusive
    * On..Off range.
    */
   public boolean isTranspirationLimiterOn(ISimulatorClock clock)
   {
      int jDayNow = clock.getDayOfYear();
      if( this.useTranspirationLimiter     && 
          (jDayNow >= transpirationLimiterJdayOn) &&
          (jDayNow <= transpirationLimiterJdayOff) )
      {
         return true;
      }
      return false;
   }

   /**
    * Returns 1.0 when the limiter is off. When it is on, the result is D if the cell's biomass
    * exceeds the maximum, otherwise A/(1+B*exp(C*x))+D, and an equation result outside [0,1]
    * throws. Example: A=-0.5, B=1, C=-0.01 and D=1 at x=100 give about 0.6345.
    */
   public double getTranspirationLimiterFraction(ISimulatorClock clock, double totalCellBiomassC)
   {
      double limiterFraction = 1.0;
      if( isTranspirationLimiterOn(clock) )
      {
         // Above the maximum, the result skips both the equation and the range check below.
         if( totalCellBiomassC > transpirationLimiterMaxTotalBiomassC)
         {
            limiterFraction = this.transpirationLimiterCoeffD;
         }
         else
         {
            limiterFraction = (this.transpirationLimiterCoeffA / (1.0 + 
                  (this.transpirationLimiterCoeffB * Math.exp(this.transpirationLimiterCoeffC * totalCellBiomassC ))))
                  + this.transpirationLimiterCoeffD;

            // Rather than clamping, an out-of-range equation result stops the run, and the
            // configuration text is included in the error message.
            if( limiterFraction < 0.0)
            {
               throw new RuntimeException(new StringBuilder("FATAL: Transpiration Limiter Fraction computed value < 0.0 ")
                     .append(getTranspirationLimiterConfigurationText()).toString());
            }
            else if( limiterFraction > 1.0)
            {
               throw new RuntimeException(new StringBuilder("FATAL: Transpiration Limiter Fraction computed value > 1.0")
                     .append(getTranspirationLimiterConfigurationText()).toString());            
            }
         }
      }      
      return limiterFraction;
   }
   
   
   /**
    * Builds a one-line summary of the limiter settings for error messages, for example: Cover="X"
    * id=2 use=true Jday_range=[1,366] A=0.0 ...
    */
   public String getTranspirationLimiterConfigurationText()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(new StringBuilder("Cover=\"").append(this.getUniqueName()).append("\"").toString());
      sb.append(new StringBuilder(" id=").append(this.getUniqueId()).toString());
      sb.append(new StringBuilder(" use=").append(useTranspirationLimiter).toString());
      sb.append(new StringBuilder(" Jday_range=[").append(this.transpirationLimiterJdayOn).toString());
      sb.append(new StringBuilder(",").append(this.transpirationLimiterJdayOff).append("]").toString());
      sb.append(new StringBuilder(" A=").append(transpirationLimiterCoeffA).toString());
      sb.append(new StringBuilder(" B=").append(transpirationLimiterCoeffB).toString());
      sb.append(new StringBuilder(" C=").append(transpirationLimiterCoeffC).toString());
      sb.append(new StringBuilder(" D=").append(transpirationLimiterCoeffD).toString());
      sb.append(new StringBuilder(" maxTotalBiomassC=").append(transpirationLimiterMaxTotalBiomassC).toString());  
      return sb.toString();
   }

   
   
   // PARAMETERIZATION ATTRIBUTES FOR ET RECOVERY
   
   public double getEtRecoveryFraction(int iCell, GlobalState gS)
   {
      // Starts at 1.0, so a cover with ET recovery off returns only the transpiration limiter
      // fraction.
      double recoveryFraction = 1.0;
      if (this.isEtRecoveryFractionOn())
      {
         SpatialData biomassLeafNpool = gS.getSpatialDataPool(SpatialPool.BIOMASS_LEAF_N);
         // Leaf carbon comes from the layer-0 value of the leaf nitrogen pool at this cell times
         // the leaf C:N ratio. Example: 4 gN at a ratio of 50 gives 200 gC.
         double leafBiomassC = biomassLeafNpool.getValueDbl(iCell, 0) * this.biomassLeafCtoN;
         StringBuilder sb = null;
         if (leafBiomassC < this.etRecoveryFractionMinimumLeafBiomassC)
         {
            sb = new StringBuilder("Predicted leaf biomass below minimum for ET recovery: ").append(this.etRecoveryFractionMinimumLeafBiomassC);
            recoveryFraction =  this.etRecoveryFractionMinimumValue;
            sb.append(" forced up to: ").append(recoveryFraction);
         }
         else
         {
            // Linear result with asymmetric bounds: a negative value falls back to the configured
            // minimum, while a value above 1.0 is clamped to 1.0.
            recoveryFraction = this.etRecoveryFractionSlope * leafBiomassC + this.etRecoveryFractionIntercept;
            if (recoveryFraction < 0.0)
            {
               sb = new StringBuilder("ET Recovery Fraction Out of Bounds:");
               recoveryFraction = this.etRecoveryFractionMinimumValue;
               sb.append(" forced up to: ").append(recoveryFraction);
            }
            else if (recoveryFraction > 1.0)
            {
               sb = new StringBuilder("ET Recovery Fraction Out of Bounds:");
               recoveryFraction = 1.0;
               sb.append(" forced down to: ").append(recoveryFraction);               
            }
         }
      }
      
      // Applied to every cell whether or not ET recovery is on, using the cell's total biomass
      // carbon and the global clock. Example: a recovery of 0.5 and a limiter of 0.6345 give about
      // 0.317.
      double transpirationLimiterFraction = getTranspirationLimiterFraction(gS.getClock(), gS.getTotalBiomassCarbonAt(iCell));
      
      return recoveryFraction * transpirationLimiterFraction;
   }
   
   /**
    * Computes biomass mortality (temporal units similar to incoming biomass) given specified parameters
    * 
    * @param deltaBiomassOfPoolN
    * @param totalStemBiomassInCell
    * @param mortalityNumeratorCoefficient
    * @param mortalityDenominatorCoefficient
    * @param mortalityExponentialCoefficient
    * 
    * @return biomass mortality
    */

   public double getLogisticMortality(double deltaBiomassOfPoolN, double totalStemBiomassInCell, double mortalityNumeratorCoefficient, double mortalityDenominatorCoefficient, double mortalityExponentialCoefficient)
   {
      // The logistic factor rises toward the numerator as biomass grows, because exp(-k*x)
      // shrinks. Example: delta 1.0, numerator 1, denominator 9 and k 0.01 give 0.1 at x=0 and
      // about 0.5 at x=220.
      double dailyMortalityAmount = 0.0;
      dailyMortalityAmount = deltaBiomassOfPoolN * (mortalityNumeratorCoefficient / ( 1.0 + 
            (mortalityDenominatorCoefficient * Math.exp(-mortalityExponentialCoefficient*totalStemBiomassInCell))));             

      return dailyMortalityAmount;
   }
   
   
   /**
    * Looks up a series by its key text, which for the Daily constants is the constant's name.
    */
   public TemporalData getDailyData(String keyText)
   {
      return this.dailyDataManager.getTemporalData(keyText);
   }
   
   /**
    * Returns the series for one availability context. When calibration collection was off at
    * initialization, no CALIBRATION series exist here.
    */
   public List<TemporalData> getDailyData(AvailabilityContext avaContext)
   {
      return this.dailyDataManager.get(avaContext);
   }
   
   public List<TemporalData> getDailyData()
   {
      return this.dailyDataManager.get();
   }

   /**
    * Returns -1.0 when the series was not created, so a missing calibration series can be told
    * apart from a real sum. Existing series return the sum over their layers.
    */
   public float getDailyValueColumnSum(Daily dataType, int dayIndex)
   {
      if( this.dailyDataManager.hasData(dataType.getKeyText()) )
      {
         return this.dailyDataManager.getTemporalData(dataType.getKeyText()).getLayeredSumFlt(dayIndex);
      }
      return -1.0f;
   }

   
   /**
    * Returns -1.0 unless the manager reports that the day and layer element exists. Negative real
    * values can therefore be confused with this sentinel.
    */
   public float getDailyValue(Daily dataType, int dayIndex, int iLayer)
   {
      if( this.dailyDataManager.hasElement(dataType.getKeyText(), dayIndex, iLayer) )
      {
         return this.dailyDataManager.getTemporalData(dataType.getKeyText()).getValueFlt(dayIndex, iLayer);
      }
      return -1.0f;
   }
   
   /**
    * Unlike the add and divide methods, this calls the manager without first checking that the
    * series exists.
    */
   public void setDailyValue(Daily dataType, int dayIndex, int iLayer, float newValue)
   {
      this.dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, newValue);
   }
   
   /**
    * The double value is narrowed to float before it is stored, so precision beyond float is lost.
    */
   public void setDailyValue(Daily dataType, int dayIndex, int iLayer, double newValue)
   {
      this.dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, (float)newValue);
   }
      
   /**
    * Quietly does nothing when the series was not created. This lets shared code add to
    * calibration series without checking whether calibration collection is on.
    */
   public void addToDailyValue(Daily dataType, int dayIndex, int iLayer, double addend)
   {
      if( this.dailyDataManager.hasData(dataType.getKeyText()) ) 
      {
         this.dailyDataManager.getTemporalData(dataType.getKeyText()).addToValue(dayIndex, iLayer, addend);
      }
   }

   public void addToDailyValue(Daily dataType, int dayIndex, int iLayer, float addend)
   {
      if( this.dailyDataManager.hasData(dataType.getKeyText()) ) 
      {
         this.dailyDataManager.getTemporalData(dataType.getKeyText()).addToValue(dayIndex, iLayer, addend);
      }
   }
   
   /**
    * Same quiet skip for a missing series, applied to the zero-clamping operation.
    */
   public void forceNegativeToZero(Daily dataType, int dayIndex, int iLayer)
   {
      if( this.dailyDataManager.hasData(dataType.getKeyText()) ) 
      {
         this.dailyDataManager.getTemporalData(dataType.getKeyText()).forceNegativeToZero(dayIndex, iLayer);
      }
   }
   
   /**
    * Reads, divides and writes back in float. A zero divisor gives Infinity or NaN instead of an
    * exception.
    */
   public void divideDailyValueBy(Daily dataType, int dayIndex, int iLayer, float divisor)
   {
      if( this.dailyDataManager.hasData(dataType.getKeyText()) ) 
      {
         float curValue = this.dailyDataManager.getTemporalData(dataType.getKeyText()).getValueFlt(dayIndex, iLayer);
         this.dailyDataManager.setElementValue(dataType.getKeyText(), dayIndex, iLayer, curValue / divisor);
      }
   }
   
   /**
    * Passes today's zero-based day of year and 0.0 to the manager's two-argument setElementValue,
    * so the reset targets today's column only.
    */
   public void clearTodayCounters(ISimulatorClock clock)
   {
      int iDay = clock.getZeroBasedDayOfYear();
      this.dailyDataManager.setElementValue(iDay, 0.0);
   }
   
   
   /**
    * Only years seeded by initializeAnnualData, or added by setAnnualValue, have entries. For any
    * other year, get returns null and unboxing it throws NullPointerException.
    */
   public float getAnnualValue(Annual annualType, int iYear)
   {
      return this.annualData.get(annualType).get(iYear).floatValue();
   }
   
   /**
    * put can add a year outside the seeded range; the add and divide methods cannot.
    */
   public void setAnnualValue(Annual annualType, int iYear, float newValue)
   {
      this.annualData.get(annualType).put(iYear, newValue);
   }

   /**
    * Read-modify-write on the boxed value. The year must already have an entry, or unboxing
    * throws.
    */
   public void addToAnnualValue(Annual annualType, int iYear, float addend)
   {
      float curValue = this.annualData.get(annualType).get(iYear).floatValue();
      this.annualData.get(annualType).put(iYear, curValue + addend);
   }
   
   /**
    * A zero divisor stores Infinity or NaN. The year must already exist, as with addToAnnualValue.
    */
   public void divideAnnualValueBy(Annual annualType, int iYear, float divisor)
   {
      float curValue = this.annualData.get(annualType).get(iYear).floatValue();
      this.annualData.get(annualType).put(iYear, curValue / divisor);
   }
   
   

   /**
    * Returns the live map, not a copy, so changes made by callers change this cover's annual data.
    */
   public HashMap<Integer, Float> getAnnualData(Annual annualType)
   {
      return this.annualData.get(annualType);
   }

   
   /**
    * Daily data goes first because it needs the global layer count. Annual data needs only the
    * clock's year range, and the two steps do not depend on each other.
    */
   public void initializeForRun(ISimulatorClock clock, GlobalState gS)
   {
      initializeDailyData(gS);
      initializeAnnualData(clock);
   }
   
   
   /**
    * Clears every annual map and then seeds a 0.0 entry for each year of the run, so values from a
    * previous run do not carry over.
    */
   public void initializeAnnualData(ISimulatorClock clock)
   {
      for (Annual annualType : Annual.values())
      {
         HashMap<Integer, Float> targetAnnual = this.annualData.get(annualType);
         targetAnnual.clear();
      }

      // Both year bounds are inclusive. For example, a start of 2000 and an end of 2002 give three
      // entries per Annual type.
      for (Annual annualType : Annual.values())
      {
         HashMap<Integer, Float> targetAnnual = this.annualData.get(annualType);
         for (int iYear=clock.getStartYear(); iYear<=clock.getEndYear(); ++iYear)
         {
            targetAnnual.put(iYear, 0.0f);
         }
      }
   }


   /**
    * Returns false instead of throwing when property initialization fails, logging the exception
    * message at severe level.
    */
   private boolean initialize(Properties coverProps)
   {
      boolean okInit = true;

      try
      {
         // Fills this object's annotated members from the properties, using the
         // InitializationDefault values where the annotations supply them.
         Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, coverProps);
      }
      catch (Exception e)
      {
         okInit = false;
         GlobalState.anonLogger.severe("CoverSpecies Initialization FAILED");
         GlobalState.anonLogger.severe("Please check the status of file.");
         GlobalState.anonLogger.severe("Exception was:");
         GlobalState.anonLogger.severe(e.getMessage());
      }
      
      return okInit;
   }   
   
   
   /**
    * Selects the property set through a key built from "cover" and the caller's sub-key, then
    * delegates to the private initializer.
    */
   public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
   {
      String propsKeyText = simConfig.getKeyText("cover",subKeyText);
      Properties inputs = simConfig.getProperties(propsKeyText);
      return initialize(inputs);     
   }

   
   /**
    * Creates one TemporalData per eligible Daily constant and stores it in the manager under the
    * constant's key. With calibration collection off, 24 entries are created; with it on, 28.
    */
   private void initializeDailyData(GlobalState gS)
   {
      final int nLayers = gS.getLayerCount();
      final Logger logger = GlobalState.anonLogger;  
      for (Daily dailyVal : Daily.values())
      {
         // Layered series get one column per soil layer; all other series get exactly one.
         final int numberOfLayers = dailyVal.isLayered() ? nLayers : 1;
         // CORE series are always created. CALIBRATION series are created only when the global
         // state collects calibration data, and the accessors above quietly skip series that were
         // never created.
         if ( (dailyVal.getAvailabilityContext() == AvailabilityContext.CORE) || gS.collectCalibrationData())
         {
            TemporalData dataItem = new TemporalData(numberOfLayers, dailyVal.getKeyText(), dailyVal.getNameText(),
                  dailyVal.getUnitsText(), dailyVal.getValueContext(), dailyVal.getAvailabilityContext(), logger);
            this.dailyDataManager.put(dataItem.getKeyText(), dataItem);
         }
      }      
      // String.valueOf keeps logging working when the name is null, printing "null" instead of
      // throwing.
      GlobalState.anonLogger.config(new StringBuilder(String.valueOf(this.getUniqueName())).append(": Calibration data ").append(gS.collectCalibrationData() ? "included." : "EXCLUDED.").toString());
      GlobalState.anonLogger.config(new StringBuilder(String.valueOf(this.getUniqueName())).append(": Number of TemporalData Objects = ").append(this.dailyDataManager.get().size()).toString());
   }   
}
