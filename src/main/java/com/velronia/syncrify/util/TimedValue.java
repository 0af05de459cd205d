package com.velronia.syncrify.util;

/**
 * Holds the timestamp of a value.  
 */
public class TimedValue {
	/**
	 * Starts at 0, the default for long, and this class never assigns it.
	 */
	private long timestamp;
	
	public long getTimestamp(){
		return timestamp;
	}
}
