package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import app.config.XmlConfig;
import app.util.CommonUtils;
import app.util.TextCodec;

/**
 * Holds the authentication configuration received from the server
 */
public class AuthConfig {
	private String appFolderName;
	private String encPassword;
	private String sharedProjectsFolderName;
	private boolean versioningEnabled;
	private boolean loaded;

	/**
	 * Parse errors are logged, not thrown; callers must check isLoaded().
	 */
	public AuthConfig(String xmlDataFromServer) {
		load(xmlDataFromServer);
	}

	/**
	 * Returns the name of the application folder. Defaults to "SyncriBox".
	 */
	public String getAppFolderName() {
		return appFolderName;
	}

	/**
	 * Returns the password decoded from the EncPass value sent by the server.
	 */
	public String getEncPassword() {
		return encPassword;
	}

	/**
	 * Returns the name of the SharedProjects folder. Defaults to "SharedProjects".
	 */
	public String getSharedProjectsFolderName() {
		return sharedProjectsFolderName;
	}

	/**
	 * Returns if this object was loaded. This basically tells us if loading was
	 * successful
	 */
	public boolean isLoaded() {
		return loaded;
	}

	public boolean isVersioningEnabled() {
		return versioningEnabled;
	}

	private void load(String xmlDataFromServer) {
		try {
			XmlConfig reader = new XmlConfig(CommonUtils.stringStream(xmlDataFromServer, "UTF-8"));
			String encryptedPass = reader.getNodeValue("EncPass");
			// Any exception from here on leaves the remaining fields unset and loaded false.
			encPassword = new TextCodec().shiftUp(encryptedPass);
			String folderName = reader.getNodeValue("AppFolderName");
			// A missing or empty value falls back to the default name.
			if (folderName == null || folderName.isEmpty()) {
				folderName = "SyncriBox";
			}
			appFolderName = folderName;

			folderName = reader.getNodeValue("SharedProjFolderName");
			if (folderName == null || folderName.isEmpty()) {
				folderName = "SharedProjects";
			}
			sharedProjectsFolderName = folderName;

			String versioning = reader.getNodeValue("VersioningEnabled");
			// Only the exact string "true" enables versioning; "TRUE" or "yes" leave it off.
			versioningEnabled = versioning != null && versioning.equals("true");

			// Set last, so it is true only when every step above succeeded.
			loaded = true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder("Unable to fetch AuthConfig from the server. ").append(e.getMessage()).toString());
		}
	}

}
