package util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives the output of a running script: copies it to the given stream (may be null) and keeps the last line
 * so that a viewer can show it while the script runs. Closing it marks the script as finished.
 */
public class ScriptOutput extends OutputStream {
	private final OutputStream target;
	private final StringBuilder currentLine = new StringBuilder();
	private volatile String lastLine = "";
	private volatile boolean finished;

	public ScriptOutput(OutputStream target) {
		this.target = target;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (target != null) target.write(b);
		if (b == '\n' || b == '\r') {
			if (currentLine.length() > 0) lastLine = currentLine.toString();
			currentLine.setLength(0);
		} else {
			currentLine.append((char) b);
		}
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) throws IOException {
		if (target != null) target.write(buf, off, len);
		String text = new String(buf, off, len);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				if (currentLine.length() > 0) lastLine = currentLine.toString();
				currentLine.setLength(0);
			} else {
				currentLine.append(c);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (target != null) target.flush();
	}

	/** Returns the last complete line the script wrote, or the line being written */
	public synchronized String latestText() {
		return currentLine.length() > 0 ? currentLine.toString() : lastLine;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void close() throws IOException {
		finished = true;
		if (target != null) target.close();
	}
}
