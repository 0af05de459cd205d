package app.mail;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import app.util.CommonUtils;

/**
 * Calling MimeMessage.saveChanges updates the Message-ID header. When the
 * system property custom.outbound.message-id.domain is set, see the
 * updateMessageID method in the implementation below: if the message already
 * has a message-id, don't create a new one. If the message doesn't have a
 * message-id, create one using that domain.
 * 
 *
 */
public class MessageIdMimeMessage extends MimeMessage {

	public MessageIdMimeMessage(Session session) {
		super( session );
	}
	
	@Override
	protected void updateMessageID() throws MessagingException {
		// The property is read on every save, so a change at runtime affects the next saveChanges
		// call.
		if( System.getProperty("custom.outbound.message-id.domain") == null ) {
			super.updateMessageID();
		} else {
			String msgId = getHeader( "Message-ID", "," );
			// An existing Message-ID is kept, so repeated saveChanges calls leave it unchanged.
			if( msgId != null ) {
				return;
			}
			String domain = System.getProperty("custom.outbound.message-id.domain");
			msgId =  "<" + CommonUtils.randomUuid() + "@" + domain + ">";
			setHeader( "Message-ID", msgId );
		}
	}
	
}
