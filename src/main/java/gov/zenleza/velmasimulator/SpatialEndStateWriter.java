package gov.zenleza.velmasimulator;

import java.util.List;
import java.util.Properties;

/**
 * This class writes a spatial output file containing the end-conditions of the spatially distributed simulation state variables 
 *
 *
 */
public class SpatialEndStateWriter extends SpatialDataWriter {

    /**
     * Adds no behaviour; all output comes from SpatialDataWriter, which gets the same three
     * arguments.
     */
    public SpatialEndStateWriter(GlobalState gS, List<ISpatialDataProvider>spatialDataSources, Properties props) {
        super(gS, spatialDataSources, props);
    }

}
