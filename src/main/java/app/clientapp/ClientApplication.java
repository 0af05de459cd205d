/*
 * Implemented by classes that ClientAppLoader loads from a site's jar; start is called once, right
 * after instantiation.
 */
package app.clientapp;

public interface ClientApplication 
{
	 public void start();
}
