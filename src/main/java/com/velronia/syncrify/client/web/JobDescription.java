package com.velronia.syncrify.client.web;

import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;

import java.io.File;

/**
 * Describes a backup or restore job started from the web client. Kept in the session (currJobDesc)
 * while the user is asked whether a locked profile may be released.
 */
public class JobDescription {
	public boolean backup;
	public boolean scheduled;
	public boolean showStatus;
	public boolean recursive;
	public boolean doNotRestoreDeletedFiles;
	public boolean fromWeb;
	public boolean runInBackground = true;	// the status page polls while the job runs
	public ClientProfile2 profile;
	public BackupSelectionEntry selection;
	public BackupEventListener2 listener;
	public File selectedFileOrFolder;
	public File topLevelFolder;
}
