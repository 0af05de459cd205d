package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import config.AppConfig;
import app.util.AesEncrypter;
import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.TextCodec;

/**
 * Manages creation, reading and writing of the encryption key. If the
 * encryption key could not be obtained/created, the error is logged and
 * an alert email is sent to the admin.
 */

public class EncryptionKeyManager {

	/*--------------------------------------------------------
	 * This is a static Singleton implementation
	 *--------------------------------------------------------*/
	private static EncryptionKeyManager instance = null;

	/**
	 * Constructing the instance loads or creates the key file. The first call therefore does file
	 * I/O and may send an admin alert.
	 */
	public static EncryptionKeyManager getInstance() {
		if (instance == null) {
			instance = new EncryptionKeyManager();
		}
		return instance;
	}

	/*--------------------------------------------------------
	 * Class attributes
	 *--------------------------------------------------------*/
	private static final String storageKey = new TextCodec().shiftUp("cqnvr`OsdqbdRons");
	private long creationDate;
	private String encryptionKey;
	private String hostName;
	private boolean loaded;

	private EncryptionKeyManager() {
		loadKey();
	}

	/**
	 * Creates and saves the encryption key in the given file
	 */
	private void writeKeyFile(File encFile) {
		Properties props = new Properties();
		props.put("encryptionKey", generateKey());
		// Stored as epoch milliseconds in text form; loadKey parses it back with Long.parseLong.
		props.put("creationDate", new StringBuilder().append(System.currentTimeMillis()).toString());
		props.put("hostName", new StringBuilder().append(getHostName()).toString());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			props.storeToXML(os, "Encryption key", "UTF-8");
			String data = os.toString("UTF-8");
			// The whole properties XML is encrypted before writing; readKeyFile reverses this with
			// the same storage key.
			data = AesEncrypter.encryptWithKey(data, storageKey);
			CommonUtils.writeString(encFile, data);
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder("Unable to store encryption key. ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Generates a random encryption key of length 16 and returns it.
	 */
	private String generateKey() {
		String answer = CommonUtils.randomAlphanumeric(16);	// Get a random key of length 16
		/* Every '1' in the generated key is replaced with '2' */
		StringBuffer buffer = new StringBuffer();
		// Keeps the length at 16 but removes every '1'. For example, "a1b1" becomes "a2b2".
		for (int i = 0; i < answer.length(); i++) {
			if (answer.charAt(i) == '1') {
				buffer.append('2');
			} else {
				buffer.append((answer.charAt(i)));
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the name of the current host, or "Error" if it is not available
	 */
	private String getHostName() {
		String hostName = HostInfo.getHostName2();
		if (hostName == null || hostName.isEmpty()) {
			hostName = "Error";
		}
		return hostName;
	}

	/**
	 * Returns the encryption key
	 */
	public String getEncryptionKey() {
		// Only logs the problem; null or empty is still returned, so callers must check.
		if (encryptionKey == null || encryptionKey.isEmpty()) {
			LoggingFW.log(40000, this, "Encryption key is either null or empty. Try restarting Syncrify and contact support if problem is not fixed.");
		}
		return encryptionKey;
	}

	/**
	 * Loads encryption key file if available or creates it. Returns the decrypted content in a string. If there was a problem creating or reading the file,
	 * an empty string is returned
	 */
	public String readKeyFile() {
		File encFile = new File(AppConfig.getInstance().getConfigPath(), "encryption.key");
		// A key is generated only when the file is missing; an existing file that cannot be read
		// is not replaced.
		if (!encFile.exists()) {
			writeKeyFile(encFile);
		}
		// This second check catches a write that failed.
		if (!encFile.exists()) {
			LoggingFW.log(50000, this, "Unable to read/write or create encryption key.");
			return "";
		}
		try {
			String data = CommonUtils.readFileToString(encFile, "UTF-8");
			data = AesEncrypter.decryptWithKey(data, storageKey);
			return data;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder("Unable to read/write or create encryption key. Error: ").append(e.getMessage())
			.toString());
			return "";
		}
	}

	/**
	 * Loads encryption key file if available or creates it.
	 */
	private void loadKey() {
		try {
			String data = readKeyFile();
			// An empty result covers both failed creation and failed decryption. The admin is
			// alerted and loaded stays false.
			if (data == null || data.isEmpty()) {
				AdminEmailAlerter.getInstance().sendEncKeyCorruptionAlert();
				return;
			}
			Properties props = new Properties();
			props.loadFromXML(CommonUtils.stringStream(data));
			encryptionKey = props.getProperty("encryptionKey");
			// A missing creationDate throws here and is caught below. encryptionKey is then set
			// while loaded stays false.
			creationDate = Long.parseLong(props.getProperty("creationDate"));
			hostName = props.getProperty("hostName");
			loaded = true;
		} catch (Exception e) {
			LoggingFW.log(50000, this, new StringBuilder("Unable to read/write or create encryption key. Error: ").append(e.getMessage()).toString());
		}
	}
}
