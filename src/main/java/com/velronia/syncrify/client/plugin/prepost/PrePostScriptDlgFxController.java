/*
 * JavaFX controller, loaded from FXML, for the same pre/post script editor. initialize sets the
 * labels, the icons and the three direction choices, and setPlugin then copies the plugin's params
 * into the fields and selects the stored direction. Each key press, file pick or direction change
 * runs validateEntries, which enables OK only when a name is given and the executable path names
 * an existing file. OK writes the fields straight into the plugin's PrePostParams, sets proceed
 * and closes the window; Cancel only closes it. setPlugin must be called before the browse or OK
 * buttons are used, since their handlers dereference thePlugin.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class PrePostScriptDlgFxController implements Initializable {
	@FXML private Button btnBrowseEP;
	@FXML private Button btnBrowseOF;
	@FXML private Button btnCancel;
	@FXML private Button btnOkay;

	@FXML private ComboBox<String> cmbDirection;
	@FXML private Label      lblDirection;
	@FXML private Label      lblExecutablePath;
	@FXML private Label      lblFriendlyName;
	@FXML private Label      lblHeader;
	@FXML private Label      lblOutputFile;

	@FXML private TextField txtExecutablePath;
	@FXML private TextField txtFriendlyName;
	@FXML private TextField txtOutputFile;


	/**
	 * False until OK is pressed; the caller reads it through isProceed after the window closes.
	 */
	private boolean proceed;
	private PrePostPlugin thePlugin;

	/**
	 * The window is found through the executable-path browse button's scene, and that button also
	 * owns both file choosers.
	 */
	private void closeWindow() {
		((Stage)btnBrowseEP.getScene().getWindow()).close();
	}

	@FXML
	protected void handleBrowseEPClicked( ActionEvent e ) {
		// The chooser opens in the folder of the saved script path, not the text in the field, and
		// only if that folder exists.
		FileChooser fc = new FileChooser();
		if( thePlugin.getParams().getScriptPath() != null ) {
			File f = new File( thePlugin.getParams().getScriptPath() );
			if( f.getParentFile() != null && f.getParentFile().exists() ) {
				fc.setInitialDirectory(  f.getParentFile() );
			}
		}
		File selectedFile = fc.showOpenDialog(btnBrowseEP.getScene().getWindow());
		if( selectedFile != null ) {
			txtExecutablePath.setText(selectedFile.getAbsolutePath());
			validateEntries();
		}
	}

	@FXML
	protected void handleBrowseOFClicked( ActionEvent e ) {
		FileChooser fc = new FileChooser();
		// Same rule as the executable browse: it starts in the folder of the saved output path
		// when that folder exists.
		if( thePlugin.getParams().getOutputPath() != null ) {
			File f = new File( thePlugin.getParams().getOutputPath() );
			if( f.getParentFile() != null && f.getParentFile().exists() ) {
				fc.setInitialDirectory(  f.getParentFile() );
			}
		}
		File selectedFile = fc.showOpenDialog(btnBrowseEP.getScene().getWindow());
		if( selectedFile != null ) {
			txtOutputFile.setText(selectedFile.getAbsolutePath());
			validateEntries();
		}
		validateEntries();
	}
	
	@FXML
	protected void handleCancelClicked( ActionEvent e ) {
		closeWindow();
	}
	
	@FXML 
	protected void handleDirectionChanged( ActionEvent e ) {
		validateEntries();
	}

	@FXML
	protected void handleKeyPressed( KeyEvent e ) {
		validateEntries();
	}

	@FXML
	protected void handleOkayClicked( ActionEvent e ) {
		// The combo index 0, 1 or 2 is stored as the direction, in the same item order as the
		// Swing dialog.
		thePlugin.getParams().setDirection( cmbDirection.getSelectionModel().getSelectedIndex() );
		thePlugin.getParams().setFriendlyName( txtFriendlyName.getText() );
		thePlugin.getParams().setOutputPath( txtOutputFile.getText() );
		thePlugin.getParams().setScriptPath( txtExecutablePath.getText() );
		
		proceed = true;
		closeWindow();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Runs when the FXML loader creates the controller, before setPlugin, so the fields are
		// blank and the first direction is selected until the params are applied.
		lblHeader.setText( LocalizedManager.getInstance().getMessage( "LBL_CONNECTION_PARAMS") );

		cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
		cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
		cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));		
		cmbDirection.getSelectionModel().select( 0 );

		lblExecutablePath.setText( LocalizedManager.getInstance().getMessage("LBL_EXECUTABLE_PATH") + ":" );
		lblOutputFile.setText(     LocalizedManager.getInstance().getMessage("LBL_LOG_FILE_PATH")    + ":" );
		lblDirection.setText(      LocalizedManager.getInstance().getMessage("LBL_DIRECTION")        + ":" );
		lblFriendlyName.setText(   LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME")    + ":" );
		
		btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
		btnOkay.setGraphic   (new ImageView(new Image("/images/save.gif")) );
		btnCancel.setGraphic (new ImageView( new Image("/images/cross.gif")) );

		btnBrowseEP.setGraphic(new ImageView( new Image("/images/browseFiles.gif")) );
		btnBrowseOF.setGraphic(new ImageView( new Image("/images/browseFiles.gif")) );

		btnBrowseEP.setText("");
		btnBrowseOF.setText("");
		
		// With every field still empty, this leaves OK disabled.
		validateEntries();
	}

	public void setPlugin(RestorePlugin plugin) {
		// A plugin of any other class fails here with a ClassCastException.
		thePlugin = ( PrePostPlugin ) plugin;

		if( thePlugin != null && thePlugin.getParams() != null ) {
			// Each field is filled only when its stored value is non-null; otherwise it keeps its
			// current text.
			if( thePlugin.getSubfolderName() != null ) {
				txtFriendlyName.setText( thePlugin.getSubfolderName() );
			}

			if( thePlugin.getParams().getScriptPath() != null ) {
				txtExecutablePath.setText( thePlugin.getParams().getScriptPath() );
			}

			if( thePlugin.getParams().getOutputPath() != null ) {
				txtOutputFile.setText( thePlugin.getParams().getOutputPath() );
			}			
		}
		
		// The stored direction is used as the item index, matching the order in which initialize
		// added the items.
		cmbDirection.getSelectionModel().select( thePlugin.getParams().getDirection() );
		validateEntries();
	}
	
	/**
	 * A blank name or path disables OK, and a non-blank path must also exist on disk. For example,
	 * a path to a deleted file keeps OK disabled. The output file is optional and is never
	 * checked.
	 */
	private void validateEntries() {
		boolean okayToProceed = txtFriendlyName.getText().trim().length() > 0 && 
								txtExecutablePath.getText().trim().length() > 0;

		if( okayToProceed ) {
			// Make sure paths are valid
			okayToProceed = new File( txtExecutablePath.getText().trim() ).exists();
			ClientFXOuterShellController.changeColor( txtExecutablePath, 1 );
			// We are not making sure outputFile is a valid or exists.
		}
		
		btnOkay.setDisable( ! okayToProceed );
	}

	public boolean isProceed() {
		return proceed;
	}
}
