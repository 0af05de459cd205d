package app.mail;

/**
 * This is data object class intended for storing mail settings. <br>
 * 
 */
public class MailSettings {

	
	// Incoming mail settings

    private String incomingHost;
    
	// Outgoing mail settings
    
    
    /* SMTP server host name */
    private String outgoingHost;
    
    /* SMTP server port number */
    private int outgoingPort;
    
    /* Security type of the outgoing connection */
    private int outgoingSecurity;
    
    
    /*
     * If the outgoing SMTP server requires authentication, use this variable to identify the user id
     * to be used for authentication.
     */
    private String outgoingUser; 

    
    /* If the outgoing SMTP server requires authentication, use this variable to set the password to be used for authentication */
    private String outgoingPassword;
    
    /**
     * Starts true. The other fields keep Java defaults (0, false, null) until a setter assigns
     * them.
     */
    private boolean enabled = true;
    
    /* Timeout */
    private int timeout;
    
    

    /**
     * Indicates whether SMTP AUTH is required or not
     */
    private boolean authRequired;


	public String getIncomingHost() {
		return incomingHost;
	}

	public int getOutgoingPort() {
		return outgoingPort;
	}

	public String getOutgoingPassword() {
		return outgoingPassword;
	}

	/**
	 * An int code whose values are not defined in this class.
	 */
	public int getOutgoingSecurity() {
		return outgoingSecurity;
	}

	/**
	 * This class fixes no unit for the timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public void setOutgoingHost(String outgoingHost) {
		this.outgoingHost = outgoingHost;
		
	}

	public void setOutgoingPort(int outgoingPort) {
		this.outgoingPort = outgoingPort;
	}

	/**
	 * Stored as given, so a null password stays null.
	 */
	public void setOutgoingPassword(String outgoingPassword) {
		this.outgoingPassword = outgoingPassword;
	}

	public void setOutgoingSecurity(int outgoingSecurity) {
		this.outgoingSecurity = outgoingSecurity;
	}

	public void setOutgoingUser(String outgoingUser) {
		this.outgoingUser = outgoingUser;
	}
    
	
    
}
