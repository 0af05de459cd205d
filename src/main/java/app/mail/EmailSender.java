package app.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.velronia.syncrify.client.ClientException;
import config.CharsetMapper;
import app.mail.events.SmtpAuthenticator;
import app.mail.events.SmtpClient;
import app.regex.RegexUtils;
import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * JavaMail based wrapper for building and sending email messages.
 */
public class EmailSender implements SmtpBypass {
	protected boolean useSsl = false;
	protected int popPort = 110;

	protected MimeMessage lastMessage = null;
	protected String charset = null;
	protected String tag;
	protected boolean enabled = true;

	/**
	 * Extracts domain from an email address. Returns an empty string if it is
	 * null or blank, or if it can't find a domain in the input.
	 * 
	 * @param email
	 * @return
	 */
	public static String extractDomain(String email) {
		if (email != null && email.trim().length() != 0) {
			//
			// Use Sun's InternetAddress class to parse email address, if
			// possible.
			//
			try {
				InternetAddress address = new InternetAddress(email);
				email = address.getAddress();
			} catch (javax.mail.internet.AddressException e) {
				// If it fails, the string is handled manually.
			}
			int pos = email.indexOf("@");
			if (pos < 0)
				return "";
			else
				return email.substring(pos + 1, email.length());
		}
		return "";
	}

	/**
	 * Extracts the local part of an email address. Returns an empty string if it is
	 * null or blank. Also if it can't find a domain in the input, then it will
	 * return the original value passed in.
	 * 
	 * @param email
	 * @return
	 */
	public static String extractLocalPart(String email) {
		if (email != null && email.trim().length() != 0) {

			int pos = email.indexOf("@");
			if (pos < 0)
				return email;
			else
				return email.substring(0, pos);
		}
		return "";
	}
	
	protected boolean requiresAuth;

	// Flag to decide if the raw text of the message should be saved
	// before it is sent.
	protected String savedRawMessage = null;
	protected boolean saveSentCopy = false;

	protected Session session;
	protected String smtpHost = null;
	protected String smtpPassword = null;
	protected int smtpPort = 25;

	protected int securityMode;
	protected String smtpUser = null;
	protected Store store;

	protected String url = null;

	// Cache of mail folders.
	protected Hashtable<String, Folder> folderCache = new Hashtable<String, Folder>();
	
	protected boolean addBypassHeader = true; 

	public EmailSender() {
		this("", null, null, false);
	}
	
	/**
	 * Constructor. Specify the SMTP server.
	 */
	public EmailSender(
			String smtpHost,
			int smtpPort,
			String smtpUser,
			String smtpPassword,
			boolean requiresSmtpAuth, int security) {

		int pos;

		if (smtpUser == null)
			smtpUser = "";
		if (smtpPassword == null)
			smtpPassword = "";

		//
		// If no port number is given and the host name contains one, like
		// so mail.example:2525, then we need to extract that and set
		// the port number property
		//
		if (smtpPort < 0) {
			pos = -1;
			if (smtpHost != null && (pos = smtpHost.indexOf(":")) > 0) {
				this.smtpHost = smtpHost.substring(0, pos);
				try {
					this.smtpPort = Integer.parseInt(smtpHost.substring(pos + 1));
				}
				catch (NumberFormatException e) {
				}
			} else
				this.smtpHost = smtpHost;
		} else {
			this.smtpHost = smtpHost;
			this.smtpPort = smtpPort;
		}
		
		// Copy the values for later use. This has to be done
		// prior to the call to "configureProperties"
		mailConfig = new MailSettings();
		mailConfig.setOutgoingSecurity(security);
		mailConfig.setOutgoingHost(this.smtpHost);
		mailConfig.setOutgoingPort(this.smtpPort);
		mailConfig.setOutgoingUser(smtpUser);
		mailConfig.setOutgoingPassword(smtpPassword);
		mailConfig.setAuthRequired(requiresSmtpAuth);

		
		this.url = "";
		this.prefix = "";
		this.senderName = "";
		this.senderEmail = "";
		this.tag = "";

		requiresAuth = requiresSmtpAuth;
		
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;
		this.securityMode = security;
		
		configureProperties();
	}

