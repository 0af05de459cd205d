package app.clientapp;

/**
 * <p>
 * An interface for custom applications that are instantiated by the server.
 * The server lets the class know that it is starting by calling start,
 * and then asks it whether it is enabled.
 * </p>
 */
public interface CustomApplication 
{
	 /**
	  * Called before isEnabled. If it throws, the application is not registered.
	  */
	 public void start();
	 
	 /**
	  * Called after start; the result is passed on to the service definition.
	  * 
	  * @return boolean
	  */
	 public boolean isEnabled();
}
