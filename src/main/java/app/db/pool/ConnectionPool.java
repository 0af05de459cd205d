package app.db.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton pool of JDBC connections. Each pooled connection is a key in available, mapped to
 * Boolean.FALSE while free and Boolean.TRUE while checked out; holders records the latest checkout
 * or return for the leak detector.
 */
public class ConnectionPool {

	/**
	 * Records one checkout (status 1) or return (status 2) of a connection. Only a checkout
	 * records a time and a stack trace.
	 */
	class ConnectionHolder {

		long checkedOutAt;
		String stackTrace;
		int status; // 1 - Active but in use now, 2 - Available and not in use now
		String parameters; // It can be log indicating the process that last borrowed this connection

		/**
		 * Creates a connection holder
		 * @param status
		 */
		ConnectionHolder(int status) {

			this(status, null);

		}

		/**
		 * Creates a connection holder
		 * @param status
		 * @param parameters
		 */
		ConnectionHolder(int status, String parameters) {

			this.status = status;
			this.parameters = parameters;

			if (status == 1) {
				checkedOutAt = System.currentTimeMillis();
				// Store last stack trace
				Throwable strace = new Throwable();
				strace.fillInStackTrace();
				StringWriter sw = new StringWriter();
				strace.printStackTrace(new PrintWriter(sw));
				stackTrace = sw.toString();
			}

		} // End ConnectionHolder constructor

	}

	/**
	 * Stays null until initialize succeeds, so getInstance returns null before then.
	 */
	public static ConnectionPool instance = null;

	/**
	 * Returns an instance of the connection pool.
	 * 
	 * @return ConnectionPool
	 */
	public static ConnectionPool getInstance() {

		return instance;

	}

	/**
	 * Initializes a connection pool, unless one already exists.
	 * @param dbURL
	 * @param user
	 * @param password
	 * @param driverClassName
	 * @param initialConnections
	 * @param increment
	 * @param aliveQuery The query to execute to check if the connection is still alive
	 * 
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool initialize(String dbURL, String user, String password, String driverClassName, int initialConnections, int increment, String aliveQuery) throws SQLException, ClassNotFoundException {

		// Only the first successful call builds the pool. Later calls return it unchanged and
		// ignore all their arguments, including aliveQuery.
		if (instance == null) {
			instance = new ConnectionPool(dbURL, user, password, driverClassName, initialConnections, increment);
			if (aliveQuery != null) { // Otherwise the default alive query is kept
				instance.aliveQuery = aliveQuery;
			}
		}

		return instance;

	}

	protected static boolean loadDriver = true;
	private static boolean initialized = false;

	protected Hashtable<Connection, Boolean> available;
	protected Hashtable<Connection, ConnectionHolder> holders;
	protected int initialConnections;
	protected int increment;
	protected String url;
	protected String user;
	protected String password;
	protected int activeCount = 0; // number of active connections
	protected int spareCount = 0; // number of non active (spare) connections

	/**
	 * 1 * 1000 * 60 * 2 * 15 = 1,800,000 ms, which is 30 minutes. The leak detector acts at twice
	 * this value, which is 60 minutes.
	 */
	protected static long leakTimeoutMillis = 1 * 1000 * 60 * 2 * 15; // half an hour

	protected String aliveQuery = "select 'Hello world'";
	protected String lock = "MutexObject";

	protected ConnectionPool(String dbURL, String user, String password, String driverClassName, int initialConnections, int increment) throws SQLException, ClassNotFoundException {

		// When loadDriver is false, driverClassName is not used at all.
		if (loadDriver) {
			Class.forName(driverClassName);
		}
		this.url = dbURL;
		this.user = user;
		this.password = password;
		this.increment = increment;
		this.initialConnections = initialConnections;

		available = new Hashtable<Connection, Boolean>(51);
		holders = new Hashtable<Connection, ConnectionHolder>(51);

		// If any initial connection fails, the SQLException propagates, no detector thread is
		// started, and initialize leaves instance null.
		openInitialConnections();
		startLeakDetector();
		initialized = true;

	}

	// //////////////////////////////////////////
	// Connection Opening
	// //////////////////////////////////////////

	/**
	 * Opens the initial connections
	 * 
	 * @throws SQLException
	 *             if a connection cannot be opened
	 */
	private void openInitialConnections() throws SQLException {

		for (int i = 0; i < initialConnections; i++) {
			Connection aNewConn = DriverManager.getConnection(url, user, password);
			applyIsolationLevel(aNewConn);
			// FALSE means free. checkOut compares by identity, so only the Boolean.FALSE and
			// Boolean.TRUE constants may be stored.
			available.put(aNewConn, Boolean.FALSE);
		}

	}


	/**
	 * Returns an available connection from the connection pool. If no connections are available, the pool opens
	 * {increment} more connections and tries again. If a connection cannot be opened, a SQLException is thrown.
	 * 
	 * @return a connection
	 * @throws SQLException
	 *             if a connection cannot be opened
	 */
	public Connection getConnection() throws SQLException {

		return checkOut(null);

	}

