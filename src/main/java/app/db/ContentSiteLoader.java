/*
 * Adds nothing to CategoryList except a constructor passing the connection.
 */
package app.db;

import java.sql.Connection;

public class ContentSiteLoader extends CategoryList
{
	public ContentSiteLoader(Connection dbConn)
	{
		super(dbConn);
	}
}
