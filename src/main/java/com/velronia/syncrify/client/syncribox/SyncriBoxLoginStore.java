package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Remembers the SyncriBox login (user id) between runs, in sboxLogin.properties in the config folder.
 */
public class SyncriBoxLoginStore {
	private static final SyncriBoxLoginStore instance = new SyncriBoxLoginStore();

	public static SyncriBoxLoginStore getInstance() {
		return instance;
	}

	private File getFile() {
		return new File(ClientEnvironment.getInstance().getConfigFolderPath(), "sboxLogin.properties");
	}

	public synchronized String getLogin() {
		File file = getFile();
		if (!file.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to read " + file + ". " + e.getMessage());
		}
		return props.getProperty("login");
	}

	public synchronized void setLogin(String login) {
		Properties props = new Properties();
		props.setProperty("login", login == null ? "" : login);
		try (OutputStream out = new FileOutputStream(getFile())) {
			props.store(out, "SyncriBox login");
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to save " + getFile() + ". " + e.getMessage());
		}
	}
}
