/*
 * Issues HTTP GET and form POST requests through HttpURLConnection and hands back the open
 * connection and streams, or reads the body into a file, byte array or text. Every request passes
 * through openConnectionWithTimeout, which applies proxy credentials, the stored session cookie,
 * the content type, basic authorization and the extra headers. Responses update two pieces of
 * per-instance state: the last status code, and the JSESSIONID cookie that later requests send
 * back. Redirects are followed by recursion or by a loop, each time opening a fresh connection to
 * the Location header.
 */
package app.net2;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.regex.RegexUtils;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.SslTrustConfigurer;

public class HttpClient
{
    /**
     * Result of one request: the connection, its response stream, the request writer (null for
     * plain GETs) and the status code. The caller owns the streams and releases them through
     * close2.
     */
    public class Answer
    {
        private HttpURLConnection  connection;
        private InputStream        inputStream;
        private OutputStreamWriter writer;
		private int responseCode;

        /**
         * Closes the input stream before the writer. The connection itself is left open.
         */
        public void close2() throws IOException
        {
            if (this.inputStream != null)
            {
                this.inputStream.close();
            }

            if (this.writer != null)
            {
                this.writer.close();
            }
        }

        public HttpURLConnection getConnection()
        {
            return this.connection;
        }

        public InputStream getInputStream()
        {
            return this.inputStream;
        }

        public OutputStreamWriter getWriter()
        {
            return this.writer;
        }
    }

    /**
     * The pattern stops at the first space or semicolon, so cookie attributes such as Path are
     * left out. The "JSESSIONID=value" pair it matches is sent back verbatim as the Cookie header.
     */
    public static String extractSessionId(HttpURLConnection conn)
    {
        String cookie = conn.getHeaderField("Set-Cookie");
        if (cookie == null || cookie.length() == 0)
        {
            return null;
        }
        String candidate = RegexUtils.extract(cookie, "JSESSIONID=[^ ;]*");
        if (candidate != null && candidate.length() > 0)
        {
            return candidate;
        }
        return null;
    }

    /**
     * Already-encoded credential; openConnectionWithTimeout only prefixes it with "Basic ".
     */
    private String                     authorization;
    /**
     * Extra request headers applied to every connection after the built-in ones, so they override
     * them. Being a Hashtable, it holds no null keys or values.
     */
    private Map<String, String>        headers;
    /**
     * Status of the most recent request made through getResponseFollowingRedirects or
     * postResponse.
     */
    private int                        responseCode;
    private String                     sessionCookie;
    private boolean                    useCustomSsl;


    public HttpClient()
    {
        this.headers = new Hashtable<String, String>();
        this.useCustomSsl = false;
    }

    /**
     * The id is sent verbatim as the Cookie header, so it should be in the "JSESSIONID=value" form
     * that extractSessionId yields.
     */
    public HttpClient(String previousSessionId)
    {
        this.headers = new Hashtable<String, String>();
        this.useCustomSsl = false;
        this.sessionCookie = previousSessionId;
    }

