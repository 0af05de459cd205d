<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Microsoft Exchange</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="s">
	<p><label>Exchange folder</label><input name="exchangePath" size="60" value="${exchangePath}"></p>
	<p><label>Shared folder name</label><input name="exShrdFName" value="${exShrdFName}"></p>
	<p><label>Shared folder path</label><input name="exShrdFPath" size="60" value="${exShrdFPath}"></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
