/*
 * Carries message 16: a protocol version, an enabled flag sent as int 1 or 0, and a message
 * string. The payload is the current thread name when the util VersionInfo reports version 2 or
 * higher. Otherwise it is the label last passed to processData.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

public class VersionInfo extends ProtocolMessage {

	private int protocolVersion = 0;
	private String message;
	private boolean enabled;
	private String threadLabel;
	
	public VersionInfo(int protocolVersion, long syncToken) {
		// The first argument is passed to the superclass's job-number slot. protocolVersion stays
		// 0 until setProtocolVersion or readBody sets it.
		super(protocolVersion, syncToken);
	}

	@Override
	protected String getPayload() {
		// The fully qualified name refers to the util VersionInfo, not this class.
		if(com.velronia.syncrify.util.VersionInfo.getInstance().getVersion() >= 2){
			return Thread.currentThread().getName();
		}
		return threadLabel == null?"":threadLabel;
	}

	public int getProtocolVersion(){
		return protocolVersion;
	}

	@Override
	public int getProtocolNumber() {
		return 16;
	}
	
	public String getMessage(){
		return message;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException,
			IOException {

		protocolVersion = readInt(input);
		// Only a value of exactly 1 gives true; any other int gives false.
		enabled = readInt(input) == 1? true: false;
		message = readString(input, 1048576);

	}

	@Override
	protected void processData(String data) {
		
		threadLabel = data;
	}
	
	/**
	 * Sets the protocol version.
	 */
	public void setProtocolVersion(int originalProtocol) {
		protocolVersion = originalProtocol;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// A null message is stored and sent as an empty string.
		if(message == null){
			message = "";
		}

		writeInt(output, protocolVersion);
		writeInt(output, enabled?1:0);
		writeString(output, message);
	}
}
