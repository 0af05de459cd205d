/*
 * Turns a binary backup log, read as a run of UTF records, into a plain-text summary plus a file
 * list, and can then pour those values into an HTML report built from a template the server
 * supplies. buildLog is the entry point: it runs buildLogContent first, which fills a
 * BackupLogResult, and only then addHtmlReport, which reads the fields that step set (sizes,
 * counts, quota, status line, note), so the two calls cannot be swapped. Any Throwable from either
 * step becomes a result flagged as an error rather than an exception. saveLog stands apart and
 * appends finished text to a per-profile file that rotates by size.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import app.util.CommonUtils;
import app.util.TextCodec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;

public class BackupLogBuilder {

	/**
	 * Builds the backup log and, if requested, its HTML report.
	 * @return Newline characters in the generated text are "\r\n".
	 */
	public BackupLogResult buildLog(ClientProfile2 profile, int success, File backupLogFile, long startTime, long endTime, boolean skipFileNoAction, int productLevel, boolean justSummary, boolean andHtml) {
		
		// Catching Throwable means a failed file read, quota fetch or template fill still gives
		// the caller a result, with errorOccurred true and a fixed message in logText.
		try {
			// Log building can be turned off with the skip.log.creation system property
			if ( System.getProperty("skip.log.creation", "false").equals("true")) {
				BackupLogResult answer = new BackupLogResult();
				answer.setErrorOccurred(false);
				answer.logText = "Log building skipped upon user's request";
				return answer;
			}
			
			// The plain-text content must be built before the HTML report, because addHtmlReport
			// only copies values out of this result.
			BackupLogResult answer = buildLogContent(profile, success, backupLogFile, startTime, endTime, skipFileNoAction, productLevel, justSummary);
			if ( andHtml ) {
				addHtmlReport(profile, success, backupLogFile, startTime, endTime, skipFileNoAction, productLevel, justSummary, answer); 
			}				
			return answer;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to backup log: "+e.getMessage());
			BackupLogResult answer = new BackupLogResult();
			answer.setErrorOccurred(true);
			answer.logText = "Unable to build backup log";
			return answer;
		}
	}	
	
	/**
	 * Reads every record of the log file, tallies it by type code, writes per-file lines into
	 * logBuffer and the header and totals into titleBuffer, then adds quota figures fetched from
	 * the server. A null file still yields a full summary with all counts at zero.
	 */
	BackupLogResult buildLogContent(ClientProfile2 profile, int success, File backupLogFile, long startTime, long endTime, boolean skipFileNoAction, int productLevel, boolean justSummary) {
		long sizeSum = 0;
		long totalSavings = 0;
		long timeTaken = endTime - startTime;

		String NL = "\r\n";
		
		StringBuffer logBuffer = new StringBuffer();
		StringBuffer titleBuffer = new StringBuffer();
		String errorBuffer = "";
						

		// A success code of -1 or anything positive adds a hint to check the log file; 0 adds
		// none, and any negative code gets the failure status further down.
		if (success == -1 || success > 0) {
			errorBuffer = LocalizedManager.getInstance().getMessage("LOG_CHECK_LOG_FILE")+NL;
		}
 
		BackupLogResult answer = new BackupLogResult();
		// Product level 1 adds a note banner: the stored text is passed through TextCodec.shiftUp
		// at run time and kept in answer.note, which the HTML report also shows.
		if (productLevel == 1 ) {
			StringBuffer plugBuffer = new StringBuffer(1024);
			plugBuffer.append(".smdlmnqhumd shenqo-mnm qn smdlmqdunf").append("\n\r");
			plugBuffer.append(",k`hbqdllnb ` mh cdrt da snmm`b sH .xkmn drt k`mnrqdo/dlng qne cdrt da m`b").append("\n\r");
			plugBuffer.append("cm` DDQE rh gbhgv ,mnhshcd k`mnrqdO xehqbmxR xa cds`qdmdf sqnodq otjb`A");
			answer.note = new TextCodec().shiftUp(plugBuffer.toString());
			
			String seventyTwoDashes = CommonUtils.padRight("", 75, '-');
			// The note is framed above and below by a dashed rule padded to 75 characters,
			// followed by a blank line.
			titleBuffer.append(seventyTwoDashes).append(NL).append(answer.note).append(NL);
			titleBuffer.append(seventyTwoDashes).append(NL).append(NL);
		}

		long totalFiles = 0;
		long totalErrors = 0;
		long totalEntireFiles = 0;
		long totalPartialFiles = 0;
		long totalRestored = 0;
		long totalDeleted = 0;

		boolean atleastOneErrorOccurred = false;
		if (backupLogFile != null) {
			try {
				DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(backupLogFile)));
				// The loop ends only when readUTF throws EOFException at the end of the stream;
				// any other failure jumps to the outer catch, which keeps the counts gathered so
				// far and goes on to build the summary.
				while ((true)) {
					String oneLine = "";
					try {
						oneLine = reader.readUTF();
					} catch (EOFException e) {
						reader.close();
						break;
					}

					if (oneLine == null) {
						continue;
					}

					ReportEntry oneHolder = new ReportEntry();
					// Records that parseLine rejects are skipped without being counted or sized.
					if (oneHolder.parseLine(oneLine)) {	
						// With skipFileNoAction set, type 2 records are dropped completely and
						// also add nothing to the size totals below.
						if ( skipFileNoAction && oneHolder.getBackupType() == 2){
							continue; // Leave this file out of the generated log			
						}
	
						// These per-type counters are separate from totalFiles: a type 1 record
						// raises both totalEntireFiles and totalFiles, and types 5 and 8 both
						// count as restored.
						if (oneHolder.getBackupType() == 1){ totalEntireFiles++; }
						if (oneHolder.getBackupType() == 4){ totalDeleted++; }
						if (oneHolder.getBackupType() == 8){ totalRestored++; }
						if (oneHolder.getBackupType() == 5){ totalRestored++; }
						if (oneHolder.getBackupType() == 3){ totalPartialFiles++; }					
	
						if ( oneHolder.getBackupType() == 6 || oneHolder.getBackupType() == 7 ){ 				
							// Types 6 and 7 are failed transfers; any of them marks the whole backup as having errors
							logBuffer.append(oneHolder.getBackupTypeLabel()).append(" - ").append(oneHolder.getFileName()).append(NL);
							atleastOneErrorOccurred = true;
							totalErrors++;  
						} else if ( oneHolder.getBackupType() == 0 ) {
							LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Encountered an invalid backup log holder. " + oneHolder.toString());
						} else {
							// justSummary suppresses the lines for successful files only, so error
							// lines written above still reach logText.
							if ( !justSummary ) {
								logBuffer.append(oneHolder.getFileName()).append(" - ").append(oneHolder.getBackupTypeLabel());
								logBuffer.append(" - ").append(oneHolder.getTransferredBytes()).append(" bytes").append(NL);
							}
							totalFiles++;
						}
						// Sizes are summed for every parsed record, errors and type 0 included.
						sizeSum += oneHolder.getTransferredBytes();
						if ( oneHolder.getActualFileSize() < oneHolder.getTransferredBytes() ) {
							LoggingFW.log(10000, "LogBuilder", ClientContext.getInstance().getLogPrefix() + "Reporting size for " + oneHolder.getFileName() + " is " + oneHolder.getActualFileSize() + ", which is less than transferred size: "+oneHolder.getTransferredBytes());
						}
						// Savings is actual size minus transferred bytes, for example 10000 - 2500
						// adds 7500; when the actual size is smaller, the term is negative and
						// lowers the total.
						totalSavings += oneHolder.getActualFileSize() - oneHolder.getTransferredBytes();				
						answer.reportedSize += oneHolder.getActualFileSize();			
					}
				}	
			} catch (Throwable e){
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			}
		}
		
		answer.startTime = CommonUtils.formatDateAndTime(startTime);
		answer.endTime = CommonUtils.formatDateAndTime(endTime);
		answer.timeElapsed = CommonUtils.formatElapsed(timeTaken);
		String statusStr;		
		answer.statusIcon = ""; 
		// A non-negative code reports success, with or without errors depending only on type 6 or
		// 7 records. For example, code 3 with no error records shows plain success but still
		// carries the check-log hint.
		if (success >= 0) {
			if (atleastOneErrorOccurred) {
				statusStr = LocalizedManager.getInstance().getPatternMessage("LOG_BACKUP_FINISH_SUCCESS_WITH_ERRORS", answer.startTime);
				answer.statusIcon = "&#10038"; // star
			} else {
				statusStr = LocalizedManager.getInstance().getPatternMessage("LOG_BACKUP_FINISH_SUCCESS", answer.startTime);
				answer.statusIcon = "&#10004"; // tick mark
			}
		} else {
			statusStr = LocalizedManager.getInstance().getPatternMessage("LOG_BACKUP_FINISH_FAILURE", answer.startTime);
			answer.statusIcon = "&#10008"; // cross
		}
		titleBuffer.append(statusStr)
		.append(" ")
		.append(LocalizedManager.getInstance().getPatternMessage("LOG_TIME_ELAPSED", answer.timeElapsed));
		
		titleBuffer.append(NL);
		// statusLine is captured here, before the hint and totals are appended, so it holds only
		// the optional banner plus the status and elapsed time; the HTML report uses it as
		// StatusStr.
		answer.statusLine = titleBuffer.toString();
		titleBuffer.append(errorBuffer).append(NL);
		
		// logText always ends with two line breaks, so an empty file list is still the four
		// characters "\r\n\r\n"; addHtmlReport relies on this length.
		logBuffer.append(NL).append("").append(NL);

		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_BYTES_XFERED",  CommonUtils.formatFileSize(sizeSum))).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_SAVINGS",  CommonUtils.formatFileSize(totalSavings))).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_FILES_XFERED",  totalFiles)).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_ERRORS",  totalErrors)).append(NL);
		
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_DELETED_FILES",  totalDeleted)).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_ENTIRE_FILES",  totalEntireFiles)).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_PARTIAL_FILES",  totalPartialFiles)).append(NL);
		titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_RESTORED_FILES",  totalRestored)).append(NL);
		
		// Every build with a profile makes a server call for quota. When it returns null, quota,
		// usedDiskTotal and profileDiskUsage keep their default of 0.
		if ( profile != null ) {
			titleBuffer.append(NL);
			FileStats quota = new SyncriServerClient().fetchQuota(profile.getPreferredServer(), profile.getUserEmail(), profile.getPassword(), profile.getProfileName());
			
			if ( quota != null ) {				
				// A positive quota is shown as used/quota; otherwise only disk usage is printed.
				if ( quota.quota > 0 ) {
					titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_QUOTA",  CommonUtils.formatFileSize(quota.diskUsed) + "/" + CommonUtils.formatFileSize(quota.quota))).append(NL);
				} else {
					titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_DISK_USAGE",   CommonUtils.formatFileSize(quota.diskUsed)  )).append(NL);
				}
				
				// A negative profile usage is treated as not reported and leaves
				// answer.profileDiskUsage at 0.
				if ( quota.profileDiskUsage >= 0 ) {
					titleBuffer.append(LocalizedManager.getInstance().getPatternMessage("LOG_TOTAL_PROFILE_DISK_USAGE",   CommonUtils.formatFileSize(quota.profileDiskUsage)  )).append(NL);
					answer.profileDiskUsage = quota.profileDiskUsage;
				}			
				answer.quota = quota.quota;
				answer.usedDiskTotal = quota.diskUsed;
			}
		}
		titleBuffer.append(NL);
		
		// summary holds the header and totals and logText holds the file list; getFullText joins
		// them in that order.
		answer.summary = titleBuffer.toString();
		answer.logText = logBuffer.toString();
		
		// errorOccurred reflects only type 6 or 7 records, not the success code passed in.
		answer.setErrorOccurred(atleastOneErrorOccurred);
		answer.files = totalFiles;
		answer.errors = totalErrors;
		answer.entireFiles = totalEntireFiles;
		answer.partialFiles = totalPartialFiles;
		answer.restoredFiles = totalRestored;
		answer.deletedFiles = totalDeleted;		
		answer.transferredSize = sizeSum;
		return answer;
	}

	/**
	 * Fills the server's backup report template with the log values and stores it as the HTML body of the result.
	 */
	private void addHtmlReport(ClientProfile2 profile, int success, File backupLogFile, long startTime, long endTime, boolean skipFileNoAction, int productLevel, boolean justSummary, BackupLogResult answer) {
		// A null template means no HTML report: the method returns and answer.html stays false.
		String backupReportBody =  new SyncriServerClient().fetchBackupReport(profile.getPreferredServer());
		if ( backupReportBody == null ) {
			return;
		}
		 
		Hashtable<String, String> keywords = new Hashtable<String, String>();		
		
		try {		
			keywords.put("BaseUrl",  CommonUtils.baseUrl(profile.getPreferredServer()) );
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() +"Unable to extract base URL from " + profile.getPreferredServer()  + ". Backup Report will not be generated in HTML.");
			return;
		}		
		
		// The note is null unless product level 1 built it, so the note slot is left empty in
		// other cases.
		if ( answer.note == null ) {
			keywords.put("WNote", "");
		} else {
			keywords.put("WNote",  "<div class='alert alert-info'>" + answer.note + "</div>");
		}
		
		keywords.put("TotalBytesXferedVal4g", answer.transferredSize + "");
		// With profile usage present, the value holds two comma-separated numbers. For example,
		// reported 1000, transferred 300 and profile usage 5000 give "700,3700".
		if ( answer.profileDiskUsage > 0) {

			keywords.put("BandwidthSavingsVal4g", (answer.reportedSize - answer.transferredSize)  +"," +
					(answer.profileDiskUsage - (answer.reportedSize + answer.transferredSize)));
		} else {
			keywords.put("BandwidthSavingsVal4g", (answer.reportedSize - answer.transferredSize) + ""  );
		}
		
		keywords.put("TotalBytesXferedLbl",  answer.localize("LOG_TOTAL_BYTES_XFERED"));	
		keywords.put("BandwidthSavingsLbl",  answer.localize("LOG_TOTAL_SAVINGS"));	
		keywords.put("TotalBytesXferedVal",  CommonUtils.formatFileSize(answer.transferredSize));
		keywords.put("TotalFilesVal",  answer.files + "");
		keywords.put("TotalErrorsVal",  answer.errors + "");

		keywords.put("TotalFilesLbl", answer.localize("LOG_TOTAL_FILES_XFERED")); 
		keywords.put("TotalErrorsLbl",  answer.localize("LOG_TOTAL_ERRORS"));

		
		// Without a positive quota, the Quota comment markers wrap the quota section of the
		// template in HTML comment tags so it is hidden. The values are filled either way, so
		// those placeholders are still replaced.
		if ( answer.quota > 0 ) {
			keywords.put("QuotaBeginComment",  "");
			keywords.put("QuotaEndComment",  "");
			keywords.put("TotalQuotaUsedVal",  CommonUtils.formatFileSize(answer.quota));	
			keywords.put("UsedDataLbl",  answer.localize("LOG_TOTAL_DISK_USAGE"));
			keywords.put("TotalQuotaVal",  CommonUtils.formatFileSize(answer.quota));
			keywords.put("UsedDataVal",  CommonUtils.formatFileSize(answer.usedDiskTotal));
			
			keywords.put("TotalQuotaVal4g",  answer.quota + "");
			keywords.put("UsedDataVal4g",  answer.usedDiskTotal + "");

		} else {
			keywords.put("QuotaBeginComment",  "<!-- ");
			keywords.put("QuotaEndComment",  "--> ");
			keywords.put("TotalQuotaUsedVal",  "N/A");	
			keywords.put("UsedDataLbl",  answer.localize("LOG_TOTAL_DISK_USAGE"));
			keywords.put("TotalQuotaVal",  CommonUtils.formatFileSize(answer.quota));
			keywords.put("UsedDataVal",  CommonUtils.formatFileSize(answer.usedDiskTotal));
			
			keywords.put("TotalQuotaVal4g",  answer.quota + "");
			keywords.put("UsedDataVal4g",  answer.usedDiskTotal + "");
						
		}
		keywords.put("StatusStr",  answer.statusLine);
		
		keywords.put("TotalFilesLbl", answer.localize("LOG_TOTAL_FILES_XFERED")); 
		keywords.put("TotalErrorsLbl",  answer.localize("LOG_TOTAL_ERRORS"));
		keywords.put("DeletedFilesLbl", answer.localize("LOG_TOTAL_DELETED_FILES"));
		keywords.put("EntireFilesLbl", answer.localize("LOG_TOTAL_ENTIRE_FILES"));
		keywords.put("PartialFilesLbl", answer.localize("LOG_TOTAL_PARTIAL_FILES"));
		keywords.put("RestoredFilesLbl", answer.localize("LOG_TOTAL_RESTORED_FILES"));
		
		keywords.put("TotalBytesXferedVal", CommonUtils.formatFileSize(answer.transferredSize));
		keywords.put("BandwidthSavingsVal", CommonUtils.formatFileSize(answer.reportedSize - answer.transferredSize));
		
		keywords.put("TotalFilesVal", answer.files + "");
		keywords.put("TotalErrorsVal", answer.errors + "");
		keywords.put("DeletedFilesVal", answer.deletedFiles + "");
		keywords.put("EntireFilesVal", answer.entireFiles + "");		
		keywords.put("PartialFilesVal", answer.partialFiles + "");
		keywords.put("RestoredFilesVal", answer.restoredFiles + "");
		

		keywords.put("TotalQuotaLbl", answer.localize("LOG_TOTAL_QUOTA"));		
		keywords.put("ProfileDiskUsageLbl", answer.localize("LOG_TOTAL_PROFILE_DISK_USAGE"));	
		keywords.put("ProfileDiskUsageVal", CommonUtils.formatFileSize(answer.profileDiskUsage));
		
		keywords.put("DiskUsageForEveryProfileLbl", answer.localize("LOG_TOTAL_DISK_USAGE"));	
		keywords.put("DiskUsageForEveryProfileVal", CommonUtils.formatFileSize(answer.usedDiskTotal));
		
		
		keywords.put("StatusIcon", answer.statusIcon);
		keywords.put("StartTimeLbl",  LocalizedManager.getInstance().getMessage("LBL_START_TIME"));
		keywords.put("StartTimeVal",  answer.startTime);
		keywords.put("EndTimeLbl",  LocalizedManager.getInstance().getMessage("LBL_END_TIME"));
		keywords.put("EndTimeVal",  answer.endTime);		
		
		keywords.put("TimeElapsedLbl",  LocalizedManager.getInstance().getMessage("LBL_TIME_ELAPSED"));
		keywords.put("TimeElapsedVal",  answer.timeElapsed);
		
		// In summary mode the file list shows only when logText is longer than 5 characters. The
		// trailing "\r\n\r\n" alone is 4, so only error lines make it visible; full mode always
		// shows the list.
		if ( justSummary ) {
			if ( answer.logText != null && answer.logText.length() > 5 ) {
				keywords.put("FileNameStartComment",  "");
				keywords.put("FileNameEndComment",  "");
				keywords.put("FileList", answer.logText);
			} else {
				keywords.put("FileNameStartComment",  "<!--");
				keywords.put("FileNameEndComment",  "-->");
				keywords.put("FileList", "");
			}
		} else {
			keywords.put("FileNameStartComment",  "");
			keywords.put("FileNameEndComment",  "");
			keywords.put("FileList", answer.logText);
		}
	
		// Each placeholder in the template is replaced by its keywords entry, with ## as the
		// delimiter.
		backupReportBody = CommonUtils.replaceKeywords(backupReportBody, keywords, "##");
		
		backupReportBody.indexOf("##");
		
		// The html flag is set only after the body is filled, so every early return above leaves
		// the result as plain text.
		answer.setHtmlBody(backupReportBody);
		answer.setHtml(true);
	}
	
	public void saveLog(String profileName, StringBuffer backupLog) {
		
		// Logs go to a logs folder under the config folder, which is created if it is absent.
		File logFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "logs");
		if ( ! logFolder.exists() ) {
			logFolder.mkdirs();
		}
		
		File targetFile = new File(logFolder, profileName +".log");
		// When the file is over max.log.file.size (default "5mb"), it is renamed to name.log.1,
		// replacing any earlier .1, so only one older generation is kept. For example, home.log
		// becomes home.log.1 and a new home.log is started.
		if ( targetFile.exists() && targetFile.length() > CommonUtils.parseDiskSize( System.getProperty("max.log.file.size", "5mb") ) ) {
			File oldFile = new File(targetFile.getAbsolutePath() + ".1" );
			if ( oldFile.exists()) {
				oldFile.delete();
			}
			targetFile.renameTo(oldFile);		
			targetFile = new File(logFolder, profileName +".log");
		}
		
		// The text is appended, so successive backups accumulate in the same file until the next
		// rotation.
		CommonUtils.appendToFile( targetFile, backupLog.toString());	
	}
}
