package dnsresolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A default plain socket factory. Basically a wrapper around the Socket class.
 */
public class PlainSocketFactory implements ConnectionFactory {
    // Default constructor.
    public PlainSocketFactory() {
    }

    /**
     * Creates socket.
     * 
     * @param server The server.
     * @param port The port in which the server is listening on.
     * @exception java.net.UnknownHostException If the IP of the server cannot be resolved.
     * @exception java.io.IOException Additional error occurred.
     */
    @Override
    public Socket createSocket(final String server, final int port)
	throws java.net.UnknownHostException, java.io.IOException {
	// Connects at once, with no connect timeout set here.
	return new Socket(server, port);
    }

    /**
     * Create socket the given timeout.
     * 
     * @param server The server.
     * @param port The port in which the server is listening to.
     * @param timeout The timeout.
     * @exception java.net.UnknownHostException If the IP of the server cannot be resolved.
     * @exception java.io.IOException Additional error occurred.
     */
    @Override
    public Socket createSocket(final String server, final int port, final int timeout)
	throws java.net.UnknownHostException, java.io.IOException {
	// The socket starts unconnected so that connect can take the timeout in milliseconds; per
	// Socket.connect, 0 waits indefinitely. InetSocketAddress resolves the name up front, so an
	// unknown host surfaces when connect is called.
	final Socket soc = new Socket();
	final InetSocketAddress socAddress = new InetSocketAddress(server, port);
	soc.connect(socAddress, timeout);
	return soc;
    }

    /**
     * Create a socket and binds it to a local host/port.
     * 
     * @param server The server
     * @param port The port
     * @param localHost The host to bind it to
     * @param localPort The port to bind it to
     * @exception java.net.UnknownHostException If the IP of the server cannot be resolved.
     * @exception java.io.IOException Additional error occurred.
     */
    @Override
    public Socket createSocket(final String server, final int port, final InetAddress localHost,
			       final int localPort)
	throws java.net.UnknownHostException, java.io.IOException {
	// The local end is bound to localHost and localPort before connecting. Port 0 lets the system
	// choose.
	return new Socket(server, port, localHost, localPort);
    }
}
