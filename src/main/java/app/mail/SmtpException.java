package app.mail;

import com.velronia.syncrify.client.ClientException;

/**
 *  This exception is thrown by SMTP client. If a server sends an error-message after
 *  connecting, for some reason, then this exception wraps the error message.
 */
public class SmtpException extends ClientException {


	private int severity;				// Severity of the exception
	private int returnCode;			// Return code received from the server
	private String server;
	private int port;
	private String response;
	
	/**
	 * Every constructor sets severity and returnCode. Server, port and response stay null or 0
	 * until their setters are called.
	 */
	public SmtpException( int severity, int returnCode, String description ) {
		super(description);
		this.severity = severity;
		this.returnCode = returnCode;
	}

	public SmtpException( int severity, int returnCode, String description, Throwable c ) {
		super(description, c);
		this.severity = severity;
		this.returnCode = returnCode;
	}

	public SmtpException( int severity, String description ) {
		super(description);
		this.severity = severity;
		// 0 is used when the caller supplies no server return code.
		this.returnCode = 0;
	}


	/**
	 *  Return the severity of the exception. The value of severity lets you classify the exception
	 *  in several groups.
	 *
	 *@return the severity
	 */
	public int getSeverity() {
		return severity;
	}

	
	/**
	 * Sets the port on which SMTP session was attempted.
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Sets the address of the SMTP server to which we tried connecting
	 * @param host the server address
	 */
	public void setServer(String host) {
		this.server = host;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
}
