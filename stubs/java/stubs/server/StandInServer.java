// A small working stand-in for the Syncrify backup server, used for tests and tries.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.util.logging.LoggingFW;

import app.config.XmlConfig;
import app.util.CommonUtils;
import app.util.AesEncrypter;
import app.util.Base64Codec;
import app.util.Md5Utils;
import app.util.PasswordProperties;
import app.util.TestPayload;
import app.util.TextCodec;

/**
 * Serves <code>/app</code> on 127.0.0.1 like the Syncrify server, which runs behind Tomcat: an embedded Tomcat that,
 * like the real one, takes a path with doubled slashes (<code>//app</code> from a server URL typed with a trailing
 * slash) as <code>/app</code>. The operation is read from the query string or the form body, and every reply is
 * computed from what {@link ServerStore} holds in the data folder.
 * Start: <code>StandInServer &lt;port&gt; &lt;dataFolder&gt;</code>, or {@link #start(int, File)} from a test.
 */
public class StandInServer {
	private static final String AUTH_FAILED = "ERROR: Authentication failed";
	private static final AtomicInteger COUNT = new AtomicInteger();

	private final ServerStore store;
	private final Tomcat tomcat;
	private final File tomcatBase;
	private final BinaryService binary;
	private final PublicLinks publicLinks;

