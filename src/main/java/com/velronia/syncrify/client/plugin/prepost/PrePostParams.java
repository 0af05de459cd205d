package com.velronia.syncrify.client.plugin.prepost;

import java.io.File;

import app.util.DelimitedTokens;

/**
 * Settings of a pre or post script: the executable (arguments separated by |), its log file and the direction
 * (0 backup, 1 both, 2 restore) in which it runs.
 */
public class PrePostParams {
	private boolean preScript;
	private int     direction;
	private String  friendlyName;
	private String  scriptPath;
	private String  outputPath;
	private boolean enabled = true;

	public boolean isPreScript() {
		return preScript;
	}
	public void setPreScript(boolean preScript) {
		this.preScript = preScript;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public String getScriptPath() {
		return scriptPath;
	}
	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}
	public String getOutputPath() {
		return outputPath;
	}
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/** Valid when the executable (the first |-separated token of the script path) exists */
	public boolean isValid() {
		if (scriptPath == null || scriptPath.trim().length() == 0) return false;
		DelimitedTokens dt = new DelimitedTokens(scriptPath, "|");
		return dt.countTokens() > 0 && new File(dt.getToken(0).trim()).exists();
	}
}
