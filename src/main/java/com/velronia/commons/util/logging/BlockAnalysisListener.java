package com.velronia.commons.util.logging;

/**
 * A log viewer: receives each log event as one line, with the logger name and the log4j level.
 */
public interface BlockAnalysisListener {

	void onLogEvent(String line, String loggerName, int level);
}
