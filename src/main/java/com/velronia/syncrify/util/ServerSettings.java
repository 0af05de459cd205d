/*
 * Holds settings that describe the server. parseServerData fills the id, address, host and path
 * from an encoded, encrypted message, while the other flags and numbers come in through setters
 * and go out through getters. Until the matching setter or a successful parse has run, getters
 * return Java defaults (false, 0 or null). No call order is enforced.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.AesEncrypter;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.PasswordProperties;

public class ServerSettings {
	
	@SuppressWarnings("unused")
	private boolean forceFolderCache;
	@SuppressWarnings("unused")
	private boolean useWebSmtp;
	@SuppressWarnings("unused")
	private boolean saveClientBackupLog;
	@SuppressWarnings("unused")
	private int serverId;
	@SuppressWarnings("unused")
	private String serverAddress;
	@SuppressWarnings("unused")
	private String serverHost;
	@SuppressWarnings("unused")
	private String serverPath;
	@SuppressWarnings("unused")
	private int buildNumber;
	@SuppressWarnings("unused")
	private int lastBuildAllowed;
	@SuppressWarnings("unused")
	private long supportExpirationDate;
	@SuppressWarnings("unused")
	private boolean generateHtmlReports;
	@SuppressWarnings("unused")
	private boolean disableServerToClient;
	
	private boolean overloaded;         // Set to true when server is overloaded


	public String getServerHost() {
		return serverHost;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public String getServerPath() {
		return serverPath;
	}

	public int getLastBuildAllowed() {
		return lastBuildAllowed;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}	
	
	public long getSupportExpirationDate() {
		return supportExpirationDate;
	}

	public boolean getDisableServerToClient() {
		return disableServerToClient;
	}	
	
	public boolean getGenerateHtmlReports() {
		return generateHtmlReports;
	}
	
	public boolean getOverloaded() {
		return overloaded;
	}	
	
	public boolean getSaveClientBackupLog() {
		return saveClientBackupLog;
	}
	
	public boolean getUseWebSmtp() {
		return useWebSmtp;
	}

	/**
	 * From address for e-mails relayed through WebSMTP. The server info (operation version&st=info)
	 * carries none, so this is null and WebSMTP uses its own sender.
	 */
	public String getSenderEmail() {
		return null;
	}

	/****************************************************
	 * Decodes and decrypts the data sent by the server. The message holds four fields separated by '|'.
	 */
	public boolean parseServerData(String data) {
		// The message is unwrapped in two layers: Base64 decoding gives the UTF-8 text of the
		// cipher, which is then decrypted with the password held by PasswordProperties.
		try {
			String b64Output = new String(Base64Codec.decode(data.toCharArray()), "UTF-8");
			String serverData = AesEncrypter.decryptWithKey(b64Output, PasswordProperties.getInstance().getNewPassword());		 // returns "<ServerID> | <IP> | <ServerHost> | <ServerPath>"
			DelimitedTokens tokens = new DelimitedTokens(serverData, "|");
			// Any other count, e.g. three fields, returns false before any field is assigned, so
			// values from an earlier successful parse stay in place.
			if (tokens.countTokens() != 4) {
				return false;
			}	
			
			// Only the id is converted to a number; address, host and path keep the token text as
			// given.
			this.serverId = CommonUtils.parseIntSkippingZeros(tokens.getToken(0));
			this.serverAddress = tokens.getToken(1);
			this.serverHost = tokens.getToken(2);
			this.serverPath = tokens.getToken(3);

			return true;
			
		} catch (Throwable e) {
			// Any failure, including a null data argument, bad Base64, failed decryption or an
			// unparsable id, lands here.
			LoggingFW.log(40000, this, "Unable to parse USC from server. Data: " + data);
			// Unlike the wrong-count case, a thrown failure overwrites all four fields, with -1
			// for the id and empty strings for the rest, so no older values remain.
			this.serverId = -1;
			this.serverAddress = "";
			this.serverPath = "";
			this.serverHost = "";
			return false;
		}
	}

	public void setBuildNumber(int buildNumberOfServer) {
		this.buildNumber = buildNumberOfServer;
	}


	public void setDisableServerToClient(boolean disableServerToClient) {
		this.disableServerToClient = disableServerToClient;
	}
	

	/**
	 * forceFolderCache has no getter in this class, so this value is only stored.
	 */
	public void setForceFolderCache(boolean forceClientToUseFolderCache) {
		this.forceFolderCache = forceClientToUseFolderCache;
	}

	public void setGenerateHtmlReports(boolean generateHtmlReports) {
		this.generateHtmlReports = generateHtmlReports;
	}
	
	public void setLastBuildAllowed(int lastBuildAllowed) {
		this.lastBuildAllowed = lastBuildAllowed;
	}
	
	public void setOverloaded(boolean overloaded) {
		this.overloaded = overloaded;
	}	
	
	public void setSaveClientBackupLog(boolean saveClientBackupLog) {
		this.saveClientBackupLog = saveClientBackupLog;
	}	
	
	public void setSupportExpirationDate(long supportExpirationDate) {
		this.supportExpirationDate = supportExpirationDate;
	}

	
	public void setUseWebSmtp(boolean useWebSMTP) {
		this.useWebSmtp = useWebSMTP;
		
	}
	

}
