/*
 * Sends one status text: writeBody writes statusMessage as a single string, and readBody reads it
 * back with a cap of 1024 * 1024.
 */
package app.protocol;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries a single status message.
 */
public class StatusMessage  extends ProtocolMessage{

	private String statusMessage;
	
	public StatusMessage(int jobNumber, long syncToken) {
		// Sets the inherited fields directly and keeps the given syncToken.
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	@Override
	protected String getPayload() {
		return "";
	}
	
	@Override
	public int getProtocolNumber() {
		return 33;
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		statusMessage = readString(input, 1024 * 1024);
	}
	
	@Override
	protected void processData(String data) {
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Must stay the only field written, to match readBody.
		writeString(output, statusMessage);
	}
}
