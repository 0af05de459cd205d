package com.velronia.syncrify.util;

/**
 * Counts the files of a file-diff report by their status and collects the errors met
 * while building it. The errors are kept as HTML list items.
 */
public class ReportSummary {

	private long matched;
	private long newOnClient;
	private long newerOnClient;
	private long newerOnServer;
	private long notFoundOnClient;
	private long notFoundOnServer;
	private StringBuilder errors = new StringBuilder();

	public void addError(String message) {
		errors.append("<li>").append(message).append("</li>");
	}

	/** Returns the errors as HTML list items, an empty string if there were none. */
	public String getErrorMessage() {
		return errors.toString();
	}

	/** Total of all the files counted. */
	public long getGrandTotal() {
		return matched + newOnClient + newerOnClient + newerOnServer + notFoundOnClient + notFoundOnServer;
	}

	public long getMatched() {
		return matched;
	}

	public long getNewOnClient() {
		return newOnClient;
	}

	public long getNewerOnClient() {
		return newerOnClient;
	}

	public long getNewerOnServer() {
		return newerOnServer;
	}

	public long getNotFoundOnClient() {
		return notFoundOnClient;
	}

	public void incrementMatched() {
		matched++;
	}

	public void incrementNewOnClient() {
		newOnClient++;
	}

	public void incrementNewerOnClient() {
		newerOnClient++;
	}

	public void incrementNewerOnServer() {
		newerOnServer++;
	}

	public void incrementNotFoundOnClient() {
		notFoundOnClient++;
	}

	public void incrementNotFoundOnServer() {
		notFoundOnServer++;
	}
}
