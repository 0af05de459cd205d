/*
 * Serializable site description with id, parent, owner, name, path and note; only id, name and
 * path have getters.
 */
package app.db;

import java.io.Serializable;

public class SiteInfo implements Serializable, Cloneable
{
	protected boolean active = false;
	
	protected Integer siteId;
	protected Integer parentId;
	protected Integer ownerId;
	
	protected String name;
	protected String path;

	protected String note;
	
	public Integer getSiteId() {
			return this.siteId;
	}

	public String getName() {
			return this.name;
	}

	public String getPath() {
			return this.path;
	}


	

	/**
	 * Object.clone copies fields shallowly; the shared Integer and String values are immutable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}


}
