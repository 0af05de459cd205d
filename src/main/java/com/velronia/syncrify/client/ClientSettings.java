package com.velronia.syncrify.client;

import app.util.OsDetector;

/**
 * Settings of this client installation.
 */
public class ClientSettings {

	private static final ClientSettings instance = new ClientSettings();

	public static ClientSettings getInstance() {
		return instance;
	}

	/** Volume Shadow Copy exists on Windows only. */
	public boolean isVssDisabled() {
		return !OsDetector.isWindows();
	}
}
