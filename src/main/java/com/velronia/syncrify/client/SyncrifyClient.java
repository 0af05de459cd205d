/*
 * Starts the client process. It first sets up logging and SSL, then reads the command line in up
 * to three passes: one for log settings and -build, one for single-purpose utility switches that
 * return or exit once done, and one, after the PID file, temp-file prefix and monitoring are set
 * up, for a profile file or -console that runs a backup without the main window. If neither takes
 * over the run, it installs the look and feel, asks for the master password and calls launchClient
 * on the Swing event thread. launchClient writes the chosen client type into the singleton's
 * clientType in steps, falling back from the reflectively loaded web client to the JavaFX client
 * and then to the Swing MainFrame.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LogSimulator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.fx.ClientFX;
import com.velronia.syncrify.client.service.ServiceHelper;
import com.velronia.syncrify.client.service.ServiceWrapperConfig;
import com.velronia.syncrify.client.syncribox.SyncriBoxMain;
import com.velronia.syncrify.util.BuildOverride;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.CorruptedFileBackup;
import app.util.CommonUtils;
import app.util.OsDetector;
import app.util.PasswordGenerator;
import utils.SequenceFile;
import app.util.SslTrustConfigurer;
import app.util.TempFiles;
import app.util.TextCodec;
import app.config.XmlConfigStore;
import jobstatus.JobStatusTray;
import fentenex.JvmVersion;
import web.BuildInfo;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Entry point of Syncrify Client.
 */
public class SyncrifyClient {

	/**
	 * Comes from the client.pid.file system property, defaulting to client.pid in the working
	 * directory; main writes it only on runs that get past the utility switches.
	 */
	public static final String		pidFilePath		= System.getProperty("client.pid.file", "client.pid");

    /**
     * Computed once at class load by TextCodec.shiftUp on a fixed literal; nothing in this class
     * reads it.
     */
    public static final String		decodedText		= new TextCodec().shiftUp("DR@DKO^DQNL^NM");

	/**
	 * Created on the first getInstance call, which happens in launchClient; main only uses static
	 * members before that.
	 */
	private static SyncrifyClient	instance		= null;

	/**
	 * Set from the -timeout argument; zero or the default -1 leaves the watchdog off.
	 */
	private static int				timeoutMinutes	= -1;


	/**
	 * 0 lets launchClient decide by platform, 1 shows the Swing MainFrame, 2 tries ClientFX with a
	 * Swing fallback, 3 starts the reflective web client; launchClient overwrites this default.
	 */
	public int clientType = 2;

