/*
 * Holds the progress state of the running backup job in one lazily created instance. Backup code
 * pushes counters, names and flags through the setters and increment methods, and other code polls
 * the getters. getPercentComplete turns the file and top-level folder counters into a percentage.
 * A top-level folder begins with resetTopLevelFolder, after which advanceProcessingFileNumber and
 * the total-file methods move the counters. When monitoring is enabled, a background thread reads
 * these same fields in a loop and sends them over UDP until monitoring is switched off.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;
import com.velronia.syncrify.util.UdpMessenger;

import java.io.IOException;

/**
 * This is a central point to keep information about the currently running job in the 
 * client application. When monitoring is enabled, the status is also sent over UDP 
 * to a local monitoring server. 
 */
public class ClientStatusManager {
	private static ClientStatusManager instance = null;
	
	public static ClientStatusManager getInstance() {
		if ( instance == null ) {
			instance = new ClientStatusManager();
		}
		return instance;
	}
	
	private boolean backupAborted = false;
	private boolean backupInProgress = false;
	private String  backupLogFileName;
	
	/**
	 * Percentages are only reported when this is at least 564. It stays 0 until
	 * setBuildNumberOnServer is called.
	 */
	private int    buildNumberOnServer = 0;  //server
	private String currentlyProcessingFile = ""; 
	private int    currentProcessingFileNumber = 0;
	private String currentlyProcessingFolder = ""; 
	private int    folderChangeCount = 0;
	/**
	 * One-based index of the top-level folder in progress, since getPercentComplete subtracts 1
	 * from it to count the folders already finished.
	 */
	private int    currentTopLevelFolder = 0;
	private String currentTopLevelFolderName = "";
	private boolean doneFetchingFolders = false;
	
	private boolean statusMonitoringEnabled = false;
	/**
	 * Job number sent in every UDP status message. It is set together with the monitoring flag.
	 */
	private int     monitorJobNumber;
	private long    profileStartTime;

	/**
	 * Null until takeLogText is first called, and null again after closeLog.
	 */
	private PauseTracker logBuffer = null;
	private String profileName;
	private boolean selectiveBackup;
	private long    startTime = System.currentTimeMillis();
	private String statusMessage = ""; 
	private int totalDirectoriesFound = 0;
	private long totalBytesTransferred = 0;
	private int totalErrors;
	private boolean totalFailure;
	private int     totalFilesTransferred;
	/**
	 * Grows on its own when the processed-file number passes it, so the percentage for the current
	 * folder tops out at 100.
	 */
	private int     totalFilesInCurrentTopLevelFolder = 0;
	private int		processedFileCount = 0;
	private int     completedFolderCount = 0; 
	private int     totalTopLevelFolders = 0; 
	
	
	/**
	 * This is across all folders selected for backup. 
	 */
	private int threadCount = 0; 
	
	private ClientStatusManager() {
	}

	public void decrementThreadCount() {
		threadCount--;
	}
	
	public String getBackupLogFileName() {
		return backupLogFileName;
	}

	public String getCurrentlyProcessingFile() {
		return currentlyProcessingFile;
	}

	public int getCurrentProcessingFileNumber() {
		return currentProcessingFileNumber;
	}

	public String getCurrentlyProcessingFolder() {
		return currentlyProcessingFolder;
	}

	public int getFolderChangeCount() {
		return folderChangeCount;
	}

	public int getCurrentTopLevelFolder() {
		return currentTopLevelFolder;
	}

	public String getCurrentTopLevelFolderName() {
		return currentTopLevelFolderName;
	}

	public long getProfileStartTime() {
		return profileStartTime;
	}

	public int getPercentComplete(final boolean forCurrentTLFOnly) {
		// Returns -1 when the server build is below 564 or when no backup is running.
		if (buildNumberOnServer >= 564 && backupInProgress == true) {
			if ( selectiveBackup == true && backupInProgress == true  ) {
				// A selective backup always reports a fixed 10 percent rather than a computed
				// value.
				return 10;
			}
			
			int percentDoneForCurrentTopLevelFolder = computeTopLevelFolderPercent();
			
			if ( forCurrentTLFOnly == true ) {
				return percentDoneForCurrentTopLevelFolder;
			}
			
			// Example: with 4 top-level folders, folder 3 in progress and 50 percent done there,
			// first is 2*100/4 = 50 and second is 50/4 = 12.5, giving 62 after truncation.
			double first = (currentTopLevelFolder - 1) * 100.0 / totalTopLevelFolders;
			double second = (double) percentDoneForCurrentTopLevelFolder / totalTopLevelFolders;
			return (int) (first + second);
		}
		return -1;
	}

