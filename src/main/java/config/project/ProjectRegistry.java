package config.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.Base64Codec;

/**
 * Holds the sorted list of projects.
 */
public class ProjectRegistry
{
	private static ProjectRegistry instance = null;
	private List<Project> projects = new ArrayList<Project>();

	private ProjectRegistry()
	{
		loadProjects();
	}

	/**
	 * Returns the shared instance, creating it on first use
	 *
	 */
	
	public static ProjectRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new ProjectRegistry();
		}

		return instance;
	}

	/**
	 * Returns the default encryption key used for the projects, Base64 encoded
	 * or plain depending on the flag. The default value can be overridden by setting the
	 * "default.enckey.for.projects" system property.
	 *
	 */
	
	public String getEncryptionKey(boolean encoded)
	{
		// getBytes uses the platform default charset before encoding.
		String key = System.getProperty("default.enckey.for.projects", "PLACEHOLDER_KEY_"); // Read the key and decide whether to encode it based on the method argument
		if (encoded == false) return key;
		return new String(Base64Codec.encode(key.getBytes()));
	}

	/**
	 * Loads the projects from the Projects file and sorts them.
	 *
	 */
	
	private void loadProjects()
	{
		this.projects.clear();
		new ProjectsLoader().loadProjects(this.projects);
		Collections.sort(this.projects);
	}

	/**
	 * Reloads the projects
	 *
	 */
	
	public void reload()
	{
		loadProjects();
	}
}
