package com.velronia.commons.util.logging;

/**
 * Loads the logging with entries written from several threads at once (the client's -simulateLogs).
 */
public class LogSimulator implements Runnable {
	private final int threadCount;
	private final int iterationsPerThread;

	public LogSimulator(int threadCount, int iterationsPerThread) {
		this.threadCount = threadCount;
		this.iterationsPerThread = iterationsPerThread;
	}

	/** Starts the threads and returns once each has written its entries. */
	public void run() {
		Thread[] threads = new Thread[threadCount];
		for (int i = 0; i < threadCount; i++) {
			final int threadNo = i;
			threads[i] = new Thread(() -> {
				for (int j = 0; j < iterationsPerThread; j++) {
					LoggingFW.log(20000, LogSimulator.this, "Simulated log entry " + j + " of thread " + threadNo);
				}
			}, "LogSimulator-" + i);
			threads[i].start();
		}
		for (Thread oneThread : threads) {
			try {
				oneThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
