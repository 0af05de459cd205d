/*
 * Checked exception holding a message and an option code, which getMessage joins as message,
 * colon, code, e.g. "unsupported: 24".
 */
package net.calnovio;

public class TelnetOptionException extends Exception {
    private int optcode = -1;
    private String msg;

    public TelnetOptionException(String message, int code) {
        super();
        optcode = code;
        msg = message;
    }

    @Override
    public String getMessage() {
        return msg + ": " + optcode;
    }
}
