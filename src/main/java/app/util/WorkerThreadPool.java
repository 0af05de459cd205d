package app.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.CacheCapacityException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.net.ResultListener;

/**
 * A pool of threads that hands each submitted holder to owner.onResult(holder) on one of
 * its threads. Idle threads end after a minute; they are daemon threads.
 */
public class WorkerThreadPool {

	private static final AtomicInteger poolNumber = new AtomicInteger();

	private final ResultListener owner;
	private final ThreadPoolExecutor executor;
	private int pending = 0; // submitted holders not yet handled

	/**
	 * @param owner receives every submitted holder
	 * @param threads number of threads, at least 1
	 * @throws CacheCapacityException if threads is less than 1
	 */
	public WorkerThreadPool(ResultListener owner, int threads) throws CacheCapacityException {
		if (threads < 1) {
			throw new CacheCapacityException("Invalid number of threads: " + threads);
		}
		this.owner = owner;
		final String prefix = "WorkerThreadPool-" + poolNumber.incrementAndGet() + "-";
		final AtomicInteger threadNumber = new AtomicInteger();
		executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, prefix + threadNumber.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Queues the holder; one of the pool's threads passes it to the owner.
	 */
	public void submit(final ThreadHolderBase holder) {
		synchronized (this) {
			pending++;
		}
		executor.execute(() -> {
			try {
				owner.onResult(holder);
			} catch (Throwable t) {
				LoggingFW.log(40000, this, "Error while handling a queued task: " + t.getMessage(), t);
			} finally {
				synchronized (WorkerThreadPool.this) {
					pending--;
					WorkerThreadPool.this.notifyAll();
				}
			}
		});
	}

	/**
	 * Waits until every submitted holder has been handled, at most ms milliseconds.
	 */
	public synchronized void waitForCompletion(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (pending > 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				LoggingFW.log(30000, this, "Timed out waiting for " + pending + " queued tasks");
				return;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
