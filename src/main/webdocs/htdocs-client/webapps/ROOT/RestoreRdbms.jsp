<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${panelTitle}</h2>
<%	@SuppressWarnings("unchecked") List<String> dbNames = (List<String>) request.getAttribute("availableDbNames");
	@SuppressWarnings("unchecked") List<String> versions = (List<String>) request.getAttribute("availableVersions"); %>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="rp">
	<p><label>Database</label><select name="selectedName" onchange="this.form.submit()">
<%	for (int i = 0; dbNames != null && i < dbNames.size(); i++) { %><option <%= dbNames.get(i).equals(request.getAttribute("selectedName")) ? "selected" : "" %>><%= dbNames.get(i) %></option><% } %>
	</select> <noscript><input type="submit" value="Show versions"></noscript></p>
</form>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="ppr">
	<input type="hidden" name="database" value="${selectedName}">
	<p><label>Version</label><select name="availableVersions">
<%	for (int i = 0; versions != null && i < versions.size(); i++) { %><%= versions.get(i) %><% } %>
	</select></p>
	<p><input type="submit" value="Restore"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
