package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/** 
 *  Extracts the IP address of a client, optionally taking it from a header
 *  set by a proxy.
 */


public class ClientIpResolver {

	//***************************************************************************
	//* Methods
	//***************************************************************************

	/**
	 * Returns the client IP address.
	 * <br>
	 * System properties that control its behavior:
	 * <li> syn.forwarded.ip.header (Default = X-Forwarded-For). The name of the
	 * 		HTTP header that holds the forwarded IP address.
	 * <li> syn.extract.forwarded.ip.from.header (Default false). When true, the
	 * 		IP address is taken from that header if it is a valid IP address.
	 * <br>In all other cases the remote address of the request is returned.
	 * 
	 * @param request
	 * @return  Client IP. 
	 */
	public static String getClientIp(HttpServletRequest request) {
		// Both system properties are read on every call. The header is used only when it is
		// present, the feature is enabled, and the whitespace-normalized value passes isIpAddress.
		// Otherwise, or when anything throws, the result is getRemoteAddr.
		try {
			String forwardedIP = request.getHeader( System.getProperty("syn.forwarded.ip.header", "X-Forwarded-For") );
			if( forwardedIP != null
					&& System.getProperty("syn.extract.forwarded.ip.from.header", "false").equalsIgnoreCase("true") ) { 
				forwardedIP = CommonUtils.normalizeWhitespace(forwardedIP, true);
				if ( CommonUtils.isIpAddress(forwardedIP, true) ) {
					return forwardedIP;
				} else {
					LoggingFW.log(20000, "com.velronia.commons.util.ProxyIP", "Header for Forwarded-IP is not a valid IP address: " + forwardedIP);
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, "com.velronia.commons.util.ProxyIP", "Unable to extract forwarder's IP from header. " + t.getMessage());
		}

		return request.getRemoteAddr();
	}

}
