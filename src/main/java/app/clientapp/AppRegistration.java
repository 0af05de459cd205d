/*
 * Holds one client application that ClientAppLoader started, together with its lowercased site
 * name, operation and security level, all filled in through setters.
 */
package app.clientapp;

public class AppRegistration 
{

	private ClientApplication application;
	private String siteName;
	private String operation; 
	private int secLevel;
	
	public void setSiteName (String siteName)
	{
		this.siteName = siteName;
	}
	
	public void setApplication (ClientApplication clientApp)
	{
		this.application = clientApp;
	}
	
	public void setOperation (String operation)
	{
		this.operation = operation;
	}

	public void setSecLevel (int secLevel)
	{
		this.secLevel = secLevel;
	}	
}
