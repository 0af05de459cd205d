package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProfileException;
import app.util.DelimitedTokens;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Never expires, builds entries in TWS mode, and is stored under TWSCacheDir with the .TWScache
 * suffix. needsRebuild throws for this type.
 */
public class TWSFolderCache extends LocalFolderCache {

	/**
	 * Contains the list of files that have been deleted from the client (since the last sync).
	 */
	private List<CacheEntry> deletedEntries = new ArrayList<CacheEntry>();
	
	public TWSFolderCache(String profileName, String serverPath, String vssFolderName, String folderNameForReporting,
			String selectionFilter) {
		super(profileName, serverPath, vssFolderName, folderNameForReporting, selectionFilter);
	}

	/**
	 * We use a differenet type of suffix when in TWS.
	 */
	@Override
	protected String getCacheSuffix() {
		return ".TWScache";
	}

	@Override
	public String getCacheFolderName() {
		return "TWSCacheDir";
	}
	
	@Override
	public int getCacheType() {
		return 2;
	}

	/**	 
	 * Returns the list of files that exist in the cache but were deleted on the client.
	 */
	public List<CacheEntry> getDeletedEntries() {
		// Returns the live list; each call to removeDeletedFolders appends to it again, so entries
		// can repeat.
		return this.deletedEntries;
	}
	
	/**
	 * TWS cache does not have an expiration date.
	 */
	@Override
	protected boolean isExpired(File localCacheFile) {
		return false;
	}
	
	@Override
	protected boolean isTwsMode() {
		return true;
	}
	
	/**
	 * This method compares the cache to the existing folder and determines which folder exists in the
	 * cache but not on disk. This means that that folder has been deleted from the client and must be
	 * removed from the server as well. 
	 */
	@Override
	public void removeDeletedFolders(Set<String> recentlyDeletedFolderFromClient) {
		// Leaves deletedEntries untouched.
		if (enabled == false || valid == false) {
			LoggingFW.log(10000, "LocalCacheForTWS", "TWS is either invalid or not enabled");
			return;
		}
		
		if (getCacheType() != 2) {
			throw new RuntimeException("Code is not supposed to go here when CacheType is NOT CT_CACHE_4TWS");
		}

		File localCacheFile = getCacheFile(true);
		if (localCacheFile.exists() == false) {
			return;
		}		

		InputStreamReader isr = null;
		try {
			InputStream fis = new BufferedInputStream(new FileInputStream(localCacheFile));
			isr = new InputStreamReader(fis, "UTF-8");
		} catch (Exception e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			return;
		}

		try {
			LineNumberReader reader = new LineNumberReader(isr);
			String firstLine = reader.readLine();
			if (firstLine == null) {
				reader.close();
				return;
			}

			DelimitedTokens tokens = new DelimitedTokens(firstLine, "|");
			// A malformed cache is deleted, so the next call finds no file and reports no
			// deletions.
			if (tokens.countTokens() != 3) {
				LoggingFW.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() + 
						" is not in expected format.");
				// Since we shall be deleting this file anyway, it is safe to delete its contents right now.
				localCacheFile.delete();
				return;
			} else if (tokens.getToken(2).equals(reportFolder.getAbsolutePath()) != true) {
				LoggingFW.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() + 
						" does not contain cache for expected folder: " + tokens.getToken(2));
				return;
			}
			
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}
				try {
					CacheEntry oneHolderFromCacheFile = new CacheEntry(oneLine);
					// Names are resolved against reportFolder, not vssFolder.
					File fileOnDisk = new File(reportFolder, oneHolderFromCacheFile.getName());
					if (!fileOnDisk.exists()) {
						// Skip the entries already known to have been deleted from the client.
						if (!recentlyDeletedFolderFromClient.contains(fileOnDisk.getAbsolutePath())) {
							LoggingFW.log(10000, "LocalCacheForTWS", fileOnDisk.getAbsolutePath() + " was deleted from the client.");
							deletedEntries.add(oneHolderFromCacheFile);
						}
					}
				} catch (ProfileException e) {
					// Stop reading at the first line that cannot be parsed.
					break;
				}
			}
			reader.close();
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			try {
				isr.close();
			} catch (IOException e) {
				// ignore this
			}
		}

	}
}
