/*
 * Holds one user group's ID, name, manager email, password and repTime string; only the ID has a
 * getter.
 */
package usermanagement;

/**
 * Holds information about a user group.
 */

public class UserGroup {
	
	/**
	 * The name is read once from the default.user.group.name system property when the class loads.
	 */
	public static final String defaultGroupName = System.getProperty("default.user.group.name", "Default User Group"); // One group must always be present
	private int groupId; // >=0
	private String groupName;
	private String managerEmail;
	private String password;
	private String repTime;
	
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void setManagerEmail(String managerEmail) {
		this.managerEmail = managerEmail;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setRepTime(String repTime) {
		this.repTime = repTime;
	}

}
