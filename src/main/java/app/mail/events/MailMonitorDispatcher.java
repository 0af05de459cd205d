/*
 * Holds at most one mail listener in a shared instance and passes sent-mail events to it. Until
 * setMonitor is called, or after it is called with null, both notify methods do nothing.
 */
package app.mail.events;

public class MailMonitorDispatcher {

    private static MailMonitorDispatcher instance = null;
    private MailMonitor monitor;

    private MailMonitorDispatcher() {
    }

    public static MailMonitorDispatcher getInstance() {
        if (instance == null)
            instance = new MailMonitorDispatcher();
        return instance;
    }

    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void setMonitor(MailMonitor monitor) {
        this.monitor = monitor;
    }

    public void notifySentTls(
            String emailId,
            String emailAddress,
            String mtaName,
            boolean tlsUsed,
            DeliveryInfo info) {

        if (monitor != null)
            monitor.onMailSentTls(emailId, emailAddress, mtaName, tlsUsed, info);

    }

    public void notifySent(String emailAddress, String mtaName, String response, DeliveryInfo info) {
        if (monitor != null)
            monitor.onMailSent(emailAddress, mtaName, response, info);
    }
}
