package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.velronia.syncrify.client.CacheCapacityException;
import app.file.FileMover;
import rsync.BlockHashHolder;
import rsync.FileBlock;
import rsync.RsyncUtils;

/**
 * A utility class to create versioned files. A version file stores the delta blocks, which are to be applied to the
 * current file to get to the previous version of the file. 
 */
public class FileVersionCreator {

	/**
	 * Computes and creates the version file obtained as a result of patching the old version of the file with the new version
	 * of the same file. The new file then replaces the older one.
	 * @param olderVersionFile, currently the file on the server
	 * @param newFile, file, which is received to be placed on the server 
	 * @return the version file, which stores the delta blocks required to convert the current file to the previous
	 * version, or null on failure 
	 */
	public File createDelta(File olderVersionFile, File newFile){
		int blockSize;
		RsyncUtils csUtils = new RsyncUtils();  

		// The block size depends on the lengths of both files.
		blockSize = csUtils.calculateBlockSize(newFile.length(), olderVersionFile.length());

		FileBlock[] allBlocks;
		List<BlockHashHolder> holders;
		try {
			// On the source copy, compute checksums
			allBlocks = csUtils.generateChecksums(newFile, blockSize);

			// Index the blocks and prepare the holders
			Map<Integer, List<BlockHashHolder>> hashedBlocks = csUtils.indexBlocksByAdler(allBlocks);
			csUtils.clearHolderState(hashedBlocks);
			holders = csUtils.selectHolders(hashedBlocks, (byte) 3);
			// The new file's blocks are indexed first and the older file is scanned against them.
			// The resulting delta therefore rebuilds the older version from the new file.
			csUtils.findMatches(olderVersionFile, hashedBlocks, blockSize, null, 
					allBlocks.length, false, true);
			
			// The version number is chosen before the delta is written: one past the highest
			// existing version.
			File deltaFile = nextVersionFile(olderVersionFile, blockSize);
			csUtils.createDelta(olderVersionFile, deltaFile, hashedBlocks, holders, blockSize, null);
			// The delta takes the older file's timestamp, which has to be read before replaceFile
			// overwrites that file.
			deltaFile.setLastModified(olderVersionFile.lastModified());
			
			if (FileMover.getInstance().replaceFile(newFile, olderVersionFile)){
				return deltaFile;
			}else{
				// If the new file could not replace the old one, the delta is removed so that no
				// version exists for an unchanged file. Null is returned.
				deltaFile.delete();
				LoggingFW.log(40000, this, "Unable to rename " + newFile.getAbsolutePath() + " to " + olderVersionFile.getAbsolutePath() + ". Patching did not occur while creating versions.");
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return null;
	}
	
	/**
	 * If there were more versions associated with the <i>fileOnServer</i> than specified by <i>numVersionsToKeepForJob</i>,
	 * the extra version files are deleted
	 */
	public void pruneOldVersions(File fileOnServer, int numVersionsToKeepForJob){
		VersionFileLister versions = new VersionFileLister();
		// Versions after the first numVersionsToKeepForJob in list order are deleted. For example,
		// keeping 3 of 5 listed versions deletes indexes 3 and 4, and keeping 0 deletes all.
		List<VersionFile> holders = versions.listVersions(fileOnServer, false);
		if (holders == null) return;
		// When the count equals the number to keep, the loop below would delete nothing anyway.
		if (holders.size()<numVersionsToKeepForJob) return;
		for (int i=numVersionsToKeepForJob;i<holders.size();i++){
			holders.get(i).versionedFileFor(fileOnServer).delete();
		}
		
	}
	
	/**
	 * @return, version number of the file. Could also be zero when not available
	 */
	protected int getVersionNumber(String fileName){
		try {
			VersionFile oneHolder = new VersionFile(fileName);
			return oneHolder.getVersionNumber();
		} catch (CacheCapacityException e) {
			LoggingFW.log(40000, "FileVersionCreator", e.getMessage());
			// A name that yields no version number counts as 0, so it never raises the next
			// version number.
			return 0;
		}	
	}
	
	/**
	 * Returns the file that would correspond to the next version of the original file on the server. 
	 */
	public File nextVersionFile(File originalFileOnServer, int blockSize){
		FilenameFilter adapter = VersionFileLister.createVersionFilter(originalFileOnServer.getName());
		// listFiles returns null if the parent cannot be listed. In that case numbering starts at
		// 1.
		File []previousVersions = originalFileOnServer.getParentFile().listFiles(adapter);
		
		int thisVer, lastVersionNum=0;
		if (previousVersions!=null){
			for (int i=0;i<previousVersions.length;i++){
				thisVer = getVersionNumber(previousVersions[i].getName());
				if (thisVer > lastVersionNum) lastVersionNum = thisVer;
			}
		}
		
		// For example, existing versions 1, 2 and 5 give 6 as the next version.
		lastVersionNum = lastVersionNum + 1;
	
		return VersionFile.versionedFile(originalFileOnServer, lastVersionNum, blockSize);
	}
	
}
