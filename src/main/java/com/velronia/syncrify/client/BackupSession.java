package com.velronia.syncrify.client;

import app.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the backup history: one report file a profile and day in <code>&lt;config folder&gt;/reports</code>,
 * named <code>&lt;profile&gt;_&lt;yyyyMMdd&gt;.rep</code>, with one {@link BackupReportRecord} line for each
 * backup run that started that day. {@link #finish()} adds the run that just ended, as
 * {@link ClientStatusManager} holds it.
 */
public class BackupSession {
	private static final String reportExtension = ".rep";

	private String dayKey(long millis) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
	}

	/**
	 * Returns the folder holding the report files, created if needed.
	 */
	public File getReportFolder() {
		File folder = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "reports");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * Returns the report file of the given profile for the day that contains the given time.
	 */
	public File getReportFile(String profileName, long dayMillis) {
		return new File(getReportFolder(), profileName + "_" + dayKey(dayMillis) + reportExtension);
	}

	/**
	 * Adds the records in the given report file to the list.
	 */
	public void readReport(File reportFile, List<BackupReportRecord> records) {
		try {
			for (String line : CommonUtils.splitLines(CommonUtils.readFileToString(reportFile))) {
				BackupReportRecord record = BackupReportRecord.parse(line);
				if (record != null) {
					records.add(record);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read report file " + reportFile.getAbsolutePath() + ". " + e.getMessage());
		}
	}

	/**
	 * Returns the records of the given profile from the day that contains <code>since</code> on.
	 */
	public List<BackupReportRecord> getRecordsSince(long since, String profileName) {
		List<BackupReportRecord> answer = new ArrayList<BackupReportRecord>();
		String prefix = profileName + "_";
		String firstDay = dayKey(since);
		File[] files = getReportFolder().listFiles();
		if (files == null) {
			return answer;
		}
		for (File oneFile : files) {
			String name = oneFile.getName();
			if (oneFile.isFile() && name.startsWith(prefix) && name.endsWith(reportExtension)) {
				String day = name.substring(prefix.length(), name.length() - reportExtension.length());
				if (day.matches("\\d{8}") && day.compareTo(firstDay) >= 0) {
					readReport(oneFile, answer);
				}
			}
		}
		return answer;
	}

	/**
	 * Returns the records out of the given list that started on the day that contains <code>dayMillis</code>.
	 */
	public List<BackupReportRecord> getRecordsForDay(List<BackupReportRecord> records, long dayMillis) {
		List<BackupReportRecord> answer = new ArrayList<BackupReportRecord>();
		String day = dayKey(dayMillis);
		for (BackupReportRecord record : records) {
			if (dayKey(record.startTime).equals(day)) {
				answer.add(record);
			}
		}
		return answer;
	}

	/**
	 * Deletes the report files last modified more than the given number of days ago.
	 */
	public void cleanupOldReports(int days) {
		long cutoff = System.currentTimeMillis() - days * 86400000L;
		File[] files = getReportFolder().listFiles();
		if (files == null) {
			return;
		}
		for (File oneFile : files) {
			if (oneFile.isFile() && oneFile.getName().endsWith(reportExtension) && oneFile.lastModified() < cutoff) {
				if (!oneFile.delete()) {
					LoggingFW.log(30000, this, "Unable to delete old report file " + oneFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Records the backup run that just ended in the report file of its profile and start day.
	 */
	public void finish() {
		ClientStatusManager status = ClientStatusManager.getInstance();
		if (status.getProfileName() == null) {
			return;
		}
		BackupReportRecord record = new BackupReportRecord();
		record.startTime = status.getProfileStartTime();
		record.endTime = System.currentTimeMillis();
		if (status.isTotalFailure()) {
			record.resultCode = -1;
			record.detailCode = -1;
		} else {
			record.resultCode = status.getTotalErrors() > 0 ? 1 : 0;
			record.detailCode = status.getTotalErrors();
		}
		record.filesTransferred = status.getTotalFilesTransferred();
		record.bytesTransferred = status.getTotalBytesTransferred();
		record.message = status.getStatusMessage();
		CommonUtils.appendToFile(getReportFile(status.getProfileName(), record.startTime), record.toLine() + CommonUtils.lineSeparator);
	}
}
