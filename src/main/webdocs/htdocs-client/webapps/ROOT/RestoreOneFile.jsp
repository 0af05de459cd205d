<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Restore a file</h2>
<p>${sessionScope.DeeperPathForRestore}</p>
<form action="app" method="post">
	<input type="hidden" name="p" value="pwfilr">
	<p><label><input type="radio" name="targetLoc" value="org" checked> To its original place</label></p>
	<p><label><input type="radio" name="targetLoc" value="diff"> To this folder</label><input name="alternateRestorePath" size="60" value="${alternateRestorePath}"></p>
	<p><input type="submit" value="Restore"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
