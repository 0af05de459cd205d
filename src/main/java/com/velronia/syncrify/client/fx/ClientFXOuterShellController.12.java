package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.FileStats;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {
  private enum IgnoranceState {
    isExcludeFile, isExcludeFolder, isIncludeFile, isIncludeFolder, isNotSelected;

  }

  private boolean backupAborted;

  @FXML
  private Button btnBackup;

  @FXML
  private CheckBox chkEnableEnc;

  @FXML
  private ComboBox<String> cmbDirection;

  private int currentlyRunningBackupIndex = -1; // Top level backuo selection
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
  private ClientProfile2 currentProfile;

  private boolean loadingInProgress;
  private SearchWord lastTreeWord = new SearchWord();
  protected void selectParentNode() {
    @SuppressWarnings("unchecked")
    TreeItem<FileTreeNodeFx> selectedNode = (TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem();

    if (selectedNode.getParent() != null) {
      trvFiles.getSelectionModel().select(selectedNode.getParent());
      trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
    }

    // Clear last search word when the parent node is selected
    lastTreeWord.word = "";
  }
  private Label lblQuota;
  private File logFileForLastRun;
  @FXML
  private ProgressBar pgbMain;

  @FXML
  private ProgressIndicator pgiMain;

  private String selFilterFromServer;

  private Scene theScene;
  
  @FXML
  private TreeView<FileTreeNodeFx> trvFiles;

  @FXML
  private PasswordField txtEncPass;

  @FXML
  private PasswordField txtEncPass2;

  @FXML
  private PasswordField txtPassword;

  @FXML
  private TextField txtServerUrl;

  @FXML
  private TextField txtUserId;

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
   * FileStats object has values for filesSkipped, they are also shown.
   */
  private void setQuotaValuesToControls(FileStats holder) {
    if (holder != null) {
      if (holder.filesSkipped <= 0) {
        lblQuota.setText(CommonUtils.formatFileSize(holder.bytesTransferred));
      } else {
        StringBuilder msg = new StringBuilder(CommonUtils.formatFileSize(holder.bytesTransferred)).append("/").append(CommonUtils.formatFileSize(holder.filesSkipped));

        lblQuota.setText(msg.toString());
      }
      selFilterFromServer = holder.lastFileName;
    } else {
      lblQuota.setText("");
    }
  }

  public void setTheScene(Scene theScene) {
    this.theScene = theScene;
  }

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
    @SuppressWarnings("unchecked")
    TreeItem<FileTreeNodeFx> selectedNode = (TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem();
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
      LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to lock profile " + theProfile.getProfileName());

      // Lock is more than 3 hours old (3 * 60 * 60 * 1000 = 10800000)
      File lockFile = theProfile.getLockFile();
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
    System.exit(0);
  }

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
      ExcludedFile eHolder = new ExcludedFile();
      eHolder.setFileName(selectedFile.getAbsolutePath());
      eHolder.setServerPath(iHolder.getServerPath());

      currentProfile.getExcludedObjects().add(eHolder);

      // This will remove all child nodes
      theSelectedNode.getChildren().clear();
      // Mark the node as excluded
      theSelectedNode.getValue().setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);
    } else if (currentIgnoranceState == IgnoranceState.isIncludeFile || currentIgnoranceState == IgnoranceState.isIncludeFolder) {
      // Remove the selected file or folder from the excluded list
      for (Iterator<ExcludedFile> iter = currentProfile.getExcludedObjects().iterator(); iter.hasNext();) {
        ExcludedFile eHolder = iter.next();

        if (eHolder.getFileName().equalsIgnoreCase(selectedFile.getAbsolutePath())) {
          if (iHolder.getServerPath().equalsIgnoreCase(eHolder.getServerPath())) {

            currentProfile.getExcludedObjects().remove(eHolder);

            // If the node was a folder and had been excluded
            // previously, it would not have any child objects since
            // there's no point showing the content of an excluded
            // folder. Now that we are including it again, add a dummy
            // to indicate to the UI that the folder contains objects
            if (new File(eHolder.getFileName()).isDirectory()) {
              addADummyNode(theSelectedNode);
            }

            theSelectedNode.getValue().setfState(FileTreeNodeFx.FileState.FS_UNKNOWN);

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
}
