/*
 * Lets the user choose which .pst files to restore for the Exchange plugin and hands the choice
 * back through a PluginResult. setPlugin, called after FXML injection, lists the .pst files in the
 * plugin's shared folder. It then adds server file names from the plugin's subfolder that are not
 * already listed, sorts the names and checks them all. Restore records the ok flag and gives the
 * plugin a PstFileFilter built from the checked names and the shared folder; Cancel records only
 * the flag. getResults returns the same PluginResult in both cases.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commonfx.CheckListView;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.fx.ImageGallery;
import com.velronia.syncrify.client.plugin.PluginResult;
import app.util.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * ExchangeRestoreDlgFxController
 * <p> 
 * A controller class for the exchange restore dialog
 */
public class ExchangeRestoreDlgFxController implements Initializable {

	// -------------------------------------------------------------------------
	// C L A S S M E M B E R S
	// -------------------------------------------------------------------------

	@FXML
	private CheckListView<String> chkFiles;

	@FXML
	private Button btnRestore;

	@FXML
	private Button btnCancel;

	private ExchangePlugin thePlugin;

	private ClientProfile2 profile;
	/**
	 * Created with the controller; fillFiles sets its staging folder to the shared folder path,
	 * and the button handlers set okPressed.
	 */
	private PluginResult results = new PluginResult();

	// -------------------------------------------------------------------------
	// P R I V A T E M E T H O D S
	// -------------------------------------------------------------------------

	private void closeWindow() {
		((Stage) btnRestore.getScene().getWindow()).close();
	}

	private void createFilefilterForRestore() {
		// Copying the checked items into a set collapses duplicate names before the filter is
		// built.
		Set<String> pstNames = new HashSet<String>();
		pstNames.addAll(chkFiles.getCheckModel().getCheckedItems());

		PstFileFilter filter = new PstFileFilter(new File(thePlugin.getExchangeParams().getSharedFolderPath()), pstNames);
		thePlugin.setRestoreFilter(filter);
	}

	private void fillFiles() {
		File localFiles = new File(thePlugin.getExchangeParams().getSharedFolderPath());
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".pst");
		// listFiles returns null when the shared folder does not exist or is not a directory, and
		// the null check below turns that into an empty local list.
		File[] pstFiles = localFiles.listFiles(filter);
		Set<String> addedFiles = new HashSet<String>();

		if (pstFiles != null) {
			for (File onePstFile : pstFiles) {
				addedFiles.add(onePstFile.getName());
				chkFiles.getItems().add(onePstFile.getName());
			}
		}

		SyncriServerClient sc = new SyncriServerClient();
		// A failed server fetch is only logged, so the dialog still shows the local files.
		try {
			String fileList = sc.fetchFileListShort(profile.resolveServerHost(-1, false), profile.getProfileName(),
					profile.getUserEmail(), profile.getPassword(), profile.getEncryptionKey(),
					thePlugin.getSubfolderName(), false, false, false, false, 0);
			List<FileInfo> serverFileArray = sc.parseFileEntries(fileList);
			for (FileInfo oneFileFromServer : serverFileArray) {
				// Only names already found locally are skipped, compared exactly and
				// case-sensitively through the HashSet.
				if (addedFiles.contains(oneFileFromServer.getFileName()) == false) {
					chkFiles.getItems().add(oneFileFromServer.getFileName());
				}
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to fetch file lists from the server. " + e.getMessage());
		}

		// Sorting happens before checkAll, so every listed name, local or from the server, starts
		// checked.
		Collections.sort(chkFiles.getItems());
		chkFiles.getCheckModel().checkAll();

		results.setStagingFolder(new File(thePlugin.getExchangeParams().getSharedFolderPath()));

	}

	// -------------------------------------------------------------------------
	// P U B L I C M E T H O D S
	// -------------------------------------------------------------------------

	public PluginResult getResults() {
		return results;
	}


	@FXML
	public void handleCancelClicked(ActionEvent event) {
		results.setOkPressed(false);
		closeWindow();
	}

	@FXML
	public void handleRestoreClicked(ActionEvent event) {
		results.setOkPressed(true);
		createFilefilterForRestore();
		closeWindow();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		btnRestore.setGraphic(ImageGallery.createIV("/images/restore.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

	}

	/**
	 * Must be called after initialize, because fillFiles fills the injected list and reads the
	 * profile stored here.
	 */
	public void setPlugin(ExchangePlugin thePlugin, ClientProfile2 aProfile) {
		this.thePlugin = thePlugin;
		profile = aProfile;
		fillFiles();
	}
}
