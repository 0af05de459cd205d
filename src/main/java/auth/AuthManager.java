package auth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single entry point for login and token checks; providers are asked in list order.
 */
public class AuthManager {

	private static AuthManager instance = null;
	private List<AuthProvider> providers = new ArrayList<AuthProvider>();
	
	/**
	 * Only the LDAP provider is registered, so it alone decides logins and token checks.
	 */
	private AuthManager() {
		providers.add(LdapAuthProvider.getInstance());
	}
	
	public static AuthManager getInstance() {
		if (instance == null) {
			instance = new AuthManager();
		}
		return instance;
	}

	/**
	 * Returns the first user a provider accepts, stamped with login time and token, or null when
	 * none accepts.
	 */
	public AuthUser authenticate(String uid, String pwd, String ipAddress, String hostName) {
		
		Iterator<AuthProvider> iterator = this.providers.iterator();
		AuthProvider delegate;
		AuthUser candidate;
		while (iterator.hasNext()) {
			delegate = iterator.next();
			// The error buffer is dropped, so provider error text never reaches the caller.
			candidate = delegate.login(uid, pwd, ipAddress, new StringBuffer());
			if (candidate == null) { continue; }
			candidate.loginTime = System.currentTimeMillis();
			candidate.token = delegate.generateToken(uid, pwd, hostName, ipAddress, candidate.loginTime);
			return candidate;
		}
		return null;
	}
	
	
	/**
	 * Validates the provided user id and token. Returns true as soon as one
	 * provider accepts the token.
	 * 
	 * @param uid The user id
	 * @param token The token from the client
	 * @return
	 */
	public boolean validateToken(String uid, String token) {
		Iterator<AuthProvider> iterator = this.providers.iterator();
		AuthProvider delegate;
		while (iterator.hasNext()) {
			delegate = iterator.next();
			if (delegate.validateUserToken(uid, token)) { return true; }
		}
		return false;
	}
}
