package com.velronia.syncrify.client;

/**
 * Comparison status of one direct child (file or folder) of a folder counted by {@link FolderCounter}.
 */
public class ChildStatusHolder {

	public static final int CS_NOT_COMPARED = 0;
	public static final int CS_MATCHED = 1;
	public static final int CS_ONLY_ON_SERVER = 2;
	public static final int CS_ONLY_ON_CLIENT = 3;
	public static final int CS_MODIFIED = 4;

	private final boolean file;
	private int comparisonStatus;

	public ChildStatusHolder(boolean file, int comparisonStatus) {
		this.file = file;
		this.comparisonStatus = comparisonStatus;
	}

	public boolean isFile() {
		return file;
	}

	public int getComparisonStatus() {
		return comparisonStatus;
	}

	public void setComparisonStatus(int comparisonStatus) {
		this.comparisonStatus = comparisonStatus;
	}
}
