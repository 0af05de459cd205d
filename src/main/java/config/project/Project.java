/*
 * Orders projects by name so lists can be sorted; compareTo casts its argument, so any non-Project
 * throws ClassCastException.
 */
package config.project;

import app.model.RepositoryConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A project; projects are ordered by name.
 */
public class Project extends RepositoryConfig implements Comparable
{
	private List<Object> items = new ArrayList<Object>();

	public int compareProjects(Project o)
	{
		return this.name.compareTo(o.name);
	}

	@Override
	public int compareTo(Object o)
	{
		return this.compareProjects((Project) o);
	}
}
