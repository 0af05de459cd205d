package app.protocol;

import app.file.FileMover;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.FileVersionCreator;
import com.velronia.syncrify.util.JobDataHolder;
import com.velronia.syncrify.util.Md5Cache;
import com.velronia.syncrify.util.RuntimeFlags;
import com.velronia.syncrify.util.TransferFileState;
import com.velronia.syncrify.util.VersionInfo;
import com.velronia.syncrify.client.ClientException;
import rsync.RsyncUtils;
import app.util.Md5Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Receives delta blocks from the client and merges them into the server's copy of a file.
 * 
 * The active file's file name member holds the expected MD5 signature of the merged file.
 */
public class DeltaMergeJob extends ProtocolMessage {

	private String errorMessage;	
	private int errorCode;
	private String statusText;

	public DeltaMergeJob(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	/**
	 * Creates a version of the original file from the new temporary file.
	 * @return Returns true if the operation was successful or false otherwise
	 */
	private boolean backupAndVerify(File originalFile, File newTemporaryFile) {
		// The replacement hook runs before the version is created, on every call.
		onFileReplaced(originalFile, newTemporaryFile);
		FileVersionCreator fvCreator = new FileVersionCreator();
		// A null result from createDelta means failure and sets error code 2.
		if (fvCreator.createDelta(originalFile, newTemporaryFile) != null ){
			return true;
		} else {
			errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			errorCode = 2;
			return false;
		}
	}
	
	@Override
	protected String getPayload() {
		// From version 2 on, the payload is the handling thread's name; older versions get the
		// status text, or an empty string but never null.
		if (VersionInfo.getInstance().getVersion() >= 2){
			return Thread.currentThread().getName();
		} else {
			return statusText==null?"":statusText;
		}
	}

	@Override
	public int getProtocolNumber() {
		return 6;
	}

    private String defaultToken(){
        // Token 0 falls back to "T0" when it is absent.
        return getToken(0, "T0");
    }

	/**
	 * Reads the client's last modified date and the delta blocks, builds the merged file
	 * and replaces the server's copy with it when the MD5 signatures match.
	 */
	@Override
	protected void readBody(InputStream is) throws ClientException, IOException {

		// When runtime flag 2 is set, the body is left unread and nothing is merged.
		if (RuntimeFlags.getInstance().isFlagSet(2)){
			return;
		}
		
		validateJob();

		// A null holder means no transfer matches this job and sync token; the body is then not
		// read at all.
		TransferFileState activeFile = ActiveFileHolders.getInstance().findFileHolder(jobNumber, defaultToken(), syncToken, true);
		if (activeFile != null) {
			
			LoggingFW.log(10000, "DeltaFromClientToServer", "Merging server file in single attempt.");

			JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
			if (theJob != null) {
				theJob.setStatusForFile("Receiving delta blocks for ", activeFile.getFile().getAbsolutePath());
			}

			File targetFile = activeFile.getMergeFile(syncToken);
			
			// Check free disk space.
			checkFreeDiskSpace(targetFile, true);

			// The server's current copy is only read; the delta blocks copy ranges from it into
			// the merge file.
			RandomAccessFile originalFileToPatch = new RandomAccessFile(activeFile.getFile(), "r");
			FileOutputStream fOutput = new FileOutputStream(targetFile);
			final BufferedOutputStream tempOutput = new BufferedOutputStream(fOutput);

			RsyncUtils csUtils = new RsyncUtils();
			// The client's last modified date precedes the delta blocks.
			long lastModified = readLong(is);
			
			// This must follow the date read, because the delta stream begins right after it in
			// the input. The bytes read are added to the job's transfer total.
			long totalBytesRead = csUtils.applyDeltaStream(activeFile.getBlocks(), activeFile.getProtocolNumber(), is, originalFileToPatch, tempOutput, null);
			ActiveFileHolders.getInstance().addBytes(jobNumber, totalBytesRead);
			activeFile.setBlocks(null); // Discard this data

			// All three streams must be closed before hashing so the buffered tail reaches the
			// merge file; hashing earlier could give a wrong MD5.
			originalFileToPatch.close();
			tempOutput.close();
			fOutput.close();

			String md5Temporary = Md5Utils.md5(targetFile);
			// The holder's file name field carries the expected MD5, so this is a plain,
			// case-sensitive string comparison.
			if (md5Temporary.equals(activeFile.getFileName())) {
				// When versions are kept, the date and the cached MD5 are updated only if
				// backupAndVerify succeeds.
				if (ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0){
					if (backupAndVerify(activeFile.getFile(), targetFile)) {
	                // The client's date is applied after the replacement, since replacing the file
	                // would otherwise leave a new date on it.
	                activeFile.getFile().setLastModified(adjustForClientOffset(lastModified, 1));
	                
	                /* Update MD5 in MD5 cache */
	                Md5Cache md5Cache = new Md5Cache();
	                md5Cache.storeMd5(activeFile.getFile(), md5Temporary);
					}
				} else {
				
					/* No versions are kept, so the original file is replaced. */
					onFileReplaced(activeFile.getFile(), targetFile);
                    if (!FileMover.getInstance().replaceFile(targetFile, activeFile.getFile())) {
                        LoggingFW.log(40000, this, "Unable to rename " + targetFile.getAbsolutePath() + " to " + activeFile.getFile() + ". Patching did not occur.");
                        errorMessage = "An internal server error occurred. Check the log files on the server for details.";
                    } else {
                        activeFile.getFile().setLastModified(adjustForClientOffset(lastModified, 1));
                        
                        /* Update MD5 in MD5 cache */
                        Md5Cache md5Cache = new Md5Cache();
                        md5Cache.storeMd5(activeFile.getFile(), md5Temporary);
                    }
				}
				
				/* Retain only the configured number of versions. */
				FileVersionCreator fvc = new FileVersionCreator();
				// Pruning runs on every path where the MD5 matched, even if the replacement
				// failed.
				fvc.pruneOldVersions(activeFile.getFile(), ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber));

				verifyEncryption(activeFile.getFile(), deleteOnInvalidPass, 5);
				
				if (theJob != null) {
					theJob.setStatusForFile("Merging completed for: ", activeFile.getFile().getAbsolutePath());
				}

			} else {
				/* The mismatching files are deleted so that the entire file is copied again. */
				errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				LoggingFW.log(40000, this, "MD5 signature for client's file " + activeFile.getFile().getAbsolutePath() + " (" + activeFile.getFileName() + ") does not match with the new temporary file (" + md5Temporary + "). Will delete the file on the server, which will copy the entire file again.");
				activeFile.getFile().delete();
				targetFile.delete();
			}
		} else {
			errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + syncToken);
		}
	}

	/**
	 * Stores the status text received for this job.
	 */
	@Override
	protected void processData(String stringData){
		statusText = stringData;
	}
	
	@Override
	protected void writeBody(OutputStream os) throws IOException {
		// Nothing to write.
	}
}
