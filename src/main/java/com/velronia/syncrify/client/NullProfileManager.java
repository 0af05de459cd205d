/*
 * Implements ProfileCallback with no behavior: every query reports false, null or -1, and profile
 * and schedule changes are ignored.
 */
package com.velronia.syncrify.client;

/**
 * A dumb implementation that does nothing.
 *
 */
public class NullProfileManager implements ProfileCallback {

	@Override
	public boolean hasSchedule(String name) {
		return false;
	}

	@Override
	public void deleteTask(String name) {
	}

	@Override
	public String getDescription(String profileName) {
		return null;
	}

	@Override
	public long getNextRunTime(String name) {
		// Returns -1 for every name, since no schedule is ever kept here.
		return -1;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public void removeProfile(String profileName) {
	}

	@Override
	public boolean canSchedule(String profileName) {
		return false;
	}

	@Override
	public void addSchedule(String profileName) {
	}
}
