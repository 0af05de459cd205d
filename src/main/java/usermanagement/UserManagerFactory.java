package usermanagement;

import com.velronia.commons.util.logging.LoggingFW;

import config.AppSettings;

/**
 * Returns the user manager implementations to be used in the system. The
 * returned objects may differ based on property settings.
 */
public class UserManagerFactory {
	
	private static UserManagerFactory instance = null;
	
	/**
	 * The instance is created on the first call and holds no state.
	 */
	public static UserManagerFactory getInstance() {
		if (instance == null) {
			instance = new UserManagerFactory();
		}
		return instance;
	}
	
	private UserManagerFactory() {
	}

	/**
	 * Finds appropriate <code>UserLoader</code> to return
	 * 
	 * @return One of the implementations of <code>UserLoader</code> based on configuration setup.
	 */
	public UserLoader getUserLoader(){

		// Check to see if a custom manager is desired
		String customUserManagerClass = AppSettings.getInstance().getString("CustomUserManagerClass");

		// If "CustomUserManagerClass" is set
		if (customUserManagerClass != null && customUserManagerClass.trim().length() != 0) {

			UserLoader customUserMgr = null;

			try {
				// Both getters use the same CustomUserManagerClass, so that class must implement
				// the interface being asked for. The cast is not caught here, and each call builds
				// a new instance.
				customUserMgr = (UserLoader) Class.forName(customUserManagerClass).newInstance();
			} catch (InstantiationException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (IllegalAccessException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			// Returns null after any failure caught above; it does not fall back to the XML-backed
			// manager.
			return customUserMgr;
		} 

		// Without the setting, the XML-backed group manager is used.
		return UserGroupManager.getInstance();
	}
	
	public UserDirectory getUserDirectory() {

		// Check to see if a custom manager is desired
		String customUserManagerClass = AppSettings.getInstance().getString("CustomUserManagerClass");

		// If "CustomUserManagerClass" is set
		if (customUserManagerClass != null && customUserManagerClass.trim().length() != 0) {

			UserDirectory customDirMgr = null;

			try {
				customDirMgr = (UserDirectory) Class.forName(customUserManagerClass).newInstance();
			} catch (InstantiationException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (IllegalAccessException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			return customDirMgr;
		} 

		return UserMappingManager.getInstance();
	}

}
