package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.RemoteVersionService;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.PluginResult;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlg;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSetupDialog;
import com.velronia.syncrify.client.plugin.exchange.PstFileFilter;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPluginParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPluginConfig;
import com.velronia.syncrify.util.ServerVersionFile;
import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.CommonUtils;
import app.util.HostInfo;

/**
 * This class handles all HTTP requests pertaining to the plugin configuration. It contains helper methods which
 * perform the actual save / modify / restore of plugins. Each plugin type has its own setup parameters and its
 * own configuration page.
 */
public class PluginConfigHandler extends SyncrifyClientWebHandler {
	
	/**
	 * Handles request for creation of new Bare Metal Plugin
	 */
	private void addBareMetalPlugin() {
		addRootDrivePathsToRequest();
		dispatchToJsp("BareMetalPlugin.jsp");
	}
	
	/**
	 * This method handles the case when user wants to add an Exchange plugin
	 */
	private void addExchangePlugin() {
		ExchangePluginParams exchParams = new ExchangePluginParams();
		// The defaults apply only where an attribute is absent; when editing, or after a failed
		// save, the attributes already hold the entered values.
		exchParams.applyDefaults();

		// Fill in defaults for parameters not already set
		if (request.getAttribute("exShrdFName") == null) {
			request.setAttribute("exShrdFName", exchParams.getSharedFolderName());
		}
		if (request.getAttribute("exShrdFPath") == null) {
			request.setAttribute("exShrdFPath", exchParams.getSharedFolderPath());
		}
		if (request.getAttribute("exchangePath") == null) {
			request.setAttribute("exchangePath", exchParams.getExchangeInstallDir());
		}
		dispatchToJsp("MSExchangePlugin.jsp");
	}
	
	/**
	 * This method handles request for adding a new plugin for MySQL database 
	 */
	private void addMySQLPlugin() {
		// Default values to fill in
		if (request.getAttribute("serverHost") == null) {
			request.setAttribute("serverHost", "localhost");
		}
		if (request.getAttribute("retainWorkFiles") == null) {
			request.setAttribute("retainWorkFiles", "true");
		}
		if (request.getAttribute("tempFilePath") == null) {
			request.setAttribute("tempFilePath", MySQLPlugin.getBackupFolder());
		}
		if (request.getAttribute("friendlyName") == null) {
			// For example, on host "ws01" the suggested name is "MySQL_ws01".
			request.setAttribute("friendlyName", "MySQL_" + HostInfo.getHostName2());
		}
		dispatchToJsp("MySQLPlugin.jsp");
	}

