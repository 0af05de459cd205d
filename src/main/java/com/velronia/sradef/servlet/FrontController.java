/*
 * Handles GET and POST by first possibly redirecting HTTP to HTTPS, then possibly refusing
 * browsers on restricted ports, then handing the request to an AdminWorker kept in the session. If
 * either of the first two checks sends a response, handling stops there. Worker lookup or creation
 * and the request counter are guarded by one shared lock. DELETE, PUT and OPTIONS record a hit
 * with value 6 for the client IP in IpBlocklist, log it, and answer 501.
 */
package com.velronia.sradef.servlet;

import blocklist.IpBlocklist;

import config.AppSettings;

import web.SiteResolver;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AdminWorker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import agent.AgentRegistry;

import app.util.ClientIpResolver;

/**
 * Master Controller
 *
 */

public class FrontController extends HttpServlet
{
  /**
   * Static, so one count spans every instance; it is incremented under workerMutex, but
   * getRequestID reads it without the lock.
   */
  private static int requestID = 0; 
  private static final String LOG_STR = "FrontController";
  
  public static int getRequestID()
  {
    return requestID;
  }
  
  /**
   * A string literal is interned, so every instance of this servlet synchronizes on the same
   * object.
   */
  private String workerMutex = "workerMutex";
  
  /**
   * Build an HTTPS URL based on the HTTP URL
   */
  private String buildHttpsUrl( HttpServletRequest request, HttpServletResponse response, URL httpUrl)
  {
      // The port suffix is dropped only when httpPortSSL is 443; for 8443 the suffix is ":8443".
      // The only caller reaches this after checking that httpPortSSL is above 0.
      String port = AppSettings.getInstance().getInt( "httpPortSSL", 0) == 443 ? "" : ":" + AppSettings.getInstance().getLong( "httpPortSSL");

      String queryString = request.getQueryString() == null ? "":  "?" + request.getQueryString();
      
      // The host comes from https.redirection.host if set, else from the original URL. The
      // original path is kept and the query string re-added, so port 8443, path /app and query x=1
      // give https, the host, ":8443/app?x=1".
      String host = AppSettings.getInstance().getStringOrDefault( "https.redirection.host", httpUrl.getHost());
      String answer = "https://" + host + port + httpUrl.getPath() + queryString;
      
      LoggingFW.log( 10000, LOG_STR, "Redirecting HTTP to HTTPS: " + answer);
      
      return answer;
  }
	
	public void destroy() 
	{
	}
	
	public void doGet( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest( request, response);
	}
	
