package dnsresolver;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Base for an SMTP session: one socket, its streams and the connect time. Sockets come from a
 * shared PlainSocketFactory unless socketFactory is replaced.
 */
public abstract class SmtpConnection {
	/** The socket used to connect to the SMTP server */
	protected Socket socket = null;
	
	protected boolean connected;
	protected int port;
	protected String host;
	protected int timeout;

	protected InputStream input = null;
	/** All output is written here */
	protected OutputStream output = null;
	protected ConnectionFactory socketFactory;
	private static final ConnectionFactory defaultFactory = new PlainSocketFactory();
	protected long connectTime;
	protected Socket tunnelSocket;
	
	/** Constructor */
	public SmtpConnection() {
		// Default timeout is 60000 ms; 0 means wait forever and makes connect use the overloads
		// without a timeout.
		timeout = 60000;
		connected = false;
		port = 0;
		socketFactory = defaultFactory;
	}

	/**
	 * The socket must already be assigned. This step applies the read timeout, marks the
	 * connection as connected and stamps connectTime.
	 */
	protected void initStreams() throws IOException {
		socket.setSoTimeout(timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		connected = true;
		this.connectTime = System.currentTimeMillis();
	}

	public void connect( String hostname, int portNo ) throws SocketException, IOException {
		host = hostname;
		
		// Enforce local interface for sending messages out.		
		String localIP = System.getProperty("outbound.smtp.binding.ip");
		if ( localIP != null ) {
			try {
				// The bound overload takes no timeout. Local port 0 lets the system choose one. If
				// binding fails, the error is logged and an unbound connection is made under the
				// usual timeout rules.
				InetAddress localAddress = InetAddress.getByName(localIP);
				socket = socketFactory.createSocket( hostname, portNo, localAddress, 0 );
				
			}
			catch ( IOException e) {
				LoggingFW.log(40000, this, "Unable to bind to " + localIP + " for sending out-bound email. " + e.getMessage() );
				// Could not bind. Perhaps I/F not there or IP not valid
				if ( timeout > 0 ) {
					socket = socketFactory.createSocket( hostname, portNo, timeout );
				} 
				else {
					socket = socketFactory.createSocket( hostname, portNo );
				}
			}
		}
		else if ( timeout > 0 ) {
			socket = socketFactory.createSocket( hostname, portNo, timeout );
		} else {
			socket = socketFactory.createSocket( hostname, portNo );
		}
		initStreams();
	}

	/**
	 * Requires an earlier connect, because socket, input and output must be non-null. tunnelSocket
	 * is closed but not cleared.
	 */
	public void disconnect() throws IOException {		
		socket.close();
		
		if ( tunnelSocket != null && tunnelSocket.isClosed() == false ) {
			tunnelSocket.close();
		}		
		input.close();
		output.close();
			 
		// Discard all the connection and its streams
		socket = null;
		input = null;
		output = null;
		
		connected = false;
	}
	
	/** @return "true" if a connection to the server is currently established. */
	public boolean isConnected() {
		return connected;
	}
	
	/** 
	 * Sets the port of the SMTP server. 
	 */
	public void setPort( int portNo ) {
		port = portNo;
	}
	
	/**
	 * @param milliSeconds if 0 waits forever. Otherwise, the server must respond with in the specified amount of time
	 */
	public void setTimeout( int milliSeconds ) throws SocketException {
		// Before connect, the value is stored for use by connect. Afterwards, it is applied only
		// to the live socket and the stored timeout is left as it was.
		if (socket == null) {
			timeout = milliSeconds;
		} else {
			socket.setSoTimeout(milliSeconds);
		}
	}

	/** @return the local IP address to which this object is bound */
	public InetAddress getLocalAddress() {
		// Requires a connected socket.
		return socket.getLocalAddress();
	}
}
