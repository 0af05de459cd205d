package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commonfx.StatusBar;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.LocalizedResourceResolver;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class ClientFXOuterShellController  implements BackupEventListener2, ClientFxOperations {
    @FXML 	private MenuItem 		mnuResetRWP;
    @FXML	private WebView			wbFileDetails;
    @FXML	private Button			btnBackup;
    @FXML	private Button			btnSave;
    @FXML	private TextField		txtServerUrl;
    @FXML	private TextField		txtUserId;
    @FXML	private PasswordField	txtPassword;
    @FXML	private CheckBox		chkEnableEnc;
    @FXML	private PasswordField	txtEncPass;
    @FXML	private PasswordField	txtEncPass2;
    @FXML	private Label			lblEncPass;
    @FXML	private Label			lblEncPass2;
    @FXML	private Label			txtNextRunCt;
    @FXML	private Label			txtLastRanCt;

    @FXML	private TreeView<FileTreeNodeFx>		trvFiles;

    private StatusBar 							stBar;

    private Scene								theScene;

    private TreeItem<FileTreeNodeFx>			rootNode;

    private ClientProfile2						currentProfile;

    /** Used to hold top level folders that are marked for deletion from the server */
    private List<BackupSelectionEntry>			deletionCandidates = new ArrayList<BackupSelectionEntry>();


    @Override
    public void decrementThreadCount() {
    }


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



    private void deleteSelectedTopLevelFolder() {
        TreeItem<FileTreeNodeFx>		theSelectedNode = trvFiles.getSelectionModel().getSelectedItem();

        // No selected node?
        if (theSelectedNode == null) { return; }

        // If the selected node is NOT a top level folder, select its parent instead
        if (theSelectedNode.getValue().getnType() !=  FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
            selectParentNode();
            return;
        }

        // Is it a plugin?
        if (theSelectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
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

            @Override
            public void run() {

                // If idleing i.e. not running now
                trvFiles.setEditable(idleing);
                txtServerUrl.setDisable(!idleing);
                txtUserId.setDisable(!idleing);
                txtPassword.setDisable(!idleing);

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
        GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("LOG_ERROR"), msg);
    }


    /**
     * @param selectedNode currently selected node in tree view
     * @param topLevelFolderName Fully qualified path of the top level folder that the selectedNode
     * belongs to
     */
    private void displayFileInfo(final FileTreeNodeFx selectedNode, final String topLevelFolderName) {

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
        if (input == null) {
            LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to read FileInfoTemplate.htm from JAR");
            return;
        }

        String template = CommonUtils.readString(input);

        File localFile = selectedNode.getTheFile();
        int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
        FileInfo fileInfo = null;
        SyncriServerClient cUtils = new SyncriServerClient();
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

        if (resultCount.error) {
            keywords.put("txtFoundOnClient", "N/A");
            keywords.put("txtFoundOnServer", "N/A");
            keywords.put("txtModified", "N/A");
            keywords.put("txtMatchCount", "N/A");
        } else {
            keywords.put("txtFoundOnClient", new StringBuilder().append(resultCount.newOnClient).toString());
            keywords.put("txtFoundOnServer", new StringBuilder().append(resultCount.newOnServer).toString());
            keywords.put("txtModified", new StringBuilder().append(resultCount.modifiedOnClient).toString());
            keywords.put("txtMatchCount", new StringBuilder().append(resultCount.getMatchCount()).toString());

        }
        keywords.put("txtTotalFiles", new StringBuilder().append(resultCount.totalFiles).toString());

        // Perform values replacement and display

        // No access error for folders
        keywords.put("accessError", "");

        String finalData = CommonUtils.replaceKeywords(template, keywords, "##");
        displayHtmlContentsInFileDetails(finalData);
    }

    /**
     * Display the passed in String in the web view that displays file and folder details
     * @param finalData HTML to display
     */
    private void displayHtmlContentsInFileDetails(final String finalData) {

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
        GlobFx.showMessage("", message);
    }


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

    private void displayPluginInfo(RestorePlugin thePlugin) {

        String finalData = thePlugin.getVersionLabel(true);
        if (finalData != null) {
            displayHtmlContentsInFileDetails(finalData);
        } else {
            // Show blanks
            displayHtmlContentsInFileDetails("");
        }

    }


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
        if (nextRunAt == -9223372036854775707L) {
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
        keywords.put("txtLastRan", txtLastRanCt.getText());

        // No access error for profiles
        keywords.put("accessError", "");

        mnuResetRWP.setDisable(currentProfile.getRansomwareState() != 1);

        // Perform values replacement and display
        String finalData = CommonUtils.replaceKeywords(template, keywords, "##");
        displayHtmlContentsInFileDetails(finalData);

    }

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

        SyncriServerClient	client = new SyncriServerClient();
        int status = client.checkProfileExists(currentProfile.getProfileName(), currentProfile.resolveServerHost(-1, false),
                currentProfile.getUserEmail(), currentProfile.getPassword());

        if (status == 1) {
            return true;
        }
        return false;
    }


    private void enableDisableEncFields() {
        txtEncPass.setDisable(!chkEnableEnc.isSelected());
        txtEncPass2.setDisable(!chkEnableEnc.isSelected());
        lblEncPass.setDisable(!chkEnableEnc.isSelected());
        lblEncPass2.setDisable(!chkEnableEnc.isSelected());
    }


    private void enableDisableSaveButton() {
        boolean saveDisabled = !currentProfile.isDirty();
        btnSave.setDisable(false);

        if (saveDisabled) {
            btnSave.setGraphic(ImageGallery.createIV("/images/Save32d.png"));
        } else {
            btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
        }
        btnSave.setDisable(saveDisabled);

    }


}
