package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import app.util.OsDetector;
import app.util.CommonUtils;
import app.util.HostInfo;

/**
 * JavaFX controller for the Syncrify Client Intro Wizard.
 *
 * <p>Implements a three-step wizard:
 * <ol>
 *   <li>Step 1 – Enter and validate the remote server URL, login email and password.</li>
 *   <li>Step 2 – Choose whether to create a new profile or restore from an existing one.</li>
 *   <li>Step 3 – Name the new profile, or review/adjust the restore-to paths.</li>
 * </ol>
 *
 * <p>On successful completion (Finish button) the following system properties are set:
 * <ul>
 *   <li>New profile: {@code desired.profile.name.for.new.profile},
 *       {@code user.name.4.new.profile}, {@code password.4.new.profile},
 *       {@code server.url.4.new.profile}</li>
 *   <li>Restore: {@code prompt.user.to.restore.profile=true}, after the restored
 *       profile has been saved.</li>
 * </ul>
 */
public class IntroWizardController implements Initializable {

	@FXML private Label   lblTitle;
	@FXML private Button  btnNext;
	@FXML private Button  btnCancel;
	@FXML private Button  btnBack;
	@FXML private Button  btnFinish;
	@FXML private StackPane stackPaneCenter;

	/**
	 * Order is fixed: 0 is connection, 1 is mode, 2 is the swappable Step 3.
	 */
	private List<Pane> steps     = new ArrayList<>();
	private int        currentStep = 0;

	// Step 1 fields – kept as instance vars so they can be read in later steps
	private TextField txtServerURL;
	private TextField txtProfileName; // Step 3, new-profile name
	private TextField txtLoginID;
	private PasswordField txtPassword;
	private RadioButton rbFirstTime;
	private RadioButton rbRestore;
	private ComboBox<String> cboProfiles;

	// Loaded from the server during the step-2 → step-3 restore transition.
	private ClientProfile2 profileToRestore;

	// Returned by SyncriServerClient.listProfileNames() during step-1 validation.
	// Stored here so the Profiles combo in Step 2 can be populated.
	private List<String> availableProfileList;

	// Data model for one row in the restore-paths table (Step 3 restore mode)
	private ObservableList<RestorePathHolder> restoreRowData = FXCollections.observableArrayList();
	private TableView<RestorePathHolder>      grdRestorePaths;

	// =========================================================================
	//  FXML event handlers
	// =========================================================================

