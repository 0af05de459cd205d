/*
 * Tracks one admin session's activity: a session id, client IP, first and last access times in
 * epoch milliseconds, and one-way flags for rule, email and password actions. Each flag setter
 * only ever sets its flag to true, and every setter except setPasswordChanged also refreshes
 * lastAccessTime, so that time marks the most recently recorded action. The two times are
 * formatted for display through CommonUtils.
 */
package com.velronia.sradef.servlet.helper;

import app.util.CommonUtils;

public class AdminLogRecord {
	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private long firstAccessTime;
	private long lastAccessTime;

	private String ipAddress;
	private String sessionId;

	private boolean addRules;
	private boolean modifiedRules;
	private boolean restoredEmails;
	private boolean viewedEmails;
	private boolean downloadedEmails;
	private boolean passwordChanged;

	/**
	 * The two timestamps come from separate clock reads, so lastAccessTime can already be slightly
	 * later than firstAccessTime before any action is recorded.
	 */
	public AdminLogRecord(String sessionId) {
		this.sessionId = sessionId;
		firstAccessTime = System.currentTimeMillis();
		updateLastAccessTime();
	}

	public boolean isAddRules() {
		return addRules;
	}

	public boolean isDownloadedEmails() {
		return downloadedEmails;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public long getFirstAccessTime() {
		return firstAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String getFirstAccessTimeStr() {
		return CommonUtils.formatDateAndTime(firstAccessTime);
	}

	public String getLastAccessTimeStr() {
		return CommonUtils.formatDateAndTime(lastAccessTime);
	}

	public boolean isModifiedRules() {
		return modifiedRules;
	}

	public boolean isRestoredEmails() {
		return restoredEmails;
	}

	public boolean isViewedEmails() {
		return viewedEmails;
	}

	public void setAddRules() {
		updateLastAccessTime();
		addRules = true;
	}

	public void setDownloadedEmails() {
		updateLastAccessTime();
		downloadedEmails = true;
	}

	public void setIpAddress(String ipAddress) {
		updateLastAccessTime();
		this.ipAddress = ipAddress;
	}

	public void setModifiedRules() {
		updateLastAccessTime();
		modifiedRules = true;
	}

	public void setRestoredEmails() {
		updateLastAccessTime();
		restoredEmails = true;
	}

	public void setSessionId(String sessionId) {
		updateLastAccessTime();
		this.sessionId = sessionId;
	}

	public void setViewedEmails() {
		updateLastAccessTime();
		viewedEmails = true;
	}

	/**
	 * Shared by the constructor and most setters; it reads wall-clock time, so a clock adjustment
	 * can move the value backwards.
	 */
	private void updateLastAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	/**
	 * Unlike the other setters, this leaves lastAccessTime unchanged.
	 */
	public void setPasswordChanged() {
		this.passwordChanged = true;
	}

	public String getSessionId() {
		return sessionId;
	}

}
