package app.net;

public interface ProgressListener {
    void updatePercentDone(int done, int total);
    void updateCurrentlyProcessing(int done, String msg);
}
