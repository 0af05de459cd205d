<% request.setAttribute("fullPageBodyEnabled", "true"); %>
<%@ include file="/WEB-INF/Header.jspf" %>
<h2>New or existing profile</h2>
<form action="app" method="post">
	<input type="hidden" name="iws" value="3">
	<input type="hidden" name="uc" value="n">
	<p><input type="submit" value="Create a new profile"></p>
</form>
<%	@SuppressWarnings("unchecked") List<String> onServer = (List<String>) request.getAttribute("apl");
	if (onServer != null && !onServer.isEmpty()) { %>
<form action="app" method="post">
	<input type="hidden" name="iws" value="3">
	<input type="hidden" name="uc" value="r">
	<input type="hidden" name="st" value="pffbr">
	<p>Or restore a profile kept on the server:
		<select name="ap">
<%		for (String name : onServer) { %><option><%= name %></option><% } %>
		</select>
		<input type="submit" value="Restore this profile"></p>
</form>
<%	} %>
<%@ include file="/WEB-INF/Footer.jspf" %>
