package ldap;

/**
 * Hands out the authenticator for a kind of directory server.
 */
public class LdapWizardFactory {

	public enum AuthenticatorType { ltExchange, ltGeneric, ltZimbra }

	private static LdapWizardFactory instance = null;

	private LdapWizardFactory() {
	}

	public static synchronized LdapWizardFactory getInstance() {
		if (instance == null) {
			instance = new LdapWizardFactory();
		}
		return instance;
	}

	/**
	 * Returns a new authenticator for the given type; a new one each time, as
	 * authenticators keep per-login settings.
	 */
	public Authenticator2 getAuthenticator(AuthenticatorType type) {
		switch (type) {
		case ltExchange:
			return new ActiveDirectoryAuthenticator();
		case ltZimbra:
			return new ZimbraLdapAuthenticator();
		default:
			return new LdapAuthenticator();
		}
	}
}
