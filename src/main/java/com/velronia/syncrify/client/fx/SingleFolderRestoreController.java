/*
 * Collects the options for restoring one folder in a modal JavaFX dialog and hands them back
 * through a SingleFolderRestoreResults object. The caller loads the FXML, which runs initialize.
 * It then calls setSelectedFile to prefill the fields, shows the window, and reads getTheResults
 * after the window closes. Cancel and a successful Restore both set restoreConfirmed and then
 * close the stage, so that flag tells the caller how the dialog ended.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncriServerClient;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class SingleFolderRestoreController implements Initializable {

  @FXML
  private Label lblTitle;
  @FXML
  private Label lblDaysToGoBack;
  @FXML
  private Label lblComputedDate;

  @FXML
  private RadioButton rdbReplaceOriginal;
  @FXML
  private RadioButton rdbChangeFolder;

  @FXML
  private TextField txtPath;
  @FXML
  private TextField txtDaysToGoBack;

  @FXML
  private Button btnBrowse;
  @FXML
  private Button btnRestore;
  @FXML
  private Button btnCancel;

  @FXML
  private CheckBox chkRecursive;
  
  @FXML
  private CheckBox chkRestoreDeleted;

  @FXML
  private ImageView imgWhatIsThis;

  /**
   * Created once and returned by reference, so the caller sees whatever the handlers last wrote;
   * restoreConfirmed starts false, which is what the caller gets if the window is closed without
   * either button.
   */
  private SingleFolderRestoreResults results = new SingleFolderRestoreResults();

  /** Allow the caller to take results back */
  public SingleFolderRestoreResults getTheResults() {
    return results;
  }

  @FXML
  protected void handleBrowseClicked(ActionEvent event) {
    DirectoryChooser dc = new DirectoryChooser();
    String existingPath = txtPath.getText();
    // The chooser starts at the typed path only if that path exists on disk. A cancelled chooser
    // returns null and leaves the text unchanged.
    if (new File(existingPath).exists()) {
      dc.setInitialDirectory(new File(existingPath));
    }

    File selectedFile = dc.showDialog(btnRestore.getScene().getWindow());
    if (selectedFile != null) {
      txtPath.setText(selectedFile.getAbsolutePath());
    }

  }

  @FXML
  protected void handleCancelClicked(ActionEvent event) {
    // A Restore attempt that failed the folder check may already have filled the path and date, so
    // the caller must go by this flag rather than by those fields.
    results.restoreConfirmed = false;
    Stage stage = (Stage) btnRestore.getScene().getWindow();
    stage.close();
  }

  @FXML
  protected void handleDtgbKeyReleased(KeyEvent theEvent) {
    // Recomputes on every key release so the date label follows the text as the user types.
    setVersionDate();
  }

  @FXML
  protected void handleRestoreClicked(ActionEvent event) {
    results.restoreConfirmed = true;
    // The checkbox asks whether to restore deleted files, while the results hold the opposite
    // flag, so a ticked box becomes doNotRestoreDeletedFiles=false.
    results.setRecursive(chkRecursive.isSelected());
    results.setDoNotRestoreDeletedFiles(!chkRestoreDeleted.isSelected());

    if (rdbChangeFolder.isSelected()) {
      results.setRestoreFolderPath(txtPath.getText());
      // Reparses the days field so the stored date matches the label; 0 means the current version.
      results.setDateToGoBack(setVersionDate());
      results.setRestoreFolderChanged(true);

      // Attempt to check if the path exists
      File targetFolder = new File(results.getRestoreFolderPath());
      // Create the target folder. If one already exists, then it is harmless
      targetFolder.mkdirs();

      // Still not there? Show an error
      if (!targetFolder.exists()) {
        // If mkdirs could not create the folder, the dialog stays open with restoreConfirmed reset
        // to false, while the path, date and folder-changed values written above remain in
        // results.
        GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
            LocalizedManager.getInstance().getPatternMessage("ERROR_NOT_VALID_PATH", txtPath.getText()));
        results.restoreConfirmed = false;
        return;
      }
    } else {
      // Restoring over the original uses no alternate folder and no past date, so values left by
      // an earlier failed attempt are overwritten.
      results.setRestoreFolderPath("");
      results.setDateToGoBack(0L);
      results.setRestoreFolderChanged(false);
    }

    Stage stage = (Stage) btnRestore.getScene().getWindow();
    stage.close();
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    lblTitle.setText(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));

    rdbReplaceOriginal.setText(LocalizedManager.getInstance().getMessage("VDLG_REPLACE_ORIGINAL"));
    rdbChangeFolder.setText(LocalizedManager.getInstance().getMessage("CHK_RESTORE_TO_ANOTHER_FOLDER"));
    lblDaysToGoBack.setText(LocalizedManager.getInstance().getMessage("LBL_NUM_DAYS_TO_GO_BACK"));
    chkRecursive.setText(LocalizedManager.getInstance().getMessage("LBL_RECURSIVE"));
    chkRestoreDeleted.setText(LocalizedManager.getInstance().getMessage("LBL_RESTORE_DELETED_FILES"));
    
    btnRestore.setText(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
    btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
    btnBrowse.setText("");

    btnRestore.setGraphic(new ImageView(new Image("/images/backup.gif")));
    btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
    btnBrowse.setGraphic(new ImageView(new Image("/images/search.gif")));

    

    // Presets
    chkRecursive.setSelected(true);
    chkRestoreDeleted.setSelected(true);

    ToggleGroup group = new ToggleGroup();
    rdbReplaceOriginal.setToggleGroup(group);
    rdbChangeFolder.setToggleGroup(group);
    rdbChangeFolder.setSelected(true);

    txtDaysToGoBack.setText("0");
  }

  public void setSelectedFile(File selectedFile, boolean versioningEnabled) {
    if (!versioningEnabled) {
      lblComputedDate.setText(LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));
      txtDaysToGoBack.setDisable(true);
    }

    // Needs initialize to have run, because it writes to the injected controls. The path field is
    // prefilled with whatever findFreePath derives from the selected folder's absolute path.
    String modifiedFolder = new SyncriServerClient().findFreePath(selectedFile.getAbsolutePath());
    txtPath.setText(modifiedFolder);
    setVersionDate();
  }

  /**
   * Compute and display the version date to go back to, and return it
   */
  private long setVersionDate() {
    double numberOfDays = 0d;
    try {
      numberOfDays = Double.parseDouble(txtDaysToGoBack.getText());
    } catch (NumberFormatException e1) {
      numberOfDays = 0d;
    }

    // Text that is empty or not a number counts as 0. That case shows the current-version label
    // and returns 0 instead of a timestamp.
    if (numberOfDays == 0) {
      lblComputedDate.setText(LocalizedManager.getInstance().getMessage("VDLG_CURRENT"));
      return 0l;
    }

    // Get current time and go back the number of days and store the
    // version to be retrieved
    long newDate = (long) (System.currentTimeMillis() - ((numberOfDays) * 24l * 60l * 60l * 1000l));
    // Days may be fractional: 1.5 days subtracts 1.5 × 86,400,000 = 129,600,000 ms from now, and
    // the cast to long drops any sub-millisecond part.
    lblComputedDate.setText(CommonUtils.formatDateAndTime(newDate));

    return newDate;
  }

}
