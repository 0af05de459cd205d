package com.velronia.syncrify.api;

/**
 * Receives the progress and events of the calls made through {@link SyncrifyAPI}.
 */
public interface StatusViewer {

	/** Returns true to abort the running operation. */
	public boolean aborted();

	/** Called when a backup finished with the given status after <code>timeElapsed</code> milliseconds. */
	public void backupCompleted(int status, long timeElapsed);

	public void displayError(String message);

	public void displayInfoMessage(String message);

	public void displayStatus(String message);

	/** Called for each file processed, with its action type and the bytes transferred for it. */
	public void fileProcessed(String filePath, int actionType, long bytesTransferred);
}
