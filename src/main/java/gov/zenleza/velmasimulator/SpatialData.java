package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.SimulationDataFlt;
import gov.zenleza.velmautils.Utils;

import java.util.logging.Logger;

/** Base class for any spatial object attached to a size-specific grid. */
public class SpatialData extends SimulationDataFlt implements IColumnTextProvider
{
   /**
    * Both index constants refer to layer 0. SUM_ALL_LAYERS is the value getColumnText compares
    * against to choose the summation label, so it has to stay outside the valid layer indexes.
    */
   public static final int SINGLE_LAYER_INDEX = 0;
   public static final int TOP_LAYER_INDEX = 0;
   public static final int SUM_ALL_LAYERS = -1;

   public static final String TEXT_SEPARATOR = "_";
   public static final String LAYER_PREFIX_TEXT = "Layer"; // layer number will append after this
   /**
    * This evaluates to "Layers_SUM".
    */
   public static final String LAYER_SUMMATION_TEXT = LAYER_PREFIX_TEXT + "s" + TEXT_SEPARATOR + "SUM";

   /** Name of the pool */
   private final String nameText;

   /** Units of the pool */
   private final String unitsText;

   /** Availability context for core pool data and calibration pool data */
   private final AvailabilityContext avaContext;

   /** Availability context for core pool data and calibration pool data */
   public enum AvailabilityContext
   {
      CORE,
      CALIBRATION
   }

   /**
    * Create a spatial data map for a grid with a size, metadata and logger
    *
    * @param numberOfElements
    * @param numberOfLayers
    * @param keyText
    * @param nameText
    * @param unitsText
    * @param avaContext availability context for core pool data and calibration pool data
    * @param logger
    */
   public SpatialData(int numberOfElements, int numberOfLayers, String keyText, String nameText, String unitsText, AvailabilityContext avaContext,
           Logger logger)
   {
      // the base class holds the data layout and pool key
      super(numberOfElements, numberOfLayers, keyText, logger);

      this.nameText = nameText;
      this.unitsText = unitsText;
      this.avaContext = avaContext;
   }

   /**
    * Duplicate an instance of this type. Derived classes must implement their own version that calls this constructor. The underlying data is also
    * duplicated.
    *
    * @param source the original to copy from
    */
   public SpatialData(SpatialData source)
   {
      // The data is duplicated here, so later changes to the copy leave the source unchanged, as
      // the tests check.
      super(source);

      // @formatter:off
      this.nameText = source.nameText;
      this.unitsText = source.unitsText;
      this.avaContext = source.avaContext;
      // @formatter:on
   }

   public String getNameText()
   {
      return this.nameText;
   }

   public String getUnitsText()
   {
      return this.unitsText;
   }

   public AvailabilityContext getAvailabilityContext()
   {
      return avaContext;
   }
   
   /**
    * Transfer a value from one cell to another in a particular layer of this map. Values will be transferred as long as the amount does not exceed
    * the remaining quantity of the source pool.
    *
    * @param iFromCell index in the cell array of the source cell
    * @param iToCell index in the cell array of the destination cell
    * @param iLayer index in the layer array of the source and destination cells
    * @param pool the pool being manipulated
    * @param transferAmount the value to subtract from the source and add to the destination
    *
    * @return the actual amount transferred
    */
   public static double transferValue(int iFromCell, int iToCell, int iLayer, SpatialData pool, double transferAmount)
   {
      // Source and destination share one layer and one pool. Only the cell differs.
      return transferValue(iFromCell, iLayer, pool, iToCell, iLayer, pool, transferAmount);
   }

