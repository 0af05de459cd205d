/*
 * Acts as a backup event listener that sends errors to LoggingFW at level 40000 and info messages
 * at level 20000, and ignores the progress and completion callbacks. runBackupForProfile checks
 * and locks a profile, runs a BackupRunner that reports back to this same listener, records
 * whether that run failed, and then releases the lock.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

public class ClientBackupListener implements BackupEventListener2 {
	/**
	 * Cleared at the start of every runBackupForProfile call and set only when the runner reports
	 * a failure, so it describes only the most recent run.
	 */
	private boolean lastRunFailed;

	public void displayError(String errorMessage) {
		LoggingFW.log(40000, this, errorMessage);
	}

	public void displayInfoMessage(String message) {
		LoggingFW.log(20000, this, message);
	}

	public void backupCompleted(int processStatus, long backupStartTime, int totalUncheckedExceptions, int emailSetting, String emailConfigurationName, boolean ignoreLevelSetting) {
	}

	public void decrementThreadCount() {
	}

	public void displayStatus(String status) {
	}

	public void fileProcessed(String fileName, int method, long fileSize) {
	}

	public int getPreferredHostIndex() {
		return 0;
	}

	public void incrementThreadCount() {
	}

	public boolean isBackupAborted() {
		return false;
	}

	public boolean isLastRunFailed() {
		return lastRunFailed;
	}

	public boolean isRestoreAborted() {
		return false;
	}

	public void restoreCompleted(int totalFiles, int filesRestored, long restoreStartTime, File backupLogFile) {
	}

	public void setLogFile(File f) {
	}

	public void runBackupForProfile(ClientProfile2 oneProfile, File singleFile,File folderPathToTopLevelFolder, boolean recursive) {
		BackupRunner runner = new BackupRunner(this);
		runner.interactive = true;

		lastRunFailed = false;
		if (oneProfile.isValid()) { // if profile is valid
			// Lock the profile
			if (!oneProfile.acquireLock(singleFile != null && folderPathToTopLevelFolder != null)) {
				LoggingFW.log(40000, this, "Unable to lock profile " + oneProfile.getProfileName());
				File lockFile = oneProfile.getLockFile();
				// 3*60*60*1000 is 10,800,000 ms. A lock file older than that is treated as stale,
				// so the backup goes ahead without the lock instead of stopping.
				if (lockFile.lastModified() > System.currentTimeMillis() - 3 * 60 * 60 * 1000) // if less than 3 hours old
				{
					displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					// A status of -1 marks the run as not performed. In this class backupCompleted
					// does nothing.
					backupCompleted(-1, 0, -1, oneProfile.getEmailFlag(), "", false);
					return;
				}
			}
			int successStatus = runner.runBackup(oneProfile, singleFile,folderPathToTopLevelFolder, recursive,false); // perform the backup
			// Both conditions are needed: a negative status alone does not set the flag unless the
			// runner also reports a failure.
			if (successStatus < 0 && runner.wasFailure()) {
				lastRunFailed = true;
			}

			// Release lock
			if (!oneProfile.releaseLock()) {
				LoggingFW.log(40000, this, "Unable to release profile lock for: " + oneProfile.getProfileName());
			}
		} else {
			LoggingFW.log(40000, this, oneProfile.getProfileName() + " is NOT a valid profile");
			backupCompleted(-1, 0, -1, ClientProfile.DEFAULT_NONE, "", false);
		}
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int jobThreadNumber) {
		
	}

	@Override
	public void updatePercentComplete(int percentComplete) {
		
	} 
}
