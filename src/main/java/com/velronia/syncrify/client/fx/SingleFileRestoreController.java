/*
 * Asks whether a restored file should replace the original or go to another folder, and records
 * the answer in a ClientOptions object that the caller reads through getRestoreOptions. Its fields
 * carry this dialog's meaning: enabled is true only when OK closed the dialog with a valid choice,
 * secure means replace original, and label holds the target folder path. The path field and Browse
 * button are disabled while replace original is selected, and are refreshed on each radio click.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class SingleFileRestoreController implements Initializable {

	// ------------------------------------------------------------------
	// BEGIN Variables defined in the FXML file

	@FXML private Button btnBrowse;
	@FXML private Button btnCancel;
	@FXML private Button btnOkay;
	@FXML private Label lblWarning;
	@FXML private Label lblWarningDescrip;
	@FXML private RadioButton rdbReplaceOriginal;
	@FXML private RadioButton rdbRestoreToDifferentFolder;
	@FXML TextField txtPath;
	
	// ------------------------------------------------------------------END Variables defined in the FXML file

	// UI needs information if the Okay button was pressed
	boolean okayPressed = false;

	// As UI is being closed, it stores here the user's preferences
	ClientOptions restoreOptions = new ClientOptions();
	
	@Override
	public void initialize (URL location, ResourceBundle resources) {
		btnOkay.setText (LocalizedManager.getInstance().getMessage("BTN_OK"));
		btnCancel.setText (LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		rdbReplaceOriginal.setText (LocalizedManager.getInstance().getMessage("CHK_REPLACE_ORIGINAL"));
		rdbRestoreToDifferentFolder.setText (LocalizedManager.getInstance().getMessage("CHK_RESTORE_TO_ANOTHER_FOLDER"));
		lblWarning.setText (LocalizedManager.getInstance().getMessage("LBL_WARNING") + ":");
		lblWarningDescrip.setText (LocalizedManager.getInstance().getMessage("LBL_RESTORE_WARNING_FX"));

		// The shared group makes the two radio buttons exclusive.
		ToggleGroup tGroup = new ToggleGroup ();
		rdbReplaceOriginal.setToggleGroup(tGroup);
		rdbRestoreToDifferentFolder.setToggleGroup(tGroup);

		rdbReplaceOriginal.setSelected (true);
		
		// The Desktop under the user's home directory is offered as the default folder only if it
		// exists.
		String usersHomeDir = System.getProperty("user.home");
		File candidate = new File (usersHomeDir, "Desktop");
		if (candidate.exists()) {
			txtPath.setText(candidate.getAbsolutePath());
		}
		
		btnOkay.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		btnBrowse.setGraphic(ImageGallery.createIV("/images/search.gif"));

		// Needed so the disabled state matches the default selection before any click.
		enableDisableBrowseText ();
	}
	
	ClientOptions getRestoreOptions () {
		return restoreOptions;
	}

	@FXML
	protected void handleRdbClicked (ActionEvent e) {
		this.enableDisableBrowseText ();
	}
	@FXML
	protected void handleBrowseClicked (ActionEvent e) {
		DirectoryChooser dc = new DirectoryChooser ();
		String existingPath = txtPath.getText();
		// The chooser starts in the typed folder only when that folder exists.
		if (new File(existingPath).exists()) {
			dc.setInitialDirectory (new File (existingPath));
		}
		File selectedFile = dc.showDialog (btnOkay.getScene().getWindow());
		if (selectedFile!=null) {
			txtPath.setText (selectedFile.getAbsolutePath());
		}
	}
	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		// Cancel still records the current choices but marks them not enabled.
		restoreOptions.enabled = false;
		restoreOptions.secure = rdbReplaceOriginal.isSelected();
		restoreOptions.label = txtPath.getText();
		Stage stage = (Stage) btnOkay.getScene().getWindow();
		stage.close();
	}
	@FXML
	protected void handleOkClicked(ActionEvent event) {
		restoreOptions.enabled = true;
		restoreOptions.secure = rdbReplaceOriginal.isSelected();
		restoreOptions.label = txtPath.getText();
		
		// For the alternate folder to be specified, it should exist
		if (!restoreOptions.secure && !new File(restoreOptions.label).exists()) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage ("LOG_ERROR"),
					LocalizedManager.getInstance().getPatternMessage ("ERROR_NOT_VALID_PATH", txtPath.getText()));
			restoreOptions.enabled = false;
			return;
		}
		Stage stage = (Stage) btnOkay.getScene().getWindow();
		stage.close();
	}
	private void enableDisableBrowseText () {
		txtPath.setDisable(rdbReplaceOriginal.isSelected());
		btnBrowse.setDisable(rdbReplaceOriginal.isSelected());
	}
}
