<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Bare metal</h2>
<%	@SuppressWarnings("unchecked") List<String> drives = (List<String>) request.getAttribute("availableRootDrives");
	if (drives == null) drives = java.util.Collections.emptyList(); %>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="s">
	<p><label>Drive to back up</label><select name="sourcePath">
<%	for (String drive : drives) { %><option <%= drive.equals(request.getAttribute("selectedSourceVal")) ? "selected" : "" %>><%= drive %></option><% } %>
	</select></p>
	<p><label>Image target</label><select name="targetPath">
<%	for (String drive : drives) { %><option <%= drive.equals(request.getAttribute("selectedTargetVal")) ? "selected" : "" %>><%= drive %></option><% } %>
	</select></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
