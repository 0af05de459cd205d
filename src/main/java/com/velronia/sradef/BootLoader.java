/*
 * Starts the application. main prepares folders, system properties and logging, creates the
 * database server and worker factory, runs the configured startup tasks, starts the embedded
 * Tomcat with retries, installs the database schema and a shutdown hook, then blocks in Tomcat's
 * await when the server started. justTc runs only the startup tasks and Tomcat. The static
 * singleton instance owns the Tomcat instance and its configuration, built on first use from
 * AppSettings, AppConfig and system properties unless setTCConfig supplied one. Restart, stop and
 * SSL reload calls act on that instance.
 */
package com.velronia.sradef;

import app.file.FileMover;

import config.AppConfig;
import config.AppSettings;

import app.db.DatabaseServer;
import app.dr.DRBackupJob;

import web.BootstrapInit;
import web.DatabaseSchemaInstaller;
import web.ShutdownHelper;
import web.SslCertificateManager;

import com.velronia.commons.util.logging.LogLayout;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embeddedtc.EmbeddedTomcat8;
import com.velronia.embeddedtc.TomcatConfig;
import com.velronia.embeddedtc.TomcatSSLConfig;
import com.velronia.sradef.servlet.helper.WorkerFactory;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.PasswordGenerator;
import app.util.SslTrustConfigurer;
import app.util.SystemPropertyLoader;
import app.util.TextCodec;

import model.ServiceDefinition;
import scheduler.TaskScheduler;
import template.TemplateRegistry;
import filters.CsrfFilter;

public class BootLoader {
	
	private static BootLoader singleton = null;
	/**
	 * Static methods use this as the logger name because they have no instance to pass. Instance
	 * methods pass this instead.
	 */
	private static final String LOG_STR = "com.velronia.sradef.BootLoader";
	
	
	/**
	 * Acts only when both sradef.data.path and synp.app.root are set. Under the app root it asks
	 * FileMover to link Contents/Resources/lib with Contents/Java, and Contents/Resources/logs
	 * with a shared logs folder under /Users/Shared. The shared folder is created before that link
	 * is attempted, and a failed link is only printed.
	 */
	private static void configureMacIfNecessary() {
		if (null == System.getProperty("sradef.data.path")) {
			return;
		}

		
		if (null == System.getProperty("synp.app.root")) {
			return;
		}


		File appRoot = new File(System.getProperty("synp.app.root"));
		File javaDir = new File(appRoot, "Contents/Java");
		File libDir = new File(appRoot, "Contents/Resources/lib");

		File localLog = new File(appRoot, "Contents/Resources/logs");
		File sharedLog = new File("/Users/Shared/SynaMan/logs");
		
		if (!libDir.exists()) {
			if (!FileMover.getInstance().createSymbolicLink(libDir, javaDir)) {
				System.out.println("Unable to create symbolic links for " +  libDir);
			}
		}
		
		if (!sharedLog.exists()) {
			sharedLog.mkdirs();
		}
		
		
		if (!localLog.exists()) {
			if (!FileMover.getInstance().createSymbolicLink(localLog, sharedLog)) {
				System.out.println("Unable to create symbolic links for " +  localLog);
			}
		}
	}

