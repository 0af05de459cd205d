/*
 * Plain holder for one category or entry: a name, a description, a URL, a separate category
 * description and a flag telling whether it is a category. Each field is read and written through
 * its own getter and setter, with no checks.
 */
package model;

public class CategoryInfo {
	private String categoryName;
	private String description;
	private String url;
	private String catDescription;
	private boolean isCategory;

	public String getCategoryName() {
		return categoryName;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public boolean isCategory() {
		return isCategory;
	}

	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCatDescription(String catDescription) {
		this.catDescription = catDescription;
	}

	public String getCatDescription() {
		return catDescription;
	}

}
