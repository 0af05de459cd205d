package ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import ldap.LdapWizardFactory.AuthenticatorType;

/** A Zimbra directory login (UnboundID in memory, on loopback): an address that ends in :636 is reached over LDAPS. */
class ZimbraLdapAuthenticatorTest {

	@Test
	void addressOnPort636LogsInOverLdaps() throws Exception {
		try (ServerSocket free = new ServerSocket(636, 1, InetAddress.getLoopbackAddress())) {
		} catch (IOException e) {
			assumeTrue(false, "port 636 can't be had here: " + e.getMessage());
		}
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("localhost", "PKCS12");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "PKCS12", null), null);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 636, ssl.createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: uid=zed,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: zed", "cn: Zed", "sn: Z", "userPassword: zedpw");
		directory.startListening();
		try {
			Authenticator2 zimbra = LdapWizardFactory.getInstance().getAuthenticator(AuthenticatorType.ltZimbra);
			assertEquals("zed", zimbra.authenticate("zed", "zedpw", null, "127.0.0.1:636", "dc=example,dc=com").getUserId());
			assertNull(zimbra.authenticate("zed", "wrong", null, "127.0.0.1:636", "dc=example,dc=com"));
		} finally {
			directory.shutDown(true);
		}
	}
}
