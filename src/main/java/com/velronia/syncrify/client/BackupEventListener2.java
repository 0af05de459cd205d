package com.velronia.syncrify.client;

import java.io.File;

/**
 * Listener notified by the syncing engine about the progress
 * of backup and restore operations.
 */

public interface BackupEventListener2 {

    /** 
     *  The syncing engine will notify this event listener so that it
     *  can update the user interface that will show the percentage completed
     *  or to indicate the progress.
     *  @param percent the percentage completed
     */
    public void updatePercentComplete(int percent);


    /**
     * The syncing engine reports details about the status of the
     * operations such as total files so far processed, current file etc.
     *
     * @param statusText    Text to display in the status area
     */
    public void displayStatus( String statusText );


    /**
     * The backup thread asks the listener whether the
     * user has requested abort.
     *
     * @return true if backup should abort and should not do any further work.
     */
    public boolean isBackupAborted();

    /**
     * The restore thread asks the listener whether the user
     * has requested to abort the restore operation.
     *
     * @return true if restore should abort.
     */
    public boolean isRestoreAborted();

    /**
     * Processing of one file is completed.
     *
     * @param currentFileName
     * @param totalFiles
     * @param totalBytesUploaded
     */
    public void fileProcessed( String currentFileName, int totalFiles, long totalBytesUploaded );

    /**
     * Backup has completed.
     *
     * @param pId				Profile ID that completed doing the backup
     * @param totalBytes		Total bytes that were uploaded
     * @param totalFiles		Total files that were uploaded
     * @param failedFiles		total files that could not be uploaded
     * @param status			Exit status of the backup
     * @param abortRequested	did the caller request an abort
     */
    public void backupCompleted( 
    		int pId, 
    		long totalBytes, 
    		int totalFiles, 
    		int failedFiles, 
    		String status,
    		boolean abortRequested );

    /**
     * Restore has completed.
     */
    public void restoreCompleted( 
    		int totalRestored, 
    		int failedFiles, 
    		long totalBytesRestored,
    		File consolidatedLogFile );

    public void displayInfoMessage( String msg );

    public void displayError( String msg );

    /**
     * Increments the count of running backup threads.
     */
    public void incrementThreadCount();

    /**
     * Decrements the count of running backup threads.
     */
    public void decrementThreadCount();
    
    /**
     * Notifies the listener about the file used to log messages.
     * 
     * @param logFileUsedByListener the log file
     */
	public void setLogFile(File logFileUsedByListener);

	
	/**
	 * Notifies the listener of the index of the profile
	 * currently being run on the backup thread.
	 * 
	 * @param profileIdx index of the running profile
	 */
	public void updateCurrentlyRunningBackupIndex( int profileIdx );

	/**
	 * Find a host that is accessible for the current profile from the engine.
	 */
	public int getPreferredHostIndex();

    
}
