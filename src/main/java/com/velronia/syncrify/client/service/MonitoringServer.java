/*
 * Runs one status listener per process and hands each client socket it accepts to a new
 * CommandClientHandler. The first getInstance call builds the instance, which tries successive
 * ports until StatusServer starts listening.
 */
package com.velronia.syncrify.client.service;

import app.net.HandlerFactory;
import app.net.ConnectionHandler;
import app.status.StatusServer;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.Socket;

public class MonitoringServer implements HandlerFactory{
	private static MonitoringServer me = null; 
	private StatusServer statusServer;

	/**
	 * Only the first call's port is used; later calls return the existing instance whatever port
	 * they pass.
	 */
	public static MonitoringServer getInstance( int statusPort){		
		if( me == null){
			me = new MonitoringServer( statusPort);
		}
		return me;
	}

	private MonitoringServer() {
		//do nothing
	}

	private MonitoringServer( int statusPort) {
		// Up to 20 tries: starting at 8080, a failure at each port moves on through 8099.
		for( int i = 0; i < 20; i++) {
			boolean started = startStatusServer( statusPort);
			
			if( started == true) {
				break;
			}
			else {
				// The pre-increment both names the next port in the log and advances it for the
				// next try.
				LoggingFW.log( 30000, this, "Unable to start Monitoring server on port " + statusPort + ". Will attempt to start on " + (++statusPort));
			}			
		}
	}

	@Override
	public ConnectionHandler createHandler(Socket client) {
		return new CommandClientHandler( client);
	}

	private boolean startStatusServer( int statusPort) {
		try {
			// A port of zero or below starts nothing but still counts as started, which ends the
			// loop.
			if( statusPort > 0) {
				statusServer = new StatusServer( this);
				statusServer.listen( statusPort);
			}
			return true;
		}
		catch( Throwable e) {
			LoggingFW.log( 40000, "SyncrifyStatusServer", "Unable to start Status server. " + e.getMessage());
			return false;
		}
	}	
}
