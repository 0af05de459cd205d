package app.net;

/**
 * Receives the progress of a download.
 */
public interface DownloadListener {
    void onProgress(long totalLength, long downloadedSoFar);
}
