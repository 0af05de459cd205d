/*
 * Decides which names sync should skip. On macOS it skips .DS_Store, on Windows desktop.ini, and
 * on Windows the $Recycle.bin and System Volume Information folders.
 */
package com.velronia.syncrify.util;

import java.io.File;

import app.util.OsDetector;

public class IgnoredFiles {

	public static boolean isIgnoredFile(File candidate){
		return isIgnoredFileName(candidate.getName());
	}

	public static boolean isIgnoredFileName(String candidate){
		// A null name is treated as not ignored instead of failing.
		if (candidate==null) return false;
		candidate = candidate.toLowerCase();
		
		if (OsDetector.isMac()){
			if (candidate.equalsIgnoreCase(".DS_Store"))  return true;
			
		}else if (OsDetector.isWindows()){
			if (candidate.equalsIgnoreCase("desktop.ini"))  return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true for Windows system folders that are ignored, like $Recycle.bin and System Volume Information. 
	 */
	public static boolean isIgnoredFolder(String folderName){
		
		// On any other OS no folder is ignored. On Windows folderName must not be null, since
		// equalsIgnoreCase is called on it.
		if (OsDetector.isWindows()){
			if (folderName.equalsIgnoreCase("$Recycle.bin"))  return true;
			if (folderName.equalsIgnoreCase("System Volume Information"))  return true;
		}
		return false;
	}
}
