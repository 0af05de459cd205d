package com.velronia.syncrify.client.fx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.FileStats;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.IgnoredFiles;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;

import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {
		
	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	
	@FXML
	private ListView<ExcludedFile> lstExcludedFiles;
	
	@FXML
	private TextField txtIntervalMinutes;	
	
	@FXML
	private ComboBox<String> cmbProfiles;
	
	@FXML
	private ComboBox<String> cmbSchedOptions;
	
	@FXML
	private ComboBox<String> cmbHour;
	
	@FXML
	private ComboBox<String> cmbMinutes;
	
	@FXML
	private CheckBox chkSunday;
	
	@FXML
	private CheckBox chkMonday;
	
	@FXML
	private CheckBox chkTuesday;			
	
	@FXML
	private CheckBox chkWednesday;
	
	@FXML
	private CheckBox chkThursday;
	
	@FXML
	private CheckBox chkFriday;
	
	@FXML
	private CheckBox chkSaturday;
	
	private TreeItem<FileTreeNodeFx> rootNode;
	
	/** The profile that is loaded in the client */
	private ClientProfile2 currentProfile;
	
	private ChangeListener<Boolean> treeChangeListener;
	private SearchWord lastTreeWord = new SearchWord();
	
	private String selFilterFromServer;
	
	/**
	 * Dropped files are added to the profile; keys edit and navigate the tree.
	 */
	private void enableDragDrop() {
		
		trvFiles.setOnDragOver(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});
		
		trvFiles.setOnDragDropped(new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					for (File file : db.getFiles()) {
						addAFileFolderToProfile(file);
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});
		
		trvFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.DELETE) {
					deleteSelectedTopLevelFolder();
				} else if (event.getCode() == KeyCode.ESCAPE) {
					resetProfile();
				} else if (event.getCode() == KeyCode.ENTER) {
					expandSelectedNode();
				} else if (event.getCode() == KeyCode.BACK_SPACE) {
					selectParentNode();
				}
			}
		});
		
		trvFiles.setOnKeyTyped(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (!event.getCharacter().equals(KeyEvent.CHAR_UNDEFINED)) {
					lastTreeWord.append2(event.getCharacter());
					navigateToNextTreeNode();
				}
			}
		});
	}
	
	protected void expandSelectedNode() {
		@SuppressWarnings("unchecked")
		TreeItem<FileTreeNodeFx>selectedNode = (TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem();
		if (selectedNode == null) {
			return;
		}
		
		selectedNode.setExpanded(true);
		lastTreeWord.word = ""; // Clear this as this is being used to search / navigate to a new node
	}
	

	/**
	 * Open the selected file / folder in windows explorer / Mac Finder's Window
	 */
	protected void explore() {
		
		File selectedFile = getSelectedFile();    	
    	if (selectedFile == null) {
    		return;
    	}
    	
    	// For a file, open the folder that contains it
    	if (selectedFile.isFile()) {
    		selectedFile = selectedFile.getParentFile();
    	}
    	
    	try {
			Desktop.getDesktop().open(selectedFile);
		} catch (IOException e) {
			displayError(e.getMessage());
		}    	
	} 	
	
	
	/**
	 * Fetch the list of files in the specified folder from the server and compare it with the
	 * files on the client. Every node is marked as unchanged, modified, missing on the client or
	 * missing on the server, and nodes are added for objects found only on the server.
	 * 
	 * If the profile does not exist on the remote server, only the local status of the folder
	 * is built and flagged as not fetched.
	 * 
	 * @return Counters of files in each state, or null if nothing was fetched or the server
	 * 		returned an error
	 */	
	private FolderCounter fetchFileFolderStatusFromServer(
			TreeItem<FileTreeNodeFx> parent,			// Folder whose contents are checked
			List<FileTreeNodeFx> newlyAddedNodes	// File and folder nodes added to the parent node.
													// The list is cleared when done.
		){
		
		if (currentProfile == null || currentProfile.isValid() == false) {
			return null;
		}
		
		// --------------------------------------------------------------------------
		// Make sure we even have a profile on the remote server!
		// --------------------------------------------------------------------------
		if (currentProfile.checkServerStatus(false) != ClientProfile2.ServerStatus.PSOS_EXISTS) {
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Skipping file fetch from server. Profile does not exist on the remote machine.");
			File localParentFolder = parent.getValue().getTheFile();
			FolderCounter holder = currentProfile.buildLocalFolderStatus(localParentFolder, false);
			if (holder != null) {
				holder.skippedFetch = true;
			}
			return holder;
		}
		
		// Build a path for fetching a file list from the server
		
		File folderToBackup = parent.getValue().getTheFile();
		boolean isPlugin = parent.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN;
		String relativePath = null;
		TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(parent);
		
		if (isPlugin) {
			// It does not make any sense to go after the server for plugins.
			return null;
		}
		
		relativePath = ClientProfile2.relativeServerPathFor(
				currentProfile.getIncludedObjects(), 
				topLevelNode.getValue().getTopLevelObject().getIncludedFileName(),
				parent.getValue().getTheFile());
		
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Wanted to fetch info for: " + folderToBackup);
		
		// Tolerance for comparing dates, taken from a system property
		
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
	
		
		// In some cases, we expect remote file status lookup to fail. Therefore, we need to get a
		// counter of files at different states created before attempting remote file lookup. 
		FolderCounter resultCount = new FolderCounter(
				topLevelNode.getValue().getTopLevelObject().getIncludedFileName(),
				relativePath,
				false);
		
		// --------------------------------------------------------------------------		
		// Fetch a file list from the server for the selected folder
		// --------------------------------------------------------------------------		
		
		String fileLists = null;
		try {
			fileLists = new SyncriServerClient().fetchFileListShort(
					currentProfile.resolveServerHost(-1, false), 
					currentProfile.getProfileName(), 
					currentProfile.getUserEmail(),
					currentProfile.getPassword(), 
					currentProfile.getEncryptionKey(), 
					relativePath,
					false, 
					true, 
					false, 			// Do not clean up extra stuff on server
					false,			// Do not check effective size
					0);				// Older than in days
			
			if (fileLists != null && fileLists.startsWith("ERROR: ")) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Response returned from server while checking file status: " + fileLists);
				return null;
			}
						
			// ----------------------------------------------------------------------------		
			// Time is reference to GMT. We need to compensate from this offset when comparing
			// client time stamps to those in server. 
			// ----------------------------------------------------------------------------
			
			int timeZoneOffset = currentProfile.getTimeZoneOffset();
			
			
			// At this point, pass through 'fileLists' and compare it against the files on the
			// client. A line that cannot be read is logged and skipped.
			
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			String oneLine;
			boolean missingObjectIsAFolder;
			FileTreeNodeFx missingFileFolderNode;
			FileTreeNodeFx oneNode;
			FileInfo oneFileOnServer;
			
			while (true) {
				try {
					oneLine = reader.readLine();
					if (oneLine == null || oneLine.length() == 0) {
						break;
					}
					
					oneFileOnServer = new FileInfo(oneLine);
					
					// Check and exclude the files from the server that you typically exclude on client.
					// These are not counted.
					if (IgnoredFiles.isIgnoredFileName(oneFileOnServer.getFileName()) == true) {
						continue;
					}
					
					// At this point, we have every interest in continuing ahead with the processing				
					
					resultCount.total++;
					LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "One file: " + oneFileOnServer.getPath());
					oneNode = searchANodeInList(newlyAddedNodes, oneFileOnServer.getPath());
					if (oneNode != null && oneNode.getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
						continue;
					}
	
					missingObjectIsAFolder = false;
	
					// A size of -1 denotes a folder; there is no date / size to compare.
					if (oneFileOnServer.getSize() == -1) {
						if (oneNode != null) {
							oneNode.setfState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
							continue;
						} else {
							missingObjectIsAFolder = true;
						}
					}
					
					String topLevelFolderPath = topLevelNode.getValue().getTopLevelObject().getIncludedFileName();
					String remoteFileName = oneFileOnServer.getPath();
					
					LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() +
							"TLFP = " + topLevelFolderPath + " and RFN = " + remoteFileName);
					
					if (isPlugin) {
						return null;
					}
					
					File localFile = new File(ClientProfile2.remoteFilePath(
							currentProfile.getIncludedObjects(),
							topLevelFolderPath,
							remoteFileName));
					
					if ( localFile.exists() && oneNode != null) {
						
						// Compare the size and modified date with ones on client
						long ldmOnClient = localFile.lastModified() - timeZoneOffset;
						boolean timeMatched = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
						long localFileLength = localFile.length();
						if (timeMatched && localFileLength == oneFileOnServer.getSize()) {
							oneNode.setfState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
							continue; 
						} else {
							LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() 
									+ "File: " + localFile.getName()
									+ " did not match on " + (timeMatched ? "size" : "time") 
									+ ". LMD on client: " + CommonUtils.formatDateAndTime(ldmOnClient)
									+ ". LMD on server: " + CommonUtils.formatDateAndTime(oneFileOnServer.getLastModified()) + "Size on client: " + localFile.length()
									+ ", size on server: " + oneFileOnServer.getSize());
							oneNode.setfState(FileTreeNodeFx.FileState.FS_MODIFIED);
							resultCount.modified++;
							continue;
						}
					} else if (localFile.exists() && oneNode == null) {
						if (oneFileOnServer.getSize() == -1) {
							// Not counted, as it is neither modified nor new
							continue;
						}
					}
											
					// At this point, perhaps the local file / folder is not even found.
					LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() +
							"Local file: " + localFile.getAbsolutePath() + " not found.");
	
					if (oneNode == null) {
						missingFileFolderNode = addMissingFolderFilesOnClient(
								parent, 
								localFile,
								oneFileOnServer.getSize() == -1 ? true : false);		
						if (missingObjectIsAFolder) {
							missingFileFolderNode.setoType(FileTreeNodeFx.ObjType.OT_FOLDER);
						}
						missingFileFolderNode.setfState(FileTreeNodeFx.FileState.FS_NOT_ON_CLIENT);
					}
					resultCount.notOnClient++;			
				} catch (IOException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e1.getMessage());
				} catch (ClientException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e1.getMessage());
				}
			}
			
			
			// Files still in an unknown state were not found on the server.
			
			for (int i = 0; i < newlyAddedNodes.size(); i++) {
				
				if (newlyAddedNodes.get(i).getoType() == FileTreeNodeFx.ObjType.OT_FILE &&
						newlyAddedNodes.get(i).getfState() == FileTreeNodeFx.FileState.FS_UNKNOWN) {
					newlyAddedNodes.get(i).setfState(FileTreeNodeFx.FileState.FS_NOT_ON_SERVER);
					resultCount.notOnServer++;
				}
			}
		} catch (Throwable e) {
			
			String debugString = "Remote server: " + currentProfile.resolveServerHost(-1, false) 
					+ ", Profile: " + currentProfile.getProfileName() 
					+ ", Path = " + relativePath;
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() 
					+ "Wanted to fetch a list of file changes from the server but could not connect. " + debugString + 
					". Error - " + e.getMessage());			
		}
		
		newlyAddedNodes.clear();

		refreshFilesTree();

		return resultCount;
	}
	
	
	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		/* Empty Implementation */
	}
	
		
	private boolean ensureAtLeastOneTopLevelFolderExists() {
		
		if (rootNode == null || rootNode.getChildren().size() == 0) {
			// Looks like it is empty. Ask whether to open the help page.
			String message = LocalizedManager.getInstance().getMessage("PROMPT_HELP_4_CLIENT");
			if (askAQuestion(message) == true) {				
				// File / get help
				openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyClient.htm#ClientScreenShot");
			} 
			return false;
		}
		
		return true;
	}
	
	private void fillAvailableProfiles() {
		
		Runnable display = new Runnable() {

			@Override
			public void run() {
				cmbProfiles.getItems().clear();
				List<String> otherProfiles =  ClientProfile2.listProfileNames(!ClientBranding.getInstance().areSharedProfilesAllowed());

				for (String oneProfile : otherProfiles) {					
					cmbProfiles.getItems().add(oneProfile);
				}

				if (cmbProfiles.getItems().size() > 0) {
					cmbProfiles.getSelectionModel().select(0);
					loadCurrentProfile();
				} else {
					createDefaultProfileBasedOnMachineName();
				}
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			display.run();
		} else {
			Platform.runLater(display);
		}
	}
	
	/**
	 * Adds the usual folders found in the user's home directory.
	 */
	private void fillDefaultFoldersHardCoded() {
		
		String usersHomeDir = System.getProperty("user.home");
		
		File candidate = new File(usersHomeDir, "Desktop");
		if (candidate.exists()) {
			addAFolderToProfile(candidate, null);
		}
		
		candidate = new File(usersHomeDir, "Documents");
		if (candidate.exists()) {
			addAFolderToProfile(candidate, null);
		} else {
			candidate = new File(usersHomeDir, "My Documents");
			if (candidate.exists()) {
				addAFolderToProfile(candidate, null);
			}
		}
		
		candidate = new File(usersHomeDir, "Music");
		if (candidate.exists()) {
			addAFolderToProfile(candidate, null);
		} else {
			candidate = new File(usersHomeDir, "My Music");
			if (candidate.exists()) {
				addAFolderToProfile(candidate, null);
			}
		}
		
		candidate = new File(usersHomeDir, "Pictures");
		if (candidate.exists()) {
			addAFolderToProfile(candidate, null);
		} else {
			candidate = new File(usersHomeDir, "My Pictures");
			if (candidate.exists()) {
				addAFolderToProfile(candidate, null);
			}
		}
		
		candidate = new File(usersHomeDir, "Videos");
		if (candidate.exists()) {
			addAFolderToProfile(candidate, null);
		} else {
			candidate = new File(usersHomeDir, "My Videos");
			if (candidate.exists()) {
				addAFolderToProfile(candidate, null);
			}
		}
	}
	
	/**
	 * Adds the profile's default folders when nothing is included in it yet.
	 * @return true if at least one folder was added
	 */
	private boolean fillDefaultFoldersIfNecessary() {
		
		if (currentProfile != null && currentProfile.getIncludedObjects().size() <= 0 
				&& currentProfile.getPlugins().size() <= 0
				&& currentProfile.getDefaultFoldersSpec() != null 
				&& !currentProfile.getDefaultFoldersSpec().isEmpty()) {
			
			boolean atLeastOneAdded = false;
			List<String> folders = new SyncriServerClient().resolveDefaultFolders(currentProfile.getDefaultFoldersSpec());
			if (folders == null) {
				return false;
			}
			
			for (String oneFolder : folders) {
				File candidate = new File(oneFolder);
				if (candidate.exists()) {
					atLeastOneAdded = true;
					addAFolderToProfile(candidate, null);
				}
			}
			return atLeastOneAdded;
		}
		return false;
	}
	
	private void fetchQuotaMT() {
		
		String server = currentProfile.resolveServerHost(-1, false);
		String uid = currentProfile.getUserEmail();
		String pwd = currentProfile.getPassword();
		
		selFilterFromServer = "";
		
		if (server == null || uid == null || pwd == null 
				|| server.trim().length() == 0
				|| uid.trim().length() == 0
				|| pwd.trim().length() == 0) {
			return;
		}
		
		final FileStats holder = new SyncriServerClient().fetchQuota(
				server, 
				uid,
				pwd, 
				currentProfile.getProfileName());
		
		// This is a good place for fetching the dynamic exclusions from server
		if (holder != null) {
			int total = currentProfile.loadDynamicExclusions();
			LoggingFW.log(20000, this, "Total dynamic exclusions: " + total);
		}
		
		Runnable display = new Runnable() {

			@Override
			public void run() {
				
				setQuotaValuesToControls(holder);
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			display.run();
		} else {
			Platform.runLater(display);
		}
	}	
	
	private void fillFilesTreeWithTopLevelFolders() {
				
		if (currentProfile == null || currentProfile.isValid() == false) {
			return;
		}
		
		FileTreeNodeFx profileNode = new FileTreeNodeFx(currentProfile.getProfileName(), FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME);
		rootNode = new TreeItem<FileTreeNodeFx>(profileNode);
		trvFiles.setRoot(rootNode);
		rootNode.expandedProperty().addListener(treeChangeListener);		

		// Get the list of top level folders. Add each one of them to the tree.
		List<BackupSelectionEntry> includedObjects = currentProfile.getIncludedObjects();
		
		for (BackupSelectionEntry oneIncludedFileHolder : includedObjects) {
			File aTopLevelFile = new File(oneIncludedFileHolder.getIncludedFileName());

			if (aTopLevelFile.exists()) {
				addATopLevelFolderToTree(oneIncludedFileHolder, aTopLevelFile);
			}
		}
		
		// Add the plugins to the tree
		List<RestorePlugin> plugins = currentProfile.getPlugins();
		for(RestorePlugin onePlugin : plugins) {			
			addBackupPluginToTree(onePlugin);
		}
		
		rootNode.setExpanded(true);
	}	

	/**
	 * Fill up the exclusion list entries.
	 */
	private void fillExcludedFilesAndFolders() {
		
		lstExcludedFiles.getItems().clear();
		
		List<ExcludedFile> excludedFiles = currentProfile.getExcludedObjects();
		if (excludedFiles == null) {
			makeExcludedBoxVisible(false);
			return;
		}
		
		makeExcludedBoxVisible(excludedFiles.size() > 0);
		
		for (ExcludedFile oneExcludedFile : excludedFiles) {
			addOneExcludedObject(oneExcludedFile);
		}
	}

	private void fillSchedulerInfoForService(ClientProfile2 oneProfile) {
		
		// First uncheck everything
		chkSunday.setSelected(false);
		chkMonday.setSelected(false);
		chkTuesday.setSelected(false);
		chkWednesday.setSelected(false);
		chkThursday.setSelected(false);
		chkFriday.setSelected(false);
		chkSaturday.setSelected(false);		
				
		if (oneProfile == null) {
			cmbHour.getSelectionModel().select(0);
			cmbMinutes.getSelectionModel().select(0);
			cmbSchedOptions.getSelectionModel().select(0);
			return;	
		}
		
		if (oneProfile.getSchedulingType() == 1) {
			try {
				// Days are bit flags, from Sunday = 1 to Saturday = 64
				chkSunday.setSelected(oneProfile.isDailyScheduledOn(1));
				chkMonday.setSelected(oneProfile.isDailyScheduledOn(2));
				chkTuesday.setSelected(oneProfile.isDailyScheduledOn(4));
				chkWednesday.setSelected(oneProfile.isDailyScheduledOn(8));
				chkThursday.setSelected(oneProfile.isDailyScheduledOn(16));
				chkFriday.setSelected(oneProfile.isDailyScheduledOn(32));
				chkSaturday.setSelected(oneProfile.isDailyScheduledOn(64));
								
				
				int hourIndex = oneProfile.getSchedulerMinutes() / 60;
				int minuteIndex = oneProfile.getSchedulerMinutes()- (hourIndex * 60);
				cmbHour.getSelectionModel().select(hourIndex);
				cmbMinutes.getSelectionModel().select(minuteIndex);
				
			} catch (CacheCapacityException e) {
				displayError(e.getMessage());
			}
			
			cmbSchedOptions.getSelectionModel().select(0);
		} else if (oneProfile.getSchedulingType() == 2) {
			txtIntervalMinutes.setText(oneProfile.getSchedulerMinutes() + "");
			cmbSchedOptions.getSelectionModel().select(1);
		} else if (oneProfile.getSchedulingType() == 3) {
			cmbSchedOptions.getSelectionModel().select(2);
		}
	}

}
