package auth;

/**
 * Package-private fields, filled in by providers and AuthManager within the auth package.
 */
public class AuthUser {
	long loginTime;
	String diskQuota	         ;//Disk Quota (or -1)
	int		maxVersions 			 ;// [Number] Maximum file version retain limit
	boolean	notifyByEmail 		 ;// [boolean] Notify By Email
	String	repositoryPath 		 ;//Repository path for user data.
	String  displayName				 ;// [String] Display Name
	String  email							 ;//Email Id
	String  token;
	String userId;
}
