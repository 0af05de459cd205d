package com.velronia.sradef.servlet.helper;

import com.velronia.syncrify.client.CacheCapacityException;
import config.AppSettings;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Tracks registered sessions by session ID so that a later login by the same user can flag the
 * earlier session. Holders are added only while enforcement is on.
 */
public class SingleLoginEnforcer {
	public static final String SINGLE_LOGIC_ENFORCER = "singleLE";
	private static SingleLoginEnforcer singleton = null;
	private Map<String, SingleLoginHolder> sessions;

	public static SingleLoginEnforcer getInstance() {
		if (singleton == null) {
			singleton = new SingleLoginEnforcer();
		}
		return singleton;
	}

	private SingleLoginEnforcer() {
		// Hashtable synchronizes each single call. Lookups and scans over several calls are not
		// atomic together. 20 is only the initial capacity.
		sessions = new Hashtable<String, SingleLoginHolder>(20);
	}

	/**
	 * Checks if the single login enforcement is set or not. If it is enabled, a
	 * new login for a user marks the prior login of that user to be kicked out.
	 */
	public boolean isEnforced() {
		return AppSettings.getInstance().getBoolean(SINGLE_LOGIC_ENFORCER);
	}

	/**
	 * Checks if the given session is supposed to be kicked out.
	 * 
	 * @param sessionId
	 */
	public boolean isKickedOut(String sessionId) {
		// A session that was never registered, for example while enforcement was off, is never
		// reported as kicked out.
		SingleLoginHolder candidate = sessions.get(sessionId);
		if (candidate == null) {
			return false;
		}
		return candidate.isKickOut();
	}

	/**
	 * Registers the session by returning a holder object carrying the session's
	 * ID. The holder also has a creation time attribute. Returns null when
	 * enforcement is off.
	 */
	public SingleLoginHolder registerSession(HttpSession aSession) {
		if (!isEnforced()) {
			return null;
		}
		SingleLoginHolder aHolder = new SingleLoginHolder();
		aHolder.setSessionID(aSession.getId());
		sessions.put(aHolder.getSessionID(), aHolder);
		return aHolder;
	}

	/**
	 * Searches if we have any holder for the given username.
	 */
	public SingleLoginHolder searchHolderByUsername(String userName) {
		for (Iterator<SingleLoginHolder> i = sessions.values().iterator(); i.hasNext();) {
			SingleLoginHolder aHolder = i.next();
			// Case is ignored, so "Bob" and "bob" count as one user. The first match in the
			// table's unspecified iteration order is returned.
			if (aHolder.getUserName().equalsIgnoreCase(userName)) {
				return aHolder;
			}
		}
		return null;
	}

	/**
	 * Saves the enforcement setting.
	 */
	public void setEnforced(boolean b) {
		try {
			// Stored as the text "true" or "false", which isEnforced reads back through
			// getBoolean.
			AppSettings.getInstance().setOrAddParam(SINGLE_LOGIC_ENFORCER, b + "", (short) 4);
		} catch (CacheCapacityException e) {
			// The failure is only logged, so the caller gets no signal that the value was not
			// saved.
			LoggingFW.log(40000, this, "Unable to save value for single-login enforcer. Error: " + e.getMessage());
		}
	}

	/**
	 * Searches if we have any holder for the given username. If this succeeds and
	 * it is different than ours, the previous holder gets kicked out.
	 * 
	 * @param sessionId
	 * @param userName
	 * @param ipAddress
	 */
	public void setUserName(String sessionId, String userName, String ipAddress) {
		SingleLoginHolder aHolder = sessions.get(sessionId);
		SingleLoginHolder previousUser = searchHolderByUsername(userName);
		if (aHolder == null) {
			return;
		}
		// This session already holds this name, so nothing is changed and nobody is kicked out.
		if (previousUser != null && previousUser.getSessionID().equals(aHolder.getSessionID())) {
			LoggingFW.log(40000, this, "Setting name for an existing user. Contact support.");
			return;
		}
		if (previousUser != null) {
			// Only the flag is set. The earlier session stays in the map until unregisterSession,
			// and isKickedOut reports it until then.
			previousUser.setKickOut(true);
		}
		if (aHolder != null) {
			aHolder.setUserName(userName);
			aHolder.setIpAddress(ipAddress);
		}
	}

	/**
	 * Unregisters the session.
	 * 
	 * @param aSession
	 */
	public void unregisterSession(HttpSession aSession) {
		// While enforcement is off nothing is removed, even for sessions that were registered
		// while it was on.
		if (!isEnforced()) {
			return;
		}
		SingleLoginHolder aHolder = sessions.get(aSession.getId());
		if (aHolder != null) {
			sessions.remove(aHolder.getSessionID());
		}
	}

	/**
	 * Dumps the entire list of sessions.
	 */
	public String getCurrentLogins() {
		StringBuilder buffer = new StringBuilder();
		for (Iterator<SingleLoginHolder> i = sessions.values().iterator(); i.hasNext();) {
			SingleLoginHolder aHolder = i.next();
			if (buffer.length() > 0) {
				buffer.append("\r\n");
			}
			buffer.append(aHolder.toString());
		}
		if (buffer.length() == 0) {
			// An empty map yields this text rather than an empty string.
			return "No active logins";
		}
		return buffer.toString();
	}
}
