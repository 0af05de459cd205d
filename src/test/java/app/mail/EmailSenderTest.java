package app.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velronia.syncrify.client.ClientException;

import app.mail.events.DeliveryInfo;
import app.mail.events.MailMonitor;
import app.mail.events.MailMonitorDispatcher;
import app.mail.events.SmtpAuditListener;
import app.mail.events.SmtpAuditListeners;

/**
 * Mail as EmailSender sends it through an SMTP server: over SMTPS (security 2), and refused for a wrong password; a raw
 * message pushed to a server tells the registered mail monitor and audit listener.
 */
class EmailSenderTest {

	@Test
	void smtpsDeliversAndAWrongPasswordIsRefused() throws Exception {
		GreenMail server = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
		server.start();
		try {
			server.setUser("bob@example.com", "bob", "secret");
			EmailSender smtps = new EmailSender("127.0.0.1", server.getSmtps().getPort(), "bob", "secret", true, 2);
			smtps.setSenderEmail("bob@example.com");
			smtps.sendEmail("ann@example.com", null, null, "Backup report", "All files sent.", false, null);
			assertEquals("Backup report", server.getReceivedMessages()[0].getSubject());

			EmailSender wrong = new EmailSender("127.0.0.1", server.getSmtp().getPort(), "bob", "not-it", true, 0);
			wrong.setSenderEmail("bob@example.com");
			assertThrows(ClientException.class, () -> wrong.sendEmail("ann@example.com", null, null, "Other", "x", false, null));
			assertEquals(1, server.getReceivedMessages().length);
		} finally {
			server.stop();
		}
	}

	@Test
	void rawMailReportsToTheRegisteredMonitorAndAuditListener() throws Exception {
		GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		server.start();
		List<String> heard = new ArrayList<String>();
		MailMonitorDispatcher.getInstance().setMonitor(new MailMonitor() {
			public void onMailSent(String emailId, String emailAddress, String mtaName, DeliveryInfo info) {
			}
			public void onMailSentTls(String emailId, String emailAddress, String mtaName, boolean tlsUsed, DeliveryInfo info) {
				heard.add("monitor " + emailAddress + " tls " + tlsUsed);
			}
		});
		Logger.getLogger("SMTP_SUCCESS_AUDIT_TRAIL").setLevel(Level.DEBUG); // the audit trail is on
		SmtpAuditListeners.getInstance().addListener(new SmtpAuditListener() {
			public void onSuccess(String smtpServer, MailMessage rawEmailBytes, String to, String from, boolean isSecure, boolean viaHttp, int outLcid) {
				heard.add("audit " + to);
			}
			public void onFailure(String smtpServer, MailMessage rawEmailBytes, String to, String from, String reason, int outLcid) {
			}
		});
		try {
			MailMessage message = new MailMessage("Subject: Report\r\nFrom: bob@example.com\r\n\r\nAll files sent.\r\n".getBytes("UTF-8"));
			EmailSender.sendRaw("127.0.0.1:" + server.getSmtp().getPort(), message, "ann@example.com", "bob@example.com");
			assertEquals("Report", server.getReceivedMessages()[0].getSubject());
			assertEquals(List.of("monitor ann@example.com tls false", "audit ann@example.com"), heard);
		} finally {
			server.stop();
		}
	}
}
