package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.net.HandlerFactory;
import app.net.ConnectionHandler;
import app.status.StatusServer;
import app.util.HostInfo;
import java.net.Socket;

/**
 * Represents Syncrify Monitoring server that monitoring clients can talk to 
 *
 */
public class SyncrifyStatusServer implements HandlerFactory {
	public enum ServerType { SYNCRIFY_GUI, SYNCRIFY_SERVICE, SYNCBRIBOX }; 
	
	
	private static SyncrifyStatusServer 	instance = null;
	private StatusServer 					monitorServer;
	private ServerType						serverType;

	
	/**
	 * Constructor
	 * @param statusPort
	 */
	private SyncrifyStatusServer (int statusPort, ServerType serverType){
		super();
		
		this.serverType = serverType;
		
		// Up to 20 ports are tried in a row. For example, a start at 8000 ends at 8019 at most. If
		// every attempt fails, the instance still exists but nothing listens.
		int maxAttempts = 20;
		int currAttempt = 0;
		
		while (currAttempt++ < maxAttempts ){
			boolean success = tryStart(statusPort);
			if (success){
				break;
			}
			// The ++statusPort inside the message is what moves on to the next port. Without it,
			// every attempt would retry the same port.
			LoggingFW.log(30000, this, 
				"Unable to start Monitoring server on port " + statusPort + ". Will attempt to start on " + ++statusPort);
		}
	}
	
	/**
	 * Attempts to start the status client server at a given port
	 * @param statusPort
	 * @return
	 */
	private boolean tryStart(int statusPort){
		try {
			// A port of 0 or below creates no server and still counts as success, so monitoring
			// stays off.
			if (statusPort > 0) { 
				monitorServer = new StatusServer(this);
				
				
				// The server listens on all interfaces only when the profile allows it, and
				// otherwise on loopback alone.
				if (ClientProfile.getInstance().isAllowMonitoringFromOtherHosts()){
					monitorServer.listen(statusPort);
				} else {
					monitorServer.listenAt(statusPort, HostInfo.getLoopbackAddress());
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, "SyncrifyStatusServer", "Unable to start Status server. " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Singleton getter. Starts the server if it is not already running, does nothing if the server 
	 * is already running
	 * @param statusPort
	 * @return
	 */
	public static SyncrifyStatusServer getInstance(int statusPort, ServerType serverType){
		// The first caller's port and type are used. Arguments from later calls are ignored.
		if (instance == null){
			instance = new SyncrifyStatusServer(statusPort, serverType);
		}
		
		return instance;
	}
	
	@Override
	public ConnectionHandler createHandler(Socket socket) {
		return new StatusClientHandler(socket, serverType);
	}
}
