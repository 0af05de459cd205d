package com.velronia.syncrify.client.service;

/**
 * procrun start/stop class of the client service (--StartMethod=start --StopMethod=stop).
 */
public class Loader {
	private static final ServiceLauncherImpl launcher = new ServiceLauncherImpl();

	public static void start(String[] args) {
		launcher.startService();
	}

	/** Runs the service in the foreground, as an init script starts it: java -cp SyncrifyClient.jar ...Loader */
	public static void main(String[] args) {
		start(args);
	}

	public static void stop(String[] args) {
		launcher.stopService();
	}
}
