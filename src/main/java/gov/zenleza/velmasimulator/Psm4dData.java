/*
 * Deprecated chemical process data whose initialize step does nothing.
 */
package gov.zenleza.velmasimulator;

@Deprecated
public class Psm4dData implements IChemicalProcessData {
  @Override
  public void initialize() {
  }

}