   /**
    * Transfer a value from one location to another. Values will be transferred as long as the amount does not exceed the remaining quantity of the
    * source pool.
    *
    * @param iFromCell index in the cell array of the source cell
    * @param iFromLayer index in the layer array of the source map
    * @param fromPool the pool being manipulated
    * @param iToCell index in the cell array of the destination cell
    * @param iToLayer index in the layer array of the destination map
    * @param toPool the pool being manipulated
    * @param transferAmount the value to subtract from the source and add to the destination
    *
    * @return the actual amount transferred
    */
   public static double transferValue(int iFromCell, int iFromLayer, SpatialData fromPool, int iToCell, int iToLayer, SpatialData toPool,
           double transferAmount)
   {
      // A zero amount touches neither pool and returns 0.
      if (transferAmount != 0.0) {
         double fromT1 = fromPool.getValueDbl(iFromCell, iFromLayer);
         // The transfer is capped at what the source holds. For example, source 2.0 with a request
         // of 5.0 sets the source to 0, adds 2.0 to the destination and returns 2.0.
         if (fromT1 < transferAmount) {
            // can't take the full amount, so take it all and reduce the source pool to zero
            fromPool.setValue(iFromCell, iFromLayer, 0.0);
            toPool.addToValue(iToCell, iToLayer, fromT1);
            return fromT1;
         } else {
            // take the full amount from the source pool
            double fromT2 = fromT1 - transferAmount;
            fromPool.setValue(iFromCell, iFromLayer, fromT2);
            toPool.addToValue(iToCell, iToLayer, transferAmount);
            return transferAmount;
         }
      }
      return transferAmount;
   }

   /**
    * Reduce a value in the specified pool. The value is reduced as long as the reduction amount does not exceed the remaining quantity in the pool.
    *
    * @param iCell index in the cell array of this map
    * @param iLayer index in the layer array of this map
    * @param pool the pool being manipulated
    * @param reductionAmount the value to subtract from the source
    *
    * @return the actual amount reduced
    */
   public static double reduceValue(int iCell, int iLayer, SpatialData pool, double reductionAmount)
   {
      // Same capping as transferValue, with no destination. A pool of 2.0 reduced by 5.0 ends at 0
      // and returns 2.0. A zero amount leaves the pool untouched.
      if (reductionAmount != 0.0) {
         double amountT1 = pool.getValueDbl(iCell, iLayer);
         if (amountT1 < reductionAmount) {
            // can't take the full amount, so take it all and reduce the source pool to zero
            pool.setValue(iCell, iLayer, 0.0);
            return amountT1;
         } else {
            // take the full amount from the source pool
            double amountT2 = amountT1 - reductionAmount;
            pool.setValue(iCell, iLayer, amountT2);
            return reductionAmount;
         }
      }
      return reductionAmount;
   }

   /**
    * Reduce a value in the specified pool. The value is reduced as long as the reduction amount does not exceed the remaining quantity in the pool.
    *
    * @param iLayer index in the layer array of this map
    * @param cellColumn map column being manipulated
    * @param reductionAmount the value to subtract from the source
    *
    * @return the actual amount reduced
    */
   public static double reduceValue(int iLayer, double[] cellColumn, double reductionAmount)
   {
      // Works on one cell's layer values held in the caller's array. The array is changed in
      // place.
      if (reductionAmount != 0.0) {
         double amountT1 = cellColumn[iLayer];
         if (amountT1 < reductionAmount) {
            // can't take the full amount, so take it all and reduce the source pool to zero
            cellColumn[iLayer] = 0.0;
            return amountT1;
         } else {
            // take the full amount from the source pool
            double amountT2 = amountT1 - reductionAmount;
            cellColumn[iLayer] = amountT2;
            return reductionAmount;
         }
      }
      return reductionAmount;
   }

   /**
    * Get the output column header text for this pool entry, the layer-summation implied
    */
   public String getColumnText()
   {
      return getColumnText(SpatialData.SUM_ALL_LAYERS);
   }

   /**
    * Get the output column header text for this pool entry, the specified layer
    */
   @Override
   public String getColumnText(int iLayer)
   {
      // The layer count decides whether a layer suffix is added at all.
      return getColumnText(getNameText(), getUnitsText(), iLayer, getLayerCount());
   }

   /**
    * Get the output column header text with the specified component parts; built the same way regardless of whether defined for a single-layer or
    * multi-layer-type data set.
    *
    * @param nameText the pool name
    * @param unitsText the pool units
    * @param iLayer the layer number, SpatialData.SUM_ALL_LAYERS if requesting the summation
    * @param layerCount the number of layers in the pool
    */
   public static String getColumnText(String nameText, String unitsText, int iLayer, int layerCount)
   {
      StringBuilder sb = new StringBuilder();
      if (!Utils.isNullOrEmpty(nameText)) {
         sb.append(nameText);
      }

      if (!Utils.isNullOrEmpty(unitsText)) {
         sb.append("(" + unitsText + ")");
      }

      // Single-layer pools never get a layer suffix, whatever iLayer is. The layer number is
      // printed as given, so layer 2 of 4 reads "Name(Units)_Layer2".
      if (layerCount > 1) {
         // No separator is added when name and units are both empty, giving just "Layers_SUM" or
         // "Layer3".
         if (sb.length() > 0) {
            sb.append(TEXT_SEPARATOR);
         }
         if (iLayer == SUM_ALL_LAYERS) {
            sb.append(LAYER_SUMMATION_TEXT);
         } else {
            sb.append(LAYER_PREFIX_TEXT);
            sb.append(iLayer);
         }
      }

      return sb.toString();
   }

