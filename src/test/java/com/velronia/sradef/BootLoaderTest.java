package com.velronia.sradef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import app.util.ZipArchiver;

/**
 * The web framework server as its administrator runs it: BootLoader in an install folder unpacked from WebDocs.zip,
 * with a local user, a directory server (UnboundID, in memory) and the content database.
 */
class BootLoaderTest {
	@TempDir
	static Path dir;
	static Path home;
	static Process server;
	static InMemoryDirectoryServer ldap;
	static int http, db;

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void replace(Path file, String what, String with) throws Exception {
		Files.writeString(file, Files.readString(file).replace(what, with));
	}

	/** An install folder as the README makes it: WebDocs.zip unpacked, htdocs-client and config-c-stock renamed, a port set. */
	static Path install(Path folder, int port) throws Exception {
		ZipArchiver.extractAll(Path.of(BootLoaderTest.class.getResource("/WebDocs.zip").toURI()).toString(), folder.toString());
		Files.move(folder.resolve("htdocs-client"), folder.resolve("htdocs"));
		Path config = Files.move(folder.resolve("config-c-stock"), folder.resolve("config"));
		replace(config.resolve("AppConfig.xml"), "name=\"httpPort\" value=\"-1\" type=\"2\"/>",
				"name=\"httpPort\" value=\"" + port + "\" type=\"2\"/><parameter name=\"failureOverHttpPort\" value=\"-1\" type=\"2\"/>");
		return config;
	}

	/** Runs BootLoader in the folder until it has started. */
	static Process start(Path folder) throws Exception {
		Path out = folder.resolve("server.out");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				BootLoader.class.getName()).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		for (int i = 0; i < 300 && process.isAlive() && !Files.readString(out).contains("in action"); i++) {
			Thread.sleep(200);
		}
		return process;
	}

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		directory.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(directory);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: uid=carol,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: Lee", "userPassword: carolpw");
		ldap.startListening();

		home = dir.resolve("server");
		http = freePort();
		db = freePort();
		Path config = install(home, http);
		replace(config.resolve("StaticConfig.xml"), "<rdbmsEnabled>false", "<dbPort>" + db + "</dbPort><rdbmsEnabled>true");
		replace(config.resolve("StaticConfig.xml"), "<dynamicPages>false", "<dynamicPages>true");
		Files.writeString(config.resolve("UserMappings.xml"), "<UserMappings><users><user><login>alice@example.com</login>"
				+ "<password>alicepw</password><repositoryPath>" + home + "</repositoryPath></user></users></UserMappings>");
		Files.writeString(config.resolve("AdConfig.xml"), "<AdConfig><enabled>true</enabled><ldapType>ltGeneric</ldapType><adHost>127.0.0.1:"
				+ ldap.getListenPort() + "</adHost><baseDN>dc=example,dc=com</baseDN><unattr>uid</unattr><uofilter>(uid=$UID)</uofilter></AdConfig>");
		Files.writeString(config.resolve("skin.dat"), "companyName=Example Ltd\n");
		Files.writeString(home.resolve("system.properties"), "change.operator.2.viewpage=true\n");
		server = start(home);
	}

	@AfterAll
	static void stop() throws Exception {
		server.destroy();
		server.waitFor();
		ldap.shutDown(true);
	}

	static HttpResponse<String> send(HttpClient browser, String link, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/" + link));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void keepsServingFromTheStockInstallFolderAndBlocksInvalidOperations() throws Exception {
		int port = freePort();
		Path folder = dir.resolve("stock");
		install(folder, port);
		Files.writeString(folder.resolve("system.properties"), "block.ip.for.too.many.invalid.operations=true\nip.blacklisted.threshold=3\n");
		Process stock = start(folder);
		try {
			Thread.sleep(2000);
			assertTrue(stock.isAlive(), Files.readString(folder.resolve("server.out")));
			HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/app?operation=vLogs")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertTrue(page.body().contains("name=\"pwd\""), page.body());
			for (int i = 1; i <= 5; i++) { // the fourth is one more than the threshold: its sender is blocked from then on
				page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/app?operation=nosuch")).build(),
						HttpResponse.BodyHandlers.ofString());
				assertEquals(i < 5 ? 200 : 403, page.statusCode(), "invalid operation " + i);
			}
		} finally {
			stock.destroy();
			stock.waitFor();
		}
	}

	@Test
	void localAndDirectoryUsersLogInToTheLogViewer() throws Exception {
		for (String[] user : new String[][] { { "alice@example.com", "alicepw" }, { "carol", "carolpw" } }) {
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
			assertTrue(send(browser, "app?operation=vLogs", null).body().contains("name=\"pwd\""), "the log viewer asks for a login");
			String page = send(browser, "app", "operation=login&uid=" + user[0] + "&pwd=wrong").body();
			assertTrue(page.contains("Invalid login ID or password."), page);
			page = send(browser, "app", "operation=login&uid=" + user[0] + "&pwd=" + user[1]).body();
			assertTrue(page.contains("Sradef.log"), user[0] + " sees the server's log: " + page);
			page = send(browser, "app?operation=vLogs&f=Sradef.log", null).body();
			assertTrue(page.contains("Failed login for " + user[0] + " from ") && !page.contains("{DEBUG"), page);
		}
	}

	@Test
	void htmPageComesFromTheContentDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:" + db + "/Sradef", "system", "manager")) {
			PreparedStatement insert = c.prepareStatement("insert into MAPPING (SUBJECT, SHORTNAME) values ('About', 'about')", Statement.RETURN_GENERATED_KEYS);
			insert.executeUpdate();
			ResultSet id = insert.getGeneratedKeys();
			id.next();
			Files.writeString(Files.createDirectories(home.resolve("dynamicFiles")).resolve(id.getInt(1) + ".txt"),
					"<h1>About $HOST_VARIABLE(companyName)</h1>");
		}
		HttpResponse<String> page = send(HttpClient.newHttpClient(), "about.htm", null);
		assertTrue(page.body().contains("<h1>About Example Ltd</h1>"), page.body());
		assertTrue(send(HttpClient.newHttpClient(), "missing.htm", null).statusCode() == 404);
	}
}
