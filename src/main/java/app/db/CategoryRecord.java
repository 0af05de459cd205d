/*
 * Reads one CATEGORY row by its CATID into the site fields inherited from SiteInfo. Only the
 * connection constructor allows loading; the no-argument constructor marks the record read-only,
 * and loadById then returns false at once. loadById builds its select once, binds the id, and
 * hands the first matching row to populate, which maps each column onto an inherited field.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CategoryRecord extends SiteInfo {

	protected Connection connection;
	protected boolean loaded;
	protected boolean readOnly;
	protected String selectSql = null;
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	
	public CategoryRecord(Connection dbConn) {
		connection = dbConn;
		readOnly = false;
		active = false;
		loaded = false;
	}
	
	public CategoryRecord() {
		connection = null;
		readOnly = true;
		active = false;
		loaded = false;
	}

	/**
	 * Returns true only when a row matched; a null id is bound as SQL NULL, which an equality test
	 * never matches. loaded becomes true after any query that completes, match or not, while a
	 * SQLException clears both flags and is rethrown.
	 */
	public boolean loadById(Integer CATID) throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;

		if (connection == null)
			return false;

		if (selectSql == null)
			selectSql = buildSelectSql();

		try {
			pstmt = connection.prepareStatement(selectSql);
			if (CATID == null) {
				pstmt.setNull(1, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(1, CATID.intValue());
			}
			rs = pstmt.executeQuery();
			if (rs.next()) {
				populate(rs);
				retValue = true;
			}
		} catch (SQLException se) {
			loaded = false;
			active = false;
			throw se;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException se) {
			}
		}

		loaded = true;
		active= false;
		return retValue;
	}
	
    public void populate(ResultSet rs) throws SQLException {

        siteId = new Integer(rs.getInt("CATID"));
        // parentId receives the CATID value, while PARENTID goes to ownerId; getInt yields 0 for a
        // NULL column, so such ids arrive as 0.
        parentId = siteId;
        ownerId = new Integer(rs.getInt("PARENTID"));
        name = rs.getString("DESCRIPTION");
        path = rs.getString("PARENTTREE");
        note = rs.getString("SITENAME");
    }

	protected String buildSelectSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("Select CATID, PARENTID, DESCRIPTION, PARENTTREE, SITENAME");
		buffer.append(" from CATEGORY");
		buffer.append(" where  CATID = ? ");
		return buffer.toString();
	}	

}
