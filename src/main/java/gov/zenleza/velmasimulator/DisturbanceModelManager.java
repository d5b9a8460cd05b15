package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The disturbance models of a run, one for each /disturbance item, built from its modelClass through
 * the constructor the class has: (File modelDirectory, Properties) or (Properties). At each step
 * start and end the models schedule their disturbances, then the disturbances due that day are applied.
 */
public class DisturbanceModelManager {
	private final List<IDisturbanceModel> models = new ArrayList<>();
	private final List<IDisturbance> pending = new ArrayList<>();

	public static String getStepPhaseText(boolean isStepStart) {
		return isStepStart ? "step start" : "step end";
	}

	/**
	 * Builds the configured models; a model directory is the input data location.
	 *
	 * @throws Exception when a model can't be built; a model constructor's own exception comes
	 *             wrapped in an InvocationTargetException
	 */
	public void load(GlobalState gS, List<ISpatialDataProvider> providers, ISimulatorConfiguration simConfig) throws Exception {
		String groupText = ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL.getKeyText();
		for (String subKeyText : simConfig.getSubKeys(groupText)) {
			Properties props = simConfig.getProperties(simConfig.getKeyText(groupText, subKeyText));
			String className = props.getProperty(ISimulatorConfiguration.MODEL_CLASS_KEYTEXT, "").trim();
			Class<?> modelClass = Class.forName(className.contains(".") ? className
					: DisturbanceModelManager.class.getPackage().getName() + "." + className);
			Constructor<?> ctor = Utils.getConstructorBySignature(modelClass, File.class, Properties.class);
			IDisturbanceModel model = (ctor != null) ? (IDisturbanceModel) ctor.newInstance(gS.getInputDataLocationDir(), props)
					: (IDisturbanceModel) Utils.getConstructorBySignature(modelClass, Properties.class).newInstance(props);
			if (model instanceof ModifySpatialDataByMapDisturbanceModel) {
				((ModifySpatialDataByMapDisturbanceModel) model).setSpatialDataProvider(providers);
			}
			models.add(model);
			GlobalState.anonLogger.config("Disturbance model: " + model.getShortDetailsText());
		}
	}

	/** Lets every model schedule its disturbances for the phase, then applies those due today. */
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cellWriterMgr,
			SpatialDataWriterManager spatialWriterMgr) {
		for (IDisturbanceModel model : models) {
			model.apply(isStepStart, clock, simEngine, pending);
		}
		Iterator<IDisturbance> it = pending.iterator();
		while (it.hasNext()) {
			IDisturbance disturbance = it.next();
			if (disturbance.isSameDate(clock.getNow())) {
				it.remove();
				disturbance.apply(clock, simEngine, cellWriterMgr, spatialWriterMgr);
			}
		}
	}
}
