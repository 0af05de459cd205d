package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;

import com.velronia.syncrify.client.ClientException;
import rsync.FileBlock;
import rsync.RsyncUtils;
import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries the details of a file together with the block size used for its block signatures.
 */
public class BlockSignatureJob extends FileMetaJob
{
	private int blockSize;

	public BlockSignatureJob(int jobNumber, long syncToken)
	{
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	/**
	 * Sends no header payload; the data is written in writeBody.
	 */
	@Override
	protected String getPayload() // Concrete class should use this to send data in the header
	{
		return "";
	}

	@Override
	public int getProtocolNumber()
	{
		return 13;
	}

	/**
	 * Reads the fields in exactly the order writeBody writes them: five strings, then date, size,
	 * md5 and block size.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.userId = readString(input, 1024 * 1024);
		this.password = readString(input, 1024 * 1024);
		this.relativePath = readString(input, 1024 * 1024);
		this.serverPath = readString(input, 1024 * 1024);
		this.profileName = readString(input, 1024 * 1024);

		this.lastModified = readLong(input);
		this.size  = readLong(input);
		this.md5 = readString(input, 1024 * 1024);
		this.blockSize = readInt(input);

		// Needs jobNumber to be set already. When the client's file separator differs from this
		// side's, the relative path is converted so that it resolves here.
		String fileSeparatorOnClient = ActiveFileHolders.getInstance().getFileSeparator(this.jobNumber);
		if (! CommonUtils.fileSeparator.equals(fileSeparatorOnClient))
		{
			this.relativePath = convertPathSeparator(this.relativePath, 1);
		}
	}

	/**
	 * Writes the block checksums of the file to the stream. Returns null on error.
	 */
	
	public FileBlock [] writeBlocks(OutputStream output, File absoluteFile, RsyncUtils utils, int blockSize)
	{
		try
		{
			return utils.generateChecksumsTo(output, absoluteFile, blockSize);
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
			return null;
		}
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

	@Override
	protected void processData(String data)
	{

	}

	/**
	 * The order must stay in step with readBody.
	 */
	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeString(output, this.userId);
		writeString(output, this.password);
		writeString(output, this.relativePath);
		writeString(output, this.serverPath);
		writeString(output, this.profileName);

		writeLong(output, this.lastModified);
		writeLong(output, this.size);
		writeString(output, this.md5);
		writeInt(output, this.blockSize);
	}
}
