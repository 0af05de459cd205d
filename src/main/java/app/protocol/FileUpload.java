package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.FileVersionCreator;
import com.velronia.syncrify.util.VersionInfo;
import com.velronia.syncrify.util.TransferFileState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

/**
 * Message that carries the bytes of a file. When read, the bytes are appended to the active file
 * that belongs to the sync token.
 */
public class FileUpload extends ProtocolMessage {
	/**
	 * Status runs 1 (created), 2 (receiving), then 3 (all bytes stored) or 4 (partial or no active
	 * file, with errorCode 2).
	 */
	private long expectedLength = 0;
	private int status = 1;

	private String resultMessage, threadLabel;
	private int errorCode;

	private long bytesReceived;

	public FileUpload(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	/**
	 * Writes a one-byte marker file into the next version slot of the active file when versions
	 * are kept and the active file is not empty. The marker gets the active file's last modified date.
	 * 
	 * @param activeFile TransferFileState object for the file represented by this object.
	 */
	private void writeDeltaMarker(TransferFileState activeFile){
		// The marker is only made when versions are kept and the active file already has content.
		// readBody calls this before appending, so the marker takes the pre-upload date.
		if(ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0 &&
				activeFile.getFile().length() > 0){
			long originalFileLMD = activeFile.getFile().lastModified();
			File deltaFile = new FileVersionCreator().nextVersionFile(activeFile.getFile(), 0);
			CommonUtils.writeBytes(deltaFile, "1".getBytes()); // just to make sure that this file is not 0 bytes
			deltaFile.setLastModified(originalFileLMD);
		}
	}

	@Override
	protected String getPayload() {
		// From version 2 on, the payload is the current thread's name. Before that it is the label
		// received through processData.
		if (VersionInfo.getInstance().getVersion() >= 2) {
			return Thread.currentThread().getName();
		}
		return threadLabel == null ? "" : threadLabel;

	}

	@Override
	public int getProtocolNumber() {
		return 7;
	}

	/**
	 * @return Returns the token value at zero as a string, used to look up the active file.
	 */
	private String getThreadName() {
		// Token 0 of the message, or "T0" when that token is absent.
		return super.getToken(0, "T0");
	}

	@Override
	protected void readBody(InputStream input) throws ClientException,
			IOException {
		expectedLength = readLong(input);

		TransferFileState activeFile = ActiveFileHolders.getInstance()
				.findFileHolder(jobNumber, getThreadName(), syncToken, true);
		if (activeFile != null) {
			// Delta marker
			writeDeltaMarker(activeFile);
			// The file object is good. Proceed with the transfer
			activeFile.ensureParentExists();
			
			checkFreeDiskSpace(activeFile.getFile(), true);
			long sizeBeforeUpload = activeFile.getFile().length();
			// The file is opened in append mode, so the received bytes go after any existing
			// content. sizeBeforeUpload is taken first so logSizeChange can report the difference.
			FileOutputStream fOutput = new FileOutputStream(activeFile.getFile(), true);
			BufferedOutputStream output = new BufferedOutputStream(fOutput);
			int oneByte;
			bytesReceived = 0;

			status = 2;
			
			try {
				// If the stream ends early, the loop stops and bytesReceived stays below
				// expectedLength, which leads to status 4.
				for (long i = 0; i < expectedLength; i++) {
					oneByte = input.read();
					if (oneByte == -1) {
						LoggingFW.log(30000, this,
								"Input stream from the client ended prematurely...");
						break;
					}
					output.write(oneByte);
					bytesReceived++;
				}
			} finally {
				// Closing the buffered stream flushes it. Doing this in finally releases the file
				// even when a read throws.
				output.close();
				fOutput.close();
			}

			// The length is taken after close, so bytes still in the buffer are counted.
			logSizeChange(sizeBeforeUpload, activeFile.getFile().length());

			// Set the last modified time to the time received from the client
			activeFile.getFile().setLastModified(activeFile.getModifiedTime());

			// Only bytes actually received are counted, including those of a partial upload.
			ActiveFileHolders.getInstance().addBytes(jobNumber, bytesReceived);

			if (bytesReceived == expectedLength) {
				this.resultMessage= String.valueOf(expectedLength)	+ " bytes were successfully transferred";
				status = 3;
			} else {
				this.resultMessage= "File was sent partially. Expected size in bytes: "	+ expectedLength + ", actual size in bytes: " + bytesReceived;
				status = 4;
				errorCode = 2;
			}
		} else {
			// we are not saving anything but reading what comes our way
			readDataChunk(input, expectedLength);
			this.resultMessage= "Unable to save file that is being sent by the client. SyncToken is invalid.";
			status = 4;
			LoggingFW.log(30000, this,
					"Unable to find an activeFile for syncToken " + syncToken);
			errorCode = 2;
		}
	}

	/**
	 * Sets the number of bytes that the client is going to send over the
	 * wire.
	 */
	public void setExpectedLength(long expectedLength) {
		this.expectedLength = expectedLength;
	}

	@Override
	protected void processData(String data) {
		threadLabel = data;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Only the length goes into the body; the file bytes are not written here.
		writeLong(output, expectedLength);
	}

}
