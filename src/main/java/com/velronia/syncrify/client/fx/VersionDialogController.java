/*
 * Lists the stored versions of one file on the backup server and restores either the current copy
 * or an older version. fetchVersionsMT, called after FXML loading, stores the file and operations
 * object, loads the list on a worker thread and posts it into the grid. Selecting a row sets
 * selectedVersionIndex. restoreFileMT then confirms on the FX thread, and a worker restores the
 * current file or has the server prepare, download and clean up an older one. Worker threads reach
 * the UI through updateStatus and displaySuccessAndExit.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.VersionDialogConstants;
import com.velronia.syncrify.util.ServerVersionFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class VersionDialogController implements Initializable {

  @FXML
  private Label lblPreviousVer;
  @FXML
  private Label lblFileName;

  @FXML
  private Label lblRestorationType;

  @FXML
  private Label lblStatus;

  @FXML
  private Button btnRestore;
  @FXML
  private Button btnClose;

  @FXML
  private RadioButton rdbReplaceOriginal;

  @FXML
  private RadioButton rdbSaveToNew;

  @FXML
  private TableView<FileVersionRecord> grdVersions;

  /**
   * -1 stands for the current file. Any other value is the version number parsed from the selected
   * row, and it is read again by the worker threads and the server requests.
   */
  int selectedVersionIndex = -1;

  /**
   * Bound to the grid in initialize, so adding to it shows rows; it is only changed on the FX
   * thread.
   */
  ObservableList<FileVersionRecord> versionRecords = FXCollections.observableArrayList();
  /**
   * Both this and clientOperations are set by fetchVersionsMT, and every restore and server
   * request depends on them, so they must be set before Restore is clicked.
   */
  File currentFile;
  ClientFxOperations clientOperations;

  private boolean askServerToRebuildFile() {
    // Maps onto sendMessageToServer's subtypes: "dn" calls downloadVersion and "cleanup" calls
    // cleanupVersion, both for selectedVersionIndex.
    return sendMessageToServer("dn");
  }

  private boolean cleanupFileOnServer() {
    return sendMessageToServer("cleanup");
  }

  private void displaySuccessAndExit(final File theFile) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        GlobFx.showMessage(LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"),
            LocalizedManager.getInstance().getPatternMessage("STS_RESTORED_SUCCESS", theFile.getName()));
        handleCloseClicked(null);
        
      }
    };

    // Callable from worker threads: the message box and the stage close run on the FX thread,
    // directly if already there, otherwise queued with runLater. Passing null to
    // handleCloseClicked works because that handler never reads its event.
    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }

  private void fetchVersions(ClientProfile2 profile, String topLevelFolder, File currentlySelectedFile) {
    SyncriServerClient cUtils = new SyncriServerClient();
    // Runs on the worker thread started by fetchVersionsMT. The service is built for the profile,
    // top-level folder and file, and pointed at the host the profile resolves.
    RemoteVersionService serverFile = cUtils.buildBackupRecord(profile, topLevelFolder, currentlySelectedFile);
    serverFile.setServerUrl(profile.resolveServerHost(-1, false));

    try {
      final List<ServerVersionFile> answer = serverFile.fetchVersions(true);
      // A null or empty list ends here with an error and a status message, and the grid is left as
      // it was.
      if (answer == null || answer.size() == 0) {
        GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("VDLG_NO_VERSIONS"));
        updateStatus(LocalizedManager.getInstance().getMessage("VDLG_NO_VERSIONS"));
        return;
      }

      // The list is bound to the TableView, so rows are added on the FX thread. Selecting row 0
      // then fires the selection listener, which sets selectedVersionIndex and the radio buttons
      // for that row.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          fillRecordsInGrid(answer);
          grdVersions.getSelectionModel().select(0);
        }
      });
      updateStatus(LocalizedManager.getInstance().getPatternMessage("VDLG_AVAIL_VER_COUNT", answer.size()));
    } catch (IOException e) {
      GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
          LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
      updateStatus(LocalizedManager.getInstance().getMessage("VDLG_UNABLE_TO_CONNECT_STB"));
    }
  }

  public void fetchVersionsMT(final ClientProfile2 profile, final String topLevelFolder, final File currentlySelectedFile, final ClientFxOperations viewer) {
    clientOperations = viewer;
    currentFile = currentlySelectedFile;

    lblFileName.setText(currentFile.getName());
    rdbReplaceOriginal.setText(LocalizedManager.getInstance().getMessage("VDLG_REPLACE_ORIGINAL") + " (" + currentFile.getName() + ")");

    // The labels are set on the calling thread before the worker starts. The worker pauses 200 ms,
    // turns the busy cursor on, fetches synchronously and then turns the cursor off.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        CommonUtils.sleepMillis(200);
        GlobFx.hourGlass(btnClose.getScene(), true);
        fetchVersions(profile, topLevelFolder, currentlySelectedFile);
        GlobFx.hourGlass(btnClose.getScene(), false);
      }
    };

    final Thread thread = new Thread(task);
    thread.start();
  }

  private void fillRecordsInGrid(List<ServerVersionFile> answer) {
    // Appends without clearing, so a second call would add to the rows already shown.
    for (ServerVersionFile oneRec : answer) {
      versionRecords.add(oneRec.toFileVersionRecord());
    }
  }

  private File getRestoredFileName(int selectedVersionNumber) {
    // restoreOlderFile uses the same derived File as its download target, so the save-to-new label
    // and the written file agree for the same version number.
    return ServerVersionFile.prefixedFileFor(currentFile, selectedVersionNumber);
  }

  @FXML
  protected void handleCloseClicked(ActionEvent event) {
    Stage stage = (Stage) lblStatus.getScene().getWindow();
    stage.close();
  }

  protected void handleGridRowSelection(String versionNum) {
    // The current row, matched case-insensitively, disables save-to-new, forces replace-original
    // and sets the index to -1. For any other row the label is parsed as an int, with text that
    // does not parse giving 0 (e.g. "3" gives 3). Save-to-new is then preselected and shows the
    // derived file name.
    if (versionNum.equalsIgnoreCase(VersionDialogConstants.CURRENT_LABEL)) {
      rdbSaveToNew.setDisable(true);
      rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE"));
      rdbReplaceOriginal.setSelected(true);
      selectedVersionIndex = -1;
    } else {
      rdbSaveToNew.setDisable(false);
      selectedVersionIndex = CommonUtils.parseIntOrDefault2(versionNum, 0);
      rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE") + " (" + getRestoredFileName(selectedVersionIndex).getName() + ")");
      rdbSaveToNew.setSelected(true);
    }
  }

  @FXML
  protected void handleRadioClicked(ActionEvent event) {
  }

  @FXML
  protected void handleRestoreClicked(ActionEvent event) {
    restoreFileMT();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Retrieve all localized texts
    btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
    btnRestore.setText(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
    lblPreviousVer.setText(LocalizedManager.getInstance().getMessage("VDLG_BANNER"));
    lblFileName.setText("");
    lblRestorationType.setText(LocalizedManager.getInstance().getMessage("VDLG_BORDER_TITLE"));
    lblStatus.setText("");
    rdbReplaceOriginal.setText(LocalizedManager.getInstance().getMessage("VDLG_REPLACE_ORIGINAL"));
    rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE"));

    btnRestore.setGraphic(ImageGallery.createIV("/images/backup.gif"));
    btnClose.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

    // The FXML must declare at least three columns in this order: version, last modified, size.
    // The casts are unchecked and only fix the generic type.
    TableColumn<FileVersionRecord, String> versionColumn = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(0);
    TableColumn<FileVersionRecord, String> lmdColumn = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(1);
    TableColumn<FileVersionRecord, String> fileSize = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(2);

    versionColumn.setText(VersionDialogConstants.versionColumnTitle);
    lmdColumn.setText(VersionDialogConstants.lastModifiedColumnTitle);
    fileSize.setText(VersionDialogConstants.fileSizeColumnTitle);

    // PropertyValueFactory looks these names up on FileVersionRecord by reflection, so renaming
    // its accessors breaks the cells without a compile error.
    versionColumn.setCellValueFactory(new PropertyValueFactory<>("versionNum"));
    lmdColumn.setCellValueFactory(new PropertyValueFactory<>("lastModifiedDate"));
    fileSize.setCellValueFactory(new PropertyValueFactory<>("fileSize"));
    grdVersions.setItems(versionRecords);

    // Group the radio to make just one accessible at a time
    ToggleGroup grpRadio = new ToggleGroup();
    rdbReplaceOriginal.setToggleGroup(grpRadio);
    rdbSaveToNew.setToggleGroup(grpRadio);

    // Handle the selection from the grid
    grdVersions.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FileVersionRecord>() {
      @Override
      public void changed(ObservableValue<? extends FileVersionRecord> observable, FileVersionRecord oldValue, FileVersionRecord newValue) {
        // A cleared selection arrives as null and is ignored, keeping the last version index.
        if (newValue != null) {
          handleGridRowSelection(newValue.getVersionNum());
        }
      }
    });
  }

  protected void restoreCurrentFile() {
    updateStatus(LocalizedManager.getInstance().getMessage("VDLG_RESTORING"));
    // Runs on the restore worker. On success the status is blanked with spaces and the success box
    // closes the dialog; on failure the error names the file. Either way the busy cursor is turned
    // off.
    if (runRestoreRoutines(currentFile)) {
      updateStatus("   ");
      displaySuccessAndExit(currentFile);
    } else {
      updateStatus(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", currentFile.getName(), ""));
    }
    GlobFx.hourGlass(lblStatus.getScene(), false);
  }

  private void restoreFileMT() {
    // Null only when the current file is chosen. The save-to-new check below is reached only when
    // the index is not -1, so exists() is never called on null.
    final File newlyRebuildFile = selectedVersionIndex == -1 ? null : getRestoredFileName(selectedVersionIndex);

    // Prompt the user if we are replacing the original file
    if (selectedVersionIndex == -1) {
      // Three confirmations are tried in order. Restoring the current file always asks. An older
      // version replacing an existing original asks. Saving to a new file that already exists asks
      // before overwriting. Declining returns before the busy cursor is set or a thread started.
      // An older version replacing a missing original gets no prompt.
      if (!GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getMessage("VDLG_PROMPT_TO_REPLACE"))) {
        return;
      }
    } else if (rdbReplaceOriginal.isSelected() && currentFile.exists()) {
      if (!GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getMessage("VDLG_PROMPT_TO_REPLACE_OLDV"))) {
        return;
      }
    } else if (rdbSaveToNew.isSelected() && newlyRebuildFile.exists()) {
      if (!GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getPatternMessage("VDLG_FILE_EXISTS", newlyRebuildFile.getName()))) {
        return;
      }
    }

    // At this point, user has agreed to restore the file
    GlobFx.hourGlass(lblStatus.getScene(), true);

    // The prompts above ran on the FX thread. The network and file work runs on a new thread and
    // reads selectedVersionIndex when it starts.
    Runnable task = new Runnable() {
      @Override
      public void run() {
        // If an older version, then:
        // 1. Ask the server to rebuild the older version
        // 2. Download that older version and save it to a file
        // 3. Delete the file on the server
        if (selectedVersionIndex == -1) {
          restoreCurrentFile();
        } else {
          restoreOlderFile(newlyRebuildFile);
        }
      }
    };

    final Thread thread = new Thread(task);
    thread.start();
  }

  protected void restoreOlderFile(File newlyRebuildFile) {
    updateStatus(LocalizedManager.getInstance().getMessage("VDLG_REBUILDING"));
    boolean success = false;

    // If the rebuilding operation is a success
    if (askServerToRebuildFile()) {
      updateStatus(LocalizedManager.getInstance().getMessage("VDLG_DOWNLOADING"));

      // Download the rebuilt version; once done, the file can be moved to the proper location
      if (runRestoreRoutines(newlyRebuildFile)) {
        // Runs only after a good download, and its result does not change success.
        cleanupFileOnServer();

        // If the intent was to replace the original file, delete it and rename ours to the original
        if (rdbReplaceOriginal.isSelected()) {
          currentFile.delete();
          newlyRebuildFile.renameTo(currentFile);
        }

        success = true;
      }
    }

    updateStatus("   ");
    GlobFx.hourGlass(lblStatus.getScene(), false);

    if (success) {
      displaySuccessAndExit(newlyRebuildFile);
    }
  }

  /**
   * Download the contents of the file and run the restore routines.
   */
  private boolean runRestoreRoutines(File fileToRestore) {
    // Each restore gets fresh options with enabled and secure both true, and returns whatever
    // restoreOneFile reports.
    ClientOptions results = new ClientOptions();
    results.enabled = true;
    results.secure = true;
    return clientOperations.restoreOneFile(fileToRestore, results);
  }

  private boolean sendMessageToServer(String subtype) {
    SyncriServerClient cUtils = new SyncriServerClient();
    RemoteVersionService serverFile = cUtils.buildBackupRecord(clientOperations.getCurrentProfile(),
        clientOperations.getSelectedTopLevelFolder().getIncludedFileName(), currentFile);

    serverFile.setServerUrl(clientOperations.getCurrentProfile().resolveServerHost(-1, false));

    try {
      // The service is rebuilt from the current profile and selected top-level folder on each
      // call. Any subtype other than these two falls through to false.
      if (subtype.equals("dn")) {
        return serverFile.downloadVersion(selectedVersionIndex);
      } else if (subtype.equals("cleanup")) {
        return serverFile.cleanupVersion(selectedVersionIndex);
      }
    } catch (IOException e) {
      // A connection failure is shown to the user, logged and put in the status bar, and the
      // method then returns false.
      clientOperations.displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage()));
      LoggingFW.log(40000, this, "Unable to send request to rebuild older version of a file. Error: " + e.getMessage());
      updateStatus(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT"));
    }

    return false;
  }

  private void updateStatus(final String msg) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        lblStatus.setText(msg);
      }
    };

    // Called from both worker and FX threads; the label itself is only touched on the FX thread.
    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      Platform.runLater(task);
    }
  }
}
