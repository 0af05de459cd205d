package com.velronia.syncrify.client;

/**
 * A dumb implementation that does nothing.
 *
 */
public class NullProfileManager implements ProfileCallback {

	@Override
	public boolean isProfileEnabled(String name) {
		return false;
	}

	@Override
	public void clearProfile(String name) {
	}

	@Override
	public String getProfilePath(String profileName) {
		return null;
	}

	@Override
	public long getProfileLastSync(String name) {
		return -1;
	}

	@Override
	public boolean isSyncing() {
		return false;
	}

	@Override
	public void removeProfile(String profileName) {
	}

	@Override
	public boolean isProfileLocked(String profileName) {
		return false;
	}
}
