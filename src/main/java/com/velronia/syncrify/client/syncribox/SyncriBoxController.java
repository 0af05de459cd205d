package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SharedFolderInfo;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.AuthConfig;
import app.file.SharedFolderResolver;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * Controller for the SyncriBox settings screen. Folder items of type 1 are static folders added by
 * the user, and type 2 are shared folders taken from the server. setViewer must be called before
 * any button handler runs.
 */
public class SyncriBoxController {
	private static final String LOG_STR="SyncriBoxController";
	
	private SyncriBoxViewer viewer;

	@FXML private TextField serverUrl;
	@FXML private TextField uid;
	@FXML private PasswordField pwd;
	@FXML private ListView<FolderItem> folders;
	
	@FXML private Label lblServerUrl, lblUid, lblPwd, lblFolderPath;
	@FXML private Button btnTest, btnOk, btnCancel;

	private boolean dirty=false;		// Set if anything under the SyncriBox entry was changed, so the caller knows 
										// it can save the entry. Once the caller saves the entry, the calling 
										// entity should reset the dirty flag.
	
	/**
	 * Adds a shared (dynamic) folder to the list, unless a folder with the same path is already listed
	 */
	public void addDynamicFolder(String oneFolder) {
		ObservableList<FolderItem> existing=folders.getItems();
		for (FolderItem item : existing) {
			if (item.path.equals(oneFolder)) return; // Folder already exists. We will not duplicate it
		}
		folders.getItems().add(new FolderItem(oneFolder, 2));		// 2 = dynamic (shared) folder
	}
	
	public void addStaticFolder(String oneFolder) {
		ObservableList<FolderItem> existing=folders.getItems();
		for (FolderItem item : existing) {
			if (item.path.equals(oneFolder)) return; // Folder already exists. We will not duplicate it
		}
		folders.getItems().add(new FolderItem(oneFolder, 1));		// 1 = static folder
	}

	/**
	 * Check if mandatory fields are filled
	 * 
	 * @return TRUE is all mandatory fields are filled, false otherwise
	 */
	private boolean areMandatoryFieldsFilled() {
		if (serverUrl.getText() == null) {
			LoggingFW.log(10000, LOG_STR, "Server URL was null. Replaced with blank");
			serverUrl.setText("");
		}
		if (uid.getText() == null) {
			LoggingFW.log(10000, LOG_STR, "UID was null. Replaced with blank");
			uid.setText("");
		}
		if (pwd.getText() == null) {
			LoggingFW.log(10000, LOG_STR, "PWD was null. Replaced with blank");
			pwd.setText("");
		}
		// The nulls were replaced above, so isEmpty cannot fail here. When setInitialValues calls
		// this, the text listeners are already attached, so a null-to-blank replacement also marks
		// the entry dirty.
		if (serverUrl.getText().isEmpty() || uid.getText().isEmpty() || pwd.getText().isEmpty()) {
			// At least one of them was empty, this means Save button should be disabled
			return false;
		}
		return true;
	}

	@FXML
	protected void btnCancelClicked(ActionEvent event) {
		viewer.shutdownOrHide(false);
	}

	@FXML
	protected void btnOkClicked(ActionEvent event) {
		// Get a list of the top level folders from the list, and pass it to viewer
		viewer.connectAndSync(serverUrl.getText(), uid.getText(), pwd.getText(), folders.getItems(), dirty);
	}

	@FXML
	protected void btnTestClicked(ActionEvent event) {
		// The current field text is passed as typed, with no mandatory-field check.
		viewer.saveCredentials(serverUrl.getText(), uid.getText(), pwd.getText());
	}	

