package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.IgnoredFiles;
import com.velronia.syncrify.client.ProfileFetchException;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import app.panel.StatusPanel;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.ExtensionFileFilter;
import app.util.OsDetector;
import app.util.TextCodec;
import views.FileTreeView;
import views.ProgressListener;

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener{

	public static String abortButtonText;
	public static String abortButtonText2;
	public static String backupButtonText;
	public static String restoreButtonText;
	public static String cancelButtonText;

	public static final String dataKey = new TextCodec().shiftUp("DR@DKO^DQNL^NM");
	
	private BackupOptions advancedOptionsPanel;

	private ProfileCallback scheduler = null;
	
	private JButton saveButton;
	
	private JCheckBox compressCheckBox = null;// compress files

	private JCheckBox deleteFromServerCheckBox = null;// delete from server

	private JCheckBox encryptionCheckBox = null;// encryption

	private JCheckBox versionFilesCheckBox = null;// version files

	private JCheckBox optionCheckBox;
	
	private JCheckBox sendEmailCheckBox = null;//send email

	private JCheckBox restoreModeCheckBox = null;
	
	private JCheckBox useVssCheckBox = null; // use vss
	
	private JComboBox<String> directionComboBox;

	private boolean updatingControls = false;
	
	private java.util.List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();
	
	private boolean busy;

	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();
	
	private JMenuItem addFolderMenuItem2, deleteProfileMenuItem, addScheduleMenuItem, ransomwareMenuItem;

	private java.util.List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	
	private int pendingTaskCount = 0;
	private boolean firstRun = true;
	
	String currentStatus;

	private FileMetaInfo dynamicExclusions;

	private JTextArea descriptionArea;

	private JComboBox<String> profileComboBox;

	private String emptyText = "";

	private StatusPanel profileStore;

	private JLabel hometaskStatus;

	private DefaultMutableTreeNode profileRootNode = null;
	private FileTreeView backupTree;
	private DefaultTreeModel treeModel;

	private JTextField emailRecipientsField = null;
	private JPasswordField encryptionKeyField, confirmEncryptionKeyField, passwordField;
	private JTextField profileNameField, serverUrlField, userEmailField;

	String displayText;
	
	/** Fetches the server's file list for the node's folder and updates the status of the matching tree nodes. */
	private void fetchFileStatus(final BackupTreeNode parent, final File folderToBackup, final List<BackupTreeNode> newlyAddedNodes, ExtensionFileFilter filter) {
		
		if(profileExistsOnServer() == false) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"Skipping file fetch from server. Profile does not exist on the remote machine.");
			return;
		}		

		boolean isPlugin               = parent.getNodeKind() > 0;
		String relativePath            = null;
		File pluginFolder              = null;
		final TreePath onePath         = new TreePath(parent.getPath());
		if (isPlugin) {
			RestorePlugin selectedPlugin 	= (RestorePlugin)parent.getUserObject();
			relativePath      						= selectedPlugin.getSubfolderName();
			pluginFolder      						= selectedPlugin.getSourceFolder();
		} else {
			relativePath = findIncludedPath(onePath, folderToBackup);
		}
		
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "Wanted to fetch info for: " + folderToBackup);

			ClientProfile2 selectedProfile = new ClientProfile2(profileNameField.getText());
			if(selectedProfile.isValid() == false) {
				LoggingFW.log(40000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+						 "Selected profile is invalid");
				return;
			}
			final int timeZoneOffset = selectedProfile.getTimeZoneOffset();
			final int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

		String fileLists = null;
		boolean needToRedraw = false;
		boolean reloadNeeded = false;
		try {
			fileLists = new SyncriServerClient().fetchFileListShort(getServerUrl2(true), profileNameField.getText(), userEmailField.getText().trim(), new String(passwordField.getPassword()), new String(encryptionKeyField.getPassword()), relativePath, false, true, false, false, 0);

			if(fileLists != null && fileLists.startsWith("ERROR: ")) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+"Response returned from server while checking file status: " + fileLists);
				return;
			}

			busy             = true;
			
			// Compare each file listed by the server with its local counterpart by time and size
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			while(true) {
				try {
					String oneLine = reader.readLine();
					if(oneLine == null) break;
					if (oneLine.length() == 0) break;
					// Now parse it and see the file info
					FileInfo oneFileOnServer = new FileInfo(oneLine);
					if(IgnoredFiles.isIgnoredFileName(oneFileOnServer.getFileName()) == true) continue; 
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"One file: "+ oneFileOnServer.getPath());
					
					BackupTreeNode oneNode = findNodeByFileName(newlyAddedNodes, oneFileOnServer.getPath());
					
					String topLevelFolderPath = onePath.getPath()[1].toString();
					String remoteFileName = oneFileOnServer.getPath();
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "TLFP = " + topLevelFolderPath + " and RFN = " + remoteFileName);
					File localFile;
					if(isPlugin) {
						int pos = remoteFileName.indexOf(topLevelFolderPath);
						if(pos > 0) {
							localFile = new File(pluginFolder, remoteFileName.substring(pos + topLevelFolderPath.length() + 1));
						}else {
							localFile = new File("SomeGarbageFolder", remoteFileName);
						}
					}else {
						localFile = new File(ClientProfile2.remoteFilePath(includedFolders, topLevelFolderPath, remoteFileName));
					}
					if(localFile.exists() && oneNode != null) {
						
						long ldmOnClient = localFile.lastModified() - timeZoneOffset;
						boolean timeMatched = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
						long localFileLength = localFile.length();
						if(timeMatched && localFileLength == oneFileOnServer.getSize()) {
							oneNode.setStatus(1);
						}else {
							LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "File: " + localFile.getName() + " did not match on "+(timeMatched?"size":"time")+". LMD on client: " +  CommonUtils.formatDateAndTime(ldmOnClient) + ". LMD on server: " + CommonUtils.formatDateAndTime(oneFileOnServer.getLastModified()) +
									"Size on client: " + localFile.length() + ", size on server: " + oneFileOnServer.getSize());							
							needToRedraw = true;
							oneNode.setStatus(4);
						}
						oneNode.setLastModified(oneFileOnServer.getLastModified());
						oneNode.setSize(oneFileOnServer.getSize());
					}else {
						// Entries of size -1 that exist locally without a node are skipped
						if(localFile.exists() == false || oneNode != null || oneFileOnServer.getSize() != -1L) {
						
							LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "Local file: "+localFile.getAbsolutePath() +" not found.");
							
							oneNode = addFileNodeWithOptions(parent, localFile, false, false, oneFileOnServer.getSize() == -1L);
							
							oneNode.setStatus(3); 
							reloadNeeded = true;
							needToRedraw = true;
							oneNode.setLastModified(oneFileOnServer.getLastModified());
							oneNode.setSize(oneFileOnServer.getSize());
						}
					}					
				} catch (IOException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+e1.getMessage());
				} catch (ProfileFetchException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+e1.getMessage());
				}
			}
			
			// Set the status of all newly added nodes to new if their status is yet unknown
			for(int i = 0 ; i < newlyAddedNodes.size(); i++ ) {
				if(newlyAddedNodes.get(i).getStatus() == 0) {
					newlyAddedNodes.get(i).setStatus(2);
					needToRedraw = true;
				}
			}
			
		} catch (Throwable e1) {
			busy             = false;		
			
			String debugString = "Remote server: " + getServerUrl2(true) + ", Profile: " + profileNameField.getText() + ", Path = " + relativePath;
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+"Wanted to fetch a list of file changes from the server but could not connect. " + debugString + ". Error - " + e1.getMessage());
		}
		
		
		if(reloadNeeded == true) {
			treeModel.reload();
			backupTree.expandPath(onePath);
		}
		
		if(needToRedraw == true) {
			backupTree.repaint();
		}
		
		newlyAddedNodes.clear();

	}
	
	/**
	 * Validates all files in the specified folder node which are yet to be validated.
	 * @param folderToBackup
	 * @param list
	 */
	private void startBackgroundScan(final File folderToBackup, final List<BackupTreeNode> list) {

		if(!OsDetector.isWindows()) return;
		
		if(!SyncrifyClient.getInstance().supportsPlatform(1)) return;
		
		Runnable r = new Runnable() {		
			@Override
			public void run() {
				validateNewNodes(folderToBackup, list);
			}
		};
		(new Thread(r)).start();	
	}
	
	/**
	 * Validates a single folder or file node
	 * @param selectedNode
	 */
	private void startNodeCheck(final BackupTreeNode selectedNode) {

		if(!OsDetector.isWindows()) return;
		
		if(!SyncrifyClient.getInstance().supportsPlatform(1)) return;
		
		if(selectedNode.hasStatus(4)) return;
		
		selectedNode.addStatus(4);
		
		Runnable r = new Runnable() {		
			@Override
			public void run() {
				checkNode(selectedNode);
			}
		};
		(new Thread(r)).start();	
	}
	
	/** Checks the newly added folder nodes for read errors. */
	private void validateNewNodes(File folderToBackup, java.util.List<BackupTreeNode> newlyAddedNodes) {
		
		DefaultMutableTreeNode oneNode;
		File candidate;
		String error;
		
		boolean needToRedraw = false;
		
		for(int i = 0; i < newlyAddedNodes.size(); i++) {
			if(newlyAddedNodes.get(i) == null || newlyAddedNodes.get(i).hasStatus(4)) continue;
			newlyAddedNodes.get(i).addStatus(4);			
			oneNode = (DefaultMutableTreeNode)newlyAddedNodes.get(i);
			candidate = getNodeFile(oneNode);
			if(candidate.isDirectory()) {
				error = new SyncriServerClient().getDirReadError(candidate);
				if(error != null) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + error);
					newlyAddedNodes.get(i).addStatus(1);
					needToRedraw = true;
				} 							
			}
		}
		
		if(needToRedraw == true) {		
			backupTree.repaint();
		}
	}
	
	private void checkNode(BackupTreeNode selectedNode) {
		SyncriServerClient oneClient = new SyncriServerClient();		
		File candidate = getNodeFile((DefaultMutableTreeNode)selectedNode);
		String reason = oneClient.getFileReadError(candidate);
		if(reason != null) {
			selectedNode.addStatus(1);
			selectedNode.setErrorMessage(reason.toString());	
			backupTree.repaint();
		} 			
	}
	
	private String getAuthToken() {		
		return SyncrifyClient.runProfileTask(getServerUrl2(true), userEmailField.getText().trim(), new String(passwordField.getPassword()), getSelectedProfileName(), false);
	}
	
	private boolean fetchServerQuota() {

		String server = getServerUrl2(true);
		String uid = userEmailField.getText().trim();
		String pwd = new String(passwordField.getPassword());
		emptyText = "";

		if ((server.trim().length() != 0) && (uid.trim().length() != 0) && (pwd.trim().length() != 0)) {

			SyncriServerClient client = new SyncriServerClient();
			FileStats holder = client.fetchQuota(server, uid, pwd, null);
			if (holder != null) {
				if (holder.filesSkipped <= 0) {
					profileStore.setText(CommonUtils.formatFileSize(holder.bytesTransferred));
				} else {
					profileStore
					.setText(CommonUtils.formatFileSize(holder.bytesTransferred) + "/" + CommonUtils.formatFileSize(holder.filesSkipped));
				}
				emptyText = holder.lastFileName;
			} else {
				profileStore.setText("");
			}
			return true;
		}
		return false;
	}

	/** @param forcedQuotaFetch - use this flag to fetch the quota even if the save button is enabled.*/
	private void connectAndFetchQuota(final boolean forcedQuotaFetch) {
		
		if(forcedQuotaFetch == false) {
			if(saveButton.isEnabled()) return;
		}
		
		pendingTaskCount = 0;
		
		firstRun = false;

		Runnable outerRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				DelimitedTokens availableServers = new DelimitedTokens(getServerUrl2(false), ",");
				for(int i = 0; i < availableServers.countTokens(); i++){
					String currentServer = availableServers.getToken(i);
					if(currentServer.trim().length() == 0) continue;
					if(i > 0) {
						LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()+"Unable to connect to " + availableServers.getToken(i - 1) + ". Trying " + currentServer);								
						pendingTaskCount = i;
					}					
					boolean success = fetchServerQuota();
					if(success) {
						pendingTaskCount = i;
						if(i > 0){
							LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()+"Using " + currentServer + " for server URL");
						}
						break;
					}
				}
				
				firstRun = true;
				displayStatus("");
			}
		};
		
		displayStatus(LocalizedManager.getInstance().getMessage("STS_INITIALIZING"));
		(new Thread(outerRunnable)).start();
		
	}
	
	@Override
	public void onFileDropped(Object sender, File droppedFile, int totalFiles, int currentFile) {
		
		// Make sure that we are not adding the root folder itself
		if(CommonUtils.isRootDir(droppedFile)) {
			String warningMessage = LocalizedManager.getInstance().getMessage("PROMPT_WARN_ROOT_FOLDER");
			if(askYesNo(warningMessage) == true) {
				openUrl(ClientBranding.getInstance().getLinksUrl()+"SyncrifyRootFolder.htm");
			}
		}		
		
		if(droppedFile.isFile() == true) { 
			// Find if any other existing folder has a file by the same name. If it does, it means that there will be 1
			// top-level node on the backup tree for the dropped file and a second top-level node for another already existing folder with
			// a file with the same name.
			for(int i = 0; i < includedFolders.size(); i++) {
				if(includedFolders.get(i).getServerPath().length() == 0) {
					File existingFile = new File(includedFolders.get(i).getIncludedFileName());
					if(existingFile.getName().equals(droppedFile.getName())) {
						String promptMessage = LocalizedManager.getInstance().getPatternMessage("PROMPT_TLF_EXISTS", droppedFile.getName());
						CommonUtils.showError(this, promptMessage);
						return;
					}
				}
			}
		}
		addDroppedFile(droppedFile, (String)null);

		treeModel.reload();
		backupTree.repaint();
		saveButton.setEnabled(true);
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {}

	/**
	 * Refreshes the tree for the selected profile
	 * 
	 * @param includeMissingFolders - true to include the missing folders in the tree control
	 * @param restorePath - Attempt to restore the previously selected path that was in the tree control
	 * before it was repopulated.
	 * @param forcedQuotaFetch - use this flag to fetch the quota even if the save button is enabled.
	 */
	private void refreshTree(boolean includeMissingFolders, boolean restorePath, final boolean forcedQuotaFetch) {

		String selectedProfile = getSelectedProfileName();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		TreePath previouslySelectedPath = backupTree.getSelectionPath();
		
		// Clean the tree before populating it again
		if (rootNode != null) {
			rootNode.removeAllChildren();
			treeModel.reload();		
		}

		ClientProfile2 oneProfile = new ClientProfile2(selectedProfile);
		
		if(!oneProfile.isValid()) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "Unable to locate profile " + selectedProfile + ". Won't fill controls.");
			resetProfileForm();
			profileNameField.setText(selectedProfile);
			populateDescription();
			if(profileRootNode != null) profileRootNode.setUserObject(LocalizedManager.getInstance().getMessage("LBL_PROFILE") + " - " + selectedProfile);
			return;
		}
		
		int total = oneProfile.loadDynamicExclusions();
		LoggingFW.log(20000, this, "Total dynamic exclusions: " + total);
		populateControls(oneProfile);
		
		dynamicExclusions = oneProfile.buildRansomwareInfo();

		// Fill the variables that keep track of the status of the tree object
		excludedPaths.clear();
		includedFolders.clear();
		plugins.clear();

        excludedPaths.addAll(oneProfile.getExcludedObjects());
		includedFolders.addAll(oneProfile.getIncludedObjects());
		plugins.addAll(oneProfile.getPlugins());

		int counts = 0;

		// Populate the tree with top-level nodes
		String oneFileName;
		for (int i = 0; i < oneProfile.getIncludedObjects().size(); i++) {
			oneFileName           = ((BackupSelectionEntry)oneProfile.getIncludedObjects().get(i)).getIncludedFileName();
			BackupSelectionEntry oneHolder = ((BackupSelectionEntry)oneProfile.getIncludedObjects().get(i));
			File selectedPath = new File(oneFileName);

			// If the folder exists, just add it to the tree
			if (includeMissingFolders == false && !selectedPath.exists()) {
				if (topLevelFolderExists(oneHolder)) {
					addFolderNode(selectedPath, oneHolder.getServerPath() != null && oneHolder.getServerPath().trim().length() != 0 ? 1 : 0, 3);
					counts++;
				}
			} else {
				addFolderNode(selectedPath, oneHolder.getServerPath() != null && oneHolder.getServerPath().trim().length() != 0 ? 1 : 0, 1);				
				counts++;
			}
		}

		// Repeat for plugins
		for (int i = 0; i < oneProfile.getPlugins().size(); i++) {
			addPluginNode( (RestorePlugin)oneProfile.getPlugins().get(i));
			counts++;
		}

		refreshAllTreeNodes();
		
		if(counts > 0){
			backupTree.expandRow(0);
		}
		
		if(profileRootNode != null) profileRootNode.setUserObject(LocalizedManager.getInstance().getMessage("LBL_PROFILE") + " - " + selectedProfile);
		if(SyncrifyClient.getInstance().supportsPlatform(15)) {
			showProfileSchedule(oneProfile);
		}else {
			populateDescription();
		}		

		if (restorePath) {
			if (previouslySelectedPath != null) {
				try {
					expandToPath(previouslySelectedPath);
				} catch (Exception e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to select previously selected path in tree control. " + e1.getMessage());
				}
			}
		}

		connectAndFetchQuota(forcedQuotaFetch);

		this.ransomwareMenuItem.setEnabled(oneProfile.getRansomwareState() == 1);
		
		saveButton.setEnabled(false);
	}




	private void populateControls(ClientProfile2 oneProfile) {
		serverUrlField.setText(oneProfile.getServerUrl3());
		userEmailField.setText(oneProfile.getUserEmail());
		passwordField.setText(oneProfile.getPassword());
		profileNameField.setText(oneProfile.getProfileName());

		emailRecipientsField.setText(oneProfile.getEmailRecipients());
		
		encryptionCheckBox.setSelected(oneProfile.hasEncryptionKey());
		encryptionKeyField.setText(oneProfile.getEncryptionKey());
		confirmEncryptionKeyField.setText(oneProfile.getEncryptionKey());

		
		updateEncryptionControls(false);

		sendEmailCheckBox.setSelected(oneProfile.isSendEmail());
		compressCheckBox.setSelected(oneProfile.isCompressFiles());
		deleteFromServerCheckBox.setSelected(oneProfile.isDeleteFromServer());
		versionFilesCheckBox.setSelected(oneProfile.getVersionsToKeep() > 0);
		restoreModeCheckBox.setSelected(oneProfile.getDirection() == 1);
		
		updatingControls = true;
		directionComboBox.setSelectedIndex(oneProfile.getDirection());
		updateScheduleControls();
		updatingControls = false;


		advancedOptionsPanel.setBackupType(oneProfile.getBackupType());
		advancedOptionsPanel.setTimeZoneOffset(oneProfile.getTimeZoneOffset());
		advancedOptionsPanel.setTimeZoneOffsetAtCreateTime(oneProfile.getTimeZoneOffsetAtCreateTime());
		advancedOptionsPanel.setEmailFlag(oneProfile.getEmailFlag());
		advancedOptionsPanel.setUseClientCache(oneProfile.isUseClientCache());
		advancedOptionsPanel.setDeleteFilesAfterBackup(oneProfile.isDeleteFilesAfterBackup());
		advancedOptionsPanel.setVersioningFlag(oneProfile.getVersioningFlag());
		advancedOptionsPanel.setSkipNewer(oneProfile.isSkipNewer());

		useVssCheckBox.setSelected(oneProfile.isUseVss());

		emailRecipientsField.setEditable(sendEmailCheckBox.isSelected());		
	}



	/**
	 * @return true if at least one of the server's default folders was added
	 */
	private boolean addServerFolders(String url) {
		if(includedFolders.size() > 0 || url == null || url.isEmpty()) return false;
		
		boolean atLeastOneAdded = false;
		
		SyncriServerClient client = new SyncriServerClient();
		List<String> folders = client.fetchDefaultFolders(url);
		if(folders == null) return false;
		
		File candidate;
		for(String oneFolder: folders) {
			candidate = new File(oneFolder);
			if(candidate.exists()) {
				atLeastOneAdded = true;
				addDroppedFile(candidate, (String)null);
			}
		}
		
		if(atLeastOneAdded) {
			treeModel.reload();
			backupTree.repaint();
		}
				
		return atLeastOneAdded;
	}
		
	/**
	 * Fetch the description and populate it in the text area
	 */
	private void populateDescription() {
		if(SyncrifyClient.getInstance().supportsPlatform(15)) {
			return;
		}
		
		String selectedProfile = getSelectedProfileName();
		if (selectedProfile == null) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()+"Selected profile is null - cannot populate screen controls.");
			updateScheduleButtons(false);
			return;
		}
		
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"Fetching description");

		String data = scheduler.getDescription(selectedProfile);		
		if(data != null && descriptionArea != null) {
			descriptionArea.setText(data);
		}

		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"Description fetched");
		updateScheduleButtons(!scheduler.isScheduled(selectedProfile));
	}
}
