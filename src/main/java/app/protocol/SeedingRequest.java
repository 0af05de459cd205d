package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the list of files below a local folder to the server for initial seeding.
 */
public class SeedingRequest extends ProtocolMessage
{
	private String userId;			// User id on the client side
	private String password;		// Password on the client side
	private String profileName;		// Profile or folder information on the server side
	private String serverPath;		// Directory on the server for the given profile
	private File startingFolder;	// Folder selected by the user
	private List<String> excludedPaths = new ArrayList<String> ();

	/**
	 * The syncToken argument is not used; 0 is always passed on.
	 */
	public SeedingRequest(int jobNumber, long syncToken)
	{
		super(jobNumber, 0L);
	}

	/**
	 * Sets a server path for the destination folder. If it is null or empty, a
	 * label is built from the candidate file.
	 */

	public void setServerPath(File candidateFile, String serverPath)
	{
		if (serverPath == null || serverPath.length() == 0)
		{
			this.serverPath = getFolderLabel(null, candidateFile);
		}
		else
		{
			this.serverPath = serverPath;
		}
	}

	@Override
	protected String getPayload () // Concrete class should use this to send data in the header
	{
		return "";
	}

	@Override
	public int getProtocolNumber()
	{
		return 15;
	}

	/**
	 * Reads only the four strings. The file entries that writeBody sends after them stay on the
	 * stream for the caller to read.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException
	{
		this.userId = readString(input, 1024 * 1024);
		this.password = readString(input, 1024 * 1024);
		this.profileName = readString(input, 1024 * 1024);
		this.serverPath = readString(input, 1024 * 1024);
	}

	@Override
	protected void processData(String data)
	{

	}

	public void setPassword(String password) { this.password = password; }

	public void setProfileName(String profileName) { this.profileName = profileName; }

	public void setStartingFolder(File startingFolderOnClient) { this.startingFolder = startingFolderOnClient; }

	public void setUserId(String userId) { this.userId = userId; }

	@Override
	protected void writeBody(OutputStream output) throws IOException
	{
		writeString(output, this.userId);
		writeString(output, this.password);
		writeString(output, this.profileName);
		writeString(output, this.serverPath);

		// The path of a root folder already ends with a separator
		int startingFolderLength;
		// Example: for / the length becomes 0, so substring(0 + 1) still drops the leading
		// separator. For /home/u it is 7, and /home/u/a.txt gives a.txt.
		if (CommonUtils.isRootDir(startingFolder))
		{
			startingFolderLength = startingFolder.getAbsolutePath().length() - 1;
		}
		else
		{
			startingFolderLength = startingFolder.getAbsolutePath().length();
		}
		this.writeFolderTree(startingFolderLength, output, this.startingFolder);

		// Write a dummy record to indicate end of this submission
		FileInfo lastHolder = new FileInfo();
		lastHolder.setFileName("");
		lastHolder.setFileSize(-1L);
		lastHolder.setLastModified(0L);
		lastHolder.writeTo(output, -2);
	}

	/**
	 * Writes an entry for every file below the starting folder, recursing into subfolders.
	 *
	 * @param startingFolderNameLength, Length of the starting folder. We will strip that from
	 * the full name to obtain a relative path.
	 */

	private void writeFolderTree(int startingFolderNameLength, OutputStream output, File startingFolder)
	{
		LoggingFW.log(10000, "SeedingRequest", "Handing " + startingFolder.getAbsolutePath());

		File [] children = startingFolder.listFiles();
		if (children == null)
		{
			LoggingFW.log(20000, this, "Ignore files/folders in " + startingFolder.getAbsolutePath());
			return;
		}

		for (int i = 0; i < children.length; i ++)
		{
			if (this.excludedPaths.contains(children[i].getAbsolutePath()))
			{
				LoggingFW.log(10000, "SeedingRequest", "Excluding " + children[i].getAbsolutePath());
			}
			else if (children[i].isDirectory())
			{
				this.writeFolderTree(startingFolderNameLength, output, children[i]);
			}
			else
			{
				String absPath = children[i].getAbsolutePath();
				FileInfo lastHolder = new FileInfo();
				lastHolder.setFileName(absPath.substring(startingFolderNameLength + 1));
				lastHolder.setFileSize(children[i].length());
				lastHolder.setLastModified(children[i].lastModified());
				lastHolder.writeTo(output, this.jobNumber);
			}
		 }
	}
}