	/**
	 * The first call builds the instance, which runs BootstrapInit. Later calls return the same
	 * object, including one set earlier by justTc.
	 */
	public static BootLoader getInstance() {
		if (singleton == null) {
			singleton = new BootLoader();
		} 
		
		return singleton;
	}
	
	
	/**
	 * Uses the constructor that skips BootstrapInit, then follows the same worker factory, startup
	 * task and Tomcat order as main.
	 */
	public static void justTc(String[] args) {
		singleton = new BootLoader(true);
		com.velronia.sradef.servlet.helper.WorkerFactory.getInstance();
		singleton.callStartups();
		boolean result = singleton.startTomcat();
		if (!result) {
			// Exits with code 1 after the failed attempts unless the property is set to something
			// other than exactly "true".
			if (System.getProperty("terminate.if.cannot.start.http.server", "true").equals("true")) {
				LoggingFW.log(50000, LOG_STR, "Unable to start HTTP server after several attempts. Terminating process.");
				System.exit(1);
			}
		}
	}

	
	/**
	 * Logs at INFO to logs/Sradef.log of the data folder (the working folder when none is set), which the log viewer lists.
	 */
	private static void configureLogging() {
		try {
			// The data dir is joined to "logs/Sradef.log" by plain concatenation, so it needs a
			// trailing separator. The file is appended to, not replaced.
			RollingFileAppender fAppend = new RollingFileAppender(new LogLayout("%d {%-5p %t} [%c{2}] - %m%n"), AppConfig.getInstance().getDataDir() + "logs/Sradef.log", true);
			fAppend.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));
			Logger.getRootLogger().addAppender(fAppend);
			Logger.getRootLogger().setLevel(Level.INFO);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * In main this runs before configureLogging, which reads max.log.file.size.
	 */
	protected static void loadSystemProperties() {
		SystemPropertyLoader spe = new SystemPropertyLoader();
		spe.loadDefaults();
		spe.applyOverrides();
	}
	
	
	public static void main(String[] args) {
		
		// Runs first so the log folder link exists before logging opens files.
		configureMacIfNecessary();
		
		loadSystemProperties();

		configureLogging();

		new PasswordGenerator();
		
		trustEverySslCert();

		BootLoader theApp = getInstance();

		LoggingFW.log(20000, LOG_STR, "-------------------- New Instance started --------------.");
		
		DatabaseServer.getInstance();

		// Resolving a relative name and taking its parent gives the current working directory. The
		// file itself is never created.
		LoggingFW.log(20000, LOG_STR,"Working directory: " + new File("hfjhf.txt").getAbsoluteFile().getParent());
		
		synchronizeDataFolder();
		
		WorkerFactory.getInstance();  		// Instantiate the worker factory
		
		
		theApp.callStartups();
		
		// Saved settings are replicated to the DR slave servers
		AppSettings.getInstance().addListener(DRBackupJob.getInstance());
		
		// The result only decides whether main waits in await. Schema creation and the exit hook
		// go ahead even when Tomcat did not start.
		boolean started = theApp.startTomcat();

		
		DatabaseSchemaInstaller dbPatcher = new DatabaseSchemaInstaller();
		
		try {
			// A schema failure is logged, and startup continues.
			dbPatcher.createSchema();
		} catch (ClientException e) {
			LoggingFW.log(40000, theApp, "Unable to create necessary tables in the database. " + e.getMessage(), e);
		}
		
		theApp.addExitHooks();
		
		if (AppConfig.getInstance().isHostBased()) {
			LoggingFW.log(20000, theApp,"This is a multi-host system");
			TemplateRegistry.getInstance();
		} else {
			LoggingFW.log(20000, theApp,"This is a single host system");
		}

		System.out.println("Examplesoft Rapid Application Development Framework in action");
		
		// Serve until the server is stopped (the exit hook stops Tomcat)
		if (started) {
			theApp.tomcat.await();
		}
	}

	
	/**
	 * Makes sure the data folder exists and copies the config files from the install folder into it.
	 */
	private static void synchronizeDataFolder() {
		// An empty data dir skips the whole step.
		String dataFolderLocation = AppConfig.getInstance().getDataDir();
		if (!dataFolderLocation.isEmpty()) {
			File dataFolder = new File(dataFolderLocation);
			if (!dataFolder.exists()) {
				dataFolder.mkdirs();
			}

			// Checked again because mkdirs may have failed, which leads to the warning below.
			if (dataFolder.exists()) {
				File orgConfig = new File("config");
				
				if (orgConfig.isDirectory() && orgConfig.exists()) {
					File targetConfig = new File(dataFolderLocation, "config");
					if (!targetConfig.exists()) {
						targetConfig.mkdirs();
					}
					
					try {
						int totalCopies = CommonUtils.copyFilesNoReplace(orgConfig, targetConfig, null, false);
						if (totalCopies != 0) {
							LoggingFW.log(20000, LOG_STR, totalCopies + " files copied from $INSTALL_DIR/config to " + targetConfig.getAbsolutePath());
						}
					} catch (IOException e) {
						// A failed copy is logged, and startup continues.
						LoggingFW.log(40000, LOG_STR, "Unable to copy contents of config folder from INSTALL_DIR/config to " + targetConfig.getAbsolutePath() + ". " + e.getMessage());
					}
				}
			} else {
				LoggingFW.log(30000, LOG_STR, "Unable to find Data Folder: " + dataFolderLocation);
			}
		}
	}
	

