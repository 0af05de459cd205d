package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProfileException;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.SelectionFilterParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds a cache of the local folder so one does not need to build the list by
 * asking the server every time. This cache represents folders and files in one
 * single folder, no recursive. 
 * 
 * IMPORTANT: This class does not manage any caching on the server.
 * 
 */
public class LocalFolderCache {
	/**
	 * A file stands for its parent folder, so deleting the cache of a file drops the cache of the
	 * whole folder. The folder is used as both storage and reporting folder, and the filter is
	 * empty because only the cache file location is needed.
	 */
	public static void removeCacheFor(final File candidateFile, String profileName, String serverPath) {
		if (candidateFile != null && candidateFile.exists()) {
			File candidateFolder;
			if (candidateFile.isDirectory() == true) {
				candidateFolder = candidateFile;
			} else {
				candidateFolder = candidateFile.getParentFile();
			}
			LocalFolderCache oneStatus = new LocalFolderCache(
					profileName, 
					serverPath, 
					candidateFolder.getAbsolutePath(),
					candidateFolder.getAbsolutePath(),
					"");
			// Only the name built with useMD5InName set to true is removed; a cache stored under
			// the other name form stays on disk.
			File cacheFile = oneStatus.getCacheFile(true);
			LoggingFW.log(10000, "LocalFolderStatus", "Deleting " + cacheFile.getAbsolutePath());
			cacheFile.delete();
		} else {
			LoggingFW.log(30000, "LocalFolderStatus", "Wanted to remove cache " +
					"but candidate file is either null or does not exist: " + 
					(candidateFile == null ? "NULL" : candidateFile.getAbsolutePath()));
		}
	}

	/**
	 * When either flag is false, addFile and writeCache do nothing and needsRebuild always asks
	 * for a rebuild.
	 */
	protected boolean enabled = true;
	protected boolean valid = true;
	protected String selectionFilter;
	
	/**
	 * The actual content of the folder that represents each file and folder. Each line
	 * holds the serialized form of one entry that can be decoded by {@link CacheEntry}.
	 */
	protected StringBuffer cacheContent = new StringBuffer(32*1024);

	/**
	 * Total number of files in the cache
	 */
	protected int fileCount = 0;

	/**
	 * Total number of folders in the cache
	 */
	protected int folderCount = 0;

	protected File vssFolder;
	protected File reportFolder;
	/**
	 * Set only when needsRebuild returns false; it counts files, not folders.
	 */
	protected int cachedFileCount = 0;
	protected String profileName;
	protected String serverPath;
	
	/**
	 * @param vssFolderName This is the path to the folder where the files are stored. In
	 * case of anchor this is the path to the Vss folder. In case of regular files this is
	 * the parent folder
	 * @param folderNameForReporting For the sake of reporting, we cannot pass the vssFolderName
	 * since that will always be the vss folder. Instead we pass the name of the folder representing
	 * the cache
	 */
	public LocalFolderCache(String profileName,  String serverPath, String vssFolderName, String folderNameForReporting, String selectionFilter) {
		// With a null folder name both folders stay null, and valid=false keeps addFile,
		// writeCache and needsRebuild from using them.
		if (vssFolderName == null || folderNameForReporting == null) {
			valid = false;
			return;
		}
		this.vssFolder = new File(vssFolderName);
		this.reportFolder = new File(folderNameForReporting);
		this.profileName = profileName;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter;
	}
	
	/**
	 * Adds an entry into the cache for this file or a folder.
	 * @param oneFile
	 */
	public void addFile(File oneFile) {
		if (!enabled || !valid) {
			return;
		}
		CacheEntry oneHolder = new CacheEntry(oneFile, isTwsMode());
		// Each entry ends in CRLF; readLine accepts it when the file is read back.
		this.cacheContent.append(oneHolder.toCacheLine()).append("\r\n");
		
		// Anything that is not a regular file counts as a folder, the same rule listMatchingFiles
		// uses when checking the header counts.
		if (oneFile.isFile()) {
			this.fileCount++;
		} else {
			this.folderCount++;			
		}
	}

