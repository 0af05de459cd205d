/*
 * Runs backup and restore jobs for the web-based client and keeps their progress in fields so that
 * page requests can poll it. One lazily created instance is passed as the BackupEventListener2 to
 * each BackupRunner it creates, and the runner's callbacks overwrite status text, file events,
 * thread counts and percentages that the getters read back. A backup is set up with prepareJob,
 * launched with startBackup on a new thread or on the caller's thread, and finished by
 * backupCompleted, which builds the log and may send email. A profile restore first calls
 * flipToRestore to copy the profile file aside, and either completion callback renames that copy
 * back through restoreCompleted().
 */
package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.ReportSubjectBuilder;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupLogResult;
import com.velronia.syncrify.client.ClientStatusManager;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.BackupLogBuilder;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.RestoreOptions;
import com.velronia.syncrify.client.TransferStatus;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.CommonUtils;
import app.util.TempFiles;

/**
 * Each value-storing callback replaces the previous value, so the getters only ever see the latest
 * message, file or percentage.
 */
public class WebJobRunner implements BackupEventListener2 {
	/**
	 * startBackup returns BKS_SUCCESSFULLY_STARTED, BKS_NOTHING_TO_BACKUP or BKS_INVALID_PROFILE
	 * from these codes.
	 */
	public static final int BKS_ASK_QUESTION = 1;
	public static final int BKS_INVALID_PROFILE = 4;
	public static final int BKS_NOTHING_TO_BACKUP = 3;
	public static final int BKS_PROFILE_LOCKED = 5;
	public static final int BKS_SUCCESSFULLY_STARTED = 2;
	public static final String LOG_STR = "WebJobRunner";

	/**
	 * Holds the arguments of the last backupCompleted call. getJobCompletionQuestion and
	 * getJobCompletionTitle read success and timeElapsed from it.
	 */
	class JobResults {
		int emailFlag;
		String errorRecipient;
		int licenseType;
		/**
		 * The runner's outcome code: 0 selects the plain completion prompt, and every other value,
		 * positive or negative, selects the with-errors prompt.
		 */
		int success;
		long timeElapsed;

		JobResults(int success, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
			this.success 		= success;
			this.timeElapsed 	= timeElapsed;
			this.licenseType 	= licenseType;
			this.emailFlag 		= emailFlag;
			this.errorRecipient = errorRecipient;
		}
	}

	/** Keeps what is needed to put the original profile file back after a restore */
	class RestoreState {
		/**
		 * The ".copy" file made by flipToRestore, which is renamed back over originalFile when the
		 * restore ends.
		 */
		File backupFile;
		/**
		 * Modification time of the profile file before the restore, applied again after the rename
		 * so the file keeps its earlier timestamp.
		 */
		long lastModified;
		/**
		 * The caller's profile object as given to flipToRestore, not the altered copy it returns.
		 */
		ClientProfile2 profile;
		File originalFile;
	}

	private static WebJobRunner singleton = null;
	/**
	 * Set by abortJob and returned by both isBackupAborted and isRestoreAborted; only resetRunner
	 * clears it.
	 */
	private boolean aborted;
	/**
	 * Index of the top-level folder the runner is processing, used by updatePercentComplete to
	 * scale progress across folders.
	 */
	private int currentlyRunningBackupIndex;
	/**
	 * Only prepareJob assigns this field. backupCompleted uses it for the log and the email, so
	 * prepareJob must run before a backup completes.
	 */
	private ClientProfile2 currentProfile;

	/**
	 * Creates the instance on the first call and returns the same object afterwards, so all
	 * requests share the job state kept in its fields.
	 */
	public static WebJobRunner getInstance() {
		if (singleton == null) {
			singleton = new WebJobRunner();
		}
		return singleton;
	}

