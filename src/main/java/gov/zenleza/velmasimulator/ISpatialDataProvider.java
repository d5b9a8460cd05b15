/*
 * Gives SpatialData pools by name, their count and key names, and a list of result columns.
 */
package gov.zenleza.velmasimulator;

import java.util.List;

public interface ISpatialDataProvider {

	SpatialData getSpatialDataPool(String poolName);
	int getNumberOfSpatialDataPools();
	List<String> getSpatialDataPoolKeyNames();

	List<SpatialData> getSpatialDataResultsColumns();

}
