/*
 * Runs one sync job over a local folder tree in two stages. The first stage lists folders and the
 * second sends each folder to the server. runBackup creates a temporary list file, and
 * writeFolderListing fills it with one record per folder (path, file count, subfolder count,
 * large-file count). The records come from a selected folder, from server-side cache entries, or
 * from a background thread walking the tree. backupOneFolderAtATime reads records as they are
 * flushed and uses folderCount and foldersReadComplete to know when to wait or stop. processFolder
 * sends each folder's request, queues every returned entry inline or on a WorkerThreadPool, and
 * waits for the pool before updating the folder cache.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.IgnoredFiles;
import app.file.AccessChecker;
import app.file.FileMover;
import app.file.FileOperations;
import app.net.ReportListener;
import app.net.ResultListener;
import app.protocol.ErrorJob;
import app.protocol.FolderSelectionJob;
import app.protocol.ProtocolMessage;
import app.protocol.ResultJob;
import app.protocol.SingleFolderInitialRequest;
import app.protocol.SingleFolderInitialResponse;
import app.protocol.SyncFileEntry;
import web.BuildInfo;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.FileUtils;
import app.util.OsDetector;
import app.util.SelectionFilterParser;
import app.util.TempFiles;
import app.util.ThreadHolderBase;
import app.util.WorkerThreadPool;
import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * One instance serves one BackupJobConfig and is passed to its own WorkerThreadPool. onResult runs
 * each queued ThreadDataHolder, and toActualPath/toVirtualPath translate between the backup folder
 * and the reporting folder using the prefixes computed in the constructor.
 */
public class ClientThreadManager implements ResultListener, HolderProcessor {

	/**
	 * Carries the job definition and the file to transfer to the thread that processes it.
	 */
	class ThreadDataHolder extends ThreadHolderBase {
		private BackupJobConfig backupDefinition;
		private SyncFileEntry fileHolder;

		public BackupJobConfig getBackupDefinition() {
			return backupDefinition;
		}

		public SyncFileEntry getFileHolder() {
			return fileHolder;
		}

		public void setBackupDefinition(BackupJobConfig bdDataHolderFor1Thread) {
			backupDefinition = bdDataHolderFor1Thread;
		}

		public void setFileHolder(SyncFileEntry oneFileHolderS2C) {
			fileHolder = oneFileHolderS2C;
		}
	}

	// Files larger than this many MB count as large files when deciding whether to force a single thread
	private static final int maxFileSizeForSingleThreadMb = CommonUtils.parseIntOrDefault2(System.getProperty("max.file.size.for.enforcing.single.thread", "50"), 50);

	/**
	 * Head of the reporting folder path that replaces virtualPathPrefix in toActualPath. It is
	 * empty when both folders have the same absolute path.
	 */
	private String actualPathPrefix;
	/**
	 * Job settings read by nearly every method. The constructor assigns it before
	 * computePathPrefixes, which reads isVssAndRoot from it.
	 */
	private BackupJobConfig backupDefinition;

	/**
	 * Null when the pool could not be created, in which case queueFileForTransfer runs every file
	 * on the calling thread.
	 */
	private WorkerThreadPool threadPool;
	/**
	 * Reset to zero at the start of each folder's entry loop in processFolder and incremented by
	 * onResult for every file whose processing returned a positive code or threw.
	 */
	private int errorCount = 0;
	/**
	 * Absolute paths skipped by exact string match. A null list is only logged and filters
	 * nothing.
	 */
	private List<String> excludeList;
	/**
	 * Checked before each folder and after each folder in backupOneFolderAtATime. It becomes true
	 * when operations reports the job as stopped.
	 */
	private boolean stopped = false;
	/**
	 * Written by writeFolderListing (possibly from the collector thread), read by
	 * backupOneFolderAtATime, and deleted at the end of runBackup.
	 */
	private File tempListFile; // Store folder names prior to processing
	/**
	 * Set only after the listing output has been closed, so a reader that sees it true knows no
	 * more records will be appended.
	 */
	private boolean foldersReadComplete = false;
	/**
	 * Does the per-file work and receives status reports, thread counts, error counts and folder
	 * outcomes.
	 */
	private ClientOperations operations;
	/**
	 * Raw selection filter text from the job. It is parsed again at each folder check in
	 * writeFolderTree and writeSelectedFolder.
	 */
	private String selectionFilterText;
	private FileOperations linkChecker = FileMover.getInstance();
	/**
	 * Files counted while writing listings, in both writeFolderTree and writeSelectedFolder. It is
	 * only logged.
	 */
	private int fileCount = 0;

	/**
	 * Counts folder records written to the list file plus folders created from server entries.
	 * Both are also counted as read in backupOneFolderAtATime, so comparing it with
	 * totalFoldersRead shows whether unread records remain.
	 */
	private int folderCount = 0;

	private ReportListener viewer;

	/**
	 * Head of the backup folder path; an empty value turns both path conversions into no-ops.
	 */
	private String virtualPathPrefix;

	private File rootFolder;

	/**
	 * If CacheCapacityException is thrown while creating the pool, the constructor still completes
	 * with threadPool null. All later work then runs single-threaded.
	 */
	public ClientThreadManager(BackupJobConfig bdHolder, ReportListener viewer, ClientOperations operations) {
		this.rootFolder = bdHolder.getBackupFolder();
		this.excludeList = bdHolder.getExcludedFiles();
		this.backupDefinition = bdHolder;
		this.viewer = viewer;
		this.operations = operations;
		this.selectionFilterText = bdHolder.getSelectionFilter();
		try {
			this.threadPool = new WorkerThreadPool(this, ClientProfile.getInstance().getMaxClientThreads());
		} catch (CacheCapacityException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to start client threader. " + e.getMessage());
			threadPool = null;
		}

		// Passes the backup folder as the virtual side and the reporting folder as the actual
		// side. This must come after backupDefinition is assigned because the prefix logic reads
		// isVssAndRoot.
		computePathPrefixes(bdHolder.getBackupFolder(), bdHolder.getFolderNameForReporting());


		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Starting folder: " + rootFolder.getAbsolutePath());
	}

	/**
	 * Maps each server cache entry onto the reporting folder and writes a non-recursive record for
	 * it, returning the summed file count. For an entry such as "x/docs/a" with reporting folder
	 * /home/u/data, only the text after the first slash is kept, so the folder becomes
	 * /home/u/data/docs/a. An entry with no slash, or a slash at index 0, selects the reporting
	 * folder itself.
	 */
	private long backupServerCacheFolders(DataOutputStream output, SsCacheFetcher ssCacheHolder) throws ClientException {
		Iterator<String> ssCacheFolders;

		long totalFiles = 0;
		ssCacheFolders = ssCacheHolder.getEntries();
		while(ssCacheFolders.hasNext()) {

			// The part after the first slash is the folder path relative to the reporting folder
			String folderNameFromServerCache = ssCacheFolders.next();
			// Blank lines in the cache listing are skipped instead of selecting the top folder.
			if(folderNameFromServerCache.trim().length() == 0) {
				continue;
			}

			String startingPath = backupDefinition.getFolderNameForReporting().getAbsolutePath();
			int slashPos = folderNameFromServerCache.indexOf('/');
			// A positive index means there is text before the first slash. Only then is the
			// remainder used as a subfolder.
			if(slashPos > 0) {
				if(folderNameFromServerCache.length() <= slashPos) {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "The server sent a cached folder that has nothing after slash. [" + folderNameFromServerCache + "]");
					continue;
				}
				folderNameFromServerCache = folderNameFromServerCache.substring(slashPos+1);
			} else folderNameFromServerCache = "";

			File selectedFolder;
			if(slashPos > 0) selectedFolder = new File(startingPath, folderNameFromServerCache);
			else selectedFolder = new File(startingPath);

			// Normalising resolves ".." segments, so an entry like "x/../../etc" that escapes the
			// reporting folder is logged and dropped before anything is counted or written.
			if(!isInsideFolder(new File(startingPath), selectedFolder)) {
				LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "The server sent a cached folder outside of " + startingPath + ". Ignoring [" + folderNameFromServerCache + "]");
				continue;
			}

			// The count is added before the write, so a folder later skipped for error code 100
			// still contributes its files to the returned total.
			totalFiles += FileUtils.countFiles(selectedFolder, false, null);

