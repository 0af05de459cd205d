package com.velronia.syncrify.client.view;

import java.io.File;

import com.velronia.syncrify.client.BackupSelectionEntry;

/**
 * Callbacks of the backup-set tree (FileTreeView) to its owner.
 */
public interface ProgressListener {

	/** A file or folder was dropped onto the tree; currentFile counts from 1 up to totalFiles. */
	void onFileDropped(Object sender, File droppedFile, int totalFiles, int currentFile);

	boolean restoreWithLog(File selectedFile, StringBuffer restoreLog, BackupSelectionEntry tempFileHolder);
}
