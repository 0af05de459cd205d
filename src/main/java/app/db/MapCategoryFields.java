package app.db;

import java.io.Serializable;

/**
 * Fields of a row of the MAPCATEGORY view: a page mapping joined with its category.
 */
public class MapCategoryFields implements Serializable, Cloneable
{
	protected boolean active = false;

	protected Integer id;
	protected Integer key;
	protected Integer categoryId;
	protected Integer parentId;

	protected String subject;
	protected String shortName;
	protected String categoryDesc;
	protected String categoryTree;

	public Integer getId() {
			return this.id;
	}

	public String getSubject() {
			return this.subject;
	}

	/**
	 * Returns the description of the category, which is its name
	 */
	public String getCategoryName() {
			return this.categoryDesc;
	}

	public String getCategoryTree() {
			return this.categoryTree;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
