/*
 * Posts an empty protocol message carrying the job number, token and client build number to the
 * server at a fixed interval, on a background thread. startPinging starts the thread, which sleeps
 * first and pings afterwards, so the first ping comes one interval after the start. The loop ends
 * when stopPinging sets the flag and interrupts the thread, when a sleep is interrupted, or four
 * days after the start. pingServer logs every failure and never throws one of its caught
 * exceptions, so the caller and the loop both continue after a failed ping.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import app.protocol.EmptyMessage;
import app.protocol.ErrorJob;
import app.protocol.ProtocolMessage;
import app.util.CommonUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import web.BuildInfo;

public class ServerPinger {
	/**
	 * Fixed at 10 minutes, which gives a 600000 ms sleep between pings.
	 */
	private int pingIntervalMinutes = 10;
	private int jobNumber;
	private long token;
	private String serverUrl;
	/**
	 * Written by stopPinging and read by the ping thread at the top of each loop pass.
	 */
	private boolean stopRequested = false;
	private Thread pingThread = null;
	
	public ServerPinger(int jobNumber, long token, String serverUrl) {
		super();
		this.jobNumber = jobNumber;
		this.token     = token;

		// A null URL fails here, at construction, instead of inside the ping thread later.
		if (serverUrl == null){
			throw new RuntimeException ("Trying to create ServerPinger but serverUrl is null");
		}
		
		// A URL that already ends with the operation suffix is kept as is; any other URL goes
		// through normalizeUrl first.
		if (serverUrl.endsWith("app?operation=br")) {
			this.serverUrl = serverUrl;
		} else {
			this.serverUrl = BackupRunner.normalizeUrl(serverUrl);
		}
	}
	
	/**
	 * Contacts the server once to check if the connection is alive and job is progessing
	 */
	public void pingServer() {
		try {
			// The timeout passed here is 60 * 1000 = 60000 ms.
			URLConnection servletConnection = BackupRunner.openConnection(serverUrl, 60 * 1000);
			OutputStream output             = servletConnection.getOutputStream();
			
			EmptyMessage ping = new EmptyMessage(jobNumber, token);
			ping.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
			ping.writeMessage(output);
			
			InputStream input = servletConnection.getInputStream();
			// The response header decides the message type, and the cast below relies on protocol
			// number 1 being an ErrorJob; any number other than 1 or 5 is neither logged nor
			// treated as a failure.
			ProtocolMessage serverResponse = ProtocolMessage.readHeader(input);

			// 1 = error response, 5 = ping acknowledged
			if (serverResponse.getProtocolNumber() == 1){
				ErrorJob oneError = (ErrorJob) serverResponse;
				LoggingFW.log(30000, "ServerPinger", "Pinger returned an error: " + oneError.getMessage());
			} else if (serverResponse.getProtocolNumber() == 5){
				LoggingFW.log(10000, "ServerPinger", "Pinged successfully");
			}
			
			output.close();
			input.close();

		} catch (MalformedURLException e) {
			// Each failure is logged at level 40000 and not rethrown, so a single bad ping never
			// ends the ping loop.
			LoggingFW.log(40000, "ServerPinger", "Unable to ping server. Malformed URL: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, "ServerPinger", "Unable to ping server. IO Exception: " + e.getMessage());
		} catch (ClientException e) {
			LoggingFW.log(40000, "ServerPinger", "Unable to ping server. Generic Error: " + e.getMessage());
		}
	}
	
	public void startPinging() {

		LoggingFW.log(10000, "ServerPinger", "Will start pinging");
		Runnable task = new Runnable(){
			@Override
			public void run() {
				// We will ping for maximum of 4 days only.
				long pingStartTime = System.currentTimeMillis();
				
				// 4 * 24 * 60 * 60 * 1000 = 345600000 ms after the first pass.
				long pingStopTime  = pingStartTime + 4 * 24 * 60 * 60 * 1000L; 
				while (!stopRequested){
					if (System.currentTimeMillis() > pingStopTime){
						LoggingFW.log(20000, this, "Pinging started on " + 
								CommonUtils.formatDateAndTime(pingStartTime) + ". Terminating pinging now.");
						break;
					}
					
					try {
						// The thread sleeps before each ping, so a stop request that arrives
						// during the sleep skips the ping entirely.
						Thread.sleep(pingIntervalMinutes * 60 * 1000L);
					} catch (InterruptedException e) {
						// An interrupt from stopPinging lands here and ends the loop at once, even
						// mid-sleep.
						LoggingFW.log(10000, "ServerPinger", "Sleeper thread intrupted");
						break;
					}
					
					try {
						pingServer();
					} catch (Throwable t){
						LoggingFW.log(40000, this, 
							"Ran into error while pinging server. " + t.getMessage());
					}
				}
			}
		};
		pingThread = new Thread(task);
		pingThread.start();
	}

	/**
	 * Stops the pinger thread
	 */
	public void stopPinging() {
		// The flag is set before the interrupt, so a thread that is busy in pingServer still stops
		// at its next loop check or at its next sleep.
		stopRequested = true;
		if (pingThread != null){
			pingThread.interrupt();
			LoggingFW.log(10000, "ServerPinger", "Pinger stopped");
		}
	}
}
