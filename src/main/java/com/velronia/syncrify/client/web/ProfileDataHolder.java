/*
 * Looks for a reachable server for a profile on a background thread and keeps its quota and the
 * index of the server that answered. checkServers resets the state and then tries each
 * comma-separated server URL in turn until fetchQuota succeeds. getServerUrl with usePreferred
 * then returns that server. The volatile done flag turns true when the search ends, whether or not
 * any server answered.
 */
package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.FileStats;
import com.velronia.syncrify.client.ClientProfile2;

import app.util.DelimitedTokens;

public class ProfileDataHolder {
	/**
	 * The last quota fetched, or null if no fetch succeeded.
	 */
	FileStats quota = null;
	int preferredServerIndex = 0;
	volatile boolean done = false;
	
	String getServerUrl(ClientProfile2 profile, boolean usePreferred) {
		String candidate;
		if (usePreferred) {
	    	candidate =ClientProfile2.selectServerHost(profile.getServerUrl(), preferredServerIndex);
		} else {
			candidate = profile.getServerUrl();
		}

    	if (candidate.endsWith("/") ) {
    		candidate = candidate.substring (0, candidate.length()-1);
    	}
    	return candidate;
	}
	
	private boolean fetchQuota(ClientProfile2 profile) {
		String server = getServerUrl ( profile, true); 
		String uid = profile.getUserEmail().trim();
		String pwd = profile.getPassword();

		// An empty server, user or password counts as failure without a network call, and quota
		// keeps its previous value.
		if( server.trim().length() == 0 || uid.trim().length() == 0 || pwd.trim().length() == 0) {
			return false;
		}	
			
		quota = new SyncriServerClient().fetchQuota(server, uid, pwd,  null);

		return quota != null;
	}
	
	void checkServers ( final ClientProfile2 profile) {
		// Clear everything
		preferredServerIndex = 0;
		done = false;
		
		if (! profile.isConfigured()) {
			return;
		}
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				// Check whether we can connect to the server.
				DelimitedTokens availableServers = new DelimitedTokens (getServerUrl(profile, false), ",");
				
				for ( int i=0; i<availableServers.countTokens(); i++) {
					String currentServer = availableServers.getToken(i);
					if ( currentServer.trim().length() == 0) {
						continue;
					}
					if ( i > 0 ) {
						LoggingFW.log ( 20000, this, ClientContext.getInstance().getLogPrefix() + "Unable to connect to " + availableServers.getToken(i-1) + ". Trying " + currentServer);
						// The index is set before fetchQuota because fetchQuota reads it to pick
						// the server to try.
						preferredServerIndex = i;
					}
					
					boolean success = fetchQuota( profile);
					if ( success ) {	
						// Fetch dynamic exclusion as well
						int total =profile.loadDynamicExclusions();
						LoggingFW.log(20000, this, "Total dynamic exclusions: " + total);
						
						preferredServerIndex = i;
						if ( i > 0 ) {
							LoggingFW.log ( 20000, this, ClientContext.getInstance().getLogPrefix() + "Using " + currentServer + " for server URL");			
						}
						break;
					}

				}
				// Set after the loop ends, whether a server succeeded or every attempt failed.
				done = true;
			}
		};
		new Thread(task).start();
	}		
}
