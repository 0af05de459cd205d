package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commonfx.StatusBar;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import app.util.CommonUtils;

/**
 * The outer shell of the client program
 */
@SuppressWarnings("restriction")
public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	private static final String LOG_STR = "ClientFxController";

	public static void changeColor(TextField control, int success) {

		if (success == 1) {
			control.setStyle("-fx-background-color: lightgreen");
		} else if (success == 2) {
			control.setStyle("-fx-background-color: Orange");
		} else {
			control.setStyle("-fx-background-color: OrangeRed");
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e1) {
				}

				Runnable task2 = new Runnable() {

					@Override
					public void run() {
						control.setStyle("-fx-background-color: white");
					}
				};

				if (Platform.isFxApplicationThread())
					task2.run();
				else
					Platform.runLater(task2);
			}
		};
		new Thread(task).start();
	}

	private boolean backupAborted;
	@FXML
	private BorderPane bpnMain;

	@FXML
	private Button btnBackup;
	@FXML
	private Button btnExit;
	@FXML
	private Button btnNewProfile;

	@FXML
	private Button btnSave;
	@FXML
	private Button btnTest;

	@FXML
	private CheckBox chkCompressData;

	@FXML
	private CheckBox chkDeleteAfterBackup;

	@FXML
	private CheckBox chkDeleteFiles;
	@FXML
	private CheckBox chkEnableEnc;

	@FXML
	private CheckBox chkFriday;
	@FXML
	private CheckBox chkMonday;

	@FXML
	private CheckBox chkRemoteCopy;

	@FXML
	private CheckBox chkSaturday;
	@FXML // fx:id="chkSendEmail"
	private CheckBox chkSendEmail;

	@FXML
	private CheckBox chkSendEmailOnError;
	@FXML
	private CheckBox chkSkipNewer;
	@FXML
	private CheckBox chkSunday;
	@FXML
	private CheckBox chkThursday;
	@FXML
	private CheckBox chkTuesday;
	@FXML
	private CheckBox chkUserCache;
	@FXML
	private CheckBox chkVersioning;
	@FXML
	private CheckBox chkVss;
	@FXML
	private CheckBox chkWednesday;
	@FXML
	private ComboBox<String> cmbBackupType;

	@FXML
	private ComboBox<String> cmbDirection;

	@FXML
	private ComboBox<String> cmbHour;

	@FXML
	private ComboBox<String> cmbMinutes;
	@FXML
	private ComboBox<String> cmbProfiles;
	@FXML
	private ComboBox<String> cmbSchedOptions;
	protected PseudoClass cssChanged = PseudoClass.getPseudoClass("file-changed");
	protected PseudoClass cssNoAccess = PseudoClass.getPseudoClass("no-access");
	protected PseudoClass cssNoChange = PseudoClass.getPseudoClass("file-no-change");
	protected PseudoClass cssNotOnClient = PseudoClass.getPseudoClass("file-not-on-client");
	protected PseudoClass cssNotOnServer = PseudoClass.getPseudoClass("file-not-on-server");
	private int currentlyRunningBackupIndex = -1;
	private ClientProfile2 currentProfile;
	private List<BackupSelectionEntry> deletionCandidates = new ArrayList<BackupSelectionEntry>();

	@FXML
	private ImageView imgLogin;

	@FXML
	private ImageView imgWiBackupType;

	@FXML
	private ImageView imgWiDeleteAfterBackup;

	@FXML
	private ImageView imgWiDirection;

	@FXML
	private ImageView imgWiEncryption;

	@FXML
	private ImageView imgWiRemoteCopy;

	@FXML
	private ImageView imgWiSendEmailOnError;

	@FXML
	private ImageView imgWiSkipNewer;

	@FXML
	private ImageView imgWiUserCache;

	@FXML
	private ImageView imgWiVersioning;

	@FXML
	private ImageView imgWiVss;
	private String lastSelectedLocationWhenChosingFiles;
	private SearchWord lastTreeWord = new SearchWord();
	@FXML
	private Label lblAppName;
	@FXML
	private Label lblBackupType;
	@FXML
	private Label lblChooseTime;
	@FXML
	private Label lblConnection;
	@FXML
	private Label lblDirection;
	@FXML
	private Label lblEncPass;
	@FXML
	private Label lblEncPass2;
	@FXML
	private Label lblExcludedFiles;
	@FXML
	private Label lblFiles;

	@FXML
	private Label lblHour;

	@FXML
	private Label lblIntervalMinutes;
	@FXML
	private Label lblLastRanCt;

	@FXML
	private Label lblMinutes;
	@FXML
	private Label lblNextRunCt;
	@FXML
	private Label lblPassword;

	@FXML
	private Label lblProfile;
	@FXML
	private Label lblProfileName;

	@FXML
	private Label lblProfiles;
	private Label lblQuota;
	@FXML
	private Label lblRunEvery;
	@FXML
	private Label lblSchedDisabled;
	@FXML
	private Label lblSchedOptions;
	@FXML
	private Label lblSchedulingInterval;
	@FXML
	private Label lblServer;

	@FXML
	private Label lblSettingsHeader;

	@FXML
	private Label lblSpecifyInterval;

	@FXML
	private Label lblTimeOfDay;

	@FXML
	private Label lblUserId;
	private boolean loadingInProgress;

	private File logFileForLastRun;

	@FXML
	private ListView<ExcludedFile> lstExcludedFiles;

	@FXML // fx:id="mnuAbout"
	private MenuItem mnuAbout;
	@FXML // fx:id="mnuAddProfile"
	private MenuItem mnuAddProfile;
	private Menu mnuBackup;
	private MenuItem mnuBareMetal;
	private MenuItem mnuBlockDiff;
	@FXML // fx:id="mnuClose"
	private MenuItem mnuClose;
	private MenuItem mnuDeleteProfileItem;

	private MenuItem mnuDeleteSelectedEntry;
	private MenuItem mnuDiffReport;
	@FXML // fx:id="mnuEncDecrypt"
	private MenuItem mnuEncDecrypt;
	private MenuItem mnuExchange;
	private MenuItem mnuExplore;
	@FXML
	private Menu mnuFile;

	@FXML // fx:id="mnuHelp"
	private MenuItem mnuHelp;

	@FXML
	private MenuItem mnuIniSeeding;

	private MenuItem mnuModifyPlugin;
	private MenuItem mnuMySQL;
	@FXML // fx:id="mnuOpenBrowser"
	private MenuItem mnuOpenBrowser;
	@FXML // fx:id="mnuOpenDataFolder"
	private MenuItem mnuOpenDataFolder;
	@FXML
	private MenuItem mnuOptions;
	private MenuItem mnuPostScript;
	private MenuItem mnuPreScript;
	@FXML // fx:id="mnuRegisterOnMac"
	private MenuItem mnuRegisterOnMac;

	@FXML // fx:id="mnuResetRWP"
	private MenuItem mnuResetRWP;

	private Menu mnuRestore;
	private MenuItem mnuRestoreEveryFile;
	private MenuItem mnuRestoreFolderTree;

	private MenuItem mnuRestorePreviousVersions;

	private MenuItem mnuRestoreSelected;
	private MenuItem mnuRunBackup;
	private MenuItem mnuRunBackupSelectiveFolder;
	private MenuItem mnuSelectionFilter;

	private SeparatorMenuItem mnuSepAfterPlugin;
	private MenuItem mnuSQLServer;
	@FXML
	private MenuItem mnuSysInfo;

	private MenuItem mnuToggleIgnorance;

	@FXML
	private Menu mnuTools;

	@FXML
	private ProgressBar pgbMain;

	@FXML
	private ProgressIndicator pgiMain;
	@FXML
	private List<Tab> removedTabs = new ArrayList<Tab>();

	private TreeItem<FileTreeNodeFx> rootNode;

	private String selFilterFromServer;
	private Menu smPlugins;

	private StatusBar stBar;

	@FXML
	private VBox stbHolderPanel;
	@FXML // fx:id="tabConnection"
	private Tab tabConnection; // Value injected by FXMLLoader
	@FXML // fx:id="tabFiles"
	private Tab tabFiles; // Value injected by FXMLLoader
	@FXML // fx:id="tabSettings"
	private Tab tabSettings; // Value injected by FXMLLoader
	@FXML
	private Tab tbAdvanced;
	@FXML
	private TabPane tbDetails;

	@FXML
	private Tab tbEncryption;
	@FXML
	private TabPane tbMain;
	@FXML
	private Tab tbScheduler;
	@FXML
	private TabPane tbScheduling;
	private FileDiffReportController theFileDiffReportController;
	private Scene theScene;

	private ChangeListener<Boolean> treeChangeListener;

	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	private ContextMenu trvPopup;
	@FXML
	private TextField txtEmailRecipient;

	@FXML
	private PasswordField txtEncPass;

	@FXML
	private PasswordField txtEncPass2;

	@FXML
	private TextField txtIntervalMinutes;

	@FXML
	private Label txtLastRanCt;

	@FXML
	private Label txtNextRunCt;

	@FXML
	private PasswordField txtPassword;

	@FXML
	private TextField txtServerUrl;

	@FXML
	private TextField txtUserId;

	@FXML
	private VBox vboxExcludedFileHolder;
	@FXML
	private WebView wbFileDetails;

	private void addADummyNode(TreeItem<FileTreeNodeFx> aNewlyAddedFolderNode) {
		aNewlyAddedFolderNode.getChildren()
				.add(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx("", FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE)));
	}	// addADummyNode()

	private void addAFileFolderToProfile(File newlyAddedFile) {
		if (CommonUtils.isRootDir(newlyAddedFile)) {
			String message = LocalizedManager.getInstance().getMessage("PROMPT_WARN_ROOT_FOLDER");
			if (askAQuestion(message)) {
				openWebBrowser(
						ClientBranding.getInstance().getLinksUrl() + "SyncrifyRootFolder.htm");
			}
		}

		// if this is a file, then make sure that we are not trying to backup a file
		// with an identical file name
		if (newlyAddedFile.isFile()) {
			List<BackupSelectionEntry> includedFileHolders = currentProfile.getIncludedObjects();
			for (BackupSelectionEntry oneHolder : includedFileHolders) {
				if (oneHolder.getServerPath().isEmpty()) {
					File existingFile = new File(oneHolder.getIncludedFileName());
					if (existingFile.getName().equals(newlyAddedFile.getName())) {
						String message = LocalizedManager.getInstance().getPatternMessage("PROMPT_TLF_EXISTS",
								newlyAddedFile.getName());
						displayError(message);
						return;
					}
				}
			}
		}

		addAFolderToProfile(newlyAddedFile, null); // adds/appends this as top level folder and inserts it into tree
		setProfileDirty();
	}	// addAFileFolderToProfile()

	/**
	 * Adds the specified local file/folder to current profile. If the serverPath is null, then
	 * it will be made unique
	 * 
	 * @param newlyAddedFile
	 *            -- local file/folder which will be added to the tree
	 * @param serverPath
	 *            -- path on the server, such as /data/java. If null, it will be made
	 *            unique
	 */
	private void addAFolderToProfile(File newlyAddedFile, String serverPath) {
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(newlyAddedFile.getAbsolutePath());
		if (serverPath == null) {
			oneFileHolder
					.setServerPath(ClientProfile2.uniqueServerName(newlyAddedFile, currentProfile.getIncludedObjects()));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}

		currentProfile.getIncludedObjects().add(oneFileHolder);
		addATopLevelFolderToTree(oneFileHolder, newlyAddedFile);
	} // addAFolderToProfile()

	/**
	 * This is called from addAFolderToProfile.
	 * 
	 * @param oneIncludedFileHolder
	 *            -- The included folder that represents a top level folder
	 * @param aTopLevelFile
	 *            -- The local file/folder of that entry
	 */
	private void addATopLevelFolderToTree(BackupSelectionEntry oneIncludedFileHolder, File aTopLevelFile) {
		FileTreeNodeFx.ObjType oType = aTopLevelFile.isDirectory() ? FileTreeNodeFx.ObjType.OT_FOLDER : FileTreeNodeFx.ObjType.OT_FILE;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(oneIncludedFileHolder.getIncludedFileName(),
				FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setTopLevelObject(oneIncludedFileHolder);
		topLevelItem.setTheFile(aTopLevelFile);

		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<>(topLevelItem); // aTLNode is the top level node
		rootNode.getChildren().add(aTLNode); // Add it to root node
		aTLNode.expandedProperty().addListener(treeChangeListener); // Listen for this folder being expanded
		if (currentProfile.isExcludedAt(oneIncludedFileHolder.getServerPath(), aTopLevelFile)) { // if this is an excluded object
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
		} else { // if this is not an excluded object
			addADummyNode(aTLNode); // Add a dummy node, it will be removed later
		}
	} // addATopLevelFolderToTree()

	/**
	 * 
	 * @param aPlugin
	 *            -- plugin that provides access to folders to backup, such as email account
	 *            files or db content. This method adds the top level entry to the tree for
	 *            this plugin
	 */
	private void addBackupPluginToTree(RestorePlugin aPlugin) {
		if (aPlugin == null) {
			return;
		}
		FileTreeNodeFx.ObjType oType = FileTreeNodeFx.ObjType.OT_PLUGIN;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(aPlugin.getSubfolderName(),
				FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setThePlugin(aPlugin);

		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<>(topLevelItem); // aTLNode is the top level node
		rootNode.getChildren().add(aTLNode); // Add it to root node

		// if the plugin is not available, mark it as excluded
		if (!aPlugin.isAvailable()) {
			topLevelItem.setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
		}
	} // addBackupPluginToTree()

	/**
	 * Adds the default folders to the backup profile in a background thread. If the default
	 * file is not available, then they are filled in using a "hard coded" function. Finally,
	 * displays the initial comment.
	 */
	private void addDefaultFoldersToProfile() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!fillDefaultFoldersIfNecessary()) {
					fillDefaultFoldersHardCoded();
				}
				CommonUtils.sleepMillis(3000); // wait 3 seconds
				displayInitialComment();
			}
		};
		new Thread(task).start();
	} // addDefaultFoldersToProfile()

	/**
	 * This method takes the local file path and adds it to the tree. If it is a folder ensures
	 * that it is 1) expandable and 2) there is a dummy node attached so it is expandable
	 * 
	 * @param localFile
	 */
	private FileTreeNodeFx addMissingFolderFilesOnClient(TreeItem<FileTreeNodeFx> parent, File localFile,
			boolean isFolder) {
		if (isFolder) {
			FileTreeNodeFx aFolderNode = new FileTreeNodeFx(localFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF,
					FileTreeNodeFx.ObjType.OT_FOLDER);
			aFolderNode.setTheFile(localFile);
			TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<>(aFolderNode);
			parent.getChildren().add(aChildNode);
			aChildNode.expandedProperty().addListener(treeChangeListener); // Listen for this folder being expanded
			addADummyNode(aChildNode); // Add a dummy node, it will be removed later
			return aFolderNode;
		}

		// if we are here that means that we are dealing with a file
		FileTreeNodeFx aFileNode = new FileTreeNodeFx(localFile.getName(), FileTreeNodeFx.TvNodeType.NT_LEAF,
				FileTreeNodeFx.ObjType.OT_FILE);
		aFileNode.setTheFile(localFile);
		TreeItem<FileTreeNodeFx> aChildNode = new TreeItem<>(aFileNode);
		parent.getChildren().add(aChildNode);
		return aFileNode;
	}

	private void addOneExcludedObject(ExcludedFile oneExcludedFile) {
		lstExcludedFiles.getItems().add(oneExcludedFile);
	} // addOneExcludedObject()

	/**
	 * Determines whether the Combo Box with list of profiles should be made visible or not
	 */
	private void addProfilesCombo() {
		boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setText(LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_PROFILES") + ":");
		fillAvailableProfiles();
	} // addProfilesCombo()

	private void applyBrandingRestrictions() {
		boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
		btnNewProfile.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		cmbProfiles.setVisible(newProfilesCanBeAdded);

		if (!ClientBranding.getInstance().allowSchedulerOptions()) {
			tbDetails.getTabs().remove(tbScheduler);
			removedTabs.add(tbScheduler);
		}

		if (!ClientBranding.getInstance().allowAdvancedOptions()) {
			tbDetails.getTabs().remove(tbAdvanced);
			removedTabs.add(tbAdvanced);
		}

		if (!ClientBranding.getInstance().allowEncryptionOptions()) {
			tbDetails.getTabs().remove(tbEncryption);
			removedTabs.add(tbEncryption);
		}

		if (!ClientBranding.getInstance().allowModifyingServerUrl()) {
			txtServerUrl.setEditable(false);
		}
	}

	/**
	 * Asks a yes/no question and returns true if the user answered yes
	 */
	public boolean askAQuestion(String msg) {
		return GlobFx.askYesNo(theScene.getWindow(), msg);
	}	// askAQuestion()

	/**
	 * If branding default values are available, overrides the values assigned in
	 * assignDefaultValuesToControls() with them
	 */
	private void assignDefaultsFromFile() {
		if (ClientBranding.getInstance().getDefaultValues() == null) {
			return;
		}
		txtServerUrl.setText(ClientBranding.getInstance().getServerUrl(txtServerUrl.getText()));
		chkSendEmail.setSelected(ClientBranding.getInstance().getDefaultValues()
				.getProperty("send.email.report", "true").equalsIgnoreCase("true") ? true : false);
		chkCompressData.setSelected(ClientBranding.getInstance().getDefaultValues().getProperty("compress.data", "true")
				.equalsIgnoreCase("true") ? true : false);
		chkDeleteFiles.setSelected(ClientBranding.getInstance().getDefaultValues()
				.getProperty("delete.files.from.server", "true").equalsIgnoreCase("true") ? true : false);
		chkVersioning.setSelected(ClientBranding.getInstance().getDefaultValues()
				.getProperty("enable.versioning", "false").equalsIgnoreCase("true") ? true : false);
		txtEmailRecipient.setText(ClientBranding.getInstance().getDefaultValues()
				.getProperty("send.email.report.recipient", txtEmailRecipient.getText()));
		chkVss.setSelected(ClientBranding.getInstance().getDefaultValues().getProperty("enable.vss", "false")
				.equalsIgnoreCase("true") ? true : false);
		cmbDirection.getSelectionModel()
				.select(Integer.parseInt(ClientBranding.getInstance().getDefaultValues()
						.getProperty("backup.direction", "0")));
		updateBackupButtonText();
	} // assignDefaultsFromFile()

	private void assignDefaultValuesToControls() {
		chkSendEmail.setSelected(true);
		chkCompressData.setSelected(true);
		chkDeleteFiles.setSelected(true);
		chkVersioning.setSelected(false);
		cmbDirection.getSelectionModel().select(0);
		updateBackupButtonText();

		chkVss.setSelected(false);

		txtServerUrl.setText("http://");
		txtUserId.setText("");
		txtPassword.setText("");
		lblProfileName.setText("");
		txtEncPass.setText("");
		txtEncPass2.setText("");
		chkEnableEnc.setSelected(false);

		assignDefaultsFromFile();
	} // assignDefaultValuesToControls()

	private class SearchWord {
		private long lastTime; // The time in millis when this structure was last used
		private String word; // Word appended so far

		void append2(String oneChar) {
			if (lastTime < System.currentTimeMillis() - 7000) { // Have we gone beyond 7 seconds with the current value?
				word = ""; // this is a new word
			}
			word = word + oneChar; // append to this word
			lastTime = System.currentTimeMillis();
		}
	}

	private enum IgnoranceState {
		isExcludeFile,
		isExcludeFolder,
		isIncludeFile,
		isIncludeFolder,
		isNotSelected;
	}

}	// class ClientFXOuterShellController
