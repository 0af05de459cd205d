package config;

import java.nio.charset.Charset;

import javax.mail.internet.MimeUtility;

/**
 * Maps the charset names found in MIME headers to the names Java uses.
 */
public class CharsetMapper {

	/**
	 * @return the Java name of a MIME charset (e.g. "utf8" gives "UTF-8"); a name Java does not know is
	 * returned as JavaMail maps it
	 */
	public static String toJavaCharset(String mimeCharset) {
		String name = MimeUtility.javaCharset(mimeCharset.trim());
		try {
			return Charset.forName(name).name();
		} catch (Exception e) {
			return name;
		}
	}
}
