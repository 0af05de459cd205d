package ldap;

/**
 * Helper for the directory authenticators.
 */
public class LdapSupport {

	public LdapSupport() {
	}
}