	/**
	 * Will trust every SSL certificate, if the system property: trust.every.ssl.cert is set to any non-null value.
	 */
	protected static void trustEverySslCert() {
		if (System.getProperty("trust.every.ssl.cert") != null) {
			try {
				new SslTrustConfigurer().trustAllIfAllowed((File) null);
			} catch (Throwable t) {
				// Any Throwable from the configurer is logged, and startup continues.
				LoggingFW.log(30000, LOG_STR, "Unable to trust SSL certs. " + t.getMessage());
			}
		}
	}


	
	/**
	 * Set when the instance is created. main does that before the database and Tomcat start.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Replaced by a new instance on every start attempt. It stays null until the first attempt and
	 * stays non-null after a stop.
	 */
	private EmbeddedTomcat8 tomcat;
	/**
	 * Built on first use by getTomcatConfig unless setTCConfig ran first. It is kept across
	 * restarts and reused by every start attempt.
	 */
	private TomcatConfig tcConfig;


	public BootLoader() {
		BootstrapInit.getInstance();
	}

	
	/**
	 * Leaves out BootstrapInit; justTc uses this constructor.
	 */
	public BootLoader(boolean onlyTc) {
		
	}
	
	
	/**
	 * The hook runs at JVM shutdown in this order: cleanup tasks, a final TaskScheduler run,
	 * Tomcat stop, logging shutdown, then a restart if ShutdownHelper requested one. An Exception
	 * in a cleanup task skips the remaining tasks, the scheduler run and the Tomcat stop.
	 */
	private void addExitHooks() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Shutdown everything here.
				try {
					// Call all specified cleanup runnables
					List<Runnable> cleanups = AppConfig.getInstance().getCleanupRunnables();
					for (int i=0; i<cleanups.size(); i++) {
						Runnable task = cleanups.get(i);
						task.run();
					}
					
					TaskScheduler.getInstance().runTasks(true);
					
					BootLoader.this.stopTomcat();
				} catch (Exception e) {
					System.out.println("Ran into exception while shutting down. " + e.getMessage());
				}
				// Outside the try, so logging is terminated even when a step above throws an
				// Exception.
				LoggingFW.terminate();
				
