package com.velronia.syncrify.util;

/**
 * The licence of this Syncrify server. No licence data ships with this tree, so it answers as an
 * unlicensed server: no registered licence, edition 0 (no DR replication) and no more than one user.
 */
public class EmailAvailability {

	/** True for a registered licence, e.g. for WebSMTP access. */
	public boolean isAvailable() {
		return false;
	}

	/** True when the licence limits do not apply. */
	public boolean isDisabled() {
		return false;
	}

	public int getType() {
		return 0;
	}

	public int getMaxUsers() {
		return 0;
	}

	public boolean isUnlimitedUsers() {
		return false;
	}
}
