package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalDialog;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangeDialog;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSettings;
import com.velronia.syncrify.client.plugin.mysql.MySqlDialog;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlSettings;
import com.velronia.syncrify.client.plugin.prepost.ScriptDialog;
import com.velronia.syncrify.client.plugin.prepost.ScriptPlugin;
import com.velronia.syncrify.client.plugin.prepost.ScriptSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerSettings;
import com.velronia.syncrify.util.ClientBranding;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.OsDetector;
import app.util.TextCodec;
import com.velronia.syncrify.client.CacheCapacityException;
import gui.FileTreeView;
import gui.ProgressListener;
import app.panel.StatusPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener {

	public static String abortButtonText;
	public static String abortButtonText2;
	private static String addScheduleButtonText; 
	public static String backupButtonText;
	private static String deleteTaskButtonText;
	private static String lastServerText;
	public static String restoreButtonText;
	public static String cancelButtonText;
	public static final String dataKey = new TextCodec().shiftUp ("DR@DKO^DQNL^NM");
	
	public static String abortToolTipText;		
	
	private boolean aborted = false;
	
	private ProfileCallback scheduler = null;

	private JButton    				backupButton;
	private JButton    				saveButton;
	private JCheckBox  				versioningCheckBox = null;
	private JCheckBox 	     		compressBox;
	private JCheckBox 	     		encryptBox;
	private JCheckBox 	     		deleteOldBox;
	private JCheckBox 	     		encryptionBox;
	private JCheckBox				openOnStartupBox;
	private JCheckBox 	     		compressCheckBox2;
	private JCheckBox  				vssBox = null;
	private JCheckBox				deleteOrphansCheckBox;
	
	private JComboBox<String> 		profileComboBox;
	private JComboBox<String> 		backupDirectionCombo;
	private JComboBox<String> 		frequencyCombo;
	
	private JMenuItem 				excludeMenuItem;
	private FileDiffPopup 			 folderTreeHandler;
	private List<ExcludedPath>      excludedPaths = new ArrayList<ExcludedPath>();
	
	private boolean  backupInProgress = false; 

	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();

	private int selectedFolderIndex = -1; 
	
	private JLabel lastRunLabel;
	private JLabel nextRunLabel;
	
	private JMenuItem addFolderMenuItem2;
	private JMenuItem deleteProfileMenuItem;
	private JMenuItem addScheduleMenuItem;
	private JMenuBar menuBar;
	private JMenuItem exitMenuItem;
	private JMenuItem helpMenuItem;
	private JMenu toolsMenu2;
	private JMenuItem helpMenuItem2;
	private JMenuItem logMenuItem;
	private JMenuItem editMenuItem;
	private JMenuItem pluginMenuItem;
	private JMenuItem addMenuItem;
	
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();

	private int pendingTaskCount = 0;
	
	private DefaultComboBoxModel<String> profileComboModel;
	String statusText;
	private boolean dialogCancelled = false;
	private JComboBox<String> folderComboBox;
	private JComboBox<String> endHourCombo;
	private JMenu toolsMenu;
	private StatusPanel statusPanel;
	private FileTreeView backupTree;
	private DefaultTreeModel treeModel;
	
	private JTextField  	  		extraField = null;
	private JTextField  	  		intervalField;
	private JPasswordField 			passwordField2;
	private JTextField  	  		profileNameField;
	private JTextField  	  		destinationField;
	private JTextField  	  		serverUrlField;
	private JTextField  	  		profileNameField2;
	String statusDetail;
	
	
	private void showProfileSchedule(ClientProfile2 oneProfile) {
		if (encryptionBox == null) {
			return;
		}
		
		encryptionBox.setSelected(false);
		encryptBox.setSelected(false);
		compressCheckBox2.setSelected(false);
		deleteOrphansCheckBox.setSelected(false);
		openOnStartupBox.setSelected(false);
		compressBox.setSelected(false);
		deleteOldBox.setSelected(false);
		
		if (oneProfile == null) {
			folderComboBox.setSelectedIndex(0);
			endHourCombo.setSelectedIndex(0);
			frequencyCombo.setSelectedIndex(0);
			
			nextRunLabel.setText("");
			lastRunLabel.setText("");
			
			return;
		}
		
		lastRunLabel.setText(oneProfile.getLastRunTime() > 0 ? CommonUtils.formatDateAndTime(oneProfile.getLastRunTime()) : "Unknown");
		
		if (oneProfile.getScheduleType() == 1) {
			try {
				encryptionBox.setSelected(oneProfile.hasScheduleFlag(1));
				encryptBox.setSelected(oneProfile.hasScheduleFlag(2));
				compressCheckBox2.setSelected(oneProfile.hasScheduleFlag(4));
				deleteOrphansCheckBox.setSelected(oneProfile.hasScheduleFlag(8));
				openOnStartupBox.setSelected(oneProfile.hasScheduleFlag(16));
				compressBox.setSelected(oneProfile.hasScheduleFlag(32));
				deleteOldBox.setSelected(oneProfile.hasScheduleFlag(64));
				
				int hourIndex = oneProfile.getScheduleValue() / 60;
				int minuteIndex = oneProfile.getScheduleValue() - (hourIndex * 60);
				folderComboBox.setSelectedIndex(hourIndex);
				endHourCombo.setSelectedIndex(minuteIndex);
			} catch (CacheCapacityException e) {
				displayError(e.getMessage());
			}
			
			frequencyCombo.setSelectedIndex(0);			
			updateNextRunLabel(oneProfile);
			
		} else if (oneProfile.getScheduleType() == 2) {
			intervalField.setText(oneProfile.getScheduleValue() + "");
			frequencyCombo.setSelectedIndex(1);			
			updateNextRunLabel(oneProfile);

		} else if (oneProfile.getScheduleType() == 3) {
			frequencyCombo.setSelectedIndex(2);			
			nextRunLabel.setText("N/A");
			
		} else if (oneProfile.getScheduleType() == 0) {
			if (scheduler.hasSchedule (oneProfile.getName())) {
				long nextRunAt = scheduler.getNextRunTime(oneProfile.getName());
				
				encryptionBox.setSelected(true);
				encryptBox.setSelected(true);
				compressCheckBox2.setSelected(true);
				deleteOrphansCheckBox.setSelected(true);
				openOnStartupBox.setSelected(true);
				compressBox.setSelected(true);
				deleteOldBox.setSelected(true);
				Calendar cal = new GregorianCalendar ();
				cal.setTimeInMillis(nextRunAt);
				folderComboBox.setSelectedIndex (cal.get(Calendar.HOUR_OF_DAY));
				endHourCombo.setSelectedIndex (cal.get (Calendar.MINUTE));
				frequencyCombo.setSelectedIndex (0);
				nextRunLabel.setText (CommonUtils.formatDateAndTime (nextRunAt));
			} else {
				frequencyCombo.setSelectedIndex(2);
				nextRunLabel.setText("N/A");
			}
		} else if (oneProfile.getScheduleType() == 4) {
			frequencyCombo.setSelectedIndex(3);			
			nextRunLabel.setText("N/A");
		}
		
	}

	/**
	 * Replaces the placeholder child of a node with its real children.
	 */
	private void expandNode(DefaultMutableTreeNode theNode) {
		File selectedFolder = getNodeFile (theNode);
		if (selectedFolder != null && theNode instanceof BackupTreeNode) {
			BackupTreeNode selectedNode = (BackupTreeNode) theNode;
			int pluginType = selectedNode.getNodeType ();
			if (pluginType == 0 && selectedNode.getChildCount() == 1 &&
					(selectedNode.getFirstChild().toString().equals("Totally Garbage Node") ||
					 selectedNode.getFirstChild().toString().equals("Fetching files..."))) {
				selectedNode.removeAllChildren ();
    			ExtensionFileFilter filter = buildFilter();
				fillTree(selectedNode, selectedFolder, filter);
				
				treeModel.reload();
			} else if (pluginType > 0) {
				if (selectedNode.getFirstChild().toString().equals("Totally Garbage Node")) {
					selectedNode.removeAllChildren ();
					RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
					selectedFolder = new File (selectedPlugin.getSettings().getSourcePath());
					
		    		fillTree(selectedNode, selectedFolder, null);
				}
			}
		}
	}

	private void onTreeWillExpand(TreePath path) {
		selectIncludedFolder (path);
		if (path.getLastPathComponent() instanceof BackupTreeNode) {
			expandNode((BackupTreeNode) path.getLastPathComponent());
		}
	}

	private void replaceUserNameInUrl() {
		String userEmail = profileNameField2.getText();
		String serverUrl = serverUrlField.getText();
		
		if (userEmail == null || userEmail.trim().length() == 0) {
			return;
		}

		if (serverUrl == null) {
			return;
		}
		
		if (serverUrl.indexOf("%USER_NAME%") != -1) {
			String modifiedEmail = CommonUtils.removeChar (userEmail, '@');
			modifiedEmail = CommonUtils.removeChar (modifiedEmail, '.');
			modifiedEmail = CommonUtils.removeChar (modifiedEmail, '_');
			serverUrl = CommonUtils.replaceFirst(serverUrl, "%USER_NAME%", modifiedEmail);
			serverUrlField.setText(serverUrl);
		}
	}

	protected void normalizeUrlFields() {
		profileNameField2.setText(profileNameField2.getText().trim());
		replaceUserNameInUrl();
		
		String serverUrl = serverUrlField.getText();
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			serverUrlField.setText(serverUrl);
		}
		if (serverUrl.endsWith("/app")) {
			serverUrlField.setText(serverUrl.substring(0, serverUrl.length() - 4));
		}		
	}

	/**
	 * Returns the File object represented by the specified node in the
	 * directory tree. If the node is under a plugin, the file is
	 * extracted from the plugin's user object. 
	 * 
	 * - Returns null if the node doesn't represent a valid file
	 *   (e.g. the default root) 
	 * 
	 * @param oneNode This node for which we want to get the file
	 * @return
	 */
	public File getNodeFile(DefaultMutableTreeNode oneNode) {
		return getTreeFile(oneNode.getPath());
	}
	
	/**
	 * Builds the file for the given path of tree nodes, skipping the root.
	 * @param pathArray
	 * @return
	 */
	public File getPathFile(Object[] pathArray) {
		if (pathArray.length <= 1) {
			return null;
		} else {
			StringBuffer absPath = new StringBuffer();
			for (int i = 1; i<pathArray.length; i++) {
				BackupTreeNode oneNode = (BackupTreeNode) pathArray[i];
				if (oneNode.getNodeKind() == 0) {
					absPath.append(pathArray[i].toString());
				} else if (oneNode.getNodeKind() == 1) {
					absPath.append(pathArray[i].toString()).append(CommonUtils.fileSeparator);
				} else if (oneNode.getNodeKind() == 2) {
					absPath.setLength(0);
					RestorePlugin plugin = (RestorePlugin) oneNode.getUserObject();
					File pluginFile = plugin.getSourceFolder();
					if (pluginFile == null) {
						return null;
					}
					
					absPath.append(pluginFile.getAbsolutePath()).append("/");
				}
			}
			return new File(absPath.toString());
		}
	}
	
	/**
	 * Returns the file (or pseudo file in case of plugins) represented 
	 * by specified tree path. 
	 *  
	 * @param path
	 * @return
	 */
	public File getTreeFile(TreePath path) {
		if (path == null) {
			return null;
		}
		
		Object[] pathArray = path.getPath();
		return getPathFile(pathArray);
	}

	@Override
	public int getPreferredHostIndex() {
		return pendingTaskCount;
	}
	
	
	private String findIncludedPath(TreePath path, File selectedFile) {
		return ClientProfile2.relativeServerPathFor(
				includedFolders, 
				path.getPath()[1].toString(), 
				selectedFile);
	}			
	
	
	private BackupTreeNode findPluginNode() {
		if (backupTree.getSelectionPath() == null) {
			return null;
		}
		
		Object lastComponent = backupTree.getSelectionPath().getLastPathComponent();
		BackupTreeNode oneNode;
		
		while (lastComponent != null) {
			if(!(lastComponent instanceof BackupTreeNode)) {
				return null;
			}
			oneNode = (BackupTreeNode) lastComponent;
			if (oneNode.getNodeType () > 0) {
				return oneNode;
			}
			lastComponent = oneNode.getPreviousNode(); 
		}
		
		return null;
	}
	
	private String getSelectedProfileName () {
		if (profileComboBox.getSelectedItem() == null) {
			return "Big_File";
		}
		String selectedProfile = profileComboBox.getSelectedItem().toString();
		
		return selectedProfile.replace(' ', '_');
	}
		
	private BackupTreeNode getSelectedTreeNode () {
		if (backupTree.getSelectionPath() == null) {
			return null;
		}
		
		if (backupTree.getSelectionPath().getLastPathComponent() instanceof BackupTreeNode) {
			return (BackupTreeNode)backupTree.getSelectionPath().getLastPathComponent();			
		}
		
		return null;
	}
	
	private String getServerUrl2(boolean isPreferredHostNeeded) {
		String theUrl;
		
		if (isPreferredHostNeeded) {
			theUrl = ClientProfile2.selectServerHost(serverUrlField.getText(), pendingTaskCount);
		} else {
			theUrl = serverUrlField.getText();	
		}
		
		if (theUrl.endsWith("/")) {
			theUrl = theUrl.substring(0, theUrl.length() - 1);
		}
		
		return theUrl;
	}

	/**
	 * @param isPreferredHostNeeded If this value is false, then the original URL that was entered
	 * by the user is used, otherwise the URL of the preferred host is used.  
	 * @return
	 */
	private String getServerAppUrl(boolean isPreferredHostNeeded) {
		return  getServerUrl2 (isPreferredHostNeeded) + "/app";
	}

	
	private int getProfileInterval (String profileName) { 
		ClientProfile2 selectedProfile = new ClientProfile2(profileName);
		if (!selectedProfile.isValid()) {
			return 0;
		}
		
		return selectedProfile.getTimeZoneOffset();
	}

	/**
	 * Finds the BackupSelectionEntry of the top-level folder that contains the given
	 * node, by comparing the names case-insensitively.
	 * @param node
	 * @return
	 */
	private BackupSelectionEntry findIncludedFolder (BackupTreeNode node) {
		BackupTreeNode topLevelNode = node;
		while (topLevelNode.getLevel () != 1) {
			if (topLevelNode.isRoot()) {
				break;
			}
			if (!(topLevelNode.getParent() instanceof BackupTreeNode)) {
				break;
			}
			
			topLevelNode = (BackupTreeNode) topLevelNode.getParent();
		}

		for (BackupSelectionEntry oneIncluded : includedFolders) {
			if (oneIncluded.getIncludedFileName().equalsIgnoreCase(topLevelNode.toString())) {
				return oneIncluded;
			}
		}
		
		return null;
	}
	
	private void updateMenuVisibility () {
		
		TreePath selPath = backupTree.getSelectionPath();
		BackupTreeNode selectedNode = getSelectedTreeNode();
		
		boolean isRootSelected = selPath == null || selPath.getPath().length == 1; 
		
		if (folderTreeHandler != null && folderTreeHandler.isVisible()) {
			folderTreeHandler.setVisible(false);
		}
			
		if (selPath != null && selPath.getPath().length == 2) {
			addMenuItem.setVisible(true);
			excludeMenuItem.setVisible(true);
		} else {
			addMenuItem.setVisible(false);
			excludeMenuItem.setVisible(false);
		}
		
		boolean hasKids = selectedNode != null && selectedNode.getChildCount() > 0;
		File selectedFile = getTreeFile(selPath);
		exitMenuItem.setVisible(selectedNode != null && selectedNode.getNodeKind() == 2);
		addMenuItem.setVisible(selectedNode != null && selectedNode.getNodeKind() != 2);
		
		deleteProfileMenuItem.setVisible(isRootSelected || (selectedNode != null && selectedNode.getNodeKind() != 2));
		addFolderMenuItem2.setVisible(false);
		
		toolsMenu.setVisible(isRootSelected || (selectedNode != null && selectedNode.getNodeKind() == 2));
		pluginMenuItem.setVisible(!isRootSelected);
		addScheduleMenuItem.setVisible(!isRootSelected);
		logMenuItem.setVisible(!isRootSelected);
		editMenuItem.setVisible(!isRootSelected);
		helpMenuItem2.setVisible(!isRootSelected);
		
		helpMenuItem2.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"));
		if (selectedNode != null && selectedNode.getUserObject() instanceof RestorePlugin) {
			RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
			if (selectedPlugin.getConnectionUrl() != null) {
				helpMenuItem2.setText(selectedPlugin.getConnectionUrl());
			}
		}

		if (!isRootSelected) {
			if (selectedFile == null) {
				logMenuItem.setVisible(false);
				editMenuItem.setVisible(false);
				pluginMenuItem.setVisible(false);
				helpMenuItem2.setVisible(false);
				addScheduleMenuItem.setVisible(false);
			} else if (selectedFile.isDirectory() || hasKids) {
				logMenuItem.setVisible(false);
				editMenuItem.setVisible(false);
				pluginMenuItem.setVisible(true);
				helpMenuItem2.setVisible(true);
				addScheduleMenuItem.setVisible(true);
			} else if (selectedFile.isFile()) {
				logMenuItem.setVisible(true);
				editMenuItem.setVisible(true);
				pluginMenuItem.setVisible(false);
				addFolderMenuItem2.setVisible(true);
				
				helpMenuItem2.setVisible(false);
				addScheduleMenuItem.setVisible(false);
				
			}
		}
		
	}

	protected void onVssToggled(ActionEvent e) {
		boolean askQuestion = false;
		String question = LocalizedManager.getInstance().getMessage("PROMPT_USE_VSS");
		if (askQuestion && !ClientSettings.getInstance().isVssDisabled() && vssBox.isSelected()) {
			String[] optionsArray = {LocalizedManager.getInstance().getMessage("BTN_YES"),
					LocalizedManager.getInstance().getMessage("BTN_NO"),
					LocalizedManager.getInstance().getMessage("BTN_MORE_INFO")};
			int answer = CommonUtils.showOptionDialog(this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"),
					question, optionsArray);
			if (answer == 1) {
				vssBox.setSelected(false);
				return;
			}
			if (answer == 2) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVss.htm");
				vssBox.setSelected(false);
				return;
			}
		}
		backupInProgress = !ClientSettings.getInstance().isVssDisabled() && vssBox.isSelected();
		saveButton.setEnabled(true);
	}

	@Override
	public void incrementThreadCount() {
		updateBackupButtonLabel();
	}

	void buildFrame() {
		addCloseListener();
		ClientBranding.getInstance();
		showWizardIfNeeded();
		initLayoutState();
		initFolderList();
		setLayout(new BorderLayout());
		if (OsDetector.isWindows()) {
			setSize(780, 500);
		} else {
			setSize(910, 500);
		}
		add(getProfilePanel(), BorderLayout.PAGE_START);
		add(createSplitPane(), BorderLayout.CENTER);
		add(statusPanel, BorderLayout.PAGE_END);
		migrateOlderSchedulers();
		refreshTree(false, false, false);
		setupProfileCombo();
		updateScheduleControls();
		updateBackupButtonLabel();
		onFrameReady();
	}

	/**
	 * Runs the setup wizard when no profile exists yet.
	 */
	private void showWizardIfNeeded() {
		List<String> existingProfiles = ClientProfile2.listProfiles(false);
		if (existingProfiles != null && existingProfiles.size() > 0) {
			return;
		}
		SetupWizard wizard = new SetupWizard(null);
		wizard.setIconImage(getIconImage());
		wizard.setModal(true);
		wizard.setVisible(true);
	}

	private void startSeedingInBackground() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				MainFrame.this.runSeeding();
			}
		};
		new Thread(task).start();
	}

	protected void runSeeding() {
		if (getPendingCount(false) > 0) {
			return;
		}
		String msg = LocalizedManager.getInstance().getMessage("PROMPT_B4_SEEDING");
		if (askYesNo(msg)) {
			CommonUtils.setWaitCursor(this, true);
			String selectedProfile = getSelectedProfileName();
			ClientProfile2 oneProfile = new ClientProfile2(selectedProfile);
			BackupRunner base = new BackupRunner(this);
			base.seed(oneProfile);
			CommonUtils.setWaitCursor(this, false);
		}
	}

	/**
	 * Shows the bare metal dialog; creates a new plugin when aPlugin is null.
	 */
	protected void editBareMetalPlugin(BareMetalPlugin aPlugin) {
		boolean isNew = false;
		BareMetalSettings baremParams;
		ScriptSettings scriptParams;
		if (aPlugin == null) {
			aPlugin = new BareMetalPlugin();
			baremParams = new BareMetalSettings();
			scriptParams = new ScriptSettings();
			isNew = true;
		} else {
			scriptParams = aPlugin.getScriptSettings();
			baremParams = aPlugin.getBareMetalSettings();
		}
		BareMetalDialog dlg = new BareMetalDialog(this);
		if (dlg.showDialog(baremParams, scriptParams)) {
			aPlugin.setBareMetalSettings(baremParams);
			aPlugin.setScriptSettings(scriptParams);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setModified(true);
			if (isNew) {
				plugins.add(aPlugin);
				addPluginNode(aPlugin);
			}
			saveButton.setEnabled(true);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addExchangePlugin() {
		ExchangeSettings exchParams = new ExchangeSettings();
		ScriptSettings scriptParams = new ScriptSettings();
		ExchangeDialog dlg = new ExchangeDialog(this);
		if (dlg.showDialog(exchParams, scriptParams)) {
			ExchangePlugin aPlugin = new ExchangePlugin();
			aPlugin.setExchangeSettings(exchParams);
			aPlugin.setScriptSettings(scriptParams);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setModified(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addMySqlPlugin() {
		MySqlSettings params = new MySqlSettings();
		String syncrifyServerUrl = getServerUrl2(true);
		MySqlDialog dlg = new MySqlDialog(this, syncrifyServerUrl);
		if (dlg.showDialog(params)) {
			MySqlPlugin aPlugin = new MySqlPlugin();
			aPlugin.setMySqlSettings(params);
			aPlugin.setSyncrifyServerUrl(syncrifyServerUrl);
			aPlugin.setModified(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addScriptPlugin(boolean isPreScript) {
		ScriptSettings params = new ScriptSettings();
		params.setPreScript(isPreScript);
		ScriptDialog dlg = new ScriptDialog(this);
		if (dlg.showDialog(params)) {
			ScriptPlugin aPlugin = new ScriptPlugin();
			aPlugin.setScriptSettings(params);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setModified(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addSqlServerPlugin() {
		SqlServerSettings params = new SqlServerSettings();
		String syncrifyServerUrl = getServerUrl2(true);
		SqlServerDialog dlg = new SqlServerDialog(this, syncrifyServerUrl);
		if (dlg.showDialog(params)) {
			SqlServerPlugin aPlugin = new SqlServerPlugin();
			aPlugin.setSqlServerSettings(params);
			aPlugin.setServerUrl(syncrifyServerUrl);
			aPlugin.setModified(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	@Override
	public boolean isBackupAborted() {
		if (aborted && backupButton.getText().equals(abortButtonText2)) {
			onBackupAborted();
		}
		return aborted;
	}

	private boolean isExcluded(String thePath, BackupTreeNode parent) {
		String serverPath = null;
		BackupSelectionEntry iHolder = findIncludedFolder(parent);
		if (iHolder != null) {
			serverPath = iHolder.getServerPath();
		}
		ExcludedPath dummy = new ExcludedPath();
		dummy.setPath(thePath);
		dummy.setServerPath(serverPath);
		return excludedPaths.contains(dummy);
	}

	@Override
	public boolean isRestoreAborted() {
		return dialogCancelled;
	}

	private boolean pullProfileFromServer() {
		
		if (profileNameField.getText().trim().length() == 0) {
			return false;
		}

		ClientProfile2 profile = new ClientProfile2(profileNameField.getText());
		if (profile.isValid()) {
			return false;
		}
		
		String serverXML = SyncrifyClient.runProfileTask(serverUrlField.getText(), 
				profileNameField2.getText(), 
				new String(passwordField2.getPassword()),
				profileNameField.getText(), 
				true);
		
		if (serverXML == null || serverXML.trim().length() < 5) {
			return false;
		}

		if (!askYesNo(LocalizedManager.getInstance().getMessage("PROMPT_PULL_PROFILE"))) {
			return false;
		}
		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		
		if (rootNode != null) {
			rootNode.removeAllChildren();
			treeModel.reload();
		}
		
		includedFolders.clear();
		excludedPaths.clear();
		
		restoreFromServerXml (serverUrlField.getText(), profileNameField2.getText(),
				new String(passwordField2.getPassword()), profileNameField.getText(), serverXML);
		
		ClientProfile2 tempProfile = new ClientProfile2 (null);
		tempProfile.loadFromXml(serverXML);
		
		return true;
	}

	// KeyListener
	@Override
	public void keyPressed(KeyEvent arg0) {}
	@Override
	public void keyReleased(KeyEvent key) {
		if (key.getSource() == this.destinationField && this.selectedFolderIndex >= 0) {
			includedFolders.get(selectedFolderIndex).setServerPath(destinationField.getText());
		}
		this.saveButton.setEnabled (true);
	}
	@Override
	public void keyTyped(KeyEvent arg0) {}

}
