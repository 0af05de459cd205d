/*
 * Shows a dialog table with one row per BackupSelectionEntry and lets the user pick a new local
 * path for each row before a restore. setTopLevelFolder must run after FXML loading has called
 * initialize, because it binds the injected grid to the holders list and fills it. Each
 * RestorePathHolder keeps a reference to its source entry, so a path chosen in handleGridClicked
 * is written straight into the caller's entry. okayPressed tells the caller which button closed
 * the stage.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import app.util.CommonUtils;
import app.util.OsDetector;

public class RestorePathController implements Initializable {

	// ------------------------------------------------------------------
	// Defined in the FXML file

	@FXML Button btnCancel;
	@FXML Button btnOkay;
	@FXML Label lblHeader;
	@FXML TableView<RestorePathHolder> grdData;

	// ------------------------------------------------------------------

	ObservableList<RestorePathHolder> holders = FXCollections.observableArrayList ();
	List<BackupSelectionEntry> sourceFolders;

	// UI needs information if user has pressed Ok or Cancel.
	boolean okayPressed = false;

	@Override
	public void initialize (URL location, ResourceBundle resources) {

		btnOkay.setText (LocalizedManager.getInstance().getMessage("BTN_OK"));
		btnCancel.setText (LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		lblHeader.setText (LocalizedManager.getInstance().getMessage("LBL_RESTORE_PROFILE"));

		btnOkay.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

		// Columns are taken by position, so the FXML must define at least three columns in the
		// order icon, name, path.
		TableColumn<RestorePathHolder, ImageView> oTypeCol = (TableColumn<RestorePathHolder, ImageView>) grdData.getColumns().get(0);
		TableColumn<RestorePathHolder, String> fileFolderNameCol = (TableColumn<RestorePathHolder, String>) grdData.getColumns ().get(1);
		TableColumn<RestorePathHolder, String> pathCol = (TableColumn<RestorePathHolder, String>) grdData.getColumns ().get(2);

		oTypeCol.setText("");
		fileFolderNameCol.setText(LocalizedManager.getInstance().getMessage("LBL_FILE_FOLDER_NAME"));
		pathCol.setText(LocalizedManager.getInstance().getMessage("LBL_PATH"));

		// PropertyValueFactory finds these values by name on RestorePathHolder, so renaming its
		// accessors empties the matching column.
		oTypeCol.setCellValueFactory (new PropertyValueFactory<>("image"));
		fileFolderNameCol.setCellValueFactory(new PropertyValueFactory<>("folderName"));
		pathCol.setCellValueFactory (new PropertyValueFactory<>("folderPath"));
	}

	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		Stage stage = (Stage) btnCancel.getScene().getWindow();
		stage.close();
	}
	@FXML
	protected void handleOkayClicked(ActionEvent event) {
		okayPressed = true;
		Stage stage = (Stage) btnCancel.getScene().getWindow();
		stage.close();
	}

	@FXML protected void handleGridClicked (MouseEvent event) {

		// A click that selects no row gives index -1 and returns here.
		int selectedRow = grdData.getSelectionModel().getSelectedIndex();
		if (selectedRow<0 || selectedRow >=holders.size()) {
			System.out.println("Clicked outside");
			return;
		}

		RestorePathHolder oneRowData = holders.get(selectedRow);
		// The entry's current path seeds the chooser, but only when it exists on disk.
		File olderFile = new File (oneRowData.source.getIncludedFileName());

		if (oneRowData.folder) {
			DirectoryChooser dc = new DirectoryChooser ();
			if (olderFile.exists()) {
				dc.setInitialDirectory (olderFile);
			}
			File selectedFile = dc.showDialog (btnOkay.getScene().getWindow());
			if (selectedFile!=null) {
				// The entry from the caller's list is updated at once, so the new path is kept
				// whichever button later closes the dialog.
				oneRowData.source.setIncludedFileName (selectedFile.getAbsolutePath());
				oneRowData.folderPath = selectedFile.getAbsolutePath();
				grdData.refresh();
			}
		}
		else {
			FileChooser fc = new FileChooser ();
			if (olderFile.exists()) {
				fc.setInitialDirectory (olderFile.getParentFile());
				fc.setInitialFileName (olderFile.getName());
			}
			File selectedFile = fc.showOpenDialog (btnOkay.getScene().getWindow());
			if (selectedFile!=null) {
				oneRowData.source.setIncludedFileName (selectedFile.getAbsolutePath());
				oneRowData.folderPath = selectedFile.getAbsolutePath();
				grdData.refresh();
			}			
		}
	}

	public void setTopLevelFolder(List<BackupSelectionEntry> list) {

		grdData.setItems(holders);
		this.sourceFolders = list;

		for (int i=0; i<list.size(); i++) {
			String remoteFolderName  = list.get(i).getServerPath();
			String localPath = list.get(i).getIncludedFileName();
			if (!OsDetector.isWindows()) {
				// Off Windows a path whose second character is ':' and is longer than two
				// characters loses its first two, e.g. "C:/data" becomes "/data".
				localPath = CommonUtils.replaceFirst(localPath, "\\", "/", true);
				if (localPath.length()>2 && localPath.charAt(1)==':') {
					localPath = localPath.substring(2);
				}
			}

			RestorePathHolder onePathHolder = new RestorePathHolder ();

			// A blank server path marks a file: the name column shows the file name and the path
			// is rebuilt as parent plus separator plus name, or left empty when the path has no
			// parent, e.g. "a.txt".
			if (remoteFolderName.trim().length()==0) {
				// A file
				onePathHolder.setFolder(false);
				File remoteFile = new File (localPath);
				remoteFolderName  = remoteFile.getName();
				if (remoteFile.getParentFile()!=null) {
					localPath  = remoteFile.getParentFile().getAbsolutePath() + CommonUtils.fileSeparator + remoteFolderName;	
				}
				else {
					localPath = "";
				}
			}
			else {
				// A folder
				onePathHolder.setFolder(true);
				// A folder whose server path equals its local path, ignoring case, shows an empty
				// path.
				if (remoteFolderName.equalsIgnoreCase(localPath)) {
					localPath = "";
				}
			}
			onePathHolder.source = list.get(i);
			onePathHolder.folderName = remoteFolderName;
			onePathHolder.folderPath = localPath;
			holders.add(onePathHolder);
		}
	}
}
