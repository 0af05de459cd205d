package app.util;

import java.security.SecureRandom;

/**
 * Publishes the built-in passwords for PasswordProperties: each value is stored in a system property
 * with a random name, and that name in the (encoded) property PasswordProperties looks up first.
 * PasswordProperties removes both when it reads them.
 */
public class PasswordGenerator {

	public PasswordGenerator() {
		TextCodec codec = new TextCodec();
		SecureRandom random = new SecureRandom();
		// The names PasswordProperties reads for the old password, the new password and the crypto key
		String[] references = {codec.shiftUp("o.to"), codec.shiftUp("o.`m"), codec.shiftUp("o.rv")};
		String[] values = {codec.shiftUp("6qIb&4cV1dPm$7wG"), codec.shiftUp("2pAl%8fS5uXr!3oJ"), codec.shiftUp("5dTg?1bM7iEv*4qY")};
		for (int i = 0; i < references.length; i++) {
			String name = "p" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			System.setProperty(name, values[i]);
			System.setProperty(references[i], name);
		}
	}
}
