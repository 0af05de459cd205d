package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;

/**
 * The log line layout: a log4j pattern in which $L stands for the line number of the caller.
 */
public class LogLayout extends PatternLayout {

	public LogLayout(String pattern) {
		super(pattern.replace("$L", "%L"));
	}
}
