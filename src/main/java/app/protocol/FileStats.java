/*
 * Carries message 21, which holds a file's size and last modified time as longs followed by its
 * name, with an empty payload.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

/**
 * This message contains a file's size, last modified date and file name.
 */
public class FileStats extends ProtocolMessage {
	
	private long size, lastModified;
	private String fileName;
	
	public FileStats(int jobNumber, long syncToken) {
		super();
		
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	public long getSize(){
		return size;
	}
	
	public long getLastModified(){
		return lastModified;
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 21;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException,
			IOException {
		
		// The read order matches writeBody: two longs first, then the name string.
		size = readLong(input);
		lastModified = readLong(input);
		fileName = readString(input, 1048576);
	}

	@Override
	protected void processData(String data) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeLong(output, size);
		writeLong(output, lastModified);
		// A null name is sent as an empty string, so the reader always finds a string after the
		// two longs.
		writeString(output, fileName==null?"":fileName);
	}

}
