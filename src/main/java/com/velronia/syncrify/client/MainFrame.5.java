package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.IgnoredFiles;
import common.CommandExecutor;
import common.DialogUtils;
import app.util.HostInfo;
import common.NodeFilter;
import app.util.TextCodec;
import filetree.FileTreeView;
import filetree.ProgressListener;
import http.HttpAgent;
import app.panel.StatusPanel;
import java.awt.Desktop;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MainFrame extends JFrame
		implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener {

	private JTabbedPane tabbedPane;
	private JPanel backupPanel;
	private JPanel restorePanel;
	private FileTreeView backupTree;
	private JProgressBar progressBar;
	private JTextField destinationField;
	private BackupOptions advancedOptionsPanel;
	private JCheckBox encryptionCheckBox = null;

	public static final String dataKey = new TextCodec().shiftUp("DR@DKO^DQNL^NM");

	private FileDiffPopup folderTreeHandler;
	private boolean busy;
	private List<BackupSelectionEntry> includedFolders = new ArrayList<>();
	private int selectedFolderIndex = -1;
	private String lastDirectory = null;
	private JLabel encPasswordLabel;
	private JLabel encryptionHintLabel;
	private JPasswordField passwordField;
	private JPasswordField confirmPasswordField;
	private JPasswordField passwordField2;
	private JTextField profileNameField;
	private JTextField profileNameField2;

	// All the plugins
	private List<RestorePlugin> plugins = new ArrayList<>();

	private DefaultTreeModel treeModel;
	private JButton saveButton;
	private JLabel lastRunLabel;
	private JComboBox<String> profileComboBox;
	private DefaultComboBoxModel<String> profileComboModel;

	private DefaultMutableTreeNode rootNode = null;

	// ===================================================
	// Status line items
	private JLabel statusLabel;
	private JLabel previewLabel;

	private File backupLogFile;
	private JMenu fileMenu;
	private JMenuItem addScheduleMenuItem;
	private JCheckBox openOnStartupBox;
	private ProfileCallback scheduler = null;
	private JComboBox<String> endHourCombo;
	private JMenuItem helpMenuItem;
	private JMenu toolsMenu2;
	private JButton backupButton;
	private JButton restoreButton;
	private JComboBox<String> folderComboBox;
	private JMenuItem addFileMenuItem;
	private ProfileTaskHandler dynamicExclusions;
	private StatusPanel profileStore;

	public static String abortButtonText;
	public static String backupButtonText;
	public static String abortButtonText2;
	public static String restoreButtonText;
	public static String cancelButtonText;
	public static String abortToolTipText;

	// ===================================================
	// Shared resources
	private EmptyBorder emptyBorder;
	private Border panelBorder;

	private void createComponents() {
		folderComboBox = new JComboBox<>();
		endHourCombo = new JComboBox<>();
		profileStore = new StatusPanel();
		profileComboModel = new javax.swing.DefaultComboBoxModel<>();
		profileComboBox = new JComboBox<>(profileComboModel);

		backupPanel = new JPanel();
		restorePanel = new JPanel();

		treeModel = new DefaultTreeModel(rootNode);
		panelBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		backupTree = new FileTreeView(treeModel, this);
		advancedOptionsPanel = new BackupOptions();

	}

	/**
	 * Fills the tree below the given node with the folders and files of the
	 * given folder.
	 */
	private void fillTree(BackupTreeNode parentNode, File currentFolder, NodeFilter filter) {
		File[] f = null;
		if (filter == null) {
			LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "No filter is used when filling tree");
			f = currentFolder.listFiles();
		} else {
			LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "Filter is used: " + filter.toString());
			f = currentFolder.listFiles(filter);
		}

		if (f == null && parentNode.getState() == 3) {
			LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "No subfolders found for " + currentFolder);

			// No children to add, but the file status is still fetched.
			List<BackupTreeNode> newlyAddedNodes = new ArrayList<>();
			fetchFileStatus(parentNode, currentFolder, newlyAddedNodes, filter);
			return;
		} else if (f == null) {
			return;
		}

		List<BackupTreeNode> newlyAddedNodes;
		BackupTreeNode backupTreeNode;

		// =============================================================
		// First, add folders - this is not asynchronous
		// =============================================================
		newlyAddedNodes = new ArrayList<>();
		for (int i = 0; i < f.length; i++) {
			backupTreeNode = addFileNode(parentNode, f[i], true, filter != null);
			if (backupTreeNode != null) {
				newlyAddedNodes.add(backupTreeNode);
			}
		}

		// =============================================================
		// Next, process the newly added folder nodes
		// =============================================================
		startBackgroundScan(currentFolder, newlyAddedNodes);

		// =============================================================
		// Now fetch the files - this is not asynchronous
		// =============================================================
		newlyAddedNodes = new ArrayList<>(100);

		for (int i = 0; i < f.length; i++) {
			if (!IgnoredFiles.isIgnoredFile(f[i])) {
				backupTreeNode = addFileNode(parentNode, f[i], false, false);
				if (backupTreeNode != null) {
					LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "Adding: " + backupTreeNode.getFilePath());
					newlyAddedNodes.add(backupTreeNode);
				}
			}
		}

		// =============================================================
		// Last, fetch the status of the files in a background thread
		// =============================================================
		fillTreeInBackground(parentNode, currentFolder, newlyAddedNodes, filter);
	}

	@Override
	public void decrementThreadCount() {
		onFrameReady();
	}

	/**
	 * Deletes all files of the user from the server.
	 */
	private void deleteAllFilesFromServer() {
		String sError = validateLoginInput();
		if (sError != null) {
			DialogUtils.showError(this, sError);
			return;
		}

		String sCheckForFile = LocalizedManager.getInstance().getMessage("PROMPT_DELETE_EVERY_FILE");
		if (!DialogUtils.showConfirm(this, sCheckForFile)) {
			return;
		}

		try {
			String sURL = getServerAppUrl(true);
			Map<String, String> data = new HashMap<>();
			data.put("operation", "cu");
			data.put("uid", profileNameField2.getText().trim());
			data.put("pwd", new String(passwordField2.getPassword()));
			data.put("st", "def");

			app.net2.HttpClient httpStream = new app.net2.HttpClient();

			String sResponse = httpStream.postForText(sURL, data);
			if (sResponse != null) {
				sResponse = sResponse.trim();
				if (sResponse.equals("100")) {
					displayInfoMessage(LocalizedManager.getInstance().getMessage("LBL_SUCCESS"));
				} else if (sResponse.equals("001")) {
					displayError(LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
				} else {
					displayError(LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"));
				}
			} else {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Fetch URL returned null.");
				displayError(LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			}
		} catch (IOException e) {
			displayError((LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true))) + " - " + e.getMessage());
		} catch (NumberFormatException e2) {
			displayError(LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
		}
	}

	/**
	 * Deletes older versions of a particular profile from the server
	 */
	private void deleteOlderVersionsFromServer() {
		String sError = validateLoginInput();
		if (sError != null) {
			DialogUtils.showError(this, sError);
			return;
		}

		String sCheckForFile = LocalizedManager.getInstance().getMessage("PROMPT_DELETE_OLDER_VERSION");
		if (!DialogUtils.showConfirm(this, sCheckForFile)) {
			return;
		}

		try {

			String sURL = getServerAppUrl(true);
			Map<String, String> data = new HashMap<>();
			data.put("operation", "cu");
			data.put("uid", profileNameField2.getText().trim());
			data.put("pwd", new String(passwordField2.getPassword()));
			data.put("st", "dov");
			data.put("pn", profileNameField.getText().trim());

			app.net2.HttpClient httpStream = new app.net2.HttpClient();

			String sResponse = httpStream.postForText(sURL, data);
			if (sResponse != null) {
				sResponse = sResponse.trim();
				if (sResponse.equals("100")) {
					displayInfoMessage(LocalizedManager.getInstance().getMessage("LBL_SUCCESS"));
				} else if (sResponse.equals("001")) {
					displayError(LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
				} else {
					displayError(LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"));
				}
			} else {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Fetch URL returned null.");
				displayError(LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			}
		} catch (IOException e) {
			displayError((LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true))) + " - " + e.getMessage());
		} catch (NumberFormatException e2) {
			displayError(LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
		}
	}

	private void deleteProfile() {

		final String selectedProfile = getSelectedProfileName();

		// Confirm that the user wants to do this...
		if (!askYesNo(LocalizedManager.getInstance().getPatternMessage("PROMPT_DELETE_PROFILE", selectedProfile))) {
			return;
		}

		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				// Check if the profile that is selected is the default one.
				String sTempPh = HostInfo.getHostName2();
				if (selectedProfile.equalsIgnoreCase(sTempPh)) {
					DialogUtils.showError(me, LocalizedManager.getInstance().getMessage("ERROR_CANNOT_DELETE_DEF_PROF"));
					return;
				}

				ClientProfile2 clientProfile = new ClientProfile2(selectedProfile);
				String sMessage;

				if (clientProfile.isValid()) {
					// Before you actually delete anything, make sure you are
					// able to delete from remote server
					sMessage = LocalizedManager.getInstance().getMessage("STS_DELETE_PROF_REQ_SENT");
					displayStatus(sMessage);

					SyncriServerClient syncrifyServerClient = new SyncriServerClient();

					boolean bAnswer = syncrifyServerClient.deleteProfile(clientProfile);
					// If the profile was not deleted from server,
					// give the user a chance to undo this
					if (!bAnswer) {
						sMessage = LocalizedManager.getInstance().getMessage("PROMPT_UNABLE_DEL_REMOTE_SERVER");
						if (!askYesNo(sMessage)) {
							return;
						}
					}
				}

				// Now the profile can be deleted locally.
				ClientProfile2.deleteProfile(selectedProfile);
				profileComboModel.removeElement(selectedProfile);
				profileComboBox.setSelectedIndex(0);
				displayStatus("");
			}

		};
		new Thread(thread).start();
	}

	private void removeSelectedProfile() {
		this.scheduler.removeProfile(getSelectedProfileName());
		populateDescription();
	}

	/**
	 * Removes the selected entry and, if asked, deletes its files from the
	 * server.
	 */
	protected void deleteSelectedEntry() {
		TreePath path = backupTree.getSelectionPath();
		BackupTreeNode temp = getSelectedTreeNode();
		if (path == null) {
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_SELECT_A_FILE2DEL"));
			return;
		}
		if (path.getPath().length <= 1) { // cannot delete the root element
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_INVALID_FILE_SELECTED"));
			return;
		}

		String selectedFolderName = path.getPathComponent(1).toString();

		DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, LocalizedManager.getInstance().getMessage("PROMPT_DELETE_FROM_SERVER"));
		int deleteFilesFromServer = deleteDialog.askChoice();
		if (deleteFilesFromServer == 0) {
			return;
		}

		int removedIndex = -1;
		// ======================================================
		// This code is for include entries
		// ======================================================
		if (temp != null && (temp.getNodeType() == 1 || temp.getNodeType() == 0)) {
			for (int i = 0; i < includedFolders.size(); i++) {
				if (includedFolders.get(i).getFolderName().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						// If asked to delete from server, lets delete
						// Something should change on the screen.
						DialogUtils.setWaitCursorLater(this, true);
						// ask the server to delete files...
						deleteHolderFromServer(includedFolders.get(i));
						DialogUtils.setWaitCursor(this, false);
					}
					includedFolders.remove(i);
					removedIndex = i;
					break;
				}
			}
		} else if (temp != null && temp.getNodeType() == 2) {
			for (int i = 0; i < plugins.size(); i++) {
				if (plugins.get(i).getName().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						// If asked to delete from server, lets delete
						// Something should change on the screen.
						BackupSelectionEntry tempHolder = ((RestorePlugin) temp.getUserObject())
								.getSelectionEntry();
						if (tempHolder != null) {
							DialogUtils.setWaitCursor(this, true);
							// ask the server to delete files...
							deleteHolderFromServer(tempHolder);
							DialogUtils.setWaitCursor(this, false);
						}
					}
					plugins.remove(i);
					removedIndex = i;
					break;
				}
			}
		}
		if (removedIndex >= 0) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
			root.remove(temp);
			treeModel.reload();
			saveButton.setEnabled(true);
		}
	}

	/**
	 * Deletes all files associated with the selected folder from the server
	 */
	private void deleteHolderFromServer(BackupSelectionEntry includedFileHolder) {
		new SyncriServerClient().deleteRemoteFiles(includedFileHolder, getServerUrl2(true), profileNameField2.getText().trim(),
				new String(passwordField2.getPassword()), profileNameField.getText());
	}

	/**
	 * Switches the GUI between the idle state, in which users can set up the
	 * required parameters such as what folders to backup, and the running
	 * state.
	 *
	 * @param idleing
	 *          true for the idle state
	 * @param backup
	 *          true for backup or false for restore
	 */
	private void setIdleState(final boolean idleing, final boolean backup) {
		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				backupTree.setEditable(idleing);

				destinationField.setEnabled(idleing);
				profileNameField2.setEnabled(idleing);
				passwordField2.setEnabled(idleing);

				restoreButton.setEnabled(idleing);
				backupButton.setEnabled(idleing);

				if (backup && !idleing) {
					backupButton.setText(abortButtonText);
					backupButton.setToolTipText(abortToolTipText);
					backupButton.setEnabled(true);
				} else if (backup && idleing) {
					updateScheduleControls();
					backupButton.setEnabled(true);
				} else if (!backup && !idleing) {
					restoreButton.setText(abortButtonText);
					restoreButton.setEnabled(true);
				} else if (!backup && idleing) {
					restoreButton.setText(restoreButtonText);
					restoreButton.setEnabled(true);
				}

				progressBar.setVisible(!idleing);
				progressBar.setValue(0);
				statusLabel.setText(" ");

				DialogUtils.setWaitCursor(me, !idleing);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}
	}

	/**
	 * Displays the additional options dialog on a copy of the current
	 * options. When OK is pressed, the copy replaces the current options.
	 */
	private void editAdvancedSettings() {
		BackupOptions temp = new BackupOptions();
		temp.setTransferSetting(advancedOptionsPanel.getTransferSetting());
		temp.setVersionSetting(advancedOptionsPanel.getVersionSetting());
		temp.setRetentionSetting(advancedOptionsPanel.getRetentionSetting());
		temp.setEncryptionSetting(advancedOptionsPanel.getEncryptionSetting());
		temp.setEncryptionSetting(advancedOptionsPanel.getEncryptionDetail());
		temp.setTransferSetting(advancedOptionsPanel.getTransferDetail());
		temp.setVersionSetting(advancedOptionsPanel.getVersionDetail());
		temp.setRetentionSetting(advancedOptionsPanel.getRetentionDetail());

		AdditionalOptionsDialog advDlg = new AdditionalOptionsDialog(this, temp);
		if (advDlg.confirm()) {
			advancedOptionsPanel = temp;
			saveButton.setEnabled(true);
		}
	}

	@Override
	public void displayError(final String message) {
		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				DialogUtils.showError(me, message);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}
	}

	/**
	 * Shows the preview for a given node
	 */
	private void showPreview(final BackupTreeNode selectedNode) {
		if (selectedNode == null) {
			return;
		}
		if (selectedNode.getNodeType() != 0) {
			return;
		}

		this.startNodeCheck(selectedNode);
		if (!busy) {
			return;
		}
		if (!ClientProfile.getInstance().isFileInfoEnabled()) {
			return;
		}

		Runnable thread = new Runnable() {
			@Override
			public void run() {
				if (folderTreeHandler == null) {
					folderTreeHandler = new FileDiffPopup();
				}
				folderTreeHandler.showAt(previewLabel, getNodeFile((DefaultMutableTreeNode) selectedNode), selectedNode);
			}
		};
		new Thread(thread).start();
	}

	@Override
	public void displayInfoMessage(final String message) {
		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				DialogUtils.showMessage(me, message);
			}

		};
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}
	}

	private void showUsageTip() {
		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				String resource = "/resources/InitialComment.htm";
				resource = new LocalizedResourceResolver().localizeResource(resource);

				HtmlMessageDialog question = new HtmlMessageDialog(me, LocalizedManager.getInstance().getMessage("TTL_USAGE_TIP"), resource, false);
				question.showDialog();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}

	}

	String currentStatus;

	@Override
	public void displayStatus(final String message) {
		ClientStatusManager.getInstance().setStatusMessage(message);
		if (ClientStatusManager.getInstance().isBackupAborted()) {
			setAbortingState();
		}

		Runnable thread = new Runnable() {
			@Override
			public void run() {
				profileStore.setStatusText(message);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}
	}

	private int completedCount = 0;

	protected boolean profileExistsOnServer() {
		if (completedCount == 2) { // profile does not exist on the server
			return false;
		} else if (completedCount == 1) { // profile does exist on the server
			return true;
		}

		// Not known yet, so ask the server.

		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix() + "Checking the existing of a profile on the server.");

		String sRemoteProfileName = getSelectedProfileName();

		int iAnswer = new SyncriServerClient().checkProfileExists(sRemoteProfileName, getServerUrl2(true),
				profileNameField2.getText().trim(), new String(passwordField2.getPassword()));
		if (iAnswer == 1) {
			completedCount = 1;
			return true;
		} else if (iAnswer == 0) {
			completedCount = 2;
			return false;
		} else {
			completedCount = 0;
			return false;
		}
	}

	private void upgradeClient() {
		String sURL = getServerUrl2(true) + "/app?operation=dnci&type=jar";
		String sConfigFolder = ClientEnvironment.getInstance().getConfigFolderPath();

		File dPatchFolder = new File(sConfigFolder, "patches");
		File fNewJar = new File(dPatchFolder, "SyncrifyClient.jar");
		if (!dPatchFolder.exists()) {
			dPatchFolder.mkdirs();
		}

		if (HttpAgent.downloadFile(fNewJar, sURL)) {
			String sBackupPath = System.getProperty("user.dir");
			File fUpdate = new File(sBackupPath, "SyncUpdate.exe");
			if (fUpdate.exists()) {
				String[] saCommandLine = new String[] { fUpdate.getAbsolutePath(), "-s", fNewJar.getAbsolutePath(), "-t",
						sBackupPath + DialogUtils.fileSeparator + "SyncrifyClient.jar" };
				CommandExecutor starter = new CommandExecutor();
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Executing: " + Arrays.toString(saCommandLine));
				starter.startDetached(saCommandLine, null);
				System.exit(0);
			} else {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to find " + fUpdate.getAbsolutePath() + ". Cannot copy SyncrifyClient.jar to " + sBackupPath);
			}
		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to download " + sURL);
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT"));
		}
		DialogUtils.setWaitCursor(this, false);
	}

	/**
	 * Updates the ENABLE status of the controls and fields related to encryption
	 * password
	 */
	protected void updateEncryptionControls(boolean askQuestion) {
		if (encryptionCheckBox.isSelected() && askQuestion) {
			String sQuestion = LocalizedManager.getInstance().getMessage("PROMPT_ENC_QUESTION");
			if (askYesNo(sQuestion)) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
			}
		}
		encPasswordLabel.setEnabled(encryptionCheckBox.isSelected());
		encryptionHintLabel.setEnabled(encryptionCheckBox.isSelected());
		passwordField.setEnabled(encryptionCheckBox.isSelected());
		confirmPasswordField.setEnabled(encryptionCheckBox.isSelected());
	}

	/**
	 * Displays the dialog and disposes of it once it is closed
	 */
	protected void showAboutDialog() {
		EncryptDecryptDialog dlg = new EncryptDecryptDialog(this);
		dlg.setVisible(true);
		dlg.dispose();
	}

	private boolean ensureTreeHasRoot() {
		if (treeModel.getRoot() == null) {
			String sCheckForFile = LocalizedManager.getInstance().getMessage("PROMPT_HELP_4_CLIENT");
			if (askYesNo(sCheckForFile)) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyClient.htm#ClientScreenShot");
			}
			return false;
		}

		return true;
	}

	private void ensureProfileRoot() {
		if (rootNode == null) {
			String rootName = LocalizedManager.getInstance().getMessage("LBL_PROFILE") + " - " + getSelectedProfileName();
			rootNode = new DefaultMutableTreeNode(rootName);
			treeModel.setRoot(rootNode);
		}
	}

	private void expandToPath(TreePath previouslySelectedPath) {
		if (previouslySelectedPath == null) {
			return;
		}
		// Expanding to the path is currently switched off
		if (System.currentTimeMillis() > 0) {
			return;
		}

		TreePath original = previouslySelectedPath;

		// First store all the parent paths one by one
		List<TreePath> pathList = new ArrayList<>();
		pathList.add(previouslySelectedPath);

		TreePath papa;
		for (int i = 0; i < 50000; i++) {
			papa = previouslySelectedPath.getParentPath();
			if (papa == null) {
				break;
			}
			pathList.add(papa);
			previouslySelectedPath = papa;
		}

		for (int i = pathList.size() - 1; i >= 0; i--) {
			TreePath onePath = pathList.get(i);

			backupTree.setSelectionPath(onePath);
			onNodeExpanding(onePath);
		}

		// Lets just leave the last one expanded - so that the user can
		// see it...
		backupTree.setExpandsSelectedPaths(true);
		backupTree.scrollPathToVisible(original);
	}

	/**
	 * Opens the selected file with the desktop's default application
	 */
	protected void openSelectedFile() {
		// get the selected row
		TreePath path = backupTree.getSelectionPath();
		if (path == null) {
			return;
		}

		File selectedFile = getTreeFile(path);
		if (selectedFile == null) {
			return;
		}

		try {
			Desktop.getDesktop().open(selectedFile);
		} catch (IOException e1) {
			DialogUtils.showError(this, e1.getMessage());
		}
	}

	private void fillTreeInBackground(final BackupTreeNode parentNode, final File currentFolder, final List<BackupTreeNode> newlyAddedNodes, final NodeFilter filter) {
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				fetchFileStatus(parentNode, currentFolder, newlyAddedNodes, filter);
			}
		};
		new Thread(thread).start();
	}
}
