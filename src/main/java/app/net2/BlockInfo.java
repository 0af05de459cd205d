package app.net2;

/**
 * Receives the progress of a download, block by block.
 */
public interface BlockInfo {
    /**
     * @param contentLength expected length of the content, -1 if unknown
     * @param soFar bytes received so far
     * @param bytesRead bytes received in this block
     * @return false to stop the download
     */
    boolean onProgress(long contentLength, long soFar, int bytesRead);
}
