package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import app.util.CommonUtils;
import app.util.OsDetector;
import app.util.TextCodec;
import com.velronia.syncrify.client.view.FileTreeView;
import com.velronia.syncrify.client.view.ProgressListener;
import com.velronia.syncrify.client.widgets.HeadingLabel;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeWillExpandListener;

/**
 * The main user interface of Syncrify.
 */
public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener  {

	public static String cancelButtonText;
	public static String abortToolTipText;
	private static String abortButtonText;
	public static String backupButtonText;
	private static String abortButtonText2;
	private static String backupToolTipText;
	public static String restoreButtonText;
	public static String deleteTaskButtonText;

	// A server profile with this name means the profile limit has been reached
	public final static String limitReachedMarker = new TextCodec().shiftUp("DR@DKO^DQNL^NM");

	private static MainFrame instance = null;

	public static String addScheduleButtonText;
	private static String lastServerText;

	private BackupOptions advancedOptionsPanel;

	private JButton exitButton;
	private JButton newProfileButton;
	private JButton saveButton;

	private JCheckBox encryptionBox;
	private JCheckBox deleteOldBox;
	private JCheckBox encryptCheckBox = null;
	private JCheckBox deleteOrphansCheckBox;

	private JComboBox<String> profileComboBox;

	private JMenuItem removeEntryMenuItem;

	private FileDiffPopup folderTreeHandler;

	private List<ExcludedFile> excludedPaths = new ArrayList<ExcludedFile>();

	private FileMetaInfo dynamicExclusions;

	private boolean busy;

	/** Set once the shared data folder menu item has been added to the tools menu **/
	private boolean sharedDataFolderMenuAdded = false;

	private List<BackupSelectionEntry> includedFolders = new ArrayList<BackupSelectionEntry>();

	private String lastDirectory = null;

	private JLabel encryptionHintLabel;
	private JLabel encPasswordLabel;

	// Popup menu items
	private JMenu backupMenu;
	private JMenuItem blockDiffMenuItem;
	private JMenuItem fileDiffMenuItem;
	private JMenuItem exploreMenuItem;
	private JMenuBar menuBar;
	private JMenuItem modifyPluginMenuItem;
	private JMenuItem resetMenuItem;
	private JMenu restoreMenu;
	private JMenuItem restoreFolderMenuItem;
	private JMenuItem restoreVersionMenuItem;
	private JMenuItem restoreFileMenuItem;
	private JMenuItem backupSelectedMenuItem;
	private JMenuItem selectionFilterMenuItem;
	private JMenuItem sharedDataFolderMenuItem;

	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();

	private JPanel backupPanel;
	private JPanel bottomPanel;
	private JPanel profilePanel;

	private JMenuItem enabledMenuItem;
	private JMenuItem runBackupMenuItem;

	// Names of the profiles shown in the profile combo box
	private DefaultComboBoxModel<String> profileComboModel;

	String enabledLabel;

	private boolean dialogCancelled = false;

	private FileDiffReportDialog dataDiffDialog;

	private JTextArea descriptionArea;

	private JMenu pluginMenu;

	private FileTreeView backupTree;

	private JPopupMenu treePopupMenu;

	private JPasswordField passwordField;
	private JTextField profileNameField;
	private JTextField serverUrlField;
	private JTextField userIdField;

	String disabledLabel;

	/**
	 * Part of the init method. It builds the menu bar
	 */
	private void buildMenuBar() {

		// Initialize the menu bar
		menuBar = new JMenuBar();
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
		enabledMenuItem = new JMenuItem(enabledLabel);
		JMenu utilities = new JMenu(LocalizedManager.getInstance().getMessage("MENU_UTILITIES")); //$NON-NLS-1$

		utilities.add(deleteOlderVersions);
		if (System.getProperty("allow.file.removal.from.server", "false").equals("true")) utilities.add(deleteEveryFileFromServer);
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
		encdecFiles.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				showEncryptDecryptDialog();
			}
		});
		initialSeeding.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent arg0) {
				startSeedingThread();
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
    		serverUrl = getServerUrl2(false);
    		userEmail = userIdField.getText().trim();
		pwd = new String(passwordField.getPassword());
		
    		NewProfileDialog dlg = new NewProfileDialog(this);
		
		if (!dlg.showDialog(serverUrl, userEmail, pwd)) return;
		profileName = dlg.getProfileName();
		serverUrl = dlg.getServerUrl();
		userEmail = dlg.getUserEmail();
		pwd = dlg.getPassword();
		
		if (profileName == null || profileName.length() == 0) {
			dlg.dispose();
			return;
		}
		
		CommonUtils.setWaitCursor(this, true);
		
		// Fetch a delegated token, if available
		String pwdToken = new SyncriServerClient().fetchDelegatedToken(serverUrl, userEmail, pwd);
		if (pwdToken != null) {
			pwd = pwdToken;
		}
        
        profileName = profileName.replace(' ', '_');
        
        StringBuffer errorBuffer = new StringBuffer();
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
        		buffer.append( LocalizedManager.getInstance().getMessage( LocalizedManager.getInstance().getHiddenKey(1) ));
            CommonUtils.showError( this, buffer.toString() );
            dlg.dispose();
            return;
        }

        // =========================================
        // Success. Create the profile
		// =========================================
		profileComboModel.addElement(profileName);
		profileComboBox.setSelectedIndex(profileComboModel.getSize() - 1);
		
		// Restore profile from the server
		if (profileAlreadyExistsOnServer && dlg.isForRestore()) {
			if (!restoreProfileFromServer(dlg.getServerUrl(), dlg.getUserEmail(), dlg.getPassword(), profileName)) {
				profileComboModel.removeElement(profileName);
				if( profileComboBox.getItemCount() > 0 ) profileComboBox.setSelectedIndex( 0 );
				saveButton.setEnabled(false);
				return ;
			}
		}
		
		serverUrlField.setText(serverUrl);
		userIdField.setText(userEmail);
		passwordField.setText(pwd);
		
		if( SyncrifyClient.getInstance().supportsPlatform( 15 ) ){ 
			showProfileSchedule((ClientProfile2)null);
		}
		else {
			populateDescription();
		}

		advancedOptionsPanel = new BackupOptions();

		// Update visibility of buttons
		refreshProfileState(false);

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
		lblFiles.setTextColor(Color.gray);
		lblFiles.setPreferredSize(new Dimension(10, 26));
		
		// Create the components
		JScrollPane scrFiles = new JScrollPane();

		// Configure the layout of the main panel
		backupPanel.setLayout(new BorderLayout());
		backupPanel.add(lblFiles, BorderLayout.NORTH);
		backupPanel.add(scrFiles, BorderLayout.CENTER);
		
		// Put the tree in the scroll pane
		scrFiles.getViewport().add(backupTree);
		initTreeListeners();
		
		return backupPanel;
	}

	/**
	 * Part of the init method. It builds the option panel
	 */
	private JPanel createOptionsPanel() {
		
		HeadingLabel lblOptions = new HeadingLabel();
		lblOptions.setText(" " + LocalizedManager.getInstance().getMessage("LBL_OPTIONS_HEADER")); //$NON-NLS-1$
		lblOptions.setTextColor(Color.gray);
		lblOptions.setPreferredSize(new Dimension(10, 26));
			
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(lblOptions, BorderLayout.NORTH);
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
				restoreSelectedFolder();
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
				editFilter();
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
				showBlockDiff();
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
				addMysqlPlugin();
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
				addBaremetalPlugin((BareMetalPlugin) null);
			}
		});
		
		JMenuItem mnuPreScript = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT")); //$NON-NLS-1$
		setMenuItemIcon(mnuPreScript, "images/preScript.gif"); //$NON-NLS-1$
		mnuPreScript.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addPrePostPlugin(true);
			}
		});
		
		JMenuItem mnuPostScript = new JMenuItem(LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT")); //$NON-NLS-1$
		setMenuItemIcon(mnuPostScript, "images/postScript.gif"); //$NON-NLS-1$
		mnuPostScript.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				addPrePostPlugin(false);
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
		if(ClientBranding.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) treePopupMenu.add(blockDiffMenuItem); 	// Block diff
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
		
		
		backupTree.setComponentPopupMenu(treePopupMenu);
		
		treePopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override public void popupMenuCanceled(PopupMenuEvent arg0) {}
			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {}
			@Override public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) { updateMenuVisibility(); }
		});
	}

}
