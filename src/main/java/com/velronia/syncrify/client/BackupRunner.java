package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ServerSettings;
import com.velronia.syncrify.util.ServerVersionFile;
import app.net.ReportListener;
import app.protocol.BackupSummaryRequest;
import app.protocol.BlockSignatureJob;
import app.protocol.ChunkListJob;
import app.protocol.DeltaMergeJob;
import app.protocol.ErrorJob;
import app.protocol.FileContentJob;
import app.protocol.FileHeader;
import app.protocol.FileSendJob;
import app.protocol.FileUploadJob;
import app.protocol.InitialJobRequest;
import app.protocol.JobDetailsRequest;
import app.protocol.PartialDataChunk;
import app.protocol.ProtocolMessage;
import app.protocol.ReportUpload;
import app.protocol.ResultJob;
import app.protocol.SeedingRequest;
import app.protocol.SyncFileEntry;
import app.util.AesEncrypter;
import app.util.FileUtils;
import app.util.Md5Utils;
import app.util.NullSink;
import app.util.TempFiles;
import com.velronia.syncrify.util.UdpMessenger;
import rsync.BlockHashHolder;
import rsync.FileBlock;
import rsync.RsyncUtils;
import signature.SignatureProvider;
import web.BuildInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backup engine: starts a job on the server with the binary protocol (operation br), hands every top-level folder
 * to a {@link ClientThreadManager} and carries out the action the server chose for each file (upload, block delta,
 * restore, delete), then reports the job. Backup, restore and two-way sync of a profile, the ad-hoc console backup,
 * single file and folder restores, seeding and block analysis all run here.
 */
public class BackupRunner implements ClientOperations, ReportListener {

	/** Something that writes the data following a message (file bytes, delta). */
	private interface Body {
		void write(OutputStream out) throws IOException;
	}

	/** Session cookie of the binary requests, so that every request of a job reaches the same server node. */
	private static volatile String sessionId = null;

	/** Run even when the server reports it is overloaded (started by a user or on the command line). */
	public boolean forceRun = false;
	/** A user watches the run: errors are also shown, not only logged. */
	public boolean interactive = false;
	/** Set when monitoring is on (-allowMonitoring): each job is announced to the service's job monitor and sends its status there. */
	public static boolean monitorJobs = false;

	private final BackupEventListener2 listener;
	private ClientProfile2 profile;
	private boolean restoring = false;

	// Settings of the current job (startJob)
	private String brUrl, serverUrl, uid, pwd, profileName, encryptionKey, jobSelectionFilter;
	private int jobNumber = -1, direction, serverBuild, backupType;
	private long jobKey, jobStart;
	private boolean bidirectional, deleteFromServer, compress;
	private ServerSettings settings;
	private ServerPinger pinger;

	// Progress and results of the current job
	private final ErrorCounter errors = new ErrorCounter();
	private File logFile;
	private DataOutputStream logWriter;
	private long bytesTransferred;
	private int filesTransferred, totalFiles, processedFiles;
	private volatile boolean stopped, failed;
	/** The files a plugin's restore picked (its dialog's filter), null for all. */
	private FilenameFilter restoreFilter;
	/** Why a plugin of the current job failed, null while none has. */
	private String pluginFailure;

	public BackupRunner(BackupEventListener2 listener) {
		this.listener = listener;
	}

	public void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	public boolean wasFailure() {
		return failed;
	}

	public long getJobKey() {
		return jobKey;
	}

	public void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	// ----------------------------------------------------------------------------- transport

	/** The binary operation URL (origin/app?operation=br) of a server URL. */
	public static String normalizeUrl(String serverUrl) {
		return new SyncriServerClient().buildOperationUrl(serverUrl, "br");
	}

	/** Opens a POST connection for one binary message. */
	public static URLConnection openConnection(String url, int timeout) throws IOException {
		return new app.net2.HttpClient(sessionId).openConnectionWithTimeout(url, 1, timeout);
	}

	/** Forgets the session of the binary requests, after a connection broke. */
	public static void reset() {
		sessionId = null;
	}

