/*
 * Runs the background work of a backup client service. Worker threads wake on timers to rescue
 * profile files whose save did not finish, launch backups that are due or requested as detached
 * child processes, fetch a newer client build from the server, and ping the server for
 * remote-control requests. A single lazily created instance holds the state these threads share:
 * the stop flag, server URL, ping counter and busy flags, with no locking. pingServer posts a
 * ping, and handleServerRequest dispatches the server's numeric reply code. It either acts locally
 * and returns -1, or it fills a result on the ping and returns 1, so the ping loop posts again at
 * once.
 */
package com.velronia.syncrify.client.service;

import web.BuildInfo;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.FileDiffReporter;
import app.net2.HttpClient;
import com.velronia.syncrify.client.MacLaunchdService;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.SyncrifyClient;

import app.model.SyncProfile;
import app.service.ServiceCommands;
import ping.FileInfo;
import ping.PingData;

import com.velronia.syncrify.client.CacheCapacityException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.ExtensionFileFilter;
import app.util.HostInfo;
import app.util.Md5Utils;
import app.util.OsDetector;
import app.util.ProcessRunner;

/**
 * The constructor is private, so callers obtain the one instance through getInstance.
 */
public class ServiceHelper {
	/**
	 * Used as the log source in static code and in the thread bodies, and as the key for the
	 * debug-enabled check.
	 */
	private static final Object logTag = ServiceHelper.class.getSimpleName();

	private static ServiceHelper instance = null;
	/**
	 * Runs on the thread started by scheduleUpdate. It compares the server's build number with the
	 * local build and, when the server's is newer, downloads the client JAR into the patches
	 * folder. The download is verified against an MD5 fetched from the server before it is renamed
	 * to targetFileName.
	 */
	public static void updateClient( String targetFileName ) {
		
		//1. Get build number of the latest JAR available on server
		//2. If build number on the server is greater than number in the client, then
		//   - start downloading new client binary in the background
		
		String serverUrl = ClientProfile2.defaultPingServer();
		
		// A null or blank default ping server ends the check with nothing fetched or logged.
		if ( serverUrl == null || serverUrl.trim().length() == 0 ) {
			// No server to contact
			return;
			
		} else {			
			// Server is configured
			SyncriServerClient serverClient = new SyncriServerClient();
			int serverBuildNumber = serverClient.fetchBuildNumber(serverUrl);
			// Servers reporting a build below 655 are skipped before any download URL is used.
			if ( serverBuildNumber < 655 ) {
				LoggingFW.log( 10000, logTag, "Server is using an older build. Cannot update the client.");
				return;
			} 
			
			// Check if newer copy of Syncrify client is available based on LMD
			if ( serverBuildNumber >= 936 && serverClient.isClientBuildOutdated(serverUrl) ) {
				LoggingFW.log( 20000, logTag, "Server has a newer copy of Syncrify Client based on LMD");
				// Adding 1000 forces the comparison below to pass. For example, with server build
				// 940 and local build 945, 940 would return early, but 1940 is greater than 945,
				// so the download proceeds. The bumped number also becomes the suffix of the
				// fallback file name below.
				serverBuildNumber += 1000;
			}
			
			// An equal or lower server build means the local client is current.
			if ( serverBuildNumber <= BuildInfo.getInstance().getBuildNumber() ) {
				return;
			} 
			
			String url = serverUrl + "/app?operation=dnci&type=jar";
			String md5Url = serverUrl + "/app?operation=dnci&type=jar&md5=true";
			
			HttpClient fetcher = new HttpClient();
			File patchesFolder = ClientEnvironment.getInstance().getPatchesFolder();
			
			File tempJarFile 		= new File( patchesFolder, "tempJar.jar" ); // Name we are downloading binary under
			File targetFile 		= new File( patchesFolder, targetFileName ); // Final name of the binary
			// Holds a download that passed the MD5 check but could not take the target name.
			// Because it carries the build number, a later call for the same build finds it and
			// retries only the rename.
			File tempJarWithBuildNumber = new File( tempJarFile.getAbsolutePath() + "." + serverBuildNumber ); // What the binary file was downloaded under at the time of unsuccessful install
			
			// The folder must exist before any of the three files is written into it.
			if ( !patchesFolder.exists() ) {
				patchesFolder.mkdirs();
			}
			
			try {
				// This branch does no new download and no MD5 check. It only retries the rename of
				// the file verified on an earlier call.
				if ( tempJarWithBuildNumber.exists() ) {
					// Looks like this client JAR was previously downloaded, but could not be renamed
					if ( tempJarWithBuildNumber.renameTo( targetFile) ) {					
						LoggingFW.log( 20000, logTag, "New client binary renamed successfully from " + tempJarWithBuildNumber.getName() + " to " + targetFileName );
					} else {
						LoggingFW.log( 40000, logTag, "Unable to rename " + tempJarWithBuildNumber.getAbsolutePath() + " to " + targetFile.getAbsolutePath() );
					}
				} else {
					// No hurdles from last attempt. Let's start a new download
					
					// Fetch MD5 of the client JAR
					String expectedMD5String = fetcher.getText(md5Url, 30000); // latest MD5 that should match what we have downloaded
					
					if ( fetcher.downloadFile(tempJarFile, url) ) {
						// Download was successful. Copy the file locally
						
						String actualMD5String = Md5Utils.md5(tempJarFile).trim();
						// Both sides are trimmed and compared ignoring case, so a hash in upper
						// case still matches. On a mismatch the temp file is deleted, and the next
						// scheduled check downloads again.
						if ( expectedMD5String == null || !expectedMD5String.trim().equalsIgnoreCase( actualMD5String ) ) {
							LoggingFW.log( 30000, logTag, "MD5 signature of downloaded client binary does not match. Will remove the temp file. Expected: " + expectedMD5String + ", actual:" + actualMD5String );
							tempJarFile.delete();
							
						} else {
							// Signature of the downloaded JAR matches with what the server
							// has, attempt to rename the file
							if ( tempJarFile.renameTo( targetFile ) ) {
								LoggingFW.log( 20000, logTag, "New client binary found and downloaded successfully.");
							} else {
								// If the verified file cannot take its final name, it is parked
								// under the build-numbered name so the next call skips the
								// download.
								if ( tempJarFile.renameTo(tempJarWithBuildNumber) ) {
									LoggingFW.log( 40000, logTag, "Could not rename " + tempJarFile.getName() + " to " + targetFile.getName() + ". Renaming it to " + tempJarWithBuildNumber.getName());
								} else {
									LoggingFW.log( 40000, logTag, "Unable to rename " + tempJarFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() );									
								}								
							}							
						}
					} else {
						LoggingFW.log( 40000, logTag, "Unable to download " + url );
					}				
				}
			} catch ( Throwable e ) {
				// Throwable is caught so that no failure escapes the update thread started by
				// scheduleUpdate.
				LoggingFW.log( 40000, logTag, "Unable to download " + url + ". ERROR - " + e.getMessage() );
				
			}		
		}
		
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static ServiceHelper getInstance() {
		if ( instance == null ) {
			instance = new ServiceHelper();
		}
		return instance;
	}
	/**
	 * Zero lets the first scheduleUpdate call pass its ten-minute throttle at once. The update
	 * thread sets this value only after updateClient returns.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Captured when the instance is built and reported to the server as the running-since time in
	 * each enabled ping.
	 */
	private long startTime = System.currentTimeMillis();
	
	// When user asks for a service stop, this is set to true. When the
	// sleeper threads awake, they terminate the execution of
	// the thread.
	private boolean stopped = false;
	/**
	 * Incremented only after a periodicCheck that did not throw, so failed wake-ups are not
	 * counted.
	 */
	private long wakeupCount = 0;
	
	/**
	 * Null makes pingServer resolve the URL again. updateHostName replaces the value, and
	 * decommission resets it to null.
	 */
	private String serverUrl = null; // The server against which ping is run.
	
	private long pingCount = 0; // keep track of number of pings that have been sent in the current service session
	/**
	 * Set and cleared by the ping thread itself. startPingThread reads it to skip starting a
	 * second ping while one is running.
	 */
	private boolean pingInProgress = false;
	
	/**
	 * Prevents a second file-diff report thread while one is running. It is cleared in a finally
	 * block, so a failed report does not block later ones.
	 */
	private boolean reportRunning = false;
	
	private ServiceHelper() {

	}
	/**
	 * This method is intended to rescue the .saved_attempt files, which hold backed up copies
	 * of the profiles, which could not be saved. 
	 */
	private void rescueSavedAttempts() {
		
		// Each file ending in the suffix is a pending copy of a profile. It replaces the file of
		// the same name without the suffix.
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".saved_attempt");		
		
		// listFiles returns null when the config folder is missing or unreadable, so there is
		// nothing to rescue.
		File[] candidates = new File( ClientEnvironment.getInstance().getConfigFolderPath() ).listFiles( filter );
		if ( candidates == null ) { return; }
		for ( int i = 0 ; i < candidates.length ; i ++ ) {
			// Strips the suffix from the absolute path. For example, a.profile.saved_attempt maps
			// to a.profile in the same folder.
			String actualFileName = candidates[i].getAbsolutePath().substring(0, candidates[i].getAbsolutePath().length() - ".saved_attempt".length() );
			File actualFile = new File(actualFileName);
			boolean results = false;
			if ( !actualFile.exists() ) {
				results = candidates[i].renameTo(actualFile);
			} else {
				// The existing file is removed before the rename. If it cannot be deleted, the
				// pending copy stays and is retried on the next five-second wake-up.
				if ( actualFile.delete() ) {
					results = candidates[i].renameTo(actualFile);
				} else {
					LoggingFW.log( 40000, this, "Wanted to save " + candidates[i] + ", but could not delete the actual file." );					
				}
			}
			
			// Also reached when the delete failed, so that case is logged a second time as a
			// failed rename.
			if ( ! results ) {
				// Log error as the rename operation was not successful
				LoggingFW.log( 40000, this, "Unable to rename " + candidates[i] + " to " + actualFile);
			} else {					
				LoggingFW.log( 10000, logTag, "File rescued - " + actualFileName);		
			}
		}		
	}
	/**
	 * The filter is built with true, and the accepted extension is a regular expression, so it
	 * matches log names of the form BMService, a dot, then digit groups of four, two and two, then
	 * .log. Every matching file is deleted. The folder path is formed by appending "logs"
	 * directly, so the config folder path must already end with a separator.
	 */
	public void deleteOldLogs() {
		
		try {
			ExtensionFileFilter filter = new ExtensionFileFilter(true);
			filter.addAcceptedExtension("BMService\\.[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log");
			// A null listing, when the folder is missing, fails in the loop below and is caught
			// and logged.
			File[] candidates = new File( ClientEnvironment.getInstance().getConfigFolderPath() + "logs" ).listFiles(filter);

			for ( int i = 0 ; i < candidates.length ; i ++ ) {
				LoggingFW.log( 10000, logTag, "Deleting: " + candidates[i] );
				candidates[i].delete();			
			}
		} catch ( Exception ex ) {
			LoggingFW.log( 40000, this, "Unable to clean up log files. " + ex.getMessage());
		}
	}
	
