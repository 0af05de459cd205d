/*
 * Sends mail for the application and reports the outcome as 1 when sent directly over SMTP, 2 when
 * sent through the WebSMTP fallback, or 3 on failure. The short sendEmail overloads send from the
 * configured admin address and delegate to sendEmailViaSmtp. That method picks a transport from
 * the authType setting: client certificate ("csc"), OAuth ("oauth") or the default. Any failure
 * falls back to WebSmtpSender when both the caller and the useWebSmtp setting allow it. The class
 * passes itself to WebSmtpSender as the Grantor, and isGranted answers through EmailAvailability.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.handler.OAuthHandler;

import java.io.File;
import java.util.List;

import javax.mail.internet.MimeMessage;

import com.velronia.syncrify.client.ClientException;
import app.mail.MailMessage;

import app.dalleto.DalleTo2;
import app.dalleto.DalleToStore;
import app.util.Grantor;
import app.util.WebSmtpSender;
import config.AppSettings;

public class EmailSender implements Grantor {
	
	/**
	 * Holds the message of the most recent failure; a later success does not reset it.
	 */
	private String lastError = null;
	
	public String getLastError() {
		return lastError;
	}
	
	public int sendEmail(String recipient, String subject, String body){
		return sendEmail(recipient, subject, body, false);
	}
	
	public int sendEmail(String recipient, String subject, String body, boolean inHtml){
		try {
			// Sender name comes from adminEmailSender, or "Syncrify Backup" when unset, with empty
			// cc and bcc and no attachments. Because throwExceptionIfFailed is false here,
			// failures normally come back as 3 rather than as an exception.
			return sendEmailViaSmtp(AppSettings.getInstance().getString("adminEmail"),
					 AppSettings.getInstance().getStringOrDefault("adminEmailSender", "Syncrify Backup"),
					 recipient, 
					 "", 
					 "", 
					 subject, 
					 body, 
					 null,//attachments 
					 inHtml, 
					 true, //useWebSmtpIfPossible 
					 false);
		} catch (ClientException e) {
			LoggingFW.log(40000,this, "Unable to send email. TSHNH - " + e.getMessage());
			return 3;
		}
	}
	
	public int sendEmailViaSmtp(String senderEmail, 
			String senderName,
			String recipient, 
			String cc, 
			String bcc, 
			String subject, 
			String body, 
			List<File> attachments, 
			boolean inHtml, 
			boolean useWebSmtpIfPossible, 
			boolean throwExceptionIfFailed) throws ClientException {
		
		try {
			// Host and port are joined as "server:port", with port 587 when smtpPort is unset.
			String smtpHost  = AppSettings.getInstance().getString("smtpServer") + ":" + AppSettings.getInstance().getInt("smtpPort",587) ;
			//check if client certificate is used for authentication
			boolean useClientSideCert =  AppSettings.getInstance().getStringOrDefault("authType", "ba").equals("csc");
			if(useClientSideCert){
					MimeMessage mMsg =
								app.mail.EmailSender.createRawMessage(body, subject, recipient, cc, bcc, senderName, senderEmail, inHtml, false, false, smtpHost, null, attachments);
					MailMessage rawEmail = new MailMessage(app.mail.EmailSender.toBytes(mMsg));
					// A false result from sendRaw does not end the attempt; control continues into
					// the OAuth or default transport below.
					if (app.mail.EmailSender.sendRaw(smtpHost,rawEmail, recipient, senderEmail)) {
						return 1; 
					}
					//fall through and try the other methods
			}
			
			boolean isOAuthUsed = AppSettings.getInstance().getStringOrDefault("authType", "ba").equals("oauth");
			app.mail.EmailSender mailer;
			if(isOAuthUsed) {
				// Only the first stored DalleTo2 entry supplies the OAuth account. When none
				// exists the method returns 3 at once and skips the WebSMTP fallback.
				DalleTo2 dalleTo = DalleToStore.getInstance().getFirstDalleTo();
				if(dalleTo==null) {
					LoggingFW.log(40000,this, "OAuth is enabled but is not configured.");
					lastError= "OAuth is enabled but is not configured.";
					return 3;
				}
				new OAuthHandler().refreshAccessTokenIfNotExpired(dalleTo);
				mailer =  new app.mail.EmailSender(smtpHost, dalleTo.getUid(), dalleTo.getOauthAccessToken(), true, 3);
			}else {
				mailer = WorkerHandler.getMailer(senderName);
				// When SendEmailsOnBehalfOf is on, mail.smtp.from sets the envelope sender to
				// adminEmail while the visible sender stays senderEmail.
				if(AppSettings.getInstance().getBoolean("SendEmailsOnBehalfOf") ){
					mailer.getSession().getProperties().put("mail.smtp.from", AppSettings.getInstance().getString("adminEmail") );
				}
			}
			// The adminEmailSender setting takes precedence over the senderName argument, which is
			// used only when the setting is absent.
			mailer.setSenderName(AppSettings.getInstance().getStringOrDefault("adminEmailSender", senderName));
			mailer.setSenderEmail(senderEmail);
			mailer.setCharset("UTF-8");
			mailer.sendEmail(recipient, cc, bcc, subject, body, inHtml, attachments);
			return 1;
		} catch (Throwable e) {
			if ((useWebSmtpIfPossible) && 
					(AppSettings.getInstance().getBoolean("useWebSmtp"))){
				
				WebSmtpSender wClient = new WebSmtpSender();
				int retValue = wClient.sendEmail(1, 
																AppSettings.getInstance().getString("company"),
																AppSettings.getInstance().getString("sn"),
																senderEmail, 
																senderName, 
																recipient, 
																subject, 
																body, 
																inHtml, 
																this, //use this instance as a Grantor
																attachments);
				// WebSMTP results 1 and 2 both count as delivered and map to this class's code 2.
				// Any other value falls through to the failure handling below.
				if ((retValue==1) ||
						(retValue==2)){
					return 2;
				}
				if (retValue == -4){
					LoggingFW.log(30000, this, "Unable to send email via WebSMTP. Support expired.");
				}
			}
			if (throwExceptionIfFailed){
				// Only a ClientException is rethrown; any other Throwable is logged and returns 3
				// even when throwExceptionIfFailed is true.
				if (e instanceof ClientException){
					ClientException se = (ClientException) e;
					throw se;
				}
			}
			LoggingFW.log(40000, this, e.getClass().getName() + " - Unable to send email. " + e.getMessage());
			lastError = e.getMessage();
			return 3;
		}
	}

	@Override
	public boolean isGranted() {
		return new EmailAvailability().isAvailable();
	}

}
