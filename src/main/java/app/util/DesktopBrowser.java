package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Class to open a web browser
 *  
 * </pre>
 */
public class DesktopBrowser {

	/**
	 * <pre>
	 * Opens a web browser. Tries to use the {@link Desktop}. If browsing through
	 * {@link Desktop} is not supported, it tries to run OS commands such as
	 * kde-open, gnome-open, xdg-open, open or explorer.
	 * </pre>
	 * 
	 * @param urlStr
	 * @return true if the browser was opened
	 */
	public boolean openInBrowser(String urlStr) {

		// If Desktop browsing is supported but fails, this returns false without trying the OS
		// commands below.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(urlStr));
				return true;
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Wanted to open web browser but an IOException occurred: "
						+ e.getMessage() + ", URL: " + urlStr);
			} catch (URISyntaxException e) {
				LoggingFW.log(40000, this, "Wanted to open web browser but an URISyntaxException occurred: "
						+ e.getMessage() + ", URL: " + urlStr);
			}
			return false;
		} else {
			LoggingFW.log(10000, "DesktopApi", "Will attempt to open browser using runCommand");
			if (OsDetector.isLinux()) {
				// warn when running as root, then attempt to run each command

				String un = System.getProperty("user.name");
				// Running as root only logs a warning. The commands are still tried.
				if (un != null && un.equals("root")) {

					LoggingFW.log(30000, this,
							"A web browser cannot be opened when running as root. Try opening the browser manually to "
									+ urlStr);

				}

				// try kde-open
				if (runProgram("kde-open", urlStr)) return true;

				// if the above didn't work, try running gnome-open
				if (runProgram("gnome-open", urlStr)) return true;
				
				// if the above didn't work, try running xdg-open
				if (runProgram("xdg-open", urlStr)) return true;
			}
			
			if (OsDetector.isMac()) {
				// try opening OSX Finder
				if (runProgram("open", urlStr)) return true;
			}
			
			if (OsDetector.isWindows()) {
				// try opening internet explorer
				if (runProgram("explorer", urlStr)) return true;
			}
		}
		LoggingFW.log(10000, "DesktopApi", "Could not find a matching OS to run openBrowser manually.");
		return false;
	}

	public boolean openInMsEdge(String urlStr) {
		if (!OsDetector.isWindows()) return false;

		// can be disabled through the use.msedge.private.mode system property
		if (!System.getProperty("use.msedge.private.mode", "true").equals("true")) 
			return false;

		try {
			// Only the 32-bit Program Files folder is checked. If the variable is unset, this
			// returns false.
			String progFilesPath = System.getenv("ProgramFiles(x86)");
			if (progFilesPath == null) return false;
			File edgeFile = new File(
					progFilesPath + "\\Microsoft\\Edge\\Application\\msedge.exe");
			if (!edgeFile.exists()) return false;

			List<String> command = new ArrayList<>();
			command.add(edgeFile.getAbsolutePath());

			// open in a private window
			command.add("--inprivate"); 
			command.add(urlStr);

			LoggingFW.log(10000, "DesktopApi", "Attempting to run MSEdge " + urlStr);
			return executeCommand("MSEdge", command);
		} catch (Throwable t) {
			LoggingFW.log(20000, this, "Unable to open MSEdge. Error: " + t.getMessage());
			return false;
		}

	}

	/**
	 * <pre>
	 * Attempts to open a web browser using command line. See method openInBrowser for details. 
	 * 
	 * </pre>
	 * 
	 * @param progName
	 * @param urlStr
	 * @return true if the command appears to be running
	 */
	private boolean runProgram(String progName, String urlStr) {
		List<String> command = new ArrayList<String>();
		command.add(progName);
		command.add(urlStr);

		LoggingFW.log(10000, "DesktopApi", "Attempting to run " + progName + " " + urlStr);
		return executeCommand(progName, command);

	}

	/**
	 * Success means the process is still running right after it starts. A process that has already
	 * exited counts as failure, even with exit code 0.
	 */
	private boolean executeCommand(String progName, List<String> command) {		
		ProcessBuilder pb = new ProcessBuilder(command);
		try {
			Process proc = pb.start();
			// exitValue throws IllegalThreadStateException while the process is still running
			int exitValue = proc.exitValue();
			LoggingFW.log(10000, "DesktopApi", "Exit code: " + exitValue);
			return false;
		} catch (IOException e1) {
			LoggingFW.log(10000, "DesktopApi",
					"Unable to run " + progName + " due to " + e1.getClass().getName() + ": " + e1.getMessage());
			return false;
		} catch (java.lang.IllegalThreadStateException itse) {
			// if it is running, the command is told to be a success.
			LoggingFW.log(10000, "DesktopApi", "Command appears to have run successfully");
			return true;
		}	
	}
}
