/*
 * Collects log4j events in memory as text formatted by the constructor's layout. Flush or close
 * writes everything collected so far to one timestamped file.
 */
package com.velronia.commons.util.logging;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import app.util.CommonUtils;

public class BufferedFileAppender extends AppenderSkeleton 
{
	private Layout layout;
	private File file;
	StringBuffer buffer = new StringBuffer();
	

	public BufferedFileAppender(Layout layout, String filename) {
		this.layout = layout;
		int lastDot = filename.lastIndexOf('.');
		if (lastDot > 0) {
			// With the clock at 123 ms, "app.log" becomes "app_123.log". A name with no dot, or
			// only a leading dot, is kept as given.
			String modifiedFileName = filename.substring(0, lastDot) + "_" + System.currentTimeMillis() + filename.substring(lastDot);
			this.file = new File(modifiedFileName);
		} else {
			this.file = new File(filename);
		}
	}

	@Override
	public void close() {
		flush();
	}
	
	public void flush() {
		StringBuffer oldBuffer = this.buffer;
		this.buffer = new StringBuffer();
		CommonUtils.writeString(this.file, oldBuffer.toString(), "UTF-8");
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
	
	@Override
	protected void append(LoggingEvent event) {
		// Once the buffer passes 20,971,520 characters, its text is dropped without being written,
		// before the new event is added.
		if (buffer.length() > 20*1024*1024) {	// Some 20 MB
			buffer = new StringBuffer(); 
		}
		buffer.append(this.layout.format(event));
	}
}
