/*
 * Runs a JavaFX screen that encrypts or decrypts a chosen file or folder with a password.
 * initialize fills the controls with localized text and sets defaults. A Start click validates the
 * input on the FX thread, then runs startProcessingMT on a new thread, which hands the work to
 * FolderCryptor with this controller as its ProgressListener. The progress and status callbacks
 * move label and bar updates onto the FX thread. When the run ends, the cryptor's log is kept in
 * errorLog and, if it is not empty, the user is offered a view of it.
 */
package com.velronia.syncrify.client.fx;

import app.net.ProgressListener;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.util.FolderCryptor;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class EncryptDecryptController implements ProgressListener, Initializable {
	@FXML private Button 	  btnExit;
	@FXML private Button 	  btnStart;
	@FXML private Button 	  btnBrowse;
	@FXML private Label 	  lblHeader;
	@FXML private Label 	  lblConvType;
	@FXML private Label 	  lblPassword;
	@FXML private Label 	  lblPath;
	@FXML private Label       lblStatus;
	@FXML private TextField   txtPath;
	@FXML private CheckBox    chkRecursive;
	@FXML private CheckBox    chkShowPassword;
	@FXML private ComboBox<String> cmbConvType;
	@FXML private ProgressBar pgbStatus;	
	@FXML private PasswordField txtPassword; 
	
	private String currentProcessingFileName = null;
	/**
	 * Replaced at the start of each run. The worker thread appends to it, and it is read later on
	 * the FX thread, after that append has happened.
	 */
	private StringBuffer errorLog = new StringBuffer(1024*4);
	
	// Manage password. 
	private String getPasswordValue() { return txtPassword.getText(); }
	
	@FXML protected void handleBrowseClicked(ActionEvent event) { 
		FileChooser fc = new FileChooser();						
		File selectedFile = fc.showOpenDialog( btnBrowse.getScene().getWindow() );
		
		// A cancelled dialog returns null, so the path already in the field is kept.
		if ( selectedFile == null ) return;
		txtPath.setText( selectedFile.getAbsolutePath() );
	}
		
	@FXML protected void handleExitClicked(ActionEvent event) { 
		Stage stage = (Stage)btnExit.getScene().getWindow();
		stage.close();
	}
	
	@FXML protected void handleStartClicked(ActionEvent event) { 
		startProcessing();
	}
	
	public void initialize(URL url, ResourceBundle rb) { 
		chkRecursive.setText( LocalizedManager.getInstance().getMessage("CHK_INCLUDE_SUB_FOLDERS") );	
		chkShowPassword.setText( LocalizedManager.getInstance().getMessage("CHK_SHOW_PWD") );
		
		// Populate combobox. 
		cmbConvType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_ENCRYPT") );
		cmbConvType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_DECRYPT") );
		
		btnExit.setText(LocalizedManager.getInstance().getMessage("BTN_EXIT") );
		btnStart.setText(LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING") );
		
		btnBrowse.setText("");		
		lblHeader.setText(LocalizedManager.getInstance().getMessage("TTP_LBL_ENCRYPT_SCREEN") );
		lblConvType.setText( LocalizedManager.getInstance().getMessage("LBL_CONVERSION_TYPE") + ":" );		
		lblPassword.setText( LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD") + ":" );		
		lblPath.setText( LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER") + ":" );
		lblStatus.setText( LocalizedManager.getInstance().getMessage("LBL_NOTHING_RUNNING") + ":" );

		btnExit.setGraphic(  ImageGallery.createIV( ImageGallery.CLOSE_WINDOW  ) );
		btnStart.setGraphic( ImageGallery.createIV( ImageGallery.TEST ) );
		btnBrowse.setGraphic(ImageGallery.createIV( ImageGallery.BROWSE ) );
		
		btnBrowse.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("BTN_BROWSE")));
		btnExit.setTooltip(   new Tooltip( LocalizedManager.getInstance().getMessage("BTN_EXIT")));	
		btnStart.setTooltip(  new Tooltip( LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING") ) );

		pgbStatus.setMaxWidth(Double.MAX_VALUE);				
		
		//---------------------------------------------------------------------------------------
		// Default values
		//---------------------------------------------------------------------------------------
		chkRecursive.setSelected(true);	
		// The selected index, not the text, is passed to FolderCryptor as the conversion type, so
		// the add order above (encrypt at 0, decrypt at 1) must match what FolderCryptor expects.
		cmbConvType.getSelectionModel().select(0);
	}
	
	private void startProcessing() { 
		String password = getPasswordValue();
		// A password of only spaces is rejected here, but the untrimmed text is what gets used
		// later.
		if ( password == null || password.trim().length() ==0 ) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), 
					LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
			return;
		}
		
		// This only checks that the field is not blank; whether the path exists is checked later
		// on the worker thread.
		if ( txtPath.getText().trim().length() == 0 ) { 
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), 
					LocalizedManager.getInstance().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		
		Runnable r = new Runnable() {
			public void run() {
				try { startProcessingMT(); }
				finally {
					Platform.runLater(new Runnable() {
						public void run() { btnStart.setDisable(false); }
					});
				}
			}		
		};	
		// Start is disabled before the thread starts, so a second click cannot launch a concurrent
		// run.
		btnStart.setDisable(true);
		new Thread(r).start();
	}
	
	protected void startProcessingMT() {
		// The password is read again from the field rather than passed in from startProcessing.
		String password = getPasswordValue();
		
		errorLog = new StringBuffer(32000);
		
		// Make sure you actually have something to work with
		long startTime = 0, endTime = 0;
		File selectedFileFolder = new File(txtPath.getText());
		// On a missing path only the status text changes; the finally in startProcessing still
		// re-enables Start.
		if ( selectedFileFolder.exists() == false ) { 
			updateStatus( "File not found: " + selectedFileFolder.getAbsolutePath() );
			return;
		}
		
		startTime = System.currentTimeMillis();
		FolderCryptor edRunner = new FolderCryptor(this);
		
		// Start a FOLDER. 
		if ( selectedFileFolder.isDirectory() ) { 
			edRunner.processFolder(selectedFileFolder, 
					cmbConvType.getSelectionModel().getSelectedIndex(), password, chkRecursive.isSelected() );
		} 
		
		// Start handling a single file
		else { 
			edRunner.processSelected(selectedFileFolder, 
					cmbConvType.getSelectionModel().getSelectedIndex(), password );
		}		
		
		errorLog.append(edRunner.getLog());
		endTime = System.currentTimeMillis();
		// Passing 0 resets the bar to empty and leaves the label alone, because the label is only
		// set for values above 0.
		updatePercentDone(0, 0);
		updateStatus( LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_COMLETED", CommonUtils.formatElapsed( endTime - startTime ) ) );		
		
		// Display the log if there is something in it
		Runnable r = new Runnable() {
			public void run() { displayErrorIfNecessary(); }		
		};
		// The dialog must be created on the FX thread, so it is queued there.
		Platform.runLater(r);
	}
	
	private void displayErrorIfNecessary() { 
		// If the log is empty, no prompt is shown.
		if ( errorLog.length() > 0 ) {
			String[] yesNo = { LocalizedManager.getInstance().getMessage("BTN_YES"), 
							   LocalizedManager.getInstance().getMessage("BTN_NO") };
			if ( GlobFx.askYesNo(btnStart.getScene().getWindow(), 
					LocalizedManager.getInstance().getMessage("LBL_QUESTION"), null, 
					LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS") ) ) {
				new ClientFxGlob().displayBackupReport( "Error log", errorLog.toString(), btnExit.getScene().getWindow() );
			}
		}
	}
	
	@Override
	public void updatePercentDone(int jobNumber, final int percentComplete) {
		Runnable r = new Runnable() {
			public void run() {
				// For example, 45 sets the label with the file name and 45 and sets the bar to
				// 0.45. 150 updates the label but is rejected for the bar below. 0 or -1 leaves
				// the label as it is.
				if ( percentComplete > 0 ) {
					lblStatus.setText( LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_PERCENT", currentProcessingFileName, percentComplete ) );					
				}
				
				if ( percentComplete < 0 || percentComplete > 100 ) return;
				pgbStatus.setProgress( percentComplete/(double)100 );
			}			
		};
		// Runs at once when already on the FX thread, and is queued otherwise, so worker threads
		// can call this safely.
		if ( Platform.isFxApplicationThread() ) { r.run();
		} else                                  { Platform.runLater(r); }
	}

	private void updateStatus(final String status) { 
		Runnable r = new Runnable() {
			public void run() { lblStatus.setText(status); }			
		};
		// Same thread handling as updatePercentDone, so both worker code and FX code can call it.
		if ( Platform.isFxApplicationThread() ) { r.run();
		} else                                  { Platform.runLater(r); }
	}

	
	/**
	 * Per-item messages from FolderCryptor overwrite the same status label that the percent
	 * updates use.
	 */
	@Override
	public void updateCurrentlyProcessing(int jobNumber, String message) { 
		updateStatus(message); 
	}
}
