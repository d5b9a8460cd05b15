package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.SimulationDataFlt;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A named series of values over time, element by element (day index or driver step) and layer by
 * layer, with the text of its output columns.
 */
public class TemporalData extends SimulationDataFlt {

	/** Elements of a daily series, indexed by the clock's zero-based day of year. */
	public static final int DAILY_ELEMENT_COUNT = 366;

	/** Layer index that getColumnText takes for the sum over all layers. */
	public static final int SUM_ALL_LAYERS = -1;
	public static final String TEXT_SEPARATOR = "_";
	/** Column text for a layer n is this followed by n. */
	public static final String LAYER_PREFIX_TEXT = "Layer" + TEXT_SEPARATOR;
	/** Column text for the sum over all layers. */
	public static final String LAYER_SUMMATION_TEXT = "Layers" + TEXT_SEPARATOR + "SUM";
	/** Units appended to SUM_OF_CELLS units in columns whose suffix names an average. */
	public static final String PER_AREA_UNITS_TEXT = "/m2";

	/** How a value relates to the cells of the watershed. */
	public enum ValueContext {
		SCALAR,
		SUM_OF_CELLS,
		AVERAGE_PER_CELL
	}

	/** Availability context for core data and calibration data. */
	public enum AvailabilityContext {
		CORE,
		CALIBRATION
	}

	/** Suffixes of output column text. */
	public enum ColumnSuffix {
		DELINEATED_AVERAGE("Delineated_Average"),
		COVER_AVERAGE("Cover_Average");

		private final String suffixText;

		ColumnSuffix(String suffixText) {
			this.suffixText = suffixText;
		}

		public String getSuffixText() {
			return suffixText;
		}
	}

	private final String nameText;
	private final String unitsText;
	private final ValueContext valContext;
	private final AvailabilityContext avaContext;

	/**
	 * @param numberOfElements
	 * @param numberOfLayers
	 * @param keyText key the series is known by
	 * @param nameText name in column text
	 * @param unitsText units in column text
	 * @param valContext
	 * @param avaContext
	 * @param logger may be null
	 */
	public TemporalData(int numberOfElements, int numberOfLayers, String keyText, String nameText, String unitsText,
			ValueContext valContext, AvailabilityContext avaContext, Logger logger) {
		super(numberOfElements, numberOfLayers, keyText, logger);
		this.nameText = nameText;
		this.unitsText = unitsText;
		this.valContext = valContext;
		this.avaContext = avaContext;
	}

	/** A daily series of DAILY_ELEMENT_COUNT elements. */
	public TemporalData(int numberOfLayers, String keyText, String nameText, String unitsText,
			ValueContext valContext, AvailabilityContext avaContext, Logger logger) {
		this(DAILY_ELEMENT_COUNT, numberOfLayers, keyText, nameText, unitsText, valContext, avaContext, logger);
	}

	/** Deep copy: later changes to either side leave the other unchanged. */
	public TemporalData(TemporalData source) {
		super(source);
		this.nameText = source.nameText;
		this.unitsText = source.unitsText;
		this.valContext = source.valContext;
		this.avaContext = source.avaContext;
	}

	public String getNameText() {
		return nameText;
	}

	public String getUnitsText() {
		return unitsText;
	}

	public ValueContext getValueContext() {
		return valContext;
	}

	public AvailabilityContext getAvailabilityContext() {
		return avaContext;
	}

	/** Column text of a layer (-1 for the sum over all layers). */
	public String getColumnText(int iLayer) {
		return getColumnText("", "", iLayer);
	}

	public String getColumnText(String suffixText, int iLayer) {
		return getColumnText("", suffixText, iLayer);
	}

	/**
	 * Column text of a layer (-1 for the sum over all layers). SUM_OF_CELLS units become per
	 * square metre in a column whose suffix names an average.
	 */
	public String getColumnText(String prefixText, String suffixText, int iLayer) {
		String useUnitsText = unitsText;
		if (valContext == ValueContext.SUM_OF_CELLS && !Utils.isNullOrEmpty(unitsText)
				&& !Utils.isNullOrEmpty(suffixText) && suffixText.toLowerCase().contains("average")) {
			useUnitsText = unitsText + PER_AREA_UNITS_TEXT;
		}
		return getColumnText(prefixText, nameText, useUnitsText, suffixText, iLayer, getLayerCount());
	}

	/**
	 * The non-empty parts prefix, name(units), suffix and, when layerCount > 1, the layer
	 * ("Layer_n", or "Layers_SUM" for iLayer -1), joined by "_". The layer number is written as
	 * given.
	 */
	public static String getColumnText(String prefixText, String nameText, String unitsText, String suffixText,
			int iLayer, int layerCount) {
		List<String> parts = new ArrayList<>();
		if (!Utils.isNullOrEmpty(prefixText)) {
			parts.add(prefixText);
		}
		String nameUnitsText = (Utils.isNullOrEmpty(nameText) ? "" : nameText)
				+ (Utils.isNullOrEmpty(unitsText) ? "" : "(" + unitsText + ")");
		if (!nameUnitsText.isEmpty()) {
			parts.add(nameUnitsText);
		}
		if (!Utils.isNullOrEmpty(suffixText)) {
			parts.add(suffixText);
		}
		if (layerCount > 1) {
			parts.add(iLayer == SUM_ALL_LAYERS ? LAYER_SUMMATION_TEXT : LAYER_PREFIX_TEXT + iLayer);
		}
		return String.join(TEXT_SEPARATOR, parts);
	}
}
