package com.velronia.syncrify.client.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;

import stubs.server.StandInServer;

/** The web client (client type 3) as a new user drives it in a browser, against the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebClientTest {
	private static final String LOGIN = "bob@example.com";
	@TempDir
	static Path dir;
	static StandInServer server;
	static String savedHome = System.getProperty("user.home");
	static final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	static String base;

	@AfterAll
	static void stop() {
		System.setProperty("user.home", savedHome);
		server.stop();
	}

	static String get(String link) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(base + link)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Follows the first link on the page that starts with the given one. */
	static String follow(String page, String link) throws Exception {
		Matcher href = Pattern.compile("href=\"(" + Pattern.quote(link.replace("&", "&amp;")) + "[^\"]*)\"").matcher(page);
		assertTrue(href.find(), link + " is not on " + page);
		return get(href.group(1).replace("&amp;", "&"));
	}

	/** Posts a form as the browser does: name=value pairs, url-encoded. */
	static String post(String... fields) throws Exception {
		return send("app", fields).body();
	}

	static HttpResponse<String> send(String link, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + link)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return browser.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** One call of the file explorer on FilesFolders.jsp, as its script makes it: the call's name and its arguments a0, a1, ... */
	static HttpResponse<String> call(String name, String... args) throws Exception {
		String[] fields = new String[2 + 2 * args.length];
		fields[0] = "call";
		fields[1] = name;
		for (int i = 0; i < args.length; i++) {
			fields[2 + 2 * i] = "a" + i;
			fields[3 + 2 * i] = args[i];
		}
		return send("scfe", fields);
	}

	/** Reloads the job status page, as it reloads itself, until the job is over. */
	static String waitForJob() throws Exception {
		String page = get("app?operation=j");
		for (int i = 0; i < 150 && !page.contains("st=djl"); i++) {
			Thread.sleep(200);
			page = get("app?operation=j");
		}
		return page;
	}

	@Test
	@Order(1)
	void wizardBackupRestoreHistoryAndSettings() throws Exception {
		Path home = dir.resolve("home");
		Path documents = Files.createDirectories(home.resolve("Documents"));
		Files.writeString(documents.resolve("a.txt"), "hello document");
		System.setProperty("user.home", home.toString());
		System.setProperty("syncrify.custom.home", Files.createDirectories(dir.resolve("config")).toString());
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");

		WebClient.getInstance().startServer();
		base = "http://127.0.0.1:" + System.getProperty("embedded.tc.random.port") + "/";

		String page = get("");
		assertTrue(page.contains("url=app"), "the loading page moves on to app: " + page);
		page = get("app");
		assertTrue(page.contains("name=\"iws\" value=\"2\""), page);
		assertTrue(get("app?operation=nosuch").contains("<h2>Invalid Operation</h2>"), "an unknown operation shows the Invalid Operation page");
		page = post("iws", "2", "u", server.getUrl(), "l", LOGIN, "p", "wrong");
		assertTrue(page.contains("Authentication failed"), page);
		page = post("iws", "2", "u", server.getUrl(), "l", LOGIN, "p", "secret");
		page = post("iws", "3", "uc", "n");
		assertTrue(page.contains("name=\"pn\""), page);
		page = post("iws", "4", "pn", "web");
		assertTrue(page.contains("<h2>Connection</h2>") && page.contains("<option selected>web</option>"), page);

		page = follow(page, "app?p=bck");
		page = waitForJob();
		File onServer = new File(new File(server.getStore().filesRoot(LOGIN, "web"), "Documents"), "a.txt");
		assertEquals("hello document", Files.readString(onServer.toPath()));
		page = follow(page, "app?p=reload");

		Files.delete(documents.resolve("a.txt"));
		follow(page, "app?p=rfr");
		page = waitForJob();
		assertEquals("hello document", Files.readString(documents.resolve("a.txt")));
		page = follow(page, "app?p=reload");

		page = follow(page, "app?p=bh");
		assertTrue(page.contains("2 ok"), page);
		page = follow(page, "app?p=cald&f=web_");
		assertTrue(page.contains("<td>Success</td>"), page);

		assertTrue(post("p", "sopt", "direction", "0", "bType", "2", "enableVersioning", "on", "reportRecipient", LOGIN).contains("Saved."));
		assertTrue(post("p", "ssched", "schedType", "2", "intervalMinutes", "90").contains("Saved."));
		assertTrue(post("p", "senc", "encryption", "on", "pwd1", "k1", "pwd2", "k2").contains("do not match"));
		assertTrue(post("p", "senc", "encryption", "on", "pwd1", "k3y", "pwd2", "k3y").contains("Saved."));
		ClientProfile2 saved = new ClientProfile2("web");
		assertEquals(2, saved.getBackupType());
		assertEquals(LOGIN, saved.getEmailRecipients());
		assertEquals(2, saved.getSchedulingType());
		assertEquals(90, saved.getSchedulerMinutes());
		assertTrue(saved.hasEncryptionKey());

		page = follow(page, "app?operation=m&st=opt");
		page = post("operation", "m", "st", "opt", "st2", "s", "tempFilePath", dir.toString(), "maxThreads", "3", "webCEnabled", "on", "webPort", "-1");
		assertTrue(page.contains("Saved."), page);
		assertEquals(3, ClientProfile.getInstance().getMaxClientThreads());
	}

	@Test
	@Order(2)
	void fileExplorerExcludesAFolderAndRestoresAFile() throws Exception {
		Path work = Files.createDirectories(dir.resolve("home/Work"));
		Files.writeString(Files.createDirectories(work.resolve("docs")).resolve("x.txt"), "kept");
		Files.writeString(Files.createDirectories(work.resolve("cache")).resolve("junk.txt"), "left out");
		byte[] blocks = new byte[300_000];
		new java.util.Random(3).nextBytes(blocks);
		Path big = Files.write(work.resolve("docs/big.bin"), blocks);
		String tlf = work.toString();
		assertTrue(post("p", "senc", "pwd1", "").contains("Saved."), "the files on the server have no encryption key");
		assertEquals("true", call("addTopLevelFolder", tlf).body());
		assertTrue(call("getTopLevelFolders").body().contains("\"path\":\"" + tlf + "\""));
		assertEquals(200, call("modifyExcludedObject", "false", tlf, work.resolve("cache").toString()).statusCode());
		String children = call("getDeeperFileFolders", tlf, tlf).body();
		assertTrue(children.matches(".*\\{\"checked\":false,[^}]*\"name\":\"cache\".*"), children);
		assertTrue(children.matches(".*\\{\"checked\":true,[^}]*\"name\":\"docs\".*"), children);

		HttpResponse<String> missing = call("getSelectionFilter", dir.resolve("nowhere").toString());
		assertEquals(409, missing.statusCode());
		assertTrue(missing.body().startsWith("Unable to find TLF"), missing.body());

		assertTrue(post("p", "sv").contains("Saved."));
		get("app?p=bck");
		follow(waitForJob(), "app?p=reload");
		File onServer = new File(server.getStore().filesRoot(LOGIN, "web"), "Work");
		assertTrue(new File(onServer, "docs/x.txt").isFile());
		assertTrue(!new File(onServer, "cache").exists(), "the excluded folder stays out");

		System.arraycopy("8 bytes!".getBytes(), 0, blocks, 150_000, 8); // a change inside block 150 of 300
		Files.write(big, blocks);
		assertEquals("\"app?p=bdw\"", call("runBlockDiff", tlf, big.toString()).body());
		String analysis = get("app?p=bdwd");
		for (int i = 0; i < 100 && !analysis.contains("Delta size"); i++) {
			Thread.sleep(100);
			analysis = get("app?p=bdwd");
		}
		assertTrue(analysis.contains("Non-matching blocks: 1") && analysis.contains("(150)"), analysis);

		Path x = work.resolve("docs/x.txt");
		Files.delete(x);
		assertEquals("\"app?p=r1fi\"", call("runBackup", "false", tlf, x.toString(), "true").body());
		assertTrue(get("app?p=r1fi").contains(x.toString()));
		post("p", "pwfilr", "targetLoc", "org");
		for (int i = 0; i < 100 && !Files.exists(x); i++) {
			Thread.sleep(100);
		}
		assertEquals("kept", Files.readString(x));
	}

	@Test
	@Order(3)
	void fileDiffReportListsAndCountsEachFileUnderItsOwnHeading() throws Exception {
		Path diff = Files.createDirectories(dir.resolve("home/Diff/sub"));
		Files.writeString(diff.resolveSibling("same.txt"), "same");
		Files.writeString(diff.resolveSibling("changed.txt"), "v1");
		Files.writeString(diff.resolve("old.txt"), "old");
		String tlf = diff.getParent().toString();
		assertEquals("true", call("addTopLevelFolder", tlf).body());
		assertTrue(post("p", "sv").contains("Saved."));
		get("app?p=bck");
		follow(waitForJob(), "app?p=reload");

		Files.writeString(diff.resolveSibling("changed.txt"), "v2");
		diff.resolveSibling("changed.txt").toFile().setLastModified(System.currentTimeMillis() + 3_600_000);
		Files.writeString(diff.resolveSibling("new.txt"), "new");
		Files.delete(diff.resolve("old.txt"));
		assertEquals("\"app?operation=fd\"", call("runFileDiffReport", tlf, tlf).body());
		for (int i = 0; i < 100 && !get("app?operation=fd").contains("app?p=downloadFD"); i++) {
			Thread.sleep(100);
		}
		String report = get("app?p=downloadFD").replaceAll("\\s+", "");
		assertTrue(report.contains("new.txt</td><td><spanclass='stUpload'>"), report);
		assertTrue(report.contains("changed.txt</td><td><spanclass='stNewOnClient'>"), report);
		assertTrue(report.contains("old.txt</td><td><spanclass='stRestore'>"), report);
		assertTrue(report.contains("<tr><td>Newonclient</td><td>1</td></tr><tr><td>Notfoundonclient</td><td>1</td></tr>"
				+ "<tr><td>Neweronclient</td><td>1</td></tr><tr><td>Neweronserver</td><td>0</td></tr>"
				+ "<tr><td>Matchedfiles</td><td>1</td></tr><tr><td>Grandtotal</td><td>4</td></tr>"), report);
	}

	@Test
	@Order(4)
	void aProfileAddedFromTheMenuIsSavedWithItsDefaults() throws Exception {
		post("operation", "m", "st", "svp", "serverUrl", server.getUrl(), "loginEmail", LOGIN, "loginPwd", "secret", "profileName", "second");
		ClientProfile2 saved = new ClientProfile2("second");
		assertTrue(saved.isValid(), "the profile is saved");
		assertTrue(saved.isCompressFiles() && saved.isSendEmail() && saved.isDeleteFromServer(), "compression, email and delete-from-server are saved on");
	}
}
