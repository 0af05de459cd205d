package com.velronia.syncrify.client.fx;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.OptionsDialog;

import app.util.CommonUtils;
import app.util.TempFiles;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Controller of OptionsDlg.fxml, the Options dialog of the Tools menu: the client's global settings, shown and saved
 * through the same calls as the web client's Options page (web.MainMenu, st=opt).
 */
public class OptionsDlgController implements Initializable {
	@FXML private Label lblHeader;
	@FXML private Label lblTempFilePath;
	@FXML private TextField txtTempFilePath;
	@FXML private TextField txtMaxThreads;
	@FXML private TextField txtWebPort;
	@FXML private TextField txtProxyHost;
	@FXML private TextField txtProxyPort;
	@FXML private TextField txtProxyUser;
	@FXML private PasswordField txtProxyPwd;
	@FXML private CheckBox chkSummarizedReps;
	@FXML private CheckBox chkSendOnManBck;
	@FXML private CheckBox chkDisableS2C;
	@FXML private CheckBox chkRemCont;
	@FXML private CheckBox chkMonitoring;
	@FXML private CheckBox chkStrictSSL;
	@FXML private CheckBox chkWebCEnabled;
	@FXML private Button btnSave;
	@FXML private Button btnClose;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_OPTIONS_HEADER"));
		lblTempFilePath.setText(LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH"));
		btnSave.setText(LocalizedManager.getInstance().getMessage("BTN_SAVE"));
		btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));

		ClientProfile settings = ClientProfile.getInstance();
		String tempPath = settings.getTempFolderPath();
		if (tempPath == null || tempPath.trim().isEmpty()) {
			tempPath = TempFiles.getInstance().getTempDir().getAbsolutePath();
		}
		txtTempFilePath.setText(tempPath);
		txtMaxThreads.setText(String.valueOf(settings.getMaxClientThreads()));
		txtWebPort.setText(String.valueOf(OptionsDialog.webSettings().getInt("httpPort", -1)));
		txtProxyHost.setText(settings.getProxyHost());
		txtProxyPort.setText(settings.getProxyPort());
		txtProxyUser.setText(settings.getProxyUser());
		txtProxyPwd.setText(settings.getProxyPassword());
		chkSummarizedReps.setSelected(settings.isSendSummaryReport());
		chkSendOnManBck.setSelected(settings.isSendEmailAlways());
		chkDisableS2C.setSelected(settings.isServerToClientDisabled());
		chkRemCont.setSelected(settings.getRemoteControlEnabled() == ClientProfile.MODE_OFF);
		chkMonitoring.setSelected(settings.isEnableMonitoring());
		chkStrictSSL.setSelected(ClientEnvironment.getInstance().getStrictSslFile().exists());
		chkWebCEnabled.setSelected(settings.resolveClientType() == 3);
	}

	@FXML
	private void handleSaveClicked(ActionEvent event) {
		File tfp = new File(txtTempFilePath.getText());
		if (!tfp.exists()) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
					LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", tfp.getAbsolutePath()));
			return;
		}

		ClientProfile settings = ClientProfile.getInstance();
		settings.setTempFolderPath(tfp.getAbsolutePath());
		settings.setMaxClientThreads(CommonUtils.parseIntOrDefault2(txtMaxThreads.getText(), settings.getMaxClientThreads()));
		settings.setSendSummaryReport(chkSummarizedReps.isSelected());
		settings.setServerToClientDisabled(chkDisableS2C.isSelected());
		settings.setSendEmailAlways(chkSendOnManBck.isSelected());
		settings.setRemoteControlEnabled(chkRemCont.isSelected() ? ClientProfile.MODE_OFF : ClientProfile.MODE_ON);
		settings.setEnableMonitoring(chkMonitoring.isSelected());
		settings.setClientType(chkWebCEnabled.isSelected() ? 3 : 2);

		OptionsDialog.saveStrictSslAndWebPort(chkStrictSSL.isSelected(), txtWebPort.getText());

		settings.setProxyHost(txtProxyHost.getText());
		settings.setProxyPort(txtProxyPort.getText());
		settings.setProxyUser(txtProxyUser.getText());
		settings.setProxyPassword(txtProxyPwd.getText());

		settings.save();
		btnClose.getScene().getWindow().hide();
	}

	@FXML
	private void handleCloseClicked(ActionEvent event) {
		btnClose.getScene().getWindow().hide();
	}
}
