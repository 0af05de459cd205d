package useragent;

/**
 * What UserAgentParser reads from one user-agent header: the platform (the text
 * in the first parentheses), the browser name and the browser version.
 */
public class BrowserInfo {
	public String userAgent;
	public String platform;
	public String browserName;
	public String browserVersion;

	public BrowserInfo(String userAgent) {
		this.userAgent = userAgent;
	}
}
