/*
 * Looks up one category row by description within a site, ignoring case, and loads it into the
 * inherited record fields through populate.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import web.PageContentProcessor;

public class CategoryLookup extends CategoryRecord
{
	public CategoryLookup()
	{
		super();
	}
	
	public CategoryLookup(Connection dbConn)
	{
		super(dbConn);
	}
	
	public boolean findCategory(String cname, String siteName) throws SQLException
	{	
		// A read-only record or one without a connection returns false without querying.
		if (this.readOnly) {
			return false;
		}
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;
		
		if (this.connection == null) {
			return false;
		}
		
		
		
		StringBuilder buffer = new StringBuilder("Select * from CATEGORY where LCASE(DESCRIPTION) = ? and ");
		// The site clause is appended as raw SQL text; only parameter 1 is bound below.
		buffer.append(PageContentProcessor.siteNameClause(siteName));
		
		String sqlstr = buffer.toString();
		
		try{			
			pstmt = this.connection.prepareStatement(sqlstr);
			// A null name binds SQL NULL, which never equals a column value under SQL comparison
			// rules, so no row is found.
			if (cname == null) {
				pstmt.setNull (1, Types.VARCHAR);
			} else {
				pstmt.setString(1, cname.toLowerCase());
			}
			
			rs =  pstmt.executeQuery();
			if (rs.next()) {
				populate(rs);
				retValue = true;
			}
		}
		catch (SQLException se) {
			this.loaded = false;
			this.active = false;
			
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
		
		// Reached only on success; loaded becomes true even when no row matched, so callers must
		// check the return value.
		this.loaded = true;
		this.active = false;		
		
		return retValue;
	}
}
