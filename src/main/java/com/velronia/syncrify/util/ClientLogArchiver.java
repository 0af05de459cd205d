package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LogCsvExporter;

import app.file.FileMover;
import config.AppConfig;
import config.AppSettings;
import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;

public class ClientLogArchiver {

	/*--------------------------------------------------------
	 * This is a static Singleton implementation
	 *--------------------------------------------------------*/
	private static ClientLogArchiver instance = null;
	private ClientLogArchiver() {}
	public static ClientLogArchiver getInstance() {
		if (instance == null) {
			instance = new ClientLogArchiver();
		}
		return instance;
	}
	
	/**
	 * Returns the folder where we want to save client logs on the server
	 */
	public File getLogFolder() {
		// An empty data dir gives the relative folder "ClientBackupLogs". The system property
		// overrides both choices.
		String startingFolder = AppConfig.getInstance().getDataDir();
		if (startingFolder.length() == 0) {
			startingFolder = "ClientBackupLogs";
		} else {
			startingFolder = new StringBuilder(startingFolder).append(CommonUtils.fileSeparator).append("ClientBackupLogs").toString();
		}
		File reportFolder = new File(System.getProperty("syncrify.client.backup.log", startingFolder)); 
		if (!reportFolder.exists()) {
			// The result of mkdirs is not checked, so the folder may still not exist.
			reportFolder.mkdirs();
		}
		return reportFolder;
	}
	
	public File getProfileLogFolder(String userName, String profile) {
		// A null user becomes the text "null". The profile is appended as is, so it may contain
		// separators or "..".
		return new File(getLogFolder(), new StringBuilder(String.valueOf(userName)).append(CommonUtils.fileSeparator).append(profile).toString());
	}
	
	/**
	 * Moves the given file to the log folder on the server and exports it
	 * to a .csv file in a background thread.
	 * @param clientLogFile // The log file sent by client
	 * @param user
	 * @param profile
	 * @param runTimeInMillis The time consumed by the client in millis
	 * @return // Returns the name of the .csv log file. If archiving logs is disabled in appSettings, it returns null
	 */
	public String archiveLog(File clientLogFile, String user, String profile, long runTimeInMillis) {
		// Archiving is enabled only when the setting holds something other than "false"; the
		// default disables it.
		if (AppSettings.getInstance().getStringOrDefault("saveClientBackupLog", "false").equals("false")) {
			return null;
		}
		
		// The name has the form <currentMillis>_<runTimeInMillis>, so repeated uploads for one
		// profile get distinct names.
		File logFile = new File(getProfileLogFolder(user, profile), new StringBuilder().append(System.currentTimeMillis()).append("_").append(runTimeInMillis).toString());
		// Rejects user or profile names that resolve outside the log folder, such as "../x".
		if (!isInsideFolder(getLogFolder(), logFile)) {
			LoggingFW.log(40000, this, new StringBuilder("Invalid user or profile name for client log. User: ").append(user).append(", profile: ").append(profile).toString());
			return null;
		}
		logFile.getParentFile().mkdirs();
		
		// Now, move it there
		FileMover mover = FileMover.getInstance();
		// The client's file is moved, not copied.
		mover.renameFile(clientLogFile, logFile);
		Runnable task = new Runnable() {
			public void run() {
				LogCsvExporter exporter = new LogCsvExporter();
				try {
					// Runs on its own thread, so the caller gets the CSV name before the CSV
					// exists. The raw log is deleted only after a successful export.
					exporter.exportToCsv(logFile, new File(logFile.getParentFile(), new StringBuilder(logFile.getName()).append(".csv").toString()));
					logFile.delete();
				} catch (IOException e) {
					LoggingFW.log(40000, this, new StringBuilder("Unable to export client log to CSV file. ").append(e.getMessage()).toString());
				}
			}
		};
		new Thread(task).start();
		return new StringBuilder(logFile.getName()).append(".csv").toString();
	}

	/**
	 * Returns true if the given file resolves to a location below the given base folder
	 */
	private boolean isInsideFolder(File base, File candidate) {
		try {
			String basePath = base.getCanonicalPath();
			String path = candidate.getCanonicalPath();
			// The trailing separator stops a sibling such as "ClientBackupLogsX" from matching.
			// The base folder itself does not count as inside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			// Paths that cannot be resolved count as outside.
			return false;
		}
	}

}
