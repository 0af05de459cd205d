package ldap;

import java.util.HashSet;
import java.util.Vector;

import app.mail.EmailSender;

/**
 * Holds a user record acquired from LDAP
 */
public class LdapUser {

		
	String mail;                       // primary mail address
	String displayName;
	String userId;                     // it can be uid or sAMAccountName. This will be what is used as "loginID"
	Vector<String> groups   = new Vector<String>();  // group names the user is a member of
	Vector<String> members  = new Vector<String>(); // for groups, list of user it represents
	String dn;
	
	/**
	 * A set, so duplicate addresses collapse and iteration order is not the order in which they
	 * were added.
	 */
	HashSet<String> proxyAddresses = new HashSet<String>(); // the user's additional email addresses
	
	/**
	 * Adds a user name to the list of members maintained by the Group that
	 * this object represents. 
	 */
	public void addMember(String uid) {
		members.add(uid);
	}
	
	/**
	 * Returns user's displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	
	/**
	 * Returns an email address that is considered valid. 
	 * The primary address is checked first, then the proxy addresses.
	 * @return Returns null if there are no valid email address associated with the object
	 */
	public String getPrimaryEmail() {
		
		// The best address if there is one
		if (EmailSender.isValidEmail(mail)) {
			return mail;
		}
		
		// With several proxy addresses, which valid one is returned depends on the set's iteration
		// order, not on the order they were added.
		for (Object oneProxy : getProxyAddresses() ) {
			if (oneProxy != null && EmailSender.isValidEmail(oneProxy.toString())) {
				return oneProxy.toString();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns user's email
	 */
	public String getEmail() {
		return mail; 
	}
	
	/**
	 * Returns user's additional email addresses
	 */
	public Object[] getProxyAddresses() {
		return proxyAddresses.toArray();
	}
	
	/**
	 * Returns user ID
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Sets the display name of the user
	 */
	public void setDisplayName(String name) {
		this.displayName = name;
	}
	
	/**
	 * Sets the dn or the user's name
	 */
	public void setDn(String dn) {
		this.dn = dn;
	}
	
	/**
	 * Sets user's primary mail address
	 */
	public void setEmail(String email) {
		this.mail = email;
	}	
	
	public void addProxyAddress(String proxyAddress) {
		proxyAddresses.add(proxyAddress);
	}
	
	/**
	 * Sets user's ID, with or without a domain part
	 */
	public void setUserId(String name) {
		this.userId = name;
	}
	
	@Override
	public String toString() {
		// Null when no user ID was set.
		return userId;
	}
}
