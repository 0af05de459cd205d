package com.velronia.syncrify.client;

/**
 * The profile's advanced options, edited in AdditionalOptionsDialog on a copy and written to the profile on save.
 * timeZoneOffset 0 means "remote copy"; emailFlag ClientProfile.DEFAULT_SERVICE_MODE means "e-mail only on error".
 */
public class BackupOptions implements Cloneable {

	private int backupType;
	private int timeZoneOffset;
	private int timeZoneOffsetAtCreateTime = -1;
	private int emailFlag;
	private boolean useClientCache;
	private boolean deleteFilesAfterBackup;
	private boolean sharedProject;
	private boolean skipNewer;
	private boolean versioningFlag;
	private boolean detectFileRename;
	private String creator;

	public BackupOptions copy() {
		try {
			return (BackupOptions) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getBackupType() { return backupType; }
	public void setBackupType(int backupType) { this.backupType = backupType; }
	public int getTimeZoneOffset() { return timeZoneOffset; }
	public void setTimeZoneOffset(int timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }
	public int getTimeZoneOffsetAtCreateTime() { return timeZoneOffsetAtCreateTime; }
	public void setTimeZoneOffsetAtCreateTime(int offset) { this.timeZoneOffsetAtCreateTime = offset; }
	public int getEmailFlag() { return emailFlag; }
	public void setEmailFlag(int emailFlag) { this.emailFlag = emailFlag; }
	public boolean isUseClientCache() { return useClientCache; }
	public void setUseClientCache(boolean useClientCache) { this.useClientCache = useClientCache; }
	public boolean isDeleteFilesAfterBackup() { return deleteFilesAfterBackup; }
	public void setDeleteFilesAfterBackup(boolean delete) { this.deleteFilesAfterBackup = delete; }
	public boolean isSharedProject() { return sharedProject; }
	public void setSharedProject(boolean sharedProject) { this.sharedProject = sharedProject; }
	public boolean isSkipNewer() { return skipNewer; }
	public void setSkipNewer(boolean skipNewer) { this.skipNewer = skipNewer; }
	public void setVersioningFlag(boolean versioningFlag) { this.versioningFlag = versioningFlag; }
	public boolean isDetectFileRename() { return detectFileRename; }
	public void setDetectFileRename(boolean detectFileRename) { this.detectFileRename = detectFileRename; }
	public String getCreator() { return creator; }
	public void setCreator(String creator) { this.creator = creator; }
}
