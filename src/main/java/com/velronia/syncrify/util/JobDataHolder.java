package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.protocol.ErrorJob;
import app.util.CommonUtils;

/**
 * <p> Just a place holder for data that describes a certain job for which a thread was launched, such as:</p>
 * <ul>
 * <li>Job Id</li>
 * <li>Begin date and time</li>
 * <li>Client IP address</li>
 * <li>Profile name</li>
 * <li>Pointer to a Map of threads (<i>TransferFileState</i>)</li>
 * </ul>
 * <p> The attribute instanceCount counts the instances of this class. It is incremented at the time of creating a new
 * instance and decremented at the time of disposing an object.</p>
 *
 */
public class JobDataHolder {
	public static long instanceCount = 0;

	private int   	jobId, threadCount=-1, folderCount;
	private String 	clientIp,csvFileName, lastStatus, profileName;
	private long 	lastActivityOn, startedOn;
	private String  serverHost;
	private int     serverPort;
	
	private int     totalFiles=0, totalErrors, pendingFiles=0, pendingFolders=0, queuedJobs=0;
	private long    bytesSent, bytesReceived, bytesInbound, usage=0;
	
	/**
	 * Key = String of the thread name
	 * value = TransferFileState object
	 */
	private Map<String, TransferFileState> threads = new Hashtable<String, TransferFileState>(11);
	private int    activeThreads = 0;
	
	private List<File> tempFiles;
	private boolean    enabled, deleted;
	
	private String  backupOptions;
	private String  userEmail;
	private String  backupPath;
	private String  fileSeparator;
	private int     versionsToKeep, timeZoneOffset;
	
	private String  basePath;
	private long    nextRunTime;
	private int     retries=0;
	
	private int     phase=0;
	
	private long    expiresAt = -1; //When set to positive value, it implies a token that could expire. 0 means no expiration
	
	/**
	 * Just creates a new object of this class and increments instanceCount
	 */
	public JobDataHolder(){
		instanceCount++;
	}
	
	/**
	 * To keep track of the number of bytes coming into account
	 */
	public void addBytesInbound(long bytesTransferredInbound){
		bytesInbound += bytesTransferredInbound;
	}
	
	/**
	 * Adds additionalUsage to the attribute <i>usage</i>
	 */
	public void addUsage(long additionalUsage){
		usage += additionalUsage;
	}
	
	/**
	 * To remove the entire set of threads that are in this client thread pool
	 */
	public void clearThreads(){
		threads.clear();
	}
	
	@Override
	public void finalize(){
		instanceCount--;
	}
	/**
	 * @return an instance of TransferFileState representing a single thread
	 * @param threadName, Name of the thread
	 */
	public TransferFileState getThread(String threadName){
		return threads.get(threadName);
	}
	
	/**
	 * @return an iterator for the set of worker threads that are created for this job
	 */
	public Iterator<TransferFileState> iterateThreads(){
		return threads.values().iterator();
	}
	
	/*************************************************************************************************************************/
	
	/**
	 * @return value set in jobId 
	 */
	public int getJobId() {
		return jobId;
	}
	/**
	 * @return value assigned to the destination server
	 */
	public String getServerHost() {
		return serverHost;
	}
	
	/**
	 * @return value assigned to the variable clientIp
	 */
	public String getClientIp() {
		return clientIp;
	}
	
	/**
	 * @return returns the number of worker threads associated with this profile
	 */
	public int getThreadCount(){
		return threadCount;
	}
	
	/**
     * There are three directions in which data can flow based on the user-selection: 
     * client-to-server (0), two-way sync (1) and server-to-client (2)
     * @return constant representing one of the directions
     */
	public int getDirection(){
		ErrorJob temp = new ErrorJob(0, 0L);
		if (temp.isBitSet(backupOptions, 4)) {
			LoggingFW.log(10000, "JobDataHolder", "Direction is Client-to-Server");
			return 0;
		}else if (temp.isBitSet(backupOptions, 3)){
			LoggingFW.log(10000, "JobDataHolder", "Direction is Server-to-Client");
			return 2;
		}else if (temp.isBitSet(backupOptions, 5)){
			LoggingFW.log(10000, "JobDataHolder", "Direction is Two-way sync");
			return 1;
		}
		LoggingFW.log(40000, this, "Invalid value found in the backupOptions field: " + backupOptions + ". Assuming client-to-server direction.");
		return 0;
	}
	
	/**
	 * @return the number of bytes sent
	 */
	public long getBytesSent(){
		return bytesSent;
	}
	
	/**
	 * @return the number of bytes received
	 */
	public long getBytesReceived(){
		return bytesReceived;
	}
	
	/**
	 * @return value in the variable usage
	 */
	public long getUsage() {
		return usage;
	}
	/**
	 * @return value set in the field backupPath
	 */
	public String getBackupPath() {
		return backupPath;
	}
	
