/*
 * Adds only constructors to DomainRecord, with or without a connection.
 */
package app.db;

import java.sql.Connection;

public class SiteMapping extends DomainRecord
{
	public SiteMapping()
	{
		super();
	}
	public SiteMapping(Connection dbConn)
	{
		super(dbConn);
	}
}
