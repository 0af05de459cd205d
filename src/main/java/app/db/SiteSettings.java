package app.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds one site setting. Only getters are defined here, so values are set by subclasses or by
 * code in this package.
 */
public class SiteSettings implements Serializable, Cloneable
{	 
	protected boolean modified = false;
	
	protected Integer settingId;
	protected Integer siteId;
	
	protected  String category;
	protected  String settingName;
	protected  String defaultValue;
	
	protected  String label;
	protected  Integer maxLength;
	
	protected  String settingValue;
	protected  String settingType;
	
	protected  Timestamp createdOn;
	protected  Timestamp updatedOn;
	protected  Integer settingOrder;
	
	protected  String note;
	
	/**
	 * Returns the value assigned to settingId
	 */
	public Integer getSettingId() {
			return this.settingId;
	}


	/**
	 * Returns the value assigned to settingName
	 */
	public String getSettingName() {
			return this.settingName;
	}

	/**
	 * Returns the value assigned to settingValue
	 */
	public String getSettingValue() {
			return this.settingValue;
	}

	/**
	 * Returns the value assigned to settingType
	 */
	public String getSettingType() {
			return this.settingType;
	}

	/**
	 * Returns the value assigned to settingOrder
	 */
	public Integer getSettingOrder() {
			return this.settingOrder;
	}
	
	/**
	 * @return Object
	 * 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: createdOn and updatedOn are shared Timestamp objects, and the other fields
		// are immutable.
		return super.clone();
	}


}