	/**
	 * This method handles the request for setting the parameters for pre/post script plugin 
	 * 
	 * @param pluginIndex 0 for a pre-script plugin, otherwise a post-script plugin
	 */
	private void addPrePostPlugin(Integer pluginIndex) {
		// Any index other than 0 is labelled as a post-script.
		request.setAttribute("prePostPluginTypeStr", (pluginIndex == 0 ? LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT") : LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT")));
		dispatchToJsp("PrePostPlugin.jsp");
	}
	
	/**
	 * This method handles request for the creation of new plugin for MS SQL Server 
	 */
	private void addSQLServerPlugin() {
		// Default values 
		if (request.getAttribute("serverHost") == null) {
			request.setAttribute("serverHost", "localhost");
		}
		if (request.getAttribute("retainWorkFiles") == null) {
			request.setAttribute("retainWorkFiles", "true");
		}
		if (request.getAttribute("tempFilePath") == null) {
			request.setAttribute("tempFilePath", SqlServerPlugin.getBackupPath());
		}
		if (request.getAttribute("friendlyName") == null) {
			request.setAttribute("friendlyName", "MSSQL_" + HostInfo.getHostName2());
		}
		dispatchToJsp("MSSQLServerPlugin.jsp");
	}
	
	@Override
	protected void dealWithIt() {
		// Actions by "st": "s" saves, "m" opens the edit form, "rp" opens the restore page and
		// "ppr" runs the restore. A missing or unknown value shows the add form for the plugin
		// type kept in the session.
		String st = request.getParameter("st");
		if (st != null && st.equals("s")) {
			savePlugin();
		} else if (st != null && st.equals("m")) {
			modifyPlugin();
		} else if (st != null && st.equals("rp")) {
			restorePlugin();
		} else if (st != null && st.equals("ppr")) {
			proceedWithPluginRestore();
		} else {
			promptToAddPlugin();
		}		
	}

	/**
	 * This method returns the list of older versions of given plugin filename from the server for drop down of the
	 * plugin restore. The fetched versions are also stored in the session.
	 * 
	 * @param dbName name of the database whose versions are fetched
	 * @param thePlugin plugin the database belongs to
	 * @return option tags for the version drop down
	 */
	private List<String> fetchOlderVersions(String dbName, RestorePlugin thePlugin) {
		SyncriServerClient cUtils = new SyncriServerClient();
		ClientProfile2 theProfile = getCurrentProfile();
		BackupSelectionEntry temporaryHolder = thePlugin.createHolder();
		// The holder sits in the profile's included objects only while the backup record is built,
		// and is taken out again before the server call.
		theProfile.getIncludedObjects().add(temporaryHolder);
		List<String> versionOptions = new ArrayList<String>();
		RemoteVersionService serverFile = cUtils.buildBackupRecord(theProfile, temporaryHolder.getIncludedFileName(), thePlugin.getDatabaseFile(dbName));
		serverFile.setServerUrl(theProfile.resolveServerHost(-1, false));
		try {
			// Remove temporary holder from the profile
			theProfile.getIncludedObjects().remove(temporaryHolder);
			List<ServerVersionFile> availableVersionsList = serverFile.fetchVersions(true);
			// Stored even when null or empty, because proceedWithPluginRestore looks the chosen
			// version number up in this list.
			request.getSession().setAttribute("pluginVersionHolders", availableVersionsList);
			// With no versions the drop-down offers only the current one, value -1. The stored
			// list is then null or empty, so proceedWithPluginRestore finds no match and passes a
			// null version.
			if (availableVersionsList == null || availableVersionsList.size() == 0) {
				// No older version offered, then add default version as the one and the only
				versionOptions.add("<option value='-1'>" + LocalizedManager.getInstance().getMessage("VDLG_CURRENT") + "</option>");
				return versionOptions;
			} 
			for (int i = 0; i < availableVersionsList.size(); i++) {
				versionOptions.add("<option value='" + availableVersionsList.get(i).getVersionNumber() + "'>" + availableVersionsList.get(i).getDisplayName() + "</option>");				
			}
			return versionOptions;
		} catch (IOException e) {
			// On a connection failure the error is shown in the desktop shell and the caller gets
			// an empty list, so the version drop-down has no options.
			ClientFXOuterShellController shell = new ClientFXOuterShellController();
			shell.displayError(LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}
		return versionOptions;
	}
	
	/**
	 * Modifies the Bare Metal Plugin
	 * 
	 * @param plugin plugin to modify, or null when adding a new one
	 */
	private void modifyBareMetalPlugin(RestorePlugin plugin) {
		// Index 5 sends a later save with st=s to saveBareMetalPlugin; a null plugin just shows
		// the empty add form.
		request.getSession().setAttribute("SelectedPluginIndex", new Integer(5));		
		if (plugin != null) {
			BareMetalPlugin bmPlugin = (BareMetalPlugin)plugin;
			request.setAttribute("selectedSourceVal", bmPlugin.getBareMetalParams().getSourceDrive());
			request.setAttribute("selectedTargetVal", bmPlugin.getBareMetalParams().getDestinationDrive());
		}
		addBareMetalPlugin();
	}
	
	/**
	 * This method launches the Exchange plugin modification panel.
	 * @param plugin plugin to modify, or null when adding a new one
	 */
	private void modifyExchangePlugin(RestorePlugin plugin) {
		// Index 4 sends a later save to saveExchangePlugin.
		request.getSession().setAttribute("SelectedPluginIndex", new Integer(4));		
		if (plugin != null) {
			ExchangePlugin exPlugin = (ExchangePlugin)plugin;
			request.setAttribute("exShrdFName", exPlugin.getExchangeParams().getSharedFolderName());
			request.setAttribute("exShrdFPath", exPlugin.getExchangeParams().getSharedFolderPath());
			request.setAttribute("exchangePath", exPlugin.getExchangeParams().getExchangeInstallDir());
		}
		addExchangePlugin();
	}

	/**
	 * This method launches the MySQL Plugin dialog. it's also used to Add a new plugin
	 * 
	 * @param plugin plugin to modify, or null when adding a new one
	 */
	private void modifyMySQLPlugin(RestorePlugin plugin) {
		// Index 3 sends the next save to saveMySQLPlugin. The save methods call this with null to
		// redisplay the form, and addMySQLPlugin only fills attributes that are still null.
		request.getSession().setAttribute("SelectedPluginIndex", new Integer(3));		

		if (plugin != null) {
		    MySQLPlugin sqlPlugin = (MySQLPlugin)plugin;
			request.setAttribute("friendlyName", sqlPlugin.getSubfolderName());
			request.setAttribute("serverHost", sqlPlugin.getSettings().getHostName());
			// The port and flags go in as strings, e.g. port 3306 becomes "3306" and a true flag
			// becomes "true", matching the string default used in addMySQLPlugin.
			request.setAttribute("serverPort", sqlPlugin.getSettings().getPort() + "");
			request.setAttribute("serverLogin", sqlPlugin.getSettings().getUserId());
			request.setAttribute("serverPassword", sqlPlugin.getSettings().getPassword());
			request.setAttribute("database", sqlPlugin.getSettings().getDatabaseName());
			request.setAttribute("tempFilePath", sqlPlugin.getSettings().getFileLocation());
			request.setAttribute("autoRestore", sqlPlugin.getSettings().isAutoRestore() + "");
			request.setAttribute("retainWorkFiles", sqlPlugin.getSettings().isRetainWorkFiles() + "");
		}		
		addMySQLPlugin();
	}

	
	/**
	 * Modifies an already existing plugin stored in the session.
	 */
	private void modifyPlugin() {
		RestorePlugin plugin = (RestorePlugin)request.getSession().getAttribute("CurrentlyModifiedPlugin");
		if (plugin == null) {
			request.setAttribute("errorMsg", "Plugin index not found in session. Please try creating the plugin again.");
			displayInternalServerError();
			return;
		}
		// getPluginType() and the session's SelectedPluginIndex number plugins differently. Type 1
		// is SQL Server but index 2, and type 2 is pre/post but index 0 or 1, while MySQL 3,
		// Exchange 4 and bare metal 5 match. Each modify method stores the index form so that a
		// later save picks the right branch.
		if (plugin.getPluginType() == 2) {
			modifyPrePostPlugin(plugin);
		} else if (plugin.getPluginType() == 5) {
			modifyBareMetalPlugin(plugin);
		} else if (plugin.getPluginType() == 4) {
			modifyExchangePlugin(plugin);
		} else if (plugin.getPluginType() == 3) { 
			modifyMySQLPlugin(plugin);
		} else if (plugin.getPluginType() == 1) {
			modifySQLServerPlugin(plugin);
		} else {
			LoggingFW.log(40000, this, "Unable to find pluing index. " + plugin.getSubfolderName());
			displayInternalServerError();
		}
	}
	
	/**
	 * This method launches the Pre/Post plugin dialog
	 * 
	 * @param plugin plugin to modify
	 */
	private void modifyPrePostPlugin(RestorePlugin plugin) {
		PrePostPlugin ppPlugin = (PrePostPlugin)plugin;
		// 0 means pre-script and 1 post-script, the same convention savePrePostPlugin uses when it
		// creates a plugin.
		int pluginIndex = ppPlugin.getParams().isPreScript() ? 0 : 1; 
		request.getSession().setAttribute("SelectedPluginIndex", new Integer(pluginIndex));		
		request.setAttribute("friendlyName", ppPlugin.getSubfolderName());
		request.setAttribute("direction", ppPlugin.getParams().getDirection() + "");
		request.setAttribute("outputPath", ppPlugin.getParams().getOutputPath());
		request.setAttribute("exePath", ppPlugin.getParams().getScriptPath());
		addPrePostPlugin(pluginIndex);
	}

	/**
	 * Modifies an already existing plugin for MS SQL Server
	 */
	private void modifySQLServerPlugin(RestorePlugin plugin) {
		// savePlugin expects index 2 for SQL Server, not the plugin type 1.
		request.getSession().setAttribute("SelectedPluginIndex", new Integer(2));		

		if (plugin != null) {
			SqlServerPlugin sqlPlugin = (SqlServerPlugin)plugin;
			request.setAttribute("friendlyName", sqlPlugin.getSubfolderName());
			request.setAttribute("serverHost", sqlPlugin.getConfig().getHostName());
			request.setAttribute("instanceName", sqlPlugin.getConfig().getInstanceName());
			request.setAttribute("serverPort", sqlPlugin.getConfig().getPort() + "");
			request.setAttribute("serverLogin", sqlPlugin.getConfig().getUserId());
			request.setAttribute("serverPassword", sqlPlugin.getConfig().getPassword());
			request.setAttribute("database", sqlPlugin.getConfig().getDatabaseName());
			request.setAttribute("tempFilePath", sqlPlugin.getConfig().getFileLocation());
			request.setAttribute("autoRestore", sqlPlugin.getConfig().isAutoRestore() + "");
			request.setAttribute("retainWorkFiles", sqlPlugin.getConfig().isRetainWorkFiles() + "");
		}		
		addSQLServerPlugin();
	}

	/**
	 * This method handles the case when user wants to execute the restore for MS Exchange Plugin
	 */
	private void performRestoreForExchange() {
		// Each "pst_" parameter carries an index into the "filesToRestore" list stored by
		// restoreExchangePlugin. Missing, unparsable or negative values are skipped, and the set
		// drops duplicates.
		List<String> pstFileIndexNames = getParameterNamesStartingWith("pst_");
		@SuppressWarnings("unchecked")
		List<String> availablePsts = (List<String>) request.getSession().getAttribute("filesToRestore");
		ExchangePlugin thePlugin = (ExchangePlugin)request.getSession().getAttribute("CurrentlyModifiedPlugin");
		Set<String> pstNames = new HashSet<String>();
		for (String onePstIndex: pstFileIndexNames) {
			int index = CommonUtils.parseIntOrDefault2(request.getParameter(onePstIndex), -1);
			if (index >= 0) {
				pstNames.add(availablePsts.get(index));
			}
		}

		// Only the files named in pstNames under the shared folder are restored; the same folder
		// also serves as the staging folder.
		PstFileFilter filter = new PstFileFilter(new File(thePlugin.getExchangeParams().getSharedFolderPath()), pstNames); 
		thePlugin.setRestoreFilter(filter);

		PluginResult results = new PluginResult();
		results.setOkPressed(true);
		results.setStagingFolder(new File(thePlugin.getExchangeParams().getSharedFolderPath()));
		// An Exchange restore picks no server version, so the version here is always null, unlike
		// the SQL path.
		results.setSelectedVersion((ServerVersionFile)null);
		request.getSession().setAttribute("pluginRestoreResults", results);
		
		// The restore itself continues in the "door" handler, with this marker and the results
		// stored in the session above.
		request.setAttribute("proceedWithRestore", "pst-restore");
		worker.processRequest("door", request, response);		
	}

	/**
	 * This method performs the actual restoration of database selected by the user
	 * 
	 * @param plugin plugin the database belongs to
	 * @param versionHolder version to restore, or null
	 */
	private void performRestoreForSQL(RestorePlugin plugin, ServerVersionFile versionHolder) {
		PluginResult results = null;
		String dbName = request.getParameter("database");
		// The staging folder is the directory of the plugin's file for the database named in the
		// "database" parameter.
		File stagingFolder = plugin.getDatabaseFile(dbName).getParentFile();
		if (plugin instanceof SqlServerPlugin) { // as the JavaFX restore dialog: only the database picked comes back
			((SqlServerPlugin) plugin).setFileNameToRestore(plugin.getDatabaseFile(dbName).getName());
		}
		results = new PluginResult();
		results.setOkPressed(true);
		results.setStagingFolder(stagingFolder);
		results.setSelectedVersion(versionHolder);
		request.getSession().setAttribute("pluginRestoreResults", results);
		request.setAttribute("proceedWithRestore", "sql-restore");
		worker.processRequest("door", request, response);
	}	
	
	/**
	 * This method handles the actual restore workflow
	 */
	private void proceedWithPluginRestore() {
		RestorePlugin plugin = (RestorePlugin)request.getSession().getAttribute("CurrentlyModifiedPlugin");
		if (plugin == null) {
			request.setAttribute("errorMsg", "Plugin index not found in session. Please try creating the plugin again.");
			displayInternalServerError();
			return;
		}
		@SuppressWarnings("unchecked")
		List<ServerVersionFile> availableVersionsList = (List<ServerVersionFile>) request.getSession().getAttribute("pluginVersionHolders");
		ServerVersionFile versionHolder = null;
		// A missing or unparsable selection becomes -1, the same value as the "current" option
		// that fetchOlderVersions offers when no versions exist.
		int requestedVer = CommonUtils.parseIntOrDefault2(request.getParameter("availableVersions"), -1);
		// Locate version in the list
		if (availableVersionsList != null) {
			// There is no break, so if two entries share a number the last one wins; with no match
			// versionHolder stays null.
			for (ServerVersionFile oneVer: availableVersionsList) {
				if (oneVer.getVersionNumber() == requestedVer) {
					versionHolder = oneVer;
				}
			}
		}
		// Exchange ignores versionHolder, because its choices come from the "pst_" parameters.
		if (plugin.getPluginType() == 4) {
			performRestoreForExchange();
		} else if (plugin.getPluginType() == 3 || plugin.getPluginType() == 1) {
			performRestoreForSQL(plugin, versionHolder);
		} else {
			setInfo("Files for this plugin must be restored manually.");
			displayHome();
		}
	}

	/**
	 * Prompts for adding of new plugin. 
	 */
	private void promptToAddPlugin() {
		Integer pluginIndex = (Integer)request.getSession().getAttribute("SelectedPluginIndex");
		if (pluginIndex == null) {
			request.setAttribute("errorMsg", "Plugin index not found in session. Please try creating the plugin again.");
			displayInternalServerError();
			return;
		}
		// These are SelectedPluginIndex values, not getPluginType() values: 0 is a pre-script, 1 a
		// post-script and 2 SQL Server. Any other value dispatches no page at all.
		if (pluginIndex == 1 || pluginIndex == 0) {
			addPrePostPlugin(pluginIndex);
		} else if (pluginIndex == 5) {
			addBareMetalPlugin();
		} else if (pluginIndex == 4) {
			addExchangePlugin();
		} else if (pluginIndex == 2) { 
			addSQLServerPlugin();
		} else if (pluginIndex == 3) { 
			addMySQLPlugin();
		}
	}
	
	/**
	 * Handles request for Exchange Plugin Restore
	 * 
	 * @param thePlugin Exchange plugin to restore
	 */
	private void restoreExchangePlugin(RestorePlugin thePlugin) {
		ExchangePlugin exchPlugin = (ExchangePlugin)thePlugin;
		List<String> files = exchPlugin.getAllFileNames(getCurrentProfile());
		request.getSession().setAttribute("filesToRestore", files);
		dispatchToJsp("RestoreExchange.jsp");
	}
	
	/**
	 * Launches plugin restore dialog
	 */
	private void restorePlugin() {
		RestorePlugin plugin = (RestorePlugin) request.getSession().getAttribute("CurrentlyModifiedPlugin");
		if (plugin == null) {
			request.setAttribute("errorMsg", "Plugin index not found in session. Please try creating the plugin again.");
			displayInternalServerError();
			return;
		}
		// These use the same type numbers as modifyPlugin; bare metal and pre/post plugins have no
		// restore page.
		if (plugin.getPluginType() == 4) {
			request.setAttribute("panelTitle", "MS Exchange Restore");
			restoreExchangePlugin(plugin);
		} else if (plugin.getPluginType() == 3) {
			request.setAttribute("panelTitle", "MySQL Restore");
			restoreSQLPlugin(plugin);
		} else if (plugin.getPluginType() == 1) {
			request.setAttribute("panelTitle", "MS SQL Server Restore");
			restoreSQLPlugin(plugin);
		} else {
			setInfo("Files for this plugin must be restored manually.");
			displayHome();
		}
	}

	/**
	 * Handles request for MySQL or MS SQL Server plugin Restore
	 * 
	 * @param thePlugin plugin to restore
	 */
	private void restoreSQLPlugin(RestorePlugin thePlugin) {
		List<String> dbNames;
		// The type is checked again here because restorePlugin routes both type 1 and type 3 to
		// this method.
		if (thePlugin.getPluginType() == 1) {
			SqlServerPlugin sqlPlugin = (SqlServerPlugin)thePlugin;
			dbNames = sqlPlugin.getConfig().getDatabaseNameList();
		} else if (thePlugin.getPluginType() == 3) {
			MySQLPlugin mysqlPlugin = (MySQLPlugin)thePlugin;
			dbNames = mysqlPlugin.getSettings().getDatabaseNames();
		} else {
			LoggingFW.log(40000, this, "Invalid plugin name. Cannot continue restoring.");
			displayInternalServerError();
			return;
		}

		// Populate backup info
		request.setAttribute("availableDbNames", dbNames);
		// "selectedName" is posted when the user switches database, and versions are then fetched
		// for that one. Otherwise the first listed database is used.
		String selectedDb = request.getParameter("selectedName");
		if (selectedDb == null && dbNames != null && dbNames.size() > 0) {
			selectedDb = dbNames.get(0);
		}
		if (selectedDb != null) {	// Selected name will be null if there are no databases selected for backup.
			request.setAttribute("selectedName", selectedDb);
			// Populate versions
			List<String> versions = fetchOlderVersions(selectedDb, thePlugin);
			request.setAttribute("availableVersions", versions);			
		}
		dispatchToJsp("RestoreRdbms.jsp");
	}
	
	/**
	 * This method saves a new or changes the existing bare metal backup plugin in the profile.
	 * 
	 * @param currentProfile Backup profile to save into
	 * @param pluginIndex Index of the selected plugin type
	 * @param modifiedPlugin The plugin being modified, or null when adding a new one
	 * @return true if changes are saved successfully, false otherwise
	 */
	private boolean saveBareMetalPlugin(ClientProfile2 currentProfile, Integer pluginIndex, RestorePlugin modifiedPlugin) {
		BareMetalPlugin aPlugin;
		BareMetalParams params;
		boolean haveToAddNewPlugin = false;
		if (modifiedPlugin == null) {
			aPlugin = new BareMetalPlugin();
			params = new BareMetalParams();
			aPlugin.setBareMetalParams(params);
			aPlugin.setServerUrl(currentProfile.resolveServerHost(-1, false));
			aPlugin.setRestoreMode(true);
			haveToAddNewPlugin = true;
		} else {
			aPlugin = (BareMetalPlugin) modifiedPlugin;
			params = aPlugin.getBareMetalParams();
		}
		// Get values from the request
		params.setDestinationDrive(request.getParameter("targetPath"));
		params.setSourceDrive(request.getParameter("sourcePath"));
		// Record params
		try {
			// A ClientException re-renders the bare metal form with the error and returns before
			// the profile is saved.
			BareMetalPluginDlg.saveScriptParams(aPlugin.getParams(), params);
		} catch (ClientException e) {
			setError(e.getMessage());
			forwardParams(request, response);
			addBareMetalPlugin();
			return false;
		}
		if (haveToAddNewPlugin) {
			currentProfile.getPlugins().add(aPlugin);	// Add to plugin list
		}
		currentProfile.save(false);
		try {
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
		return true;
	}
	
	
	/**
	 * Saves the changes to Exchange Plugin parameters
	 * 
	 * @param currentProfile Backup profile to save into
	 * @param pluginIndex Index of the selected plugin type
	 * @param modifiedPlugin The plugin being modified, or null when adding a new one
	 * @return true if changes are saved successfully, false otherwise
	 */
	private boolean saveExchangePlugin(ClientProfile2 currentProfile, Integer pluginIndex, RestorePlugin modifiedPlugin) {
		ExchangePlugin aPlugin;
		ExchangePluginParams params;
		boolean haveToAddNewPlugin = false;
		if (modifiedPlugin == null) {
			aPlugin = new ExchangePlugin();
			params = new ExchangePluginParams();
			params.applyDefaults();
			aPlugin.setExchangeParams(params);
			aPlugin.isServerSupported(currentProfile.resolveServerHost(-1, false));
			aPlugin.setRestoreMode(true);
			haveToAddNewPlugin = true;
		} else {
			aPlugin = (ExchangePlugin) modifiedPlugin;
			params = aPlugin.getExchangeParams();
		}
		params.setExchangeInstallDir(request.getParameter("exchangePath"));
		params.setSharedFolderName(request.getParameter("exShrdFName"));
		params.setSharedFolderPath(request.getParameter("exShrdFPath"));
		params.ensureScriptDir();
		// On failure the three fields are put back from params, so addExchangePlugin, which only
		// fills missing attributes, shows what the user typed.
		if (!validateEntries(params)) {
			// There is an error - fill in the entries and update UI
			request.setAttribute("exShrdFName", params.getSharedFolderName());
			request.setAttribute("exShrdFPath", params.getSharedFolderPath());
			request.setAttribute("exchangePath", params.getExchangeInstallDir());
			addExchangePlugin();
			return false;
		}
		// Reached only after validation, including the script download, has succeeded.
		ExchangeSetupDialog.fillScriptParams(aPlugin.getParams(), params);		
		// Record params
		if (haveToAddNewPlugin) {
			currentProfile.getPlugins().add(aPlugin);	// Add to plugin list
		}
		currentProfile.save(false);
		try {
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
		return true;
	}

	/**
	 * This method saves/updates MySQL database file backup plugin in the profile.
	 * 
	 * @param currentProfile Backup profile to save into
	 * @param pluginIndex  Index of the selected plugin type
	 * @param modifiedPlugin The backup plugin, if previously existed, which was modified and needs to be saved
	 * @return true if changes are saved successfully, false otherwise
	 */
	private boolean saveMySQLPlugin(ClientProfile2 currentProfile, Integer pluginIndex, RestorePlugin modifiedPlugin) {
		MySQLPlugin aPlugin;
		MySqlPluginParams params;
		boolean searchOnly;
		// When "searchDb" is "1", the method only lists the server's databases: it tests the
		// connection, puts the list in the form and saves nothing, so a new plugin is never added.
		searchOnly = request.getParameter("searchDb") != null && request.getParameter("searchDb").equals("1");
		boolean haveToAddNewPlugin = false;
		if (modifiedPlugin == null) {
			aPlugin = new MySQLPlugin();
			params = new MySqlPluginParams();
			aPlugin.setSettings(params);
			aPlugin.checkDriver(currentProfile.resolveServerHost(-1, false));
			aPlugin.setRestoreMode(true);	// Start plugin in restore mode
			if (!searchOnly) { 
				haveToAddNewPlugin = true;	// Add only if not in search mode
			}
		} else {
			aPlugin = (MySQLPlugin) modifiedPlugin;
			params = aPlugin.getSettings();
		}

		// Temporary holder
		MySqlPluginParams tParams = new MySqlPluginParams();

		// Get values from the request
		tParams.setAutoRestore(request.getParameter("autoRestore") != null);
		// Everything is read into tParams first. The real params, which may belong to the plugin
		// held in the session, are only updated after all checks below pass, so a failed or
		// search-only submit leaves them unchanged.
		tParams.setDatabaseName(request.getParameter("database"));
		tParams.setFileLocation(request.getParameter("tempFilePath"));
		tParams.setFriendlyName(request.getParameter("friendlyName"));
		tParams.setHostName(request.getParameter("serverHost"));
		// A missing or unparsable port falls back to 3306, the standard MySQL port.
		tParams.setPort(CommonUtils.parseIntOrDefault2(request.getParameter("serverPort"), 3306));
		tParams.setPassword(request.getParameter("serverPassword"));
		// A checkbox parameter is present only when ticked, so any value means true and absence
		// means false.
		tParams.setRetainWorkFiles(request.getParameter("retainWorkFiles") != null);
		tParams.setUserId(request.getParameter("serverLogin"));


		// Make sure we can connect to the database
		String error = aPlugin.testConnection(currentProfile.getServerUrl(), tParams.getHostName(), tParams.getPort(), 
				tParams.getValidDatabaseName(), tParams.getUserId(), tParams.getPassword());
		
		// The connection test runs before the blank-database check, so a search works before any
		// database has been entered.
		if (error != null) {
			forwardParams(request, response);
			request.setAttribute("errorMsg", error);
			// Passing null only re-renders the MySQL form; the stored plugin is not touched.
			modifyMySQLPlugin(null);	
			return false;
		}

		if (searchOnly) {
			// Connection success. 
			forwardParams(request, response);
			// List available databases and carry on
			List<String> dbList = aPlugin.listDatabaseNames(currentProfile.getServerUrl(), tParams.getHostName(), tParams.getPort(), tParams.getUserId(), tParams.getPassword());
			// Database names are joined with commas, e.g. "sales" and "hr" become "sales,hr" in
			// the form's database field.
			request.setAttribute("database", CommonUtils.join(dbList, ","));
			modifyMySQLPlugin(null);
			return false;
		}

		if (tParams.getDatabaseName() == null || tParams.getDatabaseName().trim().isEmpty()) {
			forwardParams(request, response);
			request.setAttribute("errorMsg", LocalizedManager.getInstance().getMessage("ERROR_DATABASE_FIELD_BLANK"));
			modifyMySQLPlugin(null);
			return false;
		}
		
		// All checks passed - update true params 
		params.setAutoRestore(tParams.isAutoRestore());
		params.setDatabaseName(tParams.getDatabaseName());
		params.setFileLocation(tParams.getFileLocation());
		params.setFriendlyName(tParams.getFriendlyName());
		params.setHostName(tParams.getHostName());
		params.setPort(tParams.getPort());
		params.setPassword(tParams.getPassword());
		params.setRetainWorkFiles(tParams.isRetainWorkFiles());
		params.setUserId(tParams.getUserId());

		// Stays false when editing, since the edited plugin is already in the profile's list.
		if (haveToAddNewPlugin) {
			currentProfile.getPlugins().add(aPlugin);	// Add to plugin list
		}
		currentProfile.save(false);
		try {
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
		return true;
	}
	
	/**
	 * This method saves the plugin parameters by reading them from the http UI 
	 */
	private void savePlugin() {
		ClientProfile2 currentProfile = getCurrentProfile();
		Integer pluginIndex = (Integer)request.getSession().getAttribute("SelectedPluginIndex");	// Plugin index selected for addition to profile
		if (pluginIndex == null) {
			request.setAttribute("errorMsg", "Plugin index not found in session. Please try creating the plugin again.");
			displayInternalServerError();
			return;
		}
		RestorePlugin modifiedPlugin = (RestorePlugin)request.getSession().getAttribute("CurrentlyModifiedPlugin");	// Plugin being modified, if any
		// Every save method renders its own form and returns false on invalid input or a database
		// search, so this method must stop before clearing the session plugin and redirecting. An
		// index that matches no branch goes straight to the save and redirect without touching any
		// plugin.
		if (pluginIndex == 1 || pluginIndex == 0) {
			boolean flag = savePrePostPlugin(currentProfile, pluginIndex, modifiedPlugin);
			if (!flag) {
				return;
			}
		} else if (pluginIndex == 2) {
			boolean flag = saveSQLServerPlugin(currentProfile, pluginIndex, modifiedPlugin);
			if (!flag) {
				return;
			}
		}  else if (pluginIndex == 5) {
			boolean flag = saveBareMetalPlugin(currentProfile, pluginIndex, modifiedPlugin);
			if (!flag) {
				return;
			}
		}  else if (pluginIndex == 4) {
			boolean flag = saveExchangePlugin(currentProfile, pluginIndex, modifiedPlugin);
			if (!flag) {
				return;
			}
		}  else if (pluginIndex == 3) {
			boolean flag = saveMySQLPlugin(currentProfile, pluginIndex, modifiedPlugin);
			if (!flag) {
				return;
			}
		}
		// Cleared only after a successful save, so the next add starts from a new plugin instead
		// of editing this one.
		request.getSession().removeAttribute("CurrentlyModifiedPlugin");
		currentProfile.save(false);

		// Send profile file to server
		try {
			// An upload failure is only logged; the local save stands and the redirect still
			// happens.
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}

		redirectToFilesFolders();
	}

	/**
	 * This method saves pre/post script plugin parameters into the profile
	 *  
	 * @param currentProfile Profile object in memory
	 * @param pluginIndex The index of the plugin which is saved
	 * @param modifiedPlugin The plugin that has been modified by user
	 * @return true if changes are saved, false if the entered values are invalid 
	 */
	private boolean savePrePostPlugin(ClientProfile2 currentProfile, Integer pluginIndex, RestorePlugin modifiedPlugin) {
		PrePostPlugin aPlugin;
		PrePostParams params;
		boolean haveToAddNewPlugin = false;
		if (modifiedPlugin == null) {
			aPlugin = new PrePostPlugin();
			params = new PrePostParams();
			// Only a new plugin takes pre or post from the index; an edited plugin keeps its own
			// flag.
			params.setPreScript(pluginIndex == 0);
			aPlugin.setParams(params);
			aPlugin.isServerSupported(currentProfile.resolveServerHost(-1, false));
			aPlugin.setRestoreMode(true);	// Start plugin in restore mode
			haveToAddNewPlugin = true;
		} else {
			aPlugin = (PrePostPlugin) modifiedPlugin;
			params = aPlugin.getParams();
		}

		// Get values from the request
		params.setDirection(CommonUtils.parseIntOrDefault2(request.getParameter("direction"), 0));
		params.setFriendlyName(request.getParameter("friendlyName"));
		params.setOutputPath(request.getParameter("outputPath"));
		params.setScriptPath(request.getParameter("exePath"));

		// On invalid values the form is shown again with the script path in the error, and nothing
		// is added or saved.
		if (!params.isValid()) {
			forwardParams(request, response);
			setError(LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", params.getScriptPath()));
			addPrePostPlugin(pluginIndex);
			return false;
		}

		if (haveToAddNewPlugin) {
			currentProfile.getPlugins().add(aPlugin);	// Add to plugin list
		}
		
		currentProfile.save(false);

		// Send profile file to server
		try {
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
		return true;
	}
	
	/**
	 * This method saves or updates MS SQL Server database file backup plugin in the profile.
	 * 
	 * @param currentProfile Backup profile to save into
	 * @param pluginIndex  Index of the selected plugin type
	 * @param modifiedPlugin The backup plugin, if previously existed, which was modified and needs to be saved
	 * @return true if changes are saved successfully, false otherwise
	 */
	private boolean saveSQLServerPlugin(ClientProfile2 currentProfile, Integer pluginIndex, RestorePlugin modifiedPlugin) {
		SqlServerPlugin aPlugin;
		SqlServerPluginConfig params;
		boolean searchOnly;
		// When "searchDb" is "1", the method only lists the server's databases and saves nothing;
		// a new plugin is never added.
		searchOnly = request.getParameter("searchDb") != null && request.getParameter("searchDb").equals("1");
		boolean haveToAddNewPlugin = false;
		if (modifiedPlugin == null) {
			aPlugin = new SqlServerPlugin();
			params = new SqlServerPluginConfig();
			aPlugin.setConfig(params);
			aPlugin.verifyJdbcDriver(currentProfile.resolveServerHost(-1, false));
			aPlugin.setRestoreMode(true);
			if (!searchOnly) { 
				haveToAddNewPlugin = true;	// Add only if not in search mode
			}
		} else {
			aPlugin = (SqlServerPlugin) modifiedPlugin;
			params = aPlugin.getConfig();
		}

		// Temporary holder
		SqlServerPluginConfig tParams = new SqlServerPluginConfig();

		// Get values from the request
		tParams.setAutoRestore(request.getParameter("autoRestore") != null);
		// Values go into tParams first and are copied to the real config only after the checks
		// below pass.
		tParams.setDatabaseName(request.getParameter("database"));
		tParams.setFileLocation(request.getParameter("tempFilePath"));
		tParams.setFriendlyName(request.getParameter("friendlyName"));
		tParams.setHostName(request.getParameter("serverHost"));
		tParams.setInstanceName(request.getParameter("instanceName"));
		// A missing or unparsable port falls back to 1433, the standard SQL Server port.
		tParams.setPort(CommonUtils.parseIntOrDefault2(request.getParameter("serverPort"), 1433));
		tParams.setPassword(request.getParameter("serverPassword"));
		tParams.setRetainWorkFiles(request.getParameter("retainWorkFiles") != null);
		tParams.setUserId(request.getParameter("serverLogin"));


		// Make sure we can connect to the database
		String error = aPlugin.testConnection(currentProfile.getServerUrl(), tParams.getHostName(), tParams.getPort(), 
				tParams.getDatabaseNameOrMaster(), tParams.getInstanceName(), tParams.getUserId(), tParams.getPassword());
		
		// The connection test comes before the blank-database check so that a search works with no
		// database chosen.
		if (error != null) {
			forwardParams(request, response);
			request.setAttribute("errorMsg", error);
			modifySQLServerPlugin(null);	
			return false;
		}

		if (searchOnly) {
			// Connection success. 
			forwardParams(request, response);
			// List available databases and carry on
			List<String> dbList = aPlugin.listDatabases(currentProfile.getServerUrl(), tParams.getHostName(), tParams.getPort(), tParams.getInstanceName(), tParams.getUserId(), tParams.getPassword());
			request.setAttribute("database", CommonUtils.join(dbList, ","));
			modifySQLServerPlugin(null);
			return false;
		}

		if (tParams.getDatabaseName() == null || tParams.getDatabaseName().trim().isEmpty()) {
			forwardParams(request, response);
			request.setAttribute("errorMsg", LocalizedManager.getInstance().getMessage("ERROR_DATABASE_FIELD_BLANK"));
			modifySQLServerPlugin(null);
			return false;
		}
		
		// All checks passed - update true params 
		params.setAutoRestore(tParams.isAutoRestore());
		params.setDatabaseName(tParams.getDatabaseName());
		params.setFileLocation(tParams.getFileLocation());
		params.setFriendlyName(tParams.getFriendlyName());
		params.setHostName(tParams.getHostName());
		params.setInstanceName(tParams.getInstanceName());
		params.setPort(tParams.getPort());
		params.setPassword(tParams.getPassword());
		params.setRetainWorkFiles(tParams.isRetainWorkFiles());
		params.setUserId(tParams.getUserId());

		if (haveToAddNewPlugin) {
			currentProfile.getPlugins().add(aPlugin);	// Add to plugin list
		}
		currentProfile.save(false);
		try {
			SyncriServerClient cUtils = new SyncriServerClient();
			cUtils.uploadProfile(currentProfile);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send profile file to server. " + e.getMessage());
		}
		return true;
	}

	/**
	 * Verifies that user has entered everything appropriately. In particular it confirms that name of shared folder
	 * is specified and that the shared folder, the path to shared folder and the Exchange install path exist. Then it
	 * downloads the necessary scripts.
	 * 
	 * @param params Exchange parameters entered by the user
	 * @return true if all entries are valid and the scripts were downloaded, false otherwise
	 */
	private boolean validateEntries(ExchangePluginParams params) {
	    String sharedName = params.getSharedFolderName();
		if (params.getSharedFolderName() == null || params.getSharedFolderName().trim().length() == 0) {
            String fieldName = LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN");
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
            setError(error);
			return false;
	    }
		// The share name is checked as a UNC path on this host, e.g. share "exch" on host "ws01"
		// gives \\ws01\exch.
		File sharedFile = new File("\\\\" + HostInfo.getHostName2() + "\\" + sharedName);
		if (!sharedFile.exists()) {
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
			setError(error);
			return false;
		}
		sharedFile = new File(params.getSharedFolderPath());
		if (!sharedFile.exists()) {
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
			setError(error);
			return false;
		}
		sharedFile = new File(params.getExchangeInstallDir());
		if (!sharedFile.exists()) {
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_INVALID_PATH", sharedFile.getPath());
			setError(error);
			return false;
		}
		// All paths verified. Now download the scripts
		ExchangePluginParams ep = new ExchangePluginParams();
		// The script directory comes from fresh defaults, not from the user-edited params.
		ep.applyDefaults();
		// This runs only after every path check has passed, and a failed download also fails the
		// validation.
		if (!ExchangeSetupDialog.downloadScripts(params.getSharedFolderName(), params.getSharedFolderPath(), params.getExchangeInstallDir(), ep.resolveScriptDir(), true)) {
			String error = LocalizedManager.getInstance().getMessage("ERROR_EXCHANGE_DOWNLOAD_SCRIPT");
			setError(error);
			return false;
		}
		return true;
	}
}
