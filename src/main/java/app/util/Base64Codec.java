package app.util;

import java.util.Base64;

/**
 * Base64 encoding (standard alphabet, no line breaks). Decoding ignores line breaks and other
 * characters outside the alphabet.
 */
public class Base64Codec {

	public static char[] encode(byte[] data) {
		return encodeToString(data).toCharArray();
	}

	public static String encodeToString(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(char[] data) {
		return decode(new String(data));
	}
}
