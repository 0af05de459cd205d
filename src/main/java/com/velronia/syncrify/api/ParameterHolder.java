package com.velronia.syncrify.api;

import java.io.File;

/**
 * Parameters of {@link SyncrifyAPI#synchronizeFiles(ParameterHolder)}: what to synchronize,
 * where to and with which server credentials.
 */
public interface ParameterHolder {

	/** Direction of the synchronization, as in a profile: 0 client to server, 1 two-way, 2 server to client. */
	public int getDirection();

	public String getPassword();

	/** Selection filter applied to the starting folder; empty for none. */
	public String getSelectionFilter();

	/** Path on the server to synchronize the files to. */
	public String getServerPath();

	public String getServerUrl();

	/** Local folder or file to synchronize. */
	public File getStartingFile();

	public String getUserId();

	public boolean isCompressionEnabled();

	public boolean isDeleteFilesFromServer();
}
