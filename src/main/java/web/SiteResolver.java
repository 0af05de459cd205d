package web;

import app.db.DefaultSiteEntry;
import app.db.SiteLinkLoader;
import app.db.SiteMapping;
import app.db.pool.ConnectionPool;
import config.AppConfig;
import config.AppSettings;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import app.util.ClientIpResolver;

public class SiteResolver {

    private static SiteResolver instance = null;
    private Hashtable<String, String> siteByHost = new Hashtable<String, String>(101);

private SiteResolver() {
}

/**
* Records the current request in the visitor log. A request attribute makes sure
* that a request is recorded only once.
*/
public void trackVisit(HttpServletRequest request) {
// The attribute marks a request as already recorded, so calling this again for the same request
// logs nothing more.
if (request.getAttribute("WhoIsOnAdded") != null) {
return;
}

String urlString = request.getRequestURI();
if (request.getQueryString() != null) {
// A URI "/a/b" with query "x=1" is logged as "/a/b?x=1".
urlString = urlString + "?" + request.getQueryString();
}

VisitorLog.getInstance().recordVisit(
ClientIpResolver.getClientIp(request),
urlString, 
request.getHeader("referer"),
getVisitorSiteName(request));
// Set only after recordVisit returns, so a request whose recording threw is not marked.
request.setAttribute("WhoIsOnAdded", "true");
}

public static SiteResolver getInstance() {
if (instance == null) {
instance = new SiteResolver();
}
return instance;
}

/**
* Obtains the host name by looking at the Host: header of the HTTP request.
*/
public static String getHostName(HttpServletRequest request) {
String hostName = request.getHeader("Host");

// hostName may contain a port number such as "localhost:8081"
if (hostName == null) {
return null;
}

int colonPos = hostName.indexOf(':');
// Only a colon after the first character cuts the port: "Example.COM:8081" becomes "example.com".
if (colonPos > 0) {
hostName = hostName.substring(0, colonPos);
}

hostName = hostName.toLowerCase();
return hostName;
}

/**
* Obtains the DefaultSiteEntry object for the current HTTP request.
*/ 
public DefaultSiteEntry getCurrentSite (HttpServletRequest request) {
DefaultSiteEntry answer;

// If the DefaultSiteEntry object is available in the session, use that
answer = (DefaultSiteEntry)request.getSession().getAttribute("sessionsite"); 
// The session holds the site once lookupSite has stored it, so later calls skip the database.
if (answer != null) {
return answer;
}

// Find out the site name from the host name
Connection dbConn;
try {
dbConn = ConnectionPool.getInstance().getConnection();
} catch (SQLException ex) {
LoggingFW.log(40000, this, "Unable to synchronize initial files. " + ex.getMessage(), ex);
// This default site is not stored in the session, so the next call tries the database again.
return getDefaultSite();
}

try {
answer = lookupSite(request, dbConn);
// disconnect is called before finally hands dbConn back to the pool.
answer.disconnect();
return answer;
} catch (Exception e) {
LoggingFW.log(40000, this, e.getMessage(), e);
return getDefaultSite();
} finally {
ConnectionPool.getInstance().returnConnection(dbConn);
}
}

/**
* Returns a DefaultSiteEntry object corresponding to the host name for the HTTP request,
* or the default site if no site is mapped to the host name.
*/
private DefaultSiteEntry lookupSite(HttpServletRequest request, Connection dbConnection) {
String hostName = getHostName(request);

// If there is a host name, try looking up in the Domain table
if (hostName != null && hostName.trim().length() != 0 && isHostNameSyntax(hostName)) {
SiteLinkLoader domains = new SiteLinkLoader(dbConnection);
try {
// Single quotes are doubled for the SQL string literal.
int totalSites = domains.loadRows("HOSTNAME = '" + hostName.replace("'", "''") + "'");
if (totalSites >= 1) {
SiteMapping aDomain = domains.getCurrentDomain();
String siteName = aDomain.getResourceName();

// Given the domain name, find the site
DefaultSiteEntry currentSite = new DefaultSiteEntry(dbConnection);
// When the mapped site name is not found, this falls through to the default site below.
if (currentSite.findBySiteName(siteName)) {
currentSite.disconnect();
// Save this object to the session so that later calls do not query the database
request.getSession().setAttribute("sessionsite", currentSite);
// Key is the lowercased host name, value the lowercased site name; this is the only place it is
// written.
siteByHost.put(hostName, currentSite.getSiteName().toLowerCase());
return currentSite;
}
}

// No mapping in the domain table, use the default site
DefaultSiteEntry defaultSite = getDefaultSite();
// Stored in the session, so a host with no mapping is not looked up again during this session.
request.getSession().setAttribute("sessionsite", defaultSite);
return defaultSite;

} catch (SQLException ex) {
LoggingFW.log(40000, this, ex.getMessage(), ex);
// Unlike a missing mapping, a query failure leaves the session untouched.
return getDefaultSite();
}
}
else {
return getDefaultSite();
}
}

/**
* Tells whether the host name is made of letters, digits, dots, hyphens and underscores only.
*/
private static boolean isHostNameSyntax(String hostName) {
// Accepts ASCII only, so any non-ASCII letter rejects the name; an empty string passes.
for (int i = 0; i < hostName.length(); i++) {
char c = hostName.charAt(i);
boolean letterOrDigit = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
if (!letterOrDigit && c != '.' && c != '-' && c != '_') {
return false;
}
}
return true;
}

/**
* Returns a DefaultSiteEntry object for the default site. Its directory is '/'.
*/
public DefaultSiteEntry getDefaultSite() {
// A fresh object with no connection on every call; site name is "" and directory "/".
DefaultSiteEntry candidate = new DefaultSiteEntry(null);
candidate.setDefault(true);
candidate.setDirName("/");
candidate.disconnect();
candidate.setSiteName("");
candidate.setStatus("A");
return candidate;
}

private String resolveDirectory(String hostName, String answer) {
// A null directory name is logged and replaced with an empty string; otherwise
// the name is made to end with a slash.
if (answer == null) { 
// Example: "acme" becomes "acme/", and null becomes "".
LoggingFW.log(40000, this, "Directory name is null in the database for host name " + hostName);
answer = "";
} else if (!answer.endsWith("/")) {
answer = answer + "/";
}
return answer;
}

/**
 * Returns the folder under htdocs/profiles for the current host name.
 */
public String getSiteDirectory (HttpServletRequest request) {
// Find the host name
String hostName = getHostName(request);

// If there is not even one host name, return the default directory
if (hostName == null || hostName.trim().length() == 0) {
// Always "/", without touching the database.
return getDefaultSite().getDirName();
}

// Host name available, get the site entry.
DefaultSiteEntry sessionSite = getCurrentSite(request);

// Return the directory of the site
return resolveDirectory(hostName, sessionSite.getDirName());
}

/**
 * Returns the folder holding download files for a given profile folder
 */
public String getDownloadDirectory (HttpServletRequest request) {
// Gives "dnload/" for the default site and "profiles/acme/dnload/" for directory "acme".
return getProfileDirectory(request) + "dnload/";
}

/**
 * Returns the profile folder of the current site, or an empty string for the default site
 */
public String getProfileDirectory (HttpServletRequest request) {
String defaultDir = getSiteDirectory(request);
// Only the default site's "/" maps to ""; a directory "acme" gives "profiles/acme/".
if (defaultDir.equals("/")) {
return "";
}
return "profiles/" + getSiteDirectory(request);
}

public String getProfilePath (String siteName) {
return "/profiles/" + siteName;
}

/**
 * Returns the images folder for a default site, otherwise the resources folder.
 */
public String getResourceDirectory (HttpServletRequest request) {
// isImageSite is true only for the default site.
if (isImageSite(request)) {
return getProfileDirectory(request) + "images/";
} else {
return getProfileDirectory(request) + "resources/";
}
}

/**
 * Returns an empty string unless the server is host based, otherwise the
 * name of the current site.
 */
public String getVisitorSiteName(HttpServletRequest request) {
if (!AppConfig.getInstance().isHostBased()) {
return "";
} else {
return getCurrentSite(request).getSiteName();
}
}

public static String getBaseUrl(HttpServletRequest request) {
String protocol;
if (request.isSecure()) {
protocol = "https";
} else {
protocol = "http";
}

return protocol + "://" + request.getHeader("host") + "/";
}

public boolean isImageSite(HttpServletRequest request) {
DefaultSiteEntry sessionSite = getCurrentSite(request);
return sessionSite.isDefault();
}

public boolean isStandalone() {
String primaryHost = AppSettings.getInstance().getString("syncServer"); 
// A missing or blank syncServer setting means this server runs standalone.
if (primaryHost == null || primaryHost.trim().length() == 0) {
return true;
} else {
return false;
}
}

public boolean siteExists(String siteName) {
Connection dbConn;
try {
dbConn = ConnectionPool.getInstance().getConnection();
} catch (SQLException ex) {
LoggingFW.log(40000, this, "Unable to synchronize initial files. " + ex.getMessage(), ex);
return false;
}

try {
DefaultSiteEntry site = new DefaultSiteEntry(dbConn);
// Site names are looked up lowercased.
boolean answer = site.findBySiteName(siteName.toLowerCase());
site.disconnect();
return answer;
} catch (Exception e) {
LoggingFW.log(40000, this, e.getMessage(), e);
return false;
} finally {
ConnectionPool.getInstance().returnConnection(dbConn);
}
}

}
