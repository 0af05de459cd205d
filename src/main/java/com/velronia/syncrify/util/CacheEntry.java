package com.velronia.syncrify.util;

import app.util.DelimitedTokens;

/**
 * Represents a single record in the MD5 cache. The record has following fields:
 * MD5 checksum recorded over the entire file, file size, last modified, record date and file name.
 */
public class CacheEntry {
	private String fileName;
	private long   fileSize;
	private long   lastModified;
	private long   recordDate; //time when this record was created
	private String md5;
	
	
	/**
	 * @return the md5
	 */
	public String getMd5() {
		return md5;
	}
	/**
	 * @param md5Signature the md5 to set
	 */
	public void setMd5(String md5Signature) {
		this.md5 = md5Signature;
	}
	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}
	/**
	 * @param lastModifiedValue the lastModified to set
	 */
	public void setLastModified(long lastModifiedValue) {
		this.lastModified = lastModifiedValue;
	}  
	
	public void setRecordDate(long recordDateValue){
		this.recordDate = recordDateValue;
	}
	/**
	 * @return the fileSize
	 */
	public long getFileSize() {
		return fileSize;
	}
	/**
	 * @param lastFileSize the fileSize to set
	 */
	public void setFileSize(long lastFileSize) {
		this.fileSize = lastFileSize;
	}
	
	/**
	 * Parses the given line and sets the data from the line into the variables md5, fileSize, lastModified, recordDate, fileName
	 * @param line, record to be parsed
	 * @return true if record is valid and is successfully parsed, false otherwise
	 */
	public boolean parseLine(String line){
		DelimitedTokens tk = new DelimitedTokens(line, "|");
		// toLine writes the same five fields in the same order, so the two methods must change
		// together.
		if (tk.countTokens()!=5) return false; // Five pieces - Md5, fileSize, modifiedOn, recordDate, fileName
		try {
			md5 = tk.getToken(0);
			fileSize = Long.parseLong(tk.getToken(1));
			lastModified = Long.parseLong(tk.getToken(2));
			recordDate   = Long.parseLong(tk.getToken(3));
			fileName     = tk.getToken(4);
			return true;
		}catch (Exception e){
			// A non-numeric size or date raises NumberFormatException here. Fields assigned before
			// the failing token keep their new values even though false is returned.
			return false;
		}
	}
	
	/**
	 * Creates a line from the variables <md5, fileSize, lastModified, recordDate and fileName>
	 * @return a line
	 */
	public String toLine(){
		// The field order must match parseLine. Null fields are written as the text "null".
		return md5 + "|" + fileSize + "|" + lastModified + "|" + recordDate + "|" + fileName; 
	}
	
	
	/**
	 * @param fileNameValue the fileName to set
	 */
	public void setFileName(String fileNameValue) {
		this.fileName = fileNameValue;
	}
	
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

}