	/** Sends one message (and the data that follows it) and reads the server's reply. */
	private ProtocolMessage exchange(ProtocolMessage request, Body body) throws IOException, ClientException {
		request.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
		URLConnection connection = openConnection(brUrl, 30 * 60 * 1000);
		try (OutputStream out = new BufferedOutputStream(connection.getOutputStream())) {
			request.writeMessage(out);
			if (body != null) {
				body.write(out);
			}
		}
		try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
			String session = app.net2.HttpClient.extractSessionId((HttpURLConnection) connection);
			if (session != null) {
				sessionId = session;
			}
			ProtocolMessage reply = ProtocolMessage.readHeader(in);
			if (reply == null) {
				throw new ClientException("The server sent an unknown reply.");
			}
			return reply;
		}
	}

	/** Throws the server's error unless the reply is a successful result. */
	private ResultJob expectResult(ProtocolMessage reply) throws ClientException {
		if (reply instanceof ResultJob && ((ResultJob) reply).isSuccess()) {
			return (ResultJob) reply;
		}
		throw new ClientException(reply instanceof ErrorJob ? ((ErrorJob) reply).getMessage() : "Unexpected reply #" + reply.getProtocolNumber());
	}

	// ----------------------------------------------------------------------------- profile from the server

	/** Fetches a profile from the server (operation fpx); returns its XML or null. */
	public String fetchProfileXml(String serverUrl, String uid, String pwd, String fileName) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("uid", uid);
		parameters.put("pwd", pwd);
		parameters.put("fileName", fileName);
		try {
			String xml = new app.net2.HttpClient().postWithCharsetTimeout(serverUrl, parameters, "UTF-8", 60000);
			if (xml != null && !xml.trim().isEmpty() && !xml.trim().startsWith("ERROR")) {
				return xml.trim();
			}
			showError("Unable to fetch " + fileName + " from the server. " + (xml == null ? "" : xml.trim()));
		} catch (IOException e) {
			showError("Unable to fetch " + fileName + " from the server. " + e.getMessage());
		}
		return null;
	}

	// ----------------------------------------------------------------------------- backup, restore, two-way

	public int runBackup(ClientProfile2 profile, File selected, File topLevelFolder, boolean recursive, boolean doNotRestoreDeletedFiles) {
		return runBackup(profile, selected, topLevelFolder, recursive, null, -1, doNotRestoreDeletedFiles);
	}

	/**
	 * Runs a profile in its direction (or the one given, 0 client to server, 1 two-way, 2 server to client), for all
	 * top-level folders or only the selected file or folder below topLevelFolder.
	 * @return the number of errors, or -1 if the job failed
	 */
	public int runBackup(ClientProfile2 profile, File selected, File topLevelFolder, boolean recursive, String selectionFilter, int direction, boolean doNotRestoreDeletedFiles) {
		List<BackupSelectionEntry> folders = new ArrayList<BackupSelectionEntry>();
		List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
		if (topLevelFolder != null) {
			BackupSelectionEntry entry = profile.findByLocalPath(topLevelFolder.getAbsolutePath());
			folders.add(entry != null ? entry
					: new BackupSelectionEntry(topLevelFolder.getAbsolutePath(), profile.findServerPathForTopLevel(topLevelFolder.getAbsolutePath()), ""));
		} else {
			if (profile.isSharedProjectsEnabled()) {
				profile.importSharedProjects(); // the projects shared with the user are folders of the run, created locally
			}
			folders.addAll(profile.getIncludedNotExcluded());
			// The whole profile: its plugins run too, and the folder each keeps its data in goes with the others
			for (RestorePlugin plugin : profile.getPlugins()) {
				if (plugin.isAvailable()) {
					plugins.add(plugin);
					BackupSelectionEntry holder = plugin.createHolder();
					if (holder != null) {
						folders.add(holder);
					}
				}
			}
		}
		int result = runFolders(profile, folders, plugins, selected, recursive, selectionFilter, direction < 0 ? profile.getDirection() : direction,
				doNotRestoreDeletedFiles, 0);
		if (topLevelFolder == null && jobNumber > 0) {
			profile.setLastRanAt(jobStart); // "Last ran" of the screens, and the schedule counts from it
			profile.save(false);
		}
		return result;
	}

	/** Runs the folders in one job, the plugins before and after them; with asOf > 0 restores them as they were then. */
	private int runFolders(ClientProfile2 profile, List<BackupSelectionEntry> folders, List<RestorePlugin> plugins, File selected, boolean recursive,
			String selectionFilter, int direction, boolean doNotRestoreDeletedFiles, long asOf) {
		this.profile = profile;
		pluginFailure = null;
		openLog();
		ClientStatusManager.getInstance().setProfileName(profile.getProfileName());	// the backup history (BackupSession) files the run under it
		ClientStatusManager.getInstance().startBackup(true, selected != null);
		String server = profile.resolveServerHost(listener == null ? -1 : listener.getPreferredHostIndex(), true);
		int job = startJob(server, profile.getUserEmail(), profile.getPassword(), folders.size(), profile.getEncryptionKey(), profile.getProfileName(),
				profile.getVersionsToKeep(), direction, profile.getTimeZoneOffset(), selectionFilter, profile.isCompressFiles(), 0,
				profile.isDeleteFromServer() || (doNotRestoreDeletedFiles && direction == 1), profile.getBackupType(), profile.isSkipNewer(),
				profile.isDeleteFilesAfterBackup(), profile.isUseVss());
		if (job > 0) {
			setBidirectional(direction == 1);
			runPlugins(plugins, direction, true);
			for (int i = 0; i < folders.size() && !stopped && !isAborted(); i++) {
				BackupSelectionEntry entry = folders.get(i);
				if (listener != null) {
					listener.updateCurrentlyRunningBackupIndex(i);
				}
				if (asOf > 0) {
					restoreAsOf(entry, selected, recursive, asOf);
					continue;
				}
				transfer(profile, job, compress, uid, pwd, profileName, new File(entry.getIncludedFileName()), server, entry.getServerPath(),
						profile.listExclusionsFor(entry), logWriter, encryptionKey, selectionFilter, false, profile.getTimeZoneOffset(), i + 1, selected,
						backupType, 0, recursive, entry, null);
			}
			runPlugins(plugins, direction, false);
			reportJob(failed ? 2 : 1, job, server, jobKey, uid, profileName);
		} else if (!restoring) {
			complete();
		}
		return failed ? -1 : errors.getCount();
	}

	/**
	 * Starts a job on the server (InitialJobRequest). Direction 0 client to server, 1 two-way, 2 server to client;
	 * storage mode 0 none, 1 or 2.
	 * @return the job number, or -1 if the server refused the job
	 */
	public int startJob(String serverUrl, String uid, String pwd, int totalTopLevelFolders, String encryptionPassword, String profileName,
			int numVersionsToKeep, int direction, int timeZoneOffset, String selectionFilter, boolean compress, int storageMode,
			boolean deleteFromServer, int backupType, boolean skipNewer, boolean deleteFilesAfterBackup, boolean useVss) {
		this.brUrl = normalizeUrl(serverUrl);
		this.serverUrl = serverUrl;
		this.uid = uid;
		this.pwd = pwd;
		this.profileName = profileName;
		this.encryptionKey = encryptionPassword == null ? "" : encryptionPassword;
		this.jobSelectionFilter = selectionFilter;
		this.direction = direction;
		this.compress = compress;
		this.deleteFromServer = deleteFromServer;
		this.backupType = backupType;
		jobStart = System.currentTimeMillis();
		stopped = failed = false;
		jobNumber = -1;
		errors.setCount(0);
		bytesTransferred = 0;
		filesTransferred = totalFiles = processedFiles = 0;
		settings = ServerInfoCache.getInstance().getServerInfo(serverUrl);
		serverBuild = settings == null ? 0 : settings.getBuildNumber();
		ClientStatusManager.getInstance().setBuildNumberOnServer(serverBuild);
		ClientStatusManager.getInstance().setTotalTopLevelFolders(totalTopLevelFolders);
		if (settings != null && settings.getOverloaded() && !forceRun) {
			return fail("The server is overloaded. The job will run at another time.");
		}
		if (settings != null && settings.getDisableServerToClient() && direction != 0) {
			return fail("The server does not allow restoring files to clients.");
		}

		InitialJobRequest request = new InitialJobRequest(0, 0L);
		request.setBuildNumberOnClient(BuildInfo.getInstance().getBuildNumber());
		request.setUserEmail(uid);
		request.setPassword(pwd);
		request.setProfileName(profileName);
		request.setTotalTopLevelFolders(totalTopLevelFolders);
		request.setEncryptionPasswordHash(this.encryptionKey.isEmpty() ? 0 : this.encryptionKey.hashCode());
		request.setNumVersionsToKeep(numVersionsToKeep);
		request.setTimeZoneOffset(timeZoneOffset == 0 ? TimeZone.getDefault().getOffset(System.currentTimeMillis()) : timeZoneOffset);
		request.setOptionBit(direction == 2 ? 3 : direction == 1 ? 5 : 4);
		int[] bits = { compress ? 0 : -1, deleteFromServer ? 1 : -1, skipNewer ? 2 : -1, deleteFilesAfterBackup ? 6 : -1,
				storageMode > 0 ? 7 : -1, storageMode == 1 ? 8 : -1, useVss ? 9 : -1 };
		for (int bit : bits) {
			if (bit >= 0) {
				request.setOptionBit(bit);
			}
		}
		try {
			ResultJob reply = expectResult(exchange(request, null));
			jobNumber = reply.getJobNumber();
			jobKey = reply.getValue();
		} catch (IOException | ClientException e) {
			return fail("Unable to start the job on " + serverUrl + ". " + e.getMessage());
		}
		LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "Job " + jobNumber + " started on " + brUrl);
		pinger = new ServerPinger(jobNumber, jobKey, brUrl);
		pinger.startPinging();
		monitorJob(true);
		return jobNumber;
	}

	/**
	 * The plugins' part of a job in its direction: before the folders setupPlugin (a database dumped, a
	 * pre-script), after them tearDownPlugin with the outcome so far (a database reloaded, a post-script).
	 * A plugin that fails is an error of the job.
	 */
	private void runPlugins(List<RestorePlugin> plugins, int direction, boolean before) {
		RestorePlugin.RestoreStatus status = failed ? RestorePlugin.RestoreStatus.TDS_FAILURE
				: errors.getCount() > 0 ? RestorePlugin.RestoreStatus.TDS_SUCCESS_WITH_ERRORS : RestorePlugin.RestoreStatus.TDS_SUCCESS;
		for (RestorePlugin plugin : plugins) {
			StringBuffer error = new StringBuffer();
			if (before ? !plugin.setupPlugin(profile, direction, error, listener, serverBuild)
					: !plugin.tearDownPlugin(direction, status, error, listener, serverBuild)) {
				String message = "Plugin " + plugin.getSubfolderName() + " failed. " + error;
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + message);
				writeEntry(message, 6, 0, 0);
				pluginFailure = message;
			}
		}
	}

	/** Announces the job to the job monitor (UDP) and starts or stops ClientStatusManager's status messages to it. */
	private void monitorJob(boolean start) {
		if (!monitorJobs) {
			return;
		}
		if (start) {
			ClientStatusManager.getInstance().setProfileName(profileName);
		} else {
			ClientStatusManager.getInstance().setMonitoringEnabled(false, jobNumber);
		}
		try {
			new UdpMessenger().send(new JobMessage(start, jobNumber, uid, brUrl, profileName), 500, false);
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to reach the job monitor. " + e.getMessage());
		}
		if (start) {
			ClientStatusManager.getInstance().setMonitoringEnabled(true, jobNumber);
		}
	}

	private int fail(String message) {
		failed = true;
		LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + message);
		showError(message);
		writeEntry(message, 6, 0, 0);
		return -1;
	}

	/**
	 * Transfers one top-level folder (or the selected file or folder below it) of a started job through a
	 * ClientThreadManager. Empty key, filter or log writer fall back to those of the job.
	 * @return the number of errors so far
	 */
	public int transfer(ClientProfile2 profile, int jobNumber, boolean compress, String uid, String pwd, String profileName, File folder,
			String serverUrl, String serverPath, List<String> excludedFiles, DataOutputStream logWriter, String encryptionKey,
			String selectionFilter, boolean vssAndRoot, int timeZoneOffset, int topLevelFolderIndex, File selected, int backupType,
			int syncWaitTime, boolean recursive, BackupSelectionEntry topLevelFolder, SignatureProvider signatureProvider) {
		this.profile = profile;
		if (logWriter != null) {
			this.logWriter = logWriter;
		} else if (this.logWriter == null) {
			openLog();
		}
		profile.setTimeZoneOffset(timeZoneOffset);
		String key = encryptionKey == null || encryptionKey.isEmpty() ? this.encryptionKey : encryptionKey;
		String filter = selectionFilter != null && !selectionFilter.isEmpty() ? selectionFilter
				: jobSelectionFilter != null && !jobSelectionFilter.isEmpty() ? jobSelectionFilter : topLevelFolder == null ? "" : topLevelFolder.getSelectionFilterOrEmpty();
		int runDirection = bidirectional ? 1 : direction;
		if (!folder.exists() && runDirection != 0) {
			folder.mkdirs();
		}
		File base = folder.isFile() ? folder.getAbsoluteFile().getParentFile() : folder;
		BackupJobConfig config = new BackupJobConfig(serverBuild, profile, jobNumber, compress, uid, pwd, profileName, base, serverUrl,
				normalizeUrl(serverUrl), serverPath == null ? "" : serverPath, excludedFiles, this.logWriter, key, filter, base, deleteFromServer,
				runDirection == 1, topLevelFolderIndex, runDirection, backupType, vssAndRoot, signatureProvider, syncWaitTime);
		config.setSelection(selected, recursive);
		ClientStatusManager.getInstance().resetTopLevelFolder(topLevelFolderIndex, folder.getAbsolutePath());
		try {
			if (folder.isFile() || (selected != null && selected.isFile())) {
				transferOneFile(config, selected != null ? selected : folder);
			} else {
				new ClientThreadManager(config, this, this).runBackup(false);
			}
		} catch (IOException | ClientException e) {
			folderFailed(folder.getAbsolutePath() + ". " + e.getMessage(), config);
		}
		return errors.getCount();
	}

	/** A single file: compared with the server's copy and sent or restored. */
	private void transferOneFile(BackupJobConfig config, File file) throws IOException {
		SyncFileEntry entry = new SyncFileEntry();
		entry.setFileName(relativePath(config.getBackupFolder(), file));
		int action = config.getDirection() == 2 ? 5 : 2;
		if (config.getDirection() == 1) {
			FileInfo onServer = new SyncriServerClient().fetchFileInfo(config.getRemoteServer(), config.getProfileName(), config.getUid(),
					config.getPassword(), config.getEncryptionPassword(), serverFilePath(config, file), false);
			action = onServer != null && onServer.getLastModified() > file.lastModified() + SyncFileEntry.dateCompPadding ? 5 : 2;
		}
		entry.setAction(action);
		processFile(config, entry);
	}

	/**
	 * Ends a job: sends the summary (ReportUpload with the log when the server keeps client logs) and the job
	 * details (jobType 1 completed, 2 failed), then tells the listener.
	 */
	/** Uploads the log of a job run outside a job of this runner (the GUI's restore), as reportJob does for its own. */
	public void uploadBackupLog(String uid, String profileName, long jobStartTime, String serverUrl, File log, int filesTransferred,
			long elapsed) {
		brUrl = normalizeUrl(serverUrl);
		try {
			ReportUpload upload = new ReportUpload(0, 0);
			upload.setFilesTransferred(filesTransferred);
			sendLog(upload, uid, profileName, jobStartTime, log);
		} catch (IOException | ClientException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to upload the log to " + serverUrl + ". " + e.getMessage());
		}
	}

	/** Sends the log, zipped, in the upload together with the figures the caller set on it. */
	private void sendLog(ReportUpload upload, String uid, String profileName, long jobStartTime, File log) throws IOException, ClientException {
		upload.setUserEmail(uid);
		upload.setProfileName(profileName);
		upload.setJobStartTime(jobStartTime);
		File zipped = TempFiles.getInstance().createTempFile("rsum", true, ".zip");
		try {
			zip(log, zipped, "summary.log");
			upload.setSummaryFile(zipped);
			exchange(upload, null);
		} finally {
			zipped.delete();
		}
	}

	public void reportJob(int jobType, int jobNumber, String serverUrl, long jobKey, String uid, String profileName) {
		brUrl = normalizeUrl(serverUrl);
		if (pinger != null) {
			pinger.stopPinging();
		}
		monitorJob(false);
		closeLog();
		boolean keepLog = settings != null && settings.getSaveClientBackupLog() && logFile != null && logFile.length() > 0;
		BackupSummaryRequest summary = keepLog ? new ReportUpload(jobNumber, jobKey) : new BackupSummaryRequest(jobNumber, jobKey);
		try {
			summary.setBytesTransferred(bytesTransferred);
			summary.setFilesTransferred(filesTransferred);
			summary.setTotalErrors(errors.getCount());
			summary.setNextRunInMilliseconds(BuildInfo.getInstance().getBuildNumber() >= 795 ? 0 : -1);
			if (keepLog) {
				sendLog((ReportUpload) summary, uid, profileName, jobStart, logFile);
			} else {
				exchange(summary, null);
			}

			JobDetailsRequest details = new JobDetailsRequest(jobNumber, jobKey);
			details.setSyncToken(jobKey);
			details.setJobType(jobType);
			details.setBytesTransferred(bytesTransferred);
			details.setUserEmail(uid);
			details.setProfileName(profileName);
			exchange(details, null);
		} catch (IOException | ClientException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to report job " + jobNumber + " to " + serverUrl + ". " + e.getMessage());
		}
		if (!restoring) {
			complete();
		}
	}

	/** Hands the log to the listener and tells it the backup is over. */
	private void complete() {
		closeLog();
		ClientStatusManager status = ClientStatusManager.getInstance();
		status.setTotalFilesTransferred(filesTransferred);
		status.setTotalBytesTransferred(bytesTransferred);
		status.setTotalErrors(errors.getCount());
		status.setTotalFailure(failed);
		status.startBackup(false, false);
		if (listener != null) {
			listener.setLogFile(logFile);
			listener.backupCompleted(failed || isAborted() ? -1 : errors.getCount(), System.currentTimeMillis() - jobStart, 0,
					profile == null ? ClientProfile.DEFAULT_NONE : profile.getEmailFlag(), "", settings != null && settings.getGenerateHtmlReports());
		}
	}

	// ----------------------------------------------------------------------------- restores

	/**
	 * Restores one file from the server into targetFile. relativePath is the path on the server below the profile
	 * (server path of its top-level folder, then the path below it); null works it out from the profile.
	 */
	public boolean restoreFile(ClientProfile2 profile, File selectedFile, File targetFile, String relativePath, DataOutputStream logWriter,
			BackupSelectionEntry topLevelFolder, String encryptionKey) {
		restoring = true;
		this.profile = profile;
		if (relativePath == null) {
			BackupSelectionEntry entry = topLevelFolder != null ? topLevelFolder : profile.findIncludedForPath(selectedFile.getAbsolutePath());
			if (entry == null) {
				showError(selectedFile.getAbsolutePath() + " is not part of profile " + profile.getProfileName());
				return false;
			}
			relativePath = ClientProfile2.relativeServerPath(entry.getIncludedFileName(), entry.getServerPath(), selectedFile);
		}
		String server = profile.resolveServerHost(listener == null ? -1 : listener.getPreferredHostIndex(), true);
		if (startJob(server, profile.getUserEmail(), profile.getPassword(), 1, encryptionKey, profile.getProfileName(), profile.getVersionsToKeep(),
				2, profile.getTimeZoneOffset(), null, false, 0, false, profile.getBackupType(), false, false, false) <= 0) {
			return false;
		}
		if (logWriter != null) {
			this.logWriter = logWriter;
		}
		int result = restoreOne(relativePath, targetFile);
		reportJob(result == 0 ? 1 : 2, jobNumber, server, jobKey, uid, profileName);
		return result == 0;
	}

	/** Restores the file at relativePath on the server (below the profile) into targetFile, in the started job. */
	private int restoreOne(String relativePath, File targetFile) {
		relativePath = relativePath.replace('\\', '/');
		int slash = relativePath.lastIndexOf('/');
		BackupJobConfig config = new BackupJobConfig(serverBuild, profile, jobNumber, false, uid, pwd, profileName, targetFile.getAbsoluteFile().getParentFile(),
				serverUrl, brUrl, slash < 0 ? "" : relativePath.substring(0, slash), new ArrayList<String>(), this.logWriter, this.encryptionKey, "",
				targetFile.getAbsoluteFile().getParentFile(), false, false, 0, 2, profile.getBackupType(), false, null, 0);
		File named = new File(targetFile.getAbsoluteFile().getParentFile(), slash < 0 ? relativePath : relativePath.substring(slash + 1));
		try {
			return restore(config, named, targetFile.getAbsoluteFile());
		} catch (IOException | ClientException e) {
			writeEntry(targetFile.getAbsolutePath() + " - " + e.getMessage(), 6, 0, 0);
			showError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", targetFile.getAbsolutePath(), e.getMessage()));
			return 1;
		}
	}

	/**
	 * Restores the files of a folder (all, or the selected file or folder below it) as they were at the given time:
	 * of each file on the server the latest version not newer than that, which the server rebuilds beside the file
	 * (operation over) for the restore and removes after it. Files that came later are left out.
	 */
	private void restoreAsOf(BackupSelectionEntry entry, File selected, boolean recursive, long time) {
		String root = entry.getIncludedFileName(), serverPath = entry.getServerPath();
		RemoteVersionService versions = new RemoteVersionService();
		versions.setServerUrl(serverUrl);
		versions.setUid(uid);
		versions.setPassword(pwd);
		versions.setProfileName(profileName);
		versions.setValid(true);
		SyncriServerClient client = new SyncriServerClient();
		try {
			String below = ClientProfile2.relativeServerPath(root, serverPath, selected == null ? new File(root) : selected);
			for (FileInfo file : client.parseFileEntries(client.fetchFileListShort(serverUrl, profileName, uid, pwd, encryptionKey, below, recursive,
					false, false, false, 0))) {
				String path = file.getPath().replace('\\', '/').replaceFirst("^/", "");
				versions.setRelativePath(path);
				List<ServerVersionFile> kept = file.isFolder() ? null : versions.fetchVersions(true);
				ServerVersionFile version = kept == null ? null : versions.findVersionBefore(time, kept, profile.getTimeZoneOffset());
				File target = new File(root, serverPath.isEmpty() ? path : path.substring(Math.min(path.length(), serverPath.length() + 1)));
				if (version == null || isAborted() || !picked(target)) {
					continue;
				}
				int number = version.getVersionNumber(), slash = path.lastIndexOf('/');
				if (number < 0) {
					restoreOne(path, target);
				} else if (versions.downloadVersion(number)) {
					restoreOne(path.substring(0, slash + 1) + ServerVersionFile.versionPrefix(number) + path.substring(slash + 1), target);
					versions.cleanupVersion(number);
				} else {
					writeEntry(target.getAbsolutePath() + " - the server could not rebuild version " + number, 6, 0, 0);
				}
			}
		} catch (IOException e) {
			folderFailed(root + ". " + e.getMessage(), null);
		}
	}

	/**
	 * Restores the selected folder (or file) of a top-level folder, into the folder the options name when it was
	 * changed; newer local files are kept unless the options say to copy them. With a date to go back the files are
	 * restored as they were then (older versions); the plugin whose data it is, if any, runs its restore part.
	 */
	public TransferStatus restoreFolder(ClientProfile2 profile, File topLevelFolder, File selectedFile, RestoreOptions options, StringBuffer errorReason,
			RestorePlugin plugin) {
		restoring = true;
		restoreFilter = plugin == null ? null : plugin.getFileFilter();
		long start = System.currentTimeMillis();
		BackupSelectionEntry entry = profile.findByLocalPath(topLevelFolder.getAbsolutePath());
		if (entry == null) {
			errorReason.append(topLevelFolder.getAbsolutePath()).append(" is not a top-level folder of ").append(profile.getProfileName());
			return new TransferStatus(errorReason.toString());
		}
		File selected = selectedFile;
		if (options.isRestoreFolderChanged() && options.getRestoreFolderPath() != null) {
			File target = new File(options.getRestoreFolderPath());
			String below = selectedFile == null ? null : entry.getRelativePath(selectedFile);
			selected = below == null ? null : below.isEmpty() ? target : new File(target, below);
			entry = new BackupSelectionEntry(target.getAbsolutePath(), entry.getServerPath(), entry.getSelectionFilterOrEmpty());
		}
		List<BackupSelectionEntry> folders = new ArrayList<BackupSelectionEntry>();
		folders.add(entry);
		profile.setSkipNewer(options.getOptions() == RestoreOptions.SKIP_NEWER_FILES);
		int result = runFolders(profile, folders, plugin == null ? List.<RestorePlugin>of() : List.of(plugin), selected, options.isRecursive(), null, 2, options.isDoNotRestoreDeletedFiles(),
				options.getDateToGoBack());
		closeLog();
		if (listener != null) {
			listener.restoreCompleted(processedFiles, filesTransferred, System.currentTimeMillis() - start, logFile);
		}
		if (result < 0 || pluginFailure != null) {
			errorReason.append(pluginFailure != null ? pluginFailure
					: "Unable to restore " + (selectedFile == null ? topLevelFolder : selectedFile) + ". See the log for details.");
			return new TransferStatus(errorReason.toString());
		}
		TransferStatus status = new TransferStatus(result);
		for (int i = 0; i < filesTransferred; i++) {
			status.recordSuccess();
		}
		return status;
	}

	// ----------------------------------------------------------------------------- seeding and block analysis

	/**
	 * Seeding: the server already holds copies of the files (brought there another way); the list of local files
	 * lets it take over the local dates of the copies that match, so the next backup sends nothing for them.
	 */
	public void seed(ClientProfile2 profile) {
		this.profile = profile;
		String server = profile.resolveServerHost(listener == null ? -1 : listener.getPreferredHostIndex(), true);
		if (startJob(server, profile.getUserEmail(), profile.getPassword(), profile.getIncludedObjects().size(), profile.getEncryptionKey(),
				profile.getProfileName(), profile.getVersionsToKeep(), 0, profile.getTimeZoneOffset(), null, false, 0, false, profile.getBackupType(),
				false, false, false) <= 0) {
			return;
		}
		long seeded = 0;
		for (BackupSelectionEntry entry : profile.getIncludedNotExcluded()) {
			SeedingRequest request = new SeedingRequest(jobNumber, jobKey);
			request.setUserId(uid);
			request.setPassword(pwd);
			request.setProfileName(profileName);
			request.setStartingFolder(new File(entry.getIncludedFileName()));
			request.setServerPath(new File(entry.getIncludedFileName()), entry.getServerPath());
			try {
				seeded += expectResult(exchange(request, null)).getValue();
			} catch (IOException | ClientException e) {
				fail("Unable to seed " + entry.getIncludedFileName() + ". " + e.getMessage());
			}
		}
		if (listener != null) {
			listener.displayInfoMessage(seeded + " files matched on the server.");
		}
		reportJob(failed ? 2 : 1, jobNumber, server, jobKey, uid, profileName);
	}

	/**
	 * Compares the blocks of a local file with those of its copy on the server and tells the view which blocks
	 * differ and how large the delta would be. Nothing is transferred.
	 */
	public void analyzeBlocks(ClientProfile2 profile, File selectedFile, File topLevelFolder, String serverPath, AnalysisView view, String encryptionKey)
			throws ProfileFetchException {
		this.profile = profile;
		String server = profile.resolveServerHost(listener == null ? -1 : listener.getPreferredHostIndex(), true);
		if (serverPath == null || serverPath.isEmpty() || serverPath.startsWith("http")) {
			serverPath = profile.findServerPathForTopLevel(topLevelFolder.getAbsolutePath());
		}
		view.milestoneAchived(0);
		view.updateStatus("Fetching block signatures of " + selectedFile.getName() + " from the server");
		brUrl = normalizeUrl(server);
		BlockSignatureJob request = new BlockSignatureJob(0, 0L);
		request.populate(serverPath, topLevelFolder, selectedFile, selectedFile, false);
		request.setUserId(profile.getUserEmail());
		request.setPassword(profile.getPassword());
		request.setProfileName(profile.getProfileName());
		RsyncUtils utils = new RsyncUtils();
		int blockSize = utils.calculateBlockSize(selectedFile.length(), selectedFile.length());
		request.setBlockSize(blockSize);
		ProtocolMessage reply;
		try {
			reply = exchange(request, null);
			FileInfo onServer = new SyncriServerClient().fetchFileInfo(server, profile.getProfileName(), profile.getUserEmail(), profile.getPassword(),
					encryptionKey, ClientProfile2.relativeServerPath(topLevelFolder.getAbsolutePath(), serverPath, selectedFile), false);
			view.setLMDOnServer(onServer == null ? 0 : onServer.getLastModified());
		} catch (IOException | ClientException e) {
			throw new ProfileFetchException("Unable to fetch block signatures from the server. " + e.getMessage(), 1);
		}
		if (!(reply instanceof ChunkListJob) || ((ChunkListJob) reply).getChunks() == null) {
			throw new ProfileFetchException(reply instanceof ErrorJob ? ((ErrorJob) reply).getMessage() : "The server sent no block signatures.", 2);
		}
		ChunkListJob chunks = (ChunkListJob) reply;
		view.milestoneAchived(1);
		view.setBlockSize(blockSize);
		view.setTotalBlocks(chunks.getChunks().length);
		view.setSizeOnServer(chunks.getTotalLength());
		view.setSizeOnClient(selectedFile.length());
		view.setLMDOnClient(selectedFile.lastModified());
		view.updateStatus("Matching blocks of " + selectedFile.getName());
		try {
			Map<Integer, List<BlockHashHolder>> map = utils.indexBlocksByAdler(chunks.getChunks());
			utils.findMatches(selectedFile, map, blockSize, null, chunks.getChunks().length, false, true);
			List<BlockHashHolder> holders = utils.selectHolders(map, (byte) 3); // one per server block, in block order
			for (int i = 0; i < holders.size(); i++) {
				if (!holders.get(i).isFound()) {
					view.getUnMatchingBlockList().add(i);
				}
			}
			try (RandomAccessFile input = new RandomAccessFile(selectedFile, "r")) {
				view.setDeltaSize(utils.writeDelta(selectedFile.lastModified(), input, new NullSink(), map, holders, blockSize, selectedFile.length(), null));
			}
		} catch (IOException e) {
			throw new ProfileFetchException("Unable to match blocks of " + selectedFile + ". " + e.getMessage(), 3);
		}
		view.milestoneAchived(2);
		view.buildResults();
	}

	// ----------------------------------------------------------------------------- one file

	/**
	 * Carries out the server's action for one file: 2 send changed blocks, 3 send the whole file, 4 delete (the local
	 * copy when restoring, else the server already removed its copy), 5 restore, 6 delete the local copy.
	 * @return 0 on success, 1 on error
	 */
	@Override
	public int processFile(BackupJobConfig config, SyncFileEntry entry) {
		String name = entry.getFileName();
		boolean folder = name.endsWith("/") || name.endsWith("\\");
		File local = new File(config.getBackupFolder(), folder ? name.substring(0, name.length() - 1) : name);
		File reported = new File(config.getFolderNameForReporting(), folder ? name.substring(0, name.length() - 1) : name);
		if (!picked(reported)) {
			return 0; // a plugin's restore brings back only the files picked in its dialog
		}
		ClientStatusManager.getInstance().setCurrentlyProcessingFile(reported.getAbsolutePath());
		try {
			switch (entry.getAction()) {
			case 2:
				return sendChanges(config, local, reported);
			case 3:
				return upload(config, local, reported, 1);
			case 4:
				if (config.getDirection() == 2) {
					deleteLocal(reported, folder);
				}
				return done(reported, 4, 0, 0);
			case 5:
				return restore(config, local, reported);
			case 6:
				deleteLocal(reported, folder);
				return done(reported, 4, 0, 0);
			default:
				return 0;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to process " + reported + ". " + e.getMessage(), e);
			writeEntry(reported.getAbsolutePath() + " - " + e.getMessage(), 6, 0, 0);
			if (interactive) {
				showError(reported.getAbsolutePath() + ": " + e.getMessage());
			}
			return 1;
		}
	}

	/** Whether the plugin's restore filter, if any, takes the local file. */
	private boolean picked(File file) {
		return restoreFilter == null || restoreFilter.accept(file.getAbsoluteFile().getParentFile(), file.getName());
	}

	private void deleteLocal(File file, boolean folder) {
		if (folder || file.isDirectory()) {
			FileUtils.deleteRecursively(file);
		} else {
			file.delete();
		}
	}

	/** Records a processed file in the log and tells the listener. */
	private int done(File file, int reportType, long sent, long size) {
		writeEntry(file.getAbsolutePath(), reportType, sent, size);
		synchronized (this) {
			bytesTransferred += sent;
			filesTransferred++;
			processedFiles++;
		}
		ClientStatusManager.getInstance().advanceToNextFile();
		if (listener != null) {
			listener.fileProcessed(file.getAbsolutePath(), reportType == 1 ? 3 : reportType == 3 ? 2 : reportType, sent);
			listener.updatePercentComplete(totalFiles <= 0 ? 0 : Math.min(100, processedFiles * 100 / totalFiles));
		}
		return 0;
	}

	/** Sends a whole file (encrypted with the job's key): FileHeader, then FileUploadJob or PartialDataChunks. */
	private int upload(BackupJobConfig config, File file, File reported, int reportType) throws IOException, ClientException {
		File data = file;
		String key = config.getEncryptionPassword();
		try {
			if (key != null && !key.isEmpty()) {
				data = TempFiles.getInstance().createTempFile("enc");
				new AesEncrypter().transformFile(file, data, key, true);
			}
			FileHeader header = new FileHeader(config.getJobNumber(), 0L);
			header.populate(config.getServerPath(), config.getBackupFolder(), file, data, false);
			header.setMd5(Md5Utils.md5(data));
			header.setUserId(config.getUid());
			header.setPassword(config.getPassword());
			header.setProfileName(config.getProfileName());
			expectResult(exchange(header, null));
			final File source = data;
			long length = data.length();
			long sent = 0;
			if (!config.isTryToCompress() && length <= PartialDataChunk.maxChunkSize) {
				FileUploadJob upload = new FileUploadJob(config.getJobNumber(), header.getSyncToken());
				upload.setTargetFile(data);
				upload.setExpectedSize(length);
				expectResult(exchange(upload, null));
				sent = length;
			} else {
				PartialDataChunk counter = new PartialDataChunk(config.getJobNumber(), header.getSyncToken());
				int total = Math.max(1, counter.chunkCountFor(length));
				for (int i = 1; i <= total; i++) {
					byte[] chunk = new byte[(int) Math.min(PartialDataChunk.maxChunkSize, length - (long) (i - 1) * PartialDataChunk.maxChunkSize)];
					try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
						input.seek((long) (i - 1) * PartialDataChunk.maxChunkSize);
						input.readFully(chunk);
					}
					final byte[] wire = config.isTryToCompress() ? zip(chunk) : chunk;
					PartialDataChunk part = new PartialDataChunk(config.getJobNumber(), header.getSyncToken());
					part.setActualProtocolNumber(4);
					part.setTotalChunks(total);
					part.setCurrentChunkNumber(i);
					part.setCurrentChunkSize(chunk.length);
					part.setCompressedSize(config.isTryToCompress() ? wire.length : 0);
					expectResult(exchange(part, out -> out.write(wire)));
					sent += wire.length;
				}
			}
			return done(reported, reportType, sent, file.length());
		} finally {
			if (data != file) {
				data.delete();
			}
		}
	}

	/**
	 * Sends only the changed blocks of a file: BlockSignatureJob, the server answers with the ChunkListJob of its
	 * copy, then DeltaMergeJob with the delta. Encrypted files (new cipher text every time) and files the server
	 * cannot merge are sent whole.
	 */
	private int sendChanges(BackupJobConfig config, File file, File reported) throws IOException, ClientException {
		if (config.getEncryptionPassword() != null && !config.getEncryptionPassword().isEmpty()) {
			return upload(config, file, reported, 1);
		}
		RsyncUtils utils = new RsyncUtils();
		int blockSize = utils.calculateBlockSize(file.length(), file.length());
		BlockSignatureJob signatures = new BlockSignatureJob(config.getJobNumber(), 0L);
		signatures.populate(config.getServerPath(), config.getBackupFolder(), file, file, false);
		signatures.setMd5(Md5Utils.md5(file));
		signatures.setUserId(config.getUid());
		signatures.setPassword(config.getPassword());
		signatures.setProfileName(config.getProfileName());
		signatures.setBlockSize(blockSize);
		ProtocolMessage reply = exchange(signatures, null);
		if (!(reply instanceof ChunkListJob) || ((ChunkListJob) reply).getChunks() == null) {
			return upload(config, file, reported, 1);
		}
		FileBlock[] blocks = ((ChunkListJob) reply).getChunks();
		Map<Integer, List<BlockHashHolder>> map = utils.indexBlocksByAdler(blocks);
		utils.findMatches(file, map, blockSize, null, blocks.length, false, true);
		List<BlockHashHolder> holders = utils.selectHolders(map, (byte) 3);
		File delta = TempFiles.getInstance().createTempFile("delta");
		try {
			long sent;
			try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream out = new BufferedOutputStream(new FileOutputStream(delta))) {
				sent = utils.writeDelta(file.lastModified(), input, out, map, holders, blockSize, file.length(), null);
			}
			reply = exchange(new DeltaMergeJob(config.getJobNumber(), signatures.getSyncToken()), out -> Files.copy(delta.toPath(), out));
			if (!(reply instanceof ResultJob) || !((ResultJob) reply).isSuccess()) {
				LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "The server could not merge the changes of " + reported + ". Sending the whole file.");
				return upload(config, file, reported, 1);
			}
			return done(reported, 3, sent, file.length());
		} finally {
			delta.delete();
		}
	}

	private int restore(BackupJobConfig config, File local, File reported) throws IOException, ClientException {
		FileSendJob request = new FileSendJob(config.getJobNumber(), 0L);
		request.populate(config.getServerPath(), config.getBackupFolder(), local, local, false);
		request.setUserId(config.getUid());
		request.setPassword(config.getPassword());
		request.setProfileName(config.getProfileName());
		ProtocolMessage reply = exchange(request, null);
		if (!(reply instanceof FileContentJob)) {
			throw new ClientException(reply instanceof ErrorJob ? ((ErrorJob) reply).getMessage() : "Unexpected reply #" + reply.getProtocolNumber());
		}
		FileContentJob content = (FileContentJob) reply;
		if (content.getFileSize() > 0 && content.getDownloadedFile() == null) {
			throw new ClientException("The download of " + reported + " ended prematurely.");
		}
		File data = content.getDownloadedFile() != null ? content.getDownloadedFile() : TempFiles.getInstance().createTempFile("sync");
		try {
			String key = config.getEncryptionPassword();
			if (key != null && !key.isEmpty()) {
				File decrypted = TempFiles.getInstance().createTempFile("dec");
				try {
					new AesEncrypter().transformFile(data, decrypted, key, false);
				} catch (ClientException | IOException e) {
					decrypted.delete();
					throw new ClientException("Unable to decrypt " + reported + " with the profile's encryption key. " + e.getMessage());
				}
				data.delete();
				data = decrypted;
			}
			reported.getAbsoluteFile().getParentFile().mkdirs();
			Files.move(data.toPath(), reported.toPath(), StandardCopyOption.REPLACE_EXISTING);
			reported.setLastModified(content.getTimestamp());
			return done(reported, 5, content.getFileSize(), reported.length());
		} finally {
			data.delete();
		}
	}

	// ----------------------------------------------------------------------------- log

	private void openLog() {
		if (logWriter != null) {
			return;
		}
		try {
			logFile = TempFiles.getInstance().createTempFile("bLog");
			logWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to create the backup log. " + e.getMessage());
		}
	}

	/** Closes the log this runner opened; a log writer of the caller is only flushed. */
	private void closeLog() {
		try {
			if (logWriter != null && logFile != null) {
				logWriter.close();
				logWriter = null;
			} else if (logWriter != null) {
				logWriter.flush();
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}

	private void writeEntry(String name, int type, long sent, long size) {
		new ReportEntry(name, type, sent, size).writeEntry(logWriter, errors);
	}

	private void showError(String message) {
		if (listener != null) {
			listener.displayError(message);
		}
	}

	private static String relativePath(File folder, File file) {
		String path = file.getAbsolutePath().substring(folder.getAbsolutePath().length());
		return path.startsWith(File.separator) ? path.substring(1) : path;
	}

	private static String serverFilePath(BackupJobConfig config, File file) {
		String below = relativePath(config.getBackupFolder(), file).replace('\\', '/');
		return config.getServerPath().isEmpty() ? below : config.getServerPath() + "/" + below;
	}

	private static void zip(File file, File zipped, String entryName) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipped))) {
			out.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), out);
		}
	}

	/** A chunk zipped as PDChunk.dat, the entry PartialDataChunk extracts. */
	private static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("PDChunk.dat"));
			out.write(data);
		}
		return bytes.toByteArray();
	}

	// ----------------------------------------------------------------------------- ClientOperations for ClientThreadManager

	/** A worker thread finished a file. */
	@Override
	public void threadFinished() {
		ClientStatusManager.getInstance().decrementThreadCount();
		if (listener != null) {
			listener.decrementThreadCount();
		}
	}

	/** A worker thread started on a file. */
	@Override
	public void threadStarted() {
		ClientStatusManager.getInstance().incrementThreadCount();
		if (listener != null) {
			listener.incrementThreadCount();
		}
	}

	/** A folder is done (called when the server disallows restores to clients). */
	@Override
	public void folderDone(String folder, BackupJobConfig config) {
		ClientStatusManager.getInstance().incrementCompletedFolderCount();
		LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "Done with " + folder);
	}

	@Override
	public ErrorCounter getErrorCounter() {
		return errors;
	}

	/** Build number of the server. */
	@Override
	public int getServerBuild() {
		return serverBuild;
	}

	@Override
	public int getErrorCount() {
		return errors.getCount();
	}

	/** True once a fatal error stopped the job. */
	@Override
	public boolean isStopped() {
		return stopped;
	}

	/** Files that need nothing (unchanged) count as processed. */
	@Override
	public void addProcessedFiles(int unchangedFiles, boolean processed) {
		synchronized (this) {
			processedFiles += unchangedFiles;
		}
		if (listener != null && totalFiles > 0) {
			listener.updatePercentComplete(Math.min(100, processedFiles * 100 / totalFiles));
		}
	}

	/** True when the user, the listener or the status monitor aborted the job. */
	@Override
	public boolean isAborted() {
		boolean aborted = listener != null && (restoring ? listener.isRestoreAborted() : listener.isBackupAborted());
		return aborted || ClientStatusManager.getInstance().isBackupAborted();
	}

	/** Whether the local folder cache may skip unchanged folders. */
	@Override
	public boolean isLocalCacheAllowed() {
		return profile != null && profile.isUseClientCache();
	}

	/** 1 status text, 3 an error the server sent. */
	@Override
	public void reportStatus(int kind, String text) {
		if (kind == 3) {
			writeEntry(text, 6, 0, 0);
			showError(text);
		} else if (listener != null) {
			listener.displayStatus(text);
		}
	}

	/** A fatal error from the server: the job stops. */
	@Override
	public void stopJob(String reason) {
		stopped = true;
		failed = true;
		LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Job stopped: " + reason);
	}

	/** A folder could not be processed. */
	@Override
	public void folderFailed(String folder, BackupJobConfig config) {
		writeEntry("Unable to back up " + folder, 6, 0, 0);
	}

	/** Small files sent one after the other; one status byte per file: 1 sent, 2 failed. */
	@Override
	public byte[] sendSmallFiles(BackupJobConfig config, String relativeFolder, List<File> files, File folder) {
		byte[] status = new byte[files.size()];
		for (int i = 0; i < files.size(); i++) {
			try {
				upload(config, files.get(i), new File(folder, files.get(i).getName()), 1);
				status[i] = 1;
			} catch (Exception e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to send " + files.get(i) + ". " + e.getMessage());
				status[i] = 2;
			}
		}
		return status;
	}

	/** The number of files found in the top-level folder. */
	@Override
	public void addFileCount(BackupJobConfig config, int fileCount) {
		totalFiles += fileCount;
		// the folder walk already counted its files one by one; a count from the server's cache has not been
		ClientStatusManager status = ClientStatusManager.getInstance();
		status.setTotalFilesInCurrentTopLevelFolder(Math.max(status.getTotalFilesInCurrentTopLevelFolder(), fileCount));
	}

	/** Status text from a message being written. */
	@Override
	public void report(int source, String text, int count) {
		if (listener != null) {
			listener.displayStatus(text);
		}
	}
}
