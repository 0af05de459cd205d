package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

/**
 * An excluded file or folder as shown by the web front end: its local and its server path.
 */
public class ExcludedFileHolderFE implements Serializable {
	private static final long serialVersionUID = 1L;

	private String localPath;
	private String serverPath;

	public ExcludedFileHolderFE(String localPath, String serverPath) {
		this.localPath = localPath;
		this.serverPath = serverPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getServerPath() {
		return serverPath;
	}
}
