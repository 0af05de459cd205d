<% request.setAttribute("fullPageBodyEnabled", "true"); %>
<%@ include file="/WEB-INF/Header.jspf" %>
<h2>New profile</h2>
<form action="app" method="post">
	<input type="hidden" name="iws" value="4">
	<p><label>Profile name</label><input name="pn" size="30" value="${pn}"></p>
	<p><input type="submit" value="Create"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
