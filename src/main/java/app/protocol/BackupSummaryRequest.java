/*
 * Carries a job's end-of-run summary: bytes and files transferred, error count, next run time, and
 * an optional zipped summary file. The sender fills the fields through the setters and writeBody
 * streams them out. The receiver's readBody parses the same fields, copies the counts into the
 * active job holder, then unpacks the zip and archives each file in it through
 * processSummaryFiles. Two optional fields depend on the peer's build number, so both sides must
 * agree on the field order.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.ClientLogArchiver;
import com.velronia.syncrify.util.JobDataHolder;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.NullSink;
import app.util.TempFiles;
import app.util.ZipArchiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupSummaryRequest extends ProtocolMessage {

	protected long bytesTransferred;
	protected int errorCount;
	protected long filesTransferred;
	protected File summaryFile;
	protected long nextRunInMilliseconds;
	
	public BackupSummaryRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected String getPayload() {
		return "";
	}
	
	@Override
	public int getProtocolNumber() {
		return 25;
	}

	/**
	 * Does nothing if the job is no longer active. Each extracted file is archived under the job's
	 * user and profile and then deleted. Because setCsvFileName runs once per file, the job keeps
	 * the name from the last file.
	 */
	protected void processSummaryFiles(List<String> extractedFileNames) {
		JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
		if( theJob == null) {
			return;
		}
		
		// A count other than one is only logged; every file in the list is still processed.
		if(extractedFileNames.size() != 1) {
			LoggingFW.log(30000, this, 
					"Summary file is not one. Total files: " + extractedFileNames.size());
		}
		
		for (int i = 0; i < extractedFileNames.size(); i++) {
			File oneSummaryFile = new File(extractedFileNames.get(i));
			
			// The last argument is how long the job has run so far, in milliseconds since its
			// start time.
			String fileName = ClientLogArchiver.getInstance().archiveLog(oneSummaryFile, theJob.getUserEmail(), theJob.getProfileName(), System.currentTimeMillis() - theJob.getStartedOn());
			
			theJob.setCsvFileName(fileName);
			oneSummaryFile.delete();
		}
	}

	/**
	 * Reads the summary data and applies it to the job information.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		
		// Fields are read in the order writeBody writes them; a change on one side must be made on
		// the other.
		bytesTransferred = readLong(input);
		filesTransferred = readLong(input);
		
		// Builds 795 and later send the next run time; for older builds it is set to -1.
		if( buildNumber >= 795) {
			nextRunInMilliseconds = readLong(input);
		} else {
			nextRunInMilliseconds = -1;
		}

		// Builds 626 and later send the error count; for older builds it is set to -1.
		if(buildNumber >= 626 ) {
			errorCount = readInt(input);
		} else {
			errorCount = -1;
		}
		
		LoggingFW.log(10000, "BackupSummaryRequest", "Total errors on client: " + errorCount);
		
		long summaryFileSize = readLong(input);

		LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " + summaryFileSize);

		// The counts are already read at this point, so the stream stays in step even when the job
		// cannot be found.
		JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
		if( theJob == null) {
			if( getProtocolNumber() == 25) {
				LoggingFW.log(30000, this, "Unable to locate job: " + jobNumber);
			}
		} else {
			theJob.setTotalErrors(errorCount);
			// The long file count is narrowed to int for the job holder.
			theJob.setTotalFiles((int) filesTransferred);
			theJob.setNextRunTime(nextRunInMilliseconds);
		}
		
		if( summaryFileSize > 0) {
			summaryFile = TempFiles.getInstance().createTempFile("rsum", true, ".zip");
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(summaryFile));
			// The limit is 50 * 1024 * 1024 = 52,428,800 bytes, which also keeps the int cast
			// below exact. Larger payloads are never unpacked.
			if( summaryFileSize < 50 * 1024 * 1024) {
				copyWithThrottle(input, output, (int) summaryFileSize, 0);
				output.close();
				
				List<String> extractedFileNames = new ArrayList<String>();
				// The zip is extracted into the folder that holds the temporary zip, and the
				// extracted paths are collected into the list.
				ZipArchiver.extractFiles(summaryFile.getAbsolutePath(), summaryFile.getParentFile().getAbsolutePath() + CommonUtils.fileSeparator, null, extractedFileNames);
				processSummaryFiles(extractedFileNames);
			} else {
				output.close();
				// An oversized summary is read into a discard sink so the stream reaches the end
				// of this message; fewer bytes than announced raise an IOException.
				if (copyWithThrottle(input, new NullSink(), summaryFileSize, 0) < summaryFileSize) {
					throw new IOException("Unexpected end of stream while reading summary file.");
				}
			}
			
			// The temporary zip is removed on both size paths, including the empty one left by the
			// oversized case.
			summaryFile.delete();
		} else {
			LoggingFW.log(10000, "BackupSummaryRequest", "Size of summary file is 0");
		}
		
	}

	@Override
	protected void processData(String data) {
	}

	public void setNextRunInMilliseconds(long nextRunInMilliseconds) {
		this.nextRunInMilliseconds = nextRunInMilliseconds;
	}

	public void setBytesTransferred(long totalBytesTransferred) {
		this.bytesTransferred = totalBytesTransferred;
	}

	public void setTotalErrors(int totalErrors) {
		this.errorCount = totalErrors;
		
	}

	public void setFilesTransferred(long totalFilesTransferred) {
		this.filesTransferred = totalFilesTransferred;
	}

	public void setSummaryFile(File zippedFileForSummary) {
		this.summaryFile = zippedFileForSummary;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {

		writeLong(output, bytesTransferred);
		writeLong(output, filesTransferred);
		// A next run time of -1 is not written at all.
		if( nextRunInMilliseconds != -1) {
			writeLong(output, nextRunInMilliseconds);
		}
		
		writeInt(output, errorCount);
		// The file is sent only when at least one file was transferred and a summary file was set;
		// otherwise the length written is 0 and no bytes follow.
		if( filesTransferred != 0 && summaryFile != null) {
			if( !summaryFile.exists()) {
				writeLong(output, 0);
				LoggingFW.log(40000, this, 
						"Summary file " + summaryFile.getAbsolutePath() + " is not found. Won't be sent to the server.");
			} else {
				// The length is written before the bytes so the reader knows how much to copy.
				writeLong(output, summaryFile.length());
				writeSummaryFile(output);
			}
		} else {
			writeLong(output, 0);
		}
	}

	/**
	 * Writes the summary file to OutputStream 
	 * @param output to write in
	 */
	protected void writeSummaryFile(OutputStream output) { 
		// A copy failure is logged and not thrown, even though the full length has already been
		// written.
		try {
			LoggingFW.log(10000, "BackupSummaryRequest", "Length of summary file: " + summaryFile.length() + " bytes.");
			CommonUtils.copyFileToStream(summaryFile, output);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to write entire summary file. " + e.getMessage());
		}
		
	}

}
