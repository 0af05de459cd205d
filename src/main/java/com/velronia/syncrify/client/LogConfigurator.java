/*
 * Configures log4j file output for the client. Constructing the class deletes stale log files, and
 * then one of three start methods attaches a file appender to the root logger. configureLogging
 * also records the run mode and picks the file name from the run type and marker files. It may use
 * a buffered appender, which it keeps in a static field so closeCurrentAppender can release the
 * file later. Each start method raises the loggers named in debug.txt to DEBUG and writes a
 * session banner with the build number and user.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.BufferedFileAppender;
import com.velronia.commons.util.logging.LogLayout;
import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;
import web.BuildInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Ths class sets up the configuration for the log4j.
 * 
 */
public class LogConfigurator {
	/**
	 * Only configureLogging sets this, and only in delayed mode. Closing does not clear it, so it
	 * keeps pointing at the last buffered appender created.
	 */
	public static BufferedFileAppender currentAppender;

	/** 
	 * If there is a buffered appender presently active, closes it making sure file handle  is released. 
	 */
	public static void closeCurrentAppender() {
		// See if there is a buffered appender being used presently
		if (currentAppender != null) {
			currentAppender.close();
		}
	}

	public LogConfigurator() {
		cleanupOldLogs();
	}

	/** 
	 * Cleans up old log files to release the storage.
	 */
	private void cleanupOldLogs() { 
		try { 
			// Only files directly in the logs folder are checked. listFiles returns null when the
			// folder is missing or unreadable, and cleanup then ends quietly.
			File[] files = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "logs").listFiles();
			if (files == null) { 
				return;
			}
			for (File f : files) { 
				// Matches names like SyncrifyClient_123.log or SyncrifyClientGUI_7.log. The live
				// names SyncrifyClient.log, SyncrifyClientGUI.log, SViewer.log, BKServ.log and
				// SyncriBox-*.log have no underscore part, so they are never deleted here.
				if (f.getName().matches("SyncrifyClient(GUI)?_[\\d]*.log")) { // Format of the log file: SyncrifyClient_123.log
					// The cutoff is 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms. A file last
					// modified eleven days ago is deleted, and one modified nine days ago is kept.
					// The result of delete is ignored.
					if (f.lastModified() < System.currentTimeMillis() - (10 * 24 * 60 * 60 * 1000L)) { // 10 days
						f.delete();						
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable is logged and swallowed, so cleanup never makes construction fail.
			LoggingFW.log(40000, this, "Unable to cleanup log files. " + e.getMessage());
		}
	}

	/**
	 * Adds a rolling file appender that writes to SViewer.log in the 'logs' folder.
	 */
	public void startSessionLog() {
		// Unlike configureLogging, this ignores skip.logging.to.file and never removes existing
		// appenders. Each call adds one more appender beside those the root logger already has.
		File logFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "logs/");

		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File debugLogs = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "debug.txt");
		String outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
		outputFileName += "SViewer.log";

		RollingFileAppender fAppend = null;

		try {
			// Only the exact value true selects the longer pattern; any other value, or no
			// property at all, uses the shorter one.
			String appenderPattern = System.getProperty("show.line.numbers.in.logs", "false").equals("true") ? "%d {%-5p %t} [%c{2}] $L - %m%n"
					: "%d {%-5p %t} [%c{2}] - %m%n";
			fAppend = new RollingFileAppender(new LogLayout(appenderPattern),outputFileName, true);
			// The size is passed as text, defaulting to 5mb, and log4j parses the suffix when
			// deciding to roll over.
			fAppend.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));
			Logger.getRootLogger().addAppender(fAppend);

