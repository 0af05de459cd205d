/*
 * Holds the outcome of one log build: the text parts, formatted times, HTML body, status markers
 * and numeric totals. BackupLogBuilder sets the package-private fields directly and reads them
 * back when it fills the HTML template, so code outside the package sees only logText and the
 * public methods.
 */
package com.velronia.syncrify.client;

import app.util.CommonUtils;

public class BackupLogResult {
	long quota = 0;
	boolean errorOccurred = false;
	/**
	 * Stays 0 unless the server reports a non-negative profile usage.
	 */
	long profileDiskUsage;
	String timeElapsed; 
	String endTime; 
	public String logText;
	String htmlBody;
	boolean html;
	String note;
	String startTime;
	String statusIcon;
	String statusLine;
	String summary;

	long deletedFiles = 0; 
	long usedDiskTotal = 0;
	long entireFiles = 0; 
	long errors; 
	long files = 0;
	 			
	long partialFiles = 0; 

	long restoredFiles = 0; 
	/**
	 * Sum of the actual file sizes of all counted records, which the HTML report uses to derive
	 * bandwidth savings.
	 */
	long reportedSize = 0; 
	long transferredSize = 0;
	

	public BackupLogResult() {
	}

	
	
	public String localize(String label) {
		// Formats the label with a placeholder number and strips that number, leaving only the label text
		int dummy = -911;
		String buffer = LocalizedManager.getInstance().getPatternMessage(label,dummy);		
		buffer = CommonUtils.replaceFirst(buffer, dummy+"", "");
		return buffer;
	}
	
	public String getHtmlBody() {
		return htmlBody;
	}


	/**
	 * Returns the full text of the Backup Log
	 * @return
	 */
	public String getFullText() {
		// Null parts are replaced by "" and stored back, so both fields stay non-null after the
		// first call.
		if ( summary == null ) {
			summary = "";
		}
		if ( logText == null ) {
			logText = "";
		}
		return summary + logText;
	}	

	public boolean getErrorOccurred() {
		return errorOccurred;
	}

	public boolean isHtml() {
		return html;
	}
	
	public void setErrorOccurred(boolean atleastOneErrorOccurred) {
		this.errorOccurred = atleastOneErrorOccurred;
	}
	
	public void setHtml(boolean isHtml) {
		this.html = isHtml;
	}

	public void setHtmlBody(String backupReportBody) {
		this.htmlBody = backupReportBody;
	}
	
	

}
