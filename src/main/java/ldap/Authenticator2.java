package ldap;

/**
 * Authenticates a user against a directory server.
 */
public interface Authenticator2 {

	/**
	 * Authenticates the user with the given credentials.
	 * 
	 * @return The user record, or null if the user could not be authenticated
	 */
	public LdapUser authenticate(String uid, String password, String domain, String host, String baseDN);
}