	/**
	 * Method gets called when someone double clicks on folder list, so that the application actually launches
	 * the file browser window and shows folders in it. Just to show to the user as to what folders he/she
	 * has been adding
	 * 
	 * @param click Mouse event
	 */
	@FXML
	protected void lstFoldersClicked(MouseEvent click) {
		try {
			if (click.getClickCount() == 2) {
				int index=folders.getSelectionModel().getSelectedIndex();
				if (index >= 0) {
					FolderItem item=folders.getItems().get(index);
					File theFile= new File(item.path);
					// Only shared folders are created on demand. A missing static folder, or one
					// mkdirs could not create, falls through to the error.
					if (item.type == 2) {
						if (!theFile.exists()) theFile.mkdirs();		// This is the shared folders. Let's create the folder if it doesn't exist
					}
					if (theFile.exists()) {		// sanity check
						Desktop.getDesktop().open(theFile);
					} else {
						viewer.showError ("", LocalizedManager.getInstance().getPatternMessage
								("ERROR_INVALID_PATH", theFile.getAbsolutePath()));
					}
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					new StringBuilder("Unable to open folder for browsing after double clicking ").append(e.getMessage()).toString());
		}

	}
	
	private void clearDynamicFolders() {
		ObservableList<FolderItem> existing=folders.getItems();
		// Walk backwards so a removal never shifts an entry that is still to be checked. Anything
		// not typed 1 counts as dynamic.
		for (int loop=existing.size()-1; loop>=0; loop--) {
			if (existing.get(loop).type != 1) {	// We don't want to remove static folders, only the dynamic ones
				existing.remove(loop);
			}
		}
	}
	
	private void deleteSelectedTopLevelFolder() {
		int selectedIndex=folders.getSelectionModel().getSelectedIndex();
		// An index of -1 means nothing is selected, so nothing is removed and dirty stays
		// unchanged.
		if (selectedIndex >= 0) {
			folders.getItems().remove(selectedIndex);
			dirty=true;
		}		
	}

	private void enableDragDrop() {
		// Enable drag & drop
		folders.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					// COPY is accepted only when files are dragged, so other content cannot be
					// dropped on the list.
					event.acceptTransferModes(TransferMode.COPY);
				}
				else {
					event.consume();
				}
			}
		});

		folders.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					String filePath = null;
					// Every dropped file becomes a static entry, and dirty is set even when the
					// path is skipped as a duplicate.
					for (File file:db.getFiles()) {
						filePath = file.getAbsolutePath();
						addStaticFolder(filePath);
						dirty = true;
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});

		// Enable delete key for removing top level folder
		folders.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// The key-released event is used, so one press deletes exactly one selected entry.
				if (event.getCode() == KeyCode.DELETE) deleteSelectedTopLevelFolder();
			}
		});
	}
	public void enableSaving() {
		btnOk.setDisable(false);			// Enable save button
	}
	
	/**
	 * Connect to server that we just established as the SyncriBox server, and get the list of shared
	 * projects that user can contribute to.
	 * 
	 * @return String Root folder path that is common to all shared projects
	 */
	public String fetchSharedProjects(String serverUrl, String uid, String pwd, String sharedFolderPath) {
		SyncriServerClient cutils=new SyncriServerClient();
		List<SharedFolderInfo> projects=cutils.fetchSharedFolders(serverUrl, uid, pwd);
		String modifiedSharedFolderPath = null;
		if (sharedFolderPath == null || sharedFolderPath.isEmpty()) {
			// We didn't receive shared folder path, so derive it from the server's configuration
			// and the user's home folder
			SyncriBoxCredentials creds=new SyncriBoxCredentials();
			creds.setServerUrl(serverUrl);
			creds.setUid(uid);
			creds.setPwd(pwd);
			AuthConfig conf=new SyncriServerClient().fetchServerConfig(creds);	// Fetch config of server. 
			if (conf != null) {
				SharedFolderResolver sf=new SharedFolderResolver();				
				// The shared root is the user's home plus the server's folder name, e.g. home
				// "/home/a" and name "Shared" give "/home/a/Shared".
				File actualFolder=new File(sf.resolve(SharedFolderResolver.SharedPathType.SP_USER_HOME), conf.getSharedProjectsFolderName());
				modifiedSharedFolderPath=actualFolder.getAbsolutePath();
				sharedFolderPath=modifiedSharedFolderPath;
			}
		}

		// For every project in the shared project folders, update the folder list
		int totalSharedFolders=0;
		if (projects.size() > 0) {
			clearDynamicFolders();							// Add fresh list of information
			for (SharedFolderInfo project : projects) {
				addDynamicFolder(project.resolveLocalPath(sharedFolderPath));
				totalSharedFolders++;
			}
		}
		// A non-null result means the path was derived here. It stays null when the caller
		// supplied a path, when no server config came back, or when the server listed no folders.
		if (totalSharedFolders == 0) return null;		// Server is not returning any shared folders
		return modifiedSharedFolderPath;
	}
	
	public void resetDirty() {
		this.dirty=false;
	}
		
	private void setCellFactoryForFolders() {
		Image imgTSyncribox=null;
		Image imgTProject=null;
		byte[] imgBytes=(new SyncriServerClient()).loadImageBytes("images/folder_tick_16.gif");		// Icon for static folders
		// A missing icon leaves the image null, so those cells show the path with an empty
		// graphic.
		if(imgBytes!=null) {
			ByteArrayInputStream input=new ByteArrayInputStream(imgBytes); // Create a stream out of it
			imgTSyncribox=new Image(input);
		}		
		imgBytes=(new SyncriServerClient()).loadImageBytes("images/folder_users_16.gif");		// Icon for shared projects
		if(imgBytes!=null) {
			ByteArrayInputStream input=new ByteArrayInputStream(imgBytes); // Create a stream out of it
			imgTProject=new Image(input);
		}
		final Image imgSyncribox=imgTSyncribox;
		final Image imgProject=imgTProject;
		
		folders.setCellFactory(new Callback<ListView<FolderItem>, ListCell<FolderItem>>() {
			@Override
		    public ListCell<FolderItem> call(ListView<FolderItem> param) {
				ListCell<FolderItem> answer=new ListCell<FolderItem>() {

					@Override
					public void updateItem(FolderItem cellData, boolean empty) {
						super.updateItem(cellData, empty);
			            // Cells are reused, so empty ones must drop their old text and icon. Any
			            // type other than 2 gets the static icon.
			            if (empty) {
			            	setText(null);
			            	setGraphic(null);
			            } else {
							setText(cellData.path);
							if (cellData.type == 2) {
								setGraphic(new ImageView(imgProject));
							} else {
								setGraphic(new ImageView(imgSyncribox));
							}
			            }
					}
				};
				return answer;
		    }
		});		
	}
	
	/**
	 * Prepopulate the SyncriBox configuration screen
	 * 
	 * @param serverUrl Server URL
	 * @param uid UID
	 * @param pwd PWD
	 */
	public void setInitialValues(String serverUrl, String uid, String pwd) {
		// Any failure is logged and swallowed, which can leave the screen partly set up, e.g.
		// without drag & drop or the cell factory.
		try {
			if (serverUrl == null) {
				serverUrl="";
				LoggingFW.log(20000, LOG_STR, "Server URL was null, replacing it with a blank string...");
			}
			
			LoggingFW.log(10000, LOG_STR, "Setting labels and buttons");
			lblServerUrl.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL"));
			lblUid.setText(LocalizedManager.getInstance().getMessage("LBL_USER_ID"));
			lblPwd.setText(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD"));
			lblFolderPath.setText(LocalizedManager.getInstance().getMessage("LBL_PATH"));
			btnTest.setText(LocalizedManager.getInstance().getMessage("BTN_TEST"));
			btnOk.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
			btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

			LoggingFW.log(10000, LOG_STR, "Setting textboxes");
			this.serverUrl.setText(serverUrl);
			// A null uid or pwd is passed through here. areMandatoryFieldsFilled below replaces it
			// with blank.
			this.uid.setText(uid);
			this.pwd.setText(pwd);
			
			// Any change in any of the text boxes marks the entry as dirty
			final ChangeListener<String> textListener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// A null-to-text change counts as an edit.
					if (oldValue == null && newValue != null) dirty=true;
					if (!newValue.equals(oldValue)) dirty=true;
				}
			};
			LoggingFW.log(10000, LOG_STR, "Adding listeners");
			this.serverUrl.textProperty().addListener(textListener);
			this.uid.textProperty().addListener(textListener);
			this.pwd.textProperty().addListener(textListener);
			LoggingFW.log(10000, LOG_STR, "Checking if mandatory fields are filled");
			// The OK button is only disabled here. Later typing does not re-check it, and only
			// enableSaving turns it back on.
			if (!areMandatoryFieldsFilled()) {
				LoggingFW.log(10000, LOG_STR, "Disabling the button");
				btnOk.setDisable(true);		// Disable button if mandatory fields are not filled
			}

			LoggingFW.log(10000, LOG_STR, "Enabling drag-n-drop");
			enableDragDrop();		
			
			setCellFactoryForFolders();		// Use a specific cell drawing routine
		
		} catch (Exception e) {
			LoggingFW.log(40000, this, 
					new StringBuilder("Unable to set initial values. ").append(e.getMessage()).toString());
		}
	}

	public void setViewer(SyncriBoxViewer viewer) {
		this.viewer=viewer;
	}
}
