package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Note that this class is not thread safe. Do not provide an instance of this class to more
 * than one thread at a time. 
 * 
 * 
 */
public class LineCapturingStream extends OutputStream  {
	
	private OutputStream downstream;
	private ByteArrayOutputStream lineBuffer;
	private String lastLine;
	private boolean closed=false;
	
	/**
	 * Constructor. 
	 */
	public LineCapturingStream(OutputStream original) {
		downstream = original;
		lineBuffer = new ByteArrayOutputStream();
	}
	
	@Override
	public void close() {
		// The stream is marked closed even if the downstream close fails. write() does not check
		// this flag.
		closed=true;
		if (downstream!=null) {
			try {
				downstream.close();
			} catch (IOException ioe) {
				// Just ignore the exception. We do not want to further interrupt the flow. 
			}
		}
	}
	
	/**
	 * Returns the status of the stream
	 */
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		// Short circuit (most likely). 
		if (oneByte == '\n') {
			// Process the generated buffer
			try {
				// trim also drops the '\r' of a CRLF line ending.
				lastLine = new String(lineBuffer.toByteArray(),"UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				// We will fall back to the default system encoding
				lastLine = new String(lineBuffer.toByteArray()).trim();
			}
			// Bytes after the last '\n' stay here and do not appear in lastLine until the next
			// newline.
			lineBuffer = new ByteArrayOutputStream();
		}else {
			// This is just an intermediate byte.
			lineBuffer.write(oneByte);
		}
		if (downstream!=null) {
			downstream.write(oneByte);
		}
		
	}

	public String getLastLine() {
		// This returns "" until the first newline has been written.
		return lastLine==null? "" : lastLine;
	}
}
