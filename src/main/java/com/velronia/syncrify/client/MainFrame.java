package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.client.view.FileTreeView;
import com.velronia.syncrify.client.view.ProgressListener;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.model.ProfileModel;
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

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener {
	
	final public static String dataKey = (new TextCodec()).shiftUp("DR@DKO^DQNL^NM");
	

	private static MainFrame instance = null;
	public static MainFrame getInstance(){
		if(instance == null){
			instance = new MainFrame();
		}
		return instance;
	}
	
	public static String abortButtonText;
	public static String abortButtonText2;
	private static String addScheduleButtonText;
	public static String backupButtonText;
	private static String deleteTaskButtonText;
	private static String lastServerText;
	public static String restoreButtonText;
	public static String cancelButtonText;
	/**
	 * Tool tip text for the backup button
	 */
	private static String backupToolTipText;
	
	private FrameSupport frameSupport;
	
	public static void loadButtonTexts(){
		MainFrame.abortButtonText 			=	LocalizedManager.getInstance().getMessage("BTN_ABORT");
		MainFrame.backupButtonText			=	LocalizedManager.getInstance().getMessage("BTN_BACKUP");
		MainFrame.abortButtonText2 		=	LocalizedManager.getInstance().getMessage("BTN_ABORTING");
		MainFrame.restoreButtonText			=	LocalizedManager.getInstance().getMessage("BTN_RESTORE");
		MainFrame.backupToolTipText		= 	LocalizedManager.getInstance().getMessage("TTP_BTN_BACKUP");
		MainFrame.abortToolTipText			= 	LocalizedManager.getInstance().getMessage("TTP_BTN_ABORT");
		MainFrame.abortingToolTipText		=	LocalizedManager.getInstance().getMessage("TTP_BTN_ABORTING");
		MainFrame.deleteTaskButtonText		=	LocalizedManager.getInstance().getMessage("BTN_DELETE_TASK");
		MainFrame.addScheduleButtonText	=	LocalizedManager.getInstance().getMessage("BTN_ADD_SCHED");
		MainFrame.lastServerText 			=	LocalizedManager.getInstance().getMessage("BTN_MODIFY_SCHED");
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
		aborted = true;
		backupButton.setText( MainFrame.abortButtonText2 );
		backupButton.setToolTipText(abortingToolTipText);
	}
	
	private JProgressBar progressBar;
	private ProfileCallback scheduler = null;
	

	private JButton newProfileButton;
	private JButton addScheduleButton;
	private JButton backupButton;
	private JButton deleteTaskButton;
	private JButton exitButton;
	private JButton restoreButton;
	private JButton saveButton;

	private JCheckBox compressBox = null;
	private JCheckBox deleteFromServerBox = null;
	private JCheckBox encryptionBox = null;
	private JCheckBox versioningBox = null;
	private JCheckBox advancedOptionBox;
	private JCheckBox transferOptionBox;
	private JCheckBox scheduleOptionBox;
	private JCheckBox sendEmailBox = null;
	private JCheckBox notificationOptionBox;
	private JCheckBox securityOptionBox;
	private JCheckBox filterOptionBox;
	private JCheckBox encryptBox = null;
	private JCheckBox vssBox = null;	
	private JCheckBox deleteOrphansCheckBox;
	
	private JComboBox<String> profileComboBox;
	private JComboBox<String> backupDirectionCombo;
	private JComboBox<String> frequencyCombo;
	
	private int selectedIndex = -1;	
	private boolean updatingControls = false; 
	
	private JMenuItem excludeMenuItem;
	private FileDiffPopup folderTreeHandler;
	private EmptyBorder emptyBorder;
	private String encryptionPassword = null;	
	private List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();	// Paths, to be excluded from the profile	
	private FileDiffReportDialog dataDiffDialog;
	private boolean busy;
	private boolean backupInProgress = false;
	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();		// Folders, added to the backup set
	private int selectedFolderIndex = -1;
	private String lastDirectory = null;
	
	private JLabel encPasswordLabel;
	private JLabel encryptionHintLabel;
	private JLabel lastRunLabel;
	private JLabel nextRunLabel;
	private JLabel previewLabel;
	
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
	
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>(); // Plug-ins in the backup selection (not files & folders)
	
	private JPanel backupPanel;
	private JPanel bottomPanel;
	private JPanel profilePanel;
	
	private JMenuItem addFileMenuItem;
	private JMenuItem addFolderMenuItem;
	private int pendingTaskCount = 0;	
	
	private DefaultComboBoxModel<String> profileComboModel; 
	private int completedCount = 0;
	private boolean firstRun = true;
	
	String enabledLabel;
	private boolean dialogCancelled = false;
	private StatusViewer statusViewer;
	private JPanel schedulePanel;
	private JTextArea scheduleInfoArea;
	private JComboBox<String> settingCombo;
	private JComboBox<String> modeCombo;
	private String lastStatusText = "";
	private JMenu actionsMenu;
	private ProfileModel profileModel;
	private JLabel statusLabel;
	private JTabbedPane tabbedPane;
	private DefaultMutableTreeNode rootNode = null;
	private FileTreeView fileTreeView;
	private DefaultTreeModel treeModel;
	private JPopupMenu treePopupMenu;
	private JTextField pathField = null;
	private JPasswordField passwordField;
	private JPasswordField confirmPasswordField;
	private JTextField descriptionField;
	private JPasswordField passwordField2;
	private JTextField profileNameField;
	private JTextField locationField;
	private JTextField serverUrlField;
	private JTextField profileNameField2;
	String currentStatus;
	
	private MainFrame() {
		LoggingFW.log( 20000, this, ClientContext.getInstance().getLogPrefix() + "Working directory: " + System.getProperty("user.dir") );
		currentStatus = LocalizedManager.getInstance().getMessage("MENU_UNREGISTER_SERVICE");
		enabledLabel =  LocalizedManager.getInstance().getMessage("MENU_REGISTER_SERVICE");
		
		if( SyncrifyClient.getInstance().clientType == 1 ){
			createComponents();
			buildUi();
		}
		
		try{
			runOneTimeTasks();
		}catch( Throwable t ){
			LoggingFW.log( 40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to run One time tasks. " + t.getMessage(), t );
		}
		
		try{
			spawnStatusViewer();
		}catch( Throwable t ){
			LoggingFW.log( 40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to spawn Status Viewer. " + t.getMessage() );
		}
	}

	private void markReloading(){
		dialogCancelled = true;
	}
	
	/**
	 * Adds specified 'file' or 'folder' as a node for backup set (for the current profile)
	 * and records it among the included folders.
	 * @param droppedFile File or folder that is being added to the profile 
	 * @param serverTargetDirectory The name of the server side target folder, or null to derive a unique one 
	 */
	private void addDroppedFile(File droppedFile, String serverTargetDirectory ){ 
		addFolderNode(droppedFile, droppedFile.isFile() == true ? 0 : 1, 1);
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(droppedFile.getAbsolutePath());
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
		if( lastDirectory == null ){
			lastDirectory = System.getProperty("user.dir");
		}
		System.setProperty("velronia.jfilechooser.title", LocalizedManager.getInstance().getMessage("PPM_ADD_FILE_FOLDER"));
		final File selectedFile = CommonUtils.showFileChooser( this, lastDirectory, "", false, 3 );
		if( selectedFile != null ){
			addFolderToView( fileTreeView, selectedFile, 1, 1 );			
		}
	}
	
	private void loadProfileNames(){
		final List<String> profileNames = ClientProfile2.listProfileNames(!ClientBranding.getInstance().areSharedProfilesAllowed());
		
		// Find out the host name, and add it to the drop down when there are no profiles
		String hostName = HostInfo.getHostName2();
		boolean needToIgnoreHost = false;
		if( hostName != null && hostName.length() > 0){
			if( profileNames.size() == 0  ) {  // There are no profiles, start with the host name.
				if( System.getProperty("desired.profile.name.for.new.profile") != null ){
					hostName = System.getProperty("desired.profile.name.for.new.profile", hostName);
					System.getProperties().remove("desired.profile.name.for.new.profile");
				}				
				profileComboModel.addElement( hostName );
				needToIgnoreHost = true;
			}
		}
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
		if( folderToBackup == null) 
			return;
		
		// Ensure that the root node is there
		ensureProfileRoot();
		
		BackupTreeNode addedFolder = new BackupTreeNode(folderToBackup.getAbsolutePath());
		addedFolder.setObjectType(objecType);
		addedFolder.setFileType(fileType);
		// Add the folder to the root node
		rootNode.add(addedFolder);
		
		if( addedFolder.getFolderFlag() == 1 ){	// Placeholder child so the node shows an expand handle
			addedFolder.add(new BackupTreeNode("Totally Garbage Node"));
		}
	}
	
	private void addPluginNode( RestorePlugin aPlugin ){
		if( aPlugin == null ) return;	// Nothing to add	
		// Ensure that the root node is there
		ensureProfileRoot();
		
		BackupTreeNode aPluginNode = new BackupTreeNode( aPlugin );
		aPluginNode.setFolderFlag( aPlugin.isAvailable() == true ? 0 : 1 );	// 0 when the plugin is available
		aPluginNode.setObjectType( 2 );		// This is a plugin, not a file or folder
		aPluginNode.setPluginType( aPlugin.getPluginType() );
		// Add the plugin to the root node
		rootNode.add( aPluginNode );		
	}
	
	private void addCloseListener(){
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				if( MainFrame.this.confirmCloseDuringBackup() == true ) return;
				
				MainFrame.this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
				if( MainFrame.this.confirmClose(false) == 2 ){
					MainFrame.this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE );
				}
			}
		});
	}
	
	private  void buildScheduleEditorButtons(){
		schedulePanel.setLayout(new BorderLayout());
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
				if( MainFrame.this.addScheduleButton.getText().equals( MainFrame.addScheduleButtonText ) ){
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
		schedulePanel.add( infoHolder,	BorderLayout.CENTER );
		schedulePanel.add( buttonPanel, BorderLayout.EAST );		
	}
	
	private void buildScheduleTypePanel(){
		schedulePanel.setLayout(new BorderLayout());
		// First add the top panel
		final JPanel topPanel = new JPanel();
		FlowLayout topLayout = new FlowLayout();
		topLayout.setAlignment(FlowLayout.LEFT);
		topLayout.setHgap(1);
		topPanel.setLayout(topLayout);		
		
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
				cLay.show(thePanel, frequencyCombo.getSelectedItem().toString() );	
				saveButton.setEnabled( true );
			}
	    });
	    
		final JPanel dailyPanel = createSchedulePanel();
		final JPanel intervalPanel = createIntervalPanel();
		final JPanel disabledPanel = createDisabledPanel();
		
		// Lay down the panels on their card
	    thePanel.add(dailyPanel	, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));
	    thePanel.add(intervalPanel, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));
	    thePanel.add(disabledPanel, LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));	    
		
		schedulePanel.add( topPanel, BorderLayout.NORTH );
		schedulePanel.add( thePanel, BorderLayout.CENTER );
	}

	/**
	 * Adds a tree node representing <code>candidateFileFolder</code> to the parent 
	 * @param parent Parent to whom the new child is added
	 * @param candidateFileFolders File or folder to be added to the parent folder
	 * @param addFolders Set to true, if only folders are to be added
	 * @return The added tree node
	 */
	private BackupTreeNode addFileNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean filtered ) {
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
		BackupTreeNode childNode = null;
		// If non-existing directories are to be added to the tree
		if( addNonExistingDir == true ){
			childNode = new BackupTreeNode(candidateFileFolders.getName());
			childNode.setObjectType( 1 );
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
			childNode.setObjectType( 1 );
			childNode.setFolderFlag( 0 );
			parent.add(childNode);
			boolean folderExcluded = isNodeExcluded(childNode);
			if( folderExcluded == false ){ // Placeholder child so the folder shows an expand handle
				childNode.add(new BackupTreeNode("Totally Garbage Node"));
			}
		}
		
		if (candidateFileFolders.isDirectory() == false && addFolders == false ) {
			childNode = new BackupTreeNode(candidateFileFolders.getName());
			childNode.setObjectType( 0 );
			if( isExcludedPath(candidateFileFolders.getAbsolutePath(), (BackupTreeNode) parent) == true ){
				childNode.setFolderFlag(1); // 1 means that the file is excluded                            		
            }else{
            	childNode.setFolderFlag(0);
            }
			parent.add(childNode);
		}	
		
		return childNode;
	}
	
	private void addOrModifySchedule(){
		
		final String selectedTaskName = getSelectedProfileName();
		if( scheduler.canSchedule( selectedTaskName ) ){
			scheduler.addSchedule( selectedTaskName );
			populateDescription();
			// Change the button text from Add Schedule to Modify Existing Schedule
			if( scheduler.hasSchedule(  selectedTaskName ) ){
				addScheduleButton.setText( MainFrame.lastServerText );	// modify existing schedule
			}
			
		}else{
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_ADD_SCHEDULE"));
		}		
	}
	
	private void addDefaultUserFolders(){
		
		if( plugins != null && plugins.size() > 0 ) return; // Plugins already selected, leave
		if( includedFolders.size() > 0 ) return; // Folders already selected, leave
		if( profileComboBox.getModel().getSize() > 1 ) return; // Other profiles exist, leave
		
		boolean folderAdded = false;
		final String usersHomeDir = System.getProperty("user.home");
		
		File candidate = new File( usersHomeDir, "Desktop");
		if( candidate.exists() == true ){
			addFolderToView( fileTreeView, candidate, 1, 1 );
			folderAdded = true;
		}
		
		candidate = new File( usersHomeDir, "Documents");
		if( candidate.exists() == true ){
			addFolderToView( fileTreeView, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Documents" );
			if( candidate.exists() == true ){
				addFolderToView( fileTreeView, candidate, 1, 1 );	
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Music");
		if( candidate.exists() == true ){
			addFolderToView( fileTreeView, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Music" );
			if( candidate.exists() == true ){
				addFolderToView( fileTreeView, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Pictures");
		if( candidate.exists() == true ){
			addFolderToView( fileTreeView, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Pictures" );
			if( candidate.exists() == true ){
				addFolderToView( fileTreeView, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
		candidate = new File( usersHomeDir, "Videos");
		if( candidate.exists() == true ){
			addFolderToView( fileTreeView, candidate, 1, 1 );
			folderAdded = true;
		}else{
			candidate = new File( usersHomeDir, "My Videos" );
			if( candidate.exists() == true ){
				addFolderToView( fileTreeView, candidate, 1, 1 );
				folderAdded = true;
			}
		}
		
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
		
		final ExcludedFile eHolder = new ExcludedFile();
		eHolder.setPath( excludedFilePath );
		final BackupSelectionEntry iHolder = findIncludedFolder(node);
		if( iHolder != null ){
			eHolder.setServerPath(iHolder.getServerPath());
		}
		excludedPaths.add( eHolder );
		
		
	}

	public boolean askYesNo( String question ){
		String yesNo[] = new String[2];
		yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES");
		yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");		
		return CommonUtils.showYesNoDialog( this, LocalizedManager.getInstance().getMessage("LBL_QUESTION"), question, yesNo);
	}
	
	
	
	private void loadProfileDefaults(){
		
		if( ClientBranding.getInstance().getDefaultValues() == null ) return;
		
		serverUrlField.setText( ClientBranding.getInstance().getServerUrl( serverUrlField.getText() )  );
		sendEmailBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report", "true").equalsIgnoreCase("true") );	// By default, email is sent
		compressBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("compress.data", "true").equalsIgnoreCase("true") );			// By default, data is compressed
		deleteFromServerBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true") );
		versioningBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.versioning", "false").equalsIgnoreCase("true") );
		encryptBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.twoway.sync", "false").equalsIgnoreCase("true") ); 	// Two way sync is disabled, by default
		pathField.setText( ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report.recipient", pathField.getText() ) );		
		vssBox.setSelected( ClientBranding.getInstance().getDefaultValues().getProperty("enable.vss", "false").equalsIgnoreCase("true") );		// VSS is disabled, by default
		
		// Set backup direction
		updatingControls = true;
		backupDirectionCombo.setSelectedIndex( Integer.parseInt( ClientBranding.getInstance().getDefaultValues().getProperty("backup.direction", "0")  ) );

		updateScheduleControls();
		updatingControls = false;
	}
	
	private void resetProfileForm(){
	
		sendEmailBox.setSelected( true );	// By default, email is sent
		compressBox.setSelected( true );			// By default, data is compressed
		deleteFromServerBox.setSelected( true );
		versioningBox.setSelected( false );
		// Set backup direction
		updatingControls = true;
		backupDirectionCombo.setSelectedIndex( 0 );
		updateScheduleControls();
		updatingControls = false;
		encryptBox.setSelected( false ); 	// Two way sync is disabled, by default
		vssBox.setSelected( false );		// VSS is disabled, by default
		
		serverUrlField.setText( "http://" );
		profileNameField2.setText( "" );
		passwordField2.setText( "" );
		
		profileNameField.setText( "" );
		passwordField.setText( "" );
		confirmPasswordField.setText( "" );
		encryptionBox.setSelected(false);
		excludedPaths.clear();
		includedFolders.clear();
		plugins.clear();
		loadProfileDefaults();
		
		if( System.getProperty("server.url.4.new.profile") != null ){
			serverUrlField.setText( System.getProperty("server.url.4.new.profile", "") );
			System.getProperties().remove("server.url.4.new.profile");
		}
		
		if( System.getProperty("user.name.4.new.profile") != null ){
			profileNameField2.setText( System.getProperty("user.name.4.new.profile", "") );
			System.getProperties().remove("user.name.4.new.profile");
		}
		
		if( System.getProperty("password.4.new.profile") != null ){
			passwordField2.setText( System.getProperty("password.4.new.profile", "") );
			System.getProperties().remove("password.4.new.profile");
		}	
	}
	
	/**
	 * Sets the button icons
	 * @param item
	 * @param imagePath
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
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
	
	@Override
	public void backupCompleted(final int exitCode, final long duration, final int backupVolume, final int totalFiles, final String errorRecipient, final boolean forceEmail) {
		
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				onBackupFinished( exitCode, duration, backupVolume, forceEmail);
				refreshTree(false, true, true);
			}
		};
		if( SwingUtilities.isEventDispatchThread() == true ){
			runnable.run();
		}else{
			SwingUtilities.invokeLater( runnable );
		}
	}


}
