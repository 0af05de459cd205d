package com.velronia.syncrify.api;

import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;

import app.util.CommonUtils;

/**
 * Holds and computes status of a local directory or file against its mate on the
 * remote server. This class is used to display and allow analysis of files that are 
 * either missing on the server or are different from client
 */
public class FileStatusHolder implements Comparable<FileStatusHolder> {
	/**
	 * getStatusString and getStatusString4Html switch on these literal values 0 to 6. Renumbering
	 * a constant means updating both switches as well.
	 */
	final static public int FS_INVALID 				= 0;
	final static public int FS_NEW_ON_CLIENT 		= 1;
	final static public int FS_NOT_FOUND_ON_CLIENT 	= 2;
	final static public int FS_NEWER_ON_SERVER 		= 3;
	final static public int FS_NEWER_ON_CLIENT 		= 4;
	final static public int FS_SIZE_MISMATCHED 		= 5;
	final static public int FS_FILE_MATCHED			= 6;
	
	// When comparing LastModifiedDate, check if client and server times are with in this range 
	// at the time of comparison.
	private static long timeMatchPadding = Integer.parseInt (System.getProperty ("syncrify.fileDateCompPadding", "4000"));
	
	private File localFile;
	/**
	 * A value of -1 means no server copy is recorded. Until setSizeOnServer stores a real size,
	 * getStatus reports FS_NEW_ON_CLIENT and the remote getters show "N/A".
	 */
	private long sizeOnServer = -1;
	private long lastModifiedOnServer;
	
	/**
	 * Compare the two LocalFileStatusHolder absolute file paths
	 */
	@Override
	public int compareTo(FileStatusHolder anotherStatus) {		
		// Orders holders by absolute path string. localFile must be set on both holders or this
		// throws NullPointerException.
		return localFile.getAbsolutePath().compareTo(anotherStatus.localFile.getAbsolutePath());
	}
	
	/**
	 * Two holders are equal when their local files have the same absolute path
	 */
	@Override
	public boolean equals (Object anotherStatus) {
		if (anotherStatus instanceof FileStatusHolder) {
			return localFile.getAbsolutePath().equals(((FileStatusHolder)anotherStatus).localFile.getAbsolutePath());
		}
		return false;
	}

	/**
	 * Hash code consistent with equals, based on the local file's absolute path
	 */
	@Override
	public int hashCode () {
		return localFile.getAbsolutePath().hashCode();
	}
	
	public long getLastModifiedOnServer() {
		return lastModifiedOnServer;
	}
	
	public File getLocalFile() {
		return localFile;
	}
	
	public String getLocalFileLMD () {
		if (!localFile.exists()) {
			return "N/A";
		}
		return CommonUtils.formatDateAndTime (localFile.lastModified());
	}
	
	public String getLocalFileSize() {
		if (!localFile.exists()) {
			return "N/A";
		}
		return CommonUtils.formatFileSize (localFile.length());
	}
	
	/**
	 * Return String indicating the remote file's last modified date
	 */
	public String getRemoteFileLMD() {
		if (sizeOnServer == -1) {
			return "N/A";
		}
		return CommonUtils.formatDateAndTime(lastModifiedOnServer);
	}
	
	/**
	 * Return human readable remote file size
	 */
	public String getRemoteFileSize() {
		if (sizeOnServer == -1) {
			return "N/A";
		}
		return CommonUtils.formatFileSize(sizeOnServer);
	}
	
	public long getSizeOnServer() {
		return sizeOnServer;
	}
	
