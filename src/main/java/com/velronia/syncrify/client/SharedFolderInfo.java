package com.velronia.syncrify.client;

import java.io.File;

import app.util.DelimitedTokens;
import app.util.TextCodec;

/**
 * One shared project folder as listed by the server (operation fetchpl), one line per folder:
 * <code>id|name|serverPath|selectionFilter|encrypted(1/0)|encPass</code>. The encryption password
 * is sent shifted, like the one in {@link com.velronia.syncrify.util.AuthConfig}.
 */
public class SharedFolderInfo {

	private String id;
	private String name;
	private String serverPath;
	private String selectionFilter;
	private boolean encrypted;
	private String encPass;

	public SharedFolderInfo(String line) {
		DelimitedTokens tokens = new DelimitedTokens(line, "|", true);
		id = tokens.getToken(0).trim();
		name = tokens.getToken(1).trim();
		serverPath = tokens.getToken(2).trim();
		selectionFilter = tokens.getToken(3);
		encrypted = tokens.getToken(4).trim().equals("1");
		encPass = encrypted ? new TextCodec().shiftUp(tokens.getToken(5)) : "";
	}

	/**
	 * A line is valid when it names the folder and its path on the server.
	 */
	public boolean isValid() {
		return id.length() > 0 && name.length() > 0 && serverPath.length() > 0;
	}

	public String getId() {
		return id;
	}

	public String getServerPath() {
		return serverPath;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public String getEncPass() {
		return encPass;
	}

	/**
	 * Returns the local path of this folder inside the shared projects folder.
	 * @param sharedProjectPath local folder holding all shared projects
	 */
	public String resolveLocalPath(String sharedProjectPath) {
		return new File(sharedProjectPath, name).getAbsolutePath();
	}
}
