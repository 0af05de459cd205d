/*
 * Records, for each custom application that CustomAppLoader starts, the operation it serves, its
 * security level and the application instance.
 */
package app.clientapp;

public class CustomAppRegistration 
{

	private CustomApplication application;
	private String operationName; 
	private int secLevel;
	
	
	public void setOperation (String operation)
	{
		this.operationName = operation;
	}

	public void setSecLevel (int secLevel)
	{
		this.secLevel = secLevel;
	}
			
	public void setApplication (CustomApplication theApplication)
	{
		this.application = theApplication;
	}

	
}
