package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import app.util.DelimitedTokens;

/**
 * Describes the ransomware bait file: its name, size, last modified time and MD5, as reported by the
 * server (operation rw, st=meta) or as saved in a profile (<code>size|lastModified|md5|name</code>),
 * together with the profile's ransomware protection state.
 */
public class FileMetaInfo {

	public enum Status { inactive, active }

	public long size = -1;
	public long lastModified;
	public String md5;
	public String name;
	public boolean exists;
	public Status status = Status.inactive;

	public FileMetaInfo() {
	}

	/**
	 * @param meta the meta data saved in a profile, may be null or empty
	 */
	public FileMetaInfo(String meta) {
		DelimitedTokens tokens = new DelimitedTokens(meta, "|", true);
		if (tokens.countTokens() < 4)
			return;
		try {
			size = Long.parseLong(tokens.getToken(0));
			lastModified = Long.parseLong(tokens.getToken(1));
		} catch (NumberFormatException e) {
			LoggingFW.log(30000, this, "Invalid ransomware file meta: " + meta);
			return;
		}
		md5 = tokens.getToken(2);
		name = tokens.getRemainder(2);
		exists = size > 0;
	}

	/**
	 * Sets the status from the profile's ransomware state: 1 means the protection is active.
	 */
	public void setRansomwareState(int ransomwareState) {
		status = ransomwareState == 1 ? Status.active : Status.inactive;
	}

	/**
	 * Returns the selection filter pattern matching the bait file, or an empty string when the
	 * protection is not active.
	 */
	public String getPattern() {
		if (status != Status.active || name == null)
			return "";
		return name;
	}

	/**
	 * Downloads a copy of the bait file from the server.
	 *
	 * @param serverUrl server holding the bait file
	 * @return the downloaded copy in a temporary file, or null if it could not be downloaded
	 */
	public File findBaitFile(String serverUrl) {
		try {
			return new SyncriServerClient().downloadRwFile(serverUrl);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to download the bait file from " + serverUrl + ". " + e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() {
		return size + "|" + lastModified + "|" + (md5 == null ? "" : md5) + "|" + (name == null ? "" : name);
	}
}
