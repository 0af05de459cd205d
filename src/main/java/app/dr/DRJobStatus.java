/*
 * Holds process-wide counters for a replication job (files, bytes and failures) along with timing
 * and target details. It formats them as a multi-line report while running, or as a one-line
 * summary otherwise. No method here sets the running flag, the start time, the target URL or the
 * current folder; the flag is package-visible and startTime is public.
 */
package app.dr;

import app.util.CommonUtils;

public class DRJobStatus {

	private static DRJobStatus instance = null;

	public static DRJobStatus getInstance() {
		if (instance == null) {
			instance = new DRJobStatus();
		}

		return instance;
	}

	boolean running = false;
	public long startTime;
	private long lastFinishTime;

	private String slaveServerUrl;
	private long fileCount;
	private long byteCount;
	private long failureCount;
	String currentFolder;

	private DRJobStatus() {

	}

	/**
	 * Increments are dropped while no job is running, so the counts only cover the active job.
	 */
	synchronized public void incrementFailures() {
		if (running)
			failureCount++;
	}

	synchronized public void incrementFiles() {
		if (running)
			fileCount++;
	}

	synchronized public void addBytes(long totalBytes) {
		if (running)
			byteCount += totalBytes;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		if (running) {
			buffer.append("   Slave server URL: ").append(slaveServerUrl)
					.append(CommonUtils.lineSeparator);
			buffer.append("      Running since: ")
					.append(CommonUtils.formatDateAndTime(startTime)).append(CommonUtils.lineSeparator);

			buffer.append("        Total files: ")
					.append(CommonUtils.formatNumber(fileCount)).append(CommonUtils.lineSeparator);
			buffer.append("        Total bytes: ")
					.append(CommonUtils.formatNumber(byteCount)).append(" (")
					.append(CommonUtils.formatFileSize(byteCount)).append(")")
					.append(CommonUtils.lineSeparator);
			buffer.append("Current folder path: ").append(currentFolder)
					.append(CommonUtils.lineSeparator);

		} else {
			buffer.append("No job is currently running.");
			// A zero finish time means no job has finished yet; elapsed is finish minus start, so
			// a start at 1000 ms and a finish at 61000 ms gives 60000 ms.
			if (lastFinishTime > 0L) {
				buffer.append(" Last job finished on ")
						.append(CommonUtils.formatDateAndTime(lastFinishTime))
						.append(". It ran for: ").append(CommonUtils.formatElapsed(lastFinishTime - startTime));
			}
		}

		return buffer.toString();
	}
}
