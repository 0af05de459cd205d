package com.velronia.sradef.servlet;

import access.AccessReporter;

import web.SiteResolver;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles request for resource files .htm
 *
 */

public class HtmController extends HttpServlet
{
	public void doGet( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest( request, response);
	}
	
	public void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		handleRequest( request, response);
	}
	
	/**
	 * Examples: "/Index.htm" gives "home", "/About.htm" gives "about" and "/a.html" gives "a". A
	 * path without the extension gives "". The first occurrence of the extension is used.
	 */
	protected String extractPageId( HttpServletRequest request)
	{
		String path = request.getServletPath().toLowerCase();
		if( path.startsWith( "/"))
			path = path.substring( 1);

		int extensionPos = path.indexOf( getHandledExtension());
		if( extensionPos == - 1)
			return "";
		
		String answer = path.substring( 0, extensionPos);
		if( answer.equals( "index"))
			answer = "home";		
		
		return answer;
	}
	
  /**
   * Subclasses override this to handle another extension.
   */
  protected String getHandledExtension()
  {
    return ".htm";
  }

  protected void handleRequest( HttpServletRequest request, HttpServletResponse response) 
  {
	// The HTTPS check comes before dispatching and before the access is reported.
	if( redirectToHTTPS( request, response))
		return;	

	// I am catching two separate things for consistency because other files in 
	// this family catch two things.
	RequestDispatcher rd = request.getRequestDispatcher( "app");
	
	// Reported for every request that is not redirected, even if forwarding later fails.
	AccessReporter.getInstance().reportAccess( request);
	
    try 
    {
      SiteResolver.getInstance().trackVisit( request);
      String pageId = extractPageId( request);
      request.setAttribute( "pageId", pageId);
      
      // Set all requests where URL ends with .htm to file names as viewPage operation
      if( System.getProperty( "change.operator.2.viewpage", "false").equals( "true"))
      	request.setAttribute( "change.2.custom.operation", "viewPage");
      
      rd.forward( request, response);
    }
    catch ( ServletException e)
    {
      LoggingFW.log( 40000, this, e.getMessage(), e);
    }
    catch ( IOException e)
    {
      LoggingFW.log( 40000, this, e.getMessage(), e);
    }    
  }

  protected boolean redirectToHTTPS( HttpServletRequest request, HttpServletResponse response) 
  {
	String host = SiteResolver.getHostName( request);
	
	// If it is a host based URL
	if( host != null)
	{
		// Re-read only when the file changed, so edits take effect without a restart.
		SslHostFile.getInstance().refresh(); 
		
		// If it is in the list of defined hosts
		if( !request.isSecure() && SslHostFile.getInstance().containsValue( host))
		{
			// If it is an HTML file, then force HTTPS
			String original = request.getRequestURL().toString();
			String buffer = "";
			if( original.toLowerCase().startsWith( "http://") && original.toLowerCase().endsWith( ".htm"))
			{
				original = "https://" + original.substring( "http://".length());
				buffer = original;
				if( request.getQueryString() != null)
					buffer += "?" + request.getQueryString(); 

				response.setStatus( HttpServletResponse.SC_MOVED_TEMPORARILY);
				response.setHeader( "Location", buffer);
				return true;
			}
		}
	}
	return false;
  }
  
  public void destroy() 
  {
  }
	

}
