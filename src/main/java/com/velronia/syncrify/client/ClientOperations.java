package com.velronia.syncrify.client;

import app.protocol.SyncFileEntry;
import java.io.File;
import java.util.List;

/**
 * Callbacks a running backup job uses to report progress, errors and counts, and to hand off
 * per-file work. threadStarted and threadFinished bracket the work on one file.
 */
public interface ClientOperations {
	public abstract void threadFinished();	// A worker thread finished a file
	
	/** The following methods operate on files and folders */
	public abstract void folderDone(String folder, BackupJobConfig config);	// A folder is done
	public abstract ErrorCounter getErrorCounter();	// The job's errors
	public abstract int getServerBuild();	// Build number of the server
	public abstract int getErrorCount();	// Number of errors so far
	
	/** Utility methods */
	public abstract boolean isStopped();	// True once a fatal error stopped the job
	
	/** General functions */
	public abstract void addProcessedFiles(int unchangedFiles, boolean processed);	// Unchanged files count as processed
	
	/** Control functions: thread started, job aborted, local folder cache */
	public abstract void threadStarted();	// A worker thread started on a file
	public abstract boolean isAborted();	// True when the user, the listener or the status monitor aborted the job
	public abstract boolean isLocalCacheAllowed();	// Whether the local folder cache may skip unchanged folders
	
	/**
	 * Only the kind codes 1 and 3 are defined here. Any other value has no meaning in this
	 * interface.
	 */
	public abstract void reportStatus(int kind, String text);	// 1 status text, 3 an error the server sent
	
	/**
	 * Carries out the server's action for one file.
	 * @param config
	 * @param entry
	 * @return 0 on success, 1 on error
	 */
	public abstract int processFile(BackupJobConfig config, SyncFileEntry entry);

	
	/** A folder could not be processed. */
	public abstract void folderFailed(String folder, BackupJobConfig config);
	
	
	/** A fatal error from the server: the job stops. */
	public abstract void stopJob(String reason);
	
	
	/**
	 * The result holds one status byte for each entry in files.
	 */
	public abstract byte[] sendSmallFiles (BackupJobConfig config, String relativeFolder, 
				List<File> files, File folder);	// One status byte per file: 1 sent, 2 failed
	
	
	/**
	 * Called with the file count of the top-level folder only, not with a running total.
	 */
	public abstract void addFileCount(BackupJobConfig config, int fileCount);	// The number of files found in the top-level folder
}
