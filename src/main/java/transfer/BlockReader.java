/*
 * Reads a file in order, in fixed-size blocks laid out by BlockLayout, and returns null once every
 * block has been read.
 */
package transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BlockReader {

	private BlockLayout layout;
	private BufferedInputStream input;
	private int currentBlock = 1;
	
	public BlockReader(final File theFile, final int blockSize) throws FileNotFoundException {
		layout = new BlockLayout(blockSize, theFile.length());
		input = new BufferedInputStream(new FileInputStream(theFile));
	}
	
	public long getBlockCount() {
		return layout.blockCount;
	}
	
	/**
	 * With block size 1000 and a 2500-byte file, calls return 1000, 1000 and then 500 bytes, and
	 * after that null. An empty file gives null at once. A short read closes the stream and
	 * throws, and the stream also closes after the last block.
	 */
	public byte [] readNextBlock() throws IOException {
		
		// Done?
		if (currentBlock > layout.blockCount)
			return null;
		
		// Block size
		int currentBlockSize = 0;
		if (currentBlock < layout.blockCount)
			currentBlockSize = layout.blockSize;
		else
			currentBlockSize = layout.lastBlockSize;
		
		// Read the bytes
		byte [] output = new byte[currentBlockSize];
		int bytesRead = input.read(output, 0, currentBlockSize);
		if (bytesRead != currentBlockSize) {
			input.close();
			throw new IOException("Unable to read entire block. Expected block size: " + currentBlockSize + ", actual: "+ bytesRead);
		}
		
		currentBlock++;
		
		// Close the stream if done.
		if (currentBlock > layout.blockCount)
			input.close();
		
		// Done
		return output;		
	}
}
