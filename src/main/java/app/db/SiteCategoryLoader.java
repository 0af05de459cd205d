/*
 * Adds nothing to MappingList except a constructor passing the connection.
 */
package app.db;

import java.sql.Connection;

public class SiteCategoryLoader extends MappingList
{
	public SiteCategoryLoader(Connection dbConn)
	{
		super(dbConn);
	}
}