	private int computeTopLevelFolderPercent() {
		// The division is done in double. With 25 of 200 files the result is 12. When both counts
		// are 0, the NaN from 0.0/0 casts to 0.
		return (int) ((double) currentProcessingFileNumber / totalFilesInCurrentTopLevelFolder * 100.0);
	}
	
	public String getProfileName() {
		return profileName;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}

	public int getTotalDirectoriesFound() {
		return totalDirectoriesFound;
	}

	public int getTotalErrors() {
		return totalErrors;
	}

	public int getTotalFilesInCurrentTopLevelFolder() {
		return totalFilesInCurrentTopLevelFolder;
	}

	public int getTotalFilesTransferred() {
		return totalFilesTransferred;
	}

	public int getProcessedFileCount() {
		return processedFileCount;
	}

	public int getCompletedFolderCount() {
		return completedFolderCount;
	}

	public int getTotalTopLevelFolders() {
		return totalTopLevelFolders;
	}
	
	public int getThreadCount() {
		return threadCount;
	}

	public void advanceToNextFile() {
		advanceProcessingFileNumber(1);
	}
	
	public void advanceProcessingFileNumber(int incBy) {
		currentProcessingFileNumber = currentProcessingFileNumber + incBy; // Note that currentProcessingFileNumber might exceed original total count
		// Example: with a total of 10 and a number of 10, advancing by 1 gives 11. The total is
		// then raised to 11, so the percentage stays at 100 instead of 110.
		if ( currentProcessingFileNumber > totalFilesInCurrentTopLevelFolder) { 
			totalFilesInCurrentTopLevelFolder = currentProcessingFileNumber;
			LoggingFW.log(10000, "ClientStatusManager", "Incrementing totalFilesInCurrentTopLevelFolder to " + currentProcessingFileNumber);
		}
	}

	public void incrementProcessedFileCount() {
		this.processedFileCount++;
	}

	public void incrementThreadCount() {
		this.threadCount++;
	}

	public void incrementTotalDirectoriesFound() {
		this.totalDirectoriesFound++;
	}

	public void incrementTotalFilesInCurrentTopLevelFolder() {
		this.totalFilesInCurrentTopLevelFolder++;
	}
	
	public void addToTotalFiles(int incBy) {
		totalFilesInCurrentTopLevelFolder += incBy;
	}
	
	public void incrementCompletedFolderCount() {
		this.completedFolderCount++;
	}

	public boolean isBackupAborted() {
		return backupAborted;
	}

	public boolean isBackupInProgress() {
		return backupInProgress;
	}
	
	public boolean isDoneFetchingFolders() {
		return doneFetchingFolders;
	}

	public boolean isStatusMonitoringEnabled() {
		return statusMonitoringEnabled;
	}

	public boolean isSelectiveBackup() {
		return selectiveBackup;
	}

	public void addLogEntry(String description) {
		if ( logBuffer == null ) {
			return; // log entries are only collected once takeLogText() has started the buffer
		}
		logBuffer.pause(description);
	}
	
	public String takeLogText() {
		// The first call starts the buffer and returns null. Later calls return the text gathered
		// since then and do not stop the collection.
		if ( logBuffer != null ) {
			return logBuffer.getLog();
		}
		logBuffer = new PauseTracker(); // start 
		return null;
	}
	
	public boolean closeLog() {
		if ( logBuffer == null ) {
			return false;
		}
		// Resumes the tracker before dropping it. Returns false when no buffer was started.
		logBuffer.resume();
		logBuffer = null;
		return true;
	}
	
	public void setBackupAborted(boolean backupAborted) {
		this.backupAborted = backupAborted;
	}

	public void startBackup(boolean backupInProgress, boolean selectiveBackup) {
		// The aborted flag is cleared both at the start and at the end of a backup.
		this.backupAborted = false;
		this.backupInProgress = backupInProgress;
		if ( backupInProgress == true ) { // start of backup
			// The selective flag is only updated at the start. At the end the previous value is
			// kept.
			this.selectiveBackup = selectiveBackup;
		} else { // end of the backup
			(new BackupSession()).finish(); 
		}
	}

	public void setBackupLogFileName(String backupLogFileName) {
		this.backupLogFileName = backupLogFileName;
	}

	public void setBuildNumberOnServer(int buildNumberOnServer) {
		this.buildNumberOnServer = buildNumberOnServer;
	}

	public void setCurrentlyProcessingFile(String fileName) {
		this.currentlyProcessingFile = fileName;
	}

	public void setCurrentProcessingFileNumber(int currentProcessingFileNumber) {
		this.currentProcessingFileNumber = currentProcessingFileNumber;
	}

