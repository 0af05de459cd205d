/*
 * Runs the SyncriBox tray application. launchApp takes a per-user pid lock, sets system
 * properties, starts the status server on its own thread and checks the macOS launchd entry before
 * starting JavaFX. start then loads the login window, stored credentials and server config, and
 * either begins backup or shows the login window. The AWT tray icon and menu are built on the
 * Swing thread and send clicks back to the JavaFX thread through Platform.runLater. connectAndSync
 * and saveCredentials validate a login against the server, then fetch config and restart syncing.
 * config is read on both the JavaFX and AWT threads.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.MacLaunchdService;
import com.velronia.syncrify.client.SyncrifyStatusServer;
import com.velronia.syncrify.client.SyncriBoxSetup;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.util.AuthConfig;
import com.velronia.syncrify.util.ClientBranding;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import app.util.OsDetector;
import web.BuildInfo;

/**
 * Serves as both the JavaFX application and the viewer and backup-watcher for the controller and
 * executor; getInstance returns the first object whose start method ran.
 */
public class SyncriBoxMain extends Application implements BackupWatcher, SyncriBoxViewer {
	private static final Object logSource = "SyncriBoxMain";

	/**
	 * Claims a system wide lock by writing a pid file for the current user.
	 */
	private static boolean claimInstanceLock() {

		String userName = System.getProperty("user.name");
		// The user name makes the lock per account: a user named user1 gets sboxp_user1.pid, so
		// two accounts on one machine can each run a copy. launchApp treats a false result as
		// another instance already running and quits.
		String pidFileName = "sboxp_" + userName + ".pid"; // different instance of this file is written for each
															// user.

		return ClientEnvironment.getInstance().writePidFile(pidFileName);
	}

	private static SyncriBoxMain instance = null;

	public static SyncriBoxMain getInstance() {
		return instance;
	}

	public static void launchApp(String[] args) {
		if (!claimInstanceLock()) {
			System.out.println("Attempting to run a second instance. Will quit.");
			return;
		}

		// These are set before the status server thread and the JavaFX launch, so code started
		// from either sees them.
		System.setProperty("disable.eventviewer.logging", "true");
		System.setProperty("ignore.file.ownership.during.restore", "true");
		System.setProperty("velronia.http.user.agent", "SyncriBox");

		sendStartupEvent();

		// If running on macOS, ensure that launchd is installed and in place.
		ensureLaunchdRegistered();

		// Application.launch blocks until the JavaFX runtime exits and calls start on a new
		// SyncriBoxMain object, so the static setup above runs once per process.
		Application.launch(SyncriBoxMain.class, args);

	}

	/**
	 * main launches JavaFX straight after echoing its arguments. It skips the pid lock, the system
	 * properties, the startup event and the launchd check that launchApp performs.
	 */
	public static void main(String[] args) {
		if (args != null) {
			for (String oneArg : args) {
				System.out.println("Arg: " + oneArg);
			}
		}

		launch(args);
	}

	private static void ensureLaunchdRegistered() {
		if (!OsDetector.isMac()) {
			return;
		}

		// If nothing is installed, install it
		SyncriBoxSetup registerar = new SyncriBoxSetup();
		// Decision order: no plist means a fresh install; a plist with no executable path is left
		// as is; otherwise the entry is verified, and a failed check calls installService with
		// false and then true to replace it.
		if (!registerar.getPlistFile().exists()) {
			registerar.installService(true);
			return;
		}

		// Check whether the file is referring to the current jar
		String clPath = registerar.getExecutableName(MacLaunchdService.ServiceKind.SyncriBox);
		if (clPath == null || clPath.isEmpty()) {
			// nothing found. Nothing to do
			return;
		}

		if (!registerar.verifyInstalled()) {
			LoggingFW.log(30000, logSource,
					"SyncriBox launchd was referring to incorrect path. Will attempt to fix it. "
							+ registerar.getErrorMessage());

			// Reinstall
			registerar.installService(false);
			registerar.installService(true);
		}

	}

	public static void showMessage(String title, String msg) {
		GlobFx.showMessage(title, msg);
	}

