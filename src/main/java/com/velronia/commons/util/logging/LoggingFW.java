package com.velronia.commons.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Static front end to log4j. A level is a log4j int level (10000 DEBUG, 20000 INFO, 30000 WARN,
 * 40000 ERROR, 50000 FATAL); the source is a logger name, or an object whose class names the logger.
 */
public final class LoggingFW {

	private LoggingFW() {
	}

	private static Logger getLogger(Object source) {
		return Logger.getLogger(source instanceof String ? (String) source : source.getClass().getName());
	}

	public static void log(int level, Object source, String msg) {
		log(level, source, msg, null);
	}

	public static void log(int level, Object source, String msg, Throwable t) {
		// The caller's class, not this one, is the location of the event
		getLogger(source).log(LoggingFW.class.getName(), Level.toLevel(level, Level.DEBUG), msg, t);
	}

	public static boolean isDebugEnabled(Object source) {
		return getLogger(source).isDebugEnabled();
	}

	/** Flushes and closes every appender. */
	public static void terminate() {
		LogManager.shutdown();
	}
}
