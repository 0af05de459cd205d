package config.project;

import app.config.XmlConfigStore;
import config.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the Projects.xml and fills a List of Project.
 */
public class ProjectsLoader extends XmlConfigStore
{
	/**
	 * Returns the Projects file
	 */
	
	private File getProjectsFile()
	{
		if (System.getProperty("under.junit.testing.project", "false").equals("true"))
		{
			return new File(AppConfig.getInstance().getConfigPath(), "ProjectsTest.xml");
		}
		else
		{
			return new File(AppConfig.getInstance().getConfigPath(), "Projects.xml");
		}
	}

	/**
	 * Reads the Projects.xml. Adds the projects directly into the list that is passed in.
	 * Creates a Project for every element node it finds
	 *
	 */
	
	public void loadProjects(List<Project> projects)
	{
		File pFile = getProjectsFile();
		if (pFile.exists() == false)	return;

		projects.clear();
		if (readConfigFile(pFile) == false) return;

		Node rootNode = goDeepAndGetElementNode(document, "SyncrifyProjects", 2);
		if (rootNode != null)
		{
			NodeList children = rootNode.getChildNodes();
			for (int i=0; i < children.getLength(); i ++)
			{
				Node startingNode = children.item(i);
				if (startingNode.getNodeType() == Node.ELEMENT_NODE) // Ignoring nodes returned because of text values
				{
					Project oneProject = new Project();
					oneProject.setName(getEmbeddedNodeValue(startingNode, "ProjectName"));
					oneProject.setRepositoryPath(getEmbeddedNodeValue(startingNode, "ProjectPath"));
					// Encrypted defaults to false when absent; only the exact text true enables
					// it.
					oneProject.setEncrypted(getEmbeddedNodeValue(startingNode, "Encrypted", "false").equals("true"));
					loadUsers(startingNode, oneProject);

					projects.add(oneProject);
				}
			}
		}
	}

	/**
	 * Adds a ProjectUser to the project for every element node under Users
	 *
	 */
	
	private void loadUsers(Node startingNode, Project oneProject)
	{
		Node usersNode = goDeepAndGetElementNode(startingNode, "Users", 2);
		if (usersNode != null)
		{
			NodeList children = usersNode.getChildNodes();
			for (int i=0; i < children.getLength(); i ++)
			{
				Node userNode = children.item(i);
				if (userNode.getNodeType() == Node.ELEMENT_NODE) // Ignoring nodes returned because of text values
				{
					// Only the exact text true marks the user read-only.
					ProjectUser aUser = new ProjectUser(getEmbeddedNodeValue(userNode, "login"), getEmbeddedNodeValue(userNode, "readonly").equals("true"));
					oneProject.getFolders().add(aUser);
				}
			}
		}
	}

}
