package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.mail.EmailSender;
import app.mail.MailMessage;
import app.mail.SmtpException;
import com.velronia.syncrify.client.ClientException;
import dnsresolver.DnsLookup;
import dnsresolver.MxRecord;
import app.util.CommonUtils;

public class SmtpClient extends SmtpConnection 
{
	static public String decodeSubject(String oriSubject)
	{
		if ( oriSubject == null ) return "";
		if ( System.getProperty("decode.subject.b4.logging","false").equalsIgnoreCase("true") )
		{
			try
			{
				oriSubject = MimeUtility.decodeText(oriSubject);
			}
			catch(UnsupportedEncodingException uee)
			{
				LoggingFW.log(30000, "SMTPClient", "Unsupported encoding used in subject: " + oriSubject + ". Error: " + uee.getMessage());
			}
		}
		
		return oriSubject;
	}
	
	// Falls back to a plain line scan when the header block cannot be parsed.
	static public String extractHeader(String headerName, String completeHeader)
	{
		
		try
		{
			InternetHeaders iHeaders = new InternetHeaders(CommonUtils.stringStream(completeHeader));
			String answer = iHeaders.getHeader(headerName,",");
			answer = decodeSubject(answer);
			return answer;
		}
		catch(MessagingException me)
		{
			LoggingFW.log(30000,"SMTPClient","Unable to extract " + headerName + " from email header.");
		}

		
		LineNumberReader reader = new LineNumberReader(new StringReader(completeHeader));
		
		if ( headerName == null ) return "";
		if ( headerName.endsWith(":")) headerName = headerName.toLowerCase();
		else headerName = headerName.toLowerCase() + ":";
		
		// This is just a safety measure to not enter an infinite loop
		for(int i=0; i<1000; i++)
		{
			try
			{
				String oneLine = reader.readLine();
				if ( oneLine == null ) return ""; // done all the lines already
				if ( oneLine.toLowerCase().startsWith( headerName ) )
				{
					return oneLine;
				}
				
			}
			catch(IOException ioe)
			{
				return "";
			}
		}
		
		return "";
	}

	protected int serverCapabilities;
	protected boolean tlsActive = false;
	
	/**
	 * See if receiving email server is ready to accept an email.
	 * Performs RCPT TO command during a mail transaction.
	*/
	public boolean rcptTo(String to) throws IOException 
	{
		return SmtpReplyCodes.isSuccessReply(sendRcptTo("<" + to + ">"));
	}

	/**
	 * Returns whether the server accepted the transmitted message data.
	*/
	public boolean sendData() throws IOException 
	{
		return SmtpReplyCodes.isSuccessReply(readDataReply());
	}

	public boolean ehlo() throws IOException 
	{
		if ( System.getProperty("disable.ehlo.for.smtp","false").equalsIgnoreCase("true") ) return false;
		
		// Try and supply local hostname so that the receiving server does not have to guess
		String name = System.getProperty("mail.smtp.localhost","");
		if ( name == null || name.trim().length() == 0 )
		{
			InetAddress host = getLocalAddress();
			name = host.getHostName();
		}
		
		if ( name == null ) return false;
		boolean answer = SmtpReplyCodes.isSuccessReply(sendEhlo(name));
		if ( answer ) parseEhloResponse();
		return answer;
	}

