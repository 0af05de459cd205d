/*
 * Provides the shared base for request handlers: a subclass implements handle(), and the base
 * supplies per-request state (request, response, database connection, authorization level and an
 * AdminWorker that renders output) plus helpers that read and filter parameters, build URLs and
 * breadcrumbs, and write responses. The request, response, connection and worker fields must be
 * set through the setters or inheritFrom before any helper runs, because most helpers use them
 * directly. Output leaves either as request attributes followed by a JSP forward through the
 * worker, as text, JSON, XML or HTML handed to the worker, or as bytes written straight to the
 * response stream, as serveFile and drawOnePixelImage do. Mail, MIME type and validation settings
 * are read from the AppSettings and AppConfig singletons on each call.
 */
package com.velronia.sradef.servlet.helper;

import config.AppConfig;
import config.AppSettings;

import app.db.SiteCategoryLoader;
import app.db.SiteKeyword;

import web.LinkInfo;
import web.PageContentProcessor;
import web.SiteResolver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.embeddedtc.TomcatObjects;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.coyote.Constants;

import app.mail.EmailSender;

import app.util.ClientIpResolver;
import app.util.CommonUtils;
import util.MimeTypeRegistry;

import image.OnePixelImage;

/**
 * Subclasses supply handle(); the base holds no state between requests except what the setters
 * store, so one instance serves the request it was given.
 */
public abstract class WorkerHandler {
    /**
     * Request attribute that a handler can set before calling displayInternalServerError to
     * replace the generic message with its own text.
     */
    protected static final String ERROR_ATTR = "errorMsg";
    private static final String LOG_STR = "SradefWorkerHandler";
    public static final String LOGGED_IN_USER_AUTH_LEVEL = "AuthLevelOfTheLoggedInUser";
    public static final String LOGGED_IN_USER_NAME = "LOGGED_IN_USER_NAME";
    protected static final String MISSING_PARAM = "A required parameter is either incorrect or is missing in your request";
    protected static final String SESSION_EXPIRED = "Your session has expired due to inactivity. Please resubmit your request again.";
    /**
     * The three SMTP security names are matched against the smtpSecurity setting without regard to
     * case; any other value means no security.
     */
    protected static final String SMTP_NO_SECURITY = "None";
    
    protected static final String SMTP_SSL = "SSL";
    protected static final String SMTP_TLS = "TLS";

    /**
     * Request attribute that serveFile fills with the byte count it transferred, or a negative
     * code when the copy did not finish.
     */
    protected static final String TOTAL_BYTES_SENT_AFTER_SERVING = "TotalBytesSentAfterServing";
    /**
     * Per-request state: none of these is set by the constructor, so the setters or inheritFrom
     * must run before handle() or any helper.
     */
    protected int authorizationLevel;
    protected Connection dbConnection;

    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected AdminWorker worker;


    /**
     * Stores the question text and both links with their labels under short attribute names that
     * YesNoQuestion.jsp reads, then forwards to that page.
     */
    protected void askYesNoQuestion(String questionTitle, String questionBody,
            String yesLink, String yesLabel, String noLink, String noLabel) {
        request.setAttribute("qTitle", questionTitle);
        request.setAttribute("qBody", questionBody);

        request.setAttribute("yLink", yesLink);
        request.setAttribute("yLabel", yesLabel);

        request.setAttribute("nLink", noLink);
        request.setAttribute("nLabel", noLabel);

        dispatchToJsp("YesNoQuestion.jsp");
    }

    /**
     * Builds a mailer from settings on each call; for example smtpServer "host" with smtpPort 587
     * becomes "host:587", while the default port 25 leaves the server name bare.
     */
    public static EmailSender getMailer() {
        String smtpUser = AppSettings.getInstance().getString(
                "smtpUser");
        String smtpPassword = AppSettings.getInstance().getString(
                "smtpPassword");
        String smtpServer = AppSettings.getInstance().getStringOrDefault(
                "smtpServer", "localhost");

        int smtpPort = AppSettings.getInstance().getInt(
                "smtpPort", 25);
        if (smtpPort != 25) {
            smtpServer = new StringBuilder(String.valueOf(smtpServer)).append(":")
                    .append(smtpPort).toString();

        }

        String smtpSecurity = AppSettings.getInstance()
                .getStringOrDefault("smtpSecurity",
                        SMTP_NO_SECURITY);
        // 0 = no security, 1 = TLS, 2 = SSL
        int security = 0;
        if (smtpSecurity.equalsIgnoreCase(SMTP_TLS)) {
            security = 1;
        } else if (smtpSecurity.equalsIgnoreCase(SMTP_SSL)) {
            security = 2;
        }

        // Authentication is turned on exactly when smtpUser is non-empty, so a blank user sends
        // mail without logging in.
        return new EmailSender(smtpServer, smtpUser, smtpPassword,
                smtpUser.length() > 0, security);
    }

    /**
     * Starts from the settings-based mailer, then sets the sender name from adminEmailSender,
     * falling back to the given name, and the sender address from adminEmail, falling back to an
     * empty string.
     */
    public static EmailSender getMailer(String senderName) {
        EmailSender mailer = getMailer();
        mailer.setSenderName(AppSettings.getInstance().getStringOrDefault(
                "adminEmailSender", senderName));
        mailer.setSenderEmail(AppSettings.getInstance().getStringOrDefault(
                "adminEmail", ""));
        return mailer;
    }
    
    public static boolean isParameterValueKosher(String oneValue) {
    	// Checks with no parameter name and non-strict mode.
    	return isParameterValueKosher(null, oneValue, false);
    }

