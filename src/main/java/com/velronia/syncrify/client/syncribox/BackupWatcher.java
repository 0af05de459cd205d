package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.util.AuthConfig;

/**
 * What SyncriBoxExecutor reports to, and asks of, the application watching its backups.
 */
public interface BackupWatcher {

	void setConfig(AuthConfig aConfig);

	/** True when the given encryption key matches the one of the server configuration */
	boolean verifyPassword(String pwdInProfile);

	/** The encryption key of the server configuration */
	String getPassword();

	void showBusyStatus();

	void showIdleStatus();
}
