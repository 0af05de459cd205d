<% if (request.getAttribute("fdRunning") != null) response.setHeader("Refresh", "2;url=app?operation=fd"); %>
<%@ include file="/WEB-INF/Header.jspf" %>
<h2>File-diff report</h2>
<p>${fdStatus}</p>
<% if (request.getAttribute("fdRunning") != null) { %><p><a href="app?operation=fd&amp;st=abort">Abort</a></p><% } %>
<% if (request.getAttribute("fdReportName") != null) { %><p>Done: <a href="app?p=downloadFD">${fdReportName}</a></p><% } %>
<%@ include file="/WEB-INF/Footer.jspf" %>
