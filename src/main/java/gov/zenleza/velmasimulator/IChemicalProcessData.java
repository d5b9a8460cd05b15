/*
 * Deprecated interface with a single initialize method taking no arguments.
 */
package gov.zenleza.velmasimulator;

@Deprecated
public interface IChemicalProcessData {
	
	void initialize();
	
}
