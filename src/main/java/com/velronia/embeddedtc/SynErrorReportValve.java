/*
 * Tomcat error-report valve that answers a failed request carrying a throwable with a fixed HTML
 * page, then logs the failure. An IllegalArgumentException gets the request method, protocol and
 * URI logged, and its client address is recorded in the IP blocklist when
 * blacklist.ip.for.invalid.method is true. Any other throwable is logged with its class and
 * message.
 */
package com.velronia.embeddedtc;

import blocklist.IpBlocklist;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

///
// Replaces the default error page with a generic one and logs the failed request.
///

public class SynErrorReportValve extends ErrorReportValve {
	
    @Override
    protected void report(Request request, Response response, Throwable t) {
    	try
    	{
    		// Without a throwable there is nothing to report, and the response is left untouched.
    		if (t == null) {
    			return;
    		}
    		
            response.setContentType("text/html");
            response.setCharacterEncoding("utf-8");

            StringBuffer sb = new StringBuffer();
            sb.append("<html><head><title>Oops</title><body>");
            sb.append("<h1>Oops</h1>");
            sb.append("<p>Well, that didn't go as we had expected.</p>");
            sb.append("<p>This error has been logged.</p>");

            sb.append("</body></html>");

            Writer writer = response.getReporter();
            // The page is written only when the response supplies a reporter writer. Finishing the
            // response then commits it.
            if (writer != null) {
                writer.write(sb.toString());
                response.finishResponse();
            }

        	if ( t instanceof java.lang.IllegalArgumentException) {
        		if (System.getProperty("blacklist.ip.for.invalid.method", "false").equalsIgnoreCase("true")) {
        			IpBlocklist.getInstance().recordHit(request.getRemoteAddr(), 6);
        		}
        		
        		String pathInfo = "";
        		
        		// Each part is read separately. A failure keeps the parts built so far, so the log
        		// line is still written.
        		try { 
        			pathInfo += "Method: " + request.getMethod(); 
        			pathInfo += ", Protocol: " + request.getProtocol();
        			pathInfo += ", URI: " + request.getRequestURI();
        		} catch (Throwable t1) { }
        		
                com.velronia.commons.util.logging.LoggingFW.log(10000, "HackerLog", "Adding " + request.getRemoteAddr() + " to BlackList for hacking. Error: " + t.getMessage() + " - " + pathInfo);
        	} else {
        		com.velronia.commons.util.logging.LoggingFW.log(40000, this, "Invalid HTTP request received from: " + request.getRemoteAddr() 
        				+ ". Exception class: " + t.getClass().getName() + ". Error: " + t.getMessage() );
        	}
    	}
    	catch(Throwable tt) 
    	{
    		com.velronia.commons.util.logging.LoggingFW.log(40000, this, "HTTP request error. IP: " + (request == null ? "Unknown" : request.getRemoteAddr()) + ". Error: " + tt.getMessage());
    	}
    }
}
