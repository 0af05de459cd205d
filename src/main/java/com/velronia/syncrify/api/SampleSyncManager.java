package com.velronia.syncrify.api;

import app.mode.SyncModes;

import usermanagement.UserAccount;
import usermanagement.UserDirectory;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import app.util.CommonUtils;

/**
 * A sample class to implement interface SyncModes, used to authenticate 
 * and determine the absolute server path. The implementation has been hardcoded for simplicity.
 * Real implementation should connect to a relational database and authenticate and fetch the 
 * disk for the user.
 */
public class SampleSyncManager implements SyncModes {

	/**
	 * Convert name and relative file into absolute path on the server to be used to store 
	 * and retrieve files for this user.
	 */
	public File getAbsoluteFile(String userId, String profileName, String path, String fileName, SyncModes.SyncMode fileType) {
		
		UserDirectory userDirectory = new SampleUserManager();		// Create one instance for each request
		// The password is passed as null, so this lookup resolves the user by id alone;
		// isAcceptable is where a password is supplied.
		UserAccount user = userDirectory.fetchUserHolder (userId, null);
		
		if (user == null) {
			return null;
		}

		File folder = user.getUserDirectory();
		if (!folder.exists()) {
			// The result of mkdirs is not checked; the second exists test below is what detects a
			// failure to create the folder.
			folder.mkdirs ();
		}
		if (!folder.exists()) {
			LoggingFW.log(40000, this, new StringBuilder("Unable to access ").append(folder.getAbsolutePath()).append(". Path not found.").toString());
			return null;
		}

		// This makes sure all files related to this profile go into a common sub-folder 
		// in the user's repository directory
		return new File (folder, new StringBuilder (String.valueOf(CommonUtils.fileSeparator)).append(profileName).append(CommonUtils.fileSeparator).append(path).append(CommonUtils.fileSeparator).append(fileName).toString());
		
	}

	/**
	 * Accepts the request when the user can be fetched with the given credentials
	 */
	public boolean isAcceptable(String userId, String password, String profileName, String path, String fileName, StringBuffer errorMessage) {
		UserDirectory userDirectory = new SampleUserManager();		// Create one instance for each request
		UserAccount user = userDirectory.fetchUserHolder (userId, password);
		
		// Acceptance depends only on fetchUserHolder returning a user; errorMessage is never
		// written.
		if (user != null) {
			return true;
		}

		return false;
	}
}
