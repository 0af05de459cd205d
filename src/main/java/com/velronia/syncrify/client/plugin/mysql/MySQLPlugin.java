package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.SqlPluginBase;

import app.net.DownloadListener;
import ext.driver.DriverWrapper;
import ext.driver.ExtensionDriverLoader;
import http.HttpAgent;
import app.util.CommonUtils;
import app.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MySQLPlugin extends SqlPluginBase implements RestorePlugin {

	/** Starting part of the JDBC connection URL.
	 *  Customizable by setting the value of system property named as [starting.url.for.mysql]
	 */
	private static final String jdbcPrefix = System.getProperty("starting.url.for.mysql", "jdbc:mysql://");
	
	/** Driver class name; customizable by setting the value of system property named as [driver.class.for.mysql] */
	private static final String driverClassName = System.getProperty("driver.class.for.mysql", "com.mysql.jdbc.Driver");
	
	/** Kept static to avoid loading it more than once */
	private static boolean driverLoaded = false;
	
	private MySqlPluginParams settings = new MySqlPluginParams();
	
	/**
	 * Returns the name of fully qualified name of the subfolder to backup/restore MySQL data. By default, it is 
	 * located under the config folder and is called "MySQL/"
	 */
	public static String getBackupFolder(){
		File backupFile =  new File(ClientEnvironment.getInstance().getConfigFolderPath(), "MySQL/");
		if(!backupFile.exists()){
			backupFile.mkdirs();
		}
		return backupFile.getAbsolutePath();
	}

	/**
	 * Dumps the database objects, such as procedures, triggers, views, etc under the subfolder that has the 
	 * same name as the backend database. Also, data-files are created for each of the tables in the database.
	 * 
	 * @param errorMessage - gets filled, if the backup fails
	 * @param viewer - used for sending status update to the GUI
	 * @param dbName - the name of the database to be backed up
	 * @return true - if the backup was successful; false - otherwise.
	 */
	private boolean backupDatabase(StringBuffer errorMessage, BackupEventListener2 viewer, String dbName) {
		try {
			// The connection is closed only on the success path.
			Connection dbConn = openConnection(settings.getHostName(), settings.getPort(), dbName, settings.getUserId(), settings.getPassword());
			List<DbObject> availableTables = new ArrayList<DbObject>();
			if(viewer != null){
				viewer.displayStatus(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", "DDL")); 
			}
			writeDdlScript(dbConn, availableTables, dbName);
			dumpTableData(dbConn, availableTables, viewer, dbName);
			// The schema file is stamped after the table data has been dumped, so its time marks
			// the end of the whole backup rather than when the DDL was written.
			getSchemaFile(dbName).setLastModified(System.currentTimeMillis());
			dbConn.close();
			return true;
		} catch (SQLException e) {
			if(errorMessage != null){
				errorMessage.append(e.getMessage());
			}
			LoggingFW.log(40000, this, new StringBuilder("Unable to backup MySQL server. ").append(e.getMessage()).toString(), e);
			return false;
		}
	}

	/**
	 * Scans the underlying MySQL database for tables, views, procedures and functions and 
	 * creates the respective DDL scripts inside a file.
	 * 
	 * @param Connection dbConn
	 * @param List<DbObject> availableTables
	 * @param dbName
	 * @throws SQLException 
	 */
	private void writeDdlScript(Connection dbConn, List<DbObject> availableTables, String dbName) throws SQLException {
		LoggingFW.log(10000, "MySQLPlugin", "About to fetch tables and views");
		fetchTables(dbConn, availableTables, dbName);
		LoggingFW.log(10000, "MySQLPlugin", "About to fetch Procedures");
		fetchRoutines(dbConn, availableTables, 1, dbName);
		LoggingFW.log(10000, "MySQLPlugin", "About to fetch Functions");
		fetchRoutines(dbConn, availableTables, 2, dbName);

		LoggingFW.log(10000, "MySQLPlugin", "About to fetch Triggers");
		fetchRoutines(dbConn, availableTables, 3, dbName);

		// Sort the list of DB objects
		Collections.sort(availableTables);
		File ddlScriptsFile = getSchemaFile(dbName);
		File restoreFile = getRestoreFile(dbName);
		try {
			// FileOutputStream does not append, it overwrites the content of the file, if it exists
			FileOutputStream fOutput = new FileOutputStream(ddlScriptsFile);
			BufferedOutputStream output = new BufferedOutputStream(fOutput);

			FileOutputStream fRestore = new FileOutputStream(restoreFile);
			BufferedOutputStream restoreOutput = new BufferedOutputStream(fRestore);

			// Write the SQL script header that indicates when the script was produced
			String sqlHeader = new StringBuilder("-- Following script created on ").append(CommonUtils.currentDateTimeString()).append("\r\n\r\n").toString(); 
			// All script text uses the platform default charset through getBytes().
			output.write(sqlHeader.getBytes());
			List<String[]> createDBStmt = executeQuery(dbConn, new StringBuilder("SHOW CREATE DATABASE `").append(dbName).append("`").toString());
			// The drop and create pair is written only when the server returns the CREATE DATABASE
			// row. It starts with "use mysql" so the DROP does not run inside the database being
			// dropped.
			if(createDBStmt != null && createDBStmt.size() > 0){
				String dropDB = new StringBuilder("use mysql\r\ngo\r\nDROP DATABASE `").append(dbName).append("`\r\ngo\r\n").toString();
				output.write(dropDB.getBytes());
				String createDBStmtString = createDBStmt.get(0)[1];
				output.write(createDBStmtString.getBytes());
				dropDB = new StringBuilder("\r\ngo\r\nuse `").append(dbName).append("`").toString();
				output.write(dropDB.getBytes());
			}

			for(int i=0; i<availableTables.size(); i++){
				int objectType = availableTables.get(i).getType();
				String sqlstr = null;
				if(objectType == 1){
					sqlstr = new StringBuilder("SHOW CREATE TABLE `").append(availableTables.get(i).getName()).append("`").toString();
				}else if(objectType == 2){
					sqlstr = new StringBuilder("SHOW CREATE VIEW `").append(availableTables.get(i).getName()).append("`").toString();
				}else if(objectType == 3){
					sqlstr = new StringBuilder("SHOW CREATE PROCEDURE `").append(availableTables.get(i).getName()).append("`").toString();
				}else if(objectType == 4){
					sqlstr = new StringBuilder("SHOW CREATE FUNCTION `").append(availableTables.get(i).getName()).append("`").toString();
				}else if(objectType == 5){
					sqlstr = new StringBuilder("SHOW CREATE TRIGGER `").append(availableTables.get(i).getName()).append("`").toString();
				}
				if(sqlstr != null){
					// Every object's DDL is preceded by a "go" line. This line is the statement
					// separator in schema.sql.
					output.write("\r\ngo\r\n".getBytes());
					// In restoreDB.sql the separator goes only before table entries after list
					// position 0. Views and routines add nothing to that file.
					if(objectType == 1 && i > 0){
						restoreOutput.write("\r\ngo\r\n".getBytes());
					}
					List<String[]> ddlStatements = executeQuery(dbConn, sqlstr);
					for(int statementIndex=0; statementIndex<ddlStatements.size(); statementIndex++){
						if(objectType == 1 || objectType == 2){
							// For tables and views, SHOW CREATE returns the name in column 0 and
							// the statement in column 1.
							output.write(ddlStatements.get(statementIndex)[1].getBytes());
						}else if(objectType == 3 || objectType == 4 || objectType == 5){
							String[] pCode = ddlStatements.get(statementIndex);
							// SHOW CREATE PROCEDURE, FUNCTION and TRIGGER put the statement in the
							// third column. The length and null check skip rows where that column
							// is missing or hidden from the current user.
							if(pCode.length >= 3 && pCode[2] != null){
								output.write(ddlStatements.get(statementIndex)[2].getBytes());
							}
						}
					}
					if(availableTables.get(i).getType() == 1){
						// The restore entry for a table points at the same data file that
						// dumpTableData writes, because both resolve it from getWorkFile(dbName).
						String restoreScript = availableTables.get(i).restoreScript(availableTables.get(i).resolveDataFile(getWorkFile(dbName)));
						restoreOutput.write(restoreScript.getBytes());
					}
				}
			}
			restoreOutput.close();
			fRestore.close();
			output.close();
			fOutput.close();
		} catch (IOException e) {
			String message = new StringBuilder("Unable to save DDL script to ").append(ddlScriptsFile.getAbsolutePath()).append(" - ").append(e.getMessage()).toString();
			LoggingFW.log(40000, this, message);
			throw new SQLException(message, e);
		}
	}

	/**
	 * Dumps the data for all the tables in the given database corresponding to the given properties.
	 * 
	 * @param dbConn
	 * @param availableTables
	 * @param viewer
	 * @param dbName
	 * @throws SQLException
	 */
	private void dumpTableData(Connection dbConn, List<DbObject> availableTables, BackupEventListener2 viewer, String dbName) throws SQLException {
		LoggingFW.log(10000, "MySQLPlugin", "Table dump started for MySQL");
		for(int  i=0; i<availableTables.size(); i++){
			if(availableTables.get(i).getType() == 1){
				// Only tables (type 1) have data to dump. Views and routines exist only in
				// schema.sql.
				String sqlstr = availableTables.get(i).dumpScript(availableTables.get(i).resolveDataFile(getWorkFile(dbName)), true);
				if(viewer != null){
					viewer.displayStatus(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", availableTables.get(i).getName())); 
				}
				LoggingFW.log(10000, "MySQLPlugin", new StringBuilder("Executing: ").append(sqlstr).toString());
				executeStatement(dbConn, sqlstr);
			}
		}
	}

	/**
	 * This method downloads the JAR file (mysql.jar) for the plugin from the Syncrify server, 
	 * if available in it.
	 * 
	 * @param serverUrl - base URL of the Syncrify server
	 * @return true - if the download is successful; false - otherwise
	 */
	private boolean downloadDriver(String serverUrl, StringBuffer errorMessage) {
		File jarFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "extLibs");
		if(!jarFile.exists()){
			jarFile.mkdirs();
		}

		jarFile = new File(jarFile, System.getProperty("jarfile.for.mysql", "mysql.jar"));
		// An existing jar is trusted as-is and nothing is downloaded.
		if(!jarFile.exists()){
			jarFile.getParentFile().mkdirs();
			String syncrifyServerUrl = new StringBuilder(String.valueOf(serverUrl)).append("/app?operation=dnci&type=pl_mysql").toString(); 
			if(HttpAgent.downloadFile(jarFile, syncrifyServerUrl, errorMessage, new DownloadListener(){
				@Override
				public void onProgress(long totalLength, long downloadedSoFar) {
					
				}
			}) == false){
				// Download failed
				LoggingFW.log(40000, this, new StringBuilder("Unable to download mysql.jar. Error: ").append(errorMessage.toString()).toString());
			}else{
				// Download succeeded. Hence optimistically we check for the file's existence
				if(jarFile.exists()){
					return true;
				}
			}
			
			// In case we are unable to download from the local server, we resort to the fallback download server
			if(HttpAgent.downloadFile(jarFile, "https://downloads.example/files/mysql.jar", errorMessage, new DownloadListener(){
				@Override
				public void onProgress(long totalLength, long downloadedSoFar) {
					
				}
			}) == false){
				// Download failed
				LoggingFW.log(40000, this, new StringBuilder("Unable to download mysql.jar. Error: ").append(errorMessage.toString()).toString());
				return false;
			}
			
			return jarFile.exists();
		}
		return true;
	}
	
	/**
	 * This method is used to query the database for fetching the list of Procedures, Functions 
	 * or Triggers. Whether a list of Procedures, Functions or Triggers to be returned is 
	 * controlled by pType
	 * @throws SQLException
	 */
	private void fetchRoutines(Connection dbConn, List<DbObject> availableTables, int pType, String dbName) throws SQLException {
		String sqlstr;
		if(pType == 1){
			sqlstr = new StringBuilder("SHOW PROCEDURE STATUS WHERE Db = '").append(dbName).append("'").toString();  
		}else if(pType == 2){
			sqlstr = new StringBuilder("SHOW FUNCTION STATUS WHERE Db = '").append(dbName).append("'").toString();  
		}else if(pType == 3){ 
			sqlstr = new StringBuilder("SHOW TRIGGERS FROM `").append(dbName).append("`").toString(); 
		}else {
			LoggingFW.log(40000, this, "Invalid pType encountered.");
			return;
		}
		LoggingFW.log(10000, "MySQLPlugin", new StringBuilder("About to run: ").append(sqlstr).toString());
		List<String[]> procedures = executeQuery(dbConn, sqlstr);
		for(int i=0; i<procedures.size(); i++){
			DbObject oneProc = new DbObject();
			// Routine kinds map to object types: pType 1 to 3 (procedure), 2 to 4 (function) and 3
			// to 5 (trigger). Triggers take their name from column 0, the others from column 1.
			if(pType == 1){
				oneProc.setType(3);
				oneProc.setName(procedures.get(i)[1]);
			}else if(pType == 2){
				oneProc.setType(4);
				oneProc.setName(procedures.get(i)[1]);
			}else if(pType == 3){
				oneProc.setType(5);
				oneProc.setName(procedures.get(i)[0]);
			}
			
			oneProc.setEngine(0);
			// Column 4 of the status row is read for procedures, functions and triggers alike. For
			// triggers it is used only in the error message, since the time set below ignores it.
			String creationDate = procedures.get(i)[4];
			try {
				// Offset the creation time by a fixed number of days
				if(pType == 3){
					// 950400000000 ms is 11000 days and 864000000000 ms is 10000 days. Triggers
					// are stamped from the current time, not from their row, so they always land
					// later than any procedure or function created within the last 1000 days.
					oneProc.setCreatedTime(System.currentTimeMillis() + 950400000000L);
				}else{
					SimpleDateFormat formatter = new SimpleDateFormat("y-M-d hh:mm:ss.S");
					oneProc.setCreatedTime(formatter.parse(creationDate).getTime() + 864000000000L);
				}
			}catch(Throwable e){
				LoggingFW.log(40000, this, new StringBuilder("Creation date is invalid: [").append(creationDate).append("] - ").append(e.getMessage()).toString());
			}
			availableTables.add(oneProc);
		}
	}


	/**
	 * This method is used to query the database for fetching the list of tables and views, if any, in the 
	 * given database name
	 * @throws SQLException
	 */
	private void fetchTables(Connection dbConn, List<DbObject> availableTables, String dbName) throws SQLException {
		String sqlstr = new StringBuilder("SHOW TABLE STATUS FROM `").append(dbName).append("`").toString();
		List<String[]> tables = executeQuery(dbConn, sqlstr);
		for(int i=0; i<tables.size(); i++){
			DbObject oneTable = new DbObject();
			oneTable.setName(tables.get(i)[0]);
			// SHOW TABLE STATUS leaves the Engine column null for views. That is how views (type
			// 2) are told apart from tables (type 1).
			String storageType = tables.get(i)[1];
			if(storageType == null){
				oneTable.setType(2);
				oneTable.setEngine(0);
				// Views have no Create_time column value, so the current time stands in.
				oneTable.setCreatedTime(System.currentTimeMillis());
			}else{
				oneTable.setType(1);
				// Engine codes are 1 for InnoDB, 2 for MyISAM and 0 for anything else, compared
				// case-insensitively.
				if(storageType.equalsIgnoreCase("InnoDB")){
					oneTable.setEngine(1);
				}else if(storageType.equalsIgnoreCase("myisam")){
					oneTable.setEngine(2);
				}else {
					oneTable.setEngine(0);
				}
				
				// Column 11 of SHOW TABLE STATUS is Create_time.
				String creationDate = tables.get(i)[11];
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("y-M-d hh:mm:ss.S");
					oneTable.setCreatedTime(formatter.parse(creationDate).getTime());
				}catch(Throwable e){
					LoggingFW.log(40000, this, new StringBuilder("Creation date is invalid: [").append(creationDate).append("] - ").append(e.getMessage()).toString());
				}
			}
			availableTables.add(oneTable);
		}
	}

	@Override
	public File getDatabaseFile(String dbName) {
		// A null name falls back to the configured single database name.
		if(dbName == null){
			return new File(settings.getFileLocation(), new StringBuilder(String.valueOf(settings.getDatabaseName())).append("/").append("schema.sql").toString());
		}else{
			return new File(settings.getFileLocation(), new StringBuilder(dbName).append("/").append("schema.sql").toString());
		}
	}

	private Connection openConnection(String dbServerHost, int dbServerPort, String dbName, String user, String password) throws SQLException {
		loadJdbcDriver();
		String options = System.getProperty("mysql.conn.props", "");
		if(options.length() > 0){
			options = new StringBuilder("?").append(options).toString();
			LoggingFW.log(20000, this, new StringBuilder("Setting MySQL connection properties to: ").append(options).toString());
		}
		String dbURL = new StringBuilder(jdbcPrefix).append(dbServerHost).append(":").append(dbServerPort).append("/").append(dbName).append(options).toString();
		return DriverManager.getConnection(dbURL, user, password);
	}

	@Override
	public FilenameFilter getFileFilter() {
		return null;
	}

	@Override
	public File getSourceFolder() {
		return new File(settings.getFileLocation());
	}

	/**
	 * Returns the folder name that is used to backup database files for the given database 
	 * @param dbName
	 */
	public File getWorkFile(String dbName) {
		// The folder is created on first use, so every caller of getSchemaFile and getRestoreFile
		// gets an existing parent directory.
		File candidate = new File(settings.getFileLocation(), dbName);
		if(!candidate.exists()){
			candidate.mkdirs();
		}
		return candidate;
	}

	@Override
	/**
	 * Returns the name of the subfolder where MySQL data will be saved.
	 */
	public String getSubfolderName() {
		return settings.getFriendlyName();
	}
	
	private File getRestoreFile(String dbName) {
		return new File(getWorkFile(dbName), "restoreDB.sql");
	}

	public MySqlPluginParams getSettings() {
		return settings;
	}

	@Override
	public int getPluginType() {
		return 3;
	}

	@Override
	public String getPluginTypeName() {
		return "MySQLServer";
	}

	@Override
	public String getRestoreMenuText() {
		return new StringBuilder(String.valueOf(LocalizedManager.getInstance().getMessage("BTN_RESTORE"))).append(" MySQL").toString();
	}

	private File getSchemaFile(String dbName) {
		return new File(getWorkFile(dbName), "schema.sql");
	}

	@Override
	public String getDisplayName() {
		return "";
	}
	
	/**
	 * Checks for the availability of the MySQL driver. If not found, the Syncrify server is queried for the driver. 
	 * @return boolean	- true, if the driver is available; false - otherwise
	 */
	public boolean checkDriver(String syncrifyServerUrl){
		StringBuffer error = new StringBuffer();
		boolean answer = downloadDriver(syncrifyServerUrl, error);
		if(answer == false){
			LoggingFW.log(40000, this, error.toString());
		}
		return answer;
	}

	@Override
	public boolean isAvailable() {
		return settings.isValid();
	}

	private void loadJdbcDriver() {
		// The flag is set only after a successful registration, so a failed load is retried on the
		// next connection attempt. Until then, DriverManager.getConnection fails with no suitable
		// driver.
		if(driverLoaded){
			return;
		}
		
		try {
			Class<Driver> driverClass = ExtensionDriverLoader.getInstance().
					loadDriverClass(driverClassName);
			Driver driver = driverClass.newInstance();
			DriverManager.registerDriver(new DriverWrapper(driver));
			LoggingFW.log(10000, "MySQLPlugin", "New JDBC driver registered.");
			driverLoaded = true;
		} catch(SQLException se){
			LoggingFW.log(40000, this, new StringBuilder("SQL error while loading JDBC driver.").append(se.getMessage()).toString(), se); 
		} catch (ClassNotFoundException ce) {
			LoggingFW.log(40000, this, new StringBuilder("Unable to locate ").append(driverClassName).append(". ").append(ce.getMessage()).toString());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, new StringBuilder("Instantiation exception while loading JDBC driver. ").append(e.getMessage()).toString());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, new StringBuilder("Illegal access exception while loading JDBC driver. ").append(e.getMessage()).toString());
		}
	}

	@Override
	public boolean readConfig(Document document, Node child) {
		MySqlParamsXmlHandler adapter = new MySqlParamsXmlHandler();
		adapter.readConfig(document, child, settings);
		return true;
	}

	
	/**
	 * Create database and all its objects:
	 * 1) Open a connection to the MySQL server
	 * 2) Run the DDL script of the database schema, that was produced previously during backup
	 * 
	 * @param errorMessage
	 * @param viewer
	 * @param dbName
	 */
	private boolean restoreDatabase(StringBuffer errorMessage, BackupEventListener2 viewer, String dbName) {
		try {
			// The empty database name connects to the server itself, because schema.sql drops and
			// recreates the database and then switches into it with "use".
			Connection dbConn = openConnection(settings.getHostName(), settings.getPort(), "", settings.getUserId(), settings.getPassword());
			// Schema first, then data. restoreDB.sql needs the tables that schema.sql creates.
			File script = getSchemaFile(dbName);
			ScriptResult results = runSchemaScript(dbConn, script);
			// Script failures are only logged. The restore still reports success as long as the
			// connection and both runs did not throw.
			if(results.failureCount > 0){
				LoggingFW.log(40000, this, new StringBuilder().append(results.failureCount).append(" errors occurred running ").append(script.getAbsolutePath()).toString());
			}
			script = getRestoreFile(dbName);
			results = runSchemaScript(dbConn, script);
			if(results.failureCount > 0){
				LoggingFW.log(40000, this, new StringBuilder().append(results.failureCount).append(" errors occurred running ").append(script.getAbsolutePath()).toString());
			}
			dbConn.close();
			return true;
		} catch (SQLException e) {
			if(errorMessage != null){
				errorMessage.append(e.getMessage());
			}
			LoggingFW.log(40000, this, new StringBuilder("Unable to backup MySQL server. ").append(e.getMessage()).toString(), e);
			return false;
		}
	}

	@Override
	public boolean writeConfig(Document document, Node child) {
		MySqlParamsXmlHandler adapter = new MySqlParamsXmlHandler();
		adapter.writeConfig(document, child, settings);
		return true;
	}

	@Override
	public void setRestoreMode(boolean enabled) {
		settings.setEnabled(enabled);
	}
	
	public void setSettings(MySqlPluginParams params){
		this.settings = params;
	}

	/**
	 * Retrieves the database schema and all the data into a single text file. This text file is then 
	 * synced to the remote location Syncrify server
	 * @param aProfile
	 * @param direction
	 * @param errorMessage
	 * @param viewer
	 * @param serversBuildNumber
	 */
	@Override
	public boolean setupPlugin(ClientProfile2 aProfile, int direction, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber) {
		// Directions 1 and 2 skip the dump entirely. Any other direction backs up every configured
		// database.
		if(direction == 1 || direction == 2){
			return true;
		}
		File dataFolder = getSourceFolder();
		if(!dataFolder.exists()){
			dataFolder.mkdirs();
		}
		List<String> dbNames = settings.getDatabaseNames();
		int successCount =0;
		for (String oneDbName : dbNames) {
			// errorMessage collects text from every failed database, not just the last one.
			if(backupDatabase( errorMessage,  viewer, oneDbName)){
				successCount++;
			}
		}
		
		// Success means at least one database was backed up. An empty database list returns false.
		if(successCount > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the database and all its objects:
	 * 1) Open a connection to the MySQL server
	 * 2) Run the DDL script of the database schema, that was produced previously during backup
	 * All these actions are controlled by the direction, along with other parameters defined 
	 * in the settings.
	 * 
	 * @param direction
	 * @param restoreStatus
	 * @param errorMessage
	 * @param viewer
	 * @param serversBuildNumber
	 */
	@Override
	public boolean tearDownPlugin(int direction, RestoreStatus restoreStatus, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber) {
		List<String> dbNames = settings.getDatabaseNames();
		int successCount =0;
		for (String oneDbName : dbNames) {
			if(processDatabase(direction, errorMessage, viewer, oneDbName)){
				successCount++;
			}
		}
		
		// As with setup, one successful database is enough, and an empty list returns false.
		if(successCount > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the database and all its objects:
	 * 1) Open a connection to the MySQL server
	 * 2) Run the DDL script of the database schema, that was produced previously during backup
	 * All these actions are controlled by direction and other properties of this object.
	 * 
	 * @param direction
	 * @param errorMessage
	 * @param viewer
	 * @param dbName
	 */
	private boolean processDatabase(int direction, StringBuffer errorMessage, BackupEventListener2 viewer, String dbName) {
		// Directions 0 and 1 never restore. Direction 0 also removes the per-database work folder
		// unless the settings ask to keep it.
		if(direction == 1 || direction == 0){
			if(direction == 0 && settings.isRetainWorkFiles() == false){
				File workFile = getWorkFile(dbName);
				LoggingFW.log(10000, "MySQLPlugin", new StringBuilder("Deleting work-file: ").append(workFile.getAbsolutePath()).toString());
				FileUtils.deleteRecursively(workFile);
			}
			return true;
		}
		// With auto restore off, the call still counts as a success. The files stay in the work
		// folder for a manual restore.
		if(!settings.isAutoRestore()){
			LoggingFW.log(20000, this, new StringBuilder("Auto restore is disabled. User must manually restore the database file from ").append(getWorkFile(dbName).getAbsolutePath()).toString());
			return true;
		}

		return restoreDatabase(errorMessage, viewer, dbName);
	}

	/**
	 * This method connects to the given server and runs a query against the given database.
	 * @param syncrifyServerUrl
	 * @param dbServerHost
	 * @param dbServerPort
	 * @param dbName
	 * @param user
	 * @param password
	 * @return If the connection is successful, the returned string is null; if there is
	 * any problem, the error text, received from the backend, is returned back.
	 */
	public String testConnection(String syncrifyServerUrl, String dbServerHost, int dbServerPort, String dbName, String user, String password) {
		// A failed driver check is not returned here. It surfaces as the SQLException from
		// openConnection.
		checkDriver(syncrifyServerUrl);
		try{
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("SHOW TABLES FROM `").append(dbName).append("`");
			Connection dbConn = openConnection( dbServerHost,  dbServerPort,  dbName,  user,  password);
			LoggingFW.log(10000, "MySQLPlugin", new StringBuilder("Executing for connTest: ").append(sqlstr).toString());
			executeStatement(dbConn, sqlstr.toString());
			dbConn.close();
			// null means success. Any other value is the server's error text.
			return null;
		}catch(SQLException e){
			LoggingFW.log(40000, this, e.getMessage());
			return e.getMessage();
		}
	}
	
	/**
	 * Returns the friendly name of the plugin
	 */
	@Override
	public String toString() {
		return settings.getFriendlyName();
	}

	public List<String> listDatabaseNames(String syncrifyServerUrl, String dbServerHost, int dbServerPort, String user, String password) {
		checkDriver(syncrifyServerUrl);
		List<String> dbNames = new ArrayList<String>();
		try{
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("show databases").append("\r\n");
			Connection dbConn = openConnection( dbServerHost,  dbServerPort,  "",  user,  password);
			List<String[]> qAnswer = executeQuery(dbConn, sqlstr.toString());

			for (String[] oneRow : qAnswer) {
				// Only the first column of each row is the database name.
				if(oneRow.length > 0){
					dbNames.add(oneRow[0]);
				}
			}
			
			dbConn.close();
			return dbNames;
		}catch(Throwable e){
			LoggingFW.log(40000, "MySQLPlugin", new StringBuilder("Unable to get database names from the back-end server. ").append(e.getMessage()).toString());
			// null signals failure. An empty list means the server answered with no databases.
			return null;
		}
	}

	@Override
	public String getVersionLabel(boolean includeHeader) {
		// The header and no-header variants are separate resources. A missing resource yields an
		// empty label instead of failing.
		InputStream input = getClass().getResourceAsStream(includeHeader ? "QuickInfoMySQL.htm" : "QuickInfoMySQLNH.htm");
		if(input == null){
			LoggingFW.log(40000, this, "Unable to read QuickInfoMySQL.htm from JAR");
			return "";
		}
		String template = CommonUtils.readString(input);
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("PluginType", getPluginTypeName());
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblHost", LocalizedManager.getInstance().getMessage("LBL_SQL_HOST"));
		keywords.put("lblPort", LocalizedManager.getInstance().getMessage("LBL_SQL_PORT"));
		keywords.put("lblDatabase", LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE"));
		keywords.put("lblLogin", LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN"));
		keywords.put("lblPath", LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH"));
		keywords.put("txtFriendlyName", getSettings().getFriendlyName()); 
		keywords.put("txtHost", getSettings().getHostName());
		keywords.put("txtPort", new StringBuilder().append(getSettings().getPort()).toString());
		keywords.put("txtDatabase", getSettings().getDatabaseName());
		keywords.put("txtLogin", getSettings().getUserId());
		keywords.put("txtPath", getSettings().getFileLocation());
		
		// The template's placeholders are matched using the "##" marker, with the keys above.
		return CommonUtils.replaceKeywords(template, keywords, "##");
	}
}
