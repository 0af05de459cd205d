package com.velronia.sradef.handler;

import auth.AuthManager;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.SingleLoginEnforcer;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import usermanagement.UserManagerFactory;

import app.util.ClientIpResolver;

/**
 * The login operation: AdminWorker shows Login.jsp to a visitor who asks for an operation above level 0,
 * and the page posts uid and pwd here. A user of the user directory (UserMappings.xml, where
 * PWD_FROM_LDAP users are checked by AuthManager) or one the directory server of AdConfig.xml accepts
 * (AuthManager) is logged in with every authorization level and sent on to the page asked for.
 */
public class Login extends WorkerHandler {
	private static final int ALL_LEVELS = Integer.MAX_VALUE;

	@Override
	public boolean handle() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		// The page asked for, kept by AdminWorker.promptForLogin
		String nextLink = (String) request.getSession().getAttribute("nextLink");
		if (uid == null) {
			dispatchToJsp("Login.jsp");
			return true;
		}

		String ip = ClientIpResolver.getClientIp(request);
		// An empty password would be an anonymous bind to the directory server
		boolean valid = !uid.trim().isEmpty() && pwd != null && !pwd.isEmpty()
				&& (UserManagerFactory.getInstance().getUserDirectory().fetchUserHolder(uid.trim(), pwd) != null
				|| AuthManager.getInstance().authenticate(uid.trim(), pwd, ip, request.getServerName()) != null);
		if (!valid) {
			LoggingFW.log(30000, this, "Failed login for " + uid + " from " + ip);
			request.setAttribute(ERROR_ATTR, "Invalid login ID or password.");
			dispatchToJsp("Login.jsp");
			return true;
		}

		LoggingFW.log(20000, this, uid + " logged in from " + ip);
		worker.setAuthorizationLevel(ALL_LEVELS);
		worker.setCurrentUserName(uid.trim());
		// Only kept when single login is enforced (setting singleLE): an earlier login of the user is ended
		SingleLoginEnforcer.getInstance().registerSession(request.getSession());
		SingleLoginEnforcer.getInstance().setUserName(request.getSession().getId(), uid.trim(), ip);
		sendRedirect(nextLink == null ? "/" : nextLink);
		return true;
	}
}
