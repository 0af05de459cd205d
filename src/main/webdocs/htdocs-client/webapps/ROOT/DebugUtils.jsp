<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Disk speed</h2>
<form action="app" method="post">
	<input type="hidden" name="p" value="debug">
	<input type="hidden" name="st" value="chkd">
	<p><label>Folder</label><input name="path" size="60"></p>
	<p><label>File size (GB)</label><input name="size" size="4" value="1"></p>
	<p><input type="submit" value="Test"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
