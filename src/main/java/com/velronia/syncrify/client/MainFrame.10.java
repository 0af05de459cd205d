package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.ServerSettings;
import com.velronia.syncrify.client.ProfileFetchException;
import app.util.CommonUtils;
import app.util.OsDetector;
import app.util.ProcessRunner;
import app.util.TextCodec;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import jobstatus.JobStatusDialog;
import views.FileTreeView;
import views.ProgressListener;

public class MainFrame extends JFrame implements BackupEventListener2, ProgressListener,
		KeyListener, TreeWillExpandListener {

	public static final String decodedText = new TextCodec().shiftUp("DR@DKO^DQNL^NM");

	private JCheckBox        encryptionCheckBox              = null;

	private JCheckBox        compressCheckBox                = null;

	private JButton          saveButton;

	private JCheckBox        sendEmailCheckBox               = null;
	private JCheckBox        versioningCheckBox              = null;
	private JCheckBox        vssBox                          = null;
	private JCheckBox        deleteFromServerBox             = null;

	private JCheckBox        compressBox;

	private JCheckBox        encryptBox;

	private JCheckBox        deleteOldBox;

	private JCheckBox        openOnStartupBox;

	private JCheckBox        deleteOrphansCheckBox;

	private JCheckBox        encryptionBox;

	private JCheckBox        compressCheckBox2;

	private JComboBox<String>           backupDirectionCombo;

	private JComboBox<String>           endHourCombo;

	private JComboBox<String>           frequencyCombo;

	private JComboBox<String>           folderComboBox;

	private BackupOptions    advancedOptionsPanel;

	private java.util.List<ExcludedFile>        excludedPaths                    = new ArrayList<ExcludedFile>();

	private File backupLogFile;

	private java.util.List<BackupSelectionEntry>        includedFolders                        = new ArrayList<BackupSelectionEntry>();

	private JMenuItem                       helpMenuItem;

	private JMenuItem                       modifyMenuItem;

	private java.util.List<RestorePlugin>       plugins                          = new ArrayList<RestorePlugin>();

	public static String                    abortButtonText;

	public static String                    backupButtonText;

	public static String                    restoreButtonText;

	public static String                    cancelButtonText;

	public static String                    closeButtonText;

	private JPanel                          mainPanel;

	private JTabbedPane                     tabbedPane;

	private FileTreeView                    backupTree;

	private JTextField                      destinationField;

	private int                             pendingTaskCount                 = 0;

	private DefaultComboBoxModel<String>                profileComboModel;

	private boolean                         backupInProgress                 = false;

	private JMenuItem                       addFileMenuItem;

	private JMenuItem                       addFolderMenuItem;

	private FileDiffReportDialog   dataDiffDialog;

	private JProgressBar           progressBar;

	private TransferMonitor        transferMonitor                  = null;

	private int                    refreshCount                     = 0;

	private boolean                firstDisplay                     = true;

	private DefaultMutableTreeNode rootNode                         = null;

	private JTextField             pathField                        = null;

	private JPasswordField         passwordField;

	private JPasswordField         confirmPasswordField;

	private JPasswordField         passwordField2;

	private JTextField             profileNameField;

	private JTextField             profileNameField2;

	String                         secondaryServerUrl;

	private JTextField                     intervalField;
	String                          macServiceName;

	private String                         emptyText      = "";


	
	/**
	 * Backs up the selected entry using a temporarily adjusted profile. The profile file is restored afterwards.
	 * @param fileInClient The file selected by the user.
	 */
	private void backupFolderInBackground(	final File topLevelFolderForSelectedEntry, final File fileInClient,
									final boolean recursive, final BackupSelectionEntry plugesqlInc) {
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());
		final File profileFile = profile.getProfileFile();
		final File tempCopy = new File(profileFile.getAbsoluteFile() + ".copy");

		// Keep a copy of the profile file so that it can be restored at the end.

		try {
			CommonUtils.copyFile(profileFile, tempCopy);
		} catch (IOException iox) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to copy " + profileFile.getAbsolutePath()
					+ " to " + tempCopy.getAbsolutePath());
		}
		final int oldDirection = profile.getDirection();
		final boolean oldDeletion = profile.isDeleteFromServer();
		final long lmdForProfile = profileFile.lastModified();
		final boolean oldUseVSS = profile.isUseVss();

		if (plugesqlInc != null) {
			profile.getIncludedObjects().add(plugesqlInc); // Make sure the plugin's entry is included.
		}

		profile.setDirection(2);
		profile.setDeleteFromServer(false);
		profile.setUseVss(false);
		profile.save(false);

		// Set backup to not delete files from client
		profile.setDeleteFilesAfterBackup(false);
		profile.setRestoringSelectedFolder(true);

		try {
			startBackup(fileInClient, topLevelFolderForSelectedEntry, recursive, false, false, true);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + t.getMessage());
			return;
		} finally {
			if (!profileFile.delete()) { // unable to delete original profile. Something is wrong.
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to delete original profile file. Cannot rename " + tempCopy.getAbsolutePath() + " to "
						+ profileFile.getAbsolutePath());
			} else { // Now that the original profile file has been deleted, rename the temp file to original name
				tempCopy.renameTo(profileFile);
				profileFile.setLastModified(lmdForProfile);
			}
			// Set the direction field back to what it was.
			this.backupDirectionCombo.setSelectedIndex(oldDirection);
			this.updateScheduleControls();
			this.deleteFromServerBox.setSelected(oldDeletion);
			this.vssBox.setSelected(oldUseVSS);
			this.saveButton.setEnabled(false);

			this.setIdleState(true, false);
		}
	}

	private TransferStatus runBackupProfile(	final ClientProfile2 selectedProfile, final File clientFile,
						final File topLevelFolderForSelectedEntry, final RestoreOptions params, final RestorePlugin plugesqlSrv) {

		if (this.promptToSaveChanges(false) > 0) // did user abort?
			return new TransferStatus();

		final BackupRunner backupRunner = new BackupRunner(this);
		final String profileName = this.getSelectedProfileName();

		backupRunner.interactive = true;

		if (selectedProfile.isValid()) {
			if (!selectedProfile.acquireLock(true)) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to lock profile " + selectedProfile.getProfileName());

				final File lockFile = selectedProfile.getLockFile();

				if (lockFile.lastModified() >= System.currentTimeMillis() - 10800000L) { // Lock file is recent, not old
					this.displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new TransferStatus();
				}

				final String question = LocalizedManager.getInstance().getPatternMessage("ERROR_LOCKED_PROF",
						CommonUtils.formatDateAndTime(lockFile.lastModified()));

				final boolean keepTrying = this.askYesNo(question); // Lock file is over 3 hours old. Ask user what to do.
				if (!keepTrying) { // User asked to quit
					return new TransferStatus();
				}
			}

			final StringBuffer errorReason = new StringBuffer();
			final TransferStatus ts = backupRunner.restoreFolder(selectedProfile,
						topLevelFolderForSelectedEntry, clientFile, params, errorReason, plugesqlSrv);
			if (!ts.isActive()) {
				this.displayError(errorReason.toString());
			}

			// Release lock on profile file.
			if (!selectedProfile.releaseLock()) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
						+ "Unable to release profile lock for: " + selectedProfile.getProfileName());
			}

			return ts;

		} else {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + profileName + " is NOT a valid profile");
			this.displayError(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_READ_PROFILE"));
			return new TransferStatus();
		}
	}

	// Runs the profile on a separate thread while the wait cursor is shown
	private void runBackupInBackground(	final ClientProfile2 selectedProfile, final File clientFile,
						final File topLevelFolderForSelectedEntry, final RestoreOptions params, final RestorePlugin plugesqlSrv) {

		CommonUtils.setWaitCursor(this, true);

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				MainFrame.this.runBackupProfile(selectedProfile, clientFile, topLevelFolderForSelectedEntry, params, plugesqlSrv);
				CommonUtils.setWaitCursor(MainFrame.getInstance(), false);
			}
		};
		new Thread(someRunnable).start();
	}

	private void showBlockAnalysis() {
		final TreePath path = this.backupTree.getSelectionPath();
		final BlockAnalysisDialog dialog = new BlockAnalysisDialog(this.getTreeFile(path));
		dialog.setLocationRelativeTo(MainFrame.getInstance());

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				MainFrame.this.generateDataDiff(path, dialog);
			}
		};
		new Thread(someRunnable).start();

		dialog.setVisible(true);
	}

	private void generateDataDiff(final TreePath path, final AnalysisView theView) {
		if (path == null) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("PROMPT_4_DATA_DIFF_REP"));
			return;
		}

		final BackupRunner base = new BackupRunner(this);
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());

		final File fileOnClient = this.getTreeFile(path);
		final File topFolder = new File(path.getPath()[1].toString());
		try {
			base.analyzeBlocks(profile, fileOnClient, topFolder, this.destinationField.getText(),
									theView, profile.getEncryptionKey());
		} catch (ProfileFetchException iox) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + iox.getMessage());
			theView.displayError(iox.getMessage());
		}
	}

	/**
	 * Builds a report of the differences between what is on the client and what is on the server.
	 * @throws IOException if the report cannot be generated
	 */
	private void generateFileDiffReport() throws IOException {
		final TreePath path = this.backupTree.getSelectionPath();
		if (path == null) {
			CommonUtils.showError(this, LocalizedManager.getInstance().getMessage(
									"PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;
		}

		File clientFolder = null;
		String topLevelFolderName = null;

		if (path.getPath() != null && path.getPath().length > 1) {
			clientFolder = this.getTreeFile(path);
			topLevelFolderName = path.getPath()[1].toString();
		}

		final MainFrame me = this;
		final ClientProfile2 profile = new ClientProfile2(this.getSelectedProfileName());

		final FileDiffReporter2 theView = new FileDiffReporter2() {
			@Override
			public void displayStatus4FileDiffReport(final String statusMessage) {
				MainFrame.this.displayStatus(statusMessage);
			}

			@Override
			public void finishingFileDiffReport(final File reportFile) {
				MainFrame.this.openFile(reportFile);
			}

			@Override
			public String getLangSpecificResource(final String path) {
				return new LocalizedResourceResolver().localizeResource(path);
			}

			@Override
			public int getPreferredHostIndex() {
				return MainFrame.this.pendingTaskCount;
			}

			@Override
			public String getSelFilterFromServer() {
				return MainFrame.this.emptyText;
			}

			@Override
			public boolean isAborted() {
				return MainFrame.this.dataDiffDialog.isAborted();
			}
		};

		final FileDiffReporter dr = new FileDiffReporter(profile, clientFolder, topLevelFolderName,
								theView, this.dataDiffDialog.isSkipMatchedFiles());

		dr.generateReport();
	}

	public void startFileDiffTask() {
		// Put the mouse pointer to wait
		CommonUtils.setWaitCursor(this.dataDiffDialog, true);

		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					if (!MainFrame.this.profileExistsOnServer()) {
						CommonUtils.showError(
												MainFrame.getInstance(),
												LocalizedManager.getInstance().getMessage(
																		"ERROR_NO_PROFILE_FILE_DIFF"));
					} else
						MainFrame.this.generateFileDiffReport();
				} catch (final IOException ex) {
					CommonUtils.showError(MainFrame.getInstance(), LocalizedManager.getInstance()
											.getPatternMessage("ERROR_UNABLE_2RUN_FILE_DIFF", ex.getMessage()));
				}

				CommonUtils.setWaitCursor(MainFrame.this.dataDiffDialog, false);

				MainFrame.this.dataDiffDialog.setVisible(false);
				MainFrame.this.dataDiffDialog.dispose();
				MainFrame.this.dataDiffDialog = null;
			}
		};
		new Thread(someRunnable).start();
	}

	void runOneTimeTasks() {
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Running OneTimeTasks");
		
		if (OsDetector.isMac()) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Checking if service path is correct");
			if(!checkServicePaths()) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Service paths are correct. Returning");
				return;
			}
			// Paths need attention; register the service again if the override file is present
			final File overrideServiceFileOnMac = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "registerServiceOnMac.txt");
			if(overrideServiceFileOnMac.exists()) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Registering service again because registerServiceOnMac.txt file found");
				onSchedulerMenuSelected(false, addFileMenuItem.getText());
				overrideServiceFileOnMac.delete(); // One time
				return;
			}
		}
		
		if (this.backupInProgress) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Have to move data to Shared Folder");
			this.runDiskMoveTask();
			this.modifyMenuItem.setEnabled(false);
		} else if (OsDetector.isMac() && SyncrifyClient.getInstance().supportsPlatform(2)) {
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Checking if Mac Service is already registered");
			// On Mac, register the service, if not already registered.
			final boolean alreadyRegistered = ClientProfile.getInstance().isServiceRegistered();

			if (!alreadyRegistered) {
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "About to register Mac Service");
				onSchedulerMenuSelected(false, macServiceName);
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Mac Service Registered");
			}
		}
		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
				+ "Completing one time tasks");
	}

	protected boolean saveProfile(final boolean clearCachedData) {

		final String errorString = this.validateLoginInput();

		if (errorString != null) {
			CommonUtils.showError(this, errorString);
			return false;
		}

		final String profileName = this.getSelectedProfileName();
		final ClientProfile2 selectedProfile = new ClientProfile2(profileName);
		selectedProfile.setServerUrl(this.getServerUrl2(false));

		selectedProfile.setUserEmail(this.profileNameField2.getText().trim());
		selectedProfile.setPassword(new String(this.passwordField2.getPassword()));

		selectedProfile.getExcludedObjects().clear();
		selectedProfile.getExcludedObjects().addAll(this.excludedPaths);

		selectedProfile.getIncludedObjects().clear();
		selectedProfile.getIncludedObjects().addAll(this.includedFolders);

		selectedProfile.getPlugins().clear();
		selectedProfile.getPlugins().addAll(this.plugins);

		selectedProfile.setCompressFiles(this.compressCheckBox.isSelected());
		selectedProfile.setSendEmail(this.sendEmailCheckBox.isSelected());
		selectedProfile.setDeleteFromServer(this.deleteFromServerBox.isSelected());
		selectedProfile.setVersionsToKeep(this.versioningCheckBox.isSelected() ? 10000000 : 0);
		selectedProfile.setDirection(this.backupDirectionCombo.getSelectedIndex());
		selectedProfile.setUseVss(this.vssBox.isSelected());
		selectedProfile.setEmailRecipients(this.pathField.getText());

		selectedProfile.setBackupType(this.advancedOptionsPanel.a());
		selectedProfile.setTimeZoneOffset(this.advancedOptionsPanel.c());
		selectedProfile.setEmailFlag(this.advancedOptionsPanel.b());
		selectedProfile.setCreator(this.advancedOptionsPanel.f());

		// Delete files option
		selectedProfile.setDeleteFilesAfterBackup(this.advancedOptionsPanel.e());

		// Rename option
		selectedProfile.setDetectFileRename(this.advancedOptionsPanel.g());

		// Skip newer option
		selectedProfile.setSkipNewer(this.advancedOptionsPanel.h());

		// Save scheduler data
		if (SyncrifyClient.getInstance().supportsPlatform(15)) {
			if (this.frequencyCombo.getSelectedIndex() == 0) {// If daily
				selectedProfile.setSchedulingType(1);
				selectedProfile.setSchedulerDays(	this.encryptionBox.isSelected(),
													this.encryptBox.isSelected(),
													this.compressCheckBox2.isSelected(),
													this.deleteOrphansCheckBox.isSelected(),
													this.openOnStartupBox.isSelected(),
													this.compressBox.isSelected(),
													this.deleteOldBox.isSelected());
				selectedProfile.setSchedulerTime(	Integer.parseInt(this.folderComboBox.getSelectedItem().toString()),
													Integer.parseInt(this.endHourCombo.getSelectedItem().toString()));
			} else if (this.frequencyCombo.getSelectedIndex() == 1) { // If Every
				if (!CommonUtils.isInt(this.intervalField.getText())) {
					this.intervalField.setText("0");
				}
				selectedProfile.setSchedulingType(2);
				selectedProfile.setSchedulerMinutes(Integer.parseInt(this.intervalField.getText()));
			} else if (this.frequencyCombo.getSelectedIndex() == 2) { // On Demand
				selectedProfile.setSchedulingType(3);
			}
		} else {
			selectedProfile.setSchedulingType(3);
		}

		if (this.encryptionCheckBox.isSelected()) {
			final String s1 = new String(this.passwordField.getPassword());
			final String s2 = new String(this.confirmPasswordField.getPassword());
			if (!s1.equals(s2)) {
				CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_NO_MATCH"));
				return false;
			}
			if (s1.trim().length() == 0) {
				CommonUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
				return false;
			}
			selectedProfile.setEncryptionKey(s1);
		} else {
			selectedProfile.setEncryptionKey("");
		}

		LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
						+ "Plugin size: " + this.plugins.size());

		// Save the profile file locally.
		selectedProfile.save(clearCachedData);
		selectedProfile.isRunDue(this.pendingTaskCount, 0L);

		// Upload the profile file to server
		try {
			new SyncriServerClient().uploadProfile(selectedProfile);

		} catch (final IOException iox) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. "
							+ iox.getMessage());
		}

		new SyncriServerClient().clearRwp(selectedProfile, false, true);

		// Disable Save button
		this.saveButton.setEnabled(false);

		if (this.backupInProgress) {
			CommonUtils.setWaitCursor(this, true);

			ClientEnvironment.getInstance().copyDataToWindowsShared();

			this.backupInProgress = false;

			CommonUtils.setWaitCursor(this, false);
		}
		this.connectAndFetchQuota(true);

		return true;
	}

	/**
	 * @return Zero if we can continue. One is user choose not to continue. If the user was prompted to save and could
	 *         not save, then two is returned.
	 */
	private int promptToSaveChanges(final boolean clearCachedData) {
		if (this.saveButton.isEnabled()) {

			final String msg = LocalizedManager.getInstance().getMessage("PROMPT_TO_SAVE_PROF");
			if (!this.askYesNo(msg)) {
				return 1;
			} else if (!this.saveProfile(false)) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Look through node list and find the node whose value matches the passed file name.
	 */
	private BackupTreeNode findNodeByName(final List<BackupTreeNode> nodes, final String filePath) {
		if (filePath == null) {
			return null;
		}
		final File f = new File(filePath);
		final String fileName = f.getName();

		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).toString().equals(fileName)) { // If name matches
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Sends the backup log to the server if the server settings ask for it.
	 */
	private void sendBackupLog(	final long jobID, final File backupLogFile, final int totalBackupStorage,
								final long totalBackupStorageTime) {
		final BackupRunner client = new BackupRunner(null);

		final String serverUrl = this.getServerUrl2(true);
		final ServerSettings sInfo = client.getServerSettings(serverUrl);

		// Send the log only if the server says the file must be saved.
		if (sInfo != null && sInfo.getSaveClientBackupLog()) {
			client.uploadBackupLog(	this.profileNameField2.getText().trim(), this.profileNameField.getText(), jobID, serverUrl,
						backupLogFile, totalBackupStorage, totalBackupStorageTime);
		}
	}

	private void loadAppIcon() {
		// Icon
		String imagePath = "images/appicon.gif";
		imagePath = "images/logo64.png";
		final File appImage = new File(imagePath);
		if (appImage.exists()) {
			try {
				this.setIconImage(new ImageIcon(appImage.getAbsolutePath()).getImage());
				return;
			} catch (final Throwable t) {
				// Don't care. find it other way
			}
		}

		try {
			this.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
		} catch (final Throwable t) {
		}
	}

	@Override
	public void setLogFile(final File logFile) {
		this.backupLogFile = logFile;
	}

	private void startStatusViewer() {
		
		if (!(OsDetector.isWindows() || OsDetector.isMac())) {
			LoggingFW.log(20000, this, "Skipping status viewer. OS: " + OsDetector.getOsName());
			return;
		}
		if (ClientBranding.getInstance().isStatusViewerDisabled()) {
			LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
							+ "Status viewer is disabled");
			return;
		}
		
		final Runnable someRunnable = new Runnable() {
			@Override
			public void run() {
				launchStatusViewer();
			}
		};
		new Thread(someRunnable).start();
	}
	
	private void launchStatusViewer() {
		if (!SyncrifyClient.getInstance().supportsPlatform(15)) {
			return;
		}

		if (JobStatusDialog.isNotRunning()) {
			return;
		}
		final File skipSV = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "SkipSV.dat");
		if (skipSV.exists()) { // Don't open the Status Viewer
			return;
		}

		final File fileInSVLibsFile = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "svLibs",
							ClientEnvironment.clientJarName);
		final File fileInReqLibsFile = new File(ClientEnvironment.getInstance().getConfigFolderPath() + "reqLibs",
							ClientEnvironment.clientJarName);

		if (!fileInReqLibsFile.exists()) {
			LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
							+ ClientEnvironment.clientJarName + " not found in reqLibs. Cannot spawn status viewer.");
			return;
		}

		if (fileInSVLibsFile.exists()) {
			if (fileInSVLibsFile.lastModified() < fileInReqLibsFile.lastModified()) {
				try {
					CommonUtils.copyFile(fileInReqLibsFile, fileInSVLibsFile);
				} catch (final IOException iox2) {
					LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
									+ "Unable to copy " + fileInReqLibsFile + " to " + fileInSVLibsFile
									+ ". Will run an older version. " + iox2.getMessage());
				}
			}
		} else { // Does not exists, copy right now
			try {
				if(!fileInSVLibsFile.getParentFile().exists()) {
					fileInSVLibsFile.getParentFile().mkdirs();
				}
				CommonUtils.copyFile(fileInReqLibsFile, fileInSVLibsFile);
			} catch (final IOException iox2) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix()
								+ "Unable to copy " + fileInReqLibsFile + " to " + fileInSVLibsFile
								+ ". Cannot spawn status viewer. " + iox2.getMessage());
				return;
			}
		}

		String systemProperty = "-DsomeValue=1";
		if(System.getProperty("syncrify.custom.home") != null) {
			systemProperty = "-Dsyncrify.custom.home=" + System.getProperty("syncrify.custom.home");
		}
		
		ProcessRunner pRunner;
		if (OsDetector.isMac()) {
			final File statViewerOnMac = new File(System.getProperty("java.launcher.path", ""), "SyncrifyStatV");
			String cmdString[];
			if(statViewerOnMac.exists()) {
				cmdString = new String[1];
				cmdString[0] = statViewerOnMac.getAbsolutePath();
				LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
								+ "Mac launcher for StatV found at "+ statViewerOnMac.getAbsolutePath());
			} else {
				LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix()
						+"Unable to find SyncrifyStatV on Mac. "
								+ "Expected file name: "+statViewerOnMac
								+ ". Will attempt to run using installed JRE.");
				cmdString = new String[] { ClientEnvironment.getInstance().getJvmPath(), systemProperty, 
						"-Dapple.awt.UIElement=true", "-jar", fileInSVLibsFile.getAbsolutePath(), "-statViewer" };
			}
			
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
			+ "Spawning status viewer: " + CommonUtils.join(cmdString, ", "));
			pRunner = new ProcessRunner();

			if (pRunner.startDetached(cmdString, null)) {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
								+ "Successfully launched StatViewer");
			}
		} else {
			final String cmdString[] = { ClientEnvironment.getInstance().getJvmPath(), systemProperty, "-jar", fileInSVLibsFile.getAbsolutePath(), "-statViewer" };
			LoggingFW.log(10000, "SyncrifyClientSwing", ClientContext.getInstance().getLogPrefix()
					+ "Spawning status viewer: " + CommonUtils.join(cmdString, ", "));
			pRunner = new ProcessRunner();
			if (pRunner.startDetached(cmdString, null)) {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix()
						+ "Successfully launched StatViewer");
			}
		}
	}
}
