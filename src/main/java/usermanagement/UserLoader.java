package usermanagement;

/**
 * UserGroupManager.load replaces any groups it loaded before.
 */
public interface UserLoader {
	
	/**
	 * Loads the data into memory
	 */
	void load();

}
