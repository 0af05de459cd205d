<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Versions of ${filename}</h2>
<p>${availableVerCount}</p>
<form action="app" method="post">
	<input type="hidden" name="p" value="respv">
	<table class="grid">
		<tr><th></th><th>Version</th><th>Date</th><th>Size</th></tr>
<%	@SuppressWarnings("unchecked") List<String[]> versions = (List<String[]>) request.getAttribute("versionGridData");
	for (int i = 0; versions != null && i < versions.size(); i++) {
		String[] row = versions.get(i);
		String number = row[0].matches("\\d+") ? row[0] : "Current"; %>
		<tr><td><input type="radio" name="vernum" value="<%= number %>" <%= i == 0 ? "checked" : "" %>></td><td><%= row[0] %></td><td><%= row[1] %></td><td><%= row[2] %></td></tr>
<%	} %>
	</table>
	<p><label><input type="radio" name="targetLoc" value="org" checked> Replace the file</label>
		<label><input type="radio" name="targetLoc" value="diff"> Keep both</label></p>
	<p><input type="submit" value="Restore"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
