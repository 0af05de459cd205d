package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPluginParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

import stubs.host.ExchangeScripts;
import stubs.server.StandInServer;

/** The profile's plugins in console jobs and an older version restored, against the stand-in server and a MariaDB the test starts. */
class PluginJobsTest {
	private static final String LOGIN = "ann@example.com";
	@TempDir
	static Path dir;
	static StandInServer server;
	static Process mariadb;
	static int dbPort;

	@BeforeAll
	static void start() throws Exception {
		Path config = Files.createDirectories(dir.resolve("config"));
		System.setProperty("syncrify.custom.home", config.toString());
		System.setProperty("ext.libs.path", config.resolve("extLibs").toString()); // as SyncrifyClient sets it
		server = StandInServer.start(0, dir.resolve("server").toFile());
		server.addUser(LOGIN, "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		if (mariadb != null) {
			mariadb.destroy();
			mariadb.waitFor();
		}
	}

	/** A MariaDB of Debian's package on a free loopback port, with its own data folder (root without a password). */
	static void startMariaDb() throws Exception {
		Path data = Files.createDirectories(dir.resolve("mariadb"));
		assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--auth-root-authentication-method=normal",
				"--skip-test-db", "--user=root").redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start().waitFor());
		try (ServerSocket free = new ServerSocket(0)) {
			dbPort = free.getLocalPort();
		}
		mariadb = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + data, "--port=" + dbPort, "--bind-address=127.0.0.1",
				"--socket=" + data.resolve("sock"), "--user=root").redirectErrorStream(true).redirectOutput(dir.resolve("mariadb.log").toFile()).start();
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", dbPort)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	static List<String> sql(String... statements) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + dbPort + "/", "root", "")) {
			for (String s : statements) {
				Statement statement = c.createStatement();
				if (statement.execute(s)) {
					ResultSet r = statement.getResultSet();
					while (r.next()) {
						rows.add(r.getString(1) + "=" + r.getString(2));
					}
				}
			}
		}
		return rows;
	}

	static ClientProfile2 profile(String name, int direction) throws Exception {
		ClientProfile2 profile = new ClientProfile2(name);
		profile.setServerUrl(server.getUrl());
		profile.setUserEmail(LOGIN);
		profile.setPassword("secret");
		profile.setDirection(direction);
		profile.addIncludedFolder(Files.createDirectories(dir.resolve(name)).toFile(), "");
		return profile;
	}

	static int console(String profile) {
		return new ConsoleClient().execute(new String[] { "-console", profile + ".syncrify" });
	}

	static File onServer(String profile, String path) {
		return new File(server.getStore().filesRoot(LOGIN, profile), path);
	}

	@Test
	void consoleBackupRunsTheScriptAndSendsTheDumpAndRestoreReloadsTheRows() throws Exception {
		startMariaDb();
		sql("CREATE DATABASE shop", "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20))", "INSERT INTO shop.items VALUES (1, 'apple'), (2, 'pear')");
		MySQLPlugin mysql = new MySQLPlugin();
		// as the plugin's dialog tests the connection: the driver comes from the server
		assertNull(mysql.testConnection(server.getUrl(), "127.0.0.1", dbPort, "shop", "root", ""));
		assertTrue(dir.resolve("config/extLibs/mysql.jar").toFile().isFile());
		MySqlPluginParams db = mysql.getSettings();
		db.setFriendlyName("shopdb");
		db.setHostName("127.0.0.1");
		db.setPort(dbPort);
		db.setDatabaseName("shop");
		db.setUserId("root");
		db.setPassword("");
		db.setFileLocation(dir.resolve("mysqlwork").toString());
		db.setAutoRestore(true);
		PrePostPlugin script = new PrePostPlugin();
		script.getParams().setFriendlyName("stamp");
		script.getParams().setPreScript(true);
		script.getParams().setScriptPath("/bin/sh|-c|echo ran > " + dir.resolve("stamp.txt"));
		ClientProfile2 shop = profile("shop", 0);
		shop.addPlugin(script);
		shop.addPlugin(mysql);
		shop.save(false);

		assertEquals(1, console("shop"));
		assertEquals("ran\n", Files.readString(dir.resolve("stamp.txt")));
		assertTrue(Files.readString(onServer("shop", "shopdb/shop/schema.sql").toPath()).contains("CREATE TABLE `items`"));
		assertEquals("1\tapple\n2\tpear\n", Files.readString(onServer("shop", "shopdb/shop/items.dat").toPath()));

		sql("DELETE FROM shop.items WHERE id = 1", "UPDATE shop.items SET name = 'plum'");
		app.util.FileUtils.deleteRecursively(dir.resolve("mysqlwork").toFile()); // a new machine: nothing left of the dump
		ClientProfile2 back = new ClientProfile2("shop");
		back.setDirection(2);
		back.save(false);
		assertEquals(1, console("shop"));
		assertEquals(List.of("1=apple", "2=pear"), sql("SELECT id, name FROM shop.items ORDER BY id"));

		sql("DROP DATABASE shop"); // a new machine without the database: the restore creates it
		assertTrue(mysql.tearDownPlugin(2, null, new StringBuffer(), null, 0));
		assertEquals(List.of("1=apple", "2=pear"), sql("SELECT id, name FROM shop.items ORDER BY id"));
	}

	@Test
	void scriptPluginInfoShowsWithoutAnOutputPath() {
		PrePostPlugin script = new PrePostPlugin();
		script.getParams().setFriendlyName("stamp");
		script.getParams().setScriptPath("/bin/true");
		assertTrue(script.getVersionLabel(true).contains("/bin/true"));
	}

	@Test
	void olderVersionIsRestoredAsItWasOnTheDateAsked() throws Exception {
		ClientProfile2 docs = profile("docs", 0);
		docs.setVersionsToKeep(10);
		docs.save(false);
		Path report = dir.resolve("docs/report.txt"), later = dir.resolve("docs/later.txt");
		long day = 86_400_000L, now = System.currentTimeMillis();
		Files.writeString(report, "first draft");
		report.toFile().setLastModified(now - 10 * day);
		assertEquals(1, console("docs"));
		Files.writeString(report, "final");
		Files.writeString(later, "new");
		report.toFile().setLastModified(now - day);
		assertEquals(1, console("docs"));

		RestoreOptions options = new RestoreOptions(); // as the screens' older-version restore asks for it
		options.setRecursive(true);
		options.setRestoreFolderChanged(true);
		options.setRestoreFolderPath(dir.resolve("asof").toString());
		options.setDateToGoBack(now - 5 * day);
		StringBuffer error = new StringBuffer();
		new BackupRunner(null).restoreFolder(new ClientProfile2("docs"), dir.resolve("docs").toFile(), dir.resolve("docs").toFile(), options, error, null);
		assertEquals("", error.toString());
		assertEquals("first draft", Files.readString(dir.resolve("asof/report.txt")));
		assertFalse(Files.exists(dir.resolve("asof/later.txt")), "a file that came later is left out");
	}

	@Test
	void bareMetalPluginSurvivesSaveAndReload() throws Exception {
		BareMetalPlugin image = new BareMetalPlugin();
		image.getParams().setFriendlyName("System image");
		image.getBareMetalParams().setSourceDrive("C:\\");
		image.getBareMetalParams().setDestinationDrive("E:\\");
		ClientProfile2 profile = profile("image", 0);
		profile.addPlugin(image);
		profile.save(false);

		BareMetalPlugin back = (BareMetalPlugin) new ClientProfile2("image").getPlugins().get(0);
		assertEquals("System image", back.getSubfolderName());
		assertEquals("E:\\", back.getBareMetalParams().getDestinationDrive());
	}

	@Test
	void exchangeBackupSendsTheMailboxesItsScriptExported() throws Exception {
		Path shared = Files.createDirectories(dir.resolve("pst"));
		ExchangePlugin exchange = new ExchangePlugin();
		exchange.getParams().setFriendlyName("mail");
		exchange.getExchangeParams().setSharedFolderPath(shared.toString());
		// the export script, run by the host stand-in of CreateExchangeExport.cmd
		exchange.getParams().setScriptPath(String.join("|", System.getProperty("java.home") + "/bin/java", "-cp",
				ExchangeScripts.class.getProtectionDomain().getCodeSource().getLocation().getPath(), ExchangeScripts.class.getName(), "export",
				shared.toString(), "ann"));
		ClientProfile2 mail = profile("mail", 0);
		mail.addPlugin(exchange);
		mail.save(false);

		assertEquals(1, console("mail"));
		assertTrue(Files.readString(onServer("mail", "mail/ann.pst").toPath()).contains("mailbox=ann"));
	}

	/** A SQL Server plugin whose backups are simulated, writing &lt;database&gt;.bak into the folder. */
	static SqlServerPlugin sqlServer(String name, String databases, String folder) {
		System.setProperty("simulate.sql.server.backup", "true");
		SqlServerPlugin mssql = new SqlServerPlugin();
		mssql.getConfig().setFriendlyName(name);
		mssql.getConfig().setDatabaseName(databases);
		mssql.getConfig().setFileLocation(dir.resolve(folder + "/$DBNAME.bak").toString());
		mssql.getConfig().setUserId("sa");
		mssql.getConfig().setPassword("");
		return mssql;
	}

	@Test
	void sqlServerBackupSendsTheBakZippedWhenTheFlagSaysSo() throws Exception {
		SqlServerPlugin mssql = sqlServer("erp", "erp", "mssql");
		ClientProfile2 erp = profile("erp", 0);
		erp.addPlugin(mssql);
		erp.setBackupType(2);
		erp.setBackupFlags(1);
		erp.save(false);

		assertEquals(1, console("erp"));
		try (ZipFile zip = new ZipFile(onServer("erp", "erp/erp.bak.zip"))) {
			assertTrue(zip.getEntry("erp.bak").getSize() >= 2000);
		}
		assertFalse(onServer("erp", "erp/erp.bak").exists());
	}

	@Test
	void sqlServerRestoreOfOneDatabaseBringsBackOnlyItsBakAndAFailedReloadIsReported() throws Exception {
		SqlServerPlugin mssql = sqlServer("dbs", "erp,crm", "dbs");
		try (ServerSocket closed = new ServerSocket(0)) {
			mssql.getConfig().setPort(closed.getLocalPort()); // no SQL Server to reload into
		}
		mssql.getConfig().setHostName("127.0.0.1");
		ClientProfile2 dbs = profile("dbsdata", 0);
		dbs.addPlugin(mssql);
		dbs.save(false);
		assertEquals(1, console("dbsdata")); // sends erp.bak and crm.bak
		app.util.FileUtils.deleteRecursively(dir.resolve("dbs").toFile()); // a new machine

		// as the screens restore what the plugin's restore dialog picked
		mssql.setFileNameToRestore("erp.bak");
		ClientProfile2 restore = new ClientProfile2("dbsdata");
		restore.getIncludedObjects().add(mssql.createHolder());
		RestoreOptions options = new RestoreOptions();
		options.setRecursive(true);
		StringBuffer error = new StringBuffer();
		new BackupRunner(null).restoreFolder(restore, mssql.getSourceFolder(), mssql.getSourceFolder(), options, error, mssql);
		assertEquals("", error.toString());
		assertTrue(dir.resolve("dbs/erp.bak").toFile().isFile());
		assertFalse(dir.resolve("dbs/crm.bak").toFile().exists(), "only the database picked comes back");

		mssql.getConfig().setAutoRestore(true);
		assertFalse(new BackupRunner(null).restoreFolder(restore, mssql.getSourceFolder(), mssql.getSourceFolder(), options, error, mssql).isActive());
		assertTrue(error.toString().startsWith("Plugin dbs failed."), error.toString());
	}
}
