package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.PreferredHostResolver;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.IgnoredFiles;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.util.ExtensionFileFilter;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {
    
    private enum IgnoranceState {isExcludeFile, isExcludeFolder, isIncludeFile, isIncludeFolder, isNotSelected}

	@FXML private TreeView<FileTreeNodeFx> trvFiles;
	@FXML private Button btnBackup;
	@FXML private ComboBox<String> cmbProfiles;
	@FXML private ComboBox<String> cmbSchedOptions;
	@FXML private ComboBox<String> cmbDirection;
	@FXML private ImageView imgWiVersioning;
	
	@FXML private ImageView imgWiBackupType;
	@FXML private ImageView imgWiDirection;
	@FXML private ImageView imgWiDeleteAfterBackup;
	@FXML private ImageView imgWiSendEmailOnError;
	@FXML private ImageView imgWiUserCache;

	@FXML private ImageView imgWiVss;
	@FXML private ImageView imgWiEncryption;
	@FXML private ImageView imgWiRemoteCopy;
	@FXML private ImageView imgWiSkipNewer;
	
	@FXML private TextField txtServerUrl;
	@FXML private CheckBox chkEnableEnc;
	
	private ClientProfile2 currentProfile;
	private ChangeListener<Boolean>	 treeChangeListener;
	private Scene theScene;
	private Menu mnuBackup;
	private Menu mnuRestore;
	
	// ///////////////////////////////
	//  Tree Nodes Filling Sub Methods 
	// ////////////////////////////////	

	
	/**
	 * Fill the tree item with its folders and files. If the item is already filled, the list of children are simply returned.
	 * 
	 * @param  theItem		the tree item to be filled
	 * @return List of newly added children.
	 */
	private List<FileTreeNodeFx> fillTreeItemsWithFoldersAndFiles(TreeItem<FileTreeNodeFx> theItem) {
		List<FileTreeNodeFx> newlyAddedNodes = new ArrayList<FileTreeNodeFx>();
		
		TreeItem<FileTreeNodeFx> firstChild = theItem.getChildren().get(0);
		if(firstChild.getValue().getnType() != FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE) {
			
			// Children are already filled.
			ObservableList<TreeItem<FileTreeNodeFx>> existingChildren = theItem.getChildren();
			for(TreeItem<FileTreeNodeFx> oneTreeItem: existingChildren) {
				FileTreeNodeFx oneNode = oneTreeItem.getValue();
				newlyAddedNodes.add(oneNode);
			}
			return newlyAddedNodes;
		}
		
		theItem.getChildren().clear();
		File theFile = theItem.getValue().getTheFile();
		if(theFile.exists() == false) {
			return newlyAddedNodes;
		}
		
		ExtensionFileFilter filter = null;
		TreeItem<FileTreeNodeFx> topLevelTreeItem = getTreeItemForTopLevelNode(theItem);
		if(topLevelTreeItem == null) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to locate top level node.");
			return newlyAddedNodes;
		}

		BackupSelectionEntry theHolder = topLevelTreeItem.getValue().getTopLevelObject();
		filter = this.createFileNameFilter(theHolder);
		
		String serverPath = topLevelTreeItem.getValue().getTopLevelObject().getServerPath();
		File[] list = (filter == null) ? theFile.listFiles() : theFile.listFiles(filter);
		if(list == null) {
			if(theItem.getValue() != null) {
				theItem.getValue().setfState(FileTreeNodeFx.FileState.FS_NO_ACCESS);
			}
			return newlyAddedNodes;
		}

		// Load the folders    		
		for(File oneFile: list) {
			if(IgnoredFiles.isIgnoredFile(oneFile) == false && oneFile.isDirectory()) {
				FileTreeNodeFx aFolderNode = new FileTreeNodeFx(oneFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF, FileTreeNodeFx.ObjType.OT_FOLDER);
				aFolderNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFolderNode);
				
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFolderNode);
				theItem.getChildren().add(aChildNode);
				aChildNode.expandedProperty().addListener(treeChangeListener);
				if (currentProfile.isExcludedAt(serverPath, oneFile)) {
					aFolderNode.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
					continue;
				}						
				this.addADummyNode(aChildNode);
			}
		}
		
		// Load the files
		for(File oneFile: list) {
			if(IgnoredFiles.isIgnoredFile(oneFile) == false && oneFile.isFile()) {
				FileTreeNodeFx aFileNode = new FileTreeNodeFx(oneFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF, FileTreeNodeFx.ObjType.OT_FILE);
				aFileNode.setTheFile(oneFile);
				newlyAddedNodes.add(aFileNode);
				TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<FileTreeNodeFx>(aFileNode);
				theItem.getChildren().add(aChildNode);
				if (currentProfile.isExcludedAt(serverPath, oneFile)) {
					aFileNode.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
				}
			}
		}
		return newlyAddedNodes;
	}

	@Override
	public ClientProfile2 getCurrentProfile() {
		return currentProfile;
	}	
	
	/**
	 * Examines the selected node, and determines if we are supposed to include or exclude the node. 
	 * 
	 * @param selectedNode	the node to examine
	 * @return the include/exclude action that applies to the node
	 */
	private IgnoranceState getIgnoranceState(TreeItem<FileTreeNodeFx> selectedNode) {
		IgnoranceState currentIgnoranceState = IgnoranceState.isNotSelected;

		if(selectedNode == null || selectedNode.getValue() == null) { 
			return currentIgnoranceState;
		}

		if(selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FILE) {
			if(selectedNode.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				currentIgnoranceState = IgnoranceState.isIncludeFile;
			}else {
				currentIgnoranceState = IgnoranceState.isExcludeFile;
			}
		}else if(selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
			if(selectedNode.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				currentIgnoranceState = IgnoranceState.isIncludeFolder;
			}else {
				currentIgnoranceState = IgnoranceState.isExcludeFolder;
			}
		}

		return currentIgnoranceState;
	}


	@Override
	public int getPreferredHostIndex() {
		return PreferredHostResolver.getInstance().findPreferredHostIndex(currentProfile);
	}	

	private String getRelativePathOnServerForRestoration(String path, File selectedFile) {
		return ClientProfile2.relativeServerPathFor(currentProfile.getIncludedObjects(), path, selectedFile);
	}
	
	protected File getSelectedFile() {
		TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if(theSelectedNode == null) {
			return null;
		}
		return theSelectedNode.getValue().getTheFile();
	}

	protected RestorePlugin getSelectedPlugin() {
		TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if(theSelectedNode == null) {
			return null;
		}
    	if(theSelectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
    		return theSelectedNode.getValue().getThePlugin();
    	}else {
    		return null;
    	}
	}
	
	/**
	 * Returns the file holder object which points to the top level folder. If the object is part of a multi-folder 
	 * selection, this method returns the selected top level folder.
	 * 
	 * @return  the file holder object which points to top level selected folder
	 */
	@Override
	public BackupSelectionEntry getSelectedTopLevelFolder() {
		TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if(theSelectedNode == null) {
			return null;
		}

		TreeItem<FileTreeNodeFx> topLevelTreeNode = getTreeItemForTopLevelNode(theSelectedNode);
		if(topLevelTreeNode == null) {
			return null;
		}
		
		return topLevelTreeNode.getValue().getTopLevelObject();
	}

	private String getSelectedTopLevelFolderPath() {
		BackupSelectionEntry tlf = getSelectedTopLevelFolder();
		if(tlf != null) {
			return tlf.getIncludedFileName();
		}
		return null;
	}
	
	/**
	 * Return the item in the tree that links to the top level folder that contains the selected item
	 * @return the tree item that points to the top level folder on a multi-folder selection
	 */
	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode() {
		return getTreeItemForTopLevelNode(null);
	}
		
	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode(TreeItem<FileTreeNodeFx> theItem) {
		
		if(theItem == null) {
			theItem = trvFiles.getSelectionModel().getSelectedItem();
			if(theItem == null) {
				return null;
			}
		}
		
		if(theItem.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
			return theItem;
		}
		
		if(theItem.getParent() == null) {
			return null;
		}
		
		return getTreeItemForTopLevelNode(theItem.getParent());
	}		
	
	@FXML
	private void handleAboutClicked() {
		openWebBrowser(ClientBranding.getInstance().getAboutUrl());
	}
	
	@FXML 
	protected void handleBtnBackupPressed(ActionEvent event) {
		startBackup(null, null, false, true, currentProfile, false);
	}
	
	@FXML 
	protected void handleBtnExitPressed(ActionEvent event) {
		terminateSyncrifyClient();
	}

	
	@FXML 
	protected void handleBtnNewProfilePressed(ActionEvent event) {
		try {

			FXMLLoader 	loader 			= new FXMLLoader(getClass().getResource("NewProfileDlg.fxml"));
			Parent 	 	root 			= loader.load();
			NewProfileDlgController theController	= loader.getController();
			if(theController != null) {
				if(currentProfile != null) {
					theController.setControlValues(currentProfile.getServerUrl3(), currentProfile.getUserEmail(), currentProfile.getPassword());
				}
				theController.setViewer(this);
			}
			Stage 		aStage 			= new Stage();
			Scene 	 	scene 			= new Scene(root);			
			
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_NEW_PROFILE"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			
			
			// Stage should be modal. We wait for the new stage to complete and then enable our own stage.
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			
			if(theController.profileCreated) {

				// Do we need to pull the data from server so we can restore?
				if(theController.profileExists()) {
					if(theController.isRestoreSelected()) {
						if(!pullDataForRestore(theController.getRemoteServer(), theController.getLogin(),
								theController.getPassword(), theController.getNormalizedProfileName())) {
							cmbProfiles.getItems().add(currentProfile.getProfileName());
							cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);
							loadCurrentProfile();
							return;
						}
					}else {
						String msg = LocalizedManager.getInstance().getMessage("PROMPT_DUP_PROFILE");
						if(GlobFx.askYesNo(theScene.getWindow(), msg) == false) {
							return;
						}
					}
				}
				
				// Create and save a new profile
				ClientProfile2 aNewProfile = new ClientProfile2(theController.getNormalizedProfileName());
				aNewProfile.applyBrandingDefaults(!theController.isRestoreSelected());
				aNewProfile.setServerUrl(theController.getRemoteServer());
				aNewProfile.setUserEmail(theController.getLogin());
				aNewProfile.setPassword(theController.getPassword());
				
				currentProfile = aNewProfile;
				currentProfile.save(false);
				
				// Add profile name to the combo box
				cmbProfiles.getItems().add(currentProfile.getProfileName());
				cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);
				loadCurrentProfile();
			}
			
		}catch(Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load New Profile Dialog. " + e.getMessage());
		}		
		
	}

	@FXML
	protected void handleBtnOpenBrowser(ActionEvent event) {
		if(currentProfile == null) {
			return;
		}

		String sUrl = currentProfile.resolveServerHost(-1, false);		// Host Url from our list
		if(sUrl == null || sUrl.isEmpty()) {
			sUrl = txtServerUrl.getText();								// Host Url as is defined. 
		}
		if(sUrl == null || sUrl.isEmpty()) {
			return;
		}else {
			openWebBrowser(sUrl);
		}
	}	
	
	@FXML
	protected void handleBtnOpenDataFolder(ActionEvent event) {
		String dataFolderPath = ClientEnvironment.getInstance().getConfigFolderPath(); 
		try {
			Desktop.getDesktop().open(new File(dataFolderPath));
		} catch (IOException e) {
			GlobFx.showError("Error", e.getMessage());
		}
	}		

	/**
	 * Save the profile selected
	 * 
	 * @param  event		the button event
	 */
	@FXML
	protected void handleBtnSaveProfilePressed(ActionEvent event) {
		saveProfile(true);
	}	
	
	@FXML
	public void handleCheckboxClicked(MouseEvent event) {
		if(event.getSource() == chkEnableEnc) {
			enableDisableEncFields();
		}
		setProfileDirty();
	}
	
	@FXML
	protected void handleComboSelectionChanged(ActionEvent event) {
		if(event.getSource() == cmbSchedOptions) {
			handleSchedulerOptionsChanged();
		}else if(event.getSource() == cmbDirection){
			handleDirectionChanged();
		}
		setProfileDirty();
	}	
	
	private void handleDirectionChanged() {
		boolean isBackup = (cmbDirection.getSelectionModel().getSelectedIndex() == 0);
		if(cmbDirection.getSelectionModel().getSelectedIndex() == 0) {
			btnBackup.setText(LocalizedManager.getInstance().getMessage("BTN_BACKUP"));
			mnuBackup.setText(LocalizedManager.getInstance().getMessage("BTN_BACKUP"));
		}else if(cmbDirection.getSelectionModel().getSelectedIndex() == 1){
			btnBackup.setText(LocalizedManager.getInstance().getMessage("BTN_SYNCHRONIZE"));
			mnuBackup.setText(LocalizedManager.getInstance().getMessage("BTN_SYNCHRONIZE"));
		}else {
			btnBackup.setText(LocalizedManager.getInstance().getMessage("BTN_SYNCHRONIZE"));
			mnuBackup.setText(LocalizedManager.getInstance().getMessage("BTN_SYNCHRONIZE"));
		}
		mnuRestore.setVisible(isBackup);
	}

	@FXML
	protected void handleEncryptDecrypt(ActionEvent event) {

		try {

			FXMLLoader 	loader 			= new FXMLLoader(getClass().getResource("EncryptDecryptDlg.fxml"));
			Parent 	 	root 			= loader.load();
			
			Stage 		aStage 			= new Stage();
			Scene 	 	scene 			= new Scene(root);			
			
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			
			// Stage should be modal. We wait for the new stage to complete and then enable our own stage.
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			
			aStage.showAndWait();
			
		}catch(Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open the encrypt/decrypt dialog. " + 
					e.getMessage());
		}
	}
	
	@FXML
	protected void handleInitializeSeedingClicked(ActionEvent event) {
		
		if(saveProfileIfNecessary(false) > 0) {
			return;
		}
		
		String msg = LocalizedManager.getInstance().getMessage("PROMPT_B4_SEEDING");
		if(askAQuestion(msg)) {
			
			GlobFx.hourGlass(theScene, true);
			BackupRunner base = new BackupRunner(this);
			base.seed(currentProfile);
			GlobFx.hourGlass(theScene, false);
		}
	}		
	
	@FXML
	public void handleKeyPressedWhenTextboxChanged(KeyEvent event) {
		setProfileDirty();
	}

	@FXML
	private void handleKeyReleasedForEncPass(KeyEvent event) {
		this.validateEncryptionPassword();
	}
	
	@FXML
	private void handleMouseClickedForTrvFiles(MouseEvent theEvent) {
		if(theEvent.getClickCount() == 2) {
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Opening Plugin after double-click");
			RestorePlugin selectedP = this.getSelectedPlugin();
			if(selectedP != null) {
				modifySelectedPlugin(selectedP);
			}
		}
	}	
	
	@FXML
	protected void handleMouseClickedForWhatIs(MouseEvent theEvent) {
		
		if(theEvent.getSource() == imgWiVersioning) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVersioning.htm");
		}else if(theEvent.getSource() == imgWiBackupType) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyBackupType.htm");
		}else if(theEvent.getSource() == imgWiDirection) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDirection.htm");
		}else if(theEvent.getSource() == imgWiDeleteAfterBackup) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDAB.htm");
		}else if(theEvent.getSource() == imgWiSendEmailOnError) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifySendEmailOption.htm");
		}else if(theEvent.getSource() == imgWiUserCache) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyFolderCache.htm");
		}else if(theEvent.getSource() == imgWiVss) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVSS.htm");
		}else if(theEvent.getSource() == imgWiEncryption) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
		}else if(theEvent.getSource() == imgWiRemoteCopy) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "Syncrify-Remote-Copy.htm");
		}else if(theEvent.getSource() == imgWiSkipNewer) {
			openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "syncrify-skip-newer-files.htm");
		}
	}
}
