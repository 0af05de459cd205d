package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;
import app.util.OsDetector;
import app.util.ProcessRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance keeps the arguments to pass on at relaunch and the message of the last
 * failed launch.
 */
public class AppRestarter {
	private static AppRestarter instance = null;
	private String [] commandArgs;
	private String lastError;
	
	private AppRestarter() { 
	}

	public static AppRestarter getInstance() { 
		if(instance == null) {
			instance = new AppRestarter();
		}
		return instance;
	}
	
	public String getLastError() { 
		return lastError;
	}

	public void setCommandArgs(String[] args) {
		commandArgs = args;
	}
	
	/**
	 * Restarts the client by launching a new process. 
	 * @return true if the new process was started
	 */
	public boolean relaunchClient() {
		
		List<String> cmdLine = new ArrayList<String>();
		// Launch order: a launcher .exe in the working directory if there is one, else the
		// enclosing .app bundle on Mac, else the JVM running Loader.jar.
		String appPath = findLauncherExe();
		
		if ( appPath == null ) {
			if ( OsDetector.isMac() == true ) {
				return openMacApp();
			} 
			
			appPath = ClientEnvironment.getInstance().getJvmPath();
			cmdLine.add(appPath);
			cmdLine.add("-jar");
			cmdLine.add("Loader.jar");
		}
		else { 
			cmdLine.add(appPath);
		}
		
		// Add arguments to original provided command line
		if(commandArgs != null ) {
			// drop any previous -Loader.sleep option together with its value
			boolean skip = false;
			// Drops every "-Loader.sleep" and the argument after it, so only the one appended
			// below remains. Example: {"-a","-Loader.sleep","100","-b"} keeps "-a","-b".
			for(String oneCmdArg : commandArgs) {
				if(skip){
					skip = false;
					continue;
				}
				if(oneCmdArg.equals("-Loader.sleep")) {
					skip = true;
					continue;
				}
				cmdLine.add(oneCmdArg);
			}
		}	

		// Always added last, once, with 5000.
		cmdLine.add("-Loader.sleep");
		cmdLine.add("5000");
		
		// Empty array only gives toArray the element type.
		String [] dummy = {};
		
		System.out.println("Executing: " + CommonUtils.join(cmdLine, " "));

		try {
			// A null environment makes the new process inherit this one's. The call does not wait
			// for the process to finish.
			Runtime.getRuntime().exec(cmdLine.toArray(dummy), null );
			return true;
		} catch (Exception e) {
			System.out.println("Unable to start client. " + e.getMessage());
			lastError = e.getMessage();
			return false;
		}
	}

	/**
	 * For Mac OS installation since we need to run ".app" files to start new instance of the 
	 * client.
	 * @return true if the ".app" bundle was opened
	 */
	private boolean openMacApp() {
		String homeDir = System.getProperty("user.dir");
		
		String appName = null;
		// Walks up from user.dir, at most 400 levels, to the nearest folder ending in ".app".
		// Example: /Applications/X.app/Contents/Java gives /Applications/X.app.
		for (int i = 0;i<400;i++) { // Not expecting to go that deep, just in case
			File remainingPath = new File(homeDir);
			
			if ( remainingPath.getName().endsWith(".app")) {
				appName = remainingPath.getAbsolutePath(); 
				break;
			}
			remainingPath = remainingPath.getParentFile();
			if ( remainingPath == null ) {
				// reached the root without finding an ".app" folder
				return false;
			}
			homeDir = remainingPath.getAbsolutePath();
		}
		
		// Only reached when all 400 levels were walked without a match.
		if ( appName == null ) {
			LoggingFW.log(40000, this, "Path for app is null");
			return false;
		}
		
		ProcessRunner starter = new ProcessRunner();
		String cmdLine[] = {"open", appName};
		starter.startDetached(cmdLine, null);
		return true;
	}
	
	private String findLauncherExe() { 
		File [] files = new File("").listFiles();
		// listFiles gives null when the path cannot be listed; that counts as no launcher.
		if (files == null) {
			return null;
		}
		
		List<File>candidates = new ArrayList();
		for(File oneFile : files) {
			// An .exe counts only if a file with its name minus the extension also exists. The
			// first match in listing order wins.
			if(oneFile.getName().endsWith(".exe")) { 
				String laxFile = CommonUtils.removeExtension(oneFile.getName());
				if (new File(laxFile).exists()){
					candidates.add(oneFile);
				}
			}
		}
		
		if(candidates.size() >= 1) {
			return candidates.get(0).getAbsolutePath();
		}
		
		return null;
	}
}
