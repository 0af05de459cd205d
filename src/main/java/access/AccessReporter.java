package access;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import app.net2.HttpClient;

import app.util.ClientIpResolver;
import app.util.CommonUtils;

/*
 * AccessReporter reports details of a request, such as the IP address of the client,
 * to a receiver URL configured for the host the request was sent to.
 */

public class AccessReporter {
	/**
	 * Created on first getInstance call, and the receivers file is read only at that point. Edits
	 * to the file are not picked up while this instance lives.
	 */
	private static AccessReporter instance = null;
	private Properties receivers;

	private AccessReporter() {
		loadReceivers();
	}

	public static AccessReporter getInstance() {
		if (instance == null) {
			instance = new AccessReporter();
		}
		return instance;
	}

	/**
	 * Load the list of receivers. Each line is loaded as domain=URL format. 
	 */
	private void loadReceivers() {
		// The file is read as Java properties, so each key is a host name. Keys must be lowercase
		// to match the lowercased Host header below.
		File recFile = new File(AppConfig.getInstance().getConfigPath(), "AccessReceivers.txt");
		if (!recFile.exists()) {
			return;
		}
		try {
			FileInputStream inStream = new FileInputStream(recFile);
			receivers = new Properties();
			receivers.load(inStream);
			inStream.close();
		} catch (IOException ex) {
			LoggingFW.log(40000, this,
					"Unable to read " + recFile + ". Error: " + ex.getMessage());
		}

	}

	/**
	 * Main method that checks if the request needs to be reported. 
	 */

	public void reportAccess(HttpServletRequest request) {

		String reqId = request.getParameter("reqid");

		// Keep the request ID in the session so that later requests of the same
		// session that do not carry it can still be reported.
		if (reqId != null) {
			// A reqid parameter that is present replaces the stored session value before the
			// session fallback below reads it.
			request.getSession().setAttribute("AccessReporterRequestId", reqId);
		}
		if (reqId == null || reqId.isEmpty()) {
			// If we did not find reqid then we will attempt to read it from the session
			reqId = (String) request.getSession().getAttribute("AccessReporterRequestId");
		}

		// Reporting only happens when CommonUtils.isInt accepts the ID.
		if (reqId != null && !reqId.isEmpty() && CommonUtils.isInt(reqId)) {
			String host = request.getHeader("host");
			if (host == null) {
				return;
			}

			// The Host header carries the port when it is not the default, e.g.
			// "example.com:8080", so the receiver key must include it.
			host = host.toLowerCase();
			// No receivers are configured when the receivers file is missing
			String reportingUrl = receivers == null ? null : receivers.getProperty(host);

			if (reportingUrl == null) {
				return;
			}

			// Check if we need to process
			String pathLC = request.getServletPath().toLowerCase();
			// The suffix test runs on the lowercased path, so "/A.HTM" matches, but the path is
			// sent with its original case.
			boolean processingNeeded = pathLC.endsWith(".htm") ||
					pathLC.endsWith(".mp4") ||
					pathLC.endsWith(".blog") ||
					pathLC.endsWith(".zip");

			if (!processingNeeded) {
				return;
			}

			// Start a thread and submit the data
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("reqid", reqId);
			parameters.put("host", host);
			parameters.put("path", request.getServletPath());
			// A missing User-Agent header is sent as an empty string.
			parameters.put("agent", request.getHeader("user-agent") == null ? "" : request.getHeader("user-agent"));
			parameters.put("ip", ClientIpResolver.getClientIp(request));

			// The lambda-free anonymous class can capture reportingUrl and parameters because
			// neither is reassigned after this point.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						HttpClient poster = new HttpClient();
						poster.post(reportingUrl, parameters);
					} catch (IOException e) {
						LoggingFW.log(30000, this,
								"Unable to submit Access Log to foreign reporter. " + e.getMessage());
					}
				}
			};
			// Each reported request gets its own thread, so the servlet does not wait on the
			// receiver. A failed post is only logged.
			new Thread(task).start();
		}
	}

}
