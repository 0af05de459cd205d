/*
 * Mutable record of one session's login: session ID, user name, IP address, creation time in epoch
 * milliseconds, and kick-out and duplicate flags. SingleLoginEnforcer creates one per session,
 * fills in the user later, and sets kick-out when that user logs in elsewhere.
 */
package com.velronia.sradef.servlet.helper;

public class SingleLoginHolder {
	private long creationTime;
	private boolean duplicate = false;
	private String ipAddress;
	private boolean kickOut = false;
	private String sessionID;
	private String userName;

	/**
	 * User name and IP start as empty strings, so the enforcer's username search can call
	 * equalsIgnoreCase on holders not yet named; sessionID stays null until set.
	 */
	public SingleLoginHolder() {
		super();
		creationTime = System.currentTimeMillis();
		userName = "";
		ipAddress = "";
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public boolean isKickOut() {
		return kickOut;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setKickOut(boolean kickOut) {
		this.kickOut = kickOut;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		// Each field is followed by ", ", including the last; the enforcer joins these lines with
		// CRLF.
		StringBuffer sb = new StringBuffer();
		sb.append("User: " + userName + ", ");
		sb.append("Session ID: " + sessionID + ", ");
		sb.append("IP Address: " + ipAddress + ", ");
		sb.append("Creation Time: " + creationTime + ", ");
		sb.append("Kick Out: " + kickOut + ", ");
		sb.append("Duplicate: " + duplicate + ", ");
		return sb.toString();
	}

}
