/*
 * Holds one double per layer for a single named output column, and gives back per-layer column
 * headers by passing its column text, units, layer index and layer count to
 * SpatialData.getColumnText.
 */
package gov.zenleza.velmasimulator;

public class CellValueBuffer implements IColumnTextProvider {
    private String keyText;
    private String colText;
    private String unitsText;
    private double[] values;
    
    // region --- instance control ---

    public CellValueBuffer(String keyText, String colText, String unitsText, int numberOfLayers)
    {
        this.keyText = keyText;
        this.colText = colText;
        this.unitsText = unitsText;
        // Every layer starts at 0.0; an iLayer outside [0, numberOfLayers) makes getValue or
        // setValue throw ArrayIndexOutOfBoundsException.
        this.values = new double[numberOfLayers];
    }
    
    public CellValueBuffer(String keyText, String colText, int numberOfLayers)
    {
        // Units default to the empty string.
        this(keyText, colText, "", numberOfLayers);
    }
    
    
    public String getKeyText() {
        return this.keyText;
    }

    public double getValue(int iLayer) {
        return this.values[iLayer];
    }
    
    public void setValue(int iLayer, double value) {
        this.values[iLayer] = value;
    }
    
    public boolean isLayered() {
        // A buffer with exactly one layer, or none, counts as not layered.
        if (this.values.length > 1) {
            return true;
        }
        return false;
    }
    
    //endregion

    //region --- IColumnTextProvider ---
    
    @Override
    public int getLayerCount() {
        return this.values.length;
    }
    
    @Override
    public String getColumnText(int iLayer) {
        return SpatialData.getColumnText(colText, unitsText, iLayer, getLayerCount());
    }
    
    //endregion


}
