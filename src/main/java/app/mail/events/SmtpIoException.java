/*
 * IOException subtype, with or without a message, that marks SMTP I/O failures apart from other
 * IOExceptions.
 */
package app.mail.events;

import java.io.IOException;

public final class SmtpIoException extends IOException
{
    public SmtpIoException() { }
    public SmtpIoException(String message)
    {
        super(message);
    }
}
