/*
 * Controller for the client's main window, working on one ClientProfile2 held in currentProfile.
 * initializePlease builds menus, labels, tabs, the status bar and the file tree, then loads the
 * first saved profile or creates one named after the host. inflateControlsWithProfileData fills
 * the controls from the profile, and controlsToMemory with saveProfile writes them back, saves and
 * uploads. The tree fills lazily: each folder node carries a placeholder child, and expanding it
 * lists the disk and compares with the server on a worker thread. Backups, restores and server
 * calls run on new threads and post UI work through Platform.runLater, and setTheScene must
 * precede any dialog.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commonfx.StatusBar;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ChildStatusHolder;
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
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.ReportSubjectBuilder;
import com.velronia.syncrify.client.BackupLogBuilder;
import com.velronia.syncrify.client.BackupLogResult;
import com.velronia.syncrify.client.MacLaunchdService;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ClientProfile;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;
import app.util.OsDetector;
import com.velronia.syncrify.client.MainFrame;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.WindowEvent;
import app.util.ExtensionFileFilter;
import app.util.HostInfo;
import app.util.SelectionFilterParser;
import com.velronia.syncrify.client.TimeOptions;
import java.util.Arrays;
import javafx.scene.image.Image;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.LocalizedResourceResolver;
import com.velronia.syncrify.client.SyncrifyClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.web.WebEngine;
import javafx.stage.Modality;
import javafx.stage.Stage;
import com.velronia.syncrify.client.FileStats;
import com.velronia.syncrify.util.IgnoredFiles;
import java.awt.Desktop;
import java.io.LineNumberReader;
import java.io.StringReader;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ProfileException;
import com.velronia.syncrify.client.ClientException;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.PreferredHostResolver;
import com.velronia.syncrify.client.ClientEnvironment;
import javafx.collections.ObservableList;
import javafx.scene.input.MouseEvent;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlgFxController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPluginParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPluginConfig;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;
import javafx.util.Callback;
import com.velronia.syncrify.client.BrowserLauncher;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlgFxController;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlgFxController;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import app.util.TempFiles;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.FileDiffReporter2;
import com.velronia.syncrify.client.RestoreOptions;
import com.velronia.syncrify.client.TransferStatus;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;
import java.util.Iterator;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import app.util.DelimitedTokens;

/**
 * This class provides the top level user interface, that includes the
 * following:
 * 
 * 1) Field for URL of the server.<br>
 * 2) User ID.<br>
 * 3) Password for authentication.<br>
 * 4) Button to backup files.<br>
 */
/**
 * The outer shell of the client program
 */
