package com.velronia.syncrify.client;

import signature.SignatureProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/** 
 ** This class contains parameters necessary for a backup operation.
 */

public class BackupJobConfig {
	
	/**
	 * Flag, whether to compress the file before sending it to the server.
	 */
	private boolean tryToCompress;
		
	/**
	 * Top level folder (out of many that are being backed up) that is currently
	 * being processed.
	 */
	private int currentTopLevelFolder;
	
	private String serverPath;
	
	/**
	 * The name of the profile that 'owns' the current backup operation
	 */
	private String profileName;
	
	/**
	 * List of files and folders that need to be excluded from backup
	 */
	private List<String> excludedFiles;
	
	/**
	 * The direction this job is currently running in.
	 */
	private int direction; 	
	
	/**
	 * Type of backup
	 */
	private int backupType;
	
	/**
	 * Authenticated name of the user
	 */
	private String uid;
	
	/**
	 * User's authenticated password
	 */
	private String password;
	
	/**
	 * URL of the backup server to contact
	 */
	private String remoteServer;
	
	private File folderNameForReporting;
	
	private File selectedFileOrFolder = null;
	
	private boolean deleteFromServer;
	
	private boolean synchronizeFiles;
	
	/**
	 * Server URL for generic binary operations
	 */
	private String serverUrlForBinaryOperation;
	
	/**
	 * Path on the local drive to be backed up
	 */
	private File backupFolder;
	
	/**
	 * Backup log writer
	 */
	private DataOutputStream backupLogWriter;
	
	private String dynamicProfileName;
	
	/**
	 * Encryption password specified for this backup profile. This is the key
	 * used to encrypt data if needed. 
	 */
	private String encryptionPassword;
	
	/**
	 * Backup job number
	 */
	private int jobNumber;
	
	/**
	 * Operation patterns filter to be applied.
	 */
	private String selectionFilter;
	
	/**
	 * Profile Object associated with this job configuration (typically the master/owner profile)
	 */
	private ClientProfile2 profile;
	
	/**
	 * The constructor always overwrites this default.
	 */
	private boolean vssAndRoot = false;
	
	private SignatureProvider signatureProvider;
	
	/**
	 * MD5 of the encrypted file.
	 */
	private String md5OfEncryptedFile;
	
	/**
	 * Whether processing is forced onto a single thread.
	 */
	private boolean forceSingleThread;
	
	/**
	 * Accelerated port for data transfer
	 */
	private int acceleratedPort;
	
	/**
	 * Indication of whether accelerated binary transfer port can be used  
	 */
	private int acceleratedPortStatus;
	
	private String baitFileName;
	
	private boolean recursive;
	
	private boolean dynamicTLF;
	
	private boolean localCacheEnabled;
	
	private int buildNumberOnServer;
	
	/**
	 * Passed through unchanged; no unit or range is enforced here.
	 */
	private int syncWaitTime;
	
	/**
	 * Only the values passed here are set at construction. The port, port status, bait file name,
	 * dynamic profile name, MD5, single-thread, cache, dynamic TLF and selection fields stay
	 * false, 0 or null until their setters run.
	 */
	public BackupJobConfig( int buildNumber, ClientProfile2 masterProfileAssociatedWithThisJobConfig,
			int pJobNumber, boolean pCompress,  
			String uid, String password, String profileName, 
			File currentFolderToBackup, String remoteServer , String serverUrlForBinaryOperation, String serverPath,
			List<String> l_excludedFiles, DataOutputStream backupLogWriter,
			String encryptionKey, String selectionFilterString, 
			File folderNameForReporting, boolean deleteFromServer, boolean synchronizeFiles,
			int currentTopLevelFolder, int direction, int backupType,
			boolean vssAndRoot, SignatureProvider signatureProvider, int syncWaitTime ) {

		this.buildNumberOnServer	            = buildNumber;
		this.jobNumber 							= pJobNumber;
		this.tryToCompress 						= pCompress;
		this.uid 								= uid;
		this.password 							= password;
		this.profileName 						= profileName;
		this.backupFolder 						= currentFolderToBackup;
		this.remoteServer 						= remoteServer;
		this.serverUrlForBinaryOperation 		= serverUrlForBinaryOperation;
		this.serverPath 						= serverPath;
		// The list and the log stream are stored as given, not copied, so later changes by the
		// caller show through the getters and the stream is shared with whoever opened it.
		this.excludedFiles 						= l_excludedFiles;
		this.backupLogWriter	 				= backupLogWriter;
		this.encryptionPassword 				= encryptionKey;
		this.selectionFilter 					= selectionFilterString;
		this.folderNameForReporting 			= folderNameForReporting;
		this.deleteFromServer 					= deleteFromServer;
		this.synchronizeFiles					= synchronizeFiles;
		this.currentTopLevelFolder 				= currentTopLevelFolder;
		this.direction 		 					= direction;
		this.backupType							= backupType;
		this.vssAndRoot							= vssAndRoot;
		this.profile							= masterProfileAssociatedWithThisJobConfig;
		this.signatureProvider								= signatureProvider;
		this.syncWaitTime						= syncWaitTime;
	}

