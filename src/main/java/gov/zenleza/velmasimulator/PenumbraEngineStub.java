package gov.zenleza.velmasimulator;

import java.util.Properties;

/**
 * Java impl of a very simple stub for a Penumbra engine object.
 * This stub is intended only for limited testing of VelmaV2's ability to:
 * a) load a Penumbra engine class using Java's reflection API, and
 * b) invoke methods of the Penumbra engine.
 * 
 * This stub is NOT a true, functional class simulating Penumbra output
 * and is NOT to be ued for any scientific or real-world modeling purposes!
 */
public class PenumbraEngineStub {
    
    /**
     * The proxy creates engines through the public no-argument constructor, so this constructor
     * must stay public and take no arguments.
     */
    public PenumbraEngineStub() {
        GlobalState.anonLogger.config("PenumbraEngineStub constructed.");
    }

    /**
     * Invoked at start of a simulation run; logs every given property.
     */
    public void initializeForRun(Properties penumbraProperties) {
        int i = 0;
        // Properties iterates in hash order, not file order, so the logged index only numbers the
        // lines and is not a stable position.
        for(Object keyObj : penumbraProperties.keySet() ) {
            String keyText = keyObj.toString();
            GlobalState.anonLogger.config(
            String.format("penumbraProperties %1$s key=\"%2$s\" val=\"%3$s\"", 
                    i++, keyText, penumbraProperties.get(keyText)));
        }
    }
    
    /**
     * The parameter types must stay exactly int, int, int, int, float[], float[], int[] so the
     * reflective lookup by PENUMBRA_ENGINE_RUN_METHOD_ARGS finds this method.
     */
    public float[] runForIrradiance(
            int yearStart,
            int jdayStart,
            int yearStop, 
            int jdayStop,
            float[] inputLeafMap, // C_Leaf
            float[] inputAgStemMap,  // C_StemAbove
            int[] inputFidMap        // FID
    ) {
        // Returns a copy of the leaf map, not an irradiance; returns null when inputLeafMap is
        // null.
        float[] outputMap = null;
        if( inputLeafMap != null ) {
            outputMap = new float[inputLeafMap.length];
            System.arraycopy(inputLeafMap, 0, outputMap, 0, inputLeafMap.length);
        }
        String inputLeafMapText = (inputLeafMap == null)
                ? "=null" : String.format(" has %1$s elements", inputLeafMap.length);
        String inputAgStemMapText = (inputAgStemMap == null)
                ? "=null" : String.format(" has %1$s elements", inputAgStemMap.length);
        String inputFidMapText = (inputFidMap == null)
                ? "=null" : String.format(" has %1$s elements", inputFidMap.length);
        StringBuilder sb = new StringBuilder("At Run:");
        sb.append("yearStart=" + yearStart);
        sb.append("jdayStart=" + jdayStart);
        sb.append("yearStop=" + yearStop);
        sb.append("jdayStop=" + jdayStop);
        sb.append("inputLeafMap " + inputLeafMapText);
        sb.append("inputAgStemMap " + inputAgStemMapText);
        sb.append("inputFidMap " + inputFidMapText);
        GlobalState.anonLogger.info(sb.toString());
        return outputMap;
    }
}
