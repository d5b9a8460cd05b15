/*
 * Log handler that writes records, formatted by the given formatter, to standard output.
 */
package gov.zenleza.velmasimulator;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

class CustomConsoleLogHandler extends StreamHandler
{
    public CustomConsoleLogHandler(Formatter formatter)
    {
        super(System.out, formatter);
    }
    @Override
    public synchronized void publish(LogRecord logRec)
    {
        super.publish(logRec);
        // StreamHandler buffers its output, so flushing here shows each record at once instead of
        // when the buffer fills or the handler closes.
        this.flush();
    }
}
