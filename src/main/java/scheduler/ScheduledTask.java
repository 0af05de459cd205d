package scheduler;

/**
 * A task scheduled by <code>TaskScheduler</code>
 */
public
interface ScheduledTask {

	public
	String getName();

	/**
	 * programTerminating is true for a final run before shutdown; the scheduler's own thread
	 * always passes false.
	 */
	public
	void run(boolean programTerminating);
}
