package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * <pre>
 * Static helpers used all over the client: formatting of sizes, numbers and dates, parsing with
 * defaults, file and stream copying, string helpers, simple Swing dialogs and console prompts.
 * </pre>
 */
public class CommonUtils {

	public static final String fileSeparator = File.separator;
	public static final String lineSeparator = System.getProperty("line.separator", "\n");

	private static final SecureRandom random = new SecureRandom();
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6_CHARS = Pattern.compile("[0-9a-fA-F:.]+(%[\\w.]+)?");
	private static BufferedReader consoleReader;
	private static java.io.InputStream consoleInput;

	private CommonUtils() {
	}

	/*-------------------------------------------------------------------*/
	/*---- Formatting                                                 ----*/
	/*-------------------------------------------------------------------*/

	private static String format(String pattern, long millis) {
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/** Date and time for display, e.g. 01/31/2016 09:05:00 PM */
	public static String formatDateAndTime(long millis) {
		return format("MM/dd/yyyy hh:mm:ss a", millis);
	}

	/** Date only, e.g. 01/31/2016 */
	public static String formatDate(long millis) {
		return format("MM/dd/yyyy", millis);
	}

	/** Time of day only, e.g. 09:05:00 PM */
	public static String formatTime(long millis) {
		return format("hh:mm:ss a", millis);
	}

	/** Month and year, e.g. January 2016 */
	public static String formatMonthYear(long millis) {
		return format("MMMM yyyy", millis);
	}

	/**
	 * When sortable, returns e.g. 2016-01-31 21:05:00 (used in backup file names),
	 * otherwise the same as {@link #formatDateAndTime(long)}.
	 */
	public static String formatTimestamp(long millis, boolean sortable) {
		return sortable ? format("yyyy-MM-dd HH:mm:ss", millis) : formatDateAndTime(millis);
	}

	/** The current date and time, as formatDateAndTime */
	public static String currentDateTimeString() {
		return formatDateAndTime(System.currentTimeMillis());
	}

	/** Today's date for file names, e.g. 2016-01-31 */
	public static String today() {
		return format("yyyy-MM-dd", System.currentTimeMillis());
	}

	/** Name of the current day of the week, e.g. Monday */
	public static String currentDayName() {
		return DateTimeFormatter.ofPattern("EEEE", Locale.US).format(LocalDate.now());
	}

	/** Midnight of the current day, local time */
	public static long todayStartMillis() {
		return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Start of the month that is monthOffset months from the current one (0 = this month, -1 = last
	 * month). When endOfMonth is true, returns the last millisecond of that month instead.
	 */
	public static long monthStartMillisChecked(int monthOffset, boolean endOfMonth) {
		LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(monthOffset);
		if (endOfMonth) {
			return first.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
		}
		return first.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** A duration in readable form, e.g. 350 ms, 12.5 seconds or 1 hr, 2 min, 3 sec */
	public static String formatElapsed(long millis) {
		if (millis < 0) millis = 0;
		if (millis < 1000) return millis + " ms";
		if (millis < 60000) return new DecimalFormat("0.#").format(millis / 1000.0) + " seconds";
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		StringBuilder answer = new StringBuilder();
		if (hours > 0) answer.append(hours).append(" hr, ");
		return answer.append(minutes).append(" min, ").append(seconds % 60).append(" sec").toString();
	}

	/** Size in readable units, e.g. 512 bytes, 1.5 KB, 20.25 MB, 3.1 GB */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024 && bytes > -1024) return bytes + " bytes";
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = bytes / 1024.0;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.##").format(value) + " " + units[unit];
	}

	/** Number with grouping, e.g. 1,234,567 */
	public static String formatNumber(long n) {
		return new DecimalFormat("#,##0").format(n);
	}

	/** Number left-padded with zeros to the width, e.g. (7, 2) gives 07 */
	public static String formatNumberPadded(int n, int width) {
		return padLeft(String.valueOf(n), width, '0');
	}

	/** Number with two decimals, e.g. 1,234.50 */
	public static String formatDecimal(double d) {
		return new DecimalFormat("#,##0.00").format(d);
	}

	/** Percentage with up to two decimals, e.g. 12.5%; a negative value means unknown (N/A) */
	public static String formatPercent(double d) {
		return d < 0 ? "N/A" : new DecimalFormat("0.##").format(d) + "%";
	}

	public static String freeMemoryText() {
		return memoryText(Runtime.getRuntime().freeMemory());
	}

	public static String totalMemoryText() {
		return memoryText(Runtime.getRuntime().totalMemory());
	}

	public static String maxMemoryText() {
		return memoryText(Runtime.getRuntime().maxMemory());
	}

	private static String memoryText(long bytes) {
		return formatFileSize(bytes) + " (" + formatNumber(bytes) + " bytes)";
	}

	/** Stack trace of the throwable as a string */
	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Key = value lines for every entry, except the keys in skipKeys (null shows all) */
	public static String mapToString(Map<?, ?> map, Set<String> skipKeys) {
		StringBuilder answer = new StringBuilder();
		if (map == null) return "";
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (skipKeys != null && skipKeys.contains(String.valueOf(entry.getKey()))) continue;
			answer.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\r\n");
		}
		return answer.toString();
	}

