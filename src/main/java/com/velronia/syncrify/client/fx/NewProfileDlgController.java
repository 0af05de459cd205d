package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.util.ClientBranding;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * Controller for the new-profile dialog. After the stage closes, the caller reads profileCreated,
 * isRestoreSelected() and the getters to learn what the user chose.
 */
public class NewProfileDlgController implements Initializable {

	// ------------------------------------------------------------------
	// Defined in the FXML file

	@FXML private Button btnCancel;
	@FXML private Button btnCreateProfile;
	@FXML private Button btnTest;
	@FXML private CheckBox chkRestore;
	@FXML private ImageView imgWhatIsThis;
	@FXML private Label lblHeader;
	@FXML private Label lblLogin;
	@FXML private Label lblPwd;
	@FXML private Label lblProfileName;
	@FXML private Label lblRemoteServer;
	@FXML private MenuButton btnPullProfileNames;
	@FXML private TextField txtProfileName;
	@FXML private TextField txtLogin;
	@FXML private PasswordField txtPwd;
	@FXML private TextField txtRemoteServer;

	// ------------------------------------------------------------------

	// List of profile names from the remote server
	List<String> profileNames;

	EventHandler<ActionEvent> menuItemHandler;
	private ClientFxOperations viewer;
	private boolean testingComplete = false;

	// UI needs information if user has created a profile or cancelled.
	// The flag is set to true in the create profile event handler
	boolean profileCreated = false;

	@FXML
	protected void btnCancelClicked (ActionEvent event) {
		hideDialog ();
	}

	@FXML
	protected void btnCreateProfileClicked(ActionEvent event) {

		if (txtProfileName.getText()==null || txtProfileName.getText().isEmpty()) {
			GlobFx.nudgeControl (txtProfileName);
			return;
		}
		// A successful test lets Create close the dialog at once without contacting the server
		// again. Editing the server, login or password clears testingComplete and forces a fresh
		// check.
		if (testingComplete) {
			profileCreated = true;
			hideDialog ();
			return;
		}
		// These calls run on the thread that handles the click, not on a worker thread. A
		// delegated token, if one is returned, replaces the typed password for validation.
		String modifiedPwd = txtPwd.getText();
		String pwdToken = new SyncriServerClient().fetchDelegatedToken(getPreferredHost(), txtLogin.getText(), txtPwd.getText());
		if (pwdToken!=null) {
			modifiedPwd = pwdToken;
		}

		// A null result means the server accepted the host and credentials.
		SyncriServerClient.ValidationResult error = new SyncriServerClient().validateServer(getPreferredHost(), txtLogin.getText(), modifiedPwd);
		updateControlsAfterRunningTest (error==null? null : error.message, modifiedPwd);
		if (error==null) {
			fetchAvailableProfiles();		// profileExists() asks for them once the dialog is closed
			profileCreated = true;
			hideDialog ();				
		}
	}

	@FXML
	protected void btnPullProfileNamesClicked(ActionEvent event) {
	}

