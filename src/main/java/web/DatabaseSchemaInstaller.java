/*
 * Brings the database schema used by the dynamic pages feature up to date in place, and can be run
 * again and again on a new or an older database. createSchema calls one private builder per table
 * or view. Each builder composes a DDL string and passes it to one of three guarded helpers, which
 * first probe the database and run the DDL only when the table, view, column or index is missing.
 * Each helper borrows its own connection from ConnectionPool and returns it in a finally block, so
 * no connection or state is shared between calls. The call order matters because later tables
 * reference, or select from, earlier ones.
 */
package web;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import config.AppConfig;
import app.db.pool.ConnectionPool;
import com.velronia.syncrify.client.ClientException;

public class DatabaseSchemaInstaller {

	/**
	 * Makes sure the database schema is up to date, creating missing tables, columns, indexes and views.
	 */
	public void createSchema() throws ClientException {

		/* If the dynamic pages functionality is on ... */
		if (AppConfig.getInstance().isDynamicPages()){
			// SITE comes first because DOMAINS and SITEADMIN declare foreign keys to
			// SITE(SITENAME), and their DDL would fail if SITE did not exist yet.
			createSiteTable();
			createMappingTable();
			createCategoryTable();
			createDomainsTable();
			// SITEADMIN must exist before ADMINPREF, whose SAID column references SITEADMIN(SAID).
			createSiteAdminTable();
			createAdminPrefTable();
			createCustomConfigTable();
			
			// The view is built last because it selects from MAPPING and CATEGORY, including the
			// MAPPING.SITENAME column that createMappingTable adds.
			createMapCategoryView();
			
			
		}
		
	}

	/** Runs the DDL script if the given field cannot be selected from the table. Returns true if the script was run. */
	protected boolean addColumnIfMissing(String tableName, String fieldName, String ddlScript) throws ClientException {

		Connection dbConn = null;
		try {
			// A pool failure is wrapped before the try/finally below is entered, so on that path
			// no connection is handed back.
			dbConn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException sqle) {
			throw new ClientException("Could not connect to database", sqle);
		}

		boolean fieldCreated = false;
		try {
			/*---- Create the SQL statement ----*/
			String sqlQuery = new StringBuilder("select ").append(fieldName).append(" from ").append(tableName).append(" where 1 = 0").toString();
			// The where 1 = 0 probe returns no rows and only makes the database resolve the
			// column. For example, it runs select SITENAME from MAPPING where 1 = 0.
			Statement stmt = dbConn.createStatement();

			try {
				ResultSet rs = stmt.executeQuery(sqlQuery);
				rs.close();

			} catch (SQLException e) {
				// Any failure of the probe counts as a missing column, whether the column or the
				// whole table is absent. If the DDL itself then fails, the exception reaches the
				// outer catch and becomes a ClientException.
				stmt.executeUpdate(ddlScript);
				fieldCreated = true;
			}
			stmt.close();
		} catch (SQLException e) {
			throw new ClientException(new StringBuilder("Could not create new table. ").append(e.getMessage()).toString(), e);
		} finally {
			// Runs on success and on every SQL failure, so each call gives its connection back to
			// the pool.
			ConnectionPool.getInstance().returnConnection(dbConn);
		}

		return fieldCreated;
	}

	/** Runs the DDL script if no index with the given name exists. Returns true if the index was created. */
	protected boolean addIndexIfMissing(String indexName, String ddlScript) throws ClientException {

		Connection dbConn = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException sqle) {
			throw new ClientException("Could not connect to database", sqle);
		}

