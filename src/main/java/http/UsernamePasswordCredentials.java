package http;

/**
 * A login and password, used for proxy authentication (AppPaths).
 */
public class UsernamePasswordCredentials {
	private final String userName;
	private final String password;

	public UsernamePasswordCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
