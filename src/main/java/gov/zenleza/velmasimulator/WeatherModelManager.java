/*
 * Builds the simulator's weather model from the "weather" section of the configuration.
 * createWeatherModel picks the sub-key and reads its modelClass property. getWeatherModelClass
 * resolves that name to a BaseWeatherModel subclass, which is then created reflectively and
 * initialized with the configuration and sub-key. Any exception in either method is printed and
 * becomes a null result instead of being thrown.
 */
package gov.zenleza.velmasimulator;

import java.util.List;

public class WeatherModelManager {

	public static IWeatherModel createWeatherModel(
			ISimulatorConfiguration simConfig, GlobalState gS) {
		IWeatherModel weatherModel = null;
		try {
			List<String> weatherSubKeyTexts = simConfig.getSubKeys("weather");

			///
			/// initialize the Weather Model
			///
			if (weatherSubKeyTexts.size() <= 1) {
				String subKeyText;
				String modelName;
				String keyText;

				if (weatherSubKeyTexts.size() == 1) {
					subKeyText = weatherSubKeyTexts.get(0);
					keyText = simConfig.getKeyText("weather", subKeyText,
							"modelClass");
					modelName = simConfig.getProperty(keyText);
					Class<? extends BaseWeatherModel> modelClass = getWeatherModelClass(modelName);
					// newInstance needs an accessible no-argument constructor; if
					// getWeatherModelClass returned null, the NullPointerException here is caught
					// below and null is returned.
					weatherModel = modelClass.newInstance();
					weatherModel.initialize(simConfig, subKeyText);
				} else {
					// addDerivedDefaultWeatherParameters writes default weather settings into
					// simConfig and returns the sub-key under which they were stored, so the
					// lookup below finds a modelClass.
					subKeyText = DefaultWeatherModel
							.addDerivedDefaultWeatherParameters(simConfig);
					keyText = simConfig.getKeyText("weather", subKeyText,
							"modelClass");
					modelName = simConfig.getProperty(keyText);
					Class<? extends BaseWeatherModel> modelClass = getWeatherModelClass(modelName);
					weatherModel = modelClass.newInstance();
					weatherModel.initialize(simConfig, subKeyText);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			weatherModel = null;
		}

		return (weatherModel);
	}

	public static Class <? extends BaseWeatherModel> getWeatherModelClass(String modelName) {
		// Unqualified model names are resolved in BaseWeatherModel's package;
		// the result must be a BaseWeatherModel subclass.
		Class<? extends BaseWeatherModel> modelClass = null;
		try {
			// A dot marks the name as already fully qualified, so no package is prepended; a null
			// modelName throws here and ends up as a null result.
			boolean isQualified = modelName.contains(".");
			String packageName = isQualified ? "" : BaseWeatherModel.class
					.getPackage().getName();
			String qualifiedModelName = packageName.isEmpty() ? modelName.trim()
					: packageName + "." + modelName.trim();
			Class <?> tmpModelClass = Class.forName(qualifiedModelName);
			// asSubclass throws ClassCastException for a class outside the BaseWeatherModel
			// hierarchy, and that too is turned into null below.
			modelClass = tmpModelClass
					.asSubclass(BaseWeatherModel.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			modelClass = null;
		}

		return (modelClass);
	}
}
