/*
 * Authenticates a user by binding to an LDAP directory with that user's own DN and password, then
 * reads the user's entry into an LdapUser. When four system properties are all set, authenticate
 * returns a fixed user built from them without any network call. Otherwise openContext builds the
 * bind DN with buildUserDn and connects. A failed bind or search throws NamingException, which is
 * logged and turned into a null result.
 */
package ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

public class ZimbraLdapAuthenticator implements Authenticator2 {

	/**
	 * Rdn.escapeValue keeps special characters inside one RDN value, so a uid of a,b yields
	 * uid=a\,b,ou=people,<baseDN>.
	 */
	private String buildUserDn(final String uid, final String baseDN) {
		return new StringBuilder("uid=").append(Rdn.escapeValue(uid)).append(",ou=people,").append(baseDN).toString();
	}
	
	private DirContext openContext(final String server, final String uid, final String password, final String baseDN)
			throws NamingException {
		String serverOrUrl = new StringBuilder("ldap://").append(server).toString();
		final String userDN = buildUserDn(uid, baseDN);

		final Properties properties = new Properties();
		if (server.endsWith(":636")) {   // when the address ends with 636, this is ldaps, else it is ldap
			serverOrUrl = new StringBuilder("ldaps://").append(server).toString();
			if (System.getProperty("ldap.gullible", "true").equals("true")) {
				properties.put("java.naming.ldap.factory.socket", LenientSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}
		}
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		properties.put(Context.PROVIDER_URL, serverOrUrl);
		properties.put(Context.SECURITY_AUTHENTICATION, "simple");
		properties.put(Context.SECURITY_PRINCIPAL, userDN);
		properties.put(Context.SECURITY_CREDENTIALS, password);

		// Building the context performs the simple bind, so wrong credentials surface here as a
		// NamingException.
		return new InitialLdapContext(properties, null);
	}
	
	@Override
	public LdapUser authenticate(String uid, String password,
			String _domain, String server, String baseDN) {
		// If dummy user parameters are in place, return a user immediately
				if (System.getProperty("ldap.dummy.user.loginid") != null
						&& System.getProperty("ldap.dummy.user.displayName") != null
						&& System.getProperty("ldap.dummy.user.email") != null
						&& System.getProperty("ldap.dummy.user.proxy.address") != null) {

					// The dummy user's dn is the baseDN argument unchanged, and the password is
					// never checked on this path.
					LdapUser dummy = new LdapUser();
					dummy.setDisplayName(System.getProperty("ldap.dummy.user.displayName"));
					dummy.setDn(baseDN);
					dummy.setEmail(System.getProperty("ldap.dummy.user.email"));
					dummy.addProxyAddress(System.getProperty("ldap.dummy.user.proxy.address"));				
					dummy.setUserId(System.getProperty("ldap.dummy.user.loginid"));
					return dummy;
				}
		
		final String searchString = " uid=" + Rdn.escapeValue(uid) + ",ou=people," + baseDN;
		try {					
			DirContext context;
			context = openContext(server, uid, password, baseDN);
			final SearchControls searchCtrls = new SearchControls();
			searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			final String filter = "(objectClass=*)";
			// A subtree search with objectClass=* returns the user's entry and any entries beneath
			// it, which the loop below filters by uid.
			final NamingEnumeration<SearchResult> values = context.search(searchString, filter, searchCtrls);

			while (values.hasMoreElements()) {
				final SearchResult result = values.next();
				final Attributes attribs = result.getAttributes();
				LdapUser aNewUser = new LdapUser();
				if (attribs != null) {
					boolean foundTheDesiredUser = false;
					for (final NamingEnumeration<? extends Attribute> ae = attribs.getAll(); ae.hasMoreElements();) {
						final Attribute attr = ae.next();
						final String attributeID = attr.getID();
						final Object firstAttrValue = attr.get(0);
						if (firstAttrValue == null)
							continue;

						if (attributeID.equalsIgnoreCase("mail")) {
							NamingEnumeration<?> vals = attr.getAll();
							while (vals.hasMoreElements()) {
								String email = vals.nextElement().toString();
								// The first mail value becomes the primary address and each later
								// one is added as a proxy address, so values a@x and b@x give mail
								// a@x and proxy b@x.
								if (aNewUser.mail == null) {
									aNewUser.mail = email;
								} else {
									aNewUser.addProxyAddress(email);
								}
							}
						} else if (attributeID.equalsIgnoreCase("uid")) {
							aNewUser.setUserId(firstAttrValue.toString());
							// The match ignores case, so a requested Alice matches a stored alice.
							if (aNewUser.getUserId().equalsIgnoreCase(uid))
								foundTheDesiredUser = true;
						} else if (attributeID.equalsIgnoreCase("displayName")) {
							aNewUser.setDisplayName(firstAttrValue.toString());
						} else if (attributeID.equalsIgnoreCase("givenName")) {
							aNewUser.setDn(firstAttrValue.toString());
						}
					}
					// Entries with no uid attribute, or with a different uid, are dropped and the
					// loop moves on to the next result.
					if (foundTheDesiredUser) {
						context.close();
						return aNewUser;
					}
				}
			}

			// Reached only when no entry matched; the method then falls through to return null.
			context.close();
		} catch (final NamingException e) {
			LoggingFW.log(10000, "LdapCommunication", 
					new StringBuilder("Unable to validate user with Zimbra LDAP. ")
					.append(e.getMessage())
					.toString());
			LoggingFW.log(40000, this,
					new StringBuilder("Unable to validate user with Zimbra. ")
					.append(e.getMessage())
					.toString());
		}

		// Null means either that no entry matched or that an LDAP error occurred, so callers
		// cannot tell the two apart.
		return null;
	}

}
