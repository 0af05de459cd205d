package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Ends the session of a user who asked for it to end at once, e.g. upon a password
 * change: the handler marks the request with the attribute terminateSessionAfterRequest
 * and AdminWorker calls terminateSessionIfNecessary once the handler is done.
 */
public class SessionTerminatorManager {
	private static final String TERMINATE_ATTR = "terminateSessionAfterRequest";
	private static SessionTerminatorManager singleton = null;

	public static synchronized SessionTerminatorManager getInstance() {
		if (singleton == null) singleton = new SessionTerminatorManager();
		return singleton;
	}

	public void terminateSessionIfNecessary(HttpServletRequest request) {
		if (request.getAttribute(TERMINATE_ATTR) == null) return;
		HttpSession session = request.getSession(false);
		if (session == null) return;
		LoggingFW.log(20000, this, "Terminating session " + session.getId() + " as requested.");
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			// already invalidated
		}
	}
}