	protected void parseEhloResponse()
	{
	   String heloResult = getReplyString();
	   serverCapabilities = 3;
		LineNumberReader reader = new LineNumberReader(new StringReader(heloResult));
		try
		{
		   while(true)
		   {
			   String oneLine = reader.readLine();
			   if ( oneLine == null ) break;
			   oneLine = oneLine.toUpperCase();
			   
			   if (  oneLine.startsWith("250 AUTH") || oneLine.startsWith("250-AUTH") )
			   {
				   if ( oneLine.indexOf(" LOGIN") > 0 )
				   {
					   serverCapabilities |= 8;
				   }
				   
				   if ( oneLine.indexOf(" PLAIN") > 0 )
				   {
					   serverCapabilities |= 0x10;
				   }
				   
				   if ( oneLine.indexOf(" CRAM-MD5") > 0 )
				   {
					   serverCapabilities |= 0x20;
				   }
				   
				   if ( oneLine.indexOf(" XOAUTH2") > 0 )
				   {
					   serverCapabilities |= 0x40;
				   }
			   }
			   
			   if ( oneLine.indexOf("STARTTLS") >= 0 )
			   {
				   serverCapabilities |= 4;
			   }
		   }
		}
		catch(IOException ioe)
		{
		}
	}
	
	/**
	* @param email address
	* @return the domain name from the user address
	*/
	public String getDomain(String email) 
	{
		if ( email == null || email.trim().length() == 0 ) return "";
		int pos = email.indexOf("@");
		if ( pos < 0 ) 
		{
			return "";
		}
		
		return email.substring(pos+1, email.length());
	}

