package app.util;

/**
* Decides whether the caller is granted access, for example whether a WebSmtpSender sends an access code instead of 
* the serial number. 
*/
public interface Grantor {

	/**
	 * Called once per recipient, so the answer can differ between recipients.
	 */
	public boolean isGranted();
	
}
