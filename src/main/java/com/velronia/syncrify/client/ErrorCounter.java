package com.velronia.syncrify.client;

/**
 * Counts the errors of a job, e.g. the failed entries written to its report.
 */
public class ErrorCounter {
	private int count = 0;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
