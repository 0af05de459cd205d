/*
 * Writes JavaMail connection and delivery events to the SMTP_TRANSPORT log at level 10000. Every
 * connection callback routes to one method that maps the event type to a fixed-width tag. Every
 * delivery callback routes to another method, which logs the invalid, sent and unsent address
 * groups, each with the message subject.
 */
package app.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public class SmtpTransportLogger implements ConnectionListener, TransportListener {

	@Override
	public void closed(ConnectionEvent e) {
		logConnectionEvent(e);
		
	}

	@Override
	public void disconnected(ConnectionEvent e) {
		logConnectionEvent(e);
		
	}

	/**
	 * The tag comes from the event's own type, not from which callback fired, and any other type
	 * logs nothing.
	 */
	private void logConnectionEvent(ConnectionEvent e) {
		if( e.getType() == ConnectionEvent.CLOSED )
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[CLOSED        ]" );
		else if( e.getType() == ConnectionEvent.DISCONNECTED )
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[DISCONNECTED  ]" );
		else if( e.getType() == ConnectionEvent.OPENED )
			LoggingFW.log(10000, "SMTP_TRANSPORT", "[OPENED        ]" );
	}

	private void logTransportEvent(TransportEvent e) {
		String subject;
		// Reading the subject may throw, so the failure is turned into text and the addresses are
		// still logged.
		try {
			subject =  e.getMessage().getSubject();
		} catch( Throwable t) {
			subject = "Subject not available due to " + t.getMessage();
		}
		logAddresses( e.getInvalidAddresses(), "[INVALID EMAIL ]", subject );
		logAddresses( e.getValidSentAddresses(), "[MESSAGE SENT  ]", subject );
		logAddresses( e.getValidUnsentAddresses(), "[MESSAGE UNSENT]", subject );
	}
	
	private boolean logAddresses( Address[] list, String emailType, String subject ) {
		// A null group logs nothing and returns false, while an empty array still logs the tag
		// with no addresses.
		if( list != null ) {
			StringBuffer sb = new StringBuffer();
			Address add;
			int l = list.length;
			for( int i=0; i<l; i++ ) {
				add = list[i];
				if( i == 0 )
					sb.append( add.toString() );
				else
					sb.append( ", " ).append( add.toString() );
			}
			LoggingFW.log(10000, "SMTP_TRANSPORT", emailType + " " + sb.toString() + " [" + subject + "]" );
			return true;
		}
		return false;
	}
	
	public void logSessionStart(String server, String user) {
		LoggingFW.log(10000, "SMTP_TRANSPORT", "----------- New session to " + server + " -----------"   );
	}
	
	@Override
	public void messageDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	@Override
	public void messageNotDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	@Override
	public void messagePartiallyDelivered(TransportEvent e) {
		logTransportEvent(e);
	}

	@Override
	public void opened(ConnectionEvent e) {
		logConnectionEvent(e);
	}

}
