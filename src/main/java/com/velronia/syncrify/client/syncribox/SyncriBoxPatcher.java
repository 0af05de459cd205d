package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.service.ServiceHelper;
import com.velronia.syncrify.client.service.ServiceLauncherImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import scheduler.ScheduledTask;
import scheduler.TaskScheduler;
import app.util.NetworkChannel;

/**
 * Once a day checks whether the local service answers and, if it does not,
 * updates the client.
 */
public class SyncriBoxPatcher implements ScheduledTask {

	/**
	 * The singleton SyncriBoxPatcher.
	 */
	private static SyncriBoxPatcher instance = null;

	/**
	 * Starts at 0, so the first scheduled run always checks.
	 */
	private long lastCheck; // to run only once a day

	private SyncriBoxPatcher() {
		TaskScheduler.getInstance().addTask(this);
	}

	/**
	 * Gets an instance of this class. Does not return null.
	 * 
	 * @return The singleton SyncriBoxPatcher
	 */
	public static SyncriBoxPatcher getInstance() {
		if (instance == null) {
			instance = new SyncriBoxPatcher();
		}
		return instance;
	}

	@Override
	public String getName() {
		return "SyncriBoxPatcher";
	}

	@Override
	public void run(boolean isTerminating) {
		// Nothing is done while the scheduler is terminating.
		if (isTerminating == true) {
			return;
		}

		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. The check runs at most once
		// per 24 hours.
		if (lastCheck > System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
			return; // no need to run it more than once a day.
		}

		try {
			checkAndPatch();
			// Set only when checkAndPatch returns normally, so a failed check is retried on the
			// next run. All throwables are swallowed so the scheduler is not disturbed.
			lastCheck = System.currentTimeMillis();

		} catch (Throwable e) {

		}
	}

	/**
	 * Updates the client if the local service does not answer.
	 */
	private void checkAndPatch() {

		// The client is updated only when the ping fails.
		if (pingLocalService() == true) {
			return; // service is running
		}

		// Call update service using the service helper.
		ServiceHelper.updateClient(ServiceLauncherImpl.CLIENT_JAR_NAME);

	}

	/**
	 * Calls the local running service and issues a command on it. If there is a
	 * response the service was running. If there is no response, the service is not
	 * running.
	 * 
	 * @return true if the message was successfully sent and a response was
	 *         received. false in case if the service is not running.
	 */
	private boolean pingLocalService() {

		NetworkChannel client = new NetworkChannel();
		int port = ClientProfile.getInstance().getServiceMonitoringPort();

		// A message that will elicit a response from the local client
		String message = "dls " + ClientEnvironment.getInstance().getConfigFolderPath();

		// Send the message. If it succeeds or there is an UnknownHostException, the
		// service is treated as running. Any other exception means it is not.
		String answer;
		try {
			// The port comes from the client profile, and the message is "dls " followed by the
			// config folder path, sent to the loopback address.
			answer = client.sendCommand(InetAddress.getLoopbackAddress(), port, message);

			// If this runs, we would have sent the message and obtained an answer
			LoggingFW.log(10000, this, answer); // debug
			return true;
		} catch (UnknownHostException e) {
			return true;
		} catch (IOException e1) {
			// No local service answered the request.
			return false;
		}
	}

}