	/**
	 * Set by either completion callback. While it is true, getPercentComplete reports 100 and
	 * updatePercentComplete ignores updates.
	 */
	private boolean jobCompleted = false;
	/**
	 * True from resetRunner until a completion callback clears it.
	 */
	private boolean jobRunning = false;
	private String lastDisplayMessage;
	private String lastError;
	private String lastFileProcessed;
	private String lastInfo;
	/**
	 * Null until backupCompleted runs. The completion getters return an empty string or null while
	 * this or logHolder is null.
	 */
	private JobResults lastJobResults;
	/**
	 * Only isProfileLocked sets this, and only for a lock file past its age limit.
	 */
	private String lastQuestion;
	/**
	 * Given by the runner through setLogFile. resetRunner does not clear it, so it keeps the
	 * previous run's file until the runner sets a new one.
	 */
	private File logFileForLastRun;
	private BackupLogResult logHolder;
	/**
	 * The single-file restores set this to true. The folder restore sets it to false while running
	 * and back to true once it is done.
	 */
	private boolean noNeedToDisplayLogAtTheEndOfAJob;
	private int percentComplete;
	private int preferredHostIndex = 0;
	/**
	 * Non-null only between a successful flipToRestore and the next restoreCompleted() or
	 * prepareJob. The completion callbacks check it to decide whether to put the profile file
	 * back.
	 */
	private RestoreState restoringProfile = null;
	/**
	 * Changed by the runner's increment and decrement callbacks and set to zero by resetRunner.
	 */
	private int threadCount;

	private WebJobRunner() {}

	/**
	 * Only raises the flag returned by isBackupAborted and isRestoreAborted; it does not stop any
	 * thread itself.
	 */
	public void abortJob() {
		aborted = true;
	}

	/**
	 * The web client cannot show a prompt during a job, so every question is logged and answered
	 * true.
	 */
	public boolean askAQuestion(String question) {
		LoggingFW.log(30000, this,
				new StringBuilder("No-way to prompt for question during backup in Web-based client. Assuming true for: ")
				.append(question).toString());
		return true;
	}

