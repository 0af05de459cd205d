package app.util;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class NullSink extends OutputStream {

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
