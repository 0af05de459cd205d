/*
 * Holds restart state that BootstrapInit writes into static fields, and launches a separate JVM
 * that runs the launcher jar from the patches directory, passing on this process's proxy settings
 * as -D options. It also serves as an Ant BuildListener that echoes build, target and task events
 * to standard output.
 */
package web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import config.AppConfig;
import config.AppSettings;
import app.util.CommonUtils;
import app.util.TextCodec;

public class ShutdownHelper implements BuildListener {

	/**
	 * Stays "unknown" until BootstrapInit.restart() stores the caller's address.
	 */
	public static String requesterIp = "unknown";
	
	/**
	 * Both flags are set together by BootstrapInit.restart().
	 */
	public static boolean restartRequested = false;
	public static boolean restartPending = false;
	
	/**
	 * Returns the JVM path
	 */
	private static String getJvmPath() {
		// A custom.jvm.path system property overrides the configured jvmPath setting.
		return System.getProperty("custom.jvm.path", AppSettings.getInstance().getString("jvmPath"));
	}
	
	/**
	 * Start the Engine. 
	 */
	public static void startEngine() {

		File cpJar = new File (AppConfig.getInstance().getPatchesDir(), "AppLauncher.jar"); 
		List<String> additionaOptions = new ArrayList<String>();

		// Each proxy property present in this JVM is forwarded, so the child process uses the same
		// proxy; absent ones add nothing.
		if (System.getProperty("http.proxyHost") != null)
			additionaOptions .add("-Dhttp.proxyHost=" + System.getProperty("http.proxyHost"));
		if (System.getProperty("http.proxyPort") != null)
			additionaOptions .add("-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"));
		
		if (System.getProperty("https.proxyHost") != null)
			additionaOptions .add("-Dhttps.proxyHost=" + System.getProperty("https.proxyHost"));
		if (System.getProperty("https.proxyPort") != null)
			additionaOptions .add("-Dhttps.proxyPort=" + System.getProperty("https.proxyPort"));
		
		// The user and password are forwarded under a different property prefix than the one they
		// are read from.
		if (System.getProperty("velronia.http.proxy.user") != null)
			additionaOptions .add("-Dsynametrics.http.proxy.user=" + System.getProperty("velronia.http.proxy.user"));
		if (System.getProperty("velronia.http.proxy.pwd") != null)
			additionaOptions .add("-Dsynametrics.http.proxy.pwd=" + System.getProperty("velronia.http.proxy.pwd"));
		
		// Four fixed slots hold the JVM path, -cp, the jar path and the starter class; with two
		// proxy options the array has six entries.
		String[] cmdLine = new String[4 + additionaOptions.size()];

		// Without the jar nothing is spawned and only a message is printed.
		if (cpJar.exists()) {
			cmdLine[0] = getJvmPath();
			int lastIndex = 1;
			for (String option : additionaOptions) {
				cmdLine[lastIndex++] = option;
			}
			cmdLine[lastIndex++] = "-cp";
			cmdLine[lastIndex++] = cpJar.getAbsolutePath();
			cmdLine[lastIndex++] = getStarterClass();
			
			try {
				String currentDirectory = AppConfig.getInstance().getDataDir();
				// Mask the proxy password before logging the command line
				String[] loggedCmdLine = cmdLine.clone();
				// Masks a clone, so the real password still reaches the child process.
				for (int i = 0; i < loggedCmdLine.length; i++) {
					if (loggedCmdLine[i] != null && loggedCmdLine[i].startsWith("-Dsynametrics.http.proxy.pwd="))
						loggedCmdLine[i] = "-Dsynametrics.http.proxy.pwd=****";
				}
				System.out.println("Command line = " + CommonUtils.join(loggedCmdLine, " "));
				System.out.println("Current directory: " + currentDirectory);
				// A blank data directory leaves the child in this process's working directory, and
				// the null environment makes it inherit this process's variables.
				if (currentDirectory == null || currentDirectory.trim().length() <= 0)
					Runtime.getRuntime().exec(cmdLine, null);
				else 
					Runtime.getRuntime().exec(cmdLine, null, new File (currentDirectory));
			} catch (IOException ex){
				// A launch failure is only printed; the caller gets no exception.
				System.err.println("Could not spawn Engine Starter. " + ex.getMessage());
			}
		} else {
			System.out.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
		}

	}
	
	private static String getStarterClass() {
		return new TextCodec().shiftUp("qdsq`sRmnhs`bhkoo@.khst.edc`qr.rbhqsdl`mxr.lnb");
	}

	public void buildFinished(BuildEvent event) {
		System.out.println("Build finished - " + event.getMessage());
	}

	public void buildStarted(BuildEvent event) {
		System.out.println("Build started - " + event.getMessage());
	}

	/**
	 * Every logged Ant message is echoed, whatever its priority.
	 */
	public void messageLogged(BuildEvent event) {
		System.out.println("ANT message - " + event.getMessage());
	}

	public void targetFinished(BuildEvent event) {
		System.out.println("Target finished - " + event.getTarget().getName());
	}

	public void targetStarted(BuildEvent event) {
		System.out.println("Target started - " + event.getTarget().getName());
	}

	public void taskFinished(BuildEvent event) {
		System.out.println("Task finished - " + event.getTask().getTaskName());
	}

	public void taskStarted(BuildEvent event) {
		System.out.println("Task started - " + event.getTask().getTaskName());
	}
}
