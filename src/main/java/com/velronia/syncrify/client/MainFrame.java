/*
 * Builds and drives the Swing main window of a backup client. The left side is a tree of the
 * selected profile's top-level files, folders and plugins; the right side holds the profile's
 * connection, schedule, advanced and encryption settings; the bottom has the save, backup and
 * restore buttons and a progress bar. The one instance from getInstance keeps the profile being
 * edited in includedFolders, excludedPaths and plugins. refreshTree fills these lists and the form
 * from the stored ClientProfile2, and saveProfile writes them back, locally and to the server.
 * Folder nodes load lazily behind a placeholder child, and worker threads compare the listed files
 * with the server's file list to set each node's status. Backups, restores and server calls run on
 * their own threads and report back through the listener callbacks, which mostly move to the event
 * dispatch thread before they touch widgets.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.client.view.FileTreeView;
import com.velronia.syncrify.client.view.ProgressListener;
import com.velronia.syncrify.client.plugin.RestorePlugin;
// import com.velronia.syncrify.client.model.ProfileModel;	// a type that exists nowhere, for the unused field profileModel (commented out below)
import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.TextCodec;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import javax.swing.border.BevelBorder;
import app.util.ExtensionFileFilter;
import app.util.SelectionFilterParser;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeSelectionModel;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import app.util.OsDetector;
import com.velronia.syncrify.client.widgets.HeadingLabel;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.velronia.syncrify.util.IgnoredFiles;
import app.util.ProcessRunner;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import http.HttpAgent;
import app.panel.StatusPanel;
import java.awt.Desktop;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.swing.border.CompoundBorder;
import javax.swing.border.SoftBevelBorder;
import com.velronia.syncrify.client.ProfileFetchException;
import java.io.LineNumberReader;
import java.io.StringReader;
import app.util.DelimitedTokens;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlg;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSetupDialog;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginParams;
import com.velronia.syncrify.client.plugin.mysql.MySqlConfigDialog;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPluginParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerConfigDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPluginConfig;
import com.velronia.syncrify.client.CacheCapacityException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSetupDialog;
import com.velronia.syncrify.client.plugin.exchange.PstRestoreDialog;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlConfigDialog;
import com.velronia.syncrify.client.plugin.mysql.MySqlRestoreDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerConfigDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerRestoreDialog;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import javax.swing.tree.TreeNode;
import app.util.TempFiles;
import com.velronia.syncrify.util.ServerSettings;
import app.util.ProcessRunner;
import jobstatus.JobStatusDialog;
import app.util.OsDetector;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;

/**
 * The main user interface of Syncrify.
 */
/**
 * The main frame of the client. This class holds the backup tree, the menus
 * and the actions that are available to the user.
 */
/**
 * This is the main frame window for the Syncrify client.
 */
