/*
 * Controller for a dialog that creates a shared link, either sending the files listed in lstFiles
 * or receiving files, optionally emailing a recipient. setLabels fills and wires the controls and
 * setCredentials supplies the server account; Okay validates the input, stores name, email and
 * expiration in SendReceiveSettings, then builds a PackageBuilder and runs PublicLinkUploader on a
 * new thread. The uploader reports back through ProgressViewer: updatePercentDone takes 0 to 100
 * as progress, 1000 as success and 2000 as failure, and publicLinkCreated shows the link options
 * dialog on the FX thread.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.util.AuthConfig;
import com.velronia.syncrify.util.PackageBuilder;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.util.CommonUtils;
import app.util.OsDetector;

public class SendReceiveDialogController implements ProgressViewer, Initializable {
	@FXML
	private Label lblName, lblEmail, lblPassword, lblExpiration, lblFilesFolders, lblDragDrop;
	@FXML
	private TextField txtName, txtEmail, txtExpiration;
	@FXML
	private PasswordField txtPassword;
	@FXML
	private ChoiceBox<String> cmbDirection;
	@FXML
	private CheckBox chkSendEmail, chkSaveToHomeFolder;
	@FXML
	private Button btnOkay, btnCancel;
	@FXML
	private ProgressBar pgbMain;
	@FXML
	private ListView<String> lstFiles;

	/**
	 * theStage and theScene are set by setLabels; credentials and conf are set by setCredentials
	 * and read by the upload thread.
	 */
	private Stage theStage;
	private SyncriBoxCredentials credentials;
	private AuthConfig conf;
	private Scene theScene;
	
	/**
	 * A path already in the list is ignored, so dropping the same folder twice adds it once.
	 */
	public void addFolder( String oneFolder) {
		if( lstFiles.getItems().contains( oneFolder)) {
			return;
		}
		lstFiles.getItems().add( oneFolder);
	}

	private void deleteSelectedTopLevelFolder() {
		// getSelectedIndex is -1 when nothing is selected, so the removal is skipped.
		int selectedIndex = lstFiles.getSelectionModel().getSelectedIndex();
		if( selectedIndex >= 0) {
			lstFiles.getItems().remove( selectedIndex);
		}			
	}
	
	private void enableDragDrop( ) {
			//** Drag 'n Drop code for extracting filenames
			lstFiles.setOnDragOver(new EventHandler<DragEvent>() {
				public void handle(DragEvent event) {
					Dragboard db = event.getDragboard();
					// Only file drags are accepted, as copies; any other drag is consumed without
					// accepting a mode, so it cannot be dropped.
					if (db.hasFiles()) {
						event.acceptTransferModes(TransferMode.COPY);
					} else {
						event.consume();
					}
				}
			});
			
			lstFiles.setOnDragDropped(new EventHandler<DragEvent>() {
				public void handle(DragEvent event) {
					Dragboard db = event.getDragboard();
					boolean success = false;
					
					// The drop reports success whenever files were present, even if every path was
					// already listed.
					if (db.hasFiles()) {
						success = true;
						String filePath = null;
						for (File file:db.getFiles()) {
							filePath = file.getAbsolutePath();
							addFolder( filePath);
						}
					}
					event.setDropCompleted(success);
					event.consume();
				}
			});
			//** End - Drag 'n Drop code for extracting filenames
			
			lstFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {
				public void handle(KeyEvent event) {
					if ( event.getCode() == KeyCode.DELETE) {
						deleteSelectedTopLevelFolder();
					}
				}
			});
	}
	
	public void handleCancelButtonClicked(ActionEvent event) {
		theStage.hide();
	}

	protected void handleComboSelectedIndexChanged( int selectedIndex) {
		// Index 0 (Send) shows the file list and its labels; index 1 (Receive) shows only the
		// save-to-home checkbox.
		lstFiles.setVisible( selectedIndex == 0);//** 0 = Send. ** 1 = Receive
		lblFilesFolders.setVisible( selectedIndex == 0);
		lblDragDrop.setVisible( selectedIndex == 0);
		chkSaveToHomeFolder.setVisible( selectedIndex == 1);			
	}
	
	public void handleOkayButtonClicked(ActionEvent event) {
		if( validateInput() == false) {
			return;
		}
		
		// Saved before sending so that setLabels pre-fills these fields the next time the dialog
		// opens.
		SendReceiveSettings.getInstance().setEmail( txtEmail.getText());
		SendReceiveSettings.getInstance().setExpiration(txtExpiration.getText());
		SendReceiveSettings.getInstance().setName( txtName.getText());

		// Combo index 0 (Send) calls sendFiles(false); any other selection calls sendFiles(true).
		if( cmbDirection.getSelectionModel().isSelected( 0)) {
			sendFiles( false);
		}
		else {
			sendFiles( true);
		}
	}
	
	public void handleSendEmailClicked(ActionEvent event) {
		//** TO email address must be provided if chkSendEmail is checked.
		txtName.setDisable( !chkSendEmail.isSelected());
		txtEmail.setDisable( !chkSendEmail.isSelected());
		lblName.setDisable( !chkSendEmail.isSelected());
		lblEmail.setDisable( !chkSendEmail.isSelected());
	}
	
	@Override
	public void initialize( URL location, ResourceBundle resources) {
		//** Setup is done through setLabels and setCredentials.
	}

	@Override
	public void publicLinkCreated( final String url) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displaySuccessDialog( url);
			}
		};
		
		// The dialog must be built on the FX thread, and the uploader may call this from its
		// worker thread, so the task runs directly or is queued.
		if( Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}		
	}

	/**
	 * Carries the two checkbox choices out of the result converter.
	 */
	class DialogResult{
		boolean openBrowser;		
		boolean copyToClipboard;		
	}

	
	/**
	 * Shows the options for a newly created public link.
	 * @param pbUrl the public link
	 */
	protected void displaySuccessDialog( String pbUrl) {
		Dialog<DialogResult> dlg = new Dialog( );
		dlg.setTitle( LocalizedManager.getInstance().getMessage( "LBL_EMAIL_SUCCESS"));
		dlg.setHeaderText( LocalizedManager.getInstance().getMessage( "LBL_PUBLIC_LINK_CREATE"));

		dlg.setResizable( true);

		CheckBox chkOpenBrower = new CheckBox( LocalizedManager.getInstance().getMessage( "LBL_PUBLIC_LINK_OPEN_BROWSER"));
		CheckBox chkCopy2ClipB = new CheckBox( LocalizedManager.getInstance().getMessage( "LBL_PUBLIC_LINK_COPY_TO_CLIPBOARD"));

		// Use a gridpane.
		GridPane grid = new GridPane();		
		grid.add( chkOpenBrower, 1, 1);
		grid.add( chkCopy2ClipB, 1, 2);
		grid.setVgap( 5);

		// Both checkboxes start from the choices saved last time.
		chkCopy2ClipB.setSelected( SendReceiveSettings.getInstance().isCopyToClipboard());
		chkOpenBrower.setSelected( SendReceiveSettings.getInstance().isOpenBrowser());
		
		dlg.getDialogPane().setContent( grid);

		//set stage icon for this dialog
		try {			
			// A failure to set the icon is only logged, and the dialog is still shown.
			Stage dlgStage = (Stage)dlg.getDialogPane().getScene().getWindow();
			Image theImage = new Image( "images/SyncriBoxTray.png");
			dlgStage.getIcons().add( theImage);
		}
		catch( Exception e) {
			LoggingFW.log( 40000, this, "Unable to set dialog icon. " + e.getMessage());
		}		
		
		ButtonType btnOk = new ButtonType( LocalizedManager.getInstance().getMessage( "BTN_OK"));

		dlg.getDialogPane().getButtonTypes().add( btnOk);

		dlg.setResultConverter(new Callback<ButtonType, DialogResult>() {
				@Override
				public DialogResult call( ButtonType b) {
					// Only the OK button yields a result; closing the dialog any other way returns
					// null, so the Optional below is empty and nothing is saved or done.
					if( b == btnOk) {
						DialogResult answer = new DialogResult();
						answer.copyToClipboard = chkCopy2ClipB.isSelected();
						answer.openBrowser = chkOpenBrower.isSelected();
						return answer;						
					} 
					return null;
				}
		});

		Optional<DialogResult> result = dlg.showAndWait();
		if( result.isPresent()) {
			// Choices are saved before acting, so they persist even if opening the browser or
			// copying fails.
			SendReceiveSettings.getInstance().setOpenBrowser( result.get().openBrowser);
			SendReceiveSettings.getInstance().setCopyToClipboard( result.get().copyToClipboard);
			if( result.get().openBrowser) {
				try {
					CommonUtils.openBrowser( pbUrl);
				} catch (Exception e) {
					LoggingFW.log( 40000, this, "Unable to open the browser for URL: " + pbUrl + ". Error: " + e.getMessage());					
				}
			}
			
			if( result.get().copyToClipboard) {
				try {
					StringSelection strSel = new StringSelection( pbUrl);
					java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents( strSel, null );
				} catch (Exception e) {
					LoggingFW.log( 40000, this, "Unable to copy " + pbUrl + " to clipboard");					
				}
			}
		}                    
	}

	private void sendFiles( boolean receive) {
		ProgressViewer me = this;
		// The hourglass is turned on before the thread starts and turned off by the worker once
		// upload returns or fails.
		GlobFx.hourGlass( theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				PackageBuilder packageHolder = new PackageBuilder();
				// The download flag is read from the combo index (1 = Receive), not from the
				// receive parameter.
				packageHolder.setDownload( cmbDirection.getSelectionModel().getSelectedIndex() == 1);
				packageHolder.setPassword( txtPassword.getText());
				packageHolder.setRecipientEmail( txtEmail.getText());
				packageHolder.setRecipientName( txtName.getText());
				packageHolder.setSendEmail( chkSendEmail.isSelected());
				packageHolder.setServerUrl( credentials.getServerUrl());

				// Receive sends no paths, only the home-folder choice; Send copies every listed
				// path.
				if( receive) {
					packageHolder.setUploadToHomeDir( chkSaveToHomeFolder.isSelected());
				}
				else {
					packageHolder.getPaths().addAll( lstFiles.getItems());
				}
				
				// Any text that fails to parse, for example blank or "two", falls back to 14 days;
				// a parsed number, even a negative one, is passed on unchanged.
				int expDays;
				try {
					expDays = Integer.parseInt( txtExpiration.getText());
				} catch (NumberFormatException e) {
					expDays = 14;
				}
				packageHolder.setExpiryDays( expDays);

				// The controller is passed as the ProgressViewer, so progress and the created link
				// come back to updatePercentDone and publicLinkCreated.
				PublicLinkUploader uploader = new PublicLinkUploader( packageHolder, me, credentials);
				try {
					uploader.upload();
				} catch (IOException e) {
					LoggingFW.log( 40000, this, "Error occurred while creating a public link. " + e.getMessage());

					// Only IOException is handled; code 2000 hides the progress bar before the
					// error is shown.
					updatePercentDone( 2000);//** hides the progress bar					
					SyncriBoxMain.getInstance().showError( LocalizedManager.getInstance().getMessage( "LOG_ERROR")
							, 
							LocalizedManager.getInstance().getMessage( "ERROR_CONNECTING_B4_RESTORE")
							+ ". " + e.getMessage()
							);
				}

				GlobFx.hourGlass( theScene, false);				
			}
		};
		new Thread( task).start();
	}
			
	public void setCredentials( SyncriBoxCredentials credentials, AuthConfig configVal) {
		this.credentials = credentials;
		this.conf = configVal;
		String appName;
		// With no config, the name "SyncriBox" is put into the localized checkbox pattern.
		if( conf == null) {
			appName = "SyncriBox";
		}
		else {
			appName = conf.getAppFolderName();
		}
		chkSaveToHomeFolder.setText( LocalizedManager.getInstance().getPatternMessage( "LBL_SAVE_FILES_TO_HOME", appName));
	}
	
	/**
	 * Appends combo items, a listener and the drag handlers on every call, so it is meant to run
	 * once, before the dialog is used.
	 */
	public void setLabels( Stage theStage, Scene theScene) {
		this.theStage = theStage;
		this.theScene = theScene;
		lblName.setText( LocalizedManager.getInstance().getMessage( "LBL_RECIPIENTS_NAME"));
		lblEmail.setText( LocalizedManager.getInstance().getMessage( "LBL_EMAIL"));
		lblPassword.setText( LocalizedManager.getInstance().getMessage( "LBL_PASSWORD_OPTIONAL"));
		lblExpiration.setText( LocalizedManager.getInstance().getMessage( "LBL_EXPIRATION"));
		lblFilesFolders.setText( LocalizedManager.getInstance().getMessage( "LBL_FILE_FOLDER_NAME"));
		if( OsDetector.isWindows()) {
			lblDragDrop.setText( LocalizedManager.getInstance().getMessage( "LBL_DRAG_DROP_WINDOW"));			
		}
		else if( OsDetector.isMac()) {
			lblDragDrop.setText( LocalizedManager.getInstance().getMessage( "LBL_DRAG_DROP_MAC"));			
		}
		else {
			lblDragDrop.setText( LocalizedManager.getInstance().getMessage( "LBL_DRAG_DROP_OTHER"));			
		}
		cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage( "LBL_SEND"));
		cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage( "LBL_RECEIVE"));
		chkSendEmail.setText( LocalizedManager.getInstance().getMessage( "LBL_SEND_EMAIL"));
		// The email checkbox starts ticked, which matches the enabled recipient fields and the
		// Send button text.
		chkSendEmail.setSelected( true);
		btnCancel.setText( LocalizedManager.getInstance().getMessage( "BTN_CANCEL"));
		btnOkay.setText( LocalizedManager.getInstance().getMessage( "LBL_SEND"));
		// Index 0 is selected before the listener is attached, so handleComboSelectedIndexChanged
		// does not run here; the checkbox is hidden directly below.
		cmbDirection.getSelectionModel().select( 0);
		pgbMain.setVisible( false);
		txtExpiration.setText( "14");
		cmbDirection.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				handleComboSelectedIndexChanged( newValue.intValue());
			}
		});
		
		lblName.getStyleClass().add("syn_RequiredText");
		lblEmail.getStyleClass().add("syn_RequiredText");
		lblExpiration.getStyleClass().add("syn_RequiredText");
		lblPassword.getStyleClass().add("syn_NotRequiredText");
		lblFilesFolders.getStyleClass().add("syn_RequiredText");
		// Replaces any text setCredentials has already set, so setCredentials must run after this
		// method to keep its localized text.
		chkSaveToHomeFolder.setText( "Save to SyncriBox");
		chkSaveToHomeFolder.setVisible( false);
		
		// A saved expiration replaces the default "14".
		if( SendReceiveSettings.getInstance().getEmail() != null) {
			txtEmail.setText( SendReceiveSettings.getInstance().getEmail());
		}
		if( SendReceiveSettings.getInstance().getExpiration() != null) {
			txtExpiration.setText( SendReceiveSettings.getInstance().getExpiration());
		}
		if( SendReceiveSettings.getInstance().getName() != null) {
			txtName.setText( SendReceiveSettings.getInstance().getName());
		}

		enableDragDrop();
	}

	public void setTextForOkayButton( ActionEvent event) {
		// The button reads Send when an email goes out and Generate link otherwise, and the field
		// enabling is then updated to match.
		if( chkSendEmail.isSelected()) {
			btnOkay.setText( LocalizedManager.getInstance().getMessage( "LBL_SEND"));
		}
		else {
			btnOkay.setText( LocalizedManager.getInstance().getMessage( "BTN_GENERATE_LINK"));			
		}
		handleSendEmailClicked( event);
	}

	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.syncribox.ProgressViewer#updatePercentDone(int)
	 */
	@Override
	public void updatePercentDone( int percentage) {
		// Values 0 to 100 become a 0.0 to 1.0 fraction, for example 45 gives 0.45; 1000 and 2000
		// are status codes, and any other value is ignored.
		if( percentage >= 0 && percentage <= 100) {			
			updateProgress( ( double) percentage * 0.01, true);
		}
		// On success the whole dialog is hidden, not just the bar.
		if( percentage == 1000) {
			//This is actually the success case
			Runnable task = new Runnable() {
				public void run() {
					theStage.hide();
				}
			};
			
			if( Platform.isFxApplicationThread()) {
				task.run();
			}
			else {
				Platform.runLater(task);
			}			
			
		}
		if( percentage == 2000) {
			//This is actually the error case
			Runnable task = new Runnable() {
				public void run() {
					pgbMain.setVisible( false);
				}
			};
			
			if( Platform.isFxApplicationThread()) {
				task.run();
			}
			else {
				Platform.runLater(task);
			}			
		}
	}

	private void updateProgress( final double data, final boolean toggleVisibility) {
		// Always queued with runLater, even when already on the FX thread.
		Platform.runLater(new Runnable() {
			public void run() {
				if( toggleVisibility) {
					// The bar is shown only for fractions strictly between 0 and 1 and hidden at
					// exactly 0 or 1, so 100 percent (1.0) hides it.
					if( data > (double)0 && data < (double)1 && pgbMain.isVisible() == false) {
						pgbMain.setVisible( true);
					}
					else if( data == (double)0 || data == (double)1) {
						pgbMain.setVisible( false);						
					}					
				}

				pgbMain.setProgress( data);				
			}
		});
	}
	
	private boolean validateInput() {
		// With the email checkbox clear nothing is checked, so an empty file list passes;
		// otherwise the first empty field, with whitespace-only counting as empty, is nudged and
		// the send is stopped.
		if( chkSendEmail.isSelected()) {
			if( txtName.getText() == null || txtName.getText().trim().isEmpty()) {
				GlobFx.nudgeControl( txtName);
				return false;
			}
			if( txtEmail.getText() == null || txtEmail.getText().trim().isEmpty()) {
				GlobFx.nudgeControl( txtEmail);
				return false;
			}
			// The file list must be non-empty only for Send (index 0).
			if( cmbDirection.getSelectionModel().getSelectedIndex() == 0 && lstFiles.getItems().size() == 0) {			
				GlobFx.nudgeControl( lstFiles);
				return false;
			}
		}
		return true;
	}

}
