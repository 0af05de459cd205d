/*
 * Looks up a user account by ID and password, and reloads the stored users.
 */
package usermanagement;

public interface UserDirectory {
	
	UserAccount fetchUserHolder(String userId, String plainTextPwd);
	void reload();

}
