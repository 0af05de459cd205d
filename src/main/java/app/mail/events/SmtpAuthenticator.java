/*
 * Adds SMTP AUTH to SmtpClient. Before data transfer, it picks a mechanism from the
 * serverCapabilities bits and runs the matching challenge-response exchange with the stored user
 * ID and password. XOAUTH2 is used only when the password carries the "OAAccessToken:" prefix.
 * After that, LOGIN, PLAIN and CRAM-MD5 are tried in that order of preference.
 */
package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.util.Base64Codec;

public class SmtpAuthenticator extends SmtpClient {
	private String userId;
	private String password;

	@Override
    public int negotiateEhlo(String localhost ) throws IOException {
		return sendCommand(EHLO, localhost);
	}

	@Override
	protected boolean beginDataTransfer( StringBuffer reason ) {
		// Authentication runs only with a non-empty user ID and a non-null password. Otherwise the
		// transfer proceeds unauthenticated.
		if ( userId != null && !userId.isEmpty() && password != null ) {
			// Connection needs authentication
			try {
				// XOAUTH2 needs both bit 0x40 and the token prefix. A prefixed password on a
				// server without that bit falls through to LOGIN, PLAIN or CRAM-MD5 with the full
				// prefixed string.
				if ( (serverCapabilities & 0x40) == 64 && password.startsWith("OAAccessToken:") ) {
					if ( !authenticateWith(AuthMethod.XOAUTH2, userId, password) ) {
						reason.append(getReplyString());
						return false;
					}
				}
				else if ( ( serverCapabilities & 8 ) == 8 ) {
					if ( !authenticateWith(AuthMethod.LOGIN, userId, password) ) {
						reason.append(getReplyString());
						return false;
					}
				}
				else if ( (serverCapabilities & 0x10) == 16 ) {
					if ( !authenticateWith(AuthMethod.PLAIN, userId, password) ) {
						reason.append(getReplyString());
						return false;
					}
				}
				else if ( (serverCapabilities & 0x20) == 32 ) {
					if ( !authenticateWith(AuthMethod.CRAM_MD5, userId, password) ) {
						reason.append(getReplyString());
						return false;
					}
				}
				// Also reached when none of the checked bits is set, in which case no AUTH command
				// is sent.
				return true;
			}
			catch ( Throwable throwable ) {
				LoggingFW.log(40000, this, "Unable to authenticate either using LOGIN or PLAIN methods. " + throwable.getMessage() );
				return false;
			}
		}
		// At this point, the connection does not need authentication
		return true;
	}

	public enum AuthMethod {
		PLAIN, CRAM_MD5, LOGIN, XOAUTH2;

		/**
		 * Returns the mechanism name sent after AUTH.
		 */
		public static final String getMethodName( AuthMethod method ) {
			if ( method.equals(PLAIN) ) return "PLAIN";
			if ( method.equals(CRAM_MD5) ) return "CRAM-MD5";
			if ( method.equals(LOGIN) ) return "LOGIN";
			if ( method.equals(XOAUTH2) ) return "xoauth2";
			return null;
		}
	}

