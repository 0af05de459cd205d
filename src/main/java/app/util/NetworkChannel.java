package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP channel to a server: a text command with its answer (the local service's command
 * port), a binary request with its answer, or an open connection to stream over.
 */
public class NetworkChannel {

	private int timeout = 30000; // connect and read timeout in ms
	private Socket socket;

	public NetworkChannel() {
	}

	/**
	 * Opens a connection to the server; use getOutputStream and getInputStream on it.
	 */
	public NetworkChannel(InetAddress address, int port) throws IOException {
		socket = connect(address, port);
		socket.setSoTimeout(300000); // the server answers a stream only after reading all of it
	}

	public void setTimeout(int millis) {
		this.timeout = millis;
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * Sends one command line and returns all that the server answers until it closes the connection.
	 */
	public String sendCommand(InetAddress address, int port, String command) throws IOException {
		try (Socket s = connect(address, port)) {
			OutputStream out = s.getOutputStream();
			out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				answer.write(buf, 0, n);
			}
			return answer.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends the request and reads the answer into response.
	 * @return number of bytes read into response (less than its length if the server closed first)
	 */
	public int sendAndReceive(InetAddress address, int port, byte[] request, byte[] response) throws IOException {
		try (Socket s = connect(address, port)) {
			OutputStream out = s.getOutputStream();
			out.write(request);
			out.flush();
			InputStream in = s.getInputStream();
			int total = 0;
			while (total < response.length) {
				int n = in.read(response, total, response.length - total);
				if (n == -1) {
					break;
				}
				total += n;
			}
			return total;
		}
	}

	private Socket connect(InetAddress address, int port) throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(address, port), timeout);
			s.setSoTimeout(timeout);
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}
}
