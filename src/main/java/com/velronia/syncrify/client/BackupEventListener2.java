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
     * @param filePath			Absolute path of the file
     * @param actionType		What was done with the file
     * @param bytesTransferred	Bytes transferred for this file
     */
    public void fileProcessed( String filePath, int actionType, long bytesTransferred );

    /**
     * Backup has completed.
     *
     * @param status			Number of errors (0 on success), or -1 if the backup failed or was aborted
     * @param timeElapsed		Milliseconds the backup took
     * @param licenseType		Licence type (always 0)
     * @param emailFlag		E-mail setting of the profile
     * @param errorRecipient	Recipient of error reports (empty)
     * @param htmlReport		True if HTML reports are generated
     */
    public void backupCompleted( 
    		int status, 
    		long timeElapsed, 
    		int licenseType, 
    		int emailFlag, 
    		String errorRecipient,
    		boolean htmlReport );

    /**
     * Restore has completed.
     *
     * @param totalFiles			Files processed
     * @param completedSuccessfully	Files transferred
     * @param timeSpent				Milliseconds the restore took
     * @param backupLogFile			Log file of the restore
     */
    public void restoreCompleted( 
    		int totalFiles, 
    		int completedSuccessfully, 
    		long timeSpent,
    		File backupLogFile );

    /**
     * Passes an informational message from the engine to the listener for display.
     */
    public void displayInfoMessage( String msg );

    /**
     * Passes an error message from the engine to the listener for display. The total error count
     * is reported separately through backupCompleted.
     */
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