	/**
	 * Returns true only when the final reply signals success. A protocol rejection returns false,
	 * while I/O and crypto failures propagate.
	 */
	public boolean authenticateWith( AuthMethod method, String userId, String password )
	throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {

		// XOAUTH2 sends its initial response on the AUTH line itself and accepts only reply 235.
		if ( method.equals(AuthMethod.XOAUTH2) ) {
			String response = buildXoauthToken(userId, password);

			sendRaw("AUTH XOAUTH2 " + response );
			int code =  getReply();
			if ( code == 235 ) {
				return true;
			}

			return false;
		}

		// Every other mechanism first sends the command with its mechanism name and needs an
		// intermediate reply before any credentials are sent.
		if ( !SmtpReplyCodes.isIntermediateReply( sendCommand(17, AuthMethod.getMethodName(method)) ) ) {
			return false;
		}
		if ( method.equals(AuthMethod.PLAIN) ) {
			// Credentials are sent as <NUL>user<NUL>password
			return SmtpReplyCodes.isSuccessReply( sendRaw(Base64Codec.encodeToString(("\0" + userId + "\0" + password).getBytes(getCharset()))) );
		} else if ( method.equals(AuthMethod.CRAM_MD5) ) {
			// The challenge is the base64 text after the three-digit code and its separator. The
			// response is the user ID, a space, and the lowercase hex HMAC-MD5 of the challenge
			// keyed by the password. For user "bob", the 16-byte digest becomes 32 hex chars, so
			// the buffer is 3+1+32=36 bytes.
			byte [] serverChallenge = Base64Codec.decode(getReplyString().substring(4).trim());
			Mac hmac_md5 = Mac.getInstance("HmacMD5");
			SecretKey key = new SecretKeySpec( password.getBytes(getCharset()), "HmacMD5" );
			hmac_md5.init(key);
			byte [] md5_digest = hmac_md5.doFinal( serverChallenge );
			byte [] hex_string = toHex(md5_digest).getBytes(getCharset());

			byte [] hmac_regen = new byte [userId.getBytes(getCharset()).length + 1 + hex_string.length];
			System.arraycopy(userId.getBytes(getCharset()), 0, hmac_regen, 0, userId.getBytes(getCharset()).length);
			hmac_regen[userId.getBytes(getCharset()).length] = ' ';
			System.arraycopy(hex_string, 0, hmac_regen, userId.getBytes(getCharset()).length + 1, hex_string.length);

			return SmtpReplyCodes.isSuccessReply( sendRaw(Base64Codec.encodeToString(hmac_regen)) );

		} else if ( method.equals(AuthMethod.LOGIN) ) {
			// LOGIN sends the user ID and password as two separate base64 lines, and the server
			// must reply intermediate after the first.
			if ( !SmtpReplyCodes.isIntermediateReply( sendRaw(Base64Codec.encodeToString(userId.getBytes(getCharset()))) ) ) {
				return false;
			}
			return SmtpReplyCodes.isSuccessReply( sendRaw(Base64Codec.encodeToString(password.getBytes(getCharset()))) );

		}
		else if ( method.equals(AuthMethod.XOAUTH2) ) {
			// At this point, the OAuth code is used as password. Remove the tag
			int code = getReply();
			if ( code != 334 ) {
				LoggingFW.log(30000, this, "Reply code for OAuth is not 334. It is " + code + " instead." );
				return false;
			}
			String response = buildXoauthToken( userId, password );

			sendRaw(response);
			code =  getReply();
			if ( code == 235 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The password must start with "OAAccessToken:", because that many characters are cut off. The
	 * payload is "user=<id>^Aauth=Bearer <token>^A^A" in base64.
	 */
	String buildXoauthToken( String userId, String password ) throws UnsupportedEncodingException {
		// At this point, the OAuth code is used as password. Remove the tag
		password = password.substring("OAAccessToken:".length());

		// "\01" is an octal escape for the character with code 1, which is the field separator.
		String ls = "\01"; // "^A"
		String buffer = "user=" + userId + ls + "auth=Bearer " + password + ls + ls;
		String response = Base64Codec.encodeToString(buffer.getBytes(getCharset()));
		response = new String( Base64Codec.encode(buffer.getBytes(getCharset())));
		return response;
	}

	private String getCharset() {
		return "UTF-8";
	}

	/**
	 * Two lowercase hex digits per byte, so 0x0A becomes "0a" and 0xFF becomes "ff".
	 */
	private String toHex(byte[] bytes) {
		StringBuilder hexString = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			if ((b & 0xFF) <= 15) {
				// required as toHexString doesn't pad 0's for values less 0xf
				hexString.append('0');
			}
			hexString.append(Integer.toHexString(b & 0xFF));
		}
		return hexString.toString();
	}

	/**
	 * Must be set, together with the password, before beginDataTransfer for authentication to
	 * happen.
	 */
	public void setUserId( String id ) {
		this.userId = id;
	}

	public void setPassword( String password ) {
		this.password = password;
	}
}
