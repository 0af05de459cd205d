/*
 * Callbacks for sent mail; the TLS variant also reports whether TLS was used.
 */
package app.mail.events;

public interface MailMonitor {

    public void onMailSent(String emailId, String emailAddress, String mtaName, DeliveryInfo info);

    public void onMailSentTls(String emailId, String emailAddress, String mtaName, boolean tlsUsed, DeliveryInfo info);

}
