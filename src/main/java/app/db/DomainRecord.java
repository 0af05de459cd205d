/*
 * Maps one DOMAINS row onto fields inherited from ResourceRecord through populate; the
 * constructors set only the connection and the dirty, loaded and readOnly flags, which populate
 * does not use.
 */
package app.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DomainRecord extends ResourceRecord {

	protected Connection connection;
	protected boolean loaded;
	protected boolean readOnly;
	protected String selectSql = null;
	protected String insertSql = null;
	protected String updateSql= null;
	protected String deleteSql = null;
	
	public DomainRecord(Connection dbConn) {
		connection = dbConn;
		readOnly = false;
		dirty = false;
		loaded = false;
	}
	
	public DomainRecord() {
		connection = null;
		readOnly = true;
		dirty = false;
		loaded = false;
	}	
	
    public void populate(ResultSet rs) throws SQLException {

		resourceId = new Integer(rs.getInt("DID"));
		// ownerId repeats the DID value, and a NULL DID reads as 0.
		ownerId = resourceId;
		resourceName = rs.getString("SITENAME");
		resourcePath = rs.getString("HOSTNAME");
		updatedOn = rs.getTimestamp("CREATEDON");       
    }
}
