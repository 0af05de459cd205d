<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Log in</title><link rel="stylesheet" href="/client.css"></head>
<body><div class="body">
<h2>Log in</h2>
<% if (request.getAttribute("errorMsg") != null) { %><div class="error">${errorMsg}</div><% } %>
<form action="/app" method="post">
	<input type="hidden" name="operation" value="login">
	<p><label>Login</label><input name="uid" size="30"></p>
	<p><label>Password</label><input name="pwd" type="password" size="30"></p>
	<p><input type="submit" value="Log in"></p>
</form>
</div></body></html>
