/*
 * Callback contract for observers of SMTP delivery outcomes, given the server, message, recipient,
 * sender and an int id.
 */
package app.mail.events;

import app.mail.MailMessage;

public interface SmtpAuditListener 
{
	public void onSuccess(String smtpServer, MailMessage rawEmailBytes, String to, String from, boolean isSecure, boolean viaHttp, int outLcid); 
	public void onFailure(String smtpServer, MailMessage rawEmailBytes, String to, String from, String reason, int outLcid); 
}
