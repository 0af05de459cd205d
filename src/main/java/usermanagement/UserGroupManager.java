package usermanagement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.XmlConfigStore;
import app.util.CommonUtils;
import config.AppConfig;
import config.AppSettings;

/**
 * Singleton class that manages the user groups stored in UserGroups.xml.
 */

public class UserGroupManager extends XmlConfigStore implements UserLoader {

	private static UserGroupManager  instance = null;
	
	/**
	 * The instance is created on the first call, and its constructor loads the groups.
	 */
	public static UserGroupManager getInstance() {
		if (instance == null) {
			instance = new UserGroupManager();
		}
		return instance;
	}
	
	/**
	 * @return Full path of the user group file
	 */
	public static String getGroupFilePath() {
		return AppConfig.getInstance().getConfigPath() + "UserGroups.xml" ;
	}
	
	private List<UserGroup> groups;
	
	/**
	 * Private constructor for singleton object. Loads the groups.
	 */
	private UserGroupManager() {
		load();
	}
	
	
	
	/**
	 * Makes sure group 0 exists after every load. A group 0 read from the file is kept as it is; a
	 * generated one gets a random 20-character password.
	 */
	private void addDefaultGroup() {
		for (UserGroup oneGroup : groups) {
			if (oneGroup.getGroupId() == 0) { return; }
		}
		
		UserGroup defHolder = new UserGroup();
		defHolder.setGroupId(0);
		defHolder.setGroupName(UserGroup.defaultGroupName);
		defHolder.setManagerEmail(AppSettings.getInstance().getString("adminEmail"));
		defHolder.setPassword(CommonUtils.randomAlphanumeric(20));
		
		groups.add(defHolder);
	}
	
	/**
	 * This method loads the groups from the group file into memory
	 * 
	 * @return false if the group file is missing or could not be read
	 */
	private boolean loadGroups() {
		
		// Step 1: Load group file
		
		if (! (new File(getGroupFilePath()).exists())) {
			return false;
		}

		if (!readConfigFile(getGroupFilePath())) {
			return false;
		}
		
		// Step 2: Get a pointer to the node
		Node node = goDeepAndGetElementNode("usersGroups", 2);
		// Without a <usersGroups> element the method still returns true, and only the default
		// group is left.
		if (node != null) {
			
			// Step 3: Iterate through groups
			NodeList children = node.getChildNodes();			
			for (int i=0; i<children.getLength(); i++) {
				
				node = children.item(i);
				
				// Ignore # text nodes and comment nodes
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					UserGroup defHolder = new UserGroup();
					// A missing groupId reads as -1, so the group is dropped below.
					defHolder.setGroupId(getEmbeddedNodeValueInt(node, "groupId", -1));
					defHolder.setGroupName(getEmbeddedNodeValue(node, "groupName"));
					defHolder.setManagerEmail(getEmbeddedNodeValue(node, "mgrEmail"));
					defHolder.setPassword(getEmbeddedPassword(node, "mgrPassport"));
					defHolder.setRepTime(getEmbeddedNodeValue(node, "repTime"));
					
					if (defHolder.getGroupId() >= 0) {
						groups.add(defHolder);
					}
				}
			} // End of for (all groups)
	
		} // End of (if <usersGroups> tag was present)	
		
		return true;
	}

	/**
	 * Reads the groups
	 */
	@Override
	public void load() {
		// A new list on each call keeps groups from an earlier load out. The loadGroups result is
		// ignored because the default group is added either way.
		groups = new ArrayList<UserGroup>();
		loadGroups();
		
		addDefaultGroup();
	}
}