	/**
	 * @return the file separator on the client
	 */
	public String getFileSeparator() {
		return fileSeparator;
	}
	
	/**
	 * @return number of previous revisions the client would like server to keep
	 */
	public int getVersionsToKeep() {
		return versionsToKeep;
	}
	
	/**
	 * @return the client's time zone offset
	 */
	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}
	
	/**
	 * @return value set in the field retries
	 */
	public int getRetries(){
		return retries;
	}
	
	/**
	 * @return Name of the profile
	 */
	public String getProfileName(){
		return profileName;
	}
	/**
	 * @return port number of the destination server
	 */
	public int getServerPort() {
		return serverPort;
	}
	
	/**
	 * @return epoch time at which the operation started
	 */
	public long getStartedOn() {
		return startedOn;
	}
	
	/**
	 * @return value set in the field folderCount
	 */
	public int getFolderCount(){
		return folderCount;
	}
	
	/**
	 * @return Client's email address, if known
	 */
	public String getUserEmail(){
		return userEmail;
	}
	
	public int getStorageMode(){
		if (!new ErrorJob(0, 0L).isBitSet(backupOptions, 7)) return 0;
		if (new ErrorJob(0, 0L).isBitSet(backupOptions, 8)) return 1;
		return 2;
		
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isDeleted(){
		return deleted;
	}
	
	/**
	 * @return true if the token expires and it is expired.
	 * <b>Note</b> This function never considers the token that expires but has not expired
	 */
	public boolean isExpired(){
		if (expiresAt<=0) return false; //zero or -ve value specified, returning false
		if (expiresAt < System.currentTimeMillis()) return true;
		return false; 
	}
	/**
	 * Checks if the attribute <i>profileName</i> starts with label for a sandbox profile
	 * @param returnTrueIfForOneFolderOnly, When set to true, returns false even when profileName starts with the sandbox
	 * label if the storage mode is zero 
	 */
	public boolean isSandboxProfile(boolean returnTrueIfForOneFolderOnly){
		if (returnTrueIfForOneFolderOnly){
			return (profileName.startsWith("sboxp_") && getStorageMode()>0);
		}
		return profileName.startsWith("sboxp_");
	}
	
	/**
	 * Just deletes the temporary files
	 */
	public void deleteTempFiles(){
		if (tempFiles == null) return;
		
		try {
			for (File afile:tempFiles) {
				afile.delete();
			}
		}catch (Throwable e) {
			// Do nothing
		}
		tempFiles = null;
	}
	
	/*****************************************************************************************************************************/
	/* Setters */
	
	/**
	 * Sets the value of <i>csvFileName</i> 
	 */
	public void setCsvFileName(String csvFileName) {
		this.csvFileName = csvFileName;
	}
	
	/**
	 * Sets the value of <i>lastActivityOn</i> 
	 */
	public void setLastActivityOn(long lastActivityOn) {
		this.lastActivityOn = lastActivityOn;
	}
	
	/**
	 * Sets the <i>nextRunTime<i> with <i>nextRunForThisJobAfterThis<i>
	 */
	public void setNextRunTime(long nextRunForThisJobAfterThis){
		this.nextRunTime = nextRunForThisJobAfterThis;
	}
	
	/**
	 * Sets the <i>lastStatus<i> with <i>statusMessage<i>
	 */
	public void setLastStatus(String statusMessage){
		this.lastStatus = statusMessage;
	}
	
	/**
	 * Sets <i>lastStatus</i> after adding the file path to it given statusMessage 
	 */
	public void setStatusForFile(String statusMessage, String filePath){
		if ((filePath!=null) && (basePath!=null) && filePath.startsWith(basePath)){
			// Cut the filepath if it contains the basePath
			setLastStatus(statusMessage + filePath.substring(basePath.length()));
		}else{
			// If the base path is not specified or if the given file path does not start with the base path
			setLastStatus(statusMessage + " " + filePath);
		}
	}
	
	/**
	 * Sets the value of totalErrors 
	 */
	public void setTotalErrors(int totalErrors){
		this.totalErrors = totalErrors;
	}

	/**
	 * Sets the value of totalFiles with <i>totalFiles</i> 
	 */
	public void setTotalFiles(int totalFiles){
		this.totalFiles = totalFiles;
	}
	
	/**
	 * Returns a short summary of this job
	 */
	@Override
	public String toString() {
	    StringBuffer answer = new StringBuffer(512);
	    answer.append("       Client IP: " + clientIp).append("\r\n");
	    answer.append("      User Email: " + userEmail).append("\r\n");
        answer.append("    Profile name: " + profileName).append("\r\n");
        answer.append("      Started on: " + CommonUtils.formatDateAndTime(startedOn)).append("\r\n");
        answer.append("Last activity on: " + CommonUtils.formatDateAndTime(lastActivityOn)).append("\r\n");
        answer.append("     Last status: " + lastStatus).append("\r\n");
        return answer.toString();
	}
}
