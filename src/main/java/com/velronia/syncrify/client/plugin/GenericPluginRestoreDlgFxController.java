/*
 * JavaFX controller for a restore dialog that lists the databases configured in a MySQL or SQL
 * Server plugin, asks the server which backup versions exist for the chosen database, and reports
 * the user's choice. FXML injection and initialize run first; setPlugin must be called next,
 * because it fills the database combo and starts the first version fetch on a background thread.
 * fetchOlderVersions does the server call on whatever thread calls it and always applies combo
 * changes on the FX thread. Restore or Cancel set the OK flag and close the window, after which
 * the caller reads getResults.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.fx.ImageGallery;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.util.ServerVersionFile;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class GenericPluginRestoreDlgFxController implements Initializable {

	/**
	 * Parallel to the version combo: entry i of the combo is the display name of element i here;
	 * replaced on each successful fetch, possibly with null or an empty list.
	 */
	private List<ServerVersionFile> availableVersionsList = null;
 
    @FXML
    private Button btnCancel;

    @FXML
    private Button btnRestore;

    @FXML
    private ComboBox<String> cmbDatabase;

    @FXML
    private ComboBox<String> cmbVersion;

    @FXML
    private Label lblDatabase;

    @FXML
    private Label lblVersion;
	/**
	 * One result object per dialog; the button handlers set its OK flag and getResults fills in
	 * the rest.
	 */
	private PluginResult results = new PluginResult();
	private RestorePlugin thePlugin;
    /**
     * Filled in setPlugin with a new profile built from the name alone, so the holders added by
     * each fetch go into this object, not the caller's; each database change adds one more holder.
     */
    private ClientProfile2 theProfile;

	private void closeWindow() {
		((Stage) btnCancel.getScene().getWindow()).close();
	}

	/**
	 * Builds a backup record from the plugin's holder and the local file for dbName, asks the
	 * server for its versions, then rebuilds the version combo on the FX thread.
	 */
	protected void fetchOlderVersions(String dbName) {
		SyncriServerClient cUtils = new SyncriServerClient();
		BackupSelectionEntry temporaryHolder = thePlugin.createHolder();
		theProfile.getIncludedObjects().add(temporaryHolder);
		RemoteVersionService serverFile = cUtils.buildBackupRecord(theProfile,
				temporaryHolder.getIncludedFileName(), thePlugin.getDatabaseFile(dbName));
		serverFile.setServerUrl(theProfile.resolveServerHost(-1, false) );
		
		List<ServerVersionFile> fetched = null;
		// Becomes true only when fetchVersions returns without an IOException; on failure the
		// combo is cleared and left without a selection, so Restore does nothing until a later
		// fetch succeeds.
		boolean connected = false;
		try {
			fetched = serverFile.fetchVersions(true);
			connected = true;
		} catch (IOException e) {
			new ClientFXOuterShellController().displayError(LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}
		
		// Final copies so the anonymous Runnable can read the fetch outcome.
		final List<ServerVersionFile> versions = fetched;
		final boolean fetchedOk = connected;
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				cmbVersion.getItems().clear();
				if (fetchedOk) {
					availableVersionsList = versions;
					// With no server versions, a single "current" entry is shown; the early return
					// skips the select step below, so that entry starts unselected.
					if (availableVersionsList == null || availableVersionsList.size() == 0) {
						cmbVersion.getItems().add(LocalizedManager.getInstance().getMessage("VDLG_CURRENT"));
						return;
					}
					for (int i = 0 ; i < availableVersionsList.size() ; i ++) {
						cmbVersion.getItems().add(availableVersionsList.get(i).getDisplayName());
					}
				}
				if (cmbVersion.getItems().size() > 0) {
					cmbVersion.getSelectionModel().select(0);
				}
			}
		};
		// Runs at once when called from the FX thread (database change handler), otherwise queued
		// from the background thread started by fetchOlderVersionsMT.
		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
		
	}
	
	/**
	 * Maps the version combo index back to availableVersionsList; index 0 sets nothing, leaving
	 * the field as it was (null on a fresh result). Example: three versions with index 2 selected
	 * gives element 2.
	 */
	public PluginResult getResults() {
		
		if (availableVersionsList == null || availableVersionsList.size() == 0 ) {
			results.setSelectedVersion(null);
		}

		if (cmbVersion.getSelectionModel().getSelectedIndex() > 0 ) {
			results.setSelectedVersion(availableVersionsList.get(cmbVersion.getSelectionModel().getSelectedIndex()));
		}
		
		 
		// The staging folder is the parent directory of the plugin's local file for the selected
		// database.
		results.setStagingFolder(thePlugin.getDatabaseFile(cmbDatabase.getSelectionModel().getSelectedItem()).getParentFile());
		// The SQL Server plugin also needs the bare file name of that database file for its
		// restore.
		if (thePlugin instanceof SqlServerPlugin) {
			String fileNameToRestore = thePlugin.getDatabaseFile(cmbDatabase.getSelectionModel().getSelectedItem()).getName();
			((SqlServerPlugin) thePlugin).setFileNameToRestore(fileNameToRestore);
		}
		return results;
	}
	
    @FXML
    protected void handleCancelClicked(ActionEvent event) {
    	results.setOkPressed(false);
    	closeWindow();
     }

    @FXML
    protected void handleDatabaseChanged(ActionEvent event) {
    	String selectedDb = cmbDatabase.getSelectionModel().getSelectedItem();
    	if (selectedDb != null) {
    		fetchOlderVersions(selectedDb);
    	}
     }

    @FXML
    protected void handleRestoreClicked(ActionEvent event) {
    	// Both a database and a version must be selected; otherwise the dialog stays open and the
    	// OK flag is untouched.
    	if (cmbDatabase.getSelectionModel().getSelectedIndex() == -1 ) {
    		return;
    	}
    	if (cmbVersion.getSelectionModel().getSelectedIndex() == -1) {
    		return;
    	}
    	results.setOkPressed(true);
    	closeWindow();
    }

	/**
	 * Sets only localized texts and button icons; database and version data arrive later through
	 * setPlugin.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lblDatabase.setText( LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE") );
		lblVersion.setText( LocalizedManager.getInstance().getMessage("VDLG_VERSION") );
		
		btnRestore.setText( LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		btnCancel.setText( LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		
		btnRestore.setGraphic( ImageGallery.createIV("/images/restore.gif") );
		btnCancel.setGraphic( ImageGallery.createIV("/images/btnExit.gif") );
	}

	public void setPlugin(RestorePlugin selectedPlugin, ClientProfile2 currentProfile) {
			this.thePlugin = selectedPlugin;
			this.theProfile = new ClientProfile2(currentProfile.getProfileName());
			
			// Only these two plugin types supply database names; any other plugin leaves the combo
			// empty, and no fetch starts.
			if (thePlugin instanceof MySQLPlugin) {
				MySQLPlugin mysqlPlugin = (MySQLPlugin) thePlugin;
				cmbDatabase.getItems().addAll( mysqlPlugin.getSettings().getDatabaseNames() );
			} else if (thePlugin instanceof SqlServerPlugin) {
				SqlServerPlugin sqlPlugin = (SqlServerPlugin) thePlugin;
				cmbDatabase.getItems().addAll(sqlPlugin.getConfig().getDatabaseNameList());
			} 
			
			if (cmbDatabase.getItems().size() > 0 ) {
				cmbDatabase.getSelectionModel().select(0);
				// The first database is selected and its versions are loaded off the FX thread, so
				// the dialog can show before the server replies.
				fetchOlderVersionsMT();
			}
	}

	/**
	 * Reads the current selection on the calling thread, then runs fetchOlderVersions on a new
	 * thread; does nothing when no database is selected.
	 */
	private void fetchOlderVersionsMT() {
		final String selectedDb = cmbDatabase.getSelectionModel().getSelectedItem();
    	if (selectedDb == null) {
    		return;
    	}

    	Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchOlderVersions(selectedDb);
			}
		};
		
		new Thread(task).start();
	}
 
}
