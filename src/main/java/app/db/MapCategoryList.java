package app.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Loads MAPCATEGORY rows as SiteUrlBuilder objects and walks them with a cursor that every load
 * resets to the first row.
 */
public class MapCategoryList {
	protected int currentIndex;
	protected Connection connection;
	protected Vector rows;
	protected final boolean cached = true;

	/**
	 * Creates a list that reads through the given connection
	 */
	public MapCategoryList(Connection dbConn) {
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

		String sqlstr = "select ID, SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC, CATTREE from MAPCATEGORY";
		// A blank or whitespace-only clause loads every row. The clause is appended after "where"
		// as raw SQL text, and a null clause throws before querying.
		if (whereClause.trim().length() > 0)
			sqlstr += " where " + whereClause;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlstr);
			rows = new Vector(100, 100);
			while (rs.next()) {
				SiteUrlBuilder tableData = new SiteUrlBuilder(connection);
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
	 * Returns null before any load, and after a load that matched no rows.
	 */
	public SiteUrlBuilder getCurrentRow() {
		if (rows == null || rows.isEmpty())
			return null;
		return (SiteUrlBuilder) rows.elementAt(currentIndex);
	}

	public boolean advance() {
		if (rows == null)
			return false;
		// The cursor stops on the last row and returns false there without moving.
		if (currentIndex < rows.size() - 1) {
			currentIndex = currentIndex + 1;
			return true;
		}
		return false;
	}
}
