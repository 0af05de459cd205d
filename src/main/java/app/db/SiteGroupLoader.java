/*
 * Adds nothing to MapCategoryList except a constructor passing the connection.
 */
package app.db;

import java.sql.Connection;

public class SiteGroupLoader extends MapCategoryList
{
	public SiteGroupLoader(Connection dbConn)
	{
		super(dbConn);
	}
}
