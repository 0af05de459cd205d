/*
 * Holds a folder path and whether it is selected, with no accessors.
 */
package app.model;

public class BackupFolder {

	protected String path;
	protected boolean selected;
}
