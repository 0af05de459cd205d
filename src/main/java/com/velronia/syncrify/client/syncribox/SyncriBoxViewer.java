package com.velronia.syncrify.client.syncribox;

import java.util.List;

/**
 * What the SyncriBox configuration window (SyncriBoxController) asks of the application that shows it.
 */
public interface SyncriBoxViewer {

	/** Quits the application when quit is true, otherwise only hides the window */
	void shutdownOrHide(boolean quit);

	/** Validates the credentials and, if the folder selection changed, restarts synchronization with the folders */
	void connectAndSync(String server, String uid, String pwd, List<FolderItem> folderNames, boolean folderSelectionChanged);

	/** Tests the credentials and, on success, takes over the server configuration */
	void saveCredentials(String server, String uid, String pwd);

	void showError(String caption, String msg);
}