	@FXML
	protected void btnTestClicked (ActionEvent e) {
		// Test the password and login
		if (txtRemoteServer.getText().isEmpty()) {
			GlobFx.nudgeControl (txtRemoteServer);
			return;
		}
		if (txtPwd.getText().isEmpty()) {
			GlobFx.nudgeControl (txtPwd);
			return;
		}
		if (txtLogin.getText().isEmpty()) {
			GlobFx.nudgeControl (txtLogin);
			return;
		}
		GlobFx.hourGlass (txtLogin.getScene(), true);
		// The host is read here on the FX thread, before the worker starts.
		final String preferredHost = getPreferredHost();

		// This runs on its own thread. updateControlsAfterRunningTest moves the UI changes back
		// onto the FX thread.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String modifiedPwd  = txtPwd.getText();
				// First, check if we can get the delegated token
				String pwdToken = new SyncriServerClient().
						fetchDelegatedToken (getPreferredHost(), txtLogin.getText(), txtPwd.getText());
				// Delegated token successfully fetched? Replace the password field's text with its value for us in validating the server
				if (pwdToken!=null) {
					modifiedPwd = pwdToken;
				}
				// Now validate the server
				SyncriServerClient.ValidationResult error = new SyncriServerClient().validateServer(preferredHost, txtLogin.getText(), modifiedPwd);
				updateControlsAfterRunningTest (error==null? null : error.message, modifiedPwd);
				// The profile list is refreshed on yet another thread, whatever the test outcome.
				fetchAvailableProfilesMT();
			}
		};
		new Thread (task).start();
	}

	@FXML protected void btnWhatIsThisClicked (ActionEvent e) {
		viewer.openWebBrowser(ClientBranding.getInstance().getLinksUrl() + "SyncrifyDisasterRecovery.htm");
	}

	/**
	 * Compares the typed name case-insensitively against the names last fetched from the server.
	 * profileNames is null until a fetch has returned a list.
	 */
	boolean profileExists () {
		String str = txtProfileName.getText();
		for (String s : profileNames) {
			if (s.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	/** This function is expected to be run on a dedicated thread because it makes network calls */
	private void fetchAvailableProfiles() {

		StringBuffer errorBuffer = new StringBuffer ();
		// If the server call returns null, profileNames stays null and the menu is left as it was.
		profileNames = new SyncriServerClient().listProfileNames(getPreferredHost(), txtLogin.getText(), txtPwd.getText(), false, errorBuffer);

		if (profileNames==null) {
			return;
		}

		// Sort the names so they come in alphabetical order (if user has multiple)
		Collections.sort(profileNames);

		// Populate profile names MenuButton, unless the hidden profile is found
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// If any name, trimmed and compared case-insensitively, equals
				// SyncrifyClient.decodedText, an error is shown. The profile name field then
				// becomes read-only and the menu is not filled.
				for (String p : profileNames) {
					if (p.trim().equalsIgnoreCase(SyncrifyClient.decodedText)) {
						String msg = LocalizedManager.getInstance().getMessage (LocalizedManager.getInstance().getHiddenKey(1));
						GlobFx.showError(LocalizedManager.getInstance().getMessage ("LOG_ERROR"), msg);
						txtProfileName.setEditable (false);
						return;
					}
				}
				fillProfileNames (profileNames);
			}
		};
		// This method is reached both from the Create handler on the FX thread and from a worker
		// thread. The UI work must run on the FX thread.
		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}

	/**
	 *  Fill menu items:
	 *  - Run the code in a separate thread because it does network activity
	 */
	private void fetchAvailableProfilesMT() {

		// There is nothing to fetch until server, login and password are all filled in.
		if (txtRemoteServer.getText().isEmpty() || txtLogin.getText().isEmpty () || txtPwd.getText().isEmpty()) {
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchAvailableProfiles();
			}
		};
		new Thread (task).start();
	}

	/** This function is expected to be run on FX Application Thread */
	private void fillProfileNames (List<String> availableProfileList) {
		// The menu is emptied first so that repeated fetches do not stack up duplicate entries.
		btnPullProfileNames.getItems().clear();

		for (String oneProfileName : availableProfileList) {

			// If it's already present on the local machine or it has the "sboxp_" prefix, don't add this to the menu
			boolean isLocal = ClientProfile2.profileExists(oneProfileName);
			if (isLocal || oneProfileName.startsWith("sboxp_")) {
				continue;
			}
			MenuItem oneItem = new MenuItem (oneProfileName, ImageGallery.createIV("/images/profile.gif"));
			btnPullProfileNames.getItems().add(oneItem);
			// Picking an item copies its name into the profile name field and ticks the restore
			// box.
			oneItem.setOnAction(menuItemHandler);
		}

	}
	/**
	 * Returns the text before the first comma. For example, "hostA,hostB" gives "hostA". A comma
	 * at index 0, or no comma at all, returns the whole text.
	 */
	private String getPreferredHost() {
		final String preferredHost;
		int commaIndex = txtRemoteServer.getText().indexOf(',');
		if (commaIndex>0) {
			preferredHost = txtRemoteServer.getText().substring(0, commaIndex);
		}
		else {
			preferredHost = txtRemoteServer.getText();
		}
		return preferredHost;
	}

	// Getter functions

	/**
	 *  Returns the profile value after converting the spaces in it with the underscore character
	 */
	String getNormalizedProfileName() {
		// For example, "My Docs" becomes "My_Docs".
		String str = txtProfileName.getText();
		str = str.replace (' ', '_');
		return str;
	}

	String getPassword() {
		return txtPwd.getText ();
	}

	String getRemoteServer() {
		return txtRemoteServer.getText();
	}

	String getLogin() {
		return txtLogin.getText ();
	}

	@FXML
	protected void handleKeyReleasedForProfileName(KeyEvent event) {
		String str = txtProfileName.getText();
		// Create stays disabled while the name is empty or a local profile with that name already
		// exists.
		boolean disabled = str.isEmpty () || ClientProfile2.profileExists (str);
		btnCreateProfile.setDisable(disabled);
	}

	// Private functions

	private void hideDialog () {
		Stage stage = (Stage) txtRemoteServer.getScene().getWindow();
		stage.close ();		
	}

	public void initialize(URL location, ResourceBundle resources) {
		btnCancel.setText (LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		btnCreateProfile.setText (LocalizedManager.getInstance().getMessage("BTN_CREATE_PROFILE"));
		// These buttons show only their icons.
		btnPullProfileNames.setText("");
		btnTest.setText("");
		chkRestore.setText (LocalizedManager.getInstance().getMessage("LBL_FOR_RESTORE"));
		lblHeader.setText (LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_PARAMS"));
		lblLogin.setText (LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ": ");
		lblProfileName.setText (  LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME") + ": ");
		lblPwd.setText (  LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") + ": ");
		lblRemoteServer.setText (LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ": ");

		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		btnCreateProfile.setGraphic(ImageGallery.createIV("/images/new16.gif"));
		btnPullProfileNames.setGraphic (ImageGallery.createIV("/images/search.gif"));
		btnTest.setGraphic(ImageGallery.createIV("/images/test.gif"));
		imgWhatIsThis.setImage(new Image ("/images/help.gif"));

		// The button is enabled later by handleKeyReleasedForProfileName, once the name is
		// non-empty and not already used locally.
		btnCreateProfile.setDisable(true);

		// Any change to the server, login or password invalidates an earlier successful test
		ChangeListener<String> credentialsListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				testingComplete = false;
			}
		};
		txtRemoteServer.textProperty().addListener(credentialsListener);
		txtLogin.textProperty().addListener(credentialsListener);
		txtPwd.textProperty().addListener(credentialsListener);
		
		// Event handler for items picked from the profile names menu
		menuItemHandler = new EventHandler<ActionEvent> () {
			@Override
			public void handle(ActionEvent event) {
				onMenuItemAction (event);				
			}
			public void onMenuItemAction (ActionEvent e) {
				final Object src = e.getSource();
				if (src instanceof MenuItem) {
					final MenuItem anItem = (MenuItem)src;
					
					txtProfileName.setText(anItem.getText());
					chkRestore.setSelected(true);
					
					handleKeyReleasedForProfileName (null);  // Otherwise Create button is not activated unless a character is typed in the profile name
				}
			}			
		};
	}

	boolean isRestoreSelected () {
		return chkRestore.isSelected ();
	}

	/**
	 * A null argument leaves its field unchanged. Each setText fires credentialsListener and
	 * clears testingComplete. The profile list is fetched only when all three fields end up
	 * non-empty.
	 */
	public void setControlValues(String serverUrl, String login, String pwd) {
		if (serverUrl!=null) {
			txtRemoteServer.setText(serverUrl);
		}
		if (login!=null) {
			txtLogin.setText(login);
		}
		if (pwd!=null) {
			txtPwd.setText(pwd);
		}
		fetchAvailableProfilesMT();
	}

	public void setViewer(ClientFxOperations viewer) {
		this.viewer = viewer;
	}

	/**
	 * Error should be null if server has been successfully validated
	 */
	private void updateControlsAfterRunningTest (final String error, final String modifiedPwd) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Show the password that we might have fetched after testing (it might change from what user has typed)
				txtPwd.setText(modifiedPwd);

				if (error==null) {
					ClientFXOuterShellController.changeColor (txtPwd, 1);
					ClientFXOuterShellController.changeColor (txtLogin, 1);
					// This must stay after txtPwd.setText above, otherwise the listener would
					// reset the flag straight away.
					testingComplete = true;
				}
				else {
					ClientFXOuterShellController.changeColor (txtPwd, 0);
					ClientFXOuterShellController.changeColor (txtLogin, 0);
					GlobFx.showError(LocalizedManager.getInstance().getMessage ("LBL_EMAIL_FAILURE"), 
							LocalizedManager.getInstance().getMessage ("LBL_EMAIL_FAILURE"), error);
				}
				// The busy cursor is cleared in both branches.
				GlobFx.hourGlass (txtLogin.getScene(), false);
			}
		};
		// Called from the FX thread by Create and from a worker thread by Test.
		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}
}