	/**
	 * Constructor. Specify the SMTP server.
	 */
	public EmailSender(String smtpHost, String smtpUser,
			String smtpPassword, boolean requiresSmtpAuth) {
		this(smtpHost, smtpUser, smtpPassword, requiresSmtpAuth, 0);
	}

	public EmailSender(
			String smtpHost,
			String smtpUser,
			String smtpPassword,
			boolean requiresSmtpAuth, int security) {

		this(smtpHost, -1, smtpUser, smtpPassword, requiresSmtpAuth, security);
	}



	/**
	 * Attaches a set of files to the mail message object. This method will add
	 * files as MIME parts resulting in a multi-part message object.
	 * 
	 * @param msg
	 *            MIME message object which will get the attachments.
	 * @param attachedResources
	 *            List of inline attachments, java.io.File objects or file names to be attached.
	 * @return the number of resources passed in, or 0 if nothing was attached
	 */
	public int attachFiles(MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated) throws MessagingException {
		int size = 0;
		if (attachedResources == null || msg == null || attachedResources.size() == 0) {
			return size;
		}
		//
		// Separate the inline (related) attachments from the others, so that
		// they can be attached in two different batches.
		//
		List<Object> attachedResourcesMixed = new ArrayList<>();
		List<Object> attachedResourcesRelated = new ArrayList<>();
		
		// Bit flags keeping track of which kinds of attachments are present:
		// 1 = related, 2 = mixed.
		int attType = 0;
		for (int i=0; i< attachedResources.size(); i++) {
			if (attachedResources.get(i) instanceof BackupDefinition) {
				attType = attType | 1;
				attachedResourcesRelated.add(attachedResources.get(i));
			} else {
				attType = attType | 2;
				attachedResourcesMixed.add(attachedResources.get(i));				
			}
		}

		if (attType == 3) {
			// We have mixed mode, so place related attachments first
			addAttachments(msg, originalBody, attachedResourcesRelated, isHtml, true);
			addAttachments(msg, originalBody, attachedResourcesMixed, isHtml, false);
			return attachedResources.size();
		} else if (attType == 1) {
			// We have only related attachments to deal with
			addAttachments(msg, originalBody, attachedResourcesRelated, isHtml, true);
			return attachedResources.size();
		} else {	
			// We have only mixed attachments to deal with
			addAttachments(msg, originalBody, attachedResourcesMixed, isHtml, false);
			return attachedResources.size();
		}		
	}

