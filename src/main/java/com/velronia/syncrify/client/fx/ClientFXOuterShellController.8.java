package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.ClientBranding;
import java.io.File;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	private enum IgnoranceState {
		isExcludeFile,
		isExcludeFolder,
		isIncludeFile,
		isIncludeFolder,
		isNotSelected,
	}

    private ClientProfile2 currentProfile;
    private Scene theScene;
	private MenuItem mnuToggleIgnorance;
	private MenuItem mnuSelectionFilter;
	private MenuItem mnuDeleteSelectedEntry;
	private MenuItem mnuModifyPlugin;
	private MenuItem mnuDiffReport;
	private Menu smPlugins;
	private SeparatorMenuItem mnuSepAfterPlugin;

	private MenuItem mnuRunBackupSelectiveFolder;
	private MenuItem mnuExplore;
	private MenuItem mnuRestoreFolderTree;
	private MenuItem mnuRestoreSelected;
	private MenuItem mnuRestorePreviousVersions;
	private MenuItem mnuBlockDiff;

    @FXML	private CheckBox 		chkCompressData;
    @FXML	private CheckBox 		chkDeleteAfterBackup;
    @FXML	private CheckBox 		chkDeleteFiles;
    @FXML	private CheckBox 		chkEnableEnc;
    @FXML	private CheckBox 		chkRemoteCopy;
    @FXML	private CheckBox 		chkSendEmail;
    @FXML	private CheckBox 		chkSendEmailOnError;
    @FXML	private CheckBox 		chkSkipNewer;
    @FXML	private CheckBox 		chkUserCache;
    @FXML	private CheckBox 		chkVersioning;
    @FXML	private CheckBox 		chkVss;

    @FXML	private Label 			lblProfileName;

    @FXML	private TabPane 		tbScheduling;
	@FXML	private TreeView<FileTreeNodeFx> trvFiles;

	@FXML	private TextField 		txtEmailRecipient;
	@FXML	private PasswordField 	txtEncPass;
	@FXML	private PasswordField 	txtEncPass2;
	@FXML	private PasswordField 	txtPassword;
	@FXML	private TextField 		txtServerUrl;
	@FXML	private TextField 		txtUserId;
	@FXML	private MenuItem 		mnuRegisterOnMac;
	@FXML	private MenuItem 		mnuResetRWP;
	
	// Scheduler tab
	@FXML	private ComboBox<String> cmbSchedOptions;
	@FXML	private ComboBox<String> cmbDirection;
	@FXML	private ComboBox<String> cmbBackupType;
	
	
	private void handleOpeningForToggleMenu(TreeItem<FileTreeNodeFx> selectedNode) {
		if (selectedNode == null || selectedNode.getValue() == null) {
			mnuToggleIgnorance.setVisible(false);
			return;
		}
		
		if (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FILE) {
			if (selectedNode.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_INCLUDE_FILE"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFile.png"));
			} else {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_EXCLUDE_FILE"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFile.png"));
			}
			mnuToggleIgnorance.setVisible(true);
		} else if (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
			if (selectedNode.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_INCLUDE_FOLDER"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFolder.png"));
			} else {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_EXCLUDE_FOLDER"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFolder.png"));
			}
			mnuToggleIgnorance.setVisible(true);
		} else {
			mnuToggleIgnorance.setVisible(false);
		}
	}

    @FXML
	private void handleOptionsMenuPressed(ActionEvent event) {
		try {

			FXMLLoader loader = new FXMLLoader(getClass().getResource("OptionsDlg.fxml"));
			Parent root = (Parent)loader.load();
			OptionsDlgController theController = loader.getController();
			
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("MENU_OPTIONS"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			
			aStage.showAndWait();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load Options dialog. " + e.getMessage());
		}
		
	}

	protected void handlePopupMenuShowing() {
		try {
			TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();
			
			handleOpeningForToggleMenu(selectedNode);
			
			boolean hasKids = (selectedNode != null && selectedNode.getChildren().size() > 0);
			boolean isRootSelected = (selectedNode.getValue().getnType() ==  FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME);
			boolean isPluginSelected = (selectedNode.getValue().getoType() ==  FileTreeNodeFx.ObjType.OT_PLUGIN);
			File selectedFile = getSelectedFile();
			
			mnuSelectionFilter.setVisible(
				selectedNode.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER && 
				selectedNode.getValue().getoType() != FileTreeNodeFx.ObjType.OT_PLUGIN
			);
			
			mnuDeleteSelectedEntry.setVisible(selectedNode.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER);
			mnuDiffReport.setVisible(selectedNode.getValue().getoType() != FileTreeNodeFx.ObjType.OT_PLUGIN);
			smPlugins.setVisible(isPluginSelected || isRootSelected);
			mnuModifyPlugin.setVisible(isPluginSelected);
			
			mnuRunBackupSelectiveFolder.setVisible(! isRootSelected && (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER));
			mnuExplore.setVisible(! isRootSelected );
			mnuRestorePreviousVersions.setVisible(! isRootSelected );
			mnuRestoreSelected.setVisible(! isRootSelected );
			mnuRestoreFolderTree.setVisible(! isRootSelected && 
					((selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) || (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN)));
			
			if (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
				mnuRestoreFolderTree.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_PLUGIN"));
			} else if (selectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
				mnuRestoreFolderTree.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"));
			}

			mnuBlockDiff.setVisible(false);
			
			if (! isRootSelected ) {
				
				if (selectedFile == null) {
					// When there is no real file involved, such as with a plugin 
					if (isPluginSelected) {
						mnuRestoreFolderTree.setVisible(true);
					} else {
						mnuRestoreFolderTree.setVisible(false);
					}
					mnuRestorePreviousVersions.setVisible(false);
					mnuRestoreSelected.setVisible(false);
					mnuRunBackupSelectiveFolder.setVisible(false);
					mnuExplore.setVisible(false);
				} else if (selectedFile.isDirectory() || hasKids) {
					mnuRestorePreviousVersions.setVisible(false);
					mnuRestoreSelected.setVisible(false);
					mnuRunBackupSelectiveFolder.setVisible(true);
					mnuRestoreFolderTree.setVisible(true);
					mnuExplore.setVisible(true);
				} else if (selectedFile.isFile()) {
					mnuRestorePreviousVersions.setVisible(true);
					mnuRestoreSelected.setVisible(true);
					mnuRunBackupSelectiveFolder.setVisible(false);
					mnuBlockDiff.setVisible(true);
					mnuRestoreFolderTree.setVisible(false);
					mnuExplore.setVisible(false);
				}
			}
			
			mnuSepAfterPlugin.setVisible(smPlugins.isVisible());
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Exception when opening. " + t.getMessage());
		}
	}

	@Override
	public void incrementThreadCount() {
	}

    @FXML
    protected void handleProfilesComboChanged(ActionEvent event) { loadCurrentProfile(); }

    @FXML
	private void handleRegOnMacClicked(ActionEvent event) {
		MainFrame.getInstance().onSchedulerMenuSelected(false, mnuRegisterOnMac.getText());
		assignTextToRegMenuForMac();
    }

    @FXML
    private void handleResetRWPMenuPressed(ActionEvent event) {
    	SyncriServerClient cUtils = new SyncriServerClient();
    	cUtils.clearRwp(currentProfile, true, false);
    	displayInfoMessage(LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
    	mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);
    }

	private void handleSchedulerOptionsChanged() {
		tbScheduling.getSelectionModel().select(cmbSchedOptions.getSelectionModel().getSelectedIndex());
    }

	@FXML
	private void handleSysInfo(ActionEvent event) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("BlockAnalyzerDialogFx.fxml"));
			Parent root = (Parent)loader.load();
			BlockAnalyzerDialogFxController theController = loader.getController();
			
			if (theController != null && currentProfile != null) {
				theController.displaySysInfo();
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("MENU_SYS_INFO"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			
			aStage.showAndWait();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load Options dialog. " + e.getMessage());
		}		
	}
    
	@FXML
    private void handleTestButtonPressed(ActionEvent event) {
		
		if (txtServerUrl.getText().isEmpty()) {
			GlobFx.nudgeControl(txtServerUrl);
			return;
		}

		if (txtPassword.getText().isEmpty()) {
			GlobFx.nudgeControl(txtPassword);
			return;
		}
		
		if (txtUserId.getText().isEmpty()) {
			GlobFx.nudgeControl(txtUserId);
			return;
		}
		
		GlobFx.hourGlass(theScene, true);
		
		// With several comma-separated servers, let the profile pick the host to use
        final String preferredHost;
        
        if (txtServerUrl.getText().indexOf(',') > 0 && currentProfile.isValid()) {
            preferredHost = currentProfile.resolveServerHost(-1, false);
        } else {
            preferredHost = txtServerUrl.getText();
        }
		
		fillDefaultFoldersIfNecessary();
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				String modifiedPwd = txtPassword.getText();
				String pwdToken = new SyncriServerClient().fetchDelegatedToken(preferredHost, txtUserId.getText(), modifiedPwd);
				if (pwdToken != null) {
					modifiedPwd = pwdToken;
				}
				SyncriServerClient.ValidationResult error = new SyncriServerClient().validateServer(preferredHost, txtUserId.getText(), modifiedPwd);
				
				boolean testFWPassed = false;
				int fwAnswer = new SyncriServerClient().testFirewall(preferredHost);
				testFWPassed = (fwAnswer == 1);

				updateControlsAfterRunningTest((error == null ? null : error.message), testFWPassed, modifiedPwd);
			}
		};
		new Thread(task).start();
		
    }
	
	private void handleTreeItemExpanding(TreeItem<FileTreeNodeFx> theItem) {
		if (theItem.getChildren() == null || theItem.getChildren().size() == 0) {
			return;
		}

		List<FileTreeNodeFx> newlyAddedNodes = fillTreeItemsWithFoldersAndFiles(theItem);
		
		if (theItem.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME) {
			// Do nothing. This is the name of the profile selected
			return;
		}
		
		final boolean fetchFolderInfo = (currentProfile.getServerUrl3() != null && currentProfile.getServerUrl3().trim().length() > 0);
		
		if (theItem.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					
					if (theItem.getValue() == null || theItem.getValue().getTheFile() == null) {
						return;
					}
					
					FolderCounter resultCount;
					if (fetchFolderInfo) {
						resultCount = fetchFileFolderStatusFromServer(theItem, newlyAddedNodes);
						theItem.getValue().setFcHolder(resultCount);
					} else {
						resultCount = new FolderCounter(null, null, false);
						resultCount.serverNotConfigured = true;
					}
					displayFolderInfo(resultCount, theItem.getValue().getData());
				}
			};
			new Thread(task).start();
		}
	}
	
	private void handleTreeItemExpandingAndCollapsing(TreeItem<FileTreeNodeFx> theItem, boolean expanding) {
		if (expanding) {
			handleTreeItemExpanding(theItem);
		} else {
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Tree Collapsing ");
		}
		
	}

	// Called when an item in the treeview is selected.
	protected void handleTreeNodeChanged(TreeItem<FileTreeNodeFx> newValue) {
		if (newValue == null || newValue.getValue() == null) {
			return;
		}
		if (newValue.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME) {
			displayProfileInfo();
			return;
		}
		
		TreeItem<FileTreeNodeFx> topLevelTreeNode = getTreeItemForTopLevelNode(newValue);
		if (topLevelTreeNode != null) {
			if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FILE) {
				
				displayFileInfo(newValue.getValue(), topLevelTreeNode.getValue().getTopLevelObject().getFolderName());
				
			} else if (newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
				
				if (newValue.getValue().getFcHolder() != null) {
					displayFolderInfo(newValue.getValue().getFcHolder(), newValue.getValue().getData());
					
				} else if (newValue.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
					displayFolderInfo(null, newValue.getValue().getData());
					
				} else {
					handleTreeItemExpanding(newValue);
				}
				
			} else if (newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
	
				displayPluginInfo(newValue.getValue().getThePlugin());
				
			} else {
				displayHtmlContentsInFileDetails("");
			}
		}
	}

    @FXML
    private void handleUsingClicked() {
    	openWebBrowser(ClientBranding.getInstance().getHelpUrl());
    }

	private void inflateControlsWithProfileData() {
		if (currentProfile == null || ! currentProfile.isValid()) {
			clearControls();
			return;
		}
		
		txtServerUrl.setText(currentProfile.getServerUrl3());
		txtUserId.setText(currentProfile.getUserEmail());
		txtPassword.setText(currentProfile.getPassword());
		lblProfileName.setText(currentProfile.getProfileName());
		txtEmailRecipient.setText(currentProfile.getEmailRecipients());
		
		chkCompressData.setSelected(currentProfile.isCompressFiles());

		chkDeleteAfterBackup.setSelected(currentProfile.isDeleteFilesAfterBackup());
		chkDeleteAfterBackup.setDisable(! currentProfile.shouldDeleteAfterBackup());
		
		chkDeleteFiles.setSelected(currentProfile.isDeleteFromServer());
		chkRemoteCopy.setSelected(currentProfile.isRemoteCopy());
		chkSkipNewer.setSelected(currentProfile.isSkipNewer());
		
		chkEnableEnc.setSelected((currentProfile.getEncryptionKey() != null && currentProfile.getEncryptionKey().length() > 0));
		if (chkEnableEnc.isSelected()) {
			txtEncPass.setText(currentProfile.getEncryptionKey());
			txtEncPass2.setText(currentProfile.getEncryptionKey());
		} else {
			txtEncPass.setText("");
			txtEncPass2.setText("");
		}
		enableDisableEncFields();
		
		chkUserCache.setSelected(currentProfile.isUseClientCache());
		
		chkVersioning.setSelected(currentProfile.getVersionsToKeep() > 0);
		chkSendEmail.setSelected(currentProfile.isSendEmail());
		chkVss.setSelected(currentProfile.isUseVss());
		
		chkVss.setDisable(!checkIfVssShouldBeEnabled());
		chkSendEmailOnError.setSelected(currentProfile.getEmailFlag() == ClientProfile.DEFAULT_SERVICE_MODE);
		
		cmbDirection.getSelectionModel().select(currentProfile.getDirection());
		if (currentProfile.getBackupType() >= 1 && currentProfile.getBackupType() <= 3) {
			cmbBackupType.getSelectionModel().select(currentProfile.getBackupType() - 1);
		} else {
			cmbBackupType.getSelectionModel().select(0);
		}
		
		fillSchedulerInfoForService(currentProfile);
		fillFilesTreeWithTopLevelFolders();
		fillExcludedFilesAndFolders();
		handleSchedulerOptionsChanged();
		handleDirectionChanged();
		performAsyncTasksAfterLoadingProfile();
	}

}
