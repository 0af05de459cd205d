/*
 * Controller for a form that collects database connection settings for a plugin. The FXML loader
 * calls initialize to set localized labels, icons and listeners. setPlugin then copies stored
 * settings into the injected fields. Key releases and changes to the checked databases run
 * checkIfReady, which turns Test and OK on or off. Fetching database names and testing connections
 * run on new threads, and color changes and combo updates go back through Platform.runLater. OK
 * copies every field into the plugin settings and sets proceed, which the caller reads through
 * isProceed.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commonfx.CheckComboBox;
import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import app.util.CommonUtils;

public class MySQLDlgFxController implements Initializable {

    @FXML
    private Button btnBrowse;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOkay;

    @FXML
    private Button btnPullDbNames;

    @FXML
    private Button btnTest;

    @FXML
    private CheckBox chkAutoRestore;

    @FXML
    private CheckBox chkRetainFiles;

    @FXML
    private CheckComboBox<String> cmbDatabase;

    /**
     * Set after a successful name fetch. Together with an empty item list, it decides whether
     * gaining focus fetches names automatically.
     */
    private boolean dbNamesPulled = false;
    
    @FXML
    private Label lblDatabase;

    @FXML
    private Label lblFriendlyName;

    @FXML
    private Label lblHeader;

    @FXML
    private Label lblHost;

    @FXML
    private Label lblLogin;

    @FXML
    private Label lblPort;

    @FXML
    private Label lblPwd;

    @FXML
    private Label lblTempFilePath;

    /**
     * True only after OK has saved the fields into the plugin settings.
     */
    private boolean proceed;

    /**
     * Passed to each plugin call that lists names, checks the driver or tests a connection.
     * setServerUrl must be called before those run.
     */
    private String serverUrl;

    /**
     * Its settings are read in setPlugin and in the name fetch, and written by OK.
     */
    MySQLPlugin plugin;
    
    @FXML
    private TextField txtFriendlyName;

    @FXML
    private TextField txtHost;

    @FXML
    private PasswordField txtPassword;

    @FXML
    private TextField txtPort;

    @FXML
    private TextField txtTempFilePath;

    @FXML
    private TextField txtUser;
    
    
    //=====================================================
    private void checkIfReady() {

    	// Silent, so typing never nudges or moves focus. It only decides whether the buttons are
    	// enabled.
    	boolean ready = validateInput(true);
    	if( ready ){
    		// Beyond the connection fields, at least one checked database and a non-empty friendly
    		// name are needed.
    		ready = cmbDatabase.getCheckModel().getCheckedIndices().size() > 0 && txtFriendlyName.getText().length() > 0 ;
    	}
    	btnTest.setDisable(!ready);
    	btnOkay.setDisable(!ready);
    }

	//=================================================
	private void closeWindow() {
		((Stage) btnTest.getScene().getWindow()).close();
	}
    //=====================================================
	private String getSelectedDbNamesAsCSV() {
		// Stored as the database name. setPlugin and the name fetch split it back with parseCsv to
		// re-check those entries.
		return CommonUtils.join(cmbDatabase.getCheckModel().getCheckedItems());	}
    //=====================================================
    @FXML
    protected void handleCancelClicked(ActionEvent event) {
    	closeWindow();
    }
    //=====================================================
    @FXML
    protected void handleKeyRelease(KeyEvent event) {
    	checkIfReady();
    }
    //=====================================================
    @FXML
    protected void handleOkayClicked(ActionEvent event) {
  	
    	plugin.getSettings().setFriendlyName(txtFriendlyName.getText());
    	plugin.getSettings().setHostName(txtHost.getText());
    	// OK is turned off whenever checkIfReady finds the port is not an integer.
    	plugin.getSettings().setPort(Integer.parseInt(txtPort.getText()));
    	plugin.getSettings().setAutoRestore(chkAutoRestore.isSelected());
    	plugin.getSettings().setDatabaseName(getSelectedDbNamesAsCSV());
    	plugin.getSettings().setFileLocation(txtTempFilePath.getText());
    	plugin.getSettings().setPassword(txtPassword.getText());
    	plugin.getSettings().setRetainWorkFiles(chkRetainFiles.isSelected());
    	plugin.getSettings().setUserId(txtUser.getText());
    	// Set before closing, so the caller sees true once the window is gone.
    	proceed = true;
    	closeWindow();
    }
    //=====================================================
    @FXML
    public void handlePullDbNamesClicked(ActionEvent event) {
    	// Not silent: the first empty or invalid field is nudged and focused, and no fetch starts.
    	if (!validateInput(false)) {
    		return;
    	}
    	Runnable task = new Runnable(){
			@Override
			public void run() {
				handlePullDbNamesMT();
			} };
		// The network call runs on its own thread so the dialog keeps responding.
		new Thread(task).start();
    }
    //=====================================================
	private void handlePullDbNamesMT() {
		
		// A fresh plugin instance is used for listing, so the configured plugin's settings are
		// only read.
		MySQLPlugin dbPlugin = new MySQLPlugin();
    	List<String> answer = dbPlugin.listDatabaseNames(this.serverUrl, txtHost.getText(), Integer.parseInt(txtPort.getText()), txtUser.getText(), txtPassword.getText() );
    	// Null means the listing failed, so the user and password fields are marked as failed.
    	if( answer == null ){
    		markSuccessFailure(false);
    		return;
    	}
    	// The stored CSV is used to re-check earlier choices after the item list is replaced.
    	String previouslySelectedValue = "";
    	if( plugin.getSettings() != null ){
    		previouslySelectedValue = plugin.getSettings().getDatabaseName();
    	}
    	
    	selectValuesInDatabaseCombo( answer, previouslySelectedValue);
    	checkIfReady();
    	markSuccessFailure(true);
    	// Set last, so a failed fetch still lets a later focus change try again.
    	dbNamesPulled = true;
	}

	//=====================================================
    @FXML
    protected void handleTestClicked(ActionEvent event) {
    	Runnable task = new Runnable(){
			@Override
			public void run() {
				// Tests run off the FX thread, one connection per checked database.
				testConnections();
			} };
		new Thread(task).start();
    }
    //=====================================================
	@Override
	public void initialize(URL location, ResourceBundle resources) {

    	lblHeader.setText( LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS")+":");
    	lblDatabase.setText( LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE")+":");
    	lblFriendlyName.setText( LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME")+":"); 
    	lblHost.setText( LocalizedManager.getInstance().getMessage("LBL_SQL_HOST")+":");
    	lblLogin.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN")+":");
    	lblPort.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_PORT")+":");
    	lblPwd.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_PASSWORD")+":");
    	lblTempFilePath.setText(LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH")+":");
    	chkAutoRestore.setText(LocalizedManager.getInstance().getMessage("LBL_AUTO_RESTORE"));
    	chkRetainFiles.setText(LocalizedManager.getInstance().getMessage("LBL_RETAIN_WORKING_FILE")+":");
    	// Defaults to checked. setPlugin replaces this with the stored value when settings exist.
    	chkRetainFiles.setSelected(true);
    	
    	btnPullDbNames.setGraphic(new ImageView(new Image("/images/dbNames.gif")));
    	btnTest.setGraphic(new ImageView(new Image("/images/test.gif")));
    	btnOkay.setGraphic(new ImageView(new Image("/images/btnNext.gif")));
    	btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
    	btnBrowse.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
    	// Default path. setPlugin overwrites it only when the stored location is non-null.
    	txtTempFilePath.setText(MySQLPlugin.getBackupFolder()); 
    	
    	btnBrowse.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_BROWSE")));
    	// The button is left with just its icon, and its name moves to the tooltip.
    	btnBrowse.setText("");
    	
    	// Fires when focus is gained and when it is lost; pullDbNamesIfNecessary decides whether
    	// anything happens.
    	cmbDatabase.focusedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				pullDbNamesIfNecessary();
			}
    		});
    	
    	// Checking or unchecking a database re-runs the readiness check.
    	cmbDatabase.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>(){
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends Integer> arg0) {
				checkIfReady();
			}
    	});
    	
	}
    //=====================================================
	public boolean isProceed() {
		return proceed;
	}

	/**
	 * Colors the user and password fields with code 1 on success and 2 on failure. It is called
	 * from worker threads, so off the FX thread the change is queued with runLater.
	 */
	private void markSuccessFailure( boolean success ){
		
		Runnable task = new Runnable(){
			@Override
			public void run() {
				if( success ){
					ClientFXOuterShellController.changeColor(txtPassword, 1);
					ClientFXOuterShellController.changeColor(txtUser, 1 );
				} else {
					ClientFXOuterShellController.changeColor(txtPassword, 2 );
					ClientFXOuterShellController.changeColor(txtUser, 2 );
				}
			} };
		if( Platform.isFxApplicationThread()){
			task.run();
		} else {
			Platform.runLater(task);
		}
	}
	//=====================================================
	private void nudgeControlMT( final Control theControl ){
		// GlobFx.nudgeControl is started on a new thread, so validateInput returns straight away.
		Runnable task = new Runnable(){
			@Override
			public void run() {
				GlobFx.nudgeControl(theControl);
			} };
		new Thread(task).start();
	}
	//=====================================================
	//=====================================================
	protected void pullDbNamesIfNecessary() {
		// For example, after setPlugin adds stored names "a,b", the combo holds 2 items and focus
		// will not fetch. The user must press the fetch button.
		if( !dbNamesPulled && cmbDatabase.getItems().size() == 0 ){
			// The handler does not use its event, so null is passed.
			handlePullDbNamesClicked(null);
		}
	}
	//=====================================================
	private void selectValuesInDatabaseCombo(final List<String> possibleValues, final String selectedValues) {
		Runnable task = new Runnable(){
			@Override
			public void run() {
				
		    	// Remove every thing
		    	cmbDatabase.getCheckModel().clearChecks();
		    	// Checks are cleared before the items they refer to are removed.
		    	cmbDatabase.getItems().clear();
		    	
		    	// Null when called from setPlugin, so the combo then holds only the stored names.
		    	if( possibleValues != null ){
		    		cmbDatabase.getItems().addAll(possibleValues);
		    	}
		    	
		    	// With stored "sales,hr" and fetched [sales, crm], the items become [sales, crm,
		    	// hr] with sales and hr checked.
		    	List<String> selectedIndex = CommonUtils.parseCsv(selectedValues);
		    	
		    	for(String oneSelected : selectedIndex ){
		    		int index = cmbDatabase.getItems().indexOf(oneSelected);
		    		if( index == -1 ){      // The stored item is no longer in the list of the pulled names
		    			cmbDatabase.getItems().add(oneSelected);
		    		}
		    		// Checks by item value, so the value must already be in the items, which the
		    		// step above ensures.
		    		cmbDatabase.getCheckModel().check(oneSelected);
		    	}
			}};
		if( Platform.isFxApplicationThread()){
			task.run();
		} else {
			Platform.runLater(task);
		}
	}
	//=====================================================
	
	public void setPlugin(MySQLPlugin plugin ){
    	this.plugin = plugin;
    	
    	// Without settings the fields keep the defaults set in initialize.
    	if(  plugin.getSettings() != null ){
    		
    		if( plugin.getSettings().getFriendlyName() != null ){
    			txtFriendlyName.setText(plugin.getSettings().getFriendlyName());
    		}
    		if( plugin.getSettings().getFileLocation() != null ){
    			txtTempFilePath.setText(plugin.getSettings().getFileLocation());
    		}
        	if( plugin.getSettings().getHostName() != null ){
        		txtHost.setText(plugin.getSettings().getHostName());
        	}
        	
        	// Written without a null check, because the port is turned straight into text.
        	txtPort.setText(""+plugin.getSettings().getPort());
        	
        	if( plugin.getSettings().getPassword() != null ){
        		txtPassword.setText(plugin.getSettings().getPassword());
        	}
        	if( plugin.getSettings().getUserId() != null ){
        		txtUser.setText(plugin.getSettings().getUserId());
        	}
        	
        	chkAutoRestore.setSelected (plugin.getSettings().isAutoRestore());
        	chkRetainFiles.setSelected(plugin.getSettings().isRetainWorkFiles());
        	if( plugin.getSettings().getDatabaseName() != null ){
        		
        		// Shows the stored databases as checked before any names are fetched.
        		selectValuesInDatabaseCombo( null, plugin.getSettings().getDatabaseName());
        	}
    	}
    	
    	checkIfReady();
    	// OK starts disabled even when every field is valid. The next key release or change to the
    	// checked set runs checkIfReady again and can turn it on.
    	btnOkay.setDisable(true);    	
	}

    public void setServerUrl(String url) {
    	serverUrl = url;
    }
    //=====================================================
	private void testConnections() {
		
		// Tests each checked database in turn and stops at the first failure, showing "[name]
		// <failed> <error>". The success message appears only when at least one database was
		// checked and all passed.
		ObservableList<String> items = cmbDatabase.getCheckModel().getCheckedItems();
		String oneDb;
		StringBuffer errorMsg;
		for( Iterator<String> itr = items.iterator(); itr.hasNext(); ){
			
			oneDb = itr.next();
			errorMsg = new StringBuffer();
			if( !testConnectionToServer(oneDb, errorMsg) ){
				markSuccessFailure(false);
				
				ClientFXOuterShellController dlgFx = new ClientFXOuterShellController();
				dlgFx.displayError("["+oneDb+"] "+LocalizedManager.getInstance().getMessage("LBL_FAILED")+" "+errorMsg.toString());
				return;
			}
		}
		if( items.size() > 0 ){
			markSuccessFailure(true);
			GlobFx.showMessage(LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"), LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"));
		}
	}
	//=====================================================
	/**
	 * 
	 * @param dbName
	 * @param buff A buffer in which any error is placed
	 * @return True if everything goes well
	 */
	private boolean testConnectionToServer(String dbName, StringBuffer buff){
		
    	// Each test uses a fresh plugin instance and checks the driver before connecting.
    	MySQLPlugin dbPlugin = new MySQLPlugin();
    	dbPlugin.checkDriver(serverUrl);
    	
    	int port = Integer.parseInt(txtPort.getText());
    	String answer = dbPlugin.testConnection( serverUrl, txtHost.getText(), port, dbName, txtUser.getText(), txtPassword.getText() );
    	// A null answer means the connection worked. Non-null text is the error, and it is passed
    	// back through buff.
    	if( answer != null ){
    		buff.append(answer);
    	}
    	
    	if( answer == null ){
    		return true;
    	}
    	return false;
	}
    //=====================================================
	private boolean validateInput(boolean silent) {
    	// Fields are checked in order: host, port (non-empty and an integer), user, password. Only
    	// the first failure is reported. Friendly name and databases are left to checkIfReady.
    	if (txtHost.getText().isEmpty()) {
    		if( !silent ){
    			nudgeControlMT(txtHost);
    			txtHost.requestFocus();
    		}
    		return false;
    	}
    	
    	if (txtPort.getText().isEmpty() || !CommonUtils.isInt(txtPort.getText()) ) {
    		if( !silent ){
        		nudgeControlMT(txtPort);
        		txtPort.requestFocus();
    		}
    		return false;
    	}
    	
    	if (txtUser.getText().isEmpty()) {
    		if( !silent ){
    			nudgeControlMT(txtUser);
        		txtUser.requestFocus();
    		}
    		return false;
    	}
    	
    	if (txtPassword.getText().isEmpty()) {
    		if( !silent ){
    			nudgeControlMT(txtPassword);
        		txtPassword.requestFocus();  
    		}
    		return false;
    	}
    	
    	return true;
    }
    //=====================================================


}
