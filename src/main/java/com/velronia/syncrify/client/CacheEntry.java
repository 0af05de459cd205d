package com.velronia.syncrify.client;

import java.io.File;

import app.util.DelimitedTokens;

/**
 * One file or folder recorded in a folder cache (see {@link LocalFolderCache} and {@link TWSFolderCache}).
 * A cache line has the form <code>type|size|lastModified|name</code>, where type is <code>d</code> for a
 * folder and <code>f</code> for a file. The name comes last since it may contain the delimiter.
 */
public class CacheEntry {

	private String name;
	private long size;
	private long lastModified;
	private boolean folder;

	/**
	 * Parses one line of a cache file.
	 * @param cacheLine line written by {@link #toCacheLine()}
	 * @throws ProfileException if the line is not in the expected format
	 */
	public CacheEntry(String cacheLine) throws ProfileException {
		DelimitedTokens tokens = new DelimitedTokens(cacheLine, "|", true);
		if (tokens.countTokens() < 4 || !(tokens.getToken(0).equals("d") || tokens.getToken(0).equals("f")))
			throw new ProfileException("Invalid folder cache entry: " + cacheLine);
		try {
			folder = tokens.getToken(0).equals("d");
			size = Long.parseLong(tokens.getToken(1));
			lastModified = Long.parseLong(tokens.getToken(2));
		} catch (NumberFormatException e) {
			throw new ProfileException("Invalid folder cache entry: " + cacheLine);
		}
		name = tokens.getRemainder(2);
	}

	/**
	 * Records the current state of a file or folder. The last modified time of a folder changes
	 * with its content, so it is only kept for the two-way sync cache, which reports it to the server
	 * for deleted folders.
	 * @param oneFile file or folder on disk
	 * @param twsMode true for the two-way sync cache
	 */
	public CacheEntry(File oneFile, boolean twsMode) {
		name = oneFile.getName();
		folder = oneFile.isDirectory();
		size = folder ? 0 : oneFile.length();
		lastModified = (folder && !twsMode) ? 0 : oneFile.lastModified();
	}

	public String toCacheLine() {
		return (folder ? "d" : "f") + "|" + size + "|" + lastModified + "|" + name;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public boolean isFolder() {
		return folder;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CacheEntry))
			return false;
		CacheEntry another = (CacheEntry) other;
		return folder == another.folder && size == another.size && lastModified == another.lastModified
				&& name.equals(another.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ (int) (lastModified ^ (lastModified >>> 32)) ^ (int) size;
	}
}
