package app.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velronia.syncrify.client.ClientException;

/** Mail as EmailSender sends it through an SMTP server: over SMTPS (security 2), and refused for a wrong password. */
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
}
