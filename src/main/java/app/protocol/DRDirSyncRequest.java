package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import app.dr.DRBackupJob;
import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the direct children of one folder (name, size, modified time), followed by an end-of-list
 * entry.
 */
public class DRDirSyncRequest extends ProtocolMessage {

	private String folderPath;
	private int options = 0;
	private List<FileInfo> entries = new ArrayList<FileInfo>();
	
	// Used at the slave
	private boolean complete;
	private String errorMessage;
	
	public DRDirSyncRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 30;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		folderPath = readString(input, 1048576);
		options = readInt(input);
		int totalEntries = readInt(input);
		
		// The entries are only read on the slave.
		if( DRBackupJob.getInstance().getDrType() != 1) {
			return;
		}
		
		int numberOfEntriesRead = 0;
		
		while(true) {
			FileInfo oneFileOnPrimary = new FileInfo();
			oneFileOnPrimary.readFrom(input, false);
			
			// This matches the entry that writeBody appends after the children: size -1 and
			// modified time 0.
			if( oneFileOnPrimary.getFileSize() == -1 && oneFileOnPrimary.getLastModified() == 0) {
				// This indicates the end of list
				break;
			}
			
			// Reading stops once the count passes the announced total. complete is then false.
			if( numberOfEntriesRead > totalEntries) {
				LoggingFW.log(30000, this, "Read more than expected. Possible BUG.");
				break;
			}
			
			numberOfEntriesRead++;
			entries.add(oneFileOnPrimary);
		}
		
		// complete holds only when exactly the announced number of entries arrived before the end
		// marker.
		complete = totalEntries == numberOfEntriesRead;
		if( !complete) {
			errorMessage = "Unable to read entire data from primary to slave. Expected: " + totalEntries + 
								", actual: " + numberOfEntriesRead;
		}
		
	}

	@Override
	protected void processData(String data) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, folderPath);
		writeInt(output, options);
		writeChildren(output);
		
		// Write the last entry which is of invalid size and date so that the
		// remote can detect end of list.
		FileInfo lastHolder = new FileInfo();
		lastHolder.setFileName("");
		lastHolder.setFileSize(-1);
		lastHolder.setLastModified(0);
		lastHolder.writeTo(output, -1);
	}
	
	/**
	 * Writes all the children of the path identified by <code>folderPath</code> 
	 * into the output stream. Additionally it adds every file and folder to 
	 * the list {@link #entries}. 
	 * @param output to write the children into. 
	 * @throws IOException if sending data into the stream fails.
	 */
	private void writeChildren(OutputStream output) throws IOException {
		File absActualFolder = new File(folderPath);
		LoggingFW.log(10000, "DRDirSyncRequest", "Handling " + absActualFolder.getAbsolutePath());
		File[] children = absActualFolder.listFiles();
		// listFiles returns null when the path is not a readable directory. A count of 0 is sent,
		// and writeBody still appends the end marker.
		if( children == null) {
			String errorMessage = "Unable to get sub folders for " + folderPath + ". This path will be ignored.";
			LoggingFW.log(40000, "DRDirSyncRequest", errorMessage);
			writeInt(output, 0);
			return ;
		}
		
		// Entries that are neither a file nor a directory are left out of the count because the
		// loop below skips them too.
		int sentChildren = 0;
		for (File child : children) {
			if( child.isDirectory() || child.isFile()) {
				sentChildren++;
			}
		}
		writeInt(output, sentChildren);
		LoggingFW.log(10000, "DRDirSyncRequest", "Total children: " + children.length);
		for (int i = 0; i < children.length; i++) {
			File actualFile = children[i];
			
			FileInfo oneHolderOnMaster = new FileInfo();
			oneHolderOnMaster.setFileName(actualFile.getName());
			if( actualFile.isDirectory()) {
				// A size of -2 marks a directory.
				oneHolderOnMaster.setFileSize(-2L);
				LoggingFW.log(10000, "DRDirSyncRequest", actualFile.getAbsolutePath() + 
						" is a folder");
			} else if( actualFile.isFile()) {
				oneHolderOnMaster.setFileSize( actualFile.length());
				LoggingFW.log(10000, "DRDirSyncRequest", actualFile.getAbsolutePath() + 
						" is a file");
			} else {
				LoggingFW.log(10000, "DRDirSyncRequest", actualFile.getAbsolutePath() + 
						" is something weird");
				
				// ignore this one. This is neither file nor folder
				continue;
			}
			
			long lmd = actualFile.lastModified();
			// A negative modification time is replaced with the current time, both on disk and in
			// the sent entry.
			if( lmd < 0) {
				// An invalid date is replaced with the current time
				lmd = System.currentTimeMillis();
				actualFile.setLastModified(lmd);
				LoggingFW.log(30000, this, "File: " + actualFile.getAbsolutePath() + " had an invalid last modified date.");
			}
			oneHolderOnMaster.setLastModified(lmd);
			
			LoggingFW.log(10000, "DRDirSyncRequest", "Writing " + actualFile.getAbsolutePath() + " to the server.");
			oneHolderOnMaster.writeTo(output, -1);
			
			entries.add(oneHolderOnMaster);
		}
	}

}
