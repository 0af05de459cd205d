package app.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class SiteRecord implements Serializable, Cloneable
{
	 /**
	  * Set by each setter in this class, and never cleared here.
	  */
	 protected  boolean modified = false;
		 
	  protected  String siteName;
	 /**
	  * Holds the name as loaded; setSiteName leaves it unchanged.
	  */
	 protected  String originalSiteName;
	 
	 protected  String dirName;
	 protected  Timestamp createdOn;
	 protected  String status;
	 protected  Timestamp expDate;
	 protected  String siteCategory;
	 protected  String metaDesc;
	 protected  String metaKeywords;

	/**
	 * <p>Return SiteName</p>
	 */
	public String getSiteName() {
			return this.siteName;
	}

	/**
	 * <p>Return DirName</p>
	 */
	public String getDirName() {
			return this.dirName;
	}

	/**
	 * <p>Set a new value of SiteName</p>
	 */
	public void  setSiteName(String x) {
			this.siteName = x;
			this.modified = true;
	}

	/**
	 * <p>Set a new value of DirName</p>
	 */
	public void setDirName(String x) {
			this.dirName = x;
			this.modified = true;
	}
	
	/**
	 * <p>Set a new value of Status</p>
	 */
	public void setStatus(String x) {
			this.status = x;
			this.modified = true;
	}

	/**
	 * @return Object
	 * 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: the Timestamp fields are shared with the original, and modified is copied
		// too.
		return super.clone();
	}


}
