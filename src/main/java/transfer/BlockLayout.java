package transfer;

public class BlockLayout {

	/**
	 * Example: 2500 bytes in 1000-byte blocks gives 3 blocks, the last of 500.
	 */
	public BlockLayout(final int blockSize, final long fileSize) {
		
		this.blockSize = blockSize;
		lastBlockSize = (int)(fileSize % blockSize);
		blockCount = (lastBlockSize == 0) ? fileSize/blockSize : fileSize/blockSize + 1;
		
		// If the last block size is 0 then the last block has a size equal to the regular block size.
		
		if (lastBlockSize == 0)
			lastBlockSize = blockSize;
	}
	
	public int blockSize;
	
	public long blockCount;
	
	public int lastBlockSize;
}
