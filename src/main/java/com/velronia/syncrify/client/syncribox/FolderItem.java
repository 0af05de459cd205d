package com.velronia.syncrify.client.syncribox;

/**
 * A folder in the SyncriBox folder list: type 1 is a static folder, type 2 a shared (project) folder.
 */
public class FolderItem {
	public String path;
	public int type;

	public FolderItem(String path, int type) {
		this.path = path;
		this.type = type;
	}

	@Override
	public String toString() {
		return path;
	}
}
