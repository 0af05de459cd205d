/*
 * Caches, for one server, the dynamic exclusions XML and the settings parsed from the server's
 * info response. fetchXml records whether the XML was fetched or the server lacks the operation,
 * so each of those outcomes is asked for only once. fetchServerInfo keeps the first parsed
 * settings and contacts the server again only after a failed attempt.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.DelimitedTokens;
import com.velronia.syncrify.client.ClientException;

import java.io.IOException;

public class ServerInfoEntry {

	/**
	 * serverDoesNotSupport is final: once it is set, fetchXml answers null without contacting the
	 * server again.
	 */
	enum FetchState { notFetched, fetched, serverDoesNotSupport }

	String cachedXml;
	FetchState fetchState = FetchState.notFetched;
	com.velronia.syncrify.util.ServerSettings serverInfo = null; 
	
	public ServerInfoEntry(){
	}
	
	public String fetchXml( String serverUrl ){

		if( fetchState == FetchState.fetched ){
			LoggingFW.log(10000, this, "Returning XML from cache");
			return cachedXml;
		}

		if( fetchState == FetchState.serverDoesNotSupport ){
			return null;
		}
		
		if( fetchState == FetchState.notFetched ){
			try{
				SyncriServerClient serverClient = new SyncriServerClient();
				String info = serverClient.fetchDynamicExclusions(serverUrl);
				cachedXml = info;
				// The state is marked fetched even if the returned text is null, so a null result
				// is cached too.
				fetchState = FetchState.fetched;
				return cachedXml;
			}catch( ClientException e ){
				// Code 600 is treated as the server lacking the operation, and that is remembered.
				// Any other failure leaves the state at notFetched, so the next call tries again.
				if( e.getCode() == 600 ){
					// This is a hit -- server does not support operation. 
					fetchState = FetchState.serverDoesNotSupport;
					return null;
				}
				return null;
			}
		}
		
		return null;
	
	}
	
	public com.velronia.syncrify.util.ServerSettings fetchServerInfo(String serverUrl){

		// Only a non-null result is cached. An IOException returns null, and the next call
		// contacts the server again.
		if( serverInfo != null ){
			return serverInfo;
		}
		
		String url = serverUrl + "/app?operation=version&st=info";
		
		try {
			String serverResponse = new app.net2.HttpClient().getText(url, 30000);
			
			// A null response is treated as empty, which sends it to the defaults branch below.
			if( serverResponse == null ) serverResponse = "";
			
			DelimitedTokens tokens = new DelimitedTokens(serverResponse.trim(), "|");
			
			serverInfo = new com.velronia.syncrify.util.ServerSettings();
			// For example, an empty response gives zero tokens, so the settings become build 614
			// with the folder cache and the backup log upload both off.
			if( tokens.countTokens() < 3 ){
				// Assume defaults -- 614/no fcache/no send log
				serverInfo.setBuildNumber(614);
				serverInfo.setForceFolderCache(false);
				serverInfo.setSaveClientBackupLog(false);
				
			}else if(tokens.countTokens() >= 3 ){

				try{
					serverInfo.setBuildNumber(Integer.parseInt(tokens.getToken(0)));
				}catch( NumberFormatException ee ){
					// A bad build number is only logged. The build number keeps whatever
					// ServerSettings starts with, and the remaining fields are still parsed.
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Invalid build number returned by the server. " + ee.getMessage());
				}
				
				// Each flag is true only for the exact text "1". For example, "700|1|0|0" gives
				// build 700, folder cache on, backup log off and server-to-client not disabled.
				serverInfo.setForceFolderCache(tokens.getToken(1).equals("1"));
				serverInfo.setSaveClientBackupLog(tokens.getToken(2).equals("1"));
				serverInfo.setDisableServerToClient(tokens.getToken(3).equals("1"));
				// Both values stay at -4 when the response has fewer than five tokens, and become
				// -3 when either of the two fields fails to parse.
				serverInfo.setSupportExpirationDate(-4L);
				serverInfo.setLastBuildAllowed(-4);
				
				if(tokens.countTokens() >= 5 ){
					try {
						serverInfo.setSupportExpirationDate(Long.parseLong(tokens.getToken(4)));
						serverInfo.setLastBuildAllowed(Integer.parseInt(tokens.getToken(5)));
					} catch( NumberFormatException ee ){
						serverInfo.setSupportExpirationDate(-3L);
						serverInfo.setLastBuildAllowed(-3);
					}
				}
				
				if(tokens.countTokens() >= 7 ){
					serverInfo.setUseWebSmtp( tokens.getToken(6).equals("1"));
				}				

				if( tokens.countTokens() >= 8 ){
					// Cache the signature only if data is valid
					if( serverInfo.parseServerData(tokens.getToken(7))){
						try {
							ServerSignatureStore.getInstance().storeSignature(serverUrl, 
									tokens.getToken(7), serverInfo.getSupportExpirationDate(), serverInfo.getUseWebSmtp());
							ServerSignatureStore.getInstance().saveSignatures();
						} catch (ClientException e) {	
							LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to add server signature. " + e.getMessage() +
									". URL: " + serverUrl);
						}
					}
				}
				if(( tokens.countTokens() >= 9 )){
					serverInfo.setOverloaded(tokens.getToken(8).equals("ol"));
				} else {
					// A response without a ninth token reports the server as not overloaded.
					serverInfo.setOverloaded(false);
				}
				if(( tokens.countTokens() >= 10 )){
					// HTML reports are generated only if the 10th token is "1"
					serverInfo.setGenerateHtmlReports(tokens.getToken(9).equals("1"));
				} else {
					// A response without a tenth token defaults to generating HTML reports.
					serverInfo.setGenerateHtmlReports(true);
				}
			}
			return serverInfo;
		} catch (IOException e) {	
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to contact server: " + serverUrl + ". " + e.getMessage());
		}
		return null;
	}
}
