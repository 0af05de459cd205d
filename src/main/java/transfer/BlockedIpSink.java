/*
 * Callback told of each blocked IP and its source, plus whether it is active.
 */
package transfer;

public interface BlockedIpSink {
	boolean isActive();
	void onBlocked(final String ipAddress, final int source);
}
