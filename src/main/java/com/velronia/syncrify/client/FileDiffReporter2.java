package com.velronia.syncrify.client;

import java.io.File;

/**
 * The view of a running file-diff report ({@link FileDiffReporter}): shows its progress,
 * receives the finished report and supplies the settings the report needs.
 */
public interface FileDiffReporter2 {

	/** Shows the status text of the report, e.g. the folder now being compared. */
	public void displayStatus4FileDiffReport(String statusMessage);

	/** Called once the HTML report has been written to <code>reportFile</code>. */
	public void finishingFileDiffReport(File reportFile);

	/** Returns the language specific name of the given resource (or the name itself). */
	public String getLangSpecificResource(String resourcePath);

	/** Index of the server host of the profile to compare against. */
	public int getPreferredHostIndex();

	/** Selection filter the server applies to this profile; empty for none. */
	public String getSelFilterFromServer();

	/** True once the user has aborted the report. */
	public boolean isAborted();
}
