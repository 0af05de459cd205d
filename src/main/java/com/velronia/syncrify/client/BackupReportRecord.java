package com.velronia.syncrify.client;

import app.util.CommonUtils;

/**
 * One finished backup run as kept in the backup history (one line of a daily report file):
 * startTime|endTime|resultCode|detailCode|filesTransferred|bytesTransferred|message
 * <p>
 * resultCode: 0 = success, 1 = completed with errors, -1 = failed.
 * detailCode: the error count, -1 when the run failed as a whole.
 */
public class BackupReportRecord {
	public long startTime;
	public long endTime;
	public int resultCode;
	public int detailCode;
	public int filesTransferred;
	public long bytesTransferred;
	public String message = "";

	/**
	 * Parses one report line; returns null if the line is not a valid record.
	 */
	public static BackupReportRecord parse(String line) {
		String[] tokens = line.split("\\|", 7);
		if (tokens.length < 6) {
			return null;
		}
		try {
			BackupReportRecord record = new BackupReportRecord();
			record.startTime = Long.parseLong(tokens[0].trim());
			record.endTime = Long.parseLong(tokens[1].trim());
			record.resultCode = Integer.parseInt(tokens[2].trim());
			record.detailCode = Integer.parseInt(tokens[3].trim());
			record.filesTransferred = Integer.parseInt(tokens[4].trim());
			record.bytesTransferred = Long.parseLong(tokens[5].trim());
			record.message = tokens.length > 6 ? tokens[6] : "";
			return record;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the record as one report line (without line separator).
	 */
	public String toLine() {
		String msg = message == null ? "" : message.replace('\r', ' ').replace('\n', ' ');
		return new StringBuilder().append(startTime).append('|').append(endTime).append('|').append(resultCode).append('|')
				.append(detailCode).append('|').append(filesTransferred).append('|').append(bytesTransferred).append('|').append(msg).toString();
	}

	public String getResultLabel() {
		if (resultCode == 0) {
			return "Success";
		} else if (resultCode == -1 && detailCode == -1) {
			return "Failed";
		}
		return "Completed with errors";
	}

	/**
	 * The values shown for this run: start, duration, result, errors, files, bytes, message.
	 */
	public String[] toRow() {
		return new String[] { CommonUtils.formatDateAndTime(startTime), CommonUtils.formatElapsed(endTime - startTime), getResultLabel(),
				String.valueOf(Math.max(detailCode, 0)), CommonUtils.formatNumber(filesTransferred), CommonUtils.formatFileSize(bytesTransferred),
				message == null ? "" : message };
	}
}
