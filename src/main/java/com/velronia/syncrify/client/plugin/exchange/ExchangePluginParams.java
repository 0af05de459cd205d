package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.ClientEnvironment;

import java.io.File;

import app.util.CommonUtils;

/**
 * A POJO class that holds parameters of exchange plugin
 */
public class ExchangePluginParams {

	private String exchangeInstallDir;
	private String scriptDirPath;
	private String sharedFolderName;
	private String sharedFolderPath;

	/**
	 * scriptDirPath is always reset to the default. The other fields are set only when they are
	 * null or empty.
	 */
	public void applyDefaults() {
		scriptDirPath = "$DATA_FOLDER\\ExchangeScripts";

		if (exchangeInstallDir == null || exchangeInstallDir.length() == 0) {
			exchangeInstallDir = detectExchangeInstallDir();
		}

		if (sharedFolderName == null || sharedFolderName.length() == 0) {
			sharedFolderName = "ExchangePST";
		}
		if (sharedFolderPath == null || sharedFolderPath.length() == 0) {
			sharedFolderPath = "C:\\ExchangePST";
		}
	}

	/*
	 * Checks the drives F, D, E and C in that order and returns the first
	 * existing install path; falls back to the path on drive C.
	 */
	private String detectExchangeInstallDir() {
		// Only this one versioned install folder is probed.
		String logPath = "\\Program Files\\Microsoft\\Exchange Server\\V14";
		File tmp = new File("F:" + logPath);
		if (tmp.exists()) {
			return tmp.getAbsolutePath();
		}
		
		tmp = new File("D:" + logPath);
		if (tmp.exists()) {
			return tmp.getAbsolutePath();
		}
		
		tmp = new File("E:" + logPath);
		if (tmp.exists()) {
			return tmp.getAbsolutePath();
		}

		tmp = new File("C:" + logPath);
		if (tmp.exists()) {
			return tmp.getAbsolutePath();
		}
		
		// If no drive has the folder, the path on drive C is returned even though it does not
		// exist.
		return tmp.getAbsolutePath();
	}

	public String getExchangeInstallDir() {
		return exchangeInstallDir;
	}

	public String getScriptDirPath() {
		return scriptDirPath;
	}

	/**
	 * Ensures that the script dir (where the script are stored) exists. Do nothing
	 * if it already exists
	 */
	public void ensureScriptDir() {
		// Works on the resolved path, so the folder is created under the config folder.
		File dir = new File(resolveScriptDir());
		if (dir.exists()) {
			return;
		}
		dir.mkdirs();
	}

	/**
	 * resolves the script dir path. Replaces the variable $DATA_FOLDER with actual
	 * path
	 */
	public String resolveScriptDir() {
		String dataFolder = ClientEnvironment.getInstance().getConfigFolderPath();
		// Only the first "$DATA_FOLDER" is replaced. For example, "$DATA_FOLDER\ExchangeScripts"
		// with config folder "C:\Cfg" gives "C:\Cfg\ExchangeScripts".
		return CommonUtils.replaceFirst(scriptDirPath, "$DATA_FOLDER", dataFolder);
	}

	public String getSharedFolderName() {
		return sharedFolderName;
	}

	public String getSharedFolderPath() {
		return sharedFolderPath;
	}

	public void setExchangeInstallDir(String exchangeInstallDir) {
		this.exchangeInstallDir = exchangeInstallDir;
	}

	public void setScriptDirPath(String scriptDirPath) {
		this.scriptDirPath = scriptDirPath;
	}

	public void setSharedFolderName(String sharedFolderName) {
		this.sharedFolderName = sharedFolderName;
	}

	public void setSharedFolderPath(String sharedFolderPath) {
		this.sharedFolderPath = sharedFolderPath;
	}

}
