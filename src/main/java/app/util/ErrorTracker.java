/*
 * Keeps a shared registry of tracked tokens: track() stores an entry under a generated key and
 * returns that key, and release() removes it, so each entry stays until its key is released.
 */
package app.util;

import java.util.Hashtable;

public class ErrorTracker {
	class TrackerEntry {
		@SuppressWarnings("unused")
		private String token; // Not used at the moment. 
		private String stackTrace;
		@SuppressWarnings("unused")
		private long timestamp;
	}
	private static ErrorTracker instance = null;
	private Hashtable<String,TrackerEntry> trackers; // Keyed by the generated id returned from track()
	
	
	private ErrorTracker() {
		trackers = new Hashtable<String,TrackerEntry>(599);
	}
	
	public static ErrorTracker getInstance() {
		if (instance == null) {
			instance = new ErrorTracker();
		}
		return instance;
	}
	
	public String track(String token, boolean includeStackTrace) {
		// A null token stores nothing and returns without creating an entry.
		if(token == null) return ""; // just return an empty id
		
		TrackerEntry oneTracker = new TrackerEntry();
		if (includeStackTrace) {
			// A new Throwable records the call stack at the moment track() is called.
			oneTracker.stackTrace = CommonUtils.stackTraceToString(new Throwable());
		}
		oneTracker.token=token;
		oneTracker.timestamp = System.currentTimeMillis();
		
		// Key is the timestamp, a dash and a random number, e.g. 5000 and 42 give "5000-42"; a
		// repeated key replaces the earlier entry.
		String key = oneTracker.timestamp + "-" + CommonUtils.randomInt(0, 100000);
		trackers.put(key,oneTracker);
		return key;
	}
	
	public void release(String key) {
		if (key == null) return;
		
		trackers.remove(key);
	}
	
} // End of class
