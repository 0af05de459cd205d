package com.velronia.syncrify.client;

import app.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProfileFetchException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes the block difference operations
 */
public class BlockDiffEngine implements BackupEventListener2, AnalysisView {
	
	// Attributes
	private int blockSize 				= -1;
	private String resultMessage;
	private long deltaSize 				= -1;
	private boolean completed;
	private String errorMessage;
	private File selectedFile;					// The file selected by user for analysis
	private long lastModifiedOnClient 	= 0;
	private long lastModifiedOnServer 	= 0;
	private long sizeOnClient 	= 0;
	private long sizeOnServer 	= 0;
	private String statusMessage;
	private long clientEndTime;
	private long startTime;				// Start time. Recorded at milestone 0
	private long serverEndTime;
	private long totalBlocks = 0;
	/**
	 * getUnMatchingBlockList returns this same instance, so entries added through it are what
	 * buildResults counts and lists.
	 */
	private List<Integer> unmatchingBlocks = new ArrayList<>(100); 
	
	
	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
	}

	/**
	 * Method defined in interface. Not used here.
	 */
	@Override
	public void setLogFile(File logFile) {
		
	}
	
	/**
	 * Start executing block diff in a separate thread.
	 * @param selectedFile
	 * @param topLevelFolder
	 * @param profile
	 * @param serverPath
	 */
	public void startBlockDiff(File selectedFile, File topLevelFolder, ClientProfile2 profile, String serverPath) {
		// Stored before the thread starts because buildResults reads the file name from it.
		// buildResults must therefore not run before startBlockDiff.
		this.selectedFile = selectedFile;
		// Spawn the block diff in another thread..
		Runnable task = new Runnable() {
			@Override
			public void run() {
				LoggingFW.log(10000, "BlockAnalyzerEngine", "Running BlockDiff Wizard");
				// runBlockDiff catches every Throwable, so the "completed" log line and the
				// completed flag are always reached on this thread.
				runBlockDiff(selectedFile, topLevelFolder, profile, serverPath);
				LoggingFW.log(10000, "BlockAnalyzerEngine", "BlockDiff completed.");
			}
		};
		(new Thread(task)).start();
	}
	
	/**
	 * Build the results text, based on the values fetched from the backup engine. 
	 */
	@Override
	public void buildResults() {
		// Reads whatever the runner reported through the setters and milestones. Fields never
		// reported keep their initial values (-1 or 0).
		StringBuffer answer	= new StringBuffer();
		String NL			= "\r\n";
		answer.append("          File name: ").append(selectedFile.getName()).append(NL);
		
		answer.append("     Size on client: ").append(CommonUtils.formatNumber(sizeOnClient)).append(" bytes. (").append(CommonUtils.formatFileSize(sizeOnClient)).append(")").append(NL);
		answer.append("     Size on server: ").append(CommonUtils.formatNumber(sizeOnServer)).append(" bytes. (").append(CommonUtils.formatFileSize(sizeOnServer)).append(")").append(NL);
		// Server time runs from milestone 0 to 1 and client time from 1 to 2. For example,
		// milestones at 1000, 1600 and 1900 ms give SVR 600 ms and CLI 300 ms.
		answer.append("Processing time SVR: ").append(serverEndTime-startTime).append(" ms").append(NL);
		answer.append("Processing time CLI: ").append(clientEndTime-serverEndTime).append(" ms").append(NL);
		
		answer.append("     Time on client: ").append(CommonUtils.formatDateAndTime(lastModifiedOnClient)).append(NL);
		answer.append("     Time on server: ").append(CommonUtils.formatDateAndTime(lastModifiedOnServer)).append(NL);
		answer.append("       Total blocks: ").append(totalBlocks).append(NL);
		answer.append("         Block size: ").append(blockSize).append(" bytes").append(NL);
		// Matching is derived rather than reported. For example, 50 total blocks with 3 unmatched
		// entries gives 47.
		answer.append("    Matching blocks: ").append((totalBlocks - unmatchingBlocks.size())).append(NL);
		answer.append("Non-matching blocks: ").append(unmatchingBlocks.size()).append(NL);
		answer.append("         Delta size: ").append(CommonUtils.formatNumber(deltaSize)).append(" bytes");
		answer.append(NL); 
		// After a blank line the indices print as "(4, 9, 17)". Nothing is printed when the list
		// is empty.
		if (unmatchingBlocks.size() > 0) {
			answer.append(NL).append("(");
			for (int i = 0; i < unmatchingBlocks.size(); i++) {
				if (i == 0) {
					answer.append(unmatchingBlocks.get(i));
				} else {
					answer.append(", ").append(unmatchingBlocks.get(i));
				}
			}
			answer.append(")");
		}
		
		LoggingFW.log(20000, this, "Results completed for BlockDiff Wizard.");
		
		resultMessage = answer.toString();
		// Status is cleared once the results text replaces any earlier info message.
		this.statusMessage = "";
	}

	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public void incrementThreadCount() { }

	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public void decrementThreadCount() { }

	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public boolean isBackupAborted() {
		return false;
	}

	/**
	 * Method defined in the interface. Not used here
	 */
	@Override
	public int getPreferredHostIndex() {
		// The runner is always given host index 0.
		return 0;
	}

	/**
	 * Stores the message as the result text.
	 */
	@Override
	public void displayInfoMessage(String message) {
		// Overwritten again by buildResults, so an info message only lasts until the results are
		// built.
		this.resultMessage = message;
	}

	/**
	 * Stores the message as the status text.
	 */
	@Override
	public void updateStatus(String message) {
		this.statusMessage = message;
	}

	/**
	 * Method defined in the interface. Not used here.
	 */
	@Override
	public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag,
			String errorRecipient, boolean htmlReport) {
		
	}

	/**
	 * Method defined in the interface. Not used here
	 * @param filePath
	 * @param actionType
	 */
	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {		
	}
	
	/**
	 * Method defined in the interface.
	 */
	@Override
	public void setBlockSize(int blockSizeInBytes) {
		blockSize = blockSizeInBytes;		
	}

	/**
	 * Method defined in the interface.
	 */
	@Override
	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;		
	}
	
	/**
	 * Method defined in the interface.
	 */
	@Override
	public void setLMDOnClient(long lmdOnClient) {
		lastModifiedOnClient = lmdOnClient;
	}

	/**
	 * Method defined in the interface.
	 */
	@Override
	public void setLMDOnServer(long lmdOnServer) {
		lastModifiedOnServer = lmdOnServer;
	}
	
	/**
	 * Returns the result text.
	 */
	public String getResultMessage() {
		return this.resultMessage;
	}
	
	/**
	 * Returns the last error message.
	 */
	public String getErrorMessage() {		
		return this.errorMessage;
	}

	/**
	 * Method defined in the interface.
	 */
	@Override
	public void displayError(String message) {
		this.errorMessage = message;
	}

	/**
	 * Returns the current status text.
	 */
	public String getStatusMessage() {
		return this.statusMessage;
	}

	/**
	 * Records the time of each milestone: 0 = start, 1 = server done, 2 = client done.
	 */
	@Override
	public void milestoneAchived(int milestone) {
		// Any other milestone number is ignored.
		if (milestone == 0) {
			this.startTime = System.currentTimeMillis();
		} else if (milestone == 1) {
			this.serverEndTime = System.currentTimeMillis();
		} else if (milestone == 2) {
			this.clientEndTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}
	
	/**
	 * Returns true once the block diff run has finished.
	 */
	public boolean isCompleted() {
		return completed;
	}
	
	@Override
	public List<Integer> getUnMatchingBlockList() {
		return unmatchingBlocks;
	}

	/**
	 * Runs the block diff on the calling thread and marks it completed when done.
	 */
	protected void runBlockDiff(File selectedFile, File topLevelFolder, ClientProfile2 profile, String serverPath) {
		BackupRunner base = new BackupRunner(this);
		// Reset for each run and set true whether the run succeeded or failed. Callers must check
		// getErrorMessage to tell the two apart.
		completed = false;
		
		try {
			// This object is passed both as the runner's listener and as the view argument.
			base.analyzeBlocks(profile, selectedFile, topLevelFolder, serverPath, this, profile.getEncryptionKey());
		} catch (ProfileFetchException pfe) {
			LoggingFW.log(40000, this, pfe.getMessage());
			displayError(pfe.getMessage());
		} catch (Throwable th) {
			LoggingFW.log(40000, this, th.getClass().getName() + " occurred while matching blocks: " + th.getMessage());
			displayError(th.getMessage());
		}
		completed = true;
	}

	/**
	 * @param sizeOnClient the size on client to set
	 */
	@Override
	public void setSizeOnClient(long sizeOnClient) {
		this.sizeOnClient = sizeOnClient;
	}

	/**
	 * @param sizeOnServer the size on server to set
	 */
	@Override
	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	/** {@inheritDoc} */
	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {}

	/** {@inheritDoc} */
	@Override
	public void updatePercentComplete(int percentComplete) {}

	@Override
	public void displayStatus(String message) {
		// Writes the same field as updateStatus.
		this.statusMessage = message;
	}
}
