package app.db;

import java.sql.Connection;

public class DefaultSiteEntry extends SiteLoader
{
	private String dummy = null;	
	private boolean isDefaultSite = false;
	
	public DefaultSiteEntry()
	{
		super();
	}
	public DefaultSiteEntry(Connection dbConn)
	{
		super(dbConn);
	}

	/**
	 * @param another
	 * @return boolean indicating if the two site entries have the same site name
	 */
	@Override
	public boolean equals(Object another)
	{
		// Only site names are compared, and the other entry's name must not be null.
		if (another instanceof DefaultSiteEntry) {
			return ((DefaultSiteEntry)another).getSiteName().equals(this.siteName);
		} else {
			return false;
		}
	}
	
	public boolean isDefault()
	{
		return isDefaultSite;
	}
	
	public void setDefault(boolean defaultSite)
	{
		this.isDefaultSite = defaultSite;
	}
	
	/**
	 * Drops the connection and disables further database lookups
	 */
	public void disconnect()
	{
		// After this, findBySiteName returns false without touching the database.
		connection = null;
		dbDisabled = true;
	}

}
