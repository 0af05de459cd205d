/*
 * Backs up and restores SQL Server databases by running T-SQL BACKUP and RESTORE statements over
 * JDBC. setupPlugin writes one .bak file per configured database to the location held in the
 * config, and can then zip or RAR-compress it. tearDownPlugin either deletes those work files
 * after a backup or restores each database from its file. Every statement goes through
 * openConnection, which registers the JDBC driver once per JVM through a static flag and builds
 * the URL from the config. All per-instance settings live in the SqlServerPluginConfig field,
 * whose file location with its $DBNAME placeholder links backup, restore, display names and the
 * source folder.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.SqlPluginBase;

import app.net.DownloadListener;
import files.DummyFileWriter;
import com.velronia.syncrify.client.ClientException;
import ext.driver.DriverWrapper;
import ext.driver.ExtensionDriverLoader;
import http.HttpAgent;
import app.util.CommonUtils;
import app.util.WinRarCompressor;
import app.util.ZipArchiver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A plug-in that backs up and restores MS SQL Server databases through a JDBC
 * connection.
 */
public class SqlServerPlugin extends SqlPluginBase implements RestorePlugin {

	/**
	 * Read once when the class is initialised, so changing the system property later has no
	 * effect. The default names the jTDS driver, which matches the default URL prefix below.
	 */
	private static final String driverClassName =
			System.getProperty("driver.class.for.sqlserver", "net.sourceforge.jtds.jdbc.Driver");
	/**
	 * openConnection appends host, port, database and instance to this prefix, so an overriding
	 * driver must accept URLs of that shape.
	 */
	private static final String startingUrl = System.getProperty("starting.url.for.sqlserver", "jdbc:jtds:sqlserver://");

	/**
	 * Static, so one successful registration covers every instance in the JVM. It stays false
	 * after a failed attempt, so the next openConnection tries again.
	 */
	private static boolean driverRegistered = false;

