/*
 * Keeps one process-wide map of ServerInfoEntry objects keyed by lower-cased server URL. An entry
 * is created on the first request for a URL, and the entry itself performs the fetch and caches
 * the result.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.util.ServerSettings;

import java.util.Hashtable;

/**
 * This class caches information fetched from the server, such as XML and server settings
 */

public class ServerInfoCache {

	private static ServerInfoCache instance = null;
	private Hashtable<String, ServerInfoEntry> holders = new Hashtable<String, ServerInfoEntry>();
	
	private ServerInfoCache(){
	}
	
	public static ServerInfoCache getInstance(){
		// The instance is created lazily on the first call.
		if( instance == null ){
			instance = new ServerInfoCache();
		}
		return instance;
	}	
	
	public String getServerXml( String serverUrl){
		
		if( serverUrl == null ){
			// A null URL returns null without creating an entry.
			return null;
		}
		// Lower-casing makes URLs that differ only in case share one entry, and the lower-cased
		// form is also what gets passed to the fetch.
		serverUrl = serverUrl.toLowerCase();
		ServerInfoEntry holder = holders.get(serverUrl);
		if( holder == null ){
			holder = new ServerInfoEntry();
			holders.put(serverUrl, holder);
		}
		return holder.fetchXml(serverUrl);
	}
	
	public ServerSettings getServerInfo(String serverUrl){
		if( serverUrl == null ){
			return null;
		}
		serverUrl = serverUrl.toLowerCase();
		ServerInfoEntry holder = holders.get(serverUrl);
		if( holder == null ){
			holder = new ServerInfoEntry();
			holders.put(serverUrl, holder);
		}
		return holder.fetchServerInfo(serverUrl);
	}
}
