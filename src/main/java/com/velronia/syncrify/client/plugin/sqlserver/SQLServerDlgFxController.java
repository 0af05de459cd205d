/*
 * Backs a JavaFX dialog that edits the connection settings of a SqlServerPlugin. setPlugin copies
 * the plugin's config into the form. The database list is fetched on a background thread, either
 * from the pull button or the first time the database drop-down gains or loses focus. Key
 * releases, checkbox clicks and check changes all call checkIfReady, which decides whether Test
 * and OK are enabled. OK writes every field back into the plugin's config, sets proceed and closes
 * the stage, while Cancel only closes it, so the opener reads isProceed to tell them apart.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commonfx.CheckComboBox;
import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class SQLServerDlgFxController implements Initializable {

	@FXML
	private Button btnBrowse;
	@FXML
	private Button btnCancel;
	@FXML
	private Button btnOkay;

	@FXML
	private Button btnPullDbNames;

	@FXML
	private Button btnTest;

	@FXML
	private CheckBox chkAutoRestore;

	@FXML
	private CheckBox chkRetainWorkFiles;

	@FXML
	private CheckComboBox<String> cmbDatabase;

	@FXML
	private Label lblDatabase;

	@FXML
	private Label lblFriendlyName;

	@FXML
	private Label lblHeader;

	@FXML
	private Label lblHost;
	@FXML
	private Label lblInstanceName;

	@FXML
	private Label lblLogin;
	@FXML
	private Label lblPort;

	@FXML
	private Label lblPwd;

	@FXML
	private Label lblTempFilePath;

	/**
	 * Set only by handleOkayClicked, so it stays false when the window is closed through Cancel or
	 * any other way.
	 */
	private boolean proceed;
	/**
	 * Set only at the end of a successful pull, so after a failed pull (a null list) the next
	 * focus change tries again.
	 */
	private boolean dbNamesPulled; // Flag indicating if DatabaseNames have already been pulled or not. This will prevent
	// the list from being refreshed again and again when the drop down gets focus

	private String serverUrl;
	/**
	 * The plugin whose config is loaded and saved, assigned by setPlugin; a pull that reaches the
	 * config lookup and OK both need it set first.
	 */
	private SqlServerPlugin thePlugin;

	@FXML
	private TextField txtFriendlyName;
	@FXML
	private TextField txtHost;

	@FXML
	private TextField txtInstanceName;
	@FXML
	private TextField txtLogin;
	@FXML
	private TextField txtPort;
	@FXML
	private PasswordField txtPwd;

	@FXML
	private TextField txtTempFilePath;

	/**
	 * Starting false lets the first focus change on the drop-down trigger a fetch.
	 */
	public SQLServerDlgFxController() {
		dbNamesPulled = false;
	}

	@FXML
	protected void checkBoxClicked(ActionEvent event) {
		checkIfReady();
	}

	/**
	 * Both buttons are enabled only when silent validation passes, at least one database is
	 * checked and a friendly name is entered; passing true keeps each keystroke from nudging
	 * fields or moving focus. Example: host, port 1433, login and password filled but nothing
	 * checked leaves both disabled.
	 */
	private void checkIfReady() {
		boolean ready = false;
		ready = validateInput(true);

		if (ready) {
			ready = cmbDatabase.getCheckModel().getCheckedIndices().size() > 0;
			ready = ready && txtFriendlyName.getText().length() > 0;
		}
		btnTest.setDisable(!ready);
		btnOkay.setDisable(!ready);
	}

	private void closeWindow() {
		((Stage) btnTest.getScene().getWindow()).close();
	}

	/**
	 * The config keeps the selection as one string; selectValuesInDatabaseCombo splits it again
	 * with parseCsv when the dialog is reopened.
	 */
	private String getSelectedDbNamesAsCSV() {
		return CommonUtils.join(cmbDatabase.getCheckModel().getCheckedItems());
	}

	@FXML
	protected void handleBrowseClicked(ActionEvent event) {

	}

	@FXML
	@SuppressWarnings("squid:S1172")
	protected void handleCancelClicked(ActionEvent event) {
		closeWindow();
	}

	@FXML
	protected void handleKeyRelease(KeyEvent event) {
		checkIfReady();
	}

	/**
	 * parseInt is expected to succeed because OK is only re-enabled through checkIfReady, whose
	 * validation requires isInt on the port; proceed is set before closing so the opener sees it.
	 */
	@FXML
	@SuppressWarnings("squid:S1172")
	protected void handleOkayClicked(ActionEvent event) {
		thePlugin.getConfig().setFriendlyName(txtFriendlyName.getText());
		thePlugin.getConfig().setHostName(txtHost.getText());
		thePlugin.getConfig().setPort(Integer.parseInt(txtPort.getText()));
		thePlugin.getConfig().setAutoRestore(chkAutoRestore.isSelected());
		thePlugin.getConfig().setDatabaseName(getSelectedDbNamesAsCSV());
		thePlugin.getConfig().setFileLocation(txtTempFilePath.getText());
		thePlugin.getConfig().setInstanceName(txtInstanceName.getText());
		thePlugin.getConfig().setPassword(txtPwd.getText());
		thePlugin.getConfig().setRetainWorkFiles(chkRetainWorkFiles.isSelected());
		thePlugin.getConfig().setUserId(txtLogin.getText());
		proceed = true;
		closeWindow();
	}

	/**
	 * Validation runs loudly here, nudging and focusing the first bad field, and the fetch then
	 * runs on a new thread so the dialog stays responsive; pullDbNamesIfNecessary calls this with
	 * a null event.
	 */
	@FXML
	@SuppressWarnings("squid:S1172")
	public void handlePullDbNamesClicked(ActionEvent event) {

		if (!validateInput(false)) {
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				handlePullDbNamesMT();
			}
		};
		new Thread(task).start();

	}

	/**
	 * A null list from listDatabases counts as failure: the login and password get the failure
	 * colour and dbNamesPulled stays false. Otherwise the combo is refilled with the fetched
	 * names, the saved names are re-checked and the success colour is applied.
	 */
	private void handlePullDbNamesMT() {

		// A fresh plugin is used just for the query, so the edited plugin's config is untouched
		// until OK.
		SqlServerPlugin plugin = new SqlServerPlugin();
		List<String> answer = plugin.listDatabases(serverUrl,txtHost.getText(), Integer.parseInt(txtPort.getText()), txtInstanceName.getText(), txtLogin.getText(), txtPwd.getText());

		if (answer == null) {
			markSuccessFailure(false);
			return;
		}

		String previouslySelectedValue = "";

		// The selection to restore comes from the saved config, not the current checks, so checks
		// made before this pull are replaced by the saved ones.
		if (thePlugin.getConfig() != null) {
			previouslySelectedValue = thePlugin.getConfig().getDatabaseName();
		}

		// Add all available options
		selectValuesInDatabaseCombo(answer, previouslySelectedValue);

		// The check listener set up in initialize also calls checkIfReady as the refill changes
		// the checks.
		checkIfReady();
		markSuccessFailure(true);

		dbNamesPulled = true;
	}

	/**
	 * Each checked database is tested on a new thread, since each test opens its own connection.
	 */
	@FXML
	protected void handleTestClicked(ActionEvent event) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				testConnections();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Runs after FXML injection and before setPlugin, which may overwrite these defaults from the
	 * config; the host is fixed to localhost and read-only, retain-work-files starts checked and
	 * the temp path starts as getBackupPath.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
		lblDatabase.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE"));
		lblFriendlyName.setText(LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		lblHost.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_HOST"));
		lblInstanceName.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_INSTANCE_NAME"));
		lblLogin.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN"));
		lblPort.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_PORT"));
		lblPwd.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_PASSWORD"));
		lblTempFilePath.setText(LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH"));
		chkAutoRestore.setText(LocalizedManager.getInstance().getMessage("LBL_AUTO_RESTORE"));
		chkRetainWorkFiles.setText(LocalizedManager.getInstance().getMessage("LBL_RETAIN_WORKING_FILE"));
		chkRetainWorkFiles.setSelected(true);

		txtHost.setText("localhost");
		txtHost.setEditable(false);

		btnPullDbNames.setGraphic(new ImageView(new Image("/images/dbNames.gif")));
		btnTest.setGraphic(new ImageView(new Image("/images/test.gif")));
		btnOkay.setGraphic(new ImageView(new Image("/images/btnNext.gif")));
		btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
		btnBrowse.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));

		txtTempFilePath.setText(SqlServerPlugin.getBackupPath());

		btnPullDbNames.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_FETCH_DB_NAMES")));
		btnBrowse.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_BROWSE")));

		// This event gets triggered when the db dropdown gains or loses focus. At that time, make sure it is populated
		cmbDatabase.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Fires on both focus gain and loss; pullDbNamesIfNecessary keeps this from
				// fetching more than needed.
				pullDbNamesIfNecessary();
			}
		});
		// This event will get triggered when a DB name is selected in the drop down.
		cmbDatabase.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends Integer> c) {
				// Any check or uncheck re-evaluates whether Test and OK may be enabled.
				checkIfReady();
			}
		});

	}

	public boolean isProceed() {
		return proceed;
	}

	/**
	 * Success maps to changeColor code 1 and failure to code 2 on both login and password; from a
	 * worker thread the work is queued with runLater, because controls may only be changed on the
	 * FX thread.
	 */
	private void markSuccessFailure(final boolean success) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (success) {
					ClientFXOuterShellController.changeColor(txtPwd, 1);
					ClientFXOuterShellController.changeColor(txtLogin, 1);
				} else {
					ClientFXOuterShellController.changeColor(txtPwd, 2);
					ClientFXOuterShellController.changeColor(txtLogin, 2);
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * The nudge runs on its own thread, so validateInput goes on to request focus and return
	 * without waiting for it.
	 */
	private void nudgeControlMT(final Control theControl) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				GlobFx.nudgeControl(theControl);
			}
		};
		new Thread(task).start();
	}

	/**
	 * After setPlugin fills the combo with saved names, the list is not empty, so focus changes no
	 * longer fetch and only the pull button does.
	 */
	protected void pullDbNamesIfNecessary() {
		if (!dbNamesPulled && cmbDatabase.getItems().size() == 0) {
			handlePullDbNamesClicked(null);
		}
	}

	/**
	 * Rebuilds the combo and checks every name in selectedValues, adding any missing from
	 * possibleValues so a saved selection is never dropped. Example: possibleValues [a, b, c] and
	 * parsed names b and x give items [a, b, c, x] with b and x checked. With possibleValues null,
	 * as setPlugin passes, only saved names are listed and checkAll checks them.
	 */
	private void selectValuesInDatabaseCombo(final List<String> possibleValues, final String selectedValues) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Clearing both means a repeat pull neither duplicates entries nor keeps stale
				// checks.
				cmbDatabase.getCheckModel().clearChecks();
				cmbDatabase.getItems().clear();
				int index = 0;

				if (possibleValues != null) {
					// Add all available options
					cmbDatabase.getItems().addAll(possibleValues);
				}

				// Select all value which are in the selected index
				List<String> selectedIndex = CommonUtils.parseCsv(selectedValues);
				for (String oneSelected : selectedIndex) {
					index = cmbDatabase.getItems().indexOf(oneSelected);
					if (index ==-1) {
						// Candidate was not found in the list of possible values. It may be because it was loaded by parsing the configuration file.
						cmbDatabase.getItems().add(oneSelected);
					}
					cmbDatabase.getCheckModel().check(oneSelected);
				}

				if (possibleValues == null) {
					cmbDatabase.getCheckModel().checkAll();
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Null config fields leave the initialize defaults, so a null host stays localhost; the port
	 * is always written since getPort turns zero or less into 1433. OK is disabled at the end even
	 * for a complete form, so a key release or click must re-enable it, while Test keeps what
	 * checkIfReady set.
	 */
	public void setPlugin(SqlServerPlugin selectedPlugin) {
		thePlugin = selectedPlugin;

		if (selectedPlugin.getConfig() != null) {
			if (selectedPlugin.getConfig().getFriendlyName() != null) {
				txtFriendlyName.setText(selectedPlugin.getConfig().getFriendlyName());
			}
			if (selectedPlugin.getConfig().getFileLocation() != null) {
				txtTempFilePath.setText(selectedPlugin.getConfig().getFileLocation());
			}
			if (selectedPlugin.getConfig().getHostName() != null) {
				txtHost.setText(selectedPlugin.getConfig().getHostName());
			}
			if (selectedPlugin.getConfig().getInstanceName() != null) {
				txtInstanceName.setText(selectedPlugin.getConfig().getInstanceName());
			}
			txtPort.setText("" + selectedPlugin.getConfig().getPort());
			if (selectedPlugin.getConfig().getPassword() != null) {
				txtPwd.setText(selectedPlugin.getConfig().getPassword());
			}
			if (selectedPlugin.getConfig().getUserId() != null) {
				txtLogin.setText(selectedPlugin.getConfig().getUserId());
			}
			chkAutoRestore.setSelected(selectedPlugin.getConfig().isAutoRestore());
			chkRetainWorkFiles.setSelected(selectedPlugin.getConfig().isRetainWorkFiles());
			if (selectedPlugin.getConfig().getDatabaseName() != null) {
				selectValuesInDatabaseCombo(null, selectedPlugin.getConfig().getDatabaseName());
			}
		}

		checkIfReady();
		btnOkay.setDisable(true);

	}

	/**
	 * Passed to the plugin by both the pull and the test, so it must be set before either.
	 */
	public void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Checked databases are tested in order and the first failure stops the loop with its name and
	 * error text shown. Success is shown only when every one connects and at least one was
	 * checked. Example: with [a, b] checked and b failing, a passes and the error names [b].
	 */
	private void testConnections() {

		ObservableList<String> items = cmbDatabase.getCheckModel().getCheckedItems();
		StringBuffer errorMsg;

		for (String oneDb : items) {
			errorMsg = new StringBuffer();
			if (testConnectionToServer(oneDb, errorMsg)) {
				continue;
			}
			markSuccessFailure(false);
			new ClientFXOuterShellController().displayError("[" + oneDb + "] " + LocalizedManager.getInstance().getMessage("LBL_FAILED") + " " + errorMsg.toString());
			return;
		}

		if (items.size() > 0) {
			markSuccessFailure(true);
			GlobFx.showMessage(LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"), LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"));
		}
	}

	/**
	 * A null answer from testConnection means success; any other string is the error text,
	 * appended to errorMsg for the caller's message.
	 */
	private boolean testConnectionToServer(String databaseName, StringBuffer errorMsg) {
		SqlServerPlugin plugin = new SqlServerPlugin();
		plugin.verifyJdbcDriver(serverUrl);
		String answer;

		int port = Integer.parseInt(txtPort.getText());

		answer = plugin.testConnection(serverUrl, txtHost.getText(), port, databaseName, txtInstanceName.getText(), txtLogin.getText(), txtPwd.getText());
		if (answer != null) {
			errorMsg.append(answer);
		}

		if (answer == null) {
			return true;
		}
		return false;
	}

	/**
	 * Host, port, login and password are checked in that order, and false is returned at the first
	 * that is empty or, for the port, not an integer. With silent false that field is also nudged
	 * and focused. Instance name and temp path are not checked.
	 */
	private boolean validateInput(boolean silent) {
		if (txtHost.getText().isEmpty()) {
			if (!silent) {
				nudgeControlMT(txtHost);
				txtHost.requestFocus();
			}
			return false;
		}
		if (txtPort.getText().isEmpty() || (!CommonUtils.isInt(txtPort.getText()))) {
			if (!silent) {
				nudgeControlMT(txtPort);
				txtPort.requestFocus();
			}
			return false;
		}
		if (txtLogin.getText().isEmpty()) {
			if (!silent) {
				nudgeControlMT(txtLogin);
				txtLogin.requestFocus();
			}
			return false;
		}
		if (txtPwd.getText().isEmpty()) {
			if (!silent) {
				nudgeControlMT(txtPwd);
				txtPwd.requestFocus();
			}
			return false;
		}
		return true;
	}
}
