/*
 * Stores one CSV line of observed stream chemistry into four GlobalState driver series at the
 * given line index, reading DON, NH4, DOC and NO3 from columns 0 to 3. Missing or unparseable
 * fields become the no-data value. Values are written only when gS.useObservedStreamChemFile is
 * set; a line index beyond the NH4 series length returns 0.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ILineLoader;
import gov.zenleza.velmautils.Utils;

 class ObsStreamChemistryLineLoader implements ILineLoader
{
    /**
     * Stored for any missing or unparseable field, so -1 marks absent observations.
     */
    private static final float NO_DATA_VALUE = -1.0f;

    private GlobalState gS;

    public ObsStreamChemistryLineLoader(GlobalState gS) {
        this.gS = gS;
    }

    @Override
    public int applyData(int lineIndex, String line)
    {
        String[] tokens = line.trim().split(",");
        int tokensCount = tokens.length;
        // The NH4 series length serves as the bound for all four series.
        int elementCount = gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).getElementCount();
        if (lineIndex >= elementCount) { return 0; }
        boolean isTraced = false;
        boolean isSilent = true;
        // With the flag off, nothing is stored, yet the line still returns 1 as applied.
        if (gS.useObservedStreamChemFile) {
            // Short lines are padded with the no-data value instead of throwing an index error.
            float obsDon = tokensCount > 0 ? Utils.tryParse(tokens[0], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
            float obsNh4 = tokensCount > 1 ? Utils.tryParse(tokens[1], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
            float obsDoc = tokensCount > 2 ? Utils.tryParse(tokens[2], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
            float obsNo3 = tokensCount > 3 ? Utils.tryParse(tokens[3], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
            gS.getDriverData(GlobalState.Driver.OBSERVED_DON.getKeyText()).setValue(lineIndex, 0, obsDon);
            gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).setValue(lineIndex, 0, obsNh4);
            gS.getDriverData(GlobalState.Driver.OBSERVED_DOC.getKeyText()).setValue(lineIndex, 0, obsDoc);
            gS.getDriverData(GlobalState.Driver.OBSERVED_NO3.getKeyText()).setValue(lineIndex, 0, obsNo3);
            if (isTraced) {
                StringBuilder sb = new StringBuilder();
                sb.append(new StringBuilder("[").append(lineIndex).append("]").toString());
                sb.append(new StringBuilder(" don=").append(obsDon).toString());
                sb.append(new StringBuilder(" ammonium=").append(obsNh4).toString());
                sb.append(new StringBuilder(" doc=").append(obsDoc).toString());
                sb.append(new StringBuilder(" nitrate=").append(obsNo3).toString());
                GlobalState.anonLogger.info(sb.toString());
            }
        }
        return 1;
    }
}
