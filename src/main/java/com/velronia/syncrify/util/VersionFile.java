package com.velronia.syncrify.util;

import com.velronia.syncrify.client.LocalizedManager;

import com.velronia.syncrify.client.CacheCapacityException;

import java.io.File;

import app.regex.RegexUtils;
import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * Holder class that represents one version of a file on the server.
 */
public class VersionFile implements Comparable {
	/**
	 * Every version file name ends with this suffix, and versionPattern and both name builders
	 * depend on it.
	 */
	public static String versionSuffix = "_synver";
	
	protected int versionNumber;
	protected long fileSize;
	protected int blockSize;
	protected long lastModified;
	
	/**
	 * Convenience method to get the version file for a given file 
	 */
	public static File versionedFile(File originalFileOnServer, int verNum, int blockSize) {
		// Uses the current on-disk length, e.g. "a.txt" of 100 bytes, version 2, block 4096 gives
		// "a.txt.2_100_4096_synver".
		return new File(originalFileOnServer.getParentFile(), 
				originalFileOnServer.getName() + "." + verNum + "_" + originalFileOnServer.length() + "_" + blockSize + versionSuffix);
	}

	/**
	 * Returns the regular expression that can be used to get all the version numbers of a server file
	 */
	public static String versionPattern() {
		// The pattern is not anchored, so RegexUtils.search accepts it anywhere in a name.
		return "\\.[\\d]+_[\\d]+_[\\d]+" + versionSuffix;
	}	
		
	/**
	 * -1 marks the current file; getDisplayName checks for it.
	 */
	public VersionFile() {
		versionNumber = -1;
		fileSize = -1;
		blockSize = -1;
	}
	
	/**
	 * Create a new version file instance from the parameter
	 * @param fileName name of the file such as 'Bruegel.jpg.2_3018273_4096_synver'
	 */
	public VersionFile(String fileName) throws CacheCapacityException {
		if ( !RegexUtils.search(fileName, versionPattern()) )
			throw new CacheCapacityException (fileName + " does not appear to be a valid version file.");
		
		// The version fields contain no dot, so the last dot precedes them.
		// "Bruegel.jpg.2_3018273_4096_synver" yields 2, 3018273 and 4096.
		int dotPos = fileName.lastIndexOf('.');
		if ( dotPos == -1 )
			throw new CacheCapacityException (fileName + " does not appear to be a valid version file. Ending dot not found");

		String lastPart = fileName.substring (dotPos + 1);
		DelimitedTokens tokens = new DelimitedTokens (lastPart, "_");
		
		try {
			// lastModified is not part of the name; callers set it with setLastModified.
			this.versionNumber = Integer.parseInt( tokens.getToken(0));
			this.fileSize = Long.parseLong(tokens.getToken(1));
			this.blockSize = Integer.parseInt(tokens.getToken(2));
		} catch (Exception e) {
			throw new CacheCapacityException (fileName + " does not appear to be a valid version file." + e.getMessage());
		}		
	}
	
	/**
	 * Reversed order puts higher version numbers first: this=5 and o=3 gives -1, so sorting lists
	 * the newest version first.
	 */
	public int compareVersionNumber(VersionFile o) {
        if (o.versionNumber < versionNumber) return -1;
        if (o.versionNumber > versionNumber) return 1;
        return 0;
	}

	public String getDisplayName() {
		if ( versionNumber == -1 ) 
			return CommonUtils.formatDateAndTime(lastModified) +  " - " + LocalizedManager.getInstance().getMessage("VDLG_CURRENT");
		return CommonUtils.formatDateAndTime(lastModified) + " - " + LocalizedManager.getInstance().getMessage("VDLG_VERSION") + " " + versionNumber;
	}
	
	public long getTimeWithOffset (int timeZoneOffset) {
		// The offset is added in the same units as lastModified.
		return lastModified + timeZoneOffset;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	/**
	 * Get a file reference to the file on the server to the given file 
	 */	
	public File versionedFileFor (File originalFileOnServer) {
		return new File (originalFileOnServer.getParentFile(),
				originalFileOnServer.getName() + "." + versionNumber +  "_" + fileSize + "_" + blockSize + versionSuffix);
	}
	
	public int getVersionNumber() {
		return versionNumber;
	}	
	
	public void setLastModified(long lastModifiedDate) {
		this.lastModified = lastModifiedDate;	
	}
	
	@Override
	public String toString() {
		// The third field is lastModified, not blockSize, matching the order ServerVersionFile
		// parses.
		return versionNumber + "_" + fileSize + "_" + lastModified;
	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a VersionFile.
		return compareVersionNumber ((VersionFile) o);
	}
	
}
