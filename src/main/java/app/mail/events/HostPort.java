/*
 * Splits a "host:port" string into a host name and a port. It accepts the bracketed IPv6 form
 * "[addr]:port". When parsing fails, the whole input stays as the host name and the default port
 * is kept.
 */
package app.mail.events;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * This data object is used to represent a host name and port combination. For example "somehost:520"
 */
public class HostPort {
	String hostname;
	int port;

	public HostPort( String hostName, int defaultPort ) {
		port = defaultPort;
		hostname = hostName;
		// The boolean result is ignored here, because the fields already hold the fallback values.
		parseHostPort(hostName );
	}

	/**
	 * More than two colons plus a leading bracket selects the IPv6 form. For example "[::1]:25"
	 * gives host "::1" and port 25. Otherwise exactly two colon-separated tokens are needed, so
	 * "mail.example:587" gives host "mail.example" and port 587. A non-numeric port returns false.
	 */
	public boolean parseHostPort(String smtpServer) {
		int colonCount = CommonUtils.countChar(smtpServer, ':');
		if ( colonCount > 2 && smtpServer.startsWith("[")) {
			int endingIPLoc = smtpServer.indexOf("]:");
			if ( endingIPLoc > 0 ) {
				try {
					port = Integer.parseInt(smtpServer.substring(endingIPLoc + 2));
					hostname = smtpServer.substring(1, endingIPLoc);
					return true;
				} catch ( NumberFormatException e) {
					// Ignore
				}
			}
		}
		if ( smtpServer.indexOf(":") > 0 ) {
			DelimitedTokens tk = new DelimitedTokens( smtpServer, ":" );
			if ( tk.countTokens() == 2 ) {
				smtpServer = tk.getToken(0);
				try {
					port = Integer.parseInt(tk.getTokenOrDefault(1, ""+port));
					hostname = smtpServer;
					return true;
				} catch ( NumberFormatException e ) {
					return false;
				}
			}
		}
		return false;
	}
}
