/*
 * Turns transfer callbacks into percentage updates for a BlockedIpSink viewer, measured by the
 * bytes of one file or by the count of finished files.
 */
package transferprogress;

import transfer.BlockedIpSink;
import transfer.TransferListener;

import java.io.File;

public class TransferProgress implements TransferListener {
	
	/**
	 * When set and non-empty, percentages are by bytes of this file; otherwise they are by file
	 * count.
	 */
	File file;
	/**
	 * Incremented both by onStart and by each setTotalBytes call in count mode.
	 */
	int completedCount = 0;
	long bytesDone = 0;
	int totalFiles;

	BlockedIpSink viewer;

	public TransferProgress(BlockedIpSink viewer, File theFile) {
		this.viewer = viewer;
		this.file = theFile;
		this.totalFiles = 1;
	}

	public TransferProgress(BlockedIpSink viewer, int totalFiles) {
		this.viewer = viewer;
		this.totalFiles = totalFiles;
	}

	/**
	 * Reports the active state of the viewer to the transfer.
	 */
  @Override
  public boolean isCancelled() {
	  return viewer.isActive();
  }
	
  @Override
  public void setTotalBytes(long bytes) {
		// Each call adds to a running total, so the argument acts as a delta: for a 1000 byte
		// file, two calls of 250 report 25 and then 50.
		bytesDone += bytes;

		if (file == null || file.length() == 0) {
			if (totalFiles <= 0) {
				// Safety check to avoid divide by zero
				return;
			}
			completedCount ++;
			// Integer division: with totalFiles 3, counts 1, 2 and 3 give 33, 66 and 100.
			int percent = (completedCount*100) / totalFiles ;
			viewer.onBlocked(null, percent);
		} else {
			int percent = (int) (bytesDone*100 / file.length()) ;
			viewer.onBlocked(file.getName(), percent);
		}
  }

  @Override
  public void onStart() {
    completedCount ++;
  }

  @Override
  public void onFinish() { } 

	// / These methods are NOT required.
	
  @Override
  public void setBytesDone(long blockNum) { }
  @Override
  public void setBlockSize(long length) { }
  @Override
  public void setElapsed(long lmd) {}
  @Override
  public void setPercent(int pSize) { }
  @Override
  public void setRate(long transferredSoFar) { }
  @Override
  public void setRetries(long blocks){
  	
  }
}