   /**
    * Set the value at a given cell and into a specified layer with range checking.
    *
    * @param iElement index within cell array for this map
    * @param iLayer index of the layer array for this map
    * @param newValue the replacement value; trapped if below minimum, above maximum, or negative zero
    * @param minOk minimum allowed value
    * @param maxOk maximum allowed value
    */
   public void setValueWithTrapping(int iElement, int iLayer, float newValue, float minOk, float maxOk)
   {
      // The check runs before storing, so an out-of-range argument is never written. The read-back
      // check can throw after the value is already stored.
      trapInvalid(newValue, minOk, maxOk);
      this.setValue(iElement, iLayer, newValue);
      // read back the value, in case float precision limits caused a different value to be recorded
      trapInvalid(getValueFlt(iElement, iLayer), minOk, maxOk);
   }

   /**
    * Set the value at a given cell and into a specified layer with range checking.
    *
    * @param iElement index within cell array for this map
    * @param iLayer index of the layer array for this map
    * @param newValue the replacement value; trapped if below minimum, above maximum, or negative zero
    * @param minOk minimum allowed value
    * @param maxOk maximum allowed value
    */
   public void setValueWithTrapping(int iElement, int iLayer, double newValue, double minOk, double maxOk)
   {
      // Same order as the float version: reject the argument, store it, then check what was
      // actually stored.
      trapInvalid(newValue, minOk, maxOk);
      this.setValue(iElement, iLayer, newValue);
      // read back the value, in case float precision limits caused a different value to be recorded
      trapInvalid(getValueDbl(iElement, iLayer), minOk, maxOk);
   }

   /**
    * Throw an error if the value is nonfinite, below the allowed minimum, above the allowed maximum, or negative zero.
    *
    * @param f value to test
    * @param minOk minimum allowed value
    * @param maxOk maximum allowed value
    */
   private static void trapInvalid(float f, float minOk, float maxOk)
   {
      // Nonfinite values are rejected first, because NaN fails every comparison and would
      // otherwise pass both range checks. Both bounds are inclusive.
      if (Float.isFinite(f)) {
         // f == 0.0f is true for both zeros. Float.equals compares bit patterns, so only -0.0
         // matches here. Negative zero is rejected even when minOk is below zero.
         if ((f == 0.0f) && new Float(f).equals(-0.0f)) {
            throw new IllegalArgumentException(String.format("TRAPPED: negative zero value=%1$s ", f));
         } else if ((f < minOk)) {
            throw new IllegalArgumentException(String.format("TRAPPED: value=%1$s < min=%2$s", f, minOk));
         } else if (f > maxOk) {
            throw new IllegalArgumentException(String.format("TRAPPED: value=%1$s > max=%2$s", f, maxOk));
         }
      } else {
         throw new IllegalArgumentException(String.format("TRAPPED: nonfinite value=%1$s", f));
      }
   }

   /**
    * Throw an error if the value is nonfinite, below the allowed minimum, above the allowed maximum, or negative zero.
    *
    * @param d value to test
    * @param minOk minimum allowed value
    * @param maxOk maximum allowed value
    */
   private static void trapInvalid(double d, double minOk, double maxOk)
   {
      if (Double.isFinite(d)) {
         // Double version of the same rules. Double.equals tells -0.0 from 0.0.
         if ((d == 0.0) && new Double(d).equals(-0.0)) {
            throw new IllegalArgumentException(String.format("TRAPPED: negative zero value=%1$s ", d));
         } else if ((d < minOk)) {
            throw new IllegalArgumentException(String.format("TRAPPED: value=%1$s < min=%2$s", d, minOk));
         } else if (d > maxOk) {
            throw new IllegalArgumentException(String.format("TRAPPED: value=%1$s > max=%2$s", d, maxOk));
         }
      } else {
         throw new IllegalArgumentException(String.format("TRAPPED: nonfinite value=%1$s", d));
      }
   }

}