	/**
	 * Stays 0 until setAcceleratedPortStatus is called.
	 */
	public int getAcceleratedPortStatus() {
		return this.acceleratedPortStatus;
	}
	
	public File getBackupFolder() {
		return this.backupFolder;
	}

	public DataOutputStream getBackupLogWriter() {
		return this.backupLogWriter;
	}

	public int getBackupType() {
		return this.backupType;
	}

	public String getBaitFileName() {
		return this.baitFileName;
	}

	public int getBuildNumberOnServer() {
		return this.buildNumberOnServer;
	}
	public int getCurrentTopLevelFolder() {
		return this.currentTopLevelFolder;
	}
	
	public int getDirection() {
		return this.direction;
	}
	public String getDynamicProfileName() {
		return this.dynamicProfileName;
	}
	
	public String getEncryptionPassword() {
		return this.encryptionPassword;
	}
	
	public List<String> getExcludedFiles() {
		return this.excludedFiles;
	}
	
	public File getFolderNameForReporting() {
		return this.folderNameForReporting;
	}

	public int getJobNumber() {
		return this.jobNumber;
	}
	
	public String getMd5OfEncryptedFile() {
		return this.md5OfEncryptedFile;
	}
	
	public SignatureProvider getSignatureProvider() {
		return this.signatureProvider;
	}

	public String getPassword() {
		return this.password;
	}

	public ClientProfile2 getProfile() {
		return this.profile;
	}
	public String getProfileName() {
		return this.profileName;
	}

	public String getRemoteServer() {
		return this.remoteServer;
	}
	/**
	 * Returns only the host part of the remote server URL, without scheme, port or path. A value
	 * java.net.URL cannot parse gives null rather than an exception.
	 */
	public String getRemoteHost() {
		
		try {
			return new URL( getRemoteServer()).getHost();
		} catch (MalformedURLException e) {
			return null;
		}
		
	}
	
	public File getSelectedFileOrFolder() {
		return this.selectedFileOrFolder;
	}

	public String getSelectionFilter() {
		return this.selectionFilter;
	}

	public String getServerPath() {
		return this.serverPath;
	}

	public String getServerUrlForBinaryOperation() {
		return this.serverUrlForBinaryOperation;
	}
	
	public int getSyncWaitTime() {
		return this.syncWaitTime;
	}

	public String getUid() {
		return this.uid;
	}
	
	public boolean isDeleteFromServer() {
		return this.deleteFromServer;
	}
	
	public boolean isDynamicTLF() {
		return this.dynamicTLF;
	}

	public boolean isForceSingleThread() {
		return this.forceSingleThread;
	}
	
	public boolean isLocalCacheEnabled() { return this.localCacheEnabled; }
	
	public boolean isRecursive() {
		return this.recursive;
	}
	
	public boolean isSynchronizeFiles() {
		return this.synchronizeFiles;
	}

	public boolean isTryToCompress() {
		return this.tryToCompress;
	}

	public boolean isVssAndRoot() {
		return this.vssAndRoot;
	}

	public void setAcceleratedPort( int port ) {
		acceleratedPort = port;
	}

	public void setAcceleratedPortStatus(int acceleratedPortStatus) {
		this.acceleratedPortStatus = acceleratedPortStatus;
	}

	public void setBaitFileName( String baitFileName ) {
		this.baitFileName = baitFileName;
	}

	public void setDynamicProfileName(String dynamicProfileName) {
		this.dynamicProfileName		= dynamicProfileName;
	}
	public void setDynamicTLF(boolean dtlf) {
		this.dynamicTLF = dtlf;
	}
	
	public void setForceSingleThread(boolean b) {
		this.forceSingleThread = b;
	}
	
	public void setLocalCacheEnabled(boolean b) { this.localCacheEnabled = b; }

	public void setMd5OfEncryptedFile( String encryptedFileMD5 ) {
		this.md5OfEncryptedFile	= encryptedFileMD5;
	}
	
	/**
	 * The file and its recursive flag are set together, so the flag always belongs to the current
	 * selection. Until this is called the selection is null and recursion is off.
	 */
	public void setSelection( File selected, boolean recursive ) {
		this.selectedFileOrFolder 	= selected;
		this.recursive 				= recursive;
	}
}