	public StandInServer(int port, File dataFolder) throws IOException {
		store = new ServerStore(dataFolder);
		binary = new BinaryService(store);
		publicLinks = new PublicLinks(this, store);
		tomcatBase = Files.createTempDirectory("stand-in-server").toFile();
		// Tomcat sets catalina.base and catalina.home for the whole JVM: keep them for another Tomcat in it (the web client)
		String base = System.getProperty("catalina.base"), home = System.getProperty("catalina.home");
		try {
			tomcat = new Tomcat();
			tomcat.setBaseDir(tomcatBase.getPath());
			tomcat.getEngine().setName("StandInServer-" + COUNT.incrementAndGet()); // a JMX domain of its own
			Connector connector = new Connector("HTTP/1.1");
			connector.setPort(port);
			connector.setProperty("address", "127.0.0.1");
			connector.setProperty("maxHttpHeaderSize", "1048576");
			connector.setProperty("relaxedQueryChars", "|{}[]^`\"<>\\");
			connector.setProperty("relaxedPathChars", "|{}[]^`\"<>\\");
			tomcat.getService().addConnector(connector);
			tomcat.setConnector(connector);
			Context context = tomcat.addContext("", tomcatBase.getPath());
			Tomcat.addServlet(context, "app", new HttpServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
					handle(request, response);
				}
			});
			context.addServletMappingDecoded("/", "app");
		}
		finally {
			restoreProperty("catalina.base", base);
			restoreProperty("catalina.home", home);
		}
	}

	private static void restoreProperty(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	/** Starts a server on the port (0 = a free one) with its data in dataFolder. */
	public static StandInServer start(int port, File dataFolder) throws IOException {
		StandInServer server = new StandInServer(port, dataFolder);
		try {
			server.tomcat.start();
		}
		catch (LifecycleException e) {
			server.stop();
			throw new IOException("Unable to start the stand-in server: " + e.getMessage(), e);
		}
		if (server.tomcat.getConnector().getState() != LifecycleState.STARTED || server.getPort() <= 0) {
			server.stop();
			throw new IOException("Unable to listen on port " + port + " of 127.0.0.1");
		}
		return server;
	}

	public void stop() {
		try {
			tomcat.stop();
			tomcat.destroy();
		}
		catch (LifecycleException e) {
			LoggingFW.log(30000, this, "Unable to stop the stand-in server. " + e.getMessage());
		}
		ServerStore.deleteTree(tomcatBase);
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	/** The server URL a profile uses, http://127.0.0.1:port */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void addUser(String login, String password) {
		store.addUser(login, password);
	}

	/** Queues a remote-control request that the next ping (op cp) of that client id (or host name) receives. */
	public void queueRequest(String clientKey, int code, String payload) {
		store.queueRequest(clientKey, code, payload);
	}

	public File getMailFolder() {
		return store.getMailFolder();
	}

	public ServerStore getStore() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: StandInServer <port> <dataFolder>");
			System.exit(100);
		}
		final StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Syncrify stand-in server listening on " + server.getUrl() + ", data in " + server.store.getRoot());
		server.tomcat.getServer().await(); // until stopped (Tomcat's threads do not keep the JVM running)
	}

	// ---------------------------------------------------------------- HTTP plumbing

	/** One request: its parameters (query first, then form body, like a servlet's getParameter) and body. */
	static class Request {
		final Map<String, String> params = new HashMap<String, String>();
		byte[] body;
		String host;

		String p(String name) {
			return params.get(name);
		}

		String p(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		boolean is(String name, String value) {
			return value.equals(params.get(name));
		}
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] data;

		Reply(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}

		static Reply text(String s) {
			return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply xml(String s) {
			return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply error(int status, String s) {
			return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Reply reply;
		String op = null;
		try {
			String path = request.getServletPath(); // as Tomcat normalized it: "//app" is "/app"
			if (!path.equals("/app") && !path.equals("/app/")) {
				reply = Reply.error(404, "Not found: " + path);
			} else {
				Request r = new Request();
				r.body = request.getInputStream().readAllBytes();
				String host = request.getHeader("Host");
				r.host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
				parseForm(request.getQueryString(), StandardCharsets.UTF_8, r.params);
				String type = request.getContentType();
				if (r.body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
					parseForm(new String(r.body, StandardCharsets.ISO_8859_1), charsetOf(type), r.params);
				}
				op = r.p("operation");
				LoggingFW.log(10000, this, "Operation " + op + " " + r.params.keySet());
				reply = op == null ? Reply.error(400, "ERROR: No operation given") : dispatch(op, r);
			}
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, "Operation " + op + " failed: " + e.getMessage(), e);
			reply = Reply.error(500, "ERROR: " + e.getMessage());
		}
		response.setStatus(reply.status);
		response.setContentType(reply.type);
		response.setContentLength(reply.data.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(reply.data);
		}
	}

	private static void parseForm(String raw, Charset charset, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
			into.putIfAbsent(name, value);
		}
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					}
					catch (IllegalArgumentException e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private Reply dispatch(String op, Request r) throws Exception {
		switch (op) {
		case "version":		return version(r);
		case "gbn":			return Reply.text(store.setting("build", "1200"));
		case "plist":		return profileList(r);
		case "uppr":		return uploadProfile(r);
		case "fpx":			return fetchProfile(r);
		case "delProfile":	return deleteProfile(r);
		case "rtlf":		return removeTopLevelFolder(r);
		case "fetchfl":		return fetchFileList(r);
		case "over":		return versions(r);
		case "gces":		return emailSubjects();
		case "dtmpl":		return dataFile("templates/" + ServerStore.escape(r.p("tn", "")) + ".html", "text/html; charset=UTF-8");
		case "gxml":		return dataFile("xml/" + ServerStore.escape(r.p("fn", "")) + ".xml", "text/xml; charset=UTF-8");
		case "dfoc":		return dataFile("xml/dfoc.xml", "text/xml; charset=UTF-8");
		case "authConf":	return authConfig(r);
		case "fetchpl":		return sharedFolders(r);
		case "usps":		return sendMail(r);
		case "fwt":			return firewallTest(r);
		case "nri":			return nextRunInfo(r);
		case "cp":			return ping(r);
		case "fetchSSCFL":	return serverCacheFolders(r);
		case "rw":			return baitFile(r);
		case "cu":			return clientUpdate(r);
		case "proi":		return profileReadOnly(r);
		case "sboxSync":	return syncEvents(r);
		case "dnci":		return r.p("type", "").startsWith("pl_") ? pluginDriver(r) : clientJar(r);
		case "br":			return binaryRequest(r);
		case "pbl":			return publicLinks.handle(r);
		default:			return Reply.error(400, "ERROR: Unknown operation " + op);
		}
	}

	private boolean auth(Request r) {
		return store.checkLogin(r.p("uid"), r.p("pwd"));
	}

	private Reply dataFile(String path, String type) throws IOException {
		File f = store.dataFile(path);
		if (!f.isFile()) {
			return Reply.error(404, "Not found: " + path);
		}
		return new Reply(200, type, Files.readAllBytes(f.toPath()));
	}

	/** Splits fn=&lt;profile&gt;$&lt;relative path&gt; into {profile, normalized path, path as sent}; null if there is no '$'. */
	private static String[] splitFileKey(String fn) {
		int dollar = fn == null ? -1 : fn.indexOf('$');
		if (dollar < 0) {
			return null;
		}
		return new String[] { fn.substring(0, dollar), ServerStore.normalize(fn.substring(dollar + 1)), fn.substring(dollar + 1) };
	}

	private static String profileNameOf(String fileName) {
		String name = new File(fileName.replace('\\', '/')).getName();
		return name.endsWith(ServerStore.PROFILE_EXT) ? name.substring(0, name.length() - ServerStore.PROFILE_EXT.length()) : name;
	}

	private static String xmlEscape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- operations

	/**
	 * version: with uid+pwd "6|1|diskUsed|quota|selFilter|profileBytes" (selFilter with '|' as "```", profileBytes
	 * -1 without pr), auth failure "6|0|0|0"; without uid "6"; st=info the server info line; st=fdt a login token.
	 */
	private Reply version(Request r) {
		String uid = r.p("uid");
		if (r.is("st", "info")) {
			return Reply.text(serverInfo(r));
		}
		if (r.is("st", "fdt")) {
			String pwd = r.p("pwd");
			if (!auth(r) || pwd.startsWith(ServerStore.TOKEN_PREFIX)) {
				return Reply.text("6|0|0|0");
			}
			return Reply.text(store.issueToken(uid, r.p("hn")));
		}
		if (uid == null || uid.isEmpty()) {
			return Reply.text("6");
		}
		if (!auth(r)) {
			return Reply.text("6|0|0|0");
		}
		String profile = r.p("pr");
		long quota = CommonUtils.parseLongOrDefault(store.userSetting(uid, "quota", "0"), 0);
		String selFilter = store.userSetting(uid, "selFilter", "").replace("|", "```");
		return Reply.text("6|1|" + store.diskUsage(uid, null) + "|" + quota + "|" + selFilter + "|"
				+ (profile == null ? -1 : store.diskUsage(uid, profile)));
	}

	/**
	 * build|forceFolderCache|saveClientLog|disableS2C|supportExpiry|lastBuildAllowed|useWebSmtp, followed by
	 * |signature|ol|htmlReports when a signature can be made (PasswordProperties key set) or those two flags differ
	 * from the client's defaults ("-" stands for an absent signature / not overloaded).
	 */
	private String serverInfo(Request r) {
		StringBuilder answer = new StringBuilder(store.setting("build", "1200"));
		for (String key : new String[] { "forceFolderCache", "saveClientLog", "disableS2C", "supportExpiry", "lastBuildAllowed", "useWebSmtp" }) {
			answer.append('|').append(store.setting(key, "0"));
		}
		String signature = serverSignature(r);
		boolean overloaded = store.setting("overloaded", "0").equals("1");
		String html = store.setting("htmlReports", "1");
		if (signature != null || overloaded || !html.equals("1")) {
			answer.append('|').append(signature == null ? "-" : signature).append('|').append(overloaded ? "ol" : "-").append('|').append(html);
		}
		return answer.toString();
	}

	/** Base64 of the AES text "id|ip|host|path" as ServerSettings.parseServerData reads it; null without a key. */
	private String serverSignature(Request r) {
		String key;
		try {
			key = PasswordProperties.getInstance().getNewPassword();
		}
		catch (RuntimeException e) {
			key = null; // the key properties are not set
		}
		if (key == null) {
			return null;
		}
		try {
			String data = store.setting("serverId", "1") + "|127.0.0.1|" + r.host + "|" + store.getRoot().getAbsolutePath();
			return new String(Base64Codec.encode(AesEncrypter.encryptWithKey(data, key).getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			LoggingFW.log(30000, this, "Unable to build the server signature. " + e.getMessage());
			return null;
		}
	}

	/** plist (e, p, h): profile names one a line, skipping profiles last reported from host h; "-" on auth failure. */
	private Reply profileList(Request r) {
		String login = r.p("e");
		if (!store.checkLogin(login, r.p("p"))) {
			return Reply.text("-");
		}
		String skipHost = r.p("h", "");
		StringBuilder answer = new StringBuilder();
		for (String name : store.listProfiles(login)) {
			if (!skipHost.isEmpty() && skipHost.equalsIgnoreCase(store.state(login, "host." + name))) {
				continue;
			}
			answer.append(name).append('\n');
		}
		return Reply.text(answer.toString());
	}

	/** uppr (fileName, data, dir, cver, cid): stores the profile XML as uploaded; "ok". */
	private Reply uploadProfile(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String fileName = r.p("fileName", "");
		String data = r.p("data", "");
		if (fileName.trim().isEmpty() || data.trim().isEmpty()) {
			return Reply.text("ERROR: fileName and data are required");
		}
		String name = profileNameOf(fileName);
		store.saveProfile(r.p("uid"), name, data);
		store.setState(r.p("uid"), "upload." + name, "dir=" + r.p("dir", "") + "|cver=" + r.p("cver", "") + "|cid=" + r.p("cid", ""));
		return Reply.text("ok");
	}

	/** fpx: the stored profile XML (profile file name in fileName, fn, pn or profileName). */
	private Reply fetchProfile(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String fileName = r.p("fileName", r.p("fn", r.p("pn", r.p("profileName", ""))));
		String xml = store.readProfile(r.p("uid"), profileNameOf(fileName));
		if (xml == null) {
			return Reply.text("ERROR: Profile " + profileNameOf(fileName) + " not found");
		}
		return Reply.xml(xml);
	}

	/** delProfile (pn): removes the profile with its files and versions; "ok" or "ERROR: ...". */
	private Reply deleteProfile(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String profile = r.p("pn", "");
		if (!store.deleteProfile(r.p("uid"), profile)) {
			return Reply.text("ERROR: Profile " + profile + " not found");
		}
		return Reply.text("ok");
	}

	/** rtlf (profileName, folderName = TLF server path, fileName = top-level file): "000" when removed. */
	private Reply removeTopLevelFolder(Request r) {
		if (!auth(r)) {
			return Reply.text("001: Authentication failed");
		}
		String login = r.p("uid");
		String profile = r.p("profileName", "");
		String folder = ServerStore.normalize(r.p("folderName"));
		String relative = folder.isEmpty() ? ServerStore.normalize(r.p("fileName")) : folder;
		File current = ServerStore.resolve(store.filesRoot(login, profile), relative);
		if (relative.isEmpty() || current == null) {
			return Reply.text("002: Nothing to remove");
		}
		boolean found;
		synchronized (store) {
			for (int[] n : store.versionNumbers(login, profile, relative)) {
				store.versionFile(login, profile, relative, n[0]).delete();
			}
			ServerStore.deleteTree(ServerStore.resolve(store.versionsRoot(login, profile), relative));
			found = ServerStore.deleteTree(current);
		}
		return Reply.text(found ? "000" : "002: " + relative + " not found on the server");
	}

	/**
	 * fetchfl (fn=profile$path, md5, norecurse, includeDir 2 = with folders, maxFiles): one line per entry
	 * "[md5|]lmd|size|path" (size -1 for folders, md5 "-" for them), paths relative to the profile with '/', in the
	 * form the path was asked for: with a leading '/' when it had one (a profile's server path "/docs" lists
	 * "/docs/a.txt", as ClientProfile2.remoteFilePath expects). A file path lists that file. dyna, skipDF, jobNumber
	 * and enchash are accepted and not used.
	 */
	private Reply fetchFileList(Request r) throws IOException {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String[] key = splitFileKey(r.p("fn"));
		if (key == null) {
			return Reply.text("ERROR: Invalid file name " + r.p("fn"));
		}
		File target = ServerStore.resolve(store.filesRoot(r.p("uid"), key[0]), key[1]);
		if (target == null) {
			return Reply.text("ERROR: Invalid path " + key[1]);
		}
		Listing listing = new Listing(r.is("md5", "true"), !r.is("norecurse", "true"), r.is("includeDir", "2"),
				(int) CommonUtils.parseLongOrDefault(r.p("maxFiles", "0"), 0));
		String shown = (key[2].startsWith("/") || key[2].startsWith("\\") ? "/" : "") + key[1];
		synchronized (store) {
			if (target.isFile()) {
				listing.add(target, shown);
			} else if (target.isDirectory()) {
				listing.addChildren(target, shown);
			}
		}
		return Reply.text(listing.out.toString());
	}

	private class Listing {
		final boolean md5, recurse, folders;
		final int max;
		final StringBuilder out = new StringBuilder();
		int count;

		Listing(boolean md5, boolean recurse, boolean folders, int max) {
			this.md5 = md5;
			this.recurse = recurse;
			this.folders = folders;
			this.max = max;
		}

		boolean full() {
			return max > 0 && count >= max;
		}

		void add(File f, String path) {
			if (md5) {
				String sum = "-";
				if (f.isFile()) {
					try {
						sum = Md5Utils.md5(f);
					}
					catch (Exception e) {
						LoggingFW.log(30000, StandInServer.this, "Unable to compute MD5 of " + f + ". " + e.getMessage());
					}
				}
				out.append(sum).append('|');
			}
			out.append(f.lastModified()).append('|').append(f.isDirectory() ? -1 : f.length()).append('|').append(path).append('\n');
			count++;
		}

		void addChildren(File folder, String path) {
			String[] names = folder.list();
			if (names == null) {
				return;
			}
			Arrays.sort(names);
			for (String name : names) {
				if (full()) {
					return;
				}
				File child = new File(folder, name);
				String childPath = path.isEmpty() || path.endsWith("/") ? path + name : path + "/" + name;
				if (child.isDirectory()) {
					if (folders) {
						add(child, childPath);
					}
					if (recurse) {
						addChildren(child, childPath);
					}
				} else {
					add(child, childPath);
				}
			}
		}
	}

	/**
	 * over (fn=profile$path): lines "version_size_lmd", the current file as version -1 first, then older versions
	 * newest first; NO_VERSION_AVAILABLE if there is neither. st=dn (vn) rebuilds version vn beside the file as
	 * ver&lt;vn&gt;_&lt;name&gt; (what the client then restores), st=cleanup (vn) removes that copy; both answer "ok".
	 */
	private Reply versions(Request r) throws IOException {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String login = r.p("uid");
		String[] key = splitFileKey(r.p("fn"));
		File current = key == null || key[1].isEmpty() ? null : ServerStore.resolve(store.filesRoot(login, key[0]), key[1]);
		if (current == null) {
			return Reply.text("ERROR: Invalid file name " + r.p("fn"));
		}
		synchronized (store) {
			if (r.is("st", "dn") || r.is("st", "cleanup")) {
				int number = (int) CommonUtils.parseLongOrDefault(r.p("vn", ""), Integer.MIN_VALUE);
				File rebuilt = new File(current.getParentFile(), "ver" + number + "_" + current.getName());
				if (r.is("st", "cleanup")) {
					rebuilt.delete();
					return Reply.text("ok");
				}
				File version = store.versionFile(login, key[0], key[1], number);
				if (!version.isFile()) {
					return Reply.text("ERROR: Version " + r.p("vn") + " of " + key[1] + " not found");
				}
				Files.copy(version.toPath(), rebuilt.toPath(), StandardCopyOption.REPLACE_EXISTING);
				rebuilt.setLastModified(version.lastModified());
				return Reply.text("ok");
			}
			StringBuilder answer = new StringBuilder();
			if (current.isFile()) {
				answer.append("-1_").append(current.length()).append('_').append(current.lastModified()).append('\n');
			}
			List<int[]> numbers = store.versionNumbers(login, key[0], key[1]);
			for (int i = numbers.size() - 1; i >= 0; i--) {
				File v = store.versionFile(login, key[0], key[1], numbers.get(i)[0]);
				answer.append(numbers.get(i)[0]).append('_').append(v.length()).append('_').append(v.lastModified()).append('\n');
			}
			return Reply.text(answer.length() == 0 ? "NO_VERSION_AVAILABLE" : answer.toString());
		}
	}

	/** gces: the e-mail subjects of settings.properties as XML. */
	private Reply emailSubjects() {
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EmailSubjects>\n");
		for (String key : new String[] { "emailSubject4Success", "emailSubject4SuccessWithAtLeastOneError", "emailSubject4Failure" }) {
			answer.append('\t').append('<').append(key).append('>').append(xmlEscape(store.setting(key, ""))).append("</").append(key).append(">\n");
		}
		return Reply.xml(answer.append("</EmailSubjects>\n").toString());
	}

	/** authConf: AuthConfig XML from the user's settings (EncPass as TextCodec.shiftDown of encPass). */
	private Reply authConfig(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String login = r.p("uid");
		boolean versioning = CommonUtils.parseLongOrDefault(store.userSetting(login, "versionsToKeep", "10"), 10) > 0;
		return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AuthConfig>\n"
				+ "\t<EncPass>" + xmlEscape(new TextCodec().shiftDown(store.userSetting(login, "encPass", ""))) + "</EncPass>\n"
				+ "\t<AppFolderName>" + xmlEscape(store.userSetting(login, "appFolderName", "SyncriBox")) + "</AppFolderName>\n"
				+ "\t<SharedProjFolderName>" + xmlEscape(store.userSetting(login, "sharedProjFolderName", "SharedProjects")) + "</SharedProjFolderName>\n"
				+ "\t<VersioningEnabled>" + versioning + "</VersioningEnabled>\n</AuthConfig>\n");
	}

	/** fetchpl: "001" on auth failure, else the lines of the user's shared.txt as they are held. */
	private Reply sharedFolders(Request r) {
		if (!auth(r)) {
			return Reply.text("001");
		}
		File f = new File(store.userFolder(r.p("uid")), "shared.txt");
		return Reply.text(f.isFile() ? ServerStore.readText(f) : "");
	}

	/**
	 * usps (subject, body, rc, html, ib64, at, atfn): writes the message into the mail folder and answers "ok".
	 * Recipients: rc ("the_admin" = adminEmail of the settings), else the login. Log submissions (login holding
	 * the LOG_SUBMITTER marker, password hash(login)_hash(subject)) need no account.
	 */
	private Reply sendMail(Request r) {
		String uid = r.p("uid", "");
		String subject = r.p("subject", "");
		String marker = new TextCodec().shiftUp("LOG_SUBMITTER");
		boolean logSubmission = uid.contains(marker) && r.p("pwd", "").equals(uid.trim().hashCode() + "_" + subject.trim().hashCode());
		if (!logSubmission && !auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String recipients = r.p("rc", "").trim();
		if (recipients.isEmpty()) {
			recipients = logSubmission ? store.setting("adminEmail", "admin@localhost") : uid;
		} else if (recipients.equals("the_admin")) {
			recipients = store.setting("adminEmail", "admin@localhost");
		}
		String body = r.p("body", "");
		if (r.is("ib64", "1")) {
			body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
		}
		String attachment = r.p("at", "");
		store.deliverMail(mailMessage(uid, recipients, subject, body, r.is("html", "true"), attachment.isEmpty() ? null : attachment, r.p("atfn", "attachment.bin")));
		return Reply.text("ok");
	}

	String mailMessage(String login, String to, String subject, String body, boolean html, String base64Attachment, String attachmentName) {
		String crlf = "\r\n";
		StringBuilder m = new StringBuilder();
		m.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append(crlf);
		m.append("From: ").append(store.setting("mailFrom", "syncrify@localhost")).append(crlf);
		m.append("To: ").append(to).append(crlf);
		m.append("Subject: ").append(encodeHeader(subject)).append(crlf);
		m.append("X-Syncrify-Login: ").append(encodeHeader(login)).append(crlf);
		m.append("MIME-Version: 1.0").append(crlf);
		String textPart = "Content-Type: text/" + (html ? "html" : "plain") + "; charset=UTF-8" + crlf + "Content-Transfer-Encoding: 8bit" + crlf + crlf
				+ body.replace("\r\n", "\n").replace("\n", crlf) + crlf;
		if (base64Attachment == null) {
			return m.append(textPart).toString();
		}
		String boundary = "=_StandIn_" + System.nanoTime();
		m.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(crlf).append(crlf);
		m.append("--").append(boundary).append(crlf).append(textPart);
		m.append("--").append(boundary).append(crlf);
		m.append("Content-Type: application/octet-stream; name=\"").append(attachmentName).append('"').append(crlf);
		m.append("Content-Disposition: attachment; filename=\"").append(attachmentName).append('"').append(crlf);
		m.append("Content-Transfer-Encoding: base64").append(crlf).append(crlf);
		String data = base64Attachment.replaceAll("\\s", "");
		for (int i = 0; i < data.length(); i += 76) {
			m.append(data, i, Math.min(data.length(), i + 76)).append(crlf);
		}
		return m.append("--").append(boundary).append("--").append(crlf).toString();
	}

	private static String encodeHeader(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 126 || s.charAt(i) < 32) {
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
			}
		}
		return s;
	}

	/** fwt: st=c2s "ok" if p arrived as TestPayload built it, else "error: ..."; st=s2c exactly that payload. */
	private Reply firewallTest(Request r) {
		String payload = TestPayload.buildTestString();
		if (r.is("st", "s2c")) {
			return new Reply(200, "application/octet-stream", payload.getBytes(StandardCharsets.UTF_8));
		}
		if (r.is("st", "c2s")) {
			return Reply.text(payload.equals(r.p("p")) ? "ok" : "error: the test data arrived changed (" + r.p("p", "").length() + " characters)");
		}
		return Reply.text("error: unknown sub type " + r.p("st"));
	}

	/** nri (u, pn, lret, nr, hn, cid; no password): records the run times and host of the profile; "ok". */
	private Reply nextRunInfo(Request r) {
		String login = r.p("u");
		if (!store.userExists(login)) {
			return Reply.text("ERROR: Unknown user " + login);
		}
		String profile = r.p("pn", "");
		store.setState(login, "nri." + profile, r.p("lret", "") + "|" + r.p("nr", "") + "|" + r.p("hn", "") + "|" + r.p("cid", ""));
		if (!r.p("hn", "").isEmpty()) {
			store.setState(login, "host." + profile, r.p("hn"));
		}
		return Reply.text("ok");
	}

	/**
	 * cp (st=sp, pd = PingDataC2S XML): keeps the ping under the client id (host name if none), records the
	 * hosts and run times of the profiles it lists, and answers XML with returnCodeS2C, payload and pingId:
	 * the oldest queued request of that client, else code 1 (nothing to do).
	 */
	private Reply ping(Request r) {
		if (!r.is("st", "sp")) {
			return Reply.text("ERROR: Unknown sub type " + r.p("st"));
		}
		String pd = r.p("pd", "");
		XmlConfig data = new XmlConfig(pd);
		if (!data.isLoaded()) {
			return Reply.text("ERROR: Unable to read the ping data");
		}
		String host = data.getNodeValue("hostName").trim();
		String clientId = data.getNodeValue("clientId").trim();
		String key = clientId.isEmpty() ? host : clientId;
		store.recordPing(key, pd);
		NodeList profiles = data.getDocument().getElementsByTagName("profile");
		for (int i = 0; i < profiles.getLength(); i++) {
			Node one = profiles.item(i);
			String login = data.getEmbeddedNodeValue(one, "uid").trim();
			String name = data.getEmbeddedNodeValue(one, "profileName").trim();
			if (store.userExists(login) && !name.isEmpty()) {
				store.setState(login, "host." + name, host);
				store.setState(login, "nri." + name, data.getEmbeddedNodeValue(one, "lastRun").trim() + "|"
						+ data.getEmbeddedNodeValue(one, "nextRun").trim() + "|" + host + "|" + clientId);
			}
		}
		String[] request = store.takeRequest(key);
		String payload = request == null ? "" : request[1];
		return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PingDataS2C>\n"
				+ "\t<returnCodeS2C>" + (request == null ? "1" : request[0]) + "</returnCodeS2C>\n"
				+ "\t<payload><![CDATA[" + payload.replace("]]>", "]]]]><![CDATA[>") + "]]></payload>\n"
				+ "\t<pingId>" + xmlEscape(data.getNodeValue("pingId").trim()) + "</pingId>\n</PingDataS2C>\n");
	}

	/**
	 * fetchSSCFL (pn, tlf, cid, pType, lat): folders of the top-level folder changed since the last access time
	 * the client confirmed. Header lines then a blank line, then one folder a line as "./&lt;folder&gt;" ("." for the
	 * top-level folder itself). IGNORE_PLEASE until the client confirmed a time; NOTHING_TO_SEND when unchanged.
	 * With lat the time is confirmed. pType is accepted and not used.
	 */
	private Reply serverCacheFolders(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String login = r.p("uid");
		String profile = r.p("pn", "");
		String tlf = ServerStore.normalize(r.p("tlf"));
		String key = "lat." + r.p("cid", "") + "." + profile + "." + tlf;
		if (r.p("lat") != null) {
			store.setState(login, key, r.p("lat"));
			return Reply.text("SUCCESS\nLAT: " + r.p("lat") + "\n\n");
		}
		long now = System.currentTimeMillis();
		String confirmed = store.state(login, key);
		if (confirmed == null) {
			return Reply.text("IGNORE_PLEASE\nLAT: " + now + "\n\n");
		}
		long since = CommonUtils.parseLongOrDefault(confirmed, 0);
		TreeSet<String> folders = new TreeSet<String>();
		for (String[] change : store.changes(login)) {
			if (change[2].equals(profile) && change[3].equals(tlf) && CommonUtils.parseLongOrDefault(change[1], 0) >= since) {
				folders.add(change[4].isEmpty() ? "." : "./" + change[4]);
			}
		}
		if (folders.isEmpty()) {
			return Reply.text("NOTHING_TO_SEND\nLAT: " + now + "\n\n");
		}
		return Reply.text("SUCCESS\nLAT: " + now + "\n\n" + String.join("\n", folders) + "\n");
	}

	/** rw: the bait file held in rw/ (404 without one); st=meta its size, lmd, md5 and name as XML. */
	private Reply baitFile(Request r) throws IOException {
		File[] files = store.dataFile("rw").listFiles(File::isFile);
		File bait = null;
		if (files != null && files.length > 0) {
			Arrays.sort(files);
			bait = files[0];
		}
		if (r.is("st", "meta")) {
			String md5 = "";
			if (bait != null) {
				try {
					md5 = Md5Utils.md5(bait);
				}
				catch (Exception e) {
					LoggingFW.log(30000, this, "Unable to compute MD5 of " + bait + ". " + e.getMessage());
				}
			}
			return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FileMeta>\n"
					+ "\t<size>" + (bait == null ? 0 : bait.length()) + "</size>\n"
					+ "\t<lmd>" + (bait == null ? 0 : bait.lastModified()) + "</lmd>\n"
					+ "\t<md5>" + md5 + "</md5>\n"
					+ "\t<name>" + xmlEscape(bait == null ? "" : bait.getName()) + "</name>\n</FileMeta>\n");
		}
		if (bait == null) {
			return Reply.error(404, "No bait file");
		}
		return new Reply(200, "application/octet-stream", Files.readAllBytes(bait.toPath()));
	}

	/**
	 * cu: st=rwp (pn, atlf) mails a ransomware alert to the user, "001", or "002" within an hour of the last one
	 * for that profile; st=nsp (pn, spath, encted, jn, shrd, mhn) records the folder status, "001"; st=dov (pn)
	 * deletes the older versions of the profile's files, st=def the files and versions of every profile of the
	 * user (their definitions stay): both "100", or "001" when the login fails, as the Swing window reads them.
	 */
	private Reply clientUpdate(Request r) {
		boolean removal = r.is("st", "dov") || r.is("st", "def");
		if (!auth(r)) {
			return Reply.text(removal ? "001" : AUTH_FAILED);
		}
		String login = r.p("uid");
		String profile = r.p("pn", "");
		if (removal) {
			synchronized (store) {
				if (r.is("st", "dov")) {
					ServerStore.deleteTree(store.versionsRoot(login, profile));
				} else {
					ServerStore.deleteTree(new File(store.userFolder(login), "files"));
					ServerStore.deleteTree(new File(store.userFolder(login), "versions"));
				}
			}
			return Reply.text("100");
		}
		if (r.is("st", "rwp")) {
			long last = CommonUtils.parseLongOrDefault(String.valueOf(store.state(login, "rwp." + profile)), 0);
			long now = System.currentTimeMillis();
			if (now - last < 3600000L) {
				return Reply.text("002");
			}
			store.setState(login, "rwp." + profile, "" + now);
			store.deliverMail(mailMessage(login, login, "Ransomware activity suspected in profile " + profile,
					"The client reported changed bait files in profile " + profile + ".\nAffected folders: " + r.p("atlf", ""), false, null, null));
			return Reply.text("001");
		}
		if (r.is("st", "nsp")) {
			store.setState(login, "tlf." + profile + "." + ServerStore.normalize(r.p("spath")), "encted=" + r.p("encted", "") + "|jn=" + r.p("jn", "")
					+ "|shrd=" + r.p("shrd", "") + "|mhn=" + r.p("mhn", ""));
			return Reply.text("001");
		}
		return Reply.text("ERROR: Unknown sub type " + r.p("st"));
	}

	/** proi (pn, st=iro): "yes" if the profile is in the user's readOnlyProfiles setting, else "no". */
	private Reply profileReadOnly(Request r) {
		if (!auth(r)) {
			return Reply.text(AUTH_FAILED);
		}
		String profile = r.p("pn", "").trim();
		for (String one : store.userSetting(r.p("uid"), "readOnlyProfiles", "").split(",")) {
			if (one.trim().equalsIgnoreCase(profile)) {
				return Reply.text("yes");
			}
		}
		return Reply.text("no");
	}

	/**
	 * sboxSync st=fetch (lastid): XML with StatCode (1, -2 on auth failure), LastId (newest change id, 0 if none)
	 * and one SyncriBoxArtifact (Id, ServerPath, DeeperFolderName) per change of the user after lastid.
	 */
	private Reply syncEvents(Request r) {
		if (!r.is("st", "fetch")) {
			return Reply.text("ERROR: Unknown sub type " + r.p("st"));
		}
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SyncriBoxSync>\n");
		if (!auth(r)) {
			return Reply.xml(answer.append("\t<StatCode>-2</StatCode>\n</SyncriBoxSync>\n").toString());
		}
		long lastId = CommonUtils.parseLongOrDefault(r.p("lastid", "-1"), -1);
		List<String[]> changes = store.changes(r.p("uid"));
		answer.append("\t<StatCode>1</StatCode>\n\t<LastId>").append(changes.isEmpty() ? "0" : changes.get(changes.size() - 1)[0]).append("</LastId>\n");
		for (String[] change : changes) {
			if (CommonUtils.parseLongOrDefault(change[0], 0) > lastId) {
				answer.append("\t<SyncriBoxArtifact><Id>").append(change[0]).append("</Id><ServerPath>").append(xmlEscape(change[3]))
						.append("</ServerPath><DeeperFolderName>").append(xmlEscape(change[4])).append("</DeeperFolderName></SyncriBoxArtifact>\n");
			}
		}
		return Reply.xml(answer.append("</SyncriBoxSync>\n").toString());
	}

	/** dnci type=jar: clientRT.jar of the data folder (404 without it); lmd=true its time, md5=true its MD5. */
	private Reply clientJar(Request r) throws Exception {
		File jar = store.dataFile("clientRT.jar");
		if (!r.is("type", "jar") || !jar.isFile()) {
			return Reply.error(404, "No client package");
		}
		if (r.is("lmd", "true")) {
			return Reply.text("" + jar.lastModified());
		}
		if (r.is("md5", "true")) {
			return Reply.text(Md5Utils.md5(jar));
		}
		return new Reply(200, "application/java-archive", Files.readAllBytes(jar.toPath()));
	}

	/**
	 * dnci&type=pl_mysql / pl_mssql: the JDBC driver jar the MySQL or SQL Server plugin loads (extLibs/mysql.jar,
	 * jtds.jar), kept in the data folder as pl_mysql.jar / pl_mssql.jar; the first request hands it there from the
	 * classpath (the real drivers, test dependencies), without loading the driver.
	 */
	private Reply pluginDriver(Request r) throws Exception {
		String type = r.p("type");
		String driver = type.equals("pl_mysql") ? "com/mysql/jdbc/Driver.class" : type.equals("pl_mssql") ? "net/sourceforge/jtds/jdbc/Driver.class" : null;
		File jar = store.dataFile(type + ".jar");
		java.net.URL found = driver == null ? null : getClass().getClassLoader().getResource(driver);
		if (!jar.isFile() && found != null && found.getProtocol().equals("jar")) {
			jar.getParentFile().mkdirs();
			Files.copy(new File(((java.net.JarURLConnection) found.openConnection()).getJarFileURL().toURI()).toPath(), jar.toPath());
		}
		return jar.isFile() ? new Reply(200, "application/java-archive", Files.readAllBytes(jar.toPath())) : Reply.error(404, "No driver for " + type);
	}

	/**
	 * br: the binary backup protocol, one app.protocol ProtocolMessage a POST (application/octet-stream) and one
	 * message back; see {@link BinaryService}.
	 */
	private Reply binaryRequest(Request r) throws IOException {
		return new Reply(200, "application/octet-stream", binary.handle(r.body));
	}
}
