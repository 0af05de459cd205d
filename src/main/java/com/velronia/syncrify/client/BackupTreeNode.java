package com.velronia.syncrify.client;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the backup-set tree: a file, a folder (0/1) or a plugin (2), with the state shown beside it.
 */
public class BackupTreeNode extends DefaultMutableTreeNode {

	private int nodeType;
	private int fileType;
	private int pluginType;
	private int folderFlag;		// 1 = excluded, unavailable or not loaded yet
	private int status;			// bit flags, e.g. 1 changed, 2 not on server, 4 checked
	private long size;			// size on the server
	private long lastModified;	// last-modified on the server
	private long pendingSizeChange;
	private String errorMessage;

	public BackupTreeNode(Object userObject) {
		super(userObject);
	}

	public int getNodeType() { return nodeType; }
	public void setNodeType(int nodeType) { this.nodeType = nodeType; }
	public int getFileType() { return fileType; }
	public void setFileType(int fileType) { this.fileType = fileType; }
	public int getPluginType() { return pluginType; }
	public void setPluginType(int pluginType) { this.pluginType = pluginType; }
	public int getFolderFlag() { return folderFlag; }
	public void setFolderFlag(int folderFlag) { this.folderFlag = folderFlag; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public void addStatus(int flag) { status |= flag; }
	public boolean hasStatus(int flag) { return (status & flag) != 0; }
	public void refreshFlags() { status = 0; errorMessage = null; }

	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
	public void addSizeChange(long change) { pendingSizeChange += change; }
	public void clearPendingChanges() { pendingSizeChange = 0; }
	public long getLastModified() { return lastModified; }
	public void setLastModified(long lastModified) { this.lastModified = lastModified; }
	/** The path of this node from the root, e.g. for logging. */
	public String getFilePath() {
		StringBuilder path = new StringBuilder();
		for (Object part : getUserObjectPath()) path.append(path.length() > 0 ? java.io.File.separator : "").append(part);
		return path.toString();
	}
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
