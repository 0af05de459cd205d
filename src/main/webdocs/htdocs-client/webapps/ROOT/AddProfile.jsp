<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Add a profile</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="m">
	<input type="hidden" name="st" value="svp">
	<p><label>Server URL</label><input name="serverUrl" size="50" value="${serverUrl}"></p>
	<p><label>Login</label><input name="loginEmail" size="30" value="${loginEmail}"></p>
	<p><label>Password</label><input name="loginPwd" type="password" size="30" value="${loginPwd}"></p>
	<p><label>Profile name</label><input name="profileName" size="30"></p>
	<p><label><input type="checkbox" name="forRestore"> It is on the server: restore it here</label></p>
<%	@SuppressWarnings("unchecked") List<String> existing = (List<String>) request.getAttribute("existingProfileList");
	if (existing != null && !existing.isEmpty()) { %>
	<p>Profiles on the server: <%= String.join(", ", existing) %></p>
<%	} %>
	<p><input type="submit" value="Save"> <a href="app">Cancel</a></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
