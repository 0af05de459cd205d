package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.BootLoader;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ActivityTracker;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.web.fe.server.SyncClientAjaxManager;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import app.util.CommonUtils;

/**
 * Starts the Syncrify client in the web mode. 
 * 
 * The client-config folder holds the data used here, including the htdocs web root 
 * and the tcLibs folder from which Tomcat jars can be loaded dynamically. 
 */
public class WebClient {
	
	// The default class for starting Tomcat
	public static final String BOOT_LOADER_CLASS  = "com.velronia.sradef.BootLoader";
	
	private static final String LOG_STR = "SyncrifyWebClient";
	
	private static WebClient singleton = null;
	private FileDiffDataHolder fileDiffData;
	
	// Active profile data
	private ProfileDataHolder profileData;

	private ActualSyncClient ajaxSyncClient;
	
	// Custom tomcat loader
	private URLClassLoader tomcatLoader;
	
	public static WebClient getInstance() {
		if ( singleton == null ) {
			singleton = new WebClient();
		}
		return singleton;
	}
	
	private WebClient() {
	}

	/**
	 * Returns the data necessary to display File-diff Report to the user
	 * @return Data 
	 */
	public FileDiffDataHolder getFileDiffData() {
		return this.fileDiffData;
	}
	
	/**
	 * Returns the URLs of all files in the tcLibs folder so that Tomcat runtime can be 
	 * loaded dynamically. 
	 * @return the list of all Jar URLs
	 */
	private URL[] getJarPaths() {
		List<URL> jars = new ArrayList<URL>();
	    
	    try {
			File jarFolder = getTomcatLibraryFolder();
			// Every entry in tcLibs is added as a URL, whatever its extension.
			for (File file: jarFolder.listFiles()) {
				jars.add(file.toURI().toURL());
			}
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, "Unable to check URLs for TC Jars. "+ e.getMessage());
		}
		URL[] tempArray = new URL[0]; 
		return jars.toArray( tempArray ); 
	}
	
	private File getTomcatLibraryFolder() {
		String dataFolder = ClientEnvironment.getInstance().getConfigFolderPath();
		return new File(dataFolder, "tcLibs");
	}
	
	/**
	 * Returns the quota information of the active profile as HTML, or an empty 
	 * string if none is available. 
	 * @return quota information
	 */
	public String  getQuotaString() {
		
		// A missing profile or missing quota yields an empty string rather than null.
		if (profileData == null || profileData.quota == null) {
			return "";
		}
		
		// A quota of zero or less is shown as disk usage only, with no "used / quota" pair.
		if (profileData.quota.quota <= 0) {
			return "<span class='glyphicons glyphicons-sort'></span> "
					+ CommonUtils.formatFileSize(profileData.quota.diskUsed);
		} else {
			return "<span class='glyphicons glyphicons-sort'></span> "
					+ CommonUtils.formatFileSize(profileData.quota.diskUsed) + " / " 
					+ "<span class='glyphicons glyphicons-folder-flag'></span> "
					+ CommonUtils.formatFileSize(profileData.quota.quota);		
		}
	}

	private Class<?> loadClass(String className) throws ClassNotFoundException {
		
        if (tomcatLoader == null) {
            throw new ClassNotFoundException("Class " + className + " not found. " + 
                    "Extension class loader is null");
        }
        
		return Class.forName(className, true, tomcatLoader);
    }
	

    /**
     * Creates a class loader over the available Jar files, with the System Class loader 
     * as its parent, and makes it the context class loader of the current thread. 
     */
	void loadTomcatJars() {
		
    	URL[] jarFileUrls = getJarPaths();
    	for (URL url: jarFileUrls) {
    		LoggingFW.log(10000, LOG_STR, "Loading " + url.toString());
    	}
    	
    	// When tcLibs holds no files, tomcatLoader stays null. preloader's loadClass then throws
    	// ClassNotFoundException, and prepareServer returns false.
    	if ( jarFileUrls == null || jarFileUrls.length == 0 ) {
    		return;
    	}
    	
		// getJarPaths is called a second time here, so the loader gets the folder contents as of
		// this call. The list logged above may differ from it.
		tomcatLoader = new URLClassLoader(getJarPaths(), ClassLoader.getSystemClassLoader());
		
		// The thread's context class loader is set here, so class lookups that go through the
		// context loader on this thread can see the tcLibs jars.
		Thread.currentThread().setContextClassLoader(tomcatLoader);
	}
	
	/**
	 * Loads com.velronia.embeddedtc.CustomTCClassLoader and hands it the class loader to use: 
	 * the Tomcat loader in the dynamic mode, otherwise the loader of this class. 
	 * 
	 * @param useDynamicJar Whether dynamic load of Tomcat core should be used or not 
	 * @throws ClientException If there is any issues in loading the classes 
	 */
	private void preloader(boolean useDynamicJar) throws ClientException {
		try {
			
			if ( useDynamicJar ) {
				
				String customLoaderClass = "com.velronia.embeddedtc.CustomTCClassLoader";
				Class<?> loaded = loadClass(customLoaderClass);
				
				Method method = loaded.getMethod("getInstance");
				method.setAccessible(false);
				Object singleton = method.invoke(null);
				
				Method m2 = loaded.getMethod("setTheLoader", ClassLoader.class);
				m2.invoke(singleton, tomcatLoader);
			
			} else {
				
				String devClassLoader =  this.getClass().getClassLoader().getClass().getName();	
				
				LoggingFW.log(20000, this, "Current class loader: " + devClassLoader);				
				
				String className = "com.velronia.embeddedtc.CustomTCClassLoader";
				Class<?> loaded = Class.forName(className, true, this.getClass().getClassLoader());
				
				Method method = loaded.getMethod("getInstance");
				method.setAccessible(false);  
				Object singleton = method.invoke(null);
				
				Method m2 = loaded.getMethod("setTheLoader", ClassLoader.class);
				m2.invoke(singleton, this.getClass().getClassLoader());
			}
				
			
		} catch (Throwable e) {
			throw new ClientException("Unable to preload TC. Due to " 
					+ e.getClass().getName() + ". Error: " + e.getMessage(), e);
		} 		
	}

	/**
	 * Prepares Tomcat web server. 
	 * 
	 * @param useDynamicJar 
	 *     - If true, all the jar files available in the tcLibs folder are loaded dynamically.   
	 *     - If false, the necessary classes to start Tomcat are expected to be available 
	 *       with this build. 
	 * @return true on success; false on failure (with appropriate logging).  
	 */
	private boolean prepareServer(boolean useDynamicJar) {
		String dataFolder = ClientEnvironment.getInstance().getConfigFolderPath();
		// The properties are set before the Tomcat classes are loaded or started, so they are
		// already in place when that code runs.
		System.setProperty("sradef.data.path", dataFolder);
		
		// Let us set up the webRoot dir
		File webRoot = new File(dataFolder, "htdocs");
		System.setProperty("webrootDir", webRoot.getAbsolutePath()); 

		LoggingFW.log(10000, LOG_STR, "Preparing webRoot...");
		prepareWebRoot(dataFolder, webRoot);
		
		if ( useDynamicJar ) {
			
			if ( !getTomcatLibraryFolder().exists() ) {
				LoggingFW.log(40000, this, "Necessary files for TC does not exist.");
				return false;
			}
			
			loadTomcatJars();
		}
		
		try { 	
			preloader(useDynamicJar);
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to load web interface due to: " + e.getMessage());
			return false;
		}
		
		return true;
	}

	private void prepareWebRoot(String dataFolder, File webRoot) {
		WebPreparer wPrep = new WebPreparer();
		if ( wPrep.prepare() == false ) {
			LoggingFW.log(40000, this, "Unable to prepare web application for HTTP client.");
		}		
	}
	
	/**
	 * Should be called if user changes the active profile, so that the cache 
	 * is reset. 
	 * @param profile the newly active profile
	 */
	public void profileSwitched(ClientProfile2 profile) {
		this.profileData = new ProfileDataHolder();
		profileData.checkServers(profile);
		ajaxSyncClient.clearCache();
	}
	
	
	/**
	 * Runs the File-Diff report and stores the result in the File-diff data. 
	 */
	public void runFileDiffReport(HttpServletRequest request, String tlfName, String startingPath) {
		
		ClientProfile2 theProfile = (ClientProfile2)request.getSession().getAttribute("ActiveProfileObject");
		if ( theProfile == null ) {
			// fileDiffData is replaced on every call, failures included. getFileDiffData therefore
			// always reflects the latest request.
			fileDiffData = new FileDiffDataHolder(profileData); 
			fileDiffData.errorMessage = "Session expired. Profile is invalid.";
			return;
		} 
		
		fileDiffData = new FileDiffDataHolder(profileData); 
		
		File deeperFile = new File(startingPath);
		
		// A missing starting path records an error message and never runs the reporter.
		if ( deeperFile.exists() ) {
			FileDiffReporter reporter = new FileDiffReporter(theProfile,  
					deeperFile, tlfName, fileDiffData, true);
			try {
				fileDiffData.state = FileDiffDataHolder.FileDiffState.stRunning;
				reporter.generateReport();
			} catch (IOException e) {
				fileDiffData.errorMessage = "Unable to run file-diff report due to an IOException: " + e.getMessage();
			}
		} else {
			fileDiffData.errorMessage = "Unable to run file-diff report. Input path is invalid - " + startingPath;
		}
	}
	
	/**
	 * Starts the server without dynamic loading of Tomcat. 
	 * 
	 * @throws RuntimeException if the server cannot be started
	 */
	public void startServer() {
		try {
			LoggingFW.log(10000, LOG_STR, "Attempting to start Web Client");
			startServer(false);
		} catch (ClientException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Starts the server through BootLoader using no args, then starts monitoring 
	 * the client's activity. 
	 * 
	 * @param useDynamicJar 
	 *     - If true, all the jar files available in the tcLibs folder are loaded dynamically.   
	 *     - If false, the necessary classes to start Tomcat are expected to be available 
	 *       with this build. 
	 * @throws ClientException
	 */
	public void startServer( boolean useDynamicJar ) throws ClientException {
		
		// ajaxSyncClient is assigned only here. profileSwitched dereferences it, so it must not be
		// called before startServer.
		ajaxSyncClient = new ActualSyncClient();
		SyncClientAjaxManager.getInstance().setProvider(ajaxSyncClient);
		System.setProperty("temp.working.path.for.tc", ClientEnvironment.getInstance().getConfigFolderPath());
		
		try {
		
			if ( useDynamicJar ) {
				if ( prepareServer(useDynamicJar) ) {
					Class<?> classToLoad = Class.forName(BOOT_LOADER_CLASS, true, tomcatLoader);
					Method method = classToLoad.getMethod("justTc", String[].class);
					String[] params = null; // no arguments
					// The null array is wrapped in an Object[] so that invoke passes it as the
					// single String[] argument. If it were passed bare, it would be taken as an
					// empty argument list and fail the arity check.
					method.invoke(null, new Object[] {params});
				} else {
					LoggingFW.log(40000, this, 
							"Unable to prepare Web Server for client. Dynamic: " + useDynamicJar);
					throw new IllegalStateException("Unable to prepare Web Server for client.");
				}
				
			} else {
				LoggingFW.log(10000, LOG_STR, "About to prepare server");
				if (  prepareServer(useDynamicJar) ) {
					BootLoader.justTc(null);
				} else {
					LoggingFW.log(40000, this, 
							"Unable to prepare Web Server for client. Dynamic: " + useDynamicJar);
					throw new IllegalStateException("Unable to prepare Web Server for client.");
				}
			}
			
		} catch (Throwable t) {
			throw new ClientException("Unable to start WebClient due to " 
					+ t.getClass().getName() + " exception. Error: " + t.getMessage(), t);
		}
		
		// This is reached only when start-up did not throw, so a failed start never begins the
		// inactivity monitor.
		monitorLastActivity();
	}

	/**
	 * Starts a thread that checks the last activity every minute and terminates the client 
	 * if there was no activity within the time given by the system property 
	 * client.inactivity.in.minutes (default 30). 
	 */
	private void monitorLastActivity() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				
				while ( true ) {
					int inactivityMinutes = CommonUtils.parseIntOrDefault2( 
							System.getProperty("client.inactivity.in.minutes", "30"), 30 );
					
					CommonUtils.sleepMillis(60000);
					
					// With the default of 30 minutes the cutoff is now minus 1,800,000 ms. The
					// check runs only after each 60-second sleep, so the exit comes 30 to 31
					// minutes after the last activity. The property is read again on every pass,
					// so a change takes effect on the next pass.
					long lastCheckAt = System.currentTimeMillis() - 60000L * inactivityMinutes;
					if ( ActivityTracker.getInstance().getLastActivityTime() < lastCheckAt ) {
						LoggingFW.log(20000, this, 
								"Terminating client due to inactivity. Last activity at " 
										+ CommonUtils.formatDateAndTime(ActivityTracker.getInstance().getLastActivityTime()));
						System.exit(0);
					}
				}
			}
		};
		
		// The loop never ends on its own. The process stops only through System.exit.
		new Thread( task ).start();	
	}

}
