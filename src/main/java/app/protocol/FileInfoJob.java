package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the details of one file to the server.
 */
public class FileInfoJob extends ProtocolMessage
{
	private String userId;			// User id on the client side
	private String password;		// Password on the client side
	private String relativePath;	// Full name (with folder) path of the file on the client side
	private long lastModified;		// File date on the client side
	private long fileSize;			// File size on the client side
	private String serverPath;		// Optional server path information
	private String profileName;		// Profile or folder information on the server side

	public FileInfoJob(int jobNumber, long syncToken)
	{
		super(jobNumber, syncToken);
	}

	/**
	 * Fills in the path, date and size of the file.
	 *
	 * @param topFolder if not null, only the part of the path after this folder is sent
	 * @param candidateFile file for which the info is being sent
	 * @param actualFile file whose size is sent
	 */

	public void initialize(String serverPath, File topFolder, File candidateFile, File actualFile)
	{
		if (topFolder == null) // Assume the file name was supplied
		{
			this.relativePath = candidateFile.getName();
		}
		else
		{
			// The plus 1 is so that the file separator character is also removed
			if (CommonUtils.isRootDir(topFolder))
			{
				this.relativePath = candidateFile.getAbsolutePath().substring(topFolder.getAbsolutePath().length());
			}
			else if (topFolder.equals(candidateFile))
			{
				this.relativePath = candidateFile.getName();
			}
			else
			{
				// Example: topFolder /home/u and file /home/u/docs/a.txt give docs/a.txt.
				this.relativePath = candidateFile.getAbsolutePath().substring(topFolder.getAbsolutePath().length() + 1);
			}
		}
		this.relativePath = CommonUtils.replaceFirst(this.relativePath, "\\", "/", true);

		if (serverPath == null)
		{
			this.serverPath = getFolderLabel(topFolder, candidateFile);
		}
		else
		{
			this.serverPath = serverPath;
		}

		if (candidateFile.exists())
		{
			this.lastModified = candidateFile.lastModified();
		}
		else
		{
			this.lastModified = System.currentTimeMillis();
		}

		// A missing file has already been given the current time. A date of zero or less is
		// replaced by the current time and written back to the file, so later runs see a valid
		// date.
		if (this.lastModified <= 0)
		{
			this.lastModified = System.currentTimeMillis();
			candidateFile.setLastModified(this.lastModified);
			LoggingFW.log(30000, this, "File: " + candidateFile.getAbsolutePath() + " had an invalid date. Will assign the current date to the file.");
		}

		// The size comes from actualFile, which may be a different file from candidateFile.
		this.fileSize = actualFile.length();
	}

	@Override
	protected String getPayload() // Concrete class should use this to send data in the header
	{
		return "";
	}

	@Override
	public int getProtocolNumber()
	{
		return 18;
	}

	/**
	 * Reads the file details from the socket
	 *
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
		this.fileSize = readLong(input);
	}

	public void setLastModified(long fileDate) { this.lastModified = fileDate; }

	@Override
	protected void processData(String data)
	{

	}

	public void setPassword(String password) { this.password = password; }

	public void setProfileName(String profileName) { this.profileName = profileName; }

	public void setUserId(String userId) { this.userId = userId; }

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
		writeLong(output, this.fileSize);
	}
}
