package com.velronia.syncrify.client;

/**
 * Counts of one restore run.
 */
public class RestoreResult {
	public int total;
	public int completed;
	public boolean failed;
}