	/** Comma separated character codes of the string, e.g. 97,98 */
	public static String charCodes(String s) {
		StringBuilder answer = new StringBuilder();
		for (int i = 0; s != null && i < s.length(); i++) {
			if (i > 0) answer.append(',');
			answer.append((int) s.charAt(i));
		}
		return answer.toString();
	}

	/** Bytes as text: printable ASCII as is, others as \r, \n, \t or \xNN, separated by sep */
	public static String toEscapedString(byte[] data, String sep) {
		StringBuilder answer = new StringBuilder();
		for (int i = 0; data != null && i < data.length; i++) {
			if (i > 0) answer.append(sep);
			int b = data[i] & 0xFF;
			if (b == '\r') answer.append("\\r");
			else if (b == '\n') answer.append("\\n");
			else if (b == '\t') answer.append("\\t");
			else if (b >= 32 && b < 127) answer.append((char) b);
			else answer.append(String.format("\\x%02X", b));
		}
		return answer.toString();
	}

	/*-------------------------------------------------------------------*/
	/*---- Parsing                                                    ----*/
	/*-------------------------------------------------------------------*/

	/** The int value of s, or def when s is null or not a number */
	public static int parseIntOrDefault2(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The long value of s, or def when s is null or not a number */
	public static long parseLongOrDefault(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** Parses an int that may carry leading zeros, e.g. 0042; blank or only zeros gives 0 */
	public static int parseIntSkippingZeros(String s) {
		String t = s == null ? "" : s.trim();
		int i = 0;
		while (i < t.length() - 1 && t.charAt(i) == '0') i++;
		t = t.substring(i);
		return t.isEmpty() ? 0 : Integer.parseInt(t);
	}

	/** The number at the start of s, e.g. 3 from "3-message"; ClientException if s does not start with one */
	public static long parseLongStrict(String s) throws ClientException {
		String digits = s == null ? "" : s.trim();
		int end = digits.startsWith("-") ? 1 : 0;
		while (end < digits.length() && Character.isDigit(digits.charAt(end))) end++;
		try {
			return Long.parseLong(digits.substring(0, end));
		} catch (NumberFormatException e) {
			throw new ClientException("Not a number: " + s);
		}
	}

	/** The int at the start of s, e.g. 3 from "3-message"; ClientException if s does not start with one */
	public static int parseIntStrict(String s) throws ClientException {
		long value = parseLongStrict(s);
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) throw new ClientException("Not an int: " + s);
		return (int) value;
	}

	public static boolean isInt(String s) {
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isLong(String s) {
		try {
			Long.parseLong(s.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Size such as 1024, 500kb, 5mb, 2 GB or 1tb in bytes; 0 when blank or not valid */
	public static long parseDiskSize(String s) {
		if (s == null) return 0;
		Matcher m = Pattern.compile("([0-9]+(\\.[0-9]+)?)\\s*([kmgt]?)b?").matcher(s.trim().toLowerCase());
		if (!m.matches()) return 0;
		double value = Double.parseDouble(m.group(1));
		int power = "_kmgt".indexOf(m.group(3).isEmpty() ? "_" : m.group(3));
		return (long) (value * Math.pow(1024, power));
	}

	/** Comma separated values, trimmed, empty ones dropped */
	public static List<String> parseCsv(String csv) {
		return parseDelimited(csv, ",");
	}

	/** Values separated by the delimiter, trimmed, empty ones dropped */
	public static List<String> parseDelimited(String s, String delim) {
		List<String> answer = new ArrayList<String>();
		if (s == null) return answer;
		for (String one : s.split(Pattern.quote(delim))) {
			if (!one.trim().isEmpty()) answer.add(one.trim());
		}
		return answer;
	}

	/** The lines of s (\r\n, \n or \r); an empty array for null */
	public static String[] splitLines(String s) {
		if (s == null || s.isEmpty()) return new String[0];
		return s.split("\r\n|\n|\r");
	}

	/** The non-empty components of a path separated by / or \ */
	public static String[] splitPath(String path) {
		List<String> answer = new ArrayList<String>();
		if (path != null) {
			for (String one : path.split("[/\\\\]")) {
				if (!one.isEmpty()) answer.add(one);
			}
		}
		return answer.toArray(new String[0]);
	}

	/*-------------------------------------------------------------------*/
	/*---- Strings                                                    ----*/
	/*-------------------------------------------------------------------*/

	public static String replaceFirst(String src, String find, String repl) {
		return replaceFirst(src, find, repl, false);
	}

	/** Replaces (not as a regex) the first occurrence of find, or every occurrence when all is true */
	public static String replaceFirst(String src, String find, String repl, boolean all) {
		if (src == null || find == null || find.isEmpty()) return src;
		if (all) return src.replace(find, repl);
		int pos = src.indexOf(find);
		return pos < 0 ? src : src.substring(0, pos) + repl + src.substring(pos + find.length());
	}

	/** Replaces every marker+key+marker (e.g. ##ReportDate##) with the value of the key */
	public static String replaceKeywords(String text, Hashtable<String, String> keywords, String marker) {
		if (text == null || keywords == null) return text;
		for (Map.Entry<String, String> entry : keywords.entrySet()) {
			text = text.replace(marker + entry.getKey() + marker, entry.getValue() == null ? "" : entry.getValue());
		}
		return text;
	}

	/** s right-aligned in width characters, padded on the left with pad */
	public static String padLeft(String s, int width, char pad) {
		StringBuilder answer = new StringBuilder();
		for (int i = s.length(); i < width; i++) answer.append(pad);
		return answer.append(s).toString();
	}

	/** s left-aligned in width characters, padded on the right with pad */
	public static String padRight(String s, int width, char pad) {
		StringBuilder answer = new StringBuilder(s);
		while (answer.length() < width) answer.append(pad);
		return answer.toString();
	}

	public static String join(Object[] items, String sep) {
		StringBuilder answer = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0) answer.append(sep);
			answer.append(items[i]);
		}
		return answer.toString();
	}

	public static String join(Collection<?> items, String sep) {
		return items == null ? "" : join(items.toArray(), sep);
	}

	/** The items separated by a comma and a space */
	public static String join(Collection<?> items) {
		return join(items, ", ");
	}

	public static int countChar(String s, char c) {
		int count = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == c) count++;
		}
		return count;
	}

	public static String removeChar(String s, char c) {
		return s == null ? null : s.replace(String.valueOf(c), "");
	}

	public static String reverseString(String s) {
		return s == null ? null : new StringBuilder(s).reverse().toString();
	}

	/** s without its last n characters */
	public static String truncateEnd(String s, int n) {
		if (s == null) return null;
		return n >= s.length() ? "" : s.substring(0, s.length() - n);
	}

	/** The name without its extension (the part from the last dot of the file name) */
	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return dot > sep ? name.substring(0, dot) : name;
	}

