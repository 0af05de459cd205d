/*
 * Supplies a fixed user name and password to JavaMail whenever the session asks this Authenticator
 * for credentials.
 */
package app.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 *  Authenticator that supplies a fixed user name and password.
 *
 */
class CredentialsAuthenticator extends Authenticator {
	String username, password;

	public CredentialsAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Builds a new PasswordAuthentication from the stored pair on every request.
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
