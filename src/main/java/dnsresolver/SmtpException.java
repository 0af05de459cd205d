/*
 * A subtype of IOException for SMTP-level failures, so any handler for IOException also catches
 * it.
 */
package dnsresolver;

import java.io.IOException;

public class SmtpException extends IOException {
	
	public SmtpException() {
		super();
	}
	
	public SmtpException( String msg ) {
		super(msg);
	}
}