	public void setCurrentlyProcessingFolder(String currentlyProcessingFolder) {
		this.currentlyProcessingFolder = currentlyProcessingFolder;
		// A non-empty folder counts as a change and clears the file name. A null or empty folder
		// resets the change counter to 0.
		if ( currentlyProcessingFolder != null && (!currentlyProcessingFolder.equals("")) ) {
			folderChangeCount++;
			currentlyProcessingFile = ""; // Each time Folder changes, the currently being processed file is cleared
		} else {
			folderChangeCount = 0; // Reset
		}
	}

	public void setCurrentTopLevelFolder(int currentTopLevelFolder) {
		this.currentTopLevelFolder = currentTopLevelFolder;
	}

	public void setCurrentTopLevelFolderName(String currentTopLevelFolderName) {
		this.currentTopLevelFolderName = currentTopLevelFolderName;
	}

	public void setDoneFetchingFolders(boolean doneFetchingFolders) {
		this.doneFetchingFolders = doneFetchingFolders;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
		// Setting the profile name marks the start of a new profile run. Its start time is taken
		// here, and the thread counter and total-failure flag are reset.
		this.profileStartTime = System.currentTimeMillis();
		// reset thread counter and failure flag
		threadCount = 0;
		totalFailure = false;
	}

	public void setMonitoringEnabled(boolean jobMonitoringStatus, int oneJobNmber) {
		this.statusMonitoringEnabled = jobMonitoringStatus;
		this.monitorJobNumber = oneJobNmber;
		
		// Each call with true starts another monitor thread. Passing false only updates the flag
		// that the running threads check.
		if ( jobMonitoringStatus == true ) {
			startStatusMonitorThread();
		}
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setTotalBytesTransferred(long totalBytesTransferred) {
		this.totalBytesTransferred = totalBytesTransferred;
	}

	public void setTotalDirectoriesFound(int totalDirectoriesFoundSoFar) {
		this.totalDirectoriesFound = totalDirectoriesFoundSoFar;
	}

	public void setTotalErrors(int totalErrors) {
		this.totalErrors = totalErrors;
	}

	public void setTotalFilesInCurrentTopLevelFolder(int totalFilesInCurrentTopLevelFolder) {
		this.totalFilesInCurrentTopLevelFolder = totalFilesInCurrentTopLevelFolder;
	}

	public void setTotalFilesTransferred(int totalFilesTransferred) {
		this.totalFilesTransferred = totalFilesTransferred;
	}

	public void setTotalTopLevelFolders(int totalTopLevelFolders) {
		this.totalTopLevelFolders = totalTopLevelFolders;
	}

	/**
	 * Resets the counters when a new top level folder is started
	 */
	public void resetTopLevelFolder(int topLevelFolderNumber, String displayFolder ) {
		setCurrentTopLevelFolder(topLevelFolderNumber);
		setCurrentTopLevelFolderName(displayFolder);
		setCurrentlyProcessingFile("");
		setCurrentProcessingFileNumber(0);
		setDoneFetchingFolders(false);
		setTotalDirectoriesFound(1);
		setTotalFilesInCurrentTopLevelFolder(0);
		// The empty folder name set last also resets folderChangeCount to 0. The total-file count
		// starts at 0 and grows through the increment and add methods.
		setCurrentlyProcessingFolder("");
	}

	/**
	 * Spawn a new thread and check for status and send it over UDP 
	 */
	private void startStatusMonitorThread() {
		Runnable task = new Runnable() {
			public void run() {
				// The flag is re-read on every pass, so setMonitoringEnabled(false) stops the loop
				// after at most one more send and sleep.
				while ( statusMonitoringEnabled == true ) {
					
					// The message carries the job number, the current percentage (or -1) and the
					// text profileName|statusMessage.
					JobMessage jobMessage = new JobMessage(monitorJobNumber, getPercentComplete(selectiveBackup), profileName + "|" + statusMessage );
					try {
						LoggingFW.log(10000, "ClientStatusManager", "Sending: " + jobMessage.toString());
						new UdpMessenger().send(jobMessage, 500, false);
					} catch(IOException e) {
						// A failed send is only logged. The loop keeps running and sends again
						// after the next sleep.
						LoggingFW.log(30000, this, "Unable to UDP message to local monitoring server. " + e.getMessage());
					}
					
					// The interval is read on every pass, so a changed monitoring frequency takes
					// effect without restarting the thread.
					int sleepTime = ClientProfile.getInstance().getJobMonitoringUpdateFrequency();
					CommonUtils.sleepMillis(sleepTime);
				}
			} 
		};		
	
		(new Thread(task)).start();
	}

	public boolean isTotalFailure() {
		return totalFailure;
	}

	public void setTotalFailure(boolean totalFailure) {
		this.totalFailure = totalFailure;
	}
}
