// What the stand-in Syncrify backup server holds, kept as plain files and folders in its data folder.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.CommonUtils;
import app.util.AesEncrypter;
import app.util.DelimitedTokens;

/**
 * Layout of the data folder:
 * <pre>
 * settings.properties          server settings (build, info flags, e-mail subjects, serverId, mailFrom)
 * users.properties             login=password
 * tokens.properties            delegated login tokens (token=login)
 * templates/&lt;tn&gt;.html         report templates (dtmpl), xml/&lt;fn&gt;.xml (gxml), xml/dfoc.xml (dfoc)
 * clientRT.jar                 client jar offered by dnci (optional)
 * rw/&lt;file&gt;                    ransomware bait file offered by rw (optional)
 * mail/&lt;time&gt;-&lt;n&gt;.eml          one file per delivered message
 * clients/&lt;key&gt;.xml            last ping of a client, &lt;key&gt;.queue its pending requests (code|payload lines)
 * users/&lt;login&gt;/settings.properties   optional: quota, selFilter, versionsToKeep, encPass, readOnlyProfiles
 * users/&lt;login&gt;/shared.txt            optional: shared folder lines (fetchpl)
 * users/&lt;login&gt;/state.properties      last-access times, next-run info, profile hosts, alerts
 * users/&lt;login&gt;/changes.log           id|time|profile|serverPath|folder of every stored file
 * users/&lt;login&gt;/profiles/&lt;name&gt;.syncrify
 * users/&lt;login&gt;/files/&lt;profile&gt;/&lt;serverPath&gt;/...       current files (mtime = client lmd)
 * users/&lt;login&gt;/versions/&lt;profile&gt;/&lt;serverPath&gt;/.../ver&lt;N&gt;_&lt;name&gt;   older versions
 * </pre>
 * Login and profile names are escaped for the file system (%XX); paths below them are kept as sent.
 */
public class ServerStore {
	public static final String PROFILE_EXT = ".syncrify";
	public static final String TOKEN_PREFIX = "__Syn_LT.";

	private final File root;
	private final AtomicInteger mailCount = new AtomicInteger();

	public ServerStore(File dataFolder) throws IOException {
		root = dataFolder.getAbsoluteFile();
		new File(root, "users").mkdirs();
		new File(root, "mail").mkdirs();
		writeDefaults();
	}

	public File getRoot() {
		return root;
	}

	public File getMailFolder() {
		return new File(root, "mail");
	}

	// ---------------------------------------------------------------- settings

	private void writeDefaults() throws IOException {
		File settingsFile = new File(root, "settings.properties");
		if (!settingsFile.exists()) {
			Properties p = new Properties();
			p.setProperty("build", "1200");
			p.setProperty("forceFolderCache", "0");
			p.setProperty("saveClientLog", "0");
			p.setProperty("disableS2C", "0");
			// a stand-in has no support contract: its support expired a day before it was set up, and its support
			// covered client builds up to its own
			p.setProperty("supportExpiry", "" + (System.currentTimeMillis() - 24L * 3600 * 1000));
			p.setProperty("lastBuildAllowed", "1200");
			p.setProperty("useWebSmtp", "0");
			p.setProperty("overloaded", "0");
			p.setProperty("htmlReports", "1");
			p.setProperty("serverId", "" + (1000 + (UUID.randomUUID().hashCode() & 0xffff)));
			p.setProperty("mailFrom", "syncrify@localhost");
			p.setProperty("adminEmail", "admin@localhost");
			p.setProperty("emailSubject4Success", "Backup of ##PROFILE_NAME## on ##HOST_NAME## succeeded");
			p.setProperty("emailSubject4SuccessWithAtLeastOneError", "Backup of ##PROFILE_NAME## on ##HOST_NAME## finished with errors");
			p.setProperty("emailSubject4Failure", "Backup of ##PROFILE_NAME## on ##HOST_NAME## failed");
			saveProps(settingsFile, p);
		}
		writeIfMissing("templates/ert.html", DEFAULT_REPORT);
		writeIfMissing("xml/de.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AppConfig>\n\t<DynamicExclusions>\n\t</DynamicExclusions>\n</AppConfig>\n");
		writeIfMissing("xml/dfoc.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DefaultFolders>\n"
				+ "\t<windows>$DOCUMENTS\n$DESKTOP\n$PICTURES</windows>\n"
				+ "\t<mac>$DOCUMENTS\n$DESKTOP\n$PICTURES</mac>\n"
				+ "\t<linux>$DOCUMENTS\n$DESKTOP</linux>\n</DefaultFolders>\n");
	}