	/**
	 * Returns an available connection from the connection pool. If no connections are available, the pool opens
	 * {increment} more connections and tries again. If a connection cannot be opened, a SQLException is thrown.
	 * 
	 * @param parameters Some parameters to associate with this connection. It can be process name(s) that is using this
	 *        connection
	 * @return a connection
	 * @throws SQLException
	 *             if a connection cannot be opened
	 */
	public Connection checkOut(String parameters) throws SQLException {

		Connection con = null;
		Enumeration<Connection> cons = available.keys();
		int totalCons = available.size();
		LoggingFW.log(10000, this, "Total connection size = " + totalCons);

		synchronized (lock) {
		
	        // Find a connection that is available
	        while (cons.hasMoreElements()) {
	            con = cons.nextElement();
	            Boolean isAvailable = available.get(con);
	            // Identity comparison is used here, which works because only the shared Boolean
	            // constants are ever put into available.
	            if (isAvailable == Boolean.FALSE) {
	            	// Make sure that the Connection is alive
	            	Statement stmt = null;
	            	// The alive query runs before a connection is handed out. On any failure the
	            	// connection is dropped from both tables and a freshly opened one is handed
	            	// out in its place.
	            	try {
	            		stmt = con.createStatement();
	            		LoggingFW.log(10000, this, "About to execute alive query: " + aliveQuery);
	            		stmt.executeQuery(aliveQuery);
	            		LoggingFW.log(10000, this, "Closing statement for alive query.");
	            		stmt.close();
	            	} catch (Exception e) { // If anything goes wrong the connection is treated as unusable
	            	
	            		if (stmt != null) {
	            			stmt.close();
	            		}

	            		holders.remove(con);
	            		available.remove(con);
	            		
	            		// Try to get another one
	            		con = DriverManager.getConnection(url, user, password);
	            		LoggingFW.log(30000, this, "Reestablishing database connection due to an error. Error: " + e.getMessage() );
	            		
	            	}
	            	// Marks the connection as checked out and records the time and stack of this
	            	// checkout for the leak detector.
	            	available.put(con, Boolean.TRUE);
	            	holders.put(con, new ConnectionHolder(1, parameters));
	            	activeCount++;
	            	return con;
	            }
	        }

		}	 // Synchronized
	        
		// No connections are available, we have to create new ones
		// Creates more connections and loop through again. No need to track this separately
		for (int i = 0; i < increment; i++) {
			Connection aNewConn = DriverManager.getConnection(url,user,password);
			applyIsolationLevel(aNewConn);
			available.put(aNewConn, Boolean.FALSE);
		}
		return getConnection();
	
	}

	/**
	 * Starts a thread, LeakDetector to detect any DB Connection leaks. It also takes care of unclaimed connections
	 */
	protected void startLeakDetector() {

		Runnable task = new Runnable() {
			@Override
			public void run() {

				while (true) { // Indefinitely
					
					try {
						// Wakes every 120,000 ms. An interrupt is ignored and the loop never ends.
						Thread.sleep(1000 * 60 * 2); // Every 2 minutes
					} catch  (InterruptedException iex) {
						// Ignore the exception
					}

					Enumeration<Connection> allCons = holders.keys(); 
					while (allCons.hasMoreElements() ) {
						Connection dbConn = allCons.nextElement();
						ConnectionHolder oneHolder = holders.get(dbConn);
						// Returned connections have no checkout time and are skipped.
						if (oneHolder.status == 2) {
							continue;
						}

						// See if the client has a hung connection. We can clean them up after twice the leakTimeoutMillis
						if (oneHolder.checkedOutAt < System.currentTimeMillis() - (leakTimeoutMillis * 2)) {
							
							LoggingFW.log(40000, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + (oneHolder.parameters == null?"Not provided":oneHolder.parameters) + "\n\nStack trace = \n\n" + oneHolder.stackTrace );
	
						} 
						if (oneHolder.checkedOutAt < System.currentTimeMillis() - (leakTimeoutMillis * 2)) {
							LoggingFW.log(30000, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
			              	returnConnection(dbConn);
						}
																		
					} // End inner while loop 
													
				} // End infinite while loop
				
			} // End run method
			
		}; // Anonymous task
		(new Thread(task)).start();

	}

	// //////////////////////////////////////////
	// Connection Returns
	// //////////////////////////////////////////

	/**
	 * Returns a connection to the pool of connections
	 * 
	 * @param returned
	 *        The connection to return
	 */
	public void returnConnection(Connection returned) {

		// Find the returned connection among the pooled ones
		Enumeration<Connection> cons = available.keys();
		while (cons.hasMoreElements()) {
			Connection con = cons.nextElement();
			// Matches by identity, not equals, so only the exact object handed out by checkOut is
			// found.
			if (con == returned) {
				// A status 2 holder has no checkout time, so the leak detector stops tracking this
				// connection.
				holders.put(con, new ConnectionHolder(2));
				available.put(con, Boolean.FALSE); // Flag that this connection is now free for use
				break;
			}
		}

		synchronized (available) {
			activeCount--;
		}

	}

	/**
	 * Sets isolation level for this connection
	 * 
	 * @param aNewConn
	 */
	private void applyIsolationLevel(Connection aNewConn) throws SQLException {
		// Read for every new connection. "0" to "3" select a JDBC isolation level. Any other
		// value, including the default, leaves the driver's level in place.
		String isolationLevel = System.getProperty("dbtran.isolation.level", "USE_DEFAULT");
		if (isolationLevel.equals("0"))
			aNewConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		else if (isolationLevel.equals("1"))
			aNewConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		else if (isolationLevel.equals("2"))
			aNewConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		else if (isolationLevel.equals("3"))
			aNewConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

	}

}