	/**
	 * fetchProfileXml has a parameter with the same name that shadows this field.
	 */
	public static String selectedProfile;
	
	
	/**
	 * Asks the user for the master password, if one is configured.
	 * @return true if the application is terminating
	 */
	private static boolean checkMasterPassword(){
		
		// A null or empty master password from branding turns the prompt off, so the method
		// returns false without showing a dialog.
		String masterPwd = ClientBranding.getInstance().getMasterPassword();
		
		if (masterPwd == null || masterPwd.isEmpty()){         // If value is not specified, don't ask for password
			return false;     
		}
		
		// Allows five tries; cancelling (null) exits with status 1 at once, and a fifth wrong
		// entry (i reaches 4) also exits with 1. Example: wrong, wrong, right breaks out at i = 2
		// and returns false.
		for (int i = 0; i < 5; i++) {
			String enteredValue = CommonUtils.showPasswordDialog(null, "Password", "Password");
			if (enteredValue == null) {
				System.exit(1);
				return true;
			}else {
				if (enteredValue.equals(masterPwd)) {
					break;
				}
				else {
					CommonUtils.showError((Component) null, "Incorrect password, try again...");
					if (i >= 4) {
						System.exit(1);
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Appends the profile extension to the profile name, builds the "fpx" operation URL for the
	 * server, adds &4res=true for a restore, then lets a BackupRunner download the profile XML
	 * with the given credentials.
	 */
	public static String fetchProfileXml(String remoteServer, String uid, String pwd, String selectedProfile, boolean forRestore) {

		String fileName = selectedProfile + ClientProfile2.profileExtension;

		BackupRunner worker = new BackupRunner(null);
		String serverUrl = new SyncriServerClient().buildOperationUrl(remoteServer, "fpx");
		if (forRestore) {
			serverUrl += "&4res=true";
		}
		return worker.fetchProfileXml(serverUrl, uid, pwd, fileName);
	}

	/**
	 * Lazy and unsynchronized; in practice it is first reached from launchClient on one thread.
	 */
	public static SyncrifyClient getInstance() {
		if (instance == null) {
			instance = new SyncrifyClient();
		}
		return instance;
	}


	/**
	 * startTime is taken when -timeout is parsed in main, so the limit counts from that point, not
	 * from JVM start.
	 */
	private static void startTimeoutWatchdog() {
		final long startTime = System.currentTimeMillis();

		if (timeoutMinutes <= 0) {
			return; // Don't do anything
		}

		// Polls every 30 seconds and reads timeoutMinutes on each pass.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				while (true) {
					// The long literal keeps the product out of int range limits; 90 minutes gives
					// 5,400,000 ms.
					long timeoutInMilliSeconds = timeoutMinutes * 60000L;
					if (startTime + timeoutInMilliSeconds < System.currentTimeMillis()) {
						
						// First instruct main program to stop the backup
						if (ClientStatusManager.getInstance().isBackupInProgress()){
							// Sets the shared abort flag that the backup code reads, logs it, then
							// waits two minutes before exiting whatever the backup did.
							ClientStatusManager.getInstance().setBackupAborted(true);
							LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Sent to a message to abort client due to timeout");
							
							try {Thread.sleep(120000); } catch (InterruptedException e) {}
							
							LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Waited two minutes for the client to abort without success.");
							}
						
						// Then terminate the client
						LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Terminating due to timeout. Start time: " + CommonUtils.formatDateAndTime(startTime));
						// Exits with status 0 even though the run was cut short by the timeout.
						System.exit(0);
					}
					try {
						Thread.sleep(30000);
					}  catch (InterruptedException e) {
					}
				}
			}
		};

		new Thread(task).start();

	}

	
	/**
	 * Class.forName with the default loader also initializes the class; a missing class is logged
	 * at level 30000 and reported as false.
	 */
	public static boolean isWebClientAvailable() {
		String candidate = "com.velronia.syncrify.client.web.WebClient";
		try {
			Class.forName(candidate);
			return true;
		} catch (ClassNotFoundException e) {
			LoggingFW.log(30000, "SyncrifyClient", "Web client not found. Will switch to interactive GUI.");
			return false;
		}
	}
	
	/**
	 * The content pane's preferred size is set to the frame's current size so pack() keeps that
	 * size instead of shrinking to the components; the frame is then centred and shown, and
	 * closing it ends the JVM.
	 */
	public static void showMainFrame(String appTitle){
		MainFrame.getInstance().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		MainFrame.getInstance().setTitle(appTitle);
		MainFrame.getInstance().getContentPane().setPreferredSize(MainFrame.getInstance().getSize());
		MainFrame.getInstance().pack();
        MainFrame.getInstance().setLocationRelativeTo(null);  // opens it in center
		MainFrame.getInstance().setVisible(true);
	}

	/**
	 * This is the main method. This is the first method that's called when Syncrify Client is launched.
	 * Depending on the arguments supplied to the main method, it performs different functionality. 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Swing and JavaFX must load the same GTK; JavaFX 21 loads only GTK 3
		if (System.getProperty("jdk.gtk.version") == null) System.setProperty("jdk.gtk.version", "3");

		// Creates the environment singleton before the other steps read its config folder and SSL
		// file.
		ClientEnvironment.getInstance();
		
		System.getProperty("use.default.ipstack");
		
		new PasswordGenerator();

		// Ensure logging is setup
		configureLogs(args);
		
		new SslTrustConfigurer().trustAllIfAllowed(ClientEnvironment.getInstance().getStrictSslFile());
		
        BuildOverride.applyBuildOverride();

		// Keeps the original arguments so AppRestarter can start the client again with them.
		AppRestarter.getInstance().setCommandArgs(args);
		
		boolean useDirectDraw = false;
		// 0 when there are no arguments, 1 (console) for any argument, raised to 2 below when
		// -sboxApp is present; for example "-console p" gives 1.
		int logConfigType = (args.length == 0)? 0 : 1; // 1 is for console
		boolean haveToConfigureLogs = true;

		// This first pass only decides how logging is configured; -build prints the build number
		// and exits 0 before the expiry check and every other switch.
		for (int i = 0 ; i < args.length; i++){
			// Following arguments skip log configuration
			if (args[i].equalsIgnoreCase("-statViewer")         || args[i].equalsIgnoreCase("-talkToService") || 
        		args[i].equalsIgnoreCase("-findPermissionIssues")){          
				haveToConfigureLogs = false;
			}
			
			if (args[i].equalsIgnoreCase("-sboxApp")){
				logConfigType = 2;
			}
			
    		if (args[i].equalsIgnoreCase("-build")  ){          
    			System.out.println(BuildInfo.getInstance().getBuildNumber());
    			System.exit(0);
    			return;
			}
		}
		
		// The replacement class name is set only outside development runs, that is when the IsDev
		// property is unset.
		if (haveToConfigureLogs){
			if (System.getProperty("IsDev") == null){
				System.setProperty("logging.fw.replacement.class.name", "SyncrifyC");
			}
			new LogConfigurator().configureLogging(logConfigType);
		}
		
		// Check whether the product has expired
		ClientBranding.getInstance().isExpired(true);

		
		// noNeedToProceed is set once a profile or -console run takes over, which stops the GUI
		// startup after the third pass; debugPort is 53110 unless -dport gives another value.
		boolean noNeedToProceed = false;
		int debugPort = 53110;
		boolean startDebugServer = false;
		
		// Second pass: each utility branch returns or exits, so only the first such switch in
		// argument order runs; -timeout, -httpPort, -dport and -allowMonitoring only record values
		// and keep scanning.
		for (int i = 0 ; i < args.length; i++){
			
			String oneEntry = args[i];
			
			if (oneEntry.equalsIgnoreCase("-timeout")){
				try {
					// A missing or non-numeric value after -timeout is caught and printed, and
					// then the watchdog is not started; i is not advanced, so the value is scanned
					// again as an ordinary entry.
					timeoutMinutes = Integer.parseInt(args[i+1]);
					startTimeoutWatchdog();
				}catch (Throwable e){
					System.out.println("Unable to set terminateTimeout. " + e.getMessage());
				}
			}
		
			if (oneEntry.equalsIgnoreCase("-httpPort")){
				try {
					// Advancing i keeps the port value from being read as a switch; without a
					// value the printed message says a random port is used.
					i++;
					System.setProperty("custom.http.port.value", args[i]);
				}catch (IndexOutOfBoundsException e){
					System.out.println("HTTP port is missing. Will use a random port");
				}
			}
			
			if (oneEntry.equalsIgnoreCase("-dport")){
				try {
					debugPort = Integer.parseInt(args[i+1]);
				}catch (Throwable e){
					System.out.println("Unable to set debugPort. " + e.getMessage());
				}
			}

			if (oneEntry.equalsIgnoreCase("-allowMonitoring")){
				startDebugServer = true;
			}
			
			if (oneEntry.equalsIgnoreCase("-installService")  ) {
				new ServiceWrapperConfig().installService(true);
				System.exit(0); // When the service is installed, don't run anything else
				return;
			}
			
        	// Connect to the service's monitoring port; -tHost and -tPort override the defaults
        	if (oneEntry.equalsIgnoreCase("-talkToService")){          
        		
        		// Either default or loaded from profile
        		String defaultHost = "localhost";
        		// The default port comes from the profile's service monitoring port, turned into a
        		// string.
        		String defaultPort = ClientProfile.getInstance().getServiceMonitoringPort() + "";
        		
        		// Looks through all arguments, not just those after -talkToService; when a flag
        		// repeats, the last one wins.
        		for (int j = 0; j < args.length; j++){
        			if (args[j].equalsIgnoreCase("-tPort")){
        				defaultPort =  args[j+1];
        			}
        			else if (args[j].equalsIgnoreCase("-tHost")){
        				defaultHost = args[j+1];
        			}
        		}
        		
            	String targs[] = {defaultHost, defaultPort};

				try {
					System.out.println("Connecting to "  + targs[0] + " on port " + targs[1]);
					// This property makes quitting the telnet client end the process; a
					// NullPointerException is reported only as termination.
					System.setProperty("telnet.client.quit.terminates", "true");
					XmlConfigStore.runTelnetClient(targs);
				} catch (NullPointerException ne){
					System.out.println("Terminating...");
				}catch (Exception e) {
					System.out.println("Exception occurred running TC: " + e.getMessage());
				}
				// Returns rather than exiting, so the JVM stays up as long as non-daemon threads
				// run.
				return;
        	}

        	if (oneEntry.equalsIgnoreCase("-findPermissionIssues")  ){          
        		new HttpRequest().runPermissionCheck(args);
        		return;
        	}

        	if (oneEntry.equalsIgnoreCase("-statViewer")  ){       
        		new JobStatusTray().start2();
        		return;
        	}
        	
        	if (oneEntry.equalsIgnoreCase("-sboxApp")  ){       
        		SyncriBoxMain.launchApp(args);
        		return;
        	}

        	
        	if (oneEntry.equalsIgnoreCase("-dri")  ){       
        		String command = new ServiceWrapperConfig().buildCommandLine(true);
        		System.out.println(command);
        		System.exit(0);
        		return;
        	}
        	if (oneEntry.equalsIgnoreCase("-dru")  ){       
        		String command = new ServiceWrapperConfig().buildCommandLine(false);
        		System.out.println(command);
        		System.exit(0);
        		return;
        	}

        	if (oneEntry.equalsIgnoreCase("-uninstallService")  ) {
        		new ServiceWrapperConfig().removeService();
        		System.exit(0); // When removing the service, don't run anything else
        		return;
        	}
        	
        	if (oneEntry.equalsIgnoreCase("-restartBMService")  ) {
        		ServiceHelper.getInstance().restartServices();
        		System.exit(0); // Once the service is restarted, don't run anything else
        		return;
        	}
        	
        	if (oneEntry.equalsIgnoreCase("-submitLogs") ){
        		ServiceHelper.getInstance().deleteOldLogs();
        		// Needs two values after -submitLogs; old logs are deleted before submitting.
        		new LogSubmitter().submitLogs(args[i+1], args[i+2]);
        		System.exit(0);
        		return;
        	}
        	
        	if (oneEntry.equalsIgnoreCase("-simulateLogs") ){
        		// Thread and iteration counts come from sm.thread.count and sm.iteration.count,
        		// defaulting to 20 threads of 3000 entries.
        		new LogSimulator(Integer.parseInt(System.getProperty("sm.thread.count", "20")), 
        						 Integer.parseInt(System.getProperty("sm.iteration.count", "3000"))).run(); 
        		System.out.println("Completed " + Integer.parseInt(System.getProperty("sm.thread.count", "20")) + " threads with " +
        							Integer.parseInt(System.getProperty("sm.iteration.count", "3000"))        + " logs entries each.");
        		return;
        	}
        	
        	if (oneEntry.equalsIgnoreCase("-useSharedRepository") ){
        		ClientEnvironment.getInstance().copyDataToWindowsShared();
        		System.out.println("Done");
        		return;
        	}
        	
        	// Three extra threads start 500 ms apart while the main thread logs too; each writes
        	// 500 entries 300 ms apart, about 150 seconds, and names itself by the milliseconds
        	// since curTime, roughly T0, T500 and T1000.
        	if (oneEntry.equalsIgnoreCase("-justLogs")){
        		final long curTime = System.currentTimeMillis();
        		
        		int sleepTime = 300;
        		Runnable task = new Runnable() {
        			@Override
        			public void run() {
        				Thread.currentThread().setName("T" + (System.currentTimeMillis() - curTime));
        				for (int i = 0; i < 500; i++){
        					LoggingFW.log(20000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Just logging: " + i + " - " + curTime);
        					CommonUtils.sleepMillis(sleepTime);
        				}
        			}
        		};
        		
        		new Thread(task).start();
        		CommonUtils.sleepMillis(500);
        		new Thread(task).start();
        		CommonUtils.sleepMillis(500);
        		new Thread(task).start();
        		
				for (int j = 0; j < 500; j++){
					LoggingFW.log(20000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Just logging: " + j + " - " + curTime);
					CommonUtils.sleepMillis(sleepTime);
				}
        		
        		return;
        	}
		}

		
		
		// Following is the last part of sub routines, now running client as GUI 
		System.setProperty("ext.libs.path", new File(ClientEnvironment.getInstance().getConfigFolderPath(), "extLibs").getAbsolutePath());
		
		ClientEnvironment.getInstance().writePidFile(pidFilePath); // Write PID file

		ClientStatusManager.getInstance();  // Initiate status manager
		
		ClientProfile.getInstance().applyProxySettings(false);
		
		// Monitoring starts when -allowMonitoring was given or the profile enables it; the status
		// server listens on debugPort.
		if (startDebugServer || ClientProfile.getInstance().isEnableMonitoring()){
			MonitorRegistry.getInstance().setEnabled(true);
			BackupRunner.monitorJobs = true;
			SyncrifyStatusServer.getInstance(debugPort, SyncrifyStatusServer.ServerType.SYNCRIFY_GUI);
		}
		
		ClientProfile.getInstance().updateBuildNumber();

		// java.io.tmpdir is replaced only when the configured folder exists; a bad path is logged
		// at level 40000 and the default stays.
		if (ClientProfile.getInstance().getTempFolderPath() != null && ClientProfile.getInstance().getTempFolderPath().trim().length() > 0){
			File tempFolder = new File(ClientProfile.getInstance().getTempFolderPath());
			if (tempFolder.exists()){
				System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
			}else {
				LoggingFW.log(40000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Value for Temp Folder is referring to an invalid path. " + tempFolder.getAbsolutePath());
			}
		}

		// Get ID from sequence file. This is used to name the temp files
		String sequenceFileName = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "seq.dat").getAbsolutePath();
		// The id is taken and saved at once, so the next launch gets a different value for its
		// temp-file prefix.
		SequenceFile.init(sequenceFileName);
		int instanceId = SequenceFile.getInstance().nextId("SyncrifyClientInstance");
		SequenceFile.getInstance().save();
		
		TempFiles.getInstance().registerPrefix("SyncCliTmp", instanceId);
		
		// Days from temp.cleanup.period, default 4, times 86,400,000 ms, giving 345,600,000 ms; a
		// non-numeric value throws NumberFormatException out of main.
		TempFiles.getInstance().setMaxAgeMillis( Integer.parseInt(System.getProperty("temp.cleanup.period", "4")) * 86400000L );
		
		new CorruptedFileBackup().runBackup();
		

		// Process profile and console arguments
		for (int i = 0 ; i < args.length; i++){
			
			String oneEntry = args[i];
			
			if (! noNeedToProceed && oneEntry.endsWith(ClientProfile2.profileExtension)){
				
				LookAndFeelInstaller.install();
				
				BackupProgressFrame runningFrame = new BackupProgressFrame(oneEntry, args);
				runningFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				runningFrame.setTitle(ClientBranding.getInstance().getAppTitle("Syncrify Client") + " - AutoRun. Version: " + BuildInfo.getInstance().getVersionString());
				runningFrame.getContentPane().setPreferredSize(runningFrame.getSize());
				runningFrame.pack();
				runningFrame.setLocationRelativeTo(null);  // opens it in center
				runningFrame.setVisible(true);
				runningFrame.startBackupThread();
				noNeedToProceed = true;
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-AutoRun");

			}else if (oneEntry.equalsIgnoreCase("-console")){

				ConsoleClient me = new ConsoleClient();
				// -console needs at least one more argument; otherwise usage is printed and the
				// process exits with ConsoleClient.errorReturnCode.
				if (args.length < 2){
					me.printUsage();
					System.exit(ConsoleClient.errorReturnCode);
					return;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-Console");
				int exitCode = me.execute(args);
				
				noNeedToProceed = true;
				
				System.exit(exitCode);
			}
			
			// Matched with equals, so unlike the other switches this one is case-sensitive.
			if (oneEntry.equals("-UseDirectDraw")){
				useDirectDraw = true;
			}
		}

		if (noNeedToProceed){
			return;
		}
		
        // The return value says whether a GUI environment exists; it controls the FileChooser
        // labels and the tray setup later.
        boolean isGuiAvailable = LookAndFeelInstaller.install();

		// Unless -UseDirectDraw was given, DirectDraw and its offscreen surfaces are turned off
		// for Java2D.
		if (! useDirectDraw){
			System.setProperty("sun.java2d.noddraw", "true");
			System.setProperty("sun.java2d.ddoffscreen", "false");
		}
	
        try {
        	if (isGuiAvailable) {
        		UIManager.put("FileChooser.lookInLabelText",   LocalizedManager.getInstance().getMessage("DLG_LOOK_IN_LABLE"));
        		UIManager.put("FileChooser.filesOfTypeLabelText",   LocalizedManager.getInstance().getMessage("DLG_FILE_TYPE"));
        		UIManager.put("FileChooser.upFolderToolTipText",   LocalizedManager.getInstance().getMessage("DLG_UP_FOLDER"));
        		UIManager.put("FileChooser.openButtonText", LocalizedManager.getInstance().getMessage("BTN_OPEN"));
        		UIManager.put("FileChooser.cancelButtonText", LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
			}else {
				System.err.println("GUI environment is not available. Skipping assigning labels to FileChooser.");
			}
		}catch (Throwable t){
			System.err.println("Unable to set button labels due to " + t.getClass().getName() + " exception. Error: " + t.getMessage());
		}
		
		// True means an exit was already requested by checkMasterPassword, so startup stops here.
		if (SyncrifyClient.checkMasterPassword() == true){
			return;
		}
		
		
		
        if (OsDetector.isMac()){
			new DockIconHelper().setDockIcon();
		}

		
		final String[] args4Fx = args;
		try {
			// Runs launchClient on the Swing event thread; if invokeLater itself throws,
			// launchClient runs inline on the main thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					launchClient(args4Fx, isGuiAvailable);
				}
			});
		}catch (Throwable t){
			System.err.println("Unable call invokeLater() method. Calling inline...");
			launchClient(args4Fx, isGuiAvailable);
		}
		
	}
	
	
	private static void launchClient(String[] args4Fx, boolean isGuiAvailable) {

		// Precedence: the profile value, then enable.syncrifyfx.client=true forces 2, then a JVM
		// older than 1.8 forces 1 and overrides both.
		int clientType = ClientProfile.getInstance().getClientType();
		
		// Enforce if using new client is set through JVM argument
		if (System.getProperty("enable.syncrifyfx.client", "false").equals("true")){
			clientType = 2;
		}
		
		if (! JvmVersion.isJava8OrLater()) {
			LoggingFW.log(20000, "SyncrifyClient", "Switching to swing. JDK is lower than 1.8");
			clientType = 1;
		}
		
		SyncrifyClient.getInstance().clientType = clientType;
		
		// Type 0 becomes 3 on Windows only when BrowserLauncher reports it is available, else 2;
		// on other systems it is always 3.
		if (SyncrifyClient.getInstance().clientType == 0){ 
			if (OsDetector.isWindows()){
				boolean haveClientBridge = new BrowserLauncher().isAvailable();
				SyncrifyClient.getInstance().clientType  = (haveClientBridge)? 3 : 2;
			}else {
				SyncrifyClient.getInstance().clientType  = 3;
			}
		}

		// A requested web client whose class cannot be loaded drops to the JavaFX path.
		if (SyncrifyClient.getInstance().clientType == 3 && ! isWebClientAvailable())  // Fall back when web client is not available
			SyncrifyClient.getInstance().clientType = 2;
		
		// Type 2 survives only if neither useOldGui.txt nor useSwingGui.txt is in the config
		// folder, the JVM is 1.8 or later, JavaFX classes exist and use.swing.syncrify.gui is not
		// true; for example, a JVM without JavaFX ends up at 1.
		if (SyncrifyClient.getInstance().clientType == 2){
			boolean okayToUseNewClient = ! ( 	new File(ClientEnvironment.getInstance().getConfigFolderPath(), "useOldGui.txt").exists() ||
												new File(ClientEnvironment.getInstance().getConfigFolderPath(), "useSwingGui.txt").exists());
			
			okayToUseNewClient = okayToUseNewClient && JvmVersion.isJava8OrLater(); 
			
			if (! CommonUtils.classExists("javafx.application.Application")){
				LoggingFW.log(20000, "SyncrifyClient", "JavaFX client not found. Switching to swing");
				okayToUseNewClient = false;
			}
			
			if (System.getProperty("use.swing.syncrify.gui", "false").equalsIgnoreCase("true")){
				LoggingFW.log(20000, "SyncrifyClient", "Forcefully using Swing GUI.");
				okayToUseNewClient = false;
			}
			
			if (! okayToUseNewClient) {
				SyncrifyClient.getInstance().clientType = 1;
			}
			
		}

		System.setProperty("velronia.http.user.agent", "SyncrifyClient");
		
		String appTitle = ClientBranding.getInstance().getAppTitle("Syncrify Client") + " - version: " + BuildInfo.getInstance().getVersionString();

		SyncrifyClient.getInstance(); 
		
		// Removes old reports, after 60 days unless delete.reports.after.this.many.days says
		// otherwise.
		new BackupSession().cleanupOldReports(Integer.parseInt(System.getProperty("delete.reports.after.this.many.days", "60")));
			
		if (SyncrifyClient.getInstance().clientType == 3){                                                   
			
			// When the web server starts, a tray icon is set up if a GUI exists, and on Windows
			// and macOS the MainFrame is also built; when it fails, the type becomes 2 and the
			// JavaFX path below is taken.
			if (SyncrifyClient.getInstance().startWebServer()){

				try {
					if (isGuiAvailable){
						BrowserLauncher tray = new BrowserLauncher();
						tray.setupTray();
						tray.showTray();
				
						if (OsDetector.isWindows() || OsDetector.isMac()){
							MainFrame.loadButtonTexts();
							MainFrame.getInstance();
						}		
					}else {
						System.err.println("Skipping creating system tray. GUI is not available.");
					}
				}catch (Throwable t){
					System.err.println("Unable to load system tray icon due to " + t.getClass().getName() + " exception. Error: " + t.getMessage());
				}
				
			}
			else {                                                                               
				// This change comes after the checks above, so loadClientFX's own failure path is
				// what falls back to Swing here.
				SyncrifyClient.getInstance().clientType  = 2;
			}
		}

		
		if (SyncrifyClient.getInstance().clientType == 2){
			
			MainFrame.loadButtonTexts();
			MainFrame.getInstance();

			// Points the context class loader at the loader that holds MainFrame, so lookups
			// through the context loader during the JavaFX launch find the client's classes.
			Thread.currentThread().setContextClassLoader(MainFrame.getInstance().getClass().getClassLoader()); 
			
			// A false result means the JavaFX client did not start; it is logged and the Swing UI
			// is built and shown instead.
			if (! ClientFX.loadClientFX(args4Fx, appTitle)){
				LoggingFW.log(30000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Unable to launch newer Syncrify Client. Ensure Loader.jar is updated.");
				MainFrame.getInstance().buildUi();
				showMainFrame(appTitle);
			}
		}
		else if (SyncrifyClient.getInstance().clientType == 1){                                                                             
			MainFrame.loadButtonTexts();
			MainFrame.getInstance();
			
			// Only logs; the Swing frame is shown either way.
			if (! JvmVersion.isJava8OrLater()){
				LoggingFW.log(30000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Unable to use the newer version of Syncrify Client as JRE is an older version. You need at least JRE 1.8 for this client to work.");
			}

			showMainFrame(appTitle);
		}
		
	}


	public static void configureLogs(String[] args) {

		// For -talkToService, -findPermissionIssues and -build nothing is logged or redirected, so
		// their output stays on the console.
		for (String oneArg : args) {
			if (		oneArg.equalsIgnoreCase("-talkToService") || 
						oneArg.equalsIgnoreCase("-findPermissionIssues")  ||	
						oneArg.equalsIgnoreCase("-build")  ){          
				return;
			}
		}		

		// At debug level the arguments are logged as "[a], [b], " in order.
		if (LoggingFW.isDebugEnabled("SyncrifyClient")){

			if (args != null && args.length> 0){
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					buffer.append("[").append(args[i]).append("], ");
				}
				LoggingFW.log(10000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + buffer.toString());
			}
		}


		// -skipRedir, -createProfile and -itools keep standard output and error on the console.
		if (args != null && args.length > 0){
			for (int i = 0; i < args.length; i++) {
				if (	   args[i].equalsIgnoreCase("-skipRedir") || args[i].equalsIgnoreCase("-createProfile") 
						|| args[i].equalsIgnoreCase("-itools")){
					return;
				}
			}
		}

		// Marker file that disables output redirection
		File skipRedir = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "NRFSOSE.dat");
		if (skipRedir.exists()){
			return;
		}

		// Daily files, named with CommonUtils.today(), in the logs folder under the config folder.
		File stdOut = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "logs/StdOut_" + CommonUtils.today() + ".log");
		File stdErr = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "logs/StdErr_" + CommonUtils.today() + ".log");
		
		File[] olderFiles = stdOut.getParentFile().listFiles();
		// listFiles returns null when the logs folder is missing or unreadable; output is then not
		// redirected.
		if (olderFiles == null){
			System.out.println("Parent of STDOUT_.log is null");
			return;
		}
				
		// Deletes StdOut_ and StdErr_ files last modified more than 24 hours (86,400,000 ms) ago,
		// so only recent files remain.
		for (int i = 0; i < olderFiles.length; i++){
			if (		(olderFiles[i].getName().startsWith("StdOut_") || olderFiles[i].getName().startsWith("StdErr_") ) &&
					olderFiles[i].lastModified() < System.currentTimeMillis() - 86400000L){
				
				olderFiles[i].delete();
			}
		}

		CommonUtils.redirectOutput(stdOut.getAbsolutePath(), stdErr.getAbsolutePath());
	}
	
	
	/**
	 * Private so that getInstance is the only way to create the singleton.
	 */
	private SyncrifyClient() {
	}	
	
	
	/**
	 * Tests bits of typeBit: bit 1 with a Windows service executable present, or bit 2 with the
	 * macOS template present, gives true; everything else gives false. Example: 1 on Windows with
	 * BMService.exe gives true, and 4 always gives false.
	 */
	public boolean supportsPlatform(int typeBit) {

		final int WINDOWS = 0x0001;
		final int MAC     = 0x0002;
		final int LINUX   = 0x0003; // Currently not supported
		final int OTHER   = 0x0004; // Currently not supported
		
		if ( (typeBit & WINDOWS) == WINDOWS && isWindowsService()){
			return true;
		}
		else if ((typeBit & MAC) == MAC && isMacBundle()){
			return true;
		}
		
		
		if ( (typeBit & OTHER) == OTHER){
			// Not supported
			return false;
		}
		
		return false;
		
	}
	
	
	/**
	 * Checks for the client jar template on macOS.
	 * @return
	 */
	private boolean isMacBundle(){
		// The template file is looked up in the working directory given by user.dir, or "." when
		// that property is unset.
		File templateFile = new File(System.getProperty("user.dir", "."), ClientEnvironment.clientJarTemplate);
		if (OsDetector.isMac() && templateFile.exists()){
			return true;
		}
		return false;
	}
	
	
	
	private boolean isWindowsService(){
		
		if (! OsDetector.isWindows()){
			return false;
		}
		
		// The executable path can be changed through control.panel.service.exe and is resolved
		// against the working directory when relative.
		File bmServiceFile = new File(System.getProperty("control.panel.service.exe", "BMService.exe"));  // Presence of the service executable indicates a Windows service
		if (bmServiceFile.exists()){
			return true;
		}
		
		return false;
	}
	

	/**
	 * Starts the web client through reflection.
	 */
	private boolean startWebServer() {
		LoggingFW.log(20000, "SyncrifyClient", ClientContext.getInstance().getLogPrefix() + "Working directory: " + System.getProperty("user.dir"));

		try {

			String className = "com.velronia.syncrify.client.web.WebClient";
			// Loads and initializes the class through this class's loader, then calls its static
			// getInstance and startServer on the object it returns.
			Class<?> loaded = Class.forName(className, true, getClass().getClassLoader()); // Initialize here

			Method method = loaded.getMethod("getInstance");
			method.setAccessible(false);
			Object singleton = method.invoke(null);

			Method startMethod = loaded.getMethod("startServer");
			startMethod.invoke(singleton);


		}
		catch (Throwable t) {
			// For failures thrown inside the invoked methods, the cause's message is logged as
			// well, so those failures are logged twice.
			if (t instanceof InvocationTargetException){
				String msg = ((InvocationTargetException) t).getTargetException().getMessage();
				LoggingFW.log(40000, "SyncrifyClient", "Unable to start TC for SyncrifyClient Web due to: " + t.getClass().getName() + " exception. Error: " + t.getMessage() + ". Deeper: " + msg, t);
			}
			LoggingFW.log(40000, "SyncrifyClient", "Unable to start TC for SyncrifyClient Web due to: " + t.getClass().getName() + " exception. Error: " + t.getMessage(), t);
			return false;
		}

		// True only when both reflective calls returned without throwing.
		return true;
	}
	
}
