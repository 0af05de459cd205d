<% request.setAttribute("fullPageBodyEnabled", "true"); %>
<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Welcome</h2>
<p>Connect to your backup server.</p>
<form action="app" method="post">
	<input type="hidden" name="iws" value="2">
	<p><label>Server URL</label><input name="u" size="50" value="${u}"></p>
	<p><label>Login</label><input name="l" size="30" value="${l}"></p>
	<p><label>Password</label><input name="p" type="password" size="30" value="${p}"></p>
	<p><input type="submit" value="Next"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