	/**
	 * Asynchronously downloads the profile XML for the selected profile, then
	 * builds and navigates to the Step 3 restore page.
	 * Called when the user presses Next on Step 2 with "Restore" selected.
	 */
	private void advanceToRestoreStep() {
		final String url         = txtServerURL.getText().trim();
		final String uid         = txtLoginID.getText().trim();
		// The password is never trimmed, so leading or trailing spaces are kept as typed. Server
		// URL and login ID are trimmed.
		final String pwd         = txtPassword.getText();
		// Non-null here because validateStep2 rejects Restore with no profile chosen.
		final String profileName = cboProfiles.getValue();

		btnNext.setDisable(true);
		// Re-enabled by showStep on success or by the failure handler, so the user cannot navigate
		// mid-fetch.
		btnBack.setDisable(true);

		Task<List<BackupSelectionEntry>> fetchTask = new Task<List<BackupSelectionEntry>>() {
			@Override
			protected List<BackupSelectionEntry> call() throws Exception {
				String serverXML = SyncrifyClient.fetchProfileXml(url, uid, pwd, profileName, true);
				if (serverXML == null || serverXML.trim().isEmpty())
					throw new Exception(LocalizedManager.getInstance().getMessage("LOG_ERROR"));
				// Assigned on the background thread and read later by Finish on the FX thread.
				// Each fetch replaces the previous profile, so only the most recent selection is
				// saved.
				profileToRestore = new ClientProfile2(null);
				profileToRestore.loadFromXml(serverXML);
				return profileToRestore.getIncludedObjects();
			}
		};

		fetchTask.setOnSucceeded(e -> {
			// Freshly build Step 3 with this profile's data and swap it in.
			// A new TableView is always created here so there is no risk of
			// rows accumulating from a previous visit via the Back button.
			List<BackupSelectionEntry> inclObj = fetchTask.getValue();
			// Index 2 is the only slot ever swapped: Step 3 is either the new-profile pane or a
			// restore pane. This handler runs on the FX Application Thread, so touching the scene
			// graph here is allowed.
			steps.set(2, buildStep3Restore(inclObj));
			showStep(currentStep + 1);
		});
		fetchTask.setOnFailed(e -> {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
					fetchTask.getException().getMessage());
			btnBack.setDisable(false);
			btnNext.setDisable(false);
		});
		// Daemon so a pending network call does not keep the JVM alive after exit.
		Thread t = new Thread(fetchTask); t.setDaemon(true); t.start();
	}

	@FXML
	protected void btnBackClicked(ActionEvent event) {
		if (currentStep > 0) {
			// Put the new-profile Step 3 back so that any restore table from a
			// previous visit is discarded.
			if (currentStep == 2)
				steps.set(2, buildStep3());
			showStep(currentStep - 1);
		}
	}

	@FXML
	protected void btnCancelClicked(ActionEvent event) {
		terminateClient();
	}

	/**
	 * Exits the whole JVM with status 0; nothing after this call runs.
	 */
	private void terminateClient() {
		// Cancelling the wizard exits the client.
		System.exit(0);
	}

	@FXML
	protected void btnFinishClicked(ActionEvent event) {
		// The Step 2 radio choice decides the mode. Only the new-profile path hands data over
		// through system properties; the password is stored as typed.
		if (rbFirstTime.isSelected()) {
			// Hand off all wizard data via system properties.
			System.setProperty("desired.profile.name.for.new.profile", txtProfileName.getText().trim());
			System.setProperty("user.name.4.new.profile",              txtLoginID.getText().trim());
			System.setProperty("password.4.new.profile",               txtPassword.getText());
			System.setProperty("server.url.4.new.profile",             txtServerURL.getText().trim());
			// hide() does not fire onCloseRequest, so finishing closes the wizard without reaching
			// terminateClient().
			btnCancel.getScene().getWindow().hide();

		} else {
			// Restore-path wizard mode: validate the chosen paths, create any
			// missing folders/files, then save the profile with its restore-to paths.
			if (validateRestorePathsAndCreateProfile())
				btnCancel.getScene().getWindow().hide();
		}
	}

	/**
	 * Validates restore paths from {@link #restoreRowData}, creates any missing
	 * folders or files, sets the connection credentials on the profile loaded for
	 * Step 3, and saves it.
	 *
	 * @return {@code true} if all paths are valid and the profile was saved;
	 *         {@code false} if the user should retry.
	 */
	private boolean validateRestorePathsAndCreateProfile() {
		// Folders and files are created while rows are checked. Anything made for earlier rows
		// remains when a later row fails and false is returned.
		for (RestorePathHolder oneRow : restoreRowData) {
			// Rows left blank by buildStep3Restore cannot be created as an empty path. Finish is
			// therefore refused until the user picks a location for them.
			File file = new File(oneRow.folderPath);
			if (oneRow.folder) {
				if (file.exists()) {
					if (!file.isDirectory()) {
						GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
								LocalizedManager.getInstance().getMessage("IW_PATH_IS_NOT_A_FOLDER") + ": " + oneRow.folderPath);
						return false;
					}
				} else {
					if (!file.mkdirs()) {
						GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
								LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FOLDER") + ": " + oneRow.folderPath);
						return false;
					}
				}
			} else {
				if (file.exists()) {
					if (!file.isFile()) {
						GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
								LocalizedManager.getInstance().getMessage("IW_PATH_IS_NOT_A_FILE") + ": " + oneRow.folderPath);
						return false;
					}
				} else {
					try {
						if (file.getParentFile() != null && !file.getParentFile().exists()) {
							// The mkdirs result is not checked. If the parent is still missing,
							// createNewFile throws and the catch below reports it.
							file.getParentFile().mkdirs();
						}
						// false here means the file was not created by this call, for example
						// because it appeared after the exists() check.
						if (!file.createNewFile()) {
							GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
									LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FILE") + ": " + oneRow.folderPath);
							return false;
						}
					} catch (Exception ex) {
						GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
								LocalizedManager.getInstance().getMessage("IW_CANNOT_CREATE_FILE") + ": " + oneRow.folderPath + ". Error: " + ex.getMessage());
						return false;
					}
				}
			}
		}

		// All paths validated — stamp the credentials from Step 1 onto the
		// profile object, then save it.
		profileToRestore.setServerUrl(txtServerURL.getText().trim());
		profileToRestore.setUserEmail(txtLoginID.getText().trim());
		profileToRestore.setPassword(txtPassword.getText());
		profileToRestore.setProfileName(cboProfiles.getValue());
		// Reached only when every row passed. The restore property is set only after save returns.
		profileToRestore.save(false);

		// Signal that the user has chosen to restore.
		System.setProperty("prompt.user.to.restore.profile", "true");

		return true;
	}

	@FXML
	protected void btnNextClicked(ActionEvent event) {
		if (currentStep == 0) {
			// Step 1 → 2: validate inputs and (asynchronously) test connectivity
			validateStep1AndAdvance();
			return;
		}
		if (currentStep == 1) {
			if (!validateStep2()) return;      // stay on step 2 if user hasn't filled in required info

			if (rbRestore.isSelected()) {
				// Download the selected profile to memory, build step 3 fresh,
				// then advance — all in one async operation.
				advanceToRestoreStep();
				return;
			}
		}
		// On the new-profile path this moves from Step 2 to the new-profile pane at index 2.
		if (currentStep < steps.size() - 1)
			showStep(currentStep + 1);
	}

	// =========================================================================
	//  Step builders
	// =========================================================================

	/**
	 * Step 1 – Server URL, login ID and password.
	 * A GridPane keeps the three label/field rows tidy.
	 */
	private Pane buildStep1() {
		GridPane pane = new GridPane();
		pane.setHgap(10);
		pane.setVgap(12);
		pane.setPadding(new Insets(20));

		// Row 0 – Server URL
		pane.add(new Label(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ":"), 0, 0);
		txtServerURL = new TextField();
		txtServerURL.setPromptText("e.g. http://yourserver:5800");
		txtServerURL.setText(ClientBranding.getInstance().getServerUrl(""));
		GridPane.setHgrow(txtServerURL, Priority.ALWAYS);
		pane.add(txtServerURL, 1, 0);

		// Row 1 – Login ID (email)
		pane.add(new Label(LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ":"), 0, 1);
		txtLoginID = new TextField();
		GridPane.setHgrow(txtLoginID, Priority.ALWAYS);
		pane.add(txtLoginID, 1, 1);

		// Row 2 – Password
		pane.add(new Label(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") + ":"), 0, 2);
		txtPassword = new PasswordField();
		GridPane.setHgrow(txtPassword, Priority.ALWAYS);
		pane.add(txtPassword, 1, 2);

		ColumnConstraints labelCol = new ColumnConstraints();
		labelCol.setMinWidth(80);
		ColumnConstraints fieldCol = new ColumnConstraints();
		fieldCol.setHgrow(Priority.ALWAYS);
		pane.getColumnConstraints().addAll(labelCol, fieldCol);

		return pane;
	}

	/**
	 * Step 2 – New-profile or restore-from-backup selector.
	 */
	private Pane buildStep2() {
		VBox pane = new VBox(14);
		pane.setAlignment(Pos.TOP_LEFT);
		pane.setPadding(new Insets(20));

		ToggleGroup group = new ToggleGroup();

		rbFirstTime = new RadioButton(LocalizedManager.getInstance().getMessage("IW_CREATE_NEW_BACKUP"));
		rbFirstTime.setToggleGroup(group);
		// New profile is the default, so Finish takes the restore branch only when Restore was
		// chosen.
		rbFirstTime.setSelected(true);

		rbRestore = new RadioButton(LocalizedManager.getInstance().getMessage("IW_RESTORE_FROM_BACKUP"));
		rbRestore.setToggleGroup(group);

		cboProfiles = new ComboBox<>();
		cboProfiles.setPromptText(LocalizedManager.getInstance().getMessage("IW_SELECT_A_PROFILE"));
		cboProfiles.setMaxWidth(Double.MAX_VALUE);
		cboProfiles.setVisible(false);
		cboProfiles.setManaged(false);   // excluded from layout when hidden

		// Show the profile combo only when "Restore from backup" is selected
		rbRestore.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			cboProfiles.setVisible(isSelected);
			cboProfiles.setManaged(isSelected);
		});

		pane.getChildren().addAll(rbFirstTime, rbRestore, cboProfiles);
		return pane;
	}

	/**
	 * Step 3 (new-profile path) – New profile name.
	 */
	private Pane buildStep3() {
		VBox pane = new VBox(10);
		pane.setAlignment(Pos.TOP_LEFT);
		pane.setPadding(new Insets(20));

		Label lblHeading = new Label();
		lblHeading.setStyle("-fx-font-weight: bold;");
		pane.getChildren().add(lblHeading);

		Label lblDescription = new Label(LocalizedManager.getInstance().getMessage("LBL_WHAT_IS_A_PROFILE_DESC"));
		lblDescription.setWrapText(true);
		lblDescription.setMaxWidth(Double.MAX_VALUE);
		pane.getChildren().add(lblDescription);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(8);
		grid.setPadding(new Insets(10, 0, 0, 0));

		grid.add(new Label(LocalizedManager.getInstance().getMessage("LBL_NEW_PROFILE_NAME")), 0, 0);

		txtProfileName = new TextField();
		GridPane.setHgrow(txtProfileName, Priority.ALWAYS);
		grid.add(txtProfileName, 1, 0);

		// The host name is used as the default profile name only when it is non-blank.
		String hostname = HostInfo.getHostName2();
		if (hostname != null && !hostname.trim().isEmpty())
			txtProfileName.setText(hostname);

		ColumnConstraints labelCol = new ColumnConstraints();
		labelCol.setMinWidth(90);
		ColumnConstraints fieldCol = new ColumnConstraints();
		fieldCol.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(labelCol, fieldCol);

		pane.getChildren().add(grid);
		return pane;
	}

	/**
	 * Builds a fresh Step 3 restore panel populated with the given backup entries.
	 *
	 * <p>A new {@link TableView} is created every call so that navigating back
	 * and forward between wizard steps never appends duplicate rows to a
	 * shared table. {@code restoreRowData} is cleared at the start.
	 *
	 * <p>On non-Windows systems the path separators are converted and the
	 * drive letter prefix is stripped.
	 *
	 * <p>Clicking a row opens a FileChooser or DirectoryChooser matching the row type.
	 *
	 * @param includedObjects the backup selection entries from the profile
	 *                        being restored (returned by
	 *                        {@link ClientProfile2#getIncludedObjects()}).
	 * @return a fully built Step 3 restore {@link Pane}.
	 */
	private Pane buildStep3Restore(List<BackupSelectionEntry> includedObjects) {
		VBox pane = new VBox(10);
		pane.setAlignment(Pos.TOP_LEFT);
		pane.setPadding(new Insets(20));

		Label lblHeader = new Label(LocalizedManager.getInstance().getMessage("LBL_RESTORE_PROFILE"));
		pane.getChildren().add(lblHeader);

		grdRestorePaths = new TableView<>();
		VBox.setVgrow(grdRestorePaths, Priority.ALWAYS);

		TableColumn<RestorePathHolder, ImageView> oTypeCol = new TableColumn<>("");
		oTypeCol.setCellValueFactory(new PropertyValueFactory<>("image"));
		oTypeCol.setPrefWidth(32);
		oTypeCol.setResizable(false);

		TableColumn<RestorePathHolder, String> nameCol = new TableColumn<>(LocalizedManager.getInstance().getMessage("LBL_FILE_FOLDER_NAME"));
		nameCol.setCellValueFactory(new PropertyValueFactory<>("folderName"));
		nameCol.setPrefWidth(180);

		TableColumn<RestorePathHolder, String> pathCol = new TableColumn<>(LocalizedManager.getInstance().getMessage("LBL_PATH"));
		pathCol.setCellValueFactory(new PropertyValueFactory<>("folderPath"));
		pathCol.setPrefWidth(300);

		grdRestorePaths.getColumns().addAll(oTypeCol, nameCol, pathCol);

		// Always clear before populating so we never accumulate rows from a
		// previous Back/Next cycle.
		restoreRowData.clear();
		for (BackupSelectionEntry holder : includedObjects) {
			String remoteFolderName = holder.getServerPath();
			String localPath        = holder.getIncludedFileName();

			// On non-Windows, convert the separators and strip the drive letter
			if (!OsDetector.isWindows()) {
				localPath = CommonUtils.replaceFirst(localPath, "\\", "/", true);
				// Drops a drive prefix once separators are converted. For example
				// "C:/Users/me/docs" becomes "/Users/me/docs". A two-character value such as "C:"
				// is left unchanged.
				if (localPath.length() > 2 && localPath.charAt(1) == ':')
					localPath = localPath.substring(2);
			}

			RestorePathHolder row = new RestorePathHolder();
			// A blank server path marks a single-file entry. The local path is rebuilt from the
			// parent as an absolute path, so a relative "docs/a.txt" resolves against the working
			// directory. A bare name with no parent leaves the path blank.
			if (remoteFolderName.trim().length() == 0) {
				// The entry is a single file
				row.setFolder(false);
				File remoteFile = new File(localPath);
				remoteFolderName = remoteFile.getName();
				if (remoteFile.getParentFile() != null)
					localPath = remoteFile.getParentFile().getAbsolutePath() + CommonUtils.fileSeparator + remoteFolderName;
				else
					localPath = "";
			} else {
				// The entry is a folder
				row.setFolder(true);
				// A folder whose server path matches its local path, ignoring case, starts with a
				// blank path.
				if (remoteFolderName.equalsIgnoreCase(localPath))
					localPath = "";
			}
			row.source = holder;
			row.folderName = remoteFolderName;
			row.folderPath = localPath;
			restoreRowData.add(row);
		}

		grdRestorePaths.setItems(restoreRowData);

		// A click opens a file or directory chooser depending on row type
		grdRestorePaths.setOnMouseClicked(me -> {
			int selectedRow = grdRestorePaths.getSelectionModel().getSelectedIndex();
			// A click on the header or on empty space leaves no selection (index -1), so nothing
			// opens.
			if (selectedRow < 0 || selectedRow >= restoreRowData.size()) return;
			RestorePathHolder oneRow = restoreRowData.get(selectedRow);
			// The chooser starts from the entry's included file name. This is the original path
			// until a choice is made, then the last chosen path. It is used only when it exists.
			File oldFile = new File(oneRow.source.getIncludedFileName());
			if (oneRow.folder) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				if (oldFile.exists()) directoryChooser.setInitialDirectory(oldFile);
				File selected = directoryChooser.showDialog(grdRestorePaths.getScene().getWindow());
				if (selected != null) {
					// Both the source entry and the displayed row take the chosen path. The table
					// shows folderPath, hence the refresh.
					oneRow.source.setIncludedFileName(selected.getAbsolutePath());
					oneRow.folderPath = selected.getAbsolutePath();
					grdRestorePaths.refresh();
				}
			} else {
				FileChooser fileChooser = new FileChooser();
				if (oldFile.exists()) {
					fileChooser.setInitialDirectory(oldFile.getParentFile());
					fileChooser.setInitialFileName(oldFile.getName());
				}
				File selected = fileChooser.showOpenDialog(grdRestorePaths.getScene().getWindow());
				if (selected != null) {
					oneRow.source.setIncludedFileName(selected.getAbsolutePath());
					oneRow.folderPath = selected.getAbsolutePath();
					grdRestorePaths.refresh();
				}
			}
		});

		pane.getChildren().add(grdRestorePaths);
		return pane;
	}

	// =========================================================================
	//  Initializable
	// =========================================================================

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Apply localised strings to every button and the heading label
		lblTitle.setText(LocalizedManager.getInstance().getMessage("IW_TITLE"));
		btnBack.setText(LocalizedManager.getInstance().getMessage("BTN_BACK"));
		btnNext.setText(LocalizedManager.getInstance().getMessage("BTN_NEXT"));
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		btnFinish.setText(LocalizedManager.getInstance().getMessage("BTN_FINISH"));

		steps.add(buildStep1());
		steps.add(buildStep2());
		steps.add(buildStep3());

		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		btnNext.setGraphic(ImageGallery.createIV("/images/next.png"));
		btnBack.setGraphic(ImageGallery.createIV("/images/back.png"));
		btnFinish.setGraphic(ImageGallery.createIV("/images/proceed.png"));

		showStep(0);

		// On [X] close: consume the event (preventing Window.close()) and run
		// the same terminateClient() path as the Cancel button.
		btnCancel.sceneProperty().addListener((obsScene, oldScene, newScene) -> {
			if (newScene != null) {
				newScene.windowProperty().addListener((obsWindow, oldWindow, newWindow) -> {
					if (newWindow != null) {
						// Consuming stops the default close. The client exits through the same
						// path as Cancel. The nested listeners are needed because scene and window
						// do not exist yet when initialize runs.
						newWindow.setOnCloseRequest(e -> {
							e.consume();
							terminateClient();
						});
					}
				});
			}
		});
	}

	// =========================================================================
	//  Navigation
	// =========================================================================

	/**
	 * Makes the step at the given index the visible step and updates button states.
	 */
	private void showStep(int index) {
		currentStep = index;
		stackPaneCenter.getChildren().setAll(steps.get(currentStep));
		btnBack.setDisable(currentStep == 0);
		// Next is disabled on the last step; Finish is enabled only there.
		btnNext.setDisable(currentStep == steps.size() - 1);
		btnFinish.setDisable(currentStep != steps.size() - 1);
	}

	/**
	 * Validates the server URL, login ID and password by contacting the server
	 * synchronously, and populates {@link #availableProfileList} for the Step 2 combo.
	 * Connectivity errors are appended to {@code err}.
	 *
	 * <p>Called from a background thread.
	 *
	 * @return {@code false} if the server validation reported an error.
	 */
	private boolean testConnectivity(String url, String uid, String pwd, StringBuffer err) {
		SyncriServerClient client = new SyncriServerClient();
		SyncriServerClient.ValidationResult result = client.validateServer(url, uid, pwd);
		// A non-null result means validation failed; its message becomes the error text.
		if (result != null) {
			err.append(result.message);
			return false;
		}

		// A null list leaves availableProfileList null, and the combo keeps whatever items it
		// already had.
		availableProfileList = new SyncriServerClient().listProfileNames(url, uid, pwd, false, err);
		if (availableProfileList == null)
			return true;

		// Sorted in place in natural String order, which is case-sensitive.
		Collections.sort(availableProfileList);
		return true;
	}

	/**
	 * Validates that all Step-1 fields are populated, then asynchronously tests
	 * connectivity before advancing to Step 2.
	 */
	private void validateStep1AndAdvance() {
		final String errorTitle = LocalizedManager.getInstance().getMessage("LOG_ERROR");

		if (txtServerURL.getText().trim().isEmpty()) {
			GlobFx.showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_URL_IS_REQUIRED"));
			txtServerURL.requestFocus();
			return;
		}
		// Validate and normalize the URL
		String rawUrl = txtServerURL.getText().trim();
		String resolvedUrl;
		try {
			URI.create(rawUrl).toURL();
			// The URL object is discarded; the call only rejects malformed or non-absolute input.
			// That failure reuses the "URL is required" message.
			resolvedUrl = CommonUtils.baseUrl(rawUrl);
		} catch (Exception ex) {
			GlobFx.showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_URL_IS_REQUIRED"));
			txtServerURL.requestFocus();
			return;
		}
		if (txtLoginID.getText().trim().isEmpty()) {
			GlobFx.showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_USER_ID_IS_REQUIRED"));
			txtLoginID.requestFocus();
			return;
		}
		if (txtPassword.getText().isEmpty()) {
			GlobFx.showError(errorTitle, LocalizedManager.getInstance().getMessage("IW_PASSWORD_IS_REQUIRED"));
			txtPassword.requestFocus();
			return;
		}

		final String uid = txtLoginID.getText().trim();
		final String pwd = txtPassword.getText();

		// Disable the wizard buttons while the network check is in progress
		btnNext.setDisable(true);
		// The field is then overwritten with the normalized URL. The restore fetch and Finish
		// therefore read the same URL that was tested.
		btnBack.setDisable(true);

		// Replace the displayed URL with the normalised URL immediately.
		txtServerURL.setText(resolvedUrl);

		// Test connectivity on a background thread so the FX Application Thread
		// is never blocked by network I/O
		Task<StringBuffer> connectTask = new Task<StringBuffer>() {
			@Override
			protected StringBuffer call() {
				StringBuffer err = new StringBuffer();
				testConnectivity(resolvedUrl, uid, pwd, err);
				return err;
			}
		};
		connectTask.setOnSucceeded(e -> {
			StringBuffer err = connectTask.getValue();
			// Success is decided only by err being empty; the boolean from testConnectivity is
			// ignored. Text appended by listProfileNames also keeps the wizard on Step 1.
			if (err.length() == 0) {
				// Connectivity OK — populate step-2 combo and advance
				if (availableProfileList != null) {
					cboProfiles.getItems().clear();
					cboProfiles.getItems().addAll(availableProfileList);
				}
				showStep(currentStep + 1);
			} else {
				GlobFx.showError(errorTitle, err.toString());
				// Back stays disabled because a failure leaves the wizard on Step 1.
				btnBack.setDisable(true);
				btnNext.setDisable(false);  // let the user retry
			}
		});
		connectTask.setOnFailed(e -> {
			GlobFx.showError(errorTitle, connectTask.getException().getMessage());
			btnBack.setDisable(true);
			btnNext.setDisable(false);
		});
		Thread t = new Thread(connectTask);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Validates Step-2 input (a profile must be chosen when restoring).
	 *
	 * @return {@code true} if the step is valid and the wizard may advance.
	 */
	private boolean validateStep2() {
		if (rbRestore.isSelected() && cboProfiles.getValue() == null) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
					LocalizedManager.getInstance().getMessage("IW_PROMPT_PROFILE_TO_RESTORE"));
			cboProfiles.requestFocus();
			return false;
		}
		return true;
	}
}
