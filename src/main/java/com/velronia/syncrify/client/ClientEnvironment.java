package com.velronia.syncrify.client;

import app.util.CommonUtils;
import app.util.FileLocker;
import app.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Isolates the client dealing with the environment that client is running under. It
 * makes it easier to maintain this code in a single place.
 */
public class ClientEnvironment {
	
	/**
	 * Static initializers run when the class initializes, before the constructor loads
	 * client.properties. Only properties given to the JVM can change these names.
	 */
	public static final String serviceName 				= System.getProperty("control.panel.service.name", "BMService");
	public static final String serviceDescription 		= System.getProperty("control.panel.service.desc", "Backup Monitor Service");
	public static final String serviceExecutable 		= System.getProperty("control.panel.service.exe", "BMService.exe");
	
	public static final String clientJarName			= System.getProperty("syncrify.client.jar.name", "clientRT.jar");
	public static final String clientJarTemplate		= System.getProperty("syncrify.client.jar.tmpl", "clientRT.tmpl");
	public static final String loaderJarName			= System.getProperty("loader.jar.name", "Loader.jar");
	
	private static ClientEnvironment instance			= null;
	
	/**
	 * Created on first call. Construction also loads client.properties into the system properties.
	 */
	public static ClientEnvironment getInstance() {
		if(instance==null) instance = new ClientEnvironment();
		return instance;
	}

	private List<File> pidFiles = new ArrayList<>();
	
	private boolean monitorStarted = false;
	
	/** Constructor */
	private ClientEnvironment() {
		
		// loadPropertiesFiles calls getConfigFolderPath. A syncrify.custom.home set in the
		// working-directory client.properties therefore decides where the second file is looked
		// up.
		loadPropertiesFiles();
	}
	
