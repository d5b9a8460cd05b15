package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ILineLoader;

 class ObsRunoffLineLoader implements ILineLoader
{
    private TemporalData obsRunoff = null;

    public ObsRunoffLineLoader(GlobalState gS) {
        obsRunoff = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText());
    }

    @Override
    public int applyData(int elementStartIndex, String lineText)
    {
        int appliedCount = 0;
        // Only lines starting with a digit or a minus sign are data; anything else returns 0.
        if (lineText.matches("^-?[0-9].*")) {
            if (obsRunoff == null
                    || (elementStartIndex >= obsRunoff.getElementCount())) {
                // A missing driver, or a line beyond its length, is ignored and counted as not
                // applied.
                ;
            } else {
                String[] tokens = lineText.trim().split("\\s*,\\s*");
                // A single-column line holds the runoff itself; otherwise the third column is
                // read, or the last column when there are fewer than three.
                int iValue = Math.min(2, tokens.length - 1);
                float runoff = Float.parseFloat(tokens[iValue].trim());
                obsRunoff.setValue(elementStartIndex, 0, runoff);
                appliedCount = 1;
            }
        }
        return appliedCount;
    }
}
