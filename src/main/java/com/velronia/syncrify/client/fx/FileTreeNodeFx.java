package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;

/**
 * The value of one node of the shell's file tree: a profile, a top-level folder or plugin, or a
 * file or folder beneath it, with its state against the server.
 */
public class FileTreeNodeFx {

	public enum TvNodeType { NT_GARBAGE_NODE, NT_TOP_LEVEL_FOLDER, NT_LEAF, NT_PROFILE_NAME }

	public enum ObjType { OT_FILE, OT_FOLDER, OT_PLUGIN }

	public enum FileState { FS_UNKNOWN, FS_EXCLUDED, FS_NO_CHANGE, FS_MODIFIED, FS_NOT_ON_CLIENT, FS_NOT_ON_SERVER, FS_NO_ACCESS }

	private final String data;
	private final TvNodeType nType;
	private ObjType oType;
	private FileState fState = FileState.FS_UNKNOWN;
	private File theFile;
	private BackupSelectionEntry topLevelObject;
	private RestorePlugin thePlugin;
	private FolderCounter fcHolder;

	public FileTreeNodeFx(String data, TvNodeType nType) {
		this(data, nType, null);
	}

	public FileTreeNodeFx(String data, TvNodeType nType, ObjType oType) {
		this.data = data;
		this.nType = nType;
		this.oType = oType;
	}

	public String getData() { return data; }
	public TvNodeType getNodeType() { return nType; }
	public ObjType getObjectType() { return oType; }
	public void setObjectType(ObjType oType) { this.oType = oType; }
	public FileState getFileState() { return fState; }
	public void setFileState(FileState fState) { this.fState = fState; }
	public File getTheFile() { return theFile; }
	public void setTheFile(File theFile) { this.theFile = theFile; }
	public BackupSelectionEntry getTopLevelObject() { return topLevelObject; }
	public void setTopLevelObject(BackupSelectionEntry topLevelObject) { this.topLevelObject = topLevelObject; }
	public RestorePlugin getThePlugin() { return thePlugin; }
	public void setThePlugin(RestorePlugin thePlugin) { this.thePlugin = thePlugin; }
	public FolderCounter getFcHolder() { return fcHolder; }
	public void setFcHolder(FolderCounter fcHolder) { this.fcHolder = fcHolder; }

	@Override
	public String toString() {
		return data;
	}
}
