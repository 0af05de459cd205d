package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;

/**
 * Syncrify client can be throttled by simply putting the thread (used by backup and restore processes) to sleep for 
 * a certain interval. This class helps achieve that.
 */
public class ClientThrottler{
	
	private static ClientThrottler instance = null;
	private int delayMillis = 0;
	
	private ClientThrottler() {
		
	}
	
	public static ClientThrottler getInstance() {
		if (instance == null) {
			instance = new ClientThrottler();
		}
		return instance;
	}
	
	/**
	 * Blocks the calling thread for the configured delay. A zero or negative delay returns at once
	 * and logs nothing.
	 */
	public void throttle() {
		if (delayMillis <= 0) {
			return;
		}
		LoggingFW.log(10000, "ClientThrottler", "Sleeping for " + delayMillis);
		CommonUtils.sleepMillis(delayMillis);
	}

	/**
	 * Any value is stored, but only a positive one is logged, so zero or a negative value turns
	 * throttling off without a log line.
	 */
	public void setDelayMillis(int sleepTime) {
		delayMillis = sleepTime;
		if (sleepTime > 0) {
			LoggingFW.log(20000, this, "Setting the client's throttling to " + sleepTime + " ms");
		}
		
	}
}
