package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commonfx.StatusBar;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlgFxController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPluginParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPluginConfig;
import com.velronia.syncrify.util.ClientBranding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	@FXML private ComboBox<String> cmbProfiles;

	@FXML private Label lblAppName;
	private Label lblQuota;
	private StatusBar stBar;

	private boolean loadingInProgress;

	// Data Members
	private ClientProfile2 currentProfile;

	@FXML private TreeView<FileTreeNodeFx> trvFiles;
	private ChangeListener<Boolean> treeChangeListener;

	@FXML private ListView<ExcludedFile> lstExcludedFiles;

	@FXML private VBox vboxExcludedFileHolder;
	@FXML private VBox stbHolderPanel;

	private boolean backupAborted;
	private Scene theScene;


	private void initializeExcludedListView() {

		lstExcludedFiles.setCellFactory(new Callback<ListView<ExcludedFile>, ListCell<ExcludedFile>>() {
			public ListCell<ExcludedFile> call(ListView<ExcludedFile> param) {
				 ExcludedListCell<ExcludedFile> cell = new ExcludedListCell<ExcludedFile>();
				 return cell;
			}
		});

		lstExcludedFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.DELETE) {
					removeExcludedObject();
				} else if (event.getCode() == KeyCode.ESCAPE) {
					resetProfile();
				}
			}
		});
	}

	public void initializePlease(final String appTitle) {
		int state = 0;

		try {

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating menu...");
			createMenu();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating tabs...");
			state = 1;
			createTabs();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating labels...");
			state = 2;
			createLabels();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating buttons...");
			state = 3;
			createButtons();

			state = 4;
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Initializing status bar...");
			initializeStatusBar();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating treeview...");
			state = 5;
			initializeTreeView();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Creating excluded view list...");
			state = 6;
			initializeExcludedListView();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Assigning default values...");
			state = 7;
			assignDefaultValuesToControls();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Adding combos...");
			state = 8;
			addProfilesCombo();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Enabling drag-n-drop...");
			state = 9;
			enableDragDrop();

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Applying branding restrictions...");
			state = 10;
			applyBrandingRestrictions();

			GlobFx.YES = LocalizedManager.getInstance().getMessage("BTN_YES");
			GlobFx.NO = LocalizedManager.getInstance().getMessage("BTN_NO");
			GlobFx.QUESTION = LocalizedManager.getInstance().getMessage("LBL_QUESTION");



			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Setting app name to the banner label...");
			lblAppName.setText(appTitle);
			if (ClientBranding.getInstance().getDefaultValues().getProperty("force.branding.image", "false").equals("true")) {
				String brandingImage = ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image", "");
				if (brandingImage != null && brandingImage.trim().length() > 0) {
					try {
						lblAppName.setGraphic(new ImageView(brandingImage));
						lblAppName.setText("");
					} catch (Throwable t) {
						LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
								+ "Unable to set branding image. Value: " + brandingImage + ". Error: " + t.getMessage());
					}
				}
			}

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Assigning lost focus events...");
			assignLostFocusEvents();
			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Initialization completed...");

		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to initialize outer shell. " + t.getMessage() + ". State: " + state);
		}
	}

	public void initializeStatusBar() {
		stBar = new StatusBar();
		lblQuota = new Label();
		lblQuota.setText("0/0");
		stBar.getRightItems().add(lblQuota);
		setProgressPercentage(0);
		stbHolderPanel.getChildren().add(stBar);
	}

	private void initializeTreeView() {
		trvFiles.setCellFactory(new Callback<TreeView<FileTreeNodeFx>,TreeCell<FileTreeNodeFx>>(){
		    @Override
		    public TreeCell<FileTreeNodeFx> call(TreeView<FileTreeNodeFx> param) {
		    	FilesTreeCell<FileTreeNodeFx> cell = new FilesTreeCell<>();
		        return cell;
		    }
		});


		treeChangeListener = new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (observable instanceof BooleanProperty) {
					BooleanProperty property = (BooleanProperty) observable;

					@SuppressWarnings("unchecked")
					TreeItem<FileTreeNodeFx> item = (TreeItem<FileTreeNodeFx>) property.getBean();
					handleTreeItemExpandingAndCollapsing(item, !oldValue && newValue);
				}
			}
		};

		// Clicking on a cell will call this method...
		trvFiles.getSelectionModel().selectedItemProperty()
		.addListener(new ChangeListener<TreeItem<FileTreeNodeFx>>() {

			public void changed(ObservableValue<? extends TreeItem<FileTreeNodeFx>> observable,
					TreeItem<FileTreeNodeFx> oldValue, TreeItem<FileTreeNodeFx> newValue) {

				handleTreeNodeChanged(newValue);
			}
		});

		createContextMenuForFolderTree();
	}

	protected void invokeBareMetalPluginDlg() {
		BareMetalPlugin aPlugin = new BareMetalPlugin();
		aPlugin.setBareMetalParams(new BareMetalParams());
		aPlugin.setScriptParams(new PrePostParams());
		aPlugin.setServerUrl(currentProfile.getServerUrl(-1, false));
		if (modifySelectedBareMetalPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	protected void invokeExchangePluginDlg() {

		ExchangePluginParams exchParams = new ExchangePluginParams();
		PrePostParams scriptParams = new PrePostParams();
		exchParams.applyDefaults();

		ExchangePlugin aPlugin = new ExchangePlugin();
		aPlugin.setExchangeParams(exchParams);
		aPlugin.setScriptParams(scriptParams);
		aPlugin.setServerUrl(currentProfile.getServerUrl(-1, false));
		aPlugin.setRestoreMode(true);

		if (modifySelectedExchangePlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	protected void invokeMySQLPluginDlg() {
		MySqlPluginParams params = new MySqlPluginParams();
		String syncrifyServerUrl = currentProfile.getPreferredServer();

		MySQLPlugin aPlugin = new MySQLPlugin();
		aPlugin.setSettings(params); // sets the default settings

		aPlugin.checkDriver(syncrifyServerUrl);
		aPlugin.setRestoreMode(true);
		if (modifySelectedMySqlPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}

	/**
	 * Invokes a dialog window for Pre/Post operations
	 * @param isPreScript true to create a Pre-script plugin or false to create a post script plugin
	 */
	protected void invokePrePostPluginDlg(boolean isPreScript) {

		PrePostParams params = new PrePostParams();
		params.setPreScript(isPreScript);

		PrePostPlugin aPlugin = new PrePostPlugin();
		aPlugin.setParams(params);
		aPlugin.setServerUrl(currentProfile.getServerUrl(-1, false));
		aPlugin.setRestoreMode(true);
		if (modifySelectPrePostPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}


	private PluginResult invokeRestoreDlgForExchangePlugin(RestorePlugin selectedPlugin) {
		try {
			FXMLLoader loader = new FXMLLoader(new ExchangeRestoreDlgFxController().getClass().getResource("ExchangeRestoreDlgFx.fxml"));
			Parent root = loader.load();

			ExchangeRestoreDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for SQL Server Plugin dialog. Cannot continue." );
				return null;
			}
			if (currentProfile != null) {
				theController.setPlugin((ExchangePlugin) selectedPlugin, currentProfile);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = "Microsoft Exchange Restore";

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getResults();
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load SQL Server Plugin Dialog box. " + e.getMessage() );
			return null;
		}
	}

	/**
	 * Shows the restore dialog for the selected plugin, which can be MS SQL Server or MySQL
	 * @param selectedPlugin a plugin that was selected by the user via GUI
	 * @return the <code>PluginResult</code> object returned by the dialog, or null if the dialog could not be loaded
	 */
	private PluginResult invokeRestoreDlgForMSQLAndMySQL(RestorePlugin selectedPlugin) {
		try {
			FXMLLoader loader = new FXMLLoader(new GenericPluginRestoreDlgFxController().getClass().getResource("GenericPluginRestoreDlgFx.fxml"));
			Parent root = loader.load();

			GenericPluginRestoreDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for SQL Server Plugin dialog. Cannot continue." );
				return null;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin, currentProfile);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = "MySQL Restore";
			if (selectedPlugin.getPluginType() == 1) {
				dlgTitle = "Microsoft SQL Server Restore";
			}

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getResults();
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load SQL Server Plugin Dialog box. " + e.getMessage() );
			return null;
		}
	}

	protected void invokeSQLServerPluginDlg() {
		SqlServerPluginConfig params = new SqlServerPluginConfig();
		String syncrifyServerUrl = currentProfile.getPreferredServer();

		SqlServerPlugin aPlugin = new SqlServerPlugin();
		aPlugin.setConfig(params); // sets the default settings

		aPlugin.verifyJdbcDriver(syncrifyServerUrl);
		aPlugin.setRestoreMode(true);
		if (modifySelectedSqlServerPlugin(aPlugin)) {
			// We have added a new plugin. Add it to the profile and update the tree...
			currentProfile.addPlugin(aPlugin);
			addBackupPluginToTree(aPlugin);
			setProfileDirty();
		}
	}



	@Override
	public boolean isBackupAborted() {
		return backupAborted;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	private void loadCurrentProfile() {
		loadCurrentProfile(null);
	}

	private void loadCurrentProfile(ClientProfile2 existingProfile) {
		if (cmbProfiles.getSelectionModel() == null) {
			return;
		} else if (cmbProfiles.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}

		if (existingProfile == null) {
			String profileName = cmbProfiles.getSelectionModel().getSelectedItem();
			currentProfile = new ClientProfile2(profileName);
		}

		loadingInProgress = true;

		inflateControlsWithProfileData();
		displayProfileInfo();

		currentProfile.setDirty(false);
		enableDisableSaveButton();
		loadingInProgress = false;
	}

	private void makeExcludedBoxVisible(boolean show) {
		if (show) {
			vboxExcludedFileHolder.setVisible(true);
			vboxExcludedFileHolder.setPrefHeight(130);
			vboxExcludedFileHolder.setMaxHeight(130);
			vboxExcludedFileHolder.setMinHeight(130);
		} else {
			vboxExcludedFileHolder.setVisible(false);
			vboxExcludedFileHolder.setPrefHeight(0);
			vboxExcludedFileHolder.setMaxHeight(0);
			vboxExcludedFileHolder.setMinHeight(0);
		}
	}

	private boolean modifySelectedBareMetalPlugin(BareMetalPlugin selectedPlugin)  {
		try {
			FXMLLoader loader = new FXMLLoader(new BareMetalPluginDlgController().getClass().getResource("BareMetalPluginDlgFx.fxml"));
			Parent root = loader.load();

			BareMetalPluginDlgController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue." );
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = LocalizedManager.getInstance().getMessage("PPM_BARE_METAL");

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed()) {
				return false;
			}

			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load Bare Metal Plugin Dialog box. " + e.getMessage() );
			return false;
		}
	}

	private boolean modifySelectedExchangePlugin(RestorePlugin selectedPlugin)  {
		try {
			FXMLLoader loader = new FXMLLoader(new ExchangePluginDlgFxController().getClass().getResource("ExchangePluginDlgFx.fxml"));
			Parent root = loader.load();

			ExchangePluginDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue." );
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);

			String dlgTitle = LocalizedManager.getInstance().getMessage("PPM_EXCHANGE");

			aStage.setTitle( dlgTitle );
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow() );
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed()) {
				return false;
			}

			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()+ "Unable to load Pre/Post Dialog box. " + e.getMessage() );
			return false;
		}
	}

}
