package usermanagement;

import java.io.File;

import app.util.CommonUtils;

/**
 * Ordering is by userId only; UserMappingManager uses it to sort with Collections.sort.
 */
public class UserAccount implements Comparable {

	private String fullName;
	private String userId;
	private String password;
	private String repositoryPath;
	private String allowedIPAddresses;
	private int numVersionsToKeep;
	private long creationDate;
	private String diskQuota;
	private int daysForDeleteRetention;
	private int requiredBandwidth;
	private boolean active;
	private String selFilter;
	private String reportRecipient;
	private int groupId;
	
	/**
	 * Returns 0 when either id or the other account is null, so such accounts compare equal to any
	 * account.
	 */
	public int compareUserId(UserAccount p) {
		if (userId != null && p != null && p.userId != null) {
			return userId.compareTo(p.userId);
		}
		return 0;
	}

	public File getUserDirectory() {
		// The path is repositoryPath, then the separator, then userId. With "/repo", "/" and
		// "alice" this gives "/repo/alice".
		return new File (repositoryPath + CommonUtils.fileSeparator + userId);
	}
	
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return The password in a decrypted form (in plain text).
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @param allowedIPAddresses the allowedIPAddresses to set
	 */
	public void setAllowedIPAddresses(String allowedIPAddresses) {
		this.allowedIPAddresses = allowedIPAddresses;
	}

	/**
	 * @param creationDate the creationDate to set
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @param daysForDeleteRetention the daysForDeleteRetention to set
	 */
	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	/**
	 * @param diskQuota the diskQuota to set
	 */
	public void setDiskQuota(String diskQuota) {
		// A null quota is stored as "-1", the same default the loader uses when diskQuota is
		// absent.
		if (diskQuota == null) {
			diskQuota = "-1";
		}
		this.diskQuota = diskQuota;
	}

	/**
	 * @param fullName the fullName to set
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * @param group the group id to set
	 */
	public void setGroupId(int group) {
		this.groupId = group;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		// Ids are stored in lower case, so "Alice" and "alice" become the same id. A null id
		// throws NullPointerException.
		this.userId= userId.toLowerCase();
	}

	/**
	 * @param numVersionsToKeep the numVersionsToKeep to set
	 */
	public void setNumVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param reportRecipient the reportRecipient to set
	 */
	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}

	/**
	 * @param repositoryPath the repositoryPath to set
	 */
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	/**
	 * @param requiredBandwidth the requiredBandwidth to set
	 */
	public void setRequiredBandwidth(int requiredBandwidth) {
		this.requiredBandwidth = requiredBandwidth;
	}

	/**
	 * @param selFilter the selFilter to set
	 */
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for an argument that is not a UserAccount.
		return compareUserId((UserAccount) o);
	}

}
