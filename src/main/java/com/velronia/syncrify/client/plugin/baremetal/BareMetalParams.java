package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientException;

import java.io.File;

import app.util.CommonUtils;

/**
 * The drives of a bare metal backup: the drive to image (source) and the drive the image is written to (destination).
 * The image is made by Windows Backup (wbadmin), run as the plugin's pre-script.
 */
public class BareMetalParams {
	private String sourceDrive;
	private String destinationDrive;

	public String getSourceDrive() {
		return sourceDrive;
	}
	public void setSourceDrive(String sourceDrive) {
		this.sourceDrive = sourceDrive;
	}
	public String getDestinationDrive() {
		return destinationDrive;
	}
	public void setDestinationDrive(String destinationDrive) {
		this.destinationDrive = destinationDrive;
	}

	/**
	 * Writes the script that images the source drive to the destination drive and returns it
	 * (config/BareMetalScripts/BareMetal_X.cmd, X being the source drive letter).
	 */
	public File getScriptFile() throws ClientException {
		if (sourceDrive == null || sourceDrive.length() == 0 || destinationDrive == null || destinationDrive.length() == 0) {
			throw new ClientException("Source and destination drives must be selected.");
		}
		String source = drive(sourceDrive), target = drive(destinationDrive);
		if (source.equalsIgnoreCase(target)) {
			throw new ClientException("Source and destination drives must differ: " + source);
		}
		File scriptFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(),
				"BareMetalScripts" + CommonUtils.fileSeparator + "BareMetal_" + source.charAt(0) + ".cmd");
		scriptFile.getParentFile().mkdirs();
		String script = "@echo off\r\nwbadmin start backup -backupTarget:" + target + " -include:" + source
				+ " -allCritical -quiet\r\nexit /b %ERRORLEVEL%\r\n";
		if (!CommonUtils.writeString(scriptFile, script)) {
			throw new ClientException("Unable to write " + scriptFile.getAbsolutePath());
		}
		return scriptFile;
	}

	/** "C:\" becomes "C:" as wbadmin expects */
	private static String drive(String root) {
		String d = root.trim();
		return d.endsWith("\\") || d.endsWith("/") ? d.substring(0, d.length() - 1) : d;
	}
}