	public void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		handleRequest( request, response);
	}

    /**
     * Same handling as doPut and doOptions: recording the hit comes before the 501 reply.
     */
    public void doDelete( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent a DELETE method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }


    public void doPut(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent a PUT method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }


    public void doOptions(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent a OPTIONS method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }
	
	/**
	 * Returns true only when a redirect was actually sent. A malformed URL or a failed
	 * sendRedirect returns false, so the request goes on over HTTP.
	 */
	protected boolean forceHttpsIfAvailable(  HttpServletRequest request, HttpServletResponse response)
	{
	    URL url;
	    try
        {
            url = new URL( request.getRequestURL().toString());
        }
        catch ( MalformedURLException e1)
        {
            LoggingFW.log( 40000, LOG_STR, "Unable to parse URL from request. " + e1.getMessage());
            return false;
        }

	    LoggingFW.log( 10000, LOG_STR, "Protocol used: " + url.getProtocol());
	    
	    // If the request is being served over HTTP
	    if( url.getProtocol().equalsIgnoreCase( "http") 
	        // and an HTTPS port is configured
	        && AppSettings.getInstance().getInt( "httpPortSSL", 0) > 0 
	        // and we are supposed to force HTTPS
	        && AppSettings.getInstance().getStringOrDefault( "forceHTTPS", "false").equals("true"))
	    { 
	        // Redirect to HTTPS
	        String redirectedUrl = buildHttpsUrl( request, response, url);
            if( redirectedUrl != null)
            {
                try
                {
                    response.sendRedirect( redirectedUrl);
                    return true;
                }
                catch ( IOException e)
                {
                    LoggingFW.log( 40000, this, "Unable to redirect for HTTPS. " + e.getMessage());
                    return false;
                }
            }
	    }
	    return false;
	}
	
	/**
	 * Pass the request off to the session's worker
	 *
	 *@param  request                 Over HTTP
	 */
	protected void handleRequest(
		HttpServletRequest request,
		HttpServletResponse response)
	{
	    // The HTTPS redirect is checked before the browser restriction, so a browser on a
	    // restricted HTTP port is redirected rather than refused when forceHTTPS applies.
	    if( forceHttpsIfAvailable( request, response))
	        return;
	    
	    if( isBrowserRestricted( request, response))
	        return;
	    
		String clientName = "Worker";
		AdminWorker worker;
		boolean newWorkerCreated = false;
		// Under the lock, two concurrent requests in one session cannot both create a worker and
		// overwrite each other.
		synchronized( workerMutex)
		{
			requestID ++;
			
			debugSessionAttribute( request);
			debugRequestParams( request);
			
			// A session holds one worker under the attribute "Worker"; a new session gets a fresh
			// AdminWorker.
			worker = ( AdminWorker) request.getSession().getAttribute( clientName);
			if( worker == null)
			{
				worker = new AdminWorker( this);
				LoggingFW.log( 10000, LOG_STR, "Creating new worker. Class: " + worker.getClass().getName());
				newWorkerCreated = true;
			}
			
			// The attribute is stored again even when it was found, which leaves an existing
			// worker in place.
			request.getSession().setAttribute( clientName, worker);
		}
		
		SiteResolver.getInstance().trackVisit( request);
		
		// Marks the request as having passed through this controller before the worker processes
		// it.
		request.setAttribute( "thruFC", "true");
        worker.processRequest( request, response);
        if( newWorkerCreated)
            LoggingFW.log( 10000, LOG_STR, "Request processed by new worker");
	}

	  /**
	   * Parameter values are never logged, only NULL or <hidden>; the loop walks every name even
	   * when debug logging is off, since the check sits inside it.
	   */
	  private void debugRequestParams( HttpServletRequest request)
	  {
		  String ce = request.getCharacterEncoding();
		  
		  Enumeration<String> names = request.getParameterNames();
		  String name;
		  String value;
		  while ( names.hasMoreElements())
		  {
		    name = names.nextElement();
		    value = request.getParameter( name);
		    if( LoggingFW.isDebugEnabled( LOG_STR))
		      LoggingFW.log( 10000, LOG_STR, name + ":" + (value == null ? "NULL" : "<hidden>") + " - Char Encoding: " + (ce == null?"NULL":ce));
		  }
	  }

	  private void debugSessionAttribute( HttpServletRequest request)
	  {
		  // Returns at once when debug logging is off, so session attribute names are listed only
		  // for debugging.
		  if( !LoggingFW.isDebugEnabled( this))
			  return ;

		  Enumeration<String> sessionAttr = request.getSession().getAttributeNames();
		  String oneName;
		  while( sessionAttr.hasMoreElements())
		  {
			  oneName = sessionAttr.nextElement();
			  LoggingFW.log( 10000, LOG_STR, "Session variable: " + oneName);
		  }
	  }

	public void init() throws ServletException
	{
	}

  /**
   * Return true if the request is over a restricted port and the user agent is a browser.
   */
  private boolean isBrowserRestricted(HttpServletRequest request, HttpServletResponse response)
  {
    int requestPort = request.getServerPort();
    
    boolean browserIsRestricted = false;
    
    // Each of the three system properties restricts one configured port. The -100 default means a
    // port setting that is missing never matches the request port.
    if( System.getProperty( "disallow.browser.for.primary.http", "false").equals( "true") && AppSettings.getInstance().getInt( "httpPort", -100) == requestPort)
      browserIsRestricted = true;
    if( System.getProperty( "disallow.browser.for.secondary.http", "false").equals( "true") && AppSettings.getInstance().getInt( "httpPort2", -100) == requestPort)
      browserIsRestricted = true;
    if( System.getProperty( "disallow.browser.for.secure.http", "false").equals( "true") && AppSettings.getInstance().getInt( "httpPortSSL", -100) == requestPort)
      browserIsRestricted = true;

    if( browserIsRestricted)
    {
      String userAgent = request.getHeader("User-Agent");
      
      // Agents listed in AgentRegistry are let through. A request with no User-Agent header is
      // refused like a browser.
      if( userAgent != null && AgentRegistry.getInstance().containsAgent( userAgent))
      {
        return false;
      }

      try
      {
        LoggingFW.log( 30000, this, "Someone tried accessing HTTP port " + requestPort + " using a browser. " +
              "Permission was denied. IP: " + ClientIpResolver.getClientIp(request));
        // A failed sendError is ignored, and the method still returns true, so handleRequest stops
        // either way.
        response.sendError( HttpServletResponse.SC_FORBIDDEN, "Access is forbidden");
      }
      catch ( IOException e)
      {
      }
      return true;
    }

    return false;
  }
}
