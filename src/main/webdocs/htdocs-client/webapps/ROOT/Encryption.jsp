<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Encryption</h2>
<form action="app" method="post">
	<input type="hidden" name="p" value="senc">
	<p><label><input type="checkbox" name="encryption" ${atRestEncryptionEnabled}> Encrypt files on the server</label></p>
	<p><label>Password</label><input name="pwd1" type="password" size="30" value="${atRestEncryptionPassword}"></p>
	<p><label>Password again</label><input name="pwd2" type="password" size="30" value="${atRestEncryptionPassword}"></p>
	<p><input type="submit" value="Save"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
