package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

/**
 * Message that carries a single string payload in its body.
 */
public class PayloadMessage extends ProtocolMessage {

	private String payload;

	public PayloadMessage(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected String getPayload() {
		return ""; // we are not using payload in this class
	}

	/**
	 * Returns null until readBody has run.
	 */
	public String getBodyText(){
		return payload;
	}

	@Override
	public int getProtocolNumber() {
		return 5;
	}

	/**
	 * This message keeps its string in the body and not in the payload. It is read with a limit of
	 * 1048576.
	 */
	@Override
	protected void readBody(InputStream input) throws ClientException,
			IOException {
		// For this class, we get payload here
		payload = readString(input, 1048576);
	}

	@Override
	protected void processData(String data) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, payload);
	}
}
