/*
 * Receives percent-done and current-item text updates, each keyed by a job number.
 */
package app.net;

public interface ProgressListener {
    void updatePercentDone(int jobNumber, int percentComplete);
    void updateCurrentlyProcessing(int jobNumber, String message);
}
