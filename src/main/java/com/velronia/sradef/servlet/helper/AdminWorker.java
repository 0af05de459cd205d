package com.velronia.sradef.servlet.helper;

import config.AppSettings;
import config.AppConfig;
import config.OAuthConfig;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.GenericError;

import app.db.pool.ConnectionPool;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.SiteResolver;

import app.util.ClientIpResolver;
import app.util.CommonUtils;
import app.util.AttackerIpBlocker;
import app.util.HostInfo;

/**
 * A worker that only handles Admin Operations. 
 * 
 *
 */
public class AdminWorker extends Worker {
	public static final String REQ_VAR_CUSTOM_OPERATION = "change.2.custom.operation";
	private static final String LOG_STR = "SradefAdminWorker";
	private static final String OAUTH_LOG_STR = "OAuthManager";
	public static final String ORIGINAL_OPERATOR = "originalOperator"; 
	public static final int AL_NOT_LOGGED_IN = -1;  
	private static final String SESSION_TRACKER = "SessionRequestTracker";

	public enum TwoFactorAuthState {tfaDisabled, tfaAuthRequired, tfaPass, tfaFail};
	
	private int authorizationLevel;
	private String currentUserName;
	

	private TwoFactorAuthState tfaState = TwoFactorAuthState.tfaDisabled; 

	/**
	 * A new worker starts not logged in, so any operation with a level above 0 prompts for login
	 * until setAuthorizationLevel is called.
	 */
	public AdminWorker(HttpServlet servlet) {
		super(servlet);
		authorizationLevel=AL_NOT_LOGGED_IN;		// AL_NOT_LOGGED_IN means unauthorized
	}

	/**
	 * Sets enablePageEditing from permission bits. In host-based mode an image site needs bit 0x10
	 * and any other site needs bit 2, so a level of 0x12 may edit both.
	 */
	@Override protected void dispatchToJSP(String fileName, HttpServletRequest request, HttpServletResponse response) {
		if (AppConfig.getInstance().isHostBased()) {
			if (authorizationLevel>0 ) {
				// If authorized, user can only edit pages if "Pages" checkbox is checked in the user account		
				if (SiteResolver.getInstance().isImageSite(request) && (authorizationLevel & 0x10)>0) {
					request.setAttribute("enablePageEditing", "true");
				}
				if (!SiteResolver.getInstance().isImageSite(request) && (authorizationLevel & 2)>0) {
					request.setAttribute("enablePageEditing", "true");
				}			
			}
		} else if (AppConfig.getInstance().isDynamicPages()) {
			// Every bit of this value must be present in the user's level. With the default "1",
			// bit 1 is enough. With "6", a level of 4 is refused because bits 2 and 4 are both
			// required.
			int theAuthForPageEditing = CommonUtils.parseIntSkippingZeros(System.getProperty("the.auth.level.4.editing", "1")); 
			// Dynamic pages
			if (authorizationLevel>0 && (authorizationLevel & theAuthForPageEditing)==theAuthForPageEditing) {
				request.setAttribute("enablePageEditing", "true");
			}
		}
		
		// Keeps the URI the client requested, since the JSP path is rewritten below.
		request.setAttribute("originalURI", request.getRequestURI());

		// In host-based mode, append directory name to the JSP
		if (AppConfig.getInstance().isHostBased()) {			
			// The leading slash is dropped before the profile directory is prefixed. With a
			// profile directory of "site1/", "/Login.jsp" becomes "/site1/Login.jsp".
			if (fileName.startsWith("/")) fileName=fileName.substring(1);
			String path = SiteResolver.getInstance().getProfileDirectory(request);
			// A blank or whitespace-only profile directory keeps the JSP at the root.
			if (path.trim().length()==0) {
				fileName="/" + fileName;
			} else {
				fileName=path + fileName;
			}
			if (!fileName.startsWith("/")) fileName = "/" + fileName;
		}

		super.dispatchToJSP(fileName, request, response);
	}

