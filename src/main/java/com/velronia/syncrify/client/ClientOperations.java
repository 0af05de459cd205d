package com.velronia.syncrify.client;

import app.protocol.SyncFileEntry;
import java.io.File;
import java.util.List;

public interface ClientOperations {
	public abstract void connect();
	
	/** The following methods operate on files and folders */
	public abstract void setJobPath(String jobName, BackupJobConfig jobProfile);	// Set Job path
	public abstract ErrorCounter getJobInfo();	// Get Job Info
	public abstract int getStatusCode();	// Get Job Status Code
	public abstract int getErrorCode();	// Get Job Error Code
	
	/** Utility methods */
	public abstract boolean isRunning();
	
	/** General functions */
	public abstract void setOption(int option, boolean yesno);
	
	/** Control functions: pause, resume etc */
	public abstract void pause();
	public abstract boolean isPaused();
	public abstract boolean isCancelled();
	
	public abstract void setValue(int key, String value);
	
	/**
	 * Runs one job or a sub folder of the job.
	 * @param jobConfig
	 * @param oneEntry
	 * @return
	 */
	public abstract int runJob(BackupJobConfig jobConfig, SyncFileEntry oneEntry);

	
	/** Adds a job with given id to the job queue. */
	public abstract void addJob(String jobId, BackupJobConfig job);
	
	
	/** Removes a job with given id */
	public abstract void removeJob(String jobId);
	
	
	public abstract byte[] buildPayload (BackupJobConfig jobConfig, String compressedFlag, 
				List<File> files, File topFolder);
	
	
	public abstract void updateJobState(BackupJobConfig jobConfig, int state);
}
