package config.project;

import app.model.BackupFolder;

/**
 * Represents a user of a project. The login is stored in path and the
 * read-only flag in selected.
 */

public class ProjectUser extends BackupFolder
{
	public ProjectUser()
	{
	}

	/**
	 * The second argument goes into selected, so true means read-only.
	 */
	public ProjectUser(String login, boolean readonly)
	{
		this.path = login;
		this.selected = readonly;
	}

}
