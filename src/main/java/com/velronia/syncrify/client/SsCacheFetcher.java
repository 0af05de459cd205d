package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class fetches Server-side Cache (SsCache) from the server. The status of
 * SsCache could be any of following
 *
 * 1) Invalid - Cache could not be fetched or read 
 * 2) NoCaching - Server replied that no cache is used 
 * 3) Updated - New SsCache was provided, and it may contain files to be sent 
 * 4) NothingToSend - Nothing to send 
 * 5) Ignore - Server asked the client to ignore the cache 
 */
public class SsCacheFetcher {

	private long				lastAccessTime 	= 0;
	/**
	 * Status codes follow the list in the class comment. 0 means refresh has not run yet.
	 */
	private int 				status 			= 0;
	
	private Set<String> 		cacheEntries 	= new HashSet<String>();
	
	private String				remoteServer	= null;
	private String				uid				= null;
	private String				pwd				= null;
	private String				profileName		= null;
	private String				tlf				= null;
	
	public boolean isIgnored() {
		if (status == 5){
			return true;
		}
		
		return false;
	}

	/**
	 * Call this method to fetch fresh cache data from the server. Returns null if the 
	 * data could not be fetched.
	 */
	private String fetchCacheData(String remoteServer, String uid, String pwd, String profileName, 
		String tlf, boolean sendLastAccess, String profileType){
		
		SyncriServerClient client = new SyncriServerClient();
		String serverUrl = client.buildOperationUrl(remoteServer, "fetchSSCFL");
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);
			parameters.put("pn",  profileName);
			parameters.put("pType", profileType);
			parameters.put("tlf", tlf);
			parameters.put("cid", ClientProfile.getInstance().getClientId());
			// lat is sent only when the caller asks for it and a positive time was parsed. refresh
			// itself never sends it.
			if (sendLastAccess && lastAccessTime > 0){
				parameters.put("lat", "" + lastAccessTime);
			}
			
			app.net2.HttpClient httpHelper = new app.net2.HttpClient();
			return httpHelper.postWithCharset(serverUrl, parameters, "UTF-8");
		} catch (IOException e) {
   			LoggingFW.log(40000, this, "Unable to fetch ssCache. " + e.getMessage());
		}		
		
		return null;
	}
	
	/**
	 * Fetches the cache from the server and updates the status accordingly
	 */
	public void refresh(String remoteServer, String uid, String pwd, String profileName, String tlf, String profileType){
		// These values are kept so that updateLastAccess can repeat the same request later.
		this.remoteServer	= remoteServer;
		this.uid 			= uid;
		this.pwd 			= pwd; 
		this.profileName	= profileName;
		this.tlf 			= tlf;
		
		String data = fetchCacheData(remoteServer, uid, pwd, profileName, tlf, false, profileType);
		if (data == null){
			status = 1;
			return;
		}
		
		// Only SUCCESS, NOTHING_TO_SEND and IGNORE_PLEASE carry a body. Parsing the body can still
		// drop the status to 1, and any unknown reply is treated as NO_CACHING (2).
		if (data.startsWith("SUCCESS")){
			status = 3;
			parseCacheData(data);
		}  else if (data.startsWith("NOTHING_TO_SEND")){
			status = 4;
			parseCacheData(data);
		} else if (data.startsWith("IGNORE_PLEASE")){
			status = 5;
			parseCacheData(data);
		} else if (data.startsWith("NO_CACHING")){
			status = 2;
		} else {
			status = 2;
		}
	}
	
	/**
	 * Returns all entries of cache.
	 * @return
	 */
	public Iterator<String> getEntries(){
		return cacheEntries.iterator();
	}
	
	/**
	 * Returns server-side cache status returned from the server
	 * @return
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * Returns true if we have some new entries
	 * @return
	 */
	public boolean hasNewEntries(){
		// True only when the server sent SUCCESS and at least one entry came back.
		if (status == 3 && 
			cacheEntries.size() > 0){
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true if server replied saying that there is nothing to send.
	 * @return
	 */
	public boolean isNothingToSend(){
		if (status == 4){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reads fields as well as entries from SsCache dat
	 * @param data
	 */
	private void parseCacheData(String data){
		cacheEntries.clear();
		LineNumberReader reader = new LineNumberReader(new StringReader(data));
		String oneLine;
		
		// Header lines run up to the first blank line, and every line after it is one entry. For
		// example, "SUCCESS\nLAT: 1234\n\na/b.txt" sets lastAccessTime to 1234 and leaves one
		// entry, "a/b.txt".
		int state = 1;
		try {
			while ((oneLine = reader.readLine()) != null){
				if (state == 1 && oneLine.trim().length() == 0){
					state = 2;
					continue;
				}
				
				if (state == 1){
					if (oneLine.startsWith("LAT: ")){
						// A non-numeric LAT sets status 1. The header is read before any entry, so
						// no entries have been collected at that point.
						lastAccessTime = Long.parseLong(oneLine.substring("LAT: ".length()));
					}
				}
				
				if (state == 2){
					cacheEntries.add(oneLine.trim());
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read SSCache data. Will ignore the cache. " + e.getMessage());
			status = 1;
		} catch (NumberFormatException e){
			LoggingFW.log(40000, this, "Unable to read LAT from SSCache data. Will ignore the cache. " + e.getMessage());
			status = 1;
		}
	}

	/**
	 * Call this method after processing the SScache so that LAT field is updated on the server. 
	 * 
	 * If lastAccessedTime was 0, the update is skipped 
	 */
	public void updateLastAccess(String profileType){
		// When caching is off (status 2), no request is sent.
		if (status == 2){
			return;
		}
		
		if (lastAccessTime == 0){
			LoggingFW.log(40000, this, "Wanted to update last access time for SSCache but it is 0. Skipping update.");
			return;
		}
	
		// The same fetch request, now carrying lat, updates the time on the server. The reply is
		// discarded.
		fetchCacheData(remoteServer, uid, pwd, profileName, tlf, true, profileType);
	}
}
