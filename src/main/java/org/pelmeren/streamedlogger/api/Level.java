package org.pelmeren.streamedlogger.api;

/**
 * Levels in rising order of seriousness.
 */
public enum Level {
	TRACE, DEBUG, INFO, WARN, ERROR;

	public boolean isNotAsSeriousAs(Level other) {
		return ordinal() < other.ordinal();
	}
}
