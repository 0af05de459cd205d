package com.velronia.syncrify.client;

/**
 * Clock used for scheduling. It reads the wall clock once, when first used, and then advances with the
 * monotonic timer, so changes to the computer's clock while the client runs do not shift schedules.
 */
public class ServerClock {

	private static ServerClock instance = null;

	private final long startMillis = System.currentTimeMillis();
	private final long startNanos = System.nanoTime();

	private ServerClock() {
	}

	public static synchronized ServerClock getInstance() {
		if (instance == null)
			instance = new ServerClock();
		return instance;
	}

	/**
	 * Returns the current time in milliseconds since the epoch.
	 */
	public long now() {
		return startMillis + (System.nanoTime() - startNanos) / 1000000L;
	}
}