			try {
				// Depth 0 and recursive false: only this folder gets a record, because the server
				// cache lists each folder separately.
				writeSelectedFolder(output, selectedFolder, false, 0);
			} catch (ClientException se) {

				// A folder that cannot be read is skipped; any other error stops the listing
				if(se.getCode() == 100) {
					LoggingFW.log(30000, this, "Unable to restore " + selectedFolder.getAbsolutePath() + ". Error: " + se.getMessage());
					continue;
				}

				throw se;
			}
		}
		return totalFiles;
	}

	/**
	 * Order matters here: create the list file, fetch the server cache if allowed, start the
	 * listing, process folders, update the cache's last-access mark, then delete the list file.
	 * The listing may still be filling in the background while folders are processed. The server
	 * cache is used only when the server build is at least 754, the direction is 2 and no single
	 * file or folder is selected.
	 */
	public void runBackup(boolean isDynamic) throws IOException, ClientException {
		stopped = false;

		tempListFile = TempFiles.getInstance().createTempFile("dlist");
		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Temporary folder names: " + tempListFile.getAbsolutePath());

		SsCacheFetcher ssCacheHolder = null;
		if(backupDefinition.getBuildNumberOnServer() >= 754 && backupDefinition.getDirection() == 2) {
			if(backupDefinition.getSelectedFileOrFolder() == null) {
				// fetchServerCache returns null for an unusable cache, which makes
				// writeFolderListing fall back to a full tree walk.
				ssCacheHolder = fetchServerCache();
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Using server-side cache.");
			}
		}

		// Ownership of this stream passes to writeFolderListing, which closes it either directly
		// or from the collector thread.
		DataOutputStream output = new DataOutputStream(new FileOutputStream(tempListFile));
		writeFolderListing(output, ssCacheHolder);

		if (isAborted()) {
			tempListFile.delete();
			return;
		}

		// Snapshot taken before processing so the error count afterwards can be compared. With no
		// operations object both snapshots are 0 and compare equal.
		int errorCountBeforeProcessing = operations == null ? 0 : operations.getErrorCount();

		// Folders are only processed if the server-side cache reports changes
		if(ssCacheHolder != null && ssCacheHolder.isNothingToSend()) {

			// No files have changed on the server.
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "No file has been modified on the server according to SSCache.");

		} else {
			// Reads the list file while the collector thread may still be appending records to it.
			backupOneFolderAtATime(isDynamic);
		}

		int errorCountAfterProcessing = operations == null ? 0 : operations.getErrorCount();

		// The last access timestamp is only updated when no new errors occurred
		if(ssCacheHolder != null && errorCountAfterProcessing == errorCountBeforeProcessing) {
			ssCacheHolder.updateLastAccess(backupDefinition.getProfile().getProfileExtension());
		}
		// Deleted whether or not processing failed per folder, because folder failures are caught
		// inside backupOneFolderAtATime.
		tempListFile.delete();
		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Work completed");
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	/// Private methods
	/////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Sends a folder selection request for the given folder to the server. If the server answers
	 * with a cutoff date, files in the local folder older than that date are deleted.
	 *
	 * @return True if the local files are being deleted, false otherwise
	 */
	private boolean checkServerDeletions(String folderName) throws IOException, ClientException {

		// Used only to pick the last-modified date sent to the server. The request itself names
		// the folder by its relative path.
		File folderOnClientSide = new File(folderName);

		FolderSelectionJob requestFromClient = new FolderSelectionJob(backupDefinition.getJobNumber(), 0L);
		requestFromClient.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
		requestFromClient.setServerBuild(backupDefinition.getBuildNumberOnServer());
		requestFromClient.setViewer(viewer);
		requestFromClient.setUserId(backupDefinition.getUid());
		requestFromClient.setPassword(backupDefinition.getPassword());
		requestFromClient.setProfileName(backupDefinition.getProfileName());
		requestFromClient.setSelectionFilter(backupDefinition.getSelectionFilter() == null ? "" : backupDefinition.getSelectionFilter());
		// The relative path is taken after translating the folder to its actual path and stripping
		// the reporting folder, so the server sees a path like "docs/a".
		requestFromClient.setRelativeFolderPath(relativeFolderPath(folderName, backupDefinition.getFolderNameForReporting().getAbsolutePath()));
		requestFromClient.setJobNumber(backupDefinition.getJobNumber());
		requestFromClient.setRemoteServerPath(backupDefinition.getServerPath());
		requestFromClient.setTopLevelPath(backupDefinition.getBackupFolder().getAbsolutePath());
		requestFromClient.setTopLevelFolderIndex(backupDefinition.getCurrentTopLevelFolder());

		// Three cases are possible. Property check.deep.lmd.for.tws left at "true" sends the
		// newest date found up to two levels deep. Any other value sends the folder's own date. A
		// missing folder sends -1.
		if(folderOnClientSide.exists()) {

			if(System.getProperty("check.deep.lmd.for.tws", "true").equals("true")) {

				// Use the latest modification date found up to two levels deep
				long lmdOfADeepestFile = CommonUtils.latestModified(folderOnClientSide, (FilenameFilter) null, 2);
				requestFromClient.setLastModifiedDate(lmdOfADeepestFile);

			} else {
				requestFromClient.setLastModifiedDate(folderOnClientSide.lastModified());
			}
		} else {
			requestFromClient.setLastModifiedDate(-1L);
		}

		app.net2.HttpClient httpHelper = new app.net2.HttpClient();
		// The timeout argument 60000 is given in the same unit as the 1000*60*minutes value in
		// processFolder, so it equals one minute there.
		HttpURLConnection servletConnection = httpHelper.openConnectionWithTimeout(backupDefinition.getServerUrlForBinaryOperation(), 1, 60000);
		OutputStream output = servletConnection.getOutputStream();
		requestFromClient.writeMessage(output);

		// getInputStream sends the buffered request and blocks until the server answers, so the
		// request must be fully written first.
		InputStream input = servletConnection.getInputStream();
		// readHeader returns a message whose protocol number chooses the branch below; a null
		// result is logged and treated as no deletion.
		ProtocolMessage serverResponseHandler = ProtocolMessage.readHeader(input);
		output.close();
		input.close();

		if(serverResponseHandler == null) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Invalid protocol number. Server response is null.", new Throwable());
			return false;

		} else if(serverResponseHandler.getProtocolNumber() == 1) {

			// The error is reported to operations. Priority 3 additionally stops the job through
			// operations.stopJob before false is returned.
			ErrorJob oneError = (ErrorJob)serverResponseHandler;
			operations.reportStatus(3, oneError.getMessage());
			if(oneError.getPriority() == 3) {
				operations.stopJob(oneError.getMessage());
				stopped = false;
			}

			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Server returned an error. " + oneError.getMessage());
			return false;

		} else if(serverResponseHandler.getProtocolNumber() == 28) {
			// Protocol number 28 carries a ResultJob whose value the log message treats as a
			// cutoff date for local files.
			ResultJob sfResponse = (ResultJob)serverResponseHandler;

			if(sfResponse.isSuccess()) {
				// On success the filter from modifiedFilter(value, -1) is applied to the local
				// folder by deleteFiltered, and true tells processFolder to skip normal processing
				// for it.
				FileFilter filter = FileUtils.modifiedFilter(sfResponse.getValue(), -1);
				FileUtils.deleteFiltered(new File(folderName), filter);
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Will delete files older than " + CommonUtils.formatDateAndTime(sfResponse.getValue()) + " from " + folderName);
				return true;
			}
		}
		// An unsuccessful result or any other protocol number returns false, so processFolder
		// continues with a TWSFolderCache for this folder.
		return false;
	}

	/**
	 * @return True if candidate, after resolving '.' and '..', lies within base
	 */
	private boolean isInsideFolder(File base, File candidate) {
		// Both paths are made absolute and normalised, which removes "." and ".." but does not
		// resolve symbolic links.
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path candidatePath = candidate.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so /data/ab is not inside /data/a, while
		// /data/a itself is.
		return candidatePath.startsWith(basePath);
	}

	private void computePathPrefixes(File virtualFile, File actualFile) {

	    // Walks both paths backwards from their last character and cuts each at the first
	    // mismatch, so the shared tail is dropped and the differing heads become the prefixes.
	    // Example: virtual /snap/vol1/data and actual /mnt/c/data match on "/data" and differ at
	    // the sixth character from the end. That gives prefixes /snap/vol1 and /mnt/c.
	    String vPath = virtualFile.getAbsolutePath();
	    String aPath = actualFile.getAbsolutePath();
		// Identical paths give empty prefixes, which toActualPath and toVirtualPath treat as no
		// translation.
		if(vPath.equals(aPath)) {
	    	virtualPathPrefix = "";
	    	actualPathPrefix = "";
	    	return;
	    }

		for(int i=1; i<=Math.min(aPath.length(), vPath.length()); i++) {
			if(aPath.charAt(aPath.length() - i) != vPath.charAt(vPath.length() - i)) {
				// With isVssAndRoot the whole virtual path becomes the prefix, so the actual
				// prefix replaces it entirely.
				if(backupDefinition.isVssAndRoot()) {
					virtualPathPrefix 	= vPath;
				} else {
					virtualPathPrefix 	= vPath.substring(0, vPath.length() - i + 1);
				}
				actualPathPrefix 	= aPath.substring(0, aPath.length() - i + 1);
				break;
			}
		}

	    LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "VPath = " + virtualPathPrefix);
	    LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "APath = " + actualPathPrefix);
	}

	/**
     * Connects to the remote server and checks if the local file list matches
     * with the server-side file list.
     *
     * @param relativePath - Only the files of this folder are compared, not folders beneath it
     * @return True if server side file list does not match that on the client side
     */
	private boolean isLocalCacheStale(LocalFolderCache lfStatus, String relativePath, boolean isDynamic) {

		// Without a local cache there is nothing to invalidate, so it returns false before
		// contacting the server.
		SyncriServerClient utils = new SyncriServerClient();
		if(!lfStatus.cacheExists()) return false;

		try {
			String profileName = backupDefinition.getProfileName();
			// Fetches the short listing of just this folder on the server. The server path is
			// joined with "/" plus the relative path computed by processFolder.
			String fileList = utils.fetchFileListShort(backupDefinition.getRemoteServer(),
					profileName,
						backupDefinition.getUid(),
						backupDefinition.getPassword(),
						backupDefinition.getEncryptionPassword(),
						backupDefinition.getServerPath() + "/"+ relativePath, false, true, isDynamic, false, 0);

			// A listing that is present but blank means the server holds no files here, which
			// counts as stale.
			if(fileList != null && fileList.trim().length() == 0) {
				LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "File list is empty - meaning the server does not have any file in " + backupDefinition.getServerPath() + "/"+ relativePath);
				return true;
			}

			File localFolder = new File(backupDefinition.getFolderNameForReporting(), relativePath);
			LineNumberReader reader = new LineNumberReader(new StringReader(fileList));
			String oneLine;
			int totalFileCountOnServer = 0;
			// Each non-blank line is parsed into a FileInfo. A line that fails to parse is logged
			// and not counted toward the server total.
			while((oneLine = reader.readLine()) != null) {
				if(oneLine.trim().length() == 0) continue;
				try {
					FileInfo oneServerFile = new FileInfo(oneLine);

					File oneLocalFile = new File(localFolder, oneServerFile.getFileName());
					// Only server files that exist locally as regular files are compared. A server
					// file missing locally does not by itself make the cache stale.
					if(oneLocalFile.exists() && oneLocalFile.isFile() && !oneServerFile.matchesLocalFile(oneLocalFile, backupDefinition.getProfile().getTimeZoneOffset())) {

						LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + oneLocalFile.getAbsolutePath() + " does not match with server. Removing cache.");

						return true;
					}
					totalFileCountOnServer++;
				} catch (ClientException e) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "ONE line from server is invalid: " + oneLine + " - ERROR: " + e.getMessage());
				}
			}

			// We did not find any mismatched file. But are we missing a file?
			ExtensionFileFilter filter = new SelectionFilterParser().parse(backupDefinition.getSelectionFilter(), 3);
			File[] localFilesArray = localFolder.listFiles(filter);
			// An unreadable local folder is not treated as stale.
			if(localFilesArray == null) return false;
			// Example: 4 parsed server entries against 5 filtered local files returns true; 5
			// against 5 returns false.
			if(totalFileCountOnServer < localFilesArray.length) {
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total files on the server: " + totalFileCountOnServer + ", file count on client is " + localFilesArray.length + ". Removing local cache.");
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			String debugString = "Remote server: " + backupDefinition.getRemoteServer() + ", Profile: " + backupDefinition.getProfileName() + ", Path = " + backupDefinition.getServerPath() + "/"+ relativePath;
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to fetch file list from server. " + debugString + ". Error: " + e.getMessage());
			// A failed fetch counts as stale, so the cache is deleted and the folder is fully
			// processed next time.
			return true;
		}
	}

	private SsCacheFetcher fetchServerCache() {
		// Refreshes using the job's server, credentials, profile, server path and profile
		// extension. A status of 2 after refresh makes this return null, so no server cache is
		// used.
		SsCacheFetcher ssCacheHolder = new SsCacheFetcher();
		ssCacheHolder.refresh(backupDefinition.getRemoteServer(), backupDefinition.getUid(), backupDefinition.getPassword(), backupDefinition.getProfileName(), backupDefinition.getServerPath(), backupDefinition.getProfile().getProfileExtension());
		if(ssCacheHolder.getStatus() == 2) return null;
		return ssCacheHolder;
	}


	/**
	 * On non-Windows systems, a folder whose name starts or ends with a space is reported, or
	 * renamed if automatic fixing is enabled.
	 *
	 * @return The renamed folder, or the given one if it was not renamed
	 */
	private File fixSpacedFolderName(File root) {
		// Windows returns the file untouched, and so does any path without a leading or trailing
		// space.
		if(OsDetector.isWindows()) {
			return root;
		}
		String candidate = root.getAbsolutePath();
		if(candidate.startsWith(" ") || candidate.endsWith(" ")) {

			if(ClientProfile.getInstance().isAutoFixSpacesInFolderNames()) {
				File badFile = new File(candidate);
				File newFile;
				// A name made only of spaces is replaced by the current time in milliseconds, a
				// dash and five random alphanumerics. That name is a relative path, so it resolves
				// against the working directory.
				if(candidate.trim().isEmpty()) {
					newFile = new File(System.currentTimeMillis() + "-" + CommonUtils.randomAlphanumeric(5));
				} else {
					newFile = new File(candidate.trim());
				}
				// Only a successful rename returns the new File. On failure the error is logged
				// and the original File is returned.
				if(badFile.renameTo(newFile)) {
					LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Fixed leading/trailing space: [" + candidate + "]");
					candidate = candidate.trim();
					return newFile;
				} else {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to rename [" + candidate + "] to fix leading/trailing space.");
				}
			} else {
				// Setting suppress.warning.logs to true only lowers the log level of this warning;
				// the folder is still processed.
				if(System.getProperty("suppress.warning.logs", "false").equalsIgnoreCase("true")) {
					LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Folder: [" + candidate + "] has either a trailing or leading space in its " +
							"name. This can cause errors when backing up to a Windows machine. Consider changing 'autoFixSpacesInFolderNames' to true, which " +
							"will rename the folder name.");
				} else {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Folder: [" + candidate + "] has either a trailing or leading space in its " +
							"name. This can cause errors when backing up to a Windows machine. Consider changing 'autoFixSpacesInFolderNames' to true, which " +
							"will rename the folder name.");
				}
			}
		}
		return root;
	}

	/**
	 * Converts a virtual (version) path into the actual path on disk by replacing the
	 * virtual path prefix with the actual path prefix.
	 */
	@Override
	public String toActualPath(String absoluteVirtualPath) {

		// Example with prefixes /snap/vol1 and /mnt/c: /snap/vol1/data/x becomes /mnt/c/data/x.
		if(virtualPathPrefix.length() == 0) return absoluteVirtualPath;

		try{

			// For isVssAndRoot the bare virtual root, compared ignoring case, maps to the actual
			// prefix plus a backslash.
			if(backupDefinition.isVssAndRoot() && absoluteVirtualPath.equalsIgnoreCase(virtualPathPrefix)) {
				return actualPathPrefix + "\\";
			} else {
				// Only the prefix length is removed; the start of the path is not checked against
				// the prefix. A path shorter than the prefix throws, and the catch logs it and
				// returns null.
				return actualPathPrefix + absoluteVirtualPath.substring(virtualPathPrefix.length());
			}
		}catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get actual path from version path. Actual path prefix: "
					+ actualPathPrefix + ", absolute path: " + absoluteVirtualPath + ", virtual path prefix: " + virtualPathPrefix + ". ERROR: " + e.getMessage(), e);
			return null;
		}
	}
	private String relativeFolderPath(String folderName, String topLevelFolder) {
		// Translated first so the reporting folder, which is an actual path, can be stripped by
		// length.
		folderName = toActualPath(folderName);
		// A folder no longer than the top folder, including the top folder itself, has an empty
		// relative path.
		if(folderName.length() <= topLevelFolder.length()) return "";

		String answer;
		if(topLevelFolder.endsWith("\\") || topLevelFolder.endsWith("/")) {
			// The separator is skipped only when the top folder lacks a trailing one. Example:
			// /mnt/c/data/docs/a under /mnt/c/data gives docs/a.
			answer = folderName.substring(topLevelFolder.length());
		} else {
			answer = folderName.substring(topLevelFolder.length() + 1);
		}
		// On Windows, backslashes in the relative path are sent as forward slashes
		if (OsDetector.isWindows()) {
			return CommonUtils.replaceFirst(answer, "\\", "/", true);
		} else {
			return answer;
		}
	}
	/**
	 * Converts an actual path on disk into a virtual (version) path by replacing the
	 * actual path prefix with the virtual path prefix.
	 */
	@Override
	public String toVirtualPath(String actualPathOnDisk) {
		// Inverse of toActualPath. Example: /mnt/c/data/x becomes /snap/vol1/data/x. On failure it
		// returns the input unchanged rather than null.
		if(virtualPathPrefix.length() == 0) return actualPathOnDisk;
	    try {
			return virtualPathPrefix + actualPathOnDisk.substring(actualPathPrefix.length());
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get virtual path from actual path. Actual path prefix: "
					+ actualPathPrefix + ", actual path: " + actualPathOnDisk + ", virtual path prefix: " + virtualPathPrefix + ". ERROR: " + e.getMessage(), e);
			return actualPathOnDisk;
		}
	}

	private void queueFileForTransfer(SyncFileEntry oneHolder, boolean forceSingleThread) {
		// Pairs the entry with the job so onResult can process it on any thread.
		ThreadDataHolder threadDataHolder = new ThreadDataHolder();
		threadDataHolder.setFileHolder(oneHolder);
		threadDataHolder.setBackupDefinition(backupDefinition);
		// The log line appears only when forcing actually changes behaviour, that is when more
		// than one thread is configured.
		if(forceSingleThread && ClientProfile.getInstance().getMaxClientThreads() > 1) {
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Forcing single thread processing for " + oneHolder.getFileName());
		}
		// Inline processing blocks the folder loop until operations has finished this file. The
		// pool path returns at once, and processFolder later waits for the pool.
		if(forceSingleThread || threadPool == null || ClientProfile.getInstance().getMaxClientThreads() < 2)
		{
			onResult(threadDataHolder);

		} else {
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Handing file in a different thread");

			// Start uploading or downloading a file in the background
			threadPool.submit(threadDataHolder);
		}
	}

	/**
	 * Sends the folder listing to the server and processes the files the server returns for it.
	 *
	 * @param folderName Folder to process; may be a virtual path if folderNameMayBeVirtual is true
	 * @throws ClientException
	 */
	private void processFolder(String folderName, boolean folderNameMayBeVirtual, LinkedList<String> newFoldersOnServer, boolean forceLocalFolderCache, Set<String> recentlyDeletedFolderFromClient, boolean forceSingleThreadForFolder, boolean isDynamic) throws IOException, ClientException {
		// Once a stop has been recorded, remaining folders, including ones created from server
		// entries, are skipped without any request.
		if(stopped) return;

		boolean folderNameIsDefinitelyVirtual = false;
		String actualFolderName;
		// Records from the list file may hold backup-folder paths. If translation changes the name
		// it was virtual, which later decides whether the request gets this object as its path
		// converter.
		if(folderNameMayBeVirtual) {
		   actualFolderName = toActualPath(folderName);
		   folderNameIsDefinitelyVirtual = !folderName.equals(actualFolderName);
		} else {
			actualFolderName = folderName;
		}

	    // Development-mode hook. A folder name ending "BreakItPlease" raises an IOException, which
	    // exercises the failure handling in backupOneFolderAtATime.
	    if(CommonUtils.isDevMode() && folderName.endsWith("BreakItPlease")) {
	    	throw new IOException("A forced error occurred. No coincident.");
	    }

	    ClientStatusManager.getInstance().setCurrentlyProcessingFolder(actualFolderName);

	    operations.reportStatus(1, LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", actualFolderName));

		// Built per folder from both the given and the actual name. Directions 1 and 2 disable it,
		// and direction 0 enables it only when the caller allows local caching and no single file
		// or folder is selected.
		LocalFolderCache lfStatus = new LocalFolderCache(
				backupDefinition.getProfileName(),
				backupDefinition.getServerPath(),
				folderName,
				actualFolderName,
				backupDefinition.getSelectionFilter());

		if(backupDefinition.getDirection() == 2 ||
			 backupDefinition.getDirection() == 1) {
			lfStatus.setEnabled(false);
		}
		if(backupDefinition.getDirection() == 0) {
			boolean cacheEnabled = forceLocalFolderCache && backupDefinition.getSelectedFileOrFolder() == null;
			lfStatus.setEnabled(cacheEnabled);
			// When the cache needs no rebuild, the cached file count is credited as processed and
			// as part of the totals. The folder is then marked complete and skipped without a
			// server request.
			if(!lfStatus.needsRebuild()) {
				operations.addProcessedFiles(lfStatus.getCachedFileCount(), true);

				int matchedFileCount = lfStatus.getCachedFileCount();
				ClientStatusManager.getInstance().addToTotalFiles(matchedFileCount);
				ClientStatusManager.getInstance().advanceProcessingFileNumber(matchedFileCount);
				ClientStatusManager.getInstance().incrementCompletedFolderCount();
				LoggingFW.log(10000, ClientContext.getInstance().getLogPrefix() + "CacheStatus", "Skipping   " + actualFolderName + ". Local file list has not changed.");
				return;
			} else {
				LoggingFW.log(10000, ClientContext.getInstance().getLogPrefix() + "CacheStatus", "Processing " + actualFolderName + ". Local file list has changed.");
			}

		} else if(operations.getServerBuild() > 661 &&
			backupDefinition.getDirection() == 1 &&
			backupDefinition.isDeleteFromServer()) {
			// True means the server gave a cutoff and old local files were deleted, so this folder
			// gets no normal request and is remembered for later folders.
			if(checkServerDeletions(folderName))
			{

				// Remember folders deleted from the client so later folders can account for them
				recentlyDeletedFolderFromClient.add(folderName);
				return;
			} else {

				// Replaces the plain cache with a TWSFolderCache, which keeps deleted entries. The
				// folders deleted earlier in this run are passed in so the cache can account for
				// them.
				lfStatus = new TWSFolderCache(
						backupDefinition.getProfileName(),
						backupDefinition.getServerPath(),
						folderName,
						actualFolderName,
						backupDefinition.getSelectionFilter());
				lfStatus.setEnabled(true);
				lfStatus.removeDeletedFolders(recentlyDeletedFolderFromClient);
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total deleted files: " + ((TWSFolderCache)lfStatus).getDeletedEntries().size());
			}
		}

		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Processing " + actualFolderName);
	    SingleFolderInitialRequest requestFromClient = new SingleFolderInitialRequest(backupDefinition.getJobNumber(), 0L);
	    requestFromClient.setServerBuild(backupDefinition.getBuildNumberOnServer());
	    // Job flags become request options: delete-from-server adds option 1 and synchronize adds
	    // option 2.
	    if(backupDefinition.isDeleteFromServer()) requestFromClient.addOptions(1);
		if(backupDefinition.isSynchronizeFiles()) requestFromClient.addOptions(2);

		// Only a virtual root folder gets this object as path converter.
		if(folderNameIsDefinitelyVirtual && CommonUtils.isRootDir(new File(actualFolderName))) {
			requestFromClient.setPathConverter(this);
		}
		String relativePath = relativeFolderPath(folderName, backupDefinition.getFolderNameForReporting().getAbsolutePath());

		// Records on the shared job whether the cache is on. onResult reads this to remove a
		// failed file's cache entry.
		if(lfStatus != null) backupDefinition.setLocalCacheEnabled(lfStatus.isEnabled());

	    requestFromClient.setFolderStatus(lfStatus);
	    requestFromClient.setViewer(viewer); // ReportListener
	    requestFromClient.setUserId(backupDefinition.getUid());
	    requestFromClient.setPassword(backupDefinition.getPassword());
	    requestFromClient.setProfileName(backupDefinition.getProfileName());
	    requestFromClient.setSelectionFilter(backupDefinition.getSelectionFilter() == null? "" : backupDefinition.getSelectionFilter());
	    requestFromClient.setRelativeFolderPath(relativePath);
	    requestFromClient.setExcludedFiles(backupDefinition.getExcludedFiles());
	    requestFromClient.setJobNumber(backupDefinition.getJobNumber());
	    requestFromClient.setInitialPath(backupDefinition.getServerPath());
	    requestFromClient.setTopLevelPath(backupDefinition.getBackupFolder().getAbsolutePath());
	    requestFromClient.setTopLevelFolder(backupDefinition.getCurrentTopLevelFolder());

	    // How long to wait for the directory listing from the server
	    int numMinutesToWait = ClientProfile.getInstance().getNumMinutesToWaitForDirListing();
		// Timeout in minutes from the profile, converted with 1000*60; for example 10 minutes
		// gives 600000.
		HttpURLConnection servletConnection = new app.net2.HttpClient().openConnectionWithTimeout(backupDefinition.getServerUrlForBinaryOperation(), 1, 1000*60*numMinutesToWait);
		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Sending request for SingleFolderInitialRequestC2S" + actualFolderName);
		OutputStream output = new BufferedOutputStream(servletConnection.getOutputStream());
		requestFromClient.writeMessage(output);

		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Data written, waiting for response. Folder name: " + actualFolderName);
		// Flushing before getInputStream makes sure the buffered request body has been handed to
		// the connection before waiting for the reply.
		output.flush();

		// Following call blocks until the server responds
		InputStream input;
		try{
			input = new BufferedInputStream(servletConnection.getInputStream());
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Response received for SingleFolderIntialRequestC2S. Folder name: " + actualFolderName);
		} catch (SocketTimeoutException te) {
			String msg = ClientContext.getInstance().getLogPrefix() + "Client is configured to wait for " + numMinutesToWait + " minutes before" +
				" timing out while waiting for a directory listing from the server. Consider increasing the value for numMinutesToWaitForDirListing in ClientConfig.xml.";
			LoggingFW.log(40000, this, msg);
			throw te;

		}
	    ProtocolMessage serverResponseHandler = ProtocolMessage.readHeader(input);
	    output.close();
	    input.close();

	    // Local file count held by the request. It is compared with the number of returned entries
	    // to credit files the server sent no entry for.
	    int totalFilesOnClientPriorToBackup =  requestFromClient.getFileCount();

	    if(serverResponseHandler == null) {

			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Invalid protocol number. Server response is null.", new Throwable());

	    } else if(serverResponseHandler.getProtocolNumber() == 1) {

			ErrorJob oneError = (ErrorJob)serverResponseHandler;
			operations.reportStatus(3, oneError.getMessage());
			if(oneError.getPriority() == 3) {
				operations.stopJob(oneError.getMessage());
				stopped = false;
			}

			// An error from the server makes the folder's cache unreliable, so it is deleted and
			// the folder is fully processed next run.
			if(lfStatus != null) lfStatus.deleteCache(); // Since server sent an error, clean the cache
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Server returned an error. " + oneError.getMessage());

	    } else if(serverResponseHandler.getProtocolNumber() == 23) {

	    	boolean haveToRebuildTWSCache = false;
	    	SingleFolderInitialResponse sfResponse = (SingleFolderInitialResponse)serverResponseHandler;

	    	List<SyncFileEntry> files = sfResponse.getEntries();

	    	int matchingFileCount = 0;
	    	// Example: 10 local files and 3 returned entries credit 7 matching files as processed.
	    	if(files.size() < totalFilesOnClientPriorToBackup) {
	    		matchingFileCount = totalFilesOnClientPriorToBackup - files.size();
	    		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Matching file count: " + matchingFileCount);
	    		operations.addProcessedFiles(matchingFileCount, true);
	    		ClientStatusManager.getInstance().advanceProcessingFileNumber(matchingFileCount);
	    	}

	    	ExtensionFileFilter theFilter = null;

	    	// Files returned by the server still have to pass the selection filter
	    	String selectionFilter = backupDefinition.getSelectionFilter();
	    	if(selectionFilter != null && !selectionFilter.isEmpty()) {
	    		theFilter = new SelectionFilterParser().parse(selectionFilter);
	    	}

	    	// Reset per folder so the later error check reflects only this folder's files.
	    	errorCount = 0;

	    	List<ReportEntry> errorsWhileParsingFolder = requestFromClient.getFolderErrors();
	    	// Problems met while the request built the folder's listing are written to the backup
	    	// log and counted through operations.
	    	for (ReportEntry oneError : errorsWhileParsingFolder) {
	    		oneError.writeEntry(backupDefinition.getBackupLogWriter(), operations.getErrorCounter());
			}

			// Group small files together
			if(backupDefinition.getAcceleratedPortStatus() > 0) {
				// The returned list holds only entries that still need individual handling.
				// Entries rejected by the filter and small files sent successfully are gone.
				files = sendSmallFilesTogether(backupDefinition, folderName, actualFolderName, relativePath, files, theFilter);
			}
			// Starts at the number of entries, minus one for each action 3 entry below. It
			// reaching zero is one condition for deleting the local folder later.
			int expectedFileCountOnServer = files.size();
	    	for(int i=0; i<files.size(); i++) {
	    		ClientStatusManager.getInstance().addLogEntry("About to process " + files.get(i).getFileName());
		    	// Abort or stop ends the entry loop, but the code after it, including the pool
		    	// wait and cache handling, still runs.
		    	if(operations.isAborted()) break;
		    	if(operations.isStopped()) break;

				if(theFilter != null && !theFilter.accept(new File(actualFolderName), files.get(i).getFileName()))
				{
					LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Skipping " + files.get(i).getFileName() + ". It matches a selection filter: " + selectionFilter);
					continue;
				}
	    	    String relativeFileName;
	    		// The entry name is rewritten from a bare name to a path relative to the reporting
	    		// folder. For example docs plus a.txt becomes docs/a.txt with the platform
	    		// separator.
	    		if(requestFromClient.getRelativeFolderPath() != null && requestFromClient.getRelativeFolderPath().length() > 0){
		    		relativeFileName = requestFromClient.getRelativeFolderPath() + CommonUtils.fileSeparator + files.get(i).getFileName();
	    		} else {
	    			relativeFileName = files.get(i).getFileName();
	    		}
				files.get(i).setFileName(relativeFileName);
				// Normalisation catches names containing ".." that would escape the reporting
				// folder. Such entries are logged and never queued.
				if(!isInsideFolder(backupDefinition.getFolderNameForReporting(), new File(backupDefinition.getFolderNameForReporting(), relativeFileName))) {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Skipping " + relativeFileName + ". It points outside of " + backupDefinition.getFolderNameForReporting().getAbsolutePath());
					continue;
				}
				// Names ending in a slash or backslash are folder entries; everything else is
				// queued as a file.
				if( !(relativeFileName.endsWith("/") || relativeFileName.endsWith("\\")))
				{

					// Only action 2 entries are forced onto the calling thread, even in a folder
					// marked for single-threading.
					boolean forceSingleThread = forceSingleThreadForFolder && files.get(i).getAction() == 2;

					if(files.get(i).getAction() == 6 || files.get(i).getAction() == 5) {
						haveToRebuildTWSCache = true;
					}

					if (files.get(i).getAction() == 3) {
						expectedFileCountOnServer--;
					}
					queueFileForTransfer(files.get(i), forceSingleThread);

				} else {

					SyncFileEntry oneFileH = files.get(i);
					LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + oneFileH.toString());
					// Folder entries with action 5 are created locally and pushed onto
					// newFoldersOnServer. The folder loop pops those before reading further
					// records, and folderCount is incremented to match. Action 4 folder entries
					// are queued like files; other folder actions are only logged.
					if(oneFileH.getAction() == 5) {

						// Folders created on the server are created locally and processed later
						File newFolder = new File(backupDefinition.getFolderNameForReporting(), relativeFileName);
						if(!newFolder.exists()) newFolder.mkdirs();
						newFoldersOnServer.push((newFolder.getAbsolutePath()));
						incrementFolderCount();

						haveToRebuildTWSCache = true;
					} else if(oneFileH.getAction() == 4) {
						queueFileForTransfer(files.get(i), false);
					}
				}
			}

	    	// The whole local folder is deleted recursively only when every condition holds: no
	    	// entry counted toward the server, folder status 2 in the response, direction 2 and
	    	// delete-from-server.
	    	if(expectedFileCountOnServer == 0 && sfResponse.getFolderStatus() == 2 && backupDefinition.getDirection() == 2 && backupDefinition.isDeleteFromServer()) {
	    		FileUtils.deleteRecursively(new File(actualFolderName));
	    		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Deleting " + actualFolderName + " from the client machine");
	    	}

	    	if(files.size() + matchingFileCount < totalFilesOnClientPriorToBackup) {

	    		int newFileCountOnServer = totalFilesOnClientPriorToBackup - (files.size() + matchingFileCount);
	    		ClientStatusManager.getInstance().advanceProcessingFileNumber(newFileCountOnServer);
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "New file count on server: " + newFileCountOnServer);
	    	}

			// Blocks until the pool has finished this folder's queued files, so the cache rebuild
			// and staleness check see completed work.
			if(threadPool != null) threadPool.waitForCompletion(1728000000L);

	    	// Cache type 2 is the TWSFolderCache branch. It is rebuilt when an entry had action 5
	    	// or 6, or when the cache holds deleted entries.
	    	if(lfStatus.getCacheType() == 2) {
	    		if(haveToRebuildTWSCache || ((TWSFolderCache)lfStatus).getDeletedEntries().size() > 0){
		    		LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Rebuilding client cache");
		    		lfStatus.rebuildCache();
	    		}
	    	}
	    	if(errorCount > 0 && lfStatus != null && lfStatus.getCacheType() == 1) {
	    		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total error count: " + errorCount);

	    	}

	    	// A type 1 cache is checked against the server and deleted when stale, so the next run
	    	// processes this folder in full instead of skipping it.
	    	if(lfStatus != null && lfStatus.getCacheType() == 1 && isLocalCacheStale(lfStatus, relativePath, isDynamic)) {
	    		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Removing cache file for " + relativePath + ". Local file count does not match with server.");
	    		lfStatus.deleteCache();
	    	}
	    	// folderDone is reported here only when server-to-client transfer is disabled in the
	    	// profile.
	    	if(ClientProfile.getInstance().isServerToClientDisabled()) {
	    		operations.folderDone(actualFolderName, backupDefinition);
	    	}
	    } // end multiple File Header
	}

	private boolean isAborted() {
		return false;
	}
	/**
	 *
	 * @return True if a selected folder was written to the listing, false otherwise
	 * @throws ClientException
	 */
	private boolean handleSelectedFolder(DataOutputStream output) throws ClientException {

		// No selection, or a selected file, returns false so writeFolderListing falls back to the
		// server cache or the tree walk.
		if(backupDefinition.getSelectedFileOrFolder() == null || backupDefinition.getSelectedFileOrFolder().isFile()) return false;

		File selectedFolder = backupDefinition.getSelectedFileOrFolder();
		if(selectedFolder == null || output == null) return false;
		String candidate = selectedFolder.getAbsolutePath();
		if(candidate == null) return false;

		ClientStatusManager.getInstance().addLogEntry("CTM - handling folder: " + candidate);
	    if(operations.isAborted()) return false;


	    if(excludeList == null) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Exclude list is NULL.");
		}
		else if(excludeList.contains(candidate)) {
			// The exception propagates out of writeFolderListing and runBackup, so nothing is
			// processed for this job.
			throw new ClientException("Selected folder for backup also exists in exclude list. Ignoring the request");
		}

		// Written as a virtual path, which processFolder translates back because list-file records
		// are read as possibly virtual.
		selectedFolder = new File(toVirtualPath(candidate));
	    writeSelectedFolder(output, selectedFolder, backupDefinition.isRecursive(), 0);
	    return true;
	}


	/**
	 * Synchronized because the collector thread and processFolder can both increment the count at
	 * the same time.
	 */
	private synchronized void incrementFolderCount() {
		folderCount++;
	}

	private List<SyncFileEntry> sendSmallFilesTogether(BackupJobConfig bdHolder, String vssFolderName, String actualFolderName, String mountingPointAndPathOnServer, List<SyncFileEntry> files, ExtensionFileFilter theFilter) {


		// Splits the entries into small files sent as one batch and the rest. An entry is batched
		// only if it has action 3, a non-null encrypted-file name is set on the job, and its name
		// differs from that name. Its local file, resolved against vssFolderName, must also be
		// non-empty and under 1048576 bytes. Entries failing the filter are dropped from both
		// lists.
		List<SyncFileEntry> remainingFiles = new ArrayList<SyncFileEntry>();
		List<File> smallFiles = new ArrayList<File>();
		List<SyncFileEntry> processedHolders = new ArrayList<SyncFileEntry>();
		operations.reportStatus(1, "Sending multiple files together.");

		for(SyncFileEntry aFile : files) {
			boolean foundIt = false;

	    	if(theFilter != null && !theFilter.accept(new File(actualFolderName), aFile.getFileName())) {
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Skipping " + aFile.getFileName() + ". It matches a selection filter: " + selectionFilterText);
				continue;
			}

			// Files under 1 MB that go to the server are sent together
			if (aFile.getAction() == 3 && bdHolder.getMd5OfEncryptedFile() != null && !bdHolder.getMd5OfEncryptedFile().equals(aFile.getFileName())) {
				File candidate = new File(vssFolderName, aFile.getFileName());
				if(candidate.exists() && candidate.length() > 0 && candidate.length() < 1024*1024) {
					foundIt = true;
					smallFiles.add(candidate);
					processedHolders.add(aFile);
				}
			}

			if(!foundIt) remainingFiles.add(aFile);
		}
		if(smallFiles.size() > 0) {

			File parentFolderForReporting = new File(actualFolderName);

			// One status byte is expected per small file, in the same order as smallFiles and
			// processedHolders.
			byte[] sentStatus = operations.sendSmallFiles(bdHolder, mountingPointAndPathOnServer, smallFiles, parentFolderForReporting);

			if(sentStatus.length == smallFiles.size()) {
				int totalSkipped = 0;
				int totalSuccessful = 0;
				int totalErrored = 0;
				for(int i=0;i<sentStatus.length;i++) {
					byte theByte = sentStatus[i];
					if(theByte == 0)  totalSkipped++;
					else if(theByte == 1) totalSuccessful++;
					else if(theByte == 2) totalErrored++;
					else  LoggingFW.log(40000, this, "BUG. byte is " + theByte);

					// Only status 1 removes an entry. Example: statuses {1,1,0,2,1} for five files
					// send the third and fourth back for individual handling, appended after the
					// non-batched entries.
					if(sentStatus[i] != 1) remainingFiles.add(processedHolders.get(i));
				}
				LoggingFW.log(10000, "ClientThreadManager", "Transfer status: Skipped: " + totalSkipped + ", successful: " + totalSuccessful + ", errors: " + totalErrored);
			} else {
				// Unexpected status length - the files will be handled individually
				remainingFiles.addAll(processedHolders);
				LoggingFW.log(30000, this, "Number of files processed through accelerated protocol is not as expected. Assuming nothing was transferred. Status length: " + sentStatus.length + ", expected length: " + smallFiles.size());
			}
		}

		return remainingFiles;
	}

	@Override
	public void onResult(ThreadHolderBase dataHolder) {

		// The holder's thread name differs from the current one only when a pool thread runs it.
		// Thread counts are updated only then, and the same test before returning keeps
		// threadStarted and threadFinished paired.
		if (!dataHolder.getThreadName().equals(Thread.currentThread().getName())) {
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Incrementing thread count.");
			operations.threadStarted();
		}

		int answer;
		ThreadDataHolder actualHolder = ((ThreadDataHolder)dataHolder);
		try {
			answer = operations.processFile(actualHolder.getBackupDefinition(), actualHolder.getFileHolder());
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "CTM Error: " + e.getMessage(), e);
			// Any exception from processFile is logged and turned into code 3, so it counts as a
			// failure below.
			answer = 3;
		}

		// A positive code is a failure. When the job's cache is on, the cache entry for this file
		// is removed so its folder is not skipped next run, and errorCount is incremented.
		if(answer > 0) {
			if(actualHolder.getBackupDefinition().isLocalCacheEnabled()) {
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Backup aborted. Removing cache file");
				File	candidateFile = new File(
														actualHolder.getBackupDefinition().getFolderNameForReporting(),
														actualHolder.getFileHolder().getFileName());
				String	profileName = actualHolder.getBackupDefinition().getProfileName();
				String 	serverPath = actualHolder.getBackupDefinition().getServerPath();
				LocalFolderCache.removeCacheFor(candidateFile, profileName, serverPath);
			}
			errorCount++;
		}
		// Only done if the holder was handled in a different thread
		if (!dataHolder.getThreadName().equals(Thread.currentThread().getName())) {
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Decrementing thread count.");
			operations.threadFinished();
		}
	}

	/**
	 * Reads the folder names from the temporary list file, and folders newly created from the
	 * server, and processes them one at a time.
	 * @throws IOException
	 * @throws ClientException
	 */
	private void backupOneFolderAtATime(boolean isDynamic) throws IOException, ClientException {

		ClientStatusManager.getInstance().addLogEntry("About to start backing up one folder at a time");

		if(operations.isAborted()) return;

		// Waits until at least one record is written or the listing is complete, so the first read
		// does not hit end of file while the collector is still starting.
		waitForFolders(0);
		// Opened while the writer may still be appending. Each record is flushed by
		// writeFolderEntry, so completed records are readable.
		DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(tempListFile)));
		int totalFoldersRead = 0;


		LinkedList<String> newFoldersOnServer = new LinkedList<String>();
		Set<String> recentlyDeletedFolderFromClient = new HashSet<String>();
		while(!stopped) {

		    if(operations.isAborted()) break;
			if(operations.isStopped()) {
				stopped = true;
				break;
			}

			String folderName;
			int totalFiles, totalFolders, largeFileCount = 0;
			boolean folderNameIsVirtual;

			// Server-created folders are processed before further records. They carry no counts
			// and are already actual paths, so no translation is attempted.
			if(newFoldersOnServer.size() > 0) {
				folderName = newFoldersOnServer.pop();
				totalFiles = 0;
				totalFolders = 0;
				folderNameIsVirtual = false;
			} else {
			try{
				// Reads in the same order writeFolderEntry writes: UTF path, file count, folder
				// count, large-file count. End of file or any read error ends the loop.
				folderName		= input.readUTF();
				totalFiles		= input.readInt();
				totalFolders	= input.readInt();
				largeFileCount	= input.readInt();
				folderNameIsVirtual = true;
			}catch(IOException e){
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Unable to read next folder name from " + tempListFile.getAbsolutePath() + ". Total folders read: " + totalFoldersRead + ". Total folder count: " + folderCount + ". ERROR: " + e.getMessage());
				break;
			}
			}

			if(LoggingFW.isDebugEnabled("ClientThreadManager")) LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Processing folder name: " + folderName + ", File: " + totalFiles + ", Folders: " + totalFolders);
			totalFoldersRead++;


			try {

				boolean allowSmartThreading = ClientProfile.getInstance().isSmartThreadingAllowed();

				// Folders with more than two large files are processed in a single thread
				boolean forceSingleThread = (allowSmartThreading && (largeFileCount > 2)) || backupDefinition.isForceSingleThread();
				
				// Any signature provider forces single-threading, overriding the smart-threading
				// choice.
				if(backupDefinition.getSignatureProvider() != null) forceSingleThread = true;
				
				if(LoggingFW.isDebugEnabled("ClientThreadManager")) {
					if(forceSingleThread) LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Forcing single thread");
					else LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Will use up to " + ClientProfile.getInstance().getMaxClientThreads() + " threads. Total CPU: " + Runtime.getRuntime().availableProcessors());
				}
				processFolder(folderName, folderNameIsVirtual, newFoldersOnServer, operations.isLocalCacheAllowed(), recentlyDeletedFolderFromClient, forceSingleThread, isDynamic);
			} catch (IOException ex) {

				// After an IOException the runner is reset and the folder is reported as failed.
				// The loop then carries on with the next folder instead of ending the job.
				BackupRunner.reset();
				operations.folderFailed(folderName, backupDefinition);

				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to backup " + folderName + ". " + ex.getMessage(), ex);
			} catch (Throwable e) {
				// Any other Throwable, including ClientException and runtime errors, marks only
				// this folder as failed.
				operations.folderFailed(folderName, backupDefinition);

				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "CTM Exception - Unable to backup " + folderName + ". " + e.getMessage(), e);
			}

			if(stopped) break;

			// More records counted than read means unread data is likely in the file, so the next
			// read happens without waiting.
			if(totalFoldersRead < folderCount) continue;

			// All folders written so far have been read; stop if the listing is complete, else wait for more
			if(foldersReadComplete) break;
			// waitForFolders returns on new records, completion, abort or after its iteration
			// limit. In every case the loop tries the next read, which ends the loop if nothing is
			// there.
			waitForFolders(totalFoldersRead + 1);
		}
		input.close();
	}

	/**
	 * Walks the folder tree below root and writes an entry for every folder to the output.
	 *
	 * @param output
	 * @param root
	 * @param isFirst True for the top level folder
	 * @return Total number of files found
	 */
	private int writeFolderTree(DataOutputStream output, File root, boolean isFirst) {

		// Walks the tree depth first and writes a folder's record only after all its subfolders.
		// Deeper folders therefore appear earlier in the list file than their parents. Returns the
		// number of files in the subtree, and 0 for any folder skipped by the checks below.
		int totalFiles = 0;

	    if(root == null || output == null) return 0;
	    String candidate = root.getAbsolutePath();
	    if(candidate == null) return 0;
		// Checks run on the actual path, because with isVssAndRoot the first-level children are
		// passed in as virtual paths.
		candidate = toActualPath(candidate);

		if(isFirst) {
			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Listing files for: " + candidate);
		}

		if(excludeList == null) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Exclude list is NULL.");
		}
		else if(excludeList.contains(candidate)) return 0;

	    File actualFile = new File(candidate);

		boolean processSymbolicLinks = ClientProfile.getInstance().isProcessSymbolicLinks();
	    // Symbolic links and special files are skipped unless the profile enables processing them.
	    // The folder is then left out of the listing along with its subtree.
	    if(!processSymbolicLinks && (linkChecker.isSymbolicLink(actualFile) || linkChecker.isSpecialFile(actualFile))) {
			if(System.getProperty("suppress.warning.logs", "false").equalsIgnoreCase("true")) {
				LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + root.getAbsolutePath() + " is a symbolic link or Junction point. Skipping it.");
			}
			else {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + root.getAbsolutePath() + " is a symbolic link or Junction point. Skipping it.");
			}
	    	return 0;
	    }
	    File actFile = new File(candidate);
	    if(selectionFilterText != null &&
	    		selectionFilterText.trim().length() > 0) {
	    	// A folder the selection filter rejects is skipped with its subtree, since its
	    	// children are never visited.
	    	if(!new SelectionFilterParser().parse(selectionFilterText, 2).accept(actFile, "")) {
	    		LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Skipping " + actFile.getAbsolutePath() +
	    				". Selection filter specified. SelFilter: " + selectionFilterText);
	    		return 0;
	    	}
	    }
	    if(IgnoredFiles.isIgnoredFolder(actFile.getName())) {
	    	LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Skipping " + actFile.getName() + " due to global file excluder.");
	    	return 0;
	    }

		ClientStatusManager.getInstance().addLogEntry("Collecting folders in CTM");


	    if(operations.isAborted()) return 0;
		// isVssAndRoot lets a virtual root that is not a directory through, and the first level is
		// then listed from the actual path.
		if(root.isDirectory() || backupDefinition.isVssAndRoot()) {
			File[] children;
			if(backupDefinition.isVssAndRoot() && isFirst) {
				children  = new File(candidate).listFiles();
			} else {
				children = root.listFiles();
			}

			// A folder that cannot be listed gets an error entry in the backup log. The message
			// depends on whether AccessChecker finds a cause, and the folder contributes 0 files
			// with no record written.
			if(children == null) {

				String noAccessErrorToTopLevelFolder = new AccessChecker().checkAccess(root);
				if(noAccessErrorToTopLevelFolder != null) {
					String theUser = CommonUtils.currentUserName();
					String message = new StringBuilder("Read error 20015 occurred on folder ").append(toActualPath(root.getAbsolutePath())).append(" when accessed by ").append(theUser).append(". Cause: ").append(noAccessErrorToTopLevelFolder).append(".").toString();
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + message);
					message = LocalizedManager.getInstance().getPatternMessage("ERROR_ACCESS_DENIED", toActualPath(root.getAbsolutePath()), theUser);

					ReportEntry oneHolder = new ReportEntry(message, 6, 0L, 0L);
					oneHolder.writeEntry(backupDefinition.getBackupLogWriter(), operations.getErrorCounter());
				} else {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Unable to fetch files/folders for " + toActualPath(root.getAbsolutePath()) + ". This path will be ignored.");
					ReportEntry oneHolder = new ReportEntry(toActualPath(root.getAbsolutePath()), 6, 0L, 0L);
					oneHolder.writeEntry(backupDefinition.getBackupLogWriter(), operations.getErrorCounter());
				}
				return 0;
			} else {
		    	int fileCountInThisFolder = 0;
		    	int folderCountInThisFolder = 0;
		    	int largeFileCount = 0;
		    	for(int i=0; i<children.length; i++) {
		    		File theChildFile = children[i];

					// May rename the child before it is inspected, so the renamed folder is the
					// one walked.
					theChildFile = fixSpacedFolderName(theChildFile);
		    		if(theChildFile.isDirectory()) {

		    			File oneChild;
		    			if(backupDefinition.isVssAndRoot() && isFirst) {
		    				// First-level children of an isVssAndRoot root are converted back to
		    				// virtual paths. That keeps the whole recursion on virtual paths,
		    				// which the next call translates again.
		    				String virtualPathString = toVirtualPath(theChildFile.getAbsolutePath());
		    				oneChild = new File(virtualPathString);
		    			} else {
		    		    	oneChild = theChildFile;
		    			}

		    			folderCountInThisFolder++;
		    			totalFiles += writeFolderTree(output, oneChild, false);
						ClientStatusManager.getInstance().incrementTotalDirectoriesFound();

			    	} else {

			    		// The threshold is maxFileSizeForSingleThreadMb megabytes; with the
			    		// default 50 that is 52428800 bytes. Only files in this folder itself
			    		// count, not those in subfolders.
			    		if(theChildFile.length() > 1048576L * maxFileSizeForSingleThreadMb) largeFileCount++;
						fileCount++;
						fileCountInThisFolder++;
			    		totalFiles++;
						ClientStatusManager.getInstance().incrementTotalFilesInCurrentTopLevelFolder();

				    }
		    	}

				if(LoggingFW.isDebugEnabled("ClientThreadManager")) LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Writing: " + root.getAbsolutePath() + " - FileC: " + fileCountInThisFolder + ", FolderC: " + folderCountInThisFolder);
				// Written after the loop, so subfolders already have their records in the file.
				writeFolderEntry(output, root, fileCountInThisFolder, folderCountInThisFolder, largeFileCount);
		    	return totalFiles;
			}

		} else {
			// A root that is neither a directory nor an isVssAndRoot root is only logged and
			// contributes 0 files.
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + root.getAbsolutePath() + " is NOT a directory.");
		}
		return totalFiles;
	}

	/**
	 * Writes the names of the folders to process to the output. Uses the selected folder or the
	 * server-side cache if possible, otherwise walks the whole folder tree in a background thread.
	 *
	 * @param output
	 * @param ssCacheHolder
	 */
	public void writeFolderListing(DataOutputStream output, SsCacheFetcher ssCacheHolder) throws ClientException {

		// The three sources are tried in order: selected folder, server cache, tree walk. The
		// first two close the output and set foldersReadComplete before returning. The tree walk
		// only starts a thread, so this method returns before the listing is done.
		if(handleSelectedFolder(output)) {
			try {
				output.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			}
			foldersReadComplete  = true;
			return;
		}


		if(ssCacheHolder != null && !ssCacheHolder.isIgnored()) {

			// Nothing to send gives an empty listing and a file count of 0. runBackup also checks
			// this and skips folder processing.
			if(ssCacheHolder.isNothingToSend()) {
				foldersReadComplete  = true;
				try {
					output.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
				}
				operations.addFileCount(backupDefinition, 0);
				return;
			}

			// A cache that is neither empty nor has new entries falls through to the full tree
			// walk.
			if(ssCacheHolder.hasNewEntries()) {
				long totalFileCount = backupServerCacheFolders(output, ssCacheHolder);
				// Now close the folderOutput object
				try {
					output.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
				}
				operations.addFileCount(backupDefinition, (int)totalFileCount);
				foldersReadComplete  = true;
				return;
			}
		}

		// Collect the folder names in a background thread
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Records how far the collector got, so the error log shows which step threw.
				int state = 0;
				try{
					Thread.currentThread().setName("CTM_FolderCollector");

					int totalFiles = writeFolderTree(output, rootFolder, true);

					state = 1;
					LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total files: " + totalFiles);
					// The total file count is reported before the output is closed, while the
					// reader may already be processing records.
					operations.addFileCount(backupDefinition, totalFiles);

					try {
						state = 2;
					    output.close();
					}
					catch (IOException e) {
						LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);

					}

					state = 3;
					// Balances the threadStarted call made before this thread was launched.
					operations.threadFinished();

					state = 4;
					ClientStatusManager.getInstance().setDoneFetchingFolders(true);
					// Set after the output is closed so the reader only stops once every record
					// has reached the file.
					foldersReadComplete  = true;
					LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total files for: " +  rootFolder + " - " + fileCount + ", total folders: " + folderCount);
				} catch (Throwable t) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Ran into error while collecting folder names. State: " + state + ". Error: " + t.getMessage());
				}

			}
		};
		// Counted before start so operations already sees the collector as running by the time the
		// thread begins.
		operations.threadStarted();
		new Thread(task).start();
	}
	/**
	 * Waits, one second at a time, until more than minFolderCount folders have been written,
	 * the folder listing is complete, or the job is paused.
	 *
	 * @param minFolderCount total folders that have been read so far
	 */
	private void waitForFolders(int minFolderCount) {

		// max.dir.wait.iteration defaults to 1000 one-second sleeps, about 1000 seconds in total.
		// A non-numeric value makes Integer.parseInt throw.
		int maxWaitingIteration = Integer.parseInt(System.getProperty("max.dir.wait.iteration", "1000"));
		for(int i=0; i<maxWaitingIteration; i++){
			if(foldersReadComplete)	return;

			ClientStatusManager.getInstance().addLogEntry("Waiting to read for more folders");
			if(operations.isAborted()) return;

			// Returns once folderCount is greater than the given minimum. waitForFolders(0)
			// returns after the first record is written.
			if(folderCount > minFolderCount) return;

			try {
				// An interrupt is logged and the wait continues with the next iteration instead of
				// returning.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			}
		}
		LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Waited about " + maxWaitingIteration + " seconds to read folder. Giving up. Consider increasing the value of max.dir.wait.iteration parameter to wait longer.");
	}
	/**
	 * Writes an entry for the selected folder to the output, and for its subfolders if recursive.
	 *
	 * @param output
	 * @param selectedFolder
	 * @param recursive
	 * @param depth
	 * @throws ClientException
	 */
	private void writeSelectedFolder(DataOutputStream output, File selectedFolder, boolean recursive, int depth) throws ClientException {

		    	// The selection filter applies to directories only. A rejected folder gets no
		    	// record and its subfolders are not visited.
		    	if(selectedFolder.isDirectory() && selectionFilterText != null && selectionFilterText.trim().length() > 0) {
		    		if(!new SelectionFilterParser().parse(selectionFilterText, 2).accept(selectedFolder, "")) {
		    			LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Skipping " + selectedFolder.getAbsolutePath() +
		    					". Selection filter specified. SelFilter: " + selectionFilterText);
		    			return;
		    		}
		    	}

		    	LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Fetching files for " + selectedFolder.getAbsolutePath());

		    	// Under directions 1 and 2 a missing folder is created so it can be listed and
		    	// filled.
		    	if(!selectedFolder.exists() && (backupDefinition.getDirection() == 2 || backupDefinition.getDirection() == 1)) {
		    		selectedFolder.mkdirs();
		    	}
				String noAccessErrorToTopLevelFolder = new AccessChecker().checkAccess(selectedFolder);
				if(noAccessErrorToTopLevelFolder != null) {
					String theUser = CommonUtils.currentUserName();
					String message = new StringBuilder("Read error 20015 occurred on folder ").append(selectedFolder.getAbsolutePath()).append(" when accessed by ").append(theUser).append(". Cause: ").append(noAccessErrorToTopLevelFolder).append(".").toString();
					// Code 100 marks a folder that cannot be read. backupServerCacheFolders skips
					// on this code and rethrows any other.
					throw new ClientException(message, 100);
				}
		    	File[] children = selectedFolder.listFiles();
		        if(children == null) throw new ClientException("Unable to fetch files/folders for " + selectedFolder.getAbsolutePath() + ". This path will be ignored.", 100);
		        LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total files/folders found: " + children.length);
		        int fileCountInThisFolder = 0;
		        int folderCountInThisFolder = 0;
		        int largeFileCount = 0;
		        for(int i=0; i<children.length; i++) {
		            if(children[i].isDirectory()) {
		            	folderCountInThisFolder++;
		            	// With recursion, a subfolder that throws is logged and the siblings are
		            	// still walked. The failing subfolder then has no record, though it still
		            	// counts in its parent's folder count.
		            	if(recursive) {
		            		try {
		            			// get all files recursively
		            			writeSelectedFolder(output, children[i], recursive, depth+1);
		            		} catch (ClientException se) {
		            			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + se.getMessage());
		            			// carry on with the next folder
		            		}
		            	}
		            } else {
		            	fileCount++;
				    	fileCountInThisFolder++;
				      	// Uses a fixed 50*1024*1024 bytes, not the configurable threshold used by
				      	// writeFolderTree.
				      	if(children[i].length() > 50*1024*1024) largeFileCount++;
		            }
		        }
		        LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Total files: " + fileCount);
		        // Written after recursion, so as in writeFolderTree subfolder records come first.
		        writeFolderEntry(output,selectedFolder, fileCountInThisFolder, folderCountInThisFolder, largeFileCount);
	}

	/**
	 * Writes one record in the order backupOneFolderAtATime reads it: UTF absolute path, then
	 * three ints. Any IOException, including writeUTF rejecting a path over 65535 encoded bytes,
	 * is logged. That record then goes unwritten and uncounted, because incrementFolderCount comes
	 * after the writes.
	 */
	private void writeFolderEntry(DataOutputStream output, File candidate, int fileCountInThisFolder, int folderCountInThisFolder, int largeFileCount) {
		try {
			if(LoggingFW.isDebugEnabled("ClientThreadManager")) LoggingFW.log(10000, "ClientThreadManager", ClientContext.getInstance().getLogPrefix() + "Writing: " + candidate.getAbsolutePath()  + ", Files: " + fileCountInThisFolder + ", Folders: " + folderCountInThisFolder);
			output.writeUTF(candidate.getAbsolutePath());
			output.writeInt(fileCountInThisFolder);    // # of Files in directory
			output.writeInt(folderCountInThisFolder);	// # of Folders in directory
			output.writeInt(largeFileCount);

			incrementFolderCount();
			// Flush so that the reading side sees the entry right away
			output.flush();

		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}
	}

}
