/*
 * Reads one MAPPING row by its ID into the fields inherited from MappingFields. Only the
 * connection constructor can load; the no-argument one marks the record read-only. loadById builds
 * and caches the select on first use, binds the id, and lets populate copy the twelve columns of
 * the first matching row into the inherited fields.
 */
package app.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MappingRecord extends MappingFields {

	protected Connection connection;
	protected boolean loaded;
	protected boolean readOnly;
	protected String selectSql = null;
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	
	public MappingRecord(Connection dbConn) {
		connection = dbConn;
		readOnly = false;
		active = false;
		loaded = false;
	}
	
	public MappingRecord() {
		connection = null;
		readOnly = true;
		active = false;
		loaded = false;
	}

	/**
	 * Returns true only when a row was found; a null ID binds SQL NULL, which matches nothing. A
	 * completed query sets loaded even without a match, while a SQLException clears loaded and
	 * active and is rethrown.
	 */
	public boolean loadById(Integer ID) throws SQLException {
		if (readOnly)
			return false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retValue = false;

		if (connection == null)
			return false;

		// Built lazily and kept, so later calls on the same record reuse the same SQL text.
		if (selectSql == null)
			selectSql = buildSelectSql();

		try {
			pstmt = connection.prepareStatement(selectSql);
			if (ID == null) {
				pstmt.setNull(1, java.sql.Types.INTEGER);
			} else {
				pstmt.setInt(1, ID.intValue());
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

        // key mirrors id; the integer columns read through getInt become 0 when NULL, while the
        // string and timestamp columns stay null.
        id = new Integer(rs.getInt("ID"));
        key = id;
        contentFile = rs.getString("CONTENTFILE");
        subject = rs.getString("SUBJECT");
        description = rs.getString("DESCRIPTION");
        keyword = rs.getString("KEYWORD");
        categoryId = new Integer(rs.getInt("CATID"));
        shortName = rs.getString("SHORTNAME");
        siteName = rs.getString("SITENAME");
        createdOn = rs.getTimestamp("CREATEDON");
        lastModified = rs.getTimestamp("LASTMODIFIED");
        parentId = new Integer(rs.getInt("PARENTID"));
        accessKey = rs.getString("ACCESSKEY");
    }

	protected String buildSelectSql() {
		StringBuffer buffer = new StringBuffer(512);
		buffer.append("Select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME, SITENAME, CREATEDON, LASTMODIFIED, PARENTID, ACCESSKEY");
		buffer.append(" from MAPPING");
		buffer.append(" where  ID = ? ");
		return buffer.toString();
	}	

}
