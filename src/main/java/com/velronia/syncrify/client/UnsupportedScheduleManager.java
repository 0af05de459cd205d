package com.velronia.syncrify.client;

/**
 * Used where the operating system offers no scheduler the client can drive.
 */
public class UnsupportedScheduleManager implements ProfileCallback {

	@Override
	public boolean canSchedule(String profileName) {
		return false;
	}

	@Override
	public void addSchedule(String profileName) {
	}

	@Override
	public boolean hasSchedule(String profileName) {
		return false;
	}

	@Override
	public String getDescription(String profileName) {
		return NOT_SCHEDULED;
	}

	@Override
	public long getNextRunTime(String profileName) {
		return -1;
	}

	@Override
	public void deleteTask(String profileName) {
	}

	@Override
	public boolean isSupported() {
		return false;
	}
}
