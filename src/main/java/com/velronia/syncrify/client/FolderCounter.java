package com.velronia.syncrify.client;

import com.velronia.syncrify.util.IgnoredFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Counts the files of one local folder against the same folder on the server and keeps the
 * comparison status of each direct child (see {@link ChildStatusHolder}). A counter is identified
 * by its top-level folder and folder path.
 */
public class FolderCounter {

	/** Total files in the folder: on the server, or on the client when the server could not be asked */
	public int fileCount;

	/** Files that differ in size or time on both ends */
	public int mismatchCount;

	/** Files on the server that are missing on the client */
	public int missingCount;

	/** Files on the client that are not on the server */
	public int foundOnClient;

	public List<String> mismatchedFiles = new ArrayList<String>();
	public List<String> missingFiles = new ArrayList<String>();

	/** Set when the server could not be compared with */
	public boolean error;

	private final String tlf;
	private final String path;
	private final boolean reportSubfolders;
	private final Hashtable<String, ChildStatusHolder> children = new Hashtable<String, ChildStatusHolder>();

	/**
	 * @param tlf top-level folder holding the folder
	 * @param path absolute path of the folder
	 * @param reportSubfolders whether sub folders are kept among the children
	 */
	public FolderCounter(String tlf, String path, boolean reportSubfolders) {
		this.tlf = tlf;
		this.path = path;
		this.reportSubfolders = reportSubfolders;
	}

	/**
	 * Adds the direct children of the local folder, leaving out ignored files and the ransomware bait file.
	 *
	 * @param folder local folder
	 * @param rwp ransomware bait file settings of the profile, may be null
	 * @param compareWithServer true if the server's files follow, in which case local files count as
	 *            found on the client only until the server lists them
	 */
	public void scanLocalFolder(File folder, FileMetaInfo rwp, boolean compareWithServer) {
		File[] files = folder.listFiles();
		if (files == null)
			return;

		String baitFile = rwp == null ? "" : rwp.getPattern();
		for (File oneFile : files) {
			if (oneFile.getName().equals(baitFile))
				continue;
			if (oneFile.isFile() && !IgnoredFiles.isIgnoredFile(oneFile)) {
				children.put(oneFile.getName(), new ChildStatusHolder(true,
						compareWithServer ? ChildStatusHolder.CS_ONLY_ON_CLIENT : ChildStatusHolder.CS_NOT_COMPARED));
				if (compareWithServer)
					foundOnClient++;
			} else if (oneFile.isDirectory() && reportSubfolders && !IgnoredFiles.isIgnoredFolder(oneFile.getName())) {
				children.put(oneFile.getName(), new ChildStatusHolder(false, ChildStatusHolder.CS_NOT_COMPARED));
			}
		}
	}

	/**
	 * Adds a file or folder listed by the server. Entries missing on the client are marked as only on
	 * the server; folders present on both ends are marked as matched.
	 */
	public void addServerFile(FileInfo serverFile) {
		ChildStatusHolder existing = children.get(serverFile.getFileName());
		if (existing == null) {
			if (!serverFile.isFolder() || reportSubfolders)
				children.put(serverFile.getFileName(), new ChildStatusHolder(!serverFile.isFolder(), ChildStatusHolder.CS_ONLY_ON_SERVER));
		} else if (!existing.isFile()) {
			existing.setComparisonStatus(ChildStatusHolder.CS_MATCHED);
		}
	}

	/**
	 * Sets the comparison status of a child file.
	 * @param name file name
	 * @param status one of the ChildStatusHolder.CS_ values
	 */
	public void markStatus(String name, int status) {
		ChildStatusHolder child = children.get(name);
		if (child == null) {
			children.put(name, new ChildStatusHolder(true, status));
			return;
		}
		if (child.getComparisonStatus() == ChildStatusHolder.CS_ONLY_ON_CLIENT && status != ChildStatusHolder.CS_ONLY_ON_CLIENT)
			foundOnClient--;
		child.setComparisonStatus(status);
	}

	/**
	 * Returns the number of files that match on both ends.
	 */
	public int getMatchCount() {
		int answer = 0;
		Enumeration<ChildStatusHolder> all = children.elements();
		while (all.hasMoreElements()) {
			ChildStatusHolder child = all.nextElement();
			if (child.isFile() && child.getComparisonStatus() == ChildStatusHolder.CS_MATCHED)
				answer++;
		}
		return answer;
	}

	/**
	 * Returns the status of each direct child by its name.
	 */
	public Hashtable<String, ChildStatusHolder> getChildren() {
		return children;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FolderCounter))
			return false;
		FolderCounter another = (FolderCounter) other;
		return String.valueOf(tlf).equals(String.valueOf(another.tlf)) && String.valueOf(path).equals(String.valueOf(another.path));
	}

	@Override
	public int hashCode() {
		return String.valueOf(tlf).hashCode() ^ String.valueOf(path).hashCode();
	}
}