	/**
	 * Deletes every local profile whose lower-cased server URL contains the current serverUrl. The
	 * field is then cleared so the next ping resolves the server again. Any failure is logged and
	 * leaves serverUrl unchanged.
	 */
	private void decommission() {
		
		try {
			List<String> availableProfiles = ClientProfile2.listProfileNames(false);

			for ( int i = 0 ; i < availableProfiles.size() ; i ++ ) {
				ClientProfile2 aProfile = new ClientProfile2( availableProfiles.get(i) );
				if ( aProfile.getServerUrl().toLowerCase().indexOf(serverUrl) >= 0 ) {
					LoggingFW.log( 20000, this, "Decommissioning " + aProfile.getProfileName() + " upon server's request.");

					ClientProfile2.deleteProfile( aProfile.getProfileName() );
				}
			}
			serverUrl = null;
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, "Unable to decommission. " + t.getMessage());						
		}
	}

	/**
	 * This method is to schedule an update check. Since this process is
	 * very heavy and has a downside as well of failing midway during the
	 * update process, this method will throttle this activity such that 
	 * you are any time giving 10 minutes apart
	 * 
	 */
	private void scheduleUpdate( final String targetFileName ) {
		// 1000 * 60 * 10 = 600000 ms. Because lastUpdateTime is set only when an update thread
		// finishes, the ten minutes are counted from the end of the last completed check.
		if ( System.currentTimeMillis() - lastUpdateTime < 1000 * 60 * 10 ) {
			return;
		}
		
		final ServiceHelper helper = this;
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				// Runs on its own thread so that a slow download does not hold up the wake-up
				// thread that called periodicCheck.
				ServiceHelper.updateClient( targetFileName );
				helper.lastUpdateTime = System.currentTimeMillis();
			}				
		};
		
		Thread starterThread = new Thread(runner);
		starterThread.start();
	}

	/**
	 * Delegates to the environment's PID-file check on the client's PID file. installPendingClient
	 * restarts the client only when this returns true.
	 */
	private boolean isClientRunning() {
		return ClientEnvironment.getInstance().isClientPidStale( SyncrifyClient.pidFilePath );
	}
	/**
	 * Starts a thread that sleeps five seconds to run rescueSavedAttemptsSafely
	 *  
	 */
	public void startSavedAttemptThread() {		
		// The thread checks the stop flag only after each five-second sleep, so a stop takes
		// effect within about five seconds. An interrupt only cuts a sleep short.
		final ServiceHelper helper = this;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				long counter = 0;
				while (true) { // will be running infinitely
					try {
						Thread.sleep(1000 * 5 ); // 5 seconds
					} catch ( InterruptedException ex ){ }
					
					if ( helper.stopped ) {
						return; 
						
					} else {
						if ( LoggingFW.isDebugEnabled(logTag) ) {
							if ( counter % 20 == 0 ) {
								LoggingFW.log( 10000, logTag, "Five second sleeper woke up");								
								counter ++ ;
							}							
						}
						// Each pass rescues any pending profile saves. Failures are logged, and
						// the loop continues.
						try { 
							helper.rescueSavedAttemptsSafely(); 
						} catch ( Throwable t ) {
							// Here this is the anonymous Runnable, not the helper, so the log
							// source differs from that of the helper's own messages.
							LoggingFW.log(40000, this, t.getMessage() );							
						}
					}
				}
			}				
		};
		
		Thread starterThread = new Thread(runner);
		starterThread.start();		
	}
	/**
	 * Returns the command line to execute Syncrify Client
	 * 
	 * @return
	 */
	private String[] getCommandLine() {
		// A command line configured in the client profile overrides OS detection. It is split into
		// an argument array on spaces, with the double-quote character passed to the tokenizer.
		if ( ClientProfile.getInstance().getCommandLineForClient() != null ) {

			DelimitedTokens tokens = new DelimitedTokens(ClientProfile.getInstance().getCommandLineForClient(), " ", '\"', false);
			return tokens.toArray();
					
		}else if ( OsDetector.isBsd() || OsDetector.isLinux() ) {			
			return getJarCommandLine();
			
		} else if ( OsDetector.isMac() ) {
			return  getLauncherCommandLine();
			
		} else {
			return getWindowsCommandLine();
		}
	}
	/**
	 * Returns the command line that runs the client JAR with the configured JVM
	 * 
	 * @return
	 */
	private String[] getJarCommandLine() {
		// Precedence, lowest to highest: the first default JAR name, the second name if present in
		// the working directory, the first name if present, then the runtime JAR file from the
		// environment if it exists. When none exists, the first default name is returned anyway.
		// Relative names resolve against the working directory.
		boolean scJarFound = new File( "SyncrifyClient.jar" ).exists(); // Syncrify Client
		boolean bcJarFound = new File( "BackupClient.jar" ).exists(); // BackMeUp Client
		
		File clientRTFile = ClientEnvironment.getInstance().getClientJarFile();
		
		String actualJarFile = "SyncrifyClient.jar"; 
		if ( bcJarFound ) actualJarFile = "BackupClient.jar"; 
		if ( scJarFound ) actualJarFile = "SyncrifyClient.jar";
		if ( clientRTFile.exists() ) actualJarFile = clientRTFile.getAbsolutePath(); 
		
		// The same JVM option is passed on every OS that reaches this method, including Linux and
		// BSD.
		String[] answer = new String[] { ClientEnvironment.getInstance().getJvmPath(), "-Dapple.awt.UIElement=true", "-jar", actualJarFile };
		return answer;
	}
	/**
	 * 
	 * Returns the command line when is executed via static binary
	 * 
	 * @return
	 */
	private String[] getLauncherCommandLine() {
		// Binary is launched using the launching binary. Use that, else fall back to the JAR
		File theFile = new File( System.getProperty("java.launcher.path", ""), "SyncrifyClient");
		if ( theFile.exists() ) {
			String[] answer = new String[] { theFile.getAbsolutePath() };
			return answer;
		} else {
			return getJarCommandLine();
		}
	}
	
	/**
	 * 
	 * Returns the command line on Windows
	 * 
	 * @return
	 */
	private String[] getWindowsCommandLine() {
		// Windows
		boolean scJarFound = new File( "SyncrifyClient.jar" ).exists(); // Syncrify Client
		boolean bcJarFound = new File( "BackupClient.jar" ).exists(); // BackMeUp Client
		
		// Checks in order: the two executables, then the two JARs run with the bundled relative
		// jre/bin/java.exe. If nothing is found, the second executable name is still returned.
		if ( new File( "SyncrifyClient.exe" ).exists() ) {
			String[] answer = new String[] { "SyncrifyClient.exe" };
			return answer;
			
		} else if ( new File( "BackupClient.exe" ).exists() ) {
			String[] answer = new String[] { "BackupClient.exe" };
			return answer;
			
		} else if ( scJarFound ) {
			String[] answer = new String[] { "jre/bin/java.exe", "-jar", "SyncrifyClient.jar" };
			return answer;
		} else if ( bcJarFound ) {
			String[] answer = new String[] { "jre/bin/java.exe", "-jar", "BackupClient.jar" };
			return answer;
		} else {
			String[] answer = new String[] { "BackupClient.exe" };
			return answer;
		}
	}
	
	/**
	 * Maps a trigger file name to a profile name. The longer suffix is tested first, so
	 * a.syncrify.now yields a, not a.syncrify. Matching ignores case, so Daily.NOW yields Daily.
	 * Names with neither suffix yield null.
	 */
	String profileNameFromNowFile( File oneNowFile ) {
		String syncNow = ".syncrify.now";
		String justNow = ".now";
		
		String candidateFile = oneNowFile.getName();
		if ( candidateFile.toLowerCase().endsWith(syncNow) ) {
			return CommonUtils.truncateEnd( candidateFile, syncNow.length());
		} else if ( candidateFile.toLowerCase().endsWith(justNow) ) {
			return CommonUtils.truncateEnd( candidateFile, justNow.length());
		}
		
		return null;
		
	}
	public long getStartTime() {
		return startTime;
	}
	public long getWakeupCount() {
		return wakeupCount;
	}
	public String getServerUrl() {
		return serverUrl;
	}
	/**
	 * The payload is Base64 text that decodes as UTF-8 XML. It only updates a profile that already
	 * exists locally: the server copy's values are copied onto the locally loaded profile, which
	 * is then saved. A null payload or a decode failure lands in the catch block and is only
	 * logged.
	 */
	private void applyServerProfile( String xml ) {
		try {
			xml = new String( Base64Codec.decode(xml.toCharArray()), StandardCharsets.UTF_8);
			
			ClientProfile2 fromServer = new ClientProfile2(null);
			if ( fromServer.loadFromXml(xml) ) {
				if ( ClientProfile2.profileExists( fromServer.getProfileName() ) ) {					

					ClientProfile2 localProfile = new ClientProfile2( fromServer.getProfileName() );
					localProfile.copyFrom( fromServer );
					localProfile.save(false);
					
					LoggingFW.log( 20000, this, "Profile properties update from the server's end.");
					
				} else {
					LoggingFW.log( 40000, this, "Server sent an XML for a profile, which does not exist locally. Profile name: " + fromServer.getProfileName() );					
				}				
			} else {
				LoggingFW.log( 40000, this, "Unable to load profile from XML that came in from the server (" + xml.length() + " characters).");				
			}	
		}catch ( Exception ex ) {			
			LoggingFW.log( 40000, this, "Unable to apply modified profile from the server. " + ex.getClass().getName() + ", " + ex.getMessage());						
		}		
	}
	/**
	 * Payload for this is: {client-id}|{new-host-name}|{old-host-name}
	 * 
	 * @param payload
	 */
	private void updateHostName( String payload ) {
		// A profile is changed only when its URL does not already contain the new host name and
		// its whole URL equals the old host name, ignoring case. The URL is then replaced
		// entirely. For example, a URL equal to the old value becomes exactly the new value. A
		// non-numeric client ID throws, which is caught and logged before anything is changed.
		DelimitedTokens tokens = new DelimitedTokens( payload, "|");
		if ( tokens.countTokens() < 3 ) {
			LoggingFW.log( 10000, this, "UPD_HOST payload has less than 3 tokens." );
			
		} else {
			try {
				@SuppressWarnings("unused")
				int clientId = Integer.parseInt( tokens.getToken(0) );
				String newHostName = tokens.getToken(1);
				String oldHostName = tokens.getToken(2);
				
				List<String> availableProfiles = ClientProfile2.listProfileNames(false);
				for ( int i = 0 ; i < availableProfiles.size() ; i ++ ) {
					ClientProfile2 aProfile = new ClientProfile2( availableProfiles.get(i) );
					
					if ( aProfile.getServerUrl().toLowerCase().indexOf(newHostName) < 0  ) {
						// Profile with the new host name doesn't exist
						if ( aProfile.getServerUrl().equalsIgnoreCase(oldHostName)) {
							// Found a profile with old host name. Workout the new hostname
							aProfile.setServerUrl( newHostName );
							aProfile.save(false);
						}
					}
				}
		
				// Pings go to the new host from now on, even if no profile matched.
				serverUrl = newHostName; // keep track of where to send pings
				
			} catch ( Throwable t ) {
				LoggingFW.log( 40000, this, "Unable to handle PWDUPD. " + t.getMessage());				
			}
		}		
	}
	/**
	 * Payload is 
	 * clientId|exactHostNameMatch(0/1)|userId|newPassword|hostName
	 * 
	 * @param payload
	 */
	private void updatePassword( String payload ) {		
		// Applies a new password to each profile whose user email matches the user ID, ignoring
		// case. When the second token is "1", profiles on every host qualify. Otherwise the
		// profile's lower-cased server URL must contain the host name.
		DelimitedTokens tokens = new DelimitedTokens( payload, "|");
		if ( tokens.countTokens() < 4 ) {
			LoggingFW.log( 10000, this, "UPD_PWD payload has less than 4 tokens." );
			
		} else {
			try {
				@SuppressWarnings("unused")
				int clientId = Integer.parseInt( tokens.getToken(0) );
				boolean ignoreHostName = tokens.getToken(1).equals("1");
				String userId = tokens.getToken(2);
				String newPwd = tokens.getToken(3);
				String hostName = tokens.getToken(4);
				
				List<String> availableProfiles = ClientProfile2.listProfileNames(false);
				for ( int i = 0 ; i < availableProfiles.size() ; i ++ ) {
					ClientProfile2 aProfile = new ClientProfile2( availableProfiles.get(i) );
					
					if ( ignoreHostName || aProfile.getServerUrl().toLowerCase().indexOf(hostName) != -1 ) {
						if ( aProfile.getUserEmail().equalsIgnoreCase(userId)) {								
							aProfile.setPassword( newPwd );
							aProfile.save(false);
						}
					}
				}
			} catch ( Throwable t ) {
				LoggingFW.log( 40000, this, "Unable to handle PWDUPD. " + t.getMessage());				
			}
		}
	}
	
	public void startWakeupThread() {
		// The interval is read once, when the thread starts. A later change to the setting does
		// not affect a running thread.
		final int wakeupTimeInMinutes = ClientProfile.getInstance().getServiceWakeupTimeInMinutes();
		if ( wakeupTimeInMinutes != 1 ) {
			LoggingFW.log( 20000, this, "Wake up time is set to " + wakeupTimeInMinutes + " minutes." );			
		}		
		final ServiceHelper helper = this;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				while (true) { // will be running infinitely
					try {
						// The long literal keeps the product in long arithmetic. For example,
						// 36000 minutes times 60000 is 2,160,000,000, which would overflow an int.
						Thread.sleep(60000L * wakeupTimeInMinutes ); // Configured wake up interval
					} catch ( InterruptedException ex ){ }
					
					if ( helper.stopped ) {
						return; 
						
					} else {						
						LoggingFW.log( 10000, logTag, "One minute sleeper woke up");						
						try { 
							helper.periodicCheck(); 
							helper.wakeupCount ++ ;
						} catch ( Throwable t ) {
							LoggingFW.log(40000, this, t.getMessage() );							
						}
					}
				}
			}				
		};
		
		Thread starterThread = new Thread(runner);
		starterThread.start();				
	}
	
	/**
	 * Restarts the client when a new client JAR is waiting in the patches folder.
	 * Returns true when the restart was started.
	 * 
	 */
	public boolean installPendingClient() {
		
		// If a new jar is found in patches folder, then restart the client to new level and swap it
		String configFolderPath = ClientEnvironment.getInstance().getConfigFolderPath();
		
		File patchesFolder = new File( configFolderPath, "patches" );
		File clientRTNew = new File( patchesFolder, ServiceLauncherImpl.CLIENT_JAR_NAME );
		if ( clientRTNew.exists() ) {
			LoggingFW.log( 10000, this, "New " + clientRTNew.getName() + " found in patches folder." );		
			
			if ( this.isClientRunning() ) {
				this.restartClient();
				return true;
				
			} else {
				LoggingFW.log( 20000, this, "Waiting for client to exit before service restarts" );
			}
			
		} else {
			LoggingFW.log( 10000, logTag, clientRTNew.getAbsolutePath() + " does not exist." );
		}	
		return false;
	}
	
	private void startPingThread() {
		// In the auto remote-control mode no ping thread is started.
		if ( ClientProfile.getInstance().getRemoteControlEnabled() == ClientProfile.MODE_AUTO ) return; // Don't need to ping server for this
		
		if ( pingInProgress ) {
			LoggingFW.log( 10000, logTag, "A ping is progress. Skipping a one.");
			return; 
		}
		
		final ServiceHelper helper = this;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				helper.pingInProgress = true;
				// Throwable is swallowed, and the finally block always clears the busy flag, so a
				// failed ping does not block the next wake-up's ping.
				try {
					helper.pingServer();
				} catch ( Throwable t ) {
				} finally {
					helper.pingInProgress = false;							
				}
			}
		};
		
		Thread starterThread = new Thread(runner);
		starterThread.start();
	}

	/**
	 * Pings the server and handles its requests. Returns 2 when the server URL
	 * is unknown, 3 when no profiles exist and 1 otherwise.
	 * 
	 * @return
	 */
	public int pingServer() {
		// The URL is resolved in this order: the syncrify.server.url system property, then the
		// default ping server. The result is cached in the field, so later pings skip this step.
		if ( serverUrl == null ) {
			String prioritizedServer = System.getProperty("syncrify.server.url", null);
			if ( prioritizedServer == null ) {
				String candidate = ClientProfile2.defaultPingServer();
				if ( candidate == null || candidate.trim().length() <= 0 ) {
					LoggingFW.log( 20000, this, "Don't know the URL for Syncrify server. Cannot inititiate remote control.");
					return 2;
				} else {
					 serverUrl = candidate;
				}
			} else {
				serverUrl = prioritizedServer;
			}
		}
		
		List<String> availableProfiles = ClientProfile2.listProfileNames(false);
		// With no local profiles the method returns 3 before building or posting anything.
		if ( availableProfiles.size() == 0 ) {
			LoggingFW.log( 20000, this, "No profiles exist. Skipping remote control.");
			return 3;
		}

		PingData onePing = new PingData();
		
		// Every mode other than off sends an enabled ping. A disabled ping still goes out, but it
		// carries no profile details and its reply is ignored.
		onePing.setEnabled( ClientProfile.getInstance().getRemoteControlEnabled() != ClientProfile.MODE_OFF );
		
		onePing.setHostName( ClientProfile.getInstance().getMacHostName() );
		onePing.setClientBuildNumber( BuildInfo.getInstance().getBuildNumber() );
		onePing.setRemoteAdminAllowed( ClientProfile.getInstance().isRemoteAdministration() );
		onePing.setClientId(ClientProfile.getInstance().getClientId());
		// The counter increases for every ping, and again for each follow-up post in the loop
		// below, so each post carries a new ping ID.
		pingCount += 1;
		onePing.setPingId(pingCount);
		
		if ( onePing.isEnabled() ) {
			onePing.setRunningSince( startTime );
			onePing.setMaxClientThread( ClientProfile.getInstance().getMaxClientThreads() );		
			onePing.setTempPathOnClient( ClientProfile.getInstance().getTempFolderPath() == null || ClientProfile.getInstance().getTempFolderPath().trim().length() == 0 ? "System default" : ClientProfile.getInstance().getTempFolderPath() );
			
			for ( int i = 0 ; i < availableProfiles.size() ; i ++ ) {
				SyncProfile oneProfileData = new SyncProfile();			
				oneProfileData.loadFrom( new ClientProfile2( availableProfiles.get(i) ) );			
				onePing.addProfile(oneProfileData);
			}			
		}	
		

		// The server's reply is loaded back into the same ping object. When the handler returns 1
		// and the server expects feedback, the ping, now carrying the result, is posted again at
		// once. For example, a profile-list request (100006) is answered by a second post holding
		// the names, and the loop ends when a reply needs no feedback.
		boolean haveToSendRightAway ;
		do {
			haveToSendRightAway = false;
			// This local variable shadows the field. It holds the full operation URL, while the
			// field keeps the base server URL.
			String serverUrl = new SyncriServerClient().buildOperationUrl( this.serverUrl, "cp" );
			HttpClient poster = new HttpClient();
			Map<String,String> parameters = new HashMap<>(3);
			
			parameters.put("st", "sp");
			parameters.put("pd", onePing.toXml());
			try {
				String returnedXml = poster.postWithCharsetTimeout(serverUrl, parameters, "UTF-8", 720000);

				if ( onePing.isEnabled() ) {
					if ( onePing.loadFromXml(returnedXml) ) {
						int action = this.handleServerRequest( onePing );
						if ( onePing.isFeedbackExpected() && action == 1 ) {
							haveToSendRightAway = true;
							onePing.setPingId(pingCount += 1); // Change the counter
							LoggingFW.log( 10000, logTag, "Sending another ping right away. ManagedDataResult: " + onePing.getManagedDataResult() );
						}					
					} else {
						LoggingFW.log( 20000, this, "Unexpected server response received while pinging. " + returnedXml );					
					}
				}
				
			} catch (IOException e) {
				LoggingFW.log( 20000, this, "Unable to ping server. " + e.getMessage());					
			}		
		} while ( haveToSendRightAway );
		
		return 1;
	}
	
	/**
	 * Appends "-console" and the profile file name to the base command. For example, the
	 * four-element JAR command and profile Daily give six elements, ending with "-console" and
	 * Daily plus the profile extension.
	 */
	protected String[] buildProfileCommand(String profileName) {
		String[] cmdLine = getCommandLine();
		String[] cmdLineWithArgs = new String[cmdLine.length+2];
		for ( int i = 0 ; i < cmdLine.length ; i ++ ) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		cmdLineWithArgs[cmdLine.length] = "-console";
		cmdLineWithArgs[cmdLine.length+1] = profileName + ClientProfile2.profileExtension; // Profile name with the profile file extension
		return cmdLineWithArgs;
	}
	
	/**
	 * Method synchronizeFile is used to implement the feature where, the server can demand that a
	 * file nested deep within a backup folder be synchronized immediately. 
	 * 
	 * @param payload
	 */	
	private void synchronizeFile( String payload ) {
		// The payload is split on "|". Token 0 is not read, and tokens 1 to 4 give the user,
		// profile, top-level folder as the server knows it, and the path inside that folder.
		if ( payload != null && !payload.isEmpty() ) {
			DelimitedTokens tokens = new DelimitedTokens( payload, "|");
			if ( tokens.countTokens() < 4 ) {
				LoggingFW.log(40000, this, "Unexpected payload received for synchronization: " + payload );
					
			} else {				
				String userId 			= tokens.getToken(1);
				String profileName 	   	= tokens.getToken(2);
				String topLevelFolder  	= tokens.getToken(3);
				String remainingPath   	= tokens.getToken(4);
				
				ClientProfile2 profile = new ClientProfile2(profileName);
				
				if ( !profile.isValid() ) {
					LoggingFW.log(40000, this, "Unable to synchronize. Profile: " + profileName + " is invalid." );					
				} else {
					if ( !profile.getUserEmail().equalsIgnoreCase(userId) ) {
						LoggingFW.log(40000, this, "UserID does not match for synchronization. Profile: " + profileName + ", user: " + userId );						
					} else {
						
						// Maps the server-side folder to the profile's local backup entry. The
						// child process then receives the local folder name and the absolute local
						// file path.
						BackupSelectionEntry includedObject = profile.findByServerPath( topLevelFolder );
						if ( includedObject == null ) {
							LoggingFW.log(40000, this, "Unable to synchronize. IncludedObject not found: " + topLevelFolder + ". Profile: " + profileName );							
						} else {
							topLevelFolder = includedObject.getIncludedFileName();
							remainingPath  = includedObject.resolveFile( remainingPath ).getAbsolutePath();
							
							String[] baseCommandLine = buildProfileCommand( profileName );
							List <String> cmdLineList = new ArrayList<>();							
							cmdLineList.addAll( Arrays.asList( baseCommandLine ) );
							cmdLineList.add("-tF");
							cmdLineList.add( topLevelFolder );
							cmdLineList.add("-sF");
							cmdLineList.add( remainingPath );
																					
							// Passing an empty array to toArray yields a new String array of the
							// list's size.
							String[] templ = {};
							String[] cmdLineWithArgs = cmdLineList.toArray( templ );

							// Launch the process
							LoggingFW.log( 20000, logTag, "Executing: " + CommonUtils.join(cmdLineWithArgs, " ") );		
							ProcessRunner starter = new ProcessRunner();
							starter.startDetached( cmdLineWithArgs, null );							
						}						
					}
				}						
			}				
		} else {
			LoggingFW.log( 40000, this, "Unable to perform on-demand synchronization. Payload is missing.");
		}
	}

    /**
     * Each OS check is independent, so on each platform only the matching branch runs.
     */
    public void restartServices() {
       
    	if ( OsDetector.isWindows() ) {
    		installService();
    	}
    	
    	if ( OsDetector.isMac() ) {
            restartMacService();
    	}      	
		if ( OsDetector.isBsd() || OsDetector.isLinux() ) {
			restartLinuxService();
		}    	
    }      
	/**
	 * Runs the stop command and then the start command, whatever the stop command returns. Both
	 * commands, their return codes and the combined output go to standard output, not the log.
	 */
	private void restartLinuxService() {

		ServiceCommands helper = new ServiceCommands();		
		String[] stopCommand =  helper.getStopCommand();
		String[] startCommand =  helper.getStartCommand();
		
		if ( stopCommand == null || startCommand == null ) {
			LoggingFW.log( 40000, this, "Unable to stop/start Syncrify Client Service. Service file not found. Expected path: /etc/init.d/syncrifyclient" );
			return;
		}
		
		StringBuffer stdoutString = new StringBuffer();
		StringBuffer stderrString = new StringBuffer();
		
		System.out.println( "Stop command: " + CommonUtils.join(stopCommand, " "));
		System.out.println( "Start command: " + CommonUtils.join(startCommand, " "));
		
		ProcessRunner ps = new ProcessRunner();
		
		int retCode = ps.runCommand( stopCommand, stdoutString, stderrString ); 
		System.out.println( "Stop return code: " + retCode );
		
		// The separator marks where the start command's output begins in the shared buffer.
		stdoutString.append("\r\n------------------- will attempt to start ---------------\r\n");
		retCode = ps.runCommand( startCommand, stdoutString, stderrString );
		System.out.println( "Start return code: " + retCode );

		System.out.println( "Standard output: " + stdoutString.toString() );
		System.out.println( "Standard error: " + stderrString.toString() );
		
	}
	/**
	 * The status code decides the action: 0 stops with an error, -1 loads the service, and a
	 * positive PID unloads the service and then loads it again. Other negative codes fall through
	 * and do nothing.
	 */
	private void restartMacService() {

		MacLaunchdService pMan = new MacLaunchdService();

		int retCode = pMan.queryStatus();
		if ( retCode == 0 ) { // Not registered
			LoggingFW.log( 40000, this, "Unable to restart service on Mac. Service is not registered");
			return;

		} else if ( retCode == -1 ) { // Registered, but not running. Run it using launchctl 					
			if ( pMan.loadProfile() ) {
				LoggingFW.log( 20000, this, "Successfully started service." );
			} else {
				LoggingFW.log( 40000, this, "Unable to run launchctl load for service." );								
			}
			return;

		} else if ( retCode > 0 ) {// Returned PID. Code is running. Stop and start
			LoggingFW.log( 20000, this, "Service is already running. Will stop and restart." );
			
			// Running. Stop first
			if ( pMan.unloadProfile() ) {
				LoggingFW.log( 20000, this, "Successfully ran launchctl to unload service" );				
			}
			// The one-second pause separates the unload from the load. A failed unload is not
			// fatal, and the load is still attempted.
			CommonUtils.sleepMillis(1000);
			
			if ( pMan.loadProfile() ) {
				LoggingFW.log( 20000, this, "Successfully started service." );
			} else {
				LoggingFW.log( 40000, this, "Unable to run launchctl load for service." );								
			}			
			return;
		}
	}
	/**
	 * Calls the wrapper's installService twice, first with false and then with true.
	 */
	private void installService() {
		ServiceWrapperConfig installer = new ServiceWrapperConfig();  
		installer.installService(false);
		installer.installService(true);
	}
	
    /**
     * Launches the client detached with "-restartBMService" appended, so this service does not
     * wait for it.
     */
    public void restartClient() {
    	
		String[] cmdLine = getCommandLine();
		String[] cmdLineWithArgs = new String[cmdLine.length+1];
		for ( int i = 0 ; i < cmdLine.length ; i ++ ) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		cmdLineWithArgs[cmdLine.length] = "-restartBMService";

	
		LoggingFW.log( 10000, logTag, "Executing: " + CommonUtils.join(cmdLineWithArgs, " ") );		
	
		ProcessRunner starter = new ProcessRunner();
		starter.startDetached( cmdLineWithArgs, null );    	
    }
	
	/**
	 * Trigger files are handled before scheduled profiles. A Throwable from the first step skips
	 * the scheduled pass for this wake-up.
	 */
	protected void runBackups() {
		try {
			runNowFiles();
			runScheduledProfiles();
			
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, logTag, "Unable to run backup. " + t.getMessage() );
		}	
	}
	/**
	 * The profile name is captured by the thread body. The busy flag is set inside the new thread
	 * and cleared in its finally block.
	 */
	private void runFileDiffReport( String profileName ) {
		if ( reportRunning ) {
			LoggingFW.log( 30000, this, "A previous request for File-Diff report is already running. Cannot submit another one. ");
			
		} else {
			final ServiceHelper helper = this;
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					try {
						LoggingFW.log( 20000, this, "Running file-diff report for profile: " + profileName);
						helper.reportRunning = true;
						FileDiffReporter reporter = new FileDiffReporter( profileName );
						reporter.generateReport();
						LoggingFW.log( 20000, this, "Finished running file-diff report for profile: " + profileName);
					} catch ( Throwable t ) {
						LoggingFW.log( 40000, this, "Unable to successfully finish file-diff report. " + t.getMessage());
						
					} finally {
						helper.reportRunning = false;						
					}
				}
			};
			
			Thread starterThread = new Thread(runner);
			starterThread.start();			
			
		}		
	}
	/**
	 * Each .now file in the config folder launches one run of its profile and is deleted right
	 * after the launch, not after the backup finishes. A file whose name yields a null or empty
	 * profile name is skipped and left in place.
	 */
	private void runNowFiles() {
		
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".now");
		
		File[] nowFiles = new File( ClientEnvironment.getInstance().getConfigFolderPath() ).listFiles(filter);			
		if ( nowFiles != null ) {
			for ( int i = 0 ; i < nowFiles.length ; i ++ ) {
				File oneNowFile = nowFiles[i];
				String profileName = profileNameFromNowFile( oneNowFile );
				if ( profileName != null && profileName.length() > 0 ) {
					LoggingFW.log( 20000, this, "Running profile: " + profileName );		
					runProfile( profileName );
					oneNowFile.delete();
				}
			}					
		}
	}
	/**
	 * Kicks off a new process for required profile
	 * 
	 * @param profileName
	 */
	private void runProfile(String profileName) {
		String[] cmdLineWithArgs = this.buildProfileCommand(profileName);

		LoggingFW.log( 20000, logTag, "Executing: " + CommonUtils.join(cmdLineWithArgs, " ") );		

		ProcessRunner starter = new ProcessRunner();
		starter.startDetached( cmdLineWithArgs, null );
	}
	/**
	 * A profile runs when its computed delay is negative, is not one of the four marker values,
	 * and shouldRun(false) agrees. For example, -5000 qualifies, while 0 or any positive delay
	 * does not. The next run is scheduled before the launch.
	 */
	private void runScheduledProfiles() {
		
		List<String> availableProfiles = ClientProfile2.listProfileNames(false);

		for ( int i = 0 ; i < availableProfiles.size() ; i ++ ) {					
			ClientProfile2 oneProfile = new ClientProfile2( availableProfiles.get(i) );
			
			long nextRunAt = oneProfile.computeNextBackupDelay(0L);
			
			// Values just above Long.MIN_VALUE are special markers, not run times
			if ( nextRunAt != -9223372036854775707L && 
					nextRunAt != -9223372036854775706L && 
					nextRunAt != -9223372036854775705L && 
					nextRunAt != -9223372036854775708L && 
					nextRunAt < 0 && 
					oneProfile.shouldRun( false ) ) {

				// Went through all checks and now confirmed that client should be run

				oneProfile.scheduleNextRun(); // this will schedule the next run
				
				LoggingFW.log( 20000, this, "Running profile: " + oneProfile.getProfileName() );
				runProfile(oneProfile.getProfileName());
			}
		}
		
	}
	/**
	 * Wraps the rescue so that any Throwable is logged here, not in the five-second thread's
	 * generic handler.
	 */
	private void rescueSavedAttemptsSafely() {
		try { 
			rescueSavedAttempts(); 
		} catch ( Throwable t ) {
			LoggingFW.log(40000, this, "Unable to save 2nd attempt profiles. " + t.getMessage());							
		}		
	}
	/**
	 * Order matters. The profile cache is reset first so that edits made since the last wake-up
	 * take effect. A pending client install then pre-empts the rest. After that come backups, the
	 * throttled update check, and finally the ping.
	 */
	private void periodicCheck() {
		// Clear cache so anything that was changed is now live
		ClientProfile.getInstance().reset();
		
		// Check if a new version of jar is available in patches folder and installs it
		// accordingly.
		if ( installPendingClient() ) {
			return;
		}
		
		// *************** Run backup
		this.runBackups();
		
		// *************** Schedule update, which may or may not happen
		this.scheduleUpdate( ServiceLauncher.CLIENT_JAR_NAME );
		
		this.startPingThread();		
	}
	/**
	 * The payload is "name|Base64 XML". The result is "1" when an existing profile was
	 * overwritten, "2" when a new one was created, and text starting with "0" on failure. A
	 * payload with no "|" makes substring(0, -1) throw, which yields the "0 Unable to save"
	 * result. The name from the payload replaces any name in the XML.
	 */
	private void saveProfileFromPing( PingData onePing ) {
		String payload = onePing.getPayload();
		int pipePosition = payload.indexOf('|');
		try {
			String profileName = payload.substring(0, pipePosition);
			String profileXml  = payload.substring(pipePosition+1);
			
			String result;
			if ( ClientProfile2.profileExists(profileName) ) { // Profile exists
				result = "1";
			} else {
				result = "2";
			}
			LoggingFW.log( 20000, this, "Saving incoming profile: " + profileName );		
			ClientProfile2 cp = new ClientProfile2(null);
			profileXml = PingData.decodeBase64( profileXml );
			if ( !cp.loadFromXml( profileXml ) ) {
				onePing.setManagedDataResult( "0 Unable to load profile XML." );
				return;
			}
			cp.setProfileName( profileName );
			cp.save(false);
			
			onePing.setManagedDataResult(result);
			
		} catch ( Throwable t ) {
			onePing.setManagedDataResult( "0 Unable to save profile XML. Error: " + t.getMessage() );
		} 
	}
	/**
	 * The request code picks what is listed: 100003 lists subfolders then files, 100005 only
	 * subfolders, and 100004 only files. Each entry is one serialized FileInfo line ending in
	 * CRLF. "-1" means the folder is missing or cannot be listed, and "-2" means the requested
	 * path was rejected.
	 */
	private void listFilesForPing(PingData onePing) {
		FileInfo requestedFile;

		try {
			requestedFile = new FileInfo( onePing.getPayload() );
		} catch (CacheCapacityException e) {
			LoggingFW.log( 40000, this, "Invalid path requested from the server. " + e.getMessage() + " - " + onePing.getPayload() );
			onePing.setManagedDataResult("-2"); // Any negative number indicates failure
			return;			
		}
		File candidateFolder = new File( requestedFile.getPath() );
		StringBuffer results = new StringBuffer(32000);
		if ( !candidateFolder.exists() ) {
			onePing.setManagedDataResult("-1"); // Any negative number indicates failure

		} else {
			File[] files = candidateFolder.listFiles();			
			if ( files == null ) {
				onePing.setManagedDataResult("-1"); // Any negative number indicates failure
				return;
			}
			if ( onePing.getReturnCodeS2C() == 100003 || onePing.getReturnCodeS2C() == 100005 ) {
				for ( int i = 0 ; i < files.length ; i ++ ) {
					if ( files[i].isDirectory() ) {
						results.append(new FileInfo( files[i] ).serialize() ).append("\r\n");
					}
				}
			}
			if ( onePing.getReturnCodeS2C() == 100003
					|| onePing.getReturnCodeS2C() == 100004 ) {
				for ( int i = 0 ; i < files.length ; i ++ ) {
					if ( ! files[i].isDirectory() ) {
						results.append(new FileInfo( files[i] ).serialize() ).append("\r\n");
					}
				}
			}
			onePing.setManagedDataResult(results.toString());	
		}		
	}
	/**
	 * Profile names are joined with "|" into the result sent back on the follow-up ping.
	 */
	private void listProfilesForPing(PingData onePing) {
		List<String> profiles = ClientProfile2.listProfileNames(false);
		onePing.setManagedDataResult( CommonUtils.join(profiles, "|") );								
	}
	/**
	 * Returns the profile's XML as Base64, or the literal "ERROR" when the profile is not valid.
	 */
	private void getProfileXmlForPing( PingData onePing ) {
		String profileName = onePing.getPayload();
		ClientProfile2 cp = new ClientProfile2( profileName );
		if ( cp.isValid() ) {
			String xml = cp.readProfileXml();				
			xml = PingData.encodeBase64( xml );
			onePing.setManagedDataResult( xml );
			
		} else {
			onePing.setManagedDataResult("ERROR");
			LoggingFW.log( 40000, logTag, "Unable to load XML for profile: " + profileName + ". Will not be able to adminster this profile from server's end.");
		}
	}
	
	/**
	 * Worker threads see the flag only after their next sleep. The terminate watcher never reads
	 * it.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	public void setServerUrl(String urlForSyncrifyServer) {
		this.serverUrl = urlForSyncrifyServer;
	}
	/**
	 * Sends log files to the recipients. 
	 * 
	 * @param recipients
	 */
	private void submitLogs( String recipients ) {

		//********* Send log files to the specified users
		String[] cmdLine = getCommandLine();
		String[] cmdLineWithArgs = new String[cmdLine.length+3];
		for ( int i = 0 ; i < cmdLine.length ; i ++ ) {
			cmdLineWithArgs[i] = cmdLine[i];
		}
		
		cmdLineWithArgs[cmdLine.length] = "-submitLogs";
		cmdLineWithArgs[cmdLine.length+1] = recipients;
		cmdLineWithArgs[cmdLine.length+2] = this.serverUrl;
		
		// Launch the process
		LoggingFW.log( 20000, logTag, "Executing: " + CommonUtils.join(cmdLineWithArgs, " ") );		
		ProcessRunner starter = new ProcessRunner();
		starter.startDetached( cmdLineWithArgs, null );	
		
	}
	/**
	 * Calls isRunDue(0, 0L) on every local profile. Any failure is logged, not rethrown.
	 */
	private void submitNextRunInfo( String payload ) {
		try {
			List<String> profiles = ClientProfile2.listProfileNames(false);
			for ( String oneProfileName: profiles ) {
				ClientProfile2 oneProfile = new ClientProfile2(oneProfileName);
				oneProfile.isRunDue(0, 0L);
			}
			
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, "Unable to submit NRI from ServerHelper. " + t.getMessage() );
		}
	}
	/**
	 * Handles one request from the server. Returns 1 when the response set on
	 * the ping should be sent back to the server right away, -1 otherwise.
	 * 
	 * @param onePing
	 */
	private int handleServerRequest( PingData onePing ) {
		LoggingFW.log( 10000, logTag, "One Server response: " + onePing.getReturnCodeS2C() + ", payload: " + onePing.getPayload());
		
		if ( onePing.getReturnCodeS2C() == 1 ) {
			return -1;
			
		} else if ( onePing.getReturnCodeS2C() == 2 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 20000, this, "Received a request to run backup from remote server. Profile name: " + onePing.getPayload() );								
				runProfile(onePing.getPayload().trim());
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");								
			}					
			return -1;
			
		} else if ( onePing.getReturnCodeS2C() == 3 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 20000, this, "Received a request to send log files to: " + onePing.getPayload() );								
				submitLogs(onePing.getPayload().trim());
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;
			
		} else if ( onePing.getReturnCodeS2C() == 8 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 20000, this, "Received a request to run file-diff report for profile: " + onePing.getPayload());								
				runFileDiffReport(onePing.getPayload().trim());
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;

		} else if ( onePing.getReturnCodeS2C() == 7 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 20000, this, "Received a request to decommission this client");								
				decommission();
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;
			
			
		} else if ( onePing.getReturnCodeS2C() == 4 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 10000, logTag, "Received a request to send next run information to the server" );								
				submitNextRunInfo(onePing.getPayload().trim());
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;

		} else if ( onePing.getReturnCodeS2C() == 10 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 10000, logTag, "Received a request to update profile XML" );								
				applyServerProfile( onePing.getPayload().trim() );
			} else {
				LoggingFW.log( 40000, this, "Profile XML not found in payload when request was to update profile.");				
			}
			return -1;

		} else if ( onePing.getReturnCodeS2C() == 5 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 10000, logTag, "Received a request to modify password for the user" );								
				updatePassword( onePing.getPayload().trim() );
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;

		} else if ( onePing.getReturnCodeS2C() == 6 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 10000, logTag, "Received a request to modify host name in every profile" );								
				updateHostName( onePing.getPayload().trim() );
			} else {
				LoggingFW.log( 40000, this, "Profile name not found in the payload.");				
			}
			return -1;

		} else if ( onePing.getReturnCodeS2C() == 9 ) {
			if ( onePing.getPayload() != null ) {
				LoggingFW.log( 10000, logTag, "Received a request to synchronize file" );								
				synchronizeFile( onePing.getPayload().trim() );
			} else {
				LoggingFW.log( 40000, this, "Server sent a request to synchronize but payload is missing.");				
			}
			return -1;
			
		} else if ( onePing.getReturnCodeS2C() == 100000 ) {
			// Even an empty ping is answered with an empty result, so the server can keep the
			// exchange open.
			onePing.setManagedDataResult("");
			
			LoggingFW.log( 10000, logTag, "Received an empty ping from server" );
			
			return 1;
			
		} else if ( onePing.getReturnCodeS2C() == 100002 ) {
			onePing.setManagedDataResult("Hello from " + HostInfo.getHostName2() );
			
			LoggingFW.log( 10000, logTag, "Received a request for Hello" );
			
			return 1;
			
		} else if ( onePing.getReturnCodeS2C() == 100001 ) {
			getProfileXmlForPing(onePing);
			return 1;
			
		} else if ( onePing.getReturnCodeS2C() == 100006 ) {
			listProfilesForPing(onePing);
			return 1;
			
		} else if ( onePing.getReturnCodeS2C() == 100007 ) {
			saveProfileFromPing(onePing);
			return 1;
						
		} else if ( onePing.getReturnCodeS2C() == 100003 || onePing.getReturnCodeS2C() == 100005 || onePing.getReturnCodeS2C() == 100004 ) {
			listFilesForPing(onePing);
			return 1;
		}

		return -1;
	}
	/**
	 * Active only when the enable.terminate.watcher system property is set, to any value. A
	 * leftover trigger file is deleted first so it cannot end the new process at once. After that,
	 * creating terminateSc.txt in the config folder exits the JVM with status 0 within about five
	 * seconds.
	 */
	public void startTerminateWatcher() {		
		if ( System.getProperty("enable.terminate.watcher") == null ) return;
		
		final File candidate = new File( ClientEnvironment.getInstance().getConfigFolderPath(), "terminateSc.txt" );
		if ( candidate.exists() ) candidate.delete(); // remove any leftover file
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Terminator");
				
				while ( true ) {
					CommonUtils.sleepMillis(1000 * 5 );
					if ( candidate.exists() ) {
						candidate.delete();
						
						// Terminate the program
						System.exit(0);
					}					
				}
			}				
		};
		
		Thread starterThread = new Thread(runner);
		starterThread.start();			
	}
}
