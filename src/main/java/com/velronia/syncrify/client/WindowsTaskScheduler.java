package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Windows Task Scheduler through the native library SyncW32.dll. getTaskInfo loads the details of one task,
 * read afterwards with getLogonAs, getStatus, getLastRanAt and getNextRunAt (times as "yyyy-M-d-H-m", "0-..." = never).
 */
public class WindowsTaskScheduler {
	private static WindowsTaskScheduler instance;
	private boolean valid = false;

	private WindowsTaskScheduler() {
		try {
			System.loadLibrary("SyncW32");
			valid = true;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to load SyncW32 library. " + t.getMessage());
		}
	}

	public static synchronized WindowsTaskScheduler getInstance() {
		if (instance == null) {
			instance = new WindowsTaskScheduler();
		}
		return instance;
	}

	public boolean isValid() {
		return valid;
	}

	public native boolean addTask(String taskName, String exePath, String arguments, String workingDirectory);

	public native boolean deleteTask(String jobName);

	/** Opens the task's property dialog; returns an error message or null. */
	public native String editTask(String taskName);

	public native boolean taskExists(String jobName);

	public native boolean getTaskInfo(String taskName);

	public native String getLogonAs();

	public native String getStatus();

	public native String getLastRanAt();

	public native String getNextRunAt();

	public native String getLastError();
}
