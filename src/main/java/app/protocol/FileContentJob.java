/*
 * Moves a file's contents, plus flags and a timestamp, over the stream in the order flags,
 * timestamp, size, bytes. readBody reads the three header values, then hands the size and the
 * stream to CommonUtils.writeStream to fill a new temp file. writeBody sends the same layout from
 * downloadedFile. A size of zero, a failed copy or a short file leaves downloadedFile null, so
 * callers must check it before use.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.TempFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries the contents of a file. Received contents are saved to a temporary file.
 */
public class FileContentJob extends ProtocolMessage
{
	private long timestamp;
	private long fileSize;
	private int flags = 0;
	private File downloadedFile;

	public FileContentJob(int jobNumber, long syncToken)
	{
		super(jobNumber, syncToken);
	}

	public File getDownloadedFile()
	{
		return this.downloadedFile;
	}

	public long getFileSize()
	{
		return this.fileSize;
	}

	/**
	 * Sends no header payload; the data is written in writeBody.
	 */
	@Override
	protected String getPayload() // Concrete class should use this to send data in the header
	{
		return "";
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	@Override
	public int getProtocolNumber()
	{
		return 14;
	}

	public int getFlags() { return this.flags; }

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.flags = readInt(input);
		this.timestamp = readLong(input);
		this.fileSize = readLong(input);

		if (this.fileSize > 0)
		{
			// A temp file is created only for a positive size, so an empty transfer consumes no
			// body bytes.
			this.downloadedFile = TempFiles.getInstance().createTempFile("sync");
			if (CommonUtils.writeStream(downloadedFile, this.fileSize, input) == false)
			{
				LoggingFW.log(40000, this, "Unable to download file changes from the server to the local machine.");
				this.downloadedFile.delete();
				this.downloadedFile = null;
			}
			else
			{
				// Catches a copy that reported success but left fewer bytes than announced; the
				// partial file is deleted.
				if (this.downloadedFile.length() != this.fileSize)
				{
					LoggingFW.log(40000, this, "Restoration ended prematurely.");
					this.downloadedFile.delete();
					this.downloadedFile = null;
				}
			}
		}
		else
		{
			this.downloadedFile = null;
		}
	}

	@Override
	protected void processData(String data)
	{

	}

	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeInt(output, this.flags);
		writeLong(output, this.timestamp);

		// With no file on disk the size is sent as 0, which the reading side turns into a null
		// downloadedFile.
		if (this.downloadedFile != null && this.downloadedFile.exists())
		{
			// The announced size comes from the file on disk, not the fileSize field.
			writeLong(output, this.downloadedFile.length());
			CommonUtils.copyFileToStream(this.downloadedFile, output);
		}
		else
		{
			writeLong(output, 0L);
		}
	}
}
