/*
 * Controller for a JavaFX dialog that compares one file's blocks between client and server and
 * reports the outcome, or that lists the JVM's system properties instead. setParams starts a
 * worker thread that calls BackupRunner.analyzeBlocks, passing this object as both event listener
 * and analysis view. Its setters, milestoneAchived and the list from getUnMatchingBlockList hold
 * the figures that buildResults turns into the text report. Text and status updates from any
 * thread are routed through helpers that hop onto the FX application thread, and most backup and
 * restore callbacks are deliberately empty.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.AnalysisView;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;

import com.velronia.syncrify.client.ClientException;

import app.util.CommonUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * This class analyzes the blocks on a file. It asks the server send the block matching data
 * and the client downloads it.
 */
public class BlockAnalyzerDialogFxController implements BackupEventListener2, AnalysisView, Initializable {

	@FXML private Label lblHeader;
	@FXML private Label lblStatus;
	@FXML private TextArea txtResults;
	@FXML private Button btnClose;
	@FXML private Button btnCopy;
	
	/**
	 * getUnMatchingBlockList hands out this list itself, so whoever fills it during the analysis
	 * sets both the non-matching count and the matching count. The capacity of 100 is only a
	 * starting size.
	 */
	private List<Integer> unMatchingBlockList = new ArrayList<Integer>(100);
	
	/**
	 * Both blockSize and deltaSize stay at -1 until their setters run, so a report built before
	 * that prints -1.
	 */
	private int blockSize = -1;
	private File fileOnClient;
	private long lmdOnClient = 0;
	private long lmdOnServer= 0;
	private long sizeOnClient = 0;
	private long sizeOnServer = 0;
	private long totalBlocks = 0;
	private long deltaSize = -1;
	/**
	 * Set by milestoneAchived. A milestone that never arrives leaves its field at 0, so the
	 * report's durations can come out negative or huge.
	 */
	private long timeProcessingStarted;
	private long timeServerSentBlocks;
	private long timeMatchingFinished;
	
	/**
	 * The close button's window is used as the owner, so this only works once the dialog's scene
	 * is showing.
	 */
	public boolean askAQuestion(String question) { return GlobFx.askYesNo(btnClose.getScene().getWindow(), question); }

	@Override
	public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {}
	
	@SuppressWarnings("unused")
	@FXML private void btnCopyClicked(ActionEvent event){
		// Selecting everything first makes copy put the whole report on the clipboard rather than
		// only the user's selection.
		txtResults.selectAll();
		txtResults.copy();
	}

	@Override
	public void buildResults() {
		StringBuffer answer = new StringBuffer();
		// The line break is fixed as CRLF here, while displaySysInfo uses
		// CommonUtils.lineSeparator.
		String NL = "\r\n";
		
		// Requires setParams to have stored fileOnClient first, otherwise getName is called on
		// null.
		answer.append("          File name: ").append(fileOnClient.getName()).append(NL);
		answer.append("     Size on client: ").append(CommonUtils.formatNumber(sizeOnClient)).append(" bytes. (").append(CommonUtils.formatFileSize(sizeOnClient)).append(")").append(NL);
		answer.append("     Size on server: ").append(CommonUtils.formatNumber(sizeOnServer)).append(" bytes. (").append(CommonUtils.formatFileSize(sizeOnServer)).append(")").append(NL);
		// Server time is milestone 1 minus milestone 0, and client time is milestone 2 minus
		// milestone 1.
		answer.append("Processing time SVR: ").append(timeServerSentBlocks - timeProcessingStarted).append(" ms").append(NL);
		answer.append("Processing time CLI: ").append(timeMatchingFinished - timeServerSentBlocks).append(" ms").append(NL);
		answer.append("     Time on client: ").append(CommonUtils.formatDateAndTime(lmdOnClient)).append(NL);
		answer.append("     Time on server: ").append(CommonUtils.formatDateAndTime(lmdOnServer)).append(NL);
		answer.append("       Total blocks: ").append(totalBlocks).append(NL);
		answer.append("         Block size: ").append(blockSize).append(" bytes").append(NL);
		// Matching blocks are derived, not counted. With 40 total blocks and 3 listed indexes, the
		// report shows 37.
		answer.append("    Matching blocks: ").append(totalBlocks - unMatchingBlockList.size()).append(NL);
		answer.append("Non-matching blocks: ").append(unMatchingBlockList.size()).append(NL);
		answer.append("         Delta size: ").append(CommonUtils.formatNumber(deltaSize)).append(" bytes").append(NL);
		
		// The non-matching indexes follow on their own line as a comma-separated list in
		// parentheses, for example (4, 17, 29). Nothing is appended when the list is empty.
		if (unMatchingBlockList.size() > 0) {
			answer.append(NL).append("(");
			
			for (int i=0; i< unMatchingBlockList.size(); i++) {
				if (i==0)
					answer.append(unMatchingBlockList.get(i));
				else
					answer.append(", ").append(unMatchingBlockList.get(i));
			}
			answer.append(")");
		}
		
		updateBodyText(answer.toString());
		// A single space, rather than an empty string, clears the status label.
		updateStatusBar(" ");
	}

	@Override
	public void decrementThreadCount() {}

	@Override
	public void displayError(String error) { updateBodyText(error); }

	@Override
	public void displayInfoMessage(String message) { updateBodyText(message); 	}

