package com.velronia.embeddedtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tomcat harness as the README runs it: htdocs/ with its JKS keystore, the PKCS12 file for SNI, ports 9999, 9998 and 9997. */
class TestTC8Test {

	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** Sends GET / on a plain socket or one whose TLS handshake names the host (SNI); returns the answer after the certificate's subject. */
	static String get(int port, boolean secure, String sniHost) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		String subject = "";
		if (secure) {
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {}
				public void checkServerTrusted(X509Certificate[] chain, String type) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "127.0.0.1", port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setServerNames(sniHost == null ? List.of() : List.of(new SNIHostName(sniHost)));
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			subject = ((X509Certificate) ssl.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName() + "\n";
			socket = ssl;
		}
		try (Socket open = socket) {
			open.getOutputStream().write("GET / HTTP/1.0\r\nHost: testhost.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			InputStream in = open.getInputStream();
			return subject + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void answersOnItsHttpPortsAndOnHttpsWithBothCertificates(@TempDir Path dir) throws Exception {
		Path root = Files.createDirectories(dir.resolve("htdocs/webapps/ROOT"));
		Files.writeString(root.resolve("index.html"), "harness page");
		Path certs = Files.createDirectories(dir.resolve("htdocs/sslCert"));
		keytool("-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
				"-keystore", certs.resolve("synaman.keystore").toString(), "-storepass", "password", "-keypass", "password");
		Path pfx = dir.resolve("letenc.pfx");
		keytool("-genkeypair", "-alias", "sni", "-keyalg", "RSA", "-dname", "CN=testhost.example", "-storetype", "PKCS12",
				"-keystore", pfx.toString(), "-storepass", "password");

		Process harness = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtesttc.sni.cert.path=" + pfx, "-cp",
				System.getProperty("java.class.path"), TestTC8.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("harness.out").toFile()).start();
		try {
			for (int i = 0; i < 150 && !Files.readString(dir.resolve("harness.out")).contains("Start TC"); i++) {
				Thread.sleep(200);
			}
			assertTrue(get(9999, false, null).contains("harness page"));
			assertTrue(get(9998, false, null).contains("harness page"));
			String plain = get(9997, true, null);
			assertTrue(plain.startsWith("CN=localhost\n") && plain.contains("harness page"), plain);
			String sni = get(9997, true, "testhost.example");
			assertTrue(sni.startsWith("CN=testhost.example\n") && sni.contains("harness page"), sni);
		} finally {
			harness.destroy();
			harness.waitFor();
		}
	}
}
