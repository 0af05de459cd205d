/*
 * Collects the callbacks of one file diff report run: error and status text, the finished report
 * file, and an abort flag that the running job can poll through isAborted. State starts idle and
 * becomes completed once finishingFileDiffReport is called, which on Windows or Mac also asks the
 * main frame to open the report. The profile supplies the preferred host index and the server-side
 * selection filter, with 0 and an empty string used when it is absent.
 */
package com.velronia.syncrify.client.web;

import com.velronia.syncrify.client.FileDiffReporter2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.LocalizedResourceResolver;
import com.velronia.syncrify.client.MainFrame;

import java.io.File;

import app.util.OsDetector;

public class FileDiffDataHolder implements FileDiffReporter2{
	/**
	 * Set by abortRunning and read by isAborted; nothing here resets it, so once raised it stays
	 * raised for this holder.
	 */
	boolean aborted;
	String errorMessage;
	String statusMessage;

	ProfileDataHolder profileData;
	File reportFile;
	
	enum FileDiffState{ stCompleted, stIdle, stRunning};
	FileDiffState state = FileDiffState.stIdle;
	
	FileDiffDataHolder( ProfileDataHolder profileData ){
		this.profileData = profileData;
	}
	public void abortRunning() {
		this.aborted = true;
	}

	public boolean isFileDiffCompleted() {
		if( state == FileDiffState.stCompleted )
			return true;
		return false;
	}

	public boolean isFileDiffRunning() {
		if( state == FileDiffState.stRunning )
			return true;
		return false;
	}

	public void displayError4FileDiffReport(String error) {
		this.errorMessage = error;
	}
	@Override
	public void displayStatus4FileDiffReport(String message) {
		this.statusMessage = message;
	}
	@Override
	public void finishingFileDiffReport(File reportFile) {
		this.reportFile = reportFile;
		// The report file is stored before the state flips, so a caller that sees completed can
		// already read reportFile.
		state = FileDiffState.stCompleted;

		// open the finished report directly on desktop platforms
		if( OsDetector.isWindows() || OsDetector.isMac()){
			MainFrame.getInstance().openFile(this.reportFile);
		}
	}
	@Override
	public String getLangSpecificResource(String resourcePath) {
		return new LocalizedResourceResolver().localizeResource(resourcePath);
	}
	@Override
	public int getPreferredHostIndex() {
		// Without a profile the first host, index 0, is used.
		if( profileData == null )
			return 0;
		
		return profileData.preferredServerIndex;
	}
	@Override
	public String getSelFilterFromServer() {
		// Both the profile and its quota must be present; otherwise an empty filter is returned.
		if( profileData != null && profileData.quota != null )
			return profileData.quota.selectionFilter;
		return "";
	}
	@Override
	public boolean isAborted() {
		return aborted;
	}
	
}
