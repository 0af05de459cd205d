<%@ include file="/WEB-INF/Header.jspf" %>
<h2>${panelTitle}</h2>
<form action="app" method="post">
	<input type="hidden" name="operation" value="pch">
	<input type="hidden" name="st" value="ppr">
<%	@SuppressWarnings("unchecked") List<String> files = (List<String>) session.getAttribute("filesToRestore");
	for (int i = 0; files != null && i < files.size(); i++) { %>
	<p><label><input type="checkbox" name="pst_<%= i %>" value="<%= i %>"> <%= files.get(i) %></label></p>
<%	} %>
	<p><input type="submit" value="Restore"></p>
</form>
<%@ include file="/WEB-INF/Footer.jspf" %>
