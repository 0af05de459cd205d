/*
 * Carries the metadata of one file being sent as protocol number 2: user, password, relative and
 * server path, profile name, date, size and MD5 signature. readBody and writeBody use the same
 * field order. readBody normalises the received path and MD5 before calling validateJob. The
 * status text stored by processData is returned as payload only when the shared VersionInfo
 * version is below 2.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.VersionInfo;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.CommonUtils;

public class FileSendJob extends FileMetaJob {

	private String statusText;

	public FileSendJob(int jobNum, long protocolNum){
		super();
		
		// The base class is built without arguments, so the job number and sync token are set
		// directly here; the second argument becomes the sync token.
		jobNumber = jobNum;
		syncToken = protocolNum;
	}
    
	@Override
	protected String getPayload() {
		if (VersionInfo.getInstance().getVersion()>=2){
			return Thread.currentThread().getName();	
		} else {
			return statusText==null?"":statusText;
		}
	}

	@Override
	public int getProtocolNumber() {
		return 2;
	}

	@Override
	protected void readBody(InputStream is) throws ClientException, IOException {
		userId = readString(is, 1048576);
		password = readString(is, 1048576);
		relativePath = readString(is, 1048576);
		serverPath = readString(is, 1048576);
		profileName = readString(is, 1048576);
		lastModified = readLong(is);
		size = readLong(is);
		md5 = readString(is, 1048576);	
		
		/* Convert the path if the client uses a different file separator. */
		String fileSeparatorOnClient = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);
		// The client's separator is looked up by job number, so jobNumber must already be set when
		// readBody runs.
		if (! CommonUtils.fileSeparator.equals(fileSeparatorOnClient)){
            relativePath = convertPathSeparator(relativePath, 1);
        }
		
		// A negative date is only logged; the value is kept as received.
		if (lastModified<0){
			LoggingFW.log(30000, this, "Invalid file date: " + lastModified + ", file size: " + size + ", path: " + serverPath + ", fileName: " + relativePath);
		}
		
		if (md5 == null) {
			// A null signature is replaced by a fixed string of zeros so later code does not
			// receive null.
			md5 = "0000000000000000000";
			LoggingFW.log(30000, this, "MD5 signature was null. File date: " + lastModified + ", file size: " + size + ", path: " + serverPath + ", fileName: " + relativePath);
		}

		validateJob();
	}

	/**
	 * Stores the status text received for this job.
	 */
	@Override
	protected void processData(String stringData){
		statusText = stringData;
	}
	
	/**
	 * Replaces null values by "invalid" before writing.
	 */
	@Override
	public void writeBody(OutputStream os) throws IOException {
		// Each null field is replaced by "invalid", and the replacement is stored in the field
		// itself, so it persists after the write.
		if (userId == null){
			LoggingFW.log(30000, this, "User ID is null. Replaced by: invalid.");
			userId = "invalid";
		}
		if (password == null){
			LoggingFW.log(30000, this, "password is null. Replaced by: invalid.");
			password = "invalid";
		}
		if (relativePath == null){
			LoggingFW.log(30000, this, "fileName is null. Replaced by: invalid.");
			relativePath = "invalid";
		}
		if (serverPath == null){
			LoggingFW.log(30000, this, "path is null. Replaced by: invalid.");
			serverPath = "invalid";
		}
		if (profileName == null){
			LoggingFW.log(30000, this, "profileName is null. Replaced by: invalid.");
			profileName = "invalid";
		}
		if (md5 == null){
			LoggingFW.log(30000, this, "md5Signature is null. Replaced by: invalid.");
			md5 = "invalid";
		}
		writeString(os, userId);
		writeString(os, password);
		writeString(os, relativePath);
		writeString(os, serverPath);
		writeString(os, profileName);
		writeLong(os, lastModified );
		writeLong(os, size);
		writeString(os, md5);		
		// The date check runs after writing, so a negative date is still sent.
		if (lastModified<0){
			LoggingFW.log(30000, this, "Invalid file date: " + lastModified + ", file size: " + size + ", path: " + serverPath + ", fileName: " + relativePath);
		}
	}
	
}
