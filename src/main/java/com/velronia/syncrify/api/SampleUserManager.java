/*
 * Serves a fixed directory with one hard-coded user, recognised by login alone and compared
 * ignoring case. The add, modify, remove and disk-usage methods do nothing and save reports
 * success, so nothing changes between calls. The account built by fetchUserHolder and the bean
 * built by getAllUsers describe the same login and repository path.
 */
package com.velronia.syncrify.api;

import usermanagement.UserAccount;
import usermanagement.UserDirectory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleUserManager implements UserDirectory {

	public void addUser(UserAccount oneUserHolder) {
		
	}

	public void addUserProfile(String userLogin, String profile) {
	}

	/**
	 * It tries to fetch the user associated with the email and password. If successful,
	 * it should return the user. Otherwise null
	 */
	@Override
	public UserAccount fetchUserHolder(String login, String password) {
		// Because the match ignores case, the stored user id keeps whatever casing the caller
		// passed in.
		if (login!= null && login.equalsIgnoreCase ("tester@samplecorp.example")) {
			UserAccount answer = new UserAccount();
			answer.setAllowedIPAddresses ("");
			answer.setFullName ("Tester");
			answer.setUserId (login);
			answer.setPassword (password);
			// The same repository path appears in getAllRepositories and getAllUsers, so all three
			// must change together.
			answer.setRepositoryPath ("C:\\Backup");
			return answer;		// Pretend to authenticate this way
		}
		return null;
	}

	/**
	 * Return a list of repositories associated with the users.
	 */
	public Set<String> getAllRepositories () {
		Set<String> answer = new HashSet<String>();
		answer.add ("C:\\Backup");
		return answer;
	}
	
	/**
	 * groupId is not used; every group gets the same one-user list.
	 */
	public List<app.model.UserAccount> getAllUsers(int groupId) {
		return getAllUsers ();
	}

	public List<app.model.UserAccount> getAllUsers() {
		List<app.model.UserAccount> users = new ArrayList<app.model.UserAccount>();
		
		app.model.UserAccount candidate = new app.model.UserAccount();
		candidate.setFullName ("Tester");
		candidate.setLogin("tester@samplecorp.example");
		candidate.setRepositoryPath("C:\\Backup");
		candidate.setNumVersionsToKeep (0);
		candidate.setDaysForDeleteRetention (0);
		candidate.setDiskQuota ("-1");
		candidate.setActive (true);
		candidate.setSelFilter ("");
		candidate.setBandwidth (0);
		candidate.setGroupId (0);
		
		users.add (candidate);
		return users;
	}

	public int getTotalUserCount() {
		return 1;
	}

	/**
	 * Only the login is compared; password and ipAddress are not read.
	 */
	public boolean isUserValid(String userId, String password, String ipAddress) {
		if (userId!= null && userId.equalsIgnoreCase ("tester@samplecorp.example")) {
			return true;
		}
		return false;
	}

	public void modifyUser(UserAccount oneUserHolder) {
	}

	@Override
	public void reload () {
	}
	
	public void removeUser(String email) {
	}

	public boolean save() {
		return true;
	}

	public void setDiskUsage(String email, long diskUsage) {
	}

	public String getPersistentType() {
		return "SampleUserManager";			// Dummy
	}

	/**
	 * Ignores login and takes the first entry of a freshly built list, which relies on getAllUsers
	 * never returning an empty list.
	 */
	public app.model.UserAccount fetchUserBean(String login) {
		// There is just one user, so return this
		return getAllUsers().get(0);
	}
}
