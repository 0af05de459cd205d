/*
 * Job summary message. writeBody and readBody handle the same four fields in the same order: the
 * job type as an int, the transferred bytes as a long, then the e-mail and the profile name as
 * strings.
 */
package app.protocol;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries the job type, the bytes transferred, the user's e-mail and the profile name of a job.
 */
public class JobDetailsRequest extends ProtocolMessage{
	
	private int jobType;
	private long bytesTransferred;
	private String userEmail, profileName;
	
	public JobDetailsRequest(int jobNumber, long syncToken) {
		super(jobNumber, 0L);
		bytesTransferred = 0;
	}
	
	@Override
	protected String getPayload() {
		return "";
	}
	
	@Override
	public int getProtocolNumber() {
		return 12;
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		jobType = readInt(input);
		bytesTransferred = readLong(input);
		// Strings are read with a cap of 1024 * 1024, as in the other messages.
		userEmail = readString(input, 1024 * 1024);
		profileName = readString(input, 1024 * 1024);
	}
	
	@Override
	protected void processData(String data) {
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setBytesTransferred(long totalBytesTransferred) {
		this.bytesTransferred = totalBytesTransferred;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Any change to this order must be mirrored in readBody, or the receiver would read the
		// fields into the wrong slots.
		writeInt(output, jobType);
		writeLong(output, bytesTransferred);
		writeString(output, userEmail);
		writeString(output, profileName);
	}
}
