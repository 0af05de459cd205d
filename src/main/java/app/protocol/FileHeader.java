/*
 * Serializes and parses message 20, which sends a file's metadata with no file bytes; the fields
 * themselves are inherited from FileMetaJob. readBody fills them from the stream, then rewrites
 * the relative path's separators when the job's client separator differs from the local one.
 * writeBody puts placeholders in null strings and then writes the same sequence that readBody
 * expects.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

/**
 * File meta information (user, password, file name, path, profile name, size, last modified date
 * and MD5 signature) sent without binary data.
 */
public class FileHeader extends FileMetaJob {

	/**
	 * Job number and sync token are assigned to the inherited fields after the no-argument
	 * superclass constructor runs.
	 */
	public FileHeader(int jobNumber, long syncToken) {
		super();

		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	@Override
	protected String getPayload() {
		// We don't use payload for this class
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 20;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException,
			IOException {

		// The read order must match writeBody: five strings, size and last modified as longs, then
		// the MD5 string. Reordering only one side shifts every later field.
		userId = readString(input, 1048576);
		password = readString(input, 1048576);
		relativePath = readString(input, 1048576);
		serverPath = readString(input, 1048576);
		profileName = readString(input, 1048576);
		size = readLong(input);
		lastModified = readLong(input);
		md5 = readString(input, 1048576);

		// Convert the path separators if the client uses a different file separator
		String fileSeparatorOnClient = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);
		// The client separator is looked up by jobNumber, so jobNumber must already be set. Only
		// relativePath is converted; serverPath is kept as received.
		if(! CommonUtils.fileSeparator.equals(fileSeparatorOnClient)){
			relativePath = convertPathSeparator(relativePath, 1);
		}
		
	}

	@Override
	protected void processData(String data) {
		// This is overridden to do nothing.
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Each null string is logged and becomes the literal "invalid", and that value stays in
		// the field afterwards. size and lastModified are primitives and need no check.
		if (userId == null) {
			LoggingFW.log(30000, this,
					"User ID is null. Replaced by: invalid.");
			userId = "invalid";
		}

		if (password == null) {
			LoggingFW.log(30000, this,
					"password is null. Replaced by: invalid.");
			password = "invalid";
		}

		if (relativePath == null) {
			LoggingFW.log(30000, this,
					"fileName is null. Replaced by: invalid.");
			relativePath = "invalid";
		}

		if (serverPath == null) {
			LoggingFW.log(30000, this,
					"path is null. Replaced by: invalid.");
			serverPath = "invalid";
		}

		if (profileName == null) {
			LoggingFW.log(30000, this,
					"profileName is null. Replaced by: invalid.");
			profileName = "invalid";
		}

		if (md5 == null) {
			LoggingFW.log(30000, this,
					"md5Signature is null. Replaced by: invalid.");
			md5 = "invalid";
		}

		writeString(output, userId);
		writeString(output, password);
		writeString(output, relativePath);
		writeString(output, serverPath);
		writeString(output, profileName);
		writeLong(output, size);
		writeLong(output, lastModified);
		writeString(output, md5);
	}

}
