package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.ProcessRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Runs launchctl against one per-user plist. Subclasses supply the job label and plist path, and
 * may set errorMessage, which this class never assigns.
 */
public abstract class LaunchAgentManager {

	protected String errorMessage;

	protected abstract String getLabel();

	protected abstract File getPlistFile();

	public boolean loadProfile() {
		LoggingFW.log(10000, "MacPlist", "Loading profile through launchctl");
		return this.runLaunchctl("load");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * <p>
	 * Check if the launch agent is running. 0 = Plist file doesn't exist
	 * </p>
	 * <p>
	 * -1 = Plist file exists but no PID is reported for it
	 * </p>
	 * <p>
	 * any other value = Loaded and running - the value is PID of the running process
	 * </p>
	 * 
	 * @return The status of the plist file
	 */
	public int queryStatus() {

		// launchctl list prints one job per line as PID, last exit status and label. A job that is
		// loaded but not running shows "-" instead of a PID.
		String[] cmdLine = new String[] { "launchctl", "list" };

		LoggingFW.log(10000, "PlistMgr", "Checking if service is running. ");

		ProcessRunner pStarter = new ProcessRunner();

		// Run the process
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		ByteArrayOutputStream error = new ByteArrayOutputStream();

		int retCode = pStarter.runCommand(cmdLine, output, error, null);

		CommonUtils.sleepMillis(1000);

		if (retCode != 0) {
			LoggingFW.log(30000, this, "Return code from launchctl list is " + retCode);
		}

		// Check output
		String returnedData = output.toString();
		String errorData = error.toString();
		if (errorData != null && errorData.length() > 0) {
			LoggingFW.log(30000, this, "launchctl list returned error. " + errorData);
		}

		LoggingFW.log(10000, "PlistMgr", "Returned data: " + returnedData);

		LineNumberReader lineReader = new LineNumberReader(new StringReader(returnedData));

		String line;
		String label = getLabel();
		DelimitedTokens tokens;

		while (true) {

			try {

				line = lineReader.readLine();
				if (line == null) {
					break;
				}

				// The first line containing the label anywhere is used, so a label that is a
				// prefix of another job's label can match that job.
				if (line.indexOf(label) >= 0) {

					// Columns are tab-separated; tabs become spaces so the single-space delimiter
					// splits them.
					line = line.replace('\t', ' ');

					tokens = new DelimitedTokens(line, " ");

					// Only a numeric first column counts as a running PID. Anything else falls
					// through to the plist-existence check.
					if (CommonUtils.isInt(tokens.getToken(0))) {
						// Returned output is an integer, system has ran the process
						LoggingFW.log(10000, "PlistMgr", "Service is running with PID: " + tokens.getToken(0));
						return Integer.parseInt(tokens.getToken(0));

					} else {
						// Process is loaded but not running
						File plistFile = getPlistFile();
						if (plistFile.exists()) {
							LoggingFW.log(10000, "PlistMgr", "launchctl list ran but did not return a matching label. Returning -1");
							return -1;
						} else {
							LoggingFW.log(10000, "PlistMgr", "Plist does not exist. Returning 0");
							return 0;
						}
					}
				}

			} catch (IOException e) {

				LoggingFW.log(40000, this, e.getMessage());
			}
		}

		LoggingFW.log(10000, "PlistMgr", "launchctl list did not return anything. ");
		File plistFile = getPlistFile();
		if (plistFile.exists()) {
			LoggingFW.log(10000, "PlistMgr", "Plist file exists. Returning -1");
			return -1;
		} else {
			LoggingFW.log(10000, "PlistMgr", "Plist does not exist. Returning 0");
			return 0;
		}
	}

	protected boolean runLaunchctl(final String operation) {

		// Success is judged only by launchctl printing nothing to standard output. Its exit code
		// is not consulted.
		final String[] cmdLine = new String[] { "launchctl", operation, this.getPlistFile().getAbsolutePath() };
		final ProcessRunner pStarter = new ProcessRunner();

		// Run the process
		final ByteArrayOutputStream output = new ByteArrayOutputStream();

		pStarter.runCommand(cmdLine, output, null, null);

		// Check output
		final String returnedData = output.toString();
		if (returnedData != null && returnedData.trim().length() > 0) {
			final String msg = "launchctl returned an error during " + operation + ". Message:\r\n" + "\r\n" + returnedData;
			LoggingFW.log(30000, this, msg);
			return false;
		}

		return true;
	}

	/**
	 * <p>
	 * Unload plist and return status.
	 * </p>
	 * 
	 * @return whether operation succeeded or failed
	 */
	public boolean unloadProfile() {

		LoggingFW.log(10000, "MacPlist", "Unloading profile through launchctl");
		return this.runLaunchctl("unload");
	}
}
