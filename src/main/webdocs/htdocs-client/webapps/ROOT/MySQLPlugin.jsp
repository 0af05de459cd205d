<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${empty sqlServer ? "MySQL" : "Microsoft SQL Server"}</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="s">
	<p><label>Name</label><input name="friendlyName" value="${friendlyName}"></p>
	<p><label>Server</label><input name="serverHost" value="${serverHost}">
<%	if (request.getAttribute("sqlServer") != null) { %> <label>instance</label><input name="instanceName" value="${instanceName}"><% } %>
 <label>port</label><input name="serverPort" size="6" value="${serverPort}"></p>
	<p><label>Login</label><input name="serverLogin" value="${serverLogin}"> <label>password</label><input name="serverPassword" type="password" value="${serverPassword}"></p>
	<p><label>Databases (comma separated)</label><input name="database" size="50" value="${database}">
		<button type="submit" name="searchDb" value="1">List databases</button></p>
	<p><label>Work folder</label><input name="tempFilePath" size="50" value="${tempFilePath}"></p>
	<p><label><input type="checkbox" name="autoRestore" ${autoRestore == 'true' ? 'checked' : ''}> Restore into the database</label></p>
	<p><label><input type="checkbox" name="retainWorkFiles" ${retainWorkFiles == 'true' ? 'checked' : ''}> Keep work files</label></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