	@Override
	public void displayStatus(String message) { updateStatus(message); }

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {}

	@Override
	public int getPreferredHostIndex() { return 0; }

	@Override
	public List<Integer> getUnMatchingBlockList() { return unMatchingBlockList; }
	
	@FXML private void handleCloseClicked(ActionEvent event) {
		((Stage)btnClose.getScene().getWindow()).close();
	}

	@Override
	public void incrementThreadCount() {}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
		btnClose.setGraphic(ImageGallery.createIV("/images/closeWindow.png"));
		
		// Placeholder text stays until the worker thread reports a result or an error.
		txtResults.setText("Analyzing. Please wait...");
		lblStatus.setText("");
		
		txtResults.setWrapText(true);
		btnCopy.setText(LocalizedManager.getInstance().getMessage("BTN_COPY"));
		btnCopy.setGraphic(ImageGallery.createIV("/images/plugin.gif")); 
	}
	
	@Override
	public boolean isBackupAborted() { return false; }

	@Override
	public boolean isRestoreAborted() { return false; }

	@Override
	public void milestoneAchived(int milestone) {
		// Each milestone overwrites its timestamp with the current time, and any number other than
		// 0, 1 or 2 is ignored.
		if (milestone ==  0)
			timeProcessingStarted = System.currentTimeMillis();
		else if (milestone == 1)
			timeServerSentBlocks = System.currentTimeMillis();
		else if (milestone == 2)
			timeMatchingFinished = System.currentTimeMillis();
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {}

	/**
	 * Runs on the thread started by setParams, so a long analysis never blocks the UI.
	 */
	protected void runBlockDiffInAnotherThread(File selectedFile, File topLevelFolder, ClientProfile2 profile, String serverPath) {
		BackupRunner base = new BackupRunner(this);
		try {
			base.analyzeBlocks(profile, selectedFile, topLevelFolder, serverPath, this, profile.getEncryptionKey());
		} catch(ClientException e) {
			// A failure is both logged and shown in the body in place of the report, and it goes
			// through displayError so the text is updated on the FX thread.
			LoggingFW.log(40000, this, e.getMessage());
			displayError(e.getMessage());
		}
	}
	
	@Override
	public void setBlockSize(int blockSizeInBytes) { blockSize = blockSizeInBytes; }

	@Override
	public void setDeltaSize(long deltaSize) { this.deltaSize = deltaSize; }

	@Override
	public void setLMDOnClient(long lmdOnClient) { this.lmdOnClient = lmdOnClient; }

	@Override
	public void setLMDOnServer(long lmdOnServer) { this.lmdOnServer = lmdOnServer;}

	@Override
	public void setLogFile(File logFile) {}
	
	/**
	 * Sets the text directly instead of through updateBodyText, so it must be called on the FX
	 * thread. Properties are listed in the table's enumeration order, which is not sorted.
	 */
	public void displaySysInfo(){
		lblHeader.setText(LocalizedManager.getInstance().getMessage("MENU_SYS_INFO"));
		Properties props = System.getProperties();
		Enumeration<Object> keys = props.keys();

		StringBuffer buffer = new StringBuffer();
		buffer.append("JVM Path: "+ClientEnvironment.getInstance().getJvmPath()).append(CommonUtils.lineSeparator);

		while (keys.hasMoreElements()) {
			  String oneKey = keys.nextElement().toString();
			  String value = props.getProperty(oneKey);
			  buffer.append(oneKey + ": " + value).append(CommonUtils.lineSeparator);
		}
		
		txtResults.setText(buffer.toString());
	}
	
	/**
	 * Each call starts a new unmanaged thread, so calling it twice runs two analyses that write to
	 * the same fields.
	 */
	public void setParams(final File selectedFile, final File topLevelFolder, final ClientProfile2 profile, final String serverPath) {
		lblHeader.setText("Block Analyzer");
		
		// Stored before the thread starts, so the worker and buildResults both see the file.
		this.fileOnClient = selectedFile;
		Runnable task = new Runnable(){
			@Override public void run() {
				runBlockDiffInAnotherThread(selectedFile, topLevelFolder, profile, serverPath);
			}};
			
		(new Thread(task)).start();
	}

	@Override
	public void setSizeOnClient(long sizeOnClient) { this.sizeOnClient = sizeOnClient; }

	@Override
	public void setSizeOnServer(long sizeOnServer) { this.sizeOnServer = sizeOnServer; }

	@Override
	public void setTotalBlocks(int totalBlocks) { this.totalBlocks = totalBlocks; }

	/** This method updates the message in the main body of the dialog on the FX application thread */
	private void updateBodyText(String data) {
		final String dataFinal = data;
		Runnable task = new Runnable(){ @Override public void run() {	txtResults.setText(dataFinal);	}};
		
		// Running inline when already on the FX thread applies the text immediately. Otherwise
		// runLater queues it, because JavaFX controls may only be changed on that thread.
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {}

	@Override
	public void updatePercentComplete(int percentComplete) {}

	@Override
	public void updateStatus(String message) { updateStatusBar(message); }
	
	private void updateStatusBar(String statusValue){
		final String value = statusValue;
		Runnable task = new Runnable(){ @Override public void run() {	lblStatus.setText(value);	}};
		// Same thread hop as updateBodyText, because status messages can arrive from the worker
		// thread.
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}
}