	private void writeIfMissing(String path, String text) throws IOException {
		File f = new File(root, path);
		if (!f.exists()) {
			writeText(f, text);
		}
	}

	public synchronized String setting(String key, String def) {
		return loadProps(new File(root, "settings.properties")).getProperty(key, def);
	}

	/** A file of the data folder itself (templates/ert.html, xml/de.xml, clientRT.jar, ...). */
	public File dataFile(String path) {
		return new File(root, path);
	}

	// ---------------------------------------------------------------- users

	public synchronized void addUser(String login, String password) {
		File f = new File(root, "users.properties");
		Properties p = loadProps(f);
		p.setProperty(login, password);
		saveProps(f, p);
		userFolder(login).mkdirs();
	}

	public synchronized boolean userExists(String login) {
		return login != null && loadProps(new File(root, "users.properties")).getProperty(login) != null;
	}

	/** True for the user's password or a login token issued to that user. */
	public synchronized boolean checkLogin(String login, String password) {
		if (login == null || password == null) {
			return false;
		}
		String stored = loadProps(new File(root, "users.properties")).getProperty(login);
		if (stored == null) {
			return false;
		}
		if (stored.equals(password)) {
			return true;
		}
		return password.startsWith(TOKEN_PREFIX) && login.equals(loadProps(new File(root, "tokens.properties")).getProperty(password));
	}

	/** Issues a delegated login token for the user (version&amp;st=fdt). */
	public synchronized String issueToken(String login, String host) {
		String token = TOKEN_PREFIX + UUID.randomUUID().toString().replace("-", "") + AesEncrypter.ENCRYPTED_SUFFIX;
		File f = new File(root, "tokens.properties");
		Properties p = loadProps(f);
		p.setProperty(token, login);
		saveProps(f, p);
		setState(login, "token." + token + ".host", host == null ? "" : host);
		return token;
	}

	public File userFolder(String login) {
		return new File(new File(root, "users"), escape(login));
	}

	public synchronized String userSetting(String login, String key, String def) {
		return loadProps(new File(userFolder(login), "settings.properties")).getProperty(key, def);
	}

	public synchronized String state(String login, String key) {
		return loadProps(new File(userFolder(login), "state.properties")).getProperty(key);
	}

	public synchronized void setState(String login, String key, String value) {
		File f = new File(userFolder(login), "state.properties");
		Properties p = loadProps(f);
		p.setProperty(key, value);
		saveProps(f, p);
	}

	// ---------------------------------------------------------------- profiles

	public File profileFile(String login, String profile) {
		return new File(new File(userFolder(login), "profiles"), escape(profile) + PROFILE_EXT);
	}

	public File filesRoot(String login, String profile) {
		return new File(new File(userFolder(login), "files"), escape(profile));
	}

	public File versionsRoot(String login, String profile) {
		return new File(new File(userFolder(login), "versions"), escape(profile));
	}

	public synchronized void saveProfile(String login, String profile, String xml) {
		writeText(profileFile(login, profile), xml);
	}

	public synchronized String readProfile(String login, String profile) {
		File f = profileFile(login, profile);
		return f.isFile() ? readText(f) : null;
	}

	/** Names of the profiles the user has uploaded or backed up files under. */
	public synchronized List<String> listProfiles(String login) {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		String[] defs = new File(userFolder(login), "profiles").list();
		for (int i = 0; defs != null && i < defs.length; i++) {
			if (defs[i].endsWith(PROFILE_EXT)) {
				names.add(unescape(defs[i].substring(0, defs[i].length() - PROFILE_EXT.length())));
			}
		}
		String[] data = new File(userFolder(login), "files").list();
		for (int i = 0; data != null && i < data.length; i++) {
			names.add(unescape(data[i]));
		}
		return new ArrayList<String>(names);
	}

	/** Deletes the profile definition with its files and versions; false if none of them existed. */
	public synchronized boolean deleteProfile(String login, String profile) {
		boolean found = profileFile(login, profile).delete();
		found |= deleteTree(filesRoot(login, profile));
		found |= deleteTree(versionsRoot(login, profile));
		return found;
	}

	// ---------------------------------------------------------------- files and versions

