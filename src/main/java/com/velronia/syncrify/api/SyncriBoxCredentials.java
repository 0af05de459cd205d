package com.velronia.syncrify.api;

import java.util.Objects;

/**
 * Server URL and login of a SyncriBox user. The folder bitmap selects the special folders
 * to back up: 1 desktop, 2 documents, 4 music, 8 pictures, 16 videos.
 */
public class SyncriBoxCredentials {

	private String serverUrl;
	private String uid;
	private String pwd;
	private int folderBitmap;

	public SyncriBoxCredentials() {
	}

	public SyncriBoxCredentials(String serverUrl, String uid, String pwd) {
		this.serverUrl = serverUrl;
		this.uid = uid;
		this.pwd = pwd;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getFolderBitmap() {
		return folderBitmap;
	}

	/** True when server URL, login and password are all given. */
	public boolean isComplete() {
		return !isEmpty(serverUrl) && !isEmpty(uid) && !isEmpty(pwd);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SyncriBoxCredentials))
			return false;
		SyncriBoxCredentials that = (SyncriBoxCredentials) other;
		return Objects.equals(serverUrl, that.serverUrl) && Objects.equals(uid, that.uid) && Objects.equals(pwd, that.pwd);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, uid, pwd);
	}
}