	/**
	 * Writes a PID file in the config folder. This file is then locked and it remains locked during the complete life of
	 * running the process. 
	 * @param pidFileName	Name of the PID file.
	 * @return		True is the pid file could be created, False otherwise
	 */
	public boolean writePidFile(String pidFileName) {
		File pidFile = new File (getConfigFolderPath(), pidFileName);
		
		// An existing PID file is reused only if canLock reports it can be locked. Otherwise false
		// is returned and the file is left as is.
		if(pidFile.exists()) {
			// Give up if the existing file cannot be locked.
			FileLocker locker = new FileLocker();
			if(!locker.canLock(pidFile)) {
				return false;
			}
		}
		
		try {
			// Write the current time into the pidFile
			FileOutputStream stream = new FileOutputStream(pidFile);
			// Opened without append, so the file holds only the current time.
			stream.write(CommonUtils.currentDateTimeString().getBytes());
			stream.flush();
			stream.close();

			// Lock the file. This lock will remain ON as long as the process is running.
			new FileLocker().acquire(pidFile.toPath()); 
			
			// Make sure the pid files are deleted when the process stops.
			pidFile.deleteOnExit();
			
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to lock " + pidFile.getAbsolutePath() + ". Error: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Claims the PID file if it is stale: appends the current time to it, registers it to be
	 * touched periodically and starts the monitor.
	 * @param pidFileName
	 * @return False if the PID file is still in use, True otherwise
	 */
	public boolean lockPidFile(String pidFileName) {
		
		File pidFile = new File (getConfigFolderPath(), pidFileName);
		// Ownership here is decided by modification time, not by OS locks. A file touched within
		// the last minute counts as in use.
		if(!isPidFileStale(pidFile)) return false;
		
		try {
			String currentTime = CommonUtils.currentDateTimeString() + CommonUtils.lineSeparator;
			// Opened in append mode, so each successful claim adds one line.
			FileOutputStream out = new FileOutputStream(pidFile, true); 
			out.write(currentTime.getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			// A failed write is only logged. The file is still registered and true is returned.
			LoggingFW.log(40000, ClientEnvironment.this, "Unable to lock " + pidFileName + " file. " + e.getMessage());
		}
		// Make sure the pid files are deleted when the process stops.
		pidFile.deleteOnExit();
		// Registered so the monitor touches it every 30 seconds. That keeps it inside the
		// 60-second limit of isPidFileStale, so other processes see it as in use.
		pidFiles.add(pidFile);
		startPidMonitor();
		return true;
	}
	
	/**
	 * Used upon installation on Mac OSX
	 */
	public void copyDataToMacShared() {
		
		// Make sure this is called only on a Mac computer.
		if(!OsDetector.isMac()) {
			String osName = System.getProperty("os.name").toLowerCase();
			LoggingFW.log(30000, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);			
			return;
		}
		String sharedPath = "/Users/Shared";
		
		File userHome 				= new File(getUserDataPath());
		
		// Determine path to shared
		File sharedPathFile		= new File(sharedPath + CommonUtils.fileSeparator + "SyncrifyData");
		
		// Make sure the shared data folder is created.
		if (!sharedPathFile.exists()) sharedPathFile.mkdirs();
		// The false argument grants the permission to all users, not just the owner.
		sharedPathFile.setReadable(true, false);
		sharedPathFile.setWritable(true, false);
		
		if (!userHome.exists()) LoggingFW.log(20000, this, "Data folder not found in user's home directory.");
		
		try {
			CommonUtils.copyFiles(userHome, sharedPathFile, null, true, 3);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}
	
	/**
	 * Used upon Installation on Windows
	 */	
	public void copyDataToWindowsShared() {
		
		// Make sure this is called only on Windows computer. It should never reach here if properly tested.
		String osName = System.getProperty("os.name").toLowerCase();
		if(osName.indexOf("windows")==-1){
			LoggingFW.log(30000, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);
			return;
		}
		
		String sharedPath = System.getenv("ALLUSERSPROFILE");
		
		// something wrong with the environment
		if(sharedPath==null || sharedPath.trim().length()==0) {
			LoggingFW.log(30000, this, "Unable to fetch the path for All User profile");
			return;
		}
		
		File userHome 				= new File(getUserDataPath());
		
		// Determine path to shared
		File sharedPathFile		= new File(sharedPath + CommonUtils.fileSeparator + "SyncrifyData");
		
		// Make sure the shared data folder is created.
		if (!sharedPathFile.exists()) sharedPathFile.mkdirs();
		
		if (!userHome.exists()) LoggingFW.log(20000, this, "Data folder not found in user's home directory.");
		
		try {
			CommonUtils.copyFiles(userHome, sharedPathFile, null, true, 3);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}	
	
	/**
	 * Returns the file reference to the client jar in the reqLibs folder.
	 * @return The path to the client jar file
	 */
	public File getClientJarFile() {
		File reqLibFolder 	= new File(getConfigFolderPath(), "reqLibs");
		return new File(reqLibFolder, ClientEnvironment.clientJarName);
	}
	
	/**
	 * Returns the full path of the Syncrify config folder. Evaluates following cases:
	 * 1.	syncrify.custom.home folder is defined as System Property, use it. This is mostly used 
	 * 		when configuring clients on shared drive.
	 * 2. 	It is a windows machine, evaluate shared path (ALLUSERSPROFILE variable). Make sure it exists
	 * 		of if it does not than this is the first time installation. Make sure ALL USER path exists.
	 *	3.	It is a Mac machine, evaluate the shared path (/Users/Shared). Make sure it exists of if 
	 *		it does not than this is the first time installation. Make sure the path exists.
	 */
	public String getConfigFolderPath() {
		// Lookup order: the syncrify.custom.home property, then the Windows or Mac shared folder,
		// then the user data folder. The shared folder is used if it exists. It is created only
		// when the user data folder is also absent, which is treated as a first installation. If
		// only the user data folder exists, customHome becomes null so the user path is taken.
		String customHome 	= System.getProperty("syncrify.custom.home", "");
		String userHomeDir 	= "";
		// Default is user path
		if ((customHome == null || customHome.length() == 0) && OsDetector.isWindows()) {
			// See if shared path is populated?
			customHome = getWindowsSharedPath(false);
			
			File candidateDF = new File(customHome);

			if (!candidateDF.exists()) {
				// No syncrify data in shared. Now the next step is to see if there is something
				// in the user data folder that we can use	
				File userHomeDF = new File( getUserDataPath() );
				
				if(!userHomeDF.exists()) {	// This is the first time installation. Create share data folder
					candidateDF.mkdirs();
				} else {
					customHome = null;
				}
			}
		}
		
		// Default is user path
		if ((customHome == null || customHome.length() == 0) && OsDetector.isMac()) {
			// See if shared path is populated?
			customHome = getMacSharedPath(false);
			
			File candidateDF = new File(customHome);
			
			if (!candidateDF.exists()) {
				// No syncrify data in shared. Now the next step is to see if there is something
				// in the user data folder that we can use	
				File userHomeDF = new File( getUserDataPath());
				
				if(!userHomeDF.exists()) {	// This is the first time installation. Create share data folder
					candidateDF.mkdirs();
				} else {
					customHome = null;
				}
			}
		}		
		
		// userHomeDir records that the user-path fallback was taken. The block below relies on it.
		if (customHome == null || customHome.length() == 0) {
			customHome = getUserDataPath();
			userHomeDir = customHome;
		}
		
		// The returned path always ends with the file separator.
		String configFolderName = customHome + CommonUtils.fileSeparator;
		File configFolder = new File(configFolderName);
		
		// A missing user data folder on Windows or Mac is replaced by the shared folder. Any other
		// missing folder is created in place.
		if (!configFolder.exists()) {
			if(OsDetector.isWindows() && customHome.equals(userHomeDir)) {
				configFolder = new File(getWindowsSharedPath(false));
			} 
			if(OsDetector.isMac()  && customHome.equals(userHomeDir)) {
				configFolder = new File(getMacSharedPath(false));
			} 
			configFolder.mkdirs();		
			configFolderName = configFolder.getAbsolutePath() + CommonUtils.fileSeparator;
		}
		return configFolderName;
	}
	
	/**
	 * Returns the path of the shared Mac data folder, or null if it does not exist.
	 */
	private String requireMacSharedPath() {
		return getMacSharedPath(true);
	}
	
	/**
	 * Returns the path of the shared Mac data folder. When mustExist is true, returns null
	 * if the folder does not exist.
	 */
	public String getMacSharedPath(boolean mustExist) {
		String sharedPath = "/Users/Shared";		
		
		File sharedPathFile		= new File(sharedPath + CommonUtils.fileSeparator + "SyncrifyData");
		
		// With mustExist false the path is returned even when the folder does not exist.
		if (!sharedPathFile.exists() && mustExist) return null;
		
		return sharedPathFile.getAbsolutePath();
	}	
	
	/**
	 * Returns the path of the shared Windows data folder, or null if it does not exist.
	 */	
	private String requireWindowsSharedPath() {
		return getWindowsSharedPath(true);
	}
	
	/**
	 * Returns the path of the shared Windows data folder, or null if ALLUSERSPROFILE is not set.
	 * When mustExist is true, also returns null if the folder does not exist.
	 */
	public String getWindowsSharedPath(boolean mustExist) {		
		String sharedPath = System.getenv("ALLUSERSPROFILE");
		
		// something wrong with the environment
		if(sharedPath==null || sharedPath.trim().length()==0) {
			LoggingFW.log(30000, this, "Unable to get Shared Path on Windows OS");
			return null;
		}
		
		File sharedPathFile		= new File(sharedPath + CommonUtils.fileSeparator + "SyncrifyData");
		
		// With mustExist false the path is returned even when the folder does not exist.
		if (!sharedPathFile.exists() && mustExist) return null;
		
		return sharedPathFile.getAbsolutePath();
	}		

	/**
	 * Returns the full path of the patches folder (e.g. config/patches). 
	 */
	public File getPatchesFolder() { return new File(getConfigFolderPath(), "patches"); }
	
	/**
	 * Returns the full name or path of the JVM which should be used to spawn the requested java program. 
	 * This method should be used to construct the command line to spawn any JVM.
	 * 	
	 * @return The full name or path of the JVM
	 */
	public String getJvmPath() {
		// A null buffer skips the ClientConfig step, because that step requires a non-null method.
		return resolveJvmPath((StringBuffer)null);
	}
	
	/**
	 * Returns the full name or path of the JVM which should be used to spawn the requested java program. 
	 * This method should be used to construct the command line to spawn any JVM. The logic uses following
	 * strategy to resolve the JVM for the client.
	 * 
	 * 	<ol>
	 * 		<li>If the client config has a value and a method buffer is given, return that value.
	 * 		<li>If the "custom.jvm.path" property is set, return it.
	 * 		<li>If there is a local jre directory, return "jre/bin/java" ("jre/bin/java.exe" on Windows).
	 * 		<li>On Windows without a local JRE, return "java.exe"
	 * 		<li>Otherwise return the path from the java.home property, if it exists
	 * 		<li>If none of the above is available, return just "java"
	 * 	</ol>
	 * 	
	 * @param method A string buffer provided by the caller which receives information on the method
	 * 		used in resolving the JVM. The caller uses this information to report exactly how JVM was
	 * 		resolved. Passing null in this parameter will prevent this from happening.
	 * @return The full name or path of the JVM
	 */
	public String resolveJvmPath(StringBuffer method) {
		
		// Check if clientConfig file has an entry.
		if(ClientProfile.getInstance().getCommandLineForClient()  != null && method != null) {
			// Reached only when the caller supplies a buffer.
			method.append("From ClientConfig.xml");
			return ClientProfile.getInstance().getCommandLineForClient();
		}
		
		// Check "custom.jvm.path" property. If not defined code falls down and looks somewhere else.
		String jvmPath = System.getProperty("custom.jvm.path");
		// client.properties is loaded into system properties, so custom.jvm.path can come from
		// either properties file.
		if(jvmPath == null) {
			if(OsDetector.isWindows()) {
				
				// A relative File resolves against the process working directory (user.dir).
				File candidate = new File("jre/bin/java.exe");
				
				if (candidate.exists()) { 
					jvmPath = "jre/bin/java.exe";
					if(method != null) method.append("Local JRE on Windows");
				} else {
					// A bare executable name is left for the operating system to find on the PATH.
					jvmPath = "java.exe";
					if(method != null) method.append("Shared JRE on Windows");
				}
			} else {
				
				File candidate = new File("jre/bin/java");
				
				if (candidate.exists()) { 
					jvmPath = "jre/bin/java";
					if(method != null) method.append("LocalJRE on Linux");
				} else {
					
					// See if you can get JRE from property java.home 
					candidate = new File( System.getProperty("java.home", ""), "bin/java" );
					
					if (candidate.exists()) { 
						jvmPath = candidate.getAbsolutePath();
						if(method != null) method.append("From java.home on Linux");
					} else {
						jvmPath = "java";
						if(method != null) method.append("Just Java");
					}
				}
				// Logged only on the non-Windows branch.
				LoggingFW.log(20000, this, "JVM path: " + jvmPath + ", UserDir: " + System.getProperty("user.dir") ); 
			}
		} else {
			LoggingFW.log(20000, this, "Fetched JVM path from properties. " );
			if(method != null) method.append("From custom.jvm.path");
		}
		return jvmPath;		
	}
	
	//--- private helper methods ---/
	private String getUserDataPath() {
		return System.getProperty("user.home", "") + CommonUtils.fileSeparator + ClientProfile2.profileExtension;		
	}
	
	//--- Get properties fetched from the client.properties file ----/
	/**
	 * Returns an integer system property value. The properties files are loaded into the system properties.
	 * If the value for the key is not found, returns the default value.
	 * 
	 * @param value	The key which needs to be fetched
	 * @param defaultValue	The default value in case the value for the key is not found.
	 * @return An integer value or the default value passed in.
	 */
	public int getIntProperty(String value, int defaultValue) {
		// The default is used both as the property fallback and as the parser's fallback.
		return CommonUtils.parseIntOrDefault2( System.getProperty(value, defaultValue+""), defaultValue);
	}	
	
	/**
	 * Returns a reference of the file used to store the value of strictSSL. the file name is strictSSL.dat,
	 * which is saved into the config folder. 
	 * 
	 * @return A file reference
	 */
	public File getStrictSslFile() {
		return new File (getConfigFolderPath(), "strictSSL.dat");
	}
	
	/**
	 * See if the system is already pre-configured to place the files on shared path.
	 * @return True if a custom home is set or the shared data folder exists
	 */
	public boolean isCustomHomeConfigured() {		
		// A custom home counts as configured even if its folder does not exist.
		if(System.getProperty("syncrify.custom.home", "").length()>0) return true;
		
		if(OsDetector.isWindows()) {
			if(requireWindowsSharedPath() != null) return true;
		} else if(OsDetector.isMac()) {
			if(requireMacSharedPath() != null) return true;
		}
		return false;
	}	
	
	/**
	 * Returns true if the PID file does not exist or was last modified more than one minute ago.
	 * 
	 * @param pidFile
	 */
	public boolean isPidFileStale(File pidFile) {
		if (!pidFile.exists()) { return true; }
		long newValue = pidFile.lastModified();
		// 60 * 1000 = 60000 ms. For example, at now = 1,000,000 the cutoff is 940,000, so a file
		// last modified at 930,000 is stale.
		long oldValue = System.currentTimeMillis() - 60 * 1000;
		if (newValue < oldValue) { return true; }
		return false;
	}
	
	/**
	 * Returns true if the client pid file is older than one minute
	 */
	public boolean isClientPidStale(String pidFileName) {		
		// getInstance() is this same singleton.
		File clientPidFile 		= new File( getInstance().getConfigFolderPath(), pidFileName);
		
		return isPidFileStale(clientPidFile);
	}	
	
	//--- private method --/
	private void loadPropertiesFiles() {
		
		FileInputStream 	fis 			= null;
		File 				propFile 	= null;
		try {
			
			propFile	= new File("client.properties");
			
			if (propFile.exists()) {
				fis 				= new FileInputStream(propFile);
				// Loaded from the working directory first. The config-folder file is loaded
				// second, so its keys override these.
				System.getProperties().load(fis);
				fis.close();
			}
			
			// We are giving preference to shared properties. For this reason we will load it second, time
			// so it overrides any properties already loaded.
			propFile	= new File( getConfigFolderPath(), "client.properties");
			
			if (propFile.exists()) {
				fis 				= new FileInputStream(propFile);
				System.getProperties().load(fis);
				fis.close();
			}
		} catch (FileNotFoundException ex) {
			System.err.println("Error: client.properties file could not be opened for reading. " + ex.getMessage());
		} catch (IOException eio) {
			System.err.println( "Error occurred while loading values from client.properties file." );
		}
	}

	public void grantFileAccess(File candidate) {
		if(candidate.exists()) {
			// The false argument applies the permission to all users. A missing file is left
			// untouched.
			candidate.setReadable(true, false);
			candidate.setWritable(true, false);				
		}
	}
	
	/**
	 * Starts a thread that touches the registered PID files every 30 seconds so they do not become stale.
	 */
	private void startPidMonitor() {
		
		// Only one monitor thread runs, however many PID files are registered.
		if(monitorStarted) return;
		monitorStarted = true;
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("PID-Monitor");
				// The loop never exits. Registered files keep being touched for the life of the
				// process.
				while(true) {
					CommonUtils.sleepMillis(30000);
					for (int i = 0; i < pidFiles.size(); i++) {
						pidFiles.get(i).setLastModified(System.currentTimeMillis());
					}
				}
			}
		};
		(new Thread(task)).start();
	}
	
	public boolean hasDelayedLoggingFile() {
		return new File (ClientEnvironment.getInstance().getConfigFolderPath(), "delayedLogging.txt").exists();
	}
}
