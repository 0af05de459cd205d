package http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The HTTP client HttpAgent sends its requests with: time-outs, an optional HTTP
 * proxy and the credentials for that proxy.
 */
public class AppPaths {

	/** The proxy requests go through; none until setHostPort */
	public static class ProxySettings {
		private String host;
		private int port;

		public void setHostPort(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/** The credentials given to the proxy */
	public static class ProxyCredentials {
		private UsernamePasswordCredentials credentials;

		/** realm and host: null for any */
		public void setCredentials(String realm, String host, UsernamePasswordCredentials credentials) {
			this.credentials = credentials;
		}
	}

	private int connectTimeout;
	private int readTimeout;
	private final ProxySettings proxy = new ProxySettings();
	private final ProxyCredentials credentials = new ProxyCredentials();

	public void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public void setReadTimeout(int millis) {
		readTimeout = millis;
	}

	public ProxySettings getProxy() {
		return proxy;
	}

	public ProxyCredentials getCredentials() {
		return credentials;
	}

	/** Sends the request; its status, headers and body are then read from the request */
	public void execute(HttpRequest request) throws IOException {
		URL url = new URL(request.getUrl().toString());
		HttpURLConnection conn;
		if (proxy.host == null) {
			conn = (HttpURLConnection) url.openConnection();
		} else {
			conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port)));
			UsernamePasswordCredentials creds = credentials.credentials;
			if (creds != null) {
				String pair = creds.getUserName() + ":" + (creds.getPassword() == null ? "" : creds.getPassword());
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
		}
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		request.send(conn);
	}
}