	/**
	 * The order of checks decides which status wins. A local file that does not exist is reported
	 * before server size is looked at. A time difference is reported before size, so a size
	 * mismatch appears only when times agree. With the default padding of 4000 ms, local 10000 and
	 * server 13500 differ by 3500 and count as matched. Server 14000 differs by exactly 4000,
	 * which is not below the padding, so the result is FS_NEWER_ON_SERVER.
	 */
	public int getStatus () {
		if (localFile == null) {
			return FS_INVALID;
		}
		
		// This holds even when sizeOnServer is -1, so a file missing on both sides reads as not
		// found on client.
		if (!localFile.exists()) {
			return FS_NOT_FOUND_ON_CLIENT;
		}
		
		if (sizeOnServer == -1) {
			return FS_NEW_ON_CLIENT;
		}
		
		// Both files exist at this point
		// Check if the file is older or newer

		boolean timeMatched = (Math.abs (localFile.lastModified() - lastModifiedOnServer) < timeMatchPadding); 
		if (!timeMatched) {
			
			// The difference is greater than allowable padding, now check which is greater
			if (localFile.lastModified() < lastModifiedOnServer) {
				// Client file is older
				return FS_NEWER_ON_SERVER;
			}
			
			// Server file is older
			return FS_NEWER_ON_CLIENT;
		}
		
		// Date and time match but size does not
		if (localFile.length() != sizeOnServer) {
			return FS_SIZE_MISMATCHED;
		}
		
		// Date, time and size matched
		return FS_FILE_MATCHED;
		
	}
	
	/**
	 * Case labels mirror the FS_ constants. The null return is reached only if getStatus yields a
	 * code outside 0 to 6.
	 */
	public String getStatusString () {
		int status = getStatus();
		switch (status) {
			case 0 : return "Invalid and/or error";
			case 1 : return "File not found on server";
			case 2 : return "File not found on client";
			case 3 : return "Server has a newer copy";
			case 4 : return "Client has a newer copy";
			case 5 : return "Size does not match";
			case 6 : return "Matched";
		}
		return null;
	}
	
	/**
	 * Store last modified date of this file as it is on the server.
	 */
	public void setLastModifiedOnServer(long lastModifiedOnServer) {
		this.lastModifiedOnServer = lastModifiedOnServer;
	}
	
	public void setLocalFile (File localFile) {
		this.localFile = localFile;
	}

	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	@Override
	public String toString () {
		// Requires localFile to be set; unlike getStatus, this dereferences it with no null check.
		return new StringBuilder (localFile.getAbsolutePath()).append (" - ").append(getStatusString()).toString();
	}


	/**
	 * Returns HTML to show status messages in a colored fashion.
	 */
	public String getStatusString4Html () {
		// Same code mapping as getStatusString. Markers point right for client-side states and
		// left for server-side ones, and the text comes from LocalizedManager message keys.
		int status = getStatus();
		switch (status) {
			case 0 : return new StringBuilder ("<span class='stError'>&nbsp;&nbsp;").append(LocalizedManager.getInstance().getMessage("FDS_INVALID_ERROR")).append("</span>").toString();
			case 1 : return new StringBuilder ("<span class='stUpload'>&raquo; ").append(LocalizedManager.getInstance().getMessage("FDS_NOT_ON_SERVER")).append("</span>").toString();
			case 2 : return new StringBuilder ("<span class='stRestore'>&laquo; ").append(LocalizedManager.getInstance().getMessage("FDS_NOT_FOUND_ON_CLIENT")).append("</span>").toString();
			case 3 : return new StringBuilder ("<span class='stNewOnServer'>&laquo; ").append(LocalizedManager.getInstance().getMessage("FDS_SERVER_HAS_NEWER_COPY")).append("</span>").toString();
			case 4 : return new StringBuilder ("<span class='stNewOnClient'>&raquo; ").append(LocalizedManager.getInstance().getMessage("FDS_CLIENT_HAS_NEW_COPY")).append("</span>").toString();
			case 5 : return new StringBuilder ("<span class='stSizeMismatch'>&nbsp;&nbsp;").append(LocalizedManager.getInstance().getMessage("FDS_SIZE_NO_MATCH")).append("</span>").toString();
			case 6 : return new StringBuilder ("<span class='stMatched'>&nbsp;&nbsp;").append(LocalizedManager.getInstance().getMessage("FDS_MATCHED")).append("</span>").toString();
		}
		return null;
	}
}
