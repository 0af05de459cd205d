/*
 * Copies one MAPCATEGORY row into fields inherited from MapCategoryFields through populate; the
 * constructors only set the connection and flags, which populate does not use.
 */
package app.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MapCategoryRecord extends MapCategoryFields {

	protected Connection connection;
	protected boolean loaded;
	protected boolean readOnly;
	protected String selectSql = null;
	protected String insertSql = null;
	protected String updateSql = null;
	protected String deleteSql = null;
	
	public MapCategoryRecord(Connection dbConn) {
		connection = dbConn;
		readOnly = false;
		active = false;
		loaded = false;
	}
	
	public MapCategoryRecord() {
		connection = null;
		readOnly = true;
		active = false;
		loaded = false;
	}

	public void populate(ResultSet rs) throws SQLException {

        id = new Integer(rs.getInt("ID"));
        // key mirrors id; ID, CATID and PARENTID read as 0 when NULL because getInt returns 0.
        key = id;
        subject = rs.getString("SUBJECT");
        categoryId = new Integer(rs.getInt("CATID"));
        shortName = rs.getString("SHORTNAME");
        parentId = new Integer(rs.getInt("PARENTID"));
        categoryDesc = rs.getString("CATDESC");
        categoryTree = rs.getString("CATTREE");       
    }
}
