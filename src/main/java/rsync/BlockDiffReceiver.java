package rsync;

import java.io.File;

/**
 * Receives the progress of matching a file's blocks against the blocks of another.
 */
public interface BlockDiffReceiver {

	void setStartTime(long startTime);

	void setInputFile(File inputFile);

	void setBlockSize(int blockSize);

	void setTotalBlocks(int totalBlocks);

	void setDanglingBytes(long danglingBytes);

	void setMatchedBlocks(int matchedBlocks);

	void setProcessedBytes(long processedBytesSoFar);

	void markFinished();
}
