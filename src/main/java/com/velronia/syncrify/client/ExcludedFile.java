package com.velronia.syncrify.client;

/**
 * A local file or folder excluded from a profile's backup. The server path is that of the
 * top-level folder holding the excluded path. Dynamic exclusions are computed from the server's
 * dynamic exclusion rules at run time and are never saved with the profile.
 */
public class ExcludedFile {

	private String path = "";
	private String serverPath = "";
	private boolean dynamic;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * Two exclusions are the same when both their local and server paths match.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ExcludedFile))
			return false;
		ExcludedFile another = (ExcludedFile) other;
		return String.valueOf(path).equals(String.valueOf(another.path))
				&& String.valueOf(serverPath).equals(String.valueOf(another.serverPath));
	}

	@Override
	public int hashCode() {
		return String.valueOf(path).hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