	/**
	 * Adds one batch of attachments for the "attachFiles" method 
	 * 
	 * @param msg
	 * @param attachedResources
	 * @param isHtml
	 * @throws MessagingException
	 */
	private void addAttachments(MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated) throws MessagingException {
		MimeMultipart mp = new MimeMultipart();
		
		try {
			Object existingContents = msg.getContent();			
			if (existingContents != null) {
				
				//
				// Wrap the existing content as the first part of a new
				// multi-part message; the attachments are added below.
				//
				if (existingContents instanceof String) {

					if (originalBody == null) {						
						originalBody = (String) existingContents;
						isHtml = (msg.getContentType() != null && msg.getContentType().toLowerCase().contains("html"));
					}
					MimeBodyPart mbp1 = new MimeBodyPart();
					if (isHtml) {
						mbp1.setText(originalBody, "UTF-8", "html");
					} else {
						mbp1.setText(originalBody, "UTF-8");						
					}
					
					// If the attachments are related to HTML, then set the 
					// sub type appropriately.
					if (isRelated) {
						mp.setSubType("related");	
					}

					mp.addBodyPart(mbp1);	
					msg.setContent(mp);
										
				} else if (existingContents instanceof javax.mail.internet.MimeMultipart) {
					MimeMultipart ep = (MimeMultipart) existingContents;

					MimeBodyPart theNewPart = new MimeBodyPart();
					theNewPart.setContent(ep);

					mp.addBodyPart(theNewPart);
					msg.setContent(mp);
				}
			} else {
				LoggingFW.log(20000, this, "Existing content is null");
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Inside JavaMailWrapper.attachFiles. " + e.getMessage());
		}

		
		for (int i= 0; i<attachedResources.size(); i++) {
		
			File attachedFile = null;

			
			if (attachedResources.get(i) instanceof BackupDefinition) {

				BackupDefinition attachment = (BackupDefinition) attachedResources.get(i);					
				
				MimeBodyPart mbp = new MimeBodyPart();

				ByteArrayDataSource fds = new ByteArrayDataSource(attachment.getData(), attachment.getMimeType());
				mbp.setDataHandler(new DataHandler(fds));

				String attFileName = attachment.getFileName();
				if (attFileName != null && attFileName.startsWith("synEA_")) {
					attFileName = attFileName.substring("synEA_".length());
				}

				mbp.setFileName(attFileName);
				mbp.setContentID(attachment.getContentId());
				mbp.setDisposition("inline");
				
				mp.addBodyPart(mbp);
				
			} else {
				
				if (attachedResources.get(i) instanceof File) {
					attachedFile = (File) attachedResources.get(i);
				} else if (attachedResources.get(i) instanceof String) {
					attachedFile = new File(attachedResources.get(i).toString());
				}

				if (attachedFile != null && attachedFile.exists()) {
					
					MimeBodyPart mbp = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(attachedFile);
					mbp.setDataHandler(new DataHandler(fds));
					String attFileName = fds.getName();
					if (attFileName != null && attFileName.startsWith("synEA_")) {
						attFileName = attFileName.substring("synEA_".length());
					}
					mbp.setFileName(attFileName);
					mp.addBodyPart(mbp);

				}
	
			}

			
		}
		

	}

	/**
	 * Initializes the session with user authentication information.
	 */
	private void initSession(Properties props) {

		// Get session
		try {
			if (requiresAuth)
				session = Session.getInstance(props,
						new CredentialsAuthenticator(smtpUser, smtpPassword));
			else
				session = Session.getInstance(props, null);

			if (url.length() > 0) {

				LoggingFW.log(10000, this, "Connecting using URL: " + url);

				if (mailConfig.getTimeout() == 3) {
					// This account type uses the IMAP store directly
					store = session.getStore("imap");
				} else {
					URLName urln = new URLName(url);

					store = session.getStore(urln);
				}
			}
		} catch (NoSuchProviderException nspe) {
			LoggingFW.log(40000, this, nspe.getMessage(), nspe);
		}

		if (LoggingFW.isDebugEnabled("JavaMailWrapper")) {
			if (session != null)
				session.setDebug(true);
		}

	}

	public MimeMessage buildMessage(String to, String cc, String bcc,
			String subject, String body, boolean html, List<?> files) throws ClientException {
		
		MimeMessage msg = createMessage(to, cc, bcc, subject, body);
		if (msg == null)
			return null;
		//
		// Set text as HTML
		//
		if (html) {
			try {
				if (charset != null)
					msg.setContent(body, "text/html; charset=" + charset);
				else
					msg.setText(body, "UTF-8", "html");
			} catch (MessagingException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		//
		// Attach all the files -- if necessary
		//
		if (files != null) {
			try {
				attachFiles(msg, body, files, html, false);
			} catch (MessagingException ex1) {
				throw new ClientException(ex1.getMessage(), ex1);
			}
		}
		return msg;
	}





	public Session getSession() {
		return session;
	}

	/**
	 * Builds the mail properties for the configured SMTP server and
	 * initializes the session with them.
	 */
	protected void configureProperties() {

		Properties props = new Properties();		
		String smtpProt = securityMode == 2 ? "smtps" : "smtp"; 
		if (smtpHost != null) {
			props.put("mail." + smtpProt + ".host", smtpHost);
		}
		props.put("mail." + smtpProt + ".port", smtpPort+"");
		props.put("mail." + smtpProt + ".connectiontimeout", "60000");
		props.put("mail." + smtpProt + ".timeout", "60000");
				
		String popProt = useSsl ? "pop3s" : "pop3";
		String imapProt = useSsl ? "imaps" : "imap";
		props.put("mail." + popProt + ".connectiontimeout", "60000");
		props.put("mail." + popProt + ".timeout", "60000");
		props.put("mail." + imapProt + ".connectiontimeout", "60000");
		props.put("mail." + imapProt + ".timeout", "60000");
		if (mailConfig.getTimeout() != 3) {
			props.put("mail." + imapProt + ".port", popPort +"");
			props.put("mail." + popProt + ".port", popPort +"");
		}

		
		if (mailConfig.getTimeout() != 0 &&
				mailConfig.getTimeout() != 3) {
			props.put("mail.pop3.starttls.enable", "true");
			props.put("mail.imap.starttls.enable", "true");			
		}
		
		// Allows forcing the TLS protocol versions used for SMTP.
		if (System.getProperty("syn.preferred.tls.version") != null && System.getProperty("syn.preferred.tls.version").trim().length() > 0) {
			props.put("mail.smtp.ssl.protocols",  System.getProperty("syn.preferred.tls.version"));
		}			

		//
		// Certificate errors are ignored by default. This can be turned off
		// with the "ignore.certificate.errors.in.smtp" system property.
		//
		if (securityMode != 0) {									
			if(System.getProperty("ignore.certificate.errors.in.smtp", "true").equalsIgnoreCase("true")) {
				props.put("mail.smtp.ssl.checkserveridentity", "false");
				props.put("mail.smtp.ssl.trust", "*");
				props.put("mail.smtps.ssl.checkserveridentity", "false");
				props.put("mail.smtps.ssl.trust", "*");
			}			

			if (securityMode == 1) {
				props.put("mail." + smtpProt + ".starttls.enable", "true");
			}			
		}

		
		// Configure  -- mail.pop3.ssl etc.
		if (useSsl || System.getProperty("trust.server.for.starttls", "false").equals("true")) {
			if(System.getProperty("ignore.certificate.errors.in.popimap", "true").equalsIgnoreCase("true")) {
				props.put("mail.pop3.ssl.checkserveridentity", "false");				
				props.put("mail.pop3.ssl.trust", "*");
				props.put("mail.imap.ssl.checkserveridentity", "false");
				props.put("mail.imap.ssl.trust", "*");
				props.put("mail.pop3s.ssl.checkserveridentity", "false");
				props.put("mail.pop3s.ssl.trust", "*");
				props.put("mail.imaps.ssl.checkserveridentity", "false");
				props.put("mail.imaps.ssl.trust", "*");
			}
			
			props.put("mail." + popProt + ".starttls.enable", "true");
			props.put("mail." + imapProt + ".starttls.enable", "true");					
		}
		
		// Optional host name announced in HELO/EHLO.
		String heloHost = System.getProperty("mail.smtp.localhost");
		if (heloHost != null && heloHost.length()>0) {			
			props.put("mail." + smtpProt + ".localhost", heloHost);
		}

		if (requiresAuth) {
			props.put("mail." + smtpProt + ".auth", "true");
		}

		String forgedEnvelopeFrom = System.getProperty("global.envelope.sender.for.emails");
		if (forgedEnvelopeFrom != null && !forgedEnvelopeFrom.isEmpty()) {
			props.put("mail." + smtpProt + ".from", forgedEnvelopeFrom);
		}
		
		if (mailConfig.getIncomingHost() != null) {
			if (mailConfig.getTimeout() == 3) {
				// IMAP over SSL with OAuth 2 authentication
				props.put("mail.imap.ssl.enable", "true");
				props.put("mail.imap.auth.mechanisms", "XOAUTH2");
				
				props.put("mail.imaps.ssl.enable", "true");
				props.put("mail.imaps.sasl.enable", "true");
				props.put("mail.imaps.port", "993");
				props.put("mail.imaps.auth.login.disable", "true");
				props.put("mail.imaps.auth.plain.disable", "true");			
			}
		}
		
		if (mailConfig.getOutgoingPassword() != null && mailConfig.getOutgoingSecurity() == 3) {
			props.put("mail.smtp.auth.mechanisms","XOAUTH2");
			props.put("mail.smtp.sasl.mechanisms.oauth2.oauthToken", mailConfig.getOutgoingPassword());
			props.put("mail.smtp.port", mailConfig.getOutgoingPort());
			props.put("mail.smtp.starttls.enable","true");
			props.put("mail.smtp.auth", "true");
		}
		//
		// Initialize session with user authentication information
		//
		initSession(props);
		
	}	





	protected MailSettings mailConfig;
	protected String prefix;
	protected String senderName;

	protected String senderEmail;

	/**
	 * Opens a plain text MIME message with the intended message.
	 */
	protected MimeMessage createMessage(String to, String cc, String bcc,
			String subject, String msg) throws ClientException {
		return createMessage(to, cc, bcc, subject, msg, false);
	}

	/**
	 * Opens a MIME message with the intended message.
	 */
	protected MimeMessage createMessage(String to, String cc, String bcc,
			String subject, String msg, boolean isHtml) throws ClientException {
		
		// JavaMail objects
		Session session = null;
		session = getSession();

		if (session == null)
			throw new ClientException("No session available. Must establish connection first");
		
		// Create a message
		MimeMessage message = new MessageIdMimeMessage(session);

		if (to == null || to.trim().equals("")) {
		    if (cc == null || cc.trim().equals("") ) {
		        if (bcc == null || bcc.trim().equals("")) {
		            throw new ClientException("No recipient specified");
		        } 
		    }
		}

		try {

			InternetAddress[] toAddr = null, ccAddr = null, bccAddr = null;

			// Primary recipients
			if (to != null) {
			    toAddr = InternetAddress.parse(to, false);
			    message.setRecipients(Message.RecipientType.TO, toAddr);
			}

			if (cc != null) {
				ccAddr = InternetAddress.parse(cc, false);
				// Secondary recipients
				message.setRecipients(Message.RecipientType.CC, ccAddr);
			}

			if (bcc != null) {
				bccAddr = InternetAddress.parse(bcc, false);
				// 	Blind secondary recipients
				message.setRecipients(Message.RecipientType.BCC, bccAddr);
			}

			// Subject
			if (subject != null) {				
				message.setSubject(subject, "UTF-8");
			}

			URLName u = new URLName(url);
			LoggingFW.log(10000, this, "Host name = " + u.getHost() + ", user name = "
					+ u.getUsername());
			message.setFrom(new InternetAddress(senderEmail, senderName));
			message.setSentDate(new Date(
					System.currentTimeMillis()));
			
			
			// Body
			if (msg != null) {
				if (isHtml) {
					message.setText(msg, "UTF-8", "html");
				} else {
					message.setText(msg, "UTF-8");
				}
			}
			
			if (addBypassHeader) {
				message.addHeader("X-BYPSHEADER", EmailSender.buildBypassHeaderValue());
			}
			
			return message;
		} catch (UnsupportedEncodingException uee) {
			throw new ClientException(uee.getMessage(), uee);			
		} catch (AddressException ae) {
			throw new ClientException(ae.getMessage());
		} catch (MessagingException me) {
			throw new ClientException(me.getMessage());
		}
		

	}

	/**
	 * Sends a JavaMail message to all of its recipients.
	 */
	public boolean send(Message msg) throws ClientException {
		try {
			return sendMessage(msg,msg.getAllRecipients());			
		} catch (MessagingException e) {
			throw new ClientException(e.getMessage(), e);
		}
	}

	/**
	 * Sends a JavaMail message to the given recipients over the SMTP transport.
	 */
	public boolean sendMessage(Message msg, Address[] recipientList)
			throws ClientException {

		if (saveSentCopy) {
			try {
				savedRawMessage = toText((MimeMessage) msg);
			} catch (Exception e) {
				LoggingFW.log(40000, this,
						"Unable to save RFC822 compliant message before sending message out. " + e.getMessage());
			}
		}		
		try
		{							
			Transport tran = session.getTransport(securityMode == 2 ? "smtps" : "smtp" );
			
			// Connect to the SMTP server if not already connected.
			if (!tran.isConnected()) {
				try {
					tran.connect();
                } catch (MessagingException me) {
                    throw new ClientException("Unable to connect to remote SMTP server. "+me.getMessage(), 1);
                }
			}			
			
			msg.saveChanges();
						
			lastMessage = (MimeMessage)msg;
			
			if (recipientList == null) {
				LoggingFW.log(30000, this, "Examplesoft mail was asked to send email but the recipient list was null. msg.toString ==> " +  msg.toString());
			} else {			
				// Logs SMTP session activity; it implements several
				// listener interfaces, so it is added to each.
				SmtpTransportLogger catcher = new SmtpTransportLogger();
				catcher.logSessionStart(smtpHost, smtpUser);
				
				tran.addTransportListener(catcher);
				tran.addConnectionListener(catcher);
				tran.sendMessage(msg, recipientList);
			}
			
			tran.close();
			return true;
		}
		catch (MessagingException me)
		{
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append(me.getMessage());
			if (me.getNextException() != null)
				errorMessage.append(" - ").append(me.getNextException().getMessage());
			
			throw new ClientException(errorMessage.toString(), me);
		}
	}

	/**
	 * Builds a MIME message and sends it.
	 */
	public boolean sendEmail(String to, String cc, String bcc, String subject, String msg, boolean html, List<?> files)
			throws ClientException {
		
		if (msg == null)
			throw new ClientException("Email body cannot be null");

		MimeMessage message = buildMessage(to, cc, bcc, subject, msg, html, files);
		send((Message)message);
		return true;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}	

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Extracts the charset from the content of a Content-Type header and
	 * returns its equivalent java supported name.
	 */
	public static String getJavaCharset(String contentType) {

		return parseCharset(contentType, true);
	}

	/**
	 * Parses the value of the content-type header and extracts the name of the
	 * character set from it.
	 */
	public static String parseCharset(String contentType,	boolean convertToJava) {

		if (contentType == null)
			return "";

		try {
			String regex = "charset[\\s]?=[\\s]?['\"]?(([^\\s;'\"]*))";
			String charset = RegexUtils.extractGroup(contentType, regex, 1, 2);

			if (charset != null && charset.length() > 0) {
				String answer;
				if (convertToJava)
					answer = CharsetMapper.toJavaCharset(charset);
				else
					answer = charset;
				return answer;
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static byte[] toBytes(MimeMessage message) {
		byte[] messageBytes = null;

		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			message.writeTo(output);

			messageBytes = output.toByteArray();

		} catch (MessagingException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage() + ", rootClass: "
					+ ex.getClass().getName());
		}
		return messageBytes;
	}

	/**
	 * Extract the message as text
	 */
	public static String toText(MimeMessage message) {
		byte[] messageBytes = null;

		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			message.writeTo(output);

			messageBytes = output.toByteArray();

			try {
				String contentType = message.getContentType();
				String mimeType = EmailSender.getJavaCharset(contentType);

				if (mimeType == null || mimeType.trim().length() == 0) {
					LoggingFW.log(10000, "JavaMailWrapper",
							"Charset could not be parsed. " + message.getContentType());
					return new String(messageBytes);
				} else {
					return new String(messageBytes, mimeType);
				}

			} catch (Exception e) {
				LoggingFW.log(30000, "JavaMailWrapper",
						"No character encoding found for " + message.getEncoding()
								+ " will replace it will default encoding. Content type: "
								+ message.getContentType());
			}			

			return new String(messageBytes);

		} catch (MessagingException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
			return "";
		} catch (IOException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
			return "";
		}
	}

	/**
	 * Builds the value of the X-BYPSHEADER header from a random number.
	 */
	public static String buildBypassHeaderValue() {
		int random = CommonUtils.randomInt(1000, 10000);
		return (magicNumber * random + "." + random);
	}

	/**
	 * Returns true if the candidate contains an '@' and parses as a strict
	 * address list.
	 */
	public static boolean isValidEmail(String candidate) {
		if (candidate == null || (candidate.indexOf("@") == -1))
			return false;
		
		try {
			InternetAddress.parse(candidate, true);
		} catch (AddressException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a message with a temporary sender for the given host and, if
	 * requested, sends it. A host is required only when sending.
	 */
	public static MimeMessage createRawMessage(
			String body, String subject, String recipient, String cc, String bcc,
			String senderName,
			String senderEmail, 
			boolean isHtml, 
			boolean prepareAndSend, 
			boolean sendXByPassHeader, 
			String emailHost, 
			String envMailFrom, List<?> files
			) 
	throws ClientException {
 
    	if ((emailHost != null && !(emailHost.trim().length() == 0)) || prepareAndSend == false) { 
		
			EmailSender smail = new EmailSender(emailHost, "", "", false);
			smail.setSenderName(senderName);
			smail.setSenderEmail(senderEmail);
			smail.addBypassHeader = sendXByPassHeader;
			
			try {

				MimeMessage msg = smail.buildMessage(recipient, cc, bcc, subject, body, isHtml, files);

                // Use the envelope sender only if it is a valid address.
                if (envMailFrom != null && envMailFrom.trim().length() > 0) {
                	boolean isValidEmail = isValidEmail(envMailFrom);
                	if (isValidEmail) {
                		msg.setSender(new InternetAddress(envMailFrom));
                	}
                }				          
	                
				if (prepareAndSend) {
					smail.send((Message) msg);
				}
				
				return msg;
			} catch (javax.mail.MessagingException me) {
				throw new ClientException(me.getMessage(), me);
			}
    		
    	} else {
    		throw new ClientException("No MX record found for domain '"
    				+ EmailSender.extractDomain(recipient)
    				+ "'. Most likely cause of this error is either an invalid domain name or a "
    				+ "misconfiguration in DNS.");
    	}
    	
    }

    /**
     * Sends a raw email through the SMTP client without authentication.
     */
    public static boolean sendRaw(String server, MailMessage rawEmail, String to, String from) throws ClientException {
    	return sendRawWithAuth(server, rawEmail, to, from, null, null);
    }
    
	/**
     * Sends a raw email through the SMTP client. The destination server is taken
     * from the X-SMDestinationServer header if present, else from custom routing
     * when no server is given.
     */
	public static boolean sendRawWithAuth(String server, MailMessage rawEmail, String to, String from, String authUserId, String authPwd) throws ClientException {

		SmtpClient sClient ;
		// Use an authenticating client when credentials are given
		if ((authUserId != null && !authUserId.isEmpty()) && authPwd != null) {
			sClient = new SmtpAuthenticator();
			((SmtpAuthenticator)sClient).setUserId(authUserId);
			((SmtpAuthenticator)sClient).setPassword(authPwd);
		} else {
			sClient = new SmtpClient();
		}
		
        String headerText = rawEmail.getHeaders();
		if (headerText != null && headerText.length() > 0) {
			InternetHeaders iHeaders = null;
			try {
				iHeaders = new InternetHeaders(CommonUtils.stringStream(headerText));
				// The destination server may be given in the "X-SMDestinationServer" header
				String serverIP = iHeaders.getHeader("X-SMDestinationServer", null);
				if (serverIP != null && serverIP.indexOf(':') > 0 ) {
					// server IP contains a port number; accept it if
					// it is an IPv4 address followed by a number.
					DelimitedTokens tokens = new DelimitedTokens(serverIP, ":");
					if (CommonUtils.isIpv4(tokens.getToken(0)) && CommonUtils.isInt(tokens.getToken(1))) {
						server = serverIP;
					}
				} else {
					// Checking for IPv6
					if (CommonUtils.isIpAddress(serverIP, true)) {
						server = serverIP;
					}
				}
				if (serverIP != null) {
					// Remove the header so that it is not sent out to 3rd party servers.
					rawEmail.removeHeader("X-SMDestinationServer");
				}
			} catch (MessagingException me) {
			}
		}
		
		if (server == null || server.trim().length() == 0) {
			// Nothing was given, so ask the custom routing for the
			// server to push the mail to.
			server = CustomSmtpRouting.getInstance().route(to, from, headerText);
		}

		if (server != null && server.trim().length() != 0) {
			sClient.sendWithTls(server, rawEmail, to, from);
		} else {
			// There's no custom routing, so we leave the decision to the client.
			sClient.deliver(rawEmail, to, from);
		}
		return true;
	}
	
}
