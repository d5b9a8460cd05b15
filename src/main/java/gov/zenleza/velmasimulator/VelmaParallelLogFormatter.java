/*
 * Formats each log record as a single line: level, full date and time as yyyy-MM-dd HH:mm:ss, the
 * source class's simple name, then the message and the platform line separator.
 */
package gov.zenleza.velmasimulator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class VelmaParallelLogFormatter extends Formatter {
	private static final DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static String LINE_SEP = System.getProperty("line.separator");
	

	@Override
	public String format(LogRecord logRec) {

		String className = logRec.getSourceClassName();
		className = trimToName(className);
		
		StringBuilder sb = new StringBuilder();
		sb.append(logRec.getLevel());
		sb.append(" ");
		sb.append(fmtDate.format(logRec.getMillis()));
		sb.append(" ");
		sb.append(className);
		sb.append(": ");
		sb.append(logRec.getMessage());
		sb.append(LINE_SEP);
		
		return sb.toString();
	}

	private static String trimToName(String s) {
		String trimmed = "";
		
		if (s != null) {
			// Without a dot, lastIndexOf returns -1, so dotPos is 0 and the whole name is kept; a
			// trailing dot makes dotPos equal the length, which yields an empty string.
			int dotPos = s.lastIndexOf('.') + 1;
			if (dotPos > -1 && dotPos < s.length()) {
				trimmed = s.substring(dotPos);
			}
		}
		
		return trimmed;
	}
	
}
