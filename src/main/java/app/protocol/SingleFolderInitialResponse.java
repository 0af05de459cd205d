/*
 * Reads one folder's sync entries and status from the input stream, then sends back only the
 * entries that need an action. readBody reads a record count, a folder status (only when
 * buildNumber is at least 744, otherwise -1), then that many entries. It keeps the entries in
 * memory and also copies each one into a temp file. writeBody writes the number of action-required
 * entries and the status, then calls writeEntries, which writes those entries and reports progress
 * to the active job holder.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.JobDataHolder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.TempFiles;

/**
 * Response that carries the sync entries of a single folder together with the folder status.
 */
public class SingleFolderInitialResponse extends ProtocolMessage {

	/**
	 * Filled by readBody in stream order, and getEntries returns this same list, so changes made
	 * through it affect what writeBody counts and sends.
	 */
	private List<SyncFileEntry> entries;
	/**
	 * Set to -1 for streams from builds below 744; writeBody logs a warning when it is still 0.
	 */
	private int folderStatus = 0;
	private File tempFile = null;
	private boolean dirty = false;
	private long startTime = 0;
	private String folderPath;

	public SingleFolderInitialResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
		
		entries = new ArrayList<SyncFileEntry>(1000);
	}
	
	// Counts the entries that require an action
	private int countMeaningfulFiles(){
		// Uses the same isActionRequired test as writeEntries; for example, three entries where
		// only the second needs an action give 1.
		int totalMeaningFulFiles = 0;
		for(int i=0; i<entries.size(); i++){
			if(entries.get(i).isActionRequired()){
				totalMeaningFulFiles++;
			}
		}
		return totalMeaningFulFiles;
	}

	public List<SyncFileEntry> getEntries(){
		return entries;
	}

	public int getFolderStatus(){
		return folderStatus;
	}

	@Override
	protected String getPayload(){
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 23;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {

		// The count tells the loop below how many entries to parse; zero leaves the list empty but
		// still creates the temp file.
		int totalRecord = readInt(input);
		if(buildNumber >= 744){
			// Also, read in the folder status.
			folderStatus = readInt(input);
			LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "Just read: " + folderStatus + " for folderStatus");
		}else{
			folderStatus = -1;
		}

		// The entries are also written to a temporary file
		tempFile = TempFiles.getInstance().createTempFile("flist");
		// Each parsed entry is serialized here right after being added to the list.
		DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));

		for(int i=0; i<totalRecord; i++){
			SyncFileEntry oneHolder = new SyncFileEntry();
			oneHolder.readFrom(input);
			entries.add(oneHolder);
			oneHolder.writeTo(writer);
		}

		writer.flush();
		writer.close();
		// Delete the temporary file right away
		if(tempFile.delete() == false){
			LoggingFW.log(30000, this, "Unable to delete a temporary file: " + tempFile.getAbsolutePath());
		}
	}

	@Override
	protected void processData(String data) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {

		// Only entries that require an action are sent.
		int totalFiles = countMeaningfulFiles();

		// if there are no entries, we should still proceed
		writeInt(output, totalFiles);

		// The folder status is always written back: the reader expects it from build 744 on.
		if(folderStatus == 0){
			LoggingFW.log(40000, this, "folderStatus is set to FSTAT_UNKNOWN");
		}
		writeInt(output, folderStatus);
		
		String fileSeparatorOnClient = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);
		// Separators are switched whenever the client's separator string differs from the local
		// one.
		boolean haveToSwitchFileSeparators = !CommonUtils.fileSeparator.equals(fileSeparatorOnClient);

		writeEntries(output, haveToSwitchFileSeparators);

	}

	private void writeEntries(OutputStream output, boolean haveToSwitchFileSeparators){

		JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
		int totalFiles = 0;
		// Without a job holder there is nowhere to report status, so no entries follow the count
		// and status already written.
		if(theJob == null){
			LoggingFW.log(40000, this, "Job number: " + jobNumber + ", not found in server's memory. " + ActiveFileHolders.getInstance().describeActiveJobs());
			return;
		}
		if(folderPath != null && folderPath.length() > 0){
			theJob.setLastStatus("Preparing to AR results back to client. Files: " + entries.size() + ". Folder: " + folderPath);
        }else{
        	theJob.setLastStatus("Preparing to AR results back to client. Files: " + entries.size());
		}

		for(int i=0; i<entries.size(); i++){
			// Discarding files for which no action is required
			if(entries.get(i).isActionRequired()){
				// A failed write stops the loop, so later entries are not sent; the log includes
				// the time elapsed since createdAt.
				if(entries.get(i).writeEntry(output, haveToSwitchFileSeparators) == false){
					LoggingFW.log(40000, this, "Unable to write output to socket. Error occurred after " + (System.currentTimeMillis() - createdAt) + " ms.");
					return;
				}
				totalFiles++;
			}
			
			// Status update every 500 entries
			if((i%500)==0)
				if(folderPath != null && folderPath.length() > 0){
					// Progress runs when i is a multiple of 500, counting all entries rather than
					// only the sent ones, so the reports read 1, 501, 1001.
					theJob.setStatusForFile("Sending folder status. File " + (i + 1) + " of " + entries.size() + " for: ", folderPath);
				}else{
					theJob.setLastStatus("Sending action results to client. " + (i + 1) + " of " + entries.size() + " sent.");
				}
		}
		// totalFiles counts only the entries that were actually written.
		LoggingFW.log(10000, "SingleFolderInitialResponseS2C", totalFiles + " files sent back to client. job#: " + jobNumber);
	}

}
