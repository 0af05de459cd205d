package app.model;

import com.velronia.syncrify.client.ClientProfile2;

/**
 * Summary of one backup profile as reported to the server with each ping: when it last ran,
 * the delay until its next scheduled run (as ClientProfile2 computes it), its name, server and login.
 */
public class SyncProfile {

	private long lastRun;
	private long nextRun;
	private String profileName;
	private String serverHost;
	private String uid;

	public void loadFrom(ClientProfile2 profile) {
		lastRun = profile.getLastRanAt();
		nextRun = profile.computeNextBackupDelay(0);
		profileName = profile.getProfileName();
		serverHost = profile.getServerUrl();
		uid = profile.getUserEmail();
	}

	public long getLastRun() {
		return lastRun;
	}

	public long getNextRun() {
		return nextRun;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getUid() {
		return uid;
	}
}
