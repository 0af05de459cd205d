package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.ReportSubjectBuilder;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.BackupLogBuilder;
import com.velronia.syncrify.client.BackupLogResult;
import com.velronia.syncrify.client.MacLaunchdService;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.util.ClientBranding;
import java.io.File;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.text.Text;

import app.util.OsDetector;
import app.util.CommonUtils;

/**
 * This class provides the top level user interface, that includes the
 * following:
 * 
 * 1) Field for URL of the server.<br>
 * 2) User ID.<br>
 * 3) Password for authentication.<br>
 * 4) Button to backup files.<br>
 */
public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	@FXML private Button btnBackup;
	@FXML private Button btnSave;
	@FXML private Button btnExit;
	@FXML private Button btnNewProfile;
	@FXML private CheckBox chkDeleteAfterBackup;
	@FXML private CheckBox chkDeleteFiles;
	@FXML private CheckBox chkEnableEnc;
	@FXML private CheckBox chkFriday;
	@FXML private CheckBox chkMonday;
	@FXML private CheckBox chkSaturday;
	@FXML private CheckBox chkSendEmail;
	@FXML private CheckBox chkSendEmailOnError;
	@FXML private CheckBox chkSkipNewer;
	@FXML private CheckBox chkSunday;
	@FXML private CheckBox chkThursday;
	@FXML private CheckBox chkTuesday;
	@FXML private CheckBox chkUserCache;
	@FXML private CheckBox chkVersioning;
	@FXML private CheckBox chkVss;
	@FXML private CheckBox chkWednesday;
	@FXML private ComboBox<String> cmbBackupType;
	@FXML private ComboBox<String> cmbSchedOptions; // Contains schedule options, such as day and time or interval.
	@FXML private ComboBox<String> cmbDirection;
	@FXML private ComboBox<String> cmbHour;
	@FXML private ComboBox<String> cmbMinutes;
	@FXML private CheckBox chkRemoteCopy;
	@FXML private CheckBox chkCompressData;
	@FXML private Label lblProfileName;
	@FXML private MenuItem mnuRegisterOnMac;
	@FXML private ProgressIndicator pgiMain;
	@FXML private TreeView<FileTreeNodeFx> trvFiles;
	@FXML private TextField txtEmailRecipient;
	@FXML private TextField txtIntervalMinutes;
	@FXML private TextField txtServerUrl;
	@FXML private TextField txtUserId;
	@FXML private PasswordField txtPassword;
	@FXML private PasswordField txtEncPass;
	@FXML private PasswordField txtEncPass2;
	
	private ClientProfile2 			currentProfile; // Points to currently selected profile.	
	private File          			logFileForLastRun;
	private boolean 				backupAborted = false;
	private Scene					theScene;
	
	private void assignLostFocusEvents() {
		
		// With no saved profiles and no server set yet, take the typed server URL
		// and fill in the default folders.
		this.txtServerUrl.focusedProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (ClientProfile2.listProfileNames(false).size() == 0 && (currentProfile.getPreferredServer()==null || currentProfile.getPreferredServer().isEmpty())) {
					currentProfile.setServerUrl(txtServerUrl.getText());
					fillDefaultFoldersIfNecessary();
				}
			}});	
		
		
		// A lost focus event of password.
		ChangeListener<Boolean> lostFocusEventForEncPass = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				validateEncryptionPassword();
			}			
		};
		this.txtEncPass.focusedProperty().addListener(lostFocusEventForEncPass);
		this.txtEncPass2.focusedProperty().addListener(lostFocusEventForEncPass);
		
		// Hide the percentage text of the progress indicator once done.
		final Text text = (Text)this.pgiMain.lookup(".percentage");
		this.pgiMain.progressProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Remove % sign, when we are 100% done.
				if (newValue.doubleValue() >= 1.0 && text != null) {
					text.setText("");			
				}				
			}});		
	}

	private void assignTextToRegMenuForMac() {
		
		if (!OsDetector.isMac()) return;
		
		MacLaunchdService pMan = new MacLaunchdService();
		int retCode = pMan.checkServiceStatus();
		
		if (retCode == 0) {
			this.mnuRegisterOnMac.setText(LocalizedManager.getInstance().getMessage("MENU_REGISTER_SERVICE"));
			this.mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/register.png"));		
		} else {
			this.mnuRegisterOnMac.setText(LocalizedManager.getInstance().getMessage("MENU_UNREGISTER_SERVICE"));
			this.mnuRegisterOnMac.setGraphic(ImageGallery.createIV("/images/unregister.png"));
		}		
	}

	@Override
	public void backupCompleted(int success, long timeTaken, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ClientFXOuterShellController.this.backupCompletedTUS(success, timeTaken, licenseType, htmlReport);
			}
		};
		
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}		
	}
	
	private void backupCompletedTUS(int success, long timeTaken, int licenseType, boolean htmlReport) {
		
		setProgressPercentage(1.0);
		
		BackupLogResult logHolder;
		if (backupAborted || success == -2) {
			logHolder = new BackupLogResult();
			logHolder.logText = LocalizedManager.getInstance().getMessage("LM_BACKUP_ABORTED");		
		} else {
			logHolder = buildLog(currentProfile, success, timeTaken, true, logFileForLastRun, licenseType, htmlReport);
		}
		
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "About to send email if necessary");

		if (ClientProfile.getInstance().isSendEmailAlways() && success != -2) {
			SyncriServerClient cUtils = new SyncriServerClient();
			String serverUrl = cUtils.buildOperationUrl(currentProfile.resolveServerHost(-1, false), "usps");
			
			ReportSubjectBuilder subjectHolder = cUtils.fetchEmailSubjects(currentProfile.getPreferredServer());
			
			String subject;
			if (success == 0) {
				subject = subjectHolder.buildSuccessSubject(currentProfile);
			} else if (success == -1) {
				subject = subjectHolder.buildFailureSubject(currentProfile);
			} else {
				subject = subjectHolder.buildSuccessWithErrorsSubject(currentProfile);
			}
			
			if (chkSendEmail.isSelected() && success != -3) {
				cUtils.sendEmailSimple(serverUrl, currentProfile.getUserEmail(), currentProfile.getPassword(), currentProfile.getEmailRecipients(), subject, logHolder.isHtml() ? logHolder.getHtmlBody() : logHolder.getFullText(), logHolder.isHtml(), false);
			}
		}
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Backup completed. About to display logs");
				
		if (success >= 0) {
			String message;
			
			if (success == 0) {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG", CommonUtils.formatElapsed(timeTaken));
			} else {
				message = LocalizedManager.getInstance().getPatternMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS", CommonUtils.formatElapsed(timeTaken));
			}

			LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "About to ask question after running backup");
			if (askAQuestion(message)) {
				LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Will display log");
				new ClientFxGlob().displayBackupReport("Backup Log", logHolder.getFullText(), this.theScene.getWindow());
				
			}
		}
		LoggingFW.log(10000, "ClientFxController", ClientContext.getInstance().getLogPrefix() + "Restoring control state");
		disableControlsDuringBackupRestore(true, true);
		
		if (logFileForLastRun != null) logFileForLastRun.delete();
	}
	
	private BackupLogResult buildLog(ClientProfile2 profile, int success, long timeTaken, boolean skipNoAction, File backupLogFile, int licenseType, boolean htmlReport) {
		BackupLogBuilder logBuilder = new BackupLogBuilder();
        return logBuilder.buildLog(profile, success, backupLogFile, System.currentTimeMillis() - timeTaken, System.currentTimeMillis(), skipNoAction, licenseType, ClientProfile.getInstance().isSendSummaryReport(), htmlReport);
	}	
	
	/**
	 * @return	true will enable VSS checkbox.
	 */
	private boolean checkIfVssShouldBeEnabled() {
		if (!OsDetector.isWindows()) {
			return false;
		}
		return true;
	}
	
	private void clearControls() {
		txtServerUrl.setText("");		
		txtUserId.setText("");
		txtPassword.setText("");
		lblProfileName.setText("------");
		trvFiles.setRoot(null);		
	}
	
	/**
	 * Writes values of controls on the screen to the profile object.
	 */
	private void controlsToMemory() {
		currentProfile.setServerUrl(txtServerUrl.getText());
		currentProfile.setUserEmail(txtUserId.getText());
		currentProfile.setPassword(txtPassword.getText());
		
		currentProfile.setCompressFiles(chkCompressData.isSelected());
		currentProfile.setSendEmail(chkSendEmail.isSelected());
		currentProfile.setDeleteFromServer(chkDeleteFiles.isSelected());
		currentProfile.setVersionsToKeep(chkVersioning.isSelected() ? 10000000 : 0);
		currentProfile.setDirection(cmbDirection.getSelectionModel().getSelectedIndex());
		currentProfile.setUseVss(chkVss.isSelected());
		currentProfile.setEmailRecipients(txtEmailRecipient.getText());
		
		currentProfile.setBackupType(cmbBackupType.getSelectionModel().getSelectedIndex()+1);
		currentProfile.setTimeZoneOffset(0);
		currentProfile.setEmailFlag(chkSendEmailOnError.isSelected() ? ClientProfile.DEFAULT_SERVICE_MODE : ClientProfile.DEFAULT_NONE);
		
		currentProfile.setUseClientCache(chkUserCache.isSelected());
		currentProfile.setDeleteFilesAfterBackup(chkDeleteAfterBackup.isSelected());
		currentProfile.setDetectFileRename(chkRemoteCopy.isSelected());
		
		currentProfile.setSkipNewer(chkSkipNewer.isSelected());
	
		if (this.cmbSchedOptions.getSelectionModel().getSelectedIndex() == 0) {
			// User selected day and time option.
			currentProfile.setSchedulingType(1);
			currentProfile.setSchedulerDays(chkSunday.isSelected(), chkMonday.isSelected(), chkTuesday.isSelected(),
					chkWednesday.isSelected(), chkThursday.isSelected(), chkFriday.isSelected(), chkSaturday.isSelected());
			currentProfile.setSchedulerTime(Integer.parseInt(cmbHour.getSelectionModel().getSelectedItem()), Integer.parseInt(cmbMinutes.getSelectionModel().getSelectedItem()));	
		} else if (this.cmbSchedOptions.getSelectionModel().getSelectedIndex() == 1) {
			// User selected interval option.
			currentProfile.setSchedulingType(2);
			currentProfile.setSchedulerMinutes(Integer.parseInt(txtIntervalMinutes.getText()));
		} else {
			// User has not set a schedule.
			currentProfile.setSchedulingType(3);
		}

		if (chkEnableEnc.isSelected()) {
			currentProfile.setEncryptionKey(txtEncPass.getText());
		} else {
			currentProfile.setEncryptionKey("");
		}
	}
	
	private void createButtons() {
		
		btnBackup.setGraphic(ImageGallery.createIV("/images/backup32.png"));
		btnBackup.setText(LocalizedManager.getInstance().getMessage("BTN_BACKUP"));
		
		btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
		btnSave.setText(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		
		btnExit.setText("");
		btnExit.setGraphic(ImageGallery.createIV("/images/exit.gif"));
		btnExit.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_EXIT")));

		btnNewProfile.setText("");
		btnNewProfile.setGraphic(ImageGallery.createIV("/images/new.gif"));		
		btnNewProfile.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_CREATE_PROFILE")));
		
		boolean newProfilesCanBeAdded = ClientBranding.getInstance().allowAddingProfiles();
		if (!newProfilesCanBeAdded) btnNewProfile.setVisible(false);
	}
}