	/**
	 * Resolves a path sent by a client ('/' or '\' separated, relative to the profile) below a base folder;
	 * null if it tries to leave it.
	 */
	public static File resolve(File base, String relativePath) {
		String clean = normalize(relativePath);
		if (clean.length() == 0) {
			return base;
		}
		for (String part : clean.split("/")) {
			if (part.equals("..") || part.equals(".")) {
				return null;
			}
		}
		return new File(base, clean);
	}

	/** Path with '/' separators and no leading, trailing or doubled slashes. */
	public static String normalize(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder answer = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() > 0) {
				answer.append(answer.length() > 0 ? "/" : "").append(part);
			}
		}
		return answer.toString();
	}

	/**
	 * Stores a backed-up file of a profile: <code>serverPath</code> is the server path of its top-level folder
	 * ("" for a top-level file), <code>pathInFolder</code> its path below that folder. A file already there
	 * becomes the newest version when versions are kept (profile versionsToKeep, else the user's setting,
	 * default 10; 0 keeps none). The change is journalled for fetchSSCFL and sboxSync.
	 */
	public synchronized void storeFile(String login, String profile, String serverPath, String pathInFolder, InputStream data, long lastModified) throws IOException {
		storeFile(login, profile, serverPath, pathInFolder, data, lastModified, 0);
	}

	/** Same, keeping <code>keep</code> versions when it is above 0 (the count a backup job asked for). */
	public synchronized void storeFile(String login, String profile, String serverPath, String pathInFolder, InputStream data, long lastModified, int keep) throws IOException {
		String relative = normalize(normalize(serverPath) + "/" + normalize(pathInFolder));
		File target = resolve(filesRoot(login, profile), relative);
		if (target == null || relative.length() == 0) {
			throw new IOException("Invalid path: " + relative);
		}
		target.getParentFile().mkdirs();
		if (target.isFile()) {
			keepVersion(login, profile, relative, target, keep);
		}
		Files.copy(data, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		target.setLastModified(lastModified);
		String folder = normalize(pathInFolder);
		folder = folder.lastIndexOf('/') > 0 ? folder.substring(0, folder.lastIndexOf('/')) : "";
		journal(login, profile, normalize(serverPath), folder);
	}

	/** Moves the current file to the newest version when versions are kept (else leaves it), dropping the oldest. */
	private void keepVersion(String login, String profile, String relative, File current, int keep) throws IOException {
		keep = keep > 0 ? keep : versionsToKeep(login, profile);
		if (keep > 0) {
			List<int[]> numbers = versionNumbers(login, profile, relative);
			int next = numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1)[0] + 1;
			File version = versionFile(login, profile, relative, next);
			version.getParentFile().mkdirs();
			Files.move(current.toPath(), version.toPath(), StandardCopyOption.REPLACE_EXISTING);
			for (int i = 0; i <= numbers.size() - keep; i++) {
				versionFile(login, profile, relative, numbers.get(i)[0]).delete();
			}
		}
	}

	/**
	 * Removes a stored file or folder deleted on the client (addressed like {@link #storeFile}); files become their
	 * newest version when versions are kept. False if there was nothing.
	 */
	public synchronized boolean removeFile(String login, String profile, String serverPath, String pathInFolder, int keep) throws IOException {
		String relative = normalize(normalize(serverPath) + "/" + normalize(pathInFolder));
		File target = resolve(filesRoot(login, profile), relative);
		if (target == null || relative.length() == 0 || !target.exists()) {
			return false;
		}
		if (target.isDirectory()) {
			String[] names = target.list();
			for (int i = 0; names != null && i < names.length; i++) {
				removeFile(login, profile, serverPath, normalize(pathInFolder) + "/" + names[i], keep);
			}
		} else {
			keepVersion(login, profile, relative, target, keep);
		}
		boolean gone = !target.exists() || target.delete();
		String folder = normalize(pathInFolder);
		journal(login, profile, normalize(serverPath), folder.lastIndexOf('/') > 0 ? folder.substring(0, folder.lastIndexOf('/')) : "");
		return gone;
	}

	private int versionsToKeep(String login, String profile) {
		String xml = readProfile(login, profile);
		if (xml != null) {
			int start = xml.indexOf("<versionsToKeep>");
			int end = xml.indexOf("</versionsToKeep>");
			if (start >= 0 && end > start) {
				try {
					int n = Integer.parseInt(xml.substring(start + "<versionsToKeep>".length(), end).trim());
					if (n > 0) {
						return n;
					}
				}
				catch (NumberFormatException e) {
					// fall back to the user's setting
				}
			}
		}
		try {
			return Integer.parseInt(userSetting(login, "versionsToKeep", "10").trim());
		}
		catch (NumberFormatException e) {
			return 10;
		}
	}

	/** The stored file of version <code>number</code> of a file (relative path within the profile). */
	public File versionFile(String login, String profile, String relative, int number) {
		File current = resolve(versionsRoot(login, profile), relative);
		return new File(current.getParentFile(), "ver" + number + "_" + current.getName());
	}

	/** Version numbers of a file, ascending (each entry {number}). */
	public synchronized List<int[]> versionNumbers(String login, String profile, String relative) {
		List<int[]> answer = new ArrayList<int[]>();
		File current = resolve(versionsRoot(login, profile), relative);
		if (current == null) {
			return answer;
		}
		String[] names = current.getParentFile().list();
		String suffix = "_" + current.getName();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("ver") && names[i].endsWith(suffix)) {
				try {
					answer.add(new int[] { Integer.parseInt(names[i].substring(3, names[i].length() - suffix.length())) });
				}
				catch (NumberFormatException e) {
					// another file that only looks alike
				}
			}
		}
		answer.sort((a, b) -> Integer.compare(a[0], b[0]));
		return answer;
	}

	/** Bytes the user's files and versions take, of one profile or of all (profile null). */
	public synchronized long diskUsage(String login, String profile) {
		if (profile != null) {
			return treeSize(filesRoot(login, profile)) + treeSize(versionsRoot(login, profile));
		}
		return treeSize(new File(userFolder(login), "files")) + treeSize(new File(userFolder(login), "versions"));
	}

	private static long treeSize(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long sum = 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			sum += treeSize(children[i]);
		}
		return sum;
	}

	public static boolean deleteTree(File f) {
		if (!f.exists()) {
			return false;
		}
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		return f.delete();
	}

	// ---------------------------------------------------------------- change journal

	/** Records that a folder of a profile's top-level folder changed now; returns the change id. */
	public synchronized long journal(String login, String profile, String serverPath, String folder) {
		List<String[]> all = changes(login);
		long id = all.isEmpty() ? 1 : Long.parseLong(all.get(all.size() - 1)[0]) + 1;
		appendText(new File(userFolder(login), "changes.log"),
				id + "|" + System.currentTimeMillis() + "|" + escape(profile) + "|" + escape(serverPath) + "|" + escape(folder) + "\n");
		return id;
	}

	/** Every change of the user: {id, time, profile, serverPath, folder}. */
	public synchronized List<String[]> changes(String login) {
		List<String[]> answer = new ArrayList<String[]>();
		File f = new File(userFolder(login), "changes.log");
		if (!f.isFile()) {
			return answer;
		}
		for (String line : readText(f).split("\n")) {
			DelimitedTokens t = new DelimitedTokens(line, "|", true);
			if (t.countTokens() == 5) {
				answer.add(new String[] { t.getToken(0), t.getToken(1), unescape(t.getToken(2)), unescape(t.getToken(3)), unescape(t.getToken(4)) });
			}
		}
		return answer;
	}

	// ---------------------------------------------------------------- clients (remote-control ping)

	private File clientFile(String key, String ext) {
		return new File(new File(root, "clients"), escape(key) + ext);
	}

	public synchronized void recordPing(String key, String xml) {
		writeText(clientFile(key, ".xml"), xml);
	}

	/** Queues a remote-control request (ping return code and payload) for a client id (or host name). */
	public synchronized void queueRequest(String key, int code, String payload) {
		appendText(clientFile(key, ".queue"), code + "|" + escape(payload == null ? "" : payload) + "\n");
	}

	/** Takes the oldest queued request of a client: {code, payload}, or null. */
	public synchronized String[] takeRequest(String key) {
		File f = clientFile(key, ".queue");
		if (!f.isFile()) {
			return null;
		}
		List<String> lines = new ArrayList<String>(Arrays.asList(readText(f).split("\n")));
		lines.removeIf(s -> s.trim().isEmpty());
		if (lines.isEmpty()) {
			f.delete();
			return null;
		}
		String first = lines.remove(0);
		writeText(f, lines.isEmpty() ? "" : String.join("\n", lines) + "\n");
		int bar = first.indexOf('|');
		return new String[] { first.substring(0, bar), unescape(first.substring(bar + 1)) };
	}

	// ---------------------------------------------------------------- mail

	/** Writes a delivered message into the mail folder (one file per message) and returns the file. */
	public File deliverMail(String message) {
		File f = new File(getMailFolder(), System.currentTimeMillis() + "-" + mailCount.incrementAndGet() + ".eml");
		writeText(f, message);
		return f;
	}

	// ---------------------------------------------------------------- plain files

	public static String escape(String name) {
		StringBuilder answer = new StringBuilder();
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@._-+ ()".indexOf(c) >= 0) {
				answer.append(c);
			} else {
				answer.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		if (answer.length() == 0 || answer.charAt(0) == '.') {
			answer.insert(0, "%");  // keeps "", "." and ".." from naming a folder itself
		}
		return answer.toString();
	}

	public static String unescape(String name) {
		if (name.startsWith("%") && (name.length() == 1 || name.charAt(1) == '.')) {
			name = name.substring(1);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '%' && i + 2 < name.length()) {
				out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String readText(File f) {
		try {
			return CommonUtils.readFileToString(f, "UTF-8");
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to read " + f + ": " + e.getMessage(), e);
		}
	}

	public static void writeText(File f, String text) {
		f.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			out.write(text);
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to write " + f + ": " + e.getMessage(), e);
		}
	}

	private static void appendText(File f, String text) {
		f.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
			out.write(text);
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to write " + f + ": " + e.getMessage(), e);
		}
	}

	private static Properties loadProps(File f) {
		Properties p = new Properties();
		if (f.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(in);
			}
			catch (IOException e) {
				throw new IllegalStateException("Unable to read " + f + ": " + e.getMessage(), e);
			}
		}
		return p;
	}

	private static void saveProps(File f, Properties p) {
		f.getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			p.store(out, null);
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to write " + f + ": " + e.getMessage(), e);
		}
	}

	private static final String DEFAULT_REPORT = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><base href=\"##BaseUrl##/\">"
			+ "<title>Backup report</title></head>\n<body>\n##WNote##\n"
			+ "<h2><img src=\"##StatusIcon##\" alt=\"\"> ##StatusStr##</h2>\n<table>\n"
			+ "<tr><td>##StartTimeLbl##</td><td>##StartTimeVal##</td></tr>\n"
			+ "<tr><td>##EndTimeLbl##</td><td>##EndTimeVal##</td></tr>\n"
			+ "<tr><td>##TimeElapsedLbl##</td><td>##TimeElapsedVal##</td></tr>\n"
			+ "<tr><td>##TotalFilesLbl##</td><td>##TotalFilesVal##</td></tr>\n"
			+ "<tr><td>##TotalErrorsLbl##</td><td>##TotalErrorsVal##</td></tr>\n"
			+ "<tr><td>##EntireFilesLbl##</td><td>##EntireFilesVal##</td></tr>\n"
			+ "<tr><td>##PartialFilesLbl##</td><td>##PartialFilesVal##</td></tr>\n"
			+ "<tr><td>##RestoredFilesLbl##</td><td>##RestoredFilesVal##</td></tr>\n"
			+ "<tr><td>##DeletedFilesLbl##</td><td>##DeletedFilesVal##</td></tr>\n"
			+ "<tr><td>##TotalBytesXferedLbl##</td><td data-v=\"##TotalBytesXferedVal4g##\">##TotalBytesXferedVal##</td></tr>\n"
			+ "<tr><td>##BandwidthSavingsLbl##</td><td data-v=\"##BandwidthSavingsVal4g##\">##BandwidthSavingsVal##</td></tr>\n"
			+ "<tr><td>##ProfileDiskUsageLbl##</td><td>##ProfileDiskUsageVal##</td></tr>\n"
			+ "<tr><td>##DiskUsageForEveryProfileLbl##</td><td>##DiskUsageForEveryProfileVal##</td></tr>\n"
			+ "##QuotaBeginComment##<tr><td>##TotalQuotaLbl##</td><td data-v=\"##TotalQuotaVal4g##\">##TotalQuotaVal## (##TotalQuotaUsedVal##)</td></tr>\n"
			+ "<tr><td>##UsedDataLbl##</td><td data-v=\"##UsedDataVal4g##\">##UsedDataVal##</td></tr>##QuotaEndComment##\n"
			+ "</table>\n##FileNameStartComment##<pre>##FileList##</pre>##FileNameEndComment##\n</body></html>\n";
}