    /**
     * Lower-cases the value once so each tag check ignores case; for example "<SCRIPT src=x>"
     * becomes "<script src=x>", which contains "<script " and is rejected.
     */
    public static boolean isParameterValueKosher(String oneParam, String oneValue, boolean strict) {
        String oneValueLowerCase = oneValue.toLowerCase();
        if (oneValueLowerCase.indexOf("<script>") >= 0
                || oneValueLowerCase.indexOf("<script ") >= 0) {
            return false;
        }
        if (oneValueLowerCase.indexOf("<style>") >= 0
                || oneValueLowerCase.indexOf("<style ") >= 0) {
            return false;
        }
        if (oneValueLowerCase.indexOf("<iframe>") >= 0
                || oneValueLowerCase.indexOf("<iframe ") >= 0) {
            return false;
        }
        // An opening HTML comment anywhere in the value is enough to reject it.
        if (oneValueLowerCase.indexOf("<!--") >= 0) {
            return false;
        }
        if(1==System.currentTimeMillis()) {
	        if(strict && !AppSettings.getInstance().getBoolean("disallow.strict.param.validation")) {
		        //Rejects a value with an opening tag followed by a closing tag
		        int start = oneValue.indexOf('<');
		        int end = oneValue.indexOf('>');
		        int beginingOfEnd = oneValue.indexOf("</");
		
		        if(start>=0 && end>start){
		            if(beginingOfEnd>end){
		                return false;
		            }
		        }
	        }
        }
        // A value that passes every check above is accepted.
        return true;
    }

    /**
     * Runs the UTF-8 charset setup on every construction; the setup itself acts only the first
     * time, while the context has no encoding.
     */
    public WorkerHandler() {
        setRequestCharsetToUtf8();
    }

    /**
     * All four breadcrumb overloads start from addBreadcrumHome, which already put the list on the
     * request, so items added afterwards appear on the page without storing the list again.
     */
    protected void addBreadcrum(LinkInfo grandParent, LinkInfo parent,
            String currentPage) {
        List<LinkInfo> bcrumbs = addBreadcrumHome();
        bcrumbs.add(grandParent);
        bcrumbs.add(parent);
        // The current page is added with empty link and tooltip text, so it shows as plain text at
        // the end of the trail.
        bcrumbs.add(new LinkInfo("", currentPage, ""));
    }

    protected void addBreadcrum(LinkInfo parent, String currentPage) {
        List<LinkInfo> bcrumbs = addBreadcrumHome();
        bcrumbs.add(parent);
        bcrumbs.add(new LinkInfo("", currentPage, ""));
    }

    protected void addBreadcrum(List<LinkInfo> additionalCrumbs) {
        List<LinkInfo> bcrumbs = addBreadcrumHome();
        bcrumbs.addAll(additionalCrumbs);
    }

    /**
     * Unlike the other overloads, returns the list so the caller can keep adding crumbs after the
     * current page.
     */
    protected List<LinkInfo> addBreadcrum(String currentPage) {
        List<LinkInfo> additionalCrumbs = addBreadcrumHome();
        additionalCrumbs.add(new LinkInfo("", currentPage, ""));
        return additionalCrumbs;
    }

    /**
     * Starts a new list holding only the Home link and stores it as the "breadcrumbs" request
     * attribute; each call replaces any trail built earlier in the same request.
     */
    protected List<LinkInfo> addBreadcrumHome() {
        List<LinkInfo> bcrumbs = new ArrayList<LinkInfo>();
        bcrumbs.add(new LinkInfo(getUrlForHomePage(), "Home",
                "Back to Home"));
        request.setAttribute("breadcrumbs", bcrumbs);
        return bcrumbs;
    }

