package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

/**
 * One file or folder below a top level folder, as listed by the web front end.
 */
public class FileFolderPath implements Serializable, Comparable<FileFolderPath> {
	private static final long serialVersionUID = 1L;

	public enum FFType { fftFile, fftFolder }

	private String name;
	private FFType type;
	private boolean checked;
	private int comparisonStatus;

	public FileFolderPath(String name, FFType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FFType getType() {
		return type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getComparisonStatus() {
		return comparisonStatus;
	}

	public void setComparisonStatus(int comparisonStatus) {
		this.comparisonStatus = comparisonStatus;
	}

	/** Folders first, then by name (case ignored). */
	@Override
	public int compareTo(FileFolderPath o) {
		if (type != o.type) {
			return type == FFType.fftFolder ? -1 : 1;
		}
		return name.compareToIgnoreCase(o.name);
	}
}
