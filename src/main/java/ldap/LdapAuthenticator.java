package ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import app.util.CommonUtils;

/**
 * Authenticate with the given username/password
 *
 */
public class LdapAuthenticator implements Authenticator2 {
	
	protected String uidAttribute       = "uid";       // attribute holding the login ID of the user
	protected String mailAttribute      = "mail";
	protected String passwordAttribute  = "userPassword"; // this is the attribute of record that holds an LDAP password
	protected String givenNameAttribute  = "givenName"; 
	protected String displayNameAttribute  = "displayName"; 
	protected String userFilter  = "(objectclass=inetorgperson)"; 
	protected String rdnAttribute = "uid"; // e.g. uid=someone or another attribute used as RDN

	private String buildUserDn(String uid, String domain, String baseDN) {
    	String userDn;
    	
    	
    	// Active Directory, ** BUILD DN BUILT FROM DOMAIN */
    	if (domain != null && domain.length() > 0) {
    		return uid + "@" + domain; // that is how we log into AD
    		
    	} else // MIGHT WORK WITH Novel, OpenLDAP */
    	
    	// If user entered the DN size
    	if ( baseDN != null && !baseDN.isEmpty()) {
    		// Compared ignoring case. When true, the RDN alone is used even though a baseDN was
    		// given.
    		if (System.getProperty("ignore.baseDN.for.userDN", "false").equalsIgnoreCase("true")) {
        		userDn = rdnAttribute + "=" + uid;
    		} else {
    			userDn = rdnAttribute + "=" + uid + "," + baseDN;
    		}
    		
    	} else {
    		
    		userDn = rdnAttribute + "=" + uid;	  // IBM LDAP, Novel, OpenLDP, moderate chance of working
    	}
		return userDn;
    }
    
    /**
     * Creates the directory context; uses LDAPS when the host ends with :636
     */
    private DirContext createContext(String host, String uid, String domain, String password, String baseDN) throws NamingException {
        Properties ldapProps = new Properties();
        
		// Only an exact ":636" suffix selects ldaps. The host must come without a scheme, because
		// one is prepended here.
		if ( host.endsWith(":636") ) {   // when the address ends with 636, this is ldaps, else it is ldap
			host = "ldaps://" + host;
			// Lenient mode is on unless ldap.gullible is set to something other than "true". The
			// endpoint identification property applies to the whole JVM and stays set for later
			// connections.
			boolean gullible = System.getProperty("ldap.gullible", "true").equals("true");  // use this if the ssl certificate does not match with the actual IP we are using
			if (gullible) {
				ldapProps.put("java.naming.ldap.factory.socket", LenientSocketFactory.class.getName());
				System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
			}
			
		} else {
			host = "ldap://" + host;
		}
		
    	String userDn = buildUserDn(uid, domain, baseDN);
    	
        // Create the initial directory context
        ldapProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        ldapProps.put(Context.PROVIDER_URL, host);
        // With a user, an empty password is refused. An LDAP simple bind with a name and no
        // password is an unauthenticated bind, which servers may accept without checking anything.
        if (uid != null) {
            if (password == null || password.isEmpty()) {
                throw new NamingException("A password is required for user: " + uid);
            }
            ldapProps.put(Context.SECURITY_PRINCIPAL, userDn);
            ldapProps.put(Context.SECURITY_AUTHENTICATION, "simple");
            
        } else {
            // No user means an anonymous context, with referrals followed.
            ldapProps.put(Context.SECURITY_AUTHENTICATION, "none");
            ldapProps.put(Context.REFERRAL, "follow");
        }
        if (password != null) {
            ldapProps.put(Context.SECURITY_CREDENTIALS, password);
        }
        
        LoggingFW.log(10000, "LdapCommunication","About to fetch initial context for user: " + uid);
        if (LoggingFW.isDebugEnabled("LdapCommunication")) {
        	Set<String> skipAll = new HashSet<String>();
        	skipAll.add(Context.SECURITY_CREDENTIALS); // the password is never logged
        	
        	LoggingFW.log(10000, "LdapCommunication","Environment for Authentication: \r\n" + CommonUtils.mapToString(ldapProps, skipAll)); // Shows all parameters 
        }
        
        // The bind happens here. A wrong password throws AuthenticationException, which is a
        // NamingException, so authenticate ends up returning null.
        DirContext retVal = new InitialLdapContext(ldapProps, null);

        LoggingFW.log(10000, "LdapCommunication","Initial context created: " + retVal.toString()); // Shows all parameters
        return retVal;
    }

    /**
     * Returns the search base as-is if not null, otherwise, "" empty string is returned  
     * @param baseDN 
     * @return
     */
    protected String searchBase(String baseDN) {
        // An empty string makes searches relative to the initial context itself.
        return baseDN != null && !baseDN.isEmpty() ? baseDN : "";
    }

	public void configure(String uidAttribute, String rdnAttribute, String lookupFilterEgEmailCtUid) {
		this.uidAttribute = uidAttribute;
		
		if (rdnAttribute != null && !rdnAttribute.isEmpty()) {
			this.rdnAttribute = rdnAttribute;
		} else {
			// Without an RDN attribute, the login ID attribute is also used to build the bind DN.
			this.rdnAttribute = uidAttribute;
		}
		
		if (lookupFilterEgEmailCtUid != null && !lookupFilterEgEmailCtUid.isEmpty()) { 
			this.userFilter = lookupFilterEgEmailCtUid;  // e.g. (|(mail=$EMAIL)(uid=$UID))
		} else {
			this.userFilter = "(objectclass=inetorgperson)";  // when empty
		}
	}