	/**
	 * In Core, a worker prints an error and rejects the request when user does not have requisite access.
	 * In Admin, a worker decides what to do. If this method returns false, the request processor will take the lead
	 * to reject the request in the most appropriate manner. In most cases it will be by through a prompt for a username
	 * and password. And that is why this method will also return false if user is not logged into the system at all.
	 * @param handler the handler for the requested operation
	 * @return true if the user is logged in and is authorized, otherwise false.
	 */
	protected boolean doesUserHaveAccess(WorkerHandler handler) {
		// This will enforce SSO even when the operation has access level 0 (open access)
		if (authorizationLevel==AL_NOT_LOGGED_IN && handler.getAuthorizationLevel()>0) return false;
		
		int requiredLevel = handler.getAuthorizationLevel();
		// Level 0 operations are open, even to users who are not logged in.
		if (requiredLevel==0) return true;
		
		if (authorizationLevel==AL_NOT_LOGGED_IN)  return false; // Not logged in
		
		// Any shared bit is enough, not all of them. A required level of 6 admits a user whose
		// level is 2.
		return (requiredLevel & authorizationLevel)>0;  
	}

	public int getAuthorizationLevel() {
		return authorizationLevel;
	}
	
	public String getCurrentOperation() { return operation; } 
	public String getCurrentUserName() {
	    return currentUserName;
	}

