/*
 * Gives a layer count and a column text for each layer index.
 */
package gov.zenleza.velmasimulator;

interface IColumnTextProvider {
  int getLayerCount();
  String getColumnText(int layer);
}
