package com.velronia.syncrify.client.web;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One day of the backup history calendar: the day's start, its report file and the count of runs by result.
 */
public class CalendarCell {
	public long dayStartMillis;
	public String fileName;
	public int successCount;
	public int failedCount;
	public int successWithErrorsCount;

	public String getMMDD() {
		return new SimpleDateFormat("MM/dd").format(new Date(dayStartMillis));
	}

	public String debugStr() {
		return getMMDD() + " " + fileName + " success: " + successCount + ", failed: " + failedCount
				+ ", with errors: " + successWithErrorsCount;
	}

	public long getDayStartMillis() {
		return dayStartMillis;
	}

	public String getFileName() {
		return fileName;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public int getSuccessWithErrorsCount() {
		return successWithErrorsCount;
	}
}
