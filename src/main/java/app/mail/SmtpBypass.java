/*
 * Holds one integer read from smtp.bypass.magic.num, defaulting to 53.
 */
package app.mail;

public interface SmtpBypass {
	public static final int magicNumber = Integer.parseInt(System.getProperty("smtp.bypass.magic.num", "53"));
}
