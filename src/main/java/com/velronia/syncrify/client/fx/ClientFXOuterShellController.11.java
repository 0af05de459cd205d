package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.FileDiffReporter2;
import com.velronia.syncrify.client.RestoreOptions;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.TransferStatus;
import com.velronia.syncrify.client.LocalizedResourceResolver;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ClientProfile2;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import app.util.CommonUtils;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	private Scene theScene;
	
	@FXML
	private Button btnSave;
		
	// The Java rep of the profile that's bound to the currently selected link
	private ClientProfile2 currentProfile;
	// After the user selects files, we will suggest this location as the default for next selection.  
	private String lastSelectedLocationWhenChosingFiles;
	private String selFilterFromServer;
	private FileDiffReportController theFileDiffReportController;
	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	
	protected void restoreOneFolder(File selectedFile, RestoreOptions results) {
		
		File topLevelFolderForSelectedEntry = new File(getSelectedTopLevelFolderPath());
		
		// If restore folder is changed, we always do it the multi-thread way. 
		if (results.isRestoreFolderChanged()) {
			restoreSelectedFolderWithVersionsMT(new ClientProfile2(currentProfile.getProfileName()), topLevelFolderForSelectedEntry, selectedFile, results, null);
		} else {
		    restoreSelectedFoldersAndFilesToSameFolder(topLevelFolderForSelectedEntry, selectedFile, results.isRecursive(), null, results.isDoNotRestoreDeletedFiles());
		}
	}

	
	protected void restorePreviousVersionsOfAFile() {
		try {
	 		FXMLLoader loader = new FXMLLoader(getClass().getResource("VersionDialog.fxml"));
			Parent root = (Parent) loader.load();
			VersionDialogController viewController = (VersionDialogController) loader.getController();
			if(viewController!=null){
		 			String selectedTopLevelFolder = getSelectedTopLevelFolderPath();
		 			File selectedFile = getSelectedFile();
		 			viewController.fetchVersionsMT(currentProfile, selectedTopLevelFolder, selectedFile, this);
			}
	
	 		Stage aStage = new Stage();
			Scene scene = new Scene(root);
			
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("VDLG_WINDOW_TITLE"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load FileViewerFx. " + e.getMessage());        
		}

	}
	
	private void restoreSelectedFile() {
	 		
		try {
			File selectedFile = getSelectedFile();
			if (selectedFile==null) {
				return;
			}
			
	 		FXMLLoader loader = new FXMLLoader(getClass().getResource("SingleFileRestore.fxml"));
			Parent root = (Parent) loader.load();
			SingleFileRestoreController viewController = (SingleFileRestoreController) loader.getController();

	 		Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);			
			aStage.initStyle(StageStyle.UTILITY);
			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			
			if(viewController!=null){
				// The restore runs in a separate thread, started once the dialog is closed. 
				final ClientOptions results = viewController.getRestoreOptions();
				if (results.enabled) {
					Runnable task = new Runnable() {
						@Override
						public void run() {
							restoreOneFile(selectedFile, results);
						}
					};
					// Starting Thread 
					new Thread(task).start();
					
				}
			}
		
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load FileViewerFx. " + e.getMessage());        
		}
	}
	
	private boolean restoreSelectedFile(File selectedFile, File targetFile, String currentTopFolderName,  DataOutputStream dosIncludedFiles, BackupSelectionEntry tempIncludedFileHolder) {
	  	BackupRunner runner = new BackupRunner(this);
	  	return runner.restoreFile(new ClientProfile2(currentProfile.getProfileName()), selectedFile, targetFile, currentTopFolderName, dosIncludedFiles, tempIncludedFileHolder, currentProfile.getEncryptionKey());
	}
	
	protected void restoreSelectedFolder() {

		try {
			File selectedFile = getSelectedFile();
			if (selectedFile==null) {
				return;
			}
			
	 		FXMLLoader loader = new FXMLLoader(getClass().getResource("SingleFolderRestore.fxml"));
			Parent root = (Parent) loader.load();
			SingleFolderRestoreController viewController = (SingleFolderRestoreController) loader.getController();

	 		Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);			
			aStage.initStyle(StageStyle.UTILITY);
			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			viewController.setSelectedFile(selectedFile, currentProfile.getVersionsToKeep()>0);
			scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

		 	final SingleFolderRestoreResults results  = viewController.getTheResults();
		 	results.setOriginalFolderPath(selectedFile.getAbsolutePath());
		 	results.setVersioningEnabled(currentProfile.getVersionsToKeep() > 0); 
			if (results.restoreConfirmed) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						restoreOneFolder(selectedFile, results);
					}
				};
				// Starting Thread 
				new Thread(task).start();
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load FileViewerFx. " + e.getMessage());        
		}
		
	}
	
	/**
	 * Restores the files with entire path in one folder
	 */
	private void restoreSelectedFoldersAndFilesToSameFolder(final File topLevelFolderForSelectedEntry, final File selectedFile, final boolean singleFolderBackupRecursive, 
			final BackupSelectionEntry holderForPlugin, final boolean doNotRestoreDeletedFiles) {
		if (!selectedFile.exists()) {
			selectedFile.mkdirs();
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(topLevelFolderForSelectedEntry, selectedFile, singleFolderBackupRecursive, holderForPlugin, doNotRestoreDeletedFiles);
			}
		};
		
		// Starting Thread 
		new Thread(task).start();
	}
	
	private void restoreSelectedFolderTreeMT(File topLevelFolderForSelectedEntry, File selectedFile, boolean singleFolderBackupRecursive, BackupSelectionEntry holderForPlugin, boolean doNotRestoreDeletedFiles) {

		ClientProfile2 copy = new ClientProfile2(currentProfile.getProfileName());	
		File original = copy.getProfileFile();
		// Keep a copy of the profile file so it can be put back once the restore is done
		File backup = new File(original.getAbsoluteFile() + ".copy");
		try {
			CommonUtils.copyFile(original, backup);
		} catch (IOException e1) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to copy " + original.getAbsolutePath() + " to " + backup.getAbsolutePath());
		}
				
		long lmdForProfile = original.lastModified();
		
		if (holderForPlugin!=null) {
			copy.getIncludedObjects().add(holderForPlugin);
		}
		
		copy.setDirection(2);
		copy.setDeleteFromServer(false);
		copy.setUseVss(false);
		copy.save(false);
		copy.setDeleteFilesAfterBackup(false);
		copy.setRestoringSelectedFolder(true);
				
		try {
			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, false, copy, doNotRestoreDeletedFiles);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
			return;
		} finally {
			if (!original.delete()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to delete original profile file. Cannot rename " + backup.getAbsolutePath() +  " to " + original.getAbsolutePath());
			} else { 
				backup.renameTo(original);
				original.setLastModified(lmdForProfile);
			}

			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);
		}
	}
	
	private TransferStatus restoreSelectedFolderWithVersions(ClientProfile2 oneProfile, File topLevelFolderForSelectedEntry, File selectedFile, RestoreOptions params, RestorePlugin selectedPlugin) {
		
		int saveStatus = saveProfileIfNecessary(false);
		if (saveStatus>0) {
			return new TransferStatus();
		}

		BackupRunner runner = new BackupRunner(this);
		String selectedProfile = oneProfile.getProfileName();
		runner.setRestoring(true);

		if (oneProfile.isValid()) {			

			// Lock the profile
			if (!oneProfile.acquireLock(true)) {
				
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile " + oneProfile.getProfileName());
				
				// A lock younger than three hours stops the restore; an older one lets the user decide
				File lockFile = oneProfile.getLockFile();
				if (lockFile.lastModified() >= System.currentTimeMillis() - 3 * 60 * 60 * 1000) {
					displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new TransferStatus();
				} else {
					String question = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF", CommonUtils.formatDateAndTime(lockFile.lastModified()));
					if (!askAQuestion(question)) {
						return new TransferStatus();
					}
				}
			}
			
			StringBuffer errorReason = new StringBuffer();
			TransferStatus jobResult =  runner.restoreFolder(oneProfile, topLevelFolderForSelectedEntry, selectedFile, params, errorReason, selectedPlugin); 
			if (!jobResult.isActive()) {
				displayError(errorReason.toString());
			}
				
			if (!oneProfile.releaseLock()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to release profile lock for: " + oneProfile.getProfileName());
			}
			
			return jobResult; 
			
		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + selectedProfile + " is NOT a valid profile");
			displayError(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
			return new TransferStatus();
		}
		
	}

	private void restoreSelectedFolderWithVersionsMT(final ClientProfile2 selectedProfile, final File topLevelFolderForSelectedEntry, final File selectedFile, final RestoreOptions results, final RestorePlugin selectedPlugin) {

		GlobFx.hourGlass(theScene, true);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderWithVersions(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, results, selectedPlugin);
				GlobFx.hourGlass(theScene, false);
			}
		};
		
		// Starting Thread 
		new Thread(task).start();
	}
	
	protected void restoreSelectedPlugin(RestorePlugin selectedPlugin) {

 		PluginResult results = null;
 		if (selectedPlugin.getPluginType() == 4) {
 			results = invokeRestoreDlgForExchangePlugin(selectedPlugin);
 		} else if (selectedPlugin.getPluginType() == 1) { 
 			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
 		} else if (selectedPlugin.getPluginType() == 3) {
 			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
 		}		
 		
 		// If user clicked Cancel, bail out.  
 		if (results==null || !results.isOkPressed()) {
 			return;
 		} 			

 		File selectedFile = results.getStagingFolder();
 			
 		if(selectedFile == null) {
 			displayError("Staging folder for plugin is null. Cannot continue");
 			return;
 		}
	
		ClientProfile2 selectedProfile = new ClientProfile2(currentProfile.getProfileName());

		RestoreOptions params = new RestoreOptions();				
		params.setOriginalFolderPath(selectedFile.getAbsolutePath());
		params.setRecursive(true);
		params.setVersioningEnabled(selectedProfile.getVersionsToKeep()>0);
		params.setOptions((short) 2);
		params.setRestoreFolderChanged(false);
		if (results.getSelectedVersion() != null) {
			params.setDateToGoBack(results.getSelectedVersion().toTimestamp(selectedProfile.getTimeZoneOffset()));
			
		}

		File topLevelFolderForSelectedEntry = selectedPlugin.getSourceFolder();
		
		selectedProfile.getIncludedObjects().add(selectedPlugin.createHolder());
		restoreSelectedFolderWithVersionsMT(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params, selectedPlugin);
	}
	
	protected void runBlockDiff() {
		
		File selectedFile = getSelectedFile();
		if (selectedFile==null) {
			return;
		}
		
		BackupSelectionEntry tlFolder = getSelectedTopLevelFolder();
		if (tlFolder==null) {
			return;
		}
		
		try {
	 		FXMLLoader loader = new FXMLLoader(getClass().getResource("BlockAnalyzerDialogFx.fxml"));
			Parent root = (Parent) loader.load();
			BlockAnalyzerDialogFxController theController = (BlockAnalyzerDialogFxController) loader.getController();

			if (theController!=null && currentProfile!=null) {
				theController.setParams(selectedFile,  new File(tlFolder.getIncludedFileName()), currentProfile, tlFolder.getServerPath());
			}
			
	 		Stage aStage = new Stage();
			Scene scene = new Scene(root);
			
			aStage.setScene(scene);
			aStage.setTitle("Block Analyzer for: " + selectedFile.getName());
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();	
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load Options dialog. " + e.getMessage());        
		}

	}
	
	protected void runFileDiffReport() throws IOException {
		
		FileDiffReporter2 theView = new FileDiffReporter2() {

			@Override
			public void displayStatus4FileDiffReport(String statusMessage) {
				ClientFXOuterShellController.this.displayStatus(statusMessage);
			}

			@Override
			public void finishingFileDiffReport(File reportFile) {
				MainFrame.getInstance().openFile(reportFile);
			}

			@Override
			public String getLangSpecificResource(String path) {
				return new LocalizedResourceResolver().localizeResource(path);
			}

			@Override
			public int getPreferredHostIndex() {
				return 0;
			}

			@Override
			public String getSelFilterFromServer() {
				return selFilterFromServer;
			}

			@Override
			public boolean isAborted() {
				return  theFileDiffReportController.isAborted();
			}
		};
		
		String topLevelFolderName = getSelectedTopLevelFolderPath();
		FileDiffReporter reporter = new FileDiffReporter( currentProfile, getSelectedFile(), topLevelFolderName, theView , theFileDiffReportController.isSkipMatchedFiles());
		reporter.generateReport();
	}
	
	@Override
	public void runFileDiffReportMT() {
		
		GlobFx.hourGlass(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					if (!doesCurrentProfileExistOnServer()) {
						displayError(LocalizedManager.getInstance().getMessage("ERROR_NO_PROFILE_FILE_DIFF"));
					} else {
						runFileDiffReport();
					}
				} catch (IOException e) {
					displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2RUN_FILE_DIFF",e.getMessage()));
				}
				GlobFx.hourGlass(theScene, false);
				theFileDiffReportController.close();
			}
		};
		
		// Starting Thread 
		new Thread(task).start();

	}

	/**
	 * Validates the input, saves the current profile and sends it to the server.
	 * @return false if the input is not valid
	 */
	private boolean saveProfile(boolean clearCachedData) {
		
		// Before saving the profile, do some validation
		String inputErrorMessage = validateUserInput();
		if (inputErrorMessage!=null) {
			displayError(inputErrorMessage);
			return false;
		}

		deleteTopFoldersIfNecessary();
		
		controlsToMemory();
		
		currentProfile.save(clearCachedData);
		
		currentProfile.isRunDue(-1, 0L);
		
		currentProfile.setDirty(false);
	 				
		// Send profile to server
		try {
			new SyncriServerClient().uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
			
		// Clear RWP on server
		new SyncriServerClient().clearRwp(currentProfile, false, true);

	 	enableDisableSaveButton();
	 	
		// Fetch the new quota
		fetchQuotaMT();
		
		return true;
	
	}

	private int saveProfileIfNecessary(boolean clearCachedData) {
		// If profile is dirty, ask if user wants to save it.
		if (currentProfile.isDirty()) {
			String msg = LocalizedManager.getInstance().getMessage("PROMPT_TO_SAVE_PROF");
			if (!askAQuestion(msg)) {
				return 1;
			
			}	
			if (!saveProfile(false)) {
				return 2;
			}
		}
		return 0;
	}
	
	private FileTreeNodeFx searchANodeInList(List<FileTreeNodeFx> nodes, String filePath) {
		if (filePath==null) {
			return null;
		}
		File temp = new File(filePath);  // Here, filePath could be /1/2/3/4, which is the full path local in the backup agent. Since we will be searching through the 1st level, this is misleading when invoking File.getName() on a string like /1/2/3/4 
		String key = temp.getName();
		
		for (int i=0; i<nodes.size(); i++) {
			if (nodes.get(i).toString().equals(key)) {
				return nodes.get(i);
				
			}
		}
		return null;
	}

	private void searchTreeNode(String word) {
			
		final TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();
		ObservableList<TreeItem<FileTreeNodeFx>> candidateList;
		if (selectedNode==null) {
			return;
		}
		// If the selected node is expanded, search via its children. 
		if (selectedNode.isExpanded()) {
			candidateList = selectedNode.getChildren();
		} else {  // Search via the siblings of the selected node
			// A node without a parent has no siblings to search
			if (selectedNode.getParent()!=null) {
				candidateList = selectedNode.getParent().getChildren();
			} else {
				return;
			}
		}
		
		for (final TreeItem<FileTreeNodeFx> oneCandidate : candidateList) {
			if (oneCandidate.getValue().getData().toLowerCase().startsWith(word)) {
		
					Runnable task = new Runnable() {
						@Override
						public void run() {
							selectATreeNode(oneCandidate);							
						}
					};
					if (Platform.isFxApplicationThread()) {
						task.run();
					} else {
						Platform.runLater(task);
					}
					return;
			}
		}
		
	}


	// selectAndAddAFile() and selectAndAddAFolder() are very similar. Check the code below after updating 
	protected void selectAndAddAFile() {
		
	    FileChooser fc;
		fc = new FileChooser();
		if (lastSelectedLocationWhenChosingFiles!=null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			fc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		List<File> selectedFiles = fc.showOpenMultipleDialog(theScene.getWindow());
		
		if (selectedFiles!=null && selectedFiles.size()>0) {
			for (File file : selectedFiles) {
				addAFileFolderToProfile(file);
			}
			lastSelectedLocationWhenChosingFiles = selectedFiles.get(0).getParent();
		}
	
	}
	
	private void selectAndAddAFolder() { 
		
		DirectoryChooser dc = new DirectoryChooser();
		if (lastSelectedLocationWhenChosingFiles!=null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			dc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		File selectedFile = dc.showDialog(theScene.getWindow());
				
		if (selectedFile!=null) {
			addAFileFolderToProfile(selectedFile);
			lastSelectedLocationWhenChosingFiles = selectedFile.getAbsolutePath();
		}
	}

	
	private void selectATreeNode(final TreeItem<FileTreeNodeFx> oneCandidate) {
		trvFiles.getSelectionModel().select(oneCandidate);
		trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());

	}

}
