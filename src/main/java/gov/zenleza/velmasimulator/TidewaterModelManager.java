package gov.zenleza.velmasimulator;

import java.util.List;

public class TidewaterModelManager {
	
	/**
	 * Counts sub-keys under "tidewater"; createTidewaterModel builds a model only when this is
	 * exactly 1.
	 */
	public static int getTidewaterModelsCount(ISimulatorConfiguration simConfig) {
		return simConfig.getSubKeys("tidewater").size();
	}
	
	/**
	 * Create a single tidewater model configured using the supplied simulator configuration.
	 * For the tidewater model, this call assumes there is only one location key.
	 * @param simConfig The simulator configuration for the simulator.
	 * @param gS The global state used in the simulation.
	 * @return The tidewater model.
	 */
	public static ITidewaterModel createTidewaterModel(ISimulatorConfiguration simConfig, GlobalState gS) {
		ITidewaterModel tidewaterModel = null;

		try {
			List<String> tidewaterSubKeyTexts = simConfig.getSubKeys("tidewater");

			// More than one location, or none, leaves the result null; callers must handle a null
			// model.
			if (tidewaterSubKeyTexts.size() > 1) {
				// not prepared to process more than one tidewater location at the moment
			}
			else if (tidewaterSubKeyTexts.size() == 1) {
				String subKeyText = tidewaterSubKeyTexts.get(0);
				// note that this specifies the class. That class may or may not need additional params.
				String modelName = simConfig.getProperty(simConfig.getKeyText("tidewater", subKeyText, "modelClass"));
				
				Class<? extends BaseTidewaterModel> modelClass = getTidewaterModelClass(modelName);
				// Needs an accessible no-arg constructor; a failed class lookup gives null here,
				// and the resulting exception also yields null.
				tidewaterModel = modelClass.newInstance();
				tidewaterModel.initialize(simConfig, subKeyText);
			}
		}
		catch(Exception ex) {
			// Any configuration or reflection failure is reported only as a stack trace and
			// becomes a null model.
			ex.printStackTrace();
			tidewaterModel = null;
		}
		
		return tidewaterModel;
	}
	
	public static Class<? extends BaseTidewaterModel> getTidewaterModelClass(String modelName) {
		
		Class<? extends BaseTidewaterModel> modelClass = null;
		
		try {
			boolean isQualified = modelName.contains(".");
			// Names without a dot resolve in BaseTidewaterModel's package, e.g. "Foo" becomes
			// "gov.zenleza.velmasimulator.Foo"; dotted names are used as given, after trimming.
			String packageName = (isQualified) ? "" : BaseTidewaterModel.class.getPackage().getName();
			String qualifiedModelName = packageName.isEmpty() ? modelName.trim() : packageName + "." + modelName.trim();
			// asSubclass rejects classes not extending BaseTidewaterModel; that, a missing class
			// or a null name all return null.
			modelClass = Class.forName(qualifiedModelName).asSubclass(BaseTidewaterModel.class);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			modelClass = null;
		}
		
		return modelClass;
	}
}