public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener {
	
	/**
	 * Decoded once, when the class loads, through TextCodec.shiftUp. createProfile compares every
	 * profile name the server lists with this value, ignoring case and surrounding spaces; a match
	 * sets limitReached and stops the profile from being created.
	 */
	final public static String limitReachedMarker = (new TextCodec()).shiftUp("DR@DKO^DQNL^NM");
	

	/**
	 * Holds the one frame that getInstance hands out. The constructor is private, so no other code
	 * can build a second frame, and worker threads such as the one in runBackupInBackground reach
	 * the frame through getInstance.
	 */
	private static MainFrame instance = null;
	/**
	 * Creates the frame on the first call, which runs the constructor with all its UI building and
	 * one-time tasks, and returns that same object on every later call.
	 */
	public static MainFrame getInstance(){
		if(instance == null){
			instance = new MainFrame();
		}
		return instance;
	}
	
	/**
	 * Localized button captions, filled by loadButtonTexts. The button listeners tell a button's
	 * current mode by comparing its text with these strings: backupButton shows backupButtonText
	 * when idle, abortButtonText while a backup runs and abortButtonText2 once an abort is
	 * requested. A caption that matches none of them makes a click do nothing.
	 */
	public static String abortButtonText;
	public static String abortButtonText2;
	private static String addScheduleButtonText;
	public static String backupButtonText;
	private static String deleteTaskButtonText;
	private static String modifyScheduleButtonText;
	public static String restoreButtonText;
	public static String cancelButtonText;
	/**
	 * Tool tip text for the backup button
	 */
	private static String backupToolTipText;
	
	// private FrameSupport frameSupport;
	
	public static void loadButtonTexts(){
		// Reads every caption and tool tip from LocalizedManager into the static fields. The
		// buttons and menus are created with these values and their listeners later compare
		// against the same fields, so the values in place at creation are the ones those
		// comparisons match. cancelButtonText comes from the BTN_SYNCHRONIZE key;
		// updateScheduleControls uses it for every direction other than client to server.
		MainFrame.abortButtonText 			=	LocalizedManager.getInstance().getMessage("BTN_ABORT");
		MainFrame.backupButtonText			=	LocalizedManager.getInstance().getMessage("BTN_BACKUP");
		MainFrame.abortButtonText2 		=	LocalizedManager.getInstance().getMessage("BTN_ABORTING");
		MainFrame.restoreButtonText			=	LocalizedManager.getInstance().getMessage("BTN_RESTORE");
		MainFrame.backupToolTipText		= 	LocalizedManager.getInstance().getMessage("TTP_BTN_BACKUP");
		MainFrame.abortToolTipText			= 	LocalizedManager.getInstance().getMessage("TTP_BTN_ABORT");
		MainFrame.abortingToolTipText		=	LocalizedManager.getInstance().getMessage("TTP_BTN_ABORTING");
		MainFrame.deleteTaskButtonText		=	LocalizedManager.getInstance().getMessage("BTN_DELETE_TASK");
		MainFrame.addScheduleButtonText	=	LocalizedManager.getInstance().getMessage("BTN_ADD_SCHED");
		MainFrame.modifyScheduleButtonText 			=	LocalizedManager.getInstance().getMessage("BTN_MODIFY_SCHED");
		MainFrame.cancelButtonText			=	LocalizedManager.getInstance().getMessage("BTN_SYNCHRONIZE");
	}
	
	/**
	 * Tool tip text for the abort button
	 */
	public static String abortToolTipText;
	/**
	 * Tool tip text for the backup button (while aborting backup)
	 */
	private static String abortingToolTipText;
	
	/**
	 * Set to true when an abort is requested
	 */
	private boolean aborted = false;
	
	/**
	 * None thread safe button flip
	 */
	private void setAbortingState(){
		// Marks the backup as aborting and switches the caption to abortButtonText2. The backup
		// button listener has no branch for that caption, so further clicks are ignored, and
		// isBackupAborted reports the flag to the running backup. Besides the button listener,
		// displayStatus calls this, and displayStatus can run on a worker thread.
		aborted = true;
		backupButton.setText( MainFrame.abortButtonText2 );
		backupButton.setToolTipText(abortingToolTipText);
	}
	
	/**
	 * Runs from 0 to 100 for a backup. runRestore raises its maximum to 100 per top-level entry,
	 * and restoreNodeContents fills it one run after another.
	 */
	private JProgressBar progressBar;
	/**
	 * Scheduling back end from ScheduleManagerFactory, created in createOptionsTabs when it is
	 * still null. The schedule editor, populateDescription, showProfileSchedule and the scheduler
	 * migration all go through it.
	 */
	private ProfileCallback scheduler = null;
	

	private JButton newProfileButton;
	private JButton addScheduleButton;
	private JButton backupButton;
	private JButton deleteTaskButton;
	private JButton exitButton;
	private JButton restoreButton;
	private JButton saveButton;

	private JCheckBox compressCheckBox = null;
	private JCheckBox deleteFromServerBox = null;
	private JCheckBox encryptionCheckBox = null;
	private JCheckBox versioningCheckBox = null;
	private JCheckBox advancedOptionBox;
	private JCheckBox transferOptionBox;
	private JCheckBox scheduleOptionBox;
	private JCheckBox sendEmailCheckBox = null;
	private JCheckBox notificationOptionBox;
	private JCheckBox securityOptionBox;
	private JCheckBox filterOptionBox;
	private JCheckBox twoWaySyncCheckBox = null;
	private JCheckBox vssBox = null;	
	private JCheckBox deleteOrphansCheckBox;
	
	private JComboBox<String> profileComboBox;
	private JComboBox<String> backupDirectionCombo;
	private JComboBox<String> frequencyCombo;
	
	private int selectedIndex = -1;	
	/**
	 * True while code changes backupDirectionCombo itself. The combo listener returns early while
	 * it is set, so loading a profile neither enables the save button nor runs
	 * updateScheduleControls a second time from the listener.
	 */
	private boolean updatingControls = false; 
	
	private JMenuItem excludeMenuItem;
	private FileDiffPopup folderTreeHandler;
	private EmptyBorder emptyBorder;
	/**
	 * Password used by restores and by the versioning dialog. prepareRestoreProfile clears it and
	 * then sets it from the password prompt; startRestore copies the encryption field into it and
	 * empties it when its restore thread ends.
	 */
	private String encryptionPassword = null;	
	/**
	 * Editable list of exclusions for the profile on screen. Each entry pairs a local path with
	 * the server path of its top-level entry, so one local path excluded under two different
	 * entries is two records. saveProfile copies the list into the profile.
	 */
	private List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();	// Paths, to be excluded from the profile	
	private FileDiffReportDialog dataDiffDialog;
	/**
	 * Set to true once fetchFileStatus has parsed a server file list, and back to false when such
	 * a fetch throws. showPreview shows the file details popup only while it is true.
	 */
	private boolean busy;
	/**
	 * Set by onVssToggled when VSS is ticked and not disabled in ClientSettings. saveProfile and
	 * runOneTimeTasks read it to copy the data into the shared folder, and both clear it once the
	 * copy is done.
	 */
	private boolean backupInProgress = false;
	/**
	 * Top-level files and folders of the profile on screen. An entry is matched to its tree node
	 * through its included file name, which is the text of the level-one node; selectedFolderIndex
	 * points into this list.
	 */
	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();		// Folders, added to the backup set
	/**
	 * Index into includedFolders of the entry that holds the last selected or expanded path, or
	 * -1. selectIncludedFolder and showSelectedFolder set it; buildFilter, keyReleased and
	 * editSelectedFilter read it.
	 */
	private int selectedFolderIndex = -1;
	/**
	 * Start folder for the file chooser. It falls back to the working directory and is not changed
	 * after the user picks something.
	 */
	private String lastDirectory = null;
	
	private JLabel encPasswordLabel;
	private JLabel lastRunLabel;
	private JLabel nextRunLabel;
	
	/**
	 * Log file that the backup runner hands over through setLogFile. onBackupFinished builds the
	 * report from it and then deletes it.
	 */
	private File backupLogFile;
	
	private Border panelBorder;  
	
	private JMenu fileMenu;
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
	
	private JMenuItem modifyMenuItem;
	
	/**
	 * Plugin entries of the profile, in tree order. deleteSelectedEntry matches them by toString
	 * against the level-one node text, and saveProfile writes them into the profile.
	 */
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>(); // Plug-ins in the backup selection (not files & folders)
	
	private JPanel backupPanel;
	private JPanel bottomPanel;
	private JPanel profilePanel;
	
	private JMenuItem addFileMenuItem;
	private JMenuItem addFolderMenuItem;
	/**
	 * Which of the comma-separated server URLs is in use. connectAndFetchQuota moves it forward
	 * while it tries hosts, and getServerUrl2(true) reads it through
	 * ClientProfile2.selectServerHost, so it picks the host for every later server call.
	 */
	private int preferredHostIndex = 0;	
	
	private DefaultComboBoxModel<String> profileComboModel; 
	/**
	 * Cache of whether the selected profile exists on the server: 0 unknown, 1 exists, 2 missing.
	 * profileExistsOnServer fills it. A profile switch, the start of a backup and a data move on
	 * Mac reset it to 0.
	 */
	private int completedCount = 0;
	/**
	 * False while connectAndFetchQuota searches for a host and true when the search ends.
	 * waitForInitialization polls it before a backup when more than one server URL is configured.
	 */
	private boolean firstRun = true;
	
	/**
	 * Caption of the Mac service menu item while the service is not registered. currentStatus
	 * holds the caption for the registered state.
	 */
	String enabledLabel;
	/**
	 * Raised by the restore button while it shows the abort caption. The runner polls it through
	 * isRestoreAborted, and showRestoreResult lowers it again.
	 */
	private boolean restoreAborted = false;
	// private StatusViewer statusViewer;
	private JPanel mainPanel;
	private JTextArea scheduleInfoArea;
	private JComboBox<String> settingCombo;
	private JComboBox<String> modeCombo;
	private String lastStatusText = "";
	private JMenu actionsMenu;
	// private ProfileModel profileModel;
	private JLabel statusLabel;
	private JTabbedPane tabbedPane;
	/**
	 * Root of the backup tree. ensureProfileRoot creates it when the first node is added; the
	 * model starts with a null root, which ensureTreeHasRoot treats as nothing to back up.
	 */
	private DefaultMutableTreeNode rootNode = null;
	/**
	 * Tree view of the profile. The frame itself is passed to FileTreeView as its listener.
	 */
	private FileTreeView backupTree;
	private DefaultTreeModel treeModel;
	private JPopupMenu treePopupMenu;
	private JTextField emailRecipientsField = null;
	private JPasswordField passwordField;
	private JPasswordField confirmPasswordField;
	private JTextField descriptionField;
	private JPasswordField loginPasswordField;
	private JTextField profileNameField;
	private JTextField locationField;
	private JTextField serverUrlField;
	private JTextField loginEmailField;
	/**
	 * Caption of the service menu item while the launchd service is registered
	 * (MENU_UNREGISTER_SERVICE). onSchedulerMenuSelected unregisters the service only when the
	 * clicked item shows this text.
	 */
	String currentStatus;
	
	/**
	 * Reads the two service captions first, because the one-time tasks can use them. The Swing
	 * window is built here only for client type 1. Each start-up task has its own catch-all, so a
	 * failure is logged and the frame is still created.
	 */
	private MainFrame() {
		LoggingFW.log( 20000, this, ClientContext.getInstance().getLogPrefix() + "Working directory: " + System.getProperty("user.dir") );
		currentStatus = LocalizedManager.getInstance().getMessage("MENU_UNREGISTER_SERVICE");
		enabledLabel =  LocalizedManager.getInstance().getMessage("MENU_REGISTER_SERVICE");
		
		// For any other client type the widget fields stay null until buildUi is called.
		if( SyncrifyClient.getInstance().clientType == 1 ){
			createComponents();
			buildFrame();
		}
		
		// Runs after the window is built, because its Mac branch reads the caption of
		// enabledMenuItem.
		try{
			runOneTimeTasks();
		}catch( Throwable t ){
			LoggingFW.log( 40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to run One time tasks. " + t.getMessage(), t );
		}
		
		// Starts the separate status viewer on its own thread. An error while starting that thread
		// is only logged, without the stack trace.
		try{
			startStatusViewer();
		}catch( Throwable t ){
			LoggingFW.log( 40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to spawn Status Viewer. " + t.getMessage() );
		}
	}

	/**
	 * Only raises the flag. The running restore polls isRestoreAborted and stops on its own, and
	 * showRestoreResult lowers the flag again.
	 */
	private void abortRestore(){
		restoreAborted = true;
	}
	
	/**
	 * Adds specified 'file' or 'folder' as a node for backup set (for the current profile)
	 * and records it among the included folders.
	 * @param droppedFile File or folder that is being added to the profile 
	 * @param serverTargetDirectory The name of the server side target folder, or null to derive a unique one 
	 */
	private void addDroppedFile(File droppedFile, String serverTargetDirectory ){ 
		// Adds the tree node and its BackupSelectionEntry together, which keeps the tree and
		// includedFolders in step. A file becomes a node of type 0 and a folder a node of type 1;
		// both get file type 1 and therefore a placeholder child.
		addFolderNode(droppedFile, droppedFile.isFile() == true ? 0 : 1, 1);
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(droppedFile.getAbsolutePath());
		// Without a given name, ClientProfile2.uniqueServerName derives one from the file and the
		// entries already present. restoreFromServerXml passes the stored server path instead, or
		// an empty string for single files kept at the server root.
		if( serverTargetDirectory == null ){
			serverTargetDirectory = ClientProfile2.uniqueServerName( droppedFile, includedFolders );
			oneFileHolder.setServerPath(serverTargetDirectory);
		}else{
			oneFileHolder.setServerPath(serverTargetDirectory);
		}	
		includedFolders.add(oneFileHolder );
	}
	
	/**
	 * Brings up a file chooser and adds the selected folder or file into the tree.
	 */
	private void chooseFileOrFolder(){
		// The start folder is remembered once, and the chooser opens there every time.
		if( lastDirectory == null ){
			lastDirectory = System.getProperty("user.dir");
		}
		// The chooser's title is passed through this system property rather than as a parameter.
		System.setProperty("velronia.jfilechooser.title", LocalizedManager.getInstance().getMessage("PPM_ADD_FILE_FOLDER"));
		final File selectedFile = CommonUtils.showFileChooser( this, lastDirectory, "", false, 3 );
		if( selectedFile != null ){
			// Goes through onFileDropped, like a drag and drop, so the root-folder warning and the
			// duplicate file name check also apply to chosen items.
			onFileDropped( backupTree, selectedFile, 1, 1 );			
		}
	}
	
	/**
	 * Fills the profile combo. The argument to listProfileNames is true when branding forbids
	 * shared profiles.
	 */
	private void loadProfileNames(){
		final List<String> profileNames = ClientProfile2.listProfileNames(!ClientBranding.getInstance().areSharedProfilesAllowed());
		
		// Find out the host name, and add it to the drop down when there are no profiles
		String hostName = HostInfo.getHostName2();
		boolean needToIgnoreHost = false;
		if( hostName != null && hostName.length() > 0){
			if( profileNames.size() == 0  ) {  // There are no profiles, start with the host name.
				// A name preset in this system property replaces the host name once. Removing the
				// property means the next start without profiles falls back to the host name.
				if( System.getProperty("desired.profile.name.for.new.profile") != null ){
					hostName = System.getProperty("desired.profile.name.for.new.profile", hostName);
					System.getProperties().remove("desired.profile.name.for.new.profile");
				}				
				profileComboModel.addElement( hostName );
				needToIgnoreHost = true;
			}
		}
		// Stored profiles are listed alphabetically, after a host-name entry when one was added.
		Collections.sort( profileNames );
		for ( int i = 0; i < profileNames.size() ; i++ ) {
			if( needToIgnoreHost == false || profileNames.get(i).equalsIgnoreCase( hostName ) == false ){				
				profileComboModel.addElement(  profileNames.get(i) );
			}
		}
	}
	
	/**
	 * Adds a file or folder node under the profile's root node.
	 * @param folderToBackup
	 * @param objecType
	 */
	private void addFolderNode( File folderToBackup, int objecType, int fileType ){
		// Null input is ignored. The node's text is the absolute path, which is how
		// findIncludedFolder, selectIncludedFolder and getPathFile later map the node back to its
		// entry and its file.
		if( folderToBackup == null) 
			return;
		
		// Ensure that the root node is there
		ensureProfileRoot();
		
		BackupTreeNode addedFolder = new BackupTreeNode(folderToBackup.getAbsolutePath());
		addedFolder.setNodeType(objecType);
		addedFolder.setFileType(fileType);
		// Add the folder to the root node
		rootNode.add(addedFolder);
		
		// expandNode, refreshNodeStatus and resetTreeNode all match this placeholder text
		// literally. The placeholder gives the node an expand handle and is replaced by the real
		// children when the node expands. refreshTree passes file type 3 for folders missing
		// locally but still on the server, and those get no placeholder.
		if( addedFolder.getFileType() == 1 ){	// Placeholder child so the node shows an expand handle
			addedFolder.add(new BackupTreeNode("Totally Garbage Node"));
		}
	}
	
	/**
	 * Plugin nodes hold the RestorePlugin itself as their user object, which getPathFile,
	 * expandNode and the restore code read back.
	 */
	private void addPluginNode( RestorePlugin aPlugin ){
		if( aPlugin == null ) return;	// Nothing to add	
		// Ensure that the root node is there
		ensureProfileRoot();
		
		BackupTreeNode aPluginNode = new BackupTreeNode( aPlugin );
		// An unavailable plugin gets folder flag 1, and runRestore skips level-one nodes with that
		// flag.
		aPluginNode.setFolderFlag( aPlugin.isAvailable() == true ? 0 : 1 );	// 0 when the plugin is available
		aPluginNode.setNodeType( 2 );		// This is a plugin, not a file or folder
		aPluginNode.setPluginType( aPlugin.getPluginType() );
		// Add the plugin to the root node
		rootNode.add( aPluginNode );		
	}
	
	/**
	 * Decides on closing whether the frame may exit. JFrame runs window listeners before it
	 * applies its default close operation, so the operation set here takes effect for this same
	 * close event.
	 */
	private void addCloseListener(){
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				// A backup is running and the user chose to stay; confirmCloseDuringBackup has
				// already set DO_NOTHING_ON_CLOSE.
				if( MainFrame.this.confirmCloseDuringBackup() == true ) return;
				
				// Exit is the default. It is switched back only when a save was tried and failed
				// (result 2); a 'no' to the save prompt returns 1, so the frame then exits without
				// saving.
				MainFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
				if( MainFrame.this.promptToSaveChanges(false) == 2 ){
					MainFrame.this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE );
				}
			}
		});
	}
	
	/**
	 * Schedule tab for platforms without feature 15: a read-only text area with the scheduler's
	 * description and two buttons on the right. The two blank labels fill out the four-row grid,
	 * so each button takes a quarter of the height.
	 */
	private  void buildScheduleEditorButtons(){
		mainPanel.setLayout(new BorderLayout());
		scheduleInfoArea = new JTextArea();
		addScheduleButton = new JButton( MainFrame.addScheduleButtonText );
		deleteTaskButton = new JButton( MainFrame.deleteTaskButtonText );
		
		JPanel buttonPanel = new JPanel();
		GridLayout buttonLayout = new GridLayout(0,1);
		buttonLayout.setVgap(5);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add( addScheduleButton );
		buttonPanel.add( deleteTaskButton );		
		buttonPanel.add( new JLabel(" ") );
		buttonPanel.add( new JLabel(" ") );
		
		setButtonIcon( addScheduleButton, "images/modifySchedule.gif");
		setButtonIcon( deleteTaskButton, "images/deleteSchedule.gif");
		deleteTaskButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_DELETE_TASK"));
		
		scheduleInfoArea.setFont( new Font("Courier New", Font.PLAIN, 11) );
		scheduleInfoArea.setWrapStyleWord(true);
		scheduleInfoArea.setLineWrap(true);
		scheduleInfoArea.setEditable(false);		
		
		// Add a panel with a border to add margins
		final JPanel infoHolder = new JPanel();
		infoHolder.setBorder( emptyBorder );
		infoHolder.setLayout( new BorderLayout() );
		infoHolder.add( scheduleInfoArea, BorderLayout.CENTER );
		
		addScheduleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The caption picks the action. updateScheduleButtons switches the caption between
				// the add text and the modify text.
				if( MainFrame.this.addScheduleButton.getText().equals( MainFrame.addScheduleButtonText ) || MainFrame.this.addScheduleButton.getText().equals( MainFrame.modifyScheduleButtonText ) ){
					MainFrame.this.addOrModifySchedule();
				}else{
					MainFrame.this.removeSelectedSchedule();
				}
			}
		});
		
		deleteTaskButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MainFrame.this.removeSelectedProfile();
			}
		});
		
		addScheduleButton.setPreferredSize(new Dimension(100, 10));
		deleteTaskButton.setPreferredSize(new Dimension(100, 10));		
		mainPanel.add( infoHolder,	BorderLayout.CENTER );
		mainPanel.add( buttonPanel, BorderLayout.EAST );		
	}
	
	/**
	 * Schedule tab for platforms with feature 15. It offers a choice of daily, interval or
	 * disabled, shows the last and next run times, and uses a CardLayout to show the editor for
	 * the chosen type.
	 */
	private void buildScheduleTypePanel(){
		mainPanel.setLayout(new BorderLayout());
		// First add the top panel
		final JPanel topPanel = new JPanel();
		FlowLayout topLayout = new FlowLayout();
		topLayout.setAlignment(FlowLayout.LEFT);
		topLayout.setHgap(1);
		topPanel.setLayout(topLayout);		
		
		// The item order is the index that other code relies on: 0 daily, 1 interval, 2 disabled.
		// saveProfile maps these indexes to scheduling types 1, 2 and 3, and showProfileSchedule
		// maps them back.
		final String[] schedTypeNames = new String[]{
				LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"),
				LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"),
				LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED")
		};
		final JLabel scheduleType = new JLabel( new StringBuilder().append("<html><b>").append(LocalizedManager.getInstance().getMessage("MENU_OPTIONS")).append(":</b></html>").toString() );
		frequencyCombo = new JComboBox<String>(schedTypeNames);
		
		
		lastRunLabel = new JLabel("Unknown");
		nextRunLabel = new JLabel("Unknown");
		topPanel.add( scheduleType );
		topPanel.add( frequencyCombo );
		topPanel.add( new JLabel(new StringBuilder().append("<html><b>&nbsp;&nbsp;&nbsp;").append(LocalizedManager.getInstance().getMessage("LBL_LAST_RAN")).append(": </b></html>").toString() ) );
		topPanel.add( lastRunLabel );
		topPanel.add( new JLabel(new StringBuilder().append("<html><b>&nbsp;&nbsp;&nbsp;").append(LocalizedManager.getInstance().getMessage("LBL_NEXT_RUN")).append(": </b></html>").toString()) );
		topPanel.add( nextRunLabel );

		// Card panel holding one panel per schedule type
		final JPanel thePanel = new JPanel();
	    final CardLayout cLay = new CardLayout();
	    thePanel.setLayout(cLay);
	    
	    frequencyCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each card is registered under the same localized text as its combo item, so the
				// selected item's text names the card to show. Any change enables saving,
				// including one made by showProfileSchedule while a profile loads; refreshTree
				// disables saving again at its end.
				cLay.show(thePanel, frequencyCombo.getSelectedItem().toString() );	
				saveButton.setEnabled( true );
			}
	    });
	    
		final JPanel dailyPanel = createSchedulePanel();
		final JPanel intervalPanel = createIntervalPanel();
		final JPanel disabledPanel = createDisabledSchedulePanel();
		
		// Lay down the panels on their card
	    thePanel.add(dailyPanel	, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));
	    thePanel.add(intervalPanel, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));
	    thePanel.add(disabledPanel, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));	    
		
		mainPanel.add( topPanel, BorderLayout.NORTH );
		mainPanel.add( thePanel, BorderLayout.CENTER );
	}

	/**
	 * Adds a tree node representing <code>candidateFileFolder</code> to the parent 
	 * @param parent Parent to whom the new child is added
	 * @param candidateFileFolders File or folder to be added to the parent folder
	 * @param addFolders Set to true, if only folders are to be added
	 * @return The added tree node
	 */
	private BackupTreeNode addFileNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean filtered ) {
		// Delegates with addNonExistingDir false, so only files and folders found on disk are
		// added.
		return addFileNodeWithOptions(parent, candidateFileFolders, addFolders, filtered, false);	// Do not add non-existing folder
	}
	
	/**
	 * Adds a tree node representing <code>candidateFileFolder</code> to the parent.
	 * @param parent Parent to whom the new child is added
	 * @param candidateFileFolders File or folder to be added to the parent folder
	 * @param addFolders Set to true, if only folders are to be added
	 * @param addNonExistingDir Set to true, to add non-existing directories to the tree
	 * @return The added tree node
	 */
	private BackupTreeNode addFileNodeWithOptions(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean filtered, boolean addNonExistingDir ) {
		// Returns null when the candidate does not fit the mode, for example a file while folders
		// are wanted. fillTree calls this once per mode and skips the nulls.
		BackupTreeNode childNode = null;
		// If non-existing directories are to be added to the tree
		if( addNonExistingDir == true ){
			// A folder that exists only on the server is added without touching the disk. It gets
			// the 'Fetching files...' placeholder unless an exclusion covers it. isNodeExcluded
			// runs after the node is attached because it builds the node's file from its path up
			// to the root.
			childNode = new BackupTreeNode(candidateFileFolders.getName());
			childNode.setNodeType( 1 );
			childNode.setFolderFlag( 0 );
			parent.add(childNode);
			boolean folderExcluded = isNodeExcluded(childNode);
			if( folderExcluded == false ){ // Placeholder child so the folder shows an expand handle
				childNode.add(new BackupTreeNode("Fetching files..."));
			}
			return childNode;
		}
		if (candidateFileFolders.isDirectory() == true && addFolders == true ) {
			childNode = new BackupTreeNode(candidateFileFolders.getName() );			
			childNode.setNodeType( 1 );
			childNode.setFolderFlag( 0 );
			parent.add(childNode);
			// An excluded folder gets no placeholder, so it shows no expand handle.
			boolean folderExcluded = isNodeExcluded(childNode);
			if( folderExcluded == false ){ // Placeholder child so the folder shows an expand handle
				childNode.add(new BackupTreeNode("Totally Garbage Node"));
			}
		}
		
		// A file gets folder flag 1 when excludedPaths holds its path for the same top-level
		// entry, and 0 otherwise.
		if (candidateFileFolders.isDirectory() == false && addFolders == false ) {
			childNode = new BackupTreeNode(candidateFileFolders.getName());
			childNode.setNodeType( 0 );
			if( isExcluded(candidateFileFolders.getAbsolutePath(), (BackupTreeNode) parent) == true ){
				childNode.setFolderFlag(1); // 1 means that the file is excluded                            		
            }else{
            	childNode.setFolderFlag(0);
            }
			parent.add(childNode);
		}	
		
		return childNode;
	}
	
	/**
	 * Adds or changes the scheduler entry for the selected profile, refreshes the description, and
	 * switches the button to the modify caption once a schedule exists.
	 */
	private void addOrModifySchedule(){
		
		final String selectedTaskName = getSelectedProfileName();
		if( scheduler.canSchedule( selectedTaskName ) ){
			scheduler.addSchedule( selectedTaskName );
			populateDescription();
			// Change the button text from Add Schedule to Modify Existing Schedule
			if( scheduler.hasSchedule(  selectedTaskName ) ){
				addScheduleButton.setText( MainFrame.modifyScheduleButtonText );	// modify existing schedule
			}
			
		}else{
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_ADD_SCHEDULE"));
		}		
	}
	
	/**
	 * Fills a new, empty profile with common home folders. It returns early when the profile
	 * already has plugins or folders, or when the combo lists more than one profile.
	 */
	private void addDefaultUserFolders(){
		
		if( plugins != null && plugins.size() > 0 ) return; // Plugins already selected, leave
		if( includedFolders.size() > 0 ) return; // Folders already selected, leave
		if( profileComboBox.getModel().getSize() > 1 ) return; // Other profiles exist, leave
		
		boolean folderAdded = false;
		final String usersHomeDir = System.getProperty("user.home");
		
		// For each kind of folder the plain name is tried first and the 'My ...' name only when
		// the plain one is missing, so at most one folder per kind is added. Desktop has no
		// alternative name.
		File candidate = new File( usersHomeDir, "Desktop");
		if( candidate.exists() == true ){
			onFileDropped( backupTree, candidate, 1, 1 );
			folderAdded = true;
		}
		
		candidate = new File( usersHomeDir, "Documents");
		if( candidate.exists() == true ){
			onFileDropped( backupTree, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Documents" );
			if( candidate.exists() == true ){
				onFileDropped( backupTree, candidate, 1, 1 );	
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Music");
		if( candidate.exists() == true ){
			onFileDropped( backupTree, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Music" );
			if( candidate.exists() == true ){
				onFileDropped( backupTree, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Pictures");
		if( candidate.exists() == true ){
			onFileDropped( backupTree, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Pictures" );
			if( candidate.exists() == true ){
				onFileDropped( backupTree, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Videos");
		if( candidate.exists() == true ){
			onFileDropped( backupTree, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Videos" );
			if( candidate.exists() == true ){
				onFileDropped( backupTree, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
		// The usage tip is shown two seconds later, from a plain thread; showUsageTip itself moves
		// to the event dispatch thread.
		if( folderAdded == true ){
			// Show usage tips after 2 seconds
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000); // Wait 2 seconds
						showUsageTip();
					} catch (InterruptedException e) {}
				}
			};
			
			Thread th = new Thread( runnable );	
			th.start();
		}
		
	}
	
	/**
	 * Add a path as excluded path for this backup profile
	 * @param path
	 */
	private void addExcludedPath( TreePath path, BackupTreeNode node, String excludedFilePath ) {
		
		// Records one exclusion. removeExcludedNode drops older entries for the same path before
		// it calls this.
		final ExcludedFile eHolder = new ExcludedFile();
		eHolder.setPath( excludedFilePath );
		// The top-level entry's server path is stored next to the local path, and isExcluded and
		// isNodeExcluded match on both. With no matching entry the server path stays unset.
		final BackupSelectionEntry iHolder = findIncludedFolder(node);
		if( iHolder != null ){
			eHolder.setServerPath(iHolder.getServerPath());
		}
		excludedPaths.add( eHolder );
		
		
	}

	/**
	 * Returns true for the first button (yes) and false otherwise, with localized captions.
	 */
	public boolean askYesNo( String question ){
		String yesNo[] = new String[2];
		yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES");
		yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");		
		return CommonUtils.showYesNoDialog( this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), question, yesNo);
	}
	
	
	
	/**
	 * Applies branding defaults over the reset form and does nothing when branding has no default
	 * values. Each flag is compared with 'true' ignoring case; the server URL keeps its current
	 * text when branding has no default for it.
	 */
	private void loadProfileDefaults(){
		
		if( ClientBranding.getInstance().getDefaultValues() == null ) return;
		
		serverUrlField.setText( ClientBranding.getInstance().getServerUrl( serverUrlField.getText() )  );
		sendEmailCheckBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report", "true").equalsIgnoreCase("true") );	// By default, email is sent
		compressCheckBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("compress.data", "true").equalsIgnoreCase("true") );			// By default, data is compressed
		deleteFromServerBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true") );
		versioningCheckBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.versioning", "false").equalsIgnoreCase("true") );
		twoWaySyncCheckBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.twoway.sync", "false").equalsIgnoreCase("true") ); 	// Two way sync is disabled, by default
		emailRecipientsField.setText( ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report.recipient", emailRecipientsField.getText() ) );		
		vssBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.vss", "false").equalsIgnoreCase("true") );		// VSS is disabled, by default
		
		// Set backup direction
		updatingControls = true;
		// backup.direction is parsed as the combo index (0, 1 or 2), and updatingControls stops
		// the combo listener from treating the change as a user edit. A value that is not a number
		// throws NumberFormatException out of this method.
		backupDirectionCombo.setSelectedIndex( Integer.parseInt( ClientBranding.getInstance().getDefaultValues().getProperty("backup.direction", "0")  ) );

		updateScheduleControls();
		updatingControls = false;
	}
	
	/**
	 * Clears the form for a profile that has no stored file yet, then lays branding defaults and
	 * one-shot system properties over it.
	 */
	private void resetProfileForm(){
	
		sendEmailCheckBox.setSelected( true );	// By default, email is sent
		compressCheckBox.setSelected( true );			// By default, data is compressed
		deleteFromServerBox.setSelected( true );
		versioningCheckBox.setSelected( false );
		// Set backup direction
		updatingControls = true;
		backupDirectionCombo.setSelectedIndex( 0 );
		updateScheduleControls();
		updatingControls = false;
		twoWaySyncCheckBox.setSelected( false ); 	// Two way sync is disabled, by default
		vssBox.setSelected( false );		// VSS is disabled, by default
		
		serverUrlField.setText( "http://" );
		loginEmailField.setText( "" );
		loginPasswordField.setText( "" );
		
		profileNameField.setText( "" );
		passwordField.setText( "" );
		confirmPasswordField.setText( "" );
		encryptionCheckBox.setSelected(false);
		// Empties the edited selection, exclusions and plugins, so a later save writes none of the
		// entries of the profile shown before.
		excludedPaths.clear();
		includedFolders.clear();
		plugins.clear();
		loadProfileDefaults();
		
		// Each of these properties is read once and then removed, so preset values fill only the
		// next new profile.
		if( System.getProperty("server.url.4.new.profile") != null ){
			serverUrlField.setText( System.getProperty("server.url.4.new.profile", "") );
			System.getProperties().remove("server.url.4.new.profile");
		}
		
		if( System.getProperty("user.name.4.new.profile") != null ){
			loginEmailField.setText( System.getProperty("user.name.4.new.profile", "") );
			System.getProperties().remove("user.name.4.new.profile");
		}
		
		if( System.getProperty("password.4.new.profile") != null ){
			loginPasswordField.setText( System.getProperty("password.4.new.profile", "") );
			System.getProperties().remove("password.4.new.profile");
		}	
	}
	
	/**
	 * Sets the button icons
	 * @param item
	 * @param imagePath
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		// A file relative to the working directory wins over the packaged image, so images placed
		// next to the program replace the built-in ones. When the classpath resource is missing,
		// getResource returns null, the ImageIcon constructor throws, and the failure is logged.
		try{
			File candidate = new File(imagePath );
			if( candidate.exists() ){
				try{ 		item.setIcon( new ImageIcon( candidate.getAbsolutePath() ) ); 		return; 		}catch( Throwable t ){};
			}
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		}catch( Throwable t){
			LoggingFW.log( 30000, this, ClientContext.getInstance().getLogPrefix() + "Error loading " + imagePath + " file. Error: " + t.getMessage() );
		}
	}
	
	/**
	 * Sets the image associated with Menu Items
	 * @param item
	 * @param imagePath
	 */
	private void setMenuItemIcon( JMenuItem item, String imagePath ){
		// Same lookup order as setButtonIcon; on the classpath step only Exception is caught.
		File candidate = new File( imagePath );
		if( candidate.exists() ){
			try{ 		item.setIcon( new ImageIcon( candidate.getAbsolutePath() ) ); 		return; 		}catch( Throwable t ){};
		}
		try{
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		}catch( Exception e ){
			LoggingFW.log( 30000, this, ClientContext.getInstance().getLogPrefix() + "Error loading " + imagePath + " file" );
		}
	}
	
	/**
	 * Can be called from the backup thread; the work runs on the event dispatch thread, directly
	 * when the call is already there. The tree is then rebuilt with the earlier selection restored
	 * and the quota fetched even while edits are unsaved.
	 */
	@Override
	public void backupCompleted(final int exitCode, final long duration, final int licenseType, final int emailFlag, final String errorRecipient, final boolean htmlReport) {
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				onBackupFinished( exitCode, duration, licenseType, htmlReport);
				refreshTree(false, true, true);
			}
		};
		if( SwingUtilities.isEventDispatchThread() == true ){
			runnable.run();
		}else{
			SwingUtilities.invokeLater( runnable );
		}
	}

	private JCheckBox deleteOldBox;
	private JCheckBox encryptionBox;
	private JCheckBox openOnStartupBox;
	
	private JCheckBox encryptCheckBox = null;
	
	private JLabel profileNameLabel;
	private JComboBox<String> startHourCombo;
	private JTextField serverPathField;
	
	
	/**
	 * Finishes a backup on the event dispatch thread. It builds the log (or an abort note), emails
	 * a report when configured, offers to show the log, returns the window to idle and deletes the
	 * runner's log file. A result of 0 is treated as clean, -1 as failed and any other value as
	 * success with errors.
	 */
	private void onBackupFinished(int success, long timeTaken, int licenseType, boolean htmlReport) {

		
		progressBar.setValue(100);
		statusLabel.setText("100% complete");
		
		ClientProfile2 currentProfile = new ClientProfile2(profileNameField.getText());
				
		BackupLogResult logHolder = null;
		
		// An aborted run gets only the localized abort text; the runner's log is not parsed.
		if (aborted) {
			logHolder = new BackupLogResult();
			logHolder.logText = LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED");
		} else {
			logHolder = buildBackupLog(currentProfile, success,timeTaken,true, this.backupLogFile, licenseType, htmlReport);
		}
		
		// Subjects are fetched and built only when the client-wide setting asks for email, and the
		// mail is sent only when the profile's check box is also ticked.
		if (ClientProfile.getInstance().isSendEmailAlways() ) {
			
			SyncriServerClient cUtils = new SyncriServerClient();
			String serverUrl = cUtils.buildOperationUrl(getServerUrl2(true), "usps"); 
			
			ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects( currentProfile.getPreferredServer() );
			
			String subject;
			if (success == 0) {		 // success					
				subject =  subjectHolder.buildSuccessSubject(currentProfile);
				
			} else if (success == -1 ) {  // failed
				subject =  subjectHolder.buildFailureSubject(currentProfile);
				
			} else {   // success with errors
				subject = subjectHolder.buildSuccessWithErrorsSubject(currentProfile);
			}
			

			
			// Send the email only if the "send email" checkbox is selected
			if ( sendEmailCheckBox.isSelected()) {
				
				 // The report goes through the server's 'usps' operation URL with the login typed
				 // on the form; the HTML body is sent when the log builder produced HTML.
				 cUtils.sendEmailSimple(serverUrl,
						  loginEmailField.getText().trim(), 
						  new String(loginPasswordField.getPassword()) , 
						  emailRecipientsField.getText() , 									
						  subject , 
						  logHolder.html ? logHolder.htmlBody : logHolder.getFullText()  ,   
								logHolder.html ,
								false);
			}
			 
		}
			
		// A failed run (-1) gets no log prompt. Results of 0 and above ask whether to open the
		// log, with the elapsed time in the question.
		if (success >=0) {
			
		 
			String message;
			if (success == 0) {
				message =  LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG", app.util.CommonUtils.formatElapsed(timeTaken ));
			} else {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", app.util.CommonUtils.formatElapsed(timeTaken ));
			}
			
			if (askYesNo(message )) {
					
				LogViewerDialog viewer = new LogViewerDialog(this, "Backup Log", true);						
				viewer.setCloseButtonText( LocalizedManager.getInstance().getMessage("BTN_CLOSE"));										
				viewer.setLogText(logHolder.getFullText() );						
				viewer.setVisible(true);			
			} 
		} 

		// Back to idle for a backup, which also restores the button captions through
		// updateScheduleControls.
		setIdleState(true, true);
		
		// The runner's temporary log is removed once the report is built and sent.
		if (this.backupLogFile != null) {		
			this.backupLogFile.delete();
		}
			
		 
	}

	/**
	 * The start time is rebuilt as now minus the duration, for example 90,000 ms before the
	 * current time for a 90 second run.
	 */
	private BackupLogResult buildBackupLog(ClientProfile2 profile, int success, long timeTaken, boolean skipNoAction, File backupLogFile,
			int licenseType, boolean htmlReport) {
		BackupLogBuilder logBuilder = new BackupLogBuilder();
		return logBuilder.buildLog(profile , success,  backupLogFile , 
				 System.currentTimeMillis() - timeTaken, 
				 System.currentTimeMillis(), 
				 skipNoAction, 
				 licenseType, 
				 ClientProfile.getInstance().isSendSummaryReport(), 
				 htmlReport);
	 
	}
 
   
    
	/**
	 * Asks the server for its build number and, when that build is newer than this one, downloads
	 * and installs it on a worker thread. An empty server URL, or a build that is not newer, shows
	 * the 'no version' message instead.
	 */
	private void checkForUpdate() {
		
		if (getServerUrl2(true).trim().length() == 0 ) {
			app.util.CommonUtils.showMessage( this,  LocalizedManager.getInstance().getMessage("MSG_NO_VERSION_AVAILABLE")); 
			return;
			
		}
		
		int serverBuildNumber = new SyncriServerClient().fetchBuildNumber( getServerUrl2(true)); 
		 	
		// Server builds of 555 or below are never offered, whatever the local build is.
		if (serverBuildNumber > 555 && serverBuildNumber > web.BuildInfo.getInstance().getBuildNumber() ) {
			
			
			Runnable task = new Runnable () {
				
				
				public void run() {
					
					upgradeClient();
				}
				
			};
			// The wait cursor stays on until upgradeClient clears it, or until the process exits
			// after it starts the updater.
			app.util.CommonUtils.setWaitCursor(this, true);
			
			new Thread(task).start();
			
			
		} else  {
			app.util.CommonUtils.showMessage( this,  LocalizedManager.getInstance().getMessage("MSG_NO_VERSION_AVAILABLE")); 
		}
	}

	/**
	 * Fetches the profile from the server and merges it into the given profile.
	 * The given profile is saved when the merge changed it.
	 * 
	 * @return true if the profile was saved. 
	 */
	private boolean mergeServerProfile(ClientProfile2 oneProfile) {

		// Merges the server copy of the selected profile into oneProfile and saves it locally when
		// mergeFrom reports a change.
		String fetchedProfile = fetchSelectedProfileFromServer();        
		boolean modified = false;
		// Replies of ten characters or fewer are not parsed, and the result stays false.
		if (fetchedProfile.length() > 10 ) {
			ClientProfile2 tempProfile = new ClientProfile2(null);
			tempProfile.loadFromXml( fetchedProfile );
			
			if ( oneProfile.mergeFrom(tempProfile, true, false)) {
				oneProfile.save(false);
				modified = true;
			}
			
		}
		
		
		return modified;
	}
 
	 
	/**
	 * Checks if the top-level of the given folder exists on the server
	 * @return false if the top level folder doesn't exist, true in all other cases
	 */
	private boolean topLevelFolderExists(BackupSelectionEntry oneHolder) {
		
		// Asks the server for the file list of the entry's server path to find out whether
		// anything is stored there.
		SyncriServerClient cUtils = new SyncriServerClient();
		
		try {
		
			String answer = cUtils.fetchFileList(  serverUrlField.getText() ,
					getSelectedProfileName(),
					this.loginEmailField.getText(),
					new String(this.loginPasswordField.getPassword())  , 
					 "" , 
					oneHolder.getServerPath(), 
					false,
					false,
					2,
					false, 
					false, 
					false,
					0);
			
			// Only a definite empty answer counts as missing. A null answer and an IOException
			// both count as present, so refreshTree keeps the node when the server cannot tell.
			if (answer == null) {
				
				LoggingFW.log(30000,
						this, 
						ClientContext.getInstance().getLogPrefix() + "Answer is null inside checkIfATopLevelFolderExistOnServer. This should never happen" );

				return true;
			} else if (  answer.trim().length() == 0 ) {
				return false;
			} else {
				return true;
			}			
			
		} catch (IOException exc ) {
			LoggingFW.log(30000,
					this, 
					ClientContext.getInstance().getLogPrefix() + "Cannot ensure the existing of a top-level folder. Unable to retreive file list from server. " + exc.getMessage() );
			
			return true;
		}
		 
		
	}
 
 
    /**
     * VSS is offered only on Windows; createOptionsTabs disables its check box everywhere else.
     */
    private boolean isVssSupported() {
    	
    	if (! app.util.OsDetector.isWindows()) {
    		return false;
    	}
    	
    	return true;
    }
    
    
	
	/**
	 * Displays the About dialog
	 */
	private void openAboutDialog() {
		AboutDialog dlg = new AboutDialog(this) ;
		dlg.showDialog(); 		
	}

	/**
	 * If a backup is in progress, display a yes/no confirmation message
	 * 
	 * @return true if a backup is in progress and the user chose not to close the window, false otherwise
	 */
	private boolean confirmCloseDuringBackup() {
		
		// The backup button shows abortButtonText only while a backup runs, so any other caption
		// means there is nothing to confirm.
		if ( ! backupButton.getText().equals(abortButtonText) ) {
			return false;
		}
 
		String[] yesNo = new String[2];
		yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES");
		yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");
		 
		// On 'no' the close is cancelled by switching to DO_NOTHING_ON_CLOSE before JFrame acts on
		// the event, and the close listener then returns without changing the operation again.
		if (  ! app.util.CommonUtils.showYesNoDialog(this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), 
				LocalizedManager.getInstance().getMessage("PROMPT_BACKUP_IN_PROGRESS"), yesNo   )) {
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return true;
		}  
	
		return false;
	}


	/**
	 * Created on first use and kept; a click starts the new-profile flow on a worker thread
	 * through addProfile.
	 */
	private JButton getNewProfileButton() {
		
		if (newProfileButton == null) {
			newProfileButton = new JButton();
			newProfileButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_NEW_PROFILE"));
			setButtonIcon(newProfileButton, "images/new.gif");			
			newProfileButton.setPreferredSize(new Dimension(35, 35));

			newProfileButton.addMouseListener(new MouseAdapter() {

				public void mouseClicked(final MouseEvent event) {
					addProfile();

				}
			});
		}

		return newProfileButton;
	}

	/**
	 * @param addLabel - include Available profiles label in the top panel?
	 */
	private JComboBox<String> createProfileComboBox(boolean addLabel) {

		// The label is added only when new profiles may be added, as in getProfilePanel, which
		// then adds the combo as well.
		JLabel lblExistingProfiles = new JLabel("        " + LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_PROFILES") + ":");
		if (addLabel) {
			profilePanel.add(lblExistingProfiles);
		}

		
		profileComboBox.setPreferredSize(new Dimension(200, 23));

		final JFrame me = this;
		// Adding the first name to the empty model selects it and fires this listener while the
		// frame is still hidden; the visibility check skips the refresh then. Later switches reset
		// the server-existence cache and rebuild the tree for the newly selected profile, with a
		// forced quota fetch.
		profileComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (me.isVisible()) {
					// Reset the cached profile state so that it is checked again
					completedCount = 0;
					
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix() + "Resetting profile state to DONT_KNOW");
					
					refreshTree(false, false, true);

				}
			}

		});

		// An enabled save button means unsaved edits. The user is asked to save first; answering
		// no disables the button, which drops those edits, and the next click goes ahead without
		// another prompt.
		profileComboBox.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {

				// While there are unsaved changes, require the user to
				// save the settings before switching profiles
				if (saveButton.isEnabled()) {

					e.consume();
					saveButton.grabFocus();

					if (promptToSaveChanges(false) == 1) {
						saveButton.setEnabled(false);
					}

				}
			}

		});

		// The names are loaded after both listeners are attached.
		loadProfileNames();

		return profileComboBox;

	}

	/**
	 * Builds the bottom panel with the save, backup and restore buttons and the progress bar
	 */
	private Component createBottomPanel() {
		// Builds the save, backup and restore buttons with a hidden progress bar and status label
		// above them; setIdleState shows the bar while work runs.
		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(10, 75));
		bottomPanel.setLayout(new BorderLayout());
		JPanel statusBarPanel = new JPanel();
		JPanel backupButtonPanel = new JPanel();

		bottomPanel.add(statusBarPanel, BorderLayout.NORTH);
		bottomPanel.add(backupButtonPanel, BorderLayout.CENTER);

		saveButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		backupButton = new JButton(backupButtonText);
		restoreButton = new JButton(restoreButtonText);

		backupButton.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent arg0) {

				// The caption picks the action. The backup caption, or the synchronize caption
				// used for the other directions, starts a threaded full backup; the abort caption
				// requests an abort. The aborting caption matches neither branch, so extra clicks
				// do nothing.
				if (backupButton.getText().equals(backupButtonText) || backupButton.getText().equals(cancelButtonText)) {

					startBackup(null, null, false, false, true, false);

				} else if (backupButton.getText().equals(abortButtonText)) {
					setAbortingState();
				}

			}
		});

		saveButton.addActionListener(new ActionListener() {

			public void actionPerformed(final ActionEvent arg0) {

				saveProfile(true);
			}
		});

		saveButton.setToolTipText("Click here to save the current profile settings");
		backupButton.setToolTipText(backupToolTipText);

		restoreButton.setToolTipText("Click here to restore every file that is backed up");
		restoreButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// setIdleState changes this caption to abortButtonText during a restore, so a
				// second click requests an abort instead of a new restore.
				if (restoreButton.getText().equals(restoreButtonText)) {
					confirmRestore();
				} else {
					abortRestore();
				}

			}
		});

		setButtonIcon(saveButton, "images/save.gif");
		setButtonIcon(backupButton, "images/backup.gif");
		setButtonIcon(restoreButton, "images/restore.gif");

		Dimension preferredSize = new Dimension(135, 30);
		saveButton.setPreferredSize(preferredSize);
		backupButton.setPreferredSize(preferredSize);
		restoreButton.setPreferredSize(preferredSize);

		// Starts disabled. Any edit enables it, and refreshTree and a successful save disable it,
		// so its state is the unsaved-changes flag that promptToSaveChanges checks.
		saveButton.setEnabled(false);

		backupButtonPanel.add(saveButton);
		backupButtonPanel.add(backupButton);
		backupButtonPanel.add(restoreButton);

		// Progress Bar
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		statusLabel = new JLabel();
		statusBarPanel.add(progressBar);
		statusBarPanel.add(statusLabel);
		statusLabel.setText(" ");
		// Hidden until setIdleState switches to the running state.
		progressBar.setVisible(false);
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		return bottomPanel;
	}

	/**
	 * Builds the header once: an exit button, the new-profile button and the profile combo when
	 * branding allows adding profiles, and a branding image as background when one is configured.
	 */
	private JPanel getProfilePanel() {

		if (profilePanel == null) {
			
			String brandingImage = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image", "");            
			
			
			String brandingBkColor = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.bkColor", "");            
		 
			boolean rightAlign = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image.rightAlign", "false").equals("true");            
			 
			
			// An empty image property gives a plain panel; otherwise ImagePanel draws the image
			// with the configured background colour and alignment.
			if (brandingImage == null || brandingImage.length() == 0) {
				profilePanel = new JPanel();
			} else {
				profilePanel = new app.panel.ImagePanel(brandingImage, brandingBkColor,true, rightAlign);
			}
			FlowLayout layout = new FlowLayout();
			layout.setAlignment(FlowLayout.LEFT);

			profilePanel.setLayout(layout);

			// Add exit button always
			profilePanel.add(getExitButton());
 
			boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
			if (newProfilesCanBeAdded) {
				profilePanel.add(getNewProfileButton());
			}

			// The combo is always created, so its listeners are attached and the names loaded even
			// when it is not placed on the panel.
			JComboBox<String> availableProfiles = createProfileComboBox(newProfilesCanBeAdded);

			if (newProfilesCanBeAdded) {
				profilePanel.add(availableProfiles);
			}

		}

		return profilePanel;
	}

	/**
	 * Lays out the connection fields with absolute positions. Each row sits at TOP_GUTTER +
	 * VERT_SPACING × row, so rows 0 to 4 start at y 10, 33, 56, 79 and 102 and the options tabs at
	 * 125. Labels sit at x 10 and fields at x 150.
	 */
	private Component createCenterPanel() {

		final JPanel centerPanel = new JPanel();

		final int FIRST_COLUMN_X = 10;
		final int SECOND_COLUMN_X = 150;

		final int VERT_SPACING = 23;
		final int TOP_GUTTER = 10;

		final int LABEL_WIDTH = 270;

		// With a null layout every child needs the explicit location and size set below.
		centerPanel.setLayout(null);  

		int currentVerticalLine = 0;


		profileNameLabel = new JLabel(LocalizedManager.getInstance().getMessage("LBL_PROFILE_NAME") + ": "); 
		profileNameLabel.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		profileNameLabel.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		profileNameField = new JTextField(getSelectedProfileName());
		profileNameField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		profileNameField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		profileNameField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_PROFILE_NAME"));
		// The profile name follows the combo and cannot be edited here.
		profileNameField.setEditable(false);


		currentVerticalLine++;
		
		JLabel lblServer = new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ": ");
		lblServer.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblServer.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverUrlField = new JTextField("http://");
		serverUrlField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		serverUrlField.setSize(LABEL_WIDTH + 40, LookAndFeelInstaller.controlHeight);
		
		// When branding forbids changing the server URL the field is read-only and gets no key
		// listener, so it cannot mark the profile as changed.
		if ( ClientBranding.getInstance().allowModifyingServerUrl() ) {
			
			serverUrlField.setToolTipText( LocalizedManager.getInstance().getMessage("TTP_REMOTE_URL"));
			serverUrlField.addKeyListener(this);
		} else {
			serverUrlField.setEditable(false);			
		}

		

		currentVerticalLine++;
		
		JLabel lblUserEmail = new JLabel( LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ": ");
		lblUserEmail.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblUserEmail.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		loginEmailField = new JTextField("");
		loginEmailField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		loginEmailField.setSize(LABEL_WIDTH + 40, LookAndFeelInstaller.controlHeight);

		loginEmailField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LOGIN_EMAIL"));
		loginEmailField.addKeyListener(this);

		currentVerticalLine++;

		JLabel lblPassword = new JLabel(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD")+ ": ");
		lblPassword.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblPassword.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		loginPasswordField = new JPasswordField("");
		loginPasswordField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		loginPasswordField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		loginPasswordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LOGIN_PWD"));
		loginPasswordField.addKeyListener(this);

		currentVerticalLine++;

		JLabel lblServerPath = new JLabel(LocalizedManager.getInstance().getMessage("LBL_REMOTE_PATH") + ": ");
		lblServerPath.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		lblServerPath.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverPathField = new JTextField("");
		serverPathField.setLocation(SECOND_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);
		serverPathField.setSize(LABEL_WIDTH, LookAndFeelInstaller.controlHeight);
		serverPathField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_REMOTE_PATH"));
		serverPathField.setEditable(false);
		serverPathField.addKeyListener(this);

		JButton testButton = new JButton("");
		
		
		// Placed 10 px right of the password field and 2 px above it: x = 150 + 270 + 10 = 430 and
		// y = 79 − 2 = 77.
		testButton.setLocation(loginPasswordField.getX() + loginPasswordField.getWidth() + 10 , loginPasswordField.getY()-2);
		testButton.setSize(24, 24);

		testButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TEST_CONNECTIVITY"));
		setButtonIcon(testButton, "images/test.gif");
	 
		testButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {

				testConnection();
			}
		});

		// Server path
		boolean showServerPath = ClientProfile.getInstance().isShowServerPath(); 

		// The tabs take row 5 whether or not the server path row is shown.
		currentVerticalLine++;

		tabbedPane = createOptionsTabs();
		// Location
		tabbedPane.setLocation(FIRST_COLUMN_X, TOP_GUTTER + VERT_SPACING * currentVerticalLine);

		// Size
		if (app.util.OsDetector.isWindows()) {
			// Windows gets 500 px × (controlHeight + 170); other systems get 630 px ×
			// (controlHeight + 190).
			tabbedPane.setSize(LABEL_WIDTH + 230, LookAndFeelInstaller.controlHeight + 170);
		} else {
			tabbedPane.setSize(LABEL_WIDTH + 360, LookAndFeelInstaller.controlHeight + 190);
		}

		// Update the fields when the server URL or the login field loses the focus
		FocusListener focusListener = new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			// Leaving the URL or login field trims the login, fills %USER_NAME% in the URL and
			// strips a trailing '/' and '/app'.
			public void focusLost(FocusEvent e) {
				normalizeUrlFields();

			}

		};

		serverUrlField.addFocusListener(focusListener);
		loginEmailField.addFocusListener(focusListener);

		// Add all the controls
		centerPanel.add(profileNameLabel);
		centerPanel.add(profileNameField);

		centerPanel.add(lblServer);
		centerPanel.add(serverUrlField);

		
		// Server path is shown only when enabled
		if (showServerPath) {
			// The server path label and field are added only when ClientProfile allows it; the
			// field exists either way and showSelectedFolder still writes to it.
			centerPanel.add(lblServerPath );
			
		}
		
		centerPanel.add(lblUserEmail);
		centerPanel.add(loginEmailField);

		centerPanel.add(lblPassword);
		centerPanel.add(loginPasswordField);
		
		// Server path is shown only when enabled
		if (showServerPath) {
			centerPanel.add(serverPathField);
			
		}
		
		centerPanel.add(testButton);
		centerPanel.add(tabbedPane);

		
		return centerPanel;
	}
	public static String sharedValue;
	public static String sharedText;
	public static String sharedName;
	private JCheckBox fridayBox;
	private JCheckBox mondayBox;
	private JCheckBox saturdayBox;
	private JCheckBox sundayBox;
	private JCheckBox thursdayBox;
	private JCheckBox tuesdayBox;
	private JCheckBox wednesdayBox;
	private JComboBox<String> choiceComboBox;
	private int previousIndex = -1;
	private boolean changed = false;
	private JLabel retypePasswordLabel;
	/**
	 * Pattern built by buildRansomwareInfo in refreshTree; buildFilter puts it in front of the
	 * entry's own selection filter.
	 */
	private FileMetaInfo dynamicExclusions;
	private JTextArea messageArea;
	private JComboBox<String> endHourCombo;
	/**
	 * Selection filter that the server sends with the quota. It is reset to empty before each
	 * quota fetch, and buildFilter appends it.
	 */
	private String selFilterFromServer = "";

	/**
	 * Creates the scheduler, advanced and encryption tabs, each only when branding allows it,
	 * together with the controls they contain. The advanced and encryption controls are created
	 * even when their tab is left out, because other methods read them.
	 */
	private JTabbedPane createOptionsTabs() {
		mainPanel = new JPanel();
		JPanel advancedPanel = new JPanel();
		JPanel encryptionPanel = new JPanel();
		JTabbedPane tab = new JTabbedPane();

		ImageIcon schedulerIcon = null, advancedIcon = null, encryptionIcon = null;
		// A missing image makes getResource return null and the ImageIcon constructor throw
		// NullPointerException. The catch leaves the remaining icons null, and those tabs show
		// without icons.
		try {
			schedulerIcon = new ImageIcon(getClass().getClassLoader().getResource("images/scheduler.gif" ) );
			advancedIcon  = new ImageIcon(getClass().getClassLoader().getResource("images/advanced.gif" ) );
			encryptionIcon = new ImageIcon(getClass().getClassLoader().getResource("images/lock.gif"));
		}catch(NullPointerException e) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Unable to locate images for tabs. ");
		}

		// The scheduler may already exist; otherwise it is created here, because both the schedule
		// tab and later schedule calls use it.
		if( scheduler == null )
			scheduler = ScheduleManagerFactory.createScheduleManager();

		if(scheduler.isSchedulerAvailable() && ClientBranding.getInstance().allowSchedulerOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_SCHEDULER"), schedulerIcon, mainPanel, LocalizedManager.getInstance().getMessage("TTP_SCHEDULING_OPTION"));

			// Feature 15 selects the card editor, which stores the schedule in the profile;
			// otherwise the button editor works through the scheduler's own entries.
			if(SyncrifyClient.getInstance().supportsPlatform( 15 )) {
				buildScheduleTypePanel();
			}else {
				buildScheduleEditorButtons();
			}
		}

		if(ClientBranding.getInstance().allowAdvancedOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_ADVANCED"), advancedIcon, advancedPanel, LocalizedManager.getInstance().getMessage("TTP_TAB_ADVANCED"));
		}

		if(ClientBranding.getInstance().allowEncryptionOptions()) {
			tab.addTab( LocalizedManager.getInstance().getMessage("TAB_ENCRYPTION"), encryptionIcon, encryptionPanel, LocalizedManager.getInstance().getMessage("TTP_TAB_ENCRYPTION"));
		}

		//************************* advancedPanel
		GridLayout gridLayout = new GridLayout(6, 0);
		// Six rows of two controls each: GridLayout with zero columns derives the column count
		// from the rows, and the controls are added in pairs below.
		advancedPanel.setLayout(gridLayout);

		encryptionPanel.setLayout(null);

		// Ticking encryption asks whether to read more about it and enables the password fields.
		encryptionCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_ENCRYPTION"));
		encryptionCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEncryptionControls(true);
				saveButton.setEnabled(true);
			}
		});


		sendEmailCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SEND_EMAIL"));
		compressCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_COMPRESS_DATA"));
		deleteFromServerBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_DELETE_FILES"));
		emailRecipientsField = new JTextField("");
		versioningCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_VERSIONING"));
		twoWaySyncCheckBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		vssBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_USE_VSS"));

		// Combo box with the three direction choices
		Vector<String> directions = new Vector<>(3);
		// The index order matters: 0 client to server, 1 two-way, 2 server to client. The index is
		// stored as the profile's direction, populateControls ties index 1 to the two-way box, and
		// backupFolderNow forces 2 for the duration of a folder restore.
		directions.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
		directions.add(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		directions.add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));
		backupDirectionCombo = new JComboBox<String>(directions);

		// Disabled outside Windows, so the box cannot be ticked there.
		vssBox.setEnabled(isVssSupported());

		JLabel lblWhatIsVersioning = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVersioning.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsVersioning.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVersioning.htm");
			}});
		lblWhatIsVersioning.setForeground(Color.blue);
		lblWhatIsVersioning.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVersioning.setLocation(140, 10);
		lblWhatIsVersioning.setSize(130, 20);

		JLabel lblWhatDirection = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatDirection.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatDirection.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDirection.htm");
			}});
		lblWhatDirection.setForeground(Color.blue);
		lblWhatDirection.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatDirection.setLocation(140, 10);
		lblWhatDirection.setSize(130, 20);

		JLabel lblWhatIsVSS = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVSS.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsVSS.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyVSS.htm");
			}});
		lblWhatIsVSS.setForeground(Color.blue);
		lblWhatIsVSS.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVSS.setLocation(140, 10);
		lblWhatIsVSS.setSize(130, 20);

		emailRecipientsField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_EMAIL_RECIPIENTS"));
		sendEmailCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_SEND_EMAIL"));
		compressCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_COMPRESS_DATA"));
		deleteFromServerBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE"));
		versioningCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING"));
		twoWaySyncCheckBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_TWO_WAY_SYNC"));
		vssBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_USE_VSS"));

		vssBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onVssToggled(e);
			}});
		sendEmailCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
				emailRecipientsField.setEditable(sendEmailCheckBox.isSelected());
			}});
		compressCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
			}});
		deleteFromServerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton.setEnabled(true);
			}});
		versioningCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveButton.setEnabled(true);
			}});
		twoWaySyncCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Two-way sync clears 'delete from server'.
				if(twoWaySyncCheckBox.isSelected()) {
					deleteFromServerBox.setSelected( false );
				}
				saveButton.setEnabled(true);
			}});

		backupDirectionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) { 
				if( updatingControls == true ) return;	// If updating GUI, we dont need anything below done

				// A direction chosen by the user changes the backup caption and shows or hides
				// restore.
				updateScheduleControls();
				saveButton.setEnabled(true);
			}
		});

		// Every keystroke in the recipients field marks the profile as changed.
		emailRecipientsField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				saveButton.setEnabled(true);
			}});

		JPanel dirHolder = new JPanel();
		FlowLayout flay = new FlowLayout();
		flay.setAlignment(FlowLayout.LEFT);	
		dirHolder.setLayout(flay);
		dirHolder.add(new JLabel(LocalizedManager.getInstance().getMessage("LBL_DIRECTION")));
		dirHolder.add(backupDirectionCombo);

		JButton additionalOptions = new JButton (LocalizedManager.getInstance().getMessage("BTN_MORE"));
		setButtonIcon(additionalOptions, "images/additionalOptions.gif");

		JPanel lastPanel = new JPanel();
		lastPanel.setLayout(new BorderLayout());
		lastPanel.add(lblWhatIsVSS, BorderLayout.WEST);
		lastPanel.add(additionalOptions, BorderLayout.EAST);

		additionalOptions.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				editAdvancedSettings();
			}});

		advancedPanel.add(dirHolder);
		advancedPanel.add(lblWhatDirection);
		advancedPanel.add(deleteFromServerBox);
		advancedPanel.add(new JLabel("   "));

		advancedPanel.add(sendEmailCheckBox);
		advancedPanel.add(emailRecipientsField);

		advancedPanel.add(compressCheckBox);
		advancedPanel.add(new JLabel ("   "));

		advancedPanel.add(versioningCheckBox);
		advancedPanel.add(lblWhatIsVersioning);

		advancedPanel.add(vssBox);
		advancedPanel.add(lastPanel);

		//************************* EncryptionPanel
		encPasswordLabel   = new JLabel(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD") + ":");
		retypePasswordLabel = new JLabel(LocalizedManager.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD") + ":");

		passwordField   = new JPasswordField();
		confirmPasswordField = new JPasswordField();

		JLabel lblWhatIsThis = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsThis.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent arg0) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
			}});
		lblWhatIsThis.setForeground(Color.blue);
		lblWhatIsThis.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsThis.setLocation(180, 10);
		lblWhatIsThis.setSize(130, 20);

		// The encryption tab uses absolute positions: the check box at y 10, the password at y 35
		// and the confirmation at y 60, with the fields at x 80.
		encryptionCheckBox.setLocation(	10, 10);  encryptionCheckBox.setSize( 170, 20);
		encPasswordLabel.setLocation(	15, 35);    encPasswordLabel.setSize( 200, 20);
		passwordField.setLocation(		80, 35);       passwordField.setSize( 200, 20);
		retypePasswordLabel.setLocation(	15, 60);  retypePasswordLabel.setSize( 200, 20);
		confirmPasswordField.setLocation(	80, 60);  confirmPasswordField.setSize( 200, 20);

		// Typing the password marks the profile as changed through keyReleased.
		passwordField.addKeyListener(this);
		passwordField.addKeyListener(this);
		passwordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TXT_ENC_PASSWORD"));
		confirmPasswordField.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_TXT_RETYPE_ENC_PASSWORD"));

		encryptionPanel.add(encryptionCheckBox);
		encryptionPanel.add(encPasswordLabel);
		encryptionPanel.add(passwordField);
		encryptionPanel.add(retypePasswordLabel);
		encryptionPanel.add(confirmPasswordField);
		encryptionPanel.add(lblWhatIsThis);
		// Sets the starting enabled state of the password widgets without asking the encryption
		// question.
		updateEncryptionControls(false);

		return tab;
	}

	/**
	 * Tree on the left, settings on the right; the divider starts 250 px from the left and can be
	 * collapsed with one click.
	 */
	private Component createSplitPane() {

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createFileTreePanel(), createOptionsPanel());
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(250);

		return splitPane;
	}

	/**
	 * Daily schedule card: seven day boxes plus the hour and minute combos, laid out by
	 * TimeOptions. startHourCombo holds the hour and endHourCombo the minute, as
	 * showProfileSchedule and saveProfile use them.
	 */
	private JPanel createSchedulePanel( ) {

		JPanel srvSchedPanel = new JPanel();

		// Weekday check boxes for the schedule; the panel is built with the short day descriptions

		TimeOptions theGuy = new TimeOptions();
		// Preferred size handed to TimeOptions for the card.
		Dimension nullDimension = new Dimension(350, 250);

		sundayBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
		mondayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
		tuesdayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
		wednesdayBox  = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
		thursdayBox = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
		fridayBox   = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
		saturdayBox  = new JCheckBox (LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));
		srvSchedPanel = theGuy.buildPanel( sundayBox, mondayBox, tuesdayBox, wednesdayBox, 
				thursdayBox, fridayBox, saturdayBox, startHourCombo, endHourCombo, nullDimension, false );

		// Any change to a day or to the time recomputes the next-run label from the ticked days
		// and enables saving; the profile file changes only when saveProfile runs.
		ActionListener theListener = new ActionListener() {
			public void actionPerformed(ActionEvent e ) { 
				saveSchedule(); 
				saveButton.setEnabled(true);
			}
		};

		sundayBox.addActionListener  (theListener);	 mondayBox.addActionListener   (theListener);
		tuesdayBox.addActionListener  (theListener);	 wednesdayBox.addActionListener  (theListener);
		thursdayBox.addActionListener(theListener);     fridayBox.addActionListener   (theListener);
		saturdayBox.addActionListener (theListener);
		startHourCombo.addActionListener (theListener);
		endHourCombo.addActionListener (theListener);

		return srvSchedPanel;
	}

	/**
	 * Card shown for the disabled type; it holds only a heading.
	 */
	private JPanel createDisabledSchedulePanel( ) {
		JPanel srvSchedPanel = new JPanel();
		JLabel lblDisabled = new JLabel ("<html><b><h2>" + LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_DISABLED") + "</h2></b></html>");

		srvSchedPanel.add(lblDisabled);
		return srvSchedPanel;
	}

	/**
	 * Created on first use. A click posts WINDOW_CLOSING, so exiting goes through the same checks
	 * as closing the window from its title bar.
	 */
	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_EXIT"));	
			setButtonIcon(exitButton, "images/exit.gif");

			exitButton.setPreferredSize(new Dimension(35, 35));
			exitButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					postWindowClosing();
				}
			});

		}
		return exitButton;
	}

	/**
	 * Builds the listing filter for the folder being expanded from three parts: the dynamic
	 * exclusion pattern with '^' in front, the entry's own selection filter, and the server's
	 * filter, joined with '|'. A pattern p, an entry filter *.tmp and a server filter *.bak give
	 * '^p|*.tmp|*.bak'. Null means no filter.
	 */
	private ExtensionFileFilter buildFilter() {
		try {
			// selectedFolderIndex has to point at the entry being expanded, which onTreeWillExpand
			// arranges first. An index of -1 makes get throw, the catch returns null, and the
			// folder is then listed unfiltered.
			BackupSelectionEntry holder = includedFolders.get(selectedFolderIndex);
			String selFilter = holder.getSelectionFilterOrEmpty();

			if(dynamicExclusions != null && 
					dynamicExclusions.getPattern() != null && 
					dynamicExclusions.getPattern().length() > 0) {
				String exclusionFilter = "^" + dynamicExclusions.getPattern();
				if(selFilter == null || selFilter.trim().length() == 0) {
					selFilter = exclusionFilter;
				}else {
					selFilter = exclusionFilter + "|" + selFilter;
				}
			}

			// Without a local filter the server's filter is used alone; otherwise it is appended.
			if( selFilter.trim().length() == 0 ) {
				selFilter = selFilterFromServer;
			}else {
				selFilter += "|" + selFilterFromServer;
			}

			// A blank result returns null, and fillTree then lists every file.
			if( selFilter.trim().length() == 0 ) {
				return null;
			}else {
				return new SelectionFilterParser().parse( selFilter , 3);
			}
		} catch (Throwable e) {
			// Any parse or index error is logged with its stack trace, and the folder is listed
			// unfiltered.
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			return null;
		}
	}

	/** 
	 * Configures selection, rendering and mouse handling of the backup tree
	 */
	private void initTreeListeners() {
		// Single selection keeps getSelectionPath meaningful for every action in the popup menu.
		backupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		backupTree.setCellRenderer(new FileTreeCellRenderer());

		backupTree.setShowsRootHandles(true);

		backupTree.addTreeWillExpandListener(this);

		backupTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e1) {
				// A right click first selects the nearest row, so the popup menu that follows acts
				// on the row under the mouse.
				if(SwingUtilities.isRightMouseButton(e1)) {
					int row = backupTree.getClosestRowForLocation(e1.getX(), e1.getY());
					backupTree.setSelectionRow(row);
				}
				
				// Clicks outside any row are ignored.
				int selRow = backupTree.getRowForLocation(e1.getX(), e1.getY());
				if (selRow == -1) return;
				
				if (e1.getClickCount() == 1) {
					Rectangle rect = backupTree.getRowBounds(selRow);
					TreePath selPath = backupTree.getPathForLocation(e1.getX(), e1.getY());
					// A single click in the leftmost 20 px of a row toggles the node's inclusion
					// through refreshNodeStatus. Any single click on a row also shows that node's
					// status and server path.
					if (e1.getX() > rect.x && e1.getX() < rect.x + 20) { // Click on the leftmost 20 pixels of the row
						refreshNodeStatus(selPath);
					}
					showSelectedFolder(selPath);
				}
			}
		});
	}

	/**
	 * Interval card: a minutes field at x 170 and y 80 with labels around it, all absolutely
	 * positioned. saveProfile stores the value as scheduler minutes and replaces text that is not
	 * an integer with 0.
	 */
	private JPanel createIntervalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(null);

		JLabel heading = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_INTERVAL") + "</b></html>", SwingConstants.LEFT);
		heading.setSize(heading.getPreferredSize());
		heading.setLocation(50, 10);
		panel.add(heading);

		int horizontalPoint = 50, verticalPoint = 20;
		JLabel lblHeading = new JLabel(LocalizedManager.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
		lblHeading.setBounds(horizontalPoint, verticalPoint, 280, 90);

		verticalPoint = 80;
		JLabel lblRun = new JLabel(LocalizedManager.getInstance().getMessage("LBL_RUNS_EVERY") + " ");
		lblRun.setSize(lblRun.getPreferredSize());
		lblRun.setLocation(horizontalPoint, verticalPoint);

		intervalField = new JTextField();
		intervalField.setSize(intervalField.getPreferredSize());
		intervalField.setBounds(horizontalPoint + 120, verticalPoint, 40, 20);
		intervalField.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				saveButton.setEnabled(true);
			}});

		JLabel lblHr = new JLabel(" minutes ");
		lblHr.setSize(lblHr.getPreferredSize());
		lblHr.setLocation(horizontalPoint + 160, verticalPoint);

		panel.add(lblHeading);
		panel.add(lblRun);
		panel.add(intervalField);
		panel.add(lblHr);

		return panel;
	}

	/**
	 * Minutes for interval scheduling. createIntervalPanel creates it, saveProfile reads it and
	 * showProfileSchedule writes it.
	 */
	private JTextField intervalField;

	// A server profile with this name means the profile limit has been reached


	private BackupOptions advancedOptionsPanel;

	/**
	 * Remove-entry item of the tree popup; updateMenuVisibility shows it only for level-one
	 * entries.
	 */
	private JMenuItem removeEntryMenuItem;

	/** Set once the shared data folder menu item has been added to the tools menu **/
	private boolean sharedDataFolderMenuAdded = false;

	// Popup menu items
	private JMenu backupMenu;
	private JMenuItem blockDiffMenuItem;
	private JMenuItem fileDiffMenuItem;
	private JMenuItem exploreMenuItem;
	private JMenuItem modifyPluginMenuItem;
	private JMenuItem resetMenuItem;
	private JMenu restoreMenu;
	private JMenuItem restoreFolderMenuItem;
	private JMenuItem restoreVersionMenuItem;
	private JMenuItem restoreFileMenuItem;
	private JMenuItem backupSelectedMenuItem;
	private JMenuItem selectionFilterMenuItem;
	private JMenuItem sharedDataFolderMenuItem;

	private JMenuItem enabledMenuItem;
	private JMenuItem runBackupMenuItem;

	// Names of the profiles shown in the profile combo box


	private JTextArea descriptionArea;

	private JMenu pluginMenu;

	String disabledLabel;

	/**
	 * Part of the init method. It builds the menu bar
	 */
	private void buildMenuBar() {

		// Initialize the menu bar
		menuBar = new JMenuBar();
		// Builds the File, Tools and Help menus. Every item and its listener is created, but items
		// that branding or the platform rules out are not added to any menu.
		JMenu fileMenu = new JMenu(LocalizedManager.getInstance().getMessage("MENU_FILE")); //$NON-NLS-1$
		JMenu toolsMenu = new JMenu(LocalizedManager.getInstance().getMessage("MENU_TOOLS")); //$NON-NLS-1$
		JMenu helpMenu = new JMenu(LocalizedManager.getInstance().getMessage("MENU_HELP")); //$NON-NLS-1$

		JMenuItem exitItem = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_EXIT")); //$NON-NLS-1$
		JMenuItem addProfileItem = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_ADD_PROFILE")); //$NON-NLS-1$
		JMenuItem openBrowser = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_OPEN_BROWSER")); //$NON-NLS-1$
		JMenuItem usingSyncrify = new JMenuItem(LocalizedManager.getInstance().getPatternMessage("MENU_USING_SYNCRIFY", ClientBranding.getInstance().getAppTitle("Syncrify Client"))); //$NON-NLS-1$
		JMenuItem aboutSyncrify = new JMenuItem(LocalizedManager.getInstance().getPatternMessage("MENU_ABOUT_SYNCRIFY", ClientBranding.getInstance().getAppTitle("Syncrify Client"))); //$NON-NLS-1$
		JMenuItem openDataFolder = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_OPEN_DATA_FOLDER")); //$NON-NLS-1$
		JMenuItem encdecFiles = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_ENCRYPT_DECRYPT_FILES")); //$NON-NLS-1$
		JMenuItem initialSeeding = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_INITIALIZE_SEEDING")); //$NON-NLS-1$
		resetMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_RESET_RWP")); //$NON-NLS-1$
		JMenuItem mnuOptions = new JMenuItem (LocalizedManager.getInstance().getMessage("MENU_OPTIONS")); //$NON-NLS-1$
		sharedDataFolderMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_SHARED_DATA_FOLDER")); //$NON-NLS-1$

		JMenuItem checkForUpdates = new JMenuItem (LocalizedManager.getInstance().getMessage("MENU_CHECK_FOR_UPDATES")); //$NON-NLS-1$

		// Delete older versions
		JMenuItem deleteOlderVersions = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_REMOVE_VERSION")); //$NON-NLS-1$
		JMenuItem deleteEveryFileFromServer = new JMenuItem(LocalizedManager.getInstance().getMessage("MENU_DELETE_ALL_FILE")); //$NON-NLS-1$
		// The caption starts as the register text; updateBackupButtonLabel swaps it on Mac after
		// querying the service.
		enabledMenuItem = new JMenuItem(enabledLabel);
		JMenu utilities = new JMenu(LocalizedManager.getInstance().getMessage("MENU_UTILITIES")); //$NON-NLS-1$

		utilities.add(deleteOlderVersions);
		// The delete-all item appears only when the allow.file.removal.from.server system property
		// is 'true'.
		if (System.getProperty("allow.file.removal.from.server", "false").equals("true")) utilities.add(deleteEveryFileFromServer);
		// The service item is added to the menu only on Linux.
		if (OsDetector.isLinux()) utilities.add(enabledMenuItem);
		
		
		JMenuItem forDebugging = new JMenuItem("Debugging"); //$NON-NLS-1$

		// Specify icons to menu items
		setMenuItemIcon(exitItem, "images/exit16.gif"); //$NON-NLS-1$
		setMenuItemIcon(addProfileItem, "images/new16.gif"); //$NON-NLS-1$
		setMenuItemIcon(openBrowser, "images/browse.gif"); //$NON-NLS-1$
		setMenuItemIcon(usingSyncrify, "images/help.gif"); //$NON-NLS-1$
		setMenuItemIcon(aboutSyncrify, "images/appicon16.gif"); //$NON-NLS-1$
		setMenuItemIcon(openDataFolder, "images/folder_closed_16.gif"); //$NON-NLS-1$
		setMenuItemIcon(encdecFiles, "images/lock.gif"); //$NON-NLS-1$
		setMenuItemIcon(initialSeeding, "images/seeding.gif"); //$NON-NLS-1$
		setMenuItemIcon(mnuOptions, "images/httpProxy.gif"); //$NON-NLS-1$
		setMenuItemIcon(resetMenuItem, "images/reset.gif"); //$NON-NLS-1$

		setMenuItemIcon(sharedDataFolderMenuItem, "images/switchToShared.gif"); //$NON-NLS-1$
		setMenuItemIcon(checkForUpdates, "images/updates.gif"); //$NON-NLS-1$
		setMenuItemIcon(utilities, "images/utilities.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteOlderVersions, "images/deleteVersions.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteEveryFileFromServer, "images/deleteAllFiles.gif"); //$NON-NLS-1$
		setMenuItemIcon(enabledMenuItem, "images/preScript.gif"); //$NON-NLS-1$


		// The item's current caption tells onSchedulerMenuSelected whether to register or
		// unregister.
		enabledMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onSchedulerMenuSelected(false, enabledMenuItem.getText());
			}
		});

		forDebugging.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
			}
		});
		
		checkForUpdates.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				checkForUpdate();
			}
		});

		deleteOlderVersions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				deleteOlderVersionsFromServer();
			}
		});
		deleteEveryFileFromServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				deleteAllFilesFromServer();
			}
		});

		// Moves the data folder to the shared location after a confirmation.
		sharedDataFolderMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				confirmDiskMove();
			}
		});
		
		exitItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				postWindowClosing();
			}
		});
		addProfileItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addProfile();
			}
		});
		openDataFolder.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openDataFolder();
			}
		});
		openBrowser.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openUrl(getServerUrl2(true));
			}
		});
		usingSyncrify.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openUrl(ClientBranding.getInstance().getHelpUrl());
			}
		});
		aboutSyncrify.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openUrl(ClientBranding.getInstance().getAboutUrl());
			}
		});
		// showAboutDialog opens EncryptDecryptDialog for this item.
		encdecFiles.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				showAboutDialog();
			}
		});
		initialSeeding.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent arg0) {
				startSeedingInBackground();
			}
		});
		mnuOptions.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent arg0) {
				showOptionsDialog();
			}
		});
		resetMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent arg0) {
				resetThisComputer();
			}
		});

		// 1- Create File Menu
		if (ClientBranding.getInstance().allowAddingProfiles()) fileMenu.add(addProfileItem);
		fileMenu.add(openBrowser);
		fileMenu.add(openDataFolder);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		// 2- Create Help Menu
		helpMenu.add(usingSyncrify);
		helpMenu.add(aboutSyncrify);

		// The time check is never true, so the check for updates item stays hidden
		if (OsDetector.isWindows() && System.currentTimeMillis()==0) {
			helpMenu.addSeparator();
			helpMenu.add(checkForUpdates);
		}
		
		// 3- Create Tools menu
		// 1- Encrypt/Decrypt menu item
		toolsMenu.add(encdecFiles);
		toolsMenu.addSeparator();

		// 2- Utilities menu
		toolsMenu.add(utilities);
		toolsMenu.add(initialSeeding);
		toolsMenu.add(mnuOptions);

		// 4- Reset menu item
		toolsMenu.add(resetMenuItem);

		// 5- Add the shared data folder menu item
		if ( !ClientEnvironment.getInstance().isCustomHomeConfigured() && (OsDetector.isWindows() || OsDetector.isLinux()) ) {
			// The shared-data item is offered only when no custom home folder is configured and
			// only on Windows or Linux; sharedDataFolderMenuAdded records that it was added.
			toolsMenu.addSeparator();
			toolsMenu.add(sharedDataFolderMenuItem);
			sharedDataFolderMenuAdded = true;
		}
		// Add everything to the menu bar
		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);
	}
	
	/**
	 * Runs createProfile on a new thread with the wait cursor on; the thread clears the cursor
	 * when createProfile returns.
	 */
	private void addProfile() {
		
		final JFrame me = this;
    		Runnable task = new Runnable(){
    			@Override
    			public void run(){
    				createProfile();
    				CommonUtils.setWaitCursor(me, false);
    			}
    		};

    		// Show the wait cursor and launch the thread
		CommonUtils.setWaitCursor(this, true);
		new Thread(task).start();
	}

	private void createProfile(){
		
		String profileName, userEmail, serverUrl, pwd;
    		// The dialog is prefilled with the URL field as typed (all hosts) and with the login
    		// and password of the profile currently shown.
    		serverUrl = getServerUrl2(false);
    		userEmail = loginEmailField.getText().trim();
		pwd = new String(loginPasswordField.getPassword());
		
    		NewProfileDialog dlg = new NewProfileDialog(this);
		
		// Cancelling the dialog returns here.
		if (!dlg.showDialog(serverUrl, userEmail, pwd)) return;
		profileName = dlg.getProfileName();
		serverUrl = dlg.getServerUrl();
		userEmail = dlg.getUserEmail();
		pwd = dlg.getPassword();
		
		// An empty name also cancels.
		if (profileName == null || profileName.length() == 0) {
			dlg.dispose();
			return;
		}
		
		CommonUtils.setWaitCursor(this, true);
		
		// Fetch a delegated token, if available
		String pwdToken = new SyncriServerClient().fetchDelegatedToken(serverUrl, userEmail, pwd);
		// When the server issues a delegated token, it replaces the password for all later calls
		// and is what ends up in the password field.
		if (pwdToken != null) {
			pwd = pwdToken;
		}
        
        // Spaces become underscores, as in getSelectedProfileName, so 'Home PC' is checked and
        // stored as 'Home_PC'.
        profileName = profileName.replace(' ', '_');
        
        StringBuffer errorBuffer = new StringBuffer();
        // A null list means the server could not be reached or refused the login; the details
        // collected in errorBuffer are not shown.
        List<String> availableProfileList = new SyncriServerClient().listProfileNames(serverUrl, userEmail, pwd, false, errorBuffer);
        if( availableProfileList == null ){
        		CommonUtils.showError( 
        				this,
        				LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", serverUrl));
        		CommonUtils.setWaitCursor(this, false);
        		dlg.dispose();
        		return;
        }

		boolean profileAlreadyExistsOnServer = false;
		boolean limitReached = false;
		StringBuffer buffer = new StringBuffer(1024);
		buffer.append(limitReachedMarker);
		
		// One pass over the server's profiles looks for the limit marker and for a profile of the
		// same name, both ignoring case; either match ends the loop.
		for( int i=0 ; i < availableProfileList.size() ; i++){
			
			String oneProfileOnServer = availableProfileList.get( i );
			if( oneProfileOnServer.trim().equalsIgnoreCase( buffer.toString() ) ){
				limitReached = true;
				break;
			}
			
			if( oneProfileOnServer.equalsIgnoreCase( profileName ) ) {
                profileAlreadyExistsOnServer = true;
                break;
            }
        }
        
        CommonUtils.setWaitCursor(this, false);
        
        if( limitReached ){
        		buffer.setLength(0);
        		// The error text is found through LocalizedManager.getHiddenKey(1) rather than a
        		// plain key.
        		buffer.append( LocalizedManager.getInstance().getMessage( LocalizedManager.getInstance().getHiddenKey(1) ));
            CommonUtils.showError( this, buffer.toString() );
            dlg.dispose();
            return;
        }

        // =========================================
        // Success. Create the profile
		// =========================================
		profileComboModel.addElement(profileName);
		// Selecting the new last item fires the combo listener. refreshTree finds no stored
		// profile under the new name and resets the form for it.
		profileComboBox.setSelectedIndex(profileComboModel.getSize() - 1);
		
		// Restore profile from the server
		if (profileAlreadyExistsOnServer && dlg.isForRestore()) {
			// Restoring maps the server's entries onto local paths. If the user cancels that
			// mapping, the new name is removed again and the first profile is selected.
			if (!restoreProfileFromServer(dlg.getServerUrl(), dlg.getUserEmail(), dlg.getPassword(), profileName)) {
				profileComboModel.removeElement(profileName);
				if( profileComboBox.getItemCount() > 0 ) profileComboBox.setSelectedIndex( 0 );
				saveButton.setEnabled(false);
				return ;
			}
		}
		
		// The connection values are written after the refresh above, which had reset the form.
		serverUrlField.setText(serverUrl);
		loginEmailField.setText(userEmail);
		loginPasswordField.setText(pwd);
		
		// With feature 15 the day/interval editor is cleared; otherwise the scheduler description
		// is fetched.
		if( SyncrifyClient.getInstance().supportsPlatform( 15 ) ){ 
			showProfileSchedule((ClientProfile2)null);
		}
		else {
			populateDescription();
		}

		// Fresh advanced options, so values of the profile shown before do not carry over.
		advancedOptionsPanel = new BackupOptions();

		// Update visibility of buttons
		updateScheduleControls();

		// Let the user know the profile has been created.
		CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("MSG_PROFILE_CREATED")); //$NON-NLS-1$
		dlg.dispose();
	}
	
	/**
	 * Part of the init method. It builds the backup tree panel
	 */
	private JPanel createFileTreePanel() {

		HeadingLabel lblFiles = new HeadingLabel();
		lblFiles.setText(" " + LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER")); //$NON-NLS-1$
		lblFiles.setHeadingColor(Color.gray);
		lblFiles.setPreferredSize(new Dimension(10, 26));
		
		// Create the components
		JScrollPane scrFiles = new JScrollPane();

		// Configure the layout of the main panel
		backupPanel.setLayout(new BorderLayout());
		// backupPanel comes from createComponents, which runs before buildFrame.
		backupPanel.add(lblFiles, BorderLayout.NORTH);
		backupPanel.add(scrFiles, BorderLayout.CENTER);
		
		// Put the tree in the scroll pane
		scrFiles.getViewport().add(backupTree);
		// The listeners are attached once the tree sits in its scroll pane.
		initTreeListeners();
		
		return backupPanel;
	}

	/**
	 * Part of the init method. It builds the option panel
	 */
	private JPanel createOptionsPanel() {
		
		HeadingLabel lblOptions = new HeadingLabel();
		lblOptions.setText(" " + LocalizedManager.getInstance().getMessage("LBL_OPTIONS_HEADER")); //$NON-NLS-1$
		lblOptions.setHeadingColor(Color.gray);
		lblOptions.setPreferredSize(new Dimension(10, 26));
			
		// bottomPanel, from createComponents, holds the heading, the settings form and the button
		// bar.
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(lblOptions, BorderLayout.NORTH);
		// The form is built before the button bar, so the save button does not exist yet while the
		// form is assembled; the form's listeners use it only later.
		bottomPanel.add(createCenterPanel(), BorderLayout.CENTER);
		bottomPanel.add(createBottomPanel(), BorderLayout.SOUTH);
		
		return bottomPanel;
	}

	/**
	 * Part of the init method. It builds the popup menu and attach it to the backup tree
	 */
	private void buildPopupMenu() {
		
		// Initialize the popup menu
		treePopupMenu = new JPopupMenu();
		
		// Build menu items based on properties file
		JMenuItem deleteProfile = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_DELETE_PROFILE")); //$NON-NLS-1$
		// Builds the tree's context menu. Every item is created here, and updateMenuVisibility
		// shows or hides them each time the menu opens.
		setMenuItemIcon(deleteProfile, "images/deleteProfile.gif"); //$NON-NLS-1$
		deleteProfile.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				deleteProfile();
			}
		});
		removeEntryMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_REMOVE_SELECTED_ENTRY")); //$NON-NLS-1$
		setMenuItemIcon(removeEntryMenuItem, "images/deleteSchedule.gif"); //$NON-NLS-1$
		removeEntryMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				deleteSelectedEntry();
			}
		});
		JMenuItem addAFolder = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_ADD_FILE_FOLDER")); //$NON-NLS-1$
		setMenuItemIcon(addAFolder, "images/addFolder.gif"); //$NON-NLS-1$
		addAFolder.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				chooseFileOrFolder();
			}
		});
		// Runs a full backup of the profile, like the backup button.
		runBackupMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("PPM_RUN_BACKUP")); //$NON-NLS-1$
		setMenuItemIcon(runBackupMenuItem, "images/backup.gif"); //$NON-NLS-1$
		runBackupMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				startBackup(null, null, false, false, true, false);
			}
		});

		backupSelectedMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("PPM_RUN_SELECTED_BACKUP")); //$NON-NLS-1$
		setMenuItemIcon(backupSelectedMenuItem, "images/backupSelected.gif"); //$NON-NLS-1$
		backupSelectedMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				backupSelectedNode();
			}
		});
		exploreMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("MENU_EXPLORE")); //$NON-NLS-1$
		setMenuItemIcon(exploreMenuItem, "images/explore.gif"); //$NON-NLS-1$
		exploreMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openSelectedFile();
			}
		});
		restoreFileMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FILE")); //$NON-NLS-1$
		setMenuItemIcon(restoreFileMenuItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFileMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				startRestore();
			}
		});
		restoreFolderMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER")); //$NON-NLS-1$
		setMenuItemIcon(restoreFolderMenuItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFolderMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// The restore-folder item calls the no-argument startBackup. That leads to
				// backupFolderNow, which runs the profile once from server to client, or to
				// runBackupInBackground, or to a plugin's version restore.
				startBackup();
			}
		});
		restoreVersionMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("PPM_RESTORE_PREVIOUS_VERSION")); //$NON-NLS-1$
		setMenuItemIcon(restoreVersionMenuItem, "images/restoreOlderVersions.gif"); //$NON-NLS-1$
		restoreVersionMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				openVersioningDialog();
			}
		});
		JMenuItem restoreEveryFile = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_RESTORE_ALL_FILES")); //$NON-NLS-1$
		setMenuItemIcon(restoreEveryFile, "images/restore.gif"); //$NON-NLS-1$
		restoreEveryFile.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				confirmRestore();
			}
		});
		selectionFilterMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_SELECTION_FILTER")); //$NON-NLS-1$
		setMenuItemIcon(selectionFilterMenuItem, "images/filter.gif"); //$NON-NLS-1$
		selectionFilterMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				editSelectedFilter();
			}
		});
		fileDiffMenuItem = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_FILE_DIFF_REPORT")); //$NON-NLS-1$
		setMenuItemIcon(fileDiffMenuItem, "images/report.gif"); //$NON-NLS-1$
		fileDiffMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				showDataDiffReport();
			}
		});

		// Block diff
		blockDiffMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("PPM_BLOCK_DIFF")); //$NON-NLS-1$
		setMenuItemIcon(blockDiffMenuItem, "images/blockDiff.gif"); //$NON-NLS-1$
		blockDiffMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				showBlockAnalysis();
			}
		});
		
		// Build plugin sub-menu
		JMenuItem mnuSQLServer = new JMenuItem("MS SQL Server"); //$NON-NLS-1$
		setMenuItemIcon(mnuSQLServer, "images/mssql.gif"); //$NON-NLS-1$
		mnuSQLServer.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addSqlServerPlugin();
			}
		});
		JMenuItem mnuMySQL = new JMenuItem("MySQL"); //$NON-NLS-1$
		setMenuItemIcon(mnuMySQL, "images/mysql.gif"); //$NON-NLS-1$
		mnuMySQL.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addMySqlPlugin();
			}
		});
		JMenuItem mnuExchange = new JMenuItem("MS Exchange"); //$NON-NLS-1$
		setMenuItemIcon(mnuExchange, "images/exchange.gif"); //$NON-NLS-1$
		mnuExchange.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addExchangePlugin();
			}
		});
		
		JMenuItem mnuBareMetal = new JMenuItem("Bare Metal");
		setMenuItemIcon(mnuBareMetal, "images/bareMetal.gif"); //$NON-NLS-1$
		mnuBareMetal.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				editBareMetalPlugin((BareMetalPlugin) null);
			}
		});
		
		JMenuItem mnuPreScript = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT")); //$NON-NLS-1$
		setMenuItemIcon(mnuPreScript, "images/preScript.gif"); //$NON-NLS-1$
		mnuPreScript.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addScriptPlugin(true);
			}
		});
		
		JMenuItem mnuPostScript = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT")); //$NON-NLS-1$
		setMenuItemIcon(mnuPostScript, "images/postScript.gif"); //$NON-NLS-1$
		mnuPostScript.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addScriptPlugin(false);
			}
		});

		
		// Modify plugin
		modifyPluginMenuItem = new JMenuItem (LocalizedManager.getInstance().getMessage("BTN_MODIFY_SCHED")); //$NON-NLS-1$
		modifyPluginMenuItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				editSelectedPlugin();
			}
		});
		setMenuItemIcon(modifyPluginMenuItem, "images/modifyPlugin.gif"); //$NON-NLS-1$

		pluginMenu = new JMenu("Plugins"); //$NON-NLS-1$
		JMenu smNewPlugins = new JMenu(LocalizedManager.getInstance().getMessage("PPM_NEW")); //$NON-NLS-1$
		
		// Add menu to appropriate plugin menu
		smNewPlugins.add(mnuPreScript);
		smNewPlugins.add(mnuPostScript);
		// SqlServerPlugin, ExchangePlugin and BareMetalPlugin entries are offered only on Windows;
		// the script and MySQLPlugin entries are offered everywhere.
		if (OsDetector.isWindows()) smNewPlugins.add(mnuSQLServer);
		smNewPlugins.add(mnuMySQL);
		if (OsDetector.isWindows()) smNewPlugins.add(mnuExchange);
		if (OsDetector.isWindows()) smNewPlugins.add(mnuBareMetal);
		
		// Assemble plugin menu
		pluginMenu.add(modifyPluginMenuItem);
		pluginMenu.add(smNewPlugins);
		setMenuItemIcon(pluginMenu, "images/plugin.gif"); //$NON-NLS-1$
		setMenuItemIcon(smNewPlugins, "images/newPlugin.gif"); //$NON-NLS-1$

		
		// Assemble the menu
		treePopupMenu.add(exploreMenuItem);		// Explore
		treePopupMenu.add(addAFolder);
		
		treePopupMenu.addSeparator();
		treePopupMenu.add(selectionFilterMenuItem); 	// Selection filter
		treePopupMenu.add(fileDiffMenuItem);	// File diff report
		// Block diff is added for English branding or when the show.block.diff system property is
		// 'true'; updateMenuVisibility still shows it only for plain files.
		if(ClientBranding.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) treePopupMenu.add(blockDiffMenuItem); 	// Block diff
		// The Restore and Backup submenus take the button captions. updateScheduleControls renames
		// the Backup submenu and hides Restore for directions other than client to server.
		restoreMenu = new JMenu(restoreButtonText);
		restoreMenu.add(restoreFileMenuItem); 			// Restore file
		restoreMenu.add(restoreVersionMenuItem); 		// Restore older versions
		restoreMenu.add(restoreFolderMenuItem);			// Restore folder
		restoreMenu.add(restoreEveryFile);		// Restore all files

		backupMenu = new JMenu(backupButtonText);
		backupMenu.add(backupSelectedMenuItem); 		// Backup selected file/folder 
		backupMenu.add(runBackupMenuItem);			// Run backup
		
		treePopupMenu.add(pluginMenu);
		treePopupMenu.addSeparator();
		treePopupMenu.add(backupMenu);
		treePopupMenu.add(restoreMenu);
		treePopupMenu.addSeparator();
		treePopupMenu.add(removeEntryMenuItem);
		if(ClientBranding.getInstance().allowAddingProfiles())treePopupMenu.add(deleteProfile);
		
		
		// Set as the component popup, so Swing opens it on the platform's popup trigger.
		backupTree.setComponentPopupMenu(treePopupMenu);
		
		treePopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override public void popupMenuCanceled(PopupMenuEvent arg0) {}
			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {}
			// Visibility is worked out again from the current selection just before the menu
			// shows.
			@Override public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) { updateMenuVisibility(); }
		});
	}

	// All the plugins


	// ===================================================
	// Status line items

	private StatusPanel statusPanel;

	// ===================================================
	// Shared resources


	private void createComponents() {
		// Creates the shared widgets and models that buildFrame's builders expect to exist. The
		// tree model starts with a null root, and ensureProfileRoot adds one when the first node
		// is placed.
		startHourCombo = new JComboBox<>();
		endHourCombo = new JComboBox<>();
		statusPanel = new StatusPanel();
		profileComboModel = new javax.swing.DefaultComboBoxModel<>();
		profileComboBox = new JComboBox<>(profileComboModel);

		backupPanel = new JPanel();
		bottomPanel = new JPanel();

		treeModel = new DefaultTreeModel(rootNode);
		panelBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		// The tree receives the frame as its listener.
		backupTree = new FileTreeView(treeModel, this);
		advancedOptionsPanel = new BackupOptions();

	}

	/**
	 * Fills the tree below the given node with the folders and files of the
	 * given folder.
	 */
	private void fillTree(BackupTreeNode parentNode, File currentFolder, ExtensionFileFilter filter) {
		// Lists the folder, adds its folder nodes and starts a background read check for them,
		// then adds its file nodes and fetches their server status on another thread.
		File[] f = null;
		// Without a filter every entry is listed; with one, listFiles applies the
		// ExtensionFileFilter.
		if (filter == null) {
			LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "No filter is used when filling tree");
			f = currentFolder.listFiles();
		} else {
			LoggingFW.log(10000, "DebugFileList", ClientContext.getInstance().getLogPrefix() + "Filter is used: " + filter.toString());
			f = currentFolder.listFiles(filter);
		}

		// listFiles returns null when the folder cannot be read or does not exist. For a folder
		// that exists only on the server (file type 3) the server status is still fetched, so its
		// server-only children appear with their status.
		if (f == null && parentNode.getFileType() == 3) {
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
		// First pass: folder nodes only; addFileNode returns null for files in this mode.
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

		// Second pass: file nodes, skipping the names IgnoredFiles lists; folders return null in
		// this mode.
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
		// Asks the server to delete every file of the user, after the login checks and a
		// confirmation. The server answers '100' for success and '001' for a failed login; any
		// other answer counts as a failure.
		String sError = validateLoginInput();
		if (sError != null) {
			CommonUtils.showError(this, sError);
			return;
		}

		String sCheckForFile = LocalizedManager.getInstance().getMessage("PROMPT_DELETE_EVERY_FILE");
		if (!CommonUtils.showConfirm(this, sCheckForFile)) {
			return;
		}

		try {
			String sURL = getServerAppUrl(true);
			// Form fields posted to the /app URL of the preferred host. This request and the one
			// in deleteOlderVersionsFromServer differ only in 'st' and in the profile name that
			// the older-versions request adds as 'pn'.
			Map<String, String> data = new HashMap<>();
			data.put("operation", "cu");
			data.put("uid", loginEmailField.getText().trim());
			data.put("pwd", new String(loginPasswordField.getPassword()));
			data.put("st", "def");

			app.net2.HttpClient httpStream = new app.net2.HttpClient();

			// A null body is reported as an unexpected response.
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
		// Same request as deleteAllFilesFromServer, limited to older versions of the profile named
		// on the form.
		String sError = validateLoginInput();
		if (sError != null) {
			CommonUtils.showError(this, sError);
			return;
		}

		String sCheckForFile = LocalizedManager.getInstance().getMessage("PROMPT_DELETE_OLDER_VERSION");
		if (!CommonUtils.showConfirm(this, sCheckForFile)) {
			return;
		}

		try {

			String sURL = getServerAppUrl(true);
			Map<String, String> data = new HashMap<>();
			data.put("operation", "cu");
			data.put("uid", loginEmailField.getText().trim());
			data.put("pwd", new String(loginPasswordField.getPassword()));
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

	/**
	 * Deletes the selected profile on a worker thread after a confirmation: first from the server
	 * when a valid local profile exists, then locally and from the combo.
	 */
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
				// A profile named after this computer's host name, ignoring case, cannot be
				// deleted.
				if (selectedProfile.equalsIgnoreCase(sTempPh)) {
					CommonUtils.showError(me, LocalizedManager.getInstance().getMessage("ERROR_CANNOT_DELETE_DEF_PROF"));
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

					// If the server refuses, the user may still delete the local copy; answering
					// no keeps everything.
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
				// Selecting index 0 fires the combo listener, which loads the first remaining
				// profile.
				profileComboBox.setSelectedIndex(0);
				displayStatus("");
			}

		};
		new Thread(thread).start();
	}

	/**
	 * Removes the scheduler entry named after the selected profile and refreshes the description.
	 */
	private void removeSelectedProfile() {
		this.scheduler.removeProfile(getSelectedProfileName());
		populateDescription();
	}

	/**
	 * Removes the selected entry and, if asked, deletes its files from the
	 * server.
	 */
	protected void deleteSelectedEntry() {
		// Removes the level-one entry that holds the selection, and can delete its files on the
		// server as well. The choice dialog returns 0 to cancel, 2 to delete on the server too,
		// and any other value to remove the entry only locally.
		TreePath path = backupTree.getSelectionPath();
		BackupTreeNode temp = getSelectedTreeNode();
		if (path == null) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_SELECT_A_FILE2DEL"));
			return;
		}
		if (path.getPath().length <= 1) { // cannot delete the root element
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_INVALID_FILE_SELECTED"));
			return;
		}

		// Component 1 of the path is the level-one node, whose text is the included path or the
		// plugin's toString.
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
			// File and folder entries are matched in includedFolders by name ignoring case; plugin
			// entries are matched in plugins by toString.
			for (int i = 0; i < includedFolders.size(); i++) {
				if (includedFolders.get(i).getIncludedFileName().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						// If asked to delete from server, lets delete
						// Something should change on the screen.
						CommonUtils.setWaitCursorLater(this, true);
						// ask the server to delete files...
						deleteHolderFromServer(includedFolders.get(i));
						CommonUtils.setWaitCursor(this, false);
					}
					includedFolders.remove(i);
					removedIndex = i;
					break;
				}
			}
		} else if (temp != null && temp.getNodeType() == 2) {
			for (int i = 0; i < plugins.size(); i++) {
				if (plugins.get(i).toString().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						// If asked to delete from server, lets delete
						// Something should change on the screen.
						BackupSelectionEntry tempHolder = ((RestorePlugin) temp.getUserObject())
								.createHolder();
						if (tempHolder != null) {
							CommonUtils.setWaitCursor(this, true);
							// ask the server to delete files...
							deleteHolderFromServer(tempHolder);
							CommonUtils.setWaitCursor(this, false);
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
			// The selected node is removed from the root and the model reloaded. Saving is
			// enabled, because the profile file changes only on save.
			root.remove(temp);
			treeModel.reload();
			saveButton.setEnabled(true);
		}
	}

	/**
	 * Deletes all files associated with the selected folder from the server
	 */
	private void deleteHolderFromServer(BackupSelectionEntry includedFileHolder) {
		// Sends the delete request for one entry, with the login on the form and the preferred
		// host.
		new SyncriServerClient().deleteRemoteFiles(includedFileHolder, getServerUrl2(true), loginEmailField.getText().trim(),
				new String(loginPasswordField.getPassword()), profileNameField.getText());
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
		// Switches enabled states, captions and the progress bar on the event dispatch thread,
		// inline when already there. setIdleState(false, true) disables the tree and fields, puts
		// the abort caption on the still-enabled backup button and shows the bar at 0;
		// setIdleState(true, true) enables everything again and restores captions through
		// updateScheduleControls.
		JFrame me = this;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				backupTree.setEnabled(idleing);

				serverPathField.setEnabled(idleing);
				loginEmailField.setEnabled(idleing);
				loginPasswordField.setEnabled(idleing);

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

				// The bar is visible only while work runs, and it restarts at 0 in both states.
				progressBar.setVisible(!idleing);
				progressBar.setValue(0);
				statusLabel.setText(" ");

				CommonUtils.setWaitCursor(me, !idleing);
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
		// The dialog edits a copy, so Cancel leaves the stored options as they were; only OK swaps
		// the copy in and marks the profile as changed.
		BackupOptions temp = advancedOptionsPanel.copy();
		// temp.setTransferSetting(advancedOptionsPanel.getTransferSetting());
		// temp.setVersionSetting(advancedOptionsPanel.getVersionSetting());
		// temp.setRetentionSetting(advancedOptionsPanel.getRetentionSetting());
		// temp.setEncryptionSetting(advancedOptionsPanel.getEncryptionSetting());
		// temp.setEncryptionSetting(advancedOptionsPanel.getEncryptionDetail());
		// temp.setTransferSetting(advancedOptionsPanel.getTransferDetail());
		// temp.setVersionSetting(advancedOptionsPanel.getVersionDetail());
		// temp.setRetentionSetting(advancedOptionsPanel.getRetentionDetail());

		AdditionalOptionsDialog advDlg = new AdditionalOptionsDialog(this, temp);
		if (advDlg.showDialog()) {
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
				CommonUtils.showError(me, message);
			}
		};

		// Callers may be worker threads; the dialog always appears on the event dispatch thread.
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
		// Shows the file details popup for a file node. startNodeCheck queues a read check first;
		// the popup appears only once a server listing was parsed (busy) and when file info is
		// enabled.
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
				// The popup is created once and reused.
				if (folderTreeHandler == null) {
					folderTreeHandler = new FileDiffPopup();
				}
				folderTreeHandler.showAt(statusLabel, getNodeFile((DefaultMutableTreeNode) selectedNode), selectedNode);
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
				CommonUtils.showMessage(me, message);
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
				// Picks the translated copy of the HTML resource for the current language.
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

	@Override
	public void displayStatus(final String message) {
		// The message also goes to ClientStatusManager, and an abort registered there puts the
		// backup button into its aborting state.
		ClientStatusManager.getInstance().setStatusMessage(message);
		if (ClientStatusManager.getInstance().isBackupAborted()) {
			setAbortingState();
		}

		Runnable thread = new Runnable() {
			@Override
			public void run() {
				statusPanel.setText(message);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);
		}
	}

	/**
	 * Answers from completedCount when that is known; otherwise asks the server and caches the
	 * answer. A reply other than 0 or 1 leaves the cache at unknown and returns false, so the next
	 * call asks again.
	 */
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
				loginEmailField.getText().trim(), new String(loginPasswordField.getPassword()));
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

	/**
	 * Downloads the new jar into the patches folder of the config folder, starts the updater found
	 * in the working directory with the source and target paths, and exits. Without the updater
	 * only a log entry is written and the download stays in place.
	 */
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
						sBackupPath + CommonUtils.fileSeparator + "SyncrifyClient.jar" };
				ProcessRunner starter = new ProcessRunner();
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Executing: " + Arrays.toString(saCommandLine));
				starter.startDetached(saCommandLine, null);
				// The process exits right after it starts the detached updater.
				System.exit(0);
			} else {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to find " + fUpdate.getAbsolutePath() + ". Cannot copy SyncrifyClient.jar to " + sBackupPath);
			}
		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to download " + sURL);
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT"));
		}
		CommonUtils.setWaitCursor(this, false);
	}

	/**
	 * Updates the ENABLE status of the controls and fields related to encryption
	 * password
	 */
	protected void updateEncryptionControls(boolean askQuestion) {
		// With askQuestion true and the box ticked, the user can open the help page. The four
		// password widgets follow the box in either case.
		if (encryptionCheckBox.isSelected() && askQuestion) {
			String sQuestion = LocalizedManager.getInstance().getMessage("PROMPT_ENC_QUESTION");
			if (askYesNo(sQuestion)) {
				openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyEncryption.htm");
			}
		}
		encPasswordLabel.setEnabled(encryptionCheckBox.isSelected());
		retypePasswordLabel.setEnabled(encryptionCheckBox.isSelected());
		passwordField.setEnabled(encryptionCheckBox.isSelected());
		confirmPasswordField.setEnabled(encryptionCheckBox.isSelected());
	}

	/**
	 * Displays the dialog and disposes of it once it is closed
	 */
	protected void showAboutDialog() {
		// Shows EncryptDecryptDialog and disposes it once setVisible returns.
		EncryptDecryptDialog dlg = new EncryptDecryptDialog(this);
		dlg.setVisible(true);
		dlg.dispose();
	}

	/**
	 * A null root means no entry was ever added to the tree; the user is offered the help page and
	 * the caller stops.
	 */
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

	/**
	 * Creates the root when the first node is added, titled with the selected profile's name.
	 */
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

		TreePath parentPath;
		for (int i = 0; i < 50000; i++) {
			parentPath = previouslySelectedPath.getParentPath();
			if (parentPath == null) {
				break;
			}
			pathList.add(parentPath);
			previouslySelectedPath = parentPath;
		}

		for (int i = pathList.size() - 1; i >= 0; i--) {
			TreePath onePath = pathList.get(i);

			backupTree.setSelectionPath(onePath);
			onTreeWillExpand(onePath);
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
			// Opens the file with the desktop's default application; a failure is shown in an
			// error dialog.
			Desktop.getDesktop().open(selectedFile);
		} catch (IOException e1) {
			CommonUtils.showError(this, e1.getMessage());
		}
	}

	/**
	 * Runs fetchFileStatus on a new thread, so the listed nodes show before the server answers.
	 */
	private void fillTreeInBackground(final BackupTreeNode parentNode, final File currentFolder, final List<BackupTreeNode> newlyAddedNodes, final ExtensionFileFilter filter) {
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				fetchFileStatus(parentNode, currentFolder, newlyAddedNodes, filter);
			}
		};
		new Thread(thread).start();
	}// compress files
