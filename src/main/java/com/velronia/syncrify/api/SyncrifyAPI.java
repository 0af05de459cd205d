package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.BuildOverride;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.SslTrustConfigurer;

/**
 * This class is used to:
 * <ul>
 * <li> Fetch the differences 
 * <li> Synchronize multiple files
 * </ul>
 */
public class SyncrifyAPI {
	
	/**
	 * Set once the one-time initialization has run, so it is not repeated.
	 */
	private static boolean initialized = false;
	
	/**
	 * No-op default so the no-argument constructor needs no null handling. The other constructor
	 * may replace it with null, which is why the listeners below check for null.
	 */
	private StatusViewer statusViewer = new StatusViewer () {
		public boolean aborted() { return false; }
		public void backupCompleted(int status, long timeElapsed) { }
		public void displayError(String message) { }
		public void displayInfoMessage(String message) { }
		public void displayStatus(String message) { }
		public void fileProcessed(String filePath, int actionType, long bytesTransferred) { }
	};
	
	/**
	 * Use this constructor, if you don't want to be notified about the progress and 
	 * other events in the calls
	 */
	public SyncrifyAPI () {
		super();
		initialize ();
	}
	
	/**
	 * Use this constructor, if you want to be notified about the progress and other
	 * events in the calls
	 */
	public SyncrifyAPI (StatusViewer viewer) {
		super();
		// viewer may be null; the BackupRunner listeners test for that before forwarding.
		this.statusViewer = viewer;
		initialize ();
	}

	/**
	 * Performs the tasks that must run only once, the first time this class is used.
	 */
	private void initialize () {
		
		// The static flag makes this run only for the first instance created; later instances skip
		// it.
		if (!initialized) {
			initialized = true;
			new SslTrustConfigurer ().trustAllIfAllowed ((File) null);
			BuildOverride.applyBuildOverride ();
		}
	}

	/**
	 * Fetch differences showing, missing and/or outdated files on the server
	 * @param profileName Name of the profile to use
	 * @param topLevelFolder Path on the server to sync files to
	 * @param startingPoint Local File System path to do the comparison
	 * @param fetchRecursively Indicates if the sub-directories should be compared too
	 */
	public List<FileStatusHolder> computeFileDiff (String profileName, String topLevelFolder, File startingPoint, boolean fetchRecursively) {
		
		ClientProfile2 profile = new ClientProfile2 (profileName);
		if (!profile.isValid()) {
			statusViewer.displayError(new StringBuilder ("Profile name ").append(profileName).append(" is not valid.").toString());
			return null;
		}

		try {
			// On exception the message goes to the viewer and null is returned, so null means
			// either an invalid profile or a failed fetch.
			return profile.fetchFileReport(topLevelFolder, startingPoint, fetchRecursively, 0);
		} catch (ClientException e) {
			statusViewer.displayError (e.getMessage());
		} catch (IOException e) {
			statusViewer.displayError (e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Execute and synchronize the given profile
	 * @param profileName Name of the profile to be executed
	 */
	public int executeProfile (String profileName) {
		return executeProfile (profileName, null, null);		
	}

	/**
	 * Execute and synchronize the given profile
	 * @param profileName Name of the profile to be executed
	 * @param selectedFolderOrFile Exact path for the lone file or directory to be synchronized
	 * @param topLevelFolderForSelectedFolder Starting point for the exact starting path
	 * @return 1 when the profile was run, 0 when the profile name is not valid
	 */
	public int executeProfile(String profileName, File selectedFolderOrFile, File topLevelFolderForSelectedFolder) {
		
		ClientProfile2 profile = new ClientProfile2 (profileName);
		if (!profile.isValid()) {
			statusViewer.displayError(new StringBuilder ("Profile name ").append(profileName).append(" is not valid.").toString());
			return 0;
		}

		// Forwards only the events StatusViewer has. Thread count, log file, progress and restore
		// callbacks are dropped, and both abort queries map to the viewer's single aborted flag.
		BackupRunner br = new BackupRunner (new BackupEventListener2 () {
			public void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient, boolean htmlReport) {
				if (statusViewer != null) {
					statusViewer.backupCompleted(status, timeElapsed);
				}
			}
			public void decrementThreadCount() {
			}
			public void displayError(String message) {
				if (statusViewer != null) {
					statusViewer.displayError(message);
				}
			}
			public void displayInfoMessage(String message) {
				if (statusViewer != null) {
					statusViewer.displayInfoMessage(message);
				}
			}
			public void displayStatus(String message) {
				if (statusViewer != null) {
					statusViewer.displayStatus(message);
				}
			}
			public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
				if (statusViewer != null) {
					statusViewer.fileProcessed(filePath, actionType, bytesTransferred);
				}
			}
			public int getPreferredHostIndex() {
				return 0;
			}
			public void incrementThreadCount() {
			}
			public boolean isBackupAborted() {
				return (statusViewer != null) ? statusViewer.aborted() : false;
			}
			public boolean isRestoreAborted() {
				return (statusViewer != null) ? statusViewer.aborted() : false;
			}
			public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
			}
			public void setLogFile(File logFile) {
			}
			public void updateCurrentlyRunningBackupIndex(int index) {
			}

			public void updatePercentComplete(int percentComplete) {
			}
		});
		br.runBackup(profile, selectedFolderOrFile, topLevelFolderForSelectedFolder, true, false);
		// 1 only says the profile was valid and runBackup returned; the backup's own status is
		// delivered through backupCompleted.
		return 1;
	}
	
