package app.db;

import java.sql.Connection;

import config.AppConfig;
import config.AppSettings;

public class SiteUrlBuilder extends MapCategoryRecord
{
	/**
	 * Constructor
	 */
	public SiteUrlBuilder ()
	{
		super();
	}
	
	/**
	 * Constructor
	 */
	public SiteUrlBuilder (Connection dbConn)
	{
		super(dbConn);
	}
	
	/**
	 * 
	 * @return String containing a link to this content entry
	 */
	public String getUrl()
	{
		// With mimicHtmlFiles set, the link is relative, e.g. 42.htm. Otherwise it is the
		// controller path plus ?id=42.
		if (AppSettings.getInstance().getBoolean("mimicHtmlFiles")) {
			return getId() + ".htm";
		} else {
			return AppConfig.getInstance().getControllerPath() + "?id="+getId();
		}
	}

	
}
