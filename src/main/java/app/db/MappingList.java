/*
 * Loads MAPPING rows that match a caller-supplied SQL condition into a Vector of SiteKeyword
 * objects and walks them with a cursor. loadRows must run first; getCurrentRow and advance then
 * read and move currentIndex over the loaded rows.
 */
package app.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class MappingList {
	protected int currentIndex;
	protected Connection connection;
	protected Vector rows;
	protected final boolean cached = true;

	/**
	 * Creates a list that reads through the given connection
	 */
	public MappingList(Connection dbConn) {
		connection = dbConn;
	}

	/**
	 * Load records from the database
	 * @param whereClause the criteria to load
	 * @return the number of rows
	 * @throws SQLException issue executing or processing query
	 */
	public int loadRows(String whereClause) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;

		String sqlstr = "select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME, SITENAME, CREATEDON, LASTMODIFIED, PARENTID, ACCESSKEY from MAPPING";
		// The condition is appended as raw SQL text; a blank string loads every row, and null
		// fails at trim.
		if (whereClause.trim().length() > 0)
			sqlstr += " where " + whereClause;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlstr);
			rows = new Vector(100, 100);
			while (rs.next()) {
				SiteKeyword tableData = new SiteKeyword(connection);
				tableData.populate(rs);
				rows.addElement(tableData);
			}
		} catch (SQLException se) {
			throw se;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException se) {
			}
		}
		currentIndex = 0;
		return rows.size();
	}

	/**
	 * Returns null only before any load; after a load that found no rows, elementAt(0) throws, so
	 * callers need a count above zero from loadRows first.
	 */
	public SiteKeyword getCurrentRow() {
		if (rows == null)
			return null;
		return (SiteKeyword) rows.elementAt(currentIndex);
	}

	public boolean advance() {
		if (rows == null)
			return false;
		// Stops at the last row without wrapping: with 3 rows the index moves 0 to 1 to 2, and the
		// next call returns false and leaves it at 2.
		if (currentIndex < rows.size() - 1) {
			currentIndex = currentIndex + 1;
			return true;
		}
		return false;
	}
}
