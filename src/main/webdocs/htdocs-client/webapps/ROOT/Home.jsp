<%@ include file="/WEB-INF/Header.jspf" %>
<%!	// ServerUrlStatus, UidStatus and PwdStatus: 0 not set, 1 not checked, 2 invalid, 3 good, 4 rejected
	static String status(Object code) {
		if ("3".equals(code)) return "<span class='greenT'>OK</span>";
		if ("2".equals(code)) return "<span class='redT'>invalid</span>";
		if ("4".equals(code)) return "<span class='redT'>rejected</span>";
		return "";
	} %>
<h2>Connection</h2>
<form action="app" method="post">
	<input type="hidden" name="p" value="cred">
<%	if (request.getAttribute("denyModifyingServerUrl") == null) { %>
	<p><label>Server URL</label><input name="serverUrl" size="50" value="${serverUrl}"> <%= status(request.getAttribute("ServerUrlStatus")) %></p>
<%	} else { %>
	<p><label>Server URL</label>${serverUrl}</p>
<%	} %>
	<p><label>Login</label><input name="uid" size="30" value="${uid}"> <%= status(request.getAttribute("UidStatus")) %></p>
	<p><label>Password</label><input name="pwd" type="password" size="30" value="${pwd}"> <%= status(request.getAttribute("PwdStatus")) %></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