@SuppressWarnings("restriction")
public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	private static final String LOG_STR = "ClientFxController";

	/**
	 * Gives quick visual feedback on a text field: 1 turns the background light green, 2 orange
	 * and any other value orange-red, and a new thread puts it back to white 2.5 seconds later.
	 * Each call starts its own timer, so two calls close together each reset the field after their
	 * own delay. validateEncryptionPassword and updateControlsAfterRunningTest use it to flag
	 * their results.
	 */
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
					// An interrupt ends the wait early, and the reset still happens.
					Thread.sleep(2500);
				} catch (InterruptedException e1) {
				}

				Runnable task2 = new Runnable() {

					@Override
					public void run() {
						control.setStyle("-fx-background-color: white");
					}
				};

				// Only the thread started below runs this runnable, so in practice the reset is
				// posted through Platform.runLater; control styles must be changed on the FX
				// application thread.
				if (Platform.isFxApplicationThread())
					task2.run();
				else
					Platform.runLater(task2);
			}
		};
		// A separate thread per call keeps the 2.5 second wait off the FX thread, so the window
		// keeps responding while the colour shows.
		new Thread(task).start();
	}

	/**
	 * Set by startBackup when the main button is pressed while it shows an abort label, and
	 * cleared before each backup or restore starts. isBackupAborted reports it to the runner, and
	 * backupCompletedTUS replaces the full report with the aborted message when it is set.
	 */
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
	/**
	 * Items are added in createLabels in this order: with rsync, without rsync, smart backup.
	 * controlsToMemory stores the selected index plus one, so the profile holds 1 to 3.
	 */
	@FXML
	private ComboBox<String> cmbBackupType;

	/**
	 * Direction of a run; createLabels fixes the item order. Only index 0 keeps the Restore
	 * submenu visible and the plain backup label on the main button.
	 */
	@FXML
	private ComboBox<String> cmbDirection;

	/**
	 * Hour of the daily schedule, filled in createLabels from TimeOptions with the first item
	 * selected.
	 */
	@FXML
	private ComboBox<String> cmbHour;

	@FXML
	private ComboBox<String> cmbMinutes;
	@FXML
	private ComboBox<String> cmbProfiles;
	/**
	 * Index 0 is daily at a time, 1 a fixed interval and 2 disabled. controlsToMemory maps these
	 * to scheduling types 1, 2 and 3, and handleSchedulerOptionsChanged shows the tbScheduling tab
	 * with the same index.
	 */
	@FXML
	private ComboBox<String> cmbSchedOptions;
	/**
	 * Pseudo-classes named after the tree's file comparison states, available to cells and
	 * stylesheets that mark nodes by state.
	 */
	protected PseudoClass cssChanged = PseudoClass.getPseudoClass("file-changed");
	protected PseudoClass cssNoAccess = PseudoClass.getPseudoClass("no-access");
	protected PseudoClass cssNoChange = PseudoClass.getPseudoClass("file-no-change");
	protected PseudoClass cssNotOnClient = PseudoClass.getPseudoClass("file-not-on-client");
	protected PseudoClass cssNotOnServer = PseudoClass.getPseudoClass("file-not-on-server");
	/**
	 * Progress state read by updatePercentCompleteMT and set through
	 * updateCurrentlyRunningBackupIndex; its values (-1, -2, or an entry index) are described in
	 * the comment before selectParentNode.
	 */
	private int currentlyRunningBackupIndex = -1;
	/**
	 * The profile shown and edited in the window. It is replaced by loadCurrentProfile,
	 * createDefaultProfileBasedOnMachineName, the new-profile flow and pullDataForRestore. Most
	 * methods dereference it directly, so it is expected to be set once initializePlease has
	 * loaded a profile.
	 */
	private ClientProfile2 currentProfile;
	/**
	 * Top-level entries removed through deleteSelectedTopLevelFolder with the answer that also
	 * deletes them on the server; the deletion requests go out on the next saveProfile, which
	 * empties this list.
	 */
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
	/**
	 * Starting directory for the next file or folder chooser: the parent of the first file picked,
	 * or the folder picked. Null until the first choice.
	 */
	private String lastSelectedLocationWhenChosingFiles;
	/**
	 * Prefix typed into the tree for keyboard navigation; see SearchWord and
	 * navigateToNextTreeNode.
	 */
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
	/**
	 * Created in initializeStatusBar rather than by FXML and placed on the right of the status
	 * bar; setQuotaValuesToControls writes the used space, or used/quota, into it.
	 */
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
	/**
	 * True while loadCurrentProfile fills the controls, so the change events fired by filling them
	 * do not mark the freshly loaded profile dirty in setProfileDirty.
	 */
	private boolean loadingInProgress;

	/**
	 * Log file reported by the runner through setLogFile; backupCompletedTUS builds the report
	 * from it and then deletes it.
	 */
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

	/**
	 * Submenu with the four restore actions; handleDirectionChanged hides it unless the direction
	 * is client to server.
	 */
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
	/**
	 * Detail tabs taken out by applyBrandingRestrictions are collected here.
	 */
	@FXML
	private List<Tab> removedTabs = new ArrayList<Tab>();

	/**
	 * Root of the file tree, a node holding the profile name. fillFilesTreeWithTopLevelFolders
	 * replaces it, and its direct children are the top-level entries followed by the plugin nodes.
	 */
	private TreeItem<FileTreeNodeFx> rootNode;

	/**
	 * Selection filter supplied by the server with the quota. fetchQuotaMT resets it to empty,
	 * setQuotaValuesToControls stores the new value, and createFileNameFilter appends it to every
	 * entry's own filter.
	 */
	private String selFilterFromServer;
	/**
	 * Plugins submenu; shown only when the root or a plugin node is selected.
	 */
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
	/**
	 * Kept from promptForFileDiffReport so the background report can read the dialog's
	 * skip-matched and abort settings and close the dialog when done.
	 */
	private FileDiffReportController theFileDiffReportController;
	/**
	 * Owner window for every modal dialog and target of the hour-glass cursor; set through
	 * setTheScene.
	 */
	private Scene theScene;

	/**
	 * One listener shared by the expanded property of the root and of every expandable folder
	 * node. It recovers the TreeItem from the property's bean, as set up in initializeTreeView.
	 */
	private ChangeListener<Boolean> treeChangeListener;

	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	/**
	 * Context menu of the file tree; restoreEntireProfile also passes it as the owner of the
	 * encryption-password prompt.
	 */
	private ContextMenu trvPopup;
	@FXML
	private TextField txtEmailRecipient;

	@FXML
	private PasswordField txtEncPass;

	@FXML
	private PasswordField txtEncPass2;

	@FXML
	private TextField txtIntervalMinutes;

	/**
	 * Label showing when the profile last ran, set by displayProfileInfo.
	 */
	@FXML
	private Label txtLastRanCt;

	/**
	 * Label showing the next scheduled run, N/A or the error text, set by displayProfileInfo.
	 */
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

	/**
	 * Adds a placeholder child of type NT_GARBAGE_NODE so the TreeView draws an expand arrow
	 * without listing the folder. fillTreeItemsWithFoldersAndFiles treats a placeholder first
	 * child as not yet filled and replaces it with the real listing on first expansion.
	 */
	private void addADummyNode(TreeItem<FileTreeNodeFx> aNewlyAddedFolderNode) {
		aNewlyAddedFolderNode.getChildren()
				.add(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx("", FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE)));
	}	// addADummyNode()

	/**
	 * Entry point for dropped files and chooser picks. It warns about drive roots, refuses a file
	 * whose bare name matches an existing file entry, and otherwise adds the entry to the profile
	 * and tree and marks the profile dirty.
	 */
	private void addAFileFolderToProfile(File newlyAddedFile) {
		// A root folder is still added whichever way the user answers; a yes only opens the help
		// page first.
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
			// Only entries with an empty server path are compared, and only by name, so adding
			// /a/notes.txt is refused when /b/notes.txt is already included that way, even though
			// the full paths differ.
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
		// Enables the Save button unless a profile is being loaded.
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
		// Creates the selection entry. With a null serverPath, uniqueServerName is computed
		// against the entries already in the profile before this one is appended, so two folders
		// with the same name get different server paths.
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(newlyAddedFile.getAbsolutePath());
		if (serverPath == null) {
			oneFileHolder
					.setServerPath(ClientProfile2.uniqueServerName(newlyAddedFile, currentProfile.getIncludedObjects()));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}

		// The entry goes into the profile's live list, and the same instance becomes the tree
		// node's top-level object, so later edits made through the tree, such as a selection
		// filter, reach what the profile saves.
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
		// Builds a top-level node labelled with the full local path; a path that is not a
		// directory, including one that does not exist, is typed as a file. Every top-level node
		// gets the expansion listener, but an excluded one gets no placeholder child, so it cannot
		// be expanded.
		FileTreeNodeFx.ObjType oType = aTopLevelFile.isDirectory() ? FileTreeNodeFx.ObjType.OT_FOLDER : FileTreeNodeFx.ObjType.OT_FILE;
		FileTreeNodeFx topLevelItem = new FileTreeNodeFx(oneIncludedFileHolder.getIncludedFileName(),
				FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER, oType);
		topLevelItem.setTopLevelObject(oneIncludedFileHolder);
		topLevelItem.setTheFile(aTopLevelFile);

		TreeItem<FileTreeNodeFx> aTLNode = new TreeItem<>(topLevelItem); // aTLNode is the top level node
		rootNode.getChildren().add(aTLNode); // Add it to root node
		aTLNode.expandedProperty().addListener(treeChangeListener); // Listen for this folder being expanded
		// Exclusion is looked up together with this entry's server path, matching how
		// toggleFileFolderIgnorance records an exclusion as a path plus a server path.
		if (currentProfile.isExcludedAt(oneIncludedFileHolder.getServerPath(), aTopLevelFile)) { // if this is an excluded object
			topLevelItem.setFileState(FileTreeNodeFx.FileState.FS_EXCLUDED);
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
		// Plugin nodes get neither the expansion listener nor a placeholder child, so they have
		// nothing to expand; a plugin reporting itself unavailable is shown as excluded. A null
		// plugin is ignored.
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
			topLevelItem.setFileState(FileTreeNodeFx.FileState.FS_EXCLUDED);
		}
	} // addBackupPluginToTree()

	/**
	 * Adds the default folders to the backup profile in a background thread. If the default
	 * file is not available, then they are filled in using a "hard coded" function. Finally,
	 * displays the initial comment.
	 */
	private void addDefaultFoldersToProfile() {
		// fillDefaultFoldersIfNecessary returns false both when the server list cannot be fetched
		// and when none of its folders exist locally, and either case falls back to the hard-coded
		// home folders.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!fillDefaultFoldersIfNecessary()) {
					fillDefaultFoldersHardCoded();
				}
				CommonUtils.sleepMillis(3000); // wait 3 seconds
				// displayInitialComment posts itself to the FX thread, because it opens a window
				// and this runs on the worker thread.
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
		// Adds a child for an object the server has but the disk lacks. Folders get the expansion
		// listener and a placeholder so they can still be expanded. The node is returned so the
		// caller can set its state; the caller runs this on the FX thread through
		// Platform.runLater.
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

	/**
	 * Appends one exclusion to the visible list only; the profile's own list is changed elsewhere.
	 */
	private void addOneExcludedObject(ExcludedFile oneExcludedFile) {
		lstExcludedFiles.getItems().add(oneExcludedFile);
	} // addOneExcludedObject()

	/**
	 * Determines whether the Combo Box with list of profiles should be made visible or not
	 */
	private void addProfilesCombo() {
		// Profile list visibility follows the branding setting. fillAvailableProfiles then loads
		// the first saved profile or creates a default one, so this call is what puts the first
		// profile in the window during initializePlease.
		boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
		cmbProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setVisible(newProfilesCanBeAdded);
		lblProfiles.setText(LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_PROFILES") + ":");
		fillAvailableProfiles();
	} // addProfilesCombo()

	/**
	 * Applies branding limits: hides the profile creation controls, removes the scheduler,
	 * advanced and encryption tabs when they are not allowed, and makes the server URL read-only.
	 * It runs after addProfilesCombo in initializePlease and reasserts the same profile-combo
	 * visibility.
	 */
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
		// Delegates to GlobFx with the main window as owner, so theScene must already be set.
		return GlobFx.askYesNo(theScene.getWindow(), msg);
	}	// askAQuestion()

	/**
	 * If branding default values are available, overrides the values assigned in
	 * assignDefaultValuesToControls() with them
	 */
	private void assignDefaultsFromFile() {
		// Overrides the hard-coded defaults with branding properties. A boolean property counts as
		// true only for the text true in any case, and a missing key falls back to the default
		// given in each call. backup.direction is parsed as a combo index, so 1 selects two-way
		// sync; a non-numeric value throws NumberFormatException, which initializePlease logs as
		// failing at state 7.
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
		// The main button label depends on the direction just selected.
		updateBackupButtonText();
	} // assignDefaultsFromFile()

	/**
	 * Baseline values for the controls; assignDefaultsFromFile runs last so branding values win.
	 */
	private void assignDefaultValuesToControls() {
		chkSendEmail.setSelected(true);
		chkCompressData.setSelected(true);
		chkDeleteFiles.setSelected(true);
		chkVersioning.setSelected(false);
		cmbDirection.getSelectionModel().select(0);
		updateBackupButtonText();

		chkVss.setSelected(false);

		// Only the scheme is prefilled; validateUserInput rejects this value because its host is
		// empty.
		txtServerUrl.setText("http://");
		txtUserId.setText("");
		txtPassword.setText("");
		lblProfileName.setText("");
		txtEncPass.setText("");
		txtEncPass2.setText("");
		chkEnableEnc.setSelected(false);

		assignDefaultsFromFile();
	} // assignDefaultValuesToControls()

	/**
	 * Accumulates characters typed into the tree for prefix navigation; a pause of more than seven
	 * seconds starts a new word. Typing d then o within seven seconds gives do, while m typed
	 * eight seconds later gives m alone.
	 */
	private class SearchWord {
		private long lastTime; // The time in millis when this structure was last used
		private String word; // Word appended so far

		void append2(String oneChar) {
			// lastTime starts at 0, so the first call always takes this branch, which also turns
			// the initially null word into an empty string before appending.
			if (lastTime < System.currentTimeMillis() - 7000) { // Have we gone beyond 7 seconds with the current value?
				word = ""; // this is a new word
			}
			word = word + oneChar; // append to this word
			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Action the toggle menu item will take on the selected node: exclude or include, file or
	 * folder. isNotSelected covers no selection and nodes that are neither file nor folder, such
	 * as the root and plugins.
	 */
	private enum IgnoranceState {
		isExcludeFile,
		isExcludeFolder,
		isIncludeFile,
		isIncludeFolder,
		isNotSelected;
	}


	
	
	/**
	 * Registers focus listeners; they fire both on gaining and on losing focus. In the first-run
	 * case the typed URL is stored on the profile before fillDefaultFoldersIfNecessary runs,
	 * because that method reads the profile, not the text field.
	 */
	private void assignLostFocusEvents() {
		
		// With no saved profiles and no server set yet, take the typed server URL
		// and fill in the default folders.
		this.txtServerUrl.focusedProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (ClientProfile2.listProfileNames(false).size() == 0 && (currentProfile.getPreferredServer()==null || currentProfile.getPreferredServer().isEmpty())) {
					currentProfile.setServerUrl(txtServerUrl.getText());
					fillDefaultFoldersIfNecessary();
				}
			}});	
		
		
		// A lost focus event of password.
		ChangeListener<Boolean> lostFocusEventForEncPass = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				validateEncryptionPassword();
			}			
		};
		// Both password fields share one listener, so a focus change on either recolours both
		// through validateEncryptionPassword.
		this.txtEncPass.focusedProperty().addListener(lostFocusEventForEncPass);
		this.txtEncPass2.focusedProperty().addListener(lostFocusEventForEncPass);
		
		// Hide the percentage text of the progress indicator once done.
		final Text text = (Text)this.pgiMain.lookup(".percentage");
		// lookup can return null before the indicator's skin exists; the null check then leaves
		// the percentage text as it is.
		this.pgiMain.progressProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Remove % sign, when we are 100% done.
				if (newValue.doubleValue() >= 1.0 && text != null) {
					text.setText("");			
				}				
			}});		
	}

	/**
	 * Sets the Mac service menu label and icon from MacLaunchdService.queryStatus: a status of 0
	 * shows the register action and any other status the unregister action. handleRegOnMacClicked
	 * calls it again after acting so the label follows the new state.
	 */
	private void assignTextToRegMenuForMac() {
		
		if (!OsDetector.isMac()) return;
		
		MacLaunchdService pMan = new MacLaunchdService();
		int retCode = pMan.queryStatus();
		
		if (retCode == 0) {
			this.mnuRegisterOnMac.setText(LocalizedManager.getInstance().getMessage("MENU_REGISTER_SERVICE"));
			this.mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/register.png"));		
		} else {
			this.mnuRegisterOnMac.setText(LocalizedManager.getInstance().getMessage("MENU_UNREGISTER_SERVICE"));
			this.mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/unregister.png"));
		}		
	}

	/**
	 * Runner callback that may arrive on the backup thread; it forwards the result to
	 * backupCompletedTUS on the FX thread, because that method shows dialogs and updates controls.
	 */
	@Override
	public void backupCompleted(int success, long timeTaken, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ClientFXOuterShellController.this.backupCompletedTUS(success, timeTaken, licenseType, htmlReport);
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}		
	}
	
	/**
	 * Finishes a backup on the FX thread: shows full progress, builds the report, sends the e-mail
	 * when enabled, offers to show the log, returns the controls to idle and deletes the run's log
	 * file.
	 */
	private void backupCompletedTUS(int success, long timeTaken, int licenseType, boolean htmlReport) {
		
		setProgressPercentage(1.0);
		
		BackupLogResult logHolder;
		// A result of -2 takes the same path as a user abort; startBackupMT passes -2 when a
		// recent lock file blocks the run.
		if (backupAborted || success == -2) {
			logHolder = new BackupLogResult();
			logHolder.logText = LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED");		
		} else {
			logHolder = buildLog(currentProfile, success, timeTaken, true, logFileForLastRun, licenseType, htmlReport);
		}
		
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "About to send email if necessary");

		// E-mail needs the global ClientProfile setting, the profile's checkbox and a result other
		// than -2 and -3. The subject follows the result: 0 uses the success subject, -1 the
		// failure subject and anything else the success-with-errors subject; the body is the HTML
		// or the plain report, as logHolder says.
		if (ClientProfile.getInstance().isSendEmailAlways() && success != -2) {
			SyncriServerClient cUtils = new SyncriServerClient();
			String serverUrl = cUtils.buildOperationUrl(currentProfile.resolveServerHost(-1, false), "usps");
			
			ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects(currentProfile.getPreferredServer());
			
			String subject;
			if (success == 0) {
				subject = subjectHolder.buildSuccessSubject(currentProfile);
			} else if (success == -1) {
				subject = subjectHolder.buildFailureSubject(currentProfile);
			} else {
				subject = subjectHolder.buildSuccessWithErrorsSubject(currentProfile);
			}
			
			if (chkSendEmail.isSelected() && success != -3) {
				cUtils.sendEmailSimple(serverUrl, currentProfile.getUserEmail(), currentProfile.getPassword(), currentProfile.getEmailRecipients(), subject, logHolder.isHtml() ? logHolder.getHtmlBody() : logHolder.getFullText(), logHolder.isHtml(), false);
			}
		}
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Backup completed. About to display logs");
				
		// Only non-negative results offer the log: 0 uses the plain prompt and positive values the
		// with-errors prompt, both with the elapsed time formatted from timeTaken. Negative
		// results skip the question.
		if (success >= 0) {
			String message;
			
			if (success == 0) {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG", CommonUtils.formatElapsed(timeTaken));
			} else {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", CommonUtils.formatElapsed(timeTaken));
			}

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "About to ask question after running backup");
			if (askAQuestion(message)) {
				LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Will display log");
				new ClientFxGlob().displayBackupReport("Backup Log", logHolder.getFullText(), this.theScene.getWindow());
				
			}
		}
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Restoring control state");
		// Returns the controls to idle, restores the backup button label and resets progress to 0,
		// which hides the bar set to full at the start of this method.
		disableControlsDuringBackupRestore(true, true);
		
		// The log file is deleted only after the report has been built and shown; it is null when
		// the runner reported none.
		if (logFileForLastRun != null) logFileForLastRun.delete();
	}
	
	/**
	 * The run's start time is rebuilt as now minus timeTaken; 90000 ms taken gives a start 90
	 * seconds before the report is built. The summary-report flag comes from the global
	 * ClientProfile settings.
	 */
	private BackupLogResult buildLog(ClientProfile2 profile, int success, long timeTaken, boolean skipNoAction, File backupLogFile, int licenseType, boolean htmlReport) {
		BackupLogBuilder logBuilder = new BackupLogBuilder();
        return logBuilder.buildLog(profile, success, backupLogFile, System.currentTimeMillis() - timeTaken, System.currentTimeMillis(), skipNoAction, licenseType, ClientProfile.getInstance().isSendSummaryReport(), htmlReport);
	}	
	
	/**
	 * @return	true will enable VSS checkbox.
	 */
	private boolean checkIfVssShouldBeEnabled() {
		// VSS is offered only on Windows; inflateControlsWithProfileData disables the checkbox
		// elsewhere.
		if (!OsDetector.isWindows()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Used when no valid profile is loaded; setting the root to null empties the tree.
	 */
	private void clearControls() {
		txtServerUrl.setText("");		
		txtUserId.setText("");
		txtPassword.setText("");
		lblProfileName.setText("------");
		trvFiles.setRoot(null);		
	}
	
	/**
	 * Writes values of controls on the screen to the profile object.
	 */
	private void controlsToMemory() {
		// Copies every control into currentProfile, the reverse of inflateControlsWithProfileData;
		// saveProfile calls it after validation and before saving.
		currentProfile.setServerUrl(txtServerUrl.getText());
		currentProfile.setUserEmail(txtUserId.getText());
		currentProfile.setPassword(txtPassword.getText());
		
		currentProfile.setCompressFiles(chkCompressData.isSelected());
		currentProfile.setSendEmail(chkSendEmail.isSelected());
		currentProfile.setDeleteFromServer(chkDeleteFiles.isSelected());
		// Versioning is stored as a count: checked becomes 10000000 versions and unchecked 0, and
		// inflateControlsWithProfileData reads any count above 0 as checked.
		currentProfile.setVersionsToKeep(chkVersioning.isSelected() ? 10000000 : 0);
		currentProfile.setDirection(cmbDirection.getSelectionModel().getSelectedIndex());
		currentProfile.setUseVss(chkVss.isSelected());
		currentProfile.setEmailRecipients(txtEmailRecipient.getText());
		
		// Combo index 0 to 2 becomes backup type 1 to 3, the range inflateControlsWithProfileData
		// maps back.
		currentProfile.setBackupType(cmbBackupType.getSelectionModel().getSelectedIndex()+1);
		// fetchFileFolderStatusFromServer subtracts the profile's offset from local times, so
		// after a save from this window that subtraction is zero.
		currentProfile.setTimeZoneOffset(0);
		// The checkbox maps to DEFAULT_SERVICE_MODE or DEFAULT_NONE, and
		// inflateControlsWithProfileData treats only DEFAULT_SERVICE_MODE as checked.
		currentProfile.setEmailFlag(chkSendEmailOnError.isSelected() ? ClientProfile.DEFAULT_SERVICE_MODE : ClientProfile.DEFAULT_NONE);
		
		currentProfile.setUseClientCache(chkUserCache.isSelected());
		currentProfile.setDeleteFilesAfterBackup(chkDeleteAfterBackup.isSelected());
		currentProfile.setDetectFileRename(chkRemoteCopy.isSelected());
		
		currentProfile.setSkipNewer(chkSkipNewer.isSelected());
	
		// Scheduler option index 0 maps to type 1, index 1 to type 2, and anything else, including
		// no selection, to type 3.
		if (this.cmbSchedOptions.getSelectionModel().getSelectedIndex() == 0) {
			// User selected day and time option.
			currentProfile.setSchedulingType(1);
			currentProfile.setSchedulerDays(chkSunday.isSelected(), chkMonday.isSelected(), chkTuesday.isSelected(),
					chkWednesday.isSelected(), chkThursday.isSelected(), chkFriday.isSelected(), chkSaturday.isSelected());
			// Hour and minute are parsed from the selected item text, so a null selection or
			// non-numeric item makes Integer.parseInt throw.
			currentProfile.setSchedulerTime(Integer.parseInt(cmbHour.getSelectionModel().getSelectedItem()), Integer.parseInt(cmbMinutes.getSelectionModel().getSelectedItem()));	
		} else if (this.cmbSchedOptions.getSelectionModel().getSelectedIndex() == 1) {
			// User selected interval option.
			currentProfile.setSchedulingType(2);
			// The interval text must be a whole number of minutes; any other text makes
			// Integer.parseInt throw before the profile is saved.
			currentProfile.setSchedulerMinutes(Integer.parseInt(txtIntervalMinutes.getText()));
		} else {
			// User has not set a schedule.
			currentProfile.setSchedulingType(3);
		}

		// With encryption off the key is stored as empty, which inflateControlsWithProfileData
		// reads back as encryption disabled.
		if (chkEnableEnc.isSelected()) {
			currentProfile.setEncryptionKey(txtEncPass.getText());
		} else {
			currentProfile.setEncryptionKey("");
		}
	}
	
	/**
	 * Sets icons and localized texts on the main buttons. Exit and new-profile show only an icon
	 * with a tooltip, and new-profile is hidden when branding forbids adding profiles.
	 */
	private void createButtons() {
		
		btnBackup.setGraphic(ImageGallery.createIV("/images/backup32.png"));
		btnBackup.setText(LocalizedManager.getInstance().getMessage("BTN_BACKUP"));
		
		btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
		btnSave.setText(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		
		btnExit.setText("");
		btnExit.setGraphic(ImageGallery.createIV("/images/exit.gif"));
		btnExit.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_EXIT")));

		btnNewProfile.setText("");
		btnNewProfile.setGraphic(ImageGallery.createIV("/images/new.gif"));		
		btnNewProfile.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_CREATE_PROFILE")));
		
		boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
		if (!newProfilesCanBeAdded) btnNewProfile.setVisible(false);
	}







    /**
     * Builds the tree's context menu once, during initializeTreeView: creates every item, wires
     * each to its action and assembles them; which items show is decided each time the menu opens,
     * in handlePopupMenuShowing. Shortcuts: Ctrl+T toggles exclusion, Insert adds a folder and
     * Shift+Insert a file.
     */
    private void createContextMenuForFolderTree() {
        trvPopup = new ContextMenu();

        this.mnuDeleteProfileItem = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_DELETE_PROFILE"), ImageGallery.createIV("/images/deleteProfile.gif"));
        this.mnuDeleteSelectedEntry = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_REMOVE_SELECTED_ENTRY"), ImageGallery.createIV("/images/deleteSchedule.gif"));

        this.mnuRunBackup = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RUN_BACKUP"), ImageGallery.createIV("/images/backup.gif"));
        this.mnuRunBackupSelectiveFolder = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RUN_SELECTED_BACKUP"), ImageGallery.createIV("/images/backupSelected.gif"));       

        this.mnuExplore = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_EXPLORE"), ImageGallery.createIV("/images/explore.gif"));


        this.mnuRestoreSelected = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FILE"), ImageGallery.createIV("/images/restoreOneFile.gif"));
        this.mnuRestoreFolderTree = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"), ImageGallery.createIV("/images/restoreOneFile.gif"));
        this.mnuRestorePreviousVersions = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_PREVIOUS_VERSION"), ImageGallery.createIV("/images/restoreOlderVersions.gif"));
        this.mnuRestoreEveryFile = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_ALL_FILES"), ImageGallery.createIV("/images/restore.gif"));

        this.mnuSelectionFilter = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_SELECTION_FILTER"), ImageGallery.createIV("/images/filter.gif"));
        this.mnuDiffReport = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_FILE_DIFF_REPORT"), ImageGallery.createIV("/images/report.gif"));
        this.mnuBlockDiff = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_BLOCK_DIFF"), ImageGallery.createIV("/images/blockDiff.gif"));

        this.mnuSQLServer = new MenuItem("MS SQL Server", ImageGallery.createIV("/images/mssql.gif"));
        this.mnuMySQL = new MenuItem("MySQL", ImageGallery.createIV("/images/mysql.gif"));
        this.mnuExchange = new MenuItem("MS Exchange", ImageGallery.createIV("/images/exchange.gif"));
        this.mnuBareMetal = new MenuItem("Bare Metal", ImageGallery.createIV("/images/bareMetal.gif"));

        this.mnuPreScript = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT"), ImageGallery.createIV("/images/preScript.gif"));
        this.mnuPostScript = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT"), ImageGallery.createIV("/images/postScript.gif"));
        this.mnuModifyPlugin = new MenuItem(LocalizedManager.getInstance().getMessage("BTN_MODIFY_SCHED"), ImageGallery.createIV("/images/modifyPlugin.gif"));

        this.smPlugins = new Menu("Plugins", ImageGallery.createIV("/images/plugin.gif"));
        this.mnuToggleIgnorance = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_EXCLUDE_FILE"), ImageGallery.createIV("/images/excludeFile.png"));
        this.mnuToggleIgnorance.setAccelerator(new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN));

        this.mnuExplore.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                explore();
            }
        });

        this.mnuDeleteProfileItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                deleteProfile();
            }
        });

        this.mnuToggleIgnorance.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                toggleFileFolderIgnorance();
            }
        });

        mnuRunBackup.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startBackup(null, null, false, true, currentProfile, false);
            }
        });

        this.mnuRunBackupSelectiveFolder.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                startBackupForASelectedFolder();
            }
        });

        this.mnuRestoreEveryFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                restoreEntireProfile();
            }
        });

        this.mnuRestoreSelected.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                restoreSelectedFile();
            }
        });

        this.mnuRestoreFolderTree.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // One item serves folders and plugins: with a plugin node selected it restores the
                // plugin, otherwise the folder, and handlePopupMenuShowing changes its label to
                // match.
                RestorePlugin selectedPlugin = getSelectedPlugin();
                if (selectedPlugin == null) {
                    restoreSelectedFolder();
                } else {
                    restoreSelectedPlugin(selectedPlugin);
                }
            }
        });

        this.mnuRestorePreviousVersions.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                restorePreviousVersionsOfAFile();
            }
        });

        this.mnuSelectionFilter.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                specifyFilter();
            }
        });

        this.mnuDiffReport.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                promptForFileDiffReport();
            }
        });

        this.mnuModifyPlugin.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                modifySelectedPlugin();
            }
        });

        this.mnuBlockDiff.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                runBlockDiff();
            }
        });

        Menu smFileFolder = new Menu(LocalizedManager.getInstance().getMessage("PPM_ADD_FILE_FOLDER"));
        MenuItem mnuAddFile = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_FILE"), ImageGallery.createIV("/images/file_16.gif"));
        MenuItem mnuAddFolder = new MenuItem(LocalizedManager.getInstance().getMessage("PPM_ADD_FILE_FOLDER"), ImageGallery.createIV("/images/folder_open_16.gif"));
        mnuAddFolder.setAccelerator(new KeyCodeCombination(KeyCode.INSERT, KeyCombination.META_ANY));
        mnuAddFile.setAccelerator(new KeyCodeCombination(KeyCode.INSERT, KeyCombination.SHIFT_DOWN));
        smFileFolder.getItems().add(mnuAddFolder);
        smFileFolder.getItems().add(mnuAddFile);

        mnuAddFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                selectAndAddAFile();
            }
        });

        mnuAddFolder.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                selectAndAddAFolder();
            }
        });

        mnuPreScript.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                invokePrePostPluginDlg(true); // Pre
            }
        });

        mnuPostScript.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                invokePrePostPluginDlg(false); // Post
            }
        });

        mnuDeleteSelectedEntry.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                deleteSelectedTopLevelFolder();
            }
        });

        this.mnuExchange.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                invokeExchangePluginDlg();
            }
        });

        this.mnuBareMetal.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                invokeBareMetalPluginDlg();
            }
        });

        this.mnuSQLServer.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                invokeSQLServerPluginDlg();
            }
        });

        this.mnuMySQL.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                invokeMySQLPluginDlg();
            }
        });

        trvPopup.getItems().add(this.mnuToggleIgnorance);
        trvPopup.getItems().add(this.mnuExplore);

        trvPopup.getItems().add(smFileFolder);

        trvPopup.getItems().add(new SeparatorMenuItem());

        trvPopup.getItems().add(mnuSelectionFilter);
        trvPopup.getItems().add(mnuDiffReport);
        // Block diff is offered for English branding or when the system property show.block.diff
        // is true; even then handlePopupMenuShowing shows it only for a plain file.
        if (ClientBranding.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) {
            trvPopup.getItems().add(this.mnuBlockDiff);
        }

        smPlugins = new Menu("Plugins");
        Menu smNewPlugins = new Menu(LocalizedManager.getInstance().getMessage("PPM_NEW"));
        smNewPlugins.getItems().add(this.mnuPreScript);
        smNewPlugins.getItems().add(this.mnuPostScript);

        // The SqlServerPlugin, ExchangePlugin and BareMetalPlugin entries are offered only on
        // Windows, while the MySQLPlugin entry is offered on every platform.
        if (OsDetector.isWindows()) {
            smNewPlugins.getItems().add(this.mnuSQLServer);
        }
        smNewPlugins.getItems().add(this.mnuMySQL);

        if (OsDetector.isWindows()) {
            smNewPlugins.getItems().add(this.mnuExchange);
        }

        if (OsDetector.isWindows()) {
            smNewPlugins.getItems().add(this.mnuBareMetal);
        }

        this.smPlugins.getItems().add(this.mnuModifyPlugin);
        this.smPlugins.getItems().add(smNewPlugins);

        // Restore and Backup submenus take their titles from MainFrame's shared button texts;
        // handleDirectionChanged later relabels the Backup submenu by direction.
        this.mnuRestore = new Menu(MainFrame.restoreButtonText);
        this.mnuRestore.getItems().add(this.mnuRestoreSelected);
        this.mnuRestore.getItems().add(this.mnuRestorePreviousVersions);
        this.mnuRestore.getItems().add(this.mnuRestoreFolderTree);
        this.mnuRestore.getItems().add(this.mnuRestoreEveryFile);

        this.mnuBackup = new Menu(MainFrame.backupButtonText);
        mnuBackup.getItems().add(this.mnuRunBackupSelectiveFolder);
        mnuBackup.getItems().add(this.mnuRunBackup);

        this.mnuSepAfterPlugin = new SeparatorMenuItem();

        trvPopup.getItems().add(new SeparatorMenuItem());
        trvPopup.getItems().add(this.smPlugins);
        trvPopup.getItems().add(mnuSepAfterPlugin);
        trvPopup.getItems().add(this.mnuBackup);
        trvPopup.getItems().add(mnuRestore);
        trvPopup.getItems().add(mnuDeleteSelectedEntry);

        // Deleting a profile is offered only when branding allows adding profiles.
        if (ClientBranding.getInstance().allowAddingProfiles()) {
            trvPopup.getItems().add(mnuDeleteProfileItem);
        }

        // Visibility and labels are recomputed every time the menu opens, so they follow the
        // current selection.
        trvPopup.setOnShowing(new EventHandler<WindowEvent>() {
             @Override
             public void handle(WindowEvent event) {
                 handlePopupMenuShowing();
             }
        });

        trvFiles.setContextMenu(trvPopup);
    }

    /**
     * Creates the first profile when none is saved: named after the host, or after the system
     * property desired.profile.name.for.new.profile, marked valid and filled with branding
     * defaults. The name is added and selected in the combo first, because loadCurrentProfile does
     * nothing while the combo has no selection.
     */
    protected void createDefaultProfileBasedOnMachineName() {
        String hostName = HostInfo.getHostName2();

        // The default profile name may be overridden by a system property
        hostName = System.getProperty("desired.profile.name.for.new.profile", hostName);

        cmbProfiles.getItems().add(hostName);
        cmbProfiles.getSelectionModel().select(0);

        this.currentProfile = new ClientProfile2(hostName);
        this.currentProfile.setValid(true);
        this.currentProfile.loadBrandingDefaults();
        loadCurrentProfile(this.currentProfile);

        // Connection values for the new profile may be supplied once as system properties
        if (System.getProperty("server.url.4.new.profile") != null) {
            txtServerUrl.setText(System.getProperty("server.url.4.new.profile", ClientBranding.getInstance().getServerUrl("")));
            // Removing the property after use means a later default profile, such as one created
            // after the last profile is deleted, starts without it.
            System.getProperties().remove("server.url.4.new.profile");
        }
        if (System.getProperty("user.name.4.new.profile") != null) {
            txtUserId.setText(System.getProperty("user.name.4.new.profile", ""));
            System.getProperties().remove("user.name.4.new.profile");
        }
        if (System.getProperty("password.4.new.profile") != null) {
            txtPassword.setText(System.getProperty("password.4.new.profile", ""));
            System.getProperties().remove("password.4.new.profile");
        }
    }

    /**
     * Creates a file name filter for filtering file names. The ransomware exclusion filter is placed first,
     * followed by the entry's selection filter and the filter from the server.
     * @param holder entry
     * @return combined filter, or null if there is nothing to filter
     */
    private ExtensionFileFilter createFileNameFilter(BackupSelectionEntry holder) {
        // Joins up to three filters with | for SelectionFilterParser: the ransomware pattern
        // prefixed with ^ (only when the ransomware state is 1 and a pattern exists), the entry's
        // own filter, and selFilterFromServer. With entry filter A, pattern P and server filter S
        // the result is ^P|A|S; with only A and an empty server filter it is A|. Any failure is
        // logged and returns null, and the caller then lists the folder unfiltered.
        try {
            String selFilter = holder.getSelectionFilter();
            
            if (currentProfile.getRansomwareState() == 1  &&
            		currentProfile.buildRansomwareInfo().getPattern() != null &&
            		currentProfile.buildRansomwareInfo().getPattern().length() > 0 ) {

            	String exclusionFilter = "^" + currentProfile.buildRansomwareInfo().getPattern();
            	if (selFilter == null || selFilter.trim().length() == 0) {
            		selFilter = exclusionFilter;
            	} else {
            		selFilter = exclusionFilter + "|" + selFilter;
            	}
            }
            
            if (selFilter == null || selFilter.trim().length() == 0) {
                selFilter = selFilterFromServer;
            } else {
                selFilter += ("|" + selFilterFromServer);
            }

            // Empty after joining means nothing to filter, for example no entry filter, no
            // ransomware pattern and an empty server filter.
            if (selFilter.trim().length() == 0) {
                return null;
            }

            return new SelectionFilterParser().parse(selFilter, 3);

        }catch (Throwable e) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() +  e.getMessage(), e);
            return null;
        }
    }

	/**
	 * Sets localized texts, help icons and combo items. A few controls are null-checked and logged
	 * when missing; the rest are assumed injected, and any exception stops the remaining setup and
	 * is logged. The order of the combo items added here fixes the index meanings used by
	 * controlsToMemory, fillSchedulerInfoForService and handleDirectionChanged.
	 */
	private void createLabels() {
		try {
			if (lblServer != null)
				lblServer.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblServer is null");

			if (lblUserId != null)
				lblUserId.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblUserId is null");

			if (lblPassword != null)
				lblPassword.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblPassword is null");

			if (lblFiles != null)
				lblFiles.setText(LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblFiles is null");

			if (lblConnection != null)
				lblConnection.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblConnection is null");

			if (lblSettingsHeader != null)
				lblSettingsHeader.setText(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblSettingsHeader is null");

			if (btnTest != null)
				btnTest.setText("");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "btnTest is null");

			if (imgLogin != null)
				imgLogin.setImage( new Image("/images/login.png"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() +"imgLogin is null");

			// Question-mark icons; clicking one opens the matching help page in
			// handleMouseClickedForWhatIs.
			imgWiBackupType.setImage( new Image("/images/help.gif"));
			imgWiDirection.setImage( new Image("/images/help.gif"));
			imgWiDeleteAfterBackup.setImage( new Image("/images/help.gif"));
			imgWiSendEmailOnError.setImage( new Image("/images/help.gif"));
			imgWiUserCache.setImage( new Image("/images/help.gif"));
			imgWiVersioning.setImage( new Image("/images/help.gif"));
			imgWiVss.setImage( new Image("/images/help.gif"));
			imgWiEncryption.setImage( new Image("/images/help.gif"));
			imgWiRemoteCopy.setImage( new Image("/images/help.gif"));
			imgWiSkipNewer.setImage( new Image("/images/help.gif"));

			lblSchedOptions.setText(LocalizedManager.getInstance().getMessage("MENU_OPTIONS") + ":");
			lblTimeOfDay.setText( LocalizedManager.getInstance().getMessage("LBL_TIME_OF_DAY"));
			lblChooseTime.setText( LocalizedManager.getInstance().getMessage("LBL_CHOOSE_WEEKDAY"));
			chkDeleteFiles.setText(LocalizedManager.getInstance().getMessage("CHK_DELETE_FILES") + ":");
			chkSendEmail.setText(LocalizedManager.getInstance().getMessage("CHK_SEND_EMAIL") + ":");
			chkCompressData.setText(LocalizedManager.getInstance().getMessage("CHK_COMPRESS_DATA") + ":");
			chkVersioning.setText(LocalizedManager.getInstance().getMessage("CHK_VERSIONING") + ":");
			chkVss.setText(LocalizedManager.getInstance().getMessage("CHK_USE_VSS") + ":");
			chkSendEmailOnError.setText(LocalizedManager.getInstance().getMessage("LBL_SEND_EMAIL_UPON_ERROR") + ":");
			chkUserCache.setText(LocalizedManager.getInstance().getMessage("LBL_USE_LOCAL_CACHE") + ":");
			chkDeleteAfterBackup.setText(LocalizedManager.getInstance().getMessage("LBL_DELETE_AFTER_BACKUP") + ":");
			chkRemoteCopy.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_COPY") + ":");
			chkSkipNewer.setText(LocalizedManager.getInstance().getMessage("CHK_SKIP_NEWER") + ":");

			chkVersioning.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING")) );
			txtEmailRecipient.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_EMAIL_RECIPIENTS")) );
			chkSendEmail.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_SEND_EMAIL")) );
			chkCompressData.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_COMPRESS_DATA")) );
			chkDeleteFiles.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE")) );
			chkVss.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_USE_VSS")) );

			// Combobox lists
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));				// index = 0
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));			// index = 1
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));			// index = 2

			// Weekdays
			chkSunday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
			chkMonday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
			chkTuesday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
			chkWednesday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
			chkThursday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
			chkFriday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
			chkSaturday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));

			// fillSchedulerInfoForService selects these by an index computed from stored minutes,
			// while controlsToMemory parses the item text, so each item's position must equal its
			// value for the two to agree.
			cmbHour.getItems().addAll( Arrays.asList( TimeOptions.getHours() ));
			cmbMinutes.getItems().addAll( Arrays.asList( TimeOptions.getMinutes() ));
			cmbHour.getSelectionModel().select(0);
			cmbMinutes.getSelectionModel().select(0);

			lblSchedulingInterval.setText( LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_INTERVAL"));
			lblSpecifyInterval.setText(LocalizedManager.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
			lblRunEvery.setText( LocalizedManager.getInstance().getMessage("LBL_RUNS_EVERY"));
			lblIntervalMinutes.setText( "minutes" );

			lblSchedDisabled.setText( LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_DISABLED"));

			lblDirection.setText(LocalizedManager.getInstance().getMessage("LBL_DIRECTION") + ":");
			lblBackupType.setText(LocalizedManager.getInstance().getMessage("LBL_BACKUP_TYPE") + ":");

			lblExcludedFiles.setText( LocalizedManager.getInstance().getMessage("LBL_EXCLUDED_FILES_FOLDERS"));
			lblEncPass.setText(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD") + ":");
			lblEncPass2.setText(LocalizedManager.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD") + ":");
			lblLastRanCt.setText(LocalizedManager.getInstance().getMessage("LBL_LAST_RAN") + ":");
			lblNextRunCt.setText(LocalizedManager.getInstance().getMessage("LBL_NEXT_RUN") + ":");

			chkEnableEnc.setText( LocalizedManager.getInstance().getMessage("CHK_ENCRYPTION"));

			// ComboBox elements
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_USE_RSYNC"));
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_NO_RSYNC"));
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_SMART_BACKUP"));
			// Direction order fixes the meanings used elsewhere: index 0 client to server, 1
			// two-way, 2 server to client, the value restore copies of the profile are switched
			// to.
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));

			lblProfile.setText( LocalizedManager.getInstance().getMessage("LBL_PROFILE_NAME") + ":" );
			lblProfileName.setText("");

			// A failure setting the test button icon is logged on its own, and the method still
			// reaches its completion log.
			try {
				if (btnTest != null)
					btnTest.setGraphic( ImageGallery.createIV( "/images/test.gif"));
			} catch(Throwable t) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Error calling createGlyph. " + t.toString());
			}

			LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "FA done");
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load FontAwesome. " + t.getMessage());
		}
	}

	/**
	 * Sets localized texts and icons on the File, Tools and Help menus. The register item is shown
	 * only on Mac and labelled by assignTextToRegMenuForMac, and Close ends the process at once.
	 */
	private void createMenu() {
		mnuFile.setText( LocalizedManager.getInstance().getMessage("MENU_FILE"));
		mnuAddProfile.setText( LocalizedManager.getInstance().getMessage("MENU_ADD_PROFILE"));
		mnuOpenBrowser.setText( LocalizedManager.getInstance().getMessage("MENU_OPEN_BROWSER"));
		mnuOpenDataFolder.setText( LocalizedManager.getInstance().getMessage("MENU_OPEN_DATA_FOLDER"));
		mnuClose.setText( LocalizedManager.getInstance().getMessage("MENU_EXIT"));

		mnuTools.setText( LocalizedManager.getInstance().getMessage("MENU_TOOLS"));
		mnuEncDecrypt.setText( LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
		mnuIniSeeding.setText( LocalizedManager.getInstance().getMessage("MENU_INITIALIZE_SEEDING"));
		mnuOptions.setText( LocalizedManager.getInstance().getMessage("MENU_OPTIONS"));
		mnuResetRWP.setText(LocalizedManager.getInstance().getMessage("MENU_RESET_RWP"));

		mnuAddProfile.setGraphic( ImageGallery.createIV( "/images/new16.gif"));
		mnuOpenBrowser.setGraphic( ImageGallery.createIV( "/images/browse.gif"));
		mnuOpenDataFolder.setGraphic( ImageGallery.createIV( "/images/folder_closed_16.gif"));
		mnuClose.setGraphic( ImageGallery.createIV( "/images/exit16.gif"));

		mnuEncDecrypt.setGraphic( ImageGallery.createIV( "/images/lock.gif"));
		mnuIniSeeding.setGraphic( ImageGallery.createIV( "/images/seeding.gif"));
		mnuOptions.setGraphic( ImageGallery.createIV( "/images/httpProxy.gif"));
		mnuResetRWP.setGraphic( ImageGallery.createIV( "/images/reset.gif"));

		mnuRegisterOnMac.setVisible(OsDetector.isMac());
		assignTextToRegMenuForMac();

		mnuClose.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent evt) {
				terminateSyncrifyClient();
			}
		});

		mnuHelp.setText( LocalizedManager.getInstance().getPatternMessage("MENU_USING_SYNCRIFY", ClientBranding.getInstance().getAppTitle( "Syncrify Client")));
		mnuAbout.setText( LocalizedManager.getInstance().getPatternMessage("MENU_ABOUT_SYNCRIFY", ClientBranding.getInstance().getAppTitle("Syncrify Client")));
		mnuHelp.setGraphic(  ImageGallery.createIV( "/images/help.gif"));
		mnuAbout.setGraphic( ImageGallery.createIV( "/images/logo16.png"));

		mnuSysInfo.setText( LocalizedManager.getInstance().getMessage("MENU_SYS_INFO"));
		mnuSysInfo.setGraphic( ImageGallery.createIV( "/images/sysinfo.png"));
	}

	/**
	 * Main tabs show only an icon with a localized tooltip. tbScheduling's tab headers get a
	 * height of 0, and handleSchedulerOptionsChanged selects its tabs from cmbSchedOptions
	 * instead.
	 */
	private void createTabs() {
		tbMain.setTabMinWidth(100);
		tbMain.setTabMinHeight(60);
		tbMain.setTabMaxHeight(60);

		tabConnection.setText(" ");
		tabConnection.setGraphic( ImageGallery.createIV( "/images/connParams.png"));
		tabConnection.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS")));

		tabFiles.setText(" ");
		tabFiles.setGraphic( ImageGallery.createIV( "/images/selectFiles.png"));
		tabFiles.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER")));

		tabSettings.setText(" ");
		tabSettings.setGraphic( ImageGallery.createIV( "/images/settings.png"));
		tabSettings.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS")));

		tbScheduler.setText( LocalizedManager.getInstance().getMessage("TAB_SCHEDULER"));
		tbAdvanced.setText( LocalizedManager.getInstance().getMessage("TAB_ADVANCED"));
		tbEncryption.setText( LocalizedManager.getInstance().getMessage("TAB_ENCRYPTION"));

		tbScheduler.setGraphic( ImageGallery.createIV( "/images/scheduler.gif"));
		tbAdvanced.setGraphic( ImageGallery.createIV( "/images/advanced.gif"));
		tbEncryption.setGraphic( ImageGallery.createIV( "/images/lock.gif"));

		tbScheduling.setTabMaxHeight(0);
	}
















    /** Used to hold top level folders that are marked for deletion from the server */


    @Override
    public void decrementThreadCount() {
    }


    /**
     * Deletes the current profile after confirmation: the server request runs on a worker thread,
     * and takeActionAfterDeletingProfile returns to the FX thread to remove the local copy and
     * reload the profile list.
     */
    protected void deleteProfile() {

        // Nothing to delete without a valid profile
        if (currentProfile == null || !currentProfile.isValid()) { return; }

        if (!askAQuestion(LocalizedManager.getInstance().getPatternMessage("PROMPT_DELETE_PROFILE", currentProfile.getProfileName()))) { return; }

        // Display status
        displayStatus(LocalizedManager.getInstance().getMessage("STS_DELETE_PROF_REQ_SENT"));

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Delete profile from server
                boolean success = new SyncriServerClient().deleteProfile(currentProfile);

                // Do related tasks after deleting this profile
                takeActionAfterDeletingProfile(success);

            }
        };

        new Thread(task).start();

    }



    /**
     * Handles Delete on the tree. A node below top level only moves the selection to its parent,
     * so repeated presses climb to the top-level entry and then remove it. Plugins are removed
     * without a prompt; for folder entries any positive answer removes the entry, and an answer of
     * exactly 1 also queues it for deletion on the server at the next save.
     */
    private void deleteSelectedTopLevelFolder() {
        TreeItem<FileTreeNodeFx>		theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();

        // No selected node?
        if (theSelectedNode == null) { return; }

        // If the selected node is NOT a top level folder, select its parent instead
        if (theSelectedNode.getValue().getNodeType() !=  FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
            selectParentNode();
            return;
        }

        // Is it a plugin?
        if (theSelectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
            // Remove the plug in and remove the node from the tree view
            if (currentProfile.getPlugins().remove(theSelectedNode.getValue().getThePlugin())) {
                rootNode.getChildren().remove(theSelectedNode);	// Remove node from tree view
                setProfileDirty(); // Profile is now dirty!
            }
            return;

        }

        // Proceed with regular deletion
        BackupSelectionEntry	includedFile = theSelectedNode.getValue().getTopLevelObject();

        // Sanity check
        if (includedFile != null) {
            // Ask if client should Remove, Cancel, or Remove and Delete.
            int promptAnswer = promptForYesNoCancel(LocalizedManager.getInstance().getMessage("PROMPT_DELETE_FROM_SERVER"));


            // promptForYesNoCancel returns 0 when its dialog cannot be loaded, which leaves the
            // entry in place.
            if (promptAnswer > 0) {
                // Remove from the profile; the current profile is now dirty
                if (currentProfile.getIncludedObjects().remove(includedFile)) {
                    // Remove the node from tree view
                    rootNode.getChildren().remove(theSelectedNode);

                    setProfileDirty();
                }
            }

            if (promptAnswer == 1) {
                // Delete from server as well
                deletionCandidates.add(includedFile);
            }
        }
    }


    /**
     * At the end of profile update, if any top level directory was marked for deletion,
     * delete them from the server.
     */
    private void deleteTopFoldersIfNecessary() {
        // Send request here.
        SyncriServerClient	cUtils = new SyncriServerClient();

        // Runs inside saveProfile before controlsToMemory, so the requests use the profile's
        // connection values as they stood before this save; the list is emptied whatever each
        // request returns.
        for (BackupSelectionEntry oneCandidate : deletionCandidates) {
            // Make the call to delete
            cUtils.deleteRemoteFiles(oneCandidate, currentProfile.getPreferredServer(), currentProfile.getUserEmail(),
                    currentProfile.getPassword(), currentProfile.getProfileName());
        }

        deletionCandidates.clear();

    }

    /**
     * Disable controls that should not be used during backup / restore operations.
     * @param idleing true if idle
     * @param backup true if in backup mode
     */
    private void disableControlsDuringBackupRestore(final boolean idleing, final boolean backup) {

        // Define a runnable block
        Runnable task = new Runnable() {

            // Switches the window between running and idle. Tree editing and the connection fields
            // follow idleing; during a backup the main button becomes the abort button, and
            // afterwards its normal label returns, while restores leave the label as it is. Both
            // states reset the progress and the status text.
            @Override
            public void run() {

                // If idleing i.e. not running now
                trvFiles.setEditable(idleing);
                txtServerUrl.setDisable(!idleing);
                txtUserId.setDisable(!idleing);
                txtPassword.setDisable(!idleing);

                // startBackup compares the button text with MainFrame.abortButtonText, so this
                // label also serves as the running state that turns the next press into an abort.
                if (backup && !idleing) {
                    // Switch Backup to Abort button
                    btnBackup.setText(MainFrame.abortButtonText);
                    btnBackup.setTooltip(new Tooltip(SyncrifyClient.selectedProfile));
                    btnBackup.setDisable(false);
                } else if (backup && idleing) {
                    // Backup has just finished. Restore the regular button text
                    updateBackupButtonText();
                    btnBackup.setDisable(false);
                }

                // Reset progress bar and text
                setProgressPercentage(0.0);
                displayStatus(" ");

                // Show busy cursor while running, normal cursor when idle
                GlobFx.hourGlass(theScene, !idleing);
            }
        };

        // Callers come from both the FX thread and worker threads, so the body is posted when
        // needed.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }

    }


    /** (non-Javadoc)
     * @see com.velronia.syncrify.client.fx.ClientFxOperations#displayError(java.lang.String)
     */
    @Override
    public void displayError(String msg) {
        // Shows a localized error dialog through GlobFx, with the LOG_ERROR text as both title and
        // header.
        GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("LOG_ERROR"), msg);
    }


    /**
     * @param selectedNode currently selected node in tree view
     * @param topLevelFolderName Fully qualified path of the top level folder that the selectedNode
     * belongs to
     */
    private void displayFileInfo(final FileTreeNodeFx selectedNode, final String topLevelFolderName) {

        // The server lookup runs on a new thread; displayFileInfoMT checks whether the selection
        // has changed before showing anything.
        Runnable task = new Runnable() {

            @Override
            public void run() {

                displayFileInfoMT(selectedNode, topLevelFolderName);
            }
        };

        // Run in a separate thread. Connecting to servers can take time.
        new Thread(task).start();

    }

    /**
     * Worker thread portion of the display file info
     * @param selectedNode currently selected node in tree view
     * @param topLevelFolderName Fully qualified path of the top level folder that the selectedNode
     * belongs to
     */
    private void displayFileInfoMT(FileTreeNodeFx selectedNode, String topLevelFolderName) {

        // No selected node?
        if (selectedNode == null) { return; }

        // Read template from JAR file
        InputStream input = getClass().getResourceAsStream("FileInfoTemplate.htm");
        // Builds the file details page: reads FileInfoTemplate.htm, asks the server for the file's
        // info, compares it with the local file and fills the template's keywords. A missing
        // template is logged and nothing is shown.
        if (input == null) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to read FileInfoTemplate.htm from JAR");
            return;
        }

        String template = CommonUtils.readString(input);

        File localFile = selectedNode.getTheFile();
        // Times are compared with a tolerance from the fileDateCompPadding system property, 4000
        // ms by default: a local time 3500 ms from the server's counts as equal, one 4500 ms away
        // as different.
        int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
        FileInfo fileInfo = null;
        SyncriServerClient cUtils = new SyncriServerClient();
        // The status starts as matched and is replaced only when the server reply shows a
        // difference; an IOException leaves it as matched.
        String matchStatus = LocalizedManager.getInstance().getMessage("FDS_MATCHED");


        // Get the relative server path of the file represented by the current tree node
        String relativePath = ClientProfile2.relativeServerPathFor(currentProfile.getIncludedObjects(), topLevelFolderName, selectedNode.getTheFile());

        try {
            fileInfo = cUtils.fetchFileInfo(
                    currentProfile.resolveServerHost(-1, false),
                    currentProfile.getProfileName(),
                    currentProfile.getUserEmail(),
                    currentProfile.getPassword(),
                    currentProfile.getEncryptionKey(),
                    relativePath,
                    false
                    );

            // null means the server has no such file, isError that it could not be reached;
            // otherwise size and time are compared, and a missing local file is reported as not on
            // the client.
            if (fileInfo == null) {
                matchStatus = new StringBuilder("<span class='blueT'>").append(LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER")).append("</span>").toString();
            } else if (fileInfo.isError()) {
                matchStatus = new StringBuilder("<span class='greyT'>").append(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT")).append("</span>").toString();

            } else {
                if (localFile.exists()) {
                    boolean timeMatched = Math.abs(localFile.lastModified() - fileInfo.getLastModified()) < fileDatePaddingInMilliseconds;
                    if ((fileInfo.getSize() != localFile.length()) || (!timeMatched)) {
                        matchStatus = new StringBuilder("<span class='redT'>").append(LocalizedManager.getInstance().getMessage("STS_DOES_NOT_MATCH")).append("</span>").toString();
                    }
                } else {
                    matchStatus = new StringBuilder("<span class='greenT'>").append(LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT")).append("</span>").toString();
                }
            }

        } catch (IOException e) {
            // Unable to communicate with server. Leave matchStatus as is
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to fetch file info. " + e.getMessage());
        }


        Hashtable<String, String>	keywords = new Hashtable<>();

        // Read-access problems are checked only when the client singleton's supportsPlatform(1) is
        // true; otherwise the accessError keyword is blank.
        if (SyncrifyClient.getInstance().supportsPlatform(1)) {
            String error = cUtils.getFileReadError(localFile);
            if (error == null) {
                keywords.put("accessError", "");
            } else {
                keywords.put("accessError", new StringBuilder("<div class=\"bordered\">").append(error).append("</div>").toString());
            }
        } else {
            keywords.put("accessError", "");
        }

        // User selected another node before handling this one! Get out of here
        if (trvFiles.getSelectionModel().getSelectedItem() != null
                && trvFiles.getSelectionModel().getSelectedItem().getValue() != selectedNode) { return; }

        // Apply the keywords as normal
        keywords.put("FileStatus", matchStatus);
        keywords.put("lblFileName", LocalizedManager.getInstance().getMessage("FDR_FILE_NAME"));
        keywords.put("lblFileSizeC", LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE"));
        keywords.put("lblFileSizeS", LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE"));
        keywords.put("lblFileDateC", LocalizedManager.getInstance().getMessage("FDR_FILE_DATE"));
        keywords.put("lblFileDateS", LocalizedManager.getInstance().getMessage("FDR_FILE_DATE"));

        keywords.put("lblFileName", LocalizedManager.getInstance().getMessage("FDR_FILE_NAME"));
        keywords.put("txtFileName", localFile.getName());
        if (localFile.exists()) {
            keywords.put("txtFileSizeC", new StringBuilder().append(CommonUtils.formatFileSize(localFile.length())).append(" (").append(localFile.length()).append(")").toString());
            keywords.put("txtFileDateC", CommonUtils.formatDateAndTime(localFile.lastModified()));

        } else {
            keywords.put("txtFileSizeC", "N/A");
            keywords.put("txtFileDateC", "N/A");
        }

        // Server size and date are shown only for a successful reply; null or an error reply shows
        // N/A.
        if (fileInfo != null && !fileInfo.isError()) {
            keywords.put("txtFileSizeS", new StringBuilder().append(CommonUtils.formatFileSize(fileInfo.getSize())).append(" (").append(fileInfo.getSize()).append(")").toString());
            keywords.put("txtFileDateS", CommonUtils.formatDateAndTime(fileInfo.getLastModified()));
        } else {
            keywords.put("txtFileSizeS", "N/A");
            keywords.put("txtFileDateS", "N/A");
        }


        // Perform values replacement and display

        String finalData = CommonUtils.replaceKeywords(template, keywords, "##");
        displayHtmlContentsInFileDetails(finalData);

    }

    /**
     * @param resultCount file counts of the folder, or null to clear the details view
     * @param folderName name of the folder being shown
     */
    private void displayFolderInfo(FolderCounter resultCount, String folderName) {


        // Shows counts for a folder from DirInfoTemplate.htm; null clears the page, as
        // handleTreeNodeChanged does for excluded folders.
        if (resultCount == null) {
            displayHtmlContentsInFileDetails("");
            return;
        }

        // Read template from JAR file
        InputStream input = getClass().getResourceAsStream("DirInfoTemplate.htm");
        if (input == null) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to read FileInfoTemplate.htm from JAR");
            return;
        }

        String template = CommonUtils.readString(input);

        Hashtable<String, String>	keywords = new Hashtable<String, String>();

        // Apply the keywords as normal
        keywords.put("FolderName", folderName);
        keywords.put("lblFoundOnClient", LocalizedManager.getInstance().getMessage("FDR_NEW_ON_CLIENT"));
        keywords.put("lblFoundOnServer", LocalizedManager.getInstance().getMessage("FDR_NEW_ON_SERVER"));
        keywords.put("lblModified", LocalizedManager.getInstance().getMessage("FDR_NUM_MODIFIED_ON_CLIENT"));
        keywords.put("lblMatchCount", LocalizedManager.getInstance().getMessage("FDR_MATCHES_ON_BOTH_ENDS"));
        keywords.put("lblTotalFiles", LocalizedManager.getInstance().getMessage("FDR_TOTAL_FILES"));

        // With the error flag set the comparison counts show N/A but the total still shows
        // fileCount; the no-server path in handleTreeItemExpanding relies on this.
        if (resultCount.error) {
            keywords.put("txtFoundOnClient", "N/A");
            keywords.put("txtFoundOnServer", "N/A");
            keywords.put("txtModified", "N/A");
            keywords.put("txtMatchCount", "N/A");
        } else {
            keywords.put("txtFoundOnClient", new StringBuilder().append(resultCount.foundOnClient).toString());
            // The found-on-server figure is missingCount, the server entries with no local
            // counterpart.
            keywords.put("txtFoundOnServer", new StringBuilder().append(resultCount.missingCount).toString());
            keywords.put("txtModified", new StringBuilder().append(resultCount.mismatchCount).toString());
            keywords.put("txtMatchCount", new StringBuilder().append(resultCount.getMatchCount()).toString());

        }
        keywords.put("txtTotalFiles", new StringBuilder().append(resultCount.fileCount).toString());

        // Perform values replacement and display

        // No access error for folders
        keywords.put("accessError", "");

        // Each keyword is substituted into the template using the ## marker passed here.
        String finalData = CommonUtils.replaceKeywords(template, keywords, "##");
        displayHtmlContentsInFileDetails(finalData);
    }

    /**
     * Display the passed in String in the web view that displays file and folder details
     * @param finalData HTML to display
     */
    private void displayHtmlContentsInFileDetails(final String finalData) {

        // The WebEngine may only be used on the FX thread, and this is called from worker threads
        // too, so loading is posted when needed.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                WebEngine 	engine = wbFileDetails.getEngine();
                engine.loadContent(finalData);

            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }


    /* (non-Javadoc)
     * @see com.velronia.syncrify.client.fx.ClientFxOperations#displayInfoMessage(java.lang.String)
     */
    @Override
    public void displayInfoMessage(String message) {
        // Shows an information dialog with an empty title.
        GlobFx.showMessage("", message);
    }


    /**
     * Posts the welcome window to the FX thread; addDefaultFoldersToProfile calls it from a worker
     * thread.
     */
    private void displayInitialComment() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                displayInitialCommentMT();
            }
        };

        // If already on application thread, then simply run it, else run it later on application thread
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }

    }

    /**
     * Opens a modal window from SimpleWebView.fxml showing the localized InitialComment.htm. The
     * page is loaded only when the controller exists and a profile is set, otherwise the window
     * opens empty; a missing resource or load error is logged.
     */
    private void displayInitialCommentMT() {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SimpleWebView.fxml"));
            Parent root = loader.load();
            SimpleWebViewController theController = loader.getController();

            // Retrieve the content if controller is valid and if there is a valid profile
            if (theController != null && currentProfile != null) {
                URL url;
                InputStream inputStream;
                String html = "/resources/InitialComment.htm";

                // Localize?
                html = new LocalizedResourceResolver().localizeResource(html);

                url = getClass().getResource(html);
                inputStream = url.openStream();
                html = CommonUtils.readString(inputStream);
                theController.setHtml(html);
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_NEW_PROFILE"));
            aStage.getIcons().add(new Image("/images/logo32.png"));
            scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(theScene.getWindow());
            aStage.initModality(Modality.APPLICATION_MODAL);
            aStage.showAndWait();
        } catch (Throwable e) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load Initial comment. " + e.getMessage());
        }
    }

    /**
     * Shows the plugin's own HTML from getVersionLabel(true), or a blank page when it returns
     * null.
     */
    private void displayPluginInfo(RestorePlugin thePlugin) {

        String finalData = thePlugin.getVersionLabel(true);
        if (finalData != null) {
            displayHtmlContentsInFileDetails(finalData);
        } else {
            // Show blanks
            displayHtmlContentsInFileDetails("");
        }

    }


    /**
     * Fills ProfileInfoTemplate.htm for the root node and also updates the last-run and next-run
     * labels and the reset-RWP menu. An invalid profile blanks the page.
     */
    private void displayProfileInfo() {

        if (currentProfile == null || !currentProfile.isValid()) {
            displayHtmlContentsInFileDetails("");
            return;
        }

        // Read template from JAR file
        InputStream		input = getClass().getResourceAsStream("ProfileInfoTemplate.htm");
        if (input == null) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to read FileInfoTemplate.htm from JAR");
            return;
        }

        String template = CommonUtils.readString(input);

        Hashtable<String, String>	keywords = new Hashtable<String, String>();

        keywords.put("lblProfileName", LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME"));
        keywords.put("txtProfileName", currentProfile.getProfileName());
        keywords.put("lblScheduler", LocalizedManager.getInstance().getMessage("TAB_SCHEDULER"));
        keywords.put("lblLastRan", LocalizedManager.getInstance().getMessage("LBL_LAST_RAN"));
        keywords.put("lblNextRun", LocalizedManager.getInstance().getMessage("LBL_NEXT_RUN"));


        // Special negative values signal that no next run time is available
        long nextRunAt = currentProfile.computeNextBackupDelay(0L);
        // computeNextBackupDelay returns a delay in milliseconds that is added to the current
        // time, so 3600000 shows a time one hour from now; the negative values listed here instead
        // show N/A or the error text.
        if (nextRunAt == -9223372036854775707L || nextRunAt == -9223372036854775708L) {
            keywords.put("txtNextRun", "N/A");
            txtNextRunCt.setText("N/A");
        } else if (nextRunAt == -9223372036854775705L) {
            keywords.put("txtNextRun", LocalizedManager.getInstance().getMessage("LOG_ERROR"));
            txtNextRunCt.setText(LocalizedManager.getInstance().getMessage("LOG_ERROR"));
        } else if (nextRunAt == -9223372036854775706L) {
            keywords.put("txtNextRun", "N/A");
            txtNextRunCt.setText("N/A");
        } else {
            long answer = System.currentTimeMillis() + nextRunAt;
            keywords.put("txtNextRun", CommonUtils.formatDateAndTime(answer));
            txtNextRunCt.setText(CommonUtils.formatDateAndTime(answer));
        }

        if (currentProfile.getSchedulingType() == 1) {
            keywords.put("txtScheduler", LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));
        } else if (currentProfile.getSchedulingType() == 2) {
            keywords.put("txtScheduler", LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));
        } else {
            keywords.put("txtScheduler", LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));
        }


        // lastRanAt
        txtLastRanCt.setText(currentProfile.getLastRanAt() >0 ? CommonUtils.formatDateAndTime(currentProfile.getLastRanAt()) : "Unknown");
        // A last-run time of 0 or less shows Unknown in the label, and the page reuses that label
        // text.
        keywords.put("txtLastRan", txtLastRanCt.getText());

        // No access error for profiles
        keywords.put("accessError", "");

        // The reset menu is enabled only while the ransomware state is 1.
        mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);

        // Perform values replacement and display
        String finalData = CommonUtils.replaceKeywords(template, keywords, "##");
        displayHtmlContentsInFileDetails(finalData);

    }

    /**
     * Can be called from any thread: long messages are shortened by truncateStatusMessage, and the
     * update is posted to the FX thread when needed.
     */
    @Override
    public void displayStatus(final String message) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                stBar.setText(truncateStatusMessage(message));
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }

    }

    /**
     * @return true if current profile exists on the remote server
     */
    protected boolean doesCurrentProfileExistOnServer() {

        // Network check used by runFileDiffReportMT on a worker thread; only a status of 1 from
        // checkProfileExists counts as existing.
        SyncriServerClient	client = new SyncriServerClient();
        int status = client.checkProfileExists(currentProfile.getProfileName(), currentProfile.resolveServerHost(-1, false),
                currentProfile.getUserEmail(), currentProfile.getPassword());

        if (status == 1) {
            return true;
        }
        return false;
    }


    private void enableDisableEncFields() {
        // Both password fields and their labels follow the encryption checkbox.
        txtEncPass.setDisable(!chkEnableEnc.isSelected());
        txtEncPass2.setDisable(!chkEnableEnc.isSelected());
        lblEncPass.setDisable(!chkEnableEnc.isSelected());
        lblEncPass2.setDisable(!chkEnableEnc.isSelected());
    }


    private void enableDisableSaveButton() {
        // The icon follows the state, greyed when the profile is clean and normal when dirty, and
        // the button ends up enabled only when the profile is dirty.
        boolean saveDisabled = !currentProfile.isDirty();
        btnSave.setDisable(false);

        if (saveDisabled) {
            btnSave.setGraphic(ImageGallery.createIV("/images/Save32d.png"));
        } else {
            btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
        }
        btnSave.setDisable(saveDisabled);

    }


		
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/** The profile that is loaded in the client */
	
	
	
	/**
	 * Dropped files are added to the profile; keys edit and navigate the tree.
	 */
	private void enableDragDrop() {
		
		// Installs drag-and-drop and keyboard handling on the tree. Only drags carrying files are
		// accepted, as copies, and each dropped file or folder goes through
		// addAFileFolderToProfile with its checks.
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
				// Delete removes or climbs to a top-level entry, Escape reloads the profile and
				// drops unsaved edits, Enter expands, Backspace moves to the parent.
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
				// Keys without a character, such as arrows, report CHAR_UNDEFINED and do not feed
				// the search word.
				if (!event.getCharacter().equals(KeyEvent.CHAR_UNDEFINED)) {
					lastTreeWord.append2(event.getCharacter());
					navigateToNextTreeNode();
				}
			}
		});
	}
	
	/**
	 * setExpanded fires treeChangeListener, which fills the folder and starts its server
	 * comparison.
	 */
	protected void expandSelectedNode() {
		@SuppressWarnings("unchecked")
		TreeItem<FileTreeNodeFx>selectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if (selectedNode == null) {
			return;
		}
		
		selectedNode.setExpanded(true);
		// Clearing the word lets the next typed key start a fresh prefix in the newly expanded
		// level.
		lastTreeWord.word = ""; // Clear this as this is being used to search / navigate to a new node
	}
	

	/**
	 * Open the selected file / folder in windows explorer / Mac Finder's Window
	 */
	protected void explore() {
		
		// Opens the selected folder, or the folder containing a selected file, with the desktop's
		// file manager through java.awt.Desktop; an IOException is shown as an error.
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
		
		// Runs on a worker thread from handleTreeItemExpanding. Returns null for an invalid
		// profile, for plugin nodes and for an ERROR reply; when the profile is missing on the
		// server it returns local counts flagged as error.
		if (currentProfile == null || currentProfile.isValid() == false) {
			return null;
		}
		
		// --------------------------------------------------------------------------
		// Make sure we even have a profile on the remote server!
		// --------------------------------------------------------------------------
		if (currentProfile.checkServerStatus(false) != ClientProfile2.ServerStatus.PSOS_EXISTS) {
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Skipping file fetch from server. Profile does not exist on the remote machine.");
			File localParentFolder = parent.getValue().getTheFile();
			// buildLocalFolderStatus counts the local side only; the error flag makes
			// displayFolderInfo show N/A for the comparison figures.
			FolderCounter holder = currentProfile.buildLocalFolderStatus(localParentFolder, false);
			if (holder != null) {
				holder.error = true;
			}
			return holder;
		}
		
		// Build a path for fetching a file list from the server
		
		File folderToBackup = parent.getValue().getTheFile();
		boolean isPlugin = parent.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN;
		String relativePath = null;
		TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(parent);
		
		if (isPlugin) {
			// It does not make any sense to go after the server for plugins.
			return null;
		}
		
		// Server path of this folder relative to its top-level entry, found by walking up the tree
		// to the top-level node.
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
			
			// The server reports failure inside the reply text, with an ERROR: prefix, rather than
			// by an exception.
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
			
			// Reads one server entry per line; a line that cannot be parsed is logged and skipped,
			// and an empty line or the end of the text ends the loop.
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
						// Names ignored on the client are skipped before counting, so they change
						// neither the total nor the other counters.
						continue;
					}
					
					// At this point, we have every interest in continuing ahead with the processing				
					
					resultCount.fileCount++;
					LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "One file: " + oneFileOnServer.getPath());
					// The server entry is matched to a child just listed from disk by its last
					// path segment, through searchANodeInList. fileCount was already increased, so
					// it counts every non-ignored server entry, excluded ones and folders
					// included.
					oneNode = searchANodeInList(newlyAddedNodes, oneFileOnServer.getPath());
					// Excluded children keep their state and are not counted in any category.
					if (oneNode != null && oneNode.getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
						continue;
					}
	
					missingObjectIsAFolder = false;
	
					// A size of -1 denotes a folder; there is no date / size to compare.
					if (oneFileOnServer.getSize() == -1) {
						// A size of -1 marks a folder: one that exists as a child is simply
						// unchanged, otherwise it is remembered as a missing folder.
						if (oneNode != null) {
							oneNode.setFileState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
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
					
					// Maps the server path back to a local file under the top-level entry, so it
					// can be checked even when no node exists for it.
					File localFile = new File(ClientProfile2.remoteFilePath(
							currentProfile.getIncludedObjects(),
							topLevelFolderPath,
							remoteFileName));
					
					if ( localFile.exists() && oneNode != null) {
						
						// Compare the size and modified date with ones on client
						long ldmOnClient = localFile.lastModified() - timeZoneOffset;
						// The time zone offset is taken off the local time before comparing. With
						// offset 0 and the default 4000 ms tolerance, local 1,000,000, server
						// 1,003,000 and equal sizes give matched; a 5000 ms gap or any size
						// difference gives modified.
						boolean timeMatched = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
						long localFileLength = localFile.length();
						if (timeMatched && localFileLength == oneFileOnServer.getSize()) {
							oneNode.setFileState(FileTreeNodeFx.FileState.FS_NO_CHANGE);
							resultCount.markStatus(localFile.getName(), ChildStatusHolder.CS_MATCHED);
							continue; 
						} else {
							LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() 
									+ "File: " + localFile.getName()
									+ " did not match on " + (timeMatched ? "size" : "time") 
									+ ". LMD on client: " + CommonUtils.formatDateAndTime(ldmOnClient)
									+ ". LMD on server: " + CommonUtils.formatDateAndTime(oneFileOnServer.getLastModified()) + "Size on client: " + localFile.length()
									+ ", size on server: " + oneFileOnServer.getSize());
							oneNode.setFileState(FileTreeNodeFx.FileState.FS_MODIFIED);
							resultCount.mismatchCount++;
							continue;
						}
					} else if (localFile.exists() && oneNode == null) {
						// A folder that exists locally but has no node among the listed children
						// is skipped without counting.
						if (oneFileOnServer.getSize() == -1) {
							// Not counted, as it is neither modified nor new
							continue;
						}
					}
											
					// At this point, perhaps the local file / folder is not even found.
					LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() +
							"Local file: " + localFile.getAbsolutePath() + " not found.");
	
					// Only objects with no node get a new tree node; an object whose node exists
					// but whose local file is gone is just counted. Either way it adds one to
					// missingCount.
					if (oneNode == null) {
						final boolean isFolderOnServer = oneFileOnServer.getSize() == -1;
						final boolean missingIsFolder = missingObjectIsAFolder;
						// This method runs off the FX thread, so the tree is changed through
						// Platform.runLater; the flags are copied to finals for the lambda.
						Platform.runLater(() -> {
							FileTreeNodeFx missingNode = addMissingFolderFilesOnClient(
									parent, 
									localFile,
									isFolderOnServer);
							if (missingIsFolder) {
								missingNode.setObjectType(FileTreeNodeFx.ObjType.OT_FOLDER);
							}
							missingNode.setFileState(FileTreeNodeFx.FileState.FS_NOT_ON_CLIENT);
						});
					}
					resultCount.missingCount++;			
				} catch (IOException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e1.getMessage());
				} catch (ClientException e1) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e1.getMessage());
				}
			}
			
			
			// Files still in an unknown state were not found on the server.
			
			for (int i = 0; i < newlyAddedNodes.size(); i++) {
				
				// Files listed from disk that no server entry touched are still unknown, so they
				// are marked not on the server and counted in foundOnClient; folders are left
				// alone.
				if (newlyAddedNodes.get(i).getObjectType() == FileTreeNodeFx.ObjType.OT_FILE &&
						newlyAddedNodes.get(i).getFileState() == FileTreeNodeFx.FileState.FS_UNKNOWN) {
					newlyAddedNodes.get(i).setFileState(FileTreeNodeFx.FileState.FS_NOT_ON_SERVER);
					resultCount.foundOnClient++;
				}
			}
		} catch (Throwable e) {
			
			// A connection failure is only logged; the counter is still returned with whatever was
			// counted before the failure.
			String debugString = "Remote server: " + currentProfile.resolveServerHost(-1, false) 
					+ ", Profile: " + currentProfile.getProfileName() 
					+ ", Path = " + relativePath;
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() 
					+ "Wanted to fetch a list of file changes from the server but could not connect. " + debugString + 
					". Error - " + e.getMessage());			
		}
		
		newlyAddedNodes.clear();

		// Redraws cells so the states set on node objects become visible.
		refreshFilesTree();

		return resultCount;
	}
	
	
	/**
	 * Per-file progress is not shown in this window.
	 */
	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		/* Empty Implementation */
	}
	
		
	/**
	 * Stops a backup when the tree has no top-level entries or plugins, offering the help page
	 * instead.
	 */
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
	
	/**
	 * Reloads the profile combo on the FX thread. The flag passed to listProfileNames is true when
	 * branding disallows shared profiles. The first name found is loaded; with none saved, a
	 * default profile named after the host is created.
	 */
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
		
		// Adds the usual home folders that exist, each through addAFolderToProfile so it gets a
		// unique server path; for documents, music, pictures and videos the My-prefixed name is
		// tried only when the plain name is missing.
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
		
		// Adds the server's default folders only to an empty profile, with no entries and no
		// plugins, that already has a preferred server. Returns false when that condition fails,
		// when the list cannot be fetched, or when none of its folders exist locally; missing
		// folders are skipped.
		if (currentProfile != null && currentProfile.getIncludedObjects().size() <= 0 
				&& currentProfile.getPlugins().size() <= 0
				&& currentProfile.getPreferredServer() != null 
				&& !currentProfile.getPreferredServer().isEmpty()) {
			
			boolean atLeastOneAdded = false;
			List<String> folders = new SyncriServerClient().fetchDefaultFolders(currentProfile.getPreferredServer());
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
	
	/**
	 * Fetches disk usage and quota, then posts the display to the FX thread. The request runs on
	 * the calling thread: a worker from performAsyncTasksAfterLoadingProfile, or the FX thread
	 * when saveProfile calls it.
	 */
	private void fetchQuotaMT() {
		
		String server = currentProfile.resolveServerHost(-1, false);
		String uid = currentProfile.getUserEmail();
		String pwd = currentProfile.getPassword();
		
		// Reset first, so with missing credentials the server filter stays empty until a quota
		// reply supplies one.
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
			// Dynamic exclusions are loaded only when the quota request answered.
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
	
	/**
	 * Rebuilds the whole tree from the profile: a new root for the profile name, one node per
	 * top-level entry whose path exists, then one node per plugin. Entries whose local path is
	 * missing stay in the profile but get no node.
	 */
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
		
		// Expanding the root fires the shared listener; handleTreeItemExpanding stops at the
		// profile-name node without contacting the server.
		rootNode.setExpanded(true);
	}	

	/**
	 * Fill up the exclusion list entries.
	 */
	private void fillExcludedFilesAndFolders() {
		
		// Mirrors the profile's exclusions into the list and collapses the list area to zero
		// height when there are none.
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

	/**
	 * Copies the profile's schedule into the scheduler controls. All weekday boxes are cleared
	 * first; a null profile selects the first hour and minute items and the daily option, and
	 * unknown scheduling types leave the option combo as it was.
	 */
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
				chkSunday.setSelected(oneProfile.hasSchedulerDay(1));
				chkMonday.setSelected(oneProfile.hasSchedulerDay(2));
				chkTuesday.setSelected(oneProfile.hasSchedulerDay(4));
				chkWednesday.setSelected(oneProfile.hasSchedulerDay(8));
				chkThursday.setSelected(oneProfile.hasSchedulerDay(16));
				chkFriday.setSelected(oneProfile.hasSchedulerDay(32));
				chkSaturday.setSelected(oneProfile.hasSchedulerDay(64));
								
				
				// Stored minutes split into hour and minute indexes: 570 becomes hour index 9 and
				// minute index 30, which shows 9:30 when each combo item sits at the position
				// equal to its value.
				int hourIndex = oneProfile.getSchedulerMinutes() / 60;
				int minuteIndex = oneProfile.getSchedulerMinutes()- (hourIndex * 60);
				cmbHour.getSelectionModel().select(hourIndex);
				cmbMinutes.getSelectionModel().select(minuteIndex);
				
			} catch (ProfileException e) {
				displayError(e.getMessage());
			}
			
			cmbSchedOptions.getSelectionModel().select(0);
		} else if (oneProfile.getSchedulingType() == 2) {
			// For the interval type the stored minutes are the interval itself.
			txtIntervalMinutes.setText(oneProfile.getSchedulerMinutes() + "");
			cmbSchedOptions.getSelectionModel().select(1);
		} else if (oneProfile.getSchedulingType() == 3) {
			cmbSchedOptions.getSelectionModel().select(2);
		}
	}

    

	

	
	
	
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
		// Lists a folder's contents on first expansion. A first child that is not the placeholder
		// means the folder is already filled, and the existing children are returned so the server
		// comparison can run again; the item must have at least one child, which
		// handleTreeItemExpanding checks. Folders come first, then files, each in listFiles order;
		// ignored names are skipped, excluded ones marked, and excluded folders get no
		// placeholder.
		List<FileTreeNodeFx> newlyAddedNodes = new ArrayList<FileTreeNodeFx>();
		
		TreeItem<FileTreeNodeFx> firstChild = theItem.getChildren().get(0);
		if(firstChild.getValue().getNodeType() != FileTreeNodeFx.TvNodeType.NT_GARBAGE_NODE) {
			
			// Children are already filled.
			ObservableList<TreeItem<FileTreeNodeFx>> existingChildren = theItem.getChildren();
			for(TreeItem<FileTreeNodeFx> oneTreeItem: existingChildren) {
				FileTreeNodeFx oneNode = oneTreeItem.getValue();
				newlyAddedNodes.add(oneNode);
			}
			return newlyAddedNodes;
		}
		
		// Removing the placeholder before adding the real children keeps it from showing as an
		// entry.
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
		// The filter comes from the top-level entry that owns this folder, combined with the
		// server filter and the ransomware exclusion.
		filter = this.createFileNameFilter(theHolder);
		
		String serverPath = topLevelTreeItem.getValue().getTopLevelObject().getServerPath();
		File[] list = (filter == null) ? theFile.listFiles() : theFile.listFiles(filter);
		// listFiles returns null when the directory cannot be read, which marks the folder as no
		// access and leaves it without children.
		if(list == null) {
			if(theItem.getValue() != null) {
				theItem.getValue().setFileState(FileTreeNodeFx.FileState.FS_NO_ACCESS);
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
					aFolderNode.setFileState(FileTreeNodeFx.FileState.FS_EXCLUDED);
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
					aFileNode.setFileState(FileTreeNodeFx.FileState.FS_EXCLUDED);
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
		// Maps the node to the toggle action: an excluded file or folder can be included, any
		// other file or folder excluded; other nodes give isNotSelected.
		IgnoranceState currentIgnoranceState = IgnoranceState.isNotSelected;

		if(selectedNode == null || selectedNode.getValue() == null) { 
			return currentIgnoranceState;
		}

		if(selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FILE) {
			if(selectedNode.getValue().getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				currentIgnoranceState = IgnoranceState.isIncludeFile;
			}else {
				currentIgnoranceState = IgnoranceState.isExcludeFile;
			}
		}else if(selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
			if(selectedNode.getValue().getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				currentIgnoranceState = IgnoranceState.isIncludeFolder;
			}else {
				currentIgnoranceState = IgnoranceState.isExcludeFolder;
			}
		}

		return currentIgnoranceState;
	}


	@Override
	public int getPreferredHostIndex() {
		// PreferredHostResolver picks the host index for the current profile.
		return PreferredHostResolver.getInstance().findPreferredHostIndex(currentProfile);
	}	

	private String getRelativePathOnServerForRestoration(String path, File selectedFile) {
		// Server path of a local file relative to the given top-level path, as used for restores.
		return ClientProfile2.relativeServerPathFor(currentProfile.getIncludedObjects(), path, selectedFile);
	}
	
	protected File getSelectedFile() {
		// File behind the selected node, or null with no selection.
		TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if(theSelectedNode == null) {
			return null;
		}
		return theSelectedNode.getValue().getTheFile();
	}

	protected RestorePlugin getSelectedPlugin() {
		// Returns the plugin only when a plugin node is selected.
		TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
		if(theSelectedNode == null) {
			return null;
		}
    	if(theSelectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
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
		// Walks up from the selection to its top-level node; returns null with no selection or
		// when the root is selected.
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
		// A null argument means start from the current selection.
		return getTreeItemForTopLevelNode(null);
	}
		
	/**
	 * Recursive walk to the ancestor whose node type is NT_TOP_LEVEL_FOLDER; reaching a node
	 * without a parent, the root, returns null.
	 */
	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode(TreeItem<FileTreeNodeFx> theItem) {
		
		if(theItem == null) {
			theItem = trvFiles.getSelectionModel().getSelectedItem();
			if(theItem == null) {
				return null;
			}
		}
		
		if(theItem.getValue().getNodeType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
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
		// The same call handles the abort press while a backup runs, since startBackup reads the
		// button text first.
		startBackup(null, null, false, true, currentProfile, false);
	}
	
	@FXML 
	protected void handleBtnExitPressed(ActionEvent event) {
		terminateSyncrifyClient();
	}

	
	/**
	 * Shows the new-profile dialog prefilled with the current connection values and acts when it
	 * reports a created profile. A profile already on the server is either pulled down for restore
	 * or, after confirmation, replaced locally by a new one; otherwise a new profile with branding
	 * defaults is saved, added to the combo, selected and loaded. Errors are logged.
	 */
	@FXML 
	protected void handleBtnNewProfilePressed(ActionEvent event) {
		try {

			FXMLLoader 	loader 			= new FXMLLoader(getClass().getResource("NewProfileDlg.fxml"));
			Parent 	 	root 			= loader.load();
			NewProfileDlgController theController	= loader.getController();
			if(theController != null) {
				if(currentProfile != null) {
					theController.setControlValues(currentProfile.getServerUrl(), currentProfile.getUserEmail(), currentProfile.getPassword());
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
			
			// Read after showAndWait returns, so it reflects how the dialog was closed.
			if(theController.profileCreated) {

				// Do we need to pull the data from server so we can restore?
				if(theController.profileExists()) {
					if(theController.isRestoreSelected()) {
						if(!pullDataForRestore(theController.getRemoteServer(), theController.getLogin(),
								theController.getPassword(), theController.getNormalizedProfileName())) {
							return;
						}
						currentProfile.save(false);		// the server's profile with the paths chosen, read back below
						cmbProfiles.getItems().add(currentProfile.getProfileName());
						cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);
						// loadCurrentProfile builds a new ClientProfile2 from the selected name,
						// which is why the save comes first.
						loadCurrentProfile();
						return;
					}else {
						String msg = LocalizedManager.getInstance().getMessage("PROMPT_DUP_PROFILE");
						if(GlobFx.askYesNo(theScene.getWindow(), msg) == false) {
							return;
						}
					}
				}
				
				// Create and save a new profile
				ClientProfile2 aNewProfile = new ClientProfile2(theController.getNormalizedProfileName());
				// applyBrandingDefaults receives false when the user chose to restore.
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
		// Opens the server in a browser: the resolved host first, else the typed URL; nothing
		// happens when both are empty or no profile is loaded.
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
		// Opens the client's configuration folder with the desktop file manager; an IOException is
		// shown as an error.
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
		// The Save button passes true to currentProfile.save, while the saves made before runs
		// pass false.
		saveProfile(true);
	}	
	
	/**
	 * Any click on a checkbox marks the profile dirty, even one that ends with the same value; the
	 * encryption box also enables or disables the password fields.
	 */
	@FXML
	public void handleCheckboxClicked(MouseEvent event) {
		if(event.getSource() == chkEnableEnc) {
			enableDisableEncFields();
		}
		setProfileDirty();
	}
	
	/**
	 * Combo changes also fire while a profile loads; setProfileDirty ignores those through
	 * loadingInProgress.
	 */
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
		// Direction 0 is labelled backup and 1 or 2 synchronize, on both the main button and the
		// Backup submenu; the Restore submenu stays visible only for 0.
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

	/**
	 * Opens the encrypt/decrypt tool as a modal dialog; load errors are logged.
	 */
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
		
		// A dirty profile is saved first, and declining or failed validation stops here. Seeding
		// then runs on the FX thread between the two hour-glass calls.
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
		// Any key press in a bound text field marks the profile dirty.
		setProfileDirty();
	}

	@FXML
	private void handleKeyReleasedForEncPass(KeyEvent event) {
		this.validateEncryptionPassword();
	}
	
	@FXML
	private void handleMouseClickedForTrvFiles(MouseEvent theEvent) {
		// A double-click on a plugin node opens that plugin's editor; other nodes are ignored.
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
		
		// Each help icon opens its page under the branding's links URL.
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







	
	// Scheduler tab
	
	
	private void handleOpeningForToggleMenu(TreeItem<FileTreeNodeFx> selectedNode) {
		// Labels the toggle item for the selected node: include for an excluded file or folder,
		// exclude otherwise, and hidden for the root, plugins and no selection.
		if (selectedNode == null || selectedNode.getValue() == null) {
			mnuToggleIgnorance.setVisible(false);
			return;
		}
		
		if (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FILE) {
			if (selectedNode.getValue().getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_INCLUDE_FILE"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFile.png"));
			} else {
				mnuToggleIgnorance.setText(LocalizedManager.getInstance().getMessage("MENU_EXCLUDE_FILE"));
				mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFile.png"));
			}
			mnuToggleIgnorance.setVisible(true);
		} else if (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
			if (selectedNode.getValue().getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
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
		// Opens the options dialog as a modal window; errors are logged.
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

	/**
	 * Decides which context-menu items apply to the selection each time the menu opens. The root
	 * shows the plugins submenu; a plugin node shows modify and restore-plugin; a folder, or any
	 * node with children, shows folder backup, folder restore and explore; a plain file shows
	 * single-file restore, previous versions and block diff. Any exception is logged.
	 */
	protected void handlePopupMenuShowing() {
		try {
			TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();
			
			handleOpeningForToggleMenu(selectedNode);
			
			boolean hasKids = (selectedNode != null && selectedNode.getChildren().size() > 0);
			boolean isRootSelected = (selectedNode.getValue().getNodeType() ==  FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME);
			boolean isPluginSelected = (selectedNode.getValue().getObjectType() ==  FileTreeNodeFx.ObjType.OT_PLUGIN);
			File selectedFile = getSelectedFile();
			
			mnuSelectionFilter.setVisible(
				selectedNode.getValue().getNodeType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER && 
				selectedNode.getValue().getObjectType() != FileTreeNodeFx.ObjType.OT_PLUGIN
			);
			
			mnuDeleteSelectedEntry.setVisible(selectedNode.getValue().getNodeType() == FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER);
			mnuDiffReport.setVisible(selectedNode.getValue().getObjectType() != FileTreeNodeFx.ObjType.OT_PLUGIN);
			// The plugins submenu appears for the root, where new plugins are added, and for a
			// plugin node, where it can be modified.
			smPlugins.setVisible(isPluginSelected || isRootSelected);
			mnuModifyPlugin.setVisible(isPluginSelected);
			
			mnuRunBackupSelectiveFolder.setVisible(! isRootSelected && (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER));
			mnuExplore.setVisible(! isRootSelected );
			mnuRestorePreviousVersions.setVisible(! isRootSelected );
			mnuRestoreSelected.setVisible(! isRootSelected );
			mnuRestoreFolderTree.setVisible(! isRootSelected && 
					((selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) || (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN)));
			
			if (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
				mnuRestoreFolderTree.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_PLUGIN"));
			} else if (selectedNode.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
				mnuRestoreFolderTree.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"));
			}

			mnuBlockDiff.setVisible(false);
			
			if (! isRootSelected ) {
				
				// A non-root node without a file is a plugin node, and only its restore entry
				// stays.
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
			
			// The separator follows the plugins submenu, so no empty separator remains.
			mnuSepAfterPlugin.setVisible(smPlugins.isVisible());
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Exception when opening. " + t.getMessage());
		}
	}

	@Override
	public void incrementThreadCount() {
	}

    /**
     * Switching profiles reloads the controls from the newly selected one; edits to the previous
     * profile are not saved by this handler.
     */
    @FXML
    protected void handleProfilesComboChanged(ActionEvent event) { loadCurrentProfile(); }

    @FXML
	private void handleRegOnMacClicked(ActionEvent event) {
		// MainFrame decides from the menu text whether to register or unregister; the label is
		// then refreshed from the new service status.
		MainFrame.getInstance().onSchedulerMenuSelected(false, mnuRegisterOnMac.getText());
		assignTextToRegMenuForMac();
    }

    @FXML
    private void handleResetRWPMenuPressed(ActionEvent event) {
    	// Clears the ransomware state on the server for this profile, reports success and
    	// refreshes the menu's enabled state from the profile.
    	SyncriServerClient cUtils = new SyncriServerClient();
    	cUtils.clearRwp(currentProfile, true, false);
    	displayInfoMessage(LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
    	mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);
    }

	private void handleSchedulerOptionsChanged() {
		// tbScheduling's tabs must be in the same order as the options: daily, interval, disabled.
		tbScheduling.getSelectionModel().select(cmbSchedOptions.getSelectionModel().getSelectedIndex());
    }

	@FXML
	private void handleSysInfo(ActionEvent event) {
		try {
			// Reuses the block analyzer dialog to show system information.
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
		
		// Nudges the first empty field, checked in the order URL, password, user, and stops there.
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
        
        // With a comma-separated list (a comma after the first character) and a valid profile, the
        // profile resolves which host to test; otherwise the typed text is used as is.
        if (txtServerUrl.getText().indexOf(',') > 0 && currentProfile.isValid()) {
            preferredHost = currentProfile.resolveServerHost(-1, false);
        } else {
            preferredHost = txtServerUrl.getText();
        }
		
		// Tries to add the server's default folders before testing; it only acts on an empty
		// profile with a preferred server.
		fillDefaultFoldersIfNecessary();
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				String modifiedPwd = txtPassword.getText();
				// When the server returns a delegated token it replaces the password for
				// validation, and updateControlsAfterRunningTest then puts it into the password
				// field.
				String pwdToken = new SyncriServerClient().fetchDelegatedToken(preferredHost, txtUserId.getText(), modifiedPwd);
				if (pwdToken != null) {
					modifiedPwd = pwdToken;
				}
				SyncriServerClient.ValidationResult error = new SyncriServerClient().validateServer(preferredHost, txtUserId.getText(), modifiedPwd);
				
				boolean testFWPassed = false;
				// Only a firewall answer of 1 counts as passed; it decides between green and
				// orange when the login succeeds.
				int fwAnswer = new SyncriServerClient().testFirewall(preferredHost);
				testFWPassed = (fwAnswer == 1);

				updateControlsAfterRunningTest((error == null ? null : error.message), testFWPassed, modifiedPwd);
			}
		};
		new Thread(task).start();
		
    }
	
	/**
	 * Fills an expanded node's children and, for folders, starts the server comparison on a worker
	 * thread. A node without children is skipped, and the root stops after filling. Without a
	 * server URL the counter is marked as error so only the total shows. The result is stored with
	 * setFcHolder so reselecting the folder shows it without another request.
	 */
	private void handleTreeItemExpanding(TreeItem<FileTreeNodeFx> theItem) {
		if (theItem.getChildren() == null || theItem.getChildren().size() == 0) {
			return;
		}

		List<FileTreeNodeFx> newlyAddedNodes = fillTreeItemsWithFoldersAndFiles(theItem);
		
		if (theItem.getValue().getNodeType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME) {
			// Do nothing. This is the name of the profile selected
			return;
		}
		
		final boolean fetchFolderInfo = (currentProfile.getServerUrl() != null && currentProfile.getServerUrl().trim().length() > 0);
		
		if (theItem.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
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
						resultCount.error = true;
					}
					displayFolderInfo(resultCount, theItem.getValue().getData());
				}
			};
			new Thread(task).start();
		}
	}
	
	/**
	 * Collapsing only logs; the children stay, so the next expansion reuses them and repeats the
	 * server comparison.
	 */
	private void handleTreeItemExpandingAndCollapsing(TreeItem<FileTreeNodeFx> theItem, boolean expanding) {
		if (expanding) {
			handleTreeItemExpanding(theItem);
		} else {
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Tree Collapsing ");
		}
		
	}

	// Called when an item in the treeview is selected.
	protected void handleTreeNodeChanged(TreeItem<FileTreeNodeFx> newValue) {
		// Shows details for the newly selected node: the profile page for the root, file details,
		// cached or fresh folder counts, or the plugin's page. A folder without cached counts is
		// filled and compared as if expanded, without expanding it. Nodes outside any top-level
		// entry show nothing.
		if (newValue == null || newValue.getValue() == null) {
			return;
		}
		if (newValue.getValue().getNodeType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME) {
			displayProfileInfo();
			return;
		}
		
		TreeItem<FileTreeNodeFx> topLevelTreeNode = getTreeItemForTopLevelNode(newValue);
		if (topLevelTreeNode != null) {
			if ( newValue.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FILE) {
				
				displayFileInfo(newValue.getValue(), topLevelTreeNode.getValue().getTopLevelObject().getIncludedFileName());
				
			} else if (newValue.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_FOLDER) {
				
				if (newValue.getValue().getFcHolder() != null) {
					displayFolderInfo(newValue.getValue().getFcHolder(), newValue.getValue().getData());
					
				} else if (newValue.getValue().getFileState() == FileTreeNodeFx.FileState.FS_EXCLUDED) {
					displayFolderInfo(null, newValue.getValue().getData());
					
				} else {
					handleTreeItemExpanding(newValue);
				}
				
			} else if (newValue.getValue().getObjectType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
	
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

	/**
	 * Copies currentProfile into every control; a missing or invalid profile clears them instead.
	 * After the fields it rebuilds the tree and exclusion list, syncs the scheduler tab and
	 * direction labels, and starts the quota fetch.
	 */
	private void inflateControlsWithProfileData() {
		if (currentProfile == null || ! currentProfile.isValid()) {
			clearControls();
			return;
		}
		
		txtServerUrl.setText(currentProfile.getServerUrl());
		txtUserId.setText(currentProfile.getUserEmail());
		txtPassword.setText(currentProfile.getPassword());
		lblProfileName.setText(currentProfile.getProfileName());
		txtEmailRecipient.setText(currentProfile.getEmailRecipients());
		
		chkCompressData.setSelected(currentProfile.isCompressFiles());

		chkDeleteAfterBackup.setSelected(currentProfile.isDeleteFilesAfterBackup());
		// Delete-after-backup can be changed only when the profile's shouldDeleteAfterBackup
		// allows it.
		chkDeleteAfterBackup.setDisable(! currentProfile.shouldDeleteAfterBackup());
		
		chkDeleteFiles.setSelected(currentProfile.isDeleteFromServer());
		chkRemoteCopy.setSelected(currentProfile.isDetectFileRename());
		chkSkipNewer.setSelected(currentProfile.isSkipNewer());
		
		// Encryption counts as on when a non-empty key is stored; the key then fills both password
		// fields so they match.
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
		// Backup types outside 1 to 3 fall back to the first item.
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





	// Data Members






	private void initializeExcludedListView() {

		// Excluded entries use ExcludedListCell; Delete removes the selected exclusion and Escape
		// reloads the profile.
		lstExcludedFiles.setCellFactory(new Callback<ListView<ExcludedFile>, ListCell<ExcludedFile>>() {
			public ListCell<ExcludedFile> call(ListView<ExcludedFile> param) {
				 return new ExcludedListCell<ExcludedFile>();
			}
		});

		lstExcludedFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.DELETE) {
					removeExcludedObject();
				} else if (event.getCode() == KeyCode.ESCAPE) {
					resetProfile();
				}
			}
		});
	}

	/**
	 * Sets up the window in a fixed order; state records the last step started so a failure log
	 * names it, and a failure skips the remaining steps. createLabels adds combo items before the
	 * defaults select them, initializeStatusBar creates the status bar before any status shows,
	 * and initializeTreeView builds the tree listener and context menus before addProfilesCombo
	 * loads a profile, whose handleDirectionChanged uses mnuBackup and mnuRestore.
	 */
	public void initializePlease(final String appTitle) {
		int state = 0;

		try {

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating menu...");
			createMenu();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating tabs...");
			state = 1;
			createTabs();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating labels...");
			state = 2;
			createLabels();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating buttons...");
			state = 3;
			createButtons();

			state = 4;
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Initializing status bar...");
			initializeStatusBar();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating treeview...");
			state = 5;
			initializeTreeView();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating excluded view list...");
			state = 6;
			initializeExcludedListView();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Assigning default values...");
			state = 7;
			assignDefaultValuesToControls();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Adding combos...");
			state = 8;
			addProfilesCombo();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Enabling drag-n-drop...");
			state = 9;
			enableDragDrop();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Applying branding restrictions...");
			state = 10;
			applyBrandingRestrictions();

			// Localized button and title texts used by GlobFx dialogs throughout the client.
			GlobFx.YES = LocalizedManager.getInstance().getMessage("BTN_YES");
			GlobFx.NO = LocalizedManager.getInstance().getMessage("BTN_NO");
			GlobFx.QUESTION = LocalizedManager.getInstance().getMessage("LBL_QUESTION");



			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Setting app name to the banner label...");
			lblAppName.setText(appTitle);
			// With force.branding.image set to true and an image path given, the image replaces
			// the title text; a failure to load it is logged and the text stays.
			if (ClientBranding.getInstance().getDefaultValues().getProperty("force.branding.image", "false").equals("true")) {
				String brandingImage = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image", "");
				if (brandingImage != null && brandingImage.trim().length() > 0) {
					try {
						lblAppName.setGraphic(new ImageView(brandingImage));
						lblAppName.setText("");
					} catch (Throwable t) {
						LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
								+ "Unable to set branding image. Value: " + brandingImage + ". Error: " + t.getMessage());
					}
				}
			}

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Assigning lost focus events...");
			assignLostFocusEvents();
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Initialization completed...");

		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to initialize outer shell. " + t.getMessage() + ". State: " + state);
		}
	}

	/**
	 * Creates the status bar with the quota label on its right, starting at 0/0 with progress
	 * hidden.
	 */
	public void initializeStatusBar() {
		stBar = new StatusBar();
		lblQuota = new Label();
		lblQuota.setText("0/0");
		stBar.getRightItems().add(lblQuota);
		setProgressPercentage(0);
		stbHolderPanel.getChildren().add(stBar);
	}

	/**
	 * Installs FilesTreeCell, the shared expansion listener, the selection listener and the
	 * context menu.
	 */
	private void initializeTreeView() {
		trvFiles.setCellFactory(new Callback<TreeView<FileTreeNodeFx>,TreeCell<FileTreeNodeFx>>(){
		    @Override
		    public TreeCell<FileTreeNodeFx> call(TreeView<FileTreeNodeFx> param) {
		    	return new FilesTreeCell<>();
		    }
		});


		treeChangeListener = new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// The listener is attached only to expandedProperty of TreeItems, whose bean is
				// the item; !oldValue && newValue is true only for a change from collapsed to
				// expanded.
				if (observable instanceof BooleanProperty) {
					BooleanProperty property = (BooleanProperty) observable;

					@SuppressWarnings("unchecked")
					TreeItem<FileTreeNodeFx> item = (TreeItem<FileTreeNodeFx>) property.getBean();
					handleTreeItemExpandingAndCollapsing(item, !oldValue && newValue);
				}
			}
		};

		// Clicking on a cell will call this method...
		trvFiles.getSelectionModel().selectedItemProperty()
		.addListener(new ChangeListener<TreeItem<FileTreeNodeFx>>() {

			public void changed(ObservableValue<? extends TreeItem<FileTreeNodeFx>> observable,
					TreeItem<FileTreeNodeFx> oldValue, TreeItem<FileTreeNodeFx> newValue) {

				// Every selection change, by mouse or keyboard, updates the details page.
				handleTreeNodeChanged(newValue);
			}
		});

		createContextMenuForFolderTree();
	}

	/**
	 * Creates a BareMetalPlugin with empty parameters and the resolved server URL, and adds it to
	 * the profile and tree only when its dialog is confirmed. The other invoke methods below
	 * follow the same pattern.
	 */
	protected void invokeBareMetalPluginDlg() {
		BareMetalPlugin aPlugin = new BareMetalPlugin();
		aPlugin.setBareMetalParams(new BareMetalParams());
		aPlugin.setParams(new PrePostParams());
		aPlugin.setServerUrl(currentProfile.resolveServerHost(-1, false));
		if (modifySelectedBareMetalPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	protected void invokeExchangePluginDlg() {

		ExchangePluginParams exchParams = new ExchangePluginParams();
		PrePostParams scriptParams = new PrePostParams();
		// Exchange parameters start from applyDefaults before the dialog shows them.
		exchParams.applyDefaults();

		ExchangePlugin aPlugin = new ExchangePlugin();
		aPlugin.setExchangeParams(exchParams);
		aPlugin.setParams(scriptParams);
		aPlugin.setServerUrl(currentProfile.resolveServerHost(-1, false));
		aPlugin.setRestoreMode(true);

		if (modifySelectedExchangePlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	protected void invokeMySQLPluginDlg() {
		MySqlPluginParams params = new MySqlPluginParams();
		String syncrifyServerUrl = currentProfile.getPreferredServer();

		MySQLPlugin aPlugin = new MySQLPlugin();
		aPlugin.setSettings(params); // sets the default settings

		// The driver check uses the preferred server, while the ExchangePlugin and PrePostPlugin
		// are given the resolved host.
		aPlugin.checkDriver(syncrifyServerUrl);
		aPlugin.setRestoreMode(true);
		if (modifySelectedMySqlPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	/**
	 * Invokes a dialog window for Pre/Post operations
	 * @param isPreScript true to create a Pre-script plugin or false to create a post script plugin
	 */
	protected void invokePrePostPluginDlg(boolean isPreScript) {

		// isPreScript decides whether the plugin runs before or after the backup, and
		// modifySelectPrePostPlugin titles its dialog from it.
		PrePostParams params = new PrePostParams();
		params.setPreScript(isPreScript);

		PrePostPlugin aPlugin = new PrePostPlugin();
		aPlugin.setParams(params);
		aPlugin.setServerUrl(currentProfile.resolveServerHost(-1, false));
		aPlugin.setRestoreMode(true);
		if (modifySelectPrePostPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}


	/**
	 * Shows the ExchangePlugin restore dialog and returns its PluginResult, or null when it cannot
	 * be loaded; restoreSelectedPlugin treats null as cancel.
	 */
	private PluginResult invokeRestoreDlgForExchangePlugin(RestorePlugin selectedPlugin) {
		try {
			FXMLLoader loader = new FXMLLoader(new ExchangeRestoreDlgFxController().getClass().getResource("ExchangeRestoreDlgFx.fxml"));
			Parent root = loader.load();

			ExchangeRestoreDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for SQL Server Plugin dialog. Cannot continue." );
				return null;
			}
			if (currentProfile != null) {
				theController.setPlugin((ExchangePlugin) selectedPlugin, currentProfile);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = "Microsoft Exchange Restore";

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getResults();
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load SQL Server Plugin Dialog box. " + e.getMessage() );
			return null;
		}
	}

	/**
	 * Shows the restore dialog for the selected plugin, which can be MS SQL Server or MySQL
	 * @param selectedPlugin a plugin that was selected by the user via GUI
	 * @return the <code>PluginResult</code> object returned by the dialog, or null if the dialog could not be loaded
	 */
	private PluginResult invokeRestoreDlgForMSQLAndMySQL(RestorePlugin selectedPlugin) {
		// One restore dialog serves the two database plugins; plugin type 1 gets its own title and
		// other types the other title.
		try {
			FXMLLoader loader = new FXMLLoader(new GenericPluginRestoreDlgFxController().getClass().getResource("GenericPluginRestoreDlgFx.fxml"));
			Parent root = loader.load();

			GenericPluginRestoreDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for SQL Server Plugin dialog. Cannot continue." );
				return null;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin, currentProfile);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = "MySQL Restore";
			if (selectedPlugin.getPluginType() == 1) {
				dlgTitle = "Microsoft SQL Server Restore";
			}

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getResults();
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load SQL Server Plugin Dialog box. " + e.getMessage() );
			return null;
		}
	}

	/**
	 * Creates a SqlServerPlugin with default settings, checks its JDBC driver against the
	 * preferred server, and adds it only when its dialog is confirmed.
	 */
	protected void invokeSQLServerPluginDlg() {
		SqlServerPluginConfig params = new SqlServerPluginConfig();
		String syncrifyServerUrl = currentProfile.getPreferredServer();

		SqlServerPlugin aPlugin = new SqlServerPlugin();
		aPlugin.setConfig(params); // sets the default settings

		aPlugin.verifyJdbcDriver(syncrifyServerUrl);
		aPlugin.setRestoreMode(true);
		if (modifySelectedSqlServerPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}



	@Override
	public boolean isBackupAborted() {
		// Reports backupAborted to the runner, which received this controller as its listener.
		return backupAborted;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	/**
	 * Reloads from the combo selection, building a new profile object from the selected name.
	 */
	private void loadCurrentProfile() {
		loadCurrentProfile(null);
	}

	/**
	 * Returns early when the combo has no selection. With a null argument a new ClientProfile2 is
	 * built from the selected name; a non-null argument only keeps currentProfile, so callers set
	 * currentProfile to it first. loadingInProgress suppresses dirty marking while the controls
	 * fill, and the profile is marked clean afterwards.
	 */
	private void loadCurrentProfile(ClientProfile2 existingProfile) {
		if (cmbProfiles.getSelectionModel() == null) {
			return;
		} else if (cmbProfiles.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}

		if (existingProfile == null) {
			String profileName = cmbProfiles.getSelectionModel().getSelectedItem();
			currentProfile = new ClientProfile2(profileName);
		}

		loadingInProgress = true;

		inflateControlsWithProfileData();
		displayProfileInfo();

		currentProfile.setDirty(false);
		enableDisableSaveButton();
		loadingInProgress = false;
	}

	/**
	 * Pins the list area's height to 130 or 0 so a hidden list takes no space.
	 */
	private void makeExcludedBoxVisible(boolean show) {
		if (show) {
			vboxExcludedFileHolder.setVisible(true);
			vboxExcludedFileHolder.setPrefHeight(130);
			vboxExcludedFileHolder.setMaxHeight(130);
			vboxExcludedFileHolder.setMinHeight(130);
		} else {
			vboxExcludedFileHolder.setVisible(false);
			vboxExcludedFileHolder.setPrefHeight(0);
			vboxExcludedFileHolder.setMaxHeight(0);
			vboxExcludedFileHolder.setMinHeight(0);
		}
	}

	/**
	 * Shows the bare-metal editor; on confirmation marks the profile dirty and returns true.
	 * Cancel, a missing controller or a load error return false. The other modify methods share
	 * this shape.
	 */
	private boolean modifySelectedBareMetalPlugin(BareMetalPlugin selectedPlugin)  {
		try {
			FXMLLoader loader = new FXMLLoader(new BareMetalPluginDlgController().getClass().getResource("BareMetalPluginDlgFx.fxml"));
			Parent root = loader.load();

			BareMetalPluginDlgController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue." );
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = LocalizedManager.getInstance().getMessage("PPM_BARE_METAL");

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			// isProceed is read after showAndWait returns, so it reflects how the dialog closed.
			if (!theController.isProceed()) {
				return false;
			}

			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load Bare Metal Plugin Dialog box. " + e.getMessage() );
			return false;
		}
	}

	private boolean modifySelectedExchangePlugin(RestorePlugin selectedPlugin)  {
		try {
			FXMLLoader loader = new FXMLLoader(new ExchangePluginDlgFxController().getClass().getResource("ExchangePluginDlgFx.fxml"));
			Parent root = loader.load();

			ExchangePluginDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue." );
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = LocalizedManager.getInstance().getMessage("PPM_EXCHANGE");

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed()) {
				return false;
			}

			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load Pre/Post Dialog box. " + e.getMessage() );
			return false;
		}
	}





	private boolean modifySelectedMySqlPlugin(MySQLPlugin selectedPlugin) {
		try {
			MySQLDlgFxController aTempController = new MySQLDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("MySQLDlgFx.fxml"));
			Parent root = loader.load();

			MySQLDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix()
								+ "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
				theController.setServerUrl(currentProfile.resolveServerHost(-1, false));	// the server the driver is downloaded from
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			final String dlgTitle = "MySQL plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load MySQL Plugin Dialog box. " + e.getMessage());
		}
		return false;
	}

	protected void modifySelectedPlugin() {

		// Editor entry point from the context menu; does nothing without a selected plugin.
		RestorePlugin selectedPlugin = getSelectedPlugin();
		if (selectedPlugin == null) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
					+ "Wanted to modify an existing plugin, the getSelectedPlugin() return null");
			return;
		}
		modifySelectedPlugin(selectedPlugin);
	}

	protected void modifySelectedPlugin(RestorePlugin selectedPlugin) {
		// Dispatches by plugin type as used throughout this class: 1 SqlServerPlugin, 2
		// PrePostPlugin, 3 MySQLPlugin, 4 ExchangePlugin, 5 BareMetalPlugin; other types are
		// ignored. The editors mark the profile dirty themselves.
		if (selectedPlugin.getPluginType() == 1)
			modifySelectedSqlServerPlugin((SqlServerPlugin) selectedPlugin);
		else if (selectedPlugin.getPluginType() == 2)
			modifySelectPrePostPlugin(selectedPlugin);
		else if (selectedPlugin.getPluginType() == 4) {
			modifySelectedExchangePlugin(selectedPlugin);
		} else if (selectedPlugin.getPluginType() == 3) {
			modifySelectedMySqlPlugin((MySQLPlugin) selectedPlugin);
		} else if (selectedPlugin.getPluginType() == 5) {
			modifySelectedBareMetalPlugin((BareMetalPlugin) selectedPlugin);
		}

	}

	private boolean modifySelectedSqlServerPlugin(SqlServerPlugin selectedPlugin) {
		try {
			SQLServerDlgFxController aTempController = new SQLServerDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("SQLServerDlgFx.fxml"));
			Parent root = loader.load();

			SQLServerDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix()
								+ "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
				theController.setServerUrl(currentProfile.resolveServerHost(-1, false));	// the server the driver is downloaded from
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			final String dlgTitle = "Microsoft SQL Server plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
		}
		return false;
	}

	private boolean modifySelectPrePostPlugin(RestorePlugin selectedPlugin) {
		try {
			PrePostScriptDlgFxController aTempController = new PrePostScriptDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("PrePostScriptDlgFx.fxml"));
			Parent root = loader.load();

			PrePostScriptDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			// The title depends on whether the pre/post plugin runs before or after; the cast
			// relies on type 2 plugins being PrePostPlugin.
			final String dlgTitle = ((PrePostPlugin) selectedPlugin).getParams().isPreScript()
					? LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT")
					: LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT");
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load Pre/Post Dialog box. " + e.getMessage());
		}
		return false;
	}

	protected void navigateToNextTreeNode() {
		// Searches after a short pause so fast typing searches once: each key notes its time and
		// waits 500 ms, and if a later key arrived meanwhile this search is dropped. Typing d and
		// o 200 ms apart drops the d search and runs only do.
		final String word = lastTreeWord.word.toLowerCase();
		if (word.isEmpty())
			return;
		final long thisLetterTime = System.currentTimeMillis();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// wait a moment; skip the search if another letter was typed meanwhile
				CommonUtils.sleepMillis(500);
				if (lastTreeWord.lastTime > thisLetterTime)
					return;
				searchTreeNode(word);
			}

		};
		new Thread(task).start();

	}

	/**
	 * When the system property prompt.user.to.restore.profile is true, asks whether to restore the
	 * whole profile. A thread waits 200 ms and posts the question to the FX thread, so onShow
	 * itself returns at once.
	 */
	public void onShow() {
		if (System.getProperty("prompt.user.to.restore.profile") != null
				&& System.getProperty("prompt.user.to.restore.profile").equals("true")) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Platform.runLater(() -> {
					promptUserToRestoreProfile();
				});
			}).start();
		}

	}

	@Override
	public void openWebBrowser(String text) {
		// A browser failure is only logged.
		BrowserLauncher theLauncher = new BrowserLauncher();
		if (!theLauncher.openUrl(text)) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open " + text);
		}

	}

	/**
	 * Shows an initializing status, then fetches quota and dynamic exclusions on a new thread and
	 * clears the status.
	 */
	private void performAsyncTasksAfterLoadingProfile() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchQuotaMT();
				displayStatus("");
			}

		};
		displayStatus(LocalizedManager.getInstance().getMessage("STS_INITIALIZING"));
		new Thread(task).start();
	}

	protected void promptForFileDiffReport() {
		// Opens the file diff dialog for the selected file, or for the profile name when nothing
		// is selected; the controller is kept in theFileDiffReportController for the background
		// report.
		File selectedFile = getSelectedFile();
		String selectedFilePath;
		if (selectedFile == null) {
			selectedFilePath = currentProfile.getProfileName();
		} else {
			selectedFilePath = selectedFile.getAbsolutePath();
		}

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("FileDiffReportDlg.fxml"));
			Parent root = loader.load();
			theFileDiffReportController = loader.getController();
			if (theFileDiffReportController != null && currentProfile != null) {
				theFileDiffReportController.setViewer(this);
				theFileDiffReportController.setFilePath(selectedFilePath);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to open file diff report dialog. " + e.getMessage());
		}
	}

	/**
	 * Shows the three-way confirmation and returns the dialog's answer, or 0 on any load failure.
	 * The header is set only when a profile is loaded.
	 */
	private int promptForYesNoCancel(String question) {

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("YesNoCancelWithConfirmation.fxml"));
			Parent root = loader.load();
			YesNoCancelConfirmationController theController = loader.getController();
			if (theController != null && currentProfile != null) {
				theController.setHeader(question);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("LBL_QUESTION"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getAnswer();

		} catch (Throwable e1) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load YesNoCancelConfirmation Dialog. " + e1.getMessage());
			return 0;
		}
	}

	/**
	 * Asks whether to restore the whole profile and starts the restore on yes.
	 */
	private void promptUserToRestoreProfile() {
		if (GlobFx
				.askYesNo(theScene.getWindow(), LocalizedManager.getInstance().getMessage("PROMPT_TO_RESTORE")) == true) {
			restoreEntireProfile();
		}
	}

	private boolean pullDataForRestore(String serverUrl, String uid, String pwd, String profileName) {
		// Downloads the profile XML from the server, then lets the user confirm the restore paths.
		String serverXML = SyncrifyClient.fetchProfileXml(serverUrl, uid, pwd, profileName, true);
		return pullDataForRestore(serverUrl, uid, pwd, profileName, serverXML);
	}

	/*
	 * Builds a temporary profile from the server's XML for restoring and makes it the current profile once the user
	 * confirms the restore path.
	 * 
	 * @param serverXML serialized Xml representation of the profile
	 * 
	 * @return true if successful, false otherwise
	 */
	private boolean pullDataForRestore(String serverUrl, String uid, String pwd, String profileName, String serverXML) {
		// Builds an unnamed profile from the server XML and lets the user review its top-level
		// entries in RestorePath.fxml, which receives the profile's live entry list. Only on OK
		// does the profile get the credentials and name and become currentProfile, marked clean.
		// Cancel or any error leaves currentProfile unchanged and returns false.
		ClientProfile2 tempProfile = new ClientProfile2(null);
		tempProfile.loadFromXml(serverXML);
		try {

			FXMLLoader loader = new FXMLLoader(getClass().getResource("RestorePath.fxml"));
			Parent root = loader.load();
			RestorePathController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to create control from RestorePath.fxml");
				return false;
			}

			theController.setTopLevelFolder(tempProfile.getIncludedObjects());

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_RESTORE_PATH"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.okayPressed) {
				return false;
			}
			tempProfile.setUserEmail(uid);
			tempProfile.setPassword(pwd);
			currentProfile = tempProfile;
			currentProfile.setProfileName(profileName);
			currentProfile.setDirty(false);
			return true;
		} catch (Throwable e1) {
			return false;
		}
	}

	/**
	 * Redraws tree cells so states set on node objects show; posted when called off the FX thread.
	 */
	private void refreshFilesTree() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				trvFiles.refresh();
			}

		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else
			Platform.runLater(task);
	}

	protected void removeExcludedObject() {
		// Removes the selected exclusion from the profile and the list, then rebuilds the whole
		// tree, which collapses expanded folders and drops their cached counts.
		ExcludedFile selectedItem = lstExcludedFiles.getSelectionModel().getSelectedItem();
		if (selectedItem == null)
			return;

		// remove from profile

		if (currentProfile.getExcludedObjects().remove(selectedItem)) {
			setProfileDirty();
			lstExcludedFiles.getItems().remove(selectedItem);
		}

		fillFilesTreeWithTopLevelFolders();
		refreshFilesTree();

	}

	public void resetProfile() {
		// Reloads the selected profile, discarding unsaved edits.
		loadCurrentProfile();
	}

	/**
	 * Restore completion is not reported in this window.
	 */
	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
	}

	protected void restoreEntireProfile() {

		// A stored key of the form Hidden plus a number holds only String.hashCode of the real
		// key, so the user's answer is checked by hash: Hidden 99162322 accepts hello, whose
		// hashCode is 99162322. Cancel stops the restore, and a non-numeric suffix is logged and
		// stops it too.
		String encKey = currentProfile.getEncryptionKey();
		if (encKey.startsWith("Hidden ")) {
			// the stored key holds only the hash code of the real key
			String answeredKey = GlobFx.askSecretQuestion(trvPopup,
					LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"),
					LocalizedManager.getInstance().getMessage("PROMPT_ENC_PASSWORD"));
			if (answeredKey == null)
				return;
			try {
				for (int i = 0; i < 10; i++) {
					int hashcodeOfActualKey = Integer.parseInt(encKey.substring("Hidden ".length()));
					if (answeredKey.hashCode() == hashcodeOfActualKey)
						break;
					answeredKey = GlobFx.askSecretQuestion(trvPopup,
							LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"),
							LocalizedManager.getInstance().getMessage("ERROR_INCORRECT_PWD_TRY_AGAIN"));
					if (answeredKey == null)
						return;
				}
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Profile is encrypted but the encryption key is not in expected format. Cannot restore profile.");
				return;
			}
			if (answeredKey != null) {
				// The answered key replaces the stored one in memory and the profile is marked
				// clean, so saveProfileIfNecessary, called next, does not treat it as an unsaved
				// edit.
				currentProfile.setEncryptionKey(answeredKey);
				currentProfile.setDirty(false);
			}
		}

		restoreEntireProfile(null, null, true, null);
	}

	/**
	 * Runs a restore as a backup over a copy of the profile built from its name, after saving if
	 * needed. The copy gets direction 2 (server to client), no e-mail, no delete-after-backup and
	 * scheduling type 3, the disabled option. The profile file is duplicated to a .copy file first
	 * and moved back in finally with its original time stamp.
	 */
	private void restoreEntireProfile(File topLevelFolderForSelectedEntry, File selectedFile,
			boolean singleFolderBackupRecursive, BackupSelectionEntry holderForPlugin) {

		if (saveProfileIfNecessary(false) > 0)
			return;
		backupAborted = false;
		ClientProfile2 copy = new ClientProfile2(currentProfile.getProfileName());
		File original = copy.getProfileFile();
		// keep a copy of the profile file and put it back once the restore is done
		File backup = new File(original.getAbsoluteFile() + ".copy");
		try {
			CommonUtils.copyFile(original, backup);
		} catch (IOException e1) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to copy " + original.getAbsolutePath() + " to " + backup.getAbsolutePath());
		}
		long lmdForProfile = original.lastModified();
		// A plugin's holder is added as an extra entry so the plugin's data is part of the run.
		if (holderForPlugin != null)
			copy.getIncludedObjects().add(holderForPlugin);

		copy.setDirection(2);
		copy.setSendEmail(false);
		copy.setDeleteFilesAfterBackup(false);
		copy.setDirty(false);
		copy.setSchedulingType(3);

		try {

			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, true, copy, false);

		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
		} finally {

			// The original file is deleted before the rename; if deletion fails the .copy file
			// stays and the error is logged.
			if (!original.delete()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to delete original profile file. Cannot rename " + backup.getAbsolutePath() + " to " + original.getAbsolutePath());
			} else {
				backup.renameTo(original);
				original.setLastModified(lmdForProfile);
			}
			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);
		}

	}

	/**
	 * Restores one file on the calling thread, a worker started by restoreSelectedFile. When
	 * results.secure is false the file goes into the folder results.label under its own name,
	 * otherwise to its original path. Details go to a temporary log, which is logged when the
	 * restore fails and then deleted. Returns true on success.
	 */
	@Override
	public boolean restoreOneFile(File selectedFile, ClientOptions results) {

		File actualFile = selectedFile;
		if (!results.secure) {
			actualFile = new File(results.label, selectedFile.getName());
		}

		String topLevelFolderPath = getSelectedTopLevelFolderPath();
		BackupSelectionEntry tempHolderForPlugin = null;

		String relativePath = getRelativePathOnServerForRestoration(topLevelFolderPath, selectedFile);

		long start = System.currentTimeMillis();
		// Controls go to the running state for the duration and back to idle before the result is
		// reported.
		disableControlsDuringBackupRestore(false, false);

		boolean restoreSuccessful = false;
		int completedSuccessfully = 0;

		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}

		restoreSuccessful = restoreSelectedFile(selectedFile, actualFile, relativePath, backupLogWriter,
				tempHolderForPlugin);

		if (restoreSuccessful)
			completedSuccessfully++;

		long end = System.currentTimeMillis();
		disableControlsDuringBackupRestore(true, false);
		try {
			backupLogWriter.close();
		} catch (IOException e) {
		}

		restoreCompleted(1, completedSuccessfully, end - start, backupLogTempFile);
		if (completedSuccessfully == 0) {
			try {
				String errorLog = CommonUtils.readFileToString(backupLogTempFile);
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Ran into errors while restoring file. Details: \r\n" + errorLog);
				backupLogTempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to read log file after restoring a file. " + backupLogTempFile + ". Error: " + e.getMessage());
			}

		} else {
			backupLogTempFile.delete();
		}
		if (completedSuccessfully > 0)
			return true;
		return false;
	}


	
		
	// The Java rep of the profile that's bound to the currently selected link
	// After the user selects files, we will suggest this location as the default for next selection.  
	
	protected void restoreOneFolder(File selectedFile, RestoreOptions results) {
		
		// Chooses the restore route: a changed restore folder always goes through the versioned
		// restore on its own thread with a fresh profile; otherwise the folder is restored in
		// place, honoring the recursive and skip-deleted options.
		File topLevelFolderForSelectedEntry = new File(getSelectedTopLevelFolderPath());
		
		// If restore folder is changed, we always do it the multi-thread way. 
		if (results.isRestoreFolderChanged()) {
			restoreSelectedFolderWithVersionsMT(new ClientProfile2(currentProfile.getProfileName()), topLevelFolderForSelectedEntry, selectedFile, results, null);
		} else {
		    restoreSelectedFoldersAndFilesToSameFolder(topLevelFolderForSelectedEntry, selectedFile, results.isRecursive(), null, results.isDoNotRestoreDeletedFiles());
		}
	}

	
	/**
	 * Opens the previous-versions dialog; fetchVersionsMT is handed the profile, entry, file and
	 * this controller before the dialog shows.
	 */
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
	
	/**
	 * Shows the single-file restore dialog and, when its options are enabled, restores on a new
	 * thread after it closes.
	 */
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
	
	/**
	 * Restores through a BackupRunner with a profile built from the name but with the encryption
	 * key from currentProfile, which may be the key typed in restoreEntireProfile rather than the
	 * saved one.
	 */
	private boolean restoreSelectedFile(File selectedFile, File targetFile, String currentTopFolderName,  DataOutputStream dosIncludedFiles, BackupSelectionEntry tempIncludedFileHolder) {
	  	BackupRunner runner = new BackupRunner(this);
	  	return runner.restoreFile(new ClientProfile2(currentProfile.getProfileName()), selectedFile, targetFile, currentTopFolderName, dosIncludedFiles, tempIncludedFileHolder, currentProfile.getEncryptionKey());
	}
	
	/**
	 * Shows the folder restore dialog, tells it whether versioning is on, then adds the original
	 * path and versioning flag to its results and restores on a new thread when confirmed.
	 */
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
		// Creates the target folder when missing, then runs the restore on a new thread.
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
	
	/**
	 * Restores the selected folder on this worker thread over a copy of the profile: direction 2,
	 * no deletion on the server and no VSS, saved to the profile file, which is duplicated to
	 * .copy first and put back afterwards. threaded is false here, so startBackup completes the
	 * whole restore before finally puts the file back.
	 */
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
		// The copy is written before the last two settings, so delete-after-backup off and
		// restoringSelectedFolder exist only in memory for this run.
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
		
		// Restores a folder with versions while holding the profile lock. A dirty profile is saved
		// first, and declining returns an empty TransferStatus.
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
				// A lock file touched within the last three hours (10,800,000 ms) stops the
				// restore with an error; an older one lets the user choose to go on without the
				// lock.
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
			// An inactive result means the runner failed, and its reason is shown.
			if (!jobResult.isActive()) {
				displayError(errorReason.toString());
			}
				
			// The release is attempted whether or not the lock was acquired; a failure is only
			// logged.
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

		// Shows the busy cursor, runs the versioned restore on a new thread and clears the cursor
		// from that thread when done.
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
	
	/**
	 * Restores a plugin's data: types 4, 1 and 3 have restore dialogs, and other types return at
	 * once. The chosen staging folder becomes the restore target, recursive with restore option 2,
	 * and a selected version sets how far back to go, adjusted by the profile's time zone offset.
	 * The plugin's holder is added to a fresh profile and its source folder serves as the
	 * top-level folder.
	 */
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
			params.setDateToGoBack(results.getSelectedVersion().getTimeWithOffset(selectedProfile.getTimeZoneOffset()));
			
		}

		File topLevelFolderForSelectedEntry = selectedPlugin.getSourceFolder();
		
		selectedProfile.getIncludedObjects().add(selectedPlugin.createHolder());
		restoreSelectedFolderWithVersionsMT(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params, selectedPlugin);
	}
	
	/**
	 * Opens the block analyzer for the selected file within its top-level entry; needs both a file
	 * and an entry.
	 */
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
	
	/**
	 * Generates the diff report synchronously on the calling thread. The anonymous
	 * FileDiffReporter2 routes status to the status bar, opens the finished report through
	 * MainFrame, localizes resources, uses host index 0, passes the server filter and reads abort
	 * from the dialog.
	 */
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
	
	/**
	 * Runs the diff report on a new thread after checking that the profile exists on the server;
	 * errors are shown, then the cursor is reset and the dialog closed.
	 */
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
		// Validates the input, sends queued server deletions, copies the controls into the
		// profile, saves, marks it clean, uploads it, clears the ransomware state on the server,
		// updates the Save button and refreshes the quota. Returns false only when validation
		// fails; upload errors are logged.
		if (inputErrorMessage!=null) {
			displayError(inputErrorMessage);
			return false;
		}

		// Deletions go before controlsToMemory, so they use the connection values saved before
		// this edit.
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

	/**
	 * Returns 0 when the profile is clean or saved, 1 when the user declines to save, 2 when
	 * validation fails; callers stop a run on any value above 0.
	 */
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
	
	/**
	 * Finds a node whose text equals the last path segment of filePath: for /docs/q1/report.pdf
	 * the key is report.pdf. The first match wins, and a null path gives null.
	 */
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

	/**
	 * Searches the children of an expanded selection, otherwise the selection's siblings, for the
	 * first name starting with word, which is already lowercase. With children Documents and
	 * Downloads, do selects Documents and dow selects Downloads. The selection is posted to the FX
	 * thread because this runs on the search thread.
	 */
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
		
	    // Lets the user pick several files and adds each through the same checks as drag-and-drop.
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
	
	/**
	 * Picks one folder and adds it; the folder itself becomes the chooser's next starting
	 * directory.
	 */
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

	
	/**
	 * Selects the item and scrolls to its row.
	 */
	private void selectATreeNode(final TreeItem<FileTreeNodeFx> oneCandidate) {
		trvFiles.getSelectionModel().select(oneCandidate);
		trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());

	}






  // that is currently being
  // backed up. For example, if
  // only C: is being backed
  // up, this variable would be
  // 0. If D: and E: on a three
  // drive system are being
  // backed up, this value
  // would be 0 for drive D: and
  // 1 for drive E:. -1 means
  // the backup is not
  // currently running. -2
  // means restore is currently
  // running.

  protected void selectParentNode() {
    // Moves the selection to the parent, for Backspace and for Delete below top level, and clears
    // the search word. Assumes a node is selected.
    @SuppressWarnings("unchecked")
    TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();

    if (selectedNode.getParent() != null) {
      trvFiles.getSelectionModel().select(selectedNode.getParent());
      trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
    }

    // Clear last search word when the parent node is selected
    lastTreeWord.word = "";
  }



  






  @Override
  public void setLogFile(File logFile) {
    logFileForLastRun = logFile;
  }

  /**
   * This method indicates to the system that changes have been made to the
   * profile. If the profile is not dirty already, it will be marked dirty and
   * the Save button will be enabled. If it is dirty no action will be taken.
   */
  private void setProfileDirty() {
    // Ignore this request if profile is in the middle of loading up the data
    if (loadingInProgress) {
      return;
    }

    // Both checks avoid touching the Save button when nothing changes.
    if (currentProfile.isDirty()) {
      return;
    }

    currentProfile.setDirty(true);
    enableDisableSaveButton();
  }

  /**
   * This method accepts a value between 0.0 and 1.0 and displays the
   * corresponding progress to the user.
   */
  private void setProgressPercentage(double percent) {
    // Shows progress between 0 and 1 on both the bar and the indicator, while 0 or below hides
    // them; 42 percent arrives as 0.42.
    if (percent <= 0.0) {
      pgbMain.setVisible(false);
      pgiMain.setVisible(false);
    } else {
      if (!pgbMain.visibleProperty().get()) {
        pgbMain.setVisible(true);
        pgiMain.setVisible(true);
      }
      pgbMain.setProgress(percent);
      pgiMain.setProgress(percent);
    }
  }

  /**
   * This method displays the quota value in the status bar label. If the
   * FileStats object has values for quota, they are also shown.
   */
  private void setQuotaValuesToControls(FileStats holder) {
    // A quota of 0 or below shows only the used space, otherwise used/quota, each formatted by
    // formatFileSize. The server's selection filter is stored as well, so it changes only when a
    // quota reply arrives; null clears the label.
    if (holder != null) {
      if (holder.quota <= 0) {
        lblQuota.setText(CommonUtils.formatFileSize(holder.diskUsed));
      } else {
        StringBuilder msg = new StringBuilder(CommonUtils.formatFileSize(holder.diskUsed)).append("/").append(CommonUtils.formatFileSize(holder.quota));

        lblQuota.setText(msg.toString());
      }
      selFilterFromServer = holder.selectionFilter;
    } else {
      lblQuota.setText("");
    }
  }

  public void setTheScene(Scene theScene) {
    // Must be called before any dialog or busy cursor is used.
    this.theScene = theScene;
  }

  /**
   * Edits the selection filter of the top-level entry holding the selection: OK stores the text,
   * even empty, and cancel keeps the old one. Folders already listed keep their children, since
   * createFileNameFilter is used only when a folder is filled.
   */
  protected void specifyFilter() {
    TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode();
    if (topLevelNode == null) {
      return;
    }

    // Bring up a dialog
    BackupSelectionEntry tlObj = topLevelNode.getValue().getTopLevelObject();

    TextInputDialog dlg = new TextInputDialog(tlObj.getSelectionFilter() == null ? "" : tlObj.getSelectionFilter());
    String question = LocalizedManager.getInstance().getMessage("PROMPT_SEL_FILTER");
    dlg.setTitle("Selection Filter");
    dlg.setHeaderText(null);
    dlg.setContentText(question);

    // Add the application icon to the dialog
    Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
    stage.getIcons().add(ClientFX.getInstance().getAppIcon());

    Optional<String> result = dlg.showAndWait();

    if (result.isPresent()) {
      tlObj.setSelectionFilter(result.get());
      setProfileDirty();
    }
  }

  /**
   * Starts a backup, or turns a press into an abort while one runs. A lock file older than three
   * hours triggers a question: yes deletes it, no stops; a newer lock is left for startBackupMT.
   * After the save check and the non-empty tree check the controls go to the running state and
   * startBackupMT runs on a new thread or on the caller's.
   */
  private void startBackup(final File selectedFileOrFolder, final File topLevelFolderForSelectedFolder, final boolean singleFolderBackupRecursive,
      boolean threaded, final ClientProfile2 theProfile, final boolean doNotRestoreDeletedFiles) {

    // Check if the profile lock file is older than 3 hours.
    File lockFile = theProfile.getLockFile();
    if (lockFile.exists()) {
      if (lockFile.lastModified() < (System.currentTimeMillis() - (3 * 60 * 60 * 1000))) {
        String question = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF", CommonUtils.formatDateAndTime(lockFile.lastModified()));
        boolean flag = askAQuestion(question);
        if (flag) {
          lockFile.delete();
        } else {
          return;
        }
      }
    }

    // The first abort press changes the label to abortButtonText2 and sets backupAborted; later
    // presses only set the flag again.
    if (btnBackup.getText().equals(MainFrame.abortButtonText)) {
      btnBackup.setText(MainFrame.abortButtonText2); // Cancel has been
      backupAborted = true; // pressed, visualize
      return;
    } else if (btnBackup.getText().equals(MainFrame.abortButtonText2)) {
      backupAborted = true;
      return;
    }

    // If the profile is dirty, then ask for saving or not
    if (saveProfileIfNecessary(false) > 0) {
      return;
    }

    backupAborted = false;

    if (!ensureAtLeastOneTopLevelFolderExists()) {
      return;
    }

    disableControlsDuringBackupRestore(false, true);

    Runnable task = new Runnable() {
      @Override
      public void run() {
        long startTime = System.currentTimeMillis();
        try {
          startBackupMT(selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive, theProfile, doNotRestoreDeletedFiles);
        } catch (Throwable e) {
          LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
        }

        // See if user has selected backup direction and if the profile has
        // been modified between the start of backup
        // and now
        if (cmbDirection.getSelectionModel().getSelectedIndex() > 0) {
          if (ClientProfile2.isProfileModifiedAfter(startTime, theProfile.getProfileName())) {
            LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "TODO: Have to check if " + "reloading is required.");
          }
        }
      }
    };

    // threaded false runs the backup on the caller's thread, as restoreSelectedFolderTreeMT does
    // from its own worker.
    if (threaded) {
      new Thread(task).start();
    } else {
      // Run in the calling thread
      task.run();
    }
  }

  /**
   * This method starts backing up the folder which user has chosen from the
   * GUI.
   * 
   */
  private void startBackupForASelectedFolder() {
    // Backs up only the selected folder within its top-level entry, recursively, on a new thread;
    // an error is shown for no selection or a node without a file.
    @SuppressWarnings("unchecked")
    TreeItem<FileTreeNodeFx> selectedNode = trvFiles.getSelectionModel().getSelectedItem();
    if (selectedNode == null) {
      displayError(LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
      return;
    }

    File selectedFile = selectedNode.getValue().getTheFile();
    if (selectedFile == null) {
      displayError(LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_BACKUP"));
      return;
    }

    TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(selectedNode);
    File topLevelFolderForSelectedFolder = new File(topLevelNode.getValue().getTopLevelObject().getIncludedFileName());
    startBackup(selectedFile, topLevelFolderForSelectedFolder, true, true, currentProfile, false);
  }

  protected void startBackupMT(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive, ClientProfile2 theProfile,
      boolean doNotRestoreDeletedFiles) {

    // Runs one backup on the current thread under the profile lock and reports the end through
    // backupCompleted.
    BackupRunner runner = new BackupRunner(this);
    runner.interactive = true;

    // Profile should be valid
    if (!theProfile.isValid()) {
      LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + theProfile.getProfileName() + " is NOT a valid profile");
      backupCompleted(-1, 0, -1, ClientProfile.DEFAULT_NONE, "", false);
      return;
    }

    // This particular profile may be scheduled by another command line
    // profile. Lock it so another profile does not run it.
    if (!theProfile.acquireLock(selectedFileOrFolder != null && topLevelFolderForSelectedFolder != null)) {
      // The lock request passes true for a selective run, when both the selected item and its
      // top-level folder are given.
      LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile " + theProfile.getProfileName());

      // Lock is more than 3 hours old (3 * 60 * 60 * 1000 = 10800000)
      File lockFile = theProfile.getLockFile();
      // A lock older than three hours ends the run with -1; a newer one shows the lock path and
      // ends with -2, which backupCompletedTUS handles like an abort.
      if (lockFile.lastModified() < System.currentTimeMillis() - 10800000) {
        LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Profile is locked. Cannot run another backup.");
        backupCompleted(-1, 0, -1, theProfile.getEmailFlag(), "", false);
        return;
      }

      // Unable to lock, but the lock file is relatively new
      displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
      backupCompleted(-2, 0, -1, theProfile.getEmailFlag(), "", false);

      return;
    }

    // Run the backup
    runner.runBackup(theProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive, doNotRestoreDeletedFiles);

    // Release the profile lock
    if (!theProfile.releaseLock()) {
      LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to release profile lock for: " + theProfile.getProfileName());
    }
  }

  /**
   * Finishes a profile deletion on the FX thread: if the server refused, the user decides whether
   * to delete locally anyway; then the local profile is removed and the combo refilled, which
   * loads the first remaining profile or creates a default one.
   */
  private void takeActionAfterDeletingProfile(final boolean success) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (!success) {
          String question = LocalizedManager.getInstance().getMessage("PROMPT_UNABLE_DEL_REMOTE_SERVER");

          boolean flag = askAQuestion(question);
          if (!flag) {
            return;
          }
        }

        // remove the profile from the local disk
        ClientProfile2.deleteProfile(currentProfile.getProfileName());
        // update the GUI to fill in the available profiles.
        fillAvailableProfiles();
        displayStatus("");
      }
    };

    if (Platform.isFxApplicationThread()) {
      task.run();
      return;
    }
    Platform.runLater(task);
  }

  private void terminateSyncrifyClient() {
    // Ends the process at once; unsaved profile edits are not saved.
    System.exit(0);
  }

  /**
   * Toggles exclusion of the selected file or folder, then refreshes the exclusion list, the dirty
   * state and the tree.
   */
  protected void toggleFileFolderIgnorance() {
    TreeItem<FileTreeNodeFx> theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();
    if (theSelectedNode == null) {
      return;
    }

    IgnoranceState currentIgnoranceState = getIgnoranceState(theSelectedNode);
    if (currentIgnoranceState == IgnoranceState.isNotSelected) {
      return;
    }

    File selectedFile = getSelectedFile();
    if (selectedFile == null) {
      return; // Should never happen
    }

    TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(theSelectedNode);
    if (topLevelNode == null) {
      return;
    }

    BackupSelectionEntry iHolder = topLevelNode.getValue().getTopLevelObject();
    if (iHolder == null) { // Should never happen
      LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "IncludedFileHolder object is null for " + topLevelNode.getValue().getData());
      return;
    }

    // Add the selected file or folder to the excluded list
    if (currentIgnoranceState == IgnoranceState.isExcludeFile || currentIgnoranceState == IgnoranceState.isExcludeFolder) {
      // An exclusion records the absolute path with the top-level entry's server path; the node's
      // children are removed and it is marked excluded.
      ExcludedFile eHolder = new ExcludedFile();
      eHolder.setPath(selectedFile.getAbsolutePath());
      eHolder.setServerPath(iHolder.getServerPath());

      currentProfile.getExcludedObjects().add(eHolder);

      // This will remove all child nodes
      theSelectedNode.getChildren().clear();
      // Mark the node as excluded
      theSelectedNode.getValue().setFileState(FileTreeNodeFx.FileState.FS_EXCLUDED);
    } else if (currentIgnoranceState == IgnoranceState.isIncludeFile || currentIgnoranceState == IgnoranceState.isIncludeFolder) {
      // Remove the selected file or folder from the excluded list
      for (Iterator<ExcludedFile> iter = currentProfile.getExcludedObjects().iterator(); iter.hasNext();) {
        ExcludedFile eHolder = iter.next();

        // Both path and server path are compared ignoring case, and the first matching exclusion
        // is removed.
        if (eHolder.getPath().equalsIgnoreCase(selectedFile.getAbsolutePath())) {
          if (iHolder.getServerPath().equalsIgnoreCase(eHolder.getServerPath())) {

            currentProfile.getExcludedObjects().remove(eHolder);

            // If the node was a folder and had been excluded
            // previously, it would not have any child objects since
            // there's no point showing the content of an excluded
            // folder. Now that we are including it again, add a dummy
            // to indicate to the UI that the folder contains objects
            if (new File(eHolder.getPath()).isDirectory()) {
              addADummyNode(theSelectedNode);
            }

            // The state returns to unknown until the next comparison.
            theSelectedNode.getValue().setFileState(FileTreeNodeFx.FileState.FS_UNKNOWN);

            break;
          }
        }
      }
    }

    // Refresh the ExcludedFile list
    fillExcludedFilesAndFolders();

    // Flag that this profile is dirty
    setProfileDirty();

    // File Icons, etc. will need to be refreshed
    refreshFilesTree();
  }

  private String truncateStatusMessage(String original) {
    if (original == null || original.length() < 64) {
      return original;
    }

    try {
      String first25 = original.substring(0, 30);
      String ending25 = original.substring(original.length() - 30);
      return new StringBuilder(first25).append("...").append(ending25).toString();
    } catch (Throwable t) {
      return original;
    }
  }

  private void updateBackupButtonText() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (cmbDirection.getSelectionModel().isSelected(0)) {
          btnBackup.setText(MainFrame.backupButtonText);
        } else {
          btnBackup.setText(MainFrame.cancelButtonText);
        }
      }
    };

    if (Platform.isFxApplicationThread()) {
      task.run();
      return;
    }
    Platform.runLater(task);
  }

  private void updateControlsAfterRunningTest(final String error, final boolean testFWPassed, final String modifiedPwd) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        txtPassword.setText(modifiedPwd);
        if (error == null) {
          if (testFWPassed) {
            changeColor(txtPassword, 1);
            changeColor(txtUserId, 1);
          } else {
            changeColor(txtPassword, 2);
            changeColor(txtUserId, 2);
          }
        } else {
          changeColor(txtPassword, 0);
          changeColor(txtUserId, 0);

          GlobFx.showError(LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"), LocalizedManager.getInstance().getMessage("LBL_EMAIL_FAILURE"), error);
        }

        // Save login information to profile
        currentProfile.setServerUrl(txtServerUrl.getText());
        currentProfile.setUserEmail(txtUserId.getText());
        currentProfile.setPassword(txtPassword.getText());

        GlobFx.hourGlass(theScene, false);
      }
    };

    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }

  @Override
  public void updateCurrentlyRunningBackupIndex(int index) {
    currentlyRunningBackupIndex = index;
  }

  @Override
  public void updatePercentComplete(final int percentComplete) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        updatePercentCompleteMT(percentComplete);
      }
    };

    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }

  private void updatePercentCompleteMT(int percentComplete) {
    // Backup is not running
    if (currentlyRunningBackupIndex == -1) {
      setProgressPercentage(percentComplete / 100.0);
    }

    // Restore is currently running
    else if (currentlyRunningBackupIndex == -2) {
      setProgressPercentage(percentComplete / 100.0);
    }
    // No top level selections in the profile
    else if (currentProfile.getIncludedObjects().size() == 0) {
      setProgressPercentage(percentComplete / 100.0);
    }
    // Copy is in progress
    else {
      // Percent complete on the current top level selection
      int totalTopLevelObjects = currentProfile.getIncludedObjects().size();
      percentComplete = (percentComplete / totalTopLevelObjects) + ((currentlyRunningBackupIndex * 100) / totalTopLevelObjects);

      if (percentComplete >= 0 && percentComplete < 100) {
        setProgressPercentage(percentComplete / 100.0);
      }
    }
  }

  /**
   * This method verifies if both the user supplied encryption passwords are
   * equal and colors both the controls accordingly.
   * 
   * @return True if both the passwords match. False otherwise.
   */
  private boolean validateEncryptionPassword() {
    boolean matches = txtEncPass.getText().equals(txtEncPass2.getText());
    if (matches) {
      changeColor(txtEncPass, 1);
      changeColor(txtEncPass2, 1);
    } else {
      changeColor(txtEncPass, 0);
      changeColor(txtEncPass2, 0);
    }
    
    return matches;
  }

  /**
   * This method verifies if all the user inputs are correct and all the fields
   * are populated.
   * 
   * @return An error message, or null if the input is valid.
   */
  private String validateUserInput() {
    URL serverUrl = null;
    try {
      String serverText = txtServerUrl.getText();
      if (serverText == null || ("").equals(serverText.trim())) {
        return LocalizedManager.getInstance().getMessage("ERROR_URL_LEFT_BLANK");
      } else if (serverText.indexOf(',') > 0) {
        serverText = new DelimitedTokens(serverText, ",").getToken(0);
      }

      // Just check if serverUrl object can be constructed from the URL
      serverUrl = new URL(serverText);
      if (serverUrl.getHost() == null || serverUrl.getHost().trim().length() == 0) {
        return LocalizedManager.getInstance().getMessage("ERROR_URL_LEFT_BLANK");
      }
    } catch (Throwable e) {
      return LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_URL", e.getMessage());
    }

    // Verify user id
    if (txtUserId.getText() == null || txtUserId.getText().trim().length() == 0) {
      return LocalizedManager.getInstance().getMessage("ERROR_LOGIN_LEFT_BLANK");
    }

    // Verify the password
    if (txtPassword.getText() == null || txtPassword.getText().length() == 0) {
      return LocalizedManager.getInstance().getMessage("ERROR_PWD_LEFT_BLANK");
    }

    // Verify the encryption password
    if (chkEnableEnc.isSelected()) {
      String p1 = txtEncPass.getText();
      String p2 = txtEncPass2.getText();
      if (!p1.equals(p2)) {
        return LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_NO_MATCH");
      }
      
      if (p1.trim().length() == 0) {
        return LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK");
      }
    }

    return null;
  }
}	// class ClientFXOuterShellController