	public void notifyFailure(String smtpServer, MailMessage rawEmailBytes, String to, String from, String reason)
	{
		if ( LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL") )
		{
			String subject = "";
			String header = rawEmailBytes.getHeaders();
			if ( header != null )
			{
				subject = extractHeader("subject",header);
			}
			
			LoggingFW.log(10000, "SMTP_FAILURE_AUDIT_TRAIL", "[" + CommonUtils.padLeft(lcid+"", 10, ' ') + "] " + smtpServer + "," + to + "," + 
					from + "," + rawEmailBytes.getRawBytes().length + ",[Failure reason: " + reason + "]," + subject);

			SmtpAuditListeners.getInstance().notifyFailure(smtpServer, rawEmailBytes, to, from, reason, lcid);
		}
	}

	public boolean helo() throws IOException 
	{
		// Try and supply local hostname so that the receiving server does not have to guess
		String name = System.getProperty("mail.smtp.localhost","");
		if ( name == null || name.trim().length() == 0 )
		{
			InetAddress host = getLocalAddress();
			name = host.getHostName();
		}
		
		if ( name == null ) return false;
		
		int heloResponse = sendHelo(name);
		if ( !SmtpReplyCodes.isSuccessReply(heloResponse) )
		{
			return SmtpReplyCodes.isSuccessReply(sendHelo(name));
		}
		
		boolean answer = SmtpReplyCodes.isSuccessReply(heloResponse);
		if ( answer )
		{
			serverCapabilities = 1;
		}

		
		return answer;
	}

	public boolean sendReset() throws IOException 
	{
		return SmtpReplyCodes.isSuccessReply(sendRset());
	}

	public void notifySuccess(String smtpServer, MailMessage rawEmailBytes, String to, String from)
	{
		if ( LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL") )
		{
			String subject = "";
			String header = rawEmailBytes.getHeaders();
			if ( header != null )
			{
				subject = extractHeader("subject",header);
			}
			
			LoggingFW.log(10000, "SMTP_SUCCESS_AUDIT_TRAIL", "[" + CommonUtils.padLeft(lcid+"", 10, ' ') + "] "  + 
					smtpServer + "," + to + "," + from + "," + rawEmailBytes.getRawBytes().length + ","  + subject);
			
			// A server name starting with "slave:" marks a message sent via HTTP
			boolean viaHttp = smtpServer.startsWith("slave:");
			
			SmtpAuditListeners.getInstance().notifySuccess(smtpServer, rawEmailBytes, to, from, tlsActive, viaHttp, lcid);
		}		
	}
	
	public void deliver(MailMessage rawEmailBytes, String to, String from) throws ClientException
	{
		// Identify the SMTP server to send this email to.
		String domain = getDomain(to);
		List<MxRecord> mxRecords = DnsLookup.lookupMxRecords("", domain);
		if ( mxRecords.size() == 0 && System.getProperty("use.ARec.whenMX.notfound","true").equalsIgnoreCase("true") )
		{
			String tempIP = DnsLookup.getInstance().lookupAddress("", domain);
			if ( tempIP != null && CommonUtils.isIpv4(tempIP) )
			{
				MxRecord tempRecord = new MxRecord(10, domain, domain, tempIP);
				mxRecords.add(tempRecord);
			}
		}
		
		if ( mxRecords.size() == 0 )
		{
			if ( System.getProperty("smtp.mxfailure.fatal","false").equals("true") )
			{
				throw new SmtpException(1, "No MX record found for " + domain);
			}
			else
			{
				throw new SmtpException(2, "No MX record found for " + domain);
			}
		}
		
		SmtpException lastError = null;
		for(int i=0; i<mxRecords.size(); i++)
		{
			String smtpServer = mxRecords.get(i).toString();
			if ( smtpServer.equals("127.0.0.1") && System.getProperty("smtp.allowloopback", "false").equals("false") )
			{
				// Loopback delivery is skipped unless smtp.allowloopback is set.
				continue;
			}
			
			// MX hosts pointing at tarbaby.junkemailfilter.com are skipped unless allow.tarbaby is set.
			String mxHostName = mxRecords.get(i).getHostNameWithoutDot();
			if ( System.getProperty("allow.tarbaby", "false").equals("false") && 
					( mxHostName != null && mxHostName.equalsIgnoreCase("tarbaby.junkemailfilter.com") ) )
				continue;
			
			try
			{
				this.sendWithTls(smtpServer, rawEmailBytes, to, from);
				return;
			}
			catch(SmtpException se)
			{
				if ( se.getSeverity() != 2 ) 
				{
					throw se;
				}
				else
				{
					lastError = se;
				}
			}
		}
		
		if ( lastError != null )
		{
			// Servers that were supplied via MX record were not available.
			throw lastError;
		}
		else
		{
			throw new SmtpException(2, 0, "SMTP Server " + domain + " refused connection");
		}
	}
	
	/*
	 * The smtpServer may contain a port number, 
	 */
	public void sendWithTls(String smtpServer, MailMessage rawEmailBytes, String to, String from) throws ClientException
	{
		deliverToHost(smtpServer, rawEmailBytes, to, from, true);
	}
	
	/* With useTLS, STARTTLS is used when the receiver offers it. A failed
	 * handshake is fatal only when the recipient requires validated TLS,
	 * otherwise delivery is retried on the same host without TLS.
	 */
	public void deliverToHost(String smtpServer, MailMessage rawEmailBytes, String multipleRecipients, String from, boolean useTLS) 
			throws ClientException
	{
		if ( multipleRecipients == null || multipleRecipients.trim().length() == 0 )
			throw new SmtpException(1, 1002, "No recipient specified");

		List<String> toRecipientList = parseAddressList(multipleRecipients);
		if ( toRecipientList.size() == 0 )
			throw new SmtpException(1, 1002, "No recipient specified");
		
		// The first recipient decides the TLS requirement; all recipients
		// are assumed to share its domain.
		String to = toRecipientList.get(0);
		String domain = getDomain(to);

		String originalSmtp = smtpServer;
		HostPort hap = new HostPort(smtpServer, 25);
		int smtpPort = hap.port;
		smtpServer = hap.hostname;
		boolean haveToLogStartTLSSuccess = false;
		boolean tlsWasUsed = false;
		
		// Failure result used when the receiver does not offer STARTTLS
		DeliveryInfo tlsNotSupportedFR = new DeliveryInfo();
		tlsNotSupportedFR.address = "STARTTLS is not supported";
		tlsNotSupportedFR.status = 1;
		
		int stage = 1;
		tlsActive = false;
		try
		{	
			double smtpTimeoutInMinutes = Double.parseDouble(System.getProperty("velronia.smtp.socket.timeout", "2")); 
			try
			{
				setTimeout((int)(60000.0 * smtpTimeoutInMinutes));
				connect(smtpServer, smtpPort);
				setTimeout((int)(60000.0 * smtpTimeoutInMinutes));
			}
			catch(IOException ioe)
			{
				notifyFailure(smtpServer, rawEmailBytes, to, from, "No server listening on port " + smtpPort);
				SmtpException err = new SmtpException(2, 1004,
						"SMTP Server for domain [" + domain +"] refused connection." +
						" Receiving server's IP: " + smtpServer + ", port: " + smtpPort + ". Err: " + ioe.getMessage());
				err.setServer(smtpServer);
				err.setPort(smtpPort);
				err.setResponse(getReplyString());
				
				throw err;
			}
			
			if ( !SmtpReplyCodes.isSuccessReply(getReplyCode()) )
			{
				stage = 2;
				disconnect(); 
				notifyFailure(smtpServer, rawEmailBytes, to, from, "Server refused connection");
				SmtpException err = new SmtpException(2, 1005,
						"SMTP Server for domain [" + domain +"] did return a correct banner." + 
						" Receiving server's IP: " + smtpServer + ", port: " + smtpPort + "." +
						" Reply from server: " + getReplyString());
				err.setServer(smtpServer);
				err.setPort(smtpPort);
				err.setResponse(getReplyString());
				throw err;
			}

			stage = 3;
			boolean heloResult = ehlo();
			if ( !heloResult ) 
			{
				stage = 4;
				heloResult = helo();
				if ( !heloResult ) 
				{
					stage = 5;
					disconnect(); 
					notifyFailure(smtpServer, rawEmailBytes, to, from, "HELO or EHLO is not supported");
					SmtpException err = new SmtpException(1, 1006, 
							"EHLO or HELO command not supported by the server");
					err.setServer(smtpServer);
					err.setPort(smtpPort);
					err.setResponse(getReplyString());
					throw err;
				}
				
				serverCapabilities = 1;
			}
			else
			{
				boolean starttlsIsSupportedByReceiver = (serverCapabilities & 4) == 4;
				if ( starttlsIsSupportedByReceiver && useTLS )
				{
					DeliveryInfo exHolder = new DeliveryInfo();
					if ( !startTls(smtpServer, to, from, rawEmailBytes.getTlsRequired(to) == 1, exHolder) )
					{
						stage = 6;
						if ( rawEmailBytes.getTlsRequired(to) == 1 )
						{
							// Failed TLS handshake while MTA-STS is enabled, it is a permanent failure!
							notifyFailure(smtpServer, rawEmailBytes, to, from, exHolder.address);
							SmtpException err = new SmtpException(1, 1014, 
									"Unable to use STARTTLS", exHolder.error);
							err.setServer(smtpServer);
							err.setPort(smtpPort);
							err.setResponse(exHolder.address);
							MailMonitorDispatcher.getInstance().notifySent(from, to, smtpServer, exHolder);
							
							try{	sendReset(); }catch(Throwable t){ }
							disconnect();
							throw err;
						}
						else
						{
							// Failed TLS handshake while MTA-STS is NOT enabled: send to the same
							// server again without TLS.
							disconnect(); 
							MailMonitorDispatcher.getInstance().notifySent(from, to, smtpServer, exHolder);
							deliverToHost(originalSmtp, rawEmailBytes, multipleRecipients, from, false);
							return;
						}
					}
					else
					{
						if ( rawEmailBytes.getTlsRequired(to) == 1 || rawEmailBytes.getTlsRequired(to) == 2 )
						{
							haveToLogStartTLSSuccess = true;
							tlsWasUsed = true;
						}
					}
				}
				else if ( !starttlsIsSupportedByReceiver && useTLS )
				{
					if ( rawEmailBytes.getTlsRequired(to) == 1 )
					{
						// Encryption is required but the receiving server does not support it
						notifyFailure(smtpServer, rawEmailBytes, to, from, "STARTTLS is required but not supported");
						SmtpException err = new SmtpException(1, 1014, 
								"STARTTLS is not supported but is required.");
						err.setServer(smtpServer);
						err.setPort(smtpPort);
						err.setResponse("Encryption is required but not supported by the receiving end.");
						MailMonitorDispatcher.getInstance().notifySent(from, to, smtpServer, tlsNotSupportedFR);
						
						sendReset();
						disconnect();
						throw err;
					}
					else
					{
						// Receiving server does not support TLS, but MTA-STS validation is NOT enabled.
						haveToLogStartTLSSuccess = true;
						tlsWasUsed = false;
						CertMonitorHub.getInstance().notifyCertMonitors(to, from, null, null, null);
					}
				}
			}
			
			StringBuffer frBuffer = new StringBuffer();
			if ( !beginDataTransfer(frBuffer) )
			{
				try
				{
					sendReset();
					disconnect();
				}
				catch(IOException ioe) { throw new ClientException(ioe.getMessage(), ioe); }
				notifyFailure(smtpServer, rawEmailBytes, to, from, "Unable to send email to the server. " + frBuffer.toString());
				SmtpException err = new SmtpException(1, 
						1007, "Unable to send email to the server. " + frBuffer.toString());
				err.setServer(smtpServer);
				err.setPort(smtpPort);
				err.setResponse(frBuffer.toString());
				
				throw err;
			}
			
			stage = 7;
			int simpleResult = sendEnvelope(from, toRecipientList, rawEmailBytes);
			String reply = "";
			int replyCode = -1;
			if ( simpleResult > 0 )
			{
				reply = getReplyString();
				replyCode = getReplyCode();
				if ( replyCode == 554 && rawEmailBytes.getTlsRequired(to) == 1 )
				{
					reply = "Encryption was expected but was not available. ";
				}
				
				// Some reply codes mark a temporary failure
				int severityLevel = 1;
				if ( replyCode == 421 || replyCode == 441 )
				{
					severityLevel = 2;
				}
				
				if ( replyCode == 451 || replyCode == 450 ||
					 replyCode == 452 )
				{
					severityLevel = 2;
				}				
				
				try
				{
					sendReset();
					disconnect();
				}
				catch(IOException ioe) {}
				notifyFailure(smtpServer, rawEmailBytes, to, from, "Unable to send email to the server. " + reply );
				int retCode = -1;
				String param = "";
				if ( simpleResult == 1 ) 
				{
					retCode = 1009;
					param = "[" + from + "]";
				}
				if ( simpleResult == 2 ) 
				{
					retCode = 1010;
					param = "[" + to + "]";
				}
				if ( simpleResult == 3 ) retCode = 1011;
				if ( simpleResult == 4 )
				{
					retCode = 1014;
					LoggingFW.log(10000, "SMTP_TLS_NOT_USED", "From: " + from + ", To: " + to);
				}

				// 3 stands for data error, 1 bad from, 2 bad to
				SmtpException err = new SmtpException(severityLevel, retCode, "Unable to send email to the server. " + reply);
				err.setServer(smtpServer);
				err.setPort(smtpPort);
				err.setResponse(param + reply);
				
				throw err;
			}
			
			// TLS usage is logged only after the envelope was accepted.
			if ( haveToLogStartTLSSuccess ) 
			{
				MailMonitorDispatcher.getInstance().notifySentTls(from, to, smtpServer, tlsWasUsed, tlsNotSupportedFR);
			}
			
			notifySuccess(smtpServer, rawEmailBytes, to, from);
			stage = 8;
			
			sendReset();
			stage = 9;
			
			disconnect();
		}
		catch(IOException ioe) 
		{
			SmtpException err;
			try{	disconnect(); }catch(Throwable t){ }
			if ( ioe instanceof SmtpIoException )
			{
				err = new SmtpException(2, 
									1013, ioe.getMessage());
			}
			else if ( ioe instanceof MailException )
			{
				LoggingFW.log(10000, "DataTimedOut", "LCID: " + lcid + ", IP: " + remoteIp);
				err = new SmtpException(2, 
						1012, ioe.getMessage());
			}
			else
			{
				err = new SmtpException(1, 
									1012, 
									"Could not send email due to a network error. " + ioe.getMessage());
			}
			
			err.setServer(smtpServer);
			err.setPort(smtpPort);
			err.setResponse("Network error after stage: " + stage + ". Root cause: " + ioe.getMessage());
			if ( stage < 8 )
			{
				// We have failed before we completed data transaction, we are correct to throw an exception
				throw err;
			}
		}
	}
	
	protected boolean beginDataTransfer(StringBuffer failureReason) { return true; }
	
	/*
	 * Splits a comma separated address list, ignoring commas inside quoted names.
	 * Addresses that cannot be parsed or have no '@' are skipped.
	 */
	public static List<String> parseAddressList(String emailAddresses)
	{
		List<String> result = new ArrayList<String>();
		if ( emailAddresses == null || emailAddresses.trim().length() == 0 ) return result;
		
		StringBuilder currentEmail = new StringBuilder();
		boolean insideQuotes = false;
		for(int i=0; i<emailAddresses.length(); i++)
		{
			char c = emailAddresses.charAt(i);
			if ( c == '"' )
			{
				insideQuotes = !insideQuotes;
				currentEmail.append(c);
			}
			else if ( c == ',' && !insideQuotes )
			{
				// breakup an address whenever we are outside quotes that enclose the name of user
				try
				{
					String extracted = new InternetAddress(currentEmail.toString().trim()).getAddress();
					if ( extracted != null && extracted.length() > 0 && extracted.indexOf('@') > 0 ) result.add( extracted );
				}
				catch(AddressException ae) { /* Something is wrong with the address, so not adding it to our list */ }
				
				currentEmail.setLength(0);
			}
			else
			{
				currentEmail.append(c);
			}
		}
		
		try
		{
			String extracted = new InternetAddress(currentEmail.toString().trim()).getAddress();
			if ( extracted != null && extracted.length() > 0 && extracted.indexOf('@') > 0 ) result.add(extracted);
		}
		catch(AddressException ae) { /* Something is wrong with the address, so not adding it to our list */ }		
		
		return result;
	}

	private boolean startTls(String smtpServer, String to, String from, boolean enforceCertValidation, DeliveryInfo fr) 
	{
		try
		{
			int starttlsResponse = sendStartTls();
			if( SmtpReplyCodes.isSuccessReply(starttlsResponse) ) 
			{
				SSLSocketFactory factory = null;
				// A sender specific factory is used for mutual TLS when one is available.
				String mtlsDomain = null;
				String senderDomain = EmailSender.extractDomain(from);
				
				factory = MtlsCertificates.getInstance().createSocketFactory(senderDomain);
				if ( factory == null ) 
				{
					if ( !enforceCertValidation && System.getProperty("trust.every.cert.in.starttls", "true").equals("true") )
					{
						X509TrustManager gullibleTruster = new CertCollectingTrustManager();
						TrustManager[] trustAllCerts = {	gullibleTruster	};
						// create a gullible socket factory
						try
						{
							// create a factory
							SSLContext sc = SSLContext.getInstance("SSL");
							
							// And init it with a TrustManagers array that trusts everything.
							sc.init(null, trustAllCerts, new SecureRandom());
	
							// Get ourself a socket factory based on the trust manager above.
							factory = sc.getSocketFactory();
						}
						catch(Exception e)
						{
							LoggingFW.log(10000, this, "Unable to create gullible socket factor. " + e.getMessage());
							factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
						}
						
						fr.setCertInfo(((CertCollectingTrustManager)gullibleTruster).getCertificateInfo());
					}
					else
					{
						factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
					}
				}
				else
				{
					// key store or trust store were set up
					mtlsDomain = senderDomain;
				}
				
				// Begin TLS on the existing plain socket.
				String hAddress = socket.getInetAddress().getHostAddress();
				int lPort = socket.getPort();
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, hAddress, lPort, true);
				
				sslSocket.setUseClientMode(true);
				tunnelSocket = socket;
				socket = sslSocket;
				
				SSLSession sslSession = sslSocket.getSession();
				String tlsProtocol = sslSession.getProtocol();
				String cipherSuite = sslSession.getCipherSuite();
				initStreams(true, mtlsDomain);
				// Re-read the server capabilities over the secured connection
				ehlo();
				tlsActive = true;
				CertMonitorHub.getInstance().notifyCertMonitors(to, from, fr.getCertInfo(), tlsProtocol, cipherSuite);
			}
			
			return true;
		}
		catch(SSLHandshakeException sse)
		{
			if ( fr != null ) 
			{
				if ( enforceCertValidation )
				{
					fr.address = "MTA-STS is enabled for " + EmailSender.extractDomain(to) + " but SSL certificate is not trusted. Error: " + sse.getMessage();
				}
				else
				{
					fr.address = sse.getMessage();
				}
				
				fr.status = 4;
				fr.error = sse;
			}
			return false;
		}
		catch(IOException ioe) 
		{
			LoggingFW.log(30000, this, "Unable to start TLS connection to " + smtpServer + ", recipient: " + 
						(to == null ? "" : to) + ", sender: " + from + " - Error: " + ioe.getMessage());
			
			if ( fr != null ) 
			{
				fr.address = ioe.getMessage();
				fr.status = 6;
				fr.error = ioe;
			}
			return false;
		}
	}
	
	/**
	 * Sends the message data
	 *
	 *@param message            the email message to send
	 *@exception IOException    if an exception has occurred
	 */
	public boolean sendMessageData(MailMessage message) throws IOException
	{
		if ( !SmtpReplyCodes.isIntermediateReply(sendDataCommand()) )
			return false;

		BufferedOutputStream bout = new BufferedOutputStream(output);

		message.writeSmtpData(bout);
		bout.flush();

		try
		{
			if( !sendData() ) {
				return false;
			}
		}
		catch(IOException ioe)
		{
			if ( ioe instanceof SocketTimeoutException ) throw new MailException(ioe.getMessage(), ioe);
			else throw ioe;
		}
			
		return true;
	}
	
	public int sendEnvelope(String sender, List<String> recipients, MailMessage message) throws IOException
	{
		if( !mailFrom(sender) ) {
			return 1;
		}
		String recipient = recipients.get(0);
		if ( message.getTlsRequired(recipient) == 1 )
		{
			if ( !tlsActive )
			{
				this.replyFailed = true;
				this.lastReply = "554 Connection is not secure";
				this.lastReplyCode = 554;
				return 4; // the recipient requires TLS but the session is not encrypted
			}
		}

		boolean atLeastOneRecipientAdded = false;
		for(	int i=0; i<recipients.size(); i++ ) 
		{
		   recipient = recipients.get(i);
		   if( rcptTo(recipient) ) 
		   {
		      atLeastOneRecipientAdded = true;
		   }
		}
		if ( !atLeastOneRecipientAdded ) return 2;

		if( !sendMessageData(message) ) {
			return 3;
		}

		return 0;
	}

	/**
	 * see if receiving email server accept an email from particular sender. 
	 * Performs MAIL FROM command during a mail transaction.
	 */
	public boolean mailFrom(String from) throws IOException 
	{
		return SmtpReplyCodes.isSuccessReply(sendMailFrom("<" + from + ">"));
	}
}
