package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.JobDataHolder;
import com.velronia.syncrify.util.TransferFileState;
import com.velronia.syncrify.util.VersionInfo;

import config.AppSettings;
import com.velronia.syncrify.client.ClientException;
import app.util.BandwidthThrottler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a file transfer originating from the backup client ajnd going
 * to the serverside via the socket.
 */
public class FileUploadJob extends ProtocolMessage
{
	private long 				expectedSize;		// Total size in bytes
	private long 				bytesReceived;		// Total bytes received
	private File 				targetFile;			// Actual file that needs to be sent
	private String 				resultMessage;
	private int 				failureCode;		// Value of the failure constant. Only valid if status is FAILURE
	private int 				status = 1; // Status of this job
	private String 				remoteName;			// Local file name/thread. Any debugging text to help us debug

	public FileUploadJob(int jobNumber, long syncToken)
	{
		super(jobNumber, syncToken);
	}

	/**
	 * Returns the thread name from version 2 on, else the remote name.
	 *
	 */
	@Override
	protected String getPayload() // Concrete class should use this to send data in the header
	{
		if (VersionInfo.getInstance().getVersion() >= 2)
		{
			return Thread.currentThread().getName();
		}
		else
		{
			return (this.remoteName == null ? "" : this.remoteName);
		}
	}

	@Override
	public int getProtocolNumber()
	{
		return 4;
	}

	/**
	 * Returns the token used to find the active file holder
	 *
	 */

	private String defaultToken()
	{
		return getToken(0, "T0");
	}

	/**
	 * The size is read first so that the content can still be consumed when no active file is
	 * found. This keeps the stream aligned for the next message.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.expectedSize = readLong(input);
		TransferFileState activeFile = ActiveFileHolders.getInstance().findFileHolder(jobNumber, defaultToken(), syncToken, true);
		JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);

		if (activeFile != null) // Found one
		{
			activeFile.ensureParentExists();

			if (activeFile.getFile().exists())
			{
				LoggingFW.log(30000, this, activeFile.getFile() + " exists. Will delete it.");
				activeFile.getFile().delete();
			}

			removeDeletedMarkers(activeFile, theJob);

			checkFreeDiskSpace(activeFile.getFile(), true);

			long sizeBeforeUpload = activeFile.getFile().length();
			FileOutputStream fOutput = new FileOutputStream(activeFile.getFile());
			BufferedOutputStream output = new BufferedOutputStream(fOutput);
			this.bytesReceived = 0;
			this.status = 2; // Processing

			long startTime = System.currentTimeMillis();
			try // Read all the bytes sent
			{
				// Reads one byte at a time so that the throttle runs after every byte and reading
				// stops at exactly expectedSize, never taking bytes of the next message.
				for (long i=0; i < this.expectedSize; i ++)
				{
					int oneByte = input.read();
					// Leaves bytesReceived below expectedSize, which is reported below as a
					// partial transfer.
					if (oneByte == -1) // Broken pipe
					{
						LoggingFW.log(30000, this, "Input stream from the client ended prematurely...");
						break;
					}

					output.write(oneByte);
					this.bytesReceived ++;

					if (theJob != null && theJob.getServerPort() > 0)
					{
						BandwidthThrottler.throttle(theJob.getServerPort(), this.bytesReceived, startTime);
					}
				}
				output.close();
				fOutput.close();
			}
			catch (IOException e)
			{
				LoggingFW.log(40000, this, "Unable to read data for " + activeFile.getFile().getAbsolutePath() + ". Expected size: " + this.expectedSize + " but connection broke after " + this.bytesReceived + ". Error: " + e.getMessage());
				output.close();
				fOutput.close();

				if (activeFile.getFile().delete() == false)
				{
					LoggingFW.log(30000, this, "Unable to get entire file but and could not delete existing copy. File: " + activeFile.getFile().getAbsolutePath());
				}
			}

			long sizeAfterUpload = activeFile.getFile().length();
			logSizeChange(sizeBeforeUpload, sizeAfterUpload);

			// The stored time is applied even after a failure. A partial transfer then has it
			// replaced by 0.
			activeFile.getFile().setLastModified(activeFile.getModifiedTime());
			// Counted for the job whether or not the transfer completed.
			ActiveFileHolders.getInstance().addBytes(this.jobNumber, this.bytesReceived);

			// Check if everything went well
			if (this.bytesReceived == this.expectedSize)
			{
				this.resultMessage = this.expectedSize + " bytes were successfully transferred";
				this.status = 3; // Success
			}
			else
			{
				this.resultMessage = "File was sent partially. Expected size in bytes: " + this.expectedSize + ", actual size in bytes: " + this.bytesReceived;
				this.status = 4; // Failed
				this.failureCode = 2; // I/O failure
				activeFile.getFile().setLastModified(0L); // Reset the date of the partial file
			}
		}
		else // No active file: skip the incoming data
		{
			// The bytes are still read off the stream so that the next message starts in the right
			// place.
			readDataChunk(input, this.expectedSize);
			this.resultMessage = "Unable to save file that is being sent by the client. SyncToken is invalid.";
			this.status = 4; // Failed
			LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + this.syncToken);
			this.failureCode = 2; // I/O failure
		}
	}

	/**
	 * When the job runs client to server, or two way with no thread count, deletes the
	 * deleted-file marker of the uploaded file and the deleted-folder markers above it,
	 * unless "dont.cleanup.twsFiles" is set.
	 */

