/*
 * Mapping record that can be found by short name and site, sorted by priority and shortened for
 * display.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SiteKeyword extends MappingRecord implements Comparable
{
	public SiteKeyword()
	{
		super();
	}
	
	public SiteKeyword(Connection dbConn)
	{
		super(dbConn);
	}
	
	/**
	 * Higher priority sorts first and null sorts last: for this=5 and o=3, 3.compareTo(5) is
	 * negative, so 5 comes first; a null priority against 3 gives 1.
	 */
	public int compareByPriority(SiteKeyword o)
	{
		if (priority == null) {
			return o.priority == null ? 0 : 1;
		}
		if (o.priority == null) {
			return -1;
		}
		return o.priority.compareTo( this.priority );
	}
	
	public boolean findMapping(String candidate, String siteName) throws SQLException
	{
		if (this.readOnly) {
			return false;
		}
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;
		
		if (this.connection == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer(512);		
		buffer.append("Select * ");					
		buffer.append(" from MAPPING");
		buffer.append(" where SHORTNAME = ? ");
		// The site condition changes how many placeholders the query has, so the binding below
		// repeats the same non-empty test; a null or empty site matches only rows whose SITENAME
		// is null.
		if (siteName != null && siteName.length() > 0) {
			buffer.append(" and SITENAME = ? ");
		} else {
			buffer.append(" and SITENAME is null ");
		}		
		String sqlstr = buffer.toString();
		
		try{			
			pstmt = this.connection.prepareStatement(sqlstr);
			if (candidate == null) {
				pstmt.setNull (1, Types.VARCHAR);
			} else {
				// Only the candidate is lowercased; the SHORTNAME column is compared as stored.
				pstmt.setString(1, candidate.toLowerCase());
			}
			if (siteName != null && siteName.length() > 0) {
				pstmt.setString(2, siteName);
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
		
		this.loaded = true;
		this.active = false;		
		
		return retValue;
	}
	
	/**
	 * 
	 * @return the short description, cut to 64 characters followed by " ..." when longer
	 */
	public String getShortDesc()
	{
		if (this.subject == null) {
			return "";
		}
		// The length test uses the trimmed text but returns the untrimmed subject, so a
		// 70-character subject with 60 visible characters comes back whole.
		if (this.subject.trim().length() <= 64) {
			return this.subject;
		}
		
		// A 100-character subject yields its first 64 characters plus " ...", 68 in all.
		return this.subject.substring(0, 64) + " ...";
	}

	@Override
	public int compareTo(Object o) 
	{
		// Any argument that is not a SiteKeyword throws ClassCastException.
		return compareByPriority((SiteKeyword)o);
	}
			
}
