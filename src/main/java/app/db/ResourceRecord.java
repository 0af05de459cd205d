/*
 * Serializable record of a named resource with its owner, path and update time; only the name has
 * a getter.
 */
package app.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class ResourceRecord implements Serializable, Cloneable
{
	 protected boolean dirty = false;
	 
	 protected  Integer resourceId;
	 
	 protected  Integer ownerId;
	 protected  String resourceName;
	 protected  String resourcePath;

	 protected Timestamp updatedOn;

	/**
	 * <p>Return resourceName</p>
	 */
	public String getResourceName() {
			return this.resourceName;
	}


	/**
	 * Object.clone copies fields shallowly, so the clone shares the same Timestamp object as the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}


}
