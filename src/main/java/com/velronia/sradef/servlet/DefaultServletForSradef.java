package com.velronia.sradef.servlet;

import access.AccessReporter;

import blocklist.IpBlocklist;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import app.util.ClientIpResolver;
import app.util.CommonUtils;

import web.SiteResolver;

/**
 * Extends Tomcat's DefaultServlet to map host-based resource paths, to redirect missing resources
 * through a redirector file, and to refuse DELETE, PUT and OPTIONS.
 */
public class DefaultServletForSradef
  extends DefaultServlet
{

    /**
     * Looked up only in the third path component's folder, never deeper.
     */
    public static final String REDIR_FILE_NAME = "10MinRedirector.redir";

    @Override
    public void doDelete( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Each refused DELETE is recorded against the client address before the 501 is sent. PUT
        // and OPTIONS below do the same.
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent a DELETE method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }


    @Override
    public void doPut(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent a PUT method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }


    @Override
    public void doOptions(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        IpBlocklist.getInstance().recordHit( ClientIpResolver.getClientIp(req), 6);
        LoggingFW.log( 10000, "HackerLog", "Adding " + ClientIpResolver.getClientIp(req) + " to BlackList for hacking. " +
                "Error: client sent an OPTIONS method even though it is not supported" );
        resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED, "Not supported by this server. Sorry :-(" );
    }


@Override
protected String getRelativePath(HttpServletRequest request, boolean allowEmptyPath)
{
	// In host-based mode "/resources/" and "/files/" are rewritten to the site's directories.
	// Example: "/resources/logo.png" becomes "/" + resource directory + "logo.png", so a directory
	// value needs its own trailing separator.
	if( AppConfig.getInstance().isHostBased())
	{
		// decide the path
		String result = super.getRelativePath(request, allowEmptyPath);
		if( result.startsWith( "/resources/"))
		{
			String fileName = result.substring( "/resources/".length());
			result = "/" + SiteResolver.getInstance().getResourceDirectory(request) + fileName;
		}
		else if( result.startsWith( "/files/"))
		{
			String fileName = result.substring( "/files/".length());
			result = "/" + SiteResolver.getInstance().getDownloadDirectory(request) + fileName;
		}
		else if( result.toLowerCase().endsWith( "robots.txt"))
		{
			result = "/" + SiteResolver.getInstance().getProfileDirectory( request) + "robots.txt";
		}
		
		return result;
	}

	return super.getRelativePath(request, allowEmptyPath);
}


@Override
protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String charset) throws IOException, ServletException
{
	String servletPath = request.getServletPath().toLowerCase();
	
	// The path is lowercased first, so "/Admin" also redirects. This happens before the access is
	// reported.
	if( servletPath != null && servletPath.equals( "/admin"))
	{
		response.sendRedirect( "/app?operation=cms");
		return ;
	}

	AccessReporter.getInstance().reportAccess( request);
	
	String redirUrl = performRedirectionIfNecessary( request);
	
	if( redirUrl != null)
	{
		response.sendRedirect( redirUrl);
		return;
	}
	
	// getSession() creates a session when none exists, so every resource served here gets one.
	String noCacheRequest = (String) request.getSession().getAttribute( "NoCachePlease");
	if( noCacheRequest != null)
	{
		// Ask the client not to cache this resource
		response.setHeader( "Cache-Control", "no-cache, must-revalidate");
		LoggingFW.log( 10000, this, "Sending request for no-cache for " + request.getRequestURI());
	}
	super.serveResource(request, response, content, charset);
}

/**
 * If the input request matches pattern for redirecting resources (images, etc.), 
 * provide a redirection URL. Otherwise, this method will return null. The caller will then process
 * the request normally. 
 * 
 * This method will do this action <b>ONLY</b> if 
 *  1) The requested resource <b>does not</b> exist.
 *  AND
 *  2) The third component of the path is either "resources" or "dnload".
 *  AND
 *  3) That folder contains a file called "10MinRedirector.redir". This file should contain a URL to use
 *  "as-is" for redirection of resources. If "##FilePath##" is located in this, it is replaced with the 
 *  remaining path components of the requested file.
 * @param request
 * @return Null if no redirector was found, an URL if it was. 
 */
protected String performRedirectionIfNecessary( HttpServletRequest request)
{
	// Paths with fewer than four components are served normally. Components 0 to 2 pick the folder
	// holding the redirector file. The rest are joined with "/" to fill ##FilePath##.
	String relativePath = getRelativePath( request, true);
	try
	{
		String[] components = CommonUtils.splitPath( relativePath); 
		if( components != null && components.length >= 4)
		{
			WebResource orgResource = resources.getResource(relativePath);
			// An existing file always wins over a redirector.
			if( orgResource.exists())
				return null;
			
			String folder = components[ 2];
			if( folder.equals( "dnload") || folder.equals( "resources"))
			{
				String redirFilePath = "/" + components[ 0] + "/" + components[ 1] + "/" + components[ 2] + "/" + REDIR_FILE_NAME;
				
				WebResource resource = resources.getResource( redirFilePath);
				if( resource.exists())
				{
					// Trimmed so a trailing newline in the file does not end up in the URL.
					String redirUrl = new String( resource.getContent(), StandardCharsets.UTF_8).trim();
					
					StringBuffer buffer = new StringBuffer();
					for( int i=3; i<components.length; i++)
					{
						if( buffer.length() > 0)
							buffer.append( "/");
						buffer.append( components[ i]);
					}
					
					// Example: the text "X/##FilePath##" with trailing components "img" and
					// "a.png" gives "X/img/a.png". Every occurrence is replaced, and text without
					// the placeholder is used as is.
					return redirUrl.replace( "##FilePath##", buffer.toString());
				}
				else
					return null;
			}
			else
				return null;
		}
		else
			return null;
	}
	catch( Throwable t)
	{		
		// If we failed to parse the resource name, no harm. Just continue...
		LoggingFW.log( 40000, this, "Unable to redirect resources to a foreign site: " + t.getMessage());
		// Any failure, including a missing resource context, yields null so the request is served
		// normally.
		return null;
	}
}
}
