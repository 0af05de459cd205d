package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.CacheCapacityException;

import app.util.ExtensionFileFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <code>VersionFileLister</code>
 * Responsible for listing the versioned files for a given file. 
 * This class is not a collection
 */
public class VersionFileLister {
	/**
	 * Escape the characters that are special to regular expression parsing.
	 * Used to isolate the version files for a given file 
	 */
	private static String escapeForRegex(String orgFileName) {
		// Only the listed characters get a backslash; all others pass through unchanged. Example:
		// "a(1).txt" becomes "a\(1\)\.txt".
		if (orgFileName == null) return null;
		if (orgFileName.length() == 0) return "";
		
		StringBuffer answer = new StringBuffer(orgFileName.length() + 20);
		char[] orgChars = orgFileName.toCharArray();
		
		for (int i=0; i<orgChars.length; i++) {
			switch (orgChars[i]) {
			case '$':
			case '[':
			case ']':
			case '(':
			case ')':
			case '+': 
			case '.':
			case '{':
			case '}':
			case '|':
			case '?': 
				answer.append('\\').append(orgChars[i]);
				break;
			default:
				answer.append(orgChars[i]);
				break;
			}
		}
		return answer.toString();
	}

	
	/**
	 * Create a file name filter where the file name matches the version pattern
	 * @param orgFileName name of the original file
	 */
	public static FilenameFilter createVersionFilter (String orgFileName) {
		String fixedFileName = escapeForRegex(orgFileName);
		
		// Create and set filter for fetching versions
		ExtensionFileFilter adapter = new ExtensionFileFilter();
		adapter.setRegex(true);
		adapter.setFileType (3);
		// The accepted expression is the escaped name followed by the version pattern, e.g.
		// "a\.txt\.[\d]+_[\d]+_[\d]+_synver".
		adapter.addAcceptedExtension(fixedFileName + VersionFile.versionPattern());
		
		return adapter;
	}	

	/**
	 * Creates and returns a list of versions, sorted by date or by version number.
	 * Returns null if the file does not exist or its folder cannot be listed.
	 * @param originalFile reference to the file
	 * @param sortByDate whether to order by date or verNum
	 */
	public List<VersionFile> listVersions (File originalFile, boolean sortByDate) {
		// Returns null, not an empty list, so callers must check. Versions whose original file is
		// gone are not listed.
		if ( !originalFile.exists() ) 
			return null;
		
		List<VersionFile> answer = new ArrayList<VersionFile>();
		
		// Get the listing
		File [] versionFiles = originalFile.getParentFile().listFiles (createVersionFilter (originalFile.getName()));
		
		if ( versionFiles == null )
			return null;
		
		// Iterate over all the entries and create a version file
		for (int i=0; i<versionFiles.length; i++) {
			try {
				VersionFile oneHolder = new VersionFile (versionFiles[i].getName());
				oneHolder.setLastModified(versionFiles[i].lastModified());
				
				// Only keep files whose names start with the original file name
				if ( versionFiles[i].getName().startsWith (originalFile.getName()))
					answer.add (oneHolder);
			} catch (CacheCapacityException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			
		}
		if ( sortByDate ) 
			Collections.sort(answer, new Comparator() {
				public int compareByDate (VersionFile o1, VersionFile o2) {
					if ( o2.lastModified < o1.lastModified ) return -1;
					if ( o2.lastModified > o1.lastModified ) return 1;
					return 0;
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareByDate((VersionFile)o1, (VersionFile)o2);
				}
				
			});
		else
			Collections.sort(answer);
		return answer;
		
	}
}
