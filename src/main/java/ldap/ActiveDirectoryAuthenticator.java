/*
 * Authenticates a user against an LDAP directory by binding with their credentials, then reads
 * their entry into an LdapUser. authenticate first short-circuits to a configured dummy user.
 * Otherwise it lets handleSslPort pick the scheme and port, calls fetchUserAttributes to bind and
 * search, and maps display name, proxy addresses, mail and group names through stripValuePrefix.
 * Scheme and port are instance fields shared by these methods, so handleSslPort has to run before
 * fetchUserAttributes builds the provider URL. Nearly every setting is a system property read on
 * each call, and directory errors and unknown users end as a null result.
 */
package ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import app.mail.EmailSender;
import app.util.CommonUtils;

public class ActiveDirectoryAuthenticator implements Authenticator2 {

	private LdapSupport ldapHelper = new LdapSupport();

	/**
	 * Joined to the host as scheme + host + ":" + port when the provider URL is built;
	 * handleSslPort switches it to 636 together with the scheme.
	 */
	private int port = 389; // Default port for LDAP
	/**
	 * handleSslPort replaces this with ldapsScheme, and the later equality test against
	 * ldapsScheme is how the code detects that the connection is in secure mode.
	 */
	private String ldapScheme = "ldap://";
	private String ldapsScheme = "ldaps://";

	/**
	 * Binds as the user and searches for their entry, returning the first search result that
	 * carries attributes, or null when none does. The bind itself checks the credentials: a
	 * rejected password makes the InitialDirContext constructor throw a NamingException, which
	 * reaches the caller before any search runs.
	 */
	private Attributes fetchUserAttributes(String username, String password,
			String domain, String host, String dn) throws NamingException {
		String ATTRIBUTE_FOR_USER = System.getProperty("account.name.field.for.ldap",
				"sAMAccountName");
		String OBJECT_CLASS_FIELD = System.getProperty("object.class.field.for.ldap",
				"user");
		String LDAP_SEARCH_FILTER = System.getProperty("ldap.search.filter.string");
		boolean useUserPrincipalName = false;
		String justUserName = username;
		
		// For a login given as an email address (unless allow.email.login.for.ldap is not "true"),
		// the bind name uses justUserName, which is whatever EmailSender.extractLocalPart returns.
		// The search still matches the full entered address against mail or, optionally,
		// userPrincipalName.
		if (EmailSender.isValidEmail(username)
				&& System.getProperty("allow.email.login.for.ldap", "true").equals("true")) {
			justUserName = EmailSender.extractLocalPart(username);
			ATTRIBUTE_FOR_USER = "mail";
			if (System.getProperty("use.userPrincipalName.for.searching.in.ad", "false").equals("true")) {
				ATTRIBUTE_FOR_USER = "userPrincipalName";	
			}
			if (System.getProperty("use.userPrincipalName.for.login.in.ad", "false").equals("true")) {
				useUserPrincipalName = true;
			}
		}

		String[] returnedAtts = { "sn", "givenName", "displayName", "mail",
				"proxyaddresses", "memberOf" };

		// With the defaults and login jdoe this yields (&(objectClass=user)(sAMAccountName=jdoe));
		// the login is escaped so characters such as * or ( cannot change the filter's structure.
		String searchFilter = "(&(objectClass=" + OBJECT_CLASS_FIELD + ")("
				+ ATTRIBUTE_FOR_USER + "=" + escapeFilterValue(username) + "))";

		// A configured ldap.search.filter.string replaces the filter verbatim, so the entered
		// username no longer appears in the search at all.
		if (LDAP_SEARCH_FILTER != null) {
			searchFilter = LDAP_SEARCH_FILTER;
		}

		
		
		String ldapReturnedAttrFileName =  System.getProperty("ldap.return.attr.file.name");
		// Each line of the named file becomes one returned attribute and replaces the default
		// list; if the file cannot be read the defaults stay and the error is only logged.
		if  (ldapReturnedAttrFileName!=null) {
			try {
				String retAttrData = CommonUtils.readFileToString(ldapReturnedAttrFileName);
				returnedAtts = CommonUtils.splitLines(retAttrData);
			} catch (IOException e) {
				LoggingFW.log(30000, this, 
					new StringBuilder("Unable to read ")
					.append(ldapReturnedAttrFileName)
					.append(". Error: ")
					.append(e.getMessage())
					.toString());
			}
		}
		
		
		
		SearchControls searchCtls = new SearchControls();
		searchCtls.setReturningAttributes(returnedAtts);
		// Subtree scope finds the entry anywhere below the dn used as search base, not only among
		// its direct children.
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String searchBase = dn;

		Attributes attrs;

		// Create the initial context
		Hashtable<String, Object> environment = new Hashtable<String, Object>();
		// Setting basic credentials
		environment.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, ldapScheme + host + ":" + port);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		// There are three principal forms: login@domain by default, the full entered address when
		// userPrincipalName login applies, or the bare name when use.domain.with.user.principal is
		// not "true". For example, login jdoe with domain CORP binds as jdoe@CORP.
		if (System.getProperty("use.domain.with.user.principal", "true").equals("true")) {
			if (useUserPrincipalName) {
				environment.put(Context.SECURITY_PRINCIPAL, username);
			} else {			
				environment.put(Context.SECURITY_PRINCIPAL, justUserName + "@" + domain);
			}
		} else {
			environment.put(Context.SECURITY_PRINCIPAL, justUserName);
		}
		
