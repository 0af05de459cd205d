package rsync;

/**
 * Shown how far the matching of a file's blocks has come.
 */
public interface ProgressViewer {

	void update(int totalBlocks, int currentBlock, int matchedBlocks);
}
