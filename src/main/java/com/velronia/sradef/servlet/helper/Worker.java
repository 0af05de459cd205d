package com.velronia.sradef.servlet.helper;

import config.AppSettings;
import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for request workers.
 */
public class Worker {
	/**
	 * The servlet that instantiated us
	 */
	protected HttpServlet servlet;

	/**
	 * Operation sent from client
	 */
	protected String operation;

	/**
	 * The DTD needed to validate incoming messages
	 */
	protected String xmlMsgDTDPath;

	/**
	 * Path of the file were we forward to on error.
	 */
	protected String errorMsgFile;
	protected OperationFilter operationFilter = null;

	/**
	 * Despite the name, this is the HSTS max-age in seconds for the configured number of days. The
	 * default 1 gives 86400, and 30 gives 2592000. It is read once at class load, so a non-numeric
	 * property makes class initialization fail.
	 */
	protected static final int oneDayInSeconds = 60 * 60 * 24 * Integer.parseInt(System.getProperty("num.days.for.hsts.header", "1"));

	/**
	 * Constructor that accepts the servlet who instantiated us.
	 * 
	 * @param s
	 */
	public Worker(HttpServlet s) {
		super();
		servlet = s;
		xmlMsgDTDPath = servlet.getInitParameter("DtdPath");
		errorMsgFile = "/GenericError.jsp";

		// See if we need to load a request filter class
		String oppFilterClassName = AppConfig.getInstance().getOperationFilter();
		if (oppFilterClassName != null && oppFilterClassName.trim().length() > 0) {
			try {
				// The filter class needs a public no-argument constructor. If loading fails, the
				// filter stays null and processRequest falls back to the "operation" parameter.
				operationFilter = (OperationFilter) Class.forName(oppFilterClassName).newInstance();
			} catch (Exception ex) {
				LoggingFW.log(40000, this, "Unable to load operation filter class. " + ex.getMessage(), ex);
				operationFilter = null;
			}
		}
	}

	public void destroy() {

	}

