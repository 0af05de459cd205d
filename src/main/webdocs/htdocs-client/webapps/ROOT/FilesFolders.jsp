<%@ include file="/WEB-INF/Header.jspf" %>
<%@ page import="com.velronia.syncrify.client.ClientProfile2, com.velronia.syncrify.client.BackupSelectionEntry" %>
<h2>Files and folders</h2>
<%	ClientProfile2 profile = (ClientProfile2) session.getAttribute("ActiveProfileObject");
	if (profile == null || profile.getIncludedObjects().isEmpty()) { %>
<p>No folder is selected.</p>
<%	} else { %>
<table class="grid">
	<tr><th>Folder on this computer</th><th>Folder on the server</th></tr>
<%		for (BackupSelectionEntry entry : profile.getIncludedObjects()) { %>
	<tr><td><%= entry.getIncludedFileName() %></td><td><%= entry.getServerPath() %></td></tr>
<%		} %>
</table>
<%	} %>
<form action="app" method="post">
	<input type="hidden" name="p" value="sv">
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
