/*
 * Loads one SITE row by name into the fields inherited from SiteRecord. An instance without a
 * connection is disabled, so each lookup returns false. The select text is built once per instance
 * by the overridable buildSelectSql and then reused, and loadFromResultSet reads every column that
 * query lists.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SiteLoader  extends SiteRecord
{
	protected  Connection connection;
	protected  boolean dbDisabled;
	protected  String selectSql = null;
	
	protected  String description = null;
	protected  String siteKey = null;
	protected  String sitePath = null;
	
	protected boolean loaded;
	
	/**
	 * Constructor
	 * @param dbConn
	 */
	public SiteLoader(Connection dbConn)
	{
		connection = dbConn;
		dbDisabled = false;
		modified = false;
		loaded = false;		
	}
	
	/**
	 * Constructor
	 */
	public SiteLoader()
	{
		// Without a connection, database access is disabled from the start.
		connection = null;
		dbDisabled = true;
		modified = false;
		loaded = false;	
	}

	/**
	 * Loads the site with the given name.
	 * @param SITENAME
	 * @return true if a matching row was found
	 * @exception SQLException
	 */
	public boolean findBySiteName (String SITENAME) throws SQLException
	{	
		if (dbDisabled) {
			return false;
		}
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;
		
		if (connection == null) {
			return false;
		}
		
		// Cached after first use; findBySiteName binds exactly one parameter, the site name, so an
		// override of buildSelectSql must keep that shape.
		if (selectSql == null) {
			selectSql = buildSelectSql();
		}
		
		try{			
			pstmt = connection.prepareStatement(selectSql);
			if (SITENAME == null) {
				pstmt.setNull (1, Types.VARCHAR);
			} else {
				pstmt.setString(1, SITENAME);
			}
			
			rs =  pstmt.executeQuery();
			if (rs.next()) {
				loadFromResultSet(rs);
				retValue = true;
			}
		}
		catch (SQLException se) {
			// On failure the flags are reset and the exception is passed on, while the finally
			// block still closes the result set and statement.
			loaded = false;
			modified = false;
			throw se;
		}
		finally{
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (SQLException e) {
			}
		}
		
		// loaded is set even when no row matched; modified is cleared because loadFromResultSet
		// writes fields directly rather than through setters that mark the record changed.
		loaded = true;
		modified = false;		
		
		return retValue;
	}
	
	public void loadFromResultSet (ResultSet rs) throws SQLException
	{		
		siteName = rs.getString("SITENAME");
		// Keeps the name as loaded, so it survives a later setSiteName that changes siteName.
		originalSiteName = siteName;
		dirName = rs.getString("DIRNAME");
		
		createdOn = rs.getTimestamp("CREATEDON");
		status = rs.getString("STATUS");
		expDate = rs.getTimestamp("EXPDATE");

		siteCategory = rs.getString("SITECATEGORY");
		metaDesc = rs.getString("METADESC");
		// This column name must match the one listed in buildSelectSql.
		metaKeywords = rs.getString("METAKEYWORDSC");
	}
	
	protected String buildSelectSql()
	{
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("Select SITENAME, DIRNAME, CREATEDON, STATUS, EXPDATE, SITECATEGORY, METADESC, METAKEYWORDSC");
		buffer.append(" from SITE");
		buffer.append(" where  SITENAME = ? ");	
		return buffer.toString();
	}	
}
