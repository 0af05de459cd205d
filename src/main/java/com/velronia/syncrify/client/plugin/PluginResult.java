/*
 * Value object that carries a restore dialog's outcome to the caller: the OK flag, the chosen
 * server version (null when none was picked) and, for the JavaFX dialog, the local staging folder.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.util.ServerVersionFile;

import java.io.File;

public class PluginResult  {
	
	/** Whether the user confirmed the restore */
	private boolean okPressed;
	private File stagingFolder;
	/**
	 * Remains null unless a dialog picks a version with a combo index above 0.
	 */
	private ServerVersionFile	selectedVersion = null;;
	
	public PluginResult() {
	}

	public ServerVersionFile getSelectedVersion() {
		return selectedVersion;
	}

	public boolean isOkPressed() {
		return okPressed;
	}

	public void setOkPressed(boolean okPressed) {
		this.okPressed = okPressed;
	}

	public void setSelectedVersion(ServerVersionFile versionHolder) {
		this.selectedVersion = versionHolder;
	}

	public File getStagingFolder() {
		return stagingFolder;
	}

	public void setStagingFolder(File stagingFolder) {
		this.stagingFolder = stagingFolder;
	}
}
