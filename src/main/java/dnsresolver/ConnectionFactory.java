/*
 * Creates sockets in three ways: plain, with a timeout, or bound to a given local address and
 * port, so connection code need not know the socket type.
 */
package dnsresolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public interface ConnectionFactory {
	public Socket createSocket(String host, int port)
	throws UnknownHostException, IOException;

	public Socket createSocket(String host, int port, int timeout)
	throws UnknownHostException, IOException;

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
	throws UnknownHostException, IOException;
}
