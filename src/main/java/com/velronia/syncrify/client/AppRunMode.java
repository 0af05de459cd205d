package com.velronia.syncrify.client;

/**
 * Remembers how the application runs (set by LogConfigurator.configureLogging: 1, 2 or 3 for run type 0, 1 or 2).
 */
public class AppRunMode {
	private static final AppRunMode instance = new AppRunMode();
	private byte mode = 0;

	public static AppRunMode getInstance() {
		return instance;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}
}
