/*
 * Holds the settings chosen for a restore: the source and target folders, whether the target
 * differs, recursion, versioning, whether deleted files are skipped, how far back to go, and how
 * newer files are handled. It only stores values; nothing here validates them or ties the fields
 * together.
 */
package com.velronia.syncrify.client;

public class RestoreOptions {

	private String  originalFolderPath;
	private String  restoreFolderPath;
	private boolean restoreFolderChanged;
	private boolean recursive;
	private boolean versioningEnabled;
	private boolean doNotRestoreDeletedFiles;
	/**
	 * This is 0 until set, and nothing here defines its unit.
	 */
	private long 	dateToGoBack;
	
	/**
	 * These are the two values meant for options, but setOptions accepts any short without
	 * checking it against them.
	 */
	public static final short SKIP_NEWER_FILES = 1;
	public static final short COPY_NEWER_FILES = 2;
	
	/**
	 * A new instance skips newer files unless setOptions is called.
	 */
	private short 	options = SKIP_NEWER_FILES;

	public long getDateToGoBack() {
		return dateToGoBack;
	}

	public short getOptions() {
		return options;
	}

	public String getOriginalFolderPath() {
		return originalFolderPath;
	}

	public String getRestoreFolderPath() {
		return restoreFolderPath;
	}

	public boolean isDoNotRestoreDeletedFiles() {
		return doNotRestoreDeletedFiles;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public boolean isRestoreFolderChanged() {
		return restoreFolderChanged;
	}

	public boolean isVersioningEnabled() {
		return versioningEnabled;
	}

	public void setDateToGoBack(long dateToGoBack) {
		this.dateToGoBack = dateToGoBack;
	}

	public void setDoNotRestoreDeletedFiles(boolean doNotRestoreDeletedFiles) {
		this.doNotRestoreDeletedFiles = doNotRestoreDeletedFiles;
	}

	public void setOptions(short options) {
		this.options = options;
	}

	public void setOriginalFolderPath(String originalFolderPath) {
		this.originalFolderPath = originalFolderPath;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public void setRestoreFolderChanged(boolean restoreFolderChanged) {
		this.restoreFolderChanged = restoreFolderChanged;
	}

	public void setRestoreFolderPath(String restoreFolderPath) {
		this.restoreFolderPath = restoreFolderPath;
	}

	public void setVersioningEnabled(boolean versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	
}