	/**
	 * Deletes the cache folder for a single profile on a background thread.
	 * 
	 * @param profileName
	 */
	public void deleteCacheFolderAsync(final String profileName) {
		// Removes the profile's subfolder with all server paths below it, resolving the root the
		// same way getCacheFile does. Caches kept inside the synced folders themselves are not
		// reached.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String rootFolderForCache = ClientProfile.getInstance().getClientCacheFolder();
				if (rootFolderForCache == null || rootFolderForCache.trim().length() == 0) {
					rootFolderForCache = ClientEnvironment.getInstance().getConfigFolderPath();
				}
				File cacheFolder = new File(rootFolderForCache + CommonUtils.fileSeparator + getCacheFolderName()
						+ CommonUtils.fileSeparator + profileName);
				
				if (cacheFolder.exists()) {
					CommonUtils.deleteRecursive(cacheFolder);
				}
			}
		};
		// Returns at once; the deletion may still be running when the caller goes on.
		new Thread(task).start();
	}
	
	/**
	 * Returns null when the folder cannot be listed or the file and folder counts differ from the
	 * header. Entries are compared through CacheEntry equality, so equal entries collapse into
	 * one.
	 */
	protected Set<CacheEntry> listMatchingFiles(FilenameFilter filter, int expectedFileCount, int expectedFolderCount) {
		File [] children;
		if (filter != null) {
			children = vssFolder.listFiles(filter);
		} else {
			children = vssFolder.listFiles();
		}
			
		if (children == null) {
			return null;			
		}

		Set<CacheEntry> fileSet = new HashSet<CacheEntry>();
		
		int actualFileCount = 0;
		int actualFolderCount = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isFile()) {
				actualFileCount++;
			} else {
				actualFolderCount++;
			}
			fileSet.add(new CacheEntry(children[i], isTwsMode()));
		}

		if (actualFileCount != expectedFileCount || actualFolderCount != expectedFolderCount) {
			return null;
		}
		return fileSet;
	}
	
	
	/**
	 * Returns true if there is a cache on disk that can be used a basis for caching. The 
	 * returned value does not signify that the cache on disk is valid.
	 *  
	 * @return
	 */
	public boolean cacheExists() {
		File localCacheFile = getCacheFile(true);
		if (localCacheFile.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The cache suffix that would get appended to the cached file name
	 * @return
	 */
	protected String getCacheSuffix() {
		return ".cache";
	}
	
	/**
	 * This is the name of the folder that holds the cache.
	 * @return
	 */
	public String getCacheFolderName() {
		return "FolderCache";
	}

	/**
	 * Returns the type of this cache.
	 * @return
	 */
	public int getCacheType() {
		return 1;
	}
	
	/**
	 * Locates the cache file for this folder bases on the folder to which this cache is associated with.
	 * This method does not check to see if a cache exist for this folder or not. The folder holding
	 * the cache gets created if it does not exist.
	 *  
	 * @return A file that contains the cache for this folder. 
	 */
	protected File getCacheFile(boolean useMD5InName) {
		File candidate;
		if (ClientProfile.getInstance().isUseFolderCacheInParentFolder()) {
			// The cache file is named only by the suffix, e.g. ".cache" inside the folder, with no
			// profile or server path in it.
			candidate = new File(vssFolder, getCacheSuffix());
		} else {
			String rootFolderForCache = ClientProfile.getInstance().getClientCacheFolder();
			if (rootFolderForCache == null || rootFolderForCache.trim().length() == 0) {
				rootFolderForCache = ClientEnvironment.getInstance().getConfigFolderPath();
			}
			// For example root/FolderCache/profile/serverPath/name. The folder is created even
			// when the caller only checks for existence.
			File cacheFolder = new File(rootFolderForCache, getCacheFolderName() + CommonUtils.fileSeparator + profileName + CommonUtils.fileSeparator + this.serverPath);
			if (cacheFolder.exists() == false) {
				cacheFolder.mkdirs();
			}
			
			String fileName = CommonUtils.cacheFileName(reportFolder, useMD5InName, getCacheSuffix());
			candidate = new File(cacheFolder, fileName);
		}
		return candidate;
	}
	
	/**
	 * Returns the number of files that were validated agains the cache.
	 * @return
	 */
	public int getCachedFileCount() {
		return this.cachedFileCount;
	}
	
	/**
	 * Checks to see whether or not the cache needs to be rebuilt.
	 * Essentially checks for the following conditions:
	 * <ul>
	 * <li> If the cache file exists or not. If not we check for the same file with MD5-less cache name
	 * <li> Get actual list of files in the folder
	 * <li> Read the list of file names i.e. the expected files
	 * <li> If the two lists do not match then rebuild
	 *  
	 * @return
	 */
	public boolean needsRebuild() {
		if (!enabled || !valid) {
			return true;
		}

		// Subclasses reporting another type, such as TWSFolderCache with 2, throw here.
		if (getCacheType() != 1) {
			throw new RuntimeException("Code is not supposed to go here when CacheType is NOT CT_LOCAL_FOLDER");
		}
		
		FilenameFilter filter = null; 
		if (selectionFilter != null && selectionFilter.length() > 0) {
			// The counts are compared after this filter, so the header must have been written with
			// the same filter.
			filter = new SelectionFilterParser().parse(selectionFilter, 3);
		}
		File localCacheFile = getCacheFile(true);
		// When only the other name form exists, it is renamed so that later lookups with true find
		// it.
		if (localCacheFile.exists() == false) {
			localCacheFile = getCacheFile(false);
			if (localCacheFile.exists() == false) {
				return true;
			}
			// Convert the old file to the new one
			File targetFile = getCacheFile(true);
			localCacheFile.renameTo(targetFile);
			localCacheFile = targetFile;
		}
		
		// An expired cache file is deleted before true is returned.
		if (isExpired(localCacheFile)) {
			return true;
		}

		// If number of files and folders in the header is different than what is actually on the hard disk,
		// then we must rebuild the cache
		InputStreamReader isr = null;
		try {
			InputStream fis;
			fis = new BufferedInputStream(new FileInputStream(localCacheFile));
			isr = new InputStreamReader(fis, "UTF-8");
		} catch (Exception e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return true;
		}

		try {
			LineNumberReader reader = new LineNumberReader(isr);
			String firstLine = reader.readLine();
			if (firstLine == null) {
				return true;
			}

			DelimitedTokens tokens = new DelimitedTokens(firstLine, "|");
			// The header is "files|folders|absolute path", e.g. "12|3|/home/docs".
			if (tokens.countTokens() != 3) {
				LoggingFW.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() + 
						" is not in expected format.");
				// Since we shall be deleting this file anyway, it is safe to delete its contents right now.
				localCacheFile.delete();
				return true;				
			} else if (tokens.getToken(2).equals(reportFolder.getAbsolutePath()) != true) {
				LoggingFW.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() + 
						" does not contain cache for expected folder: " + tokens.getToken(2));
				return true;
			}

			// A non-numeric count ends in the catch below and yields a rebuild.
			int expectedFileCount = Integer.parseInt(tokens.getToken(0));
			int expectedFolderCount = Integer.parseInt(tokens.getToken(1));
			
			// Make sure that the counts match
			Set<CacheEntry> fileSet = listMatchingFiles(filter, expectedFileCount, expectedFolderCount);
			
			if (fileSet == null) {
				return true;
			}

			int totalMatches = 0;
			// Every cached line must match an entry on disk; the first mismatch or unparsable line
			// asks for a rebuild.
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}
				try {
					CacheEntry oneHolderFromCacheFile = new CacheEntry(oneLine);
					if (fileSet.contains(oneHolderFromCacheFile)) {
						totalMatches++;
					} else {
						reader.close();
						return true;
					}
				} catch (ProfileException e) {
					reader.close();
					return true;
				}
			}

			// Fewer cached lines than entries on disk leave totalMatches short, which also asks
			// for a rebuild.
			if (fileSet.size() == totalMatches) {
				cachedFileCount = expectedFileCount;
				reader.close();
				return false;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			try {
				isr.close();
			} catch (IOException e) {
				// ignore this
			}
		}
				
		return true;
	}

	/**
	 * Determines whether or not the cache folder has expired. If so, it deletes the file
	 * and returns true. Otherwise, it returns false.
	 * @param localCacheFile
	 * @return
	 */
	protected boolean isExpired(File localCacheFile) {
		// Determine how old the file is and if it is older than the configured number of days, just rebuild it
		if (localCacheFile.lastModified() < (System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 
				ClientProfile.getInstance().getCacheStaleDays())) {
			localCacheFile.delete();
			return true;
		}
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void removeDeletedFolders(Set<String> recentlyDeletedFolderFromClient) {
		// Only TWSFolderCache supports this.
		throw new RuntimeException("This method should not get called");
	}
	
	/**
	 * Rebuilds the cache from the folder's current content and saves it in the same file.
	 */
	public void rebuildCache() {
		FilenameFilter filter = new SelectionFilterParser().parse(selectionFilter, 3);
		// Null when reportFolder is not a readable folder; the cache is then left as it was.
		File [] children = reportFolder.listFiles(filter);
		if (children == null) {
			return;
		}
		
		// Counters are reset with the content so the written header matches the lines.
		this.cacheContent.setLength(0);
		this.fileCount = 0;
		this.folderCount = 0;
		
		for (int i = 0; i < children.length; i++) {
			addFile(children[i]);
		}
		
		writeCache();
	}

	/**
	 * Deletes the cache for the folder that this cache is meant for.  
	 */
	public void deleteCache() {
		File cacheFile = getCacheFile(true);
		if (cacheFile != null && cacheFile.exists() == true) {
			cacheFile.delete();
		}
	}

	/**
	 * Writes cache to disk. The entire cache is written as one string. The client would write
	 * the first line than represents the number of files (upto max int), number of folders (upto max int)
	 * followed by the actual folder name, then CRLF and then the actual cache. 
	 * This method thus writes one single file. 
	 */
	public void writeCache() {
		if (!enabled || !valid) {
			return;
		}
		
		File cacheFile = getCacheFile(true);
		// Written as UTF-8, the encoding needsRebuild reads with.
		String firstLine = this.fileCount + "|" + this.folderCount + "|" + this.reportFolder.getAbsolutePath() + "\r\n";
		CommonUtils.writeString(cacheFile, firstLine + cacheContent.toString(), "UTF-8");
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	protected boolean isTwsMode() {
		return false;
	}
}
