<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Encrypt or decrypt files</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="m">
	<input type="hidden" name="st" value="ped">
	<p><label>File or folder</label><input name="path" size="60" value="${param.path}"></p>
	<p><label><input type="radio" name="convType" value="e" checked> Encrypt</label> <label><input type="radio" name="convType" value="d"> Decrypt</label></p>
	<p><label>Password</label><input name="pwd" type="password"></p>
	<p><label><input type="checkbox" name="incSubF" checked> Include sub-folders</label></p>
	<p><input type="submit" value="Start"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
