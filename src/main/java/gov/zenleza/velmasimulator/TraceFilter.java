package gov.zenleza.velmasimulator;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class TraceFilter implements Filter {

	@Override
	public boolean isLoggable(final LogRecord logRec) {
		// Passes only FINE, FINER and FINEST; levels are compared by identity, so other Level
		// objects of equal value are rejected.
		final Level recLevel = logRec.getLevel();

		// reject records with a level not activated for VELMA tracing
		if (recLevel != Level.FINE &&
			recLevel != Level.FINER &&
			recLevel != Level.FINEST)
		{
			return false;
		}

		return true;
	}

}