		// Under simple authentication an empty password gives an unauthenticated bind that a
		// server may accept, so a successful bind would not prove the password. Rejecting it here
		// makes authenticate return null instead.
		if (password == null || password.isEmpty()) {
			throw new NamingException("Password is required for authentication");
		}
		// Passing bytes fixes the password encoding to UTF-8 instead of leaving the String
		// conversion to the LDAP provider.
		if (System.getProperty("use.explicit.utf8.for.ldap.pwd", "false").equalsIgnoreCase("true")) {
			environment.put(Context.SECURITY_CREDENTIALS, password.getBytes(StandardCharsets.UTF_8));
		} else {
			environment.put(Context.SECURITY_CREDENTIALS, password);
		}

		if  (ldapScheme.equals(ldapsScheme)) {
			boolean gullible = System.getProperty("ldap.gullible", "true").equals("true"); // Default true
			if (gullible) {
				
				environment.put("java.naming.ldap.factory.socket", LenientSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");

			}
		}

		DirContext ctxGC = null;
		LoggingFW.log(10000, "LdapCommunication", 
				new StringBuilder("About to fetch initial context for user: ")
				.append(username)
				.toString());
		
		if (LoggingFW.isDebugEnabled("LdapCommunication")) {
			Set<String> skipped = new HashSet<String>();
			skipped.add(Context.SECURITY_CREDENTIALS);
			if (System.getProperty("show.pwd.4.ldap", "false").equals("true")) {
				skipped = null; // Load everything
				LoggingFW.log(10000, "LdapCommunication", 
						new StringBuilder("Password is ")
						.append(password.length())
						.append(" long: ")
						.append(CommonUtils.charCodes(password))
						.toString());
			} else {
				LoggingFW.log(10000, "LdapCommunication", 
						new StringBuilder("Password is ")
						.append(password.length())
						.append(" long.")
						.toString());
			}
			LoggingFW.log(10000, "LdapCommunication", 
					new StringBuilder("Environment for Authentication: \r\n")
					.append(CommonUtils.mapToString(environment, skipped))
					.toString());
		}
		
		// Created outside the try so that a failed bind propagates straight to the caller; the
		// finally block below therefore only runs with a non-null context.
		ctxGC =  new InitialDirContext(environment);
		NamingEnumeration<SearchResult> answer = null;
		try {
		LoggingFW.log(10000, "LdapCommunication", 
				new StringBuilder("Initial context created: ")
				.append(ctxGC.toString())
				.toString());
		
		answer = ctxGC.search(searchBase, searchFilter, searchCtls);
		LoggingFW.log(10000, "LdapCommunication", 
				new StringBuilder("Search String: ")
				.append(searchFilter)
				.append(", DN: ")
				.append(searchBase)
				.toString());

		Attributes lastNotNullAttr = null;
		// Only the first result with a non-null attribute set is used; any further matches, such
		// as the same login found under two branches, are ignored.
		while (answer.hasMoreElements()) {
			SearchResult sr = answer.next();
			attrs = sr.getAttributes();
			if (attrs != null) {
				LoggingFW.log(10000, "LdapCommunication", 
						"Search attr found. Returning a valid attribute");
				return attrs;
			}
		}

		LoggingFW.log(10000, "LdapCommunication", 
				"Unable to find search attributes. Returning null");
		
		return lastNotNullAttr;
		} finally {
			if (answer != null) {
				try {
					answer.close();
				} catch (NamingException e) {
					// Ignore errors on close
				}
			}
			try {
				ctxGC.close();
			} catch (NamingException e) {
				// Ignore errors on close
			}
		}

	}

	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter value.
	 */
	private String escapeFilterValue(String value) {
		// Each special character becomes a backslash plus its two-digit hex code, as LDAP filter
		// syntax requires. For example, a*b(c) becomes a\2ab\28c\29; a null input yields null.
		if (value == null) return null;
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * LDAP Gets the attributes with the values separated by the field names, something like, 
	 * <code> mail: value </code>  or <code> user:XXX </code> of AD 
	 */
	private String stripValuePrefix(String email) {
		// For example, "displayName: Jane Doe" becomes "Jane Doe". Only the first colon counts,
		// and a colon at index 0 is kept. A value without a colon is returned untrimmed, and null
		// becomes an empty string.
		if (email == null) return "";
		int colonPos = email.indexOf(':');
		
		if (colonPos > 0) {
			return  email.substring(colonPos + 1).trim();
		} else {
			return email;
		}
	}

	/**
	 * Allows ldap with SSL on port 636
	 */
	private String handleSslPort(String originalHost) {
		
		if (originalHost == null) return null;
		
		// For example, dc1:636 returns dc1 and switches this instance to ldaps on port 636. Any
		// other host string is returned unchanged and leaves the scheme and port as they are.
		if (originalHost.endsWith(":636")) {
			ldapScheme = ldapsScheme;
			port = 636;
			return originalHost.substring(0, originalHost.length() - 4);
		} else {
			return originalHost;
		}
	}
	
	
	@Override
	public LdapUser authenticate(String username, String password,
			String _domain, String host, String dn) {
		
		// If dummy user parameters are in place, return a user immediately
		if (System.getProperty("ldap.dummy.user.loginid") != null
				&& System.getProperty("ldap.dummy.user.displayName") != null
				&& System.getProperty("ldap.dummy.user.email") != null
				&& System.getProperty("ldap.dummy.user.proxy.address") != null) {

			// Only when all four dummy properties are set does this run: a fixed user is returned
			// without contacting the directory, keeping the passed dn.
			LdapUser dummy = new LdapUser();
			dummy.setDisplayName(System.getProperty("ldap.dummy.user.displayName"));
			dummy.setDn(dn);
			dummy.setEmail(System.getProperty("ldap.dummy.user.email"));
			dummy.addProxyAddress(System.getProperty("ldap.dummy.user.proxy.address"));				
			dummy.setUserId(System.getProperty("ldap.dummy.user.loginid"));
			return dummy;
		}		
		
		// *********** The Real Thing Begins

		Attributes attr;

		try {
			host = handleSslPort(host); // A host ending in :636 indicates that this needs to be secure LDAP

			LoggingFW.log(10000, "LdapCommunication", new StringBuilder("---------------  About to perform LDAP Auth. User: ")
					.append(username)
					.append(", domain: ")
					.append(_domain)
					.append(", host: ")
					.append(host)
					.append(", DN: ")
					.append(dn)
					.toString());
			// Returns null when no entry matches, and throws NamingException when the bind or
			// search fails; the catch below turns that into null.
			attr = fetchUserAttributes(username, password, _domain, host, dn);

			if (attr == null) { // User not found
				LoggingFW.log(10000, "LdapCommunication", 
						new StringBuilder("User not found. UID: ")
						.append(username)
						.append(", DN: ")
						.append(dn)
						.append(", Domain: ")
						.append(_domain)
						.append(", host: ")
						.append(host)
						.toString());
				return null;
			}

			
			LdapUser aUser = new LdapUser();
			// The display name comes from ad.name.attribute (default displayName), falling back to
			// givenName; if neither is present it stays unset.
			String nameAttribute = System.getProperty("ad.name.attribute", "displayName");
			if (attr.get(nameAttribute) != null) {
				aUser.setDisplayName(stripValuePrefix(attr.get(nameAttribute).toString()));
			} else if (attr.get("givenName") != null) {	// If DisplayName is not set, use Givenname
				aUser.setDisplayName(stripValuePrefix( attr.get("givenName").toString() ));
			}
			LoggingFW.log(10000, "LdapCommunication", 
					new StringBuilder("Display name of the user: ")
					.append(aUser.getDisplayName())
					.toString());

			String pAddresses;
			if (attr.get("proxyAddresses") != null) {

				pAddresses = attr.get("proxyAddresses").toString();
				LoggingFW.log(10000, "LdapCommunication", 
						new StringBuilder("Returned Proxy Addresses: ")
						.append(pAddresses)
						.toString());
				
				String[] individualAddress;
				// The attribute's string form is "id: v1, v2". Stripping the first prefix and
				// splitting on commas gives one entry per value, and each entry is stripped again
				// to drop its own type prefix. For example, "proxyAddresses: SMTP:x, smtp:y"
				// yields x and y.
				pAddresses = stripValuePrefix(pAddresses);
				individualAddress = pAddresses.split(",");
				for (int i = 0; i < individualAddress.length; i++) {
					String proxyAddress = stripValuePrefix(individualAddress[i]);
					LoggingFW.log(10000, "LdapCommunication", 
							new StringBuilder("Adding ")
							.append(proxyAddress)
							.append(" as a proxy address")
							.toString());
					aUser.addProxyAddress(proxyAddress);
				}
			}

			if (attr.get("mail") != null) {
				aUser.setEmail(stripValuePrefix(attr.get("mail").toString()));
				LoggingFW.log(10000, "LdapCommunication", 
						new StringBuilder("Mail Attribute: ")
						.append(aUser.getEmail())
						.toString());
			} else {
				LoggingFW.log(10000, "LdapCommunication", 
						"Mail Attribute is null");
			}

			if (attr.get("memberOf") != null) { // Find out what group the user
														// belongs to
				LoggingFW.log(10000, "LdapCommunication", 
						"Searching memberOf");
				String[] individualGroups;
				Attribute membersAttr = attr.get("memberOf");
				
				// Each value is a group DN, and the first comma-separated token starting with cn=
				// in any case gives the name. For example, CN=Sales,OU=Groups,DC=corp adds Sales;
				// a value without a cn= token adds nothing.
				NamingEnumeration<?> allGroups = membersAttr.getAll();
				while (allGroups.hasMore()) {
					Object oneGroup = allGroups.next();
					if (oneGroup == null) {
						continue;
					}
					// Caught per value so that one malformed group entry is logged and skipped
					// without losing the other groups or the login.
					try {					
						individualGroups = oneGroup.toString().split(","); // Split
																// into
																// individual
																// groups
						for (String token : individualGroups) {
							if (token.toLowerCase().startsWith("cn=")) {
								String aGroupName = token.substring(3);
								LoggingFW.log(10000, "LdapCommunication", 
										new StringBuilder("Group found: ")
										.append(aGroupName)
										.toString());
								aUser.addMember(aGroupName.trim());
								break;
							}
						}
					} catch (Throwable t) {
						LoggingFW.log(40000, this, 
								new StringBuilder("Generic error in LdapWizard: ")
								.append(t.getMessage())
								.toString());
					}
				}
			}

			// The user id is the login as entered, e.g. the full address for email logins, not a
			// value read from the directory.
			aUser.setUserId(username);			
			LoggingFW.log(10000, "LdapCommunication", 
					new StringBuilder("Returning a valid user. UID: ")
					.append(username)
					.toString());
			return aUser;
		} catch (javax.naming.NamingException e) {
			// Bind failures, unreachable servers and the empty-password check all end here and
			// return null, the same result as an unknown user.
			LoggingFW.log(10000, "LdapCommunication", 
					new StringBuilder("Unable to validate user: ")
					.append(e.getMessage())
					.toString());
			LoggingFW.log(40000, this,
					new StringBuilder("Unable to connect to LDAP server. ")
					.append(e.getMessage())
					.toString());
			return null;
		}
	}

}