	/**
	 * Marks the job done, puts back any profile file saved by flipToRestore, stores the results,
	 * builds the log and may send email. A success code of -2 is handled like an abort: no log is
	 * built from the run, and logHolder holds only the localized aborted text.
	 */
	@Override
	public void backupCompleted(int success, long timeElapsed, int licenseType, int emailFlag, String errorRecipient,
			boolean htmlReport) {
		LoggingFW.log(20000, "WebJobRunner",
				new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Backup completed").toString());
		jobCompleted = true;
		jobRunning = false;
		// Runs only after flipToRestore. The saved profile file is renamed back before the log and
		// email steps below.
		if (restoringProfile != null) {
			restoreCompleted();
		}
		lastJobResults = new JobResults(success, timeElapsed, licenseType, emailFlag, errorRecipient, htmlReport);
		if (!aborted && success != -2) {
			logHolder = buildLog(currentProfile, success, timeElapsed, true, logFileForLastRun, licenseType, htmlReport);
		} else {
			logHolder = new BackupLogResult();
			logHolder.logText = LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED");
		}
		LoggingFW.log(10000, "WebJobRunner",
				new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("About to send email if necessary").toString());
		// Email needs both the global send-always setting and a code other than -2. The server URL
		// and subjects are fetched even when the profile's own flag then blocks sending.
		if (ClientProfile.getInstance().isSendEmailAlways() && success != -2) {
			SyncriServerClient cUtils = new SyncriServerClient();
			String serverUrl = cUtils.buildOperationUrl(currentProfile.resolveServerHost(-1, false), "usps");
			ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects(currentProfile.getPreferredServer());
			String subject;
			// For example, 0 gives the success subject and -1 gives the failure subject. Any other
			// value, such as 1 or -3, gives the with-errors subject, but -3 is then not sent
			// below.
			if (success == 0) {
				subject = subjectHolder.buildSuccessSubject(currentProfile);
			} else if (success == -1) {
				subject = subjectHolder.buildFailureSubject(currentProfile);
			} else {
				subject = subjectHolder.buildSuccessWithErrorsSubject(currentProfile);
			}
			// Sends the HTML body when the log is HTML and the full text otherwise, passing the
			// HTML flag along with it.
			if (currentProfile.isSendEmail() && success != -3) {
				cUtils.sendEmailSimple(serverUrl, currentProfile.getUserEmail(), currentProfile.getPassword(), currentProfile.getEmailRecipients(), subject,
						logHolder.isHtml() ? logHolder.getHtmlBody() : logHolder.getFullText(), logHolder.isHtml(), false);
			}
		}
	}

	/**
	 * Works out the start time as now minus timeTaken. For example, timeTaken 5000 at now
	 * 1,000,000 passes start 995,000 and end 1,000,000. The summary-report flag comes from the
	 * global ClientProfile, not from the job's profile.
	 */
	private BackupLogResult buildLog(ClientProfile2 profile, int success, long timeTaken, boolean skipNoAction, File backupLogFile,
			int licenseType, boolean htmlReport) {
		BackupLogBuilder logBuilder = new BackupLogBuilder();
		return logBuilder.buildLog(profile, success, backupLogFile, System.currentTimeMillis() - timeTaken,
				System.currentTimeMillis(), skipNoAction, licenseType, ClientProfile.getInstance().isSendSummaryReport(), htmlReport);
	}

	@Override
	public void decrementThreadCount() {
		threadCount--;
	}

	/**
	 * Only the latest error is kept, and resetRunner clears it.
	 */
	@Override
	public void displayError(String message) {
		LoggingFW.log(10000, "WebJobRunner",
				new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Displaying error: ").append(message).toString());
		lastError = message;
	}

	@Override
	public void displayInfoMessage(String message) {
		lastInfo = message;
	}

	@Override
	public void displayStatus(String message) {
		lastDisplayMessage = message;
	}

	/**
	 * Returns false when the profile has no included objects, which makes startBackup return
	 * BKS_NOTHING_TO_BACKUP.
	 */
	private boolean ensureAtLeastOneTopLevelFolderExists(ClientProfile2 theProfile) {
		if (theProfile.getIncludedObjects().size() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		lastFileProcessed = new StringBuilder(String.valueOf(filePath)).append(" [").append(actionType).append("] ")
				.append(bytesTransferred).toString();
	}

	/** Returns a copy of the profile set up for restoring; the original profile file is saved aside first */
	public ClientProfile2 flipToRestore(ClientProfile2 currentProfile) {
		// A profile already set to direction 2 is refused with null, as is a failed file copy, so
		// callers must handle a null return.
		if (currentProfile.getDirection() == 2) {
			LoggingFW.log(40000, this,
					"Wanted to restore a profile where direction is already Server-To-Client. Request denied.");
			return null;
		}
		// A fresh profile is loaded by name, so the caller's object keeps its own settings.
		ClientProfile2 copy = new ClientProfile2(currentProfile.getProfileName());
		File original = copy.getProfileFile();
		// The saved copy sits beside the profile file as "<path>.copy".
		File backup = new File(original.getAbsoluteFile() + ".copy");
		try {
			CommonUtils.copyFile(original, backup);
		} catch (IOException e1) {
			LoggingFW.log(40000, this,
					new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Unable to copy ")
					.append(original.getAbsolutePath()).append(" to ").append(backup.getAbsolutePath()).toString());
			return null;
		}
		// The state is recorded only after the copy succeeds, so a failed copy leaves
		// restoringProfile as it was.
		restoringProfile = new RestoreState();
		restoringProfile.backupFile = backup;
		restoringProfile.originalFile = original;
		restoringProfile.lastModified = original.lastModified();
		restoringProfile.profile = currentProfile;
		// Turns the copy into a one-off restore: direction 2, scheduling type 3, and server
		// deletion, email and post-backup deletion switched off.
		copy.setDirection(2);
		copy.setSchedulingType(3);
		copy.setDeleteFromServer(false);
		copy.setSendEmail(false);
		copy.setDeleteFilesAfterBackup(false);
		return copy;
	}

	/**
	 * Empty until backupCompleted has set both the results and the log; the restore callback sets
	 * neither.
	 */
	public String getBackupLog() {
		if (lastJobResults != null && logHolder != null) {
			return logHolder.getFullText();
		}
		return "";
	}

	/**
	 * This and the following progress getters read from the shared ClientStatusManager, not from
	 * fields that this class's callbacks set.
	 */
	public String getCurrentFolder() {
		return ClientStatusManager.getInstance().getCurrentlyProcessingFolder();
	}

	public int getCurrentRunningBackupIndex() {
		return currentlyRunningBackupIndex;
	}

	public String getCurrentTLFName() {
		return ClientStatusManager.getInstance().getCurrentTopLevelFolderName();
	}

	/**
	 * Formats processed/attempted, where attempted is processed plus errors; for example, 40
	 * processed and 2 errors give "40/42".
	 */
	public String getHttpRequests() {
		return new StringBuilder(String.valueOf(ClientStatusManager.getInstance().getProcessedFileCount())).append("/")
				.append(ClientStatusManager.getInstance().getProcessedFileCount() + ClientStatusManager.getInstance().getTotalErrors()).toString();
	}

	/**
	 * Success 0 uses the plain prompt and any other code uses the with-errors prompt, each filled
	 * with the formatted elapsed time. Returns null, not an empty string, when no results exist.
	 */
	public String getJobCompletionQuestion() {
		if (lastJobResults != null && logHolder != null) {
			if (lastJobResults.success >= 0) {
				if (lastJobResults.success == 0) {
					return LocalizedManager.getInstance()
							.getPatternMessage("PROMPT_WANNA_SEE_LOG", CommonUtils.formatElapsed(lastJobResults.timeElapsed));
				}
				return LocalizedManager.getInstance()
						.getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", CommonUtils.formatElapsed(lastJobResults.timeElapsed));
			}
			return LocalizedManager.getInstance()
					.getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", CommonUtils.formatElapsed(lastJobResults.timeElapsed));
		}
		return null;
	}

	public String getJobCompletionTitle() {
		if (lastJobResults != null && logHolder != null) {
			return LocalizedManager.getInstance().getPatternMessage("STS_BACKUP_DONE", CommonUtils.formatElapsed(lastJobResults.timeElapsed));
		}
		return "";
	}

	/**
	 * A start time of 0 is treated as not yet started and shown as the initializing text.
	 */
	public String getJobStartTime() {
		if (ClientStatusManager.getInstance().getStartTime() == 0L) {
			return LocalizedManager.getInstance().getMessage("STS_INITIALIZING");
		}
		return CommonUtils.formatDate(ClientStatusManager.getInstance().getStartTime());
	}

	public String getLastDisplayMessage() {
		// Null until the runner's first displayStatus call, so an early poll shows the
		// initializing text.
		if (lastDisplayMessage == null) {
			return LocalizedManager.getInstance().getMessage("STS_INITIALIZING");
		}
		return lastDisplayMessage;
	}

	public String getLastError() {
		return lastError;
	}

	public String getLastFileProcessed() {
		return lastFileProcessed;
	}

	public String getLastInfo() {
		return lastInfo;
	}

	public String getLastQuestion() {
		return lastQuestion;
	}

	public File getLogFileForLastRun() {
		return logFileForLastRun;
	}

	public int getPercentComplete() {
		if (jobCompleted) {
			return 100;
		}
		return percentComplete;
	}

	@Override
	public int getPreferredHostIndex() {
		return preferredHostIndex;
	}

	public String getProfileName() {
		// Returns a dash before prepareJob has set a profile.
		if (currentProfile == null) {
			return "-";
		}
		return currentProfile.getProfileName();
	}

	/**
	 * Resolves the server path against the profile's list of included objects.
	 */
	private String getRelativePathOnServerForRestoration(ClientProfile2 currentProfile, String path, File selectedFile) {
		return ClientProfile2.relativeServerPathFor(currentProfile.getIncludedObjects(), path, selectedFile);
	}

	public int getThreadCount() {
		return threadCount;
	}

	public String getTotalBytesTransferred() {
		return CommonUtils.formatFileSize(ClientStatusManager.getInstance().getTotalBytesTransferred());
	}

	public int getTotalErrors() {
		return ClientStatusManager.getInstance().getTotalErrors();
	}

	public int getTotalFilesTransfered() {
		return ClientStatusManager.getInstance().getTotalFilesTransferred();
	}

	public int getTotalThreads() {
		return ClientStatusManager.getInstance().getThreadCount();
	}

	/**
	 * Formats the current and total top-level folder counts as "[current/total]", for example
	 * "[2/5]".
	 */
	public String getTotalTLFCountStr() {
		return new StringBuilder("[").append(ClientStatusManager.getInstance().getCurrentTopLevelFolder()).append("/")
				.append(ClientStatusManager.getInstance().getTotalTopLevelFolders()).append("]").toString();
	}

	@Override
	public void incrementThreadCount() {
		threadCount++;
	}

	@Override
	public boolean isBackupAborted() {
		return aborted;
	}

	public boolean isJobCompleted() {
		return jobCompleted;
	}

	public boolean isJobRunning() {
		return jobRunning;
	}

	public boolean isNoNeedToDisplayLogAtTheEndOfAJob() {
		return noNeedToDisplayLogAtTheEndOfAJob;
	}

	/**
	 * Returns 1 when no lock file exists. Returns 2 for an old lock file, after setting
	 * lastQuestion to a message with its time, and 3 for a newer one. It neither creates nor
	 * removes the lock.
	 */
	public int isProfileLocked(ClientProfile2 theProfile) {
		File lockFile = theProfile.getLockFile();
		if (!lockFile.exists()) {
			return 1;
		}
		// Lock file older than three hours
		if (lockFile.lastModified() < System.currentTimeMillis() - 10800000L) {
			lastQuestion = LocalizedManager.getInstance()
					.getPatternMessage("ERROR_LOCKED_PROF", CommonUtils.formatDate(lockFile.lastModified()));
			return 2;
		}
		return 3;
	}

	@Override
	public boolean isRestoreAborted() {
		return aborted;
	}

	public void prepareJob(ClientProfile2 profile) {
		// Drops any pending restore state without renaming its file back, so call this before
		// flipToRestore, not after. It sets the profile used by backupCompleted, then clears the
		// per-job fields.
		restoringProfile = null;
		currentProfile = profile;
		resetRunner();
		LoggingFW.log(10000, "WebJobRunner", new StringBuilder("Preparing job for ").append(profile.getProfileName()).toString());
	}

	/**
	 * Clears every per-job status field and marks the job running. It leaves restoringProfile,
	 * currentProfile and logFileForLastRun as they are, so a restore set up before startBackup
	 * still survives.
	 */
	public void resetRunner() {
		aborted = false;
		currentlyRunningBackupIndex = 0;
		jobCompleted = false;
		jobRunning = true;
		lastDisplayMessage = null;
		lastError = null;
		lastFileProcessed = null;
		lastQuestion = null;
		lastInfo = null;
		percentComplete = 0;
		preferredHostIndex = 0;
		threadCount = 0;
		noNeedToDisplayLogAtTheEndOfAJob = false;
		logHolder = null;
		lastJobResults = null;
	}

	/** Puts the saved copy of the profile file back in place of the original */
	public boolean restoreCompleted() {
		// Returns false when no restore was prepared.
		if (restoringProfile == null) {
			LoggingFW.log(30000, this, "Wanted to rename original profile during restore but object is null");
			return false;
		}
		LoggingFW.log(10000, "WebJobRunner",
				new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Restore completed.").toString());
		// The original is deleted first, since File.renameTo can fail when the target exists. If
		// the delete fails, the saved copy stays beside it, the state is cleared and true is
		// returned.
		if (!restoringProfile.originalFile.delete()) {
			LoggingFW.log(40000, this,
					new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
					.append("Unable to delete original profile file. Cannot rename ")
					.append(restoringProfile.backupFile.getAbsolutePath()).append(" to ")
					.append(restoringProfile.originalFile.getAbsolutePath()).toString());
		} else {
			// A failed rename clears the state and returns false, and the ".copy" file stays on
			// disk.
			if (!restoringProfile.backupFile.renameTo(restoringProfile.originalFile)) {
				LoggingFW.log(30000, this,
						new StringBuilder("Unable to rename ").append(restoringProfile.backupFile).append(" to ")
						.append(restoringProfile.originalFile).append(" while finishing restore.").toString());
				restoringProfile = null;
				return false;
			}
			// Applies the timestamp recorded by flipToRestore.
			restoringProfile.originalFile.setLastModified(restoringProfile.lastModified);
		}
		restoringProfile = null;
		return true;
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
		LoggingFW.log(10000, "WebJobRunner",
				new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Marking job completed for restore.").toString());
		jobCompleted = true;
		jobRunning = false;
		if (restoringProfile != null) {
			restoreCompleted();
		}
	}

	/**
	 * Restores one file on the caller's thread and reports whether it succeeded. When
	 * results.enabled is false, the file goes into the folder named by results.label under its own
	 * name; for example, label "/tmp/r" with selected "/data/a.txt" gives "/tmp/r/a.txt". The
	 * runner's log goes to a temp file, which is deleted after success or after its text is logged
	 * on failure.
	 */
	public boolean restoreOneFile(ClientProfile2 currentProfile, String tlfPath, File selectedFile, ClientOptions results) {
		File actualFile = selectedFile;
		if (!results.enabled) {
			actualFile = new File(results.label, selectedFile.getName());
		}
		noNeedToDisplayLogAtTheEndOfAJob = true;
		BackupSelectionEntry tempHolderForPlugin = null;
		String relativePath = getRelativePathOnServerForRestoration(currentProfile, tlfPath, selectedFile);
		long start = System.currentTimeMillis();
		int completedSuccessfully = 0;
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append(e.getMessage()).toString(),
					e);
		}
		BackupRunner runner = new BackupRunner(this);
		// The runner gets a profile loaded fresh by name, while the server path and the encryption
		// key come from the caller's object.
		if (runner.restoreFile(new ClientProfile2(currentProfile.getProfileName()), selectedFile, actualFile, relativePath, backupLogWriter,
				tempHolderForPlugin, currentProfile.getEncryptionKey())) {
			completedSuccessfully++;
		}
		long end = System.currentTimeMillis();
		try {
			backupLogWriter.close();
		} catch (IOException e) {}
		// Calls the completion callback directly, so jobCompleted is set and any saved profile
		// file is put back even for a single file.
		restoreCompleted(1, completedSuccessfully, end - start, backupLogTempFile);
		if (completedSuccessfully == 0) {
			try {
				String errorLog = CommonUtils.readFileToString(backupLogTempFile);
				LoggingFW.log(40000, this,
						new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
						.append("Ran into errors while restoring file. Details: \r\n").append(errorLog).toString());
				backupLogTempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this,
						new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
						.append("Unable to read log file after restoring a file. ").append(backupLogTempFile)
						.append(". Error: ").append(e.getMessage()).toString());
			}
		} else {
			backupLogTempFile.delete();
		}
		if (completedSuccessfully > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Follows the same steps as restoreOneFile, but the caller gives the exact target file and the
	 * runner's boolean is returned as it is.
	 */
	public boolean restoreSelectedFile(ClientProfile2 currentProfile, String tlfPath, File selectedFile, File targetFile) {
		noNeedToDisplayLogAtTheEndOfAJob = true;
		BackupSelectionEntry tempIncludedFileHolder = null;
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append(e.getMessage()).toString(),
					e);
		}
		String relativePath = getRelativePathOnServerForRestoration(currentProfile, tlfPath, selectedFile);
		long start = System.currentTimeMillis();
		BackupRunner runner = new BackupRunner(this);
		boolean answer = runner.restoreFile(new ClientProfile2(currentProfile.getProfileName()), selectedFile, targetFile, relativePath, backupLogWriter,
				tempIncludedFileHolder, currentProfile.getEncryptionKey());
		long end = System.currentTimeMillis();
		try {
			backupLogWriter.close();
		} catch (IOException e) {}
		restoreCompleted(1, answer ? 1 : 0, end - start, backupLogTempFile);
		if (!answer) {
			try {
				String errorLog = CommonUtils.readFileToString(backupLogTempFile);
				LoggingFW.log(40000, this,
						new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
						.append("Ran into errors while restoring file. Details: \r\n").append(errorLog).toString());
				backupLogTempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this,
						new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
						.append("Unable to read log file after restoring a file. ").append(backupLogTempFile)
						.append(". Error: ").append(e.getMessage()).toString());
			}
		} else {
			backupLogTempFile.delete();
		}
		return answer;
	}

	/**
	 * Restores a folder interactively on the caller's thread while holding the profile lock. An
	 * invalid profile or a failed lock returns a TransferStatus with the localized error instead
	 * of throwing. Otherwise the runner's status is returned, with the collected error text added
	 * when it is incomplete. The finally block leaves noNeedToDisplayLogAtTheEndOfAJob true on
	 * every exit.
	 */
	public TransferStatus restoreSelectedFolderWithVersions(ClientProfile2 oneProfile, File topLevelFolderForSelectedEntry,
			File selectedFile, RestoreOptions params, RestorePlugin selectedPlugin) {
		noNeedToDisplayLogAtTheEndOfAJob = false;
		BackupRunner runner = new BackupRunner(this);
		String selectedProfile = oneProfile.getProfileName();
		runner.interactive = true;
		try {
			if (oneProfile.isValid()) {
				// A failed lock returns before the runner starts, so no release is attempted.
				if (!oneProfile.acquireLock(true)) {
					LoggingFW.log(40000, this,
							new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Unable to lock profile ")
							.append(oneProfile.getProfileName()).toString());
					return new TransferStatus(LocalizedManager.getInstance()
							.getPatternMessage("ERROR_UNABLE_2_LOCK", oneProfile.getLockFile().getName()));
				}
				StringBuffer errorReason = new StringBuffer();
				TransferStatus jobResult = runner.restoreFolder(oneProfile, topLevelFolderForSelectedEntry, selectedFile, params, errorReason,
						selectedPlugin);
				if (!jobResult.isComplete()) {
					jobResult.addReason(errorReason.toString());
				}
				// The lock is released after the restore returns. A failed release is only logged,
				// and the status is still returned.
				if (!oneProfile.releaseLock()) {
					LoggingFW.log(40000, this,
							new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
							.append("Unable to release profile lock for: ").append(oneProfile.getProfileName()).toString());
				}
				return jobResult;
			}
			LoggingFW.log(40000, this,
					new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append(selectedProfile)
					.append(" is NOT a valid profile").toString());
			return new TransferStatus(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
		} finally {
			noNeedToDisplayLogAtTheEndOfAJob = true;
		}
	}

	/**
	 * Subtype "dn" asks the server for version verNum of the file and "cleanup" asks for its
	 * cleanup. Any other subtype returns false without calling either method. IO failures are
	 * logged and give false.
	 */
	public boolean sendMessageToServer(ClientProfile2 profile, String tlfPath, File selectedFile, String subtype, int verNum) {
		SyncriServerClient cUtils = new SyncriServerClient();
		RemoteVersionService serverFile = cUtils.buildBackupRecord(profile, tlfPath, selectedFile);
		serverFile.setServerUrl(profile.resolveServerHost(-1, false));
		try {
			if (subtype.equals("dn")) {
				return serverFile.downloadVersion(verNum);
			}
			if (!subtype.equals("cleanup")) {
				return false;
			}
			return serverFile.cleanupVersion(verNum);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					new StringBuilder("Unable to send request to rebuild older version of a file. Error: ")
					.append(e.getMessage()).toString());
			return false;
		}
	}

	@Override
	public void setLogFile(File logFile) {
		logFileForLastRun = logFile;
	}

	public void setNoNeedToDisplayLogAtTheEndOfAJob(boolean noNeedToDisplayLogAtTheEndOfAJob) {
		this.noNeedToDisplayLogAtTheEndOfAJob = noNeedToDisplayLogAtTheEndOfAJob;
	}

	/**
	 * Checks for included objects and then for validity before resetting any state, so a rejected
	 * job leaves the previous job's status visible, apart from lastError in the empty case. The
	 * return value only says whether the job was launched; the backup's own result comes through
	 * backupCompleted.
	 */
	public int startBackup(JobDescription jDesc) {
		if (!ensureAtLeastOneTopLevelFolderExists(jDesc.profile)) {
			lastError = LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP");
			LoggingFW.log(40000, this,
					new StringBuilder("No top-level-folder found for profile: ").append(jDesc.profile.getProfileName())
					.append(". Cannot proceed with job.").toString());
			return BKS_NOTHING_TO_BACKUP;
		}
		if (!jDesc.profile.isValid()) {
			LoggingFW.log(40000, this,
					new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append(jDesc.profile.getProfileName()).append(" is NOT a valid profile")
					.toString());
			return BKS_INVALID_PROFILE;
		}
		// Anything the backup throws is caught and logged, so the thread ends without propagating
		// it. Afterwards, for a direction-1 profile whose file changed since startTime, an entry
		// is logged.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				try {
					LoggingFW.log(10000, "WebJobRunner",
							new StringBuilder("Starting backup for ").append(jDesc.profile.getProfileName()).toString());
					WebJobRunner.this.startBackupMT(jDesc.selectedFileOrFolder, jDesc.topLevelFolder, jDesc.recursive,
							jDesc.profile, jDesc.doNotRestoreDeletedFiles);
				} catch (Throwable e) {
					// Here this is the anonymous Runnable, not the WebJobRunner.
					LoggingFW.log(40000, this,
							new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append(e.getMessage()).toString(), e);
				}
				if (jDesc.profile.getDirection() == 1 && ClientProfile2.isProfileModifiedAfter(startTime, jDesc.profile.getProfileName())) {
					LoggingFW.log(20000, this,
							new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix()))
							.append("TODO: Have to check if reloading is required.").toString());
				}
			}
		};
		// The reset comes before the task starts, so the runner's first callbacks are not wiped
		// out.
		resetRunner();
		if (jDesc.runInBackground) {
			new Thread(task).start();
		} else {
			task.run();
		}
		return BKS_SUCCESSFULLY_STARTED;
	}

	/**
	 * Runs the backup to completion on the current thread, then releases the profile lock after
	 * runBackup returns; a failed release is only logged.
	 */
	protected void startBackupMT(File selectedFileOrFolder, File topLevelFolderForSelectedFolder,
			boolean singleFolderBackupRecursive, ClientProfile2 theProfile, boolean doNotRestoreDeletedFiles) {
		BackupRunner runner = new BackupRunner(this);
		runner.interactive = true;
		runner.runBackup(theProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive,
				doNotRestoreDeletedFiles);
		if (!theProfile.releaseLock()) {
			LoggingFW.log(40000, this,
					new StringBuilder(String.valueOf(ClientContext.getInstance().getLogPrefix())).append("Unable to release profile lock for: ")
					.append(theProfile.getProfileName()).toString());
		}
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
		currentlyRunningBackupIndex = index;
	}

	@Override
	public void updatePercentComplete(int percentComplete) {
		if (!jobCompleted && ClientStatusManager.getInstance().getTotalTopLevelFolders() > 0) {
			if (ClientStatusManager.getInstance().isSelectiveBackup()) {
				this.percentComplete = percentComplete;
			} else {
				// Scale the per-folder percentage into the overall progress across all top level folders
				percentComplete = percentComplete / ClientStatusManager.getInstance().getTotalTopLevelFolders()
						+ currentlyRunningBackupIndex * 100 / ClientStatusManager.getInstance().getTotalTopLevelFolders();
				// For example, 4 folders, index 2 and a per-folder value of 50 give 50/4 + 2*100/4
				// = 12 + 50 = 62 with integer division.
				this.percentComplete = percentComplete;
			}
			return;
		}
	}
}
