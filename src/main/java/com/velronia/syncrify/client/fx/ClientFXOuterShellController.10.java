package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BrowserLauncher;
import com.velronia.syncrify.client.ClientContext;
import com.velronia.syncrify.client.ClientOptions;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.util.CommonUtils;
import app.util.TempFiles;

public class ClientFXOuterShellController implements BackupEventListener2, ClientFxOperations {

	private boolean backupAborted = false;
	@FXML
	private Button btnSave;
	private ClientProfile2 currentProfile;
	private SearchWord lastTreeWord = new SearchWord();

	@FXML
	private ListView<ExcludedFile> lstExcludedFiles;

	private FileDiffReportController theFileDiffReportController;
	private Scene theScene;
	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	private ContextMenu trvPopup;

	private boolean modifySelectedMySqlPlugin(MySQLPlugin selectedPlugin) {
		try {
			MySQLDlgFxController aTempController = new MySQLDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("MySQLDlgFx.fxml"));
			Parent root = loader.load();

			MySQLDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix()
								+ "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			final String dlgTitle = "MySQL plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load MySQL Plugin Dialog box. " + e.getMessage());
		}
		return false;
	}

	protected void modifySelectedPlugin() {

		RestorePlugin selectedPlugin = getSelectedPlugin();
		if (selectedPlugin == null) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
					+ "Wanted to modify an existing plugin, the getSelectedPlugin() return null");
			return;
		}
		modifySelectedPlugin(selectedPlugin);
	}

	protected void modifySelectedPlugin(RestorePlugin selectedPlugin) {
		if (selectedPlugin.getPluginType() == 1)
			modifySelectedSqlServerPlugin((SqlServerPlugin) selectedPlugin);
		else if (selectedPlugin.getPluginType() == 2)
			modifySelectPrePostPlugin(selectedPlugin);
		else if (selectedPlugin.getPluginType() == 4) {
			modifySelectedExchangePlugin(selectedPlugin);
		} else if (selectedPlugin.getPluginType() == 3) {
			modifySelectedMySqlPlugin((MySQLPlugin) selectedPlugin);
		} else if (selectedPlugin.getPluginType() == 5) {
			modifySelectedBareMetalPlugin((BareMetalPlugin) selectedPlugin);
		}

	}

	private boolean modifySelectedSqlServerPlugin(SqlServerPlugin selectedPlugin) {
		try {
			SQLServerDlgFxController aTempController = new SQLServerDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("SQLServerDlgFx.fxml"));
			Parent root = loader.load();

			SQLServerDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix()
								+ "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			final String dlgTitle = "Microsoft SQL Server plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
		}
		return false;
	}

	private boolean modifySelectPrePostPlugin(RestorePlugin selectedPlugin) {
		try {
			PrePostScriptDlgFxController aTempController = new PrePostScriptDlgFxController();
			FXMLLoader loader = new FXMLLoader(aTempController.getClass().getResource("PrePostScriptDlgFx.fxml"));
			Parent root = loader.load();

			PrePostScriptDlgFxController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}
			if (currentProfile != null) {
				theController.setPlugin(selectedPlugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			final String dlgTitle = ((PrePostPlugin) selectedPlugin).getParams().isPreScript()
					? LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT")
					: LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT");
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.isProceed())
				return false;
			setProfileDirty();
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load Pre/Post Dialog box. " + e.getMessage());
		}
		return false;
	}

	protected void navigateToNextTreeNode() {
		final String word = lastTreeWord.word.toLowerCase();
		if (word.isEmpty())
			return;
		final long thisLetterTime = System.currentTimeMillis();
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// wait a moment; skip the search if another letter was typed meanwhile
				CommonUtils.sleepMillis(500);
				if (lastTreeWord.lastTime > thisLetterTime)
					return;
				searchTreeNode(word);
			}

		};
		new Thread(task).start();

	}

	public void onShow() {
		if (System.getProperty("prompt.user.to.restore.profile") != null
				&& System.getProperty("prompt.user.to.restore.profile").equals("true")) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Platform.runLater(() -> {
					promptUserToRestoreProfile();
				});
			}).start();
		}

	}

	@Override
	public void openWebBrowser(String text) {
		BrowserLauncher theLauncher = new BrowserLauncher();
		if (!theLauncher.openUrl(text)) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to open " + text);
		}

	}

	private void performAsyncTasksAfterLoadingProfile() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchQuotaMT();
				displayStatus("");
			}

		};
		displayStatus(LocalizedManager.getInstance().getMessage("STS_INITIALIZING"));
		new Thread(task).start();
	}

	protected void promptForFileDiffReport() {
		File selectedFile = getSelectedFile();
		String selectedFilePath;
		if (selectedFile == null) {
			selectedFilePath = currentProfile.getProfileName();
		} else {
			selectedFilePath = selectedFile.getAbsolutePath();
		}

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("FileDiffReportDlg.fxml"));
			Parent root = loader.load();
			theFileDiffReportController = loader.getController();
			if (theFileDiffReportController != null && currentProfile != null) {
				theFileDiffReportController.setViewer(this);
				theFileDiffReportController.setFilePath(selectedFilePath);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

		} catch (Exception e) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to open file diff report dialog. " + e.getMessage());
		}
	}

	private int promptForYesNoCancel(String question) {

		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("YesNoCancelWithConfirmation.fxml"));
			Parent root = loader.load();
			YesNoCancelConfirmationController theController = loader.getController();
			if (theController != null && currentProfile != null) {
				theController.setHeader(question);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("LBL_QUESTION"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			return theController.getAnswer();

		} catch (Throwable e1) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to load YesNoCancelConfirmation Dialog. " + e1.getMessage());
			return 0;
		}
	}

	private void promptUserToRestoreProfile() {
		if (GlobFx
				.askYesNo(theScene.getWindow(), LocalizedManager.getInstance().getMessage("PROMPT_TO_RESTORE")) == true) {
			restoreEntireProfile();
		}
	}

	private boolean pullDataForRestore(String serverUrl, String uid, String pwd, String profileName) {
		String serverXML = SyncrifyClient.fetchProfileXml(serverUrl, uid, pwd, profileName, true);
		return pullDataForRestore(serverUrl, uid, pwd, profileName, serverXML);
	}

	/*
	 * Builds a temporary profile from the server's XML for restoring and makes it the current profile once the user
	 * confirms the restore path.
	 * 
	 * @param serverXML serialized Xml representation of the profile
	 * 
	 * @return true if successful, false otherwise
	 */
	private boolean pullDataForRestore(String serverUrl, String uid, String pwd, String profileName, String serverXML) {
		ClientProfile2 tempProfile = new ClientProfile2(null);
		tempProfile.loadFromXml(serverXML);
		try {

			FXMLLoader loader = new FXMLLoader(getClass().getResource("RestorePath.fxml"));
			Parent root = loader.load();
			RestorePathController theController = loader.getController();
			if (theController == null) {
				LoggingFW.log(40000, this,
						ClientContext.getInstance().getLogPrefix() + "Unable to create control from RestorePath.fxml");
				return false;
			}

			theController.setTopLevelFolder(tempProfile.getTopLevelFolders());

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(LocalizedManager.getInstance().getMessage("TTL_RESTORE_PATH"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());

			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();

			if (!theController.okayPressed) {
				return false;
			}
			tempProfile.setUserId(uid);
			tempProfile.setPassword(pwd);
			currentProfile = tempProfile;
			currentProfile.setProfileName(profileName);
			currentProfile.setDirty(false);
			return true;
		} catch (Throwable e1) {
			return false;
		}
	}

	private void refreshFilesTree() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				trvFiles.refresh();
			}

		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else
			Platform.runLater(task);
	}

	protected void removeExcludedObject() {
		ExcludedFile selectedItem = lstExcludedFiles.getSelectionModel().getSelectedItem();
		if (selectedItem == null)
			return;

		// remove from profile

		if (currentProfile.getExcludedFiles().remove(selectedItem)) {
			setProfileDirty();
			lstExcludedFiles.getItems().remove((ExcludedFile) selectedItem);
		}

		fillFilesTreeWithTopLevelFolders();
		refreshFilesTree();

	}

	public void resetProfile() {
		loadCurrentProfile();
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
	}

	protected void restoreEntireProfile() {

		String encKey = currentProfile.getEncryptionKey();
		if (encKey.startsWith("Hidden ")) {
			// the stored key holds only the hash code of the real key
			String answeredKey = GlobFx.askSecretQuestion(trvPopup,
					LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"),
					LocalizedManager.getInstance().getMessage("PROMPT_ENC_PASSWORD"));
			if (answeredKey == null)
				return;
			try {
				for (int i = 0; i < 10; i++) {
					int hashcodeOfActualKey = Integer.parseInt(encKey.substring("Hidden ".length()));
					if (answeredKey.hashCode() == hashcodeOfActualKey)
						break;
					answeredKey = GlobFx.askSecretQuestion(trvPopup,
							LocalizedManager.getInstance().getMessage("TTL_PASSWORD_PROMPT_4_ENC"),
							LocalizedManager.getInstance().getMessage("ERROR_INCORRECT_PWD_TRY_AGAIN"));
					if (answeredKey == null)
						return;
				}
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Profile is encrypted but the encryption key is not in expected format. Cannot restore profile.");
				return;
			}
			if (answeredKey != null) {
				currentProfile.setEncryptionKey(answeredKey);
				currentProfile.setDirty(false);
			}
		}

		restoreEntireProfile(null, null, true, null);
	}

	private void restoreEntireProfile(File topLevelFolderForSelectedEntry, File selectedFile,
			boolean singleFolderBackupRecursive, BackupSelectionEntry holderForPlugin) {

		if (saveProfileIfNecessary(false) > 0)
			return;
		backupAborted = false;
		ClientProfile2 copy = new ClientProfile2(currentProfile.getProfileName());
		File original = copy.getProfileFile();
		// keep a copy of the profile file and put it back once the restore is done
		File backup = new File(original.getAbsoluteFile() + ".copy");
		try {
			CommonUtils.copyFile(original, backup);
		} catch (IOException e1) {
			LoggingFW.log(40000, this,
					ClientContext.getInstance().getLogPrefix() + "Unable to copy " + original.getAbsolutePath() + " to " + backup.getAbsolutePath());
		}
		long lmdForProfile = original.lastModified();
		if (holderForPlugin != null)
			copy.getTopLevelFolders().add(holderForPlugin);

		copy.setOperationType(2);
		copy.setEmailNotification(false);
		copy.setPruneAfterBackup(false);
		copy.setDirty(false);
		copy.setScheduled(false);

		try {

			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, true, copy, false);

		} catch (Throwable e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
		} finally {

			if (!original.delete()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to delete original profile file. Cannot rename " + backup.getAbsolutePath() + " to " + original.getAbsolutePath());
			} else {
				backup.renameTo(original);
				original.setLastModified(lmdForProfile);
			}
			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);
		}

	}

	@Override
	public boolean restoreOneFile(File selectedFile, ClientOptions results) {

		File actualFile = selectedFile;
		if (!results.secure) {
			actualFile = new File(results.label, selectedFile.getName());
		}

		String topLevelFolderPath = getSelectedTopLevelFolderPath();
		BackupSelectionEntry tempHolderForPlugin = null;

		String relativePath = getRelativePathOnServerForRestoration(topLevelFolderPath, selectedFile);

		long start = System.currentTimeMillis();
		disableControlsDuringBackupRestore(false, false);

		boolean restoreSuccessful = false;
		int completedSuccessfully = 0;

		DataOutputStream backupLogWriter = null;
		File backupLogTempFile = null;
		try {
			backupLogTempFile = TempFiles.getInstance().createTempFile("sLog");
			backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage(), e);
		}

		restoreSuccessful = restoreSelectedFile(selectedFile, actualFile, relativePath, backupLogWriter,
				tempHolderForPlugin);

		if (restoreSuccessful)
			completedSuccessfully++;

		long end = System.currentTimeMillis();
		disableControlsDuringBackupRestore(true, false);
		try {
			backupLogWriter.close();
		} catch (IOException e) {
		}

		restoreCompleted(1, completedSuccessfully, end - start, backupLogTempFile);
		if (completedSuccessfully == 0) {
			try {
				String errorLog = CommonUtils.readFileToString(backupLogTempFile);
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Ran into errors while restoring file. Details: \r\n" + errorLog);
				backupLogTempFile.delete();
			} catch (IOException e) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to read log file after restoring a file. " + backupLogTempFile + ". Error: " + e.getMessage());
			}

		} else {
			backupLogTempFile.delete();
		}
		if (completedSuccessfully > 0)
			return true;
		return false;
	}

}
