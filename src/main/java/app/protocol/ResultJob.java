/*
 * Carries a success flag and a long value as protocol number 28; the flag travels as an int, 1 or
 * 0.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

public class ResultJob extends ProtocolMessage {
	
	private boolean success;
	
	private long value;
	
	public ResultJob(int jobNum, long protocolNum){
		// The sync token is always 0; protocolNum is ignored.
		super(jobNum, 0);
	}

	@Override
	protected String getPayload() {
		return "";
	}

	public long getValue(){
		return value;
	}	
	
	@Override
	public int getProtocolNumber() {
		return 28;
	}
	
	public boolean isSuccess(){
		return success;
	}

	@Override
	protected void readBody(InputStream is) throws ClientException, IOException {
		// Any value other than 1, such as 2 or -1, reads as failure.
		success = readInt(is) == 1;
		value = readLong(is);
	}
	
	@Override
	protected void processData(String x){
		
	}	

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		writeInt(os, success?1:0);
		writeLong(os, value);
	}
}
