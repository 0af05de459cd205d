package rsync;

/**
 * Told which entry of a delta is being applied.
 */
public interface ProgressListener {

	void setIteration(int iteration);
}
