/*
 * Collects the settings for sharing a set of files or folders with a recipient and writes them to
 * a temporary XML file. Folders are listed by the name of their zip file instead of their own
 * name.
 */
package com.velronia.syncrify.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.config.XmlDocumentWriter;
import app.util.TempFiles;

public class PackageBuilder {
	private String serverUrl, recipientName, recipientEmail, password;
	private boolean sendEmail;
	private boolean download;
	private boolean uploadToHomeDir;
	private int     expiryDays;
	/**
	 * getPaths returns this list itself, so callers fill it by adding to the returned list.
	 */
	private List<String> paths = new ArrayList<String>();
	

	public long getExpiryTime(){
		// Zero or negative days means no expiry, reported as 0. For example, 7 days gives the
		// current time plus 604,800,000 ms. The long constant keeps the multiplication from
		// overflowing int.
		if (expiryDays<=0) return 0;
		return System.currentTimeMillis() + (expiryDays * 86400000L);
	}
	
	public List<String> getPaths() {
		return paths;
	}
	
	public static File getZipFile(File aPath) {
		// Names a sibling zip next to the path, so "/data/photos" maps to "/data/photos.zip".
		return new File(aPath.getParentFile(),aPath.getName()+".zip");
	}

	public List<String> getFileNames(){
		List<String> answer = new ArrayList<String>();
		for (String onePath:paths){
			File aPath = new File(onePath);
			// isDirectory is false for paths that do not exist, so those keep their own name.
			if (aPath.isDirectory()){
				String targetFileName = getZipFile(aPath).getName();
				answer.add(targetFileName);
			}else{
				answer.add(aPath.getName());
			}
		}
		return answer;
	}
	
	public String getPassword() {
		return password;
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public boolean isDownload() {
		return download;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public boolean isUploadToHomeDir() {
		return uploadToHomeDir;
	}
	
	public File buildPackageFile(){
		// The download flag is written as DirectionReceive, and each name from getFileNames
		// becomes a OneFile entry under Files. The expiry setting is not written to this document.
		XmlDocumentWriter writer = new XmlDocumentWriter("PackageHolder");
		writer.put("RecipientName", 	getRecipientName());
		writer.put("RecipientEmail", 	getRecipientEmail());
		writer.put("Password", 			getPassword());
		writer.put("SendEmail", 		isSendEmail());
		writer.put("DirectionReceive", 	isDownload());
		writer.put("ServerUrl", 		getServerUrl());
		writer.put("UploadToHomeDir",   isUploadToHomeDir());
		writer.put("Files", "OneFile", getFileNames());
		
		File packageHolderFile = TempFiles.getInstance().getTempFile("PBPkg", false);
		writer.savePretty(packageHolderFile);
		return packageHolderFile;
	}

	public void setExpiryDays(int expDays) {
		this.expiryDays = expDays;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUploadToHomeDir(boolean uploadToHomeDir) {
		this.uploadToHomeDir = uploadToHomeDir;
	}
	
}
