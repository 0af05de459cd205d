package com.velronia.syncrify.util;

import app.file.FileMover;

import java.io.File;

public class DuplicateFileRemover {
	
	/**
	 * Example: with suffix ".dup", "a.txt.dup" counts as a duplicate only if "a.txt" exists in the
	 * same folder. Returns true only in that case.
	 */
	public boolean removeDuplicate(File file, String suffix, File duplicatesLocation) {
		
		if (file == null || suffix == null) {
			return false;
		}
		
		if (!file.getName().endsWith(suffix)) {
			return false;
		}
		
		int firstOcuraance = file.getName().lastIndexOf(suffix);
		if (firstOcuraance < 0) {
			return false;
		}
	
		String fileNameWithoutSuffix = file.getName().substring(0, firstOcuraance);
		File complement = new File(file.getParentFile(), fileNameWithoutSuffix);
		
		// No such file
		if (!complement.exists()) {
			return false;
		}
		
		// The file does exits, means this a duplicate file
		if (duplicatesLocation != null && duplicatesLocation.isDirectory()) {
        	File movedFile = new File(duplicatesLocation, file.getName());
        	FileMover.getInstance().renameFile(file, movedFile);   // move the current file out of the local file store to avoid any futher processing 
		} 
		
		// Runs whether or not a move happened. Without a usable duplicates folder the file is
		// simply deleted.
		file.delete();
		return true;
	}
}