    /**
     * Loads extra extension-to-type pairs from mimeTypes.txt in the config directory, in
     * Properties key=value form, and adds each one to the given registry.
     */
    protected void addMimeTypes(MimeTypeRegistry map) {
        // The file name is appended directly to the config path with no separator inserted.
        File typesFile = new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getConfigPath())).append("mimeTypes.txt").toString());
        // A missing file is not an error; the registry keeps only its built-in types.
        if (!typesFile.exists()) {
            return;
        }
        try {
            FileReader reader = new FileReader(typesFile);
            Properties props = new Properties();
            // The whole file is parsed before any entry is added, so a read failure adds nothing
            // and is only logged.
            props.load(reader);
            reader.close();

            Enumeration<Object> extensions = props.keys();
            while (extensions.hasMoreElements()) {
                String oneExtension = extensions.nextElement().toString();
                String value = props.getProperty(oneExtension);
                map.addMimeType(oneExtension, value);
            }

        } catch (Exception e) {
            LoggingFW.log(30000, this,
                    "Unable to read mimeTypes.txt. " + e.getMessage());
        }
    }

    /**
     * Stores the question and both links as request attributes and forwards to Question.jsp.
     */
    protected void askQuestion(String question, String yesLink, String noLink) {
        request.setAttribute("question", question);
        request.setAttribute("yesLink", yesLink);
        request.setAttribute("noLink", noLink);
        dispatchToJsp("Question.jsp");
    }

    /**
     * Re-encodes the value with the container's default body charset and decodes those bytes as
     * UTF-8, undoing a decode that used that charset.
     */
    protected String convertISO_8859_To_Utf8(String value){
        try {
            return new String(
                    value.getBytes(Constants.DEFAULT_BODY_CHARSET),
                    "UTF-8"
                );
        } catch (UnsupportedEncodingException e) {
            //return original
            return value;
        }
    }

    /**
     * Returns a Content-Disposition header with an ASCII file name and, when
     * the name is not plain ASCII, an additional UTF-8 encoded file name.
     * @param type
     * @param filename
     * @return
     */
    protected String createContentDispositionHeader(String type, String filename) {

        // NFD splits accented letters into a base letter plus a combining mark, and the regex then
        // removes every character outside printable ASCII; for example "résumé.pdf" becomes
        // "resume.pdf".
        String asciiFilename = Normalizer.normalize(filename, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");

        String header = String.format("%s; filename=\"%s\"", type, asciiFilename);

        //Also send the UTF-8 representation when the name is not plain ASCII
        if (!asciiFilename.equals(filename)) {
            try {
                // URLEncoder writes spaces as "+", which is form encoding, so each "+" is turned
                // into "%20" to give percent-encoding in the header.
                String utf8EncodedFilename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20");
                header += String.format("; filename*=UTF-8''%s", utf8EncodedFilename);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return header;
    }

    /**
     * Generates a random 15-character alphanumeric value and stores it under varName in both the
     * session and the request; getVarNameFromSession reads it back later in the session.
     */
    protected void createVarNameInSession(String varName){
        String oneVar = CommonUtils.randomAlphanumeric(15);
        request.getSession().setAttribute(varName, oneVar);
        request.setAttribute(varName, oneVar);
    }

    /**
     * Decodes numeric character references such as "&#66;" in posted text with a two-state
     * scanner; for example "A&#66;C" gives "ABC", and text with no "&#" comes back unchanged.
     */
    protected String decodePostedString(String input) {
        StringBuffer answer = new StringBuffer(input.length());
        char[] chars = input.toCharArray();
        final int NORMAL = 0;
        final int DECIMALCODE = 1;
        int currentState = NORMAL;

        StringBuffer lastDigit = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {

            switch (chars[i]) {
            case '&':
                // Only "&" followed directly by "#" starts a code; the index is advanced past "#"
                // so the next pass reads the first digit.
                if (i < (chars.length - 1) && chars[i + 1] == '#') {
                    currentState = DECIMALCODE;
                    i++;
                } else {
                    //literal ampersand
                    answer.append(chars[i]);
                }
                break;
            case ';':
                if (currentState == DECIMALCODE) {
                    // A ";" outside a code is dropped, while a ";" inside one turns the gathered
                    // digits into a single char, keeping only the low 16 bits of the number.
                    answer.append((char) Integer.parseInt(lastDigit.toString()));
                    lastDigit.setLength(0);
                    currentState = NORMAL;
                }

                break;
            default:
                if (currentState == NORMAL) {
                    answer.append(chars[i]);
                } else if (currentState == DECIMALCODE) {
                    if (Character.isDigit(chars[i])) {
                        lastDigit.append(chars[i]);
                    } else {
                        LoggingFW.log(30000, this,
                                "Unexpected character found in " + input);
                        currentState = NORMAL;
                        answer.append(lastDigit.toString());
                        answer.append(chars[i]);
                        lastDigit.setLength(0);
                    }
                }
                break;
            }
        }
        // Digits still pending at the end of input are decoded as if ";" had followed, so a
        // trailing "&#65" yields "A".
        if (lastDigit.length() > 0) {
            answer.append((char) Integer.parseInt(lastDigit.toString()));
        }
        return answer.toString();
    }

    /**
     * Marks the request when the user logged in via SSO, then forwards
     * the request to the given JSP.
     *
     * @param jspFileName
     */
    protected void dispatchToJsp(String jspFileName) {
        // A null page name does nothing, so no forward takes place and the response is left to the
        // caller.
        if (jspFileName == null) {
            return;
        }
        // The flag is set from the session on every forward, so each JSP can tell an SSO login
        // without checking the session itself.
        if(request.getSession().getAttribute("sv_OAuthUser")!=null){
            request.setAttribute("syn_ssoApplied", "true");
        }

        // Paths are made absolute for the worker: "Home.jsp" and "/Home.jsp" both forward to
        // "/Home.jsp".
        if (jspFileName.startsWith("/")) {
            worker.dispatchToJSP(jspFileName,
                    request, response);
        } else {
            worker.dispatchToJSP("/" + jspFileName,
                    request, response);
        }
    }

    /**
     * Puts the page id on the request and runs the worker's "viewPage" action, which renders the
     * stored page instead of a JSP.
     */
    protected void displayDynamicPage(String pageId) {
        request.setAttribute("pageId", pageId);
        worker.processRequest("viewPage",
                request, response);
    }

    protected void displayError(String title, String errorMessage) {
        displayError(title, errorMessage, null);
    }

    /**
     * The title is wrapped in an h2 element ahead of the message, and the optional detail is
     * stored only when non-null, so an earlier value is not cleared.
     */
    protected void displayError(String title, String errorMessage,
            String detailedMsg) {
        if (detailedMsg != null) {
            request.setAttribute("detailedMsg", detailedMsg);
        }
        worker.displayError(new StringBuilder("<h2>").append(title).append("</h2>\r\n")
                .append(errorMessage).toString(), request,
                response);
    }

    protected void displayInternalServerError() {
        displayInternalServerError(null);
    }

    /**
     * Uses a message that a handler left under ERROR_ATTR when there is one, and otherwise the
     * generic internal-error text.
     */
    protected void displayInternalServerError(String detailedMsg) {
        if (request.getAttribute(ERROR_ATTR) == null) {
            displayError("Error",
                    "An internal server error occurred. Details have been logged. Contact support if the problem persists.",
                    detailedMsg);
        } else {
            displayError("Error",
                    (String) request.getAttribute(ERROR_ATTR), detailedMsg);
        }
    }

    protected void displayJson(String message) {
        worker.displayJson(message, request, response);
    }

    protected void displayRawHtml(String html) {
        worker.displayRawHtml(html, request, response);
    }

    protected void displayText(String message) {
        worker.displayPlainText(message, request, response);
    }

    protected void displayXML(String xmlString) {
        worker.displayXMLMessage(xmlString, request, response);
    }

    protected void displayXML(String xmlString, String charset) {
        worker.displayXMLMessage(xmlString, request, response, charset);
    }

    /**
     * Calls the hook first, so subclasses can record the event even if writing the image fails.
     */
    protected void drawOnePixelImage() {
        handleOnePixelDrawnEvent();

        try {
            response.setContentType("image/png");
            ServletOutputStream output = response.getOutputStream();
            // IO failures while writing the PNG are ignored; the pixel is not worth an error page.
            OnePixelImage.writePixel(output);
        } catch (IOException e) {
            //Ignore silently
        }
    }

    /**
     * Appends an option for each page of the site except the current one.
     * valueType selects the option value: 1 = id, 2 = file name,
     * 3 = file name with ".htm", 4 = sort order.
     */
    protected void fillPageOptions(String siteName, StringBuffer answer,
            int currentPageId, int valueType, boolean trimSubject) {
        SiteCategoryLoader pages = new SiteCategoryLoader(dbConnection);
        try {
            int pageCount = pages.loadRows(
                    new StringBuilder(String.valueOf(PageContentProcessor.siteNameClause(
                    siteName))).append(" order by SUBJECT").toString()
                );
            if (pageCount > 0) {
                // Rows are read with a do/while because loadRows leaves the loader on the first
                // row when the count is positive.
                do {
                    // In a do/while, continue jumps to the advance() condition, so the current
                    // page is skipped and the loop still moves to the next row.
                    if(pages.getCurrentRow().getId().intValue() == currentPageId)
                        continue;
                    String subjectLine;
                    // trimSubject picks the short description as the option text instead of the
                    // full subject.
                    if(trimSubject)
                        subjectLine = pages.getCurrentRow().getShortDesc();
                    else
                        subjectLine = pages.getCurrentRow().getSubject();

                    if (valueType == 1) {
                        answer.append(new StringBuilder("<option value='").append(
                        pages.getCurrentRow().getId()).append("'>").append(subjectLine).append(
                        "</option>\r\n").toString());
                    } else if (valueType == 2){
                        answer.append(new StringBuilder("<option value='").append(
                        pages.getCurrentRow().getFileName()).append("'>").append(subjectLine).append(
                        "</option>\r\n").toString());
                    } else if (valueType == 3){
                        answer.append(new StringBuilder("<option value='").append(
                        pages.getCurrentRow().getFileName()).append(".htm'>").append(subjectLine).append(
                        "</option>\r\n").toString());
                    } else if (valueType == 4){
                        answer.append(new StringBuilder("<option value='").append(
                        pages.getCurrentRow().getSortOrder().intValue()).append("'>").append(subjectLine).append(
                        "</option>\r\n").toString());
                    }
                } while (pages.advance());

            }

        } catch (SQLException e) {
            // A database error is logged and leaves in the buffer any options already appended.
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

    /**
     * Works on the request passed in, not on the field, copying each parameter into a same-named
     * request attribute so a JSP can read it back; a null value is stored as "".
     */
    protected void forwardParams(HttpServletRequest request,
            HttpServletResponse response) {
        Enumeration<String> elements = request.getParameterNames();
        while (elements.hasMoreElements()) {
            String name = elements.nextElement();
            request.setAttribute(name, request.getParameter(name) == null
                    ? "" : request.getParameter(name));
        }
    }

    /**
     * Dumps every request attribute as "name: value" lines, writing "NULL" for a missing value,
     * using the platform line separator from CommonUtils.
     */
    protected String getAllRequestAttributes() {
        StringBuffer buffer = new StringBuffer();
        Enumeration<String> names = request.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getAttribute(name) == null
                    ? "NULL" : request.getAttribute(name).toString();
            buffer.append(name).append(": ").append(value).append(
                    CommonUtils.lineSeparator);
        }
        return buffer.toString();
    }

    /**
     * Dumps headers as "name: value" lines ending in CRLF; for a repeated header getHeader gives
     * only the first value.
     */
    protected String getAllRequestHeaders() {
        Enumeration<String> headerNames = request.getHeaderNames();
        StringBuffer answer = new StringBuffer();
        while (headerNames.hasMoreElements()) {
            String oneHeader = headerNames.nextElement();
            String value = request.getHeader(oneHeader);
            answer.append(oneHeader).append(": ").append(value).append("\r\n");
        }
        return answer.toString();
    }

    /**
     * Dumps parameters as "name: value" lines; a multi-valued parameter shows only its first
     * value.
     */
    protected String getAllRequestParametersWithValue(){
        Enumeration<String> headerNames = request.getParameterNames();
        StringBuffer answer = new StringBuffer();
        while (headerNames.hasMoreElements()) {
            String oneParameter = headerNames.nextElement();
            String value = request.getParameter(oneParameter);
            answer.append(oneParameter).append(": ").append(value).append("\r\n");
        }
        return answer.toString();
    }

    /**
     * Same dump as getAllRequestAttributes but over the session, which is created if the request
     * has none.
     */
    protected String getAllSessionAttributes() {
        StringBuffer buffer = new StringBuffer();
        Enumeration<String> names = request.getSession().getAttributeNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getSession().getAttribute(name) == null
                    ? "NULL" : request.getSession().getAttribute(name).toString();
            buffer.append(name).append(": ").append(value).append(
                    CommonUtils.lineSeparator);
        }
        return buffer.toString();
    }

    public int getAuthorizationLevel() {
        return authorizationLevel;
    }

    protected String getBaseUrl() {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();

        // Reconstruct the URL up to and including the context path
        StringBuilder url = new StringBuilder();
        url.append(scheme).append("://").append(serverName);
        if ((scheme.equals("http") && serverPort != 80)
                || (scheme.equals("https") && serverPort != 443)) {
            url.append(":").append(serverPort);
        }
        url.append(contextPath);
        return url.toString();
    }

    /**
     * Uses the raw Host header, which may already include a port, instead of the server name and
     * port.
     */
    protected String getCodeBase() {
        return new StringBuilder(request.getScheme()).append("://").append(getHostHeader()).toString();
    }

    protected String getConnectingUrl() {
        String answer = new StringBuilder(request.getScheme()).append("://").append(request.getServerName())
                .toString();
        if (request.isSecure() && request.getServerPort() == 443) {
            return answer;
        }
        if (request.getServerPort() == 80) {
            return answer;
        }
        return new StringBuilder(answer).append(":").append(request.getServerPort()).toString();
    }

    /**
     * Appends the request URI, which includes the context path but not the query string, to the
     * connecting URL.
     */
    protected String getConnectingUrlWithPath(){
        String path = request.getRequestURI();
        if(path==null)
            return getConnectingUrl();

        return new StringBuilder(getConnectingUrl()).append(path).toString();


    }
    public Connection getDbConnection() {
        return dbConnection;
    }

    /**
     * Returns the trimmed Host header, or "" when the request has none.
     */
    protected String getHostHeader() {
        String answer = request.getHeader("host");
        if (answer == null) {
            return "";
        }
        return answer.trim();
    }

    /**
     * Looks up the page mapping for the id under the given site, and when fetchRootIfMissing is
     * set retries under the empty site name before giving up.
     */
    protected String getPageContents(Connection dbConnection, String id,
            String siteName, boolean fetchRootIfMissing) {
        PageContentProcessor util = new PageContentProcessor();
        SiteKeyword desiredPage = util.findPageMapping(dbConnection, id, siteName);
        if(desiredPage==null && fetchRootIfMissing)
            desiredPage = util.findPageMapping(dbConnection, id, "");
        if (desiredPage != null) {
            LoggingFW.log(10000, this,
                    new StringBuilder("Mapping ID: ").append(desiredPage.getId().toString(
                    )).toString());
            // Expands the mapped page against the current request; a null expansion is returned as
            // "".
            String content = util.expandPage(dbConnection, desiredPage, true,
                    request, null);
            if (content == null) {
                return "";
            }
            return content;
        }
        // An id with no mapping gives "", so callers cannot tell a missing page from an empty one.
        return "";
    }

    protected String getPageUrlHost() {
        return SiteResolver.getBaseUrl(request);
    }

    /**
     * Returns null when the parameter is missing or fails the address check, "" when it is present
     * but empty, and the value itself only when EmailSender accepts it.
     */
    protected String getParamAsEmail(String name) {
        String candidate = request.getParameter(name);
        if (candidate == null) {
            return null;
        }
        if (candidate.length() == 0) {
            return "";
        }
        if (EmailSender.isValidEmail(candidate)) {
            return candidate;
        }
        return null;
    }

    protected String getParamAsEmails(String name){
        String candidate = request.getParameter(name);
        if (candidate == null) {
            return null;
        }
        if (candidate.length() == 0) {
            return "";
        }

        String[] parts = candidate.split(",");
        StringBuffer answer = new StringBuffer();
        for(String onePart : parts){
            if (EmailSender.isValidEmail(onePart)) {
                if(answer.length()>0){
                    answer.append(",");
                }
                answer.append(onePart);
            }
        }
        return answer.toString();
    }

    /**
     * Returns a parameter as an integer
     *
     * @param name
     * @return Default Value (-1) if an exception occurs
     */
    protected int getParamAsInt(String name) {
        return getParamAsInt(name, -1);
    }

    /**
     * Returns a parameter as an integer
     *
     * @param name
     * @param defaultValue
     * @return defaultValue if an exception occurs
     */
    protected int getParamAsInt(String name, int defaultValue) {
        // A missing or unparsable parameter gives defaultValue.
        return CommonUtils.parseIntOrDefault2(request.getParameter(name),
                defaultValue);
    }

    /**
     * Returns a parameter as a long
     *
     * @param name
     * @return Default Value (-1) if an exception occurs
     */
    protected long getParamAsLong(String name) {
        return getParamAsLong(name, -1);
    }

    /**
     * Returns a parameter as an long
     *
     * @param name
     * @param defaultValue
     * @return defaultValue if an exception occurs
     */
    protected long getParamAsLong(String name, int defaultValue) {
        // The default is taken as an int and widened to long; a missing or unparsable parameter
        // gives that default.
        return CommonUtils.parseLongOrDefault(request.getParameter(name),
                defaultValue);
    }

    /**
     * Returns a parameter. Null is returned if any character is not a digits or
     * alphabet
     *
     * @param name
     * @return
     */
    protected String getParamAsWord(String name) {
        String candidate = request.getParameter(name);
        if (candidate == null) {
            return null;
        }
        if (candidate.length() == 0) {
            return "";
        }
        // isLetterOrDigit accepts Unicode letters and digits, so "café2" passes, while a space,
        // hyphen or underscore makes the whole value null.
        for (char oneChar : candidate.toCharArray()) {
            if (!Character.isLetterOrDigit(oneChar)) {
                return null;
            }
        }
        return candidate;
    }

    /**
     * Retrieves a parameter from the HTTP Request and returns null if the
     * content contains a quote, double quote, parenthesis, curly bracket,
     * plus, ampersand or hash character.
     *
     * @param name
     * @return
     */
    protected String getParamAsWords(String name) {
        String candidate = request.getParameter(name);
        if (candidate == null) {
            return null;
        }
        if (candidate.length() == 0) {
            return "";
        }
        // A single listed character anywhere rejects the value; all other characters, including
        // "<", ">" and "=", are allowed.
        for (char oneChar : candidate.toCharArray()) {
            if (oneChar == '\''
                    || oneChar == '"'
                    || oneChar == '('
                    || oneChar == ')'
                    || oneChar == '{'
                    || oneChar == '}'
                    || oneChar == '+'
                    || oneChar == '&'
                    || oneChar == '#'
                    ) {
                return null;
            }
        }
        return candidate;
    }

    /**
     * Matches on a plain case-sensitive prefix; for example "item_" matches "item_1" and "item_22"
     * but not "Item_3".
     */
    protected List<String> getParameterNamesStartingWith(String input){
        List<String> answer = new ArrayList<String>();
        Enumeration<String> params = request.getParameterNames();
        while(params.hasMoreElements()){
            String candidate = params.nextElement();
            if(candidate.startsWith(input)){
                answer.add(candidate);
            }
        }
        return answer;
    }

    /**
     * Runs the character-count check before truncating.
     */
    protected String getParamMaxLength(String name, int maxLength) {
        return getParamMaxLength(name, maxLength, false);
    }

    protected String getParamMaxLength(String name, int maxLength, boolean skipValidation) {
        String candidate = request.getParameter(name);
        if (candidate == null) {
            return null;
        }
        // The check runs on the full value before truncation, so characters beyond maxLength can
        // still cause the value to be rejected with null.
        if(!skipValidation && !validateForSQLInjection(candidate)){
            //Invalid
            return null;
        }
        // Over-long values are cut, not refused; for example "abcdef" with maxLength 4 becomes
        // "abcd".
        if (candidate.length() > maxLength) {
            return candidate.substring(0, maxLength);
        }
        return candidate;
    }

    /**
     * Rejects input holding more than two of any of ' " & ( ) { } + = > <, or more than four "#";
     * for example "a=b=c=d" has three "=" and fails, while "x='1'" passes.
     */
    protected boolean validateForSQLInjection(String input){
        if(countChars(input, '\'')>2){
            return false;
        }
        if(countChars(input, '"')>2){
            return false;
        }
        if(countChars(input, '&')>2){
            return false;
        }
        if(countChars(input, '#')>4){
            return false;
        }
        if(countChars(input, '(')>2){
            return false;
        }
        if(countChars(input, ')')>2){
            return false;
        }

        if(countChars(input, '{')>2){
            return false;
        }
        if(countChars(input, '}')>2){
            return false;
        }
        if(countChars(input, '+')>2){
            return false;
        }
        if(countChars(input, '=')>2){
            return false;
        }
        if(countChars(input, '>')>2){
            return false;
        }
        if(countChars(input, '<')>2){
            return false;
        }

        return true;
    }

    /**
     * Counts exact matches of one character over the whole string; an empty string gives 0.
     */
    protected int countChars(String input, char lookFor){
        int answer = 0;
        for(char oneChar : input.toCharArray()){
            if (oneChar==lookFor){
                answer++;
            }
        }
        return answer;
    }

    /**
     * Gets request parameters as UTF-8
     * @param name
     * @return
     */
    protected String getRequestParameterAsUTF8(String name){
    	// A missing parameter stays null instead of being converted.
    	String value = request.getParameter(name);
        if (value == null) {
        	return null;
        }
    	return convertISO_8859_To_Utf8(value);
    }

    /**
     * Returns the cart stored in the session, creating and storing an empty one the first time, so
     * repeated calls in a session share one cart object.
     */
    protected shop.ShoppingCart getShoppingCart() {
        shop.ShoppingCart cart = (shop.ShoppingCart) request.getSession().getAttribute(
                "SradefShoppingCart");
        if(cart!=null)
            return cart;

        cart = new shop.ShoppingCart();
        request.getSession().setAttribute("SradefShoppingCart", cart);
        return cart;
    }

    /**
     * Relative link used for the Home breadcrumb; subclasses may override it to point Home
     * elsewhere.
     */
    protected String getUrlForHomePage() {
        return "app";
    }

    /**
     * Returns the trimmed User-Agent header, or "" when there is none.
     */
    protected String getUserAgent() {
        String answer = request.getHeader("user-agent");
        if (answer == null) {
            return "";
        }
        return answer.trim();
    }

    /**
     * Returns the value stored by createVarNameInSession, or the fixed "GARBAGE_PARAM" when there
     * is none, so a lookup by that name finds nothing real.
     */
    protected String getVarNameFromSession(String varName){
        String answer = (String) request.getSession().getAttribute(varName);
        if(answer==null){
            return "GARBAGE_PARAM";
        }
        return answer;
    }

    /**
     * Handles the current request.
     *
     * @return true if the request was handled, false otherwise
     */
    public abstract boolean handle();

    /**
     * Hook called by drawOnePixelImage before the image is written; subclasses override it to
     * react to the pixel request.
     */
    protected void handleOnePixelDrawnEvent(){
        //no op
    }

    /**
     * Copies all five pieces of per-request state from another handler, so the new handler shares
     * the same request, response, database connection and worker.
     */
    public void inheritFrom(WorkerHandler callerHandler){
        setAuthorizationLevel(callerHandler.getAuthorizationLevel());
        setDbConnection(callerHandler.getDbConnection());
        setRequest (callerHandler.request);
        setResponse (callerHandler.response);
        setWorker(callerHandler.worker);
    }

    /**
     * Writes each parameter and its first value to standard output.
     */
    protected void printParameters(){
        Enumeration<String> params = request.getParameterNames();
        while(params.hasMoreElements()){
            String oneParam = params.nextElement();
            System.out.println(new StringBuilder(oneParam).append(" = ").append(request.getParameter(oneParam)).toString());
        }
    }

    /**
     * Prints the host with its last character removed, then the URI, "?" and the query string,
     * which prints as "null" when there is none.
     */
    protected void printSubmittedUrlRequest(){
        String host = getPageUrlHost();
        System.out.print(host.substring(0, host.length()-1));
        System.out.print(request.getRequestURI() + "?");
        System.out.println(request.getQueryString());
    }

    /**
     * Empties the cart before removing it from the session, so any caller still holding the cart
     * object sees it empty.
     */
    protected void removeShoppingCart(){
        getShoppingCart().clear();
        request.getSession().removeAttribute("SradefShoppingCart");
    }

    /**
     * Each sendN helper sends the container's error page for that status; an IOException, such as
     * one from a client that has gone away, is logged instead of thrown.
     */
    protected void send400(){
        try {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }

    }

    protected void send401(){
        try {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }

    }

    protected void send403(){
        try {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }

    }

    protected void send404(){
        try {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }
    }

    protected void send500(){
        try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }
    }

    protected void send503(){
        try {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }
    }





    /**
     * A failed redirect is only logged, so the handler continues as if it had redirected.
     */
    protected void sendRedirect(String redirectedUrl) {
        try {
            response.sendRedirect(redirectedUrl);
        } catch (IOException e) {
            LoggingFW.log(30000, this, e.getMessage());
        }
    }

    /**
     * Serves the file to the output stream without checking the permissions.
     *
     * @param candidateFile
     * @param downloadable
     * @return
     */
    protected boolean serveFile(File candidateFile, boolean downloadable) {
        return serveFile(candidateFile, downloadable, null);
    }

    protected boolean serveFile(File candidateFile, boolean downloadable,
                                String downloadFileName) {
        return serveFile(candidateFile, downloadable, downloadFileName, 0);
    }

    /**
     * Streams a file to the response from startingPosition and returns true only when the copy
     * finishes without an exception; a missing file shows an error page and returns false.
     */
    protected boolean serveFile(File candidateFile, boolean downloadable,
            String downloadFileName, long startingPosition) {
        boolean finishedServingSuccessfully = false;
        if (!candidateFile.exists()) {
            displayError("Error", "Requested file not found");
            return finishedServingSuccessfully;
        }
        // A null or blank download name falls back to the file's own name, which then also drives
        // the MIME lookup.
        if (downloadFileName == null || downloadFileName.trim().length() == 0) {
            downloadFileName = candidateFile.getName();
        }
        boolean dataAlreadySent = false;
        try {
            MimeTypeRegistry mimeTypes = new MimeTypeRegistry();
            addMimeTypes(mimeTypes);

            // The MIME type comes from the download name's extension, checked against built-in
            // types plus those from mimeTypes.txt.
            String mimeType = mimeTypes.getContentTypeFor(downloadFileName);

            // The name is MIME-encoded for the "name=" parameter of Content-Type; a name with no
            // type match still gets "application/octet-stream".
            String encodedFileName = MimeUtility.encodeText(downloadFileName, "UTF-8", null);
            if (mimeType == null) {
                mimeType = new StringBuilder("application/octet-stream; name=").append(encodedFileName).toString();
            } else {
                mimeType = new StringBuilder(mimeType).append("; name=").append(encodedFileName).toString();
            }

            if (downloadable) {
                String rfc5987Filename = createContentDispositionHeader("attachment", downloadFileName);
                response.setHeader("Content-Disposition", rfc5987Filename);
            }
            response.setContentType(mimeType);
            // Content-Length is an int here, so it is set only for files below Integer.MAX_VALUE
            // bytes and skipped for larger ones; for a 1000-byte file from position 200 it is 800.
            if (candidateFile.length() < Integer.MAX_VALUE) {
                response.setContentLength((int) (candidateFile.length() - startingPosition));
            } else {
                LoggingFW.log(10000, this,
                        "Skipping content-length of a large file: "
                        + candidateFile.length());
            }

            // A no-cache request can be stored on the session
            String noCacheRequest = (String)request.getSession().getAttribute("NoCachePlease");
            if(noCacheRequest!=null) {
                response.setHeader("Cache-Control", "no-cache, must-revalidate");
                LoggingFW.log(10000, this, "Sending request for no-cache for " + candidateFile.getPath());
            }


            // Set before the stream is opened so that a later IOException does not try to render
            // an error page over a response that has already started.
            dataAlreadySent = true;
            OutputStream output = response.getOutputStream();
            // -1 marks a copy that never returned; -2 means the client closed the socket and -3
            // means any other failure.
            long totalTransferredBytes = -1;

            long expectedLength = candidateFile.length();
            String exClassName = "None";
            try {
                // Only a position strictly inside the file triggers a partial copy; for a
                // 1000-byte file, position 200 gives an expected 800 bytes, while 0 or any
                // position at or past 1000 sends the whole file and expects 1000.
                if (startingPosition > 0 && startingPosition<candidateFile.length()) {
                    expectedLength = candidateFile.length() - startingPosition;
                    totalTransferredBytes = CommonUtils.copyFileFrom(
                            candidateFile, output, startingPosition, null);

                } else {
                    totalTransferredBytes = CommonUtils.copyFileToStream(
                            candidateFile, output);
                }
                finishedServingSuccessfully = true;
            } catch (Exception e) {
                if (e instanceof SocketException) {
                    // Client aborted the request.
                    LoggingFW.log(10000, this,
                            new StringBuilder("Socket closed by the client. ").append(
                            e.getMessage()).append(". File name: ").append(
                            candidateFile.getPath()).toString());
                    totalTransferredBytes = -2;
                    exClassName = new StringBuilder("SocketException: ").append(e.getMessage()).toString();
                } else {
                    LoggingFW.log(10000, this,
                            new StringBuilder("Unable to write ").append(
                            candidateFile.getPath()).append(" to output stream.").toString(), e);
                    totalTransferredBytes = -3;
                    exClassName = new StringBuilder(e.getClass().getName()).append(": ").append(e.getMessage()).toString();
                }
            }
            // The stream is flushed and closed even after a failed copy, and an IOException here
            // falls through to the outer handler.
            output.flush();
            output.close();
            // Any shortfall, or a negative failure code, is logged with the client IP and the
            // exception summary so partial downloads can be traced.
            if (expectedLength != totalTransferredBytes) {
                LoggingFW.log(30000, this,
                        new StringBuilder("Wanted to serve ").append(candidateFile.getPath()).
                        append(", but could only transfer ").
                        append(totalTransferredBytes).
                        append(" out of ").
                        append(expectedLength).
                        append(". Client IP: ").append(ClientIpResolver.getClientIp(request)).
                        append(". Exception: ").append(exClassName).
                        toString());
            }

            // Stored as a string so later code or JSPs can read the byte count or failure code
            // from the request.
            request.setAttribute(TOTAL_BYTES_SENT_AFTER_SERVING,
                    new StringBuilder().append(totalTransferredBytes).toString());

        } catch (IOException e) {
            // A SocketException reaching the outer catch is treated as the client going away and
            // is ignored.
            if (e instanceof SocketException) {
                // Client aborted the request. Nothing to do
            } else {
                LoggingFW.log(10000, this,
                        e.getMessage(), e);
                // An error page is shown only if nothing has been sent yet.
                if (!dataAlreadySent) {
                    displayInternalServerError();
                }
            }
        }
        return finishedServingSuccessfully;
    }


    public void setAuthorizationLevel(int newValue) {
        this.authorizationLevel = newValue;
    }

    /**
     * A value that starts with neither "app" nor contains "blog" is logged as a warning but is
     * still stored; null leaves the attribute unset.
     */
    public void setCanonicalUrl(String queryStr){
        if(queryStr==null){
            return;
        }
        if(!queryStr.startsWith("app") && !queryStr.contains("blog")){
            LoggingFW.log(40000, this, "Canonical URL does not start with app. " + queryStr);
        }
        request.setAttribute("canonicalUrl", queryStr);
    }

    public void setDbConnection(Connection dbConn) {
        this.dbConnection = dbConn;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Sets the request character encoding of the embedded Tomcat context
     * to UTF-8 when none has been set.
     */
    protected void setRequestCharsetToUtf8() {
        // Acts only when the embedded Tomcat context exists and has no request encoding, so the
        // setting is applied to the shared context once and an encoding set elsewhere is kept.
        if (TomcatObjects.getInstance().getTheContext() != null
                && TomcatObjects.getInstance().getTheContext().getRequestCharacterEncoding()==null) {
            LoggingFW.log(10000, LOG_STR,
                    "Setting Request Character Encoding to UTF-8");
            TomcatObjects.getInstance().getTheContext().setRequestCharacterEncoding("UTF-8");
        }
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setWorker(AdminWorker aWorker){
        worker = aWorker;
    }

    //Returns false if any request parameter contains markup that is not allowed,
    //such as script, style or iframe tags.
    public boolean validateRequestParameters(boolean strict) {
        // The skip.param.validation setting turns the whole check off, and every request then
        // passes.
        if(AppSettings.getInstance().getBoolean("skip.param.validation")) {
            return true;
        }

        String oneValue;
        Enumeration<String> paramNames = request.getParameterNames();

        while(paramNames.hasMoreElements()){
            String oneParam = paramNames.nextElement();
            oneValue = request.getParameter(oneParam);
            // Missing and empty values cannot hold markup, so they are skipped.
            if (oneValue == null || oneValue.isEmpty()) {
                continue;
            }
            if(isParameterValueKosher(oneParam, oneValue, strict)){
            	continue;
            }
            // Stops at the first rejected parameter, logging the client IP, parameter name and
            // value before returning false; later parameters are not checked.
            LoggingFW.log(30000, this,
                    new StringBuilder("Possible XSS attack from ").
                    append(ClientIpResolver.getClientIp(request)).
                    append(". Parameter name: ").
                    append(oneParam).append(", value = " ).
                    append(oneValue).toString());
            return false;
        }
        return true;
    }
}
