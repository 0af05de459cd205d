package useragent;

import app.regex.RegexUtils;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * The following routine will read the user-agent header field and parse it
 * as follows and return the output.
 * 
 * OS Name
 * Browser Name
 * Browser Version
 * 
 * There are three major parts for a Browser Info.
 * Browser Name: Firefox, IE, Chrome, ...
 * Browser Version: Version as a string, example 45.0 (for Firefox).
 * Platform: Operation System, Examples: Win, Windows NT 10.0, Windows[16]; Android[86]; Linux[86]; ...
 * 
 * 
 * Examples
 *   Microsoft Office Existence Discovery
 *   Microsoft-CryptoAPI/10.0
 *   Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.71 Safari/537.36
 *   Mozilla/5.0 (iPhone; CPU iPhone OS 9_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Safari/601.1 Mobile/13E198
 *   Opera/9.80 (X11; Linux x86_64; U; en) Presto/2.9.168 Version/11.50 
 *   Opera/12.15 (OS X 10_11; U; HTC_One_M9 Build/LRX22; en)
 *   Microsoft Office Excel 2013
 *   Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0
 */
public class UserAgentParser {

	private String userAgent;

	public UserAgentParser(String value) {
		userAgent = value;
	}

	/**
	 * This re-parses on every call. It tests only the parenthesized platform text,
	 * case-insensitively.
	 */
	public boolean isInternetExplorer() {
		BrowserInfo bInfo = this.parse();
		if (bInfo.platform == null) {
			return false;
		}
		String buffer = bInfo.platform;
		buffer = buffer.toLowerCase();
		if (buffer.toLowerCase().contains("msie") || buffer.toLowerCase().contains("trident")) {
			return true;
		}
		return false;
	}

	public BrowserInfo parse() {
		String browser = userAgent;
		BrowserInfo results = new BrowserInfo(userAgent);
		if (userAgent == null) {
			return results;
		}
		// The pattern takes the opening parenthesis and everything up to, but not including, the
		// next closing one. For example, "(Windows NT 10.0; Win64; x64".
		String platform = RegexUtils.extract(userAgent, "\\([^\\)]*"); // Extract OS
		// The leading "(" is stripped only when more than two characters were captured.
		if (platform != null && platform.length() > 2) {
			platform = platform.substring(1);// removed first opening brace
		}

		results.platform = platform;

		try {
			// Branch order matters because the first match wins. Edge strings also carry Chrome
			// and Safari tokens, and Chrome strings carry Safari, so Edg/ must be tested before
			// Chrome, and Chrome before Safari.
			if (browser.contains("MSIE")) { // Internet Explorer
				String subsString = browser.substring(browser.indexOf("MSIE"));
				// "MSIE 9.0; Windows ..." is cut at ";" to "MSIE 9.0", then split into ["MSIE",
				// "9.0"].
				String[] info = (subsString.split(";")[0]).split(" ");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else if(browser.contains("Microsoft Outlook")) {
				// Microsoft Outlook 15.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/7.0; ms-office; MSOffice 15)
				int secondSemi = platform.indexOf(';'); // move past the first ";"
				// This keeps the first two fields, so "compatible; MSIE 9.0; Windows NT 6.1; ..."
				// becomes "compatible; MSIE 9.0". A null platform throws here and is caught below.
				if (secondSemi > 0) {
					secondSemi = platform.indexOf(';', secondSemi + 1);
					if (secondSemi > 0) {
						platform = platform.substring(0, secondSemi);
					}
				}
				results.platform = platform;
				results.browserName = "Microsoft Outlook";
				String oVer = RegexUtils.extract(userAgent, "Outlook [^;]*");
				if (oVer != null && oVer.length() > "Outlook ".length()) {
					results.browserVersion = oVer.substring("Outlook ".length());
				} else {
					results.browserVersion = "Unknown";
				}
			} else if(browser.contains("MSOffice")) {
				// MSOffice 15
				results.platform = "MSOffice";
				results.browserName = "Microsoft Outlook";
				results.browserVersion = "";
			} else if (browser.contains("Edg/")) { // MS Edge
				// Example: Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36
				// (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36 Edg/96.0.1054.34
				String subsString = browser.substring(browser.indexOf("Edg/"));
				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = "MS Edge";
				results.browserVersion = info[1];
			} else if (browser.contains("Firefox")) {// mozilla
				String subsString = browser.substring(browser.indexOf("Firefox"));

				// The following line will output
				// [0] Firefox
				// [1] 45.0

				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Chrome")) { // Google Chrome
				String subsString = browser.substring(browser.indexOf("Chrome"));
				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Opera")) { // Opera
				String subsString = browser.substring(browser.indexOf("Opera"));
				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("OPR")) { // Modern Opera Browser
				String subsString = browser.substring(browser.indexOf("OPR"));
				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else if (browser.contains("Safari")) { // Apple Safari
				String subsString = browser.substring(browser.indexOf("Safari"));
				String[] info = (subsString.split(" ")[0]).split("/");
				results.browserName = info[0];
				results.browserVersion = info[1];
			} else { 
				// The last space-separated token is used. "Microsoft-CryptoAPI/10.0" gives name
				// "Microsoft-CryptoAPI" and version "10.0". "Microsoft Office Excel 2013" gives
				// name "2013" and version "-".
				String[] tokens = browser.split(" ");
				String lastToken = tokens[tokens.length - 1];
				if (lastToken.contains("/")) {
					String[] nameVer = lastToken.split("/");
					if (nameVer.length >= 2) {
						results.browserName = nameVer[0];
						results.browserVersion = nameVer[1];
					} else {
						results.browserName = lastToken;
						results.browserVersion = "-";
					}
				} else {
					results.browserName = lastToken;
					results.browserVersion = "-";	
				}
			} 
		} catch(Throwable e) {
			// Any failure, such as info[1] when a token has no "/", ends up here. Fields already
			// set stay in the result, which is still returned.
			LoggingFW.log(30000, this, "Unable to parse browser information from user-agent header. Value: " + userAgent);
		}
		return results;
	}
}
