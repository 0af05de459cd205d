package app.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Fields of a row of the MAPPING table: one content page.
 */
public class MappingFields implements Serializable, Cloneable
{
	protected boolean active = false;

	protected Integer id;
	protected Integer key;
	protected Integer categoryId;
	protected Integer parentId;
	protected Integer priority;

	protected String contentFile;
	protected String subject;
	protected String description;
	protected String keyword;
	protected String shortName;
	protected String siteName;
	protected String accessKey;

	protected Timestamp createdOn;
	protected Timestamp lastModified;

	public Integer getId() {
			return this.id;
	}

	public String getSiteName() {
			return this.siteName;
	}

	/**
	 * Returns the short name, the page's file name in "name.htm" links
	 */
	public String getFileName() {
			return this.shortName;
	}

	public String getSubject() {
			return this.subject;
	}

	public Integer getSortOrder() {
			return this.priority;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