	/** The extension of the file name, e.g. ".xml" (or "xml" when withoutDot); "" when there is none */
	public static String getExtension(String name, boolean withoutDot) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (dot <= sep) return "";
		return name.substring(withoutDot ? dot + 1 : dot);
	}

	/**
	 * The text between the first open character and the next close character, e.g. PATH from
	 * "x%PATH%y". When nothing is found, returns "" if emptyIfMissing, else null.
	 */
	public static String extractBetween(String s, char open, char close, boolean emptyIfMissing) {
		int start = s == null ? -1 : s.indexOf(open);
		int end = start < 0 ? -1 : s.indexOf(close, start + 1);
		if (end < 0) return emptyIfMissing ? "" : null;
		return s.substring(start + 1, end);
	}

	/** s with the match of regex at its start removed */
	public static String stripLeadingMatch(String regex, String s) {
		if (s == null) return null;
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.lookingAt() ? s.substring(m.end()) : s;
	}

	/**
	 * Removes the comments (&lt;!-- ... --&gt;). With leadingOnly only the comments at the start are
	 * removed; unless keepWhitespace, the answer is trimmed.
	 */
	public static String stripHtmlComments(String s, boolean leadingOnly, boolean keepWhitespace) {
		if (s == null) return null;
		StringBuilder answer = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = s.indexOf("<!--", pos);
			if (start < 0 || (leadingOnly && !s.substring(pos, start).trim().isEmpty())) break;
			int end = s.indexOf("-->", start + 4);
			if (end < 0) break;
			answer.append(leadingOnly ? "" : s.substring(pos, start));
			pos = end + 3;
		}
		answer.append(s.substring(pos));
		return keepWhitespace ? answer.toString() : answer.toString().trim();
	}

	/** Trims and turns each run of white space into one space, or removes all white space when removeAll */
	public static String normalizeWhitespace(String s, boolean removeAll) {
		if (s == null) return null;
		return s.trim().replaceAll("\\s+", removeAll ? "" : " ");
	}

	/** Encodes &amp; &lt; &gt; &quot; and ' for HTML; with newlinesToBr line breaks become &lt;br&gt; */
	public static String htmlEncode(String s, boolean newlinesToBr) {
		if (s == null) return null;
		String answer = escapeXml(s);
		return newlinesToBr ? answer.replaceAll("\r\n|\n|\r", "<br>") : answer;
	}

	/** Encodes &amp; &lt; &gt; &quot; and ' as XML entities */
	public static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder answer = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': answer.append("&amp;"); break;
			case '<': answer.append("&lt;"); break;
			case '>': answer.append("&gt;"); break;
			case '"': answer.append("&quot;"); break;
			case '\'': answer.append("&#39;"); break;
			default: answer.append(c);
			}
		}
		return answer.toString();
	}

	/** URL-encodes s with the charset (UTF-8 when null) */
	public static String urlEncode(String s, String charset) {
		return URLEncoder.encode(s, charset == null ? Charset.forName("UTF-8") : Charset.forName(charset));
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] answer = new byte[a.length + b.length];
		System.arraycopy(a, 0, answer, 0, a.length);
		System.arraycopy(b, 0, answer, a.length, b.length);
		return answer;
	}

	/*-------------------------------------------------------------------*/
	/*---- Random values                                              ----*/
	/*-------------------------------------------------------------------*/

	/** A random int from min to max, both included */
	public static int randomInt(int min, int max) {
		if (max <= min) return min;
		return min + (int) (random.nextDouble() * ((long) max - min + 1));
	}

	public static String randomAlphanumeric(int len) {
		return randomFrom(ALPHANUMERIC, len);
	}

	public static String randomLetters(int len) {
		return randomFrom(ALPHANUMERIC.substring(0, 52), len);
	}

	private static String randomFrom(String chars, int len) {
		StringBuilder answer = new StringBuilder(len);
		for (int i = 0; i < len; i++) answer.append(chars.charAt(random.nextInt(chars.length())));
		return answer.toString();
	}

	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/*-------------------------------------------------------------------*/
	/*---- Addresses and URLs                                         ----*/
	/*-------------------------------------------------------------------*/

	public static boolean isIpv4(String s) {
		return s != null && IPV4.matcher(s.trim()).matches();
	}

	/** True for an IPv6 literal such as ::1 or [fe80::1%eth0] (no name lookup is done) */
	public static boolean isIpv6(String s) {
		if (s == null) return false;
		String t = s.trim();
		if (t.startsWith("[") && t.endsWith("]")) t = t.substring(1, t.length() - 1);
		if (countChar(t, ':') < 2 || !IPV6_CHARS.matcher(t).matches()) return false;
		try {
			return InetAddress.getByName(t) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** True for an IPv4 address, or also an IPv6 one when allowIpv6 */
	public static boolean isIpAddress(String s, boolean allowIpv6) {
		return isIpv4(s) || (allowIpv6 && isIpv6(s));
	}

	/** True when both name the same host; IP literals are compared as addresses (e.g. ::1 and 0:0::1) */
	public static boolean isSameHost(String host1, String host2) {
		if (host1 == null || host2 == null) return false;
		if (isIpAddress(host1, true) && isIpAddress(host2, true)) {
			try {
				return InetAddress.getByName(host1.replaceAll("[\\[\\]]", "")).equals(InetAddress.getByName(host2.replaceAll("[\\[\\]]", "")));
			} catch (Exception e) {
				return false;
			}
		}
		return host1.trim().equalsIgnoreCase(host2.trim());
	}

	/** The protocol, host and port of the URL, e.g. http://host:5800 from http://host:5800/app?x=1 */
	public static String baseUrl(String url) throws MalformedURLException {
		if (url == null) throw new MalformedURLException("No URL given");
		URL u = new URL(url.trim());
		if (u.getHost() == null || u.getHost().isEmpty()) throw new MalformedURLException("No host in URL: " + url);
		return u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
	}

	/** As baseUrl, but null when the URL can't be parsed */
	public static String urlOrigin(String url) {
		try {
			return baseUrl(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static String fetchUrl(String url) throws ClientException {
		return fetchUrl(url, 30000, null);
	}

	/** Body of an HTTP(S) GET of the URL; ClientException when it can't be read or the status is not 2xx */
	public static String fetchUrl(String url, int timeoutMs, String userAgent) throws ClientException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
			int status = conn.getResponseCode();
			if (status < 200 || status > 299) throw new ClientException("HTTP " + status + " from " + url, status);
			String charset = "UTF-8";
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replaceAll("[\"';].*", "").trim();
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(readAll(in), Charset.forName(charset));
			} finally {
				in.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new ClientException("Unable to fetch " + url + ". " + e.getMessage(), e);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** Opens the URL in the desktop's web browser; false if that failed */
	public static boolean openBrowser(String url) {
		return new DesktopBrowser().openInBrowser(url);
	}

	/*-------------------------------------------------------------------*/
	/*---- Files and streams                                          ----*/
	/*-------------------------------------------------------------------*/

	private static Charset charset(String name) {
		return name == null ? Charset.defaultCharset() : Charset.forName(name);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out, Long.MAX_VALUE);
		return out.toByteArray();
	}

	private static long copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] buffer = new byte[65536];
		long total = 0;
		while (total < max) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, max - total));
			if (n < 0) break;
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/** The content of the file in the platform's default charset */
	public static String readFileToString(File f) throws IOException {
		return readFileToString(f, null);
	}

	public static String readFileToString(String path) throws IOException {
		return readFileToString(new File(path), null);
	}

	public static String readFileToString(File f, String charset) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), charset(charset));
	}

	public static byte[] readBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** The lines of the file; with skipBlankAndComments, empty lines and lines starting with # are left out */
	public static List<String> readLines(File f, boolean skipBlankAndComments) throws IOException {
		List<String> answer = new ArrayList<String>();
		for (String line : Files.readAllLines(f.toPath(), Charset.defaultCharset())) {
			if (skipBlankAndComments && (line.trim().isEmpty() || line.trim().startsWith("#"))) continue;
			answer.add(line);
		}
		return answer;
	}

	public static List<String> readLines(File f) throws IOException {
		return readLines(f, false);
	}

	/**
	 * Adds the trimmed lines of the file to target, leaving out empty lines and # comments,
	 * lower-cased when lowerCase. False if the file could not be read.
	 */
	public static boolean loadSet(Collection<String> target, File f, boolean lowerCase) {
		try {
			for (String line : readLines(f, true)) {
				target.add(lowerCase ? line.trim().toLowerCase() : line.trim());
			}
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to read " + f + ". " + e.getMessage());
			return false;
		}
	}

	public static boolean loadSet(Collection<String> target, File f) {
		return loadSet(target, f, false);
	}

	/** Reads the stream to its end (UTF-8) and closes it; what was read so far if an error occurs */
	public static String readString(InputStream in) {
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out, Long.MAX_VALUE);
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to read stream. " + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	/** Reads up to len bytes into buf, waiting for all of them; returns the number read (less at end of stream) */
	public static int readFully(InputStream in, byte[] buf, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(buf, total, len - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}

	public static InputStream stringStream(String s) {
		return stringStream(s, null);
	}

	public static InputStream stringStream(String s, String charset) {
		return new ByteArrayInputStream(s.getBytes(charset(charset)));
	}

	/** Writes the string in the platform's default charset, replacing the file; false on error */
	public static boolean writeString(File f, String data) {
		return writeString(f, data, null);
	}

	public static boolean writeString(File f, String data, String charset) {
		return writeBytes(f, data.getBytes(charset(charset)));
	}

	/** Writes the bytes, replacing the file; false on error */
	public static boolean writeBytes(File f, byte[] data) {
		try {
			Files.write(f.toPath(), data);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to write " + f + ". " + e.getMessage());
			return false;
		}
	}

	/** Appends the string to the file, creating it if needed */
	public static void appendToFile(File f, String data) {
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write(data.getBytes(Charset.defaultCharset()));
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to append to " + f + ". " + e.getMessage());
		}
	}

	/** Writes the stream to its end into the file, then closes the stream; false on error */
	public static boolean writeStream(File f, InputStream in) {
		if (in == null) return false;
		try (InputStream input = in; FileOutputStream out = new FileOutputStream(f)) {
			copy(input, out, Long.MAX_VALUE);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to write " + f + ". " + e.getMessage());
			return false;
		}
	}

	/** Writes exactly length bytes of the stream into the file (the stream stays open); false on error or short read */
	public static boolean writeStream(File f, long length, InputStream in) {
		try (FileOutputStream out = new FileOutputStream(f)) {
			long copied = copy(in, out, length);
			if (copied == length) return true;
			LoggingFW.log(40000, "CommonUtils", "Stream ended after " + copied + " of " + length + " bytes for " + f);
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to write " + f + ". " + e.getMessage());
		}
		return false;
	}

	/** Copies the file, replacing the target and keeping the modification time */
	public static void copyFile(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		dst.setLastModified(src.lastModified());
	}

	/** Copies length bytes of src, starting at offset, into dst (replaced) */
	public static void copyFileRange(File src, File dst, long offset, long length) throws IOException {
		try (OutputStream out = new FileOutputStream(dst)) {
			copyFileFrom(src, out, offset, length);
		}
	}

	/** Writes the whole file to the stream; returns the bytes written */
	public static long copyFileToStream(File f, OutputStream out) throws IOException {
		return copyFileFrom(f, out, 0, null);
	}

	/** Writes the file, from offset, to the stream: maxBytes bytes or (when null) up to the end. Returns the bytes written */
	public static long copyFileFrom(File f, OutputStream out, long offset, Long maxBytes) throws IOException {
		try (FileInputStream in = new FileInputStream(f)) {
			in.getChannel().position(offset);
			long total = copy(in, out, maxBytes == null ? Long.MAX_VALUE : maxBytes);
			out.flush();
			return total;
		}
	}

	/** Copies the files of src into dst (replacing existing ones), with sub folders when recursive; returns the files copied */
	public static int copyFiles(File src, File dst, FileFilter filter, boolean recursive) throws IOException {
		return copyFiles(src, dst, filter, recursive, Integer.MAX_VALUE, true);
	}

	/** As copyFiles, going at most maxDepth levels of sub folders down */
	public static int copyFiles(File src, File dst, FileFilter filter, boolean recursive, int maxDepth) throws IOException {
		return copyFiles(src, dst, filter, recursive, maxDepth, true);
	}

	/** As copyFiles, but files that already exist in dst are left as they are */
	public static int copyFilesNoReplace(File src, File dst, FileFilter filter, boolean recursive) throws IOException {
		return copyFiles(src, dst, filter, recursive, Integer.MAX_VALUE, false);
	}

	private static int copyFiles(File src, File dst, FileFilter filter, boolean recursive, int depth, boolean replace) throws IOException {
		File[] children = src.listFiles(filter);
		if (children == null) throw new IOException("Unable to list " + src.getAbsolutePath());
		if (!dst.exists() && !dst.mkdirs()) throw new IOException("Unable to create " + dst.getAbsolutePath());
		int count = 0;
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory()) {
				if (recursive && depth > 0) count += copyFiles(child, target, filter, true, depth - 1, replace);
			} else if (replace || !target.exists()) {
				copyFile(child, target);
				count++;
			}
		}
		return count;
	}

	/** Deletes the file, or the folder with everything in it */
	public static void deleteRecursive(File dir) {
		File[] children = dir.listFiles();
		if (children != null && !Files.isSymbolicLink(dir.toPath())) {
			for (File child : children) deleteRecursive(child);
		}
		if (dir.exists() && !dir.delete()) {
			LoggingFW.log(30000, "CommonUtils", "Unable to delete " + dir.getAbsolutePath());
		}
	}

	/** True when the file is the root of a file system, e.g. C:\ or / */
	public static boolean isRootDir(File f) {
		File abs = f.getAbsoluteFile();
		if (abs.getParentFile() == null) return true;
		for (File root : File.listRoots()) {
			if (root.equals(abs)) return true;
		}
		return false;
	}

	/** The latest modification time of the folder and of what is in it, maxDepth levels down */
	public static long latestModified(File dir, FilenameFilter filter, int maxDepth) {
		long latest = dir.lastModified();
		File[] children = maxDepth > 0 ? dir.listFiles(filter) : null;
		for (int i = 0; children != null && i < children.length; i++) {
			latest = Math.max(latest, children[i].isDirectory() ? latestModified(children[i], filter, maxDepth - 1) : children[i].lastModified());
		}
		return latest;
	}

	/** Name for the cache file of the folder: the MD5 of its path, or the path made safe for a file name, plus suffix */
	public static String cacheFileName(File folder, boolean useMd5, String suffix) {
		String path = folder.getAbsolutePath();
		if (useMd5) return Md5Utils.toHex(Md5Utils.digestString(path)) + suffix;
		return path.replaceAll("[^A-Za-z0-9._-]", "_") + suffix;
	}

	/** The executable in a folder of the PATH, or null */
	public static File findInPath(String exeName) {
		String path = System.getenv("PATH");
		if (path == null) return null;
		for (String dir : path.split(Pattern.quote(File.pathSeparator))) {
			File candidate = new File(dir.replace("\"", ""), exeName);
			if (candidate.isFile()) return candidate;
		}
		return null;
	}

	/** Sends System.out and System.err to the files (appending) */
	public static void redirectOutput(String stdoutPath, String stderrPath) {
		try {
			System.setOut(new PrintStream(new FileOutputStream(stdoutPath, true), true));
			System.setErr(new PrintStream(new FileOutputStream(stderrPath, true), true));
		} catch (IOException e) {
			LoggingFW.log(40000, "CommonUtils", "Unable to redirect the output to " + stdoutPath + ". " + e.getMessage());
		}
	}

	/*-------------------------------------------------------------------*/
	/*---- Runtime                                                    ----*/
	/*-------------------------------------------------------------------*/

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String currentUserName() {
		return System.getProperty("user.name");
	}

	public static boolean classExists(String className) {
		try {
			Class.forName(className, false, CommonUtils.class.getClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** True when started with -Dvelronia.dev.mode=true */
	public static boolean isDevMode() {
		return Boolean.getBoolean("velronia.dev.mode");
	}

	/** The rows (column values as strings) of the result set, at most maxRows of them (no limit when 0 or less) */
	public static List<String[]> resultSetToRows(ResultSet rs, int maxRows) throws SQLException {
		List<String[]> answer = new ArrayList<String[]>();
		int columns = rs.getMetaData().getColumnCount();
		while ((maxRows <= 0 || answer.size() < maxRows) && rs.next()) {
			String[] row = new String[columns];
			for (int i = 0; i < columns; i++) row[i] = rs.getString(i + 1);
			answer.add(row);
		}
		return answer;
	}

	/*-------------------------------------------------------------------*/
	/*---- Console and Swing                                          ----*/
	/*-------------------------------------------------------------------*/

	/** Prints the prompt (with the default in brackets) and reads a line; the default when the line is blank */
	public static String promptLine(String prompt, String defaultValue) {
		String def = defaultValue == null ? "" : defaultValue;
		System.out.print(prompt + (def.isEmpty() ? "" : "[" + def + "] "));
		System.out.flush();
		try {
			synchronized (CommonUtils.class) {
				if (consoleInput != System.in) {
					consoleInput = System.in;
					consoleReader = new BufferedReader(new InputStreamReader(System.in));
				}
			}
			String line = consoleReader.readLine();
			return line == null || line.trim().isEmpty() ? def : line.trim();
		} catch (IOException e) {
			return def;
		}
	}

	/** Shows or clears the wait cursor on the component */
	public static void setWaitCursor(Component c, boolean wait) {
		if (c != null) c.setCursor(Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** setWaitCursor, run later on the event thread */
	public static void setWaitCursorLater(final Component c, final boolean wait) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setWaitCursor(c, wait);
			}
		});
	}

	public static void showError(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Yes/No question; true for yes */
	public static boolean showConfirm(Component parent, String msg) {
		return JOptionPane.showConfirmDialog(parent, msg, "Question", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/** Asks the question with the options as buttons; the index of the chosen one, or -1 when closed */
	public static int showOptionDialog(Component parent, String title, String question, String[] options) {
		return JOptionPane.showOptionDialog(parent, question, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
	}

	/** Asks the question with the options (yes first, then no); true when the first one is chosen */
	public static boolean showYesNoDialog(Component parent, String title, String question, String[] options) {
		return showOptionDialog(parent, title, question, options) == 0;
	}

	/** Asks for a password; null when cancelled */
	public static String showPasswordDialog(Component parent, String title, String prompt) {
		JPasswordField field = new JPasswordField(20);
		Object[] content = { prompt, field };
		int answer = JOptionPane.showConfirmDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}

	/**
	 * Lets the user pick a file. startDir may be null or empty; filter is "" or ".ext|Description";
	 * mode 1 picks files, 2 folders, 3 either. With hideHidden, hidden files are not listed. The
	 * dialog title is taken from the velronia.jfilechooser.title system property when it is set.
	 * Returns null when cancelled.
	 */
	public static File showFileChooser(Component parent, String startDir, String filter, boolean hideHidden, int mode) {
		JFileChooser chooser = new JFileChooser(startDir == null || startDir.isEmpty() ? null : startDir);
		chooser.setFileSelectionMode(mode == 2 ? JFileChooser.DIRECTORIES_ONLY
				: mode == 3 ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
		chooser.setFileHidingEnabled(hideHidden);
		String title = System.getProperty("velronia.jfilechooser.title");
		if (title != null) chooser.setDialogTitle(title);
		if (filter != null && !filter.isEmpty()) {
			int bar = filter.indexOf('|');
			String ext = (bar < 0 ? filter : filter.substring(0, bar)).replace(".", "").trim();
			String description = bar < 0 ? ext : filter.substring(bar + 1);
			if (!ext.isEmpty()) chooser.setFileFilter(new FileNameExtensionFilter(description, ext));
		}
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