	private static void sendStartupEvent() {
		// Runs in a separate thread so that GUI initialization is not delayed.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The status server is created through getInstance with port 54110 and the
				// SyncriBox type on a plain thread; launchApp does not wait for it.
				SyncrifyStatusServer.getInstance(54110, SyncrifyStatusServer.ServerType.SYNCBRIBOX);
			}
		};

		Thread thread = new Thread(task);
		thread.start();
	}

	private AuthConfig config; // server configuration
	private SyncriBoxController controller;
	private SyncriBoxCredentials credentials; // gets credentials from UI
	private SyncriBoxExecutor executor;
	/**
	 * True only when start found stored credentials. While it is false, a successful
	 * saveCredentials also fetches the server config and enables saving in the controller.
	 */
	private boolean credentialsSaved;
	/**
	 * These are swapped on the tray icon by showIdleStatus and showBusyStatus; idleIcon is also
	 * the first tray image.
	 */
	private ImageIcon idleIcon, busyIcon;
	private Properties properties;
	private Scene scene;
	private Stage stage;

	private SystemTray systemTray;

	private TrayIcon trayIcon;

	/**
	 * Created in setupSystemTray. updateTitle relabels it whenever config is set, so it must exist
	 * before updateTitle runs with a non-null config.
	 */
	private MenuItem openMenuItem;

	public SyncriBoxMain() {
	}

	public String getExecutorStatus() {
		if (executor == null) {
			return "Executor is dead";
		} else {
			return executor.describeWatchedFiles();
		}
	}

	@Override
	public String getPassword() {
		if (config == null) {
			return null;
		} else {
			return config.getEncPassword();
		}
	}

	private File getConfigFile() {
		// loadProperties and saveProperties both use this, so they read and write the same
		// sboxConfig.xml in the client's config folder.
		return new File(ClientEnvironment.getInstance().getConfigFolderPath(), "sboxConfig.xml");
	}

	@Override
	public void shutdownOrHide(boolean quit) {
		if (quit) {
			// Platform.exit stops only the JavaFX runtime. The icon is then removed from the AWT
			// system tray, and System.exit(0) ends the whole process.
			Platform.exit();

			// Remove the AWT tray icon before exiting
			systemTray.remove(trayIcon);
			System.exit(0);
		} else {
			// With quit false the stage is only hidden. Implicit exit is turned off in start, so
			// the app keeps running in the tray.
			stage.hide();
		}
	}

	/**
	 * Validates the credentials and, if the folder selection changed, restarts
	 * synchronization with the given folders.
	 */
	@Override
	public void connectAndSync(String server, String uid, String pwd, List<FolderItem> folderNames,
			boolean folderSelectionChanged) {
		// Validation may replace the password in creds with a delegated token. When a token is
		// issued, the creds passed to startSync below carry the token rather than the typed
		// password.
		SyncriBoxCredentials creds = new SyncriBoxCredentials();
		creds.setServerUrl(server);
		creds.setUid(uid);
		creds.setPwd(pwd);
		String errorMsg = validateCredentials(creds);
		if (errorMsg != null) {
			// Any validation failure shows the generic auth-failed text here, not the specific
			// message from validateCredentials.
			showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"),
					LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
			return;
		}

		// Fetch configuration from server
		if (config == null) {
			// Config is fetched only when none is loaded yet. A null result leaves config null and
			// the steps below still run.
			config = new SyncriServerClient().fetchServerConfig(creds);
		}

		// Hide stage regardless of whether the call succeeds.
		stage.hide();

		// If the selection of check boxes has not changed, no need to reset the backup
		if (!folderSelectionChanged) {
			return;
		}

		// Save credentials for the next run
		SyncriBoxLoginStore.getInstance().setLogin(uid);
		// Start file synchronization
		startSync(folderNames, creds);
		// Persists the server's app folder name into sboxConfig.xml; with a null config this only
		// logs a warning.
		updateConfigFolderName();
	}

	@Override
	public void saveCredentials(String server, String uid, String pwd) {
		// Uses the same validation as connectAndSync, but a failure shows the specific error
		// message, and success never starts syncing.
		SyncriBoxCredentials creds = new SyncriBoxCredentials();
		creds.setServerUrl(server);
		creds.setUid(uid);
		creds.setPwd(pwd);
		String errorMsg = validateCredentials(creds);
		if (errorMsg == null) {
			showMessage(LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"),
					LocalizedManager.getInstance().getMessage("STS_CONN_SUCCESS"));
			// Only on first-time setup does a successful check fetch the server config. The app's
			// home folder, chosen by the config's folder name, is then added as a static folder,
			// saving is enabled and the window is retitled. If the fetch returns null, none of
			// this happens.
			if (credentialsSaved == false) {
				config = new SyncriServerClient().fetchServerConfig(creds);
				if (config != null) {
					controller.addStaticFolder(executor.getHomeFolder(config.getAppFolderName()).getAbsolutePath());
					controller.enableSaving();
					updateTitle();
				}
			}
		} else {
			showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), errorMsg);
		}
	}

	private void loadProperties() {
		// A fresh Properties object is assigned even when the file is missing or unreadable, so
		// properties is non-null afterwards; updateConfigFolderName relies on that.
		properties = new Properties();

		File propFile = getConfigFile();

		if (propFile.exists()) {
			try {
				properties.loadFromXML(new FileInputStream(propFile));
			} catch (Exception e) {
				LoggingFW.log(40000, this,
						"Unable to read " + propFile + ", Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs a backup of the given folders, or a full backup if either path is
	 * missing.
	 * 
	 * @param tlf
	 * @param deeperPath
	 * @return an error message, or null on success
	 */
	public String runManualBackup(String tlf, String deeperPath) {
		// Worked cases: if either tlf or deeperPath is null or empty, a full backup is forced and
		// null is returned. tlf " /data " is trimmed to /data, which must exist. It is checked
		// before deeperPath, so when both are missing only the TLF error is returned.
		if (executor == null) {
			LoggingFW.log(40000, this, "Wanted to run manual backup but the executor is null");
			return "The Executor is null";
		}

		// The parameters for backup are missing
		if (tlf == null || tlf.isEmpty() || deeperPath == null || deeperPath.isEmpty()) {
			executor.forceFullBackup();
			return null;
		}

		File tlfFile = new File(tlf.trim());
		File deeperFile = new File(deeperPath.trim());
		if (!tlfFile.exists()) {
			return "[TLF - not found] " + tlfFile.getAbsolutePath() + " not found";
		}

		if (!deeperFile.exists()) {
			return "[Deeper - not found] " + deeperFile.getAbsolutePath() + " not found";
		}

		executor.runBackup(tlfFile, deeperFile, false);
		return null; // no error
	}

	protected void openSyncFolder() {
		// Nothing happens until both a server config and an executor exist, because the folder to
		// open comes from the config's app folder name.
		if (config == null || executor == null) {
			return;
		}

		File selectedFile = executor.getHomeFolder(config.getAppFolderName());
		if (selectedFile == null) {
			return;
		}

		// Desktop.open hands the folder to the OS file browser. An IOException is only logged, so
		// tray clicks that reach here do not throw.
		Desktop desktop = Desktop.getDesktop();
		try {
			desktop.open(selectedFile);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to open " + selectedFile + " for browsing. " + e.getMessage());
		}
	}

	/**
	 * Called from startSync. Stopping first lets the new credentials reach the profile before
	 * startBackup starts the executor again.
	 */
	private void restartExecutor() {
		// First try and stop the executor
		if (executor != null) {
			executor.stop();
			executor.updateProfileCredentials(credentials);
		}

		startBackup();
	}

	private void saveProperties() {
		File propFile = getConfigFile();

		try {
			OutputStream out = new FileOutputStream(propFile);
			// The XML is written as UTF-8 with a fixed comment; a failure to write is only logged.
			properties.storeToXML(out, "File used by SyncriBox", "UTF-8");
		} catch (Exception ex) {
			LoggingFW.log(40000, this,
					"Unable to save " + propFile + ". Error: " + ex.getMessage());
		}
	}

	private void setupSystemTray() {
		try {
			Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
			// If the platform has no system tray, the method returns before creating any icon, and
			// systemTray and trayIcon stay unset.
			if (!SystemTray.isSupported()) {
				 return;
			}
			systemTray = SystemTray.getSystemTray();

			// When idleIcon is null the TrayIcon gets a null image and a placeholder tooltip.
			if (idleIcon != null) {
				trayIcon = new TrayIcon(idleIcon.getImage());
			} else {
				trayIcon = new TrayIcon(null, "Tray icon is null");
			}
			ActionListener showBackupFolder = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openSyncFolder();
				}
			};
			// The icon's own action and the bold Open menu item both call openSyncFolder.
			trayIcon.addActionListener(showBackupFolder);

			MenuItem openItem = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_CONFIGURE"));
			openItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showMainWindow();
				}
			});

			MenuItem sendReceiveFileItem = new MenuItem(
					LocalizedManager.getInstance().getMessage("PPM_SEND_RECEIVE_FILES"));
			sendReceiveFileItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openPublicLinkDialog();
				}
			});

			// Font.decode(null) gives the default font; its bold version marks Open as the main
			// entry of the menu.
			Font defaultFont = Font.decode(null);
			Font boldFont = defaultFont.deriveFont(Font.BOLD);
			openMenuItem = new MenuItem(LocalizedManager.getInstance().getMessage("BTN_OPEN"));
			openMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openSyncFolder();
				}
			});
			// updateTitle is called here only after openMenuItem exists, because with a config it
			// relabels that item.
			if (config != null) {
				updateTitle();
			}
			openMenuItem.setFont(boldFont);

			MenuItem exitItem = new MenuItem(LocalizedManager.getInstance().getMessage("MENU_EXIT"));
			exitItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					shutdownOrHide(true);
				}
			});

			// Add components to pop-up menu
			PopupMenu popup = new PopupMenu();
			// Menu order: Open (bold), send/receive files, configure, a separator, then exit.
			popup.add(openMenuItem);
			popup.add(sendReceiveFileItem);
			popup.add(openItem);
			popup.addSeparator();
			popup.add(exitItem);

			trayIcon.setPopupMenu(popup);
			systemTray.add(trayIcon);
		} catch (Exception e) {
			// A failure while building the tray is only printed to standard output. It runs on the
			// Swing thread, so it does not stop start.
			System.out.println("Unable to init system tray. " + e.getMessage());
		}
	}

	@Override
	public void showIdleStatus() {
		// The TrayIcon is an AWT component, so its updates are queued on the AWT event thread
		// whichever thread reports the status.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				trayIcon.setImage(idleIcon.getImage());
				trayIcon.setToolTip(LocalizedManager.getInstance().getMessage("LBL_STATUS_IDLE"));
			}
		});
	}

	@Override
	public void showBusyStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				trayIcon.setImage(busyIcon.getImage());
				// Without a config, the STS_PROCESSING pattern is filled with an empty string;
				// otherwise it gets the app folder name.
				if (config == null) {
					trayIcon.setToolTip(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", ""));
				} else {
					trayIcon.setToolTip(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING",
							config.getAppFolderName()));
				}
			}
		});
	}

	@Override
	public boolean verifyPassword(String pwdInProfile) {
		if (config == null) {
			LoggingFW.log(30000, this, "Wanted to confirm encpass but conf is null");
			return true; // Can't confirm, so let them in
		}
		return config.getEncPassword().equals(pwdInProfile);
	}

	private void refreshSharedFolders() {
		// Shared projects need complete credentials and an active profile; without them nothing is
		// fetched.
		if (credentials == null || credentials.isComplete() == false) {
			return;
		}

		ClientProfile2 theProfile = executor.getActiveProfile();
		if (theProfile == null) {
			return;
		}

		String updatedSharedProjPath = null;
		String sharedFolderPath = theProfile.getSharedProjectPath();
		// fetchSharedProjects gets the current path and returns a new path or null. A null result
		// leaves the profile as it was.
		updatedSharedProjPath = controller.fetchSharedProjects(credentials.getServerUrl(), credentials.getUid(),
				credentials.getPwd(), sharedFolderPath);

		// Automatically enable shared projects.
		if (updatedSharedProjPath != null) {
			theProfile.setSharedProjectsEnabled(true);
			theProfile.setSharedProjectPath(updatedSharedProjPath);
			theProfile.save(false);
		}

		// Ensure that icons are applied
		if (theProfile.getSharedProjectPath() != null && theProfile.getSharedProjectPath().length() > 0) {
			File shFolder = new File(theProfile.getSharedProjectPath());
			File iniFile = new File(shFolder, "desktop.ini");
			if (iniFile.exists() == false) {
				executor.applySharedProjectIcon(shFolder);
			}
		}

	}

	@Override
	public void setConfig(AuthConfig aConfig) {
		config = aConfig;
	}

	private void updateTitle() {
		// Example: with a config whose app folder name is Docs, the title becomes Docs, then " -
		// ", then the build version string. The Open item becomes the BTN_OPEN text plus " Docs".
		// Without a config, the branded app title is used and the menu item is left as is.
		String version = " - " + BuildInfo.getInstance().getVersionString();
		if (config == null) {
			stage.setTitle(ClientBranding.getInstance().getAppTitle("SyncriBox") + version);
		} else {
			stage.setTitle(config.getAppFolderName() + version);
			openMenuItem.setLabel(
					LocalizedManager.getInstance().getMessage("BTN_OPEN") + " " + config.getAppFolderName());
		}
	}

	@Override
	public void showError(String caption, String msg) {
		// The localized LOG_ERROR text goes first, then the caller's caption and message.
		GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), caption, msg); // update ui
	}

	private void showMainWindow() {
		// Tray listeners run on the AWT event thread, so the window work is moved onto the JavaFX
		// thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showWindowNow();
			}
		});
	}

	private void showPublicLinkDialog() {
		try {
			// Without complete credentials the main window is shown instead, so that a login can
			// be entered.
			if (credentials == null || credentials.isComplete() == false) {
				showMainWindow();
				return;
			}

			SendReceiveStage dlg = new SendReceiveStage(credentials, config);
			dlg.showStage();
		} catch (IOException e) {
			String msg = e.getMessage();
			if (e.getCause() != null) {
				msg += ". Caused by: " + e.getCause().getMessage();
			}
			LoggingFW.log(40000, this,
					"Unable to open Public Link Dialog due to IOException: " + msg);
		}
	}

	protected void openPublicLinkDialog() {
		// Called from the tray menu on the AWT thread; the dialog is a JavaFX stage, so it is
		// built on the JavaFX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showPublicLinkDialog();
			}
		});
	}

	private void showWindowNow() {
		// Nothing happens before start has assigned the stage.
		if (stage != null) {
			if (executor != null) {
				ClientProfile2 aProfile = executor.getActiveProfile();
				if (aProfile != null) {
					// Add only static folders.
					List<BackupSelectionEntry> holders = aProfile.getIncludedNotExcluded();
					for (BackupSelectionEntry oneHolder : holders) {
						if (oneHolder.isForSharedProject()) {
							continue; // Do not add project roots
						}

						controller.addStaticFolder(oneHolder.getIncludedFileName());
					}
				}
			}

			// resetDirty runs after the folders are added. refreshSharedFolders may contact the
			// server before the window appears.
			controller.resetDirty();
			refreshSharedFolders();

			stage.show();
			stage.toFront();
		}

	}

	@Override
	public void start(Stage primaryStage) {
		try {
			// Only the first start call sets the static instance returned by getInstance.
			if (instance == null) {
				instance = this;
			}

			LoggingFW.log(10000, logSource, "Starting SyncriBox");
			stage = primaryStage;

			// Load properties from properties file, if it exists.
			LoggingFW.log(10000, logSource, "Loading properties");
			loadProperties();
			LoggingFW.log(10000, logSource, "Properties loaded");

			// With implicit exit off, hiding the last JavaFX window does not end the runtime. This
			// lets shutdownOrHide(false) keep the app alive in the tray.
			Platform.setImplicitExit(false);
			FXMLLoader loader = new FXMLLoader(getClass().getResource("SyncriBox.fxml"));
			LoggingFW.log(10000, logSource, "FXMLLoader initialized");

			Parent root = loader.load();
			controller = loader.getController();
			LoggingFW.log(10000, logSource, "Controller initialized");

			idleIcon = new SyncriServerClient().loadImageIcon("images/SyncriBoxTray.png");
			busyIcon = new SyncriServerClient().loadImageIcon("images/SyncriBoxTrayR.png");
			LoggingFW.log(10000, logSource, "Icons created");

			// Load stored credentials through the executor
			executor = new SyncriBoxExecutor(this);
			// Without stored credentials, placeholders with empty strings are created.
			// credentialsSaved then stays false, so saveCredentials handles the first setup.
			credentials = executor.loadCredentials();
			if (credentials == null) {
				LoggingFW.log(10000, logSource, "Credentials are null. Creating dummy credentials");
				credentials = new SyncriBoxCredentials();
				credentials.setPwd("");
				credentials.setServerUrl("");
				credentials.setUid("");
				credentialsSaved = false;
			} else {
				LoggingFW.log(10000, logSource, "Assigning credentials to executor");
				executor.setCredentials(credentials);
				credentialsSaved = true;
			}

			LoggingFW.log(10000, logSource, "Setting viewer in controller");
			controller.setViewer(this); // update ui

			// A missing or empty server URL is replaced by the branded default before the
			// controller gets its initial values.
			if (credentials.getServerUrl() == null || credentials.getServerUrl().isEmpty()) {
				credentials.setServerUrl(ClientBranding.getInstance().getServerUrl(""));
			}

			LoggingFW.log(10000, logSource, "Setting initial values for the controller");
			controller.setInitialValues(credentials.getServerUrl(), credentials.getUid(), credentials.getPwd());

			if (root == null) {
				LoggingFW.log(40000, this, "Root loaders' parent is null");
			}
			scene = new Scene(root, 500, 350); // update ui
			LoggingFW.log(10000, logSource, "Setting title");

			// updateTitle sets the title on stage, so it has to run after stage is assigned above.
			updateTitle();

			LoggingFW.log(10000, logSource, "Creating tray icon");
			// The same PNG used for the tray also becomes the window icon when the resource is
			// found.
			InputStream imageStream = this.getClass().getClassLoader()
					.getResourceAsStream("images/SyncriBoxTray.png");
			if (imageStream != null) {
				LoggingFW.log(10000, logSource, "Assigning tray icon");
				stage.getIcons().add(new Image(imageStream));
			}

			stage.setScene(scene);

			// Config is fetched only for complete credentials. A failed fetch is logged, leaves
			// config null and skips saving the folder name.
			if (credentials.isComplete()) {
				// Contact the server to get its configuration
				config = new SyncriServerClient().fetchServerConfig(credentials);
				if (config == null) {
					LoggingFW.log(40000, this, "Unable to fetch configuration from the server.");
				} else {
					LoggingFW.log(10000, logSource, "Updating Config XML with folder name");
					updateConfigFolderName();
				}
			}

			Runnable task = new Runnable() {
				@Override
				public void run() {
					LoggingFW.log(10000, logSource, "About to run app in tray");
					setupSystemTray();
				}
			};
			// Tray setup is queued on the AWT event thread, and start does not wait for it.
			SwingUtilities.invokeLater(task); // show in tray

			// Complete credentials start the backup at once, after getRwpParam is called on the
			// executor; otherwise the login window is shown.
			if (credentials.isComplete()) {
				LoggingFW.log(10000, logSource, "About to start backup the first time");
				if (executor != null) {
					executor.getRwpParam();
				}
				startBackup();
			} else {
				LoggingFW.log(10000, logSource, "About to show Window");
				showMainWindow();
			}

			// Initialize Patch Engine to check for updates.
			SyncriBoxPatcher.getInstance();
		} catch (Exception e1) {
			// Any exception during startup is logged, and start returns with whatever state was
			// set before the failure.
			LoggingFW.log(40000, this, "Unable to start " + e1.getMessage());
		}
	}

	private void startBackup() {
		if (credentials != null) {
			executor.start();
		}
	}

	private void updateConfigFolderName() {
		if (config == null) {
			LoggingFW.log(30000, this,
					"Wanted to update local configuration but conf returned from remote server is invalid.");
			return;
		}

		// The file is written only when the stored folder name differs, so repeated calls with the
		// same config do no disk writes.
		if (!properties.getProperty("sboxFolderName", "SomeInvalidNameThatShouldNeverOccur")
				.equals(config.getAppFolderName()) // if nothing found in properties, invalid would return, forcing
													// this to be saved
		) {
			properties.setProperty("sboxFolderName", config.getAppFolderName());
			saveProperties();
		}
	}

	private void startSync(List<FolderItem> folderNames, SyncriBoxCredentials creds) {
		// credentials is replaced before restartExecutor so the executor's profile gets the new
		// login, and the full backup is requested before the restart.
		credentials = creds;
		executor.updateFolders(folderNames, credentials);
		executor.forceFullBackup(); // This will start full sync
		restartExecutor();
	}

	private String validateCredentials(SyncriBoxCredentials creds) {
		SyncriServerClient cUtils = new SyncriServerClient();
		// First make sure that the server supports this version of SyncriBox.
		int serverBuild = cUtils.fetchBuildNumber(creds.getServerUrl());
		if (serverBuild == 0) {
			return LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT");
		} else if (serverBuild < 876) {
			return LocalizedManager.getInstance().getMessage("ERROR_FEATURE_NOT_SUPPORTED");
		}

		// go for delegated login. First get the delegated token. Then use it in
		// validate server.
		String pwdToken = cUtils.fetchDelegatedToken(creds.getServerUrl(), creds.getUid(), creds.getPwd());
		// When a delegated token is issued, it overwrites the password in the caller's creds
		// object, which connectAndSync then reuses.
		if (pwdToken != null) {
			creds.setPwd(pwdToken);
		}

		// If the delegated login succeed, the token will be used for validation.
		// Otherwise, the given password will be used.
		SyncriServerClient.ValidationResult errorString = cUtils.validateServer(creds.getServerUrl(), creds.getUid(),
				creds.getPwd());
		// null means the server accepted the login; otherwise the ValidationResult's message is
		// returned for the caller to display.
		return errorString == null ? null : errorString.message;
	}

} // end of class
