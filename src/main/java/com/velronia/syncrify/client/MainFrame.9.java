package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import com.velronia.syncrify.client.ProfileFetchException;
import com.velronia.syncrify.client.ui.FileTreeView;
import com.velronia.syncrify.client.ui.ProgressListener;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.util.DialogUtils;
import app.util.TempFiles;
import app.util.TextCodec;

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener,KeyListener,TreeWillExpandListener {
	public static String sharedSetting;
	public static String sharedOption;
	public static String sharedParameter;
	public static String sharedArgument;
	public static String sharedProperty;
	public static final String DECODED_TEXT  = new TextCodec().shiftUp("DR@DKO^DQNL^NM");

	private boolean aborted = false;
	private JProgressBar progressBar;
	private JCheckBox encryptionCheckBox = null;
	private JCheckBox versioningCheckBox = null;
	private int restoreMode = -1;
	private String encryptionPassword = null;
	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();
	
	private JMenuItem addFolderMenuItem2;
	private JMenuItem exitMenuItem;
	private JMenuItem helpMenuItem;
	private JMenu toolsMenu2;
	private JPanel bottomPanel;
	private JPanel profilePanel;
	
	private JMenuItem addFileMenuItem;
	private int completedCount = 0;
	private boolean firstRun = true;
	private boolean dialogCancelled = false;
	private JTextArea descriptionArea;
	private JLabel statusLabel;
	private JTabbedPane tabbedPane;
	private FileTreeView backupTree;
	private DefaultTreeModel treeModel;
	private JTextField pathField = null;

	private JPasswordField passwordField;
	private JPasswordField passwordField2;
	private JTextField profileNameField;
	private JTextField profileNameField2;

	String currentStatus;
	
	/**
	 * Runs restore for the profile selected on the 1st Page
	 */
	protected void runRestore(){
		aborted = false;
		// Validate entries on the front - uid and pwd fields
		String error = validateLoginInput();
		if (error != null){
			// Errors in the display fields
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_NO_URL_B4_RESTORE"));
			return;
		}

		// Validate the profile
		// Parse it
		// Populate the backup tree
		String errorString = prepareRestoreProfile();
		if (errorString != null){
			// Errors in the display fields
			DialogUtils.showError(this, errorString);
			return;
		}
		// The profile has been validated. Restore each top-level entry one by one,
		// writing the results to a temporary log file
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}
		long start = System.currentTimeMillis();
		setIdleState(false, false);

		RestoreResult overallResult = new RestoreResult();
		overallResult.failed = false;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (root == null){
			setIdleState(true, false);
			ReportEntry oneHolder = new ReportEntry(LocalizedManager.getInstance().getMessage("ERROR_NO_TLF_B4_RESTORE"), 6, 0L, 0L);
			oneHolder.writeEntry(backupLogWriter, null);
			
			try{backupLogWriter.close();}catch(IOException e){}
			restoreCompleted(-1, 0, 0, backupLogTempFile);
			return;
		}
		Enumeration<TreeNode> children =  root.children();
		
		
		int totalRuns = root.getChildCount();
		int currentRun = 0;
		progressBar.setMaximum(100 * totalRuns);
		// Handle folders (nested or non-nested - both implemented)
		// Or handle single file
		// Or handle plugin entries
		while(children.hasMoreElements()){
			currentRun++;
			BackupTreeNode oneNode = (BackupTreeNode)children.nextElement();
			if (oneNode.getSkipState() == 1) // If the user had unticked this folder then dont restore it
				continue;			
			TreePath onePath =  new TreePath(oneNode.getPath());
			File candidateFileOrFolder;
			if (oneNode.getNodeType() == 2){
				RestorePlugin selectedPlugin = (RestorePlugin) oneNode.getUserObject();
				candidateFileOrFolder = selectedPlugin.getSourceFolder();
				if (candidateFileOrFolder == null)
					continue;
			} else {
				candidateFileOrFolder = new File(oneNode.toString());
			}
			// If the folder does not exist then try creating the folder
			if (!candidateFileOrFolder.exists() && oneNode.getNodeType() == 1)	
				candidateFileOrFolder.mkdirs();	
			
			RestoreResult oneResult;
			if (candidateFileOrFolder.isDirectory()){
				oneResult = restoreNodeContents(onePath, candidateFileOrFolder , backupLogWriter,totalRuns,currentRun);
			}else{
				oneResult = new RestoreResult();
				oneResult.total = 1;
				String relativePath = findIncludedPath(onePath, candidateFileOrFolder);
				if (restoreFile(candidateFileOrFolder, candidateFileOrFolder, relativePath, backupLogWriter,null)){
					oneResult.failed = false;
					oneResult.completed = 1; 
				}
			}
			overallResult.total = overallResult.total + oneResult.total; 
			overallResult.completed = overallResult.completed + oneResult.completed; 
		}
		long end = System.currentTimeMillis();
		setIdleState(true, false);
		try{backupLogWriter.close();}catch(IOException e){}
		restoreCompleted(overallResult.total, overallResult.completed, end - start, backupLogTempFile);
	}

	/**
	 * Validates the current profile and resets the tree
	 * @return Error message if profile cannot be loaded
	 */
	private String prepareRestoreProfile(){
	
		// First, fetch the profile from the server
		String selectedProfile = getSelectedProfileName();
		String fetchedProfile = getAuthToken();
		encryptionPassword = "";
		if (fetchedProfile == null){
			// Catastrophic error
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to fetch existing profile from the server.");
			return LocalizedManager.getInstance().getMessage("ERROR_FETCHING_PROF_B4_RESTORE");
		}
		// Trap common errors here
		if (fetchedProfile.trim().length() == 3){
			// One of the pre-defines codes
			if (fetchedProfile.trim().equals("001")){
				return LocalizedManager.getInstance().getMessage("ERROR_INVALID_UIDPWD_B4_RESTORE");
			} else if (fetchedProfile.trim().equals("100")){
				return LocalizedManager.getInstance().getMessage("ERROR_CONNECTING_B4_RESTORE");
			} else {
				return null;
			}
		}

		try{
			String encryptionPasswordValue = ""; 
			encryptionPasswordValue = promptForEncryptionPassword(fetchedProfile);
			if (encryptionPasswordValue == null){
				return LocalizedManager.getInstance().getMessage("STS_RESTORING_CANCELLED");
			}else if (encryptionPasswordValue != null && encryptionPasswordValue.length() > 0){
				encryptionPassword = encryptionPasswordValue;
			}
		} catch (ProfileFetchException e){
			if (e.getCode() == 1)
				return LocalizedManager.getInstance().getMessage("ERROR_INCPWD_INCORRECT");
			// Other error codes fall through
		}
		
		ClientProfile2 oneProfile = new ClientProfile2(selectedProfile);
		if (!oneProfile.isValid()){
			// Validation failed meaning that there are no entries for the existing profile
			if (oneProfile.loadFromXml(fetchedProfile)){
				// Existing profile successfully loaded though it did not exist earlier
				refreshTree(true, false, false);
				oneProfile.setProfileName(selectedProfile);
				oneProfile.setEncryptionKey(encryptionPassword);
				oneProfile.save(false);
				return null;
			}else{
				return LocalizedManager.getInstance().getMessage("ERROR_FETCHING_PROF_META_B4_RESTORE");
			}
		}
		// If we reach this point then it means an existing profile exists
		// Compare loaded profile with fetched profile 
		ClientProfile2 downloadedProfile = new ClientProfile2(selectedProfile);
		downloadedProfile.loadFromXml(fetchedProfile);
		downloadedProfile.setEncryptionKey(encryptionPassword);
		oneProfile.setProfileName(selectedProfile);
		if (!downloadedProfile.matchesProfile(oneProfile)){
			// Profile does not match
			if (askYesNo(LocalizedManager.getInstance().getMessage("PROMPT_EXISTING_PROF_NO_MATCH"))){
				// User chose to replace the existing profile
				oneProfile.loadFromXml(fetchedProfile);
				oneProfile.setEncryptionKey(encryptionPassword);
			}
			oneProfile.save(false);
		}
		refreshTree(true, false, false);
		if (!oneProfile.getEncryptionKey().equals(encryptionPassword)){
			oneProfile.setEncryptionKey(encryptionPassword);
			oneProfile.save(false);
		}
		return null;
	}

	private void startRestore(){
		// Get the file or folder
		TreePath path = backupTree.getSelectionPath();
		if(path == null) {
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;			
		}
		final File selectedFile = getTreeFile(path);
		if (selectedFile == null){
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_RESTORE"));
			return;
		}
		
		Runnable task = new Runnable() {
			public void run() {
				// Get encryption key
				if (encryptionCheckBox.isSelected()){
					// Encryption password may be useful even for the restore process
					encryptionPassword = new String(passwordField.getPassword());
				}
				restoreMode = -2;
				long start;
				// Check if single file is being restored
				if(selectedFile.isFile() || !selectedFile.exists()) {
					restoreSingleFile(path, selectedFile);
				} else { 
					start = System.currentTimeMillis();
					setIdleState(false, false);
					progressBar.setMaximum(100);	
					DataOutputStream backupLogWriter = null;
					File backupLogTempFile = null;
					try {
						backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
						backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
					} catch (IOException e) {
						LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
					}

					RestoreResult restorationResult = restoreNodeContents(path, selectedFile, backupLogWriter,1,1);
					long end = System.currentTimeMillis();
					setIdleState(true, false);
					try{backupLogWriter.close();}catch(IOException e){}
					restoreCompleted(restorationResult.total, restorationResult.completed, (end - start), backupLogTempFile);
				}
				restoreMode = -1;
				encryptionPassword = "";
			}
		};
		Thread t = new Thread(task);
		t.start();
	}

	/**
	 * Restores a file through the runner, using the profile selected on the UI
	 */
	private boolean restoreFile(File selectedFile, File targetFile, String relativePath, DataOutputStream backupLogWriter, BackupSelectionEntry tempIncludedFileHolder){
		BackupRunner runner = new BackupRunner(this);
		return runner.restoreFile(new ClientProfile2(getSelectedProfileName()), selectedFile, targetFile, relativePath, backupLogWriter, tempIncludedFileHolder, encryptionPassword);
	}
	
	private void restoreSingleFile(TreePath path, File selectedFile){
		
		// Find out if we are restoring from a plugin
		BackupTreeNode possiblePluginNode = findPluginNode();
		String relativePath;
		BackupSelectionEntry tempHolderForPlugin = null;
		if (possiblePluginNode != null && possiblePluginNode.getPluginCount() > 0){
			RestorePlugin selectedPlugin = (RestorePlugin)possiblePluginNode.getUserObject();
			relativePath = selectedPlugin.getSubfolderName() + "/" + selectedFile.getName();
			tempHolderForPlugin = selectedPlugin.createHolder();
		} else {
			relativePath = findIncludedPath(path, selectedFile);
		}

		File actualFile = selectedFile;
		RestorePathDialog dlg = new RestorePathDialog(this);
		if (!dlg.showDialog())
			return;
		if (dlg.getSelectedFile() != null &&  dlg.getSelectedFile().isDirectory()){
			actualFile = new File(dlg.getSelectedFile(), selectedFile.getName());
		}
		
		long start = System.currentTimeMillis();
		setIdleState(false, false);

		progressBar.setMaximum(100);	
		int completedSuccessfully = 0;
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}
		
		if (restoreFile(selectedFile, actualFile, relativePath, backupLogWriter, tempHolderForPlugin))
			completedSuccessfully++;

		long end = System.currentTimeMillis();
		setIdleState(true, false);
		try{backupLogWriter.close();}catch(IOException e){}
		restoreCompleted(1, completedSuccessfully, (end - start), backupLogTempFile);
	}

	/**
	 * Restore a file using the current profile
	 */
	private boolean restoreFileWithProfile(File selectedFile, DataOutputStream backupLogWriter,BackupSelectionEntry tempIncludedFileHolder){
		BackupRunner runner = new BackupRunner(this);
		String selectedProfile = getSelectedProfileName();
		ClientProfile2 oneProfile = new ClientProfile2(selectedProfile);
		return runner.restoreFile(oneProfile, selectedFile, selectedFile, null, backupLogWriter, tempIncludedFileHolder, encryptionPassword);
	}

	@Override
	public boolean restoreWithLog(File selectedFile, StringBuffer restoreLog, BackupSelectionEntry tempFileHolder) {
		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}

		long startTime = System.currentTimeMillis();
		boolean answer = restoreFileWithProfile(selectedFile, backupLogWriter, tempFileHolder);
		long endTime = System.currentTimeMillis();
		try{backupLogWriter.close();}catch(IOException e){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to close writer for "+ backupLogTempFile.getAbsolutePath() );
		}
		BackupLogBuilder lBuilder = new BackupLogBuilder();
		BackupLogResult results = lBuilder.buildLog(null, 0, backupLogTempFile, startTime, endTime, true, 2, ClientProfile.getInstance().isSendSummaryReport() ,false);
		restoreLog.append(results.getFullText());
		return answer;
	}
	
	private RestoreResult restoreNodeContents(TreePath path, File selectedFile, DataOutputStream backupLogWriter, int totalRuns, int currentRunNumber){
		BackupTreeNode selectedNode = null;
		if (path.getLastPathComponent() instanceof BackupTreeNode)
			selectedNode = (BackupTreeNode)path.getLastPathComponent();
		
		// Find out if we are restoring from a plugin
		RestorePlugin aPlugin = null;
		String relativePath;
		if (selectedNode != null && selectedNode.getNodeType() == 2){	
			aPlugin = (RestorePlugin)selectedNode.getUserObject();
			relativePath = aPlugin.getSubfolderName();
		} else {
			relativePath = findIncludedPath(path, selectedFile);			
		}
		
		if (aborted){
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED"));
			return new RestoreResult();
		}
		
		String fileLists;
		int buildNumberOnServer = 0;
		try{
			SyncriServerClient cUtils = new SyncriServerClient();
			buildNumberOnServer = cUtils.fetchBuildNumber(getServerUrl2(true));
			fileLists = cUtils.fetchFileListShort(getServerUrl2(true), profileNameField.getText(), profileNameField2.getText().trim(), new String(passwordField2.getPassword()), encryptionPassword, relativePath, true, false, false, false, 0);
			if (fileLists != null && fileLists.startsWith("ERROR: ")){	
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Response returned from server while restoring folder: " + fileLists);
				DialogUtils.showError(this, fileLists);
				return new RestoreResult();
			}
		}catch(Throwable  e){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER") + e.getMessage());
			return new RestoreResult();
		}
		LineNumberReader reader = new LineNumberReader(new StringReader(fileLists)); 
		String oneLine;
		FileInfo parser;
		String pathOnClient;
		File fileToRestoreOnClient;
		String pathOnServer; 
		
		List<FileInfo> serverFileList = new ArrayList<FileInfo>();
		while(true){
			try {
				oneLine = reader.readLine();
				if (oneLine == null || oneLine.length() == 0)
					break;
				serverFileList.add(new FileInfo(oneLine));
			} catch (IOException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
			} catch (ProfileFetchException e) {
				// If a single line fails then we dont want to fail the entire restore
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
			}
		}

		int completedSuccessfully = 0;
		int totalFilesToRestore = 0;
		int timeZoneOffsetForCurrentProfile = getProfileInterval(profileNameField.getText());
		BackupSelectionEntry pluginFileHolder = null;		
		if (aPlugin != null)
			pluginFileHolder = aPlugin.createHolder();
		
		for (int i = 0; i < serverFileList.size(); i++){
			if (aborted){
				DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("STS_RESTORE_ABORTED"));
				return new RestoreResult();
			}

			double dPercentOfThisRun = (((i + 1) * 100) / ((double)serverFileList.size()));
			int percent = (int)dPercentOfThisRun + (currentRunNumber - 1) * 100;
			progressBar.setValue(percent);
			statusLabel.setText( LocalizedManager.getInstance().getPatternMessage("STS_PERCENT_COMPLETE", percent / totalRuns ) );
			parser = serverFileList.get(i);
			File restoreBaseFolder;
			if (aPlugin == null){
				restoreBaseFolder = new File(path.getPath()[1].toString());
				pathOnClient = ClientProfile2.remoteFilePath(includedFolders, path.getPath()[1].toString(), parser.getPath());				
			} else {
				// Implies that this is a plugin
				File pluginFolder = aPlugin.getSourceFolder();
				if (pluginFolder == null)
					continue;
				restoreBaseFolder = pluginFolder;
				
				pathOnServer = parser.getPath();
				if (pathOnServer.startsWith("/") || pathOnServer.startsWith("\\"))
					pathOnServer = pathOnServer.substring(1);
				String posMinusTopLevelFolder = pathOnServer.substring(aPlugin.getSubfolderName().length());
				pathOnClient = pluginFolder + posMinusTopLevelFolder;
			}

			fileToRestoreOnClient = new File(pathOnClient);
			if (!isInsideFolder(restoreBaseFolder, fileToRestoreOnClient)){
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Skipping file outside of restore folder: " + parser.getPath());
				continue;
			}
			if (fileToRestoreOnClient.getParentFile() != null && !fileToRestoreOnClient.getParentFile().exists())
				fileToRestoreOnClient.getParentFile().mkdirs();
			 
			if (!parser.matchesLocalFile(fileToRestoreOnClient, timeZoneOffsetForCurrentProfile)){ 
				if (restoreFile(fileToRestoreOnClient, fileToRestoreOnClient, parser.getPath(), backupLogWriter, pluginFileHolder)){
					long finalDate = parser.getLastModified() + timeZoneOffsetForCurrentProfile;
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix() + "Setting last modified date to: " +  DialogUtils.formatDateAndTime(finalDate));
					fileToRestoreOnClient.setLastModified(finalDate);			
					completedSuccessfully++;
					totalFilesToRestore++;
				}
			}
		}
		if (aPlugin != null){
			StringBuffer eBuffer = new StringBuffer();
			if (!aPlugin.restoreWithStatus(2,RestorePlugin.RestoreStatus.TDS_SUCCESS, eBuffer, this, buildNumberOnServer)){
				// Note down the failure if the process to notify the server that restore has been completed
				String eMessage = LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE",aPlugin.getSubfolderName(), eBuffer.toString());
				ReportEntry oneHolder = new ReportEntry(eMessage, 6, 0L, 0L);
				oneHolder.writeEntry(backupLogWriter, null);
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to restore " + aPlugin.getSubfolderName() + ". Error - " + eBuffer.toString());
			}
		}
		RestoreResult result = new RestoreResult();
		result.failed = false;
		result.completed = completedSuccessfully;
		result.total = totalFilesToRestore;
		return result;
	}
	
	private static boolean isInsideFolder(File baseFolder, File candidate){
		try {
			String base = baseFolder.getCanonicalPath();
			String target = candidate.getCanonicalPath();
			if (target.equals(base))
				return true;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void backupFolderWithOptions(TreePath path, File selectedFile){
		RestoreOptions params = new RestoreOptions();
		BackupOptionsDialog dlg =  new BackupOptionsDialog(this);
		// Default the folder to current folder so that the dlg always has a folder pointed at
		params.setOriginalFolderPath(selectedFile.getAbsolutePath());
		params.setRecursive(true);
		params.setVersioningEnabled(versioningCheckBox.isSelected());
		File topLevelFolderForSelectedEntry = new File(path.getPath()[1].toString());
 		if (dlg.confirm(params)){
			dialogCancelled = false;
			setIdleState(false, false);
	    	
			if (params.isRestoreFolderChanged()){
				restoreToNewFolder(new ClientProfile2(getSelectedProfileName()), topLevelFolderForSelectedEntry, selectedFile, params, null);	    		
			} else {
		    	backupFolderInBackground(topLevelFolderForSelectedEntry, selectedFile, params.isRecursive(), null);
			}
  		}
	}
	
	private void backupFolderInBackground(final File topLevelFolderForSelectedEntry, final File selectedFile, final boolean singleFolderBackupRecursive, final BackupSelectionEntry holderForPlugin){
		
		if (!selectedFile.exists())
			selectedFile.mkdirs();
		
		Runnable task = new Runnable() {
			public void run() {
				backupFolderNow(topLevelFolderForSelectedEntry, selectedFile, singleFolderBackupRecursive, holderForPlugin);
			}
		};
		Thread t = new Thread(task);
		t.start();
	}

	private void startBackup(){
		// Get the file or folder
		TreePath path = backupTree.getSelectionPath();
		if(path == null) {
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
			return;
		}
		final File selectedFile = getTreeFile(path);
		if (selectedFile == null){
			DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_BACKUP"));
			return;
		}
		// Exit if the tree is busy
		if (checkBusy(false) > 0)
			return;

		BackupTreeNode selectedNode = getSelectedTreeNode();
		// If a plugin node has been selected then dont prompt for the path
		if (selectedNode.getNodeType() == 2){
			restoreVersionedFile(path, selectedFile);
		} else {
			// Prompt for options
			backupFolderWithOptions(path, selectedFile);
		}
	}
}
