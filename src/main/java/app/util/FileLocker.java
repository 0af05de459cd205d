package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * <pre>
 * Class to temporarily lock a file for use in validation and verification, all the while keeping file in use so that another client does not come in and start modifying
 * the file by overwriting the contexts.
 *
 * </pre>
 */
public class FileLocker {

	/**
	 * One instance holds at most one lock at a time. acquire rejects a second lock until release
	 * is called.
	 */
	private FileChannel channel = null;
	private String errorMessage;
	private FileLock lock = null;

	/**
	 * <pre>
	 * Returns true if the lock can be acquired. The lock is released again right away so that rest of the code can make use 
	 * of the file. Returns true for a null file.
	 * 
	 * </pre>
	 * 
	 * @param candidate
	 * @return
	 */
	public boolean canLock(File candidate) {
		// A null file counts as lockable.
		if (candidate == null) return true;

		return canLock(candidate.toPath());
	}

	/**
	 * <pre>
	 * 
	 * Returns true if the file can be locked. 
	 * </pre>
	 * 
	 * @param onePath
	 * @return
	 */
	public boolean canLock(Path onePath) {
		try {
			// If this instance already holds a lock, acquire throws and false is returned without
			// releasing the existing lock.
			boolean answer = acquire(onePath);			
			release();
			return answer;
		} catch (ClientException e2) {
			return false;
		}
	}

	/**
	 * <pre>
	 * Attempts to acquire an exclusive lock on the specified file.
	 * 
	 * After the work is done, call {@link #release()}
	 * 
	 * </pre>
	 * 
	 * @param candidate
	 * @return true if the lock was acquired
	 * @throws ClientException if this instance already holds a lock
	 */
	public boolean acquire(Path candidate) throws ClientException {

		if (this.lock != null || this.channel != null) throw new ClientException("File is already locked");

		try {
			if (OsDetector.isWindows()) {				
				// WRITE is needed because tryLock takes an exclusive lock, which requires a
				// writable channel.
				channel = FileChannel.open(candidate, new OpenOption[] {StandardOpenOption.READ, StandardOpenOption.WRITE });
			} else {
				channel = FileChannel.open(candidate, new OpenOption[] { StandardOpenOption.READ, StandardOpenOption.WRITE });
			}

			// Returns null when another program holds an overlapping lock. A lock already held in
			// this JVM throws instead, and the catch below turns that into false.
			lock = channel.tryLock();

			if (lock != null) return true;
			release();
			return false;

		} catch (Exception e) {
			// The channel is closed on any failure so that this instance can call acquire again.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e2) {
				}
				channel = null;
			}
			LoggingFW.log(10000, "FileLocker", "Unable to lock file: " + candidate.toFile().getAbsolutePath() + ". " + e.getMessage());
			this.errorMessage = e.getMessage();
			return false;
		}

	}

	/**
	 * <pre>
	 * Releases the lock on the file.
	 * 
	 * </pre>
	 */
	public void release() {

		try {
			if (lock != null) lock.release();
			if (channel != null) channel.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to release lock. " + e.getMessage());
			this.errorMessage = e.getMessage();
		}
		// Cleared even when closing fails, so the next acquire is not blocked.
		lock = null;
		channel = null;

	}

}
