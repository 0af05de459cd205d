/*
 * Gathers the client's log files and system details and sends them through the server's email
 * operation. submitLogs drives the flow. collectLogFiles copies each log, trimmed to its last 512
 * KiB, into a tempLogs folder. That folder is zipped, Base64-encoded and sent with a body built by
 * getSystemInfo. The temp folder and zip are removed only when the send returns without an
 * exception.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.FileUtils;
import app.util.HostInfo;
import app.util.TempFiles;
import app.util.TextCodec;
import app.util.ZipArchiver;

import java.io.File;
import java.io.IOException;

/**
 * Helper class to submit logs via email.
 * 
 */
public class LogSubmitter {

	/** 
	 * The resultant string contains the temp folder space, then info about the OS and java version, then the contents of ClientConfig.xml
	 */
	private String getSystemInfo(){
		StringBuffer buffer=new StringBuffer();
	
		// Lines end in CRLF. A property the JVM does not define is appended as the text null.
		buffer.append("Total space in temp folder ("+TempFiles.getInstance().getTempDir()+"): "+CommonUtils.formatFileSize(TempFiles.getInstance().getTotalSpace())+"\r\n");
		buffer.append("Free space in temp folder ("+TempFiles.getInstance().getTempDir()+"): "+CommonUtils.formatFileSize(TempFiles.getInstance().getFreeSpace())+"\r\n");
		
		buffer.append("TimeZone:        ").append(System.getProperty("user.timezone")).append("\r\n");
		buffer.append("Service user:    ").append(System.getProperty("user.name")).append("\r\n");
		buffer.append("Language:        ").append(System.getProperty("user.language")).append("\r\n");		
		buffer.append("Architecture:    ").append(System.getProperty("sun.arch.data.model")).append("\r\n");
	    buffer.append("JNU Encoding:    ").append(System.getProperty("sun.jnu.encoding")).append("\r\n"); 
	    buffer.append("File Encoding:   ").append(System.getProperty("file.encoding")).append("\r\n");		
	    buffer.append("Country:         ").append(System.getProperty("user.country")).append("\r\n");
	    buffer.append("Headless:        ").append(System.getProperty("java.awt.headless", "false")).append("\r\n");
		buffer.append("OS Version:      ").append(System.getProperty("os.version")).append("\r\n"); 		
		buffer.append("OS:              ").append(System.getProperty("os.name")).append("\r\n");
		buffer.append("VM Name:         ").append(System.getProperty("java.vm.name")).append("\r\n");
		buffer.append("Java Version:    ").append(System.getProperty("java.runtime.version")).append("\r\n");
		buffer.append("Java Vendor:     ").append(System.getProperty("java.vendor")).append("\r\n");
		buffer.append("Contents are ClientConfig.xml appear below. Log files are attached.\r\n\r\n");
		try {
			// The whole configuration file follows the property lines. If it cannot be read, an
			// error line takes its place and the body is still returned.
			buffer.append(CommonUtils.readFileToString(ClientEnvironment.getInstance().getConfigFolderPath() + "ClientConfig.xml"));
		} catch (IOException e) {
			buffer.append("Error - " + e.getMessage() + "\r\n\r\n");
		}
		return buffer.toString();
	}
	
	/** 
	 * Copies logs one-by-one to a temporary folder. When a log file is too large only its most 
	 * recent contents, the bottom part, are copied.
	 * 
	 * @return the temporary folder created to house the copied logs. Null, when the process fails. 
	 */
	private File collectLogFiles() { 
		String tempFolderName = ClientEnvironment.getInstance().getConfigFolderPath() + "tempLogs";
		String sourceFolderName = ClientEnvironment.getInstance().getConfigFolderPath() + "logs";
		
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".log");
		
		File tempFolder = new File(tempFolderName);
		if(!tempFolder.exists()) { 
			if (!tempFolder.mkdirs()) {
				LoggingFW.log(40000, this, "Unable to create " + tempFolder.getAbsolutePath());
				return null;
			}
		}
		// A missing or unreadable logs folder yields null, so submitLogs sends nothing.
		File[] files = new File(sourceFolderName).listFiles(filter);
		if (files == null) {
			return null;
		}
		
		final long maxLogSize = 512 * 1024; // 512kb is max size per log file
		
		for (int i = 0; i < files.length; i++) { 
			if (files[i].getName().startsWith("BMService.")) {
				continue;
			}
			File targetFile = new File(tempFolder, files[i].getName());
			if (targetFile.exists()) {
				// A copy left from an earlier run is removed first.
				targetFile.delete();
			}
			
			try {
				// Files of 524,288 bytes or more take the tail branch. A 2,000,000-byte log is
				// copied from offset 1,475,712 for 524,288 bytes, and one of exactly 524,288 bytes
				// is copied whole from offset 0.
				if (files[i].length() < maxLogSize) { 
					CommonUtils.copyFile(files[i], targetFile);
				} else { // Copy only the last 512kb - the most recent logs
					CommonUtils.copyFileRange(files[i], targetFile, files[i].length() - maxLogSize, maxLogSize);
				}				
			} catch (IOException e) {
				// The loop continues after a failed copy, so the archive may lack that file.
				LoggingFW.log(40000, this, "Unable copy " + files[i].getAbsolutePath() + " to " + targetFile.getAbsolutePath());
			}
		}
		return tempFolder;
	}
	
	public void submitLogs(final String logRecipient, String serverDomain) {
		// This JVM-wide property stays set after the method returns.
		System.setProperty("velronia.http.user.agent", "SyncrifyClient");

		File file = TempFiles.getInstance().getTempFile("clientLogs.zip", false);
		// A zip left from an earlier run is deleted so the archive is built fresh.
		if(file.exists()){
			file.delete();
		}
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".log");
		File tempLogFolder = collectLogFiles();
		if (tempLogFolder == null) { 
			return;
		}
		
		try {
			ZipArchiver.zipFolderFiltered(tempLogFolder.getAbsolutePath(), file.getAbsolutePath(), filter);

			byte[] zippedBytes = CommonUtils.readBytes(file);

			String zippedLogs = new String(Base64Codec.encode(zippedBytes));

			// The sender is two random 10-character parts around an encoded constant. The password
			// is the trimmed sender's hash code, an underscore, then the trimmed subject's hash
			// code, and either number may be negative.
			String email = CommonUtils.randomAlphanumeric(10) + new TextCodec().shiftUp("LOG_SUBMITTER") + CommonUtils.randomAlphanumeric(10);
			String subject = "Log files from " + HostInfo.getHostName2() + " created on " + CommonUtils.currentDateTimeString();
			String password = (("" + email.trim().hashCode()) + '_' + (subject.trim().hashCode()));
			String body = getSystemInfo();

			String spokeServer = new SyncriServerClient().buildOperationUrl(serverDomain, "usps");

			new SyncriServerClient().sendEmail(spokeServer, email, password, logRecipient, subject, body, zippedLogs, "clientLogs.zip", false, false);
			
			// After an exception, the tempLogs folder and the zip remain until the next submission
			// replaces them.
			FileUtils.deleteRecursively(tempLogFolder);
			file.delete();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to zip log files for log submission - " + e.getMessage());
		}
	}

}
