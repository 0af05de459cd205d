package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Tracks the host that is accessible for a profile.
 */

public class PreferredHostResolver {
	private static PreferredHostResolver instance = null;

	/**
	 * Hashtable contains key as profile name and value as integer
	 * indicating the index for the host that is currently used.
	 */
	private Hashtable<String, Integer> hostIndexByProfile = new Hashtable<String, Integer>();
	
	private PreferredHostResolver(){}
	
	public static PreferredHostResolver getInstance(){
		if( instance == null ){
			instance = new PreferredHostResolver();
		}
		return instance;
	}
	
	/*
	 * Find the host that is accessible to the engine
	 */
	public int findPreferredHostIndex( ClientProfile2 oneProfile ){
		int preferredHostIndex= 0;
		final int TIMEOUT = 30000;
		// Cached per profile name. Once stored, the index is returned without probing again for as
		// long as this instance lives.
		Integer serverIndex = hostIndexByProfile.get( oneProfile.getProfileName() );
		if(  serverIndex != null ){
			return serverIndex;
		}
		
		// The server URL may list several hosts separated by commas. The returned index refers to
		// this order.
		app.util.DelimitedTokens availableServers = new app.util.DelimitedTokens( oneProfile.getServerUrl(), ",");
		// A single host needs no probing and is cached as index 0.
		if( availableServers.countTokens() <= 1 ){
			hostIndexByProfile.put( oneProfile.getProfileName(), 0 );
			return 0; // Nothing to do
		}
		
		boolean keepGoing = true;
		// Hosts are tried in order, and the first one that answers the version request wins. If
		// none answers, index 0 is cached.
		for (int i=0; keepGoing && i<availableServers.countTokens(); i++) {
			String server = availableServers.getToken(i).trim();
			String url = server + "/app?operation=version";
			if ( i > 0) {
				// Something has failed, note it
				LoggingFW.log( 20000, this, "Unable to connect to " + 
						availableServers.getToken(i-1).trim() + ", trying: " + server );
			}
			try {
				// Any response without an IOException counts as reachable. Each attempt waits up
				// to TIMEOUT.
				new app.net2.HttpClient().getText( url, TIMEOUT );
				keepGoing = false;
				preferredHostIndex = i;									
			} catch (IOException e) {
				; // Nothing to do, try the next host
			}
		}
		hostIndexByProfile.put( oneProfile.getProfileName(), preferredHostIndex );
		return preferredHostIndex;
	}

}
