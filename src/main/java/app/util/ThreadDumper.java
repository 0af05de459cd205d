package app.util;

import java.util.Map;

/**
 * Writes the stack traces of all live threads as text.
 */
public class ThreadDumper {

	public static String getThreadDump() {
		String NL = "\r\n";
		StringBuilder dump = new StringBuilder(8192);
		dump.append("Thread dump at ").append(new java.util.Date()).append(NL).append(NL);
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread t = entry.getKey();
			dump.append('"').append(t.getName()).append('"').append(t.isDaemon() ? " daemon" : "")
				.append(" prio=").append(t.getPriority()).append(" id=").append(t.getId())
				.append(" ").append(t.getState()).append(NL);
			for (StackTraceElement element : entry.getValue()) {
				dump.append("\tat ").append(element).append(NL);
			}
			dump.append(NL);
		}
		return dump.toString();
	}
}