    public boolean downloadResponse(File outputFile, Answer answerHolder, BlockInfo listener, boolean append)
            throws NumberFormatException, IOException
    {
        // Any status outside 200 to 299 writes nothing to the file and returns false.
        if (answerHolder.connection.getResponseCode() < 200 || answerHolder.connection.getResponseCode() >= 300)
        {
            return false;
        }

        String xContentLength = answerHolder.connection.getHeaderField("X-SynContentLength");
        long contentLength = answerHolder.connection.getContentLength();
        // A numeric custom length header overrides Content-Length. getContentLength returns -1
        // when the length is unknown.
        if (xContentLength != null && CommonUtils.isLong(xContentLength))
        {
            // The server has given us a hint of what this actual content length is. Replace
            // the header value value obtained through traditional means
            contentLength = Long.parseLong(xContentLength);
        }

        FileOutputStream fos = new FileOutputStream(outputFile, append);
        BufferedOutputStream bfOutput = new BufferedOutputStream(fos);
        long totalBytesReadSoFar = 0;
        // When resuming, the count starts at the existing file size, so the listener and the final
        // completeness test see whole-file totals. For example, 1000 bytes on disk plus 500 read
        // gives 1500, which must equal contentLength.
        if (append)
        {
            // If we are resuming the download, then set this to the size of the file.
            // this is needed for the listener
            totalBytesReadSoFar = outputFile.length();
        }

        boolean result = false;

        try
        {
            byte[] data = new byte[4096];
            while (true)
            {
                int bytesRead = answerHolder.inputStream.read(data);
                if (bytesRead == -1)
                {
                    break;
                }

                totalBytesReadSoFar += bytesRead;
                // Each block is written before the listener is asked, so the bytes of the block on
                // which the listener cancels are still saved.
                bfOutput.write(data, 0, bytesRead);
                if (listener != null)
                {
                    if (!listener.onProgress(contentLength, totalBytesReadSoFar, bytesRead))
                    {
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            LoggingFW.log(10000, this, "Total bytes download: " + totalBytesReadSoFar);
            bfOutput.flush();
            bfOutput.close();
            fos.close();
            // The result is set in finally, but any IOException still propagates after the streams
            // are closed. A cancelled transfer with a known length usually ends with a count short
            // of it, and so returns false.
            if (contentLength <= 0)
            {
                // If the content length was not known, then we assume that the download
                // was complete
                result = true;
            }
            else
            {
                result = (contentLength == totalBytesReadSoFar);
            }
        }
        return result;
    }

    /**
     * @return true if the entire contents of serverUrl were downloaded into outputFile. false if partial or not at all
     */
    public boolean downloadFile(File outputFile, String serverUrl) throws IOException
    {
        return downloadFileWithListener(outputFile, serverUrl, null);
    }

    /**
     * listener may be null; progress is then not reported and the download runs until end of
     * stream.
     */
    public boolean downloadFileWithListener(File outputFile, String serverUrl, BlockInfo listener) throws IOException
    {
        return downloadFileAppend(outputFile, serverUrl, listener, false);
    }

    public boolean downloadFileAppend(File outputFile, String serverUrl, BlockInfo listener, boolean append)
            throws IOException
    {
        // See if it is a redirection. If it is, update the URL.
        Answer answerHolder = getResponse(serverUrl, true);
        // Follows at most 10 hops of 301, 302 or 307. Each hop opens a new strict GET to the
        // Location header, and whatever answer remains after the loop goes to downloadResponse.
        for (int i=0; i<10; i++)
        {
            int responseCode = answerHolder.connection.getResponseCode();
            if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (responseCode == 307))
            {
                // Redirect
                String newLocation = answerHolder.connection.getHeaderField("Location");
                answerHolder = getResponse(newLocation, true);
                // Loop again
            }
            else
            {
                break;
            }
        }
        return downloadResponse(outputFile,  answerHolder, listener, append);
    }

    public boolean downloadFileWithParams(File outputFile, String serverUrl, Map<String, String> parameters,
                                          int timeout) throws IOException
    {
        // The parameters are sent as a form POST. A failing status surfaces either as an
        // IOException from postWithTimeout or as a false return from downloadResponse.
        Answer holder = postWithTimeout(serverUrl, parameters, timeout);
        return downloadResponse(outputFile, holder, null, false);
    }

    private void updateSessionCookie(Answer pHolder)
    {
        // Keeps the previous cookie when the response sets none, so the session survives responses
        // without Set-Cookie.
        String candidate = extractSessionId(pHolder.getConnection());
        if (candidate != null)
        {
            this.sessionCookie = candidate;
        }
    }

    public HttpURLConnection openConnection(String serverUrl, int reqType) throws MalformedURLException, IOException
    {
        // 7,200,000 ms is two hours, used for both the connect and the read timeout.
        return openConnectionWithTimeout(serverUrl, reqType, 7200000);
    }

    public HttpURLConnection openConnectionWithTimeout(String serverUrl, int reqType, int timeout)
            throws MalformedURLException, IOException
    {
        // reqType codes: 3 is a strict GET without output, 1 octet-stream, 2 form-encoded, 4 JSON,
        // 5 XML. Any other value sets no Content-Type.
        URL myUrl = new URL(resolveUrl(serverUrl));
        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
        if (connection instanceof HttpsURLConnection)
        {
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (this.useCustomSsl)
            {
                new SslTrustConfigurer().applyTrustSettings(sslConnection);
            }
        }

        // Proxy credentials are added only when the proxy host, user and password are all
        // non-empty. They are sent as Base64 of "user:password".
        if (getProxyHost() != null && getProxyHost().trim().length() > 0
                && getProxyUser().length() > 0 && getProxyPassword().length() > 0)
        {
            String userName = getProxyUser();
            String password = getProxyPassword();
            String encodedString = new String(Base64Codec.encode(new String(userName + ":" + password).getBytes()));
            connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedString);
        }

        connection.setDoInput(true);
        // With doOutput set, opening the output stream makes HttpURLConnection send the request as
        // POST. Type 3 never enables output, so it stays a GET.
        if (reqType != 3)
        {
            connection.setDoOutput(true);
        }
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);

        if (sessionCookie != null && sessionCookie.length() > 0)
        {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
        if (reqType == 1)
        {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        }
        else if (reqType == 2)
        {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        else if (reqType == 4)
        {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        else if (reqType == 5)
        {
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        }
		if (authorization != null && authorization.length() > 0)
		{
			connection.setRequestProperty("Authorization", "Basic " + authorization);
		}

        String userAgent = System.getProperty("velronia.http.user.agent", "");
        if (userAgent.length() > 0)
        {
            connection.setRequestProperty("user-agent", userAgent);
        }

		// Applied last, so a header of the same name set above, such as Content-Type, is replaced.
		if (headers.size() > 0)
		{
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext())
			{
				String name = iter.next();
				String value = headers.get(name);
				connection.setRequestProperty(name, value);
			}
		}

        // Zero or a negative timeout leaves the connection's default timeouts in place.
        if (timeout > 0)
        {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        return connection;
    }

	public int getResponseCode()
    {
    	return responseCode;
    }

    /**
     * Read from system properties on every call, defaulting to empty; subclasses may override
     * them.
     */
    protected String getProxyHost()
    {
        return System.getProperty("http.proxyHost", "");
    }

    protected String getProxyPassword()
    {
        return System.getProperty("velronia.http.proxy.pwd", "");
    }

    protected String getProxyUser()
    {
        return System.getProperty("velronia.http.proxy.user", "");
    }

    public String getSessionId()
    {
        return this.sessionCookie;
    }

    public Answer getResponse(String serverUrl, boolean strictGet) throws IOException
    {
        return getResponseWithTimeout(serverUrl, strictGet, 7200000);
    }

    public Answer getResponseWithTimeout(String serverUrl, boolean strictGet, int readTimeout) throws IOException
    {
        return getResponseFollowingRedirects(serverUrl, strictGet, readTimeout, 0);
    }

    private Answer getResponseFollowingRedirects(String serverUrl, boolean strictGet, int readTimeout, int redirectionDepth)
            throws IOException
    {
        // Strict GETs open with type 3, all others with type 0: output enabled but no
        // Content-Type.
        HttpURLConnection connection = openConnectionWithTimeout(serverUrl, strictGet ? 3 : 0, readTimeout);

        OutputStreamWriter wr = null;
        if (!strictGet)
        {
            // The writer must be obtained before getResponseCode, because output can no longer be
            // opened once the response has been read.
            wr = new OutputStreamWriter(connection.getOutputStream());
        }

        // Check for redirection
        if (redirectionDepth < 10)
        {
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == 307 || responseCode == 308)
            {
                // Recursive call
                String newLocation = connection.getHeaderField("Location");
                connection.disconnect();
                return getResponseFollowingRedirects(newLocation, strictGet, readTimeout, redirectionDepth + 1);
            }
        }

        Answer answer = new Answer();
        answer.connection = connection;
        answer.responseCode = connection.getResponseCode();
		responseCode = answer.responseCode;
        // getInputStream throws IOException for error statuses, so failing requests never reach
        // the cookie update.
        answer.inputStream = connection.getInputStream();
        answer.writer = wr;
        updateSessionCookie(answer);
        return answer;
    }

    public String getText(String serverUrl, int readTimeout) throws IOException
    {
        return getTextFollowingRedirects(serverUrl, readTimeout, 0);
    }

    private String getTextFollowingRedirects(String serverUrl, int readTimeout, int redirectDepth) throws IOException
    {
        // The answer already has up to 10 redirects followed, so a redirect status here means that
        // limit was reached. This check adds up to 10 further hops of its own.
        Answer holder = getResponseWithTimeout(serverUrl, true, readTimeout);
        if (holder.responseCode == HttpURLConnection.HTTP_MOVED_PERM || holder.responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || holder.responseCode == 307 || holder.responseCode == 308)
        {
            if (redirectDepth < 10)
            {
                // Recursive call
                String newLocation = holder.connection.getHeaderField("Location");
                holder.close2();
                return getTextFollowingRedirects(newLocation, readTimeout, redirectDepth + 1);
            }
        }

        StringBuffer buffer = new StringBuffer(4096);
        // Decodes with the platform default charset. Each line, the last included, ends in CRLF
        // whatever the server sent.
        BufferedReader rd = new BufferedReader(new InputStreamReader(holder.getInputStream()));
        String line;
        while ((line = rd.readLine()) != null)
        {
            buffer.append(line).append("\r\n");
        }
        holder.getInputStream().close();
        rd.close();
        return buffer.toString();
    }

    public Answer post(String serverUrl, Map<String, String> parameters) throws IOException
    {
        // Zero means no read timeout override beyond the two-hour default set in openConnection.
        return postWithTimeout(serverUrl, parameters, 0);
    }

    public Answer postWithTimeout(String serverUrl, Map<String, String> parameters, int timeout) throws IOException
    {
        return postWithHeaders(serverUrl, parameters, timeout, null);
    }

    public Answer postWithHeaders(String serverUrl, Map<String, String> parameters, int timeout,
            Map<String, String> additionalHeaders)
                    throws IOException
    {
        return postResponse(serverUrl, parameters, timeout, additionalHeaders, true);
    }

    public Answer postResponse(String serverUrl, Map<String, String> parameters, int timeout,
                               Map<String, String> additionalHeaders, boolean throwIOExceptionOnError)
            throws IOException
    {
        // Type 2 sets a form-encoded Content-Type. The default two-hour timeouts apply unless
        // timeout is positive, in which case only the read timeout changes.
        HttpURLConnection connection = this.openConnection(serverUrl, 2);
        if (timeout > 0)
        {
            connection.setReadTimeout(timeout);
        }

        if (additionalHeaders != null)
        {
            for (String name: additionalHeaders.keySet())
            {
                String value = additionalHeaders.get(name);
                connection.setRequestProperty(name, value);
            }
        }

        // The body must be written before getResponseCode, which sends the request and reads the
        // status.
        OutputStreamWriter wr = writeParameters(connection, parameters);
        Answer answer = new Answer();
        int responseCode = connection.getResponseCode();
		if (responseCode >= 400)
		{
		    LoggingFW.log(30000, this, "Unable to fetch " + serverUrl + ". Response code: " + responseCode);
		}
        answer.connection = connection;
        answer.responseCode = connection.getResponseCode();
		this.responseCode = answer.responseCode;
		// In throwing mode, getInputStream is used even for error statuses and throws IOException
		// for 400 and above. In the other mode any status other than 200, including other 2xx,
		// gets the error stream, which may be null.
		if (throwIOExceptionOnError == false && responseCode != HttpURLConnection.HTTP_OK)
		{
		    // getInputStream throws an IOException for error responses, so hand the error stream
		    // to the caller instead.
		    answer.inputStream = connection.getErrorStream();
            if (answer.inputStream == null)
            {
                LoggingFW.log(30000, this, "Unable to fetch error stream for " + serverUrl +
                        ". Response code: " + responseCode);
            }
		}
		else
		{
	        answer.inputStream = connection.getInputStream();
		}
        answer.writer = wr;
        return answer;
    }

    public byte[] postForBytes(String serverUrl, Map<String, String> parameters, int timeout) throws IOException
    {
        Answer pHolder = postWithTimeout(serverUrl, parameters, timeout);
        ByteArrayOutputStream holder = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true)
        {
            // Reads the whole body in 1024-byte chunks and then closes the streams.
            int bytesRead = pHolder.getInputStream().read(buffer, 0, 1024);
            if (bytesRead == -1)
            {
                break;
            }
            holder.write(buffer, 0, bytesRead);
        }
        pHolder.close2();
        
        // A status of 400 or more yields the bytes of "ERROR" instead of the body.
        if (pHolder.responseCode >= 400)
        {
            return "ERROR".getBytes();
        }
        
        return holder.toByteArray();
    }

    public String postForText(String serverUrl, Map<String, String> parameters) throws IOException
    {
        return postWithCharset(serverUrl, parameters, null);
    }

    public String postWithCharset(String serverUrl, Map<String, String> parameters, String charset) throws IOException
    {
        return postWithCharsetTimeout(serverUrl, parameters, charset, 0);
    }

    public String postWithCharsetTimeout(String serverUrl, Map<String, String> parameters, String charset, int timeout)
            throws IOException
    {
        return postAsText(serverUrl, parameters, charset, timeout, null);
    }

    public String postAsText(String serverUrl, Map<String, String> parameters, String charset, int timeout,
            Map<String, String> headers)
                    throws IOException
    {
        // Non-throwing mode lets this method report any status other than 200 as an IOException
        // that carries the code, rather than the generic one from getInputStream.
        Answer pHolder = postResponse(serverUrl, parameters, timeout, headers, false);
        if (pHolder.responseCode != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("Unable to post to " + serverUrl + ". Response code: " + pHolder.responseCode);
        }

        StringBuffer buffer = new StringBuffer();
        BufferedReader rd;
        // A null charset falls back to the platform default. An unknown charset name throws
        // UnsupportedEncodingException.
        if (charset != null)
        {
            rd = new BufferedReader(new InputStreamReader(pHolder.getInputStream(), charset));
        }
        else
        {
            rd = new BufferedReader(new InputStreamReader(pHolder.getInputStream()));
        }

        String line;
        while ((line = rd.readLine()) != null)
        {
            buffer.append(line).append("\r\n");
        }

        // The cookie is taken only after the whole body has been read successfully.
        updateSessionCookie(pHolder);

        rd.close();
        pHolder.close2();
        return buffer.toString();
    }

    /**
     * Simply returns serverUrl. Subclasses may override this method to adjust the URL.
     */
    protected String resolveUrl(String serverUrl)
    {
        return serverUrl;
    }

    private OutputStreamWriter writeParameters(URLConnection connection, Map<String, String> parameters)
            throws IOException
    {
        // Entries with null values are skipped, and names and values are URL-encoded as UTF-8. For
        // example {a="x y", b=null, c="1"} gives "a=x+y&c=1", in the map's iteration order. An
        // empty map sends an empty body.
        Iterator<String> params = parameters.keySet().iterator();
        StringBuffer paramString = new StringBuffer();
        while (params.hasNext())
        {
            String oneParam = params.next();
            String oneValue = parameters.get(oneParam);
            if (oneValue == null)
            {
                continue;
            }
            if (paramString.length() > 0)
            {
                paramString.append("&");
            }
            paramString.append(URLEncoder.encode(oneParam, "UTF-8")).append("=").append(URLEncoder.encode(oneValue, "UTF-8"));
        }
        // The writer is flushed but left open. The Answer keeps it, and close2 closes it.
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(paramString.toString());
        wr.flush();
        return wr;
    }

}
