package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSetupDialog;
import com.velronia.syncrify.client.plugin.exchange.PstRestoreDialog;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlConfigDialog;
import com.velronia.syncrify.client.plugin.mysql.MySqlRestoreDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerConfigDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerRestoreDialog;
import java.awt.Desktop;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main frame of the client. This class holds the backup tree, the menus
 * and the actions that are available to the user.
 */
public class MainFrame extends JFrame implements
		BackupEventListener2, TreeSupport.ProgressListener, KeyListener, TreeWillExpandListener{

	public static String abortButtonText;
	public static String abortButtonText2;
	private static String addScheduleButtonText;
	private static String deleteTaskButtonText;
	public static String restoreButtonText;
	public static String cancelButtonText;
	public static final String dataKey = new AppConfig.TextCodec().shiftUp("DR@DKO^DQNL^NM");
	private static MainFrame instance = null;
	private static String backupToolTipText;
	private ClientSupport clientSupport;

	private boolean aborted = false;
	private ProfileCallback scheduler = null;
	private JButton addScheduleButton;
	private JButton deleteTaskButton;
	private JButton restoreButton;
	private JButton saveButton;
	private JCheckBox encryptionCheckBox = null;
	private JCheckBox versioningCheckBox = null;
	private String encryptionPassword = null;
	private List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();  // List of excluded files and folders
	private FileDiffReportDialog dataDiffDialog;
	private JMenuItem addScheduleMenuItem;
	private JMenuItem exitMenuItem;
	private JMenuItem helpMenuItem;
	private JMenu toolsMenu2;
	private JMenuItem editMenuItem;
	private JMenuItem addMenuItem;
	private JMenuItem modifyMenuItem;
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>(); // List of plugins for the UI tree
	private JPanel backupPanel;
	private boolean firstRun = true;
	String enabledLabel;
	private boolean dialogCancelled = false;
	private FileMetaInfo dynamicExclusions;
	private JTextArea descriptionArea;
	private JMenu toolsMenu;
	private JTabbedPane tabbedPane;
	private TreeSupport.FileTreeView backupTree;
	private DefaultTreeModel treeModel;
	private JPasswordField passwordField;
	private JPasswordField confirmPasswordField;
	private JTextField profileNameField;
	private JTextField profileNameField2;
	String currentStatus;
	
	private void migrateOlderSchedulers() {
		if(SyncrifyClient.getInstance().supportsPlatform(15) == false){
			return;
		}
		
		try{
			List<String> profiles = ClientProfile2.listProfileNames(false); 
			for(int i = 0; i < profiles.size(); i++){
				ClientProfile2 oneProfile = new ClientProfile2(profiles.get(i));
				if(AppConfig.ClientFlags.isWindows()){
					migrateProfileToService(oneProfile);
				}else if(AppConfig.ClientFlags.isMacOs()){
					migrateWindowsSchedulerProfile(oneProfile);
				}
			}		
		}catch(Throwable e){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to migrate older scheduler to service. Error: " + e.getMessage());
		}
	}
	
	// Used on Mac OS X: moves a scheduled profile off the older scheduler.
	private void migrateWindowsSchedulerProfile(ClientProfile2 oneProfile){
		if(oneProfile.isValid() == false){
			return;
		}
		if((oneProfile.getSchedulingType() != 0) && (oneProfile.getSchedulingType() != 3) ){
			return;
		}
		if(scheduler.isSchedulerAvailable(oneProfile.getProfileName()) == true){
			ScheduleDialog dlg = new ScheduleDialog();
			if(dlg.loadFromSettings(oneProfile) == true){
				oneProfile.save(false);
				scheduler.deleteSchedule(oneProfile.getProfileName());
			}
			LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Profile " + oneProfile.getProfileName() + " updated to use Service rather than Windows Scheduler.");
		}
	}
	
	// If the profile has a task in the Windows Scheduler, update the profile so that it
	// uses the local service instead and remove the scheduled task.
	private void migrateProfileToService(ClientProfile2 oneProfile){
		if(oneProfile.isValid() == false){
			return;
		}
		if(oneProfile.getSchedulingType() != 0){
			return;
		}

		if(scheduler.isSchedulerAvailable(oneProfile.getProfileName()) == true){
			// Windows scheduler is installed. Let's use this information...
			long nextRunAt = scheduler.getNextRunAt(oneProfile.getProfileName()); 
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(nextRunAt);
			oneProfile.setSchedulerTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			oneProfile.setSchedulerDays(true, true, true, true, true, true, true);
			oneProfile.setSchedulingType(1);
			oneProfile.save(false);
			LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Profile " + oneProfile.getProfileName() + " updated to use Service rather than Windows Scheduler.");
			scheduler.deleteSchedule(oneProfile.getProfileName());
		}
	}

	private void removeExcludedNode(TreePath path, BackupTreeNode node,
			String filePath) {
		// Update the size and status of all parent nodes
		Object parents[] = path.getPath();
		for (int i = 0; i < parents.length - 1; i++) {
			if (parents[i] instanceof BackupTreeNode) {
				((BackupTreeNode) parents[i]).addSizeChange(node.getSize());
				((BackupTreeNode) parents[i]).setStatus(1);
			}
		}
		node.clearPendingChanges();

		// Drop any earlier entry for this path from the excluded list
		removePendingChange(filePath);

		// Record the exclusion
		addExcludedPath(path, node, filePath);
	}
 
	private void removeSelectedSchedule() {
		String selectedTaskName = getSelectedProfileName();
		scheduler.deleteTask(selectedTaskName);
		populateDescription();
	}

	private void updateScheduleButtons(boolean displayAdd) {

		if (scheduler.isSupported() == false) {
			return;
		}
		if ((addScheduleButton == null) || (deleteTaskButton == null) || (descriptionArea == null)) {
			return;
		}
		if (displayAdd) {
			addScheduleButton.setText(addScheduleButtonText);
			deleteTaskButton.setEnabled(false);
			addScheduleButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_ADD_SCHEDULE"));
			descriptionArea.setText(LocalizedManager.getInstance().getMessage("STS_DEFAULT_SCHED_MSG"));
		} else {
			addScheduleButton.setText(deleteTaskButtonText);
			deleteTaskButton.setEnabled(true);
			addScheduleButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_MODIFY_SCHEDULE"));
		}
	}

	protected void editSelectedPlugin() {
		String syncrifyServerUrl = getServerUrl2(true);
		BackupTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode == null) {
			return;
		}
		if (selectedNode.getNodeType() != 2) {
			return;
		}
		RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
		if (selectedPlugin.getPluginType() == 1) {
			// Open the SQL Server configuration dialog...
			SqlServerPlugin sqlPlugin = (SqlServerPlugin) selectedPlugin;
			SqlServerConfigDialog dlg = new SqlServerConfigDialog(this, syncrifyServerUrl);
			if (dlg.editParams(sqlPlugin.getConfig())) {
				saveButton.setEnabled(true);
			}
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 2) {
			PrePostPlugin aPrePostPlugin = (PrePostPlugin) selectedPlugin;
			PrePostDialog dlg = new PrePostDialog(this);
			if (dlg.showDialog(aPrePostPlugin.getParams())) {
				saveButton.setEnabled(true);
			}
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 4) {
			ExchangePlugin anExchangePlugin = (ExchangePlugin) selectedPlugin;
			ExchangeSetupDialog dlg = new ExchangeSetupDialog(this);
			if (dlg.showDialog(anExchangePlugin.getExchangeParams(), anExchangePlugin.getExchangeFolder())) {
				saveButton.setEnabled(true);
			}
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 3) {
			MySQLPlugin sqlPlugin = (MySQLPlugin) selectedPlugin;
			MySqlConfigDialog dlg = new MySqlConfigDialog(this, syncrifyServerUrl);
			if (dlg.showDialog(sqlPlugin.getSettings())) {
				saveButton.setEnabled(true);
			}
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 5) {
			addBaremetalPlugin((BareMetalPlugin) selectedPlugin);
		}
	}

	protected void openDataFolder() {
		String dataFolderPath = ClientEnvironment.getInstance().getConfigFolderPath();
		try {
			Desktop.getDesktop().open(new File(dataFolderPath));
		} catch (IOException e) {
			AppConfig.DialogUtils.showError(this, e.getMessage());
		}
	}
	
	public void openFile(File fileToOpen){
		try {
			Desktop.getDesktop().open(fileToOpen);
		} catch (IOException e) {
			AppConfig.DialogUtils.showError(this, e.getMessage());
		}
	}
	
	public void openUrl(String url) {
		if((url == null) || (url.trim().length() == 0)) {
			AppConfig.DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_EMPTY_URL_B4_BROWSING"));
			return;
		}
		BrowserLauncher launcher = new BrowserLauncher();
		if(launcher.launch(url) == false){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open " + url);
		}
	}

	// Prompt for encryption password, only if the profile uses encryption.
	private String promptForEncryptionPassword(String fetchedProfile) throws ProfileFetchException{
		ClientProfile2 oneProfile = new ClientProfile2(null);
		oneProfile.loadFromXml(fetchedProfile);
		if(oneProfile.hasEncryptionKey() == true){
			String password = AppConfig.DialogUtils.showPasswordDialog(this, LocalizedManager.getInstance().getMessage("PROMPT_ENC_PASSWORD"), LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"));
			String passwordHash = oneProfile.getEncryptionKey().substring("Hidden ".length()).trim();
			if(password == null){
				return null;
			}else if(!passwordHash.equals("" + password.hashCode())){
				throw new ProfileFetchException(LocalizedManager.getInstance().getMessage("ERROR_INCORRECT_PWD"), 1);
			}else{
				return password;
			}
		}
		return "";
	}
	
	private void showDataDiffReport(){
		TreePath path = backupTree.getSelectionPath();
		if(path == null){
			AppConfig.DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_4_DATA_DIFF_REP")); 
			return;
		}
		String startingPath = path.getLastPathComponent().toString();
		dataDiffDialog = new FileDiffReportDialog(startingPath);
		dataDiffDialog.setLocationRelativeTo(this);
		dataDiffDialog.setVisible(true);
	}
	
	private boolean restoreProfileFromServer(String serverUrl, String uid, String pwd, String profileName){
		String serverXML = SyncrifyClient.runProfileTask(serverUrl, uid, pwd, profileName, true);
		return restoreFromServerXml(serverUrl, uid, pwd, profileName, serverXML);
	}
	
	private boolean restoreFromServerXml(String serverUrl, String uid, String pwd, String profileName, String serverXML){
		// Create a profile object so it is easy for us to map the server path to pc path.
		ClientProfile2 tempProfile = new ClientProfile2(null);
		tempProfile.loadFromXml(serverXML);
		
		ProfileMapper fMapping = new ProfileMapper(this);
		boolean answer = fMapping.mapIncludedObjects(tempProfile.getIncludedObjects());
		if(answer == false){
			return false;
		}
		
		for(int i = 0; i < tempProfile.getIncludedObjects().size(); i++){
			final String serverPath; 
			final File restoredFile;
			if(tempProfile.getIncludedObjects().get(i).getSelectionFilterOrEmpty().equals("F")){
				serverPath = "";  // Add to root...
				restoredFile = new File(tempProfile.getIncludedObjects().get(i).getIncludedFileName());
				try {
					// Create the file and backdate it by 9999 days
					restoredFile.createNewFile();
					restoredFile.setLastModified(System.currentTimeMillis() - (9999L * 24 * 60 * 60 * 1000));
				} catch (IOException e1) {
				}
			}else{
				serverPath = tempProfile.getIncludedObjects().get(i).getServerPath();
				restoredFile = new File(tempProfile.getIncludedObjects().get(i).getIncludedFileName());
			}
			addDroppedFile(restoredFile, serverPath);
		}

		populateControls(tempProfile);
		if((tempProfile.getEncryptionKey() != null) && (tempProfile.getEncryptionKey().length() > 0)){
			passwordField.setText(""); 
			confirmPasswordField.setText(""); 
			if(tabbedPane.getComponentCount() > 0){
				tabbedPane.setSelectedIndex(tabbedPane.getComponentCount() - 1); 
			}
			displayInfoMessage(LocalizedManager.getInstance().getMessage("MSG_ENCRYPTION_REMINDER"));
		}
		treeModel.reload(); 
		backupTree.repaint();
		
		return true;
	}
	
	public void onSchedulerMenuSelected(boolean statusViewer, String menuText){
		registerMacService(false, menuText.equalsIgnoreCase(currentStatus));
		updateBackupButtonLabel();
	}
	
	public int registerMacService(boolean statusViewer, boolean unregister){
		if(AppConfig.ClientFlags.isMacOs() == false){
			return 0;
		}
		MacLaunchdService pMan = new MacLaunchdService();
		MacStatViewerService pManSV = null;
		if(statusViewer){
			pManSV = new MacStatViewerService();
		}
		int result = 2;
		LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Registering service on Mac OS X as " + System.getProperty("user.name"));
		if(unregister){
			if(pMan.installService(false)){
				result = 1;
			}
			if(statusViewer){
				pManSV.installService(false);
			}
		}else{
			if(pMan.installService(true)){
				result = 1;
			}
			if(statusViewer){
				pManSV.installService(true);
			}
			ClientProfile.getInstance().markServiceRegistered();
			ClientProfile.getInstance().save();
		}
		return result;
	}

	// Remove all children and create a bogus node (so we get the expand symbol
	// back again)
	private void resetTreeNode(TreePath treePath) {
		if (treePath == null) {
			return;
		}
		Object theNode = treePath.getLastPathComponent();
		if (theNode == null) {
			return;
		}
		if (theNode instanceof BackupTreeNode == false) {
			return;
		}
		BackupTreeNode selectedNode = (BackupTreeNode) theNode;
		selectedNode.removeAllChildren();
		if (selectedNode.getNodeType() == 1) {
			selectedNode.add(new BackupTreeNode("Totally Garbage Node"));
		}
		backupTree.collapsePath(treePath);
	}

	private void removePendingChange(String filePath) {
		for (int i = excludedPaths.size() - 1; i >= 0; i--) {
			if (excludedPaths.get(i).getFilePath().equals(filePath)) {
				excludedPaths.remove(i);
			}
		}
	}

	protected void runBackupNow() {
		SyncriServerClient cUtils = new SyncriServerClient();
		ClientProfile2 oneProfile = new ClientProfile2(getSelectedProfileName());
		cUtils.clearRwp(oneProfile, true, false);
		this.displayInfoMessage(LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
		helpMenuItem.setEnabled(oneProfile.getRansomwareState() == 1);
	}

	@Override
	public void restoreCompleted(final int totalFiles, final int completedSuccessfully, final long timeSpent, final File backupLogFile) {
		Runnable task = new Runnable(){
			@Override
			public void run(){
				showRestoreResult(totalFiles, completedSuccessfully, timeSpent, backupLogFile);
			}
		};
		if(SwingUtilities.isEventDispatchThread()){
			task.run();
		}else{
			SwingUtilities.invokeLater(task);
		}
	}
	
	private void showRestoreResult(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile){
		boolean showLog;
		if(totalFiles == completedSuccessfully){
			showLog = askYesNo(LocalizedManager.getInstance().getPatternMessage("PROMPT_4_LOG_AFTER_SUCCESS_RESTORE", totalFiles, AppConfig.DialogUtils.formatElapsed(timeSpent)));
		}else{
			showLog = askYesNo(LocalizedManager.getInstance().getMessage("PROMPT_4_LOG_AFTER_FAILED_RESTORE"));
		}
		if(showLog){
			Viewers.LogViewerDialog viewer = new Viewers.LogViewerDialog(this, LocalizedManager.getInstance().getMessage("TTL_RESTORE_LOG"), true);
			viewer.setButtonText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
			String message;  
			BackupLogResult results;
			message = LocalizedManager.getInstance().getPatternMessage("LM_RESTORE_COMPLETE", AppConfig.DialogUtils.formatElapsed(timeSpent), completedSuccessfully, totalFiles - completedSuccessfully);
			BackupLogBuilder builder = new BackupLogBuilder();
			int successCount;
			if((completedSuccessfully == 0) && (totalFiles > 0)){
				successCount = -1; 
			}else if(completedSuccessfully == totalFiles){
				successCount = 0;
			}else{
				successCount = totalFiles - completedSuccessfully; 
			}
			results = builder.buildLog(null, successCount, backupLogFile, System.currentTimeMillis() - timeSpent, System.currentTimeMillis(), true, 2, ClientProfile.getInstance().isSendSummaryReport() , false);
			results.getFullText();
			
			viewer.setContent(message + "\r\n" + results.getFullText() + "\r\n");
			viewer.setVisible(true);
		}
		recordRestoreFinished(System.currentTimeMillis() - timeSpent, backupLogFile, totalFiles, 1000L);
		backupLogFile.delete();
		setIdleState(true, false);
		dialogCancelled = false;
	}
	
	private void restoreVersionedFile(TreePath path, File selectedFile) {
		BackupTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode == null) {
			return;
		}
		if (selectedNode.getNodeType() != 2) {
			return;
		}
		RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
		if (selectedPlugin.getDatabaseFile(null) == null) {
			// Versioning not available for the selected resource
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Versioning is NOT available for the selected plugin. " + selectedPlugin.getSubfolderName());
			return;
		}
		PluginResult results = null;
		ClientProfile2 selectedProfile = new ClientProfile2(getSelectedProfileName());
		if (selectedPlugin.getPluginType() == 1) {
			SqlServerRestoreDialog dlg = new SqlServerRestoreDialog(this);
			results = dlg.showDialog(selectedProfile, selectedPlugin);
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 3) {
			MySqlRestoreDialog dlg = new MySqlRestoreDialog(this);
			results = dlg.showDialog(selectedProfile, selectedPlugin);
			dlg.dispose();
		} else if (selectedPlugin.getPluginType() == 2) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Cannot restore a pre/post plugin ");
			return;
		} else if (selectedPlugin.getPluginType() == 4) {
			PstRestoreDialog dlg = new PstRestoreDialog(this);
			results = dlg.showDialog(selectedProfile, selectedPlugin);
			dlg.dispose();
		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Invalid plugin type encountered. Plugin type: " + selectedPlugin.getPluginType());
			return;
		}

		if (results.isOkPressed() == false) {
			return;
		}
		RestoreOptions params = new RestoreOptions();
		params.setOriginalFolderPath(selectedFile.getAbsolutePath());
		params.setRecursive(true);
		params.setVersioningEnabled(versioningCheckBox.isSelected());
		params.setOptions((short) 2);
		params.setRestoreFolderChanged(false);
		if(results.getSelectedVersion() != null){
			params.setDateToGoBack(results.getSelectedVersion().resolveDate(selectedProfile.getTimeZoneOffset()));
		}
		
		// Get the data folder for the selected plugin 
		File topLevelFolderForSelectedEntry = selectedPlugin.getSourceFolder();
		selectedProfile.getIncludedObjects().add(selectedPlugin.createHolder());    

		restoreWithVersion(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params, selectedPlugin);
	}

	protected void openVersioningDialog() {
		VersionDialogConstants verDlg = new VersionDialogConstants(this);
		TreePath selPath = backupTree.getSelectionPath();
		if (selPath == null) {
			return;
		}
		if (encryptionCheckBox.isSelected()) {
			encryptionPassword = new String(passwordField.getPassword());
		}
		BackupTreeNode oneNode;
		if (selPath.getParentPath().getLastPathComponent() instanceof BackupTreeNode) {
			oneNode = (BackupTreeNode) selPath.getParentPath().getLastPathComponent();
		} else {
			oneNode = (BackupTreeNode) selPath.getLastPathComponent();
		}

		File selectedFile = getTreeFile(selPath);
		if (selectedFile == null) {
			return;
		}

		BackupSelectionEntry tempFileHolder = null;
		if (oneNode.getPluginCount() > 0) {
			RestorePlugin selectedPlugin = (RestorePlugin) oneNode.getUserObject();
			tempFileHolder = selectedPlugin.createHolder();
		}

		ClientProfile2 aProfile = new ClientProfile2(profileNameField.getText());
		String topLevelFolder = selPath.getPath()[1].toString(); // Second node in the path; the first one is the tree's root
		verDlg.showDialog(this, selectedFile, getServerUrl2(true), tempFileHolder, aProfile, topLevelFolder);
	}
	
	private void confirmRestore() {
		String html = "/resources/RestoreQuestion.htm";
		html = new LocalizedResourceResolver().localizeResource(html); 
		HtmlMessageDialog question = new HtmlMessageDialog(this, LocalizedManager.getInstance().getMessage("TTL_ARE_YOU_SURE"), html, true);
		if (question.showDialog() == false) {
			return;
		}
		if (restoreButton.getText().equals(abortButtonText)) {
			aborted = true;
			return;
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (profileExistsOnServer()) {
					runRestore();
				} else {
					displayError(LocalizedManager.getInstance().getMessage("ERROR_NO_PROFILE_B4_RESTORE"));
				}
			}
		};
		aborted = false;
		new Thread(task).start();
	}
	
}
