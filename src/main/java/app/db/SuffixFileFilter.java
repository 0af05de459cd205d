/*
 * Serializable record of a file suffix with its MIME type, size, folder name, label, parent and
 * sort order; only suffix, MIME type, folder name and label have getters.
 */
package app.db;

import java.io.Serializable;

public class SuffixFileFilter implements Serializable, Cloneable
{
	 protected boolean modified = false;
		 
	 protected  Integer recordId;
	 protected  Integer parentId;
	 protected  String suffix;
	 protected  Integer sortOrder;

	 protected  String mimeType;
	 protected  Integer fileSize;
	 protected  String folderName;
	 
	 protected  String label;

	/**
	 * Return suffix
	 */
	public String getSuffix() {
			return this.suffix;
	}

	/**
	 * Return mimeType
	 */
	public String getMimeType() {
			return this.mimeType;
	}

	/**
	 * Return folderName
	 */
	public String getFolderName() {
			return this.folderName;
	}

	/**
	 * Return label
	 */
	public String getLabel() {
			return this.label;
	}

	
	/**
	 * @return Object
	 * 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow field copy, which works because the class implements
		// Cloneable.
		return super.clone();
	}


}
