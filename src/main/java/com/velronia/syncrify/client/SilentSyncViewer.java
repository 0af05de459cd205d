/*
 * No-op BackupEventListener2 for running backups and restores without any display. Status,
 * progress, completion, log-file and thread-count callbacks are all ignored. Both abort checks
 * return false, so nothing here stops a run.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;

import java.io.File;

/**
 * This is a synchronization viewer which does not render any viewable elements on the screen. 
 */
public class SilentSyncViewer implements BackupEventListener2 {

	@Override
	public void displayStatus(String status) {
		

	}

	@Override
	public void updatePercentComplete(int percentComplete) {
		

	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag,
			String errorRecipient, boolean htmlReport) {
		
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
		
	}

	@Override
	public void decrementThreadCount() {
		
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int syncEntryIndex) {		
	}

	@Override
	public int getPreferredHostIndex() {
		// Logs the caller's stack trace so unexpected calls can be traced, then answers with host
		// index 0.
		LoggingFW.log(30000, this, "DefaultSyncrifyViewer called. " + CommonUtils.stackTraceToString(new Throwable()));;
		return 0;
	}

	@Override
	public void fileProcessed(String remotePath, int toEvent, long fileSize) {
		
	}

	@Override
	public void incrementThreadCount() {
		
	}

	@Override
	public void displayInfoMessage(String message) {
		
	}

	@Override
	public void displayError(String message) {
		
	}

	@Override
	public void setLogFile(File logFile) {
		
	}
}
