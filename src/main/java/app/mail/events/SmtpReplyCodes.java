/*
 * Classifies numeric SMTP replies by range: 200-299 as success, 300-399 as intermediate, e.g. 354.
 */
package app.mail.events;

public final class SmtpReplyCodes {

    public static boolean isSuccessReply(int reply) {
        return (reply >= 200) && (reply < 300);
    }

    public static boolean isIntermediateReply(int reply) {
        return (reply >= 300) && (reply < 400);
    }

}
