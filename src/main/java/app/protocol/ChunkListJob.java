package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;
import rsync.FileBlock;
import rsync.RsyncUtils;

/**
 * Carries a list of file blocks together with a start offset and a total length.
 */
public class ChunkListJob extends ProtocolMessage
{
	private long startOffset;
	private long totalLength;
	private int blockCount;
	private FileBlock [] chunks;

	public ChunkListJob(int jobNumber, long syncToken)
	{
		super(jobNumber, syncToken);
	}

	public FileBlock [] getChunks()
	{
		return this.chunks;
	}

	public int getBlockCount()
	{
		return this.blockCount;
	}

	public long getStartOffset() { return this.startOffset; }
	public long getTotalLength() { return this.totalLength; }

	/**
	 * Reads the block checksums that follow the header values
	 *
	 */

	private void readChunks(InputStream input)
	{
		// readChecksums gets only the stream, so how many blocks it reads is not decided by
		// blockCount.
		RsyncUtils utils = new RsyncUtils();
		this.chunks = utils.readChecksums(input);
	}

	/**
	 * Sends no header payload; the data is written in writeBody.
	 */
	@Override
	protected String getPayload () // Concrete class should use this to send data in the header
	{
		return "";
	}

	@Override
	public int getProtocolNumber()
	{
		return 19;
	}

	/**
	 * The three header values come before the checksums, in the same order writeBody writes them.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.blockCount = readInt(input);
		this.startOffset = readLong(input);
		this.totalLength = readLong(input);
		this.readChunks(input);
	}

	@Override
	protected void processData(String data)
	{
		
	}

	/**
	 * Writes only the three header values. The checksums that readChunks expects after them must
	 * follow on the same stream.
	 */
	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeInt(output, this.blockCount);
		writeLong(output, this.startOffset);
		writeLong(output, this.totalLength);
	}
}
