package com.velronia.syncrify.client;

import java.util.List;

/**
 * Receives the results of a block analysis of one file (client copy against server copy)
 * from the backup engine and builds the text shown to the user.
 */
public interface AnalysisView {

	/** Milestones: 0 = started, 1 = server done, 2 = client done. */
	public void milestoneAchived(int milestone);

	public void setBlockSize(int blockSizeInBytes);

	public void setTotalBlocks(int totalBlocks);

	public void setDeltaSize(long deltaSize);

	public void setLMDOnClient(long lmdOnClient);

	public void setLMDOnServer(long lmdOnServer);

	public void setSizeOnClient(long sizeOnClient);

	public void setSizeOnServer(long sizeOnServer);

	/** The engine adds the numbers of the blocks that did not match to this list. */
	public List<Integer> getUnMatchingBlockList();

	public void updateStatus(String message);

	public void displayError(String message);

	/** Called once all values are set. */
	public void buildResults();
}
