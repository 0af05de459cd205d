package auth;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.TextCodec;
import app.util.CommonUtils;
import app.util.DelimitedTokens;

import com.velronia.syncrify.client.ClientException;

/**
 * The parent class of authentication providers. Provides helper methods
 * for creating and checking login tokens.
 */
public class AuthProvider {
	/**
	 * Default quota of "-1"; LdapAuthProvider falls back to it when the config value is empty.
	 */
	protected String  defaultDiskQuota				= "-1";
	protected int 	  defaultMaxVersions		= 0;
	protected boolean defaultNotifyByEmail			  = true;
	protected String  defaultRepositoryPath;
	
	/**
	 * Generate a new token for the user. The token is the encrypted form of
	 * uid|uid hash|time|time hash|password hash|password
	 * 
	 * @param uid
	 * @param pwd
	 * @param hostName
	 * @param ipAddress
	 * @param creationTime
	 * 
	 * @return
	 */
	public String generateToken(String uid, String pwd, String hostName, String ipAddress, long creationTime) {
		// An empty uid yields no token; a missing password is replaced by a fixed placeholder so
		// the password field is never empty.
		if (uid == null || uid.isEmpty()) { return null; }
		if (pwd == null || pwd.isEmpty()) { pwd = "emptyPasswordWasProvided"; }
		// The stored uid and its hash use the lowercased form, which validateUserToken compares
		// case-insensitively.
		uid = uid.toLowerCase();
		
		final StringBuffer buffer = new StringBuffer();
		// Example: creationTime 1000 stores "1000" and "1000".hashCode(), which is 1507423, in the
		// time fields.
		String now = "" + creationTime;
		buffer.append(uid).append("|").append(uid.hashCode()).append("|").
					 append(now).append("|").append(now.hashCode()).append("|").
					 append(pwd.hashCode()).append("|").append(pwd);
		
		return encryptToken(buffer.toString());
	}
	
	
	protected String decryptToken(String token) {
		if (token == null) { return null; }
		// Strings without the "__Syn_LT." prefix, or that fail to decrypt, give null.
		if (token.startsWith("__Syn_LT.")) {
			try {
				return new TextCodec().decrypt(token.substring("__Syn_LT.".length()));
			} catch (final ClientException e) {
				LoggingFW.log(40000, this, "Unable to decrypt login token. Error: " + e.getMessage());
			}
		}
		return null;
	}
	
	protected String encryptToken(String token) {
		try {
			// The prefix lets decryptToken recognise tokens; returns null if encryption fails.
			return "__Syn_LT." + new TextCodec().encrypt(token);
		} catch (final ClientException e) {
			LoggingFW.log(40000, this, "Unable to encrypt login token. Error: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Default implementation; subclasses authenticate the user here.
	 * 
	 * @return Always null
	 */
	public AuthUser login(String uid, String pwd, String ipAddress, StringBuffer error) {
		return null;
	}

	/**
	 * Checks that the token belongs to the given user and that its hash values match.
	 * 
	 * @param actualUserId
	 * @param token
	 * @return
	 */
	public boolean validateUserToken(String actualUserId, String token) {
		// Input shorter than 10 characters is rejected, both before and after decryption.
		if (token == null || token.length() < 10) { return false; }
		token = decryptToken(token);
		if (token == null || token.length() < 10) { return false; }
		
		final DelimitedTokens tokens = new DelimitedTokens(token, "|", false);
		// Fields are only checked against each other; the time is not compared with any limit.
		if (tokens.countTokens() < 6) { return false; }
		
		if (actualUserId == null)  { return false;  }
		actualUserId = actualUserId.toLowerCase();
		
		String uid = tokens.getToken(0);
		// Unparseable hash fields become 0 and then fail unless the hashed string's hash is also
		// 0.
		int uidHC = CommonUtils.parseIntOrDefault2(tokens.getToken(1), 0);
		String time = tokens.getToken(2);
		int timeHC = CommonUtils.parseIntOrDefault2(tokens.getToken(3), 0);
		int pwdHC = CommonUtils.parseIntOrDefault2(tokens.getToken(4), 0);
		String pwd = tokens.getToken(5);

		// Check actual user
		if (!actualUserId.equalsIgnoreCase(uid)) { return false; }
		
		// Check uid hashcode
		if (uid.hashCode() != uidHC) { return false; }
		
		// check time hashcode
		if (time.hashCode() != timeHC) { return false; }
		
		// Check password hashcode
		if (pwd.hashCode() != pwdHC) { return false; }
		
		return true;
	}
}
