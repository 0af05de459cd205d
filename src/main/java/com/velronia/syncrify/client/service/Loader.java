package com.velronia.syncrify.client.service;

/**
 * procrun start/stop class of the client service (--StartMethod=start --StopMethod=stop).
 */
public class Loader {
	private static final ServiceLauncherImpl launcher = new ServiceLauncherImpl();

	public static void start(String[] args) {
		launcher.startService();
	}

	public static void stop(String[] args) {
		launcher.stopService();
	}
}
