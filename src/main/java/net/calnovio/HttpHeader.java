package net.calnovio;

/**
 * Telnet option codes (RFC 857, RFC 858).
 */
public final class HttpHeader {
    /** ECHO: the remote side echoes what it receives. */
    public static final int REMOTE_OPTION = 1;
    /** SUPPRESS-GO-AHEAD. */
    public static final int BASIC_OPTION = 3;

    private HttpHeader() {
    }
}
