/*
 * Controls a JavaFX dialog that edits the Exchange plugin's shared folder name, shared folder path
 * and install directory. setPlugin, called after FXML injection and initialize, keeps the plugin
 * and copies any non-null stored values into the text fields. Browsing or typing sets the dirty
 * flag. OK validates on a worker thread: the share, the folder path and the install directory must
 * exist, the scripts are downloaded with the dirty flag, the trimmed values are stored back, and
 * the script parameters are filled. proceed is then set before the window closes on the FX thread,
 * and isProceed tells the caller whether to continue.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MainFrame;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import app.util.HostInfo;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class ExchangePluginDlgFxController implements Initializable {

	private ExchangePlugin thePlugin;

	@FXML
	private Label lblHeader;
	@FXML
	private Label lblSharedFolderName;
	@FXML
	private Label lblSharedFolderPath;
	@FXML
	private Label lblExchangePath;

	@FXML
	private TextField txtSharedFolderName;
	@FXML
	private TextField txtSharedFolderPath;
	@FXML
	private TextField txtExchangePath;

	@FXML
	private Button btnBrowseEP;
	@FXML
	private Button btnBrowseFP;
	@FXML
	private Button btnOkay;
	@FXML
	private Button btnCancel;

	@FXML
	private ImageView imgWhatIsThis;

	/**
	 * True once a folder is picked or a key is released in a field; initialize resets it to false
	 * and validateEntries passes it to the script download.
	 */
	private boolean dirty;
	/**
	 * Set only after validation, the script download and filling the script parameters all
	 * succeed; stays false on cancel or on any validation error.
	 */
	private boolean proceed;

	/**
	 * Starts the chooser in the field's current folder only when the text is non-empty and that
	 * folder exists; cancelling returns null and leaves both the text and dirty unchanged. Both
	 * browse buttons use btnBrowseEP's window as owner.
	 */
	private void browseForFolder(final TextField tf) {
		DirectoryChooser dc = new DirectoryChooser();
		if (tf.getText().length() > 0) {
			File initDir = new File(tf.getText());
			if (initDir.exists()) {
				dc.setInitialDirectory(initDir);
			}
		}
		File selectedFolder = dc.showDialog(btnBrowseEP.getScene().getWindow());
		if (selectedFolder != null) {
			tf.setText(selectedFolder.getAbsolutePath());
			dirty = true;
		}
	}

	@FXML
	protected void handleBrowseEPClicked(ActionEvent event) {
		browseForFolder(txtExchangePath);
	}

	@FXML
	protected void handleBrowseFPClicked(ActionEvent event) {
		browseForFolder(txtSharedFolderPath);
	}

	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		closeWindow();
	}

	private void closeWindow() {
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				((Stage) btnOkay.getScene().getWindow()).close();				
			}
		};
		
		// Closes directly when already on the FX application thread and otherwise queues the close
		// with runLater, because handleOkayClicked reaches here from a plain worker thread and
		// JavaFX windows must be changed on the FX thread.
		if(Platform.isFxApplicationThread()) task.run();
		else Platform.runLater(task);
	}

	@FXML
	protected void handleMouseClickedOnWIT(MouseEvent event) {
		MainFrame.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyExchangePlugin.htm");
	}

	@FXML
	protected void handleOkayClicked(ActionEvent event) {
		// Validation does file checks and a script download, so it runs on a new thread; on
		// failure only the error from validateEntries is shown and the window stays open.
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if (validateEntries()) {
					ExchangeSetupDialog.fillScriptParams(thePlugin.getParams(), thePlugin.getExchangeParams());
					proceed = true;
					closeWindow();
				}
			}
		};
		new Thread(task).start();

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		lblSharedFolderName.setText(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN") + ":");
		lblSharedFolderPath.setText(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFP") + ":");
		lblExchangePath.setText(LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_INST_DIR") + ":");

		btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		btnOkay.setGraphic(new ImageView("images/save.gif"));
		btnCancel.setGraphic(new ImageView("images/cross.gif"));
		btnBrowseEP.setGraphic(new ImageView("images/browseFiles.gif"));
		btnBrowseFP.setGraphic(new ImageView("images/browseFiles.gif"));

		btnBrowseEP.setText("");

		imgWhatIsThis.setImage(new Image("/images/help.gif"));

		dirty = false;
	}

	public boolean isProceed() {
		return proceed;
	}

	public void setPlugin(RestorePlugin aPlugin) {
		// The cast throws ClassCastException for any plugin that is not an ExchangePlugin; null
		// exchange params or null values leave the field text from the FXML as it is.
		thePlugin = (ExchangePlugin) aPlugin;
		if (thePlugin.getExchangeParams() != null) {
			if (thePlugin.getExchangeParams().getSharedFolderName() != null) txtSharedFolderName.setText(thePlugin.getExchangeParams().getSharedFolderName());
			if (thePlugin.getExchangeParams().getSharedFolderPath() != null) txtSharedFolderPath.setText(thePlugin.getExchangeParams().getSharedFolderPath());
			if (thePlugin.getExchangeParams().getExchangeInstallDir() != null) txtExchangePath.setText(thePlugin.getExchangeParams().getExchangeInstallDir());
		}
	}

	private void showError(String error) {
		// Each error is shown through a newly created ClientFXOuterShellController.
		ClientFXOuterShellController shell = new ClientFXOuterShellController();
		shell.displayError(error);
	}

	// marks the entries as changed; the flag is passed on when the scripts are downloaded
	@FXML
	protected void handleKeyReleased(KeyEvent event) {
		dirty = true;
	}

	/**
	 * The fields are checked in order, and the first failure shows a localized error and returns
	 * false; values are written back to the plugin's exchange params only after every check and
	 * the download succeed.
	 */
	private boolean validateEntries() {
		String error, fieldName;
		// A null or whitespace-only name goes to the blank-field error in the else branch.
		if (txtSharedFolderName.getText() != null && txtSharedFolderName.getText().trim().length() != 0) {
			// Do some validation. Check to see if the path exists
			String sharedName = txtSharedFolderName.getText();
			// The share is checked as a UNC path on the local host, e.g. host "srv" and name
			// "ExchangePST" give \\srv\ExchangePST.
			File sharedFile = new File("\\\\" + HostInfo.getHostName2() + "\\" + sharedName);
			if (sharedFile.exists() == false) {
				error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError(error);
				return false;
			}

			// Empty text gives new File(""), whose exists() is false, so a blank folder path or
			// install directory fails here as an invalid path and not as a blank field.
			sharedFile = new File(txtSharedFolderPath.getText());
			if (sharedFile.exists() == false) {
				error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError(error);
				return false;
			}

			sharedFile = new File(txtExchangePath.getText());
			if (sharedFile.exists() == false) {
				error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
				showError(error);
				return false;
			}
			// Download the scripts once all the entries are validated
			if(ExchangeSetupDialog.downloadScripts(txtSharedFolderName.getText(), txtSharedFolderPath.getText(), txtExchangePath.getText(), thePlugin.getExchangeParams().resolveScriptDir(), dirty) == false){
				error = LocalizedManager.getInstance()
						.getMessage("ERROR_EXCHANGE_DOWNLOAD_SCRIPT");
				showError(error);
				return false;
			}
			
			// Updating the top level object in the plugin
			thePlugin.getExchangeParams().setExchangeInstallDir(txtExchangePath.getText().trim());
			thePlugin.getExchangeParams().setSharedFolderName(txtSharedFolderName.getText().trim());
			thePlugin.getExchangeParams().setSharedFolderPath(txtSharedFolderPath.getText().trim());

			return true;
		} else {
			// Shared folder name is blank
			fieldName = LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN");
			error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
			showError(error);
			return false;
		}
	}
}
