/*
 * Blocks log records at FINE, FINER and FINEST and lets every other level through.
 */
package gov.zenleza.velmasimulator;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class CustomConsoleFilter implements Filter
{
    @Override
    public boolean isLoggable(LogRecord logRec)
    {
        Level recLevel = logRec.getLevel();
        
        // This is an identity comparison, so a distinct Level object equal in value to FINE still
        // passes.
        return !((recLevel == Level.FINE) || (recLevel == Level.FINER) || (recLevel == Level.FINEST) );
    }
}
