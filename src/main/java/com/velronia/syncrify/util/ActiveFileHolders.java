package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import app.util.CommonUtils;

public class ActiveFileHolders {
	public static final int staleHours = Integer.parseInt(System.getProperty("syncrify.num.hours.before.stale", "5"));  // A JobDataHolder which has not seen activity in this many hours will be considered stale
	
	/*--------------------------------------------------------
	 * This is a static Singleton implementation
	 *--------------------------------------------------------*/
	private static ActiveFileHolders instance = null;
	public static ActiveFileHolders getInstance() {
		if (instance == null)
			instance = new ActiveFileHolders();
		return instance;
	}
	
	private Hashtable <Integer, JobDataHolder> holders = new Hashtable<Integer, JobDataHolder>();
	@SuppressWarnings("unused")
	private int reserved = 0;
	@SuppressWarnings("unused")
	private int unusedCounter = 0;
	
	/**
	 * private constructor, preventing instantiation from outside the class
	 * Use getInstance() to obtain and use the instance of this class
	 */
	private ActiveFileHolders() {	}
	
	/**
	 * Releases the resources associated with this job and removes it from the active jobs
	 */
	public void remove(int jobNumber) {
		final Integer key = new Integer(jobNumber);
		JobDataHolder oneHolder = holders.get(key);
		if (oneHolder != null) {
			oneHolder.clearThreads();
			oneHolder.deleteTempFiles();
			if (LoggingFW.isDebugEnabled("JobsData"))
				LoggingFW.log(10000, "JobsData", new StringBuilder("[Remve] JobID: ").append(jobNumber).append(", activeJobCount: ").append(holders.size() - 1).toString());
		}
		else {
			LoggingFW.log(10000, "ActiveFileHolders", new StringBuilder("Unable to locate any active file holders for job number ").append(jobNumber).append(". Could not remove it").toString());
			if (LoggingFW.isDebugEnabled("JobsData"))
				LoggingFW.log(10000, "JobsData", new StringBuilder("[Error] JobID: ").append(jobNumber).append(", activeJobCount: ").append(holders.size() - 1).toString());
		}
		holders.remove(new Integer(jobNumber));
	}

	/**
	 * Returns the file separator for the specified job number. If the job number
	 * is invalid, the local file separator is returned.
	 */
	public String getFileSeparator(int jobNumber) {
		JobDataHolder holder = holders.get(new Integer(jobNumber));
		if (holder == null) {
			LoggingFW.log(40000, this, new StringBuilder("Could not locate JobNumber ").append(jobNumber).append(" and therefore, could not get the File Separator on the client.").toString());
			return CommonUtils.fileSeparator;
		}
		return holder.getFileSeparator();
	}

	/**
	 * Returns the TransferFileState with given jobNumber, threadName and syncToken.
	 * If a thread could not be found for given parameters, it'll return a null.
	 * @param jobNumber
	 * @param threadName
	 * @param syncToken
	 * @param updateLastAccessTime
	 */
	public TransferFileState findFileHolder(int jobNumber, String threadName, long syncToken, boolean updateLastAccessTime) {
		Integer key;
		JobDataHolder aJobHolder;
		key = new Integer(jobNumber);
		aJobHolder = holders.get(key);
		if (aJobHolder == null) {
			LoggingFW.log(40000, this, new StringBuilder("Invalid job number encountered: ").append(jobNumber).append(", syncToken: ").append(syncToken).append(". Active jobs: ").append(describeActiveJobs()).toString());
			return null;
		}
		if (updateLastAccessTime) {
			touchJob(jobNumber);
		}
		TransferFileState traceHolder = null;
		String strMessage;
		
		if (threadName == null) {
			Iterator<TransferFileState> holders = aJobHolder.iterateThreads();
			while (holders.hasNext()) {
				traceHolder = holders.next();
				if (traceHolder.getLength() == syncToken) {
					return traceHolder; // if there is a file relevant to current operation, we are good
				}
			}
		} else {
			traceHolder = aJobHolder.getThread(threadName);
		}

		if (traceHolder == null) {	// If traceHolder is null, it means a thread could not be found
			strMessage = new StringBuilder("Unable to locate active file. jobNumber: ").append(jobNumber).append(", thread name: ").append(threadName).append(", syncToken: ").append(syncToken).toString();
			LoggingFW.log(40000, this, strMessage);
			return null;
		}
		if (traceHolder.getLength() != syncToken) {
			LoggingFW.log(40000, this, "SyncToken for the current file does not match");
			return null;
		}
		return traceHolder;
	}	
	
	/**
	 * Returns the JobDataHolder associated with the given job number.
	 * @param jobnumber A unique ID associated with this job.
	 */
	public JobDataHolder getActiveHolder(int jobnumber){
		JobDataHolder answer = holders.get(new Integer(jobnumber));
		if (answer == null) {
			return answer;
		}
		// An expired holder is removed from the repository and null is returned
		if (answer.isExpired()) {
			LoggingFW.log(20000, this, new StringBuilder("Forcefully removing job number ").append(jobnumber).append(". Timeout occurred.").toString());
			remove(jobnumber);
			answer = null;
		}		
		return answer;
	}

	/**
	 * Returns number of previous revisions the client would like server to keep.
	 * Returns 0 if the job number could not be found.
	 */
	public int getVersionsToKeep(int jobNumber) {
		JobDataHolder holder = holders.get(new Integer(jobNumber));
		if (holder == null) {
			LoggingFW.log(40000, this, new StringBuilder("Could not locate JobNumber ").append(jobNumber).append(" and therefore, could not get number of versions to keep. Assuming 0.").toString());
			return 0;
		}
		return holder.getVersionsToKeep();
	}

	public int getTimeZoneOffset(int jobNumber) {
		JobDataHolder holder = holders.get(new Integer(jobNumber));
		if (holder == null) {
			LoggingFW.log(40000, this, new StringBuilder("Could not locate JobNumber ").append(jobNumber).append(" and therefore, could not get the time zone offset.").toString());
			return 0;
		}
		return holder.getTimeZoneOffset();
	}
	
	
	public String describeActiveJobs() {
		Enumeration<Integer> jobKeys = holders.keys();
		StringBuffer answer = new StringBuffer();
		while (jobKeys.hasMoreElements()) {
			if (answer.length() == 0){
				answer.append(jobKeys.nextElement());
			} else {
				answer.append(", ").append(jobKeys.nextElement());
			}
		}
		if (answer.length() == 0) {
			return "No active jobs found";
		} else {
			return answer.toString();
		}
	}

	/**
	 * Adds given number of bytes to inbound bytes total
	 */
	public void addBytes(int jobNumber, long bytes) {
		JobDataHolder oneHolder =  holders.get(new Integer(jobNumber));
		if (oneHolder != null) {
			oneHolder.addBytesInbound(bytes);
		}
	}

	/**
	 * Attempts to locate a job by the given job number, and sets its last access time
	 */
	public void touchJob(int jobNumber){
		Integer key;
		JobDataHolder aJobHolder;
		key = new Integer(jobNumber);
		aJobHolder = holders.get(key);
		if (aJobHolder != null) {
			aJobHolder.setLastActivityOn(System.currentTimeMillis());
		}
	} 
}
