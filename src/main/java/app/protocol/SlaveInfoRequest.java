/*
 * Carries a label and a count, written as a string and then an int and read back in the same
 * order.
 */
package app.protocol;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SlaveInfoRequest extends ProtocolMessage {

	private String label;
	private int count;

	public SlaveInfoRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 32;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The label read is capped at 1048576.
		label = readString(input, 1048576);
		count = readInt(input);
	}

	@Override
	protected void processData(String data) {
	}
	
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, label);
		writeInt(output, count);
	}


}
