package com.velronia.syncrify.client;

/**
 * Schedules profiles with the scheduler of the operating system (see ScheduleManagerFactory).
 */
public interface ProfileCallback {
	String NOT_SCHEDULED		= "Not scheduled";
	String SCHEDULE_NONE_EXISTS	= "No schedule exists";

	/** True when a task could be created (or exists) for the profile. */
	boolean canSchedule(String profileName);

	/** Opens the editor of the profile's schedule. */
	void addSchedule(String profileName);

	boolean hasSchedule(String profileName);

	String getDescription(String profileName);

	long getNextRunTime(String profileName);

	void deleteTask(String profileName);

	boolean isSupported();

	default boolean isScheduled(String profileName) {
		return hasSchedule(profileName);
	}

	default long getNextRunAt(String profileName) {
		return getNextRunTime(profileName);
	}

	default void deleteSchedule(String profileName) {
		deleteTask(profileName);
	}

	default void removeProfile(String profileName) {
		if (hasSchedule(profileName)) {
			deleteTask(profileName);
		}
	}

	default boolean isSchedulerAvailable() {
		return isSupported();
	}

	/** True when the profile has a task in this (older) scheduler. */
	default boolean isSchedulerAvailable(String profileName) {
		return isSupported() && hasSchedule(profileName);
	}
}