	private void removeDeletedMarkers(TransferFileState activeFile, JobDataHolder theJob)
	{
		boolean haveToRemove = (theJob.getDirection() == 0 || (theJob.getDirection() == 1 && theJob.getThreadCount() == 0));
		if (theJob.getJobId() >= 778 && haveToRemove)
		{
			if (AppSettings.getInstance().getBoolean("dont.cleanup.twsFiles"))
			{
				return;
			}

			File synDeletedFile = new File(activeFile.getFile().getAbsolutePath() + "._synDeletedFile");
			if (synDeletedFile.exists())
			{
				synDeletedFile.delete();
				LoggingFW.log(20000, this, "A previously deleted file was pushed back from a client running backup in client-to-server direction. " + activeFile.getFile().getAbsolutePath() + ". ClientIP: "+theJob.getClientIp());
			}

			cleanupEmptyFolders(synDeletedFile.getParentFile());
		}
	}

	/**
	 * Walks up the folder tree and deletes the deleted-folder marker of every folder
	 * below the top level.
	 */

	private void cleanupEmptyFolders(File candidateFolder)
	{
		if (candidateFolder == null)
		{
			return;
		}

		if (! candidateFolder.isDirectory())
		{
			return;
		}

		if (candidateFolder.getParentFile() == null)
		{
			return;
		}

		File candidateFile = new File(candidateFolder.getAbsolutePath() + "._synDeletedDir");
		if (candidateFile.exists())
		{
			candidateFile.delete();
		}

		cleanupEmptyFolders(candidateFile.getParentFile());
	}

	/**
	 * Sets the path of the file we will be sending
	 *
	 */

	public void setTargetFile(File file)
	{
		this.targetFile = file;
	}

	/**
	 * Sets the file size of the file we will be sending. Must be set before sending
	 * data.
	 *
	 */

	public void setExpectedSize(long fileSize)
	{
		this.expectedSize = fileSize;
	}

	@Override
	protected void processData(String data)
	{
		this.remoteName = data;
	}

	/**
	 * expectedSize is sent as the length prefix, but all of targetFile is copied. The two must be
	 * equal at send time, or the receiver reads the wrong number of bytes.
	 */
	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeLong(output, this.expectedSize);
		FileInputStream fInput = new FileInputStream(this.targetFile);
		BufferedInputStream input = new BufferedInputStream(fInput);
		int bytesRead;
		byte [] buffer = new byte[1024];

		while (true)
		{
			bytesRead = input.read(buffer);
			if (bytesRead == -1)
			{
				break;
			}
			output.write(buffer, 0, bytesRead);
		}

		input.close();
		fInput.close();
	}
}
