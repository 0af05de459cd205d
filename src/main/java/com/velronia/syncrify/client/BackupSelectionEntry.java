package com.velronia.syncrify.client;

import paths.PathNormalizer;
import app.util.CommonUtils;

import java.io.File;
import java.util.Objects;

/**
 * Raw Comparable: compareTo casts its argument and throws ClassCastException for any other type.
 */
public class BackupSelectionEntry implements Comparable {

	private String encPass;
	private boolean encrypted;
	private boolean sharedProject;
	private boolean forPlugins;

	/**
	 * 'includedFileName' keeps the name of the file/folder being backed up and 'serverPath' keeps the path on the
	 * server where it is backed up.
	 */
	private String includedFileName;
	private boolean readonly;
	private String serverPath;

	private String selectionFilter;

	private boolean skipVss;

	/**
	 * The no-argument constructor starts with empty strings, while the three-argument one stores
	 * its arguments as given, null included.
	 */
	public BackupSelectionEntry() {
		this.serverPath = "";
		this.selectionFilter = "";
		this.includedFileName = "";
	}

	public BackupSelectionEntry(String fileName, String serverPath, String selectionFilter) {
		this.includedFileName = fileName;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter;
	}

	/**
	 * Entries are ordered by 'includedFileName'; entries with an empty server path are prefixed with "ZZZZZZ" so they
	 * sort after the entries that have one.
	 */
	public int compareEntries(BackupSelectionEntry cmp) {

		String myName, otherName;

		// The comparison is case-sensitive, so "ZZZZZZb" still sorts before "a". A null
		// includedFileName with a non-empty server path reaches compareTo and throws
		// NullPointerException.
		if (this.serverPath == null || this.serverPath.length() == 0)
			myName = "ZZZZZZ" + this.includedFileName;
		else
			myName = this.includedFileName;

		if (cmp.serverPath == null || cmp.serverPath.length() == 0)
			otherName = "ZZZZZZ" + cmp.includedFileName;
		else
			otherName = cmp.includedFileName;

		// Only the name and whether the server path is empty count here, so two entries that
		// equals treats as different can compare as 0.
		return myName.compareTo(otherName);
	}

	@Override
	public boolean equals(Object anotherObj) {
		if (anotherObj instanceof BackupSelectionEntry) {
			BackupSelectionEntry another = (BackupSelectionEntry) anotherObj;
			// Objects.equals lets null fields match each other without throwing.
			if ((!Objects.equals(another.includedFileName, this.includedFileName))
					|| (!Objects.equals(another.serverPath, this.serverPath))
					|| (!Objects.equals(another.selectionFilter, this.selectionFilter))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public String describe() {
		return includedFileName + ", SP = " + serverPath + ", Filter = " + selectionFilter;
	}

	public String getEncPass() {
		return encPass;
	}

	/**
	 * Resolves a path relative to the included file name of this entry.
	 * 
	 * @param path
	 *            the relative path of an item within this entry
	 * @return the file for that path
	 */
	public File resolveFile(String path) {
		return new File(includedFileName, path);
	}

	public String getIncludedFileName() {
		return includedFileName;
	}

	/**
	 * Returns the path of actualFile relative to the included file name of this entry, an empty string if both are the
	 * same, or null if actualFile is not under this entry.
	 * 
	 * @param actualFile
	 * @return
	 */
	public String getRelativePath(File actualFile) {

		String includedPath = this.getIncludedFileName();

		// Get the path of the actual file
		String actualPath = actualFile.getAbsolutePath();

		// Both paths are normalized before the prefix test so that they share one form.
		includedPath = PathNormalizer.normalize(includedPath);
		actualPath = PathNormalizer.normalize(actualPath);

		// verify that this file is, in fact, under this entry
		if (!actualPath.startsWith(includedPath)) {
			return null;
		}

		if (actualPath.equals(includedPath)) {
			return "";
		}

		// return remainder; the +1 skips the separator when the included path does not end with one
		if (includedPath.endsWith(CommonUtils.fileSeparator)) {
			// For example, included "/data/" and actual "/data/x/y" give "x/y".
			return actualPath.substring(includedPath.length());
		} else {
			// This rejects sibling names sharing a prefix, e.g. included "/data/a" with actual
			// "/data/ab" returns null.
			if (!actualPath.startsWith(includedPath + CommonUtils.fileSeparator)) {
				return null;
			}
			return actualPath.substring(includedPath.length() + 1);
		}
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public String getSelectionFilterOrEmpty() {
		if (selectionFilter == null)
			return "";
		else
			return selectionFilter;
	}

	public String getServerPath() {
		return serverPath;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isForPlugins() {
		return forPlugins;
	}

	public boolean isForSharedProject() {
		return sharedProject;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public boolean isSkipVss() {
		return skipVss;
	}

	public void setEncPass(String encPass) {
		this.encPass = encPass;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setForPlugins(boolean forPlugins) {
		this.forPlugins = forPlugins;
	}

	public void setForSharedProject(boolean isItForSharedProject) {
		this.sharedProject = isItForSharedProject;
	}

	public void setIncludedFileName(String fileName) {
		this.includedFileName = fileName;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setSkipVss(boolean skipVss) {
		this.skipVss = skipVss;
	}

	@Override
	public int compareTo(Object arg0) {
		return compareEntries((BackupSelectionEntry) arg0);
	}
}
