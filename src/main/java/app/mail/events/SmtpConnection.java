package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SMTP command layer of SmtpClient: sends the commands and reads the (multi-line) replies over the
 * socket of dnsresolver.SmtpConnection. Every command returns the reply code; getReplyString() has all
 * lines of the last reply.
 */
public abstract class SmtpConnection extends dnsresolver.SmtpConnection {
	/** The commands by the code given to sendCommand(int,String) */
	private static final String[] COMMANDS = { "HELO", "MAIL FROM:", "RCPT TO:", "DATA", "SEND FROM:", "SOML FROM:",
		"SAML FROM:", "RSET", "VRFY", "EXPN", "HELP", "NOOP", "TURN", "QUIT", "STARTTLS", "ETRN", "EHLO", "AUTH" };
	protected static final int HELO = 0, MAIL = 1, RCPT = 2, DATA = 3, RSET = 7, STARTTLS = 14, EHLO = 16;
	private static final AtomicInteger connectionCount = new AtomicInteger();

	/** Id of the current connection in the logs */
	protected int lcid;
	protected String remoteIp;
	protected BufferedReader reader;
	protected BufferedWriter writer;
	/** The last reply with all its lines, its code, and whether it reports a failure (4xx/5xx) */
	protected String lastReply;
	protected int lastReplyCode;
	protected boolean replyFailed;

	/** A new connection: gets an id and reads the server's greeting */
	@Override
	protected void initStreams() throws IOException {
		initStreams(false, null);
	}

	/**
	 * Wraps the streams of the current socket. After STARTTLS (tls) the connection keeps its id and no greeting
	 * follows; mtlsDomain is the sender domain whose client certificate was presented, null without mutual TLS.
	 */
	protected void initStreams(boolean tls, String mtlsDomain) throws IOException {
		super.initStreams();
		reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
		remoteIp = socket.getInetAddress().getHostAddress();
		if (tls) {
			LoggingFW.log(10000, this, "LCID: " + lcid + ", TLS started with " + remoteIp
					+ (mtlsDomain == null ? "" : ", client certificate of " + mtlsDomain));
		} else {
			lcid = connectionCount.incrementAndGet();
			readReply();
		}
	}

	/** Reads one reply, all lines of a multi-line one. @return its code */
	protected int readReply() throws IOException {
		String line = reader.readLine();
		if (line == null) throw new SmtpIoException("Connection closed without indication.");
		StringBuilder reply = new StringBuilder(line).append("\r\n");
		while (line.length() > 3 && line.charAt(3) == '-') {
			line = reader.readLine();
			if (line == null) throw new SmtpIoException("Connection closed without indication.");
			reply.append(line).append("\r\n");
		}
		lastReply = reply.toString();
		try {
			lastReplyCode = Integer.parseInt(lastReply.substring(0, 3));
		} catch (RuntimeException e) {
			throw new dnsresolver.SmtpException("Malformed server reply: " + lastReply.trim());
		}
		replyFailed = lastReplyCode >= 400;
		return lastReplyCode;
	}

	/** Sends a command by its code (see COMMANDS) with its argument, if any. @return the reply code */
	public int sendCommand(int command, String args) throws IOException {
		String name = COMMANDS[command];
		return sendRaw(args == null ? name : name + (name.endsWith(":") ? "" : " ") + args);
	}

	/** Sends one line as it is and reads the reply. @return the reply code */
	public int sendRaw(String line) throws IOException {
		writer.write(line + "\r\n");
		writer.flush();
		return readReply();
	}

	/** @return the code of the last reply */
	public int getReply() {
		return lastReplyCode;
	}

	public int getReplyCode() {
		return lastReplyCode;
	}

	public String getReplyString() {
		return lastReply;
	}

	public int negotiateEhlo(String localhost) throws IOException {
		return sendCommand(EHLO, localhost);
	}

	public int sendEhlo(String localhost) throws IOException {
		return negotiateEhlo(localhost);
	}

	public int sendHelo(String localhost) throws IOException {
		return sendCommand(HELO, localhost);
	}

	public int sendMailFrom(String reversePath) throws IOException {
		return sendCommand(MAIL, reversePath);
	}

	public int sendRcptTo(String forwardPath) throws IOException {
		return sendCommand(RCPT, forwardPath);
	}

	public int sendDataCommand() throws IOException {
		return sendCommand(DATA, null);
	}

	/** Reads the reply to the message data, which the caller wrote to output ending with CRLF.CRLF */
	public int readDataReply() throws IOException {
		return readReply();
	}

	public int sendRset() throws IOException {
		return sendCommand(RSET, null);
	}

	public int sendStartTls() throws IOException {
		return sendCommand(STARTTLS, null);
	}
}
