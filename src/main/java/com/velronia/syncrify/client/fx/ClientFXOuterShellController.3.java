package com.velronia.syncrify.client.fx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.WindowEvent;

import app.util.ExtensionFileFilter;
import app.util.HostInfo;
import app.util.OsDetector;
import app.util.SelectionFilterParser;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

    @FXML private TextField txtServerUrl;
    @FXML private TextField txtUserId;
    @FXML private PasswordField txtPassword;    
    @FXML private ComboBox<String> cmbProfiles;
    @FXML private TreeView<FileTreeNodeFx> trvFiles;

    private ContextMenu trvPopup;
    private MenuItem mnuExplore;
    private Menu mnuRestore;
    private Menu mnuBackup;
    private MenuItem mnuRestoreSelected;
    private MenuItem mnuRestorePreviousVersions;
    private MenuItem mnuRestoreFolderTree;
    private MenuItem mnuRestoreEveryFile;
    private MenuItem mnuRunBackup;
    private MenuItem mnuRunBackupSelectiveFolder;
    private MenuItem mnuDiffReport;
    private MenuItem mnuBlockDiff;
    private SeparatorMenuItem mnuSepAfterPlugin;
    private MenuItem mnuPreScript;
    private MenuItem mnuPostScript;
    private MenuItem mnuModifyPlugin;

    private MenuItem mnuSelectionFilter;
    private MenuItem mnuDeleteProfileItem;
    private MenuItem mnuDeleteSelectedEntry;

    private MenuItem mnuToggleIgnorance;
    private MenuItem mnuSQLServer;
    private MenuItem mnuMySQL;
    private Menu smPlugins;
    private MenuItem mnuExchange;
    private MenuItem mnuBareMetal;

    private String selFilterFromServer;

    private ClientProfile2 currentProfile;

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
        if (ClientBranding.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) {
            trvPopup.getItems().add(this.mnuBlockDiff);
        }

        smPlugins = new Menu("Plugins");
        Menu smNewPlugins = new Menu(LocalizedManager.getInstance().getMessage("PPM_NEW"));
        smNewPlugins.getItems().add(this.mnuPreScript);
        smNewPlugins.getItems().add(this.mnuPostScript);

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

        if (ClientBranding.getInstance().allowAddingProfiles()) {
            trvPopup.getItems().add(mnuDeleteProfileItem);
        }

        trvPopup.setOnShowing(new EventHandler<WindowEvent>() {
             @Override
             public void handle(WindowEvent event) {
                 handlePopupMenuShowing();
             }
        });

        trvFiles.setContextMenu(trvPopup);
    }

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
        try {
            String selFilter = holder.getSelectionFilter();
            
            if (currentProfile.getRansomwareState() == 1  &&
            		currentProfile.buildRansomwareInfo().getExclusionFilter() != null &&
            		currentProfile.buildRansomwareInfo().getExclusionFilter().length() > 0 ) {

            	String exclusionFilter = "^" + currentProfile.buildRansomwareInfo().getExclusionFilter();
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

            if (selFilter.trim().length() == 0) {
                return null;
            }

            ExtensionFileFilter filter = new SelectionFilterParser().parse(selFilter, 3);
            return filter;

        }catch (Throwable e) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() +  e.getMessage(), e);
            return null;
        }
    }

}
