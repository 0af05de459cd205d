<%@ include file="/WEB-INF/Header.jspf" %>
<h2>Backups of the day</h2>
<table class="grid">
	<tr><th>Started</th><th>Took</th><th>Result</th><th>Errors</th><th>Files</th><th>Bytes</th><th>Message</th></tr>
<%	@SuppressWarnings("unchecked") List<String[]> rows = (List<String[]>) request.getAttribute("ra");
	for (int i = 0; rows != null && i < rows.size(); i++) { %>
	<tr><% for (String value : rows.get(i)) { %><td><%= value %></td><% } %></tr>
<%	} %>
</table>
<p><a href="app?p=bh">Back to the calendar</a></p>
<%@ include file="/WEB-INF/Footer.jspf" %>
