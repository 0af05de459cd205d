/*
 * Holds a user's account settings through setters and orders accounts by last sync, most recent
 * first.
 */
package app.model;

import com.velronia.syncrify.util.TimedValue;

import app.util.CommonUtils;

public class UserAccount implements Comparable {

	private boolean active;
	private int bandwidth;
	private int daysForDeleteRetention;
	private long diskQuota;
	private String diskQuotaString;
	private String fullName;
	private int groupId;
	private String login;
	private TimedValue lastSync;
	private int numVersionsToKeep;
	private String repositoryPath;
	private String selFilter;

	/**
	 * Sorts newer syncs first by comparing the other account's timestamp to this one: for this at
	 * 200 and the other at 100, the result is negative, so this account comes first. Accounts
	 * without a last sync sort after those with one, and a null argument or two missing syncs
	 * compare equal.
	 */
	public int compareByLastSync(UserAccount o) {
		if (lastSync != null && o != null && o.lastSync != null) {
			return Long.compare(o.lastSync.getTimestamp(),
					this.lastSync.getTimestamp());
		} else if (o == null || (lastSync == null && o.lastSync == null)) {
			return 0;
		} else {
			return lastSync == null ? 1 : -1;
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	/**
	 * Keeps the raw text next to the parsed size, so the value's original form is kept along with
	 * its numeric form.
	 */
	public void setDiskQuota(String diskQuotaString) {
		this.diskQuotaString = diskQuotaString;
		this.diskQuota = CommonUtils.parseDiskSize(diskQuotaString);
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setNumVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareByLastSync((UserAccount) o);
	}
}
