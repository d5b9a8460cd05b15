/*
 * Turns each log record into one comma-separated line: level, source method, raw message, then the
 * platform line separator.
 */
package gov.zenleza.velmasimulator;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class CsvLogFormatter extends Formatter
{
    private static final String LINE_SEP = System.getProperty("line.separator");

    @Override
    public String format(LogRecord logRec) 
    {
        String sourceMethodName = logRec.getSourceMethodName();
        StringBuilder sb = new StringBuilder();
        sb.append(logRec.getLevel()).append(",");
        // A null method name is written as "???" so the method field is still present.
        sb.append((sourceMethodName == null ? "???" : sourceMethodName)).append(",");
        sb.append(logRec.getMessage());
        sb.append(LINE_SEP);
        return sb.toString();
    }
}
