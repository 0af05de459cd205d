/*
 * Holds a repository's name, path, encryption flag and folder list. The list starts empty, and
 * getFolders returns that same list, so callers can add folders to it.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class RepositoryConfig {
	
	protected boolean encrypted;
	protected String name;
	protected String repositoryPath;
	protected List<BackupFolder> folders = new ArrayList<BackupFolder>();
	
	public List<BackupFolder> getFolders() {
		return folders;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