	/**
	 * Dispatch request to jsp file. All attributes and parameters set in the
	 * request is sent on
	 * 
	 * @param fileName
	 * @param request
	 */
	protected void dispatchToJSP(String fileName, HttpServletRequest request, HttpServletResponse response) {
		if (request == null || response == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: Either request or response is null");
			return;
		}
		// A NULL value for the serlvet object effectively means the
		// application isn't configured properly
		if (servlet == null) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP: servlet object is null");
			return;
		}
		try {
			LoggingFW.log(10000, this, "Dispatching to " + fileName);
			// The path is resolved against the servlet context root and must begin with "/".
			RequestDispatcher reqDisp = servlet.getServletConfig().getServletContext().getRequestDispatcher(fileName);
			if (reqDisp == null) {
				LoggingFW.log(10000, this, "Inside dispatchToJSP: RequestDispatcher is null. Check if the file name begin with a slash in the calling function.");
			} else {
				String defaultCharset = AppSettings.getInstance().getStringOrDefault("default.charset.for.html", "");
				// A content type that is already set, for example by displayXMLMessage, is kept.
				// The setting's value is used as the whole content type.
				if (defaultCharset.length() > 0 && response.getContentType() == null) {
					response.setContentType(defaultCharset);
				}

				// Headers are added before forwarding because the forwarded page may commit the
				// response.
				addCustomResponseHeaders(request, response);

				reqDisp.forward(request, response);
			}
		} catch (IOException io) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. File name = " + fileName + ". Message = " + io.getMessage(), io);
		} catch (ServletException se) {
			LoggingFW.log(40000, this, "Inside dispatchToJSP. File name = " + fileName + ". Message = " + se.getMessage(), se);
		}
	}


	protected void addCustomResponseHeaders(HttpServletRequest request, HttpServletResponse response) {
		
		// To make browser enforce https for entire domain
		if (request.isSecure() && System.getProperty("use.strict.transport.security.4https", "true").equals("true")) {
			// Sent only on secure requests, because browsers ignore this header over plain HTTP.
			response.setHeader("Strict-Transport-Security", "max-age=" + oneDayInSeconds);
		}

		// Restrict where the browser may load resources from
		if (System.getProperty("use.content.security.policy.self", "false").equals("true")) {
			response.setHeader("Content-Security-Policy", "default-src 'self' 'unsafe-inline' 'unsafe-eval' https://fonts.googleapis.com https://fonts.gstatic.com https://www.gstatic.com "
					+ ";" + "script-src 'self' 'unsafe-inline' 'unsafe-eval' http://www.google.com  https://www.gstatic.com; "
					+ "object-src 'none';" + "base-uri 'self';" + "img-src 'self' 'unsafe-inline' "
					+ "data:");
		}

		// To prevent clickjacking
		if (System.getProperty("use.x-frame.options", "true").equals("true")) {
			response.setHeader("x-frame-options", "SAMEORIGIN");
		}

		// XSS protection
		if (System.getProperty("use.x-xss.protection", "true").equals("true")) {
			response.setHeader("X-XSS-Protection", "1; mode=block");
		}
		// To prevent mime confusion
		if (System.getProperty("use.x-content.type.options", "true").equals("true")) {
			response.setHeader("X-Content-Type-Options", "nosniff");
		}
		// Send no referrer
		if (System.getProperty("use.referrer-policy", "true").equals("true")) {
			response.setHeader("Referrer-Policy", "no-referrer");
		}

		// HTTP Public Key Pinning
		if (request.isSecure() && System.getProperty("use.http.public.key.pins", "true").equals("true")) {
			addHPKPHeader(response);
		}
		// Runs last and regardless of the properties above.
		CustomResponseHeaders.getInstance().applyHeaders(response);
	}

	private void addHPKPHeader(HttpServletResponse response) {
		String _hpkpCertHashesString = HttpPublicKeyPinningHash.getInstance().getKey();
		// Nothing is sent when no pin value is available.
		if (_hpkpCertHashesString != null && _hpkpCertHashesString.length() > 0) {
			response.setHeader("Public-Key-Pins", _hpkpCertHashesString);
		}
	}

	/**
	 * Displays gerneric error.
	 * 
	 * @param msg
	 * @param request
	 * @param response
	 */
	protected void displayError(String msg, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("errorMsg", msg);
		dispatchToJSP(errorMsgFile, request, response);
	}

	/**
	 * Writes directly without dispatching, so addCustomResponseHeaders is not applied to this
	 * output. The same holds for displayJson and displayPlainText.
	 */
	protected void displayRawHtml(String html, HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/html");
		response.setCharacterEncoding("utf-8");
		try {
			PrintWriter out = response.getWriter();
			out.println(html);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	protected void displayJson(String msg, HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		try {
			PrintWriter out = response.getWriter();
			out.println(msg);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	protected void displayPlainText(String msg, HttpServletRequest request, HttpServletResponse response) {
		// No character encoding is set here, so the container default applies.
		response.setContentType("text/plain");
		try {
			PrintWriter out = response.getWriter();
			out.println(msg);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Displays the XML response message back to the client.
	 * 
	 * @param msgString
	 * @param request
	 * @param response
	 */
	protected void displayXMLMessage(String msgString, HttpServletRequest request, HttpServletResponse response) {
		displayXMLMessage(msgString, request, response, null);
	}

	/**
	 * Displays the XML response message back to the client with the given
	 * character set.
	 * 
	 * @param msgString
	 * @param request
	 * @param response
	 * @param characterSet
	 *            Character set e.g. us-ascii, utf-8, ISO-8859-1. If null or empty, no charset is set.
	 */
	protected void displayXMLMessage(String msgString, HttpServletRequest request, HttpServletResponse response, String characterSet) {
		// The JSP reads the message from the "MsgString" attribute. The content type is set first
		// so that dispatchToJSP keeps it rather than applying the default charset.
		request.setAttribute("MsgString", msgString);
		if (characterSet == null || characterSet.trim().length() == 0) {
			response.setContentType("text/xml");
		} else {
			response.setContentType("text/xml;charset=" + characterSet);
		}
		dispatchToJSP("/XMLMessage.jsp", request, response);
	}

	/**
	 * Forwards all parameters from the http servlet to the JSP page.
	 * 
	 * @param request
	 */
	protected void forwardParams(HttpServletRequest request) {
		for (Enumeration<String> elements = request.getParameterNames(); elements.hasMoreElements();) {
			String name = elements.nextElement();
			String val = request.getParameter(name);
			// For a multi-valued parameter only the first value is copied.
			request.setAttribute(name, val);
		}
	}

	/**
	 * Gets the query string from the request parameter without the given
	 * parameter name/value pair
	 * 
	 * @param except
	 * @param request
	 */
	protected String getQueryString(String except, HttpServletRequest request) {
		// The pair is found by text search. For example, with except "op", "a=1&op=x&b=2" gives
		// "a=1&b=2" and "op=x&b=2" gives "b=2".
		except = except + "=";
		String queryStr = request.getQueryString();
		if (queryStr == null) {
			return "";
		}
		int startPos = queryStr.indexOf(except);
		int endPos = queryStr.indexOf("&", startPos);
		if (startPos == -1) {
			return queryStr;
		}
		if (endPos == -1) {
			// The pair is the only one in the query string
			if (startPos == 0) {
				return "";
			}
			// The pair is last, so it is dropped together with the "&" before it: "a=1&op=x" gives
			// "a=1".
			return queryStr.substring(0, startPos - 1);
		}
		if (startPos == 0) {
			return queryStr.substring(endPos + 1, queryStr.length());
		} else {
			return queryStr.substring(0, startPos - 1) + queryStr.substring(endPos, queryStr.length());
		}
	}

	/**
	 * This is the main method to process the incoming servlet request.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		if (operationFilter != null) {
			// When a filter is loaded it fully replaces the "operation" parameter.
			operation = operationFilter.filter(request);
		} else {
			operation = request.getParameter("operation");
		}

		// Log the request parameters at debug level
		Enumeration<String> pNames = request.getParameterNames();
		while (pNames.hasMoreElements()) {
			String oneName = pNames.nextElement();
			String oneVal = request.getParameter(oneName);
			// Only names are logged, never the values.
			LoggingFW.log(10000, this, oneName + ": " + (oneVal == null ? "NULL" : "<hidden>"));
		}

		// A request attribute may override the operation
		String overwriteOperator = (String) request.getAttribute("overwriteOperator");
		// This check comes after the filter, so the attribute wins over both the filter and the
		// parameter.
		if (overwriteOperator != null) {
			operation = overwriteOperator;
		}
		LoggingFW.log(10000, this, "New request received. Operation = " + operation);
	}

	/**
	 * Validates the field with the given name from the request object. Returns
	 * true if it is found in the request and is not blank
	 * 
	 * @param fieldName
	 * @param request
	 */
	protected boolean validateField(String fieldName, HttpServletRequest request) {
		String fieldValue = request.getParameter(fieldName);
		// A value made only of whitespace counts as missing.
		if (fieldValue == null || fieldValue.trim().length() == 0) {
			return false;
		}
		return true;
	}
}