	/**
	 * Synchronize the files in the given folder
	 * @param pHolder Parameter holder with the starting folder, server path and credentials
	 */
	public void synchronizeFiles (ParameterHolder pHolder) {
		
		// Builds a temporary profile from pHolder, saves it under the fixed name "api", runs it,
		// then deletes it by that name.
		ClientProfile2 tempProfile = new ClientProfile2 (null);
		tempProfile.setCompressFiles (pHolder.isCompressionEnabled());
		tempProfile.setDeleteFromServer (pHolder.isDeleteFilesFromServer());
		tempProfile.setDirection (pHolder.getDirection());
		List<BackupSelectionEntry> objects = new ArrayList<BackupSelectionEntry> (1);
		// A single selection entry maps the starting file's absolute path to the server path.
		// getStartingFile must be non-null.
		objects.add (new BackupSelectionEntry (pHolder.getStartingFile().getAbsolutePath(), pHolder.getServerPath(), pHolder.getSelectionFilter()));
		tempProfile.setIncludedObjects (objects);
		tempProfile.setUserEmail (pHolder.getUserId());
		tempProfile.setProfileName ("api");
		tempProfile.setSendEmail (false);
		tempProfile.setServerUrl (pHolder.getServerUrl ());
		tempProfile.setPassword (pHolder.getPassword());
		tempProfile.save(false);
		
		BackupRunner br = new BackupRunner (new BackupEventListener2 () {
			public void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient, boolean htmlReport) { 
				if (statusViewer != null) {
					statusViewer.backupCompleted(status, timeElapsed);
				}
			}
			public void decrementThreadCount() { }
			public void displayError(String message) {
				if (statusViewer != null) {
					statusViewer.displayError(message);
				}
			}
			public void displayInfoMessage(String message) {
				if (statusViewer != null) {
					statusViewer.displayInfoMessage(message);
				}
			}
			public void displayStatus(String message) {
				if (statusViewer != null) {
					statusViewer.displayStatus(message);
				}
			}
			// Unlike executeProfile, per-file events are not forwarded to the viewer here.
			public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
				// Not passed on during synchronize
			}
			public int getPreferredHostIndex() {
				return 0;
			}
			public void incrementThreadCount() { }
			// Unlike executeProfile, the viewer's aborted flag is never consulted here.
			public boolean isBackupAborted() {
				return false;	// There is no way to abort a running synchronize request
			}
			public boolean isRestoreAborted() {
				return false;	// There is no way to abort a running synchronize request
			}
			public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) { }
			public void setLogFile(File logFile) { }
			public void updateCurrentlyRunningBackupIndex(int index) { }
			public void updatePercentComplete(int percentComplete) { }
		});
		br.runBackup (tempProfile, null, null, false, false);
		
		// Skipped if runBackup throws, which leaves the saved "api" profile behind.
		ClientProfile2.deleteProfile(tempProfile.getProfileName());
	}
	
	/**
	 * Try to connect to the given server and use credentials to verify
	 */
	public String verifyCredentials (SyncriBoxCredentials credentials) {
		SyncriServerClient client = new SyncriServerClient ();
		// A null result means validation succeeded. Otherwise its message is returned, so callers
		// treat any non-null value as failure.
		SyncriServerClient.ValidationResult errorString = client.validateServer (credentials.getServerUrl(), credentials.getUid(), credentials.getPwd());
		if (errorString == null) {
			// All is validated successfully
			return null;
		}
		return errorString.message;
	}
	
}
