package http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request and, once AppPaths.execute has sent it, its response. The
 * method is given by the subclasses in http.request.
 */
public abstract class HttpRequest {

	/** The URL the request goes to */
	public static class Url {
		private String value;

		Url(String value) {
			this.value = value;
		}

		public boolean isEmpty() {
			return value == null || value.isEmpty();
		}

		public void set(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final String method;
	private final Url url;
	private boolean followRedirects = true;
	private boolean useCaches = false;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpURLConnection connection;
	private int statusCode;

	protected HttpRequest(String method, String url) {
		this.method = method;
		this.url = new Url(url);
	}

	public Url getUrl() {
		return url;
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Sends the request over the connection and reads the status of the response */
	void send(HttpURLConnection conn) throws IOException {
		connection = conn;
		conn.setRequestMethod(method);
		conn.setInstanceFollowRedirects(followRedirects);
		conn.setUseCaches(useCaches);
		for (Map.Entry<String, String> oneHeader : headers.entrySet()) {
			conn.setRequestProperty(oneHeader.getKey(), oneHeader.getValue());
		}
		if (!method.equals("GET")) {
			// no body: sent with a content length of 0
			conn.setDoOutput(true);
			conn.getOutputStream().close();
		}
		statusCode = conn.getResponseCode();
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** @return true if the server answered with a redirect that was not followed (e.g. from http to https) */
	public boolean isRedirect() {
		return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
	}

	/** @return the response header of that name (any case), or null if there is none */
	public HttpHeader getHeader(String name) {
		String value = connection == null ? null : connection.getHeaderField(name);
		return value == null ? null : new HttpHeader(name, value);
	}

	public HttpHeader[] getAllHeaders() {
		List<HttpHeader> answer = new ArrayList<HttpHeader>();
		if (connection != null) {
			for (Map.Entry<String, List<String>> oneHeader : connection.getHeaderFields().entrySet()) {
				if (oneHeader.getKey() == null) continue; // the status line
				for (String value : oneHeader.getValue()) answer.add(new HttpHeader(oneHeader.getKey(), value));
			}
		}
		return answer.toArray(new HttpHeader[answer.size()]);
	}

	/** @return the body of the response; for an error status, the body of the error */
	public InputStream getResponseStream() throws IOException {
		InputStream answer = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return answer == null ? new ByteArrayInputStream(new byte[0]) : answer;
	}

	/** @return the body of the response as text, in the charset of its Content-Type (UTF-8 if none) */
	public String getResponseBody() throws IOException {
		String charset = "UTF-8";
		String contentType = connection.getContentType();
		if (contentType != null) {
			for (String onePart : contentType.split(";")) {
				if (onePart.trim().toLowerCase().startsWith("charset=")) {
					charset = onePart.trim().substring("charset=".length()).replace("\"", "");
				}
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = getResponseStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
		}
		return body.toString(charset);
	}

	public void disconnect() {
		if (connection != null) connection.disconnect();
	}
}
