/*
 * Service entry point: startService runs initServices once, then blocks the calling thread and
 * checks stopRequested every second until stopService sets it. initServices configures SSL trust,
 * the build override, logging and the HTTP user agent. It starts the monitoring server when that
 * port is positive, starts the ServiceHelper background threads, and starts the UDP job monitor
 * only if its socket opened.
 */
package com.velronia.syncrify.client.service;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.LogConfigurator;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.util.BuildOverride;

import app.util.SslTrustConfigurer;

public class ServiceLauncherImpl implements ServiceLauncher {
	private boolean stopRequested = false;
	
	@Override
	public String hello() {
		return "Hello World";
	}

	/** 
	 * Method to be invoked on service start 
	 */
	private void initServices(){
		new SslTrustConfigurer().trustAllIfAllowed(ClientEnvironment.getInstance().getStrictSslFile());
		BuildOverride.applyBuildOverride();
		LogConfigurator configurator = new LogConfigurator();
		configurator.startBackupServerLog();
		System.setProperty("velronia.http.user.agent", "SyncrifyClient-Service");
		LoggingFW.log(20000, "ServiceLauncherImpl", "Current Directory: " + System.getProperty("user.dir"));
		if (ClientProfile.getInstance().getServiceMonitoringPort() > 0) {
			MonitoringServer.getInstance(ClientProfile.getInstance().getServiceMonitoringPort());
			LoggingFW.log(20000, this, "Status server for service started.");
		}
		ServiceHelper.getInstance().deleteOldLogs();
		ServiceHelper.getInstance().startWakeupThread();
		ServiceHelper.getInstance().startSavedAttemptThread();
		ServiceHelper.getInstance().startTerminateWatcher();
		// getInstance constructs the monitor and opens its socket; the thread is only started when
		// that succeeded, since run reads from the socket.
		if (ClientJobMonitor.getInstance().isRunning()){
			ClientJobMonitor.getInstance().start();			
		}		
	}

	public boolean isStopped(){
		return stopRequested;
	}

	@Override
	public void runInteractively(String [] args){
		SyncrifyClient.main(args);
	}
	@Override
	public void startService(){
		initServices();		
		while (true) {
			if (stopRequested){
				break;
			}
			// An interrupt is ignored; the loop just checks the flag again.
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
		}		
		LoggingFW.log(20000, this, "Stopping Service...");
	}

	@Override
	public void stopService() {
		// ServiceHelper is told first, then the flag is set that ends the wait loop in
		// startService within about a second.
		ServiceHelper.getInstance().setStopped(true);
		stopRequested = true;
	}
}
