package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Size, date and name of one file, in that order on the stream.
 */
public class FileInfo {
	
	private String fileName;
	private long fileSize;
	private long lastModified;
	
	public static FileInfo create(String id) {
		FileInfo info = new FileInfo();
		info.fileName = id;
		info.fileSize = 0;
		// A created entry has size 0 and a fixed date of -3001.
		info.lastModified = -3001L;
		return info;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * Reads file size, last modified date and file name.
	 * @param is
	 */
	public void readFrom(InputStream is, boolean convertPathSeparators) {
		try {
			// The read order of size, date, name must match writeTo.
			fileSize = ProtocolMessage.readLong(is);
			lastModified = ProtocolMessage.readLong(is);
			fileName = ProtocolMessage.readString(is, 1048576);
			if (convertPathSeparators){
				fileName = ProtocolMessage.convertPathSeparator(fileName, 1);
			}
		} catch (ClientException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// After a read failure, size -1 and date 0 mark the entry as invalid; the name keeps
			// whatever it held before.
			fileSize = -1;
			lastModified = 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			fileSize = -1;
			lastModified = 0;
		}
	}
	
	/**
	 * @param fileName The fileName to set.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * @param fileSize The fileSize to set.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	/**
	 * @param lastModified The lastModified to set.
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * Writes file size, last modified date and file name.
	 * @param os
	 * @param jobNumber
	 */
	public void writeTo(OutputStream os, int jobNumber) {
		try {
			ProtocolMessage.writeLong(os, fileSize);
			ProtocolMessage.writeLong(os, lastModified);
			ProtocolMessage.writeString(os, fileName);
		} catch (IOException e) {
			// Write errors are only logged, so the caller cannot tell that the output is
			// incomplete.
			LoggingFW.log(40000, this, "Unable to send file list back to client. JobNumber: " + jobNumber + ". Error: " + e.getMessage());
		}
	}
}
