/*
 * Adds nothing to DomainList except a constructor passing the connection.
 */
package app.db;

import java.sql.Connection;

public class SiteLinkLoader extends DomainList
{
	public SiteLinkLoader(Connection dbConn)
	{
		super(dbConn);
	}
}
