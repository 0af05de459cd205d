package usermanagement;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.EmailAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.XmlConfigStore;
import auth.AuthManager;
import auth.AuthUser;
import app.util.TextCodec;
import config.AppConfig;

/**
 * Singleton class that manages the users stored in UserMappings.xml.
 */

public class UserMappingManager extends XmlConfigStore implements UserDirectory {
	
	private static UserMappingManager  instance = null;

	/**
	 * @return Singleton object for this class
	 */
	public static UserMappingManager getInstance() {
		if (instance == null) {
			instance = new UserMappingManager();
		}
		return instance;
	}
	
	/**
	 * After each load the list holds at most one account per id and is sorted by userId.
	 */
	private List<UserAccount> users = new ArrayList<UserAccount>();

	
	/**
	 * Private constructor for singleton object. Loads all users into memory.
	 */
	private UserMappingManager() {
		loadUsers();
	}


	/**
	 * Searches the user from the array "users" and validates the password. If the
	 * object is found and the password is accepted, the user object is sent back.
	 *
	 * @param login
	 * @param password
	 * @return UserAccount object corresponding to the user that has been authenticated
	 */
	@Override
	public UserAccount fetchUserHolder(String login, String password) {
		
		for (int i=0; i< users.size(); i++) {
			UserAccount oneUser = users.get(i);
			
			// Stored ids are lower case, and equalsIgnoreCase matches a login in any case. Only
			// the first matching account is checked, because of the break below.
			if (oneUser.getUserId().equalsIgnoreCase(login)) {
				

				// Password check is skipped if it's null
				if (password == null) {
					return oneUser;
				} else {
					// Accept the user if AuthManager validates the login and password
					if (AuthManager.getInstance().validateToken(login, password)) {
						return oneUser;
					} else {
						// Users marked with "PWD_FROM_LDAP" are authenticated by AuthManager
						if (oneUser.getPassword().equals("PWD_FROM_LDAP")) {
							AuthUser dUser = AuthManager.getInstance().authenticate(login, password, "127.0.0.1", "");
							if (dUser != null) {
								return oneUser;
							}
							return null;
						}
						
						// Finally compare with the stored password
						if (oneUser.getPassword().equals(password)) {
							return oneUser;
						}
					}

				}
				
				// If the user was authenticated, this method would have returned before reaching here.
				break;
			}
		}
				
		return null;
	}

	/**
	 * @return Full path of the user mapping file for writing data
	 */
	public String getMappingFilePath() {
		return AppConfig.getInstance().getConfigPath() + "UserMappings.xml" ;
	}
	
	/**
	 * This method loads the users from the user mapping file into memory
	 * 
	 * @return false if the user mapping file is missing or could not be read
	 */
	private boolean loadUsers() {

		// Step 0: Restore the last backup of the file
		this.restoreLastBackup(getMappingFilePath());

		// Step 1: Load user file
		if (! (new File(getMappingFilePath()).exists())) {
			return false;
		}

		if (!readConfigFile(getMappingFilePath())) {
			return false;
		}

		// Step 2: Get a pointer to the node
		Node node = goDeepAndGetElementNode("users", 2);

		// Caps the number of loaded accounts. A value of zero or less becomes 1, and unlimited
		// becomes Integer.MAX_VALUE-1. With a limit of 5, records after the 5th unique user are
		// ignored.
		int maxUsers = new EmailAvailability().getMaxUsers();
		if (maxUsers <= 0) {
			// Ensure at least one user
			maxUsers = 1;
		}
		if (new EmailAvailability().isUnlimitedUsers()) {
			maxUsers = Integer.MAX_VALUE-1;
		}

		if (node != null) {

			// This set makes sure that ONLY unique user IDs are loaded. A user ID that is
			// duplicated in the XML file is skipped.
			Set<String> existingUsers = new HashSet<String>();

			// Step 3: Iterate through users
			NodeList children = node.getChildNodes();			
			for (int i=0; i<children.getLength(); i++) {

				node = children.item(i);

				// Ignore # text nodes and comment nodes
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					UserAccount oneUser = new UserAccount();
					oneUser.setAllowedIPAddresses(getEmbeddedNodeValue(node, "allowedIPAddress"));
					// Trimmed before setUserId lower-cases it, so " Bob " is stored as "bob".
					oneUser.setUserId(getEmbeddedNodeValue(node, "login").trim());
					oneUser.setPassword(getEmbeddedNodeValue(node, "password"));
					oneUser.setFullName(getEmbeddedNodeValue(node, "fullName"));
					oneUser.setRepositoryPath(getEmbeddedNodeValue(node, "repositoryPath").trim());
					oneUser.setNumVersionsToKeep(getEmbeddedNodeValueInt(node, "numVersionsToKeep", 0));
					oneUser.setDiskQuota(getEmbeddedNodeValue(node, "diskQuota", "-1"));
					oneUser.setDaysForDeleteRetention(getEmbeddedNodeValueInt(node, "daysForDeleteRetention", 0));
					oneUser.setRequiredBandwidth(getEmbeddedNodeValueInt(node, "requiredBandwidthInKBPS", 0));
					// Only the exact text "true" makes the account active; a missing element also
					// counts as active. "TRUE" or "yes" makes it inactive.
					oneUser.setActive(getEmbeddedNodeValue(node, "active", "true").equals("true"));
					oneUser.setSelFilter(getEmbeddedNodeValue(node, "selFilter"));
					oneUser.setReportRecipient(getEmbeddedNodeValue(node, "reportRecipient"));
					oneUser.setGroupId(getEmbeddedNodeValueInt(node, "groupId", 0));

					try {
						// A missing cd uses the current time. An unparsable one is logged and also
						// replaced by the current time.
						oneUser.setCreationDate(Long.parseLong(getEmbeddedNodeValue(node, "cd", "" + System.currentTimeMillis())));
					} catch (Exception e) {
						LoggingFW.log(
								40000,
								this,
						"Unable to read value for 'cd'. XML file seems to be corrupted");
						oneUser.setCreationDate(System.currentTimeMillis());
					}

					// Fetch encryption information
					Element passEl = (Element) goDeepAndGetElementNode(node, "password", 2);				
					// Decrypts only when the password element has encrypted="true"; otherwise the
					// value is used as stored.
					if (passEl != null && passEl.getAttribute("encrypted").equals("true")) {
						String decValue = (new TextCodec()).decryptPadded(oneUser.getPassword(), 16);
						oneUser.setPassword(decValue);
					}


					// Checked against trimmed lower-case ids, so the first record wins and later
					// ones in any case are skipped.
					if (!existingUsers.contains(oneUser.getUserId())) {
						existingUsers.add(oneUser.getUserId());
						users.add(oneUser);
					}

					// Counts accepted unique users and stops the loop as soon as the limit is
					// reached.
					if (users.size() >= maxUsers) {
						// Max users have been reached. Ignore any extra records
						break;
					}


				}
			} // End of for (all users)

			// Sort the users by userId
			Collections.sort(users);
		} // End of (if <users> tag was present)

		return true;
	}
	
	/**
	 * Reloads the users
	 */
	@Override
	public void reload() {
		// A fresh list means reload never mixes old and new accounts. If the file is missing or
		// unreadable, the list stays empty.
		users = new ArrayList<UserAccount>();
		loadUsers();
	}
}
