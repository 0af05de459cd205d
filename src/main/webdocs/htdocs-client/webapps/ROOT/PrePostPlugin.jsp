<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${prePostPluginTypeStr}</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="s">
	<p><label>Name</label><input name="friendlyName" value="${friendlyName}"></p>
	<p><label>Run for</label><select name="direction">
		<option value="0" ${direction == '0' ? 'selected' : ''}>Backup (client to server)</option>
		<option value="1" ${direction == '1' ? 'selected' : ''}>Two-way synchronization</option>
		<option value="2" ${direction == '2' ? 'selected' : ''}>Restore (server to client)</option></select></p>
	<p><label>Script or program</label><input name="exePath" size="60" value="${exePath}"></p>
	<p><label>Output file</label><input name="outputPath" size="60" value="${outputPath}"></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