			// See if there are any classes for which we need to enable debug logging
			if (debugLogs.exists()) {
				Set<String> fSet = new HashSet<String>();
				if (CommonUtils.loadSet(fSet, debugLogs)) {
					Iterator<String> iter = fSet.iterator();
					while (iter.hasNext()) {
						String oneLogger = iter.next();

						// Blank entries are skipped. Every other entry names a logger forced to
						// DEBUG, and all other loggers keep their levels.
						if (oneLogger != null && oneLogger.length() > 0) {
							Logger.getLogger(oneLogger).setLevel(Level.DEBUG);
						}
					}
				}
			}
			LoggingFW.log(20000, this, "-------------- NEW SESSION - Build #: " +
					BuildInfo.getInstance().getBuildNumber() + ", User: " + CommonUtils.currentUserName() +
					" -----------");

		} catch (IOException e) {
			// If the appender cannot open the file, only the message is printed. The debug levels
			// and the banner are then skipped, because they sit in the same try block.
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Adds a rolling file appender that writes to BKServ.log in the 'logs' folder.
	 */
	public void startBackupServerLog() {
		// Follows the same sequence as startSessionLog but writes to BKServ.log, again without
		// removing existing appenders.
		File logFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "logs/");

		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File debugLogs = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "debug.txt");
		String outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
		outputFileName += "BKServ.log";

		RollingFileAppender fAppend = null;

		try {
			String appenderPattern = System.getProperty("show.line.numbers.in.logs", "false").equals("true") ? "%d {%-5p %t} [%c{2}] $L - %m%n"
					: "%d {%-5p %t} [%c{2}] - %m%n";
			fAppend = new RollingFileAppender(new LogLayout(appenderPattern),outputFileName, true);
			fAppend.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));
			Logger.getRootLogger().addAppender(fAppend);

			// See if there are any classes for which we need to enable debug logging
			if (debugLogs.exists()) {
				Set<String> fSet = new HashSet<String>();
				if (CommonUtils.loadSet(fSet, debugLogs)) {
					Iterator<String> iter = fSet.iterator();
					while (iter.hasNext()) {
						String oneLogger = iter.next();

						if (oneLogger != null && oneLogger.length() > 0) {
							Logger.getLogger(oneLogger).setLevel(Level.DEBUG);
						}
					}
				}
			}
			LoggingFW.log(20000, this, "-------------- NEW SESSION - Build #: " +
					BuildInfo.getInstance().getBuildNumber() + ", User: " + CommonUtils.currentUserName() +
					" -----------");

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Responsible for configuring logish information
	 * 
	 * @param runType
	 *            The run type - whether the application is running as Standalone client, GUI or other
	 */
	public void configureLogging(int runType) {
		// Maps run types 0, 1 and 2 to modes 1, 2 and 3. Any other run type leaves the mode
		// unchanged and falls through to the GUI file name below.
		if (runType == 0) {
			AppRunMode.getInstance().setMode((byte) 1);
		} else if (runType == 1) {
			AppRunMode.getInstance().setMode((byte) 2);
		} else if (runType == 2) {
			AppRunMode.getInstance().setMode((byte) 3);
		}

		// The mode is recorded before this check, so setting this property to true disables file
		// logging but not the mode change.
		if (System.getProperty("skip.logging.to.file", "false").equals("true")) {
			return;
		}

		File logFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "logs/");

		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File debugLogs = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "debug.txt");
		File extraLogFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "noSepLog.dat");
		String outputFileName;
		// When noSepLog.dat exists, every run type shares SyncrifyClient.log. Otherwise run type 2
		// writes SyncriBox-<user>.log, run type 1 writes SyncrifyClient.log, and any other run
		// type writes SyncrifyClientGUI.log.
		if (extraLogFile.exists()) {
			outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
			outputFileName += "SyncrifyClient.log";
		} else if (runType == 2) {
			String osUser = System.getProperty("user.name", "");
			outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
			outputFileName += "SyncriBox-" + osUser + ".log";
		} else if (runType == 1) { // default client, standalone app
			outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
			outputFileName += "SyncrifyClient.log";
		} else { // default is GUI
			outputFileName = logFolder.getAbsolutePath() + CommonUtils.fileSeparator ;
			outputFileName += "SyncrifyClientGUI.log";
		}

		RollingFileAppender fAppend = null;
		try {
			String appenderPattern = System.getProperty("show.line.numbers.in.logs", "false").equals("true") ? "%d {%-5p %t} [%c{2}] $L - %m%n"
					: "%d {%-5p %t} [%c{2}] - %m%n";
			// In delayed mode no size limit is set, and existing root appenders are removed even
			// in dev mode.
			if (ClientEnvironment.getInstance().hasDelayedLoggingFile()) {
				currentAppender = new BufferedFileAppender(new LogLayout(appenderPattern), outputFileName);
				Logger.getRootLogger().removeAllAppenders();
				Logger.getRootLogger().addAppender(currentAppender);
			} else {
				fAppend = new RollingFileAppender(new LogLayout(appenderPattern),outputFileName, true);
				fAppend.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));

				// Any value of IsDev, even an empty one, keeps the appenders attached earlier, so
				// events go to them as well as to the new file.
				if (System.getProperty("IsDev") == null) { // We are not in dev mode then remove the existing appenders
					Logger.getRootLogger().removeAllAppenders();
				}
				Logger.getRootLogger().addAppender(fAppend);
			}
			if (debugLogs.exists()) {
				Set<String> fSet = new HashSet<String>();
				if (CommonUtils.loadSet(fSet, debugLogs)) {
					Iterator<String> iter = fSet.iterator();
					while (iter.hasNext()) {
						String oneLogger = iter.next();

						if (oneLogger != null && oneLogger.length() > 0) {
							Logger.getLogger(oneLogger).setLevel(Level.DEBUG);
							// Only this start method also echoes each enabled logger to standard
							// output.
							System.out.println("Enabling debugging for: " + oneLogger);
						}
					}
				}
			}

			LoggingFW.log(20000, this, "-------------- NEW SESSION - Build #: " + BuildInfo.getInstance().getBuildNumber()
					+ ", User: " + CommonUtils.currentUserName() + " -----------");

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