		boolean indexCreated = false;
		try {
			/*---- Create the SQL statement ----*/
			String sqlQuery = new StringBuilder("select count(*) from SYS.SYSCONGLOMERATES where ISINDEX = true and CONGLOMERATENAME = '").append(indexName.toUpperCase()).append("'").toString();
			// The index name is upper-cased for the catalog lookup because unquoted SQL
			// identifiers are stored in upper case, so idx_custConf is looked up as IDX_CUSTCONF.
			Statement stmt = dbConn.createStatement();

			try {
				ResultSet rs = stmt.executeQuery(sqlQuery);
				// count(*) always yields exactly one row, so the result of next() is not checked.
				rs.next();
				int count = rs.getInt(1);
				
				rs.close();
				stmt.close();
				if (count == 0){
					// A fresh statement is needed because the one used for the lookup was closed
					// above.
					stmt = dbConn.createStatement();
					stmt.executeUpdate(ddlScript);
					stmt.close();
					
					indexCreated = true;
				}

			} catch (SQLException e) {
				// Unlike the other two helpers, a lookup or DDL error here is only logged and the
				// method returns false, so a failed index does not stop schema setup.
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} catch (SQLException e) {
			throw new ClientException(new StringBuilder("Could not create new table. ").append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().returnConnection(dbConn);
		}

		return indexCreated;
	}

	/** Checks if the specified table exists or it creates a new one. Returns true if the table was created or false if the table already existed */
	protected boolean createTableIfMissing(String tableName, String ddlScript) throws ClientException {

		Connection dbConn = null;
		try {
			dbConn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException sqle) {
			throw new ClientException("Could not connect to database", sqle);
		}

		boolean tableCreated = false;
		try {
			/*---- Create the SQL statement ----*/
			String sqlQuery = new StringBuilder("select tablename from SYS.SYSTABLES where tablename = '").append(tableName).append("' and TABLETYPE in ('T', 'V')").toString();
			// The TABLETYPE filter of T or V lets views count as existing, which is how this
			// method can guard the MAPCATEGORY view. The name is matched exactly, so callers pass
			// upper-case names.
			Statement stmt = dbConn.createStatement();

			ResultSet rs = stmt.executeQuery(sqlQuery);
			if (!rs.next()) {
				rs.close();
				// The DDL reuses the statement whose result set was just closed. tableCreated is
				// set only after executeUpdate succeeds.
				stmt.executeUpdate(ddlScript);
				tableCreated = true;
			} else {
				rs.close();
			}
			stmt.close();

		} catch (SQLException e) {
			throw new ClientException(new StringBuilder("Could not create new table. ").append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().returnConnection(dbConn);
		}

		return tableCreated;
	}

	/*---- Private methods ---------------------------------------------------*/
	private void createAdminPrefTable() throws ClientException {

		// The constructor argument is only the buffer's starting capacity; the buffer grows if the
		// DDL is longer.
		StringBuffer sqlstr = new StringBuffer(174);
		sqlstr.append("create table ADMINPREF(").append("\r\n");
		sqlstr.append("    PID int generated always as identity,").append("\r\n");
		// Foreign key to SITEADMIN, which createSchema creates just before this table.
		sqlstr.append("    SAID INTEGER REFERENCES SITEADMIN(SAID),").append("\r\n");
		sqlstr.append("    PNAME varchar(32),").append("\r\n");
		sqlstr.append("    PVALUE varchar(255)").append("\r\n");
		sqlstr.append(")");

		createTableIfMissing("ADMINPREF", sqlstr.toString());
	}

	private void createCategoryTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(62);
		sqlstr.append("create table CATEGORY(").append("\r\n");
		sqlstr.append("    CATID int generated always as identity,").append("\r\n");
		sqlstr.append("    PARENTID int,").append("\r\n");
		sqlstr.append("    DESCRIPTION varchar(200),").append("\r\n");
		sqlstr.append("    PARENTTREE varchar(100),").append("\r\n");
		sqlstr.append("    primary key (CATID)").append("\r\n");
		sqlstr.append(")");

		// The returned flag is ignored here. The column step below runs either way, so an older
		// CATEGORY table that lacks SITENAME gains the column.
		createTableIfMissing("CATEGORY", sqlstr.toString());

		/*---- Add the site name field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE CATEGORY ADD SITENAME varchar(128)");
		if (addColumnIfMissing("CATEGORY", "SITENAME", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"DOMAINNAME\" field to CATEGORY table");
		}
	}

	private void createCustomConfigTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(197);
		sqlstr.append("create table CUSTOMCONFIG(").append("\r\n");
		sqlstr.append("    CID int generated always as identity primary key,").append("\r\n");
		sqlstr.append("    APPNAME varchar(32),").append("\r\n");
		sqlstr.append("    SITENAME varchar(128),").append("\r\n");
		sqlstr.append("    PNAME varchar(32),").append("\r\n");
		sqlstr.append("    PVALUE varchar(8192)").append("\r\n");
		sqlstr.append(")");

		createTableIfMissing("CUSTOMCONFIG", sqlstr.toString());

		sqlstr.setLength(0);
		sqlstr.append("create unique index idx_custConf on CUSTOMCONFIG(APPNAME, SITENAME, PNAME)");
		// The unique index allows one row per combination of APPNAME, SITENAME and PNAME. A
		// failure here is logged inside addIndexIfMissing rather than thrown.
		addIndexIfMissing("IDX_CUSTCONF", sqlstr.toString());
		
	}

	private void createDomainsTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(182);
		sqlstr.append("create table DOMAINS(").append("\r\n");
		sqlstr.append("    DID int generated always as identity,").append("\r\n");
		// This reference is why SITE must be created before DOMAINS.
		sqlstr.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),").append("\r\n");
		sqlstr.append("    HOSTNAME varchar(255),").append("\r\n");
		sqlstr.append("    CREATEDON TIMESTAMP,").append("\r\n");
		sqlstr.append("    primary key (DID)").append("\r\n");
		sqlstr.append(")");

		createTableIfMissing("DOMAINS", sqlstr.toString());
	}

	private void createMapCategoryView() throws ClientException {
		/*
		 * View joining MAPPING with its CATEGORY row, with defaults for entries that have no category.
		 */
		StringBuffer sqlstr = new StringBuffer(599);
		sqlstr.append("create view MAPCATEGORY").append("\r\n");
		sqlstr.append("as").append("\r\n");
		sqlstr.append("select  MAPPING.ID, MAPPING.SUBJECT, MAPPING.CATID, MAPPING.SHORTNAME, MAPPING.SITENAME,").append("\r\n");
		// The left join leaves the CATEGORY columns null for a mapping with no matching category.
		// For such a row these CASE branches give PARENTID -1, an empty CATDESC and a CATTREE of
		// 'root'.
		sqlstr.append("        CASE WHEN CATEGORY.PARENTID is null THEN -1").append("\r\n");
		sqlstr.append("            ELSE CATEGORY.PARENTID").append("\r\n");
		sqlstr.append("        END AS PARENTID,").append("\r\n");
		sqlstr.append("\r\n");
		sqlstr.append("        CASE WHEN CATEGORY.DESCRIPTION is null THEN ''").append("\r\n");
		sqlstr.append("            ELSE CATEGORY.DESCRIPTION").append("\r\n");
		sqlstr.append("        END AS CATDESC,").append("\r\n");
		sqlstr.append("\r\n");
		sqlstr.append("        CASE WHEN CATEGORY.PARENTID is null THEN 'root'").append("\r\n");
		// For a mapping with a category, CATTREE is the category's PARENTTREE, then a dot, then
		// its own CATID as text.
		sqlstr.append("            ELSE CATEGORY.PARENTTREE || '.' || CHAR(CATEGORY.CATID)").append("\r\n");
		sqlstr.append("        END AS CATTREE").append("\r\n");
		sqlstr.append("\r\n");
		sqlstr.append("from SYSTEM.MAPPING LEFT JOIN SYSTEM.CATEGORY ON MAPPING.CATID = CATEGORY.CATID");

		// createTableIfMissing works for a view because its catalog check also accepts TABLETYPE
		// V.
		createTableIfMissing("MAPCATEGORY", sqlstr.toString());

		/*---- An older view without the SITENAME column is dropped and created again ----*/
		if (addColumnIfMissing("MAPCATEGORY", "SITENAME", "drop view MAPCATEGORY")) {
			// If the probe of MAPCATEGORY.SITENAME failed, the helper ran drop view instead of
			// adding a column, so the view is created again here with the current definition. A
			// view that was just created above already has SITENAME and is left alone.
			createTableIfMissing("MAPCATEGORY", sqlstr.toString());
		}
	}

	private void createMappingTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(222);
		sqlstr.append("create table MAPPING(").append("\r\n");
		sqlstr.append("    ID int generated always as identity,").append("\r\n");
		sqlstr.append("    CONTENTFILE varchar(100),").append("\r\n");
		sqlstr.append("    SUBJECT varchar(255),").append("\r\n");
		sqlstr.append("    DESCRIPTION varchar(1000),").append("\r\n");
		sqlstr.append("    KEYWORD varchar(1000),").append("\r\n");
		sqlstr.append("    CATID int,").append("\r\n");
		sqlstr.append("    SHORTNAME VARCHAR(50),").append("\r\n");
		sqlstr.append("    primary key (ID)").append("\r\n");
		sqlstr.append(")");

		// The flag is true only when the table did not exist before, so this message is logged
		// just on first creation.
		if (createTableIfMissing("MAPPING", sqlstr.toString())) {
			LoggingFW.log(20000, this, "MAPPING table created successfully.");
		}

		/*---- Add the site name field ----*/
		sqlstr.setLength(0);
		// Each column below is added in its own step, so a MAPPING table made from the shorter
		// definition above, or an older one, gains every later column.
		sqlstr.append("ALTER TABLE MAPPING ADD SITENAME varchar(128)");

		if (addColumnIfMissing("MAPPING", "SITENAME", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"DOMAINNAME\" field to MAPPING table");
		}

		/*---- Add the created on field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE MAPPING ADD CREATEDON TIMESTAMP");

		if (addColumnIfMissing("MAPPING", "CREATEDON", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"CREATEDON\" field to MAPPING table");
		}

		/*---- Add the modified on field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE MAPPING ADD LASTMODIFIED TIMESTAMP");

		if (addColumnIfMissing("MAPPING", "LASTMODIFIED", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"LASTMODIFIED\" field to MAPPING table");
		}

		/*---- Add the parentid field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE MAPPING ADD PARENTID integer");

		if (addColumnIfMissing("MAPPING", "PARENTID", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"PARENTID\" field to MAPPING table");
		}

		/*---- Add the access key field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE MAPPING ADD ACCESSKEY varchar(64)");

		if (addColumnIfMissing("MAPPING", "ACCESSKEY", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"ACCESSKEY\" field to MAPPING table");
		}
		
		sqlstr.setLength(0);
		// The unique index covers SITENAME, so it must come after that column is added above. A
		// shortname may repeat across sites but not within one site.
		sqlstr.append("create unique index SHORTNAME_IDX ON MAPPING(SITENAME, SHORTNAME)");
		addIndexIfMissing("SHORTNAME_IDX", sqlstr.toString());		

	}

	private void createSiteAdminTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(263);
		sqlstr.append("create table SITEADMIN(").append("\r\n");
		sqlstr.append("    SAID  int generated always as identity,").append("\r\n");
		// Foreign key to SITE(SITENAME); createSchema creates SITE first.
		sqlstr.append("    SITENAME varchar(128) REFERENCES SITE(SITENAME),").append("\r\n");
		sqlstr.append("    LOGIN varchar(128),").append("\r\n");
		sqlstr.append("    PASSWORD varchar(32),").append("\r\n");
		sqlstr.append("    ACCESSLEVEL int,").append("\r\n");
		// Rows inserted without a CREATEDON value get the time of the insert.
		sqlstr.append("    CREATEDON TIMESTAMP default CURRENT_TIMESTAMP,").append("\r\n");
		sqlstr.append("    primary key (SAID)").append("\r\n");
		sqlstr.append(")");

		createTableIfMissing("SITEADMIN", sqlstr.toString());
	}

	private void createSiteTable() throws ClientException {

		StringBuffer sqlstr = new StringBuffer(136);
		sqlstr.append("create table SITE(").append("\r\n");
		sqlstr.append("    SITENAME varchar(128),").append("\r\n");
		sqlstr.append("    DIRNAME varchar(128),").append("\r\n");
		sqlstr.append("    CREATEDON TIMESTAMP,").append("\r\n");
		sqlstr.append("    STATUS char(1),").append("\r\n");
		// SITENAME is the key that the DOMAINS and SITEADMIN foreign keys point to.
		sqlstr.append("    primary key (SITENAME)").append("\r\n");
		sqlstr.append(")");

		createTableIfMissing("SITE", sqlstr.toString());

		/*---- Add the EXPDATE field ----*/
		sqlstr.setLength(0);
		// As with MAPPING, the create statement above holds only the first columns, and these
		// ALTER steps bring a new or an older SITE table up to the full set.
		sqlstr.append("ALTER TABLE SITE ADD EXPDATE TIMESTAMP");
		if (addColumnIfMissing("SITE", "EXPDATE", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"EXPDATE\" field to SITE table");
		}

		/*---- Add the site category field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE SITE ADD SITECATEGORY varchar(50) ");
		if (addColumnIfMissing("SITE", "SITECATEGORY", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"SITECATEGORY\" field to SITE table");
		}

		/*---- Add the meta description field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE SITE ADD METADESC varchar(1024) ");
		if (addColumnIfMissing("SITE", "METADESC", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"METADESC\" field to SITE table");
		}
		/*---- Add the meta keyword field ----*/
		sqlstr.setLength(0);
		sqlstr.append("ALTER TABLE SITE ADD METAKEYWORDSC varchar(1024) ");
		if (addColumnIfMissing("SITE", "METAKEYWORDSC", sqlstr.toString())) {
			LoggingFW.log(20000, this, "Added the \"METAKEYWORDSC\" field to SITE table");
		}		
		
	}


}
