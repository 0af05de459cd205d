package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import app.util.CommonUtils;

/**
 * Forwards each log event, formatted as a single line, to a log viewer
 * together with the logger name and the level.
 */
public class LogViewerAppender extends AppenderSkeleton 
{
	private BlockAnalysisListener viewer;

	public LogViewerAppender(BlockAnalysisListener viewer) {
		this.viewer = viewer;
	}

	@Override
	protected void append(LoggingEvent event) 
	{
		// Any failure here drops the event, including a null message or a failing viewer. The
		// logging caller never sees the exception.
		try
		{
			// Produces "LEVEL: <date and time> - message".
			StringBuilder sb = new StringBuilder();
			sb.append(event.getLevel().toString());
			sb.append(": ").append(CommonUtils.formatDateAndTime(event.timeStamp));
			sb.append(" - ").append(event.getMessage().toString());

			// The level is passed again as its log4j integer so the viewer can filter on it.
			this.viewer.onLogEvent(sb.toString(), event.getLoggerName(), event.getLevel().toInt());
		}
		catch(Exception ex)
		{
			// There is nothing we can do here.
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
	}


}
