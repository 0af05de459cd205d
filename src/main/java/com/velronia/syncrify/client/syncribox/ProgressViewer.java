package com.velronia.syncrify.client.syncribox;

/**
 * Shows the progress of a public link upload (PublicLinkUploader).
 */
public interface ProgressViewer {

	void publicLinkCreated(String url);

	/** Percent of the upload done; a value above 100 hides the progress */
	void updatePercentDone(int percentage);
}