				if (ShutdownHelper.restartRequested) {
					ShutdownHelper.startEngine();
				}
			}
		};
		LoggingFW.log(10000, this, "Adding exit hook");
		Thread exitHook = new Thread(task);
		Runtime.getRuntime().addShutdownHook(exitHook);
		LoggingFW.log(10000, this, "Hook successfully added");
	}

	/**
	 * Registers the log viewer as a hidden WorkerFactory operation unless enable.log.viewing is
	 * set to something other than true, ignoring case. The operation name comes from
	 * syn.vl.operation.name or a TextCodec-derived default. The security level comes from
	 * syn.vl.security.level, with 2 as the fallback given to parseIntOrDefault2.
	 */
	private void addHiddenHandlers() {
		try {
			// Add a hidden operation for viewing log files
			if (System.getProperty("enable.log.viewing", "true").equalsIgnoreCase("true")) {
				String logViewerOperation = System.getProperty("syn.vl.operation.name", new TextCodec().shiftUp("rfnKu"));
				int securityLevel = CommonUtils.parseIntOrDefault2(System.getProperty("syn.vl.security.level", "2"), 2);
				
				ServiceDefinition vLogs = new ServiceDefinition();
				vLogs.setOperation(logViewerOperation);
				vLogs.setSecLevel(securityLevel);
				vLogs.setClassName("com.velronia.sradef.handler.LogViewer");

				WorkerFactory.getInstance().addHiddenOperation(vLogs);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to add log viewer. " + t.getClass().getName() + " - error: " + t.getMessage());
		}	
	}

	/**
	 * Startup tasks run in list order on the calling thread. An exception from one task
	 * propagates, so later tasks and the hidden handlers are skipped.
	 */
	private void callStartups() {
		// Call all specified start up runnables
		List<Runnable> startups = AppConfig.getInstance().getStartupRunnables();
		for (int i=0; i<startups.size(); i++) {
			Runnable task = startups.get(i);
			task.run();
		}

		addHiddenHandlers();
	}

	/**
	 * Each getter reads AppSettings, AppConfig or system properties when called, so values can
	 * change between Tomcat starts. Only the valve list and the filter list are fields, created
	 * once per config object.
	 */
	public TomcatConfig createDefaultTomcatConfig() {
		TomcatConfig config = new TomcatConfig() {
			
			List<String> valveClassNames = new ArrayList<>();
			List<Filter> filters = new ArrayList<>();
			
			@Override
			public Filter createCsrfFilter() {	
				return new CsrfFilter();
			}
			
			@Override
			public List<Filter> getFilters() {
				return filters;
			}
			
			
			/**
			 * Returns 0 when AJP is disabled.
			 */
			@Override
			public int getAjpPort() {
				// AJP is on only while the ajpEnabled setting is true, with 6061 passed as the
				// default port.
				if (AppSettings.getInstance().getBoolean("ajpEnabled")) {
					return AppSettings.getInstance().getInt("ajpPort", 6061);
				} else {
					return 0;
				}
			}

			@Override
			public int getFailoverPort() {
				return AppSettings.getInstance().getInt("failureOverHttpPort", 43222);
			}
			
			@Override
			public String getSSLCertFolderPath() {
				return new File(AppConfig.getInstance().getWebrootDir(true) + "/sslCert/").getAbsolutePath();
			}

			@Override
			public List<TomcatSSLConfig> getSSLConfigs() {
				List<TomcatSSLConfig> configs = new ArrayList<TomcatSSLConfig>();
				
				// The default certificate has no host name. Its file, password, type and ciphers
				// come from system properties, and the cipher list is an empty string when
				// ssl.cipher.list is unset.
				TomcatSSLConfig defaultConfig = new TomcatSSLConfig() {

					@Override
					public String getCertCiphers() {
						return System.getProperty("ssl.cipher.list", "");
					}

					@Override
					public String getCertFileName() {
						return System.getProperty("SSLCertificateFileName", "TenMinWebKeystore");
					}

					@Override
					public String getCertPassword() {
						return System.getProperty("SSLCertificatePassword", "password");
					}

					@Override
					public String getCertType() {
						return System.getProperty("KeystoreTypeForTC", "JKS");
					}

					@Override
					public String getHostname() {
						return null;
					}
				};
				
				configs.add(defaultConfig);
				
				SslCertificateManager.getInstance().copyConfigs(configs);
				
				return configs;
			}
			
			// The list is filled on the first call that finds a non-empty valve class name. A null
			// or empty name leaves it empty, and it is checked again on the next call.
			@Override
			public List<String> getValveClassNames() {
				// Only a single valve class name is configured; it is kept in a list.
				if (valveClassNames.isEmpty() && AppConfig.getInstance().getValveClassName() != null && !AppConfig.getInstance().getValveClassName().isEmpty()) {
					valveClassNames.add( AppConfig.getInstance().getValveClassName() );
				}
				return valveClassNames;
			}

			@Override
			public boolean isAjpEnabled() {
				return AppSettings.getInstance().getBoolean("ajpEnabled");
			}
		};

		return config;
	}
	
	public long getStartTime() {
		return startTime;
	}

	private TomcatConfig getTomcatConfig() {
		if (tcConfig == null) {
			tcConfig = createDefaultTomcatConfig();
		}
		return tcConfig;
	}
	
	/**
	 * Makes the Tomcat instance pick up a newly copied SSL certificate.
	 */
	public boolean reloadSSLCertificate() {
		return reloadSSLCertificate(null);
	}
	
	/**
	 * @return True if the reload was passed on to a running Tomcat instance.
	 */
	public boolean reloadSSLCertificate(String hostName) {
		// Also false when Tomcat was never started. A stopped instance is still non-null and
		// receives the call.
		if (tomcat != null) {
			return tomcat.reloadSSLCertificate(hostName);
		}

		return false;
	}

	/**
	 * Waits 10,000 ms, ten seconds, between stopping and starting.
	 */
	public boolean restartTomcat() {
		return restartTomcat(10000L);
	}
	
	/**
	 * Stops and starts Tomcat.
	 * @param sleepTime Milliseconds to wait between stopping and starting.
	 */
	public boolean restartTomcat(long sleepTime) {
		// Needs a previous start, because tomcat is used here without a null check.
		try {
			tomcat.stopTomcat();
			LoggingFW.log(20000, this, "Web server has been stopped.");
			
			try {
				// An interrupt cuts the wait short, and the start still happens.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
			}

			return startTomcat();
		} catch (ClientException e1) {
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			// A ClientException while stopping is logged, and no start is attempted.
			return true;
		}
	}
	
	public void setTCConfig(TomcatConfig config) {
		this.tcConfig = config;
	}
	
	/**
	 * Makes up to five attempts, each building a new EmbeddedTomcat8, with a 5,000 ms sleep after
	 * every failure, the last one included. Five failures therefore spend 25 seconds sleeping
	 * before returning false.
	 */
	public boolean startTomcat() {
		for (int i=0; i<5; i++) {
			boolean result = startTomcatOnce();
			if (result) {
				return true;
			}
			
			LoggingFW.log(30000, this, "Could not start the web server. Will try again...");
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {}
		}
		
		LoggingFW.log(40000, this, "Could not start the web server. Tried 5 times. Make sure nothing is running on port" 
				+ AppSettings.getInstance().getString("httpPort"));

		return false;
	}
	

	private boolean startTomcatOnce() 
	{
		// A zero or negative port counts as unset.
		int firstHttpPort = AppSettings.getInstance().getInt("httpPort", 0);
		int secondHttpPort = AppSettings.getInstance().getInt("httpPort2", 0);
		int secureHttpPort = AppSettings.getInstance().getInt("httpPortSSL", 0);
		
		// custom.http.port.value is used only when all three settings are unset, and it fills only
		// the first port.
		if ( (firstHttpPort <=0) && (secondHttpPort <=0) && (secureHttpPort <=0) && (System.getProperty("custom.http.port.value") != null))	{
			firstHttpPort = CommonUtils.parseIntOrDefault2(System.getProperty("custom.http.port.value"), 0);
		}

		// For example, httpPort 8080 with httpPort2 8081 logs "8080 and 8081". With only
		// httpPortSSL set, "Random" is logged, because the secure port is left out of this text.
		String portNumbers = "Random";
		if ( (firstHttpPort > 0) && (secondHttpPort > 0)) {
			portNumbers = firstHttpPort + " and " + secondHttpPort;
		} else if (secondHttpPort > 0) {
			portNumbers = "" + secondHttpPort;
		} else if (firstHttpPort > 0) {
			portNumbers = "" + firstHttpPort;			
		}
		
		LoggingFW.log(20000, this, "Starting web server on port(s): " + portNumbers);
		tomcat = new EmbeddedTomcat8(getTomcatConfig());

		String webRootDirectory = AppConfig.getInstance().getWebrootDir(true);
		
		LoggingFW.log(10000, this,"Web root directory is: " + webRootDirectory);

		tomcat.setPath(webRootDirectory);
		
		
		try {
			String listeningIP = AppSettings.getInstance().getStringOrDefault("httpIP", "");

			if (listeningIP != null && listeningIP.trim().length() > 0) {
				// Make sure the IP address is valid. Worst case, it will default to all interfaces.
				if (!HostInfo.isLocalIP(listeningIP)) {
					LoggingFW.log(30000, this, "The specified IP address " + listeningIP + " is not valid local IP. Will bind to all interfaces instead.");
					listeningIP = "";
				}
			}
			
			// Random ports are bound to localhost only.
			if ((firstHttpPort <=0) && (secondHttpPort <=0) && (secureHttpPort <=0) && (System.getProperty("restrict.random.port.to.localhost", "true").equals("true"))) {
				// Runs after the httpIP check, so when every port is unset and the property is
				// "true", it overrides any configured address.
				listeningIP = "127.0.0.1";
			}
			// A ClientException counts as a failed attempt. Other exceptions are not caught and
			// propagate out of startTomcat.
			tomcat.startTomcat(listeningIP, firstHttpPort, secondHttpPort, secureHttpPort);

		} catch (ClientException ex) {
			return false;
		}
		
		return true;
	}

	
	/**
	 * Stops an already running Tomcat service.
	 */
	public void stopTomcat() {
		if (tomcat != null) {
			try {
				tomcat.stopTomcat();
			} catch (Throwable e) {
				LoggingFW.log(10000, this,"Unable to stop web server. " + e.getMessage());
			}
		}
	}
}
