package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProfileFetchException;
import app.panel.StatusPanel;
import com.velronia.syncrify.client.ui.FileTreeView;
import com.velronia.syncrify.client.ui.ProgressListener;
import com.velronia.syncrify.util.ClientFlags;
import app.util.DelimitedTokens;
import com.velronia.syncrify.util.DialogUtils;
import app.util.TextCodec;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * This is the main frame window for the Syncrify client.
 */
public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener, KeyListener, TreeWillExpandListener {
    public static String titleText;
    public static String messageText;
    public static String backupButtonText;
    public static String labelText;
    public static String cancelButtonText;
    public static final String DECODED_VALUE = new TextCodec().shiftUp("DR@DKO^DQNL^NM");
    public static String footerText;

    private boolean aborted = false;
    private JProgressBar progressBar;
    private JButton secondaryButton;
    private JButton backupButton;
    private JButton restoreButton;
    private JButton saveButton;
    private JCheckBox compressBox;
    private JCheckBox encryptBox;
    private JCheckBox deleteOldBox;
    private JCheckBox encryptionBox;
    private JCheckBox openOnStartupBox;
    private JCheckBox compressCheckBox2;
    private JCheckBox deleteOrphansCheckBox;
    private JComboBox<String> backupDirectionCombo;
    private int runningBackupIndex = -1;
    private List<ExcludedFile> excludedPaths = new ArrayList<>();
    private boolean backupInProgress = false;
    private List<BackupSelectionEntry> includedFolders = new ArrayList<>();
    private int selectedFolderIndex = -1;
    private JLabel nextRunLabel;
    private Border panelBorder;
    private JMenu toolsMenu;
    private JMenuItem profileMenuItem;
    private JMenuItem settingsMenuItem;
    private JMenu toolsMenu2;
    private JMenuItem logMenuItem;
    private JMenuItem addFileMenuItem;
    private int completedCount = 0;
    private boolean firstRun = true;
    String serviceOnText;
    private boolean settingsChanged = false;
    private OptionsDialog optionsDialog;
    private JPanel contentPanel;
    private JTextArea messageArea;
    private JComboBox<String> serverCombo;
    private JComboBox<String> profileCombo;
    private String lastMessage = "";
    private JMenu helpMenu;
    private StatusPanel statusPanel;
    private JLabel statusLabel;
    private JTabbedPane tabbedPane;
    private DefaultMutableTreeNode lastSelectedNode = null;
    private FileTreeView backupTree;
    private DefaultTreeModel treeModel;
    private JTextField searchField = null;
    private JPasswordField passwordField2;
    private JTextField profileNameField;
    private JTextField destinationField;
    private JTextField profileNameField2;
    String serviceOffText;

    /**
     * Asks the user for the filter of the selected included folder and
     * applies it.
     */
    private void editSelectedFilter() {
        if (selectedFolderIndex >= 0 && selectedFolderIndex < includedFolders.size()) {
            BackupSelectionEntry oneHolder = includedFolders.get(selectedFolderIndex);
            String question = LocalizedManager.getInstance().getMessage("PROMPT_SEL_FILTER");
            String answer = DialogUtils.promptInput(this, question, oneHolder.getFilter());
            if (answer != null) {
                oneHolder.setFilter(answer);
                reloadProfileData(true);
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
        
        if (checkRunningBackups(false) > 0) {
            return;
        }
        
        waitForInitialization();
        aborted = false;
        
        String errMessage = validateLoginInput();
        
        if (errMessage != null) {
            DialogUtils.showError(this, errMessage);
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
            DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
            return;
        }

        File selectedFile = getTreeFile(selectedNodePath);

        if (selectedFile == null) {
            DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_INVALID_SEL_B4_BACKUP"));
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

            String msg = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF", DialogUtils.formatDateAndTime(lockFile.lastModified()));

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

        if (ClientFlags.isWindows()) {
            message = LocalizedManager.getInstance().getPatternMessage("PROMPT_CONFIRM_DF_MOVE", ClientEnvironment.getInstance().getConfigFolderPath(),
                    ClientEnvironment.getInstance().getWindowsSharedPath(false));
        } else if (ClientFlags.isMac()) {
            message = LocalizedManager.getInstance().getPatternMessage("PROMPT_CONFIRM_DF_MOVE", ClientEnvironment.getInstance().getConfigFolderPath(),
                    ClientEnvironment.getInstance().getMacSharedPath(false));
        } else {
            return;
        }

        boolean isConfirmed = DialogUtils.showConfirm(this, message);

        if (!isConfirmed) {
            return;
        }

        runDiskMoveTask();
    }

    /*
     * Moves the data files to the shared location on a separate thread.
     */
    private void runDiskMoveTask() {
        DialogUtils.setWaitCursor(this, true);
        final Component me = this;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (ClientFlags.isWindows()) {
                    ClientEnvironment.getInstance().copyDataToWindowsShared();
                } else if (ClientFlags.isMac()) {
                    ClientEnvironment.getInstance().copyDataToMacShared();

                    MacLaunchdService pMan = new MacLaunchdService();
                    int retCode = pMan.queryStatus();

                    if (retCode == 0) {
                        onSchedulerMenuSelected(false, addFileMenuItem.getText());
                    }
                    clearCompletedState();
                }
                backupInProgress = false;
                DialogUtils.setWaitCursor(me, false);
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
            DialogUtils.showError(this, errMessage);
            return;
        }

        String url = getServerAppUrl(true);
        addServerFolders(url);

        String pwd = new String(passwordField2.getPassword());
        
        String tokenPwd = new SyncriServerClient().fetchDelegatedToken(url, profileNameField2.getText(), pwd);
        if (tokenPwd != null) {
            passwordField2.setText(tokenPwd);
        }
        
        app.net2.HttpClient helper = new app.net2.HttpClient();
        try {
            Map<String, String> dMap = new HashMap<String, String>();
            dMap.put("operation", "version");
            dMap.put("uid", profileNameField2.getText().trim());
            dMap.put("pwd", new String(passwordField2.getPassword()));
            try {
                dMap.put("t", new TextCodec().unwrap(System.currentTimeMillis() + ""));
            } catch (ProfileFetchException e) {
                LoggingFW.log(30000, this, "Unable to encrypt time when authenticating. Error: " + e.getMessage());
            }
            String message = helper.postForText(url, dMap);

            if (helper.getResponseCode() >= 400) {
                DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER") + " - Http Response Code: " + helper.getResponseCode());
                return;
            }

            if (message == null) {
                LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Fetch URL returned null.");
                DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
            } else {
                DelimitedTokens tok = new DelimitedTokens(message, "|");
                int serverVersion = Integer.parseInt(tok.getToken(0).trim());
                if (serverVersion != 6) {
                    DialogUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_VERSION_MISMATCH"));
                } else {
                    if (tok.countTokens() >= 2) {
                        if (tok.getToken(1).trim().equals("0")) {
                            DialogUtils.showMessage(this, LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
                        } else {
                            if (!pullProfileFromServer()) {
                                DialogUtils.showMessage(this, LocalizedManager.getInstance().getMessage("STS_CONN_SUCCESS"));
                                new SyncriServerClient().testFirewall(url);
                            }
                        }
                    } 
                    else {
                        DialogUtils.showMessage(this, LocalizedManager.getInstance().getMessage("STS_CONN_SUCCESS"));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            DialogUtils.showError(this,  
                    LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true)) + " - HTTP Code: " + helper.getResponseCode());
        } catch (IOException e) {
            DialogUtils.showError(this,  
                    LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl2(true)) + " - " + e.getMessage());
        } catch (NumberFormatException e) {
            DialogUtils.showError(this,  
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

                if (backupTreeNode.getExistence() == 1 && (backupTreeNode.getChildCount() > 0 || backupTreeNode.getLoadState() == 0)) {
                    if (backupTreeNode.getLoadState() == 1) {
                        backupTreeNode.removeAllChildren();
                        treeModel.reload();
                        backupTree.collapsePath(tp);
                    }
                    removeExcludedNode(tp, backupTreeNode, parentName);
                } else if (backupTreeNode.getExistence() == 0 && backupTreeNode.getChildCount() == 0) {
                    if (backupTreeNode.getLoadState() == 1) {
                        // Placeholder child so that the node stays expandable.
                        backupTreeNode.add(new BackupTreeNode("Totally Garbage Node"));
                    }

                    removePendingChange(parentName);

                    // Reset the open state of every ancestor.
                    Object[] allPaths = tp.getPath();
                    for (int ix = 0; ix < allPaths.length - 1; ix++) {
                        if (allPaths[ix] instanceof BackupTreeNode) {
                            ((BackupTreeNode) allPaths[ix]).setOpenState(1);
                        }
                    }
                } else if (backupTreeNode.getExistence() == 0 && backupTreeNode.getChildCount() == 1
                        && backupTreeNode.getFirstChild().toString().equals("Totally Garbage Node")) {
                    removePendingChange(parentName);

                    // Reset the open state of every ancestor.
                    Object[] allPaths = tp.getPath();
                    for (int ix = 0; ix < allPaths.length - 1; ix++) {
                        if (allPaths[ix] instanceof BackupTreeNode) {
                            ((BackupTreeNode) allPaths[ix]).setOpenState(1);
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
        onNodeExpanding(path);
    }

    private void updateScheduleControls() {
        if (backupDirectionCombo.getSelectedIndex() == 0) {
            backupButton.setText(backupButtonText);
            toolsMenu.setText(backupButtonText);
            restoreButton.setEnabled(true);
            toolsMenu2.setVisible(true);
        } else {
            backupButton.setText(cancelButtonText);
            toolsMenu.setText(cancelButtonText);
            restoreButton.setEnabled(false);
            toolsMenu2.setVisible(false);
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
        profile.setSchedulerDays(encryptionBox.isSelected(), encryptBox.isSelected(), compressCheckBox2.isSelected(), deleteOrphansCheckBox.isSelected(),
                openOnStartupBox.isSelected(), compressBox.isSelected(), deleteOldBox.isSelected());
        updateNextRunLabel(profile);
    }

    private void updateNextRunLabel(ClientProfile2 profile) {
        long nextRun = profile.computeNextBackupDelay(0L);
        if (nextRun == -9223372036854775707L) {
            nextRunLabel.setText(LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));
        } else if (nextRun == -9223372036854775705L) {
            nextRunLabel.setText(LocalizedManager.getInstance().getMessage("LOG_ERROR"));
        } else if (nextRun == -9223372036854775706L) {
            nextRunLabel.setText("N/A");
        } else {
            long nextRunAt = System.currentTimeMillis() + nextRun;
            nextRunLabel.setText(DialogUtils.formatDateAndTime(nextRunAt));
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
        if (selectedNode.getDisplayStatus() == 2) {
            displayStatus(LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER"));
        } else if (selectedNode.getDisplayStatus() == 3) {
            displayStatus(LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT"));
        } else if (selectedNode.getDisplayStatus() == 4) {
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
            destinationField.setText("");
            destinationField.setEditable(false);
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
            destinationField.setText(includedFolders.get(i).getServerPath());
            File selectedFile = new File(selectedFolder);
            if (selectedFile.exists() && selectedFile.isFile()) {
                destinationField.setEditable(false);
            } else {
                destinationField.setEditable(true);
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
         if ( ! ClientFlags.isMac()) {
             return;
        }

        // Adjust the label on the menu item
        MacLaunchdService pMan = new MacLaunchdService();
        int retCode = pMan.queryStatus();
        if (retCode != 0 || addFileMenuItem == null) {
            addFileMenuItem.setText(serviceOffText);
        } else {
            addFileMenuItem.setText(serviceOnText);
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
        if (backupTreeNode.getLoadState() == 2) {
            return false;
        }
        String nodePath = getNodeFile((DefaultMutableTreeNode) backupTreeNode).getAbsolutePath();

        BackupSelectionEntry folder = findIncludedFolder(backupTreeNode);

        for (int i = 0; i < excludedPaths.size(); i++) {
            ExcludedFile excludedFile = excludedPaths.get(i);
            String excludedFolder = excludedFile.getFilePath();
            // The node itself is excluded
            if (folder != null && folder.getServerPath().equals(excludedFile.getServerPath()) && excludedFolder.equals(nodePath)) {
                backupTreeNode.setLoadState(1);
                return true;
            }
            // Something below the node is excluded
            if (folder != null && folder.getServerPath().equals(excludedFile.getServerPath()) && excludedFolder.startsWith(nodePath)) {
                backupTreeNode.setDisplayStatus(1);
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

        if (profileNameField2.getText() == null || profileNameField2.getText().trim().length() == 0) {
            return LocalizedManager.getInstance().getMessage("ERROR_LOGIN_LEFT_BLANK");
        }

        if (passwordField2.getPassword() == null || passwordField2.getPassword().length == 0) {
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
            boolean res = DialogUtils.showConfirm(this, LocalizedManager.getInstance().getMessage("PROMPT_SERVICE_WRONG_PATH"));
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
                boolean res = DialogUtils.showConfirm(this, LocalizedManager.getInstance().getMessage("PROMPT_SERVICE_WRONG_PATH"));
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
