package com.velronia.syncrify.util;

import com.velronia.syncrify.client.fx.FileVersionRecord;

import com.velronia.syncrify.client.CacheCapacityException;

import java.io.File;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * This is the remote data structure that refers to a single version. Information is fetched from the server
 * and instances of this data structure capture individual version records. <br/>
 * 
 * One of the key public methods in this class is {@link #toFileVersionRecord()} which returns the corresponding
 * {@link FileVersionRecord} counterpart. 
 */
public class ServerVersionFile extends VersionFile {

	/**
	 * Returns the file name prefix for the given version number.
	 */
	public static String versionPrefix(int version) {
		// No padding is applied: version 7 gives "ver7_" and version 12 gives "ver12_".
		return CommonUtils.replaceFirst("ver###_", "###", version + "");
	}
	
	/**
	 * Creates a version prefixed version of the file name and returns a file reference to the new file.
	 * 
	 * @param selectedFile input file
	 * @param selectedVersionNumber integer to use in the prefix
	 * @return the file reference with the version prefix
	 */
	public static File prefixedFileFor (File selectedFile, int selectedVersionNumber) {
		return new File (selectedFile.getParentFile(), versionPrefix(selectedVersionNumber) + selectedFile.getName());
	}
	
	/**
	 * Expects "version_size_lastModified", the same order toString writes, e.g.
	 * "3_1024_1700000000000". blockSize keeps the -1 set by the no-arg superclass constructor.
	 */
	public ServerVersionFile(String oneLine) throws CacheCapacityException {
		if ( oneLine == null || oneLine.trim().length() == 0) 
			throw new CacheCapacityException("Invalid line encountered.");
		
		DelimitedTokens tokens = new DelimitedTokens(oneLine, "_");
		try {
			this.versionNumber = Integer.parseInt( tokens.getToken(0) );
			this.fileSize = Long.parseLong( tokens.getToken(1) );
			this.lastModified = Long.parseLong( tokens.getToken(2) );
		} catch ( Exception e) {
			// A missing or non-numeric field of any kind surfaces as this single exception type.
			throw new CacheCapacityException("Server did not return data as expected.");
		}
	}
	
	/**
	 * Convenience method to get an equivalent {@link FileVersionRecord} instance
	 */
	public FileVersionRecord toFileVersionRecord() {
		return new FileVersionRecord(versionNumber, lastModified, fileSize);
	}

}
