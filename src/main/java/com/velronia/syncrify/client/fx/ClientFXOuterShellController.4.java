package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.TimeOptions;
import com.velronia.syncrify.util.ClientBranding;
import java.util.Arrays;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import app.util.OsDetector;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {
	private void createLabels() {
		try {
			if (lblServer != null)
				lblServer.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_URL") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblServer is null");

			if (lblUserId != null)
				lblUserId.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_EMAIL") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblUserId is null");

			if (lblPassword != null)
				lblPassword.setText(LocalizedManager.getInstance().getMessage("LBL_LOGIN_PWD") + ":");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblPassword is null");

			if (lblFiles != null)
				lblFiles.setText(LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblFiles is null");

			if (lblConnection != null)
				lblConnection.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblConnection is null");

			if (lblSettingsHeader != null)
				lblSettingsHeader.setText(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "lblSettingsHeader is null");

			if (btnTest != null)
				btnTest.setText("");
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "btnTest is null");

			if (imgLogin != null)
				imgLogin.setImage( new Image("/images/login.png"));
			else
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() +"imgLogin is null");

			imgWiBackupType.setImage( new Image("/images/help.gif"));
			imgWiDirection.setImage( new Image("/images/help.gif"));
			imgWiDeleteAfterBackup.setImage( new Image("/images/help.gif"));
			imgWiSendEmailOnError.setImage( new Image("/images/help.gif"));
			imgWiUserCache.setImage( new Image("/images/help.gif"));
			imgWiVersioning.setImage( new Image("/images/help.gif"));
			imgWiVss.setImage( new Image("/images/help.gif"));
			imgWiEncryption.setImage( new Image("/images/help.gif"));
			imgWiRemoteCopy.setImage( new Image("/images/help.gif"));
			imgWiSkipNewer.setImage( new Image("/images/help.gif"));

			lblSchedOptions.setText(LocalizedManager.getInstance().getMessage("MENU_OPTIONS") + ":");
			lblTimeOfDay.setText( LocalizedManager.getInstance().getMessage("LBL_TIME_OF_DAY"));
			lblChooseTime.setText( LocalizedManager.getInstance().getMessage("LBL_CHOOSE_WEEKDAY"));
			chkDeleteFiles.setText(LocalizedManager.getInstance().getMessage("CHK_DELETE_FILES") + ":");
			chkSendEmail.setText(LocalizedManager.getInstance().getMessage("CHK_SEND_EMAIL") + ":");
			chkCompressData.setText(LocalizedManager.getInstance().getMessage("CHK_COMPRESS_DATA") + ":");
			chkVersioning.setText(LocalizedManager.getInstance().getMessage("CHK_VERSIONING") + ":");
			chkVss.setText(LocalizedManager.getInstance().getMessage("CHK_USE_VSS") + ":");
			chkSendEmailOnError.setText(LocalizedManager.getInstance().getMessage("LBL_SEND_EMAIL_UPON_ERROR") + ":");
			chkUserCache.setText(LocalizedManager.getInstance().getMessage("LBL_USE_LOCAL_CACHE") + ":");
			chkDeleteAfterBackup.setText(LocalizedManager.getInstance().getMessage("LBL_DELETE_AFTER_BACKUP") + ":");
			chkRemoteCopy.setText(LocalizedManager.getInstance().getMessage("LBL_REMOTE_COPY") + ":");
			chkSkipNewer.setText(LocalizedManager.getInstance().getMessage("CHK_SKIP_NEWER") + ":");

			chkVersioning.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_ENABLE_VERSIONING")) );
			txtEmailRecipient.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_EMAIL_RECIPIENTS")) );
			chkSendEmail.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_SEND_EMAIL")) );
			chkCompressData.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_COMPRESS_DATA")) );
			chkDeleteFiles.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_DELETE_OLD_FILE")) );
			chkVss.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTP_CHK_USE_VSS")) );

			// Combobox lists
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DAILY"));				// index = 0
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_INTERVAL"));			// index = 1
			cmbSchedOptions.getItems().add( LocalizedManager.getInstance().getMessage("LBL_SCHED_TYPE_DISABLED"));			// index = 2

			// Weekdays
			chkSunday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SUNDAY"));
			chkMonday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_MONDAY"));
			chkTuesday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_TUESDAY"));
			chkWednesday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_WEDNESDAY"));
			chkThursday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_THURSDAY"));
			chkFriday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_FRIDAY"));
			chkSaturday.setText( LocalizedManager.getInstance().getMessage("LBL_WEEKDAY_SATURDAY"));

			cmbHour.getItems().addAll( Arrays.asList( TimeOptions.getHours() ));
			cmbMinutes.getItems().addAll( Arrays.asList( TimeOptions.getMinutes() ));
			cmbHour.getSelectionModel().select(0);
			cmbMinutes.getSelectionModel().select(0);

			lblSchedulingInterval.setText( LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_INTERVAL"));
			lblSpecifyInterval.setText(LocalizedManager.getInstance().getMessage("LBL_SPECIFY_INTERVAL"));
			lblRunEvery.setText( LocalizedManager.getInstance().getMessage("LBL_RUNS_EVERY"));
			lblIntervalMinutes.setText( "minutes" );

			lblSchedDisabled.setText( LocalizedManager.getInstance().getMessage("TTL_SCHEDULING_DISABLED"));

			lblDirection.setText(LocalizedManager.getInstance().getMessage("LBL_DIRECTION") + ":");
			lblBackupType.setText(LocalizedManager.getInstance().getMessage("LBL_BACKUP_TYPE") + ":");

			lblExcludedFiles.setText( LocalizedManager.getInstance().getMessage("LBL_EXCLUDED_FILES_FOLDERS"));
			lblEncPass.setText(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD") + ":");
			lblEncPass2.setText(LocalizedManager.getInstance().getMessage("LBL_RETYPE_ENC_PASSWORD") + ":");
			lblLastRanCt.setText(LocalizedManager.getInstance().getMessage("LBL_LAST_RAN") + ":");
			lblNextRunCt.setText(LocalizedManager.getInstance().getMessage("LBL_NEXT_RUN") + ":");

			chkEnableEnc.setText( LocalizedManager.getInstance().getMessage("CHK_ENCRYPTION"));

			// ComboBox elements
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_USE_RSYNC"));
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_NO_RSYNC"));
			cmbBackupType.getItems().add( LocalizedManager.getInstance().getMessage("LBL_BT_SMART_BACKUP"));
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
			cmbDirection.getItems().add( LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));

			lblProfile.setText( LocalizedManager.getInstance().getMessage("LBL_PROFILE_NAME") + ":" );
			lblProfileName.setText("");

			try {
				if (btnTest != null)
					btnTest.setGraphic( ImageGallery.createIV( "/images/test.gif"));
			} catch(Throwable t) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Error calling createGlyph. " + t.toString());
			}

			LoggingFW.log(10000, this, ClientContext.getInstance().getLogPrefix() + "FA done");
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to load FontAwesome. " + t.getMessage());
		}
	}

	private void createMenu() {
		mnuFile.setText( LocalizedManager.getInstance().getMessage("MENU_FILE"));
		mnuAddProfile.setText( LocalizedManager.getInstance().getMessage("MENU_ADD_PROFILE"));
		mnuOpenBrowser.setText( LocalizedManager.getInstance().getMessage("MENU_OPEN_BROWSER"));
		mnuOpenDataFolder.setText( LocalizedManager.getInstance().getMessage("MENU_OPEN_DATA_FOLDER"));
		mnuClose.setText( LocalizedManager.getInstance().getMessage("MENU_EXIT"));

		mnuTools.setText( LocalizedManager.getInstance().getMessage("MENU_TOOLS"));
		mnuEncDecrypt.setText( LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
		mnuIniSeeding.setText( LocalizedManager.getInstance().getMessage("MENU_INITIALIZE_SEEDING"));
		mnuOptions.setText( LocalizedManager.getInstance().getMessage("MENU_OPTIONS"));
		mnuResetRWP.setText(LocalizedManager.getInstance().getMessage("MENU_RESET_RWP"));

		mnuAddProfile.setGraphic( ImageGallery.createIV( "/images/new16.gif"));
		mnuOpenBrowser.setGraphic( ImageGallery.createIV( "/images/browse.gif"));
		mnuOpenDataFolder.setGraphic( ImageGallery.createIV( "/images/folder_closed_16.gif"));
		mnuClose.setGraphic( ImageGallery.createIV( "/images/exit16.gif"));

		mnuEncDecrypt.setGraphic( ImageGallery.createIV( "/images/lock.gif"));
		mnuIniSeeding.setGraphic( ImageGallery.createIV( "/images/seeding.gif"));
		mnuOptions.setGraphic( ImageGallery.createIV( "/images/httpProxy.gif"));
		mnuResetRWP.setGraphic( ImageGallery.createIV( "/images/reset.gif"));

		mnuRegisterOnMac.setVisible(OsDetector.isMac());
		assignTextToRegMenuForMac();

		mnuClose.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent evt) {
				terminateSyncrifyClient();
			}
		});

		mnuHelp.setText( LocalizedManager.getInstance().getPatternMessage("MENU_USING_SYNCRIFY", ClientBranding.getInstance().getAppTitle( "Syncrify Client")));
		mnuAbout.setText( LocalizedManager.getInstance().getPatternMessage("MENU_ABOUT_SYNCRIFY", ClientBranding.getInstance().getAppTitle("Syncrify Client")));
		mnuHelp.setGraphic(  ImageGallery.createIV( "/images/help.gif"));
		mnuAbout.setGraphic( ImageGallery.createIV( "/images/logo16.png"));

		mnuSysInfo.setText( LocalizedManager.getInstance().getMessage("MENU_SYS_INFO"));
		mnuSysInfo.setGraphic( ImageGallery.createIV( "/images/sysinfo.png"));
	}

	private void createTabs() {
		tbMain.setTabMinWidth(100);
		tbMain.setTabMinHeight(60);
		tbMain.setTabMaxHeight(60);

		tabConnection.setText(" ");
		tabConnection.setGraphic( ImageGallery.createIV( "/images/connParams.png"));
		tabConnection.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS")));

		tabFiles.setText(" ");
		tabFiles.setGraphic( ImageGallery.createIV( "/images/selectFiles.png"));
		tabFiles.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER")));

		tabSettings.setText(" ");
		tabSettings.setGraphic( ImageGallery.createIV( "/images/settings.png"));
		tabSettings.setTooltip( new Tooltip( LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS")));

		tbScheduler.setText( LocalizedManager.getInstance().getMessage("TAB_SCHEDULER"));
		tbAdvanced.setText( LocalizedManager.getInstance().getMessage("TAB_ADVANCED"));
		tbEncryption.setText( LocalizedManager.getInstance().getMessage("TAB_ENCRYPTION"));

		tbScheduler.setGraphic( ImageGallery.createIV( "/images/scheduler.gif"));
		tbAdvanced.setGraphic( ImageGallery.createIV( "/images/advanced.gif"));
		tbEncryption.setGraphic( ImageGallery.createIV( "/images/lock.gif"));

		tbScheduling.setTabMaxHeight(0);
	}

	@FXML
	private Button btnTest;
	@FXML
	private CheckBox chkCompressData;
	@FXML
	private CheckBox chkDeleteAfterBackup;
	@FXML
	private CheckBox chkDeleteFiles;
	@FXML
	private CheckBox chkEnableEnc;
	@FXML
	private CheckBox chkFriday;
	@FXML
	private CheckBox chkMonday;
	@FXML
	private CheckBox chkRemoteCopy;
	@FXML
	private CheckBox chkSaturday;
	@FXML
	private CheckBox chkSendEmail;
	@FXML
	private CheckBox chkSendEmailOnError;
	@FXML
	private CheckBox chkSkipNewer;
	@FXML
	private CheckBox chkSunday;
	@FXML
	private CheckBox chkThursday;
	@FXML
	private CheckBox chkTuesday;
	@FXML
	private CheckBox chkUserCache;
	@FXML
	private CheckBox chkVersioning;
	@FXML
	private CheckBox chkVss;
	@FXML
	private CheckBox chkWednesday;
	@FXML
	private ComboBox<String> cmbBackupType;
	@FXML
	private ComboBox<String> cmbDirection;
	@FXML
	private ComboBox<String> cmbHour;
	@FXML
	private ComboBox<String> cmbMinutes;
	@FXML
	private ComboBox<String> cmbSchedOptions;

	@FXML
	private ImageView imgLogin;
	@FXML
	private ImageView imgWiBackupType;

	@FXML
	private ImageView imgWiDeleteAfterBackup;

	@FXML
	private ImageView imgWiDirection;

	@FXML
	private ImageView imgWiEncryption;

	@FXML
	private ImageView imgWiRemoteCopy;

	@FXML
	private ImageView imgWiSendEmailOnError;

	@FXML
	private ImageView imgWiSkipNewer;

	@FXML
	private ImageView imgWiUserCache;
	@FXML
	private ImageView imgWiVersioning;
	@FXML
	private ImageView imgWiVss;
	@FXML
	private Label lblBackupType;
	@FXML
	private Label lblChooseTime;
	@FXML
	private Label lblConnection;
	@FXML
	private Label lblDirection;
	@FXML
	private Label lblEncPass;
	@FXML
	private Label lblEncPass2;
	@FXML
	private Label lblExcludedFiles;
	@FXML
	private Label lblFiles;
	@FXML
	private Label lblIntervalMinutes;
	@FXML
	private Label lblLastRanCt;
	@FXML
	private Label lblNextRunCt;
	@FXML
	private Label lblPassword;
	@FXML
	private Label lblProfile;
	@FXML
	private Label lblProfileName;
	@FXML
	private Label lblRunEvery;
	@FXML
	private Label lblSchedDisabled;
	@FXML
	private Label lblSchedOptions;
	@FXML
	private Label lblSchedulingInterval;
	@FXML
	private Label lblServer;
	@FXML
	private Label lblSettingsHeader;
	@FXML
	private Label lblSpecifyInterval;
	@FXML
	private Label lblTimeOfDay;
	@FXML
	private Label lblUserId;
	@FXML
	private MenuItem mnuAbout;
	@FXML
	private MenuItem mnuAddProfile;
	@FXML
	private MenuItem mnuClose;
	@FXML
	private MenuItem mnuEncDecrypt;
	@FXML
	private Menu mnuFile;
	@FXML
	private MenuItem mnuHelp;
	@FXML
	private MenuItem mnuIniSeeding;
	@FXML
	private MenuItem mnuOpenBrowser;
	@FXML
	private MenuItem mnuOpenDataFolder;
	@FXML
	private MenuItem mnuOptions;
	@FXML
	private MenuItem mnuRegisterOnMac;
	@FXML
	private MenuItem mnuResetRWP;
	@FXML
	private MenuItem mnuSysInfo;
	@FXML
	private Menu mnuTools;
	@FXML
	private Tab tabConnection;
	@FXML
	private Tab tabFiles;
	@FXML
	private Tab tabSettings;
	@FXML
	private Tab tbAdvanced;
	@FXML
	private Tab tbEncryption;
	@FXML
	private TabPane tbMain;
	@FXML
	private Tab tbScheduler;
	@FXML
	private TabPane tbScheduling;
	@FXML
	private TextField txtEmailRecipient;

}
