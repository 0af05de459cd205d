/*
 * Callback that a transfer polls for cancellation and feeds with start, finish, byte counts,
 * timing, retries, rate and percent.
 */
package transfer;

public interface TransferListener {
	boolean isCancelled();

	void setTotalBytes(final long totalBytes);
	void onStart();
	void onFinish();
	
	void setBytesDone(final long tBytesDone);	
	void setBlockSize(final long akrBlockS);
	void setElapsed(final long timeE);
	void setRetries(final long timeRetries);
	void setRate(final long avgTransferR);
	void setPercent(final int amt);
}
