/*
 * Turns one simulated day's per-cell model state into daily averages. For each listed cell, it
 * converts plant and detritus nitrogen pools to carbon using the cell's cover C:N ratios, and
 * reads nutrient, flux, weather and per-layer soil values. Each value is added into the day's slot
 * of the world daily series and of the cell's CoverSpecies or SoilParameters series. After the
 * cell loop, the world sums and every AVERAGE_PER_CELL cover and soil series are divided by the
 * total cell count. NEP_C is then derived from the averaged NPP_C and written with setValue.
 * Because the sums are built with addToValue, the results are true averages only if the day's
 * slots hold zero beforehand and this runs once per day.
 */
package gov.zenleza.velmasimulator;

/**
 * The whole aggregation lives in one static method, which reads and writes only through the
 * GlobalState taken from the engine and the clock passed in.
 */
public class MeanPsm {
  /** Calculate VELMA domains into cell and world stats. */
  public static void meanPsm(
    ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
    // All pools, daily series, cover species and soils are read from this one GlobalState, so the
    // per-cell values for the day must already be computed in it.
    GlobalState gS = simEngine.getGlobalState();
    // This zero-based day index is the slot written in every daily series, so all cells add into
    // the same day entry.
    int iDay = clock.getZeroBasedDayOfYear();
    // The cell count is both the loop bound and the divisor for every average; with zero cells the
    // loop is skipped and every later division uses a divisor of zero.
    int sidCount = gS.getSidCount();

    // We'll need quick access to the N pools for this
    SpatialData biomassLeafNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
    SpatialData biomassAgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
    SpatialData biomassBgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
    SpatialData biomassRootNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
    SpatialData detritusLeafNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
    SpatialData detritusAgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
    SpatialData detritusBgStemNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N);
    SpatialData detritusRootNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N);
    // Irradiance, like the leaf, stem and fixation pools, is read only at layer 0, while the root
    // and detritus root/bg-stem pools are read per layer.
    SpatialData irradiancePool = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE);

    // NFixed pools
    SpatialData nFixedAsymPool = gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED);
    SpatialData nFixedSymPlantPool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT);
    SpatialData nFixedSymHumusPool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS);
    
    // These series are looked up once and then accumulated across every cell; most take values at
    // layer 0, while the *_LAYERS series and allWaterLayerT are indexed by soil layer.
    TemporalData allBiomass = gS.getDailyData(GlobalState.Daily.BIOMASS.getKeyText());
    TemporalData agBiomass = gS.getDailyData(GlobalState.Daily.AG_BIOMASS.getKeyText());
    TemporalData bgBiomass = gS.getDailyData(GlobalState.Daily.BG_BIOMASS.getKeyText());
    TemporalData allAgLitter = gS.getDailyData(GlobalState.Daily.AG_LITTER.getKeyText());
    TemporalData allBgLitter = gS.getDailyData(GlobalState.Daily.BG_LITTER.getKeyText());
    TemporalData allHumus = gS.getDailyData(GlobalState.Daily.HUMUS.getKeyText());
    TemporalData allNh4 = gS.getDailyData(GlobalState.Daily.NH4.getKeyText());
    TemporalData allNo3 = gS.getDailyData(GlobalState.Daily.NO3.getKeyText());
    TemporalData allDon = gS.getDailyData(GlobalState.Daily.DON.getKeyText());
    TemporalData allDoc = gS.getDailyData(GlobalState.Daily.DOC.getKeyText());
    TemporalData allAsymbioticNFixed = gS.getDailyData(GlobalState.Daily.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
    TemporalData allPlantSymbioticNFixed = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
    TemporalData allHumusSymbioticNFixed = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
    TemporalData allBiomassLeafC = gS.getDailyData(GlobalState.Daily.BIOMASS_LEAF_C.getKeyText());
    TemporalData allBiomassAgStemC = gS.getDailyData(GlobalState.Daily.BIOMASS_AG_STEM_C.getKeyText());
    TemporalData allBiomassBgStemC = gS.getDailyData(GlobalState.Daily.BIOMASS_BG_STEM_C.getKeyText());
    TemporalData allBiomassRootC = gS.getDailyData(GlobalState.Daily.BIOMASS_ROOT_C_LAYERS.getKeyText());
    TemporalData allDetritusLeafC = gS.getDailyData(GlobalState.Daily.DETRITUS_LEAF_C.getKeyText());
    TemporalData allDetritusAgStemC = gS.getDailyData(GlobalState.Daily.DETRITUS_AG_STEM_C.getKeyText());
    TemporalData allDetritusBgStemC = gS.getDailyData(GlobalState.Daily.DETRITUS_BG_STEM_C_LAYERS.getKeyText());
    TemporalData allDetritusRootC = gS.getDailyData(GlobalState.Daily.DETRITUS_ROOT_C_LAYERS.getKeyText());
    TemporalData allHumusLayersC = gS.getDailyData(GlobalState.Daily.HUMUS_C_LAYERS.getKeyText());
    TemporalData allDenitri = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_LAYERS.getKeyText());
    TemporalData allUptakeN = gS.getDailyData(GlobalState.Daily.UPTAKE_N.getKeyText());
    TemporalData allNppC = gS.getDailyData(GlobalState.Daily.NPP_C.getKeyText());
    TemporalData allNppN = gS.getDailyData(GlobalState.Daily.NPP_N.getKeyText());
    TemporalData allNepC = gS.getDailyData(GlobalState.Daily.NEP_C.getKeyText());
    TemporalData allNitri = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText());
    TemporalData allDeni = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText());
    // The three denitrification factor series are filled and averaged only while
    // collectCalibrationData() is true.
    TemporalData co2Factor = gS.getDailyData(GlobalState.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
    TemporalData no3Factor = gS.getDailyData(GlobalState.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
    TemporalData waterFactor = gS.getDailyData(GlobalState.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS.getKeyText());
    TemporalData allSolar = gS.getDailyData(GlobalState.Daily.SOLAR.getKeyText());
    TemporalData allAirT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());
    TemporalData allRain = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
    TemporalData allSnow = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
    TemporalData allPrecip = gS.getDailyData(GlobalState.Daily.PRECIPITATION.getKeyText());
    TemporalData allSnowMelt = gS.getDailyData(GlobalState.Daily.SNOW_MELT.getKeyText());
    TemporalData allRainMelt = gS.getDailyData(GlobalState.Daily.RAIN_MELT.getKeyText());
    TemporalData allSnowDepth = gS.getDailyData(GlobalState.Daily.SNOW_DEPTH.getKeyText());
    TemporalData allStandingWater = gS.getDailyData(GlobalState.Daily.STANDING_WATER.getKeyText());
    TemporalData allWaterLayerT = gS.getDailyData(GlobalState.Daily.WATER_TEMPERATURE_LAYERS.getKeyText());

    // Iterate over PSM cells
    for (int i = 0; i < sidCount; i++) {
      // The loop index is mapped to a cell index, and every pool, soil and cover lookup below uses
      // iCell, never i.
      int iCell = gS.getSidAt(i);

      // The soil converts humus to carbon and receives the per-cell HUMUS sum.
      SoilParameters soil = gS.getSoilAt(iCell);       // Grab the soil params

      // Cover series are summed over the cells of this species but later divided by the total cell
      // count. For example, 25 of 100 cells with biomass 8 give 200 / 100 = 2, not 8.
      CoverSpecies curCover = gS.getCoverAt(iCell);    // Grab the plant species
      
      // Calculate leaf carbon (leaf N * leaf C to N)
      float biomassLeafCarbon = 
            biomassLeafNpool.getValueFlt(iCell, 0)
            * curCover.biomassLeafCtoN;
      // Calculate ag stem carbon (ag stem N * ag stem C to N)
      float biomassAgStemCarbon = 
            biomassAgStemNpool.getValueFlt(iCell, 0)
            * curCover.biomassAgStemCtoN;
      // Calculate bg stem carbon (bg stem N * bg stem C to N)
      float biomassBgStemCarbon = 
            biomassBgStemNpool.getValueFlt(iCell, 0)
            * curCover.biomassBgStemCtoN;

      // Leaf and stem carbon go to the world series only, at layer 0; the cover gets them folded
      // into BIOMASS, AG_BIOMASS and BG_BIOMASS below.
      allBiomassLeafC.addToValue(iDay, 0, biomassLeafCarbon);
      allBiomassAgStemC.addToValue(iDay, 0, biomassAgStemCarbon);
      allBiomassBgStemC.addToValue(iDay, 0, biomassBgStemCarbon);

      // Collect cumulative biomass from all sources
      float biomassCarbon = 0;
      // Root nitrogen is summed over all layers before the ratio is applied. For example, layers
      // 1, 2, 0.5 and 0.5 sum to 4, and with a root C:N of 50 that gives 200.
      float biomassAllRootCarbon
        = biomassRootNpool.getLayeredSumFlt(iCell) * curCover.biomassRootCtoN;

      // Total biomass carbon is the four parts added together. For example, leaf 100 + ag stem 300
      // + bg stem 50 + roots 200 = 650.
      biomassCarbon = 
        biomassLeafCarbon + biomassAgStemCarbon + biomassBgStemCarbon 
        + biomassAllRootCarbon;

      // Add daily carbon for this cell to the Species pool
      curCover.addToDailyValue(CoverSpecies.Daily.BIOMASS, iDay, 0, biomassCarbon);
      
      // Now to the TemporalData pool
      allBiomass.addToValue(iDay, 0, biomassCarbon);

      // Repeat for AG and BG biomass pools
      float agBiomassCarbon = 0;
      // Collect leaf and ag stem carbon for AG biomass
      agBiomassCarbon = 
        biomassLeafNpool.getValueFlt(iCell, 0) * curCover.biomassLeafCtoN;
      // The same pool reads and ratios as above are used here, so AG biomass equals
      // biomassLeafCarbon + biomassAgStemCarbon.
      agBiomassCarbon += 
        biomassAgStemNpool.getValueFlt(iCell, 0) * curCover.biomassAgStemCtoN;
      
      curCover.addToDailyValue(CoverSpecies.Daily.AG_BIOMASS, iDay, 0, agBiomassCarbon);
      agBiomass.addToValue(iDay, 0, agBiomassCarbon);

      float bgBiomassCarbon = 0;

      // BG biomass is bg stem carbon plus root carbon summed over all layers, so AG + BG equals
      // the total biomass added above.
      bgBiomassCarbon = 
        biomassBgStemNpool.getValueFlt(iCell, 0) * curCover.biomassBgStemCtoN;
      bgBiomassCarbon += 
        biomassRootNpool.getLayeredSumFlt(iCell) * curCover.biomassRootCtoN;

      curCover.addToDailyValue(CoverSpecies.Daily.BG_BIOMASS, iDay, 0, bgBiomassCarbon);
      bgBiomass.addToValue(iDay, 0, bgBiomassCarbon);
      
  
      // Same routine for litter and detritus               
      //Calculate detritus leaf carbon   
      float detritusLeafCarbon = 
            detritusLeafNpool.getValueFlt(iCell, 0)
            * curCover.detritusLeafCtoN;
      // Calculate detritus ag stem carbon           
      float detritusAgStemCarbon = 
            detritusAgStemNpool.getValueFlt(iCell, 0)
            * curCover.detritusAgStemCtoN;
      
      // Only leaf and ag stem detritus are recorded here at layer 0; bg stem and root detritus are
      // handled per layer in the layer loop.
      allDetritusLeafC.addToValue(iDay, 0, detritusLeafCarbon);
      allDetritusAgStemC.addToValue(iDay, 0, detritusAgStemCarbon);
      
      // AG litter is leaf detritus carbon plus ag stem detritus carbon, computed from the same
      // pools and ratios as the two values just recorded.
      float agLitterCarbon = 0; 
      // Collect leaf and ag stem detritus
      agLitterCarbon = 
      detritusLeafNpool.getValueFlt(iCell, 0) * curCover.detritusLeafCtoN;
      agLitterCarbon += 
      detritusAgStemNpool.getValueFlt(iCell, 0) * curCover.detritusAgStemCtoN;                  
      
      curCover.addToDailyValue(CoverSpecies.Daily.AG_LITTER, iDay, 0, agLitterCarbon);
      allAgLitter.addToValue(iDay, 0, agLitterCarbon);
      
      // Simple carbon sums
      // NPP_C, NPP_N
      float nppC = gS.getValueAt(GlobalState.SpatialPool.NPP_C.getKeyText(), iCell, 0);
      // NPP carbon and nitrogen go to both the cover and the world series. The averaged world
      // NPP_C is later the base of NEP_C.
      curCover.addToDailyValue(CoverSpecies.Daily.NPP_C, iDay, 0, nppC);
      allNppC.addToValue(iDay, 0, nppC);
      
      float nppN = gS.getValueAt(GlobalState.SpatialPool.NPP_N.getKeyText(), iCell, 0);
      curCover.addToDailyValue(CoverSpecies.Daily.NPP_N, iDay, 0, nppN);
      allNppN.addToValue(iDay, 0, nppN);
      
      // And the N fixers (flux only, no pool)
      float nFixedAsym = nFixedAsymPool.getValueFlt(iCell, 0);
      // Fixation fluxes are added only to the world series; no cover series receives them.
      allAsymbioticNFixed.addToValue(iDay, 0, nFixedAsym);
      float nFixedSymPlant = nFixedSymPlantPool.getValueFlt(iCell, 0);
      allPlantSymbioticNFixed.addToValue(iDay, 0, nFixedSymPlant);
      float nFixedSymHumus = nFixedSymHumusPool.getValueFlt(iCell, 0);
      allHumusSymbioticNFixed.addToValue(iDay, 0, nFixedSymHumus);
      
      // Solar is read from the irradiance pool at layer 0, not from the clock-driven weather calls
      // below.
      float solar = irradiancePool.getValueFlt(iCell, 0);
      allSolar.addToValue(iDay, 0, solar);
              
      // Grab weather for the current day as well
      float airT = gS.getAirTemperature(iCell, clock);
      // The weather values come from calls that take the clock, so they are the values for the
      // current day at this cell.
      allAirT.addToValue(iDay, 0, airT);
      float rain = gS.getRainAt(iCell, clock);
      allRain.addToValue(iDay, 0, rain);
      float snow = gS.getSnow(iCell, clock);
      allSnow.addToValue(iDay, 0, snow);
      // Precipitation is rain plus snow. For example, 3 + 2 = 5.
      float precip = rain + snow;
      allPrecip.addToValue(iDay, 0, precip);
      float snowMelt = gS.getSnowMelt(iCell, clock);
      allSnowMelt.addToValue(iDay, 0, snowMelt);
      // This sum is rain plus snowmelt, not rain plus snow. For example, rain 3 and melt 2 give 5
      // even on a day with no new snow.
      float rainMelt = rain + snowMelt;
      allRainMelt.addToValue(iDay, 0, rainMelt);
      float snowDepth = gS.getSnowDepth(iCell, clock);
      allSnowDepth.addToValue(iDay, 0, snowDepth);
      // Standing water is read from its spatial pool by key at layer 0, unlike the clock-based
      // weather reads above.
      float standingWater = 
        gS.getValueAt(GlobalState.SpatialPool.STANDING_WATER.getKeyText(), iCell, 0);
      allStandingWater.addToValue(iDay, 0, standingWater);

      // Iterate over the four soil layers
      for (int iLayer = 0; iLayer < 4; iLayer++) {
        // Calculate this layer's root biomass carbon
        float biomassRootCarbon = 
          biomassRootNpool.getValueFlt(iCell, iLayer) * curCover.biomassRootCtoN;
        // And bgStem and root detritus carbon
        float detritusBgStemCarbon = 
          detritusBgStemNpool.getValueFlt(iCell, iLayer) * curCover.detritusBgStemCtoN;
        // BG litter for a layer is the bg stem detritus carbon plus the root detritus carbon of
        // that same layer.
        float detritusRootCarbon = 
          detritusRootNpool.getValueFlt(iCell, iLayer) * curCover.detritusRootCtoN;
        // Sum to bgLitter
        float bgLitterCarbon = detritusBgStemCarbon + detritusRootCarbon;

        // Extract humus N as carbon
        float humusCarbon = 
          soil.getCarbonHumus(gS.getValueAt(GlobalState.SpatialPool.HUMUS.getKeyText(), iCell, iLayer));
        
        // Grab summed uptake and PsmPools for recording
        float uptakeN = gS.getValueAt(GlobalState.SpatialPool.UPTAKE_N.getKeyText(), iCell, iLayer);
        // These layer values are later added at layer 0 of the cover and world series, so each
        // cell contributes its sum over layers. For example, NH4 of 1, 1, 2 and 0 adds 4.
        float psmNH4 = gS.getValueAt(GlobalState.SpatialPool.NH4.getKeyText(), iCell, iLayer);
        float psmNO3 = gS.getValueAt(GlobalState.SpatialPool.NO3.getKeyText(), iCell, iLayer);
        float psmDon = gS.getValueAt(GlobalState.SpatialPool.DON.getKeyText(), iCell, iLayer);
        float psmDoc = gS.getValueAt(GlobalState.SpatialPool.DOC.getKeyText(), iCell, iLayer);

        // Get nitrification and denitrification, add to local and global TemporalData
        float nitrification = 
          gS.getValueAt(GlobalState.SpatialPool.NITRIFICATION.getKeyText(), iCell, iLayer);
        float denitrification = 
          gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION.getKeyText(), iCell, iLayer);

        // Layer water temperature is summed per layer across cells and later divided, giving the
        // mean temperature of each layer.
        float waterLayerT = gS.getValueAt(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS.getKeyText(), iCell, iLayer);
                
        // Set CoverSpecies values
        curCover.addToDailyValue(CoverSpecies.Daily.UPTAKE_N, iDay, 0, uptakeN);
        // BG litter and uptake go to the cover at layer 0 and humus to the soil at layer 0, so all
        // three add up over layers.
        curCover.addToDailyValue(CoverSpecies.Daily.BG_LITTER, iDay, 0, bgLitterCarbon);
        soil.addToDailyValue(SoilParameters.Daily.HUMUS, iDay, 0, humusCarbon);

        curCover.addToDailyValue(CoverSpecies.Daily.NH4, iDay, 0, psmNH4);
        curCover.addToDailyValue(CoverSpecies.Daily.NO3, iDay, 0, psmNO3);
        curCover.addToDailyValue(CoverSpecies.Daily.DON, iDay, 0, psmDon);
        curCover.addToDailyValue(CoverSpecies.Daily.DOC, iDay, 0, psmDoc);
        // Nitrification and denitrification keep their layer index in the cover series, unlike
        // NH4, NO3, DON and DOC above.
        curCover.addToDailyValue(CoverSpecies.Daily.NITRIFICATION_LAYERS, iDay, iLayer, nitrification);
        curCover.addToDailyValue(CoverSpecies.Daily.DENITRIFICATION_LAYERS, iDay, iLayer, denitrification);
        
        // Set TemporalData values
        allBiomassRootC.addToValue(iDay, iLayer, biomassRootCarbon);
        allDetritusBgStemC.addToValue(iDay, iLayer, detritusBgStemCarbon);
        allDetritusRootC.addToValue(iDay, iLayer, detritusRootCarbon);
        allHumusLayersC.addToValue(iDay, iLayer, humusCarbon);
        // World UPTAKE_N, BG_LITTER, HUMUS and nutrient series also add every layer into slot 0;
        // the *_C_LAYERS series keep one slot per layer.
        allUptakeN.addToValue(iDay, 0, uptakeN);
        allBgLitter.addToValue(iDay, 0, bgLitterCarbon);
        allHumus.addToValue(iDay, 0, humusCarbon);
        allNh4.addToValue(iDay, 0, psmNH4);
        allNo3.addToValue(iDay, 0, psmNO3);
        allDon.addToValue(iDay, 0, psmDon);
        allDoc.addToValue(iDay, 0, psmDoc);
        allNitri.addToValue(iDay, 0, nitrification);
        allDeni.addToValue(iDay, 0, denitrification);
        // Denitrification is added twice: into the all-layer total at slot 0 and into the
        // per-layer series.
        allDenitri.addToValue(iDay, iLayer, denitrification);
        allWaterLayerT.addToValue(iDay, iLayer, waterLayerT);

        // The same flag guards the averaging of the factor series below, so it must not change
        // while this method runs.
        if (gS.collectCalibrationData()) {

          // Denitrification factors
          float co2 = gS.getValueAt(GlobalState.SpatialPool.CO2.getKeyText(), iCell, iLayer);
          float co2DenitrificationScalar = 
            gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText(), iCell, iLayer);
          float no3DenitrificationScalar = 
            gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText(), iCell, iLayer);
          float waterDenitrificationScalar = 
            gS.getValueAt(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText(), iCell, iLayer);
          
          // CO2 per layer goes only to the cover series; no world series for it is filled here.
          curCover.addToDailyValue(CoverSpecies.Daily.CO2_RESPIRATION_LAYERS, iDay, iLayer, co2);
          curCover.addToDailyValue(CoverSpecies.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, co2DenitrificationScalar);
          curCover.addToDailyValue(CoverSpecies.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, no3DenitrificationScalar);
          curCover.addToDailyValue(CoverSpecies.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS, iDay, iLayer, waterDenitrificationScalar);
          
          co2Factor.addToValue(iDay, iLayer,co2DenitrificationScalar);
          no3Factor.addToValue(iDay, iLayer, no3DenitrificationScalar);
          waterFactor.addToValue(iDay, iLayer, waterDenitrificationScalar);
        }

      }
    } // End of PSM model cell iteration and aggregation

    // Convert data totals to averages
    float fSidCount = sidCount;
    // Carbon pools
    allBiomassLeafC.divideValueBy(iDay, 0, fSidCount);
    // Each world series is divided once for the day by the total cell count. For example, leaf
    // carbon summing to 5000 over 50 cells becomes 100.
    allBiomassAgStemC.divideValueBy(iDay, 0, fSidCount);
    allBiomassBgStemC.divideValueBy(iDay, 0, fSidCount);
    allBiomass.divideValueBy(iDay, 0, fSidCount);
    agBiomass.divideValueBy(iDay, 0, fSidCount);
    bgBiomass.divideValueBy(iDay, 0, fSidCount);

    // Litter and humus totals, already summed over layers and cells, become per-cell averages of
    // the all-layer amount.
    allAgLitter.divideValueBy(iDay, 0, fSidCount);
    allBgLitter.divideValueBy(iDay, 0, fSidCount);
    allDetritusLeafC.divideValueBy(iDay, 0, fSidCount);
    allDetritusAgStemC.divideValueBy(iDay, 0, fSidCount);
    allHumus.divideValueBy(iDay, 0, fSidCount);
    // N pools
    allUptakeN.divideValueBy(iDay, 0, fSidCount);
    // Nutrient totals are averaged the same way, as per-cell sums over layers.
    allNo3.divideValueBy(iDay, 0, fSidCount);
    allNh4.divideValueBy(iDay, 0, fSidCount);
    allDon.divideValueBy(iDay, 0, fSidCount);
    allDoc.divideValueBy(iDay, 0, fSidCount);
    // NPP fluxes for NEP calculation
    allNppC.divideValueBy(iDay, 0, fSidCount);
    // NPP_C must be averaged before NEP_C is computed at the end, because NEP_C reads the averaged
    // value.
    allNppN.divideValueBy(iDay, 0, fSidCount);

    // Nitrification and denitrification totals hold per-cell sums over layers, and are averaged
    // here.
    allNitri.divideValueBy(iDay, 0, fSidCount);
    allDeni.divideValueBy(iDay, 0, fSidCount);

    // Fixation and solar series are averaged the same way as the other layer-0 series.
    allAsymbioticNFixed.divideValueBy(iDay, 0, fSidCount);
    allPlantSymbioticNFixed.divideValueBy(iDay, 0, fSidCount);
    allHumusSymbioticNFixed.divideValueBy(iDay, 0, fSidCount);

    allSolar.divideValueBy(iDay, 0, fSidCount);

    // Weather averages give the mean across cells. For example, rain of 4 and 6 in two cells gives
    // 5.
    allAirT.divideValueBy(iDay, 0, fSidCount);
    allRain.divideValueBy(iDay, 0, fSidCount);
    allSnow.divideValueBy(iDay, 0, fSidCount);
    allPrecip.divideValueBy(iDay, 0, fSidCount);
    allSnowMelt.divideValueBy(iDay, 0, fSidCount);
    allRainMelt.divideValueBy(iDay, 0, fSidCount);
    allSnowDepth.divideValueBy(iDay, 0, fSidCount);
    allStandingWater.divideValueBy(iDay, 0, fSidCount);

    // Layered world series are divided slot by slot over the layers the global state reports.
    for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
      allBiomassRootC.divideValueBy(iDay, iLayer, fSidCount);
      allDetritusBgStemC.divideValueBy(iDay, iLayer, fSidCount);
      allDetritusRootC.divideValueBy(iDay, iLayer, fSidCount);
      allDenitri.divideValueBy(iDay, iLayer, fSidCount);
      allHumusLayersC.divideValueBy(iDay, iLayer, fSidCount);

      allWaterLayerT.divideValueBy(iDay, iLayer, fSidCount);

      // The factor series are divided only when they were filled in the loop, under the same flag.
      if (gS.collectCalibrationData()) {
        co2Factor.divideValueBy(iDay, iLayer, fSidCount);
        no3Factor.divideValueBy(iDay, iLayer, fSidCount);
        waterFactor.divideValueBy(iDay, iLayer, fSidCount);
      }

    }

		// Cover and soil series are divided by the same total cell count, as a double, whatever
		// the number of cells each species or soil covers.
		double dSidCount = sidCount;
    // Do the same for all CoverSpecies and SoilParameters per-cell TemporalData values
    for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {
			// Every registered cover species is visited, including any that no cell used today.
			for (TemporalData dailyData : aCover.getDailyData()) {
			 	// Only series marked AVERAGE_PER_CELL are divided; other value contexts keep the
			 	// summed value.
			 	if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
			 		// Each layer slot the series reports is divided, so a layered series such as
			 		// NITRIFICATION_LAYERS is averaged per layer.
			 		for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
			 			dailyData.divideValueBy(iDay, iLayer, dSidCount);
			 		}
			 	}
			}
		}
    // Soil series receive the same treatment, which turns the per-layer humus carbon sums into
    // per-cell averages.
    for (SoilParameters soil : gS.availableSoils.values()) {
			for (TemporalData dailyData : soil.getDailyData()) {
			 	if (dailyData.getValueContext() == TemporalData.ValueContext.AVERAGE_PER_CELL) {
			 		for (int iLayer = 0; iLayer < dailyData.getLayerCount(); iLayer++) {
			 			dailyData.divideValueBy(iDay, iLayer, dSidCount);
			 		}
			 	}
			}
		}

    // Calculate and add NEP_C to TemporalData, now that all sums are averages
    float co2Resp = 
      gS.getDailyData(GlobalState.Daily.CO2_RESPIRATION.getKeyText()).getValueFlt(iDay, 0);
    // CO2 respiration and DOC loss are read from world series that this method does not fill, so
    // they must already hold the day's value.
    float docLoss =
      gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).getValueFlt(iDay, 0);
    // NEP is averaged NPP carbon minus respiration minus DOC loss. For example, 10 - 6 - 1 = 3.
    float averageNepC = allNppC.getValueFlt(iDay, 0) - co2Resp - docLoss;

    // The value is set, not added, so NEP_C holds exactly this day's derived value rather than a
    // running sum.
    allNepC.setValue(iDay, 0, averageNepC);

  }
}