	/**
	 * Default location of the .bak file; $DBNAME is replaced by the database name.
	 */
	public static String getBackupPath() {
		// Every call creates the folder as a side effect. The returned path still holds the
		// literal $DBNAME for callers to substitute.
		File parentDir = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "MSSQLServer");
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		File backupFile = new File(parentDir, "$DBNAME.bak");
		return backupFile.getAbsolutePath();
	}

	/**
	 * Source of every host, credential, database list and file-location setting. readConfig fills
	 * this object in place, while setConfig swaps in another one, and later calls use whichever is
	 * current.
	 */
	private SqlServerPluginConfig config = new SqlServerPluginConfig();
	/**
	 * Only getFileFilter reads this. It stays null until setFileNameToRestore is called.
	 */
	private String fileNameToRestore;

	/**
	 * Creates a .bak file for a given database and optionally zips it up
	 */
	private boolean backupDatabase(StringBuffer errorMessage,
			String currentDatabaseName,
			boolean zipIt,
			boolean useRar) {
		// Two statements are built against the same disk file: a full backup, and a log backup
		// that is used only when the config reports full recovery mode.
		StringBuffer sqlstr = new StringBuffer(241);
		StringBuffer sqlstr4Log = new StringBuffer();

		File targetFile =
				resolveBackupFile(true, currentDatabaseName);

		// Create SQL statement for full backup
		sqlstr.append("BACKUP DATABASE [").append(currentDatabaseName.replace("]", "]]")).append("] TO  ").append("\r\n");
		// Single quotes in the path are doubled for the N'...' literal; for example,
		// C:\O'Neil\x.bak becomes C:\O''Neil\x.bak.
		sqlstr.append("           DISK = N'").append(targetFile.getAbsolutePath().replace("'", "''")).append("' ").append("\r\n");
		// INIT overwrites any earlier backup sets in the file. The backup-set name has its quotes
		// removed by stripQuotes rather than doubled.
		sqlstr.append("           WITH  INIT ,  NOUNLOAD ,  NAME = N'").append(stripQuotes(currentDatabaseName)).append(" backup',  ").append("\r\n");
		sqlstr.append("           NOSKIP ,  STATS = 10,  NOFORMAT");

		// Create SQL statement for log backup
		sqlstr4Log.append("BACKUP LOG [").append(currentDatabaseName.replace("]", "]]")).append("] TO ").append("\r\n");
		// With no INIT here, SQL Server appends the log backup to the file the full backup just
		// wrote instead of overwriting it.
		sqlstr4Log.append("           DISK = N'").append(targetFile.getAbsolutePath().replace("'", "''")).append("' ").append("\r\n");

		LoggingFW.log(10000, "SQLServerPlugin", sqlstr.toString()); //$NON-NLS-1$
		try {

			// When the simulate.sql.server.backup property is exactly "true", no server is
			// contacted. A dummy file takes the place of the .bak, so the rest of the flow runs
			// without SQL Server.
			boolean simulateBackup = System.getProperty("simulate.sql.server.backup", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

			// Deleting the file first means a .bak left by an earlier run is not kept if this run
			// writes nothing new.
			targetFile.delete();
			LoggingFW.log(10000, "SQLServerPlugin", "Running query to backup database"); //$NON-NLS-1$ //$NON-NLS-2$
			if (simulateBackup) {
				try {
					// A failed dummy write is only logged, and the method still goes on to report
					// success.
					DummyFileWriter.writeBytes(targetFile, CommonUtils.randomInt(2000, 2300));
				} catch (IOException e) {
					LoggingFW.log(40000, this, "Unable to create dummy file. Error: " + e.getMessage());
				}
			} else {
				// Backup connects to the database itself. Restore, by contrast, connects to
				// master.
				Connection dbConn = openConnection(config.getHostName(), config.getPort(), currentDatabaseName, config.getInstanceName(), config.getUserId(), config.getPassword());
				executeStatement(dbConn, sqlstr.toString());
				if (config.isFullRecoveryMode()) { // Back-up the log if recovery mode on the server is FULL
					executeStatement(dbConn, sqlstr4Log.toString());
				}
				dbConn.close();
			}
			LoggingFW.log(10000, "SQLServerPlugin", "Query ran fine. Closing connection"); //$NON-NLS-1$ //$NON-NLS-2$
			// compressBackup catches its own errors, so once the SQL has run this method returns
			// true whether or not compression worked.
			if (zipIt) {
				LoggingFW.log(10000, "SQLServerPlugin", "Compressing generated *.bak file: " + targetFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
				compressBackup(targetFile, useRar);
			}
			return true;
		} catch (SQLException e) {
			// setupPlugin passes the same buffer for every database, so messages from several
			// failures pile up in one buffer.
			if (errorMessage != null) {
				errorMessage.append(e.getMessage());
			}
			LoggingFW.log(40000, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * This method is only applicable to backup
	 */
	private void compressBackup(File originalFile, boolean useRar) {
		if (originalFile == null || !originalFile.exists()) {
			LoggingFW.log(30000, this, "Cannot compress SQL Server *.bak file. It was not found"); //$NON-NLS-1$
			return;
		}

		// The length is captured first because the zip branch deletes the original once the
		// archive exists.
		long oLength = originalFile.length();

		// Check if RAR is available to compress the file
		if (useRar) {
			// If RAR is requested but missing or failing, control falls through to zip, so a RAR
			// request still yields a zipped file when zipping works.
			WinRarCompressor rar = new WinRarCompressor();

			if (rar.isAvailable()) {
				try {
					LoggingFW.log(10000, "SQLServerPlugin", "Compressing " + originalFile.getName() + " using WinRAR");
					File output = rar.compress(originalFile, true);
					LoggingFW.log(20000, this, "Compressed " + originalFile.getName() + " to .rar. Original length: " +
							CommonUtils.formatFileSize(oLength) + ", final length: " + CommonUtils.formatFileSize(output.length()));
					// Returning here skips the zip step, so a RAR-compressed file is not
					// compressed a second time.
					return;
				} catch (ClientException e) {
					LoggingFW.log(40000, this, "Unable to use WinRAR to compress " + originalFile.getAbsolutePath() + ". Error: " + e.getMessage());
				}
			} else {
				LoggingFW.log(30000, this, "System is configured to use WinRAR for compression but rar.exe was not found. Will use zip.");
			}
		}

		// The archive sits next to the original with .zip added to the full name; for example,
		// Sales.bak becomes Sales.bak.zip.
		File outputFile = new File(originalFile.getParentFile(), originalFile.getName() + ".zip");
		try {
			LoggingFW.log(10000, "SQLServerPlugin", "Compressing " + originalFile.getName() + " using zip format");
			ZipArchiver.zipFile(originalFile, outputFile);
			// The .bak is deleted only when the archive exists, so a failed zip leaves the
			// uncompressed file in place.
			if (outputFile.exists()) {
				originalFile.delete();
			}
			LoggingFW.log(20000, this, "Compressed " + originalFile.getName() + " to .zip. Original length: " +
					CommonUtils.formatFileSize(oLength) + ", final length: " + CommonUtils.formatFileSize(outputFile.length()));
		} catch (Throwable e) {
			// Catching Throwable keeps any compression error, runtime ones included, from reaching
			// backupDatabase.
			LoggingFW.log(40000, this, "Unable to create " + outputFile + " by compressing " + originalFile.getName() + ". Error: " + e.getMessage());
		}
	}

	/**
	 * Downloads the JDBC driver jar into extLibs if it is not there yet
	 */
	private boolean ensureJdbcJar(String serverUrl, StringBuffer errorMessage) {

		// The jar lives under extLibs in the config folder. Its file name can be changed through
		// the jarfile.for.sqlserver property.
		File jarFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "extLibs");
		if (!jarFile.exists()) {
			jarFile.mkdirs();
		}
		jarFile = new File(jarFile, System.getProperty("jarfile.for.sqlserver", "jtds.jar"));

		// An existing jar is accepted with no download or check, and the method returns true at
		// the end.
		if (!jarFile.exists()) {

			jarFile.getParentFile().mkdirs();

			// The given server is asked first, through its dnci operation with type pl_mssql.
			String syncrifyServerUrl = serverUrl + "/app?operation=dnci&type=pl_mssql";

			// Progress callbacks are ignored. A failure here is only logged, and the second
			// location below is still tried.
			if (!HttpAgent.downloadFile(jarFile, syncrifyServerUrl, errorMessage, new DownloadListener() {
				@Override
				public void onProgress(long totalLength, long downloadedSoFar) {
				}
			})) {
				LoggingFW.log(40000, "SQLServerPlugin", "Unable to download jtds.jar. Error: " + errorMessage.toString());
			} else {
				// If the download reported success but no file exists, control also falls through
				// to the second location.
				if (jarFile.exists()) {
					return true;
				}
			}

			// Fall back to a second download location
			if (!HttpAgent.downloadFile(jarFile, "https://downloads.example/files/jtds.jar", errorMessage, new DownloadListener() {
				@Override
				public void onProgress(long totalLength, long downloadedSoFar) {
				}
			})) {
				// Both attempts write into the same errorMessage buffer. After two failures it
				// holds both errors, and after a late success it still holds the first.
				LoggingFW.log(40000, "SQLServerPlugin", "Unable to download jtds.jar. Error: " + errorMessage.toString());
				return false;
			}
			// Success depends on the file actually existing, not only on the download's return
			// value.
			return jarFile.exists();
		}
		return true;
	}

	/**
	 * @param createMissingFolder
	 *        will create the missing folder for you if this is set to true
	 */
	private File resolveBackupFile(boolean createMissingFolder, String databaseName) {
		// The folder comes from the configured file location, so creating it here prepares the
		// directory the .bak is written to.
		File parent = getSourceFolder();
		if (createMissingFolder && !parent.exists()) {
			parent.mkdirs();
		}

		// Each '$' in the name becomes '_' before substitution; for example, Sales$2 is written as
		// Sales_2.
		databaseName = databaseName.replace('$', '_');
		String fileLocation = config.getFileLocation();
		fileLocation = CommonUtils.replaceFirst(fileLocation, "$DBNAME", databaseName);
		return new File(fileLocation);
	}

	@Override
	public File getDatabaseFile(String dbName) {
		// With no name, the configured template is returned unchanged, placeholder included.
		if (dbName == null) {
			return new File(config.getFileLocation());
		}
		String fileLocation = config.getFileLocation();
		// Unlike resolveBackupFile, '$' characters in dbName are not replaced here.
		fileLocation = CommonUtils.replaceFirst(fileLocation, "$DBNAME", dbName);
		return new File(fileLocation);
	}

	/**
	 * Open connection to either master or any other user database
	 */
	private Connection openConnection(String dbServerHost,
			int dbServerPort,
			String dbName,
			String instanceName,
			String user,
			String password) throws SQLException {

		// Registration is checked before every connection attempt, and after the first success it
		// returns at once.
		loadJdbcDriver();

		String dbURL = startingUrl + dbServerHost + ":" + dbServerPort + "/" + dbName;
		// A blank or whitespace-only instance name adds nothing to the URL, so host and port alone
		// select the server.
		if (instanceName != null && instanceName.trim().length() > 0) {
			dbURL += ";instance=" + instanceName;
		}
		// If the driver never registered, DriverManager finds no driver for the URL and throws
		// SQLException. Every caller in this class catches it.
		return DriverManager.getConnection(dbURL, user, password);
	}

	/**
	 * Accepts only the file set by setFileNameToRestore; null if none is set.
	 */
	@Override
	public FilenameFilter getFileFilter() {
		// Returning null means no filter is supplied.
		if (fileNameToRestore == null) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The field is read on each accept call, so a later setFileNameToRestore changes
				// what a filter already handed out accepts. The match ignores case, so SALES.BAK
				// matches Sales.bak.
				return name.equalsIgnoreCase(fileNameToRestore);
			}
		};

		return filter;
	}

	@Override
	public File getSourceFolder() {
		// Returns null when the configured location has no directory part.
		return new File(config.getFileLocation()).getParentFile();
	}

	@Override
	public String getSubfolderName() {
		return config.getFriendlyName();
	}

	public SqlServerPluginConfig getConfig() {
		return config;
	}

	@Override
	public int getPluginType() {
		return 1;
	}

	@Override
	public String getPluginTypeName() {
		// The same string fills the PluginType keyword in getVersionLabel and names the folder in
		// getBackupPath.
		return "MSSQLServer";
	}

	@Override
	public String getRestoreMenuText() {
		return LocalizedManager.getInstance().getMessage("BTN_RESTORE") + " MS SQL";
	}

	/**
	 * Will load template from HTML file and replace keywords in them.
	 */
	@Override
	public String getVersionLabel(boolean includeHeader) {

		// includeHeader picks one of two templates, which are looked up relative to this class's
		// package.
		InputStream input = getClass().getResourceAsStream(includeHeader ? "QuickInfoSQLServer.htm" : "QuickInfoSQLServerNH.htm");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoSQLServer.htm from JAR"); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		String template = CommonUtils.readString(input);
		// Hashtable rejects null values, so every getter used below must return non-null or put
		// throws NullPointerException.
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("PluginType", getPluginTypeName());
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblHost", LocalizedManager.getInstance().getMessage("LBL_SQL_HOST"));
		keywords.put("lblPort", LocalizedManager.getInstance().getMessage("LBL_SQL_PORT"));
		keywords.put("lblDatabase", LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE"));
		keywords.put("lblLogin", LocalizedManager.getInstance().getMessage("LBL_SQL_LOGIN"));
		keywords.put("lblInstance", LocalizedManager.getInstance().getMessage("LBL_SQL_INSTANCE_NAME"));
		keywords.put("lblPath", LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH"));

		keywords.put("txtFriendlyName", getConfig().getFriendlyName());
		keywords.put("txtHost", getConfig().getHostName());
		keywords.put("txtPort", getConfig().getPort() + "");
		keywords.put("txtDatabase", getConfig().getDatabaseName());
		keywords.put("txtLogin", getConfig().getUserId());
		keywords.put("txtInstance", getConfig().getInstanceName());
		keywords.put("txtPath", getConfig().getFileLocation());

		// Keywords are marked in the template with the "##" delimiter passed here.
		return CommonUtils.replaceKeywords(template, keywords, "##");
	}

	/**
	 * Just the destination file names, separated by '|'
	 */
	@Override
	public String getDisplayName() {
		StringBuffer buffer = new StringBuffer();

		List<String> databases = config.getDatabaseNameList();
		for (String oneDb : databases) {
			if (buffer.length() > 0) {
				buffer.append('|');
			}
			// Passing false means building a label never creates folders. With databases Sales and
			// HR and a location ending in $DBNAME.bak the result is Sales.bak|HR.bak; an empty
			// list gives "".
			File backupFile = resolveBackupFile(false, oneDb);
			buffer.append(backupFile.getName());
		}
		return buffer.toString();
	}

	public boolean verifyJdbcDriver(String syncrifyServerUrl) {
		StringBuffer error = new StringBuffer();
		boolean answer = ensureJdbcJar(syncrifyServerUrl, error);
		if (!answer) {
			LoggingFW.log(40000, "SQLServerPlugin", error.toString());
		}
		return answer;
	}

	@Override
	public boolean isAvailable() {
		return config.isValid();
	}

	/**
	 * Registers the JDBC driver once.
	 */
	private void loadJdbcDriver() {
		if (driverRegistered) {
			return;
		}

		try {
			Class<Driver> driverClass = ExtensionDriverLoader.getInstance().loadDriverClass(driverClassName);
			// newInstance needs a public no-argument constructor. Its checked exceptions are
			// caught below.
			Driver driver = driverClass.newInstance();
			// A DriverWrapper around the instance is registered, not the instance itself, because
			// the class was loaded through ExtensionDriverLoader.
			DriverManager.registerDriver(new DriverWrapper(driver));
			LoggingFW.log(10000, "SQLServerPlugin", "New JDBC driver registered.");
			driverRegistered = true;
		} catch (SQLException se) {
			// Each failure is only logged and the flag stays false. Callers then see the failure
			// as the SQLException that openConnection throws.
			LoggingFW.log(40000, "SQLServerPlugin", "SQL error while loading JDBC driver." + se.getMessage(), se);
		} catch (ClassNotFoundException ce) {
			LoggingFW.log(40000, "SQLServerPlugin", "Unable to locate " + driverClassName + ". " + ce.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, "SQLServerPlugin", "Instantiation exception while loading JDBC driver. " + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, "SQLServerPlugin", "Illegal access exception while loading JDBC driver. " + e.getMessage());
		}
	}

	/**
	 * Does not throw an error. Upon any error it returns null
	 */
	public List<String> listDatabases(String syncrifyServerUrl,
			String dbServerHost,
			int dbServerPort,
			String instanceName,
			String user,
			String password) {

		// The result is ignored. A missing jar then appears as a failure of openConnection below,
		// which is caught and turned into null.
		verifyJdbcDriver(syncrifyServerUrl);

		List<String> dbNames = new ArrayList<String>();
		try {
			StringBuffer sqlstr = new StringBuffer(48);
			sqlstr.append("select name from master..sysdatabases").append("\r\n");

			// The query connects to master, whose sysdatabases lists every database on the server.
			Connection dbConn = openConnection(dbServerHost, dbServerPort, "master", instanceName, user, password);
			List<String[]> qAnswer = executeQuery(dbConn, sqlstr.toString());
			for (String[] oneRow : qAnswer) {
				// Rows without columns are skipped. No rows gives an empty list, while null means
				// an error, so callers can tell the two apart.
				if (oneRow.length > 0) {
					dbNames.add(oneRow[0]);
				}
			}
			dbConn.close();
			return dbNames;
		} catch (Throwable e) {
			LoggingFW.log(40000, "SQLServerPlugin", "Unable to get database names from the back-end server. " + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean readConfig(Document document, Node child) {
		// Settings are read straight into the current config, and true is returned whatever the
		// handler found.
		SqlServerConfigXmlHandler adapter = new SqlServerConfigXmlHandler();
		adapter.readXml(document, child, config);
		return true;
	}

	/**
	 * Strip any single quotes
	 */
	private String stripQuotes(String input) {
		// Quotes are dropped rather than doubled; for example, O'Neil Sales becomes ONeil Sales.
		// The output is never longer than the input, so the capacity is always enough.
		StringBuffer answer = new StringBuffer(input.length() + 1);

		for (int i = 0; i < input.length(); i++) {
			char oneChar = input.charAt(i);
			switch (oneChar) {
				case '\'':
					break;
				default:
					answer.append(oneChar);
			}
		}
		return answer.toString();
	}

	/**
	 * Restores a database from its .bak file. For backup (0) and two-way sync
	 * (1) no restore takes place.
	 */
	private boolean restoreDatabase(int direction, StringBuffer errorMessage, String databaseName) {

		// No restore for two-way sync or backup; after a backup the work file may be deleted.
		if (direction == 1 || direction == 0) {
			// Work files are removed only after a backup, and only when retaining them is off.
			// Two-way sync keeps them.
			if (direction == 0 && !config.isRetainWorkFiles()) {
				File workFile = resolveBackupFile(false, databaseName);
				LoggingFW.log(10000, "SQLServerPlugin", "Deleting work-file: " + workFile.getAbsolutePath());
				// The delete result is not checked, so a file that is already missing causes no
				// error.
				workFile.delete();
			}
			LoggingFW.log(10000, "SQLServerPlugin", "Direction is either two-way sync or backup. Auto restore won't occur");
			return true;
		}

		// Any direction other than 0 or 1 reaches here. With auto restore off it still counts as
		// success, and resolveBackupFile(true) creates the folder while building the logged path.
		if (!config.isAutoRestore()) {
			LoggingFW.log(20000, "SQLServerPlugin", "Auto restore is disabled. User must manually restore the database file from " + resolveBackupFile(true, databaseName).getAbsolutePath());
			return true;
		}

		// ROLLBACK IMMEDIATE rolls back other sessions' open transactions and disconnects them, so
		// RESTORE can have sole use of the database.
		String singleUser = "ALTER DATABASE [" + databaseName.replace("]", "]]") + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
		String multiUser = "ALTER DATABASE [" + databaseName.replace("]", "]]") + "] SET MULTI_USER";

		// The same escaping and the same resolved file as in backupDatabase are used, so restore
		// reads the file that backup wrote.
		String sqlstr = "RESTORE DATABASE [" + databaseName.replace("]", "]]") + "] FROM DISK = N'" + resolveBackupFile(true, databaseName).getAbsolutePath().replace("'", "''") + "' ";
		LoggingFW.log(10000, "SQLServerPlugin", sqlstr);
		try {

			// It connects to master because a database cannot be restored while this session is
			// using it.
			Connection dbConn = openConnection(
					config.getHostName(),
					config.getPort(),
					"master", //$NON-NLS-1$
					config.getInstanceName(),
					config.getUserId(),
					config.getPassword());

			LoggingFW.log(10000, "SQLServerPlugin", "Connection established to the database");

			// The inner try lets a failed switch or restore still fall through to the MULTI_USER
			// statement, so the database is not left in single-user mode.
			boolean restored = true;
			try {
				LoggingFW.log(10000, "SQLServerPlugin", "Running query to bring SQL server to single user mode");
				executeStatement(dbConn, singleUser);
				LoggingFW.log(10000, "SQLServerPlugin", "Running query to restore database");
				executeStatement(dbConn, sqlstr.toString());
			} catch (SQLException e) {
				LoggingFW.log(40000, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				restored = false;
				if (errorMessage != null) {
					errorMessage.append(e.getMessage());
				}
			}

			LoggingFW.log(10000, "SQLServerPlugin", "Running query to bring database to mutliuser mode"); //$NON-NLS-1$ //$NON-NLS-2$
			// If this statement throws, the outer catch returns false even when the restore itself
			// worked.
			executeStatement(dbConn, multiUser);

			LoggingFW.log(10000, "SQLServerPlugin", "Queries ran fine. Closing connection"); //$NON-NLS-1$ //$NON-NLS-2$
			dbConn.close();
			return restored;
		} catch (SQLException e) {
			LoggingFW.log(40000, "SQLServerPlugin", "Unable to backup SQL server. " + e.getMessage());

			if (errorMessage != null) {
				errorMessage.append(e.getMessage());
			}
			LoggingFW.log(10000, "SQLServerPlugin", "Could not restore due to a previous error.");
			return false;
		}

	}

	@Override
	public boolean writeConfig(Document document, Node child) {
		SqlServerConfigXmlHandler adapter = new SqlServerConfigXmlHandler();
		adapter.writeXml(document, child, config);
		return true;
	}

	@Override
	public void setRestoreMode(boolean enabled) {
		config.setEnabled(enabled);
	}

	public void setFileNameToRestore(String fileNameToRestore) {
		this.fileNameToRestore = fileNameToRestore;
	}

	public void setConfig(SqlServerPluginConfig params) {
		this.config = params;
	}

	/**
	 * Backs up every configured database to its .bak file, unless the
	 * direction is two-way sync (1) or restore (2).
	 */
	@Override
	public boolean setupPlugin(
			ClientProfile2 aProfile, int direction,
			StringBuffer errorMessage, BackupEventListener2 viewer,
			int serversBuildNumber) {

		// Only backup (0) and any direction other than 1 or 2 go on; two-way sync and restore need
		// no fresh .bak.
		if (direction == 1 || direction == 2) {
			return true;
		}

		// Zipping needs backup type 2 and flag bit 1. useRar (bit 2) matters only when zipIt is
		// true, because compressBackup is called only then. For example, flags 3 with type 2 tries
		// RAR and falls back to zip, while flags 2 alone compresses nothing.
		boolean zipIt =
				aProfile.getBackupType() == 2 &&
						(aProfile.getBackupFlags() & 1L) == 1L;
		boolean useRar = (aProfile.getBackupFlags() & 2L) == 2L;

		int successCount = 0;
		List<String> databases = config.getDatabaseNameList();
		for (String oneDb : databases) {
			// Every database is tried even after a failure, and all errors go into the shared
			// errorMessage.
			if (backupDatabase(errorMessage, oneDb, zipIt, useRar)) {
				successCount++;
			}
		}

		// True if at least one database succeeded, so three databases with two failures still
		// report success. An empty list gives false.
		if (successCount > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean tearDownPlugin(int direction, RestoreStatus status, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber) {
		LoggingFW.log(10000, "SQLServerPlugin", "Inside tearDown routine");

		// Works like setupPlugin: each database is handled and the result is true if any
		// succeeded. For backup and two-way sync each call returns true, so only an empty list
		// gives false.
		int successCount = 0;
		List<String> databases = config.getDatabaseNameList();
		for (String oneDb : databases) {
			if (restoreDatabase(direction, errorMessage, oneDb)) {
				successCount++;
			}
		}

		if (successCount > 0) {
			return true;
		}
		return false;

	}

	/**
	 * Returns null if a query can be run on the database, else the error message.
	 */
	public String testConnection(String syncrifyServerUrl,
			String dbServerHost,
			int dbServerPort,
			String dbName,
			String instanceName,
			String user,
			String password) {
		verifyJdbcDriver(syncrifyServerUrl);

		try {
			StringBuffer sqlstr = new StringBuffer(48);
			// "where 1 = 0" returns no rows but still needs a working login and a readable
			// sysobjects, so it checks the connection without reading data.
			sqlstr.append("select * ").append("\r\n");
			sqlstr.append("from sysobjects").append("\r\n");
			sqlstr.append("where 1 = 0");

			Connection dbConn = openConnection(dbServerHost, dbServerPort, dbName, instanceName, user, password);
			executeStatement(dbConn, sqlstr.toString());
			dbConn.close();

			return null;
		} catch (SQLException e) {
			LoggingFW.log(40000, "SQLServerPlugin", e.getMessage());
			// The driver's message is both logged and returned, so the caller can show it as is.
			return e.getMessage();
		}
	}

	@Override
	public String toString() {
		return config.getFriendlyName();
	}

}