// delete from server
// encryption
// version files

	private JCheckBox optionCheckBox;//send email
 // use vss


	private JLabel hometaskStatus;

	String displayText;
	
	/** Fetches the server's file list for the node's folder and updates the status of the matching tree nodes. */
	private void fetchFileStatus(final BackupTreeNode parent, final File folderToBackup, final List<BackupTreeNode> newlyAddedNodes, ExtensionFileFilter filter) {
		
		// Compares a folder's children with the server's file list and sets each node's status: 1
		// matches, 4 differs in time or size, 3 exists only on the server (a node is added for
		// it), 2 exists only on the client. Nothing happens when the profile is not on the server.
		if(profileExistsOnServer() == false) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"Skipping file fetch from server. Profile does not exist on the remote machine.");
			return;
		}		

		// For a plugin node the server path is the plugin's subfolder name and the local files sit
		// under its source folder; for other nodes the server path comes from the entry of the
		// level-one node.
		boolean isPlugin               = parent.getPluginType() > 0;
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

			// The stored profile supplies the time zone offset; a missing profile ends the check.
			ClientProfile2 selectedProfile = new ClientProfile2(profileNameField.getText());
			if(selectedProfile.isValid() == false) {
				LoggingFW.log(40000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+						 "Selected profile is invalid");
				return;
			}
			final int timeZoneOffset = selectedProfile.getTimeZoneOffset();
			// Allowed difference between local and server modification times: 4000 ms unless a
			// system property sets another value.
			final int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

		String fileLists = null;
		boolean needToRedraw = false;
		boolean reloadNeeded = false;
		try {
			// The encryption password field is sent along, and only the list for relativePath is
			// fetched.
			fileLists = new SyncriServerClient().fetchFileListShort(getServerUrl2(true), profileNameField.getText(), loginEmailField.getText().trim(), new String(loginPasswordField.getPassword()), new String(passwordField.getPassword()), relativePath, false, true, false, false, 0);

			// An 'ERROR: ' reply is logged and nothing is marked.
			if(fileLists != null && fileLists.startsWith("ERROR: ")) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+"Response returned from server while checking file status: " + fileLists);
				return;
			}

			// Records that a listing was parsed; showPreview checks this.
			busy             = true;
			
			// Compare each file listed by the server with its local counterpart by time and size
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			// Each line is one server entry. The loop stops at the end or at the first empty line;
			// a line that fails to parse is logged and skipped.
			while(true) {
				try {
					String oneLine = reader.readLine();
					if(oneLine == null) break;
					if (oneLine.length() == 0) break;
					// Now parse it and see the file info
					FileInfo oneFileOnServer = new FileInfo(oneLine);
					if(IgnoredFiles.isIgnoredFileName(oneFileOnServer.getFileName()) == true) continue; 
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"One file: "+ oneFileOnServer.getPath());
					
					// Nodes are matched by file name only, and only among the nodes just added.
					BackupTreeNode oneNode = findNodeByName(newlyAddedNodes, oneFileOnServer.getPath());
					
					String topLevelFolderPath = onePath.getPath()[1].toString();
					String remoteFileName = oneFileOnServer.getPath();
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "TLFP = " + topLevelFolderPath + " and RFN = " + remoteFileName);
					File localFile;
					if(isPlugin) {
						// For plugins, the part after the level-one name and one separator goes
						// under the plugin's source folder. For '/x/Data/a.bak' with the level-one
						// name 'Data', pos is 3 and substring(3 + 4 + 1 = 8) leaves 'a.bak'.
						int pos = remoteFileName.indexOf(topLevelFolderPath);
						if(pos > 0) {
							localFile = new File(pluginFolder, remoteFileName.substring(pos + topLevelFolderPath.length() + 1));
						}else {
							// When the name is not inside the path, or sits at position 0, the
							// file is looked up under a relative folder of that name.
							localFile = new File("SomeGarbageFolder", remoteFileName);
						}
					}else {
						// Other entries are mapped back to a local path through the included
						// folders and the level-one name.
						localFile = new File(ClientProfile2.remoteFilePath(includedFolders, topLevelFolderPath, remoteFileName));
					}
					if(localFile.exists() && oneNode != null) {
						
						// The profile's time zone offset is taken off the local time before
						// comparing. With offset 0, a local time of 10,000,000 ms and a server
						// time of 10,003,000 ms differ by 3000 ms, which is under the default 4000
						// ms, so equal sizes mark the node 1.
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
						// The server's time and size are stored on the node whatever the
						// comparison gave.
						oneNode.setLastModified(oneFileOnServer.getLastModified());
						oneNode.setSize(oneFileOnServer.getSize());
					}else {
						// Entries of size -1 that exist locally without a node are skipped
						if(localFile.exists() == false || oneNode != null || oneFileOnServer.getSize() != -1L) {
						
							LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "Local file: "+localFile.getAbsolutePath() +" not found.");
							
							// A server entry without a local node gets a new node marked 3. A size
							// of -1 is passed on as addNonExistingDir, so such an entry becomes a
							// folder node with a 'Fetching files...' placeholder; other entries
							// become file nodes.
							oneNode = addFileNodeWithOptions(parent, localFile, false, false, oneFileOnServer.getSize() == -1L);
							
							oneNode.setStatus(3); 
							// A new node needs a model reload, while a status change only needs a
							// repaint.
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
				// Local nodes the server did not mention still have status 0 and become 2.
				if(newlyAddedNodes.get(i).getStatus() == 0) {
					newlyAddedNodes.get(i).setStatus(2);
					needToRedraw = true;
				}
			}
			
		} catch (Throwable e1) {
			// Any failure, including a network error, clears busy and is logged; nodes already
			// updated keep their status.
			busy             = false;		
			
			String debugString = "Remote server: " + getServerUrl2(true) + ", Profile: " + profileNameField.getText() + ", Path = " + relativePath;
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+"Wanted to fetch a list of file changes from the server but could not connect. " + debugString + ". Error - " + e1.getMessage());
		}
		
		
		// Reloading the model collapses the tree, so the folder is expanded again.
		if(reloadNeeded == true) {
			treeModel.reload();
			backupTree.expandPath(onePath);
		}
		
		if(needToRedraw == true) {
			backupTree.repaint();
		}
		
		// The list belongs to this call and is emptied when it is done.
		newlyAddedNodes.clear();

	}
	
	/**
	 * Validates all files in the specified folder node which are yet to be validated.
	 * @param folderToBackup
	 * @param list
	 */
	private void startBackgroundScan(final File folderToBackup, final List<BackupTreeNode> list) {

		// Folder read checks run only on Windows with platform feature 1, on a new thread.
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
		
		// A node that already has status 4 is skipped, and the mark is added before the thread
		// starts, so repeated clicks queue only one check.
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
			// Nodes already marked with status 4 are skipped and the others are marked before the
			// check, so each node is checked once.
			if(newlyAddedNodes.get(i) == null || newlyAddedNodes.get(i).hasStatus(4)) continue;
			newlyAddedNodes.get(i).addStatus(4);			
			oneNode = (DefaultMutableTreeNode)newlyAddedNodes.get(i);
			candidate = getNodeFile(oneNode);
			if(candidate.isDirectory()) {
				// Only directories are checked; a read error is logged and status 1 added to the
				// node.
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
		// A read error adds status 1 and keeps the reason on the node.
		String reason = oneClient.getFileReadError(candidate);
		if(reason != null) {
			selectedNode.addStatus(1);
			selectedNode.setErrorMessage(reason.toString());	
			backupTree.repaint();
		} 			
	}
	
	/**
	 * Fetches the profile XML of the selected profile from the preferred host; the last argument
	 * is false here, whereas pullProfileFromServer and restoreProfileFromServer pass true.
	 */
	private String fetchSelectedProfileFromServer() {		
		return SyncrifyClient.fetchProfileXml(getServerUrl2(true), loginEmailField.getText().trim(), new String(loginPasswordField.getPassword()), getSelectedProfileName(), false);
	}
	
	/**
	 * Fetches disk usage for the current login and shows it in the status bar; the same reply
	 * carries the server's selection filter. Returns false only when the URL, login or password is
	 * blank.
	 */
	private boolean fetchServerQuota() {

		String server = getServerUrl2(true);
		String uid = loginEmailField.getText().trim();
		String pwd = new String(loginPasswordField.getPassword());
		// Cleared first, so a fetch that fails leaves no old filter behind.
		selFilterFromServer = "";

		if ((server.trim().length() != 0) && (uid.trim().length() != 0) && (pwd.trim().length() != 0)) {

			SyncriServerClient client = new SyncriServerClient();
			FileStats holder = client.fetchQuota(server, uid, pwd, null);
			if (holder != null) {
				// A quota of 0 or less shows only the used size; otherwise the text is
				// 'used/quota'.
				if (holder.quota <= 0) {
					statusPanel.setText(CommonUtils.formatFileSize(holder.diskUsed));
				} else {
					statusPanel
					.setText(CommonUtils.formatFileSize(holder.diskUsed) + "/" + CommonUtils.formatFileSize(holder.quota));
				}
				selFilterFromServer = holder.selectionFilter;
			} else {
				statusPanel.setText("");
			}
			return true;
		}
		return false;
	}

	/** @param forcedQuotaFetch - use this flag to fetch the quota even if the save button is enabled.*/
	private void connectAndFetchQuota(final boolean forcedQuotaFetch) {
		
		// Unless forced, nothing is fetched while the save button is enabled.
		if(forcedQuotaFetch == false) {
			if(saveButton.isEnabled()) return;
		}
		
		// The host search starts again from the first URL, and firstRun marks it as running.
		preferredHostIndex = 0;
		
		firstRun = false;

		Runnable outerRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				// Tries each comma-separated URL in turn. fetchServerQuota reads the host through
				// preferredHostIndex, so setting the index before the call is what sends the
				// request to the next host; the first true result keeps that index.
				DelimitedTokens availableServers = new DelimitedTokens(getServerUrl2(false), ",");
				for(int i = 0; i < availableServers.countTokens(); i++){
					String currentServer = availableServers.getToken(i);
					if(currentServer.trim().length() == 0) continue;
					if(i > 0) {
						LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()+"Unable to connect to " + availableServers.getToken(i - 1) + ". Trying " + currentServer);								
						preferredHostIndex = i;
					}					
					boolean success = fetchServerQuota();
					if(success) {
						preferredHostIndex = i;
						if(i > 0){
							LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()+"Using " + currentServer + " for server URL");
						}
						break;
					}
				}
				
				// Marks the search as done for waitForInitialization and clears the initializing
				// message.
				firstRun = true;
				displayStatus("");
			}
		};
		
		displayStatus(LocalizedManager.getInstance().getMessage("STS_INITIALIZING"));
		(new Thread(outerRunnable)).start();
		
	}
	
	/**
	 * Called for drops and for picks from the chooser. A root folder only triggers a warning with
	 * an offer to read more; it is added either way.
	 */
	@Override
	public void onFileDropped(Object sender, File droppedFile, int totalFiles, int currentFile) {
		
		// Make sure that we are not adding the root folder itself
		if(CommonUtils.isRootDir(droppedFile)) {
			String warningMessage = LocalizedManager.getInstance().getMessage("PROMPT_WARN_ROOT_FOLDER");
			if(askYesNo(warningMessage) == true) {
				openUrl(ClientBranding.getInstance().getLinksUrl()+"SyncrifyRootFolder.htm");
			}
		}		
		
		// A dropped file becomes a level-one node. It is refused when an entry with an empty
		// server path holds a file of the same name: dropping /b/report.txt while /a/report.txt is
		// stored at the server root shows the error and adds nothing.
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

		// The model is reloaded so the new level-one node shows, and the profile is marked as
		// changed.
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

		// Rebuilds the tree and the form from the stored file of the selected profile, then starts
		// a quota fetch and disables saving, since the screen now matches the file.
		String selectedProfile = getSelectedProfileName();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		// Taken before the tree is cleared.
		TreePath previouslySelectedPath = backupTree.getSelectionPath();
		
		// Clean the tree before populating it again
		if (rootNode != null) {
			rootNode.removeAllChildren();
			treeModel.reload();		
		}

		ClientProfile2 oneProfile = new ClientProfile2(selectedProfile);
		
		// No stored profile, as with a new name: the form is reset and titled with the name, and
		// the tree stays empty.
		if(!oneProfile.isValid()) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+ "Unable to locate profile " + selectedProfile + ". Won't fill controls.");
			resetProfileForm();
			profileNameField.setText(selectedProfile);
			populateDescription();
			if(rootNode != null) rootNode.setUserObject(LocalizedManager.getInstance().getMessage("LBL_PROFILE") + " - " + selectedProfile);
			return;
		}
		
		// Dynamic exclusions are loaded before the form and the filter pattern are built from the
		// profile.
		int total = oneProfile.loadDynamicExclusions();
		LoggingFW.log(20000, this, "Total dynamic exclusions: " + total);
		populateControls(oneProfile);
		
		dynamicExclusions = oneProfile.buildRansomwareInfo();

		// Fill the variables that keep track of the status of the tree object
		excludedPaths.clear();
		// The editable lists are replaced by the profile's own lists, which drops edits made since
		// the last save.
		includedFolders.clear();
		plugins.clear();

        excludedPaths.addAll(oneProfile.getExcludedObjects());
		includedFolders.addAll(oneProfile.getIncludedObjects());
		plugins.addAll(oneProfile.getPlugins());

		int counts = 0;

		// Populate the tree with top-level nodes
		String oneFileName;
		for (int i = 0; i < oneProfile.getIncludedObjects().size(); i++) {
			oneFileName           = oneProfile.getIncludedObjects().get(i).getIncludedFileName();
			BackupSelectionEntry oneHolder = oneProfile.getIncludedObjects().get(i);
			File selectedPath = new File(oneFileName);

			// If the folder exists, just add it to the tree
			if (includeMissingFolders == false && !selectedPath.exists()) {
				// Unless missing folders are wanted, a local entry that does not exist is shown
				// only when the server still has files for it, with file type 3 and so without a
				// placeholder. Entries with a server path get node type 1, others type 0.
				if (topLevelFolderExists(oneHolder)) {
					addFolderNode(selectedPath, oneHolder.getServerPath() != null && oneHolder.getServerPath().trim().length() != 0 ? 1 : 0, 3);
					counts++;
				}
			} else {
				// Existing entries, or every entry when includeMissingFolders is true, get file
				// type 1 and a placeholder.
				addFolderNode(selectedPath, oneHolder.getServerPath() != null && oneHolder.getServerPath().trim().length() != 0 ? 1 : 0, 1);				
				counts++;
			}
		}

		// Repeat for plugins
		for (int i = 0; i < oneProfile.getPlugins().size(); i++) {
			addPluginNode( oneProfile.getPlugins().get(i));
			counts++;
		}

		// Marks level-one nodes that are excluded or contain exclusions.
		refreshAllTreeNodes();
		
		// The root is opened when anything is under it.
		if(counts > 0){
			backupTree.expandRow(0);
		}
		
		if(rootNode != null) rootNode.setUserObject(LocalizedManager.getInstance().getMessage("LBL_PROFILE") + " - " + selectedProfile);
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

		// The fetch is forced only when the caller asks. Otherwise the save button decides, and at
		// this point it still holds its state from before the refresh.
		connectAndFetchQuota(forcedQuotaFetch);

		// Reset of ransomware protection is offered only when the profile's ransomware state is 1.
		this.resetMenuItem.setEnabled(oneProfile.getRansomwareState() == 1);
		
		saveButton.setEnabled(false);
	}




	/**
	 * Copies the profile into the form; the stored encryption key fills both password fields.
	 */
	private void populateControls(ClientProfile2 oneProfile) {
		serverUrlField.setText(oneProfile.getServerUrl());
		loginEmailField.setText(oneProfile.getUserEmail());
		loginPasswordField.setText(oneProfile.getPassword());
		profileNameField.setText(oneProfile.getProfileName());

		emailRecipientsField.setText(oneProfile.getEmailRecipients());
		
		encryptionCheckBox.setSelected(oneProfile.hasEncryptionKey());
		passwordField.setText(oneProfile.getEncryptionKey());
		confirmPasswordField.setText(oneProfile.getEncryptionKey());

		
		updateEncryptionControls(false);

		sendEmailCheckBox.setSelected(oneProfile.isSendEmail());
		compressCheckBox.setSelected(oneProfile.isCompressFiles());
		deleteFromServerBox.setSelected(oneProfile.isDeleteFromServer());
		versioningCheckBox.setSelected(oneProfile.getVersionsToKeep() > 0);
		// Two-way sync is ticked only for direction 1.
		twoWaySyncCheckBox.setSelected(oneProfile.getDirection() == 1);
		
		// Guarded so the combo listener does not mark the profile as changed.
		updatingControls = true;
		backupDirectionCombo.setSelectedIndex(oneProfile.getDirection());
		updateScheduleControls();
		updatingControls = false;


		// Options kept in the advanced dialog go into advancedOptionsPanel, which saveProfile
		// reads back.
		advancedOptionsPanel.setBackupType(oneProfile.getBackupType());
		advancedOptionsPanel.setTimeZoneOffset(oneProfile.getTimeZoneOffset());
		advancedOptionsPanel.setTimeZoneOffsetAtCreateTime(oneProfile.getTimeZoneOffsetAtCreateTime());
		advancedOptionsPanel.setEmailFlag(oneProfile.getEmailFlag());
		advancedOptionsPanel.setUseClientCache(oneProfile.isUseClientCache());
		advancedOptionsPanel.setDeleteFilesAfterBackup(oneProfile.isDeleteFilesAfterBackup());
		advancedOptionsPanel.setVersioningFlag(oneProfile.getVersionsToKeep() > 0);
		advancedOptionsPanel.setSkipNewer(oneProfile.isSkipNewer());
		advancedOptionsPanel.setCreator(oneProfile.getCreator());
		advancedOptionsPanel.setDetectFileRename(oneProfile.isDetectFileRename());

		vssBox.setSelected(oneProfile.isUseVss());

		// The recipients field is editable only while email reports are on.
		emailRecipientsField.setEditable(sendEmailCheckBox.isSelected());		
	}



	/**
	 * @return true if at least one of the server's default folders was added
	 */
	private boolean addServerFolders(String url) {
		// Adds the server's default folders that exist on this computer, but only to a profile
		// that has no entries yet.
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
		// With feature 15 the schedule lives in the profile, and showProfileSchedule shows it
		// instead.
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
		if(data != null && scheduleInfoArea != null) {
			scheduleInfoArea.setText(data);
		}

		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()+"Description fetched");
		// The add caption shows when the profile has no scheduler entry and the modify caption
		// when it has one.
		updateScheduleButtons(!scheduler.isScheduled(selectedProfile));
	}
	String statusText;
	
	private JTextField  	  		extraField = null;
	String statusDetail;
	
	
	/**
	 * Loads the card editor from a profile, or clears it for null. Scheduling type 1 is daily and
	 * 2 is interval; 3 and 4 show the disabled card; 0 reads a schedule from the older scheduler
	 * when one exists.
	 */
	private void showProfileSchedule(ClientProfile2 oneProfile) {
		// A null day box means the card editor was never built.
		if (sundayBox == null) {
			return;
		}
		
		sundayBox.setSelected(false);
		mondayBox.setSelected(false);
		tuesdayBox.setSelected(false);
		wednesdayBox.setSelected(false);
		thursdayBox.setSelected(false);
		fridayBox.setSelected(false);
		saturdayBox.setSelected(false);
		
		if (oneProfile == null) {
			startHourCombo.setSelectedIndex(0);
			endHourCombo.setSelectedIndex(0);
			frequencyCombo.setSelectedIndex(0);
			
			nextRunLabel.setText("");
			lastRunLabel.setText("");
			
			return;
		}
		
		lastRunLabel.setText(oneProfile.getLastRanAt() > 0 ? CommonUtils.formatDateAndTime(oneProfile.getLastRanAt()) : "Unknown");
		
		if (oneProfile.getSchedulingType() == 1) {
			try {
				// Days are bit flags: Sunday 1, Monday 2, Tuesday 4, and so on up to Saturday 64.
				sundayBox.setSelected(oneProfile.hasSchedulerDay(1));
				mondayBox.setSelected(oneProfile.hasSchedulerDay(2));
				tuesdayBox.setSelected(oneProfile.hasSchedulerDay(4));
				wednesdayBox.setSelected(oneProfile.hasSchedulerDay(8));
				thursdayBox.setSelected(oneProfile.hasSchedulerDay(16));
				fridayBox.setSelected(oneProfile.hasSchedulerDay(32));
				saturdayBox.setSelected(oneProfile.hasSchedulerDay(64));
				
				// Minutes after midnight are split into hour and minute indexes: 570 gives hour 9
				// and minute 30.
				int hourIndex = oneProfile.getSchedulerMinutes() / 60;
				int minuteIndex = oneProfile.getSchedulerMinutes() - (hourIndex * 60);
				startHourCombo.setSelectedIndex(hourIndex);
				endHourCombo.setSelectedIndex(minuteIndex);
			} catch (ProfileException e) {
				displayError(e.getMessage());
			}
			
			frequencyCombo.setSelectedIndex(0);			
			updateNextRunLabel(oneProfile);
			
		} else if (oneProfile.getSchedulingType() == 2) {
			intervalField.setText(oneProfile.getSchedulerMinutes() + "");
			frequencyCombo.setSelectedIndex(1);			
			updateNextRunLabel(oneProfile);

		} else if (oneProfile.getSchedulingType() == 3) {
			frequencyCombo.setSelectedIndex(2);			
			nextRunLabel.setText("N/A");
			
		} else if (oneProfile.getSchedulingType() == 0) {
			// An entry from the older scheduler is shown as a daily schedule on all seven days, at
			// the hour and minute of its next run.
			if (scheduler.hasSchedule (oneProfile.getProfileName())) {
				long nextRunAt = scheduler.getNextRunTime(oneProfile.getProfileName());
				
				sundayBox.setSelected(true);
				mondayBox.setSelected(true);
				tuesdayBox.setSelected(true);
				wednesdayBox.setSelected(true);
				thursdayBox.setSelected(true);
				fridayBox.setSelected(true);
				saturdayBox.setSelected(true);
				Calendar cal = new GregorianCalendar ();
				cal.setTimeInMillis(nextRunAt);
				startHourCombo.setSelectedIndex (cal.get(Calendar.HOUR_OF_DAY));
				endHourCombo.setSelectedIndex (cal.get (Calendar.MINUTE));
				frequencyCombo.setSelectedIndex (0);
				nextRunLabel.setText (CommonUtils.formatDateAndTime (nextRunAt));
			} else {
				// Without such an entry the profile shows as disabled.
				frequencyCombo.setSelectedIndex(2);
				nextRunLabel.setText("N/A");
			}
		} else if (oneProfile.getSchedulingType() == 4) {
			frequencyCombo.setSelectedIndex(2);			
			nextRunLabel.setText("N/A");
		}
		
	}

	/**
	 * Replaces the placeholder child of a node with its real children.
	 */
	private void expandNode(DefaultMutableTreeNode theNode) {
		// Replaces the single placeholder child of a folder with the folder's real children,
		// filtered by buildFilter. A plugin node is filled from the plugin's source folder without
		// a filter.
		File selectedFolder = getNodeFile (theNode);
		if (selectedFolder != null && theNode instanceof BackupTreeNode) {
			BackupTreeNode selectedNode = (BackupTreeNode) theNode;
			int pluginType = selectedNode.getPluginType ();
			if (pluginType == 0 && selectedNode.getChildCount() == 1 &&
					(selectedNode.getFirstChild().toString().equals("Totally Garbage Node") ||
					 selectedNode.getFirstChild().toString().equals("Fetching files..."))) {
				selectedNode.removeAllChildren ();
    			ExtensionFileFilter filter = buildFilter();
				fillTree(selectedNode, selectedFolder, filter);
				
				// Reloading the model makes the new children visible.
				treeModel.reload();
			} else if (pluginType > 0) {
				if (selectedNode.getFirstChild().toString().equals("Totally Garbage Node")) {
					selectedNode.removeAllChildren ();
					RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
					selectedFolder = selectedPlugin.getSourceFolder();
					
		    		fillTree(selectedNode, selectedFolder, null);
				}
			}
		}
	}

	private void onTreeWillExpand(TreePath path) {
		// Records the level-one entry before expanding, because buildFilter reads
		// selectedFolderIndex.
		selectIncludedFolder (path);
		if (path.getLastPathComponent() instanceof BackupTreeNode) {
			expandNode((BackupTreeNode) path.getLastPathComponent());
		}
	}

	private void replaceUserNameInUrl() {
		String userEmail = loginEmailField.getText();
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
		loginEmailField.setText(loginEmailField.getText().trim());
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
		// Builds the file from the node's full path up from the root.
		return getTreeFile(new TreePath(oneNode.getPath()));
	}
	
	/**
	 * Builds the file for the given path of tree nodes, skipping the root.
	 * @param pathArray
	 * @return
	 */
	public File getPathFile(Object[] pathArray) {
		// Joins the node texts below the root into a path. File nodes (type 0) are appended as
		// they are, folders (type 1) with a separator, and a plugin node (type 2) drops what came
		// before and starts from the plugin's source folder. A level-one folder '/home/u/Docs'
		// with children 'sub' and 'a.txt' gives '/home/u/Docs/sub/a.txt'. Returns null for the
		// root alone or for a plugin without a source folder.
		if (pathArray.length <= 1) {
			return null;
		} else {
			StringBuffer absPath = new StringBuffer();
			for (int i = 1; i<pathArray.length; i++) {
				BackupTreeNode oneNode = (BackupTreeNode) pathArray[i];
				if (oneNode.getNodeType() == 0) {
					absPath.append(pathArray[i].toString());
				} else if (oneNode.getNodeType() == 1) {
					absPath.append(pathArray[i].toString()).append(CommonUtils.fileSeparator);
				} else if (oneNode.getNodeType() == 2) {
					// A plugin path starts over at the source folder, always followed by '/'.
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
		// A null path gives null.
		if (path == null) {
			return null;
		}
		
		Object[] pathArray = path.getPath();
		return getPathFile(pathArray);
	}

	@Override
	public int getPreferredHostIndex() {
		return preferredHostIndex;
	}
	
	
	/**
	 * Server-relative path of selectedFile, found through the entry of the level-one node.
	 */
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
		
		// Walks up from the selection to the nearest plugin node; reaching a node that is not a
		// BackupTreeNode (the root) ends the search with null.
		while (lastComponent != null) {
			if(!(lastComponent instanceof BackupTreeNode)) {
				return null;
			}
			oneNode = (BackupTreeNode) lastComponent;
			if (oneNode.getPluginType () > 0) {
				return oneNode;
			}
			lastComponent = oneNode.getParent(); 
		}
		
		return null;
	}
	
	private String getSelectedProfileName () {
		if (profileComboBox.getSelectedItem() == null) {
			// Name used when nothing is selected.
			return "Big_File";
		}
		String selectedProfile = profileComboBox.getSelectedItem().toString();
		
		// Spaces become underscores, so 'My Laptop' is used as 'My_Laptop'.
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
			// With the preferred host, ClientProfile2.selectServerHost picks one URL from the
			// comma-separated list by preferredHostIndex; without it the whole field text is used.
			// One trailing '/' is removed.
			theUrl = ClientProfile2.selectServerHost(serverUrlField.getText(), preferredHostIndex);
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
			selectionFilterMenuItem.setVisible(true);
			removeEntryMenuItem.setVisible(true);
		} else {
			selectionFilterMenuItem.setVisible(false);
			removeEntryMenuItem.setVisible(false);
		}
		
		boolean hasKids = selectedNode != null && selectedNode.getChildCount() > 0;
		File selectedFile = getTreeFile(selPath);
		modifyPluginMenuItem.setVisible(selectedNode != null && selectedNode.getNodeType() == 2);
		selectionFilterMenuItem.setVisible(selectedNode != null && selectedNode.getNodeType() != 2);
		
		fileDiffMenuItem.setVisible(isRootSelected || (selectedNode != null && selectedNode.getNodeType() != 2));
		blockDiffMenuItem.setVisible(false);
		
		pluginMenu.setVisible(isRootSelected || (selectedNode != null && selectedNode.getNodeType() == 2));
		backupSelectedMenuItem.setVisible(!isRootSelected);
		exploreMenuItem.setVisible(!isRootSelected);
		restoreVersionMenuItem.setVisible(!isRootSelected);
		restoreFileMenuItem.setVisible(!isRootSelected);
		restoreFolderMenuItem.setVisible(!isRootSelected);
		
		restoreFolderMenuItem.setText(LocalizedManager.getInstance().getMessage("PPM_RESTORE_SELECTED_FOLDER"));
		if (selectedNode != null && selectedNode.getUserObject() instanceof RestorePlugin) {
			RestorePlugin selectedPlugin = (RestorePlugin) selectedNode.getUserObject();
			if (selectedPlugin.getRestoreMenuText() != null) {
				restoreFolderMenuItem.setText(selectedPlugin.getRestoreMenuText());
			}
		}

		if (!isRootSelected) {
			if (selectedFile == null) {
				restoreVersionMenuItem.setVisible(false);
				restoreFileMenuItem.setVisible(false);
				backupSelectedMenuItem.setVisible(false);
				restoreFolderMenuItem.setVisible(false);
				exploreMenuItem.setVisible(false);
			} else if (selectedFile.isDirectory() || hasKids) {
				restoreVersionMenuItem.setVisible(false);
				restoreFileMenuItem.setVisible(false);
				backupSelectedMenuItem.setVisible(true);
				restoreFolderMenuItem.setVisible(true);
				exploreMenuItem.setVisible(true);
			} else if (selectedFile.isFile()) {
				restoreVersionMenuItem.setVisible(true);
				restoreFileMenuItem.setVisible(true);
				backupSelectedMenuItem.setVisible(false);
				blockDiffMenuItem.setVisible(true);
				
				restoreFolderMenuItem.setVisible(false);
				exploreMenuItem.setVisible(false);
				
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

	/** Builds the Swing window when the JavaFX client could not start (the constructor builds it only for client type 1) */
	void buildUi() {
		createComponents();
		buildFrame();
	}

	void buildFrame() {
		addCloseListener();
		ClientBranding.getInstance();
		showWizardIfNeeded();
		initLayoutState();
		initFolderList();
		setLayout(new BorderLayout());
		if (OsDetector.useCompactLayout()) {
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

	/** The frame's icon and menu bar. */
	private void initLayoutState() {
		loadAppIcon();
		buildMenuBar();
	}

	/** The popup menu of the tree that lists the folders of the profile. */
	private void initFolderList() {
		buildPopupMenu();
	}

	/** The profile picked in the combo, when it is a new user's only one, starts with the usual folders of the home folder. */
	private void setupProfileCombo() {
		addDefaultUserFolders();
	}

	/**
	 * Runs the setup wizard when no profile exists yet.
	 */
	private void showWizardIfNeeded() {
		List<String> existingProfiles = ClientProfile2.listProfileNames(false);
		if (existingProfiles != null && existingProfiles.size() > 0) {
			return;
		}
		SetupWizardDialog wizard = new SetupWizardDialog(null);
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
		if (promptToSaveChanges(false) > 0) {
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
		BareMetalParams baremParams;
		PrePostParams scriptParams;
		if (aPlugin == null) {
			aPlugin = new BareMetalPlugin();
			baremParams = new BareMetalParams();
			scriptParams = new PrePostParams();
			isNew = true;
		} else {
			scriptParams = aPlugin.getParams();
			baremParams = aPlugin.getBareMetalParams();
		}
		BareMetalPluginDlg dlg = new BareMetalPluginDlg(this);
		if (dlg.showDialog(baremParams, scriptParams)) {
			aPlugin.setBareMetalParams(baremParams);
			aPlugin.setParams(scriptParams);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setRestoreMode(true);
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
		ExchangePluginParams exchParams = new ExchangePluginParams();
		PrePostParams scriptParams = new PrePostParams();
		ExchangeSetupDialog dlg = new ExchangeSetupDialog(this);
		if (dlg.showDialog(exchParams, scriptParams)) {
			ExchangePlugin aPlugin = new ExchangePlugin();
			aPlugin.setExchangeParams(exchParams);
			aPlugin.setParams(scriptParams);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setRestoreMode(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addMySqlPlugin() {
		MySqlPluginParams params = new MySqlPluginParams();
		String syncrifyServerUrl = getServerUrl2(true);
		MySqlConfigDialog dlg = new MySqlConfigDialog(this, syncrifyServerUrl);
		if (dlg.showDialog(params)) {
			MySQLPlugin aPlugin = new MySQLPlugin();
			aPlugin.setSettings(params);
			aPlugin.checkDriver(syncrifyServerUrl);
			aPlugin.setRestoreMode(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addScriptPlugin(boolean isPreScript) {
		PrePostParams params = new PrePostParams();
		params.setPreScript(isPreScript);
		PrePostDialog dlg = new PrePostDialog(this);
		if (dlg.showDialog(params)) {
			PrePostPlugin aPlugin = new PrePostPlugin();
			aPlugin.setParams(params);
			aPlugin.setServerUrl(getServerUrl2(true));
			aPlugin.setRestoreMode(true);
			plugins.add(aPlugin);
			saveButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			backupTree.repaint();
		}
	}

	protected void addSqlServerPlugin() {
		SqlServerPluginConfig params = new SqlServerPluginConfig();
		String syncrifyServerUrl = getServerUrl2(true);
		SqlServerConfigDialog dlg = new SqlServerConfigDialog(this, syncrifyServerUrl);
		if (dlg.editParams(params)) {
			SqlServerPlugin aPlugin = new SqlServerPlugin();
			aPlugin.setConfig(params);
			aPlugin.verifyJdbcDriver(syncrifyServerUrl);
			aPlugin.setRestoreMode(true);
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

	/** Called while an abort is pending: tells the user the backup is being aborted. */
	private void onBackupAborted() {
		statusPanel.setText(abortButtonText2);
	}

	/** Tools > Options: the settings of the client as a whole. */
	private void showOptionsDialog() {
		optionsDialog = new OptionsDialog(this);
		optionsDialog.setVisible(true);
	}

	private boolean isExcluded(String thePath, BackupTreeNode parent) {
		String serverPath = null;
		BackupSelectionEntry iHolder = findIncludedFolder(parent);
		if (iHolder != null) {
			serverPath = iHolder.getServerPath();
		}
		ExcludedFile dummy = new ExcludedFile();
		dummy.setPath(thePath);
		dummy.setServerPath(serverPath);
		return excludedPaths.contains(dummy);
	}

	@Override
	public boolean isRestoreAborted() {
		return restoreAborted;
	}

	private boolean pullProfileFromServer() {
		
		if (profileNameField.getText().trim().length() == 0) {
			return false;
		}

		ClientProfile2 profile = new ClientProfile2(profileNameField.getText());
		if (profile.isValid()) {
			return false;
		}
		
		String serverXML = SyncrifyClient.fetchProfileXml(serverUrlField.getText(), 
				loginEmailField.getText(), 
				new String(loginPasswordField.getPassword()),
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
		
		restoreFromServerXml (serverUrlField.getText(), loginEmailField.getText(),
				new String(loginPasswordField.getPassword()), profileNameField.getText(), serverXML);
		
		ClientProfile2 tempProfile = new ClientProfile2 (null);
		tempProfile.loadFromXml(serverXML);
		
		return true;
	}

	// KeyListener
	@Override
	public void keyPressed(KeyEvent arg0) {}
	@Override
	public void keyReleased(KeyEvent key) {
		if (key.getSource() == this.serverPathField && this.selectedFolderIndex >= 0) {
			includedFolders.get(selectedFolderIndex).setServerPath(serverPathField.getText());
		}
		this.saveButton.setEnabled (true);
	}
	@Override
	public void keyTyped(KeyEvent arg0) {}
	// private ClientSupport clientSupport;  // List of excluded files and folders
 // List of plugins for the UI tree

	private JMenu toolsMenu;
	
	private void migrateOlderSchedulers() {
		if(SyncrifyClient.getInstance().supportsPlatform(15) == false){
			return;
		}
		
		try{
			List<String> profiles = ClientProfile2.listProfileNames(false); 
			for(int i = 0; i < profiles.size(); i++){
				ClientProfile2 oneProfile = new ClientProfile2(profiles.get(i));
				if(OsDetector.isWindows()){
					migrateProfileToService(oneProfile);
				}else if(OsDetector.isMac()){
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
			if(dlg.applyToProfile(oneProfile) == true){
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
		if ((addScheduleButton == null) || (deleteTaskButton == null) || (scheduleInfoArea == null)) {
			return;
		}
		if (displayAdd) {
			addScheduleButton.setText(addScheduleButtonText);
			deleteTaskButton.setEnabled(false);
			addScheduleButton.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_ADD_SCHEDULE"));
			scheduleInfoArea.setText(LocalizedManager.getInstance().getMessage("STS_DEFAULT_SCHED_MSG"));
		} else {
			addScheduleButton.setText(modifyScheduleButtonText);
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
			if (dlg.showDialog(anExchangePlugin.getExchangeParams(), anExchangePlugin.getParams())) {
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
			editBareMetalPlugin((BareMetalPlugin) selectedPlugin);
		}
	}

	protected void openDataFolder() {
		String dataFolderPath = ClientEnvironment.getInstance().getConfigFolderPath();
		try {
			Desktop.getDesktop().open(new File(dataFolderPath));
		} catch (IOException e) {
			CommonUtils.showError(this, e.getMessage());
		}
	}
	
	public void openFile(File fileToOpen){
		try {
			Desktop.getDesktop().open(fileToOpen);
		} catch (IOException e) {
			CommonUtils.showError(this, e.getMessage());
		}
	}
	
	public void openUrl(String url) {
		if((url == null) || (url.trim().length() == 0)) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_EMPTY_URL_B4_BROWSING"));
			return;
		}
		BrowserLauncher launcher = new BrowserLauncher();
		if(launcher.openUrl(url) == false){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open " + url);
		}
	}

	// Prompt for encryption password, only if the profile uses encryption.
	private String promptForEncryptionPassword(String fetchedProfile) throws ProfileFetchException{
		ClientProfile2 oneProfile = new ClientProfile2(null);
		oneProfile.loadFromXml(fetchedProfile);
		if(oneProfile.hasEncryptionKey() == true){
			String password = CommonUtils.showPasswordDialog(this, LocalizedManager.getInstance().getMessage("PROMPT_ENC_PASSWORD"), LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"));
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
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_4_DATA_DIFF_REP")); 
			return;
		}
		String startingPath = path.getLastPathComponent().toString();
		dataDiffDialog = new FileDiffReportDialog(startingPath);
		dataDiffDialog.setLocationRelativeTo(this);
		dataDiffDialog.setVisible(true);
	}
	
	private boolean restoreProfileFromServer(String serverUrl, String uid, String pwd, String profileName){
		String serverXML = SyncrifyClient.fetchProfileXml(serverUrl, uid, pwd, profileName, true);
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
		if(OsDetector.isMac() == false){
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
			if (excludedPaths.get(i).getPath().equals(filePath)) {
				excludedPaths.remove(i);
			}
		}
	}

	/** Tools > Reset Ransomware Protection: clears the protection of the selected profile, as the JavaFX shell does. */
	protected void resetThisComputer() {
		SyncriServerClient cUtils = new SyncriServerClient();
		ClientProfile2 oneProfile = new ClientProfile2(getSelectedProfileName());
		cUtils.clearRwp(oneProfile, true, false);
		this.displayInfoMessage(LocalizedManager.getInstance().getMessage("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
		resetMenuItem.setEnabled(oneProfile.getRansomwareState() == 1);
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
			showLog = askYesNo(LocalizedManager.getInstance().getPatternMessage("PROMPT_4_LOG_AFTER_SUCCESS_RESTORE", totalFiles, CommonUtils.formatElapsed(timeSpent)));
		}else{
			showLog = askYesNo(LocalizedManager.getInstance().getMessage("PROMPT_4_LOG_AFTER_FAILED_RESTORE"));
		}
		if(showLog){
			LogViewerDialog viewer = new LogViewerDialog(this, LocalizedManager.getInstance().getMessage("TTL_RESTORE_LOG"), true);
			viewer.setCloseButtonText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
			String message;  
			BackupLogResult results;
			message = LocalizedManager.getInstance().getPatternMessage("LM_RESTORE_COMPLETE", CommonUtils.formatElapsed(timeSpent), completedSuccessfully, totalFiles - completedSuccessfully);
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
			
			viewer.setLogText(message + "\r\n" + results.getFullText() + "\r\n");
			viewer.setVisible(true);
		}
		sendBackupLog(System.currentTimeMillis() - timeSpent, backupLogFile, totalFiles, 1000L);
		backupLogFile.delete();
		setIdleState(true, false);
		restoreAborted = false;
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
			params.setDateToGoBack(results.getSelectedVersion().getTimeWithOffset(selectedProfile.getTimeZoneOffset()));
		}
		
		// Get the data folder for the selected plugin 
		File topLevelFolderForSelectedEntry = selectedPlugin.getSourceFolder();
		selectedProfile.getIncludedObjects().add(selectedPlugin.createHolder());    

		runBackupInBackground(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params, selectedPlugin);
	}

	protected void openVersioningDialog() {
		VersionDialog verDlg = new VersionDialog(this);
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
		if (oneNode.getPluginType() > 0) {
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
	public static String sharedSetting;
	public static String sharedOption;
	public static String sharedParameter;
	public static String sharedArgument;
	public static String sharedProperty;
	private int restoreMode = -1;
	
	/**
	 * Runs restore for the profile selected on the 1st Page
	 */
	protected void runRestore(){
		aborted = false;
		// Validate entries on the front - uid and pwd fields
		String error = validateLoginInput();
		if (error != null){
			// Errors in the display fields
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_NO_URL_B4_RESTORE"));
			return;
		}

		// Validate the profile
		// Parse it
		// Populate the backup tree
		String errorString = prepareRestoreProfile();
		if (errorString != null){
			// Errors in the display fields
			CommonUtils.showError(this, errorString);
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
			if (oneNode.getFolderFlag() == 1) // If the user had unticked this folder then dont restore it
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
		String fetchedProfile = fetchSelectedProfileFromServer();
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
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;			
		}
		final File selectedFile = getTreeFile(path);
		if (selectedFile == null){
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_RESTORE"));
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
		if (possiblePluginNode != null && possiblePluginNode.getPluginType() > 0){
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
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED"));
			return new RestoreResult();
		}
		
		String fileLists;
		int buildNumberOnServer = 0;
		try{
			SyncriServerClient cUtils = new SyncriServerClient();
			buildNumberOnServer = cUtils.fetchBuildNumber(getServerUrl2(true));
			fileLists = cUtils.fetchFileListShort(getServerUrl2(true), profileNameField.getText(), loginEmailField.getText().trim(), new String(loginPasswordField.getPassword()), encryptionPassword, relativePath, true, false, false, false, 0);
			if (fileLists != null && fileLists.startsWith("ERROR: ")){	
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Response returned from server while restoring folder: " + fileLists);
				CommonUtils.showError(this, fileLists);
				return new RestoreResult();
			}
		}catch(Throwable  e){
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER") + e.getMessage());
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
			} catch (ClientException e) {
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
				CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("STS_RESTORE_ABORTED"));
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
				totalFilesToRestore++;
				if (restoreFile(fileToRestoreOnClient, fileToRestoreOnClient, parser.getPath(), backupLogWriter, pluginFileHolder)){
					long finalDate = parser.getLastModified() + timeZoneOffsetForCurrentProfile;
					LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix() + "Setting last modified date to: " +  CommonUtils.formatDateAndTime(finalDate));
					fileToRestoreOnClient.setLastModified(finalDate);			
					completedSuccessfully++;
				}
			}
		}
		if (aPlugin != null){
			StringBuffer eBuffer = new StringBuffer();
			if (!aPlugin.tearDownPlugin(2,RestorePlugin.RestoreStatus.TDS_SUCCESS, eBuffer, this, buildNumberOnServer)){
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
			restoreAborted = false;
			setIdleState(false, false);
	    	
			if (params.isRestoreFolderChanged()){
				runBackupInBackground(new ClientProfile2(getSelectedProfileName()), topLevelFolderForSelectedEntry, selectedFile, params, null);	    		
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
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
			return;
		}
		final File selectedFile = getTreeFile(path);
		if (selectedFile == null){
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_BACKUP"));
			return;
		}
		// Exit if the tree is busy
		if (promptToSaveChanges(false) > 0)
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

	public static String                    closeButtonText;

	// private TransferMonitor        transferMonitor                  = null;

	private int                    refreshCount                     = 0;

	private boolean                firstDisplay                     = true;

	String                         secondaryServerUrl;


	
	/**
	 * Backs up the selected entry using a temporarily adjusted profile. The profile file is restored afterwards.
	 * @param fileInClient The file selected by the user.
	 */
	private void backupFolderNow(	final File topLevelFolderForSelectedEntry, final File fileInClient,
									final boolean recursive, final BackupSelectionEntry plugesqlInc) {
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());
		final File profileFile = profile.getProfileFile();
		final File tempCopy = new File(profileFile.getAbsoluteFile() + ".copy");

		// Keep a copy of the profile file so that it can be restored at the end.

		try {
			CommonUtils.copyFile(profileFile, tempCopy);
		} catch (IOException iox) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to copy " + profileFile.getAbsolutePath()
					+ " to " + tempCopy.getAbsolutePath());
		}
		final int oldDirection = profile.getDirection();
		final boolean oldDeletion = profile.isDeleteFromServer();
		final long lmdForProfile = profileFile.lastModified();
		final boolean oldUseVSS = profile.isUseVss();

		if (plugesqlInc != null) {
			profile.getIncludedObjects().add(plugesqlInc); // Make sure the plugin's entry is included.
		}

		profile.setDirection(2);
		profile.setDeleteFromServer(false);
		profile.setUseVss(false);

		// Set backup to not delete files from client
		profile.setDeleteFilesAfterBackup(false);
		profile.setRestoringSelectedFolder(true);
		profile.save(false);

		try {
			startBackup(fileInClient, topLevelFolderForSelectedEntry, recursive, false, false, true);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + t.getMessage());
			return;
		} finally {
			if (!profileFile.delete()) { // unable to delete original profile. Something is wrong.
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to delete original profile file. Cannot rename " + tempCopy.getAbsolutePath() + " to "
						+ profileFile.getAbsolutePath());
			} else { // Now that the original profile file has been deleted, rename the temp file to original name
				tempCopy.renameTo(profileFile);
				profileFile.setLastModified(lmdForProfile);
			}
			// Set the direction field back to what it was.
			this.backupDirectionCombo.setSelectedIndex(oldDirection);
			this.updateScheduleControls();
			this.deleteFromServerBox.setSelected(oldDeletion);
			this.vssBox.setSelected(oldUseVSS);
			this.saveButton.setEnabled(false);

			this.setIdleState(true, false);
		}
	}

	private TransferStatus runBackupProfile(	final ClientProfile2 selectedProfile, final File clientFile,
						final File topLevelFolderForSelectedEntry, final RestoreOptions params, final RestorePlugin plugesqlSrv) {

		if (this.promptToSaveChanges(false) > 0) // did user abort?
			return new TransferStatus();

		final BackupRunner backupRunner = new BackupRunner(this);
		final String profileName = this.getSelectedProfileName();

		backupRunner.interactive = true;

		if (selectedProfile.isValid()) {
			if (!selectedProfile.acquireLock(true)) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to lock profile " + selectedProfile.getProfileName());

				final File lockFile = selectedProfile.getLockFile();

				if (lockFile.lastModified() >= System.currentTimeMillis() - 10800000L) { // Lock file is recent, not old
					this.displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new TransferStatus();
				}

				final String question = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF",
						CommonUtils.formatDateAndTime(lockFile.lastModified()));

				final boolean keepTrying = this.askYesNo(question); // Lock file is over 3 hours old. Ask user what to do.
				if (!keepTrying) { // User asked to quit
					return new TransferStatus();
				}
			}

			final StringBuffer errorReason = new StringBuffer();
			final TransferStatus ts = backupRunner.restoreFolder(selectedProfile,
						topLevelFolderForSelectedEntry, clientFile, params, errorReason, plugesqlSrv);
			if (!ts.isActive()) {
				this.displayError(errorReason.toString());
			}

			// Release lock on profile file.
			if (!selectedProfile.releaseLock()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to release profile lock for: " + selectedProfile.getProfileName());
			}

			return ts;

		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + profileName + " is NOT a valid profile");
			this.displayError(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
			return new TransferStatus();
		}
	}

	// Runs the profile on a separate thread while the wait cursor is shown
	private void runBackupInBackground(	final ClientProfile2 selectedProfile, final File clientFile,
						final File topLevelFolderForSelectedEntry, final RestoreOptions params, final RestorePlugin plugesqlSrv) {

		CommonUtils.setWaitCursor(this, true);

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				MainFrame.this.runBackupProfile(selectedProfile, clientFile, topLevelFolderForSelectedEntry, params, plugesqlSrv);
				CommonUtils.setWaitCursor(MainFrame.getInstance(), false);
			}
		};
		new Thread(someRunnable).start();
	}

	private void showBlockAnalysis() {
		final TreePath path = this.backupTree.getSelectionPath();
		final BlockAnalysisDialog dialog = new BlockAnalysisDialog(this.getTreeFile(path));
		dialog.setLocationRelativeTo(MainFrame.getInstance());

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				MainFrame.this.generateDataDiff(path, dialog);
			}
		};
		new Thread(someRunnable).start();

		dialog.setVisible(true);
	}

	private void generateDataDiff(final TreePath path, final AnalysisView theView) {
		if (path == null) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_4_DATA_DIFF_REP"));
			return;
		}

		final BackupRunner base = new BackupRunner(this);
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());

		final File fileOnClient = this.getTreeFile(path);
		final File topFolder = new File(path.getPath()[1].toString());
		try {
			base.analyzeBlocks(profile, fileOnClient, topFolder, this.serverPathField.getText(),
									theView, profile.getEncryptionKey());
		} catch (ProfileFetchException iox) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + iox.getMessage());
			theView.displayError(iox.getMessage());
		}
	}

	/**
	 * Builds a report of the differences between what is on the client and what is on the server.
	 * @throws IOException if the report cannot be generated
	 */
	private void generateFileDiffReport() throws IOException {
		final TreePath path = this.backupTree.getSelectionPath();
		if (path == null) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage(
									"PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;
		}

		File clientFolder = null;
		String topLevelFolderName = null;

		if (path.getPath() != null && path.getPath().length > 1) {
			clientFolder = this.getTreeFile(path);
			topLevelFolderName = path.getPath()[1].toString();
		}

		final MainFrame me = this;
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());

		final FileDiffReporter2 theView = new FileDiffReporter2() {
			@Override
			public void displayStatus4FileDiffReport(final String statusMessage) {
				MainFrame.this.displayStatus(statusMessage);
			}

			@Override
			public void finishingFileDiffReport(final File reportFile) {
				MainFrame.this.openFile(reportFile);
			}

			@Override
			public String getLangSpecificResource(final String path) {
				return new LocalizedResourceResolver().localizeResource(path);
			}

			@Override
			public int getPreferredHostIndex() {
				return MainFrame.this.preferredHostIndex;
			}

			@Override
			public String getSelFilterFromServer() {
				return MainFrame.this.selFilterFromServer;
			}

			@Override
			public boolean isAborted() {
				return MainFrame.this.dataDiffDialog.isAborted();
			}
		};

		final FileDiffReporter dr = new FileDiffReporter(profile, clientFolder, topLevelFolderName,
								theView, this.dataDiffDialog.isSkipMatchedFiles());

		dr.generateReport();
	}

	public void startFileDiffTask() {
		// Put the mouse pointer to wait
		CommonUtils.setWaitCursor(this.dataDiffDialog, true);

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (!MainFrame.this.profileExistsOnServer()) {
						CommonUtils.showError(
												MainFrame.getInstance(),
												LocalizedManager.getInstance().getMessage(
																		"ERROR_NO_PROFILE_FILE_DIFF"));
					} else
						MainFrame.this.generateFileDiffReport();
				} catch (final IOException ex) {
					CommonUtils.showError(MainFrame.getInstance(), LocalizedManager.getInstance()
											.getPatternMessage("ERROR_UNABLE_2RUN_FILE_DIFF", ex.getMessage()));
				}

				CommonUtils.setWaitCursor(MainFrame.this.dataDiffDialog, false);

				MainFrame.this.dataDiffDialog.setVisible(false);
				MainFrame.this.dataDiffDialog.dispose();
				MainFrame.this.dataDiffDialog = null;
			}
		};
		new Thread(someRunnable).start();
	}

	void runOneTimeTasks() {
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Running OneTimeTasks");
		
		if (OsDetector.isMac()) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Checking if service path is correct");
			if(!checkServicePaths()) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Service paths are correct. Returning");
				return;
			}
			// Paths need attention; register the service again if the override file is present
			final File overrideServiceFileOnMac = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "registerServiceOnMac.txt");
			if(overrideServiceFileOnMac.exists()) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Registering service again because registerServiceOnMac.txt file found");
				onSchedulerMenuSelected(false, enabledMenuItem.getText());
				overrideServiceFileOnMac.delete(); // One time
				return;
			}
		}
		
		if (this.backupInProgress) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Have to move data to Shared Folder");
			this.runDiskMoveTask();
			this.sharedDataFolderMenuItem.setEnabled(false);
		} else if (OsDetector.isMac() && SyncrifyClient.getInstance().supportsPlatform(2)) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Checking if Mac Service is already registered");
			// On Mac, register the service, if not already registered.
			final boolean alreadyRegistered = ClientProfile.getInstance().isServiceRegistered();

			if (!alreadyRegistered) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "About to register Mac Service");
				onSchedulerMenuSelected(false, enabledLabel);
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Mac Service Registered");
			}
		}
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
				+ "Completing one time tasks");
	}

	protected boolean saveProfile(final boolean clearCachedData) {

		final String errorString = this.validateLoginInput();

		if (errorString != null) {
			CommonUtils.showError(this, errorString);
			return false;
		}

		final String profileName = this.getSelectedProfileName();
		final ClientProfile2 selectedProfile = new ClientProfile2(profileName);
		selectedProfile.setServerUrl(this.getServerUrl2(false));

		selectedProfile.setUserEmail(this.loginEmailField.getText().trim());
		selectedProfile.setPassword(new String(this.loginPasswordField.getPassword()));

		selectedProfile.getExcludedObjects().clear();
		selectedProfile.getExcludedObjects().addAll(this.excludedPaths);

		selectedProfile.getIncludedObjects().clear();
		selectedProfile.getIncludedObjects().addAll(this.includedFolders);

		selectedProfile.getPlugins().clear();
		selectedProfile.getPlugins().addAll(this.plugins);

		selectedProfile.setCompressFiles(this.compressCheckBox.isSelected());
		selectedProfile.setSendEmail(this.sendEmailCheckBox.isSelected());
		selectedProfile.setDeleteFromServer(this.deleteFromServerBox.isSelected());
		selectedProfile.setVersionsToKeep(this.versioningCheckBox.isSelected() ? 10000000 : 0);
		selectedProfile.setDirection(this.backupDirectionCombo.getSelectedIndex());
		selectedProfile.setUseVss(this.vssBox.isSelected());
		selectedProfile.setEmailRecipients(this.emailRecipientsField.getText());

		selectedProfile.setBackupType(this.advancedOptionsPanel.getBackupType());
		selectedProfile.setTimeZoneOffset(this.advancedOptionsPanel.getTimeZoneOffset());
		selectedProfile.setEmailFlag(this.advancedOptionsPanel.getEmailFlag());
		selectedProfile.setCreator(this.advancedOptionsPanel.getCreator());

		// Delete files option
		selectedProfile.setDeleteFilesAfterBackup(this.advancedOptionsPanel.isDeleteFilesAfterBackup());

		// Rename option
		selectedProfile.setDetectFileRename(this.advancedOptionsPanel.isDetectFileRename());

		// Skip newer option
		selectedProfile.setSkipNewer(this.advancedOptionsPanel.isSkipNewer());

		// Save scheduler data
		if (SyncrifyClient.getInstance().supportsPlatform(15)) {
			if (this.frequencyCombo.getSelectedIndex() == 0) {// If daily
				selectedProfile.setSchedulingType(1);
				selectedProfile.setSchedulerDays(	this.sundayBox.isSelected(),
													this.mondayBox.isSelected(),
													this.tuesdayBox.isSelected(),
													this.wednesdayBox.isSelected(),
													this.thursdayBox.isSelected(),
													this.fridayBox.isSelected(),
													this.saturdayBox.isSelected());
				selectedProfile.setSchedulerTime(	Integer.parseInt(this.startHourCombo.getSelectedItem().toString()),
													Integer.parseInt(this.endHourCombo.getSelectedItem().toString()));
			} else if (this.frequencyCombo.getSelectedIndex() == 1) { // If Every
				if (!CommonUtils.isInt(this.intervalField.getText())) {
					this.intervalField.setText("0");
				}
				selectedProfile.setSchedulingType(2);
				selectedProfile.setSchedulerMinutes(Integer.parseInt(this.intervalField.getText()));
			} else if (this.frequencyCombo.getSelectedIndex() == 2) { // On Demand
				selectedProfile.setSchedulingType(3);
			}
		} else {
			selectedProfile.setSchedulingType(3);
		}

		if (this.encryptionCheckBox.isSelected()) {
			final String s1 = new String(this.passwordField.getPassword());
			final String s2 = new String(this.confirmPasswordField.getPassword());
			if (!s1.equals(s2)) {
				CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_NO_MATCH"));
				return false;
			}
			if (s1.trim().length() == 0) {
				CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
				return false;
			}
			selectedProfile.setEncryptionKey(s1);
		} else {
			selectedProfile.setEncryptionKey("");
		}

		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Plugin size: " + this.plugins.size());

		// Save the profile file locally.
		selectedProfile.save(clearCachedData);
		selectedProfile.isRunDue(this.preferredHostIndex, 0L);

		// Upload the profile file to server
		try {
			new SyncriServerClient().uploadProfile(selectedProfile);

		} catch (final IOException iox) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. "
							+ iox.getMessage());
		}

		new SyncriServerClient().clearRwp(selectedProfile, false, true);

		// Disable Save button
		this.saveButton.setEnabled(false);

		if (this.backupInProgress) {
			CommonUtils.setWaitCursor(this, true);

			ClientEnvironment.getInstance().copyDataToWindowsShared();

			this.backupInProgress = false;

			CommonUtils.setWaitCursor(this, false);
		}
		this.connectAndFetchQuota(true);

		return true;
	}

	/**
	 * @return Zero if we can continue. One is user choose not to continue. If the user was prompted to save and could
	 *         not save, then two is returned.
	 */
	private int promptToSaveChanges(final boolean clearCachedData) {
		if (this.saveButton.isEnabled()) {

			final String msg = LocalizedManager.getInstance().getMessage("PROMPT_TO_SAVE_PROF");
			if (!this.askYesNo(msg)) {
				return 1;
			} else if (!this.saveProfile(false)) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Look through node list and find the node whose value matches the passed file name.
	 */
	private BackupTreeNode findNodeByName(final List<BackupTreeNode> nodes, final String filePath) {
		if (filePath == null) {
			return null;
		}
		final File f = new File(filePath);
		final String fileName = f.getName();

		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).toString().equals(fileName)) { // If name matches
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Sends the backup log to the server if the server settings ask for it.
	 */
	private void sendBackupLog(	final long jobID, final File backupLogFile, final int totalBackupStorage,
								final long totalBackupStorageTime) {
		final BackupRunner client = new BackupRunner(null);

		final String serverUrl = this.getServerUrl2(true);
		final ServerSettings sInfo = ServerInfoCache.getInstance().getServerInfo(serverUrl);

		// Send the log only if the server says the file must be saved.
		if (sInfo != null && sInfo.getSaveClientBackupLog()) {
			client.uploadBackupLog(	this.loginEmailField.getText().trim(), this.profileNameField.getText(), jobID, serverUrl,
						backupLogFile, totalBackupStorage, totalBackupStorageTime);
		}
	}

	private void loadAppIcon() {
		// Icon
		String imagePath = "images/appicon.gif";
		imagePath = "images/logo64.png";
		final File appImage = new File(imagePath);
		if (appImage.exists()) {
			try {
				this.setIconImage(new ImageIcon(appImage.getAbsolutePath()).getImage());
				return;
			} catch (final Throwable t) {
				// Don't care. find it other way
			}
		}

		try {
			this.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
		} catch (final Throwable t) {
		}
	}

	@Override
	public void setLogFile(final File logFile) {
		this.backupLogFile = logFile;
	}

	private void startStatusViewer() {
		
		if (!(OsDetector.isWindows() || OsDetector.isMac())) {
			LoggingFW.log(20000, this, "Skipping status viewer. OS: " + OsDetector.getOsName());
			return;
		}
		if (ClientBranding.getInstance().isStatusViewerDisabled()) {
			LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
							+ "Status viewer is disabled");
			return;
		}
		
		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				launchStatusViewer();
			}
		};
		new Thread(someRunnable).start();
	}
	
	private void launchStatusViewer() {
		if (!SyncrifyClient.getInstance().supportsPlatform(15)) {
			return;
		}

		if (JobStatusDialog.isRunning()) {
			return;
		}
		final File skipSV = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "SkipSV.dat");
		if (skipSV.exists()) { // Don't open the Status Viewer
			return;
		}

		final File fileInSVLibsFile = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "svLibs",
							ClientEnvironment.clientJarName);
		final File fileInReqLibsFile = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "reqLibs",
							ClientEnvironment.clientJarName);

		if (!fileInReqLibsFile.exists()) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
							+ ClientEnvironment.clientJarName + " not found in reqLibs. Cannot spawn status viewer.");
			return;
		}

		if (fileInSVLibsFile.exists()) {
			if (fileInSVLibsFile.lastModified() < fileInReqLibsFile.lastModified()) {
				try {
					CommonUtils.copyFile(fileInReqLibsFile, fileInSVLibsFile);
				} catch (final IOException iox2) {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
									+ "Unable to copy " + fileInReqLibsFile + " to " + fileInSVLibsFile
									+ ". Will run an older version. " + iox2.getMessage());
				}
			}
		} else { // Does not exists, copy right now
			try {
				if(!fileInSVLibsFile.getParentFile().exists()) {
					fileInSVLibsFile.getParentFile().mkdirs();
				}
				CommonUtils.copyFile(fileInReqLibsFile, fileInSVLibsFile);
			} catch (final IOException iox2) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
								+ "Unable to copy " + fileInReqLibsFile + " to " + fileInSVLibsFile
								+ ". Cannot spawn status viewer. " + iox2.getMessage());
				return;
			}
		}

		String systemProperty = "-DsomeValue=1";
		if(System.getProperty("syncrify.custom.home") != null) {
			systemProperty = "-Dsyncrify.custom.home=" + System.getProperty("syncrify.custom.home");
		}
		
		ProcessRunner pRunner;
		if (OsDetector.isMac()) {
			final File statViewerOnMac = new File(System.getProperty("java.launcher.path", ""), "SyncrifyStatV");
			String cmdString[];
			if(statViewerOnMac.exists()) {
				cmdString = new String[1];
				cmdString[0] = statViewerOnMac.getAbsolutePath();
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
								+ "Mac launcher for StatV found at "+ statViewerOnMac.getAbsolutePath());
			} else {
				LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
						+"Unable to find SyncrifyStatV on Mac. "
								+ "Expected file name: "+statViewerOnMac
								+ ". Will attempt to run using installed JRE.");
				cmdString = new String[] { ClientEnvironment.getInstance().getJvmPath(), systemProperty, 
						"-Dapple.awt.UIElement=true", "-jar", fileInSVLibsFile.getAbsolutePath(), "-statViewer" };
			}
			
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
			+ "Spawning status viewer: " + CommonUtils.join(cmdString, ", "));
			pRunner = new ProcessRunner();

			if (pRunner.startDetached(cmdString, null)) {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
								+ "Successfully launched StatViewer");
			}
		} else {
			final String cmdString[] = { ClientEnvironment.getInstance().getJvmPath(), systemProperty, "-jar", fileInSVLibsFile.getAbsolutePath(), "-statViewer" };
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Spawning status viewer: " + CommonUtils.join(cmdString, ", "));
			pRunner = new ProcessRunner();
			if (pRunner.startDetached(cmdString, null)) {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
						+ "Successfully launched StatViewer");
			}
		}
	}
    public static String titleText;
    public static String messageText;
    public static String labelText;
    public static String footerText;
    private JButton secondaryButton;
    private int runningBackupIndex = -1;
    private JMenuItem profileMenuItem;
    private JMenuItem settingsMenuItem;
    private boolean settingsChanged = false;
    private OptionsDialog optionsDialog;
    private JPanel contentPanel;
    private JComboBox<String> serverCombo;
    private JComboBox<String> profileCombo;
    private String lastMessage = "";
    private JMenu helpMenu;
    private DefaultMutableTreeNode lastSelectedNode = null;
    private JTextField searchField = null;

    /**
     * Asks the user for the filter of the selected included folder and
     * applies it.
     */
    private void editSelectedFilter() {
        if (selectedFolderIndex >= 0 && selectedFolderIndex < includedFolders.size()) {
            BackupSelectionEntry oneHolder = includedFolders.get(selectedFolderIndex);
            String question = LocalizedManager.getInstance().getMessage("PROMPT_SEL_FILTER");
            String answer = javax.swing.JOptionPane.showInputDialog(this, question, oneHolder.getSelectionFilter());
            if (answer != null) {
                oneHolder.setSelectionFilter(answer);
                saveProfile(true);
                resetTreeNode(backupTree.getSelectionPath());
            }
            return;
        }
        LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Value of includedFolderIndex > the size of includedFileHolders.");
    }

    /**
     * Starts a backup of the currently selected profile, after checking the
     * login input.
     *
     * @param selectedFileOrFolder
     *            The file or folder to back up, or null for the whole profile.
     * @param topLevelFolderForSelectedFolder
     *            The top level folder that holds selectedFileOrFolder.
     * @param singleFolderBackupRecursive
     *            If true, a recursive backup is performed on the folder
     *            identified by selectedFileOrFolder.
     * @param doNotRestoreDeletedFiles
     *            If true, deleted files are not restored.
     * @param threaded
     *            If true the backup runs in a separate thread.
     * @param restoreSelectedFolder
     *            If true, the selected folder is treated as a top level folder.
     */
    private void startBackup(final File selectedFileOrFolder, 
            final File topLevelFolderForSelectedFolder, 
            final boolean singleFolderBackupRecursive,
            final boolean doNotRestoreDeletedFiles, 
            final boolean threaded, 
            final boolean restoreSelectedFolder) {
        
        if (promptToSaveChanges(false) > 0) {
            return;
        }
        
        waitForInitialization();
        aborted = false;
        
        String errMessage = validateLoginInput();
        
        if (errMessage != null) {
            CommonUtils.showError(this, errMessage);
            return;
        }
        
        if (!ensureTreeHasRoot()) {
            return;
        }

        completedCount = 0;
        setIdleState(false, true);

        Runnable task = new Runnable() {

            public void run() {
                long prevTime = System.currentTimeMillis();
                try {
                    runSelectedBackup(selectedFileOrFolder, topLevelFolderForSelectedFolder,
                            singleFolderBackupRecursive, doNotRestoreDeletedFiles, restoreSelectedFolder);
                } catch (Throwable e) {
                    LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
                }

                if (backupDirectionCombo.getSelectedIndex() > 0
                        && ClientProfile2.isProfileModifiedAfter(prevTime, getSelectedProfileName())) {
                    refreshTree(false, true, false);
                }
            }
        };

        // Runs on a new thread only when 'threaded' is set.
        if (threaded) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /**
     * Backs up the node selected in the tree, on a separate thread.
     */
    private void backupSelectedNode() {
        TreePath selectedNodePath = backupTree.getSelectionPath();

        if (selectedNodePath == null) {
            CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
            return;
        }

        File selectedFile = getTreeFile(selectedNodePath);

        if (selectedFile == null) {
            CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_BACKUP"));
            return;
        }

        File topLevelFolderForSelectedFolder = new File(selectedNodePath.getPath()[1].toString());
        startBackup(selectedFile, topLevelFolderForSelectedFolder, true, false, true, false);
    }

    /*
     * Runs the backup of the selected profile, holding the profile lock while
     * it runs.
     */
    private void runSelectedBackup(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive,
            boolean doNotRestoreDeletedFiles, boolean restoreSelectedFolder) {
        BackupRunner backupRunner = new BackupRunner(this);

        String profileName = getSelectedProfileName();

        ClientProfile2 profile = new ClientProfile2(profileName);
        profile.setRestoringSelectedFolder(restoreSelectedFolder);

        // Manually started backups always force a run.
        backupRunner.forceRun = true;

        if (!profile.isValid()) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + profileName + " is NOT a valid profile");
            backupCompleted(-1, 0L, -1, ClientProfile.DEFAULT_NONE, "", false);
            return;
        }

        if (!profile.acquireLock(selectedFileOrFolder != null && topLevelFolderForSelectedFolder != null)) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile " + profile.getProfileName());
            File lockFile = profile.getLockFile();
            if (lockFile.lastModified() >= System.currentTimeMillis() - (1000 * 60 * 60 * 3)) {
                displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
                backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "", false);
                return;
            }

            String msg = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF", CommonUtils.formatDateAndTime(lockFile.lastModified()));

            if (!askYesNo(msg)) {
                backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "", false);
                return;
            }
        }

        // The time comparison keeps this merge effectively disabled.
        if (profile.isBidirectional() && ClientProfile.getInstance().isFetchMissingTLF() && System.currentTimeMillis() == 123L) {
            boolean modified = mergeServerProfile(profile);

            if (modified) {
                refreshTree(true, true, false);
            }
        }

        backupRunner.runBackup(profile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive, doNotRestoreDeletedFiles);

        if (!profile.releaseLock()) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to release profile lock for: " + profile.getProfileName());
        }
    }

    /*
     * Asks the user to confirm moving the data files to the shared location.
     */
    protected void confirmDiskMove() {
        String message = null;

        if (OsDetector.isWindows()) {
            message = LocalizedManager.getInstance().getPatternMessage("PROMPT_CONFIRM_DF_MOVE", ClientEnvironment.getInstance().getConfigFolderPath(),
                    ClientEnvironment.getInstance().getWindowsSharedPath(false));
        } else if (OsDetector.isMac()) {
            message = LocalizedManager.getInstance().getPatternMessage("PROMPT_CONFIRM_DF_MOVE", ClientEnvironment.getInstance().getConfigFolderPath(),
                    ClientEnvironment.getInstance().getMacSharedPath(false));
        } else {
            return;
        }

        boolean isConfirmed = CommonUtils.showConfirm(this, message);

        if (!isConfirmed) {
            return;
        }

        runDiskMoveTask();
    }

    /*
     * Moves the data files to the shared location on a separate thread.
     */
    private void runDiskMoveTask() {
        CommonUtils.setWaitCursor(this, true);
        final Component me = this;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (OsDetector.isWindows()) {
                    ClientEnvironment.getInstance().copyDataToWindowsShared();
                } else if (OsDetector.isMac()) {
                    ClientEnvironment.getInstance().copyDataToMacShared();

                    MacLaunchdService pMan = new MacLaunchdService();
                    int retCode = pMan.queryStatus();

                    if (retCode == 0) {
                        onSchedulerMenuSelected(false, enabledMenuItem.getText());
                    }
                    completedCount = 0;
                }
                backupInProgress = false;
                CommonUtils.setWaitCursor(me, false);
            }
        };
        new Thread(task).start();
    }

    private void postWindowClosing() {
        getToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
    }

    private void testConnection() {

        String errMessage = validateLoginInput();

        if (errMessage != null) {
            CommonUtils.showError(this, errMessage);
            return;
        }

        String url = getServerAppUrl(true);
        addServerFolders(url);

        String pwd = new String(loginPasswordField.getPassword());
        
        String tokenPwd = new SyncriServerClient().fetchDelegatedToken(url, loginEmailField.getText(), pwd);
        if (tokenPwd != null) {
            loginPasswordField.setText(tokenPwd);
        }
        
        app.net2.HttpClient helper = new app.net2.HttpClient();
        try {
            Map<String, String> dMap = new HashMap<String, String>();
            dMap.put("operation", "version");
            dMap.put("uid", loginEmailField.getText().trim());
            dMap.put("pwd", new String(loginPasswordField.getPassword()));
            try {
                dMap.put("t", new TextCodec().encrypt(System.currentTimeMillis() + ""));
            } catch (ClientException e) {
                LoggingFW.log(30000, this, "Unable to encrypt time when authenticating. Error: " + e.getMessage());
            }
            String message = helper.postForText(url, dMap);

            if (helper.getResponseCode() >= 400) {
                CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER") + " - Http Response Code: " + helper.getResponseCode());
                return;
            }

            if (message == null) {
                LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Fetch URL returned null.");
                CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
            } else {
                DelimitedTokens tok = new DelimitedTokens(message, "|");
                int serverVersion = Integer.parseInt(tok.getToken(0).trim());
                if (serverVersion != 6) {
                    CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_VERSION_MISMATCH"));
                } else {
                    if (tok.countTokens() >= 2) {
                        if (tok.getToken(1).trim().equals("0")) {
                            CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
                        } else {
                            if (!pullProfileFromServer()) {
                                CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("STS_CONN_SUCCESS"));
                                new SyncriServerClient().testFirewall(url);
                            }
                        }
                    } 
                    else {
                        CommonUtils.showMessage(this, LocalizedManager.getInstance().getMessage("STS_CONN_SUCCESS"));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            CommonUtils.showError(this,  
                    LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true)) + " - HTTP Code: " + helper.getResponseCode());
        } catch (IOException e) {
            CommonUtils.showError(this,  
                    LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true)) + " - " + e.getMessage());
        } catch (NumberFormatException e) {
            CommonUtils.showError(this,  
                    LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        }
    }

    /**
     * Refreshes the node at the end of the given path from the state of its
     * file.
     */
    private synchronized void refreshNodeStatus(TreePath tp) {
        Object component = tp.getLastPathComponent();
        if (component instanceof BackupTreeNode) {
            BackupTreeNode backupTreeNode = (BackupTreeNode) component;
            backupTreeNode.refreshFlags();

            File file = getTreeFile(tp);

            if (file != null) {
                String parentName = file.getAbsolutePath();

                if (backupTreeNode.getFolderFlag() == 1 && (backupTreeNode.getChildCount() > 0 || backupTreeNode.getFolderFlag() == 0)) {
                    if (backupTreeNode.getFolderFlag() == 1) {
                        backupTreeNode.removeAllChildren();
                        treeModel.reload();
                        backupTree.collapsePath(tp);
                    }
                    removeExcludedNode(tp, backupTreeNode, parentName);
                } else if (backupTreeNode.getFolderFlag() == 0 && backupTreeNode.getChildCount() == 0) {
                    if (backupTreeNode.getFolderFlag() == 1) {
                        // Placeholder child so that the node stays expandable.
                        backupTreeNode.add(new BackupTreeNode("Totally Garbage Node"));
                    }

                    removePendingChange(parentName);

                    // Reset the open state of every ancestor.
                    Object[] allPaths = tp.getPath();
                    for (int ix = 0; ix < allPaths.length - 1; ix++) {
                        if (allPaths[ix] instanceof BackupTreeNode) {
                            ((BackupTreeNode) allPaths[ix]).setFolderFlag(1);
                        }
                    }
                } else if (backupTreeNode.getFolderFlag() == 0 && backupTreeNode.getChildCount() == 1
                        && backupTreeNode.getFirstChild().toString().equals("Totally Garbage Node")) {
                    removePendingChange(parentName);

                    // Reset the open state of every ancestor.
                    Object[] allPaths = tp.getPath();
                    for (int ix = 0; ix < allPaths.length - 1; ix++) {
                        if (allPaths[ix] instanceof BackupTreeNode) {
                            ((BackupTreeNode) allPaths[ix]).setFolderFlag(1);
                        }
                    }
                }
            }
            saveButton.setEnabled(true);
            backupTree.repaint();
        }
    }
    
    @Override
    public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
        //do nothing.
    }

    /**
     * Loads the content of a folder node when it is about to be expanded.
     */
    @Override
    public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
        TreePath path = e.getPath();
        onTreeWillExpand(path);
    }

    private void updateScheduleControls() {
        if (backupDirectionCombo.getSelectedIndex() == 0) {
            backupButton.setText(backupButtonText);
            backupMenu.setText(backupButtonText);
            restoreButton.setEnabled(true);
            restoreMenu.setVisible(true);
        } else {
            backupButton.setText(cancelButtonText);
            backupMenu.setText(cancelButtonText);
            restoreButton.setEnabled(false);
            restoreMenu.setVisible(false);
        }
    }

    @Override
    public void updateCurrentlyRunningBackupIndex(int runningBackupIndex) {
        this.runningBackupIndex = runningBackupIndex;
    }

    /**
     * Remembers the index of the included folder that holds the selected path.
     */
    private void selectIncludedFolder(TreePath selPath) {
        Object[] selPathArray = selPath.getPath();
        if (selPathArray == null || selPathArray.length < 2) {
            selectedFolderIndex = -1;
            return;
        }

        String selectedFolder = selPathArray[1].toString();
        for (int i = 0; i < includedFolders.size(); i++) {
            if (includedFolders.get(i).getIncludedFileName().equals(selectedFolder)) {
                selectedFolderIndex = i;
                break;
            }
        }
    }

    private void saveSchedule() {
        ClientProfile2 profile = new ClientProfile2(profileNameField.getText());
        profile.setSchedulerDays(sundayBox.isSelected(), mondayBox.isSelected(), tuesdayBox.isSelected(), wednesdayBox.isSelected(),
                thursdayBox.isSelected(), fridayBox.isSelected(), saturdayBox.isSelected());
        updateNextRunLabel(profile);
    }

    private void updateNextRunLabel(ClientProfile2 profile) {
        long nextRun = profile.computeNextBackupDelay(0L);
        if (nextRun == -9223372036854775707L || nextRun == -9223372036854775708L) {
            nextRunLabel.setText(LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));
        } else if (nextRun == -9223372036854775705L) {
            nextRunLabel.setText(LocalizedManager.getInstance().getMessage("LOG_ERROR"));
        } else if (nextRun == -9223372036854775706L) {
            nextRunLabel.setText("N/A");
        } else {
            long nextRunAt = System.currentTimeMillis() + nextRun;
            nextRunLabel.setText(CommonUtils.formatDateAndTime(nextRunAt));
        }
    }

    @Override
    public void updatePercentComplete(final int percentComplete) {
        Runnable task = new Runnable() {
            public void run() {
                setProgress(percentComplete);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Sets the 'percent complete' on the progress bar.
     */
    private void setProgress(int percentComplete) {
        
        if (runningBackupIndex == -1) {
            progressBar.setValue(percentComplete);
            statusLabel.setText(percentComplete + "% complete");
            return;
        } 
        
        if (runningBackupIndex == -2) {
            progressBar.setValue(percentComplete);
            statusLabel.setText(percentComplete + "% complete");
            return;
        } 
        
        if (includedFolders.size() == 0) {
            progressBar.setValue(0);
            statusLabel.setText("0% complete");
            return;
        }

        percentComplete = (percentComplete / (includedFolders.size())) + (runningBackupIndex * 100 / (includedFolders.size()));
        if (percentComplete < 0 || percentComplete >= 100) {
            return;
        }

        progressBar.setValue(percentComplete);
        statusLabel.setText(percentComplete + "% complete");
    }

    private void showNodeStatus(BackupTreeNode selectedNode) {
        if (selectedNode.getStatus() == 2) {
            displayStatus(LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER"));
        } else if (selectedNode.getStatus() == 3) {
            displayStatus(LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT"));
        } else if (selectedNode.getStatus() == 4) {
            displayStatus(LocalizedManager.getInstance().getMessage("STS_DOES_NOT_MATCH"));
        } else {
            displayStatus("");
        }
        showPreview(selectedNode);
    }

    /**
     * Shows the status and the server path of the folder selected in the tree.
     */
    protected void showSelectedFolder(final TreePath selPath) {
        if (selPath.getLastPathComponent() instanceof BackupTreeNode) {
            BackupTreeNode selectedNode = (BackupTreeNode) selPath.getLastPathComponent();
            showNodeStatus(selectedNode);
        }

        Object[] selPathArray = selPath.getPath();
        if (selPathArray == null || selPathArray.length < 2) {
            serverPathField.setText("");
            serverPathField.setEditable(false);
            selectedFolderIndex = -1;
            return;
        }

        String selectedFolder = selPathArray[1].toString();
        for (int i = 0; i < includedFolders.size(); i++) {
            if (!includedFolders.get(i).getIncludedFileName().equals(selectedFolder)) {
                continue;
            }
            if (includedFolders.get(i).getServerPath() == null || includedFolders.get(i).getServerPath().length() == 0) {
                includedFolders.get(i).setServerPath(ClientProfile2.uniqueServerName(new File(selectedFolder), includedFolders));
            }
            serverPathField.setText(includedFolders.get(i).getServerPath());
            File selectedFile = new File(selectedFolder);
            if (selectedFile.exists() && selectedFile.isFile()) {
                serverPathField.setEditable(false);
            } else {
                serverPathField.setEditable(true);
            }
            selectedFolderIndex = i;
            break;
        }
    }

    /**
     * Sets the text of the service menu item depending on whether the
     * scheduler service is installed.
     */
    private void updateBackupButtonLabel() {
         if ( ! OsDetector.isMac()) {
             return;
        }

        // Adjust the label on the menu item
        MacLaunchdService pMan = new MacLaunchdService();
        int retCode = pMan.queryStatus();
        if (retCode != 0 || enabledMenuItem == null) {
            enabledMenuItem.setText(enabledLabel);
        } else {
            enabledMenuItem.setText(currentStatus);
        }
    }

    private void onFrameReady() {
    }

    private void refreshAllTreeNodes() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
        if (rootNode == null) {
            return;
        }
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            isNodeExcluded((BackupTreeNode) rootNode.getChildAt(i));
        }
    }

    /**
     * Marks the node as excluded, or as holding excluded files, from the
     * excluded paths of its included folder.
     *
     * @return true if the node itself is excluded.
     */
    private boolean isNodeExcluded(BackupTreeNode backupTreeNode) {
        if (backupTreeNode.getFolderFlag() == 2) {
            return false;
        }
        String nodePath = getNodeFile((DefaultMutableTreeNode) backupTreeNode).getAbsolutePath();

        BackupSelectionEntry folder = findIncludedFolder(backupTreeNode);

        for (int i = 0; i < excludedPaths.size(); i++) {
            ExcludedFile excludedFile = excludedPaths.get(i);
            String excludedFolder = excludedFile.getPath();
            // The node itself is excluded
            if (folder != null && folder.getServerPath().equals(excludedFile.getServerPath()) && excludedFolder.equals(nodePath)) {
                backupTreeNode.setFolderFlag(1);
                return true;
            }
            // Something below the node is excluded
            if (folder != null && folder.getServerPath().equals(excludedFile.getServerPath()) && excludedFolder.startsWith(nodePath)) {
                backupTreeNode.setStatus(1);
            }
        }

        return false;
    }

    /**
     * Tests to make sure the proper fields are filled in. Specifically, the
     * URL, the UID and the PWD must be filled in. This makes sure none of the
     * three fields are left blank.
     * 
     * @return null If all the fields are OK, or an error message, if it is not.
     */
    private String validateLoginInput() {
        try {
            URL url = URI.create(ClientProfile2.selectServerHost(getServerUrl2(false), 0)).toURL();
            if (url.getHost() == null || url.getHost().trim().length() == 0) {
                return LocalizedManager.getInstance().getMessage("ERROR_URL_LEFT_BLANK");
            }
        } catch (Throwable t) {
            return LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_URL", t.getMessage());
        }

        if (loginEmailField.getText() == null || loginEmailField.getText().trim().length() == 0) {
            return LocalizedManager.getInstance().getMessage("ERROR_LOGIN_LEFT_BLANK");
        }

        if (loginPasswordField.getPassword() == null || loginPasswordField.getPassword().length == 0) {
            return LocalizedManager.getInstance().getMessage("ERROR_PWD_LEFT_BLANK");
        }

        return null;
    }

    /**
     * Checks that the scheduler and stat viewer services are launched from
     * the right path, and reinstalls them if the user agrees.
     * 
     * @return false if a service was reinstalled, true otherwise
     */
    private boolean checkServicePaths() {

        if (System.getProperty("ignore.service.path.checkup.on.mac", "false").equals("true")) {
            return true;
        }

        MacLaunchdService srv = new MacLaunchdService();
        boolean fixingOccurred = false;
        boolean questionAsked = false;

        if (!srv.verifyInstalled()) { 
            boolean res = CommonUtils.showConfirm(this, LocalizedManager.getInstance().getMessage("PROMPT_SERVICE_WRONG_PATH"));
            if (!res) {
                return true;
            }
            questionAsked = true;
            LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "It appears the service is being launched from an incorrect path. Will try to fix it");
            srv.installService(false); // un-install
            srv.installService(true);
            fixingOccurred = true;
        }

        srv = new MacStatViewerService();
        if (!srv.verifyInstalled()) { 
            if (!questionAsked) {
                boolean res = CommonUtils.showConfirm(this, LocalizedManager.getInstance().getMessage("PROMPT_SERVICE_WRONG_PATH"));
                if (!res) {
                    return true;
                }
            }
            LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "It appears the statViewer is being launched from an incorrect path. Will try to fix it");
            srv.installService(false); // un-install
            srv.installService(true);
            fixingOccurred = true;
        }

        if (fixingOccurred) {
            return false;
        }

        return true;
    }

    /**
     * With more than one server URL, waits up to 15 seconds while firstRun is
     * not set.
     */
    private void waitForInitialization() {
        DelimitedTokens tok = new DelimitedTokens(getServerUrl2(false), ",");
        if (tok.countTokens() <= 1) {
            return;
        }

        for (int ix = 0; ix < 30; ix++) {
            if (firstRun) {
                break;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e1) {}
        }
    }
}