	/**
	 * The OAuth starter is loaded by name. A missing class, any reflection failure or a non-String
	 * result gives null, which the caller treats as no redirect needed.
	 */
	@SuppressWarnings("rawtypes")
	private String getRedirectionUrlFromOAuth(HttpServletRequest request, String nextUrl) {
		// The following is done because if OAuth package is not installed, we do not want to through compilation error
		// by referencing the class
		String oAuthClassName = "com.velronia.sradef.servlet.helper.OAuthStarter";
		try {
			Class oAuthClass = Class.forName(oAuthClassName);
			Object obj = oAuthClass.newInstance();		
			String methodName = "startOAuth";
			Class[] paramTypes = {HttpServletRequest.class, String.class};
			Method mtd = obj.getClass().getMethod(methodName, paramTypes);

			Object[] args = {request, nextUrl};
			Object retVal = mtd.invoke(obj, args);
			if (retVal instanceof String) return (String) retVal; 
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, "Unable to find OAuthStarter class. " + e.getMessage());			
		} catch (IllegalAccessException ice) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to IllegalAccessException: " + ice.getMessage());
		} catch (InstantiationException ie) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InstantiationException: " + ie.getMessage());
		} catch (NoSuchMethodException nme) {
			LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to NoSuchMethodException: " + nme.getMessage());			
		} catch (InvocationTargetException ite) {
			// InvocationTargetException wraps whatever startOAuth threw, so the cause is logged
			// when present.
			if (ite.getCause()!=null) {
				LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InvocationTargetException. Original cause: " + ite.getCause().getMessage(), ite.getCause());
			} else {
				LoggingFW.log(40000, this, "Unable to launch OAuthStarter due to InvocationTargetException: " + ite.getMessage(), ite.getCause()); 
			}
		}
		return null;
	}

    public TwoFactorAuthState getTfaState() {
        return tfaState;
    }

	/**
	 * Order matters: the MobileClientEnabled=0 setting overrides everything, then forceMobile=1,
	 * then the session flag, then the user-agent. Once set, the session flag lasts for the
	 * session; nothing here clears it.
	 */
	public boolean isClientFromMobileDevice(HttpServletRequest request) {		
		if (AppSettings.getInstance().getInt("MobileClientEnabled", 1)==0) return false; // overriding this allows for simulating non-mobile clients
		
		// If information is received through request parameter, then the mobile detection will use it. 
		if (request.getParameter("forceMobile")!=null && request.getParameter("forceMobile").equals("1") ) {
			request.getSession().setAttribute("forceMobile", "true");
			return true;
		}
		if (request.getSession().getAttribute("forceMobile")!=null && request.getSession().getAttribute("forceMobile").equals("true") ) {
			return true;
		}
		
		String userAgent = request.getHeader("user-agent");   // This will be blank when using wget
		// With no user-agent header the client is treated as a desktop client.
		if (userAgent==null) return false;  			
		
		return isUserAgentForMobileDevice(userAgent);
	}

	private boolean isUserAgentForMobileDevice(String userAgent) {
		// Lowercasing makes the match case-insensitive. A keyword anywhere in the header counts.
		userAgent=userAgent.toLowerCase();
		if (	
			(userAgent.indexOf("iphone")>=0  ||  // iPhone is possibly the most popular phone of today's standards and they have declared the format of the user-agent so very clearly that it is the easiest one to understand
			userAgent.indexOf("ipad")>=0  ||  // iPad
			userAgent.indexOf("ipod")>=0  ||  // iPod Touch is its based upon iPhone hardware but it does not come with the phone can be recognized
			userAgent.indexOf("android")>=0  ||  // Android enabled mobile phones
			userAgent.indexOf("playbook")>=0  ||  // BlackBerry Playbook
			
			userAgent.indexOf("blackberry")>=0 || // BlackBerry - Lots of them up until a few years ago. Everyone seemed to use these for email.
			
			userAgent.indexOf("windows ce")>=0 || // This is found in windows mobile devices, old windows ce
			userAgent.indexOf("windows phone")>=0 || // This is found in newer windows mobile devices, newer windows ce
			userAgent.indexOf("iemobile")>=0 || // this is in 'the wild' of new windows mobile phones
			userAgent.indexOf("kindle")>=0  // Amazon Kindle
			)){
			return true;
		} 
		
		return false;
	}

	@Override public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		super.processRequest(request,response);
		
		String controllerPath = AppConfig.getInstance().getControllerPath();
		
		if (LoggingFW.isDebugEnabled(SESSION_TRACKER)) {
			LoggingFW.log(10000, SESSION_TRACKER, request.getSession().getId() + " - " + ClientIpResolver.getClientIp(request)  + " - " + request.getQueryString());
		}

		// Check if user needs to be selectively kicked out of the system
		if (request.getSession()!=null && SingleLoginEnforcer.getInstance().isKickedOut(request.getSession().getId())) {
			// The session is invalidated before the redirect, and the return stops any handler
			// from running. A failed redirect is ignored.
			request.getSession().invalidate();
			try {response.sendRedirect("/");} catch (IOException e) {}
			return;
		}

		// Only an empty operation is resolved here. A servlet path other than the controller path
		// becomes the operation without its leading slash, so "/mailboxes" gives "mailboxes".
		// Otherwise defaultOperation is used, with a default of "0". The custom-operation request
		// attribute overrides both.
		if (operation==null || operation.length()==0) {
			String servletPath = request.getServletPath(); 
			if (servletPath != null && !servletPath.equals("/" + controllerPath)) 
				operation=servletPath.substring(1);
			else {
				operation=AppSettings.getInstance().getStringOrDefault("defaultOperation", "0");
			}
			if (request.getAttribute(REQ_VAR_CUSTOM_OPERATION)!=null) operation=(String)request.getAttribute(REQ_VAR_CUSTOM_OPERATION);
		}

		// Block the request if the IP is blocked
		if (WorkerFactory.getInstance().blockInvalidOperations() && AttackerIpBlocker.getInstance().isBlocked(request.getRemoteAddr())) {
			try {response.sendError(HttpServletResponse.SC_FORBIDDEN);} catch (IOException e) { LoggingFW.log(20000, this, "Unable to send a 403 to " + request.getRemoteAddr() + ". Error: " + e.getMessage()); } 
			return;
		}

		WorkerHandler handler = WorkerFactory.getInstance().createHandler(this, operation, request,response);
		LoggingFW.log(10000, LOG_STR, handler.getAuthorizationLevel() + ", my level = " + authorizationLevel + ", handler class: " + handler.getClass().getName());
		if (handler instanceof GenericError) {
			GenericError gError = (GenericError) handler;
			LoggingFW.log(10000, LOG_STR, "Worker error message: " + gError.getMessage()); 
		}  

		boolean userHasAccessToThisResource = doesUserHaveAccess(handler);
		// Any non-null value grants access whatever the user's level, even when not logged in.
		if ( request.getAttribute("allowHigherLevelOperations")!=null) {
			// This is required or else some pages can't be accessed. For example, /admin/howdoi requires an authentication level of 0
			// however it is accessed through /admin/mailboxes, which has a higher authentication level. Hence the question above when 
			// testing for user access rights.
			userHasAccessToThisResource=true;  
		}
		
		// This only applies when look.for.oauth.code.in.every.request is enabled. A logged-in user
		// reaching this branch gets the not-authorized error below instead of a login prompt.
		if (isOAuthCodePresent(request) && userHasAccessToThisResource)  {
			userHasAccessToThisResource=false;  // Force this to false else the OAuth code returned when the user visited Office356 site
											    // will show up as the auth operation (login)
		}

		// If user is not authorized and is not logged in then prompt for login
		// If user is not logged in and is requesting content that requires authorization, prompt for login
		if (!userHasAccessToThisResource && authorizationLevel == AL_NOT_LOGGED_IN) {

			boolean processOAuth = request.getParameter("skoa")==null; // If skoa is present, it will indicate that a subsequent processing is to happen
			boolean openSkipping = System.getProperty("allow.bypassing.sso.from.every.host", "false").equalsIgnoreCase("true");
			// skipSSO=1 bypasses OAuth only from a local address, unless
			// allow.bypassing.sso.from.every.host is true.
			if (request.getParameter("skipSSO")!=null && request.getParameter("skipSSO").equals("1")  &&  (openSkipping || HostInfo.isLocalIP(request.getRemoteAddr())) ) {
				LoggingFW.log(10000, OAUTH_LOG_STR, "Skipping OAuth");
				processOAuth = false; 
			}

			if (processOAuth && OAuthConfig.getInstance().isEnabled()) {
				try {
					// Get the query string and form the next URL for use when authentication passes
					String queryStr = request.getQueryString();	
					// The query string built here is used only for the log line.
					if (queryStr==null) queryStr="";
					else queryStr = "?" + queryStr;
					LoggingFW.log(10000, OAUTH_LOG_STR, "Request URL: " + request.getRequestURL() + queryStr);
					String redirectTo = null;
					LoggingFW.log(10000, OAUTH_LOG_STR, "AdminWorker checking if redirection is needed");
					// A non-null URL means the OAuth flow must start. The client is redirected and
					// no handler runs.
					redirectTo = getRedirectionUrlFromOAuth(request, "");
					if (redirectTo!=null) {
						LoggingFW.log(10000, OAUTH_LOG_STR, "AdminWorker redirecting client.");
						response.sendRedirect(redirectTo);
						return;
					}
				} catch (Throwable t) {
					LoggingFW.log(40000, this, "Unable to invoke OAuth due to " + t.getClass().getName() + ". Error: " + t.getMessage());
				}
				
				// sv_OAuthUser in the session means OAuth has finished. The requested handler is
				// then replaced by the login handler, and access is not checked again for it.
				if (request.getSession().getAttribute("sv_OAuthUser")==null) {
					LoggingFW.log(10000, OAUTH_LOG_STR, "User information not found in session. Will prompt for password.");
					LoggingFW.log(30000, this, "Wanted to authorize with an AUTH server but session variable not found.");
					promptForLogin(request, response, controllerPath);
					return;
				} else {
					LoggingFW.log(10000, OAUTH_LOG_STR, "User validated using OAuth. Sending request to login handler.");
					handler = WorkerFactory.getInstance().createHandler(this, "login", request,response);
				}
			} else {
				promptForLogin(request, response, controllerPath);
				return;
			}

		} else if (!userHasAccessToThisResource && authorizationLevel>-1) { // -1 is for not logged  
			// Logged-in users without the required bits get an error page, not a login prompt.
			String msgStr = "You are not authorized to access this resource.";
			displayError(msgStr, request, response);
			return;
		} 

		Connection dbConn=null;
		try {
			// Unless it is blocked from user's side....
			if (AppConfig.getInstance().isRdbmsEnabled() && !AppSettings.getInstance().getBoolean("blockRDBMSToHandlers")) {
				dbConn=ConnectionPool.getInstance().getConnection();
			} 
			handler.setDbConnection(dbConn);
		} catch (SQLException ex) {
			// Ignore this exception because some handlers will not have authorization level that
			// requires database access. 			
			handler.setDbConnection(null);
			LoggingFW.log(30000, this, "Unable to get a database connection. " + ex.getMessage() );
			// Do NOT return here
		}


		try {
			// The session termination check runs only if handle() returns normally.
			handler.handle();
			// The method below will terminate user's session if they had asked to terminate their session immediately upon password change.
			SessionTerminatorManager.getInstance().terminateSessionIfNecessary(request);
		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}finally {
			
			// The finally block returns the connection to the pool even when the handler throws.
			if (handler.getDbConnection()!=null) {	
				ConnectionPool.getInstance().returnConnection(dbConn);
			}
		}
		
	}

	/**
	 * Any property value other than "false" (case-insensitive) turns this on. A code of 10
	 * characters or fewer is ignored.
	 */
	private boolean isOAuthCodePresent(HttpServletRequest request) {		
		// This property will be added to any system that seems to be having a problem with getting logged out because of 
		// the logic below causing the system to keep launching OAUTH client. The next logical step is to check the "hd" parameter too
		if (System.getProperty("look.for.oauth.code.in.every.request", "false").equalsIgnoreCase("false")) return false;
		
		String code = request.getParameter("code");
		if (code!=null && code.length()>10) return true;
		return false;
	}

	/**
	 * Records the new operation and the current one as request attributes, then runs the normal
	 * path. The operation field itself is not changed here.
	 */
	public void processRequest(String newOperation, HttpServletRequest request, HttpServletResponse response) {
			request.setAttribute("overwriteOperator", newOperation);
			request.setAttribute(ORIGINAL_OPERATOR, operation);
	
			processRequest(request, response);
	}



	/**
	 * The session nextLink holds the full URI plus query for use after login. The request nextLink
	 * points at the controller with the current operation.
	 */
	private void promptForLogin(HttpServletRequest request, HttpServletResponse response, String controllerPath) {
		// Construct the next link
		String queryString = request.getRequestURI();
		if (request.getQueryString()!=null) queryString+="?" + request.getQueryString();
		request.getSession().setAttribute("nextLink", queryString);
		request.setAttribute("nextLink", controllerPath + "?operation=" + operation);
		
		// Only the exact value "false" hides the forgotten-password link.
		if (AppSettings.getInstance().getStringOrDefault("allowUsersToRetrieveLostPwd", "true").equals("false")) {
        	request.setAttribute("hidePwdForgot", "true");  		
		}
		
		// Both login pages go through this class's dispatchToJSP, so the host-based profile prefix
		// applies.
		if ( isClientFromMobileDevice(request)) {
			dispatchToJSP("/ipLogin.jsp", request, response);
		} else {
			dispatchToJSP("/Login.jsp", request, response);
		}
	}

	public void setAuthorizationLevel(int level) {
		this.authorizationLevel=level;
	}


	public void setCurrentUserName(String currentUserName) {
		this.currentUserName = currentUserName;
	}

	public void setTfaState(TwoFactorAuthState tfaState) {
		this.tfaState = tfaState;
	}

	

}
