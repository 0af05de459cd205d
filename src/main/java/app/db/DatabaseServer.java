/*
 * Prepares the Derby database once per process when the RDBMS is enabled in AppConfig. The first
 * getInstance call builds the singleton, whose constructor wipes the db directory if configured,
 * points Derby at it, starts the network server for database type 2 and waits for it to answer
 * pings, then loads the JDBC driver and initializes ConnectionPool. Failures are logged rather
 * than thrown, so an instance exists even when the database could not be reached.
 */
package app.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

import app.db.pool.ConnectionPool;
import config.AppConfig;
import app.util.CommonUtils;

public class DatabaseServer {
	private static DatabaseServer instance = null;
	private NetworkServerControl networkServer;

	private DatabaseServer() {
		initDatabase();
	}
	
    public static DatabaseServer getInstance() {
    	// Checked on every call before the instance test, so callers get null whenever the RDBMS
    	// is disabled and must handle that.
    	if (!AppConfig.getInstance().isRdbmsEnabled()) {
    		return null;
    	}
    	
		if (instance == null) {
			instance = new DatabaseServer();
		}
		return instance;
	}  	
    
	/*
	 * Private Methods
	 */
	private void initDatabase() {
		File dbDir = new File("db");
		
		// wipe the database directory when configured to reinitialize it at startup
		if (AppConfig.getInstance().isInitializeDbAtStartup()) {
			LoggingFW.log(20000, this, "Reinitializing database...");
			CommonUtils.deleteRecursive(dbDir);		
		}
	
		if (!dbDir.exists()) {			 
			dbDir.mkdir();
		}
		// Both properties are set before the network server starts and before any connection is
		// opened, since Derby reads them at that point; the port comes from AppConfig.getDbPort,
		// 4401 by default.
		System.setProperty("derby.system.home", dbDir.getAbsolutePath());
		System.setProperty("derby.drda.portNumber", AppConfig.getInstance().getDbPort()+"");
		
		try {			
			if (AppConfig.getInstance().getDbType() == 2) {
				startNetworkServer();	
			}
			
			LoggingFW.log(10000, this, "DB Driver = " + AppConfig.getInstance().getDbDriver());
			LoggingFW.log(10000, this, "DB URL = " + AppConfig.getInstance().getDbConnectionUrl());
			LoggingFW.log(10000, this, "DB User = " + AppConfig.getInstance().getDbUser());
			// The password itself is never written to the log.
			LoggingFW.log(10000, this, "DB Password = ********");
			LoggingFW.log(10000, this, "DB Name = " + AppConfig.getInstance().getDbName());
			
			/*
			 * Initialize Pooled Database Connections
			 */
			Class.forName (AppConfig.getInstance().getDbDriver()).newInstance();
			
			/*
			 * Number of connections opened when the pool starts
			 */
 			int initialConnectionCount = Integer.parseInt(System.getProperty("initial.conn.count", "1"));
			// The initial count parsed just above defaults to 1 when initial.conn.count is unset;
			// a non-numeric value makes parseInt throw, which the catch below logs, and the pool
			// is then not initialized.
			ConnectionPool.initialize(
		    	AppConfig.getInstance().getDbConnectionUrl(), 
		    	AppConfig.getInstance().getDbUser(), 
		    	AppConfig.getInstance().getDbPassword(), 
		    	AppConfig.getInstance().getDbDriver(), 
		    	initialConnectionCount, 
		    	1, 
		    	"select 'hello' from SYSIBM.SYSDUMMY1");

		} catch (Exception ex) {
			LoggingFW.log(40000, this, "Unable to connect to Database. " + ex.getMessage(), ex);
		}		
	}	
	
	private boolean startNetworkServer() {	
		try {
			networkServer = new NetworkServerControl();
			networkServer.start(null);
		} catch (Exception e) {			
			LoggingFW.log(40000, this, "Unable to start database. " + e.getMessage(), e);
		}			
		// Pings up to db.ping.iteration times, default 5, sleeping 2 seconds after each failed
		// ping, so with the defaults a server that never answers gets about 10 seconds before the
		// last error is logged and false returned.
		boolean pingSuccess = false;
		String lastError = "";
		int pingIteration = Integer.parseInt(System.getProperty("db.ping.iteration", "5"));
		for (int i = 0; i < pingIteration; i++) {
			try {
				networkServer.ping();
				LoggingFW.log(10000, this,  "Database server successfully started.");
				pingSuccess = true;
				break;
			} catch (Exception ex) {
				lastError = ex.getMessage();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException exception) {
				}				
			}							
		}
		if (!pingSuccess) {
			LoggingFW.log(40000, this, "Database ping failed. " + lastError);
		}
		return pingSuccess;	
	}	
	

	
}
