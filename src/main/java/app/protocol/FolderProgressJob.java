package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

/**
 * Carries the total file count and the current top level folder.
 */
public class FolderProgressJob extends ProtocolMessage
{
	/**
	 * Both values are 0 unless the setters are called before writing.
	 */
	private long totalFileCount;
	private int currentTopLevelFolder;

	public FolderProgressJob(int jobNumber, long syncToken)
	{
		super(jobNumber, syncToken);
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
		return 24;
	}

	/**
	 * The count is read as a long and the folder as an int, in the order writeBody writes them.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.totalFileCount = readLong(input);
		this.currentTopLevelFolder = readInt(input);
	}

	@Override
	protected void processData(String data)
	{
	}

	public void setTotalFileCount(long totalFileCount)
	{
		this.totalFileCount = totalFileCount;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeLong(output, this.totalFileCount);
		writeInt(output, this.currentTopLevelFolder);
	}

	public void setCurrentTopLevelFolder (int currentTopLevelFolder)
	{
		this.currentTopLevelFolder = currentTopLevelFolder;
	}
}
