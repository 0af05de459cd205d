/*
 * IOException subtype for mail errors, so handlers catching IOException also catch it.
 */
package app.mail.events;

import java.io.IOException;

public class MailException extends IOException {

    public MailException() {
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }

}
