/*
 * Tomcat access-log valve that skips requests for stylesheets, scripts, images, icons and fonts,
 * judged by the lowercased extension of the request URI, and passes every other request to the
 * standard access log.
 */
package com.velronia.embeddedtc;

import java.util.HashSet;
import java.util.Set;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.AccessLogValve;

///
// We don't want images or static file request to get logged. This class is designed to eliminate those types of requests.
///

public class DesiredAccessLogValve extends AccessLogValve {
	
	private Set<String> excludedExtensions = new HashSet<>();
	
	public DesiredAccessLogValve()
	{
		this.excludedExtensions.add(".css");
		this.excludedExtensions.add(".js");
		this.excludedExtensions.add(".png");
		this.excludedExtensions.add(".jpg");
		this.excludedExtensions.add(".jpeg");
		this.excludedExtensions.add(".gif");
		this.excludedExtensions.add(".ico");
		this.excludedExtensions.add(".woff");
		this.excludedExtensions.add(".woff2");
		this.excludedExtensions.add(".ttf");
	}
	
	private String getExtension(String url) {
	    int lastDotIndex = url.lastIndexOf('.');
	    // "/img/logo.png" yields ".png". A URI with no dot, or one ending in a dot, yields an
	    // empty string, which never matches the set.
	    if (lastDotIndex != -1 && lastDotIndex < url.length() - 1) {
	        return url.substring(lastDotIndex);
	    }
	    return "";
	}

	@Override
	public void log(Request request, Response response, long time) {
	    // This is read on every request. An unset property, or "true" in any case, turns filtering
	    // on.
	    boolean excludeImagesAndStaticFiles = Boolean.parseBoolean(System.getProperty("exclude.images.and.static.files.from.access.log", "true"));

	    if (excludeImagesAndStaticFiles) {
	        String url = request.getRequestURI();

	        if (url != null) {
	            String extension = getExtension(url.toLowerCase());
	            if (this.excludedExtensions.contains(extension)) {
	                return;
	            }
	        }
	    }

	    super.log(request, response, time);
	}
}