	/**
	 * Builds a search filter using "userFilter", which may look like this...<br/>
	 * (|(mail=$EMAIL)(uid=$UID)) among other many things...
	 */
	protected String buildFilter(String loginId, String domain) {

		if (userFilter == null) {
			return "";
		}
		
		// Example: "a*b" becomes "a\2ab", so an asterisk in a login ID matches only a literal
		// asterisk.
		String safeLoginId = escapeFilterValue(loginId);
		String modifiedFilter = CommonUtils.replaceFirst(userFilter, "$UID", safeLoginId);
		modifiedFilter = CommonUtils.replaceFirst(modifiedFilter, "$EMAIL", safeLoginId + "@" + domain);
		
		return modifiedFilter;
	}

	/**
	 * Escapes the characters that have a special meaning inside an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
				case '\\': escaped.append("\\5c"); break;
				case '*':  escaped.append("\\2a"); break;
				case '(':  escaped.append("\\28"); break;
				case ')':  escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default:   escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Authenticate with LDAP using the given credentials. Returns null if not successful
	 */
	@Override
	public LdapUser authenticate(String userId, String password, String domain, String host, String baseDN) {
		
        LoggingFW.log(10000, "LdapCommunication","---------------  About to perform LDAP Auth. User: " + userId + ", domain: " + domain + ", host: " + host + ", DN: " + baseDN);
        // Only when all four properties are set does this return a fixed user built from them. It
        // contacts no server and checks no password, and its DN is the given baseDN.
        if (System.getProperty("ldap.dummy.user.loginid") != null &&
        	System.getProperty("ldap.dummy.user.displayName") != null && 
        	System.getProperty("ldap.dummy.user.email") != null && 
        	System.getProperty("ldap.dummy.user.proxy.address") != null) { // for testing purposes, we can use dummy records
        	
        	LdapUser dummyUser = new LdapUser();
        	dummyUser.setDisplayName(System.getProperty("ldap.dummy.user.displayName"));
        	dummyUser.setDn(baseDN);
        	dummyUser.setEmail(System.getProperty("ldap.dummy.user.email"));
        	dummyUser.addProxyAddress(System.getProperty("ldap.dummy.user.proxy.address"));
        	dummyUser.setUserId(System.getProperty("ldap.dummy.user.loginid"));
        	return dummyUser;
        }

		String searchString = searchBase(baseDN);
        try {
        	
            DirContext ctx = createContext(host, userId, domain, password, baseDN);
            	
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String filter = "(objectClass=*)";

            filter = ("(" + uidAttribute + "=" + userId + ")");
            filter = buildFilter(userId, domain);  // generate filter with variables replaced in it 
            LoggingFW.log(10000, "LdapCommunication","About to search:  " + searchString + ", filter: " + filter); 
            
            // Subtree search under the base. The first entry whose uid attribute equals userId,
            // ignoring case, is returned. Entries without that match are skipped.
            NamingEnumeration<SearchResult> results = ctx.search(searchString, filter, searchCtrls);
            while (results.hasMoreElements()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();
                LdapUser aNewUser = new LdapUser();
                if (attrs != null) {
                	boolean foundTheDesiredUser = false;
                    for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMoreElements();) {
                        Attribute attr = ae.next();
                        String attributeID = attr.getID();
                        // Only the first value decides whether an attribute is read. Attributes
                        // whose first value is not a String, such as binary ones, are skipped.
                        Object firstAttrValueObj = attr.get(0);
                        if(firstAttrValueObj == null) {
                        	continue;
                        }
                       
                        String firstAttrValue = "";
                        
                        if(firstAttrValueObj instanceof String) {
                        	firstAttrValue = (String) firstAttrValueObj;
                        } else {
                        	continue; // we are only looking for String... not a byte array
                        }
                    
                        if (attributeID.equalsIgnoreCase(mailAttribute)) {
                        	// Every mail value is taken: the first becomes the primary address and
                        	// later ones go to the proxy set.
                        	NamingEnumeration<?> vals = attr.getAll();
                        	while (vals.hasMoreElements()) {
                        		String email = vals.nextElement().toString();   // we can have multiple emails! take each one by one.
	                        	if (aNewUser.mail == null) {
	                        		aNewUser.mail = email;   							
	                        	} else { 
	                        		aNewUser.addProxyAddress(email);
	                        	}
                        	}
                        } else if (attributeID.equalsIgnoreCase(uidAttribute)) {
                            aNewUser.setUserId( firstAttrValue.toString());
                            if (aNewUser.getUserId().equalsIgnoreCase(userId)) {
                            	foundTheDesiredUser = true;
                            }
                            
                        } else if (attributeID.equalsIgnoreCase(displayNameAttribute)) {
                        	aNewUser.setDisplayName(firstAttrValue.toString());
                        } else if (attributeID.equalsIgnoreCase(givenNameAttribute)) {
                        	aNewUser.setDn(firstAttrValue.toString());  // this is not distinguised name, perhaps we should name it userName?
                        }
                    }
                    
                	if (foundTheDesiredUser) {
	                    LoggingFW.log(10000, "LdapCommunication","User found: " + aNewUser.userId + ", email: " + aNewUser.mail);
    	                ctx.close();
            	        return aNewUser;
                	}
                }
            } // while there are nore elemetns

            // Reached when no entry matched. The bind still succeeded, but null is returned.
            ctx.close();
        } catch (NamingException e) {
            LoggingFW.log(10000, "LdapCommunication","Unable to validate user with LDAP. " + e.getMessage());
			LoggingFW.log(40000, this, "Unable to validate user with LDAP. " + e.getMessage());
        }
        
        LoggingFW.log(10000, "LdapCommunication","No matching user found. UID: " + userId + ", baseDN: " + baseDN);
        return null;
	}
}
