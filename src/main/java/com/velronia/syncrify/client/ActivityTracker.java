package com.velronia.syncrify.client;

/**
 * Remembers when the client last saw activity (a protocol message or a web request), so that an
 * idle client can be told apart from a busy one.
 */
public class ActivityTracker {

	private static ActivityTracker instance = null;
	private volatile long lastActivityTime = System.currentTimeMillis();

	private ActivityTracker() {
	}

	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	/**
	 * Records activity now.
	 */
	public void markActive() {
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Same as markActive().
	 */
	public void refresh() {
		markActive();
	}

	/**
	 * @return epoch time of the last activity; the time this tracker was created if none was recorded
	 */
	public long getLastActivityTime() {
		return lastActivityTime;
	}
}
