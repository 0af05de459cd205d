package app.util;

/**
 * Base of a task that is queued to a WorkerThreadPool. It remembers the thread that created it,
 * so that the handler can tell whether it runs in another thread.
 */
public abstract class ThreadHolderBase {

	private final String threadName = Thread.currentThread().getName();

	/**
	 * @return name of the thread that created this holder
	 */
	public String getThreadName() {
		return threadName;
	}
}
